package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Contains static classes for requests about pledges.
 */
public class PledgeRequest {

    private static final String TAG = "armstrong.up.api.PledgeRequest";

    /**
     * Fetches the user's active pledges and upserts each one locally by xid before handing the
     * list to the listener.
     */
    public static class ActivePledgesRequest extends ArmstrongRequest<Pledge.ActivePledges> {

        public ActivePledgesRequest(Context ctx, ArmstrongTask.OnTaskResultListener<Pledge.ActivePledges> l) {
            super(ctx, 0, l);
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() ) {
                return false;
            } else {
                String url = NudgeUrl.getMyPledgesUrl();
                apiRequest.setUrl(url);
                apiRequest.setMethod("GET");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Pledge.ActivePledges> r = Response.getBuilder(Pledge.ActivePledges.class).createFromJson(jsonBody);
            // An empty item list counts as failure, so a user with no active pledges gets no
            // result.
            if (r == null || r.data == null || r.data.items == null || r.data.items.size() == 0 || !r.isValid()) {
                return false;
            }

            // Each pledge gets its own transaction, so a failed write for one pledge does not undo
            // the others.
            for (Pledge p : r.data.items) {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();

                try {
                    // Update by xid comes first, and insert runs only when no row was updated. The
                    // transaction commits only if one of them reports success; otherwise
                    // endTransaction rolls it back.
                    if (Pledge.builder.updateWhereEquals(db, p, "xid")
                            || Pledge.builder.insert(db, p)
                            ) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
            }

            setResult(r.data);
            return true;
        }
    }

    /**
     * Fetches one pledge by xid and stores it through Pledge.save.
     */
    public static class GetPledgeRequest extends ArmstrongRequest<Pledge> {

        String pledgeXid;

        public GetPledgeRequest(Context ctx, String pledgeXid, ArmstrongTask.OnTaskResultListener<Pledge> l) {
            super(ctx, 0, l);
            this.pledgeXid = pledgeXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            // A null xid refuses the request. An empty xid is still sent.
            if (!super.isProviderAvailable() || pledgeXid == null) {
                return false;
            } else {
                String url = NudgeUrl.getPledgeUrl(pledgeXid);
                apiRequest.setUrl(url);
                apiRequest.setMethod("GET");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Pledge> r = Response.getBuilder(Pledge.class).createFromJson(jsonBody);
            if (r == null || r.data == null || !r.isValid()) {
                return false;
            }

            r.data.save();
            setResult(r.data);
            return true;
        }
    }

    /**
     * Accepts a pledge. The returned pledge is upserted locally by xid.
     */
    public static class PledgeAcceptRequest extends ArmstrongRequest<Pledge> {

        String pledgeXid;

        public PledgeAcceptRequest(Context ctx, String pledgeXid, ArmstrongTask.OnTaskResultListener<Pledge> l) {
            super(ctx, 0, l);
            this.pledgeXid = pledgeXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() || pledgeXid == null) {
                return false;
            } else {
                String url = NudgeUrl.getPledgeAcceptUrl(pledgeXid);
                apiRequest.setUrl(url);
                apiRequest.setMethod("POST");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Pledge> r = Response.getBuilder(Pledge.class).createFromJson(jsonBody);
            if (r == null || r.data == null || !r.isValid()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();

            try {
                if (Pledge.builder.updateWhereEquals(db, r.data, "xid")
                        || Pledge.builder.insert(db, r.data)) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
            setResult(r.data);
            return true;
        }
    }

    /**
     * Declines a pledge and removes the local row for that xid.
     */
    public static class PledgeDeclineRequest extends ArmstrongRequest<Pledge> {

        String pledgeXid;

        public PledgeDeclineRequest(Context ctx, String pledgeXid, ArmstrongTask.OnTaskResultListener<Pledge> l) {
            super(ctx, 0, l);
            this.pledgeXid = pledgeXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() || pledgeXid == null) {
                return false;
            } else {
                String url = NudgeUrl.getPledgeDeclineUrl(pledgeXid);
                apiRequest.setUrl(url);
                apiRequest.setMethod("POST");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Pledge> r = Response.getBuilder(Pledge.class).createFromJson(jsonBody);
            // r.data is not checked here. A response without data still runs the delete and passes
            // null to the listener.
            if (r == null || !r.isValid()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();

            try {
                // The delete is keyed on the requested xid, not on the response. The transaction
                // commits only when at least one row was removed.
                if (Pledge.builder.delete(db, pledgeXid) != 0) {
                    JBLog.debug("ArmstrongTask", "Pledge Delete Success pledge_xid =%s", pledgeXid);
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
            setResult(r.data);
            return true;
        }
    }

    /**
     * Repeats a pledge. The returned pledge is upserted locally by xid.
     */
    public static class PledgeRepeatRequest extends ArmstrongRequest<Pledge> {

        String pledgeXid;

        public PledgeRepeatRequest(Context ctx, String pledgeXid, ArmstrongTask.OnTaskResultListener<Pledge> l) {
            super(ctx, 0, l);
            this.pledgeXid = pledgeXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() || pledgeXid == null) {
                return false;
            } else {
                String url = NudgeUrl.getPledgeRepeatUrl(pledgeXid);
                apiRequest.setUrl(url);
                apiRequest.setMethod("POST");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Pledge> r = Response.getBuilder(Pledge.class).createFromJson(jsonBody);
            if (r == null || r.data == null || !r.isValid()) {
                return false;
            }

            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();

            try {
                if (Pledge.builder.updateWhereEquals(db, r.data, "xid")
                        || Pledge.builder.insert(db, r.data)) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }

            setResult(r.data);
            return true;
        }
    }

    /**
     * Sets whether a pledge is shared. Once the response is valid the result is true, whether or
     * not the local write succeeded.
     */
    public static class PledgePrivacyRequest extends ArmstrongRequest<Boolean> {

        String pledgeXid;
        boolean shared;

        public PledgePrivacyRequest(Context ctx, boolean shared, String pledgeXid, ArmstrongTask.OnTaskResultListener<Boolean> l) {
            super(ctx, 0, l);
            this.pledgeXid = pledgeXid;
            this.shared = shared;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable() || pledgeXid == null) {
                return false;
            } else {
                String url = NudgeUrl.getPledgePrivacyUrl(pledgeXid);
                apiRequest.setUrl(url);
                apiRequest.setMethod("POST");
                // The flag is sent as the literal string "true" or "false".
                List<NameValuePair> param = new ArrayList<>();
                if (shared) {
                    param.add(new BasicNameValuePair("shared", "true"));
                } else {
                    param.add(new BasicNameValuePair("shared", "false"));
                }
                apiRequest.setParams(param);
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            Response<Pledge> r = Response.getBuilder(Pledge.class).createFromJson(jsonBody);
            if (r == null || r.data == null || !r.isValid()) {
                return false;
            }
            SQLiteDatabase db = ArmstrongProvider.getDatabase();
            db.beginTransaction();
            try {
                if (Pledge.builder.updateWhereEquals(db, r.data, "xid")
                        || Pledge.builder.insert(db, r.data)) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
            setResult(true);
            return true;
        }
    }
}

/*
 * Groups share actions: two server requests that record or relay a share, and local tasks that
 * share a photo file. The request classes set a POST URL in isProviderAvailable and report
 * Boolean.TRUE from parseBody. SharePhotoToWechat instead decodes the image, hands it to the
 * IWXAPI passed in, and returns what its send call gives back.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.platformtools.Util;

public class SocialShareRequest {

    protected static final String TAG= SocialShareRequest.class.getSimpleName();

    /**
     * Tells the server that a user shared an event; both xids go into the URL, and the POST has no
     * form body.
     */
    static public class MarkEventShared extends ArmstrongRequest<Boolean> {
        String userXid;
        String eventXid;

        public MarkEventShared(Context context, String eventXid, String userXid, OnTaskResultListener<Boolean> listener) {
            super(context, 0, listener);
            this.userXid = userXid;
            this.eventXid = eventXid;
        }

        @Override
        protected boolean isProviderAvailable() {

            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getShareNotifyUrl(this.userXid, this.eventXid);

            apiRequest.withUrl(description).withMethod("POST");

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // A null body leaves the result unset, but parseBody still returns true.
            if (body != null) {
                setResult(Boolean.TRUE);
            }
            return true;
        }

    }

    /**
     * Asks the server to share a URL with a message, both placed in the request URL.
     */
    static public class ShareUrlViaNudge extends ArmstrongRequest<Boolean> {

        String url;
        String message;

        public ShareUrlViaNudge(Context context, String message, String url, OnTaskResultListener<Boolean> l) {
            super(context, 0, l);
            this.url = url;
            this.message = message;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getExternalShareUrl(this.url, this.message);
            // Sent once, with retry turned off.
            apiRequest.withUrl(description).withMethod("POST").disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // Any body, even null, counts as success.
            setResult(Boolean.TRUE);
            return true;
        }

    }


    static public class SharePhotoToFacebookOG extends ArmstrongTask<Boolean> {

        String imagePath;
        String description;
        Bitmap bitmap;

        public SharePhotoToFacebookOG(String imagePath, String description, OnTaskResultListener<Boolean> l) {
            super(0, l);
            this.imagePath = imagePath;
            this.description = description;
        }

        @Override
        protected boolean execute() {
            return true;
        }

    }


    /**
     * Decodes an image file and sends it with a 50x50 thumbnail through IWXAPI. The result is the
     * value api.sendReq(req) returns.
     */
    static public class SharePhotoToWechat extends ArmstrongTask<Boolean> {

        String imagePath;
        String description;
        Bitmap bitmap;
        IWXAPI api;
        OnTaskResultListener<Boolean> listener3;

        public SharePhotoToWechat(IWXAPI api, String imagePath, String description, OnTaskResultListener<Boolean> l) {
            super(0, l);
            this.imagePath = imagePath;
            this.description = description;
            this.api = api;
            this.listener3 = l;
        }

        @Override
        protected boolean execute() {

            // The app is registered with the API before any request is sent through it.
            api.registerApp("YOUR_WECHAT_APP_ID");
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            // An image file that cannot be decoded, or decodes to no pixels, ends the task with
            // true and no result.
            if (bitmap == null || bitmap.getByteCount() == 0) {
                return true;
            }

            WXImageObject imgObj = new WXImageObject(bitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The thumbnail is scaled from the full image before that image is recycled, since a
            // recycled bitmap can no longer be drawn from.
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
            bitmap.recycle();
            msg.thumbData = Util.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is the prefix img with a timestamp appended, giving each send its
            // own id.
            req.transaction = Utils.appendTimestamp("img");
            req.message = msg;
            req.scene = 1;

            // The task result is the boolean that sendReq returns; execute itself returns true
            // here regardless.
            setResult(api.sendReq(req));

            return true;
        }

    }

}

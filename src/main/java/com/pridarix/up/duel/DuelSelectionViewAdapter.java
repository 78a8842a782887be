/*
 * Fills a list with duel rows of several kinds: section headers, a loading row, active duels,
 * ended duels, and invites that were sent or await confirmation. Each kind has its own layout.
 * getView inflates the layout for the item's type and caches its child views in a ViewHolder
 * through bindViewHolder. It reuses a recycled row only when that row's holder has the same type.
 * Duel rows show both players' photos and scores, plus two bars whose heights mark who leads.
 * Ended duels add a result line with dismiss and rematch buttons. Dismiss asks for confirmation,
 * sends a dismiss request and reports the row's position to the registered OnDismissListener.
 * Rematch opens the invitation screen through the fragment.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.duel.DuelDismissRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.utils.Common;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DuelSelectionViewAdapter extends ArrayAdapter<DuelItem> {
    private final Context context;
    /**
     * The fragment supplies the Activity for the dismiss callback and starts the rematch screen,
     * so its onActivityResult receives the result.
     */
    private final Fragment fragment;
    private LayoutInflater inflater;
    /**
     * This listener may be null, and it is only called after a dismiss request returns a result.
     */
    private OnDismissListener dismissListener;

    public DuelSelectionViewAdapter(Context context, Fragment fragment, int layoutResID, List<DuelItem> items) {
        super(context, layoutResID, items);

        this.context = context;
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id of the item's type doubles as the view type, so it is the same
        // value getView later inflates.
        return getLayoutForType(getItem(position).type);
    }

    /**
     * ConfirmInvite and InviteSent share one layout. Any type not listed throws a
     * RuntimeException, and a null type throws a NullPointerException from the enum switch.
     */
    private int getLayoutForType(DuelItem.Type type) {
        switch (type) {
            case ActiveDuel:
                return R.layout.aM;
            case ActiveDuelsHeader:
                return R.layout.A;
            case EndedDuelsHeader:
                return R.layout.eQ;
            case PendingInvitesHeader:
                return R.layout.fb;
            case SegmentHeader:
                return R.layout.bw;
            case EndedDuel:
                return R.layout.aN;
            case ConfirmInvite:
            case InviteSent:
                return R.layout.bu;
            case Loading:
                return R.layout.bv;
        }

        throw new RuntimeException("Invalid type.");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DuelItem duelItem = getItem(position);
        ViewHolder holder;

        // Select layout
        if ((convertView == null) || (((ViewHolder) convertView.getTag()).type != duelItem.type)) {
            // A new row is inflated when there is nothing to recycle, or when the recycled row's
            // holder was built for another type, because its bound views would not match this
            // layout.
            convertView = inflater.inflate(getLayoutForType(duelItem.type), null);
            holder = new ViewHolder(duelItem.type);
            convertView.setTag(holder);

            // Child views are looked up only when the row is inflated, and reused rows keep the
            // references in their holder.
            bindViewHolder(duelItem.type, convertView, holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Header and Loading rows fall through to default, so their layouts are shown as inflated
        // with no per-item data.
        switch (duelItem.type) {
            case ActiveDuel: {
                populateDuelViews(holder, duelItem);
                // The first name is the format argument, and Html.fromHtml renders any markup in
                // the resulting string.
                String duelName = getContext().getString(R.string.BV, duelItem.opponentFirstName);
                holder.titleView.setText(Html.fromHtml(duelName));
                break;
            }

            case EndedDuel: {
                populateDuelViews(holder, duelItem);
                String winStatusText = getWinStatusText(duelItem);
                holder.resultView.setText(Html.fromHtml(winStatusText));

                // New listeners are set on every bind, so a recycled row's buttons act on the item
                // it now shows and not on the one it showed before.
                holder.dismissButton.setOnClickListener(new OnDismissClickListener(convertView, duelItem));
                holder.rematchButton.setOnClickListener(new OnRematchClickListener(duelItem.opponentXid,
                        duelItem.opponentFirstName, duelItem.opponentName, duelItem.opponentImage,
                        duelItem.opponentScore));
                break;
            }

            case ConfirmInvite: {
                holder.inviteeNameView.setText(duelItem.opponentName);
                // Invite rows load the photo through ImageRequest with zS as the fallback
                // drawable, not through the rounded Picasso load that duel rows use.
                ImageRequest.setImage(duelItem.opponentImage, holder.photoView, R.drawable.zS);
                holder.statusView.setText(context.getString(R.string.Ez));
                break;
            }

            case InviteSent: {
                holder.inviteeNameView.setText(duelItem.opponentName);
                ImageRequest.setImage(duelItem.opponentImage, holder.photoView, R.drawable.zS);
                holder.statusView.setText(context.getString(R.string.zk));
                break;
            }

            default:
                break; // Nothing to do.
        }

        return convertView;
    }

    /**
     * Surrender and loss by the opponent, and the opponent's win, put the opponent's first name
     * into the text. The player's win, the player's surrender and a tie use fixed strings. Any
     * other status throws.
     */
    private String getWinStatusText(DuelItem item) {
        switch (item.winStatus) {
            case PLAYER_WON:
                return getContext()
                        .getString(R.string.BX);
            case OPPONENT_SURRENDERED:
                return getContext().getString(R.string.zZ, item.opponentFirstName);
            case OPPONENT_WON:
                return getContext().getString(R.string.Af, item.opponentFirstName);
            case PLAYER_SURRENDERED:
                return getContext().getString(R.string.BT);
            case TIE:
                return getContext().getString(R.string.xV);
            default:
                throw new RuntimeException("invalid winStatus");
        }
    }

    /**
     * Both bars start at 30 dp and only the leader's grows to 50 dp. For example, 7 to 4 gives the
     * user bar 50 dp and the opponent bar 30 dp, 3 to 5 gives the opponent bar 50 dp, and 4 to 4
     * leaves both at 30 dp.
     */
    private void populateDuelViews(ViewHolder holder, DuelItem duelItem) {
        loadImage(duelItem.opponentImage, holder.photoView);
        loadImage(duelItem.userImage, holder.firstPhotoView);

        holder.userScoreView.setText(Integer.toString(duelItem.userScore));
        holder.opponentScoreView.setText(Integer.toString(duelItem.opponentScore));

        int userBarHeight = dpToPixels(context, 30);
        int opponentBarHeight = dpToPixels(context, 30);

        if (duelItem.userScore > duelItem.opponentScore) {
            userBarHeight = dpToPixels(context, 50);
        } else if (duelItem.userScore != duelItem.opponentScore) {
            opponentBarHeight = dpToPixels(context, 50);
        }

        holder.userBar.getLayoutParams().height = userBarHeight;
        holder.opponentBar.getLayoutParams().height = opponentBarHeight;
    }

    /**
     * Scales by the logical display density and rounds. For example, at a density of 2.0, 30 dp
     * gives 60 px and 50 dp gives 100 px.
     */
    static int dpToPixels(Context context, int dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    private void loadImage(String imageUrl, ImageView view) {
        // The stored image string is first resolved through Common.resolveUri, and its string form
        // is what Picasso loads and what gets logged.
        final String uri = Common.resolveUri(imageUrl).toString();

        Log.d("ActiveDuelListActivity", "Loading this URI pic: " + uri);
        Log.d("ActiveDuelListActivity", "The image view: " + view);

        // Picasso shows placeholder dK while loading, resizes to 400 by 400 with a center crop,
        // then applies the rounded border. Calling into on a view cancels any earlier Picasso
        // request for that view, so a recycled row does not receive a stale image.
        Picasso.with(context).load(uri)
                .placeholder(R.drawable.dK)
                .resize(400, 400)
                .centerCrop()
                .transform(new RoundedBorderTransformation())
                .into(view);
    }

    /**
     * Active and ended duels share the ids for the photos, scores and bars. Only ActiveDuel binds
     * titleView, and only EndedDuel binds resultView and the two buttons. Fields not bound for a
     * type stay null, so getView must touch only the fields bound for the item's type.
     */
    private void bindViewHolder(DuelItem.Type type, View convertView, ViewHolder holder) {
        switch (type) {
            case ActiveDuel:
                holder.titleView = (TextView) convertView.findViewById(R.id.hz);
                holder.firstPhotoView = (ImageView) convertView.findViewById(R.id.xK);
                holder.photoView = (ImageView) convertView.findViewById(R.id.zg);
                holder.userScoreView = (TextView) convertView.findViewById(R.id.xL);
                holder.opponentScoreView = (TextView) convertView.findViewById(R.id.zh);
                holder.userBar = convertView.findViewById(R.id.uN);
                holder.opponentBar = convertView.findViewById(R.id.CT);
                holder.rootView = convertView;
                break;

            case EndedDuel:
                holder.resultView = (TextView) convertView.findViewById(R.id.UP);
                holder.firstPhotoView = (ImageView) convertView.findViewById(R.id.xK);
                holder.photoView = (ImageView) convertView.findViewById(R.id.zg);
                holder.userScoreView = (TextView) convertView.findViewById(R.id.xL);
                holder.opponentScoreView = (TextView) convertView.findViewById(R.id.zh);
                holder.userBar = convertView.findViewById(R.id.uN);
                holder.opponentBar = convertView.findViewById(R.id.CT);
                holder.rootView = convertView;
                holder.rematchButton = (TextView) convertView.findViewById(R.id.Cg);
                holder.dismissButton = (TextView) convertView.findViewById(R.id.gY);
                break;

            case ConfirmInvite:
            case InviteSent:
                holder.inviteeNameView = (TextView) convertView.findViewById(R.id.IX);
                holder.photoView = (ImageView) convertView.findViewById(R.id.Ja);
                holder.statusView = (TextView) convertView.findViewById(R.id.hA);
                break;

            default:
                break; // Nothing to do.
        }
    }

    /**
     * Passing null clears the listener, and dismiss results then only show a toast on failure.
     */
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * The type is fixed when the holder is made, and getView compares it to decide whether a
     * recycled row can be reused.
     */
    private class ViewHolder {
        final DuelItem.Type type;

        TextView titleView;
        TextView resultView;
        TextView statusView;
        TextView inviteeNameView;

        ImageView firstPhotoView;
        ImageView photoView;

        TextView userScoreView;
        TextView opponentScoreView;

        View rootView;
        View userBar;
        View opponentBar;

        TextView dismissButton;
        TextView rematchButton;

        private ViewHolder(DuelItem.Type t) {
            this.type = t;
        }
    }

    /**
     * It captures the row view and the item at bind time, so the dismiss request targets the item
     * shown when the row was last bound.
     */
    private class OnDismissClickListener implements View.OnClickListener {
        private final View itemView;
        private final DuelItem duelItem;

        OnDismissClickListener(View itemView, DuelItem duelItem) {
            this.duelItem = duelItem;
            this.itemView = itemView;
        }

        @Override
        public void onClick(final View v) {
            // The dialog can be cancelled, and only the positive button sends a request.
            final AlertDialog.Builder confirmDlg = new AlertDialog.Builder(context);
            confirmDlg.setCancelable(true);
            confirmDlg.setMessage(R.string.xP);
            confirmDlg.setTitle(R.string.xS);

            confirmDlg.setPositiveButton(R.string.xR, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The request is built from the item's matchXid and then enqueued. Its result
                    // listener first checks the fragment's Activity, and if the fragment is
                    // detached the result is dropped without any message.
                    new DuelDismissRequest(context, duelItem.matchXid,
                            new ArmstrongTask.OnTaskResultListener<DuelPlayer>() {
                                @Override
                                public void onResult(final DuelPlayer result, ArmstrongTask<DuelPlayer> task) {
                                    final Activity activity = DuelSelectionViewAdapter.this.fragment.getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    // The adapter lookup, the listener call and the toast are run
                                    // on the UI thread through the Activity.
                                    activity.runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A non-null DuelPlayer counts as success, and null
                                                    // as failure.
                                                    if (result != null) {
                                                        // The position is looked up when the result arrives,
                                                        // since the list may have changed after the click.
                                                        // ArrayAdapter.getPosition returns -1 for an item no
                                                        // longer in the list, and that value is passed on as
                                                        // is.
                                                        final int position = getPosition(duelItem);
                                                        if (dismissListener != null) {
                                                            dismissListener.onItemDismissed(position);
                                                        }
                                                    } else {
                                                        Toast.makeText(context, R.string.xO, Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                    ).enqueue();
                }
            });

            confirmDlg.setNegativeButton(R.string.xQ,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Alert closes and nothing happens
                        }
                    });
            confirmDlg.show();
        }
    }

    /**
     * The opponent's details are copied when the row is bound, so a later bind of the same row
     * creates a new listener with the new values.
     */
    private class OnRematchClickListener implements View.OnClickListener {
        private final String opponentFirstName;
        private final String opponentName;
        private final String opponentImage;
        private final int opponentScore;
        private final String opponentXid;

        public OnRematchClickListener(String xid, String firstName, String name, String image, int score) {
            this.opponentXid = xid;
            this.opponentFirstName = firstName;
            this.opponentName = name;
            this.opponentImage = image;
            this.opponentScore = score;
        }

        @Override
        public void onClick(View view) {
            final Intent intent = new Intent(context, SendDuelInvitationActivity.class);

            // The current user's xid goes in with the opponent's xid, names, image and score.
            SendDuelInvitationActivity.putDuelExtras(intent, User.getCurrent().xid, opponentXid, opponentFirstName,
                    opponentName, opponentImage, opponentScore);

            // The activity is started from the fragment with REQUEST_CODE_DUEL, so the fragment,
            // not the Activity, receives the result.
            fragment.startActivityForResult(intent, DuelSelectionFragment.REQUEST_CODE_DUEL);
        }
    }

    /**
     * The adapter does not remove the item itself; the listener gets its position and must update
     * the list.
     */
    public interface OnDismissListener {
        public void onItemDismissed(int index);
    }
}

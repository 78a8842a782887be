/*
 * Fills chat-style comment rows, each with the message, a relative timestamp and the author's
 * picture on the left or right. The base hooks createViewHolder and bindViewHolder lead to
 * newHolder and bindView. The view model picks the side and supplies the image URL by player xid.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.DuelComment;
import com.pridarix.up.datamodel.duel.DuelCommentViewModel;
import com.pridarix.up.utils.ImageUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CommentAdapter extends ButteryArrayAdapter {

    /**
     * hh is the 12-hour clock and aa the AM/PM marker; the other formats put this pattern after an
     * @ sign.
     */
    private static final String TIME_PATTERN = "hh:mm aa";
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern(TIME_PATTERN);
    private static final String TIME_AT_PATTERN = "@ " + TIME_PATTERN;
    private static final DateTimeFormatter TIME_AT_FORMAT = DateTimeFormat.forPattern(TIME_AT_PATTERN);
    private static final DateTimeFormatter WEEKDAY_AT_FORMAT =
            DateTimeFormat.forPattern("EEEE " + TIME_AT_PATTERN);
    private static final DateTimeFormatter MONTH_DAY_AT_FORMAT =
            DateTimeFormat.forPattern("MMM dd " + TIME_AT_PATTERN);

    private final DuelCommentViewModel viewModel;

    public CommentAdapter(Context context, int resource, DuelCommentViewModel viewModel,
                          List<DuelComment> objects) {
        super(context, resource, objects);
        this.viewModel = viewModel;
    }

    protected void bindView(int position, DuelComment item, CommentViewHolder holder) {
        holder.commentBody.setText(item.message);
        // time_created is in seconds, as createNewComment writes it, so it is scaled to
        // milliseconds here.
        holder.commentDateTime.setText(formatRelativeTime(item.time_created * 1000));

        final boolean showOnLeft = viewModel.isShowOnLeft(item.player_xid);
        final ImageView bindPic = showOnLeft ? holder.leftPic : holder.rightPic;
        final ImageView clearPic = showOnLeft ? holder.rightPic : holder.leftPic;
        // Without this, a recycled row that last showed a left-side comment would keep its left
        // picture beside a right-side one.
        clearPic.setVisibility(View.INVISIBLE);  // Since views can be recycled
        ImageUtils.loadImage(getContext(),
                viewModel.getPlayerImage(item.player_xid),
                bindPic);
        bindPic.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object createViewHolder() {
        return newHolder();
    }

    @Override
    protected void bindViewHolder(int position, Object item, Object holder) {
        bindView(position, (DuelComment)item, (CommentViewHolder)holder);
    }

    protected CommentViewHolder newHolder() {
        return new CommentViewHolder();
    }

    /**
     * Both gaps are absolute, so future times read like past ones. Minutes are counted whole, so
     * 59 seconds ago gives 0 and "Just now", and up to 10 minutes gives a count. After that the
     * gap in calendar dates decides. A comment at 11:50 PM seen 40 minutes later, after midnight,
     * gives days 1 and "Yesterday @ 11:50 PM". A gap of 2 to 6 days gives the weekday name, and 7
     * or more gives the month and day.
     */
    static String formatRelativeTime(long msec) {
        final DateTime msecDt = new DateTime(msec);
        final DateTime now = new DateTime();

        int days = Math.abs(Days.daysBetween(now.toLocalDate(), msecDt.toLocalDate()).getDays());
        int minutes = Math.abs(Minutes.minutesBetween(now, msecDt).getMinutes());

        if (minutes <= 10) {
            switch (minutes) {
                case 0: return "Just now";
                case 1: return "1 minute ago";
                default: return Integer.toString(minutes) + " minutes ago";
            }
        } else if (days == 0) {
            return TIME_FORMAT.print(msec);
        } else if (days == 1) {
            return "Yesterday " + TIME_AT_FORMAT.print(msec);
        } else if (days < 7) {
            return WEEKDAY_AT_FORMAT.print(msecDt);
        } else {
            return MONTH_DAY_AT_FORMAT.print(msecDt);
        }
    }

    /**
     * CommentAdapter$CommentViewHolder$$ViewInjector fills these fields using the id on each one.
     */
    class CommentViewHolder {

        @InjectView(R.id.uO)
        ImageView leftPic;

        @InjectView(R.id.fi)
        TextView commentBody;

        @InjectView(R.id.fj)
        TextView commentDateTime;

        @InjectView(R.id.CV)
        ImageView rightPic;

    }
}

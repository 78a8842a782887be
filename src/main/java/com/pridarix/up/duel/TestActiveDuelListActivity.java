/*
 * Shows a vertical list of duel rows built from three hardcoded records. onCreate builds the
 * records, addDuelViews inflates and appends one row per record, and bindViewItem fills each row
 * through a view holder that ButterKnife injects. The holder is stored as the row's tag, which is
 * how onClick later finds the duel id of the tapped row. Each row's score pair also decides which
 * side's progress indicator is drawn taller.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TestActiveDuelListActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.B);
        // Dummy up some data
        ArrayList<ActiveDuelRecord> records = new ArrayList<ActiveDuelRecord>();
        records.add(createRecord("abc", "Alex", 4200, "http://photos.example/player.jpg", "Jordan", 19281, "http://photos.example/opponent1.jpg"));
        records.add(createRecord("123", "Alex", 4025, "http://photos.example/player.jpg", "Robin", 7850, "http://photos.example/opponent2.jpg"));
        records.add(createRecord("123", "Alex", 6299, "http://photos.example/player.jpg", "Casey", 2390, "http://photos.example/opponent3.jpg"));

        addDuelViews(records);
    }

    private void addDuelViews(ArrayList<ActiveDuelRecord> records) {
        // Populate them
        LayoutInflater i = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parentView = (ViewGroup)findViewById(R.id.hC);
        // Top margin in pixels for the next row: the first row gets 0, and after each pass it
        // becomes 10, so every later row sits 10 px below the one above.
        int margin = 0;
        for (ActiveDuelRecord r : records) {
            // Inflate the item
            View item = i.inflate(R.layout.aM, null, false);
            LinearLayout contentArea = (LinearLayout)findViewById(R.id.hC);
            // The row is inflated with no parent, so it has no layout params until addView gives
            // it default LinearLayout params; the cast to LinearLayout.LayoutParams below only
            // works after this call.
            contentArea.addView(item);
            bindViewItem(item, r);
            Log.d("ActiveDuelListActivity", "view: " + item);
            Log.d("ActiveDuelListActivity", "" + (LinearLayout.LayoutParams)item.getLayoutParams());
            ((LinearLayout.LayoutParams)item.getLayoutParams()).topMargin = margin;

            // Make them clickable
            item.setClickable(true);
            // The activity is the one listener shared by every row; it tells rows apart by their
            // tag, not by the clicked view.
            item.setOnClickListener(this);
            margin = 10;
        }
    }

    /**
     * Injecting into a fresh holder resolves the six child views once, and the tag keeps that
     * holder with its row.
     */
    private void bindViewItem(View item, ActiveDuelRecord r) {
        ActiveDuelViewItem itemViews = new ActiveDuelViewItem();
        ButterKnife.inject(itemViews, item);
        item.setTag(itemViews);

        itemViews.duelId = r.duelId;
        itemViews.myScore.setText(Integer.toString(r.myScore));
        loadProfilePic(r.myPicUrl, itemViews.myProfilePic);
        itemViews.opponentScore.setText(Integer.toString(r.opponentScore));
        loadProfilePic(r.opponentPicUrl, itemViews.opponentProfilePic);

        // The side with the higher score gets the taller indicator
        int myHeight = dpToPx(this, 40);
        int opponentHeight = dpToPx(this, 40);
        // Ties keep both indicators at 40 dp. For the first sample record, 4200 against 19281,
        // this test fails and the scores differ, so only the opponent's indicator grows to 60 dp.
        if (r.myScore > r.opponentScore) {
            myHeight = dpToPx(this, 60);
        } else if (r.myScore != r.opponentScore) {
            opponentHeight = dpToPx(this, 60);
        }
        
        itemViews.myProgressIndicator.getLayoutParams().height = myHeight;
        itemViews.opponentProgressIndicator.getLayoutParams().height = opponentHeight;
    }

    /**
     * Scales by the logical display density. For example, density 2.0 and 40 dp gives 2.0 * 40 =
     * 80 px, rounded to the nearest int.
     */
    public static int dpToPx(Context context, int dip) {
        return Math.round(context.getResources().getDisplayMetrics().density * dip);
    }
    
    private void loadProfilePic(String url, ImageView view) {
        Log.d("ActiveDuelListActivity", "Loading this URI pic: " + url);
        Log.d("ActiveDuelListActivity", "The image view: " + view);
        // Each picture loads asynchronously and shows the placeholder until then; it is resized
        // and center-cropped to 400 by 400 px and passed through the rounded-border transformation
        // before being set on the view.
        Picasso.with(this).load(url).placeholder(R.drawable.dK).resize(400,400).centerCrop().transform(new RoundedBorderTransformation()).into(view);
    }

    private ActiveDuelRecord createRecord(String duelId, String myName, int myScore, String myPicUrl, 
            String opponentName, int opponentScore, String opponentPicUrl) {
        ActiveDuelRecord r = new ActiveDuelRecord();
        r.duelId = duelId;
        r.myName = myName;
        r.myScore = myScore;
        r.myPicUrl = myPicUrl;
        r.opponentName = opponentName;
        r.opponentScore = opponentScore;
        r.opponentPicUrl = opponentPicUrl;
        return r;
    }

    class ActiveDuelRecord {
        public String duelId;
        public String myName, opponentName, myPicUrl, opponentPicUrl;
        public int myScore, opponentScore;
    }
    
    /**
     * Holder for one row's views. The annotated ids must match both the row layout and the
     * injector, and duelId is filled by bindViewItem, not by injection.
     */
    class ActiveDuelViewItem {
        String duelId;
        @InjectView(R.id.uQ)
        TextView myScore;
        @InjectView(R.id.uN)
        ImageView myProgressIndicator;
        @InjectView(R.id.CT)
        ImageView opponentProgressIndicator;
        @InjectView(R.id.uP)
        ImageView myProfilePic;
        @InjectView(R.id.zh)
        TextView opponentScore;
        @InjectView(R.id.zg)
        ImageView opponentProfilePic;
    }

    @Override
    public void onClick(View v) {
        // Rows get their tag in bindViewItem, so a view without a holder tag is ignored; a tap on
        // a row only logs its duel id.
        if (v.getTag() != null && v.getTag() instanceof ActiveDuelViewItem) {
            Log.d("ActiveDuelListActivity", "Showing information for duel " + ((ActiveDuelViewItem)v.getTag()).duelId);
        }
    }

}

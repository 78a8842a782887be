package com.pridarix.up.trends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pridarix.up.ui.HorizontalListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trends bar list (HorizontalListView) keeps only the on-screen bars as children and follows the scroll. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

    private static class Bars extends BaseAdapter {
        public int getCount() { return 50; }
        public Object getItem(int position) { return position; }
        public long getItemId(int position) { return position; }
        public View getView(int position, View convertView, ViewGroup parent) {
            // like the trends bars, each bar measures itself at a fixed width
            View bar = convertView != null ? convertView : new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(100, MeasureSpec.getSize(heightMeasureSpec));
                }
            };
            bar.setTag(position);
            return bar;
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);
    }

    @Test
    public void onlyVisibleBarsAreChildrenAndScrollMovesThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalListView list = new HorizontalListView(activity);
        list.setListAdapter(new Bars());
        layout(list);
        assertEquals(4, list.getChildCount());
        assertEquals(0, list.getChildAt(0).getTag());

        list.scrollTo(1000);
        // let the 250 ms scroll animation run out, then lay out at its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.requestLayout();
        layout(list);
        // the next pass drops the bars that went off screen
        list.requestLayout();
        layout(list);
        assertEquals(10, list.getChildAt(0).getTag());
        assertTrue(list.getChildCount() <= 5);
    }
}

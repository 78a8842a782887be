/*
 * Holds three fixed intro slides and supplies one inflated text view per page to a ViewPager. The
 * slides are built once in the constructor, with colours already resolved from resources. The
 * pager calls instantiateItem to create a page, and destroyItem to drop it. The inflated view
 * itself is the page's key object, which is why isViewFromObject compares by identity. getSlide
 * lets the hosting screen read a slide's background colour and page name; the adapter itself never
 * applies the background colour.
 */
package com.pridarix.up.oobe;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.up.R;

/**
 * The intro slides on the sign-in screen. Each slide has its text and the colors the screen blends
 * to while it is swiped in; its page name goes into the slider-viewed event.
 */
public class InfoPagerAdapter extends PagerAdapter {

    /**
     * Immutable value: the text is a string resource id, while both colours are resolved colour
     * ints rather than resource ids.
     */
    public static class Slide {
        public final int textResId;
        public final int backgroundColor;
        public final int textColor;
        public final String pageName;

        Slide(int textResId, int backgroundColor, int textColor, String pageName) {
            this.textResId = textResId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.pageName = pageName;
        }
    }

    private final Context context;
    private final Slide[] slides;

    public InfoPagerAdapter(Context context) {
        this.context = context;
        // Array order fixes the page positions: move is page 0, sleep page 1, eat page 2. Colours
        // are looked up only here, so they reflect the resources at construction time.
        slides = new Slide[]{
                new Slide(R.string.oobe_slide_move, context.getResources().getColor(R.color.oobe_slide_move_background),
                        context.getResources().getColor(R.color.oobe_slide_move_text), "move"),
                new Slide(R.string.oobe_slide_sleep, context.getResources().getColor(R.color.oobe_slide_sleep_background),
                        context.getResources().getColor(R.color.oobe_slide_sleep_text), "sleep"),
                new Slide(R.string.oobe_slide_eat, context.getResources().getColor(R.color.oobe_slide_eat_background),
                        context.getResources().getColor(R.color.oobe_slide_eat_text), "eat"),
        };
    }

    /**
     * Null outside 0..getCount()-1.
     */
    public Slide getSlide(int position) {
        return position >= 0 && position < slides.length ? slides[position] : null;
    }

    @Override
    public int getCount() {
        return slides.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.oobe_info_slide, container, false);
        TextView text = (TextView) view.findViewById(R.id.oobe_info_slide_text);
        // There is no bounds check here because the pager only requests positions below getCount.
        text.setText(slides[position].textResId);
        text.setTextColor(slides[position].textColor);
        // The adapter must add the page to the container itself. Returning the same view makes it
        // the key handed back to destroyItem and isViewFromObject.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

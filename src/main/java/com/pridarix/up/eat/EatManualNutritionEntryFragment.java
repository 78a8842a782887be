/*
 * Collects nutrition values for one food item, one field per page of a swipeable pager, and hands
 * the result to the hosting activity as a FoodScanData. onCreate fills the entries map, whose keys
 * equal pager positions, and AwesomePagerAdapter builds one input page per entry. Each page's text
 * watcher writes the clamped text back into its entry and shows or hides the save menu item
 * depending on whether every entry is non-empty. The watchers record input only after
 * onPrepareOptionsMenu has stored the menu. When the "Barcode_Manual_Nutrition" argument is true,
 * a free-text name page comes first and saving calls removeFoodScan instead of addToDraft plus
 * setLoading.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.WidgetUtil;

import java.util.HashMap;

public class EatManualNutritionEntryFragment extends UpFragment {
    private static final String LOG_TAG = "armstrong.eat.EatManualNutritionFragment";

    /**
     * Hosting activity, set in onAttach and cleared in onDestroy; onResume and the save path call
     * it without a null check.
     */
    private FoodItemListener listener;
    /**
     * Root view built once by onCreateView and reused until onDestroyView recycles it;
     * onOptionsItemSelected assumes it is non-null.
     */
    private View cachedView;
    private ViewPager pager;
    private AwesomePagerAdapter pagerAdapter;
    /**
     * Menu stored by onPrepareOptionsMenu; while it is null the text watchers ignore edits, and
     * its being null on the first preparation starts the save item hidden.
     */
    private Menu menu;
    /**
     * Set from the arguments; when true, key 0 becomes the name row and saving goes through
     * removeFoodScan.
     */
    private boolean barcodeManualEntry;

    /**
     * One entry per pager page, keyed 0..n-1 in insertion order; the save path reads them back by
     * the same keys, so the order in populateEntries fixes which FoodItem field each value lands
     * in.
     */
    private HashMap<Integer, ManualEntryItems> entries = new HashMap<>();

    /**
     * Row kinds stored in ManualEntryItems.kind: 0 is the free-text name row, and 1 to 9 are
     * numeric rows whose kind selects their limit in clampValue.
     */
    private static final int ROW_INDEX_0 = 0;
    private static final int ROW_INDEX_1 = 1;
    private static final int ROW_INDEX_2 = 2;
    private static final int ROW_INDEX_3 = 3;
    private static final int ROW_INDEX_4 = 4;
    private static final int ROW_INDEX_5 = 5;
    private static final int ROW_INDEX_6 = 6;
    private static final int ROW_INDEX_7 = 7;
    private static final int ROW_INDEX_8 = 8;
    private static final int ROW_INDEX_9 = 9;

    /**
     * Upper limit per numeric row kind; a larger value is replaced by the limit itself, for
     * example 750 typed in row kind 2 becomes "500".
     */
    private static final int MAX_VALUE_ROW1 = 99999;
    private static final int MAX_VALUE_ROW2 = 500;
    private static final int MAX_VALUE_ROW3 = 500;
    private static final int MAX_VALUE_ROW4 = 50000;
    private static final int MAX_VALUE_ROW5 = 500;
    private static final int MAX_VALUE_ROW6 = 500;
    private static final int MAX_VALUE_ROW7 = 500;
    private static final int MAX_VALUE_ROW8 = 500;
    private static final int MAX_VALUE_ROW9 = 50000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        this.getActivity().setContentView(R.layout.cK);

        Bundle args = this.getArguments();
        if (args != null) {
            // Missing arguments leave the flag false, so only the nine numeric rows are shown.
            barcodeManualEntry = args.getBoolean("Barcode_Manual_Nutrition", false);
        }
        // Must run after the flag is read, since the flag decides whether key 0 is the name row;
        // with it set keys run 0..9, without it 0..8.
        populateEntries();
    }

    private void populateEntries() {
        int index = 0;

        if (barcodeManualEntry) {
            // Name row with blank title and hint; kind 0 makes the watcher store its text
            // unchanged.
            entries.put(index++,  new ManualEntryItems("", "","", ROW_INDEX_0));
        }

        entries.put(index++, new ManualEntryItems(this.getString(R.string.Ht), "","", ROW_INDEX_1));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.HA), "",this.getString(R.string.HF), ROW_INDEX_2));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.HD), "",this.getString(R.string.HF), ROW_INDEX_3));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.HB), "",this.getString(R.string.HG), ROW_INDEX_4));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.Hu), "",this.getString(R.string.HF), ROW_INDEX_5));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.Hw), "",this.getString(R.string.HF), ROW_INDEX_6));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.HC), "",this.getString(R.string.HF), ROW_INDEX_7));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.Hz), "",this.getString(R.string.HF), ROW_INDEX_8));
        entries.put(index++, new ManualEntryItems(this.getString(R.string.Hv), "",this.getString(R.string.HG), ROW_INDEX_9));
    }

    /**
     * Returns true only if no entry holds the empty string; a numeric entry becomes empty whenever
     * clampValue rejects its text, so unparseable input keeps save hidden.
     */
    private boolean allEntriesFilled() {
        for (Integer key : entries.keySet()) {
            if (entries.get(key).value.equals("")) {
                return false;
            }
        }
        return true;
    }

    // find and fix out of range values
    private String clampValue(int row, String string) {
        // Returns null for null text, for text Float cannot parse (including the empty string),
        // and for kind 0 or unknown kinds; otherwise it returns the text unchanged unless it
        // exceeds the row's limit. Only an upper bound applies: "12." and "-3" pass as typed,
        // "500" in a 500-limit row is kept, and "123456" in row kind 1 becomes "99999".
        String replacement = string;

        if (string == null) {
            return null;
        }

        float value;

        try {
            value = Float.valueOf(string);
        } catch (NumberFormatException numberFormatException) {
            return null;
        }

        switch (row) {
            case ROW_INDEX_1:
                if (value > MAX_VALUE_ROW1) {
                    replacement = String.valueOf(MAX_VALUE_ROW1);
                }
                break;
            case ROW_INDEX_2:
                if (value > MAX_VALUE_ROW2) {
                    replacement = String.valueOf(MAX_VALUE_ROW2);
                }
                break;
            case ROW_INDEX_3:
                if (value > MAX_VALUE_ROW3) {
                    replacement = String.valueOf(MAX_VALUE_ROW3);
                }
                break;
            case ROW_INDEX_4:
                if (value > MAX_VALUE_ROW4) {
                    replacement = String.valueOf(MAX_VALUE_ROW4);
                }
                break;
            case ROW_INDEX_5:
                if (value > MAX_VALUE_ROW5) {
                    replacement = String.valueOf(MAX_VALUE_ROW5);
                }
                break;
            case ROW_INDEX_6:
                if (value > MAX_VALUE_ROW6) {
                    replacement = String.valueOf(MAX_VALUE_ROW6);
                }
                break;
            case ROW_INDEX_7:
                if (value > MAX_VALUE_ROW7) {
                    replacement = String.valueOf(MAX_VALUE_ROW7);
                }
                break;
            case ROW_INDEX_8:
                if (value > MAX_VALUE_ROW8) {
                    replacement = String.valueOf(MAX_VALUE_ROW8);
                }
                break;
            case ROW_INDEX_9:
                if (value > MAX_VALUE_ROW9) {
                    replacement = String.valueOf(MAX_VALUE_ROW9);
                }
                break;
            default:
                // The watcher never sends kind 0 here, so any kind that reaches this branch is
                // treated as invalid input.
                replacement = null;
                break;
        }

        return replacement;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getUpActivity().setActionBarTitle(this.getResources().getString(R.string.cE));

        // let the listener know which screen is currently active
        listener.setCurrentFragment(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FoodItemListener fails here with a message naming it,
            // rather than at the first callback.
            listener = (FoodItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FoodItemListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreateView");
        View v;
        // Repeat calls reuse the cached root, so the pager, adapter and typed text survive until
        // onDestroyView clears the cache.
        if (cachedView == null) {
            JBLog.debug(LOG_TAG, "cacheView == null");

            v = inflater.inflate(R.layout.bX, container, false);
            final TextView screenTitle = (TextView)v.findViewById(R.id.Uc);
            WidgetUtil.applyDefaultTypeface(this.getActivity(), screenTitle);

            // One page and one crumb per entry, so both counts follow the barcode flag.
            pagerAdapter = new AwesomePagerAdapter(entries.size());
            pager = (ViewPager) v.findViewById(R.id.cp);
            pager.setAdapter(pagerAdapter);
            final BreadCrumbView breadCrumb = (BreadCrumbView) v.findViewById(R.id.yF);
            breadCrumb.setCrumbCount(entries.size());

            cachedView = v;

            // handle pager scrolling
            ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                    // Follows the leftmost visible page during a drag, so the crumb moves before
                    // the page settles.
                    breadCrumb.setSelectedIndex(i);
                }

                @Override
                public void onPageSelected(int i) {

                    // In barcode mode page 0 is the name page and gets its own title; every other
                    // page shares one title.
                    if ((i == 0) && barcodeManualEntry) {
                        ((TextView)cachedView.findViewById(R.id.Uc)).setText(R.string.uC);
                    } else {
                        ((TextView) cachedView.findViewById(R.id.Uc)).setText(R.string.HE);
                    }
                }
            };

            pager.setOnPageChangeListener(pageChangeListener);
            // Sets the title for the first page right away, since registering the listener does
            // not invoke it for the current page.
            pageChangeListener.onPageSelected(0);
        } else {
            JBLog.debug(LOG_TAG, "cacheView != null");
            v = cachedView;
        }

        return v;
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
        JBLog.debug(LOG_TAG, "onDestroy()");

        cachedView = null;

        listener = null;
        pager = null;
        pagerAdapter = null;
        menu = null;

        entries.clear();
        // After this the map is null, so nothing may touch entries once the fragment is destroyed.
        entries = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JBLog.debug(LOG_TAG, "onDestroyView()");
        // Clearing the cache makes the next onCreateView build a new pager and adapter, while
        // entries keeps the values already recorded.
        WidgetUtil.recycleView(cachedView);
        cachedView = null;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        JBLog.debug(LOG_TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.l, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        JBLog.debug(LOG_TAG, "onPrepareOptionsMenu");
        MenuItem saveIcon = menu.findItem(R.id.IK);
        // On the first preparation the save item starts hidden; on later ones its current
        // visibility is left alone unless every entry is filled.
        if (this.menu == null) {
            saveIcon.setVisible(false);
        }
        // Only shows save here and never hides it; hiding happens in the text watcher.
        if (true == allEntriesFilled()) {
            saveIcon.setVisible(true);
        }
        this.menu = menu;
    }

    protected void goBack() {
        this.getUpActivity().getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Hides the soft keyboard before handling any item; the token comes from the first input
        // found under the cached root, and all pages share one window.
        final EditText ingredient_name = (EditText)cachedView.findViewById(R.id.UE);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ingredient_name.getWindowToken(), 0);

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.IK:
                JBLog.debug(LOG_TAG, "save icon touched");

                FoodScanData scan = new FoodScanData();
                FoodItem newFoodItem = new FoodItem();

                try {
                    int pos = 0;

                    // In barcode mode key 0 holds the name, so the numeric rows start at key 1.
                    if (barcodeManualEntry) {
                        newFoodItem.name =  entries.get(pos).value;
                        newFoodItem.type = "plate";
                        newFoodItem.amount = 1.0d;
                        scan.name = newFoodItem.name;
                        pos++;
                    }

                    // Keys are read in populateEntries order: calories, saturated fat, unsaturated
                    // fat, sodium, carbohydrate, fiber, sugar, protein, cholesterol. If one fails
                    // to parse, the fields read before it keep their values.
                    newFoodItem.calories =  Float.valueOf(entries.get(pos++).value);
                    // Saturated fat is truncated to an int, for example "3.7" becomes 3.
                    newFoodItem.saturated_fat = Float.valueOf(entries.get(pos++).value).intValue();
                    newFoodItem.unsaturated_fat = Float.valueOf(entries.get(pos++).value);
                    newFoodItem.sodium = Float.valueOf(entries.get(pos++).value);
                    newFoodItem.carbohydrate = Float.valueOf(entries.get(pos++).value);
                    newFoodItem.fiber = Float.valueOf(entries.get(pos++).value);
                    newFoodItem.sugar = Float.valueOf(entries.get(pos++).value);
                    newFoodItem.protein = Float.valueOf(entries.get(pos++).value);
                    newFoodItem.cholesterol = Float.valueOf(entries.get(pos++).value);
                }  catch (NumberFormatException e) {
                    // if the numbers don't parse correctly just leave the
                    // food item as it is, even though it might be incomplete
                    JBLog.error(LOG_TAG, e.toString());
                }

                newFoodItem.serving_xid = "";
                newFoodItem.food_xid = "";
                scan.updatedFoodItem = newFoodItem;
                scan.food_xid = "";

                // Barcode mode passes the scan to removeFoodScan; otherwise the scan is added to
                // the draft and the listener is put in its loading state.
                if (barcodeManualEntry) {
                    listener.removeFoodScan(scan);
                } else {
                    listener.addToDraft(scan);
                    listener.setLoading(true);
                }

                // Leaves the screen after saving; control then falls into the default case, which
                // only breaks.
                this.getUpActivity().getFragmentManager().popBackStack();

            default:
                break;
        }

        JBLog.debug(LOG_TAG, "onOptionsItemSelected");

        // Every item, home and save included, also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pager adapter with a fixed page count that builds each page once and keeps it in layouts.
     * destroyItem does nothing, so built pages stay in the container and are returned as they are
     * when the pager asks again.
     */
    private class AwesomePagerAdapter extends PagerAdapter {
        int count;
        NutritionManualIngredientEntryLayout[] layouts;

        public AwesomePagerAdapter(int count) {
            this.count = count;
            layouts = new NutritionManualIngredientEntryLayout[count];
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View v;

            // The first request for a position creates and wires the page; later requests return
            // the stored page without adding it to the container again.
            if (layouts[position] == null) {
                v = new NutritionManualIngredientEntryLayout(getActivity());
                layouts[position] = (NutritionManualIngredientEntryLayout) v;

                final EditText input = (EditText)v.findViewById(R.id.UE);

                if ((position == 0) && barcodeManualEntry) {
                    // Only the barcode name page takes free text; numeric pages keep the input
                    // type set by their layout.
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Opens the soft keyboard whenever a page's input gains focus.
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean show) {
                        if (show) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(input, 0);
                        }
                    }
                });

                // Each newly built page takes focus, so focus ends on the input of the page built
                // last.
                input.requestFocus();

                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Edits made before onPrepareOptionsMenu stores the menu are not recorded
                        // in the entry.
                        if ((editable != null) && (menu != null)) {
                            // The page position equals the entries key, so this is the row behind
                            // this page.
                            ManualEntryItems entry = entries.get(position);

                            if (entry.kind == ROW_INDEX_0) {
                                entry.value = editable.toString();
                            } else {
                                // Invalid text clears the entry instead of keeping the last good
                                // value; for example, deleting every digit stores "" and hides
                                // save.
                                String replaceString = clampValue(entry.kind, editable.toString());
                                if (replaceString != null) {
                                    entry.value = replaceString;
                                } else {
                                    entry.value = "";
                                }

                                // Rewrites the field with the limit and moves the cursor to the
                                // end. The setText call re-enters this watcher, which then sees
                                // matching text and stops.
                                if (replaceString != null && !replaceString.equals(editable.toString())) {
                                    input.setText(replaceString);
                                    input.setSelection(input.getText().length());
                                }
                            }

                            JBLog.debug(LOG_TAG, "afterTextChanged(): title = " + entry.title);
                            JBLog.debug(LOG_TAG, "afterTextChanged(): value = " + entry.value);

                            if (menu != null) {
                                MenuItem saveIcon = menu.findItem(R.id.IK);

                                // Showing the item also invalidates the options menu so the bar
                                // redraws, while hiding only changes its visibility.
                                if (true == allEntriesFilled()) {
                                    if (!saveIcon.isVisible()) {
                                        saveIcon.setVisible(true);
                                        getActivity().invalidateOptionsMenu();
                                    }
                                } else {
                                    if (saveIcon.isVisible()) {
                                        saveIcon.setVisible(false);
                                    }
                                }
                            }
                        }
                    }


                });

                TextView title = (TextView) v.findViewById(R.id.UD);
                title.setText(entries.get(position).title);

                TextView hint = (TextView) v.findViewById(R.id.UC);
                hint.setText(entries.get(position).hint);

                // Index 0 puts the new page first among the container's children.
                container.addView(v, 0);
            } else {
                v = layouts[position];
            }


            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is its own key object, since instantiateItem returns the view itself.
            return view == o;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }
    }

    /**
     * State of one page: title and hint are the shown labels, value is the last accepted text (""
     * means unfilled), and kind is the ROW_INDEX constant that selects a clamp limit or free text.
     */
    private class ManualEntryItems {
        String title;
        String value;
        String hint;
        int kind;

        public ManualEntryItems(String title, String value, String hint, int kind) {
            this.title = title;
            this.value = value;
            this.hint = hint;
            this.kind = kind;
        }
    }
}

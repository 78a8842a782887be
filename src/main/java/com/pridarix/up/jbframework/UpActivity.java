/*
 * Base screen that ties an UpHandler to the activity lifecycle and adds action bar, toolbar,
 * status bar and link helpers. The handler is created in onCreate, paused in onPause, resumed in
 * onResume and its held messages are dropped in onDestroy, so posted work runs only while the
 * screen is in front. onResume and onPause also report foreground state and the current activity
 * to the application object. The title helpers wrap text in a TypefaceSpan with the GothamMedium
 * face before setting it.
 */
package com.pridarix.up.jbframework;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.TypefaceSpan;

public class UpActivity extends AppCompatActivity implements UpHandler.IUpHandler {
    private UpHandler handler;
    /**
     * Uses the runtime subclass name, so the lifecycle logs name the concrete screen rather than
     * this base class.
     */
    private final String tag = getClass().getSimpleName();

    @Override
    public Handler getHandler() {
        // Returns null until onCreate has run; UpHandler.post then logs an error and returns false
        // instead of posting.
        return getUpHandler();
    }

    public UpHandler getUpHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        JBLog.debug(tag, "onCreate");
        super.onCreate(bundle);
        // Hides the window's indeterminate progress indicator.
        setProgressBarIndeterminateVisibility(false);
        setProgressBarIndeterminate(false);
        // Created after super.onCreate, so anything posted during super.onCreate finds no handler.
        handler = new UpHandler();
    }

    @Override
    protected void onDestroy() {
        JBLog.debug(tag, "onDestroy");
        // onPause has already paused the handler by now, so the clearPending call discards
        // everything held back since then instead of leaving it for a resume that will not come.
        super.onDestroy();
        // Remove pending runnables/messages
        handler.clearPending();
    }

    @Override
    protected void onResume() {
        JBLog.debug(tag, "onResume");
        super.onResume();
        // The application is marked foreground and given this activity before handler.resume
        // replays held messages, so that replayed work sees this screen as current.
        ArmstrongApplication.getInstance().setForeground(true);
        ArmstrongApplication.getInstance().setCurrentActivity(this);
        handler.resume();
    }

    @Override
    protected void onPause() {
        JBLog.debug(tag, "onPause");
        super.onPause();
        // From here until the next onResume, messages reaching this handler are held rather than
        // run.
        handler.pause();
        ArmstrongApplication.getInstance().setForeground(false);
    }

    /**
     * Takes a color value, not a resource id; below API 21 it does nothing.
     */
    public void setStatusBarColor(int statusBarColor) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor( statusBarColor );
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        final int id = item.getItemId();
        // Treats the toolbar's home/up item as the back button; returning true stops the menu
        // event from being dispatched further.
        if (id == android.R.id.home) {
            // Forward the back button to the system as if onBackPressed had been called
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean shown = super.onPreparePanel(featureId, view, menu);
        // The bar shows a withText item's word beside its icon only 480dp wide and up: such items show the word alone
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i) instanceof MenuItemImpl && ((MenuItemImpl) menu.getItem(i)).showsTextAsAction()) menu.getItem(i).setIcon(null);
        return shown;
    }

    /**
     * Shows the action bar's home button as up, so the screen can close itself from it.
     */
    public void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Does nothing when the activity has no action bar.
     */
    public void setActionBarIcon(@DrawableRes int iconRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(iconRes);
        }
    }

    /**
     * A null or empty title leaves the current title unchanged, whereas setActionBarTitleWithColor
     * sets an empty title. Custom view display is turned off so the plain title shows.
     */
    public void setActionBarTitle(@Nullable String title) {
        if (title == null || title.length() == 0) {
            return;
        }

        final SpannableString s = new SpannableString(title);
        // The span covers the whole string, from 0 to its length.
        s.setSpan(new TypefaceSpan(UpActivity.this, FontUtil.TypefaceType.GothamMedium), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(s);
        }
    }

    public void setActionBarTitleRes(@StringRes int stringRes) {
        setActionBarTitle(getString(stringRes));
    }

    /**
     * Prefers the measured bar height; when there is no bar or it is not laid out yet, the height
     * is 0 and the theme's actionBarSize is converted to pixels instead. Returns 0 if that
     * attribute does not resolve.
     */
    public int getActionBarHeight() {
        int height = 0;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            height = actionBar.getHeight();
        }

        if (height == 0) {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }

        return height;
    }

    public void setActionBarTitleWithColor(String title, boolean useDarkFont) {
        // Dereferenced without a null check, so the activity must have an action bar.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(false);
        if (title == null || title.length() == 0) {
            actionBar.setTitle("");
            return;
        }

        final SpannableString s = new SpannableString(title);
        // Fully opaque black for a dark title, fully opaque white otherwise.
        int defaultColor = useDarkFont ? 0xff000000 : 0xffffffff;
        s.setSpan(new TypefaceSpan(UpActivity.this, FontUtil.TypefaceType.GothamMedium, defaultColor), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    public void setActionBarTitleResWithColor(@StringRes int stringRes, boolean useDarkFont) {
        setActionBarTitleWithColor(getString(stringRes), useDarkFont);
    }

    /**
     * Sets the colored title, the up indicator drawable and a solid background taken from the
     * color resource; like setActionBarTitleWithColor it requires an action bar.
     */
    public void setActionBarStyle(String title, @ColorRes int colorRes, @DrawableRes int drawableRes, boolean useDarkFont) {
        ActionBar actionBar = getSupportActionBar();
        setActionBarTitleWithColor(title, useDarkFont);
        actionBar.setHomeAsUpIndicator(drawableRes);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(colorRes)));
    }

    public void setActionBarStyleRes(@StringRes int stringRes, @ColorRes int colorRes, @DrawableRes int drawableRes, boolean useDarkFont) {
        setActionBarStyle(getString(stringRes), colorRes, drawableRes, useDarkFont);
    }

    public void setToolbarStyle(Toolbar toolbar, @ColorRes int colorRes, @DrawableRes int drawableRes, boolean useDarkFont) {
        // Passes 0 as the string resource, which applyToolbarStyle turns into a blank title.
        applyToolbarStyle(toolbar, 0, colorRes, drawableRes, useDarkFont);
    }

    public void applyToolbarStyle(Toolbar toolbar, @StringRes int stringRes, @ColorRes int colorRes, @DrawableRes int drawableRes, boolean useDarkFont) {
        if (toolbar != null) {
            // 0 is not a string resource, and getString(0) would throw
            // Resources.NotFoundException, so a single space is set instead.
            toolbar.setTitle(stringRes == 0 ? " " : getString(stringRes));
            if (useDarkFont) {
                toolbar.setTitleTextColor(0xff000000);
            }
            else {
                toolbar.setTitleTextColor(0xffffffff);
            }

            toolbar.setBackgroundColor(getResources().getColor(colorRes));
            FontUtil.applyFont(toolbar, FontUtil.TypefaceType.GothamMedium);
            toolbar.setNavigationIcon(drawableRes);
            // Styling is applied to the toolbar before it becomes the support action bar; from
            // here getSupportActionBar() wraps this toolbar.
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                // The up indicator is set again through the action bar, with the same drawable
                // that was given to the toolbar.
                actionBar.setHomeAsUpIndicator(drawableRes);

                // Only HomeFragmentActivity gets its drawer toggle bound to the new toolbar.
                if (this instanceof HomeFragmentActivity) {
                    ((HomeFragmentActivity) this).setupDrawerToggle(toolbar);
                }
            }
        }
    }

    /**
     * URLs starting with "pridarix-upx" open HomeFragmentActivity as an insight action; any other
     * URL goes to ACTION_VIEW. A null URL is ignored.
     */
    public void openLink(String url) {
        if (url != null) {
            if (url.startsWith("pridarix-upx")) {
                Intent i = new Intent(this, HomeFragmentActivity.class);
                i.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true);
                i.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, url);
                startActivity(i);
            } else {
                // If no installed app can handle the intent, startActivity throws
                // ActivityNotFoundException, which this method does not catch.
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browse);
            }
        }
    }
}

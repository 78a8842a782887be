/*
 * Shows one settings screen chosen from the "data" URI in its arguments: the path decides both the
 * title and whether a help, getting-started or main settings view is built. On resume it refreshes
 * the view when it is an AbstractSettingsView, styles the toolbar or the action bar depending on
 * the hosting activity, and saves a settings page view event; on pause it calls onReload on the
 * same kind of view. The options menu is cleared, so the screen shows no menu items.
 */
package com.pridarix.up.settings;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.HomeFragmentActivity;

public class SettingsFragment extends UpFragment
{
    private static final String TAG = "armstrong.settings.SettingsFragment";

    private String title;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        JBLog.debug(TAG, "onCreateView");
        View view = null;
        Bundle arguments = getArguments();
        // The arguments bundle and its "data" string are required here; the string is parsed as a
        // URI whose path drives the title and view choice below.
        String data = arguments.getString("data");
        Uri uri = Uri.parse(data);

        setHasOptionsMenu(true);


        // Both methods test the same substrings in the same order, so title and view agree.
        // Because the test is a substring match, a path such as calibration_help or help.about
        // also takes the help branch.
        title = resolveTitle(uri);
        view = createContentView(uri);
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        JBLog.debug(TAG, "onResume()");

        View view = getView();
        if (view instanceof AbstractSettingsView)
        {
            ((AbstractSettingsView) view).refresh();
        }


        // Only the main settings view sets toolbar, so inside HomeFragmentActivity the help and
        // getting-started pages get no toolbar styling.
        if (getActivity() instanceof HomeFragmentActivity)
        {
            if (toolbar != null)
            {
                getUpActivity().setToolbarStyle(toolbar, R.color.Q, R.drawable.sO, true);
                toolbar.setTitle(title);
            }
        }
        else
        {
            // Other hosts use the support action bar, given an opaque dark background and the
            // resolved title.
            getUpActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xff1a1a1a));
            getUpActivity().setActionBarTitleWithColor(title, true);
        }

        // A page view event is saved on every resume, not only the first.
        SystemEvent.getPageViewEvent("settings").save();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        JBLog.debug(TAG, "onPause()");

        View view = getView();

        if (view instanceof AbstractSettingsView)
        {
            ((AbstractSettingsView) view).onReload();
        }
    }



    /**
     * Creates the content view that matches the path of the given uri.
     *
     * @return The content view
     */
    private View createContentView(Uri uri)
    {
        View view;

        String path = uri.getPath();

        if (path.contains(SettingsUtils.Links.HELP))
        {
            view = new HelpView(getActivity());


        }
        else if(path.contains(SettingsUtils.Links.GETTING_STARTED))
        {
            view = new GettingStartedView(getActivity());
        }
        else
        {
            view = new MainSettingsView(getActivity());
            toolbar = (Toolbar)view.findViewById(R.id.RX);

        }
        return view;
    }

    private String resolveTitle(Uri uri)
    {
        String title;
        String path = uri.getPath();

        if(path.contains(SettingsUtils.Links.HELP))
        {
            title = getActivity().getString(R.string.kF);
        }
        else if (path.contains(SettingsUtils.Links.GETTING_STARTED))
        {
            title = getActivity().getString(R.string.ls);
        }
        else
        {
            title = getActivity().getString(R.string.lo);
        }

        return title;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        //clear the menu
        menu.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }

}

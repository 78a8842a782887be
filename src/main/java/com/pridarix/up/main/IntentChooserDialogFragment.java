/*
 * Lists the apps that can receive a plain-text ACTION_SEND intent, sorted by display name, with
 * each app's label and icon. The title, subject and body come from the fragment arguments, so
 * setArguments must supply them before the view is created. Tapping a row aims the same send
 * intent at that app's activity, starts it and dismisses the dialog.
 */
package com.pridarix.up.main;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Collections;
import java.util.List;

/**
 * Dialog box to choose an intent for sharing messages
 */
public class IntentChooserDialogFragment extends UpDialogFragment {

    /**
     * Argument keys read in onCreateView: ARG_TITLE fills the dialog title, and ARG_SUBJECT and
     * ARG_BODY become EXTRA_SUBJECT and EXTRA_TEXT.
     */
    public static final String ARG_TITLE = "title";

    public static final String ARG_SUBJECT = "subject";

    public static final String ARG_BODY = "body";

    private static final String TAG = IntentChooserDialogFragment.class.getName();

    private View rootView = null;
    private IntentChooserAdapter adapter = null;
    /**
     * Built in onCreateView and reused by the click listener, which only adds a component before
     * starting it.
     */
    private Intent sendIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        JBLog.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.cf);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dJ, null);

        ListView lv = (ListView) rootView.findViewById(R.id.rw);
        TextView title = (TextView) rootView.findViewById(R.id.Yr);
        title.setText(getArguments().getString(ARG_TITLE));

        PackageManager pm = getActivity().getPackageManager();
        sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getArguments().getString(ARG_SUBJECT));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getArguments().getString(ARG_BODY));
        sendIntent.setType("text/plain");
        // The query uses the same intent that will be sent, so every listed activity accepts its
        // action and MIME type.
        List<ResolveInfo> info = pm.queryIntentActivities(sendIntent, 0);

        // Sorts the list in place by each app's loaded label, and the adapter shows it in that
        // order.
        Collections.sort(info, new ResolveInfo.DisplayNameComparator(pm));
        adapter = new IntentChooserAdapter(pm, info);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Setting the package and activity name makes the intent explicit, so it goes
                // straight to the chosen app without a system chooser.
                ActivityInfo activityInfo = adapter.getItem(position).activityInfo;
                ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName,
                        activityInfo.name);

                sendIntent.setComponent(componentName);
                startActivity(sendIntent);

                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Shows each ResolveInfo as a row with its label and icon, both loaded through the
     * PackageManager passed in.
     */
    class IntentChooserAdapter extends ArrayAdapter<ResolveInfo> {

        private PackageManager pm = null;

        IntentChooserAdapter(PackageManager pm, List<ResolveInfo> info) {
            super(getActivity(), R.layout.dK, info);
            this.pm = pm;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused and only its label and icon are replaced; a new row is
            // inflated only when none is passed in.
            if (view == null) {
                view = WidgetUtil.inflateWithFont(getActivity(), R.layout.dK, null);
            }

            TextView label = (TextView) view.findViewById(R.id.Xp);
            label.setText(getItem(position).loadLabel(pm));

            ImageView icon = (ImageView) view.findViewById(R.id.us);
            icon.setImageDrawable(getItem(position).loadIcon(pm));

            return view;
        }
    }
}

/*
 * Lists the stored workout recordings that the database reports as usable for calibration, and
 * opens the calibrate screen for a tapped one. The inner adapter reads every recording in one
 * range query, keeps the usable ones in the outer recordings list in reverse index order, and
 * records each one's database index alongside it. Each row shows a title from
 * formatRecordingTitle, which CalibrateView also uses, and a status line from
 * describeCalibrationState. refresh reloads both lists and redraws the rows.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWorkoutRecording;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CalibrationRecordView extends AbstractSettingsView {
    private RecordAdapter adapter;
    private ListView listView;
    private List<ABWorkoutRecording> recordings;
    protected static int selectedIndex;

    //-----------------------------------------------------------------------------------
    private class RecordAdapter extends BaseAdapter implements ListAdapter {
        /**
         * Parallel to recordings: position i holds the database index of recordings.get(i), needed
         * because filtering and reversal make list positions differ from database indices.
         */
        private List<Integer> originalIndices;

        public int getCount() {
            // Reads the outer recordings field, which loadWorkouts replaces on each load.
            return recordings.size();
        }

        public Object getItem(int position) {
            return recordings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only new rows; both text views
            // are set on every call, so recycled rows show no stale data.
            if (convertView == null) {
                convertView = WidgetUtil.inflateWithFont(getContext(), R.layout.gF, null);
            }

            final ABWorkoutRecording recording = recordings.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.WB);
            title.setText(formatRecordingTitle(getContext(), recording));

            TextView status = (TextView) convertView.findViewById(R.id.Wk);
            status.setText(describeCalibrationState(recording));
            return convertView;
        }

        /**
         * Both lists are reset before the count check, so an empty database leaves an empty list
         * rather than the previous contents.
         */
        public void loadWorkouts() {
            recordings = new ArrayList<ABWorkoutRecording>();
            originalIndices = new ArrayList<Integer>();

            ABDatabase abdb = ABDatabase.database();

            final int numEntries = abdb.workoutRecordingCount();
            if (numEntries == 0) {
                JBLog.info("Calibration", "loadWorkouts >>> Recording count is 0");
                return;
            }

            JBLog.debug("Calibration", "loadWorkouts >>> Recording count is " + numEntries);

            ABDefs.ABRange range = new ABDefs.ABRange();
            range.location = 0;
            range.length = numEntries;

            ABWorkoutRecording[] entries = abdb.workoutRecordingsForRange(range);

            // Walks from the highest index down, so rows appear in reverse database order; e.g.
            // four entries where only 1 and 3 are usable give recordings [3, 1] and
            // originalIndices [3, 1].
            for (int i = numEntries - 1; i >= 0; i--) {
                ABWorkoutRecording recording = entries[i];
                // Null entries from the range query are skipped.
                if (recording != null && recording.canBeUsedToCalibrate()) {
                    recordings.add(recording);
                    originalIndices.add(i);
                }
            }
        }

        public int getOriginalIndex(int position) {
            return originalIndices.get(position);
        }
    }

    //-----------------------------------------------------------------------------------
    public CalibrationRecordView(Context context) {
        super(context);

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(getResources().getColor(R.color.db));

        adapter = new RecordAdapter();
        adapter.loadWorkouts();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        addView(listView);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg) {
            ABWorkoutRecording recording = recordings.get(index);
            // Tapping a row that is already calibrated, or one that cannot be used, does nothing.
            if (recording.calibratedDistMeters() > 0 || recording.canBeUsedToCalibrate() == false) {
                return; // Ignored
            }

            // Pass original index although interface uses transformed index
            SubSettingsFragmentActivity.showCalibrateSetting(getContext(), adapter.getOriginalIndex(index));
        }
    };

    @Override
    public void refresh() {
        JBLog.debug("CalibrationRecord :", "onUpdate");
        // Reloads before notifying, so the adapter reports the new size when the list redraws.
        adapter.loadWorkouts();
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.bP);
    }

    @Override
    public String getHelpId() {
        return "calibration_record";
    }

    protected static String formatRecordingTitle(Context context, ABWorkoutRecording recording) {
        // endDateGMT is in seconds and is multiplied by 1000L to get the millisecond time the
        // formatter takes; the pattern uses the default locale and time zone.
        String month = new SimpleDateFormat("MMM d").format(recording.endDateGMT() * 1000L);

        double distance;
        // Prefers the calibrated distance when positive, which matches the starting distance
        // CalibrateView uses.
        if (recording.calibratedDistMeters() > 0) {
            distance = recording.calibratedDistMeters();
        } else {
            distance = recording.distanceMeters();
        }

        User user = User.getCurrent();

        String messageFormat = "%.2f %s - %s";
        if (user.basic_info().isMetricUnit()) {
            // Example: 5000 m with metric units gives 5.00 followed by the unit string and the
            // date; in miles the same recording shows 3.11.
            return String.format(messageFormat, distance / 1000.0,
                    context.getString(R.string.by), month);
        } else {
            return String.format(messageFormat, distance / 1609.344F,
                    context.getString(R.string.bA), month);
        }
    }

    private String describeCalibrationState(ABWorkoutRecording recording) {
        // The calibrated case is checked first, so a row that is both calibrated and unusable
        // shows the calibrated text.
        if (recording.calibratedDistMeters() > 0) {
            return getContext().getString(R.string.bn);
        } else if (!recording.canBeUsedToCalibrate()) {
            return getContext().getString(R.string.bp);
        } else {
            return getContext().getString(R.string.bL);
        }
    }
}

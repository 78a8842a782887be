/*
 * Runs the reminders settings screen on top of ItemizedRecordFragment: getItems loads the user's
 * reminders from the database and keeps copies as a baseline, RemindersAdapter lists them, and
 * ReminderEditorView edits one at a time. hasUnsavedChanges compares the adapter's list with the
 * baseline by position, while isSaveNeeded and isEditAllowed load reminders into the current user
 * and ask setBandAlarms. saveData writes the adapter's reminders to the local database, then sends
 * a settings update and finishes the activity on success or restores state with a toast on
 * failure.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.main.UPSellOverlayDialog;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.utils.InsightActionUtil;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class ReminderFragment extends ItemizedRecordFragment
{

	ImageView leftIcon;
	ImageView rightIcon;

	/**
	 * Copies of the loaded reminders serve as the baseline for hasUnsavedChanges and
	 * isEditAllowed. They must not share objects with the adapter's records.
	 */
	List originalReminders;
	TextView statusText;

	@Override
	public void onResume()
	{
		super.onResume();

		getUpActivity().setActionBarTitleRes(R.string.VE);
		// An "actionUrl" argument that resolves to an Alarm opens the editor on it; the check runs
		// on every resume while the arguments still carry the URL.
		Bundle args = getArguments();
		if (args != null)
		{
			String actionUrl = args.getString("actionUrl");

			if (null != actionUrl)
			{
				Alarm alarm = InsightActionUtil.getAlarmFromUrl(actionUrl);
				if (null != alarm)
				{
					this.startEditing(alarm, true);
				}
			}
		}

	}

	@Override
	public ItemRecordAdapter createAdapter(Context context, List records)
	{
		return new RemindersAdapter(context, records, this);
	}

	// loads the reminders from the db and caches copies of the originals
	@Override
	public List getItems()
	{
		String xid = Utils.getUserXid(getActivity());
		List results = Alarm.queryReminders(ArmstrongProvider.getDatabase(),xid);

		// The baseline is rebuilt on every load, one copyForOriginalModel entry per result in the
		// same order, which the index-by-index comparison in hasUnsavedChanges depends on.
		originalReminders = new ArrayList<Alarm>();
		for (Iterator iterator = results.iterator(); iterator.hasNext();)
		{
			Alarm alarm = (Alarm)iterator.next();
			Alarm aux = alarm.copyForOriginalModel();
			originalReminders.add(aux);
		}
		return results;
	}

	@Override
	public boolean hasUnsavedChanges()
	{
		boolean hasChanges = false;

		List newReminders = adapter.getItems();

		// A missing baseline or a different count is a change; otherwise entries are compared
		// pairwise by index with Alarm.equals, so a reordered list also counts as changed.
		if (originalReminders == null || originalReminders.size() != newReminders.size())
		{
			hasChanges = true;
		}
		else
		{
			for (int i = 0; i < newReminders.size(); i++)
			{
				Alarm original = (Alarm)originalReminders.get(i);
				Alarm edited = (Alarm)newReminders.get(i);
				if (!original.equals(edited))
				{
					hasChanges = true;
					break;
				}
			}
		}

		// When nothing changed, the current list is still pushed into the user and written to the
		// local database with the same arguments saveData uses.
		if (!hasChanges)
		{
			User user = User.getCurrent();
			user.setReminders(adapter.getItems());

			// 本地也需要更新个人信息
			Alarm.saveAlarms(getActivity(), User.getCurrent().xid, 1,
					user.reminders());
		}

		return hasChanges;
	}

	@Override
	public List getRecords()
	{
		// Returns the baseline copies, not the adapter's live list.
		return originalReminders;
	}

	@Override
	public View createContentView(Context context)
	{
		View headerView = LayoutInflater.from(context).inflate(R.layout.gI, null);

		leftIcon = (ImageView)headerView.findViewById(R.id.HH);
		rightIcon = (ImageView)headerView.findViewById(R.id.HI);
		ImageView centerIcon = (ImageView)headerView.findViewById(R.id.HE);

		return headerView;
	}

	@Override
	public EditorView createEditorView(View view)
	{
		LinearLayout editorContainer = (LinearLayout)view.findViewById(R.id.gl);

		ReminderEditorView editorView = new ReminderEditorView(getActivity(), this);

		editorView.setVisibility(View.GONE);
		editorContainer.addView(editorView, 0);

		statusText = (TextView)view.findViewById(R.id.gj);
		// With no current band, or a legacy one, the view with the id ReminderEditorView moved
		// gets R.string.RZ; otherwise its text is left alone.
		if (null == BandManager.getInstance().getCurrentBand()
				|| BandManager.getInstance().getCurrentBand().isLegacy())
		{
			statusText.setText(R.string.RZ);
		}
		return editorView;
	}

	@Override
	public ListView createListView(View view)
	{
		return (ListView)view.findViewById(R.id.yu);
	}

	@Override
	public void bindItem(Object value)
	{
	}

	@Override
	public Object getCurrentItem()
	{
		return null;
	}

	@Override
	public boolean isSaveNeeded()
	{
		// Replaces the user's reminders with the adapter's list and smart alarms with a fresh
		// query, then returns whatever setBandAlarms reports for that state.
		User user = User.getCurrent();
		user.setReminders(adapter.getItems());
		user.setSmartAlarm(Alarm.queryCurrentUsersSmartAlarms());
		return user.setBandAlarms();
	}

	@Override
	public boolean isEditAllowed()
	{
		// Loads the baseline copies into the user instead of the edited list, so setBandAlarms
		// judges the reminders as they were loaded.
		User user = User.getCurrent();
		user.setReminders(originalReminders);
		return user.setBandAlarms();
	}

	@Override
	public void saveData()
	{
		// A pending finish request skips saving: the flag is cleared and restoreState runs.
		if (finishRequested)
		{
			this.finishRequested = false;
			restoreState();
			return;
		}
		User user = User.getCurrent();
		// Sets bit 0x400 in sync_state, keeping the other bits.
		user.sync_state = user.sync_state | 0x400;
		Utils.commitMtpSeenFlag(user);
		user.setReminders(adapter.getItems());
		// The local write happens before the request is sent, so a failed request shows the toast
		// and restores state, but this database write stays.
		Alarm.saveAlarms(getActivity(), user.xid, 1, user.reminders());

		SettingsRequest.UpdateSettings settingsTask =
				new SettingsRequest.UpdateSettings(getActivity(),
						User.getCurrent().xid,
						new ArmstrongTask.OnTaskResultListener<Boolean>()
						{
							@Override
							public void onResult(Boolean succed, ArmstrongTask task)
							{
								// A null result is handled as a failure, like false.
								if (null == succed || !succed)
								{

									Toast.makeText(getActivity(), R.string.eH,
											Toast.LENGTH_SHORT).show();
									restoreState();
								}
								else
								{
									finishAfterBandUnsubscribe();
								}
							}
						});

		settingsTask.enqueue();
	}

	private void showSellOverlay()
	{
		final UPSellOverlayDialog dialog = new UPSellOverlayDialog(getActivity(), 1);
		dialog.show();

		dialog.findViewById(R.id.el).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.openStorePage();
			}
		});
	}

	@Override
	public void onBandEvent(BandManager.BandEvent event, JBand band)
	{
		switch (event) {
		// A successful reminder sync is fed to onActivityResult with the band sync request code,
		// result code 0 and no data; every event, this one included, still reaches the superclass.
		case SYNC_REMINDER_SUCCEEDED:
			JBLog.debug("com.pridarix.up.settings.ItemizedRecordFragment", "Reminder Alarm onBandEvent SYNC_REMINDER_SUCCEEDED");
			onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, 0, null);
			break;
		}

		super.onBandEvent(event, band);
	}

	/**
	 * Unregistering before finishing means the fragment gets no further band events.
	 */
	private void finishAfterBandUnsubscribe()
	{
		BandManager.getInstance().removeBandListener(this);
		getActivity().finish();
	}

	/**
	 * Only the time of day matters: the date is fixed to 1 January 1970 and the device's time
	 * format is applied, so 1350 prints as 22:30 or 10:30 PM. GregorianCalendar is lenient by
	 * default, so 1500 rolls into the next day and prints as 1:00.
	 */
	public static String formatMinutesPastMidnight(Context context, int minsPastMidnight)
	{
		Calendar calendar = new GregorianCalendar();
		calendar.set(1970, 0, 1, minsPastMidnight / 60, minsPastMidnight % 60);
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
		return timeFormat.format(calendar.getTime());
	}

	public static String formatTime(Context context, int hour, int minute)
	{
		Calendar calendar = new GregorianCalendar();
		calendar.set(1970, 0, 1, hour, minute);
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
		return timeFormat.format(calendar.getTime());
	}

	/**
	 * Loops a view between fade-in and fade-out: each animation's end starts the other, and each
	 * runs 1000 ms after a start offset of delay ms that applies on every turn. Each fade-in start
	 * also shows leftIcon, whichever view is animated.
	 */
	private void fadeInOutLoop(final View view, int delay)
	{
		final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

		fadeOut.setDuration(1000);
		fadeIn.setDuration(1000);
		fadeOut.setStartOffset(delay);
		fadeIn.setStartOffset(delay);

		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.startAnimation(fadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		fadeIn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				leftIcon.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.startAnimation(fadeOut);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		view.startAnimation(fadeIn);
	}
}

/*
 * Shows and edits the current user's gender, height, weight and birth date, plus lists of answered
 * and unanswered smart coach questions, inside a settings screen. The constructor binds the rows
 * and requests the user's settings from the server; the result updates User.getCurrent() and calls
 * refresh(), which copies the stored values into this view's fields and formats them in metric or
 * imperial units. The gender, height and date dialogs change only those fields and then call
 * checkForChanges(), which compares them with the stored user and reports a dirty level to the
 * parent fragment. getItemCount(User) writes the edited fields into a user. onHide() loads the
 * conversations, which showConversations() splits by answer state into the two sections.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.SCQActivity;
import com.pridarix.up.api.SCQRequest;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.datamodel.ConversationList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.scquestion.ConversationItem;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.MultiNumberPicker;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.SCQEvent;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.LogWeightFragmentActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class UserSettingsView extends AbstractSettingsView {
    private static final String TAG = "UserSettingsView";

    /**
     * Rebuilt by refresh() in imperial mode and by each opening of the height dialog, so it refers
     * only to the latest picker.
     */
    MultiNumberPicker heightPicker;

    /**
     * Holds the picked value, either "Female" or "Male" after setGender(); refresh() overwrites it
     * from the stored user unless an edit is pending.
     */
    private String gender = "Female";
    /**
     * Height in meters, compared with the stored user height in checkForChanges().
     */
    private float  height;
    private float  weight;
    /**
     * Birth date in seconds, not milliseconds; each reader multiplies by 1000 before passing it to
     * a Calendar. Zero makes showDatePicker() start from a default date.
     */
    private long   birthTimestamp;
    /**
     * While true, refresh() keeps the edited height, gender, unit and birth date rather than
     * reloading them from the user.
     */
    private boolean settingsChanged = false;

    private DatePickerDialog datePickerDialog;

    /**
     * Broken-out birth date, with the month zero-based as in Calendar.MONTH; updateDateFields()
     * derives birthTimestamp from these three.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;

	/**
	 * 0 means imperial and any other value means metric, matching the unit index the height picker
	 * reports.
	 */
	private int metricFlag;

    /**
     * Tracks which unit the weight text is shown in, so the height dialog redraws the weight only
     * when the unit system actually flips.
     */
    private int unitIndex;
    private int roundedWeight;

	/**
	 * Picker selection: centimeters in metric mode, or a row index from
	 * MultiNumberPicker.indexOfHeight in imperial mode.
	 */
	private int pickerValue;
	private int pickerUnit;

    private SubSettingsFragment parentFragment;

    /**
     * Kept in step with gender by setGender().
     */
    private Boolean          isMale;

    private ImageView        genderIcon;
    private TextView         genderPadTitle;
    private TextView         genderLabel;
    private ImageView        genderIconLarge;

    private TextView    heightPadTitle;
    private TextView    heightText;

    private TextView    weightPadTitle;
    private TextView    weightText;

    private FrameLayout dobRowContainer;
    private TextView    agePadTitle;
    private TextView    dobText;
    private TextView    dayText;
    private TextView    monthText;

    private FrameLayout genderRow;
    private FrameLayout heightRow;
    private FrameLayout weightRow;
    private FrameLayout dobRow;

    private Context themedContext;

    private String userXid;

    private LinearLayout            questionsContainer;
    private RelativeLayout          unansweredContainer;
    private TextView                unansweredCountText;
    private ArrayList<ConversationItem> answeredQuestions = null;
    private ArrayList<ConversationItem> unansweredQuestions = null;

    private RecyclerView    questionsList;
    private View            questionsDivider;
    private SCQAdapter questionsAdapter;

    protected UserSettingsView(SubSettingsFragment fragment) {
        super(fragment.getActivity());

        parentFragment = fragment;

        userXid = User.getCurrent().xid;

        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(getContext(), R.layout.fx, this);

        findViewById(R.id.Iz).setBackgroundColor(
                getResources().getColor(R.color.db));

        findViewById(R.id.aaf).setVisibility(GONE);
        findViewById(R.id.acr).setBackgroundColor(Color.WHITE);

        isMale = false;

        genderIcon = (ImageView) findViewById(R.id.mW);
        genderPadTitle = (TextView) findViewById(R.id.mX);
        genderLabel = (TextView) findViewById(R.id.mZ);
        genderIconLarge = (ImageView) findViewById(R.id.oy);

        heightPadTitle = (TextView) findViewById(R.id.oz);
        heightText = (TextView) findViewById(R.id.oB);

        weightPadTitle = (TextView) findViewById(R.id.adm);
        weightText = (TextView) findViewById(R.id.adq);

        dobRowContainer = (FrameLayout) findViewById(R.id.dp);
        agePadTitle = (TextView) findViewById(R.id.dr);
        dobText = (TextView) findViewById(R.id.ds);
        dayText = (TextView) findViewById(R.id.do__2);
        monthText = (TextView) findViewById(R.id.dq);

        genderRow = (FrameLayout) findViewById(R.id.mY);
        genderRow.setOnClickListener(buttonClickListener);
        heightRow = (FrameLayout) findViewById(R.id.oA);
        heightRow.setOnClickListener(buttonClickListener);
        weightRow = (FrameLayout) findViewById(R.id.adp);
        weightRow.setOnClickListener(buttonClickListener);
        dobRow = (FrameLayout) findViewById(R.id.dt);
        dobRow.setOnClickListener(buttonClickListener);

        // The dialogs and pickers are built on this themed context so that they use the R.style.hG
        // style and not the host's default theme.
        themedContext = new ContextThemeWrapper(getContext(),
                R.style.hG);

        // Applies the server copy only when one arrives; a null result leaves both the stored user
        // and the view as they were. Because refresh() keeps pending edits while settingsChanged
        // is true, a late response does not wipe height, gender, unit or birth date changes.
        TaskHandler<User> handler = new TaskHandler<User>(getContext()) {
            @Override
            public void handleResult(User result, ArmstrongTask<User> task) {
                if (result != null)
                {
                    User user = User.getCurrent();
                    if (user != null)
                        user.update(result, true);
                    refresh();
                }
            }
        };

        SettingsRequest.GetUserSettingsFromServer task =
                new SettingsRequest.GetUserSettingsFromServer(getContext(), handler);
        // The task is detached before it is queued; the handler then writes into User.getCurrent()
        // and refreshes this view.
        task.detach();
        task.enqueue();

        // Each of the four row titles gets the same bottom padding of 10 dp, converted to pixels
        // for the current display.
        genderPadTitle.setPadding(0, 0, 0,
                (int) Utils.dpToPx(10.0f, fragment.getActivity()));
        heightPadTitle.setPadding(0, 0, 0,
                (int) Utils.dpToPx(10.0f, fragment.getActivity()));
        weightPadTitle.setPadding(0, 0, 0,
                (int) Utils.dpToPx(10.0f, fragment.getActivity()));
        agePadTitle.setPadding(0, 0, 0,
                (int) Utils.dpToPx(10.0f, fragment.getActivity()));

        findViewById(R.id.Jh).setVisibility(VISIBLE);
        unansweredContainer = (RelativeLayout) findViewById(R.id.Jm);
        questionsContainer = (LinearLayout) findViewById(R.id.JG);
        unansweredCountText = (TextView) findViewById(R.id.Jn);
        questionsList = (RecyclerView) findViewById(R.id.JE);
        questionsDivider = findViewById(R.id.JF);

        // The answered-question list shows one row per item, in a vertical linear layout; rows
        // open a question through questionClickListener.
        questionsList.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        questionsAdapter = new SCQAdapter(fragment.getActivity());
        questionsAdapter.setItemClickListener(questionClickListener);
        questionsList.setAdapter(questionsAdapter);
    }

    /**
     * Weight is not edited in this view; the weight row opens the weight log screen. Any exception
     * from starting it is printed and swallowed, so a failed launch leaves the settings screen
     * open.
     */
    private void openWeightLog() {
        try {
            LogWeightFragmentActivity.startLogWeight(this.parentFragment.getActivity(), false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the dirty level from three cases. If the birth date, gender, height and weight all
     * match the stored user but the unit flag differs, the level is 80. If any of those four
     * differs, it is 16. If nothing differs, it is 0 and settingsChanged is cleared. Heights and
     * weights are compared after formatting to two decimals, so 1.7500001 and 1.75 both become
     * "1.75" and count as equal.
     */
    private void checkForChanges() {
        Calendar cal = new GregorianCalendar();
        // Seconds are turned back into milliseconds before the date is formatted with the same
        // format the stored dob uses, so that the strings can be compared.
        cal.setTimeInMillis(birthTimestamp * 1000l);
        String        dobStr    = User.dobFormat.format(
                cal.getTime());
        DecimalFormat    df = new DecimalFormat("#.##");
        User user = User.getCurrent();

        String height1Str = df.format(user.basic_info().height());
        String height2Str = df.format(height);

        String weight1Str = df.format(user.basic_info().weight());
        String weight2Str = df.format(weight);

        // Exactly one of the three branches runs. A unit change made together with any other
        // change falls into the second branch and reports 16.
        if (user.basic_info().dob().equals(dobStr)                 &&
            user.basic_info().gender().equals(gender)              &&
            height1Str.equals(height2Str)                          &&
            weight1Str.equals(weight2Str)                          &&
            user.basic_info().metric() != metricFlag) {
			// only the unit system changed
			settingsChanged = true;
			parentFragment.setDirty(80);
		} else if(!user.basic_info().dob().equals(dobStr)                 ||
           !user.basic_info().gender().equals(gender)              ||
           !height1Str.equals(height2Str)                          ||
           !weight1Str.equals(weight2Str)) {
			settingsChanged = true;
			parentFragment.setDirty(16);
		} else {
			settingsChanged = false;
			parentFragment.setDirty(0);
		}
    }

    /**
     * pickedGender is a one-element array so the anonymous listener can change it. Index 1 maps to
     * Female and index 2 to Male; any other index keeps the previous choice. Cancel discards the
     * choice, and only OK applies it and rechecks for changes.
     */
    private void showGenderPicker() {
        MultiNumberPicker picker = new MultiNumberPicker(themedContext);
        final String[] pickedGender = { gender };
        picker.setHeightPicker(
                new MultiNumberPicker.OnPickerChangedListener() {
					@Override
					public void onValueChanged(int index, int unit) {
						switch (index) {
						case 1:
							pickedGender[0] = "Female";
							break;
						case 2:
							pickedGender[0] = "Male";
							break;
						}
					}
				});

        // Preselects row 1 for "Female" and row 2 for anything else, which includes "Male".
        if (gender != null)
            picker.setSelection(gender.equals("Female") ? 1 : 2, -1);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(
                parentFragment.getActivity());
        builder.setView(picker);
        builder.setTitle(R.string.VI);
        builder.setNegativeButton(
                parentFragment.getString(R.string.ba), null);
        builder.setPositiveButton(
                parentFragment.getString(R.string.aY),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setGender(pickedGender[0]);

                        AnimationUtils.pulse(genderIcon);
                        AnimationUtils.pulse(genderIconLarge);

                        checkForChanges();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the exact, case-sensitive string "Male" selects male. null or any other value, such as
     * "male", falls back to Female, so the gender field always ends up as one of the two strings.
     */
    private void setGender(String gender) {
        isMale = (gender != null && gender.compareTo("Male") == 0);
        if (!isMale) {
            this.gender = "Female";
            genderIcon.setImageResource(R.drawable.nj);
            genderLabel.setText(R.string.Mq);
            genderIconLarge.setImageResource(R.drawable.nm);
            isMale = false;
        } else {
            this.gender = "Male";
            genderIcon.setImageResource(R.drawable.nl);
            genderLabel.setText(R.string.Mr);
            genderIconLarge.setImageResource(R.drawable.no);
            isMale = true;
        }
    }

    /**
     * Ignores the count it is named for and always returns 0. If the current user differs from
     * this view's edits in any field, it flags the given user's sync_state with 0x10 and copies
     * every edited field into it. The birth date goes in formatted with User.dobFormat. The band
     * profile is pushed whether or not anything changed.
     */
    @Override
    public int getItemCount(User user) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(birthTimestamp * 1000l);
        String        dobStr    = User.dobFormat.format(
                cal.getTime());
        User current = User.getCurrent();

        // Unlike checkForChanges(), this compares height and weight exactly, without rounding, and
        // it also includes the unit flag.
        if(current != null &&
                (!current.basic_info().dob().equals(dobStr)                 ||
                        !current.basic_info().gender().equals(gender)
                        || current.basic_info().height() != height
                        || current.basic_info().weight() != weight
                        || current.basic_info().metric() != metricFlag)) {
            user.sync_state |= 0x10;
            user.basic_info().height =      height;
            user.basic_info().weight =      weight;
            user.basic_info().gender =      gender;
            user.basic_info().metric =      metricFlag;
            user.basic_info().dob    =      dobStr;
        }

		// Also update the user profile on the band
		user.setBandUserProfile();

		return 0;
    }

    /**
     * Loads the stored values into the fields, unless an edit is pending, and redraws every row.
     * It ends with checkForChanges(), so after a clean reload the parent sees dirty level 0.
     */
    @Override
    public void refresh() {
        User user = User.getCurrent();

		if (!settingsChanged) {
			height = user.basic_info().height();
			gender = user.basic_info().gender;
			metricFlag = user.basic_info().metric();
            birthTimestamp = user.getBirthDate() / 1000l;
		}

        // Weight is reloaded every time, even with pending edits, because this view has no local
        // weight editor and any change arrives through the weight log.
        weight = user.basic_info().weight();

		// Both unit trackers are reset from the flag, so the height dialog opens in the stored
		// unit system.
		unitIndex = metricFlag;
		pickerUnit = metricFlag;

		// Imperial: the height in meters is split into feet and inches and mapped to a picker row,
		// and the weight is converted to whole pounds.
		if (metricFlag == 0) {
			// Imperial system
			// format for imperial
			int[] heightFeetInches = Common.metersToFeetAndInches(height);

			heightPicker = new MultiNumberPicker(themedContext);

			pickerValue = MultiNumberPicker.indexOfHeight(heightFeetInches[0],
					heightFeetInches[1]);

			heightText.setText(String.format("%dft %din", heightFeetInches[0],
					heightFeetInches[1]));

			// convert weight from metric to imperial
			int weightLbs = Math.round(Common.kgToPounds(weight));
			roundedWeight = weightLbs;
			weightText.setText(String.format(
					getContext().getString(R.string.pZ), weightLbs));
		} else {
			// Metric system
			pickerValue = Math.round(height * 100);
			roundedWeight = Math.round(weight);

			heightText
					.setText(String.format(
							getContext().getString(R.string.pX), pickerValue));
			weightText
					.setText(String.format(
							getContext().getString(R.string.pY), roundedWeight));
		}

        // Derives the year, month and day from the seconds timestamp so that updateDateFields()
        // can redraw the date texts.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(birthTimestamp * 1000l);
        birthYear = cal.get(Calendar.YEAR);
        birthMonth = cal.get(Calendar.MONTH);
        birthDay = cal.get(Calendar.DAY_OF_MONTH);

        updateDateFields();

        // Runs after the date fields are redrawn. updateDateFields() has already called
        // checkForChanges() once, and this call repeats it with the final gender.
        setGender(gender);
        checkForChanges();
    }

	/**
	 * Sends clicks on the four rows to their editors by view id. The height row opens the height
	 * dialog, the weight row opens the weight log, the date row opens the date picker and the
	 * gender row opens the gender dialog.
	 */
	private android.view.View.OnClickListener buttonClickListener = new View.OnClickListener() {

		// The listener records each selection and its unit in pickerValue and pickerUnit as the
		// user scrolls. Because those fields are updated before OK, a cancelled dialog leaves the
		// last scrolled selection in them, although height and the texts stay unchanged.
		private void showHeightPicker() {
            heightPicker = new MultiNumberPicker(themedContext);

			heightPicker.setHeightPickerWithUnit(
					new MultiNumberPicker.OnPickerChangedListener() {

						@Override
						public void onValueChanged(int index, int p_index) {
							pickerValue = index;
							pickerUnit = p_index;
						}
					}, pickerUnit);

			heightPicker.setSelection(pickerValue, pickerUnit);

			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());

			builder.setView(heightPicker);
			builder.setTitle(getResources().getString(R.string.VJ));
			builder.setNegativeButton(getResources().getString(R.string.ba),
                    null);
			builder.setPositiveButton(
					getResources().getString(R.string.aY),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// metric units - show cm
							if (pickerUnit != 0) {
								String heightText = getResources().getString(
										R.string.qd,
										Integer.toString(pickerValue));

								UserSettingsView.this.heightText
										.setText(heightText);

								// cm to meters
								height = ((float) pickerValue / 100.0f);

								// When the user switches from imperial to metric, the weight text
								// is redrawn in rounded kilograms. The weight field stays in
								// kilograms, so no conversion is needed.
								if (unitIndex == 0) {
									unitIndex = 1;
									float weight_ = weight;
									UserSettingsView.this.roundedWeight = Math.round(weight_);
									weightText.setText(Integer
											.toString(UserSettingsView.this.roundedWeight)
											+ " "
											+ MultiNumberPicker.weightUnitLabels[unitIndex]);
								}
							} else {
								// Imperial units show ft/in
								String heightText =
										MultiNumberPicker.heightLabels[pickerValue].replaceAll("\\s", "");

								String[] heightFeetInches = heightText
										.split("['\\\"]");

								int heightFt = Integer
										.valueOf(heightFeetInches[0]);
								int heightIn = Integer
										.valueOf(heightFeetInches[1]);

								heightText = String.format("%dft %din", heightFt,
										heightIn);

                                UserSettingsView.this.heightText
										.setText(heightText);

								// feet and inches to meters
								height = Common.feetAndInchesToMeters(heightFt,
										heightIn);

								// When the user switches from metric to imperial, the stored
								// kilograms are converted and rounded to whole pounds for display
								// only.
								if (unitIndex != 0) {
									unitIndex = 0;
									float weightLbs = Common.kgToPounds(weight);
									UserSettingsView.this.roundedWeight = Math.round(weightLbs);
									weightText.setText(Integer
											.toString(UserSettingsView.this.roundedWeight)
											+ " "
											+ MultiNumberPicker.weightUnitLabels[unitIndex]);
								}
							}

							// The unit is committed only on OK. A unit-only change then makes
							// checkForChanges() report level 80.
							metricFlag = pickerUnit;
                            AnimationUtils.pulse(genderIconLarge);
							// flag as dirty
							checkForChanges();
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

			heightPicker.requestFocus();
		}

        // With no birth date yet, stored as 0, the picker opens fifty years before today;
        // otherwise it opens on the stored date. The choice arrives in dateSetListener.
        private void showDatePicker() {
            Calendar cal = new GregorianCalendar();

            if (birthTimestamp == 0)
                cal.add(Calendar.YEAR, -50);
            else
                cal.setTimeInMillis(birthTimestamp * 1000l);

            birthYear = cal.get(Calendar.YEAR);
            birthMonth = cal.get(Calendar.MONTH);
            birthDay = cal.get(Calendar.DAY_OF_MONTH);

            datePickerDialog = MaterialUIUtils.createDatePickerDialog(themedContext,
                    R.style.hG, dateSetListener, birthYear, birthMonth, birthDay,
                    themedContext.getString(R.string.VH));
            datePickerDialog.show();
        }

		@Override
		public void onClick(View v) {
            if (v.getId() == R.id.oA)
                showHeightPicker();
            else if (v.getId() == R.id.adp) {
                openWeightLog();
            }
            else if (v.getId() == R.id.dt)
                showDatePicker();
            else if (v.getId() == R.id.mY)
				showGenderPicker();
		}
	};

	/**
	 * Accepts the date only when Utils.isOldEnough approves it. A rejected date is logged and
	 * changes nothing, not even the date texts.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (Utils.isOldEnough(year, monthOfYear, dayOfMonth)) {
                birthYear  = year;
                birthMonth = monthOfYear;
                birthDay   = dayOfMonth;
                updateDateFields();
                // Animate
                AnimationUtils.pulse(dobRowContainer);
            }
            else
                JBLog.debug(TAG,
                        "not valid user age - year = " + year + " month = " + monthOfYear + " day = " + dayOfMonth);
        }
    };

    /**
     * Builds the timestamp from the three birth fields. Calendar.set(year, month, day) leaves the
     * hour, minute and second at the current time of day, so the seconds value includes that clock
     * time. It then redraws the full date, day and month texts and rechecks for changes.
     */
    private void updateDateFields() {
        Calendar cal = new GregorianCalendar();
        cal.set(birthYear, birthMonth, birthDay);
        birthTimestamp = cal.getTimeInMillis() / 1000l;

        Date birthDate = new Date(cal.getTimeInMillis());

        JBLog.debugToLogcat(TAG, "birthDate " + birthTimestamp);

        SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMM d, yyyy");
        JBLog.debugToLogcat(TAG, "Month Name :" + new SimpleDateFormat("MMM").format(birthDate));

        String dateStr = fullDateFormat
                .format(birthDate);
        if (dateStr != null)
            dobText.setText(dateStr);
        dayText.setText(String.valueOf(birthDay));
        String month = new SimpleDateFormat("MMM")
                .format(birthDate);
        if (month != null)
            monthText.setText(month);

        checkForChanges();
    }

	@Override
    public String getHelpId() {
        return "settings.users";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.qa);
    }

    /**
     * Reloads the smart coach questions each time this view is hidden. Any exception while showing
     * them is printed and dropped.
     */
    @Override
    public void onHide() {
        super.onHide();
        // Reload the smart coach questions
        SCQRequest.GetSmartCoachQuestions getQuestionsTask = new SCQRequest.GetSmartCoachQuestions(parentFragment.getActivity(), userXid, new TaskHandler<ConversationList>(parentFragment.getActivity()) {
            @Override
            public void handleResult(ConversationList result, ArmstrongTask<ConversationList> task) {
                try {
                    showConversations(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        getQuestionsTask.enqueue();
    }

    /**
     * A null or empty list leaves both sections as they were. Otherwise the lists are emptied and
     * refilled: an item counts as answered when its first question's answer is above 0. Every item
     * is logged as delivered from the settings screen.
     */
    private void showConversations(ConversationList conversations) {
        if (conversations != null && conversations.size > 0) {
            if (answeredQuestions != null)
                answeredQuestions.clear();
            if (unansweredQuestions != null)
                unansweredQuestions.clear();
            for (ConversationItem item : conversations.items) {
                if (item.questions[0].answer > 0) {
                    if (answeredQuestions == null)
                        answeredQuestions = new ArrayList<>();
                    answeredQuestions.add(item);
                } else {
                    if (unansweredQuestions == null)
                        unansweredQuestions = new ArrayList<>();
                    unansweredQuestions.add(item);
                }
                SCQEvent.logDelivered(item, "settings");
            }
            // The unanswered banner shows the count. Its click handler holds the same list object,
            // which later reloads clear and refill, so a later click sees the newest contents.
            boolean isUnansweredQuestions = false;
            if (unansweredQuestions != null && unansweredQuestions.size() > 0) {
                unansweredContainer.setVisibility(VISIBLE);
                isUnansweredQuestions = true;
                unansweredCountText.setText(String.valueOf(unansweredQuestions.size()));
                final ArrayList<ConversationItem> unansweredList = unansweredQuestions;
                unansweredContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ConnectionListener.isConnected())
                            NoNetworkDialog.showIfNeeded(parentFragment.getActivity(), true);
                        else {
                            Intent startConversation = new Intent(parentFragment.getActivity(), SCQActivity.class);
                            Bundle args = new Bundle();
                            // One unanswered item is passed as SINGLE_QUESTION and several as
                            // LIST_OF_QUESTIONS; both are wrapped in a QUESTIONS bundle for
                            // SCQActivity.
                            if (unansweredList.size() == 1) {
                                args.putParcelable("SINGLE_QUESTION", unansweredList.get(0));
                            } else if (unansweredList.size() > 1) {
                                args.putParcelableArrayList("LIST_OF_QUESTIONS", unansweredList);
                            }
                            startConversation.putExtra("QUESTIONS", args);
                            parentFragment.startActivity(startConversation);
                            parentFragment.getActivity().overridePendingTransition(R.anim.I, R.anim.J);
                        }
                    }
                });
            } else
                unansweredContainer.setVisibility(GONE);
            if (answeredQuestions != null && answeredQuestions.size() > 0 && questionsAdapter != null) {
                questionsContainer.setVisibility(VISIBLE);
                // The answered list is sorted in place before it is handed to the adapter, so
                // adapter positions match indexes in answeredQuestions for questionClickListener.
                Collections.sort(answeredQuestions);
                questionsAdapter.setItems(answeredQuestions);
                // With the unanswered banner also shown, the answered list is pushed down 45 dp
                // and gets a divider; without it, the list sits flush with no divider.
                if (isUnansweredQuestions)
                    showQuestionsSection();
                else
                    hideQuestionsSection();
            } else
                questionsContainer.setVisibility(GONE);
            // The section header is only ever made visible here, never hidden again, and only when
            // at least one of the two sections is shown.
            if (unansweredContainer.getVisibility() == VISIBLE || questionsContainer.getVisibility() == VISIBLE)
                findViewById(R.id.Jg).setVisibility(VISIBLE);
        }
    }

    private void showQuestionsSection() {
        if (parentFragment != null && questionsContainer != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) questionsContainer.getLayoutParams();
            layoutParams.setMargins(0, (int) Utils.dpToPx(45.0f, parentFragment.getActivity()), 0, 0);
            questionsContainer.setLayoutParams(layoutParams);
            if (questionsDivider != null)
                questionsDivider.setVisibility(VISIBLE);
        }
    }

    private void hideQuestionsSection() {
        if (parentFragment != null && questionsContainer != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) questionsContainer.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            questionsContainer.setLayoutParams(layoutParams);
            if (questionsDivider != null)
                questionsDivider.setVisibility(GONE);
        }
    }

    /**
     * Adapter for answered questions. It keeps its own copy of the items, and every row shares the
     * one click listener set through setItemClickListener.
     */
    private class SCQAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<ConversationItem> items;

        private View.OnClickListener itemClickListener;

        public void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        public SCQAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SCQViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Copies the given items instead of keeping the caller's list. Later changes to
         * answeredQuestions reach the rows only through another setItems call.
         */
        public void setItems(List<ConversationItem> items) {
            if (this.items == null)
                this.items = new ArrayList<>();
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public SCQViewHolder createHolder(ViewGroup parent, int viewType) {
            // Each row gets the shared click listener when it is created, so the listener must be
            // set before the first rows are built, as the outer constructor does.
            View item = WidgetUtil.inflateWithFont(context, R.layout.ib, null);
            item.setOnClickListener(itemClickListener);
            SCQViewHolder holder = new SCQViewHolder(item);
            return holder;
        }

        public void bindItem(SCQViewHolder holder, int position) {
            if (items != null && items.size() > position) {
                ConversationItem conversationItem = items.get(position);
                if (conversationItem != null) {
                    // Text Question
                    String title = conversationItem.questions[0].title;
                    if (title != null)
                        holder.titleView.setText(title);
                    // Show selected option string
                    int answerNumber = conversationItem.questions[0].answer - 1;
                    if (conversationItem.questions[0].options.length > answerNumber) {
                        String optionString = conversationItem.questions[0].options[answerNumber].text;
                        if (optionString != null)
                            holder.optionView.setText(optionString);
                    }
                    // Show relative time the question was answered
                    String time = ActivityUtil.getRelativeTimeString(getContext(), conversationItem.questions[0].time_answered, null);
                    if (time != null)
                        holder.timeView.setText(time);
                }
            }
        }

        public class SCQViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView optionView;
            TextView timeView;

            public SCQViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.Jp);
                optionView = (TextView) itemView.findViewById(R.id.IW);
                timeView = (TextView) itemView.findViewById(R.id.JK);
            }
        }
    }

    // Smart Coach Questions Section
    private View.OnClickListener questionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ConnectionListener.isConnected())
                NoNetworkDialog.showIfNeeded(parentFragment.getActivity(), true);
            else if (questionsList != null) {
                int position = questionsList.getChildAdapterPosition(v);
                if (answeredQuestions != null && answeredQuestions.size() > position) {
                    ConversationItem answeredItem = answeredQuestions.get(position);
                    Intent startConversation = new Intent(parentFragment.getActivity(), SCQActivity.class);
                    Bundle args = new Bundle();
                    args.putParcelable("SINGLE_QUESTION", answeredItem);
                    startConversation.putExtra("QUESTIONS", args);
                    parentFragment.startActivity(startConversation);
                    parentFragment.getActivity().overridePendingTransition(R.anim.I, R.anim.J);
                }
            }
        }
    };
}

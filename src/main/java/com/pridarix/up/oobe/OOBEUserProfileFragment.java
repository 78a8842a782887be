/*
 * Drives a wizard page where the user picks gender, height, weight and birthdate, each in a dialog
 * opened by tapping that section. Choices are written to the shared UserProfileSelection
 * singleton, which the constructor resets. Between onResume and onPause the fragment is that
 * singleton's listener, so each change runs updateAllViews, which redraws the sections that have
 * values and enables Next only when all four are set. Height and weight share one unit system:
 * confirming either one in the other system switches the other and converts its shown value.
 * getNextFragment copies the selection into the current user's basic info and returns the goals
 * page.
 */
package com.pridarix.up.oobe;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.oobe.model.ChangeListener;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.MultiNumberPicker;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OOBEUserProfileFragment extends WizardFragment implements ChangeListener<UserProfileSelection> {

    private static final String LOG_TAG = OOBEUserProfileFragment.class.getSimpleName();

    // Default values
    public static final int DEFAULT_HEIGHT_INDEX = 32;
    /**
     * DEFAULT_HEIGHT_CM replaces the picker start value when the height dialog opens in metric
     * with no confirmed height. DEFAULT_HEIGHT_INDEX is the initial start value for the imperial
     * picker.
     */
    public static final int DEFAULT_HEIGHT_CM = 173;
    public static final int DEFAULT_WEIGHT_LBS = 150;
    /**
     * DEFAULT_WEIGHT_LBS seeds the weight picker from the start. DEFAULT_WEIGHT_KG replaces it
     * when the weight dialog opens in metric with no confirmed weight.
     */
    public static final int DEFAULT_WEIGHT_KG = 68;
    /**
     * Gender is compared against this exact string. Any other value, including "Male", takes the
     * non-female branch in updateGenderViews.
     */
    public static final String FEMALE_GENDER = "Female";

    @InjectView(R.id.mW)
    ImageView genderIcon;

    @InjectView(R.id.mZ)
    TextView genderValue;

    @InjectView(R.id.mX)
    TextView genderLabel;

    @InjectView(R.id.oy)
    ImageView heightIcon;

    @InjectView(R.id.oB)
    TextView heightValue;

    @InjectView(R.id.oz)
    TextView heightLabel;

    @InjectView(R.id.adl)
    ImageView weightIcon;

    @InjectView(R.id.adq)
    TextView weightValue;

    @InjectView(R.id.adm)
    TextView weightLabel;

    @InjectView(R.id.dp)
    FrameLayout birthdateIcon;

    @InjectView(R.id.do__2)
    TextView birthdateIconDay;

    @InjectView(R.id.dq)
    TextView birthdateIconMonth;

    @InjectView(R.id.ds)
    TextView birthdateValue;

    @InjectView(R.id.dr)
    TextView birthdateLabel;

    /**
     * The month is zero-based, as Calendar and DatePicker use it. birthDay also supplies the day
     * number shown on the birthdate icon.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;

    /**
     * Built in onViewCreated. The picker and date dialogs are themed through it, so the click
     * handlers depend on the view having been created first.
     */
    private ContextThemeWrapper themeWrapper;

    /**
     * heightPickerValue is a picker index while heightUnit is 0 and centimetres otherwise;
     * weightPickerValue is pounds or kilograms in the same way. A unit of 0 maps to IMPERIAL and
     * any other value maps to METRIC.
     */
    private int heightPickerValue = DEFAULT_HEIGHT_INDEX;
    private int weightPickerValue = DEFAULT_WEIGHT_LBS;
    private int heightUnit = 0;
    private int weightUnit = 0;
    /**
     * Each flag is set only when its dialog is confirmed. The flags decide whether a unit switch
     * converts an existing value and whether defaults replace the picker start value.
     */
    private Boolean heightChosen = false;
    private Boolean weightChosen = false;
    private Boolean genderChosen = false;

    private String genderSelection = FEMALE_GENDER;

    private DatePickerDialog birthdatePickerDialog;

    private DialogInterface.OnClickListener datePickerDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DatePicker datePicker = birthdatePickerDialog.getDatePicker();
            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int dayOfMonth = datePicker.getDayOfMonth();
        }
    };

    /**
     * Accepts the picked date only when Utils.isOldEnough allows it. Otherwise it only logs, and
     * the shared selection and the birth fields stay unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            if (Utils.isOldEnough(year, month, dayOfMonth)) {
                birthYear = year;
                birthMonth = month;
                birthDay = dayOfMonth;
                // cal.set replaces only year, month and day, so the stored instant keeps the
                // current time of day. The start time is stored in whole seconds, so the
                // milliseconds are divided by 1000 here and multiplied back wherever the value is
                // read.
                Calendar cal = new GregorianCalendar();
                cal.set(birthYear, birthMonth, birthDay);
                profileSelection.setStartTime(cal.getTimeInMillis() / 1000);
                Date date = new Date(cal.getTimeInMillis());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dob = dateFormat.format(date);
                JBLog.debug(LOG_TAG, "DOB = " + dob);
                AnimationUtils.pulse(birthdateIcon);
            } else {
                JBLog.debug(LOG_TAG, "not valid user age - year = " + year + " month = " + month + " day = " + dayOfMonth);
            }
        }
    };

    /**
     * Process-wide selection shared with other wizard pages. Gender, height, weight, units and
     * birthdate are read from it and written to it rather than copied locally.
     */
    private final UserProfileSelection profileSelection = UserProfileSelection.getInstance();

    /**
     * Each new instance clears the shared selection, so recreating this page discards earlier
     * choices. The local unit and picker fields also start again from their defaults.
     */
    public OOBEUserProfileFragment() {
        // Clear any previous settings.
        profileSelection.reset();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        themeWrapper = new ContextThemeWrapper(this.activity, R.style.hG);

    }

    @Override
    public void onResume() {
        super.onResume();

        SystemEvent.oobeSignUpUserMetrics().save();
        SystemEvent.getPageViewEvent("OOBEUserProfile").save();

        // The listener is registered only while the page is resumed. updateAllViews runs right
        // away so the page shows choices that were already in the selection.
        profileSelection.setListener(this);
        updateAllViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops onChanged from updating views while the page is not resumed.
        profileSelection.clearListener(this);
    }

    /**
     * Redraws only the sections that have a value: a non-null gender, or a non-zero birthdate,
     * height or weight. A zero value counts as unset, so Next stays disabled until all four are
     * present.
     */
    private void updateAllViews() {
        if (profileSelection.getGender() != null) {
            updateGenderViews();
        }

        if (profileSelection.getStartTime() != 0) {
            updateBirthdateViews();
        }

        if (profileSelection.getHeight() != 0) {
            updateHeightViews();
        }

        if (profileSelection.getWeight() != 0) {
            updateWeightViews();
        }

        boolean nextEnabled = (profileSelection.getGender() != null
                && profileSelection.getStartTime() != 0
                && profileSelection.getHeight() != 0
                && profileSelection.getWeight() != 0);
        getWizard().setNextEnabled(nextEnabled);
    }

    private void updateGenderViews() {
        genderValue.setVisibility(View.VISIBLE);

        // Any gender other than the female string gets the other icon and text. The height icon
        // also changes with the gender.
        if (FEMALE_GENDER.equals(profileSelection.getGender())) {
            genderIcon.setImageResource(R.drawable.nj);
            genderValue.setText(R.string.Mq);
            heightIcon.setImageResource(R.drawable.nm);
        } else {
            genderIcon.setImageResource(R.drawable.nl);
            genderValue.setText(R.string.Mr);
            heightIcon.setImageResource(R.drawable.no);
        }

        int paddingInDp = 10;
        // 10 dp is converted to pixels for the current display before the label's bottom padding
        // is animated. The other update methods use the same step.
        int paddingInPx = (int) Utils.dpToPx(paddingInDp, getActivity());
        AnimationUtils.animatePaddingBottom(genderLabel, paddingInPx);
    }

    private void updateBirthdateViews() {
        Calendar cal = new GregorianCalendar();
        // The start time is in seconds, hence the multiply by 1000. The day on the icon comes from
        // the birthDay field, while the month and the full text come from this date.
        cal.setTimeInMillis(profileSelection.getStartTime() * 1000);
        Date date = new Date(cal.getTimeInMillis());
        DateFormat df = new SimpleDateFormat("MMM d, yyyy");
        String dateString = df.format(date);
        if (dateString != null) {
            birthdateValue.setText(dateString);
        }

        birthdateIconDay.setText(String.valueOf(birthDay));

        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM");
        String monthString = monthDateFormat.format(date);
        if (monthString != null) {
            birthdateIconMonth.setText(monthString);
        }

        int paddingInDp = 10;
        int paddingInPx = (int) Utils.dpToPx(paddingInDp, getActivity());
        AnimationUtils.animatePaddingBottom(birthdateLabel, paddingInPx);
    }

    private void updateHeightViews() {

        // Metric shows heightPickerValue as centimetres through a string resource. Otherwise the
        // stored height in metres is split by Common.metersToFeetAndInches, with index 0 shown as
        // feet and index 1 as inches in the "%dft %din" format.
        if (profileSelection.getUnits() == UserProfileSelection.UnitMeasure.METRIC) {
            String heightString = getString(R.string.hc, Integer.toString(heightPickerValue));
            heightValue.setText(heightString);
        } else {
            int heightInches[] = Common.metersToFeetAndInches(profileSelection.getHeight());
            String heightString = String.format("%dft %din", heightInches[0], heightInches[1]);
            heightValue.setText(heightString);
        }

        int paddingInDp = 10;
        int paddingInPx = (int) Utils.dpToPx(paddingInDp, getActivity());
        AnimationUtils.animatePaddingBottom(heightLabel, paddingInPx);
        JBLog.debug(LOG_TAG, "Setting the HEIGHT text color to black.");
    }

    private void updateWeightViews() {
        // The unit label is looked up in weightUnitLabels by weightUnit, so weightUnit must be a
        // valid index into that array.
        String weightString = String.format("%d %s", weightPickerValue, MultiNumberPicker.weightUnitLabels[weightUnit]);

        weightValue.setText(weightString);

        int paddingInDp = 10;
        int paddingInPx = (int) Utils.dpToPx(paddingInDp, getActivity());
        AnimationUtils.animatePaddingBottom(weightLabel, paddingInPx);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fx;
    }

    @Override
    public WizardFragment getNextFragment() {
        // Copies the selection into the current user's basic info: height in metres, weight in
        // kilograms, the birthdate reformatted through User.dobFormat, and the unit system's code.
        // This must only run once Next is enabled, because an unset start time of 0 would be
        // written as a real date.
        User.BasicInfo user = User.getCurrent().basic_info();
        user.height = profileSelection.getHeight();
        user.weight = profileSelection.getWeight();
        user.gender = profileSelection.getGender();
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(profileSelection.getStartTime() * 1000);
        user.dob = User.dobFormat.format(cal.getTime());
        user.metric = profileSelection.getUnits().getCode();

        return new OOBEGoalsFragment();
    }

    @OnClick(R.id.mY)
    public void onGenderSectionClicked() {
        // After a confirmed choice, the dialog starts from the stored gender. Before one, it
        // starts from genderSelection, which scrolling in an earlier cancelled dialog may already
        // have changed.
        if (genderChosen) {
            genderSelection = profileSelection.getGender();
        }

        MultiNumberPicker multiNumberPicker = new MultiNumberPicker(themeWrapper);
        multiNumberPicker.setHeightPicker(new MultiNumberPicker.OnPickerChangedListener() {
            @Override
            public void onValueChanged(int value, int unit) {
                // Picker value 1 means female and 2 means male. Any other value leaves
                // genderSelection as it was.
                switch (value) {
                    case 1:
                        genderSelection = FEMALE_GENDER;
                        break;
                    case 2:
                        genderSelection = "Male";
                        break;
                    default:
                        break;
                }
            }
        });

        if (genderSelection != null) {
            multiNumberPicker.setSelection(genderSelection.equals(FEMALE_GENDER) ? 1 : 2, -1);
        }

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(multiNumberPicker);

        builder.setTitle(R.string.VI);
        builder.setNegativeButton(getString(R.string.ba), null);

        builder.setPositiveButton(getString(R.string.aY),
                new DialogInterface.OnClickListener() {
                    // Only confirming writes the gender to the shared selection. The negative
                    // button has no listener and just closes the dialog, leaving the selection
                    // untouched.
                    public void onClick(DialogInterface dialog, int which) {
                        genderChosen = true;
                        profileSelection.setGender(genderSelection);
                        updateGenderViews();
                        AnimationUtils.pulse(genderIcon);
                    }
                }
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @OnClick(R.id.oA)
    public void onHeightSectionClicked() {

        MultiNumberPicker multiNumberPicker = new MultiNumberPicker(themeWrapper);
        // A two-element array lets the anonymous listeners update the pending value at index 0 and
        // the unit at index 1. Nothing reaches the selection or the fields unless the dialog is
        // confirmed.
        final int[] pendingHeight = new int[2];
        multiNumberPicker.setHeightPickerWithUnit(new MultiNumberPicker.OnPickerChangedListener() {
            @Override
            public void onValueChanged(int value, int unit) {
                // Scrolling only records the pending value and unit; they are applied when the
                // dialog is confirmed.
                pendingHeight[0] = value;
                pendingHeight[1] = unit;
            }
        }, heightUnit);

        /*
         * Default heightValue if we've not chosen a value yet;
         */
        if (heightUnit != 0 && !heightChosen) {
            heightPickerValue = DEFAULT_HEIGHT_CM;
        }
        // Seeding the pending values with the current ones means confirming without scrolling
        // keeps them instead of applying zeros.
        pendingHeight[0] = heightPickerValue;
        pendingHeight[1] = heightUnit;
        multiNumberPicker.setSelection(heightPickerValue, heightUnit);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(multiNumberPicker);

        builder.setTitle(getString(R.string.VJ));
        builder.setNegativeButton(getString(R.string.ba), null);

        builder.setPositiveButton(getString(R.string.aY),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        heightPickerValue = pendingHeight[0];
                        heightUnit = pendingHeight[1];
                        // The height unit sets the whole profile's unit system, and the weight
                        // unit is then moved to match.
                        profileSelection.setUnits((heightUnit == 0) ? UserProfileSelection.UnitMeasure.IMPERIAL : UserProfileSelection.UnitMeasure.METRIC);
                        if (heightUnit == 0) {
                            // Imperial height is read back from the picker's label text:
                            // whitespace is removed and the rest is split on a single or double
                            // quote. A label in the form 5' 8" therefore gives feet 5 and inches
                            // 8, which are then converted to metres.
                            String[] parts = MultiNumberPicker.heightLabels[heightPickerValue].replaceAll("\\s", "").split("['\\\"]");
                            int feet = Integer.valueOf(parts[0]);
                            int inches = Integer.valueOf(parts[1]);

                            profileSelection.setHeight(Common.feetAndInchesToMeters(feet, inches));
                            // The stored weight stays in kilograms. Only the display switches to
                            // pounds, through Common.kgToPounds rounded to a whole number, and
                            // only if a weight was already confirmed.
                            if (weightUnit != 0) {
                                weightUnit = 0;
                                if (weightChosen) {
                                    float weightLB = Common.kgToPounds(profileSelection.getWeight());
                                    weightPickerValue = Math.round(weightLB);
                                    weightValue.setText(Integer.toString(weightPickerValue) + " " + MultiNumberPicker.weightUnitLabels[weightUnit]);
                                }
                            }
                        } else {
                            // Metric height is picked in centimetres and stored in metres; for
                            // example, 173 becomes 1.73f.
                            profileSelection.setHeight((float) heightPickerValue / 100.f);
                            if (weightUnit == 0) {
                                weightUnit = 1;
                                if (weightChosen) {
                                    // The stored weight is already in kilograms, so switching the
                                    // weight display to metric only rounds it.
                                    float weightKg = profileSelection.getWeight();
                                    weightPickerValue = Math.round(weightKg);
                                    weightValue.setText(Integer.toString(weightPickerValue) + " " + MultiNumberPicker.weightUnitLabels[weightUnit]);
                                }
                            }
                        }
                        heightChosen = true;

                        AnimationUtils.pulse(heightIcon);
                    }
                }
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        multiNumberPicker.requestFocus();
    }

    @OnClick(R.id.adp)
    public void onWeightClicked() {

        MultiNumberPicker multiNumberPicker = new MultiNumberPicker(themeWrapper);
        final int[] pendingWeight = new int[2];
        multiNumberPicker.setWeightPicker(new MultiNumberPicker.OnPickerChangedListener() {
            @Override
            public void onValueChanged(int value, int unit) {
                // Like the height dialog, only the pending pair changes while scrolling. It is
                // seeded below so that confirming without scrolling keeps the current value.
                pendingWeight[0] = value;
                pendingWeight[1] = unit;
            }
        }, weightUnit);

        /**
         * Defaults if we haven't chosen any value yet
         */
        if (weightUnit != 0 && !weightChosen) {
            weightPickerValue = DEFAULT_WEIGHT_KG;
        }
        pendingWeight[0] = weightPickerValue;
        pendingWeight[1] = weightUnit;

        multiNumberPicker.setSelection(weightPickerValue, weightUnit);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(multiNumberPicker);

        builder.setTitle(getString(R.string.VL));
        builder.setNegativeButton(getString(R.string.ba), null);

        builder.setPositiveButton(getString(R.string.aY),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weightPickerValue = pendingWeight[0];
                        weightUnit = pendingWeight[1];
                        // Units are set before the weight, so the profile's unit system follows
                        // this dialog. The weight label is updated here directly.
                        profileSelection.setUnits((weightUnit == 0) ? UserProfileSelection.UnitMeasure.IMPERIAL : UserProfileSelection.UnitMeasure.METRIC);
                        weightValue.setText(Integer.toString(weightPickerValue) + " " + MultiNumberPicker.weightUnitLabels[weightUnit]);
                        weightChosen = true;

                        if (weightUnit != 0) {
                            // Metric weight is stored as picked, in kilograms. If height was
                            // imperial, it switches to metric and, when a height was already
                            // confirmed, the stored metres are shown as rounded centimetres; for
                            // example, 1.73 becomes 173.
                            profileSelection.setWeight((float) weightPickerValue);
                            if (heightUnit == 0) {
                                heightUnit = 1;
                                if (heightChosen) {
                                    float heightCM = profileSelection.getHeight();
                                    heightPickerValue = Math.round(heightCM * 100);
                                    heightValue.setText(getString(R.string.hc, Integer.toString(heightPickerValue)));
                                }
                            }

                        } else {
                            // Pounds are converted to kilograms for storage. A metric height
                            // switches back to imperial and, when a height was already confirmed,
                            // the stored metres are split into feet and inches and mapped to the
                            // picker index whose label is shown.
                            profileSelection.setWeight(Common.poundsToKg(weightPickerValue));
                            if (heightUnit != 0) {
                                heightUnit = 0;
                                if (heightChosen) {
                                    int heightInches[] = Common.metersToFeetAndInches(profileSelection.getHeight());
                                    heightPickerValue = MultiNumberPicker.indexOfHeight(heightInches[0], heightInches[1]);
                                    heightValue.setText(MultiNumberPicker.heightLabels[heightPickerValue]);
                                }
                            }
                        }

                        AnimationUtils.pulse(weightIcon);
                    }
                }
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        multiNumberPicker.requestFocus();
    }

    @OnClick(R.id.dt)
    public void onBirthdaySectionSelected() {
        // The birth fields are copied from this calendar before the dialog opens, so they hold the
        // dialog's start date even if the dialog is cancelled. When no birthdate is set, the start
        // date is thirty years before today.
        Calendar cal = getBirthdateCalendar();
        birthYear = cal.get(Calendar.YEAR);
        birthMonth = cal.get(Calendar.MONTH);
        birthDay = cal.get(Calendar.DAY_OF_MONTH);

        birthdatePickerDialog = MaterialUIUtils.createDatePickerDialog(
                themeWrapper,
                R.style.hG,
                dateSetListener,
                birthYear,
                birthMonth,
                birthDay,
                getString(R.string.VH)
        );

        birthdatePickerDialog.show();
    }

    @Override
    public void onChanged(final UserProfileSelection state) {
        // Called by the shared selection only while this page is registered. Each change redraws
        // every set section and recomputes whether Next is enabled.
        updateAllViews();

    }

    /**
     * Returns a new calendar at the stored start time, converted from seconds to milliseconds. If
     * the start time is 0, it returns now minus 30 years instead, so an exact stored value of 0 is
     * treated as unset.
     */
    private Calendar getBirthdateCalendar() {
        Calendar cal = new GregorianCalendar();
        if (profileSelection.getStartTime() == 0) {
            cal.add(Calendar.YEAR, -30);
        } else {
            cal.setTimeInMillis(profileSelection.getStartTime() * 1000);
        }

        return cal;
    }
}

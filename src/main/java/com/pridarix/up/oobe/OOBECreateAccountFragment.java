/*
 * Runs the create-account step of a setup wizard: field edits and check toggles are written into
 * the shared UserProfileSelection, and onResume reads them back so the form reflects that object.
 * getNextFragment calls signUp, whose handler stores the returned user and session token in the
 * local database inside a transaction and then calls onAccountReady. An auth_fail error instead
 * opens SignInActivity, whose OK result also reaches onAccountReady. completeOobe then runs a
 * chain of email option request, optional profile picture upload and the base completeOobe, and
 * every failure along the way hides progress and re-enables Next.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.SignUpEmailOptionRequest;
import com.pridarix.up.api.SignUpRequest;
import com.pridarix.up.api.UploadProfilePictureRequest;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.duel.RoundedBorderTransformation;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.oobe.model.ChangeListener;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.profile.ImagePickerActivity;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.settings.TermsOfServiceActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class OOBECreateAccountFragment extends OOBESettingsFragment implements ChangeListener<UserProfileSelection> {

    private static final String TAG = OOBECreateAccountFragment.class.getSimpleName();
    @InjectView(R.id.lm)
    EditText mFirstNameText;
    @InjectView(R.id.wE)
    EditText mLastNameText;
    @InjectView(R.id.ja)
    EditText mEmailText;
    @InjectView(R.id.GL)
    EditText mPasswordText;
    @InjectView(R.id.vf)
    ImageView mUpdateEmailChk;
    @InjectView(R.id.uq)
    ImageView mAgreeChk;
    @InjectView(R.id.aaK)
    TextView tvTermsOfService;
    @InjectView(R.id.aaJ)
    TextView tvPrivacyPolicy;
    @InjectView(R.id.Gg)
    ImageView mProfileImage;
    @InjectView(R.id.vv)
    View mCameraView;
    /**
     * Request codes for startActivityForResult: 4 and 5 come back through the dialog's target
     * fragment, 2000 from the sign-in activity, and onActivityResult switches on them.
     */
    private static final int REQUEST_PICK_PHOTO = 4;
    private static final int REQUEST_CAPTURE_PHOTO = 5;
    private static final int REQUEST_SIGN_IN = 2000;
    /**
     * Built in onViewCreated and used by the error dialogs in the sign-up handler, so those
     * dialogs depend on the view having been created.
     */
    private Context themedContext;

    /**
     * Values of response.meta.error_detail that select which error dialog the sign-up handler
     * shows.
     */
    private static final String ERROR_INVALID_EMAIL = "invalid_email";
    private static final String ERROR_INVALID_PASSWORD = "invalid_password";
    /**
     * Shared singleton holding the form values; this fragment is registered as its listener only
     * between onResume and onPause.
     */
    private UserProfileSelection profileSelection;
    /**
     * Path of the image currently shown in mProfileImage; refreshProfileImage compares it with the
     * selection's referral to skip reloading, and uploadProfileImage uploads and then deletes this
     * file.
     */
    private String croppedImagePath;

    /**
     * Local mirrors of the two check states, loaded in onResume and flipped by the click handlers,
     * which also push them back to profileSelection.
     */
    private boolean agreeChecked;
    private boolean updateEmailChecked;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The selection is fetched here rather than in onCreate, and onResume relies on it already
        // being set.
        profileSelection = UserProfileSelection.getInstance();
        themedContext = new ContextThemeWrapper(getActivity(), R.style.fE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.eO;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both events are saved on every resume, so returning from the picker or the sign-in
        // activity records them again.
        SystemEvent.oobeSignUpUsernamePassword().save();
        SystemEvent.getPageViewEvent("OOBECreateAccount").save();
        // While registered, changes to profileSelection call onChanged, which refreshes the image
        // and the Next button.
        profileSelection.setListener(this);

        // setText fires the text watchers, which write the same values back through the edit
        // handlers; the mapping matches those handlers: mLastNameText holds getEmail, mEmailText
        // getPhone and mPasswordText getZipCode.
        mFirstNameText.setText(profileSelection.getName());
        mLastNameText.setText(profileSelection.getEmail());
        mEmailText.setText(profileSelection.getPhone());
        mPasswordText.setText(profileSelection.getZipCode());

        // isReady holds the agree check and isPending the email-update check, the same pair
        // written by onAgreeCheckedChanged and onUpdateEmailCheckedChanged.
        agreeChecked = profileSelection.isReady();
        updateEmailChecked = profileSelection.isPending();

        // R.drawable.dQ is the checked icon and R.drawable.EA the unchecked one, the same pairing
        // the toggle handlers use.
        if (agreeChecked) {
            mAgreeChk.setImageResource(R.drawable.dQ);
        } else {
            mAgreeChk.setImageResource(R.drawable.EA);
        }

        if (updateEmailChecked) {
            mUpdateEmailChk.setImageResource(R.drawable.dQ);
        } else {
            mUpdateEmailChk.setImageResource(R.drawable.EA);
        }
        // Run last so the Next button reflects the restored selection.
        refreshProfileImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops onChanged from touching views while the fragment is paused.
        profileSelection.clearListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, leaving the selection and the Next button as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Both picker codes are handled identically; they differ only in the mode that was
                // requested.
                case REQUEST_PICK_PHOTO:
                case REQUEST_CAPTURE_PHOTO:
                    handleCropResult(data);
                    break;
                // Reached after an auth_fail sign-up sent the user to sign in; the user from
                // User.getCurrent goes straight to onAccountReady, without the database writes
                // done on a successful sign-up.
                case REQUEST_SIGN_IN:
                    User user = User.getCurrent();
                    JBLog.debug(TAG, "User is signed in as " + user.first);
                    showProgress();
                    onAccountReady(user);
            }
        }
    }

    private void handleCropResult(Intent data) {
        JBLog.debug(TAG, "Cropped filename is " + croppedImagePath);
        // The picker's file path is stored as the selection's referral; refreshProfileImage, run
        // from onChanged or from onResume, picks it up and displays it.
        profileSelection.setReferral(data.getStringExtra("picker_filename"));
    }

    private void refreshProfileImage() {
        // Next is updated from isComplete before the early returns, so this happens even when no
        // image has been picked.
        getWizard().setNextEnabled(profileSelection.isComplete());
        // With no picked image, or the same path already shown, nothing is reloaded; for example,
        // a second onChanged with the referral unchanged returns at the next check.
        if (profileSelection.getReferral() == null) return;
        if (profileSelection.getReferral().equals(croppedImagePath)) return;
        croppedImagePath = profileSelection.getReferral();
        // The file is scaled and center-cropped to 500 by 500 and given a rounded border, and the
        // image view then replaces the camera placeholder.
        Picasso.with(activity).load(new File(croppedImagePath)).resize(500, 500).centerCrop().transform(new RoundedBorderTransformation()).into(mProfileImage);
        mProfileImage.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.INVISIBLE);
    }

    /**
     * Dialog offering a single choice from R.array.e; the chosen index is read only when the
     * positive button is pressed, and the picker result goes to the target fragment set by
     * onProfileImageClicked.
     */
    public static class SelectProfilePicDialogFragment extends DialogFragment {
        /**
         * Starts at 0, matching the item pre-checked in setSingleChoiceItems, so confirming
         * without a tap uses index 0.
         */
        int selectedIndex = 0;

        public static SelectProfilePicDialogFragment newInstance(int title) {
            SelectProfilePicDialogFragment frag = new SelectProfilePicDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title resource id is read from the arguments bundle, so the dialog must be
            // created through newInstance.
            int title = getArguments().getInt("title");

            return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.fE)).setTitle(title).setSingleChoiceItems(R.array.e, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            }).setPositiveButton(R.string.aY, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean useCamera;
                    String title;
                    int requestCode;
                    title = getString(R.string.PP);
                    // Index 0 sends picker_mode 1 with REQUEST_PICK_PHOTO; any other index sends
                    // picker_mode 2 with REQUEST_CAPTURE_PHOTO.
                    useCamera = selectedIndex == 0;
                    requestCode = useCamera ? REQUEST_PICK_PHOTO : REQUEST_CAPTURE_PHOTO;
                    Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                    intent.putExtra("picker_title", title);
                    intent.putExtra("picker_mode", useCamera ? 1 : 2);
                    // Starting from the target fragment routes the result to
                    // OOBECreateAccountFragment.onActivityResult instead of this dialog, so
                    // setTargetFragment must be called before show.
                    getTargetFragment().startActivityForResult(intent, requestCode);
                }
            }).setNegativeButton(R.string.ba, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).create();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must already be injected when the base call returns, because tvTermsOfService
        // is used directly after it.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        SpannableStringBuilder tos_text = new SpannableStringBuilder();
        tos_text.append(getResources().getString(R.string.Vb));
        // The span covers the whole string, and its onClick does nothing, so the terms page is
        // opened by the view's click listener set below.
        tos_text.setSpan(new TapToReviewSpan(), 0, tos_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTermsOfService.setText(tos_text);
        tvTermsOfService.setMovementMethod(LinkMovementMethod.getInstance());
        tvTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TermsOfServiceActivity.class);
                // Type 0 is sent from the terms view and type 1 from the privacy view below.
                i.putExtra(TermsOfServiceActivity.EXTRA_TYPE, 0);
                startActivity(i);
            }
        });

        SpannableStringBuilder pp_text = new SpannableStringBuilder();
        pp_text.append(getResources().getString(R.string.Rz));
        pp_text.setSpan(new TapToReviewSpan(), 0, pp_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrivacyPolicy.setText(pp_text);
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TermsOfServiceActivity.class);
                i.putExtra(TermsOfServiceActivity.EXTRA_TYPE, 1);
                startActivity(i);
            }
        });

        return (rootView);
    }

    @OnClick(R.id.vf)
    public void onUpdateEmailCheckedChanged() {
        // Flips the state and swaps the icon to match, then stores the new value with setPending
        // so onResume restores it.
        if (!updateEmailChecked) {
            mUpdateEmailChk.setImageResource(R.drawable.dQ);
            updateEmailChecked = true;
        } else {
            mUpdateEmailChk.setImageResource(R.drawable.EA);
            updateEmailChecked = false;
        }
        profileSelection.setPending(updateEmailChecked);
    }

    @OnClick(R.id.uq)
    public void onAgreeCheckedChanged() {
        // Same toggle for the agreement check, stored with setReady and restored from isReady in
        // onResume.
        if (!agreeChecked) {
            mAgreeChk.setImageResource(R.drawable.dQ);
            agreeChecked = true;
        } else {
            mAgreeChk.setImageResource(R.drawable.EA);
            agreeChecked = false;
        }
        profileSelection.setReady(agreeChecked);
    }

    @OnClick({ R.id.Gg, R.id.vv })
    public void onProfileImageClicked() {
        DialogFragment df;
        df = SelectProfilePicDialogFragment.newInstance(R.string.hd);
        // The target fragment lets the dialog deliver its startActivityForResult back to this
        // fragment; the request code 0 passed here is not read.
        df.setTargetFragment(this, 0);
        df.show(getFragmentManager(), "SELECT_PROFILE_PIC");
    }

    @OnTextChanged(R.id.lm)
    public void onFirstNameEdit(CharSequence text) {
        // Each change stores both the name and a nickname derived by BandUtils.getBandString, so
        // the two stay in step.
        String name = text.toString();
        profileSelection.setName(name);
        profileSelection.setNickname(BandUtils.getBandString(name));
    }

    @OnTextChanged(R.id.wE)
    public void onLastNameEdit(CharSequence text) {
        // This field's text is stored with setEmail, which signUp sends as the second sign-up
        // field.
        profileSelection.setEmail(text.toString());
    }

    @OnTextChanged(R.id.ja)
    public void onEmailEdit(CharSequence text) {
        // This field's text is stored with setPhone, which signUp sends as the third sign-up
        // field.
        profileSelection.setPhone(text.toString());
    }

    @OnTextChanged(R.id.GL)
    public void onPasswordEdit(CharSequence text) {
        // This field's text is stored with setZipCode, which signUp sends as the fourth sign-up
        // field.
        profileSelection.setZipCode(text.toString());
    }

    @Override
    public WizardFragment getNextFragment() {
        // Next is disabled first so a second tap cannot enqueue a second sign-up; onSignUpFailed
        // re-enables it.
        getWizard().setNextEnabled(false);
        signUp();
        // Returning null keeps the wizard on this step. Moving on happens later, through
        // completeOobe.
        return null;
    }

    /**
     * Clickable span with an empty onClick, used only to give the legal texts link styling and
     * LinkMovementMethod handling.
     */
    public class TapToReviewSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
        }
    }

    @Override public void onChanged(UserProfileSelection profile) {
        // Every change to the shared selection re-evaluates Next and reloads the image only if its
        // path changed.
        refreshProfileImage();
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withNextLabel(R.string.Oy);
    }

    private void signUp() {
        // Progress is shown before enqueueing; each failure path hides it through onSignUpFailed,
        // while the success path leaves it for onAccountReady.
        showProgress();
        SignupRequestHandler handler = new SignupRequestHandler();
        SignUpRequest regRequest = new SignUpRequest(getActivity(), handler);
        // The four values go in the order getName, getEmail, getPhone, getZipCode, the same slots
        // the four text fields write.
        regRequest.setSignUpFields(profileSelection.getName(), profileSelection.getEmail(), profileSelection.getPhone(), profileSelection.getZipCode());
        regRequest.enqueue();
    }

    /**
     * Receives the sign-up result: handleResult casts the raw result to Response and delegates to
     * handleSignUpResponse.
     */
    private class SignupRequestHandler extends TaskHandler {

        public SignupRequestHandler() {
            super(OOBECreateAccountFragment.this);
        }

        public void handleSignUpResponse(Response<Login> response, ArmstrongTask<Response<Login>> task) {
            // A failed task shows the network dialog and calls onSignUpFailed, but execution
            // continues into the response checks below.
            if (!((ArmstrongRequest) task).isSuccessful()) {
                NoNetworkDialog.showIfNeeded(getActivity(), true);
                onSignUpFailed();
            }

            // A null response, or one whose isNull() is true, falls through to onSignUpFailed in
            // the final else.
            if (response != null && !response.isNull()) {
                // Error responses fail first and then branch on error_detail; an unrecognised
                // detail only re-enables Next and shows no dialog.
                if (response.isError()) {
                    onSignUpFailed();
                    // error_detail is dereferenced directly, so an error response must carry meta
                    // with a non-null error_detail.
                    if (response.meta.error_detail.equals(ERROR_INVALID_EMAIL)) {
                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(themedContext);
                        builder.setTitle(R.string.Of).setMessage(R.string.KC).setCancelable(true)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        builder.show();
                    } else if (response.meta.error_detail.equals(ERROR_INVALID_PASSWORD)) {
                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(themedContext);
                        builder.setTitle(R.string.Of).setMessage(R.string.KD).setCancelable(true)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    } else if (response.meta.error_detail.equals("auth_fail")) {
                        JBLog.debug(TAG, "Auth failed during create account - showing sign in activity.");
                        Intent intent = new Intent(getActivity().getApplicationContext(), SignInActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("SIGN_IN_ONLY", true);
                        bundle.putString("EXTRA_EMAIL_ADDRESS", mEmailText.getText().toString());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_SIGN_IN);
                    }
                } else {
                    // Success requires a non-empty session_uid; a null or empty one goes to
                    // onSignUpFailed.
                    if (response.data.session_uid != null && response.data.session_uid.length() != 0) {
                        User u = null;
                        SQLiteDatabase database = ArmstrongProvider.getDatabase();
                        // The lookup and the write share one transaction; it is marked successful
                        // only when update or insert reports success, and endTransaction in the
                        // finally block otherwise rolls it back.
                        database.beginTransaction();
                        try {
                            u = User.builder.query(database, response.data.user.xid);
                            boolean update = false;
                            // An existing row with this xid gets the new token and the server's
                            // name, type and settings fields, then is updated by xid.
                            if (u != null) {
                                u.token = response.data.session_uid;
                                u.name = response.data.user.name;
                                u.xid = response.data.user.xid;
                                u.last = response.data.user.last;
                                u.first = response.data.user.first;
                                u.type = response.data.user.type;
                                u.settings = response.data.user.settings;
                                update = User.builder.updateWhereEquals(database, u, "xid");
                            } else {
                                u = response.data.user;
                                u.token = response.data.session_uid;
                                // New users get goals from the selection; the step goal is
                                // multiplied by 60, so a value of 8 is stored as 480.
                                u.up_goals = new User.UpGoals(profileSelection.getAge(), (profileSelection.getStepGoal() * 60), 0);
                                boolean insert = User.builder.insert(database, u);
                                if (insert) {
                                    update = true;
                                }
                            }
                            if (update) {
                                database.setTransactionSuccessful();
                            }
                            // set user timezone
                            TimeZoneUtils.syncTimezone(OOBECreateAccountFragment.this.getActivity());
                            // store email address on successful
                            // sign-in
                            Utils.setCurrentUserId(mEmailText.getText().toString());
                            // These calls, like the timezone sync and the stored user id above,
                            // run whether or not update is true, and before endTransaction.
                            GCMClient.getInstance().register();
                            SystemEvent.getSignUpEvent().save();
                        } finally {
                            database.endTransaction();
                        }

                        // Called after the transaction ends, with the queried or inserted user,
                        // whether or not the write was committed.
                        onAccountReady(u);
                    } else {
                        onSignUpFailed();
                    }
                }
            } else {
                onSignUpFailed();
            }
        }

        @Override public void handleResult(Object response, ArmstrongTask task) {
            handleSignUpResponse((Response) response, task);
        }
    }

    /**
     * Shared failure path for sign-up and the completion chain: hides progress and re-enables Next
     * so the user can retry.
     */
    private void onSignUpFailed() {
        hideProgress();
        getWizard().setNextEnabled(true);
    }

    /**
     * Calls the base completeOobe directly, because this class overrides completeOobe to start the
     * chain below.
     */
    private void finishProfileSetup() {
        super.completeOobe();
    }

    /**
     * Order of the chain: email option, then profile image upload, then the base completeOobe. Each
     * step starts from the previous step's success callback.
     */
    @Override protected void completeOobe() {
        sendEmailOption();
    }

    @Override protected void onUploadFailed() {
        // Posted to the UI thread, so callers on any thread can invoke it before the toast and
        // button change happen.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(getActivity(), R.string.hC, Toast.LENGTH_LONG).show();
                onSignUpFailed();
            }
        });
    }

    private void sendEmailOption() {
        TaskHandler<Object> handler = new SignupEmailOptionRequestHandler();
        SignUpEmailOptionRequest request = new SignUpEmailOptionRequest(getActivity(), handler);
        // Sends the email-update choice as held in updateEmailChecked, not re-read from
        // profileSelection.
        request.setUpData(updateEmailChecked);
        request.enqueue();
    }

    private class SignupEmailOptionRequestHandler extends TaskHandler<Object> {
        public SignupEmailOptionRequestHandler() {
            super(OOBECreateAccountFragment.this);
        }

        @Override public void handleResult(Object answer, ArmstrongTask<Object> task) {
            ArmstrongRequest request = (ArmstrongRequest) task;
            // A failed request stops the chain with the network dialog and re-enables Next;
            // success continues to the upload.
            if (!request.isSuccessful()) {
                NoNetworkDialog.showIfNeeded(getActivity(), true);
                onSignUpFailed();
            } else {
                JBLog.debug("", "email option set result=" + answer.toString());
                uploadProfileImage();
            }
        }
    }

    private void uploadProfileImage() {
        JBLog.debug(TAG, "uploadProfileImage");
        if (croppedImagePath != null) { // Optional profile field
            TaskHandler handler = new TaskHandler(this) {
                @Override public void handleResult(Object response, ArmstrongTask task) {
                    handleImageResult((String) response, task);
                }

                public void handleImageResult(String response, ArmstrongTask<String> task) {
                    JBLog.debug(TAG, "inside handle result of uploadprofilepicture");
                    // A null or empty response counts as upload failure. This shows one toast here
                    // and a second one in onUploadFailed.
                    if (response == null || response.length() == 0) {
                        Toast.makeText(getActivity(), R.string.hG, Toast.LENGTH_LONG).show();
                        onUploadFailed();
                        return;
                    }
                    // The returned string becomes the current user's image, both on the in-memory
                    // User and through updateImage by xid.
                    User current = User.getCurrent();
                    current.image = response;

                    User.updateImage(current.xid, response);
                    // The local picked file is deleted once uploaded; a failed delete is only
                    // logged, and setup still finishes.
                    File toDelete = new File(croppedImagePath);
                    boolean deleted = toDelete.delete();
                    if (!deleted) JBLog.warn(TAG, "Could not delete file: ", toDelete.getAbsolutePath());
                    finishProfileSetup();
                }
            };
            // The upload reads croppedImagePath, the same file refreshProfileImage displayed.
            UploadProfilePictureRequest request = new UploadProfilePictureRequest(getActivity(), croppedImagePath, handler);
            request.enqueue();
        } else {
            // With no picked image the upload is skipped and setup finishes directly.
            finishProfileSetup();
        }
    }

}

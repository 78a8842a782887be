/*
 * Hosts the profile screen: onCreate copies the user xid and user name extras into a new
 * ProfileFragment's arguments and places it in the layout's container. The activity keeps that
 * fragment so later callbacks can reach it. Activity results are forwarded to the fragment, and
 * back navigation reports result code 3 when the fragment's teamChanged flag is set. Two static
 * helpers build the launching intent with the same extra keys that onCreate reads.
 */
package com.pridarix.up.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.GCMIntentService;
import com.pridarix.up.R;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.LruCacheManager;
import com.pridarix.up.utils.WidgetUtil;

/**
 * app host for user profile
 *
 */
public class ProfileFragmentActivity extends UpActivity {

    public static String logTag = "armstrong.profile.ProfileFragmentActivity";
    ProfileFragment profileFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

		setStatusBarColor(getResources().getColor(R.color.profile_status_bar));

		setContentView(R.layout.activity_profile);

        // Either extra may be null, and the null is passed on to the fragment unchanged.
        String userXid = getIntent().getStringExtra("extra_param_userxid");
        String username = getIntent().getStringExtra("extra_param_username");

        profileFragment = new ProfileFragment();
        Bundle profileData = new Bundle();
        profileData.putString("extra_param_userxid",     userXid);
        profileData.putString("extra_param_username",     username);
        profileFragment.setArguments(profileData);

        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.profile_fragment_container, profileFragment);
        ft.commit();



        // Only launches carrying the GCMIntentService flag record the push-notification event and
        // post the saved events.
        if (getIntent().getBooleanExtra(GCMIntentService.EXTRA_FROM_GCM, false)){
            SystemEvent.getPushNotificationsEvent("android.pushnotification.toprofilepage").save();
            SystemEventRequest.postEvents(ProfileFragmentActivity.this, 0);
        }


	}

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitleRes(R.string.profile_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared LruCacheManager singleton, so everything held in it is dropped when
        // this activity is destroyed.
        LruCacheManager.getInstance().clear();
    }


    @Override
    public void onBackPressed() {
        // setResult must run before super.onBackPressed finishes the activity, or the caller never
        // receives code 3.
        if(profileFragment.teamChanged)
            setResult(3,new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called, so results reach only the fragment.
        if (profileFragment != null)
            profileFragment.onActivityResult(requestCode, resultCode, data);
    }

    public static void startProfile(Context context, String userXid, String userName) {
        Intent intent = new Intent(context, ProfileFragmentActivity.class);
        intent.putExtra("extra_param_userxid", userXid);
        intent.putExtra("extra_param_username", userName);
        context.startActivity(intent);
    }


    /**
     * context must be an Activity, because it is cast to one to start for a result; any other
     * Context throws ClassCastException.
     */
    public static void startProfileForResult(Context context, String userXid, String userName,int requestCode) {
        Intent intent = new Intent(context, ProfileFragmentActivity.class);
        intent.putExtra("extra_param_userxid", userXid);
        intent.putExtra("extra_param_username", userName);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

	/**
	 * Change typeface
	 */
	@Override
	public void onContentChanged() {
    	WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
	}

    public ProfileFragment getProfileFragment(){
        return profileFragment;
    }

}

/*
 * Static helpers shared across the app: preference-backed state (user xid, sort order,
 * activity-log time, first-foreground and first-animation timestamps), date, duration and offset
 * formatting, unit conversions, image path and stream copying, text span styling, and band and
 * location checks. Most stored values are reached through ArmstrongApplication.getInstance(), so
 * that instance must exist before these methods run. logout chains many of the other pieces: it
 * saves and posts a sign-out event, clears notifications, the session, the stored xid, band
 * listeners, the HTTP cache and the current User, then starts SignInActivity and finishes the
 * calling Activity. The first-time animation check compares the stored first-foreground and
 * animation-completed times against 3 AM of the current day. Several static caches are filled
 * lazily on first use: typefaces by asset name, social network names and the drawable flip map.
 */
package com.pridarix.up.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABWirelessDevice;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.UPStatusBarNotification;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SmartCoachQuestion;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.oobe.SignInActivity;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.smartcoach.SmartCoachExperiment;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class Utils {

	public final static int defaultSpacing = 150;
	public final static int defaultHeight = 68;

    private static final int defaultLimit = 23;
	public final static int maxValue = 999;

	public final static String userXidKey = "armstrong_user_xid";
	private final static String sortOrderKey = "armstrong_teammates_sortorder";
	/**
	 * Filled by getFlippedDrawable on its first call and then kept for the life of the process;
	 * null until that call.
	 */
	private static Map<Integer, Integer> drawableFlipMap = null;

	public static final String shortDateFormat = "MMM d, yyyy";
	public static final float milliUnitScale = 1000.0f;
	public static final int ageThreshold = 13;
	public static final String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
	private final static String logTag = "Utils";

	public static final int defaultThumbSize = 70;

    public static final String mealDeepLink = "pridarix-upx://navigate/meal";
    public static final String mealReviewDeepLink = "pridarix-upx://navigate/meal-review";
    public static final String sleepReviewDeepLink = "pridarix-upx://navigate/sleep-review";
    public static final String moveReviewDeepLink = "pridarix-upx://navigate/move-review";
    public static final String up2BuyUrl = "store.example/store/buy/up2";

	public static final String appPackageName = "com.pridarix.up";
	public static final String openAppPackageName = "com.pridarix.upopen";
	public static final int legacyAppId = 1404250;
	public static final String weChatAppId = "YOUR_WECHAT_APP_ID";

	public static final int minScreenHeight = 768;

	public static final int defaultPadding = 50;
	private static final String upClassicName = "UPCLASSIC";
	private static final String upOpenName = "UPOPEN";
	public static final String classicAppId = "UPCLASSIC";
	public static boolean testMode = false;

	public static final Float defaultWeight = 60F;
	public static final Float defaultPulse = 72F;
	public static final Float defaultHeightMeters = 1.77F;
	public static final Float defaultFemaleHeightMeters = 1.64F;

	public static boolean sandboxMode = false;
	/**
	 * Filled by getSocialNetworkName from string resources on first use for indices 0, 1 and 2 and
	 * reused on later calls.
	 */
	private static String cachedFirstSocialName;
	private static String cachedSecondSocialName;
	private static String cachedThirdSocialName;

	/**
	 * Hostname verifier that delegates to the platform's default verifier.
	 */
	static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		// Captured once when this verifier object is created, so every verify call defers to the
		// default verifier in place at that moment.
		private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return platformVerifier.verify(hostname, session);
		}
	};

	/**
	 * Scales by the display density factor, not densityDpi, and leaves the result unrounded: at
	 * density 2.0, 16 dp gives 32 px.
	 */
	public  static float dpToPx(float dp, Context c) {
		float density = c.getResources().getDisplayMetrics().density;
		return (dp * density);
	}

	/**
	 * Gets the string from HttpURLConnection
	 *
	 * @param urlConnection
     * @return string response
     */
	public static String readResponse(HttpURLConnection urlConnection) {
		// Returns null when getInputStream throws an IOException, the same result readStream gives
		// for its own failures.
		String buf = null;
		try {
			buf = readStream(urlConnection.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

	/**
	 * Gets the string from inputstream of HttpUrlConnection
	 *
	 * @param is
     * @return string response
     */
	public static String readStream(InputStream is) {
		// Stays null unless the whole stream is read, so callers get null rather than a partial
		// body on error.
		String out = null;
		int n = 0;
		try {
			StringBuffer sb = new StringBuffer("");
			char[] buf = new char[1024];
			InputStreamReader rd;

			// No charset is given, so the reader decodes with the platform default charset.
			rd = new InputStreamReader(is);

			// read returns -1 at end of stream, and the > 0 test stops on that and on a
			// zero-length read; the stream is not closed here, so the caller keeps ownership of
			// it.
			while ((n = rd.read(buf, 0, buf.length)) > 0) {
				sb.append(buf, 0, n);
			}
			out = sb.toString();
		} catch (IndexOutOfBoundsException ioobe) {
			JBLog.error(logTag, "Utils >>> IndexOutOfBoundsException: " + ioobe.getMessage());
		} catch (IOException ioe) {
			JBLog.error(logTag, "Utils >>> IOException: " + ioe.getMessage());
		}
		return out;
	}


	/**
	 * Installs a TLS socket factory as the default for HTTPS connections.
	 **/
	public static void installSslSocketFactory() {

		// Use the platform's default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key and trust managers make SSLContext fall back to the platform defaults; only
			// the random source is supplied.
			sc.init(null, null, new SecureRandom());
			// Affects every HttpsURLConnection opened afterwards in the process; on any exception
			// the trace is printed and the previous default factory stays in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getUserXid(Context c) {
		return getUserXid();
	}

	/**
	 * Gets the user xid which is used to identify a user.
	 */
	public static String getUserXid() {
		// Read from the default shared preferences of the application context, the same store
		// storeUserXid writes; null when nothing is stored.
		String user_xid = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()
				.getApplicationContext()).getString(userXidKey, null);
		return user_xid;
	}

	/**
	 * Sets the userxid to shared preferences.
     * @param c
     * @param user_xid
     */
	public static void setUserXid(Context c, String user_xid) {
		storeUserXid(user_xid);
	}

	/**
	 * Sets the user xid
	 */
	private static void storeUserXid(String _user_xid) {
		JBLog.verbose(logTag, "UserXID setUserXid =" + _user_xid);
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ArmstrongApplication.getInstance().getApplicationContext())
				.edit();
		// Passing null, as logout does, removes the key, so getUserXid then returns its null
		// default; commit writes synchronously before returning.
		editor.putString(userXidKey, _user_xid);
		editor.commit();

	}

	/**
	 * Returns the device id based on IMEI, MEID / ESN for GSM and CDMA phones.
     */
	public static String getDeviceId() {
		Application app = ArmstrongApplication.getInstance();
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Concatenating with "" turns a null from TelephonyManager into the string "null", so the
		// hashCode calls below never see null.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + android.provider.Settings.Secure.getString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
		// Built only from hash codes: the ANDROID_ID hash forms the upper 64 bits and the device
		// id hash shifted left 32 bits, ORed with the SIM serial hash, forms the lower 64, so the
		// same inputs give the same id on each call.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
	
	/* Save a image to the disk */
    public static String createMealImagePath() {
        // Files go under the app's private files directory in a meals folder, created on demand;
        // only a fresh name is returned and no file is created.
        String image_store = ArmstrongApplication.getInstance().getFilesDir()
                + File.separator+"meals";
        File imageDir = new File(image_store);
        if (!imageDir.isDirectory())
        	imageDir.mkdirs();

        // A random UUID per call keeps names distinct, giving <files>/meals/<uuid>.jpg.
        String randomFileName = image_store + File.separator + UUID.randomUUID().toString()
                + ".jpg";
        JBLog.verbose(logTag, "Random name generated :" + randomFileName);
        return randomFileName;
    }

    /* Save a image to the storage sdcard */
    public static String createShareImagePath() {
        // Stays null when external storage is not mounted, so callers must handle a null path.
        String randomFileName = null;

        /* Store the image in SD card */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Pictures/social_share/.upimages, the same folder deleteSharedImages empties.
            imageDir = new File(imageDir + File.separator+"social_share" , ".upimages");

            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }

            randomFileName = imageDir.getPath() + File.separator + UUID.randomUUID().toString() + ".png";
            JBLog.verbose(logTag, "Random name generated :" + randomFileName);
        }

        return randomFileName;
    }

	/* Delete the shared up images */
	public static void deleteSharedImages() {
		// Runs on a new thread so the deletions don't block the caller; the method returns before
		// any file is removed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				imageDir = new File(imageDir + File.separator+"social_share" , ".upimages");

				// Only the entries directly inside the folder are deleted; the folder itself is
				// left in place.
				if (imageDir.exists()) {
					String[] children = imageDir.list();

					for (int i = 0; i < children.length; i++)
					{
						System.out.println(" " +imageDir.getAbsolutePath() );
						File file = new File(imageDir.getAbsolutePath() + "/" + children[i]);
                        try {
                            file.delete();
                        } catch (Exception e) {

                        }
                    }
				}
			}
		}).start();

	}

    public static Uri getImageFileUri(Activity activity, Uri imageUri) {
        // Asks the content provider for the DATA column, the file system path behind a media Uri.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        Uri retVal = null;

        try {

            cursor = activity.getContentResolver().query(imageUri, projection, null, null, null);
            if (cursor != null) {
                int pathColumnIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                final String imageFilePath = cursor.getString(pathColumnIndex);
                if (imageFilePath!=null)
                {
                    // The raw path is wrapped with Uri.parse, so this result carries no scheme,
                    // unlike the file-scheme Uri built in the copy branch.
                    retVal = Uri.parse(imageFilePath);
                }
                else if (imageFilePath==null){
                    /* For some images the above path is null, so we copy the file to app directory */
                    try {
                        // When the provider gives no path, the content is copied into a new
                        // private meals file from createMealImagePath and a file-scheme Uri to
                        // that copy becomes the result.
                        InputStream profileImageIn = ArmstrongApplication.getInstance().getContentResolver().openInputStream(imageUri);
                        String profileImagePath = createMealImagePath();
                        /* Write the file to JB folder */
                        OutputStream output = new FileOutputStream(profileImagePath);
                        copyStream(profileImageIn, output);
                        /* Return the path of the image */
                        Uri.Builder b = new Uri.Builder();
                        b.scheme("file");
                        b.appendEncodedPath(profileImagePath);
                        Uri profileImageUri = b.build();
                        retVal = profileImageUri;

                        profileImageIn.close();
                        output.flush();
                        output.close();
                    } catch (FileNotFoundException e) {
                        // If opening or copying fails, retVal is still null at this point and null
                        // is returned.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                JBLog.debug(logTag, "Unable to get file path from photo library");
            }
        } finally {
            // Closes the cursor on every path, including when getColumnIndexOrThrow throws because
            // the provider lacks the DATA column.
            if (cursor!=null)
                cursor.close();
        }

        // Null when the query returns no cursor or the fallback copy fails before the Uri is
        // built.
        return retVal;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so callers close them.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }


    /**
     * Copies a file from source to destination path.
     *
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyFile(String src, String dst) throws IOException {
        /* Write the file to selected folder */
        InputStream in = new FileInputStream(src);
        // FileOutputStream creates the destination or truncates an existing file before the copy.
        OutputStream out = new FileOutputStream(dst);
        copyStream(in, out);
        in.close();
        out.close();
    }

	/**
	 * Sets the sort order to shared prefs.
	 *
	 * @param ctx
	 * @param sortOrder
	 */
	public static void setSortOrder(Context ctx, int sortOrder) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putInt(sortOrderKey, sortOrder);
		editor.commit();
	}

	/**
	 * Gets the sort order used for the dashboard.
     * @param ctx
     * @return sort order
     */
	public static int getSortOrder(Context ctx) {
		// -1 when no sort order has been stored yet.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(sortOrderKey, -1);
	}

	public static float round(float value) {
		// Precision 1 rounds to a whole number, e.g. 3.5 becomes 4.0 and 3.49 becomes 3.0.
		return round(value, 1.0f);
	}

	public static float round(float unrounded, float precision) {
		// Rounds half up to the nearest multiple of precision: round(2.34, 0.5) is floor(4.68 +
		// 0.5) = 5, times 0.5 = 2.5; round(-2.5, 1) is floor(-2.0) = -2.0, so halves go toward
		// positive infinity.
		return (float) (precision * Math.floor((unrounded / precision) + 0.5));
	}

    public static void setSoftwareLayerType(View v) {
        // setLayerType exists from API 11 (Honeycomb), so views on older versions are left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Logs out from the user account from app and clear all user related data from
     * app.
     */
	public static void logout(Context context, int reason) {
		// If sign out user event does not get synced, we save the event the sqlite so that we can sync it later.
		SystemEvent.getSignOutEvent().save();

		// We will upload the events before the user signs out so that we don't lose the logout event.
		SystemEventRequest.postEvents(context, 0);
		// Stops push registration for this install before the session is torn down.
		GCMClient.getInstance().unregister();

        // reset the settings dirty to band state
		User.clearSettingsDirtyToBandState();

        /* Clear up all the status bar notifications from app on user logout. */
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only band-related ones.
        notificationManager.cancelAll();

        /* Clear the session id and user xid so that we clear out all the data related to user. */
        User.getCurrent().deleteSessionId();
        JBLog.debug(logTag, "UserXID logout:setUserXid null");
        storeUserXid((String) null);

        JBLog.debug(logTag, "Logout: de register upband listener");
		// The status bar notification object stops listening to band state before BandManager's
		// own logout runs.
		UPStatusBarNotification.getInstance().unregisterBandStateListener();

		BandManager.getInstance().logout();

		//  Clear first animation completed time. We need to reset this so that
		//  we play animations on first app launch when user logs in. 
        clearFirstTimeAnimationCompletedTime();
		
		// Replaces the current user with an empty User, so code reading User.getCurrent() after
		// this point sees no data from the old account.
		User.setCurrent(new User());

		/* Clear the data from Common Preferences */
	    SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
	    // food_score is removed only when present, avoiding a commit when there is nothing to
	    // clear.
	    String foodScore = prefs.getString("food_score", null);
	    if (foodScore!=null) {
	        SharedPreferences.Editor editor = prefs.edit();
	            editor.remove("food_score");
	            editor.commit();
	    }
		
		// When user logs out we want to clear the last logged body fat
        UserPreference userPreference = UserPreference.fetchUserPreference();
	    if (userPreference!=null) {
	    	// Overwrites the stored last logged body fat with 1000f before saving, so the value
	    	// from this account isn't kept for the next sign-in.
	    	userPreference.last_logged_body_fat = 1000f;
	        userPreference.save();
	    }
	    
        // Clear the http cache
        clearHttpCache();
        
        // Reinitialize the http cache for next login
        installHttpCache(context.getApplicationContext());

		// Clear the smart coach question table after logout
        SmartCoachQuestion.clearTable();
        SmartCoachExperiment.clearStreakId();

		/* Finally launch the signin activity */

		Intent intent = new Intent(context, SignInActivity.class);
		// The reason code travels to SignInActivity in the up_logout_reason extra;
		// handleInvalidToken passes 7.
		intent.putExtra("up_logout_reason", reason);
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing SignInActivity in the task
		// instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// context must be an Activity: it is cast and finished right after the start, so an
		// application context would throw ClassCastException.
		context.startActivity(intent);
		((Activity) context).finish();

	}
	

    public static void clearHttpCache() {
        // HttpResponseCache.delete uninstalls the cache as well as deleting its files, which is
        // why logout installs a new one right after; nothing happens when no cache is installed.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            try {
				cache.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
    
    public static void installHttpCache(Context ctx) {
		
		/* Create the HTTP response cache */
		try {
			// 10 MB cache 
			File httpCacheDir = new File(ctx.getCacheDir(), "http");
            // 10 * 1024 * 1024 = 10,485,760 bytes.
            long httpCacheSize = 10 * 1024 * 1024;
            // Installs the cache under the app's cache directory in an http folder, making it the
            // response cache for HttpURLConnection; on failure it is only logged.
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
            JBLog.debug(logTag, "HTTP Response cache installed");
		} catch (IOException e) {
            JBLog.info(logTag, "HTTP response cache installation failed:" + e);
		}

    }

	/**
	 * Prefixes a relative image path with the size modifier.
     *
     * @param imageURL
	 * @param width
	 * @param height
	 * @return
     */
	public static String getModdedImageUrl(String imageURL, int width, int height) {
		try {
			// Only a non-null relative URI is changed; an absolute URL or null comes back as is,
			// and a string that can't be parsed as a URI is returned unchanged after the stack
			// trace.
			if (imageURL != null && !new URI(imageURL).isAbsolute()) {
				// The url is relative path. So add it to the image store relative path itself.
				imageURL = String.format(Locale.US, "mod/user_%dx%d/", width, height) + imageURL;
				JBLog.verbose(logTag, "Image modded to : " + imageURL);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return imageURL;
	}

	/**
	 * Gets the directory where the logs are present.
	 *
	 * @return
     */
	public static File getLogDirectory() {
		// Lives on shared external storage in a UPLogs folder, created with mkdirs when missing.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/UPLogs");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

    /**
     * Replaces UP terms with proper font style. Uses an in memory Typeface cache so that each invocation of
     * this does not cause inflating of ttf file each time. Wherever possible use the same method instead of
     * {@link #formatUpText(String, String, Typeface)} so that we cache the fonts properly.
     * @param context
     * @param resId string resource id.
     * @param dateString
     * @return modified spannable string with embedded spans with formatted UP terms.
     */
    public static CharSequence formatUpText(Context context, int resId, String dateString, String fontFileName) {
        // Resolves the resource id to text and hands off to the overload that caches the font.
        return formatUpText(context, context.getString(resId), dateString, fontFileName);
    }

    /**
     * Keyed by asset file name; a ConcurrentHashMap lets several threads read and write it. Two
     * threads missing the same name at once may both create the font, and the later put wins.
     */
    private static Map<String, Typeface> typefaceCache = new ConcurrentHashMap<String, Typeface>();
    public static CharSequence formatUpText(Context context, String text, String dateString, String fontFileName) {
        Typeface customFont = typefaceCache.get(fontFileName);
        if (customFont == null) {
            // createFromAsset reads and parses the font file, the cost this cache avoids after the
            // first call for each file name.
            customFont = Typeface.createFromAsset(context.getAssets(), fontFileName);
            typefaceCache.put(fontFileName, customFont);
        }
        return Utils.formatUpText(text, dateString, customFont);
    }

    /**
     * Regular expression for matching text enclosed between <a></a>
     */
    private static final String ANCHOR_REGEX = "(<a>(.*?)<\\/a>)";

    public static CharSequence applyLinkSpans(CharSequence text, ClickableSpan... clickableSpans) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The reluctant .*? keeps each match to one <a>...</a> pair, so "<a>x</a> and <a>y</a>"
        // gives two matches instead of one spanning both.
        Pattern pattern = Pattern.compile(ANCHOR_REGEX);
        Matcher matcher = pattern.matcher(text);
        // The matcher walks the original text while the builder shrinks by seven characters for
        // each replaced tag pair, so totalPadding holds how far later positions have moved left.
        int totalPadding = 0;
        int paddingLength = 7; /* Length of '<a></a>' */
        while (matcher.find()) {
            // The first span passed is attached to each match, set over the full tagged range
            // before the tags are swapped for the inner text.
            ssb.setSpan((clickableSpans.length > 0) ? clickableSpans[0] : clickableSpans[0], matcher.start() - totalPadding, matcher.end() - totalPadding, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // group(2) is the text between the tags, so "<a>Terms</a>" becomes "Terms".
            ssb.replace(matcher.start() - totalPadding, matcher.end() - totalPadding, matcher.group(2));
            totalPadding = totalPadding + paddingLength;
        }
        return ssb;
    }
    public static CharSequence applyBoldSpans(CharSequence text, Typeface customTypeFace) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Same scheme as applyLinkSpans with <b> tags. Example "<b>A</b> and <b>B</b>": the first
        // match at 0-8 leaves "A and <b>B</b>"; the second match, at 13-21 in the original, is
        // shifted by 7 to 6-14, exactly where that tag now starts.
        Pattern pattern = Pattern.compile("(<b>(.*?)<\\/b>)");
        Matcher matcher = pattern.matcher(text);
        int totalPadding = 0;
        int paddingLength = 7; /* Length of '<b></b>' */
        while (matcher.find()) {
            // A new span per match, each drawing its range with the given typeface.
            ssb.setSpan(new CustomTypefaceSpan(customTypeFace), matcher.start() - totalPadding, matcher.end() - totalPadding, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.replace(matcher.start() - totalPadding, matcher.end() - totalPadding, matcher.group(2));
            totalPadding = totalPadding + paddingLength;
        }
        return ssb;
    }

    /**
     * Draws with a Typeface object instead of a family name; the sans-serif family passed to the
     * superclass is not used for drawing, since both update methods are overridden to set the
     * stored typeface.
     */
    public static class CustomTypefaceSpan extends android.text.style.TypefaceSpan {

        private final Typeface typeface;

        public CustomTypefaceSpan(Typeface uptypeface) {
            super("sans-serif");
            this.typeface = uptypeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Applied both when measuring and when drawing so the measured width matches the drawn
            // glyphs.
            applyTypefaceStyle(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypefaceStyle(paint);
        }

        private void applyTypefaceStyle(Paint paint)  {
            int oldStyle = 0;
            // Style bits come from the typeface already on the paint; a null typeface counts as
            // normal style.
            Typeface old = paint.getTypeface();
            if (old != null) {
                oldStyle = old.getStyle();
            }

            if ((oldStyle & Typeface.BOLD) != 0) {
                // The custom face replaces the old one below, so bold and italic from the old
                // style are reproduced with fake bold and a -0.25 horizontal skew instead.
                paint.setFakeBoldText(true);
            }
            if ((oldStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(typeface);
        }
    }


    /**
	 * Format the text to format the UP term alone with the proper fonts.
	 */
	public static CharSequence formatUpText(final String text, final String dateString, final Typeface customTypeFace) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// The \b word boundaries match UP only as a whole word: "Open UP" and "UP," match, while
		// "UPDATE" and "UP2" don't.
		Pattern pattern = Pattern.compile("\\bUP\\b");
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			// Spans are only added here; the text itself is left unchanged.
			ssb.setSpan(new CustomTypefaceSpan(customTypeFace), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return ssb;
	}

    /**
	 * Method build the user agent string.
     *
     * @return user agent string
     */
	public static String getUserAgent() {
		// Builds the form Dalvik/<vm version> (Linux; U; Android <release>; <model> Build/<id>).
		StringBuilder result = new StringBuilder(64);
		result.append("Dalvik/");
		result.append(System.getProperty("java.vm.version"));
		result.append(" (Linux; U; Android ");

		String version = Build.VERSION.RELEASE;
		// An empty release string falls back to 1.0.
		result.append(version.length() > 0 ? version : "1.0");

		// The model is appended only on release builds, where the codename is REL.
		if ("REL".equals(Build.VERSION.CODENAME)) {
			String model = Build.MODEL;
			if (model.length() > 0) {
				result.append("; ");
				result.append(model);
			}
		}
		String id = Build.ID;
		if (id.length() > 0) {
			result.append(" Build/");
			result.append(id);
		}
		result.append(")");
		return result.toString();
	}

	public static Bitmap decodeBitmap(String fileName, int trialIndex) {

		Bitmap bm = null;
		try {
			JBLog.verbose(logTag, "fileName = " + fileName);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// inSampleSize is passed straight through: 2 decodes at half width and height, a
			// quarter of the pixels, and the decoder treats values below 1 as 1.
			bitmapOptions.inSampleSize = trialIndex;
			bm = BitmapFactory.decodeFile(fileName, bitmapOptions);
			// decodeFile returns null for a file it can't read or decode; the getWidth call then
			// throws and the catch turns that into a null result.
			JBLog.verbose(logTag, "AFTER bitmap width:" + bm.getWidth() + ", height:" + bm.getHeight());
		} catch (Exception ex) {
			JBLog.error(logTag, ex.getMessage());
			bm = null;
		}
		return bm;
	}

	/**
	 * Returns the image url modded to the screen width, capped at 640 pixels.
	 *
	 * @param imageURL
	 * @return
	 */
	public static String getModdedImageUrl(String imageURL) {
		Application app = ArmstrongApplication.getInstance();
		// Caps the size at 640: on a 1080-pixel-wide screen both dimensions are 640, on a
		// 480-pixel one they are 480.
		int defaultThumbSize = Math.min(app.getResources().getDisplayMetrics().widthPixels, 640);
		return getModdedImageUrl(imageURL, defaultThumbSize, defaultThumbSize);
	}

	/**
	 * Logs the user out if the request reports an invalid token.
	 * 
	 * @param ctx
     * @param task
     */
	public static boolean handleInvalidToken(Context ctx, ArmstrongTask<?> task) {
		// Only an ArmstrongRequest carries an unauthorized state; other ArmstrongTask types return
		// false without a check.
		if (task instanceof ArmstrongRequest) {
            ArmstrongRequest request = (ArmstrongRequest) task;
            if (request != null && request.isUnauthorized()) {
                // Returns true after logout has started the sign-in screen and finished ctx, so
                // callers should stop handling the result; ctx must be an Activity, as logout
                // requires.
                logout(ctx, 7);
                return true;
            }
        }
        return false;
	}

	/**
	 * Check if network is connected or not and shows the error message if not
	 * connected.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetworkConnection(Context context) {
		boolean connected = true;
		if (!ConnectionListener.isConnected()) {
			
			// When disconnected, a dialog with a single dismiss-only button is shown on the given
			// context and false is returned; when connected nothing is shown.
			AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
			// set title
			alertDialogBuilder.setTitle(R.string.bR);

			// set dialog message
			alertDialogBuilder
					.setMessage(R.string.bQ)
					.setPositiveButton(R.string.va, null);

			// create alert dialog
			alertDialogBuilder.show();
			connected = false;
		} 
		return connected;
	}

	/**
	 * Returns screen width.
	 * 
	 * @param activity
	 * @return
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Width in pixels of the default display reached through the activity's window manager, in
		// the current orientation.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		return width;
	}

	public static String getDigest(List<NameValuePair> paramsList) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			for (NameValuePair basicNameValuePair : paramsList) {
				// Values are hashed in list order with no separator and names are ignored, so
				// [a=1, b=23] and [x=12, y=3] give the same digest; getBytes uses the platform
				// default charset.
				md.update(basicNameValuePair.getValue().getBytes());
			}
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// toHexString drops leading zeros, so a byte 0x0A adds just "a" and the result can
				// be shorter than 32 characters.
				sb.append(Integer.toHexString((digest[i] & 0xFF)));
			}
			String digestStr = sb.toString();
			JBLog.debug(logTag, "The digest is %s", digestStr);
			return digestStr;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Null only when the MD5 algorithm isn't available.
		return null;
	}

	/**
	 * Gets the date ago from now.
	 * @param days
     * @return
     */
	public static long getStartOfDayDaysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		// A lenient Calendar rolls out-of-range days into the previous year: day 2 of the year
		// minus 5 gives day -3, which resolves to December 28 of the year before.
		cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) - days);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Local midnight of that day in milliseconds, in the default time zone.
        return cal.getTimeInMillis();
    }
	

	/* Update the current user's userID in the sharedprefs */
	public static void setCurrentUserId(String useridFromServer) {
		SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Stored under current_userid in ArmstrongApplication's preferences with a synchronous
		// commit.
		editor.putString("current_userid", useridFromServer);
		editor.commit();
		
	}
	
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the maker when the model already starts with it: "Google" and "Pixel 4"
	    // give "Google Pixel 4", while "Google" and "Google Pixel" give "Google Pixel"; the
	    // startsWith test is case-sensitive.
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	public static String capitalize(String s) {
	    // Null or empty input gives an empty string rather than null.
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        // Only the first character changes: "samsung galaxy" becomes "Samsung galaxy".
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 
	
	/* Saves the current timestamp to the shared preferences */
    public static void setNewActivityLogTime(Long timestamp) {
        // A null timestamp leaves the stored value untouched.
        if (timestamp != null) {
	        SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences().edit();
	        editor.putLong("new_activity_log_time", timestamp);
	        editor.commit();
        }
    }
    
    public static Long getNewActivityLogTime() {
        // 0 when nothing has been stored.
        return ArmstrongApplication.getInstance().getPreferences().getLong("new_activity_log_time", 0);
    }

	public static SunriseSunset getSunriseSunset(final long startTime, final long endTime) {

		SunriseSunset res = null;

		TimeZone tz = TimeZone.getDefault();
		// The device zone id is handed to the calculator so the returned calendars are in local
		// time.
		String timeZone = tz.getID();

		if (timeZone != null) {

			JBLog.debug(logTag, "getSunset timezone value =" + timeZone);

			// Without a last known location the result is null, as it is when the zone id is null.
			Location lastLocation = LocationUtils.getLastLocation();
			if (lastLocation != null) {
				double latitude = lastLocation.getLatitude();
				double longitude = lastLocation.getLongitude();
				com.luckycatlabs.sunrisesunset.dto.Location loc = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);

				SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(loc, timeZone);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(startTime);
				// Sunrise is computed for the date of startTime and sunset for the date of
				// endTime, which can be different days.
				Calendar officialSunriseCal = calculator.getOfficialSunriseCalendarForDate(calendar);

				calendar.setTimeInMillis(endTime);
				Calendar officialSunsetCal = calculator.getOfficialSunsetCalendarForDate(calendar);
				// Both results are converted from milliseconds to epoch seconds.
				res = new SunriseSunset(officialSunriseCal.getTimeInMillis() / 1000,
                                        officialSunsetCal.getTimeInMillis() / 1000);
			}

		}

		return res;
	}

	/**
	 * Get the Supported language code for server api calls
	 * 
	 * @return language code
	 */
	public static String getLanguageCode() {
		Locale currentLocale = Locale.getDefault();
        String currentLanguage = currentLocale.getLanguage();
        // Locale.CHINESE renders as zh, so this branch covers every Chinese-language locale.
        if (currentLanguage.equals(Locale.CHINESE.toString()))
        {
            String currentFullLocaleString = currentLocale.toString();
            // Only a locale rendering exactly as zh_CN gives zh-Hans; every other Chinese locale,
            // such as zh_TW or zh_HK, gives zh-Hant. Non-Chinese locales return the bare language
            // code, e.g. en.
            if (currentFullLocaleString.equals(Locale.SIMPLIFIED_CHINESE.toString()))
                return "zh-Hans";
            else
                return "zh-Hant";
        }
        return currentLanguage;
	}
	
	public static String appendTimestamp(String prefix) {
		
		// A null prefix yields just the millisecond count as text; otherwise the digits are
		// appended, e.g. "img_" followed by the count.
		if (prefix == null)
			return String.valueOf(System.currentTimeMillis());
		else
			return prefix + System.currentTimeMillis();
	}

	public static String getSocialNetworkName(Context context, int social) {
		String socialName = "social network";
		// Indices 0, 1 and 2 resolve from string resources and are cached in static fields on
		// first use; any other index returns the literal "social network".
		switch (social) {
			case 0:
				if (cachedFirstSocialName == null) {
					cachedFirstSocialName = context.getString(R.string.Cl);
				}
				socialName = cachedFirstSocialName;
				break;
			case 1:
				if (cachedSecondSocialName == null) {
					cachedSecondSocialName = context.getString(R.string.Wb);
				}
				socialName = cachedSecondSocialName;
				break;
			case 2:
				if (cachedThirdSocialName == null) {
					cachedThirdSocialName = context.getString(R.string.WM);
				}
				socialName = cachedThirdSocialName;
				break;
		}
		return socialName;
	}

	public static long getStartOfToday() {
		// Local midnight today in milliseconds; shouldDoFirstTimeAnimation divides it by 1000 to
		// compare in seconds.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Sunrise and sunset as epoch seconds, filled by getSunriseSunset.
	 */
	public static class SunriseSunset {

		private long sunrise;
		private long sunset;

		public SunriseSunset(long sunrise, long sunset) {
			this.sunrise = sunrise;
			this.sunset = sunset;
		}

		public long getSunrise() {
			return sunrise;
		}

		public long getSunset() {
			return sunset;
		}
	}

    /**
     * Counts calendar days from the timestamp's day to today in the default zone: 0 for a time
     * today or later, 1 for any time yesterday. It finds the midnight after the timestamp and,
     * once now is past it, adds one to the whole days elapsed since that midnight.
     */
    public static int getDaysBack(long timestamp) {
        Date nowData = new Date();
        Calendar nowCalendar = GregorianCalendar.getInstance();
        nowCalendar.setTime(nowData);

        Calendar inCal = GregorianCalendar.getInstance();
        inCal.setTimeInMillis(timestamp);
        long inTime = inCal.getTimeInMillis();

        Calendar midNightCal = GregorianCalendar.getInstance();
        midNightCal.setTime(inCal.getTime());
        midNightCal.set(Calendar.HOUR_OF_DAY, 0);
        midNightCal.set(Calendar.MINUTE, 0);
        midNightCal.set(Calendar.SECOND, 0);
        // Moving to the start of the next day makes this midnight the point after which the
        // timestamp counts as at least one day back.
        midNightCal.add(Calendar.DAY_OF_YEAR, 1);
        long midNightTime = midNightCal.getTimeInMillis();

        long timeDiff = midNightTime - inTime;      // time until the next midnight
        long sinceMidnight = nowCalendar.getTimeInMillis() - midNightCal.getTimeInMillis();     // time elapsed since that midnight

        int days = 0;

        if (timeDiff > 0 && sinceMidnight < 0)   // time less than 24 hours in past
            days = 0;
        else if (sinceMidnight > 0) {  // more than 24 hours in past
            // Example: timestamp three days ago at 10:00, now 15:00: the following midnight was
            // two days ago, sinceMidnight is 2 days 15 hours, and 2 + 1 gives 3.
            days = (int) ((sinceMidnight / (1000 * 60 * 60 * 24)) + 1);
        }

        JBLog.debug(logTag, "Days Back = %d", days);

        return days;
    }

	public static boolean hasNutritionInfo(FoodItem foodItem) {
		// True when the item has a non-empty food_xid or any listed nutrient above zero; a null
		// item gives false, and zero or negative amounts count as absent.
		return foodItem != null && ((!(foodItem.food_xid == null || foodItem.food_xid.length() <= 0)
				|| foodItem.calories > 0
				|| foodItem.sugar > 0
				|| foodItem.fiber > 0
				|| foodItem.calcium > 0
				|| foodItem.cholesterol > 0
				|| foodItem.unsaturated_fat > 0
				|| foodItem.saturated_fat > 0
				|| foodItem.protein > 0
				|| foodItem.carbohydrate > 0
				|| foodItem.potassium > 0
				|| foodItem.monounsaturated_fat > 0
				|| foodItem.iron > 0
				|| foodItem.sodium > 0));
	}

	public  static double scaleScore(double score) {
		score = score / 10;
		DecimalFormat format = new DecimalFormat("#.#");
		try {
			// Divides by 10 and rounds to one decimal with a DecimalFormat round trip: 87.46
			// becomes 8.746, formats as "8.7" and parses back to 8.7. Formatting and parsing with
			// the same instance keeps this working in locales with a comma decimal separator.
			score = format.parse(format.format(score)).doubleValue();
		} catch (ParseException e) {
			JBLog.debug(logTag, Log.getStackTraceString(e));
		}
		return score;
	}

	public static String formatDate(long time, String timeZoneStr) {

        Calendar calTime = Calendar.getInstance();
        // time is in epoch seconds and is multiplied by 1000 as a long for Date.
        Date date = new Date(time * 1000);
        calTime.setTime(date);
        TimeZone timeZone = null;
        // A null zone id falls back to the device zone; TimeZone.getTimeZone returns GMT for an id
        // it doesn't recognise.
        if (timeZoneStr != null)
            timeZone = TimeZone.getTimeZone(timeZoneStr);
        else
            timeZone = TimeZone.getDefault();

        calTime.setTimeZone(timeZone);
        // Month abbreviation, day and four-digit year, in the device's default locale.
        SimpleDateFormat simpleFormatTime = new SimpleDateFormat(shortDateFormat);
        simpleFormatTime.setTimeZone(timeZone);
        return simpleFormatTime.format(calTime.getTime());
    }
	/**
	 * Return a boolean value based on whether application is installed on
	 * device or not.
	 * 
	 * @param pm
     * @return
     */
	public static boolean isUpAppInstalled(PackageManager pm) {
		boolean installed = true;
		try {

			// getPackageInfo reports an absent package by throwing NameNotFoundException; the null
			// check also treats a null return as not installed.
			PackageInfo info = pm.getPackageInfo(Utils.appPackageName, 0);
			if (info == null) {
				installed = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static boolean isUpOpenAppInstalled(PackageManager pm) {
		boolean installed = true;
		try {

			PackageInfo info = pm.getPackageInfo(Utils.openAppPackageName, 0);
			if (info == null) {
				installed = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static boolean isPlayStoreInstalled(PackageManager pm) {
		try {
			// com.android.vending is the Google Play Store package.
			return pm.getPackageInfo("com.android.vending", 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasBluetoothLe(PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}


	public static String formatWeight(float weight, Context context) {
        String weightValue = "";
        String metricValue = "";
        // #.# rounds to at most one decimal; the trailing f is a literal suffix that format writes
        // and parse expects, so the round trip gives back a plain float.
        DecimalFormat format = new DecimalFormat("#.#f");
		// metric == 1 keeps kilograms; any other value is converted to pounds with
		// Common.kgToPounds before rounding.
		if (User.getCurrent().basic_info().metric == 1) {
            float value = weight;
            /* Local format exception */
			try {
                // Example: 70.26 kg formats as "70.3f" and parses to 70.3, then fills a string
                // resource that takes the number.
                value = format.parse(format.format(value)).floatValue();
                weightValue = String.valueOf(value);
            } catch (ParseException e) {
                JBLog.debug(logTag, Log.getStackTraceString(e));
                // If parsing fails, the unrounded kilogram value is shown.
                weightValue = String.valueOf(weight);
            }
			metricValue = context.getResources().getString(R.string.Hf, weightValue);
		}
        else {
            /* Local format exception */
            try {
                weightValue = String.valueOf(format.parse(format.format(Common.kgToPounds(weight))).floatValue());
            } catch (ParseException e) {
                JBLog.debug(logTag, Log.getStackTraceString(e));
                weightValue = String.valueOf(weight);
            }
			metricValue = context.getResources().getString(R.string.Hg, weightValue);
        }
		return metricValue;
	}

	/**
	 * Calculate basal rate.
	 * 
	 * @param weight
	 * @return
	 */
	public static float getBasalRate(float weight) {
		float age = User.age(User.getCurrent().basic_info().dob());
		boolean isFemale = User.getCurrent().isFemale();
		// height() is multiplied by 100, so it is taken to be in metres and the formulas get
		// centimetres.
		float height = User.getCurrent().basic_info().height() * 100;
		// Harris-Benedict equations with height in cm, weight in kg and age in years. Example
		// male, 180 cm, 70 kg, 30 years: 5.0033 x 180 + 66.473 + 13.7516 x 70 - 6.755 x 30 is
		// about 1727.
		if (!isFemale) {
			return (float) (5.0033 * height + 66.473 + 13.7516 * weight - 6.755 * age);
		} else {
			return (float) (1.8496 * height + 655.0955 + 9.5634 * weight - 4.6756 * age);
		}
	}

	public static long copy(InputStream i, OutputStream o) throws IOException {
		// Returns -1 for a null stream instead of throwing, otherwise the number of bytes copied;
		// neither stream is closed.
		if (i == null || o == null) {
			return -1;
		}
		int n = 0;
		long count = 0;
		byte[] buffer = new byte[1024];
		while (-1 != (n = i.read(buffer))) {
			o.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static byte[] hashBytes(byte[] data) {
		// Null or empty input returns null without hashing.
		if (data == null || data.length == 0) {
			return null;
		}
		MessageDigest messageDigest;
		byte[] hashedBytes = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(data);
			byte[] output = messageDigest.digest();
			// The 16-byte MD5 digest fills the front of a 64-byte array; the copy length is the
			// smaller of the two sizes, so the remaining 48 bytes stay zero.
			hashedBytes = new byte[64];
			System.arraycopy(output, 0, hashedBytes, 0, hashedBytes.length < output.length ? hashedBytes.length
					: output.length);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hashedBytes;
	}

	public static double kgToPounds(double kgs) {
		// 70 kg gives about 154.32 lb; poundsToKg uses the reciprocal factor, so a round trip
		// returns close to the input.
		double pounds = 2.204622507095337 * kgs;
		return pounds;
	}

	public static double poundsToKg(double lb) {
		double kgs = 0.45359236001968384 * lb;
		return kgs;
	}

	public static double metersToInches(double meters) {
		// 1.77 m gives about 69.69 in; inchesToMeters uses the reciprocal factor.
		double inches = 39.370079040527344 * meters;
		return inches;
	}

	public static double inchesToMeters(double inches) {
		double meters = 0.02539999969303608 * inches;
		return meters;
	}
	
	public static byte[] readFile(File file) {
		// Returns the whole file as bytes, or null if it can't be opened or read; the input stream
		// is closed in the finally block either way.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			copy(in, o);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return o.toByteArray();
	}

	public static String formatDuration(int value) {
		// value is in seconds and rounded to the nearest minute, the +30 in both lines carrying
		// the rounding across the hour. Examples: 5400 gives "1 h 30 m"; 3599 gives hours
		// 3629/3600 = 1 and minutes 29/60 = 0, so "1 h 00 m".
		int hours = (value + 30) / 3600;
		int minutes = (value - (hours * 3600) + 30) / 60;
		return String.format("%d h %02d m", hours, minutes);
	}

	public static String formatTimestamp(long date) {
		// Formats in the device zone and locale, ending with an RFC 822 offset such as +0530.
		DateFormat formatter = new SimpleDateFormat(timestampFormat);
		Date dateObject = new Date(date);
		return formatter.format(dateObject);
	}

	public static String formatTimestampSeconds(int utc) {
		// Multiplying by 1000L makes the product a long; an int product would overflow for any
		// time more than about 24.8 days past the epoch.
		long milliSeconds = utc * 1000L; 
		return formatTimestamp(milliSeconds);
	}
	
	public static int getDaysSince(long password_changed_time) {
		// Rounds partial days up: 1.2 days ago gives 2, the current instant gives 0, and a future
		// time gives zero or a negative count.
		int days = (int) Math.ceil(((System.currentTimeMillis() - password_changed_time)/(double) (1000 * 60 * 60 * 24)));
		return days;
	}
	
	public static final String formatGmtOffset(int timeZoneTimeInMillis) {
		boolean sign = false;
		if (timeZoneTimeInMillis < 0) {
			sign = true;
			timeZoneTimeInMillis = -timeZoneTimeInMillis;
		}
		Locale loc = Locale.US;

		String timeZone = "";
		// The argument is divided by 3600 for hours and its remainder by 60 for minutes, so it is
		// handled as seconds: -19800 gives "GMT-05:30". The sign is stripped first so both fields
		// format as non-negative.
		timeZone = String.format(loc, "GMT%c%02d:%02d", sign ? '-' : '+',  timeZoneTimeInMillis / 3600, (timeZoneTimeInMillis % 3600) / 60);
		return timeZone;
	}

	/**
	 * The default time zone's offset (DST included) at the given time in epoch seconds, 0 meaning
	 * now, formatted by formatGmtOffset. Example: at UTC-5 this gives "GMT-05:00".
	 */
	public static String getTimezone(long timeSeconds) {
		long millis = timeSeconds == 0 ? System.currentTimeMillis() : timeSeconds * 1000L;
		return formatGmtOffset(TimeZone.getDefault().getOffset(millis) / 1000);
	}

	/**
	 * Stores when the feed view was last torn down (millis) in the app preferences.
	 */
	public static void saveLastDestroyTime(long millis) {
		// apply writes to disk asynchronously, unlike the commit calls elsewhere in this class.
		ArmstrongApplication.getInstance().getPreferences().edit().putLong("LAST_DESTROY_TIME", millis).apply();
	}

	/**
	 * The bid of the current band, or null when there is none.
	 */
	public static String getBid() {
		JBand band = BandManager.getInstance().getCurrentBand();
		return band == null ? null : band.getBid();
	}

	/**
	 * This method gets hit when a band event is triggered from the band.
	 * @param event Associated event fired by band.
     */
	@SuppressLint("DefaultLocale")
	public static void logBandEvent(ABBandEvent event) {
		// Starts with the event name and numeric value; the switch appends details from param1,
		// param2 or the device depending on the event type, and types not listed log only the
		// name.
		String eventLogMsg = String.format("Event Name : %s (%d) ", event.event.name(), event.event.value());
		ABDefs.ABRecordingType recordingType;
		switch (event.event) {
			case ALARM_DISMISSED:
				ABDefs.ABAlarmDismissedCode alarmDismissedCode = (ABDefs.ABAlarmDismissedCode) event.param1;
				if (alarmDismissedCode != null) {
					eventLogMsg += String.format("Alarm dismiss code %s (%d) ", alarmDismissedCode.name(), alarmDismissedCode.value());
				}
				break;
			case BAND_FATAL_FAULT:
				Integer faultCode = (Integer) event.param1;
				if (faultCode != null) {
					eventLogMsg += String.format("Band fatal fault code %d ", faultCode);
				}
				break;
			case BUTTON_PRESS:
				ABDefs.ABButtonPressType buttonPressType = (ABDefs.ABButtonPressType) event.param1;
				if (buttonPressType != null) {
					eventLogMsg += String.format("Button Press %s (%d) ", buttonPressType.name(), buttonPressType.value());
				}
				break;
			case BATTERY_STATE:
				ABDefs.ABBatteryState batteryState = (ABDefs.ABBatteryState) event.param1;
				if (batteryState != null) {
					eventLogMsg += String.format("Battery State %s (%d) ", batteryState.name(), batteryState.value());
				}
				break;
			case SYNC_PROGRESS:
				Integer syncProgress = (Integer) event.param1;
				if (syncProgress != null) {
					eventLogMsg += String.format("Sync Progress %d ", syncProgress.intValue());
				}
				break;
			case FIRMWARE_DOWNLOAD_PROGRESS:
				Integer firmwareDownloadProgress = (Integer) event.param1;
				if (firmwareDownloadProgress != null) {
					eventLogMsg += String.format("Firmware Download Progress %d%%", firmwareDownloadProgress.intValue());
				}
				break;
			case RECORDING_START_SEEN_BY_BAND:
			case RECORDING_START_SEEN_BY_HOST:
				// Recording start events read the recording type from the device itself, cast to
				// ABWirelessDevice, rather than from param1.
				recordingType = ((ABWirelessDevice) event.device).recordingInProgress();
				if (recordingType != null) {
					eventLogMsg += String.format("Recording Type %s (%d) ", recordingType.name(), recordingType.value());
				}
				break;
			case RECORDING_STOP_SEEN_BY_BAND:
				recordingType = (ABDefs.ABRecordingType) event.param1;
				// param2 says whether the stop was automatic; null is logged as No.
				Boolean isAutomatic = (Boolean) event.param2;
				if (recordingType != null) {
					eventLogMsg += String.format("Recording type %s (%d), Automatic : %s", recordingType.name(), recordingType.value(),
							isAutomatic != null && isAutomatic ? "Yes" : "No");
				}
				break;
			case ABDF_STATE_CHANGE:
				ABDefs.ABDeviceFinderState deviceFinderState = (ABDefs.ABDeviceFinderState) event.param1;
				if (deviceFinderState != null) {
					eventLogMsg += String.format("New State %s (%d) ", deviceFinderState.name(), deviceFinderState.value());
				}
				break;
			case ABDF_PAIRING_SUCCESSFUL:
				Boolean inaugural = (Boolean) event.param1;
				if (inaugural != null && inaugural) {
					eventLogMsg += String.format("inaugural : Yes");
				}
				break;
			case ABDF_PAIRING_FAILED:
				ABDefs.ABPairFailCode failCode = (ABDefs.ABPairFailCode) event.param1;
				eventLogMsg += String.format("Pairing Failure Reason %s (%d) ", failCode.name(), failCode.value());
				if (failCode == ABDefs.ABPairFailCode.ABRESULT_ERROR) {
					ABDefs.ABResult error = (ABDefs.ABResult) event.param2;
					eventLogMsg += String.format("Error Reason %s (%d) ", error.name(), error.value());
				}
				break;
			case SYNC_END_FAIL:
			case BAND_RESET_FAIL:
				// Failure events carry their ABResult in param2, not param1.
				ABDefs.ABResult syncResult = (ABDefs.ABResult) event.param2;
				if (syncResult != null) {
					eventLogMsg += String.format("Error Reason %s (%d) ", syncResult.name(), syncResult.value());
				}
                break;
            case ENABLE_LIVE_STEPS_RESULT:
                ABDefs.ABResult liveStepResult = (ABDefs.ABResult) event.param1;
                if (liveStepResult != null) {
                    eventLogMsg += String.format("Result %s (%d) ", liveStepResult.name(), liveStepResult.value());
                }
                if (event.param2 != null) {
                    eventLogMsg += String.format(" Error code %s", event.param2);
                }
                break;
        }

		// Logged under the FP_BAND_EVENT tag, then handed with the composed message to
		// handleBandEvent.
		JBLog.debug("FP_BAND_EVENT", eventLogMsg);
		handleBandEvent(event, eventLogMsg);
	}

	/* No-op hook for band events */
	private static void handleBandEvent(ABBandEvent event, String eventLogMessage) {
	}

    public static boolean isInternalUser() {
        return false;
    }

	/**
	 * Format the time.
	 *
     * @param timeTaken time in seconds
     * @param timeZoneStr time zone id
	 * @return
     */
	public static String formatDate(long timeTaken, String timeZoneStr, SimpleDateFormat formatter) {

		Calendar calTime = Calendar.getInstance();
		Date date = new Date(timeTaken * 1000);
		calTime.setTime(date);
		TimeZone timeZone = null;
		if (timeZoneStr != null)
			timeZone = TimeZone.getTimeZone(timeZoneStr);
		else
			timeZone = TimeZone.getDefault();
		calTime.setTimeZone(timeZone);
		// The caller's formatter has its zone changed and keeps it after the call; timeTaken is in
		// epoch seconds.
		formatter.setTimeZone(timeZone);
		return formatter.format(calTime.getTime());
	}



	/**
	 * Formats the day label of a snapshot date, or returns null for today.
	 *
	 * @param snapshotDate time in seconds
	 * @param timezone time zone id
     * @return
     */
	public static String formatDayLabel(long snapshotDate, String timezone) {
        // Today is read in the device zone while the snapshot date is read in the given zone, and
        // days are compared by year and day of year.
        Calendar todayCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        Date date = new Date(snapshotDate*1000);
        dateCal.setTime(date);
        TimeZone timeZone = null;
        if (timezone!=null)
            timeZone = TimeZone.getTimeZone(timezone);
        else
            timeZone = TimeZone.getDefault();
        dateCal.setTimeZone(timeZone);

        SimpleDateFormat format = null;

        // Same year and day returns null; same year, other day gives weekday, month and day
        // uppercased; another year adds the year.
        if (todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)){

            if (todayCal.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR)) {
                format = new SimpleDateFormat("EEE MMM d");      // same year , different day
            }
            else {      // same days
                return null;
            }
        }
        else {       // different years
            format = new SimpleDateFormat("EEE MMM d, yyyy");
        }

        format.setTimeZone(timeZone);
        String formatted = format.format(dateCal.getTime());
	    return formatted.toUpperCase();
    }

    public static String formatTime(long snapshotDate, String timezone, Context context) {

        // A null context returns an empty string rather than null.
        if (context == null)
            return "";

        Calendar dateCal = Calendar.getInstance();
        Date date = new Date(snapshotDate*1000);
        dateCal.setTime(date);
        TimeZone timeZone = null;
        if (timezone!=null)
            timeZone = TimeZone.getTimeZone(timezone);
        else
            timeZone = TimeZone.getDefault();
        dateCal.setTimeZone(timeZone);

        // getTimeFormat follows the device's 12 or 24 hour setting.
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        df.setTimeZone(timeZone);
        String timeFormatted = df.format(dateCal.getTime());

        return timeFormatted;
    }

    public static String formatDateTime(long snapshotDate, String timezone, Context context) {

        if (context == null)
            return "";

        Calendar dateCal = Calendar.getInstance();
        Date date = new Date(snapshotDate*1000);
        dateCal.setTime(date);
        TimeZone timeZone = null;
        if (timezone!=null)
            timeZone = TimeZone.getTimeZone(timezone);
        else
            timeZone = TimeZone.getDefault();
        dateCal.setTimeZone(timeZone);

        // Fixed 24-hour pattern in the default locale, uppercased at the end.
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");
        format.setTimeZone(timeZone);
        String timeFormatted = format.format(dateCal.getTime());

        return timeFormatted.toUpperCase();
    }

	public static String formatRelativeDay(long snapshotDate, String timezone, Context context) {

		if (context == null)
			return "";

		// This resource label is what comes back, uppercased, when the snapshot falls on the
		// current day.
		String timeText = context.getResources().getString(R.string.eT);

		Calendar todayCal = Calendar.getInstance();
		Calendar dateCal = Calendar.getInstance();
		Date date = new Date(snapshotDate*1000);
		dateCal.setTime(date);

		TimeZone timeZone = null;
		if (timezone!=null)
			timeZone = TimeZone.getTimeZone(timezone);
		else
			timeZone = TimeZone.getDefault();
		dateCal.setTimeZone(timeZone);

		SimpleDateFormat format = null;

		if (todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)){

			// Yesterday is detected only within the same calendar year: a snapshot on the last day
			// of the previous year, viewed on the first day of a new year, takes the
			// different-year branch and is shown with month, day and year.
			if (dateCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR) - 1)
				return context.getResources().getString(R.string.Yh).toUpperCase();
			else if (todayCal.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR)) {
				format = new SimpleDateFormat("MMM d");      // same year , different day
			}
			else {      // same days
				return timeText.toUpperCase();
			}
		}
		else {       // different years
			format = new SimpleDateFormat("MMM d, yyyy");
		}

		format.setTimeZone(timeZone);
		timeText = format.format(dateCal.getTime());
		return timeText.toUpperCase();
	}

	public static Point scaledDelta(Point p1, Point p2, float ratio) {
		// Rounded difference scaled by ratio: p1 (10, 10), p2 (20, 30) and ratio 0.5 give (5, 10).
		int x = Math.round((p2.x - p1.x) * ratio);
		int y = Math.round((p2.y - p1.y) * ratio);
		return new Point(x, y);
	}

	/**
	 * Method returns the height of screen which hosts the specified activity,
	 * adjusted by a fixed value which is different based on the result of
	 * {@link DisplayMetrics#densityDpi}
	 * @return
	 */
	public static int getAdjustedScreenHeight(Activity activity) {
		// A null activity gives 0.
		if(activity == null){
			return 0;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenHeight = metrics.heightPixels;
		JBLog.debug(logTag, "metrics device height = " + screenHeight);

		JBLog.debug(logTag, "metrics density = " + metrics.densityDpi);
		// A fixed pixel amount is subtracted per density bucket, 24 for low up to 48 for
		// extra-high and above; unlisted densities also lose 48. Example: a 1280-pixel-high xhdpi
		// screen gives 1232.
		switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				JBLog.debug(logTag, "low");
				screenHeight -= 24;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				JBLog.debug(logTag, "medium/default");
				screenHeight -= 32;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				JBLog.debug(logTag, "high");
				screenHeight -= 38;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
			case DisplayMetrics.DENSITY_XXXHIGH:
			case DisplayMetrics.DENSITY_560:
				JBLog.debug(logTag, "xhigh,xxhigh,xxxhigh,560");
				screenHeight -= 48;
				break;
			default:
				JBLog.debug(logTag, "Unknown density");
				screenHeight -= 48;
				break;
		}

		return screenHeight;

	}

	/**
	 * Save first foreground of day in preferences
     */
	public static void setFirstForegroundOfDayTimeStamp() {

		final TimeZone tz = TimeZone.getDefault();
		final Calendar cal = Calendar.getInstance(tz);

		// Epoch seconds; the zone given to Calendar doesn't change getTimeInMillis.
		final long epoch = cal.getTimeInMillis()/1000;
		JBLog.debug(logTag, "setFirstForegroundOfDayTimeStamp =" + epoch);

		// Overwritten on each call; nothing here checks whether a value was already stored today.
		PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()).edit().putLong("FIRST_FG_TIME", epoch).commit();
	}

	public static long getFirstForegroundOfDayTimeStamp() {
		long firstFGTime = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()).getLong("FIRST_FG_TIME", 0);
		JBLog.debug(logTag, "getFirstForegroundOfDayTimeStamp =" + firstFGTime);
		return firstFGTime;
	}

	/*
	 * Returns true if the app was first opened after 3AM today and the first time
	 * animation has not been completed since then.
	 */
	public static boolean shouldDoFirstTimeAnimation() {

		// 3AM of the day in seconds
		final long threeAM = getStartOfToday()/1000 + 3 * 3600 + 1;
		// threeAM is local midnight in seconds plus 10800 plus 1. True only when the stored first
		// foreground is at or after that moment and the animation completion time is before it.
		// Example: foreground today at 08:00 with completion yesterday gives true; once
		// setFirstTimeAnimationCompletedTime runs today, the second test makes it false.
		if ((getFirstForegroundOfDayTimeStamp() < threeAM) || (getFirstTimeAnimationCompletedTime() >= threeAM)) {
			JBLog.debug(logTag, "already done first time animation or time is prior to 3AM");
			return false;
		}

		JBLog.debug(logTag, "shouldDoFirstTimeAnimation:FirsTimeAnimationCompletedTime" + getFirstTimeAnimationCompletedTime());
		JBLog.debug(logTag, "shouldDoFirstTimeAnimation:3AM time" + threeAM);
		return true;
	}

	public static void clearFirstTimeAnimationCompletedTime() {
		JBLog.debug(logTag, "clearFirsTimeAnimationCompletedTime");
		// Storing 0 puts the completion time before any 3 AM, so the animation check can pass
		// again once a foreground time after 3 AM is stored.
		PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance())
				.edit().putLong("FIRST_ANIM_TIME", 0).commit();
	}

	public static void setFirstTimeAnimationCompletedTime() {
		final TimeZone tz = TimeZone.getDefault();
		final Calendar cal = Calendar.getInstance(tz);

		final long epoch = cal.getTimeInMillis()/1000;
		JBLog.debug(logTag, "setFirsTimeAnimationCompletedTime =" + epoch);

		PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance())
				.edit().putLong("FIRST_ANIM_TIME", epoch).commit();
	}

	public static long getFirstTimeAnimationCompletedTime() {
		long firsTimeAnimCompletedTime = PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance())
				.getLong("FIRST_ANIM_TIME", 0);
		JBLog.debug(logTag, "getFirsTimeAnimationCompletedTime =" + firsTimeAnimCompletedTime);
		return firsTimeAnimCompletedTime;
	}

	public static String getDensityName(Context ctx) {

		// Use the density buckets directly to access resources
		final float density = ctx.getResources().getDimension(R.dimen.eY)/
				ctx.getResources().getDisplayMetrics().density;

		JBLog.debug(logTag, "Screen Density = " + density);
		String res;
		// density is a resource dimension in pixels divided by the display density factor,
		// truncated to int, and matched against the bucket dpi values 240, 320, 480 and 640; any
		// other value, such as 160 or 213, is reported as xhdpi.
		switch (((int) density)) {

			case DisplayMetrics.DENSITY_HIGH:         // hdpi
				res = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:          // xhdpi
				res = "xhdpi";
				break;

			case DisplayMetrics.DENSITY_XXHIGH:      // xxhdpi
				res = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:      // xxxhdpi
				res = "xxxhdpi";
				break;
			default:
				res = "xhdpi";
				break;
		}

		return res;
	}

	public static boolean isOldEnough(final int year, final int month, final int day) {

		// Get the current date
		final Calendar cal = Calendar.getInstance();
		final int currYear = cal.get(Calendar.YEAR);
		final int currDay   = cal.get(Calendar.DAY_OF_MONTH);
		final int currMonth = cal.get(Calendar.MONTH);

		// Since age of year would be integer value, check the birthday within the threshold year
		final int age = currYear - year;
		// month is compared with Calendar.MONTH, so it must be zero-based (0 for January). Age
		// counts calendar years only; at exactly 13 the birthday must fall on or before today's
		// month and day. Example: born 13 years ago today gives true, born 13 years ago tomorrow
		// gives false.
		return (age > ageThreshold ||
				(age == ageThreshold &&              // 13 years old
						(month < currMonth ||
								(month == currMonth && day <= currDay))));
	}

	/**
	 * Method gives screen density bucket
	 *
	 * @param activity
     * @return
     */
	public static int getDensityValue(Activity activity) {

		// Use the density buckets directly to access resources
		final float density = activity.getResources().getDimension(R.dimen.eY)/
				activity.getResources().getDisplayMetrics().density;

		JBLog.debug(logTag, "Screen Density value = " + density);
		// Same computation as getDensityName, returning the truncated number instead of a bucket
		// name.
		return (int) density;
	}

    /**
     * Checks location services for the current band.
     *
     * @return true if the location services dialog was shown, false otherwise
     */
    public static boolean checkLocationServices(Context c) {
        JBand band = BandManager.getInstance().getCurrentBand();
        // No current band means no dialog and false.
        return band==null?false:checkLocationServices(c, band.getBandType());
    }

	/**
	 * Basically needing a location provider is a function of BandType so it makes sense
	 * to do it in a general way rather than on a caller.
	 *
	 * For band types that need it, on API 23 and above, this function shows an alert
	 * dialog explaining that a location service provider is needed when the location
	 * mode is off or unknown.
	 *
	 * Note: We are not explicitly listening on location update here so we don't need
	 * fine location permissions.
	 *
	 * @return true if the dialog was shown, false otherwise
	 */
	public static boolean checkLocationServices(final Context c, BandManager.BandType bandType) {

		if (c == null || bandType == null) {
			return false;
		}

		// The listed band types return false before any settings lookup; every other type goes on
		// to the location mode check.
		switch (bandType) {
			case Default:
			case Armstrong:
			case Gecko:
			case Pre_gecko_bm:
			case Challenges_phone:
			case IOS_coprocessor:
			case Android_coprocessor:
            case Android_wear:
			case AppleHealthKit:
				return false;
		}

		// Below API 23 no dialog is shown.
		if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			try {
				final int locationMode = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.LOCATION_MODE);
				// The three enabled modes return false; LOCATION_MODE_OFF and any unrecognised
				// value leave the switch and reach the dialog below.
				switch (locationMode) {
					case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
						JBLog.info(logTag, "Location Mode: LOCATION_MODE_HIGH_ACCURACY");
						return false;
					case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
						JBLog.info(logTag, "Location Mode: LOCATION_MODE_SENSORS_ONLY");
						return false;
					case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
						JBLog.info(logTag, "Location Mode: LOCATION_MODE_BATTERY_SAVING");
						return false;
					case Settings.Secure.LOCATION_MODE_OFF:
						JBLog.info(logTag, "Location Mode: LOCATION_MODE_OFF");
						// fall through
					default:
						JBLog.info(logTag, "Location Mode: UNKNOWN");
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}

		} else {
			return false;
		}

		// Back and outside taps can't dismiss the dialog; OK opens the system location source
		// settings, and the negative button only closes it.
		final AlertDialog.Builder alert = new MaterialAlertDialogBuilder(c);
		alert.setTitle(R.string.Ho)
				.setMessage(R.string.Hn)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						c.startActivity(callGPSSettingIntent);
					}
				})
				.setNegativeButton(R.string.sg, null)
				.setCancelable(false);
		alert.show();
		return true;
	}

	/**
	 * Method slide up the view.
	 *
     * @param v
     * @param duration
     * @param context
     */
	public static void slideUp(final View v, final int duration, final Context context) {

		// Runs only for a non-null view that isn't already GONE; the view becomes GONE when the
		// animation ends, so it keeps its layout space until then.
		if (v != null && v.getVisibility() != View.GONE) {
			Animation a = AnimationUtils.loadPrimaryAnimation(context);

			a.setDuration(duration);
			a.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					v.setVisibility(View.GONE);
				}
			});
			v.startAnimation(a);
		}
	}

	/**
	 * Method slide down the view.
	 *
	 * @param v
	 * @param duration
	 * @param context
     */
	public static void slideDown(final View v, final int duration, final Context context) {

		// Runs only when the view is GONE; making it INVISIBLE first gives it layout space while
		// the animation runs, and VISIBLE is set when it ends.
		if (v != null && v.getVisibility() != View.VISIBLE && v.getVisibility() != View.INVISIBLE) {

			v.setVisibility(View.INVISIBLE);
			Animation a = AnimationUtils.loadSecondaryAnimation(context);

			a.setDuration(duration);
			a.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					super.onAnimationEnd(animation);
					v.setVisibility(View.VISIBLE);
				}
			});
			v.startAnimation(a);
		}
	}

	/**
	 * Method returns the corresponding flip image resource id.
	 *
     * @param resourceId
     * @return resource id
     */
	public static Integer getFlippedDrawable(int resourceId) {

		// Filled on the first call; an id with no entry returns null, so callers must handle a
		// null Integer. A pair put more than once keeps the same mapping.
		if (drawableFlipMap == null) {

			drawableFlipMap = new HashMap<>();

			drawableFlipMap.put(R.drawable.qp, R.drawable.qq);
			drawableFlipMap.put(R.drawable.zs, R.drawable.zt);

			drawableFlipMap.put(R.drawable.qp, R.drawable.qq);
			drawableFlipMap.put(R.drawable.yb, R.drawable.yc);

			drawableFlipMap.put(R.drawable.xR, R.drawable.xS);
			drawableFlipMap.put(R.drawable.xU, R.drawable.xV);
			drawableFlipMap.put(R.drawable.xZ, R.drawable.ya);
			drawableFlipMap.put(R.drawable.xt, R.drawable.xu);
			drawableFlipMap.put(R.drawable.xx, R.drawable.xy);
			drawableFlipMap.put(R.drawable.xv, R.drawable.xw);
			drawableFlipMap.put(R.drawable.xP, R.drawable.xQ);
			drawableFlipMap.put(R.drawable.xW, R.drawable.xX);

			drawableFlipMap.put(R.drawable.Dy, R.drawable.Dz);
			drawableFlipMap.put(R.drawable.Dm, R.drawable.Dn);
			drawableFlipMap.put(R.drawable.Dq, R.drawable.Dr);
			drawableFlipMap.put(R.drawable.Dw, R.drawable.Dx);
			drawableFlipMap.put(R.drawable.Dc, R.drawable.Dd);
			drawableFlipMap.put(R.drawable.Dh, R.drawable.Di);
			drawableFlipMap.put(R.drawable.De, R.drawable.Df);
			drawableFlipMap.put(R.drawable.Dk, R.drawable.Dl);
			drawableFlipMap.put(R.drawable.Du, R.drawable.Dv);

			drawableFlipMap.put(R.drawable.nL, R.drawable.nM);
			drawableFlipMap.put(R.drawable.qr, R.drawable.qs);
			drawableFlipMap.put(R.drawable.qt, R.drawable.qu);
			drawableFlipMap.put(R.drawable.qv, R.drawable.qw);
			drawableFlipMap.put(R.drawable.ql, R.drawable.qm);
			drawableFlipMap.put(R.drawable.jC, R.drawable.jD);

			drawableFlipMap.put(R.drawable.qn, R.drawable.qo);
			drawableFlipMap.put(R.drawable.qp, R.drawable.qq);

			drawableFlipMap.put(R.drawable.xN, R.drawable.xO);
			drawableFlipMap.put(R.drawable.xH, R.drawable.xI);
			drawableFlipMap.put(R.drawable.xJ, R.drawable.xK);
			drawableFlipMap.put(R.drawable.xL, R.drawable.xM);
			drawableFlipMap.put(R.drawable.xB, R.drawable.xC);
			drawableFlipMap.put(R.drawable.xz, R.drawable.xA);
			drawableFlipMap.put(R.drawable.xF, R.drawable.xG);

			drawableFlipMap.put(R.drawable.Cl, R.drawable.Cm);
			drawableFlipMap.put(R.drawable.Cf, R.drawable.Cg);
			drawableFlipMap.put(R.drawable.Ch, R.drawable.Ci);
			drawableFlipMap.put(R.drawable.Cj, R.drawable.Ck);
			drawableFlipMap.put(R.drawable.BZ, R.drawable.Ca);
			drawableFlipMap.put(R.drawable.BX, R.drawable.BY);
			drawableFlipMap.put(R.drawable.Cd, R.drawable.Ce);

			drawableFlipMap.put(R.drawable.ee, R.drawable.ef);
			drawableFlipMap.put(R.drawable.dY, R.drawable.dZ);
			drawableFlipMap.put(R.drawable.ea, R.drawable.eb);
			drawableFlipMap.put(R.drawable.ec, R.drawable.ed);
			drawableFlipMap.put(R.drawable.dV, R.drawable.dW);
			drawableFlipMap.put(R.drawable.dT, R.drawable.dU);

			drawableFlipMap.put(R.drawable.zq, R.drawable.zr);
		}

		return drawableFlipMap.get(resourceId);
	}

	/**
	 * Returns the view's y position on screen, or 0 for a null view.
	 */
	public static int getYOnScreen(final View view) {

		final int yOnScreen;
		if (view != null) {
			final int[] loc = new int[2];
			view.getLocationOnScreen(loc);
			yOnScreen = loc[1];
		} else {
			yOnScreen = 0;
		}

		return yOnScreen;
	}

	public static int getDaysBetween(final long startTime, final long endTime) {

		int days = 0;

		try {
			//  User time zone
			final TimeZone tz = TimeZone.getDefault();

			// Apply the zone offset in effect at each instant
			final int offset = tz.getOffset(1000 * startTime);
			// startTime and endTime are epoch seconds. Each instant is shifted by the zone offset
			// in effect at that instant, daylight saving included, and read as a UTC date, which
			// gives the local calendar date; Days then counts whole dates. Example: 23:00 on one
			// day to 01:00 the next gives 1, and a reversed pair gives a negative count.
			final int endOffset = tz.getOffset(1000 * endTime);
			days = Days.daysBetween(new DateTime(((1000 * startTime) + offset), DateTimeZone.UTC).toLocalDate(),
					new DateTime(((1000 * endTime) + endOffset), DateTimeZone.UTC).toLocalDate()).getDays();
		} catch (Exception e) {
			// Any exception leaves days at 0.
			e.printStackTrace();
		}

		return days;
	}

	/**
	 * Returns true if input score has logged meals or drinks, false otherwise.
	 *
	 * @param score score to check if meals or drinks are logged
	 * @return true if input score has logged meals or drinks, false otherwise.
	 *
	 */
	public static boolean hasMealsOrDrinks(Score score) {
		boolean hasMealsOrDrinks = false;

		if (score != null) {
			// score.meals must be non-null; the result is true when at least one food or drink is
			// logged or the food score is positive.
			int logged_meals = score.meals.num_foods;
			int logged_drinks = score.meals.num_drinks;
			double food_score = score.meals.food_score;
			if (logged_meals+logged_drinks>0||food_score>0)
				hasMealsOrDrinks = true;
		}
		return hasMealsOrDrinks;
	}

	/**
	 * Copies the MTP (mute this period) seen flag of the given user to the stored current user.
	 *
     * @param user
     */
	public static void commitMtpSeenFlag(User user) {
		// 0x400: MTP seen flag in sync_state
		if(user != null && ((user.sync_state & 0x400)) != 0) {

			//save the user !
			SQLiteDatabase db = ArmstrongProvider.getDatabase();
			// Bit 0x400 of the given user's sync_state decides whether anything happens; the read,
			// update and in-memory swap then run in one transaction, marked successful only when
			// the update succeeds, otherwise endTransaction rolls it back and User.getCurrent() is
			// left as it was.
			db.beginTransaction();
			try {
				User currUser = User.builder.query(db, User.getCurrent().xid);
				if (currUser != null) {

					// The OR keeps the row's other sync_state bits intact.
					currUser.sync_state = currUser.sync_state | 0x400;
					boolean success = User.builder.updateWhereEquals(db, currUser, "xid");
					if (success) {
						// The in-memory current user is replaced by the updated row only after the
						// database update succeeds.
						User.setCurrent(currUser);
						db.setTransactionSuccessful();
						JBLog.debug("reminder", " reminder commitTempUser successful");
					}
				}
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Class used for showing log in async manner.
     */
	public static class AsyncLog {

		/**
		 * Log lines are posted to this background thread so the calling thread doesn't wait on
		 * logging.
		 */
		private HandlerThread thread = new HandlerThread("AsyncLog");
		/**
		 * Start times in nanoseconds; nested start calls push and each end pops the newest, so
		 * timings pair up like parentheses.
		 */
		private Stack<Long> startTimes = new Stack<Long>();

		private static AsyncLog instance = null;
		private Handler handler;

		public static AsyncLog getInstance() {
			// Created lazily on the first call, which also starts the handler thread.
			if (instance == null) instance = new AsyncLog();
			return instance;
		}

		private AsyncLog() {
			thread.start();
			// getLooper waits until the started thread has its looper ready, so the handler is
			// bound to that thread.
			handler = new Handler(thread.getLooper());
		}

		public void start() {
			startTimes.push(System.nanoTime());
		}

		public void end(final String str) {
			// Calling end without a matching start throws EmptyStackException from pop;
			// nanoseconds are divided by 1000 to give microseconds.
			long st = (System.nanoTime() - startTimes.pop())/1000; // micro seconds
			final long dur = st;
			// Depth is read after the pop: for start, start, end, end the inner end is indented by
			// one tab and the outer by none.
			final int depth = startTimes.size();

			handler.post(new Runnable() {
				@Override
				public void run() {
					String indent = new String();
					for (int i=0; i<depth; i++)
						indent = indent + "\t";
					// Logged at error level under the AsyncLog tag.
					JBLog.error("AsyncLog", indent + str + " > " + Long.toString(dur) + " micro sec");
				}
			});
		}
	}

	public enum WeightGoalType {
		LOSE_WEIGHT,
		MAINTAIN_WEIGHT,
		GAIN_WEIGHT,
		NEVERMIND,
		DISABLE_GOAL;

		public static WeightGoalType fromValue(int value) {
			// 0 to 3 map to the first four values; any other int, such as -1 or 4, gives
			// DISABLE_GOAL.
			switch (value) {
				case 0:
					return LOSE_WEIGHT;
				case 1:
					return MAINTAIN_WEIGHT;
				case 2:
					return GAIN_WEIGHT;
				case 3:
					return NEVERMIND;
				default:
					return DISABLE_GOAL;
			}
		}
	}

}

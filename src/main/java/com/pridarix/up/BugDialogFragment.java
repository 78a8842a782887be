/*
 * Builds a diagnostics email from a debug dialog. onCreateView wires five buttons to onClick and
 * labels the dialog with the installed version and the API root. Two buttons only close the
 * dialog, and one of them also stops DebugService. The other three collect log files (or a fresh
 * logcat dump when there are none) and both database files, zip them with ZipUtils, add a
 * screenshot as a separate attachment, and start an ACTION_SEND_MULTIPLE intent whose recipient
 * and subject depend on the button. Only the bug-report button adds a body, built by
 * buildDeviceInfo from locale, build, battery, version, band and user data.
 */
package com.pridarix.up;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.Version;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.Log4j2Configurator;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BugDialogFragment extends UpDialogFragment implements View.OnClickListener {

    private final static String TAG = "BugDialogFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog and its view exist, for
        // STYLE_NO_FRAME to apply.
        setStyle(STYLE_NO_FRAME, R.style.cf);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = WidgetUtil.inflateWithFont(getActivity(), R.layout.aq, null);

        v.findViewById(R.id.Xi).setOnClickListener(this);
        v.findViewById(R.id.ZT).setOnClickListener(this);
        v.findViewById(R.id.Zs).setOnClickListener(this);
        v.findViewById(R.id.Yl).setOnClickListener(this);
        v.findViewById(R.id.dV).setOnClickListener(this);

        TextView versionTv = (TextView) v.findViewById(R.id.nT);
        // If the package lookup fails, the label keeps its layout text and the dialog still opens.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            // For a versionName of "1.0", the label reads "v1.0 : " followed by the API root.
            versionTv.setText("v" + version + " : " + NudgeUrl.getApiRoot());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onClick(View v) {

        // These two buttons return before any log or file work starts. The other three fall
        // through to build a report.
        if (v.getId() == R.id.Yl) {
            getActivity().stopService(new Intent(getActivity().getApplicationContext(), DebugService.class));
            dismiss();
            return;
        } else if (v.getId() == R.id.dV) {
            dismiss();
            return;
        }

        // Both are declared outside the try so the finally block can release them on every path,
        // including exceptions.
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            // -d dumps the current log buffer and exits rather than streaming, so the read loop
            // below ends. threadtime adds timestamps and thread ids. The process is started for
            // every report button, even when its output is not read.
            process = Runtime.getRuntime().exec("logcat -d -v threadtime -");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            File temp = Utils.getLogDirectory();
            String dataPath = "";
            Intent email_intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            email_intent.setType("message/rfc822");

            // When the log directory can't be written, nothing is attached and the email carries
            // only its subject, recipient and body.
            if (temp.canWrite()) {

                ArrayList<File> files = new ArrayList<File>();
                files.addAll(getLogFiles());

                ArrayList<Uri> attachments = new ArrayList<>();

                // The logcat dump is written only when getLogFiles returned nothing. Otherwise the
                // existing log files go into the zip instead.
                if (files.isEmpty()) {

                    File sdCard = Environment.getExternalStorageDirectory();
                    new File(sdCard.getAbsolutePath() + "/UPLogs").mkdirs();
                    // The millisecond timestamp makes each dump file name distinct. The writer
                    // opens in append mode.
                    String logFileName = "UP_" + System.currentTimeMillis() + "_log.uptxt";
                    File logFile = new File(temp, logFileName);

                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                    BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        writer.append(line);
                        writer.newLine();
                    }
                    writer.close();

                    files.add(logFile);
                }

                //Database Path
                String databasePath = ArmstrongProvider.getDatabase().getPath();
                // Both database files join the zip list next to the logs.
                File dbFile = new File(databasePath);
                files.add(dbFile);

                //FullPower Database path
                String globalDatabasePath = getActivity().getDatabasePath(ABDatabase.database().databaseName()).getAbsolutePath();
                File globalDbFile = new File(globalDatabasePath);
                files.add(globalDbFile);

                //Screen Shots
                Uri screenShotUri = takeScreenshot();
                if (screenShotUri != null) {
                    attachments.add(screenShotUri);
                }

                temp = Utils.getLogDirectory();
                if (temp != null) {
                    DateTime now = new DateTime();
                    String filePattern = "yyyy-MM-dd-HHmm";
                    // The pattern has minute resolution, so two reports made within the same
                    // minute produce the same archive name.
                    DateTimeFormatter dtf = DateTimeFormat.forPattern(filePattern);
                    String dateTimestamp = dtf.print(now);

                    dataPath = temp.getAbsolutePath() + "/app_logs-" + dateTimestamp + ".zip";
                    // The archive is attached only when zipFiles reports success. Otherwise only
                    // the screenshot, if any, goes out.
                    if (ZipUtils.zipFiles(files, dataPath)) {
                        Uri csv = Uri.fromFile(new File(dataPath));
                        attachments.add(csv);
                    }
                }
                email_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }

            String subjectLine = "";

            String enterYourFeedback = getActivity().getString(R.string.jK);

            // Each report button chooses its own subject string and recipient. The string
            // resources are formatted with the product tag and the version.
            switch (v.getId()) {
                case R.id.Xi:
                    subjectLine = getString(R.string.jL, "UPCLASSIC", version);
                    String deviceInfo = buildDeviceInfo(enterYourFeedback);
                    email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
                    email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"android-bugs@vendor.example"});
                    email_intent.putExtra(android.content.Intent.EXTRA_TEXT, deviceInfo);
                    startActivity(email_intent);
                    break;
                case R.id.ZT:
                    subjectLine = getString(R.string.pc, "UPCLASSIC", version);
                    email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"translation-feedback@vendor.example"});
                    email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
                    startActivity(email_intent);
                    break;
                case R.id.Zs:
                    subjectLine = getString(R.string.dG, "UPCLASSIC", version);
                    email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});
                    email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
                    startActivity(email_intent);
                    break;
            }

            // Reached only when no exception occurs. Any failure skips it, so the dialog stays
            // open and no email app is launched.
            dismiss();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader and destroying the logcat process here releases them whether the
            // report succeeded or threw.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

    }

    /**
     * Returns every entry in the logging directory as a separate file. It returns an empty list
     * when that directory is null, which makes onClick fall back to a logcat dump.
     */
    private List<File> getLogFiles() {
        JBLog.debug(TAG, "getLog4JlogFiles");

        List<File> files = new ArrayList<File>();

        File rootFtpDir = Log4j2Configurator.getLogDirectory(ArmstrongApplication.getInstance());
        if (rootFtpDir == null) {
            return files;
        }
        for (File logFile : rootFtpDir.listFiles()) {
            JBLog.debug(TAG, "Log files %s", logFile.getName());
            files.add(logFile);
        }
        return files;
    }

    /**
     * Appends labelled lines to the feedback prompt, and each line ends with "\n\r". The band
     * firmware line appears only while a band is current. The user section appears only when a
     * current user with a non-null xid exists.
     */
    private String buildDeviceInfo(String message) {

        String deviceInfo = message;

        deviceInfo = deviceInfo + "\n\r";
        deviceInfo += "=============== Device info =======================\n\r";
        deviceInfo += "Language : " + Locale.getDefault().getLanguage() + "\n\r";
        deviceInfo += "Device Model : " + Build.MODEL + "\n\r";
        deviceInfo += "Device Brand : " + Build.BRAND + "\n\r";
        deviceInfo += "OS Version : " + Build.VERSION.SDK_INT + " ( " + Build.VERSION.RELEASE + " ) \n\r";

        deviceInfo += "Battery Level : " + getBatteryLevel() + "\n\r";

        deviceInfo += "App version : " + getAppVersionName() + "\n\r";
        deviceInfo += "FP Library version : " + Version.getVersionString() + "\n\r";

        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            deviceInfo += "Band Firmware version : " + band.getVersion() + "\n\r";
        }

        deviceInfo += "Api home : " + NudgeUrl.getApiRoot() + "\n\r";

        User current = User.getCurrent();
        if (current != null && current.xid != null) {
            deviceInfo += "=============== User info =======================\n\r";
            deviceInfo += "User Name : " + current.name + "\n\r";
            deviceInfo += "User XID : " + current.xid + "\n\r";
        }

        return deviceInfo;
    }

    /**
     * Falls back to "unknown" instead of throwing, so the device-info text is always complete.
     */
    private String getAppVersionName() {
        String version;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "unknown";
        }
        return version;
    }


    private float getBatteryLevel() {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without registering anything.
        Intent batteryIntent = ArmstrongApplication.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // When either extra is missing, it reports 50.0.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // With level 45 and scale 100 the result is 45.0. With level 3 and scale 4 it is 75.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * Captures the window's decor view through its drawing cache and writes it as a PNG under
     * Pictures/UPScreenShots with a millisecond-stamped name. It returns a file Uri, or null when
     * storage is not mounted, there is no bitmap, the folder can't be written or the write fails.
     */
    public Uri takeScreenshot() {

        Uri imageUri = null;

        View v = getActivity().getWindow().getDecorView();
        // The drawing cache must be enabled before getDrawingCache for a bitmap of the current
        // window to be produced.
        v.setDrawingCacheEnabled(true);
        Bitmap screenShot = v.getDrawingCache();

        //check if SD card is mounted
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (!mExternalStorageAvailable || screenShot == null) {
            return imageUri;
        }

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File screenshotFolder = new File(folder.getAbsolutePath() + "/UPScreenShots");
        screenshotFolder.mkdirs();
        String screenSHotName = "screenshot_" + System.currentTimeMillis() + "_.png";
        File f = new File(screenshotFolder, screenSHotName);

        if (!f.exists() && screenshotFolder.canWrite()) {
            try {
                FileOutputStream fOut = new FileOutputStream(f, true);
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                screenShot.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();
                imageUri = Uri.fromFile(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return imageUri;
    }

}

/*
 * Runs a camera barcode scanner inside a fragment and turns each scanned code into a food item.
 * The camera opens once the preview surface exists, which is tracked by the SurfaceHolder
 * callbacks and onResume. CaptureScanActivityHandler is then created and decoded results come back
 * through handleDecode. Each code is first matched against the static scannedItems list and,
 * depending on moveToTarget, one of the listener's lists. An unknown code stops the camera and
 * enqueues a BarcodeRequest, whose FetchBarcodeTaskResult restarts scanning, forwards the item to
 * the listener, stores it locally and refreshes the status view.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.api.BarcodeRequest;
import com.pridarix.up.datamodel.BarcodeFoodItems;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.WidgetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * The fragment is its own SurfaceHolder.Callback so the camera driver is opened only after the
 * preview surface exists. The host activity must implement FoodItemListener, which onAttach
 * enforces.
 */
final public class CaptureScanFragment extends UpFragment implements
        SurfaceHolder.Callback {

    private static final String TAG = CaptureScanFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before the R.id.HN message is posted to captureHandler after a decode,
     * so a 2000 ms pause separates the result from the next round.
     */
    private static final long resultDelayMillis = 2000L;

    /**
     * MediaPlayer volume applied to both left and right channels, on its 0.0 to 1.0 scale.
     */
    private static final float beepVolume = 0.1f;
    /**
     * Vibration length in milliseconds passed to Vibrator.vibrate after each decode.
     */
    private static final long vibrateMillis = 200L;
    /**
     * Static, so the list is shared by every instance in the process and outlives a single view.
     * It holds the items added this session and is used both for the duplicate check and for the
     * count shown in the status view. It is emptied in onDestroy, by the cancel menu item and by
     * discardScannedItems.
     */
    private static ArrayList<FoodScanData> scannedItems = new ArrayList<FoodScanData> ();
    private enum Source {
        NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
    }
    /**
     * Inflated once and reused by later onCreateView calls, so the view tree and its state survive
     * a return from the back stack. It is released in onDestroy.
     */
    View rootView;
    /**
     * Non-null only while the camera driver is open. initCamera creates it, and stopScan and
     * onPause quit it synchronously and null it.
     */
    private CaptureScanActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed. It decides whether onResume and startScan
     * can open the camera at once or must wait for the callback.
     */
    private boolean hasSurface;
    private Source source;
    /**
     * Set by handleDecode and cleared by resetStatusView. handleKey treats a non-null value as a
     * result still on screen.
     */
    private com.google.zxing.Result lastResult;
    private boolean playBeep;
    private boolean shouldVibrate;
    private MediaPlayer beepPlayer;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityScanTimer inactivityTimer;
    private View statusView;
    private Activity activity;
    private ProgressDialog progressDialog;
    private FoodItemListener listener;
    private Menu optionsMenu;
    /**
     * Taken from the "MOVE_TO" argument and 0 when there are no arguments. The values 3 and 4
     * choose which listener list is searched for duplicates and which listener method receives new
     * items.
     */
    private int moveToTarget;
    private BarcodeRequest barcodeRequest;
    /**
     * One callback instance, reused for every BarcodeRequest this fragment enqueues.
     */
    private FetchBarcodeTaskResult fetchResult;
    /**
     * Barcode most recently handled. It is kept in a field so the not-found dialog can include it
     * in its message.
     */
    String upc;

    ViewfinderView getViewfinderView() {
        return this.viewfinderView;
    }

    public Handler getCaptureHandler() {
        return captureHandler;
    }

    /**
     * Checks the contract at attach time and rethrows with a message naming the activity. Every
     * later listener call relies on this cast having succeeded.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FoodItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FoodItemListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");
        // Setup runs only on the first call. After a back-stack return the cached rootView is
        // returned as it was, so the camera fields are not reset then.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.an, container, false);
            /** camera handling**/
            viewfinderView = (ViewfinderView) rootView.findViewById(R.id.acK);
            // Start with no decode handler, no result and no surface. The first surfaceCreated or
            // a later onResume opens the camera.
            captureHandler = null;
            lastResult = null;
            hasSurface = false;

            inactivityTimer = new InactivityScanTimer(getActivity());
            statusView = rootView.findViewById(R.id.HR);

            fetchResult = new FetchBarcodeTaskResult();
            activity = getActivity();


            // Receives keys only while rootView has focus, which onResume requests. A back
            // ACTION_DOWN goes to goBack. ret starts true, so every non-DOWN event is consumed as
            // well, and only non-back DOWN events return false.
            rootView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            JBLog.debug(TAG, "KEYCODE_BACK");
                            goBack();
                        } else {
                            ret = false;
                        }
                    }
                    return ret;
                }

            });
        }
        // onDestroyView destroys and nulls the timer while rootView is kept, so a recreated view
        // needs a new timer here.
        if (inactivityTimer == null) {
            inactivityTimer = new InactivityScanTimer(getActivity());
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getUpActivity().setActionBarTitle(getString(R.string.VG));
        // Keeps the display on while scanning. onPause clears the flag and onResume adds it again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Camera initialization.
        CameraManager.init(getActivity());

        // Get move to data
        Bundle data = getArguments();
        // getInt returns 0 when "MOVE_TO" is absent, which matches neither 3 nor 4, so duplicates
        // are then checked only against scannedItems.
        if (data != null) {
            moveToTarget = data.getInt("MOVE_TO");
        }

    }

    @Override
    public void onStart() {
        JBLog.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        JBLog.debug(TAG, "onResume");
        // Added again on every resume because onPause clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Shows the viewfinder again and forgets any earlier result before the camera restarts.
        resetStatusView();

        SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.FX);

        if (surfaceView == null) {
            JBLog.debug(TAG, "onResume1");
        }

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }

        // Decode settings go back to null on each resume. initCamera passes them to
        // CaptureScanActivityHandler only when it creates a new one.
        source = Source.NONE;
        decodeFormats = null;
        characterSet = null;

        // Defaults are beep on and vibrate off when the preferences were never set.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        playBeep = prefs.getBoolean("preferences_play_beep", true);
        if (playBeep) {
            // See if sound settings overrides this
            AudioManager audioService = (AudioManager) getActivity()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Any ringer mode other than normal, such as silent or vibrate, turns the beep off for
            // this resume even when the preference is on.
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }
        }
        shouldVibrate = prefs.getBoolean("preferences_vibrate", false);
        // Creates the MediaPlayer only if a beep is wanted and none exists yet, so one player is
        // reused across resumes.
        initBeep();

        // scannedItems survives while the view comes and goes, so the count and last item name are
        // shown again on return.
        updateScannedView(getView());

        // Focus is needed for the OnKeyListener set in onCreateView to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        listener.setCurrentFragment(this);

    }

    /**
     * Restarts the camera the same way onResume does, but without rereading preferences or
     * resetting decode settings. The barcode result handler calls it after each lookup.
     */
    private void startScan() {
        resetStatusView();

        SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.FX);
        if (surfaceView == null) {
            JBLog.debug(TAG, "startScan1");
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }

    }

    /**
     * Teardown used before a network lookup. The decode handler is quit and nulled before the
     * driver closes, and a null captureHandler later lets initCamera build a fresh one.
     */
    private void stopScan() {
        JBLog.debug(TAG, "stopScan()");
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    /**
     * Releases the camera on every pause but leaves hasSurface alone. If the surface survives,
     * onResume reopens the camera directly, and otherwise surfaceCreated does.
     */
    @Override
    public void onPause() {
        super.onPause();
        JBLog.debug(TAG, "onPause()");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    /**
     * The timer is destroyed and nulled here, and any pending lookup is cancelled and dropped when
     * the view goes away.
     */
    @Override
    public void onDestroyView() {
        inactivityTimer.destroy();
        inactivityTimer = null;
        super.onDestroyView();
        if (barcodeRequest != null) {
            barcodeRequest.cancel();
            barcodeRequest = null;
        }
        JBLog.debug(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        // Clears the static session list so the next scanner starts empty, releases the
        // MediaPlayer and dismisses any open progress dialog, then drops the references held by
        // the fragment.
        super.onDestroy();
        JBLog.debug(TAG, "onDestroy");

        scannedItems.clear();

        WidgetUtil.recycleView(rootView);
        rootView = null;
        this.captureHandler = null;
        this.viewfinderView = null;
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        this.beepPlayer = null;
        this.lastResult = null;
        this.source = null;
        if (decodeFormats != null) {
            decodeFormats.clear();
            decodeFormats = null;
        }
        this.inactivityTimer = null;
        this.statusView = null;
        this.barcodeRequest = null;
        this.fetchResult = null;
        this.activity = null;
        this.listener = null;
        this.optionsMenu = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns true when the key is consumed here. Back with a NATIVE_APP_INTENT source sets a
     * cancelled result. Back with a NONE or ZXING_LINK source and a result on screen resets the
     * view and sends R.id.HN at once instead of after the 2000 ms delay. Focus and camera keys are
     * swallowed. Everything else falls through to the activity.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {

        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (source == Source.NATIVE_APP_INTENT) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                return ret;
            }
            if ((source == Source.NONE || source == Source.ZXING_LINK)
                    && lastResult != null) {
                resetStatusView();
                if (captureHandler != null) {
                    captureHandler
                            .sendEmptyMessage(R.id.HN);
                }
                return ret;
            }
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            //Handle these events so they don't launch the Camera app
            return ret;
        }
        // Keys not handled above are passed to the activity's onKeyDown, and its return value
        // becomes this method's result.
        ret = super.getActivity().onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        JBLog.debug(TAG, "onCreateOptionsMenu,inflater");
        inflater.inflate(R.menu.c, menu);
    }

    /**
     * Keeps the menu so updateScannedView can show the cancel item later. The cancel item is shown
     * once at least one item is in scannedItems and is never hidden by this class.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        JBLog.debug(TAG, "onPreapreOptionsMenu");
        optionsMenu = menu;
        if (scannedItems.size() > 0) {
            if (optionsMenu != null) {
                MenuItem cancelItem = optionsMenu.findItem(
                        R.id.Cd);
                if (cancelItem != null) {
                    cancelItem.setVisible(true);
                }
            }
        }

    }

    /**
     * The back-stack count is read before popping, and popBackStack itself is asynchronous. When
     * this fragment was the only entry (count 1), the host is switched to the library gallery
     * screen with the capture tab marked active.
     */
    protected void goBack(){
        if (scannedItems.size() > 0) {
            JBLog.debug(TAG, "You have scanned food item, cant go back now!!");
        }

        int backStackCount = this.getFragmentManager().getBackStackEntryCount();
        this.getFragmentManager().popBackStack();
        if (backStackCount == 1){
            listener.setActiveTab(EatFragmentActivity.STATE_CAPTURE_SCAN);
            listener.showScreen(EatFragmentActivity.STATE_LIBRARY_GALLERY, null);
        }
    }

    /**
     * The manual entry screen receives "Entry_Exist", which is true when anything was scanned this
     * session.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.jy: {

                JBLog.debug(TAG, "Transit to enter barcode manually!");
                listener.setActiveTab(EatFragmentActivity.STATE_CAPTURE_SCAN);
                Bundle screenData = new Bundle();
                screenData.putBoolean("Entry_Exist", (scannedItems.size()>0));
                listener.showScreen(EatFragmentActivity.STATE_CAPTURE_BARCODE, screenData);
                break;
            }
            // Acts only when the host activity's food list is non-empty, which requires the host
            // to be an EatFragmentActivity. It then pops this fragment, shows the eat collection
            // when moveToTarget asks for it and clears the session list.
            case R.id.Cd: {
                JBLog.debug(TAG, "Cancel item icon pressed!");
                ArrayList<FoodScanData> foodItems = ((EatFragmentActivity)getActivity()).getFoodItems();
                if (foodItems != null && foodItems.size() > 0) {
                    JBLog.debug(TAG, "move to EatCollection fragment");
                    getFragmentManager().popBackStack();
                    if (moveToTarget == EatFragmentActivity.STATE_EAT_COLLECTION) {
                        listener.setActiveTab(EatFragmentActivity.STATE_CAPTURE_SCAN);
                        listener.showScreen(EatFragmentActivity.STATE_EAT_COLLECTION,null);

                    }
                    scannedItems.clear();
                }
                break;
            }
            // default breaks before the home case, so goBack runs only for android.R.id.home.
            default:
                break;
            case android.R.id.home: {
                goBack();
            }
        }
        // Every branch still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The guard stops initCamera from running twice when surfaceCreated fires while a surface is
     * already recorded.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        JBLog.debug(TAG, "surfaceCreated()");
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Only the flag changes here. The camera is released in onPause, which precedes surface loss
     * in a normal lifecycle.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

    }

    /**
     * Entry point for each decoded result. It resets the inactivity timer, records the result,
     * gives beep and vibration feedback, marks the result points on the bitmap when one is
     * supplied, then looks up the code.
     */
    public void handleDecode(com.google.zxing.Result rawResult, Bitmap barcode) {
        JBLog.debug(TAG, "handleDecode");
        inactivityTimer.resetTimer();
        lastResult = rawResult;
        playBeepAndVibrate();
        if (barcode != null) {
            drawResultPoints(barcode, rawResult);
        }
        handleDecodeInternally(rawResult, barcode);
    }

    /**
     * Draws in place on the supplied bitmap. First comes a 3 px border inset by 2 px, so a 100x50
     * bitmap gets Rect(2, 2, 98, 48). Then the result points are drawn in a second color as lines
     * or 10 px dots, depending on how many there are and the barcode format.
     */
    private void drawResultPoints(Bitmap barcode,
            com.google.zxing.Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(
                    R.color.fF));
            paint.setStrokeWidth(3.0f);
            paint.setStyle(Paint.Style.STROKE);
            Rect border = new Rect(2, 2, barcode.getWidth() - 2,
                    barcode.getHeight() - 2);
            canvas.drawRect(border, paint);

            paint.setColor(getResources().getColor(
                    R.color.fH));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawLine(canvas, paint, points[0], points[1]);
            } else if (points.length == 4
                    && rawResult.getBarcodeFormat().equals(BarcodeFormat.UPC_A) || rawResult
                            .getBarcodeFormat().equals(BarcodeFormat.EAN_13)) {
                // Hacky special case -- draw two lines, for the barcode and
                // metadata
                drawLine(canvas, paint, points[0], points[1]);
                drawLine(canvas, paint, points[2], points[3]);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    canvas.drawPoint(point.getX(), point.getY(), paint);
                }
            }
        }
    }

    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a,
            ResultPoint b) {
        canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
    }

    // Put up our own UI for how to handle the decoded contents.
    private void handleDecodeInternally(com.google.zxing.Result rawResult,
            Bitmap barcode) {
        // Posts R.id.HN after resultDelayMillis and extracts the code to look up. A null or empty
        // code is dropped without a lookup.
        JBLog.debug(TAG, "handleDecodeInternally()");
        viewfinderView.setVisibility(View.GONE);

        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.HN,
                    resultDelayMillis);
        }
        resetStatusView();
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(getActivity(),
                rawResult);

        // A product result such as a UPC or EAN code yields its product ID. Any other format, for
        // example a QR code, is looked up by its raw text exactly as read.
        ParsedResult result =  resultHandler.getResult();
        if (result instanceof ProductParsedResult) {
            upc = ((ProductParsedResult) result).getProductID();
        } else {
            upc = rawResult.getText();
        }

        JBLog.debug(TAG, "UPC type = " + resultHandler.getType().toString());
        JBLog.debug(TAG, "UPC format = " + rawResult.getBarcodeFormat().toString());
        JBLog.debug(TAG, "UPC value = " + upc);
        if (upc != null && upc.length() != 0) {
            handleBarcode(upc);
        }

    }

    /**
     * Returns the name of the first item whose barcodeString equals upc exactly, or null.
     * scannedItems is searched first. Then, only when moveToTarget is 3 or 4, the listener's
     * selected or recent scans are searched. Scanning the same code twice in one session therefore
     * matches it in scannedItems the second time, and handleBarcode shows a dialog instead of
     * sending another request.
     */
    private String findFoodNameByBarcode(String upc) {
        String ret = null;
        if (upc != null) {
            Iterator<FoodScanData> iter = scannedItems.iterator();
            while (iter.hasNext()) {
                FoodScanData item = iter.next();
                String barcodeStr = item.barcodeString;
                JBLog.debug(TAG, "barcode STR from local = " + barcodeStr);
                if ((barcodeStr != null) && upc.equals(barcodeStr)) {
                    ret = item.name;
                    return ret;
                }
            }
            if (3 == moveToTarget){

                iter = listener.getSelectedFoodScans().iterator();
                while (iter.hasNext()) {
                    FoodScanData item = iter.next();
                    String barcodeStr = item.barcodeString;
                    JBLog.debug(TAG, "barcode STR from food item = " + barcodeStr);
                    if ((barcodeStr != null) && (upc.equals(barcodeStr))) {
                        ret = item.name;
                        break;
                    }
                }
            } else if (4 == moveToTarget){
                iter = listener.getRecentFoodScans().iterator();
                while (iter.hasNext()) {
                    FoodScanData item = iter.next();
                    String barcodeStr = item.barcodeString;
                    JBLog.debug(TAG, "barcode STR from details array = " + barcodeStr);
                    if ((barcodeStr != null) && (upc.equals(barcodeStr))) {
                        ret = item.name;
                        break;
                    }
                }
            }


        }
        return ret;
    }

    /**
     * Builds the player at most once and loads R.raw.a from a raw resource descriptor. The
     * activity's volume keys are tied to the music stream so they change the beep volume. On
     * IOException the player is released and nulled, and playBeepAndVibrate then skips the sound.
     */
    private void initBeep() {
        if (playBeep && beepPlayer == null) {
            // Play the beep on the music stream.
            getActivity().setVolumeControlStream(
                    AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.a);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(beepVolume, beepVolume);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer.release();
                beepPlayer = null;
            }
        }
    }

    /**
     * Both kinds of feedback follow the flags read in onResume. The beep also needs a player that
     * was prepared without error.
     */
    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (shouldVibrate) {
            Vibrator vibrator = (Vibrator) getActivity()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibrateMillis);
        }
    }

    /**
     * Any IOException or RuntimeException from opening the driver shows the error dialog and
     * returns before a handler is built, so no decoding starts. The handler is created only when
     * none exists, so repeated calls do not stack handlers.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            JBLog.warn(TAG, "", ioe);
            showCameraErrorDialog();
            return;
        } catch (RuntimeException e) {
            JBLog.warn(TAG, "Unexpected error initializating camera", e);
            showCameraErrorDialog();
            return;
        }

        if (captureHandler == null) {
            captureHandler = new CaptureScanActivityHandler(this, decodeFormats,
                    characterSet);
        }

    }

    /**
     * A single listener is shared by the beep player, so each beep leaves the player at position
     * 0, ready for the next start.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // When the beep has finished playing, rewind to queue up another
            // one.
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * The button and the cancel action are both given a FinishListener on the activity, so closing
     * the dialog either way goes through the same listener.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder (getActivity());
        builder.setTitle(getString(R.string.tG));
        builder.setMessage(getString(R.string.Jn));
        builder.setPositiveButton(
                R.string.va,
                new FinishListener(getActivity()));
        builder.setOnCancelListener(new FinishListener(getActivity()));
        builder.show();
    }

    /**
     * Also clears lastResult, so after any reset handleKey no longer sees a result on screen.
     */
    private void resetStatusView() {
        JBLog.debug(TAG, "resetStatusView()");
        viewfinderView.setVisibility(View.VISIBLE);
        lastResult = null;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Any earlier dialog is dismissed before the field is replaced, so at most one is referenced.
     * The indeterminate dialog stays up until dismissRequestDialog in the result handler or
     * onDestroy.
     */
    private void showRequestDialog() {
        JBLog.debug(TAG, "startDialogForRequest()");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getActivity(), getResources()
                .getString(R.string.VF), getResources().getString(
                R.string.bW), true);

    }

    /**
     * Nulling the field keeps a later call, or onDestroy, from dismissing the same dialog again.
     */
    private void dismissRequestDialog() {
        JBLog.debug(TAG, "stopDialogForRequest()");
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A code already known in this session or in the listener list produces only an information
     * dialog naming the food, with no request and no camera stop. An unknown code goes to a
     * network lookup.
     */
    private void handleBarcode(String upc) {
        String foodName = findFoodNameByBarcode(upc);
        if (foodName != null) {
            AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder (activity);
            alertDialogBuilder.setTitle(getString(R.string.Vv));
            alertDialogBuilder.setMessage(getString(R.string.bS, foodName));
            alertDialogBuilder.setPositiveButton(getString(R.string.aY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    JBLog.debug(TAG, "dismiss dialog");
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.show();
        } else {
            requestBarcodeLookup(upc);
        }
    }
    /**
     * The order matters. The progress dialog is shown, the camera is stopped, and any earlier
     * request is cancelled so only one result callback is outstanding, then the new request is
     * enqueued with the shared fetchResult. Scanning resumes only when that callback calls
     * startScan.
     */
    public void requestBarcodeLookup(String upc) {
        JBLog.debug(TAG, "send barcode request for upc =" + upc);
        JBLog.debug(TAG, "start timer and stop scan");
        showRequestDialog();
        stopScan();
        if (barcodeRequest != null) {
            barcodeRequest.cancel();
            barcodeRequest = null;
        }
        barcodeRequest = new BarcodeRequest(getActivity(),
                upc, fetchResult);
        barcodeRequest.enqueue();

    }

    /**
     * Returns early while the list is empty, so the status view keeps its layout visibility until
     * the first item arrives. Otherwise it shows the count and the last item added. After three
     * items it shows "3" and the third item's name, and it reveals the cancel menu item if the
     * menu has already been prepared.
     */
    private void updateScannedView(View parent) {
        if (parent == null || scannedItems == null || scannedItems.size() <= 0) {
            return;
        }
        TextView itemCount = (TextView) parent
                .findViewById(R.id.cP);
        TextView itemName = (TextView) parent
                .findViewById(R.id.cR);
        int foodItemSize = scannedItems.size();
        JBLog.debug(TAG, "saved food items = " + foodItemSize);
        if (statusView.getVisibility() == View.INVISIBLE
                || statusView.getVisibility() == View.GONE
                )
        {
            statusView.setVisibility(View.VISIBLE);
        }
        itemCount.setText(String.valueOf(foodItemSize));
        itemName.setText(getString(R.string.bV,
                scannedItems.get(foodItemSize-1).name));
        if (optionsMenu != null) {
            MenuItem cancelItem = optionsMenu.findItem(
                    R.id.Cd);
            if (cancelItem != null) {
                cancelItem.setVisible(true);
            }
        }
    }

    /**
     * No duplicate check happens here. Duplicates are filtered by findFoodNameByBarcode before a
     * lookup is sent.
     */
    private void addScannedItem(FoodScanData item) {
        scannedItems.add(item);

    }

    /**
     * Drops the whole session list and leaves the screen.
     */
    protected void discardScannedItems(){
        scannedItems.clear();
        getFragmentManager().popBackStack();
    }

    /**
     * Manual entry skips the camera and goes through the same duplicate check and lookup as a
     * decoded code. The barcode must be non-null, and an empty string is ignored.
     */
    protected void onManualBarcodeEntered(String barcode){
        JBLog.debug(TAG, "manually entered barcodeString = " + barcode);
        upc = barcode;
        if (upc.length() > 0) {
            handleBarcode(upc);
        }
    }

    /**
     * A null item is ignored. moveToTarget 3 sends it to addFoodScan and 4 to addToDraft, while
     * any other value records it only locally. In every case it is then counted in the status
     * view.
     */
    protected void onManualMealEntered(FoodScanData item){
        JBLog.debug(TAG, "manually entered barcode meal");
        if (item != null) {
            if (3 == moveToTarget) {
                listener.addFoodScan(item);
            } else if (4 == moveToTarget) {
                listener.addToDraft(item);
            }
            addScannedItem(item);
            updateScannedView(getView());
        }
    }

    /**
     * Adapts the generic task callback to BarcodeFoodItems. Because the result is stored through
     * addScannedItem, BarcodeFoodItems must be a FoodScanData subtype.
     */
    private class FetchBarcodeTaskResult extends TaskHandler  {
        @Override
        @SuppressWarnings("unchecked")
        public void handleResult(Object result, ArmstrongTask task) {
            handleBarcodeResult((BarcodeFoodItems) result,
                    (ArmstrongTask<BarcodeFoodItems>) task);
        }

        public void handleBarcodeResult(BarcodeFoodItems data,
                ArmstrongTask<BarcodeFoodItems> task) {

            JBLog.debug(TAG,"handle barcode result Request");
            // The progress dialog is dismissed and the camera restarted before the outcome is
            // examined, so scanning resumes whether the lookup succeeded or not.
            dismissRequestDialog();
            JBLog.debug(TAG, "stopTimer and startScan");
            startScan();

            // Null data means the lookup returned nothing. No dialog is shown once onDestroy has
            // nulled activity.
            if (null == data) {
                if(null != activity) {
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder (activity);
                    builder.setTitle(R.string.ag);
                    // When connected, the message names the scanned code. When offline, a separate
                    // message is shown. The positive button opens the manual nutrition screen with
                    // "Barcode_Manual_Nutrition" set to true.
                    if (ConnectionListener.isConnected()) {
                        builder.setMessage(
                                String.format(getString(R.string.bT), upc));
                    }
                    else {
                        builder.setMessage(getString(R.string.bU));
                    }
                    builder.setNegativeButton(getString(R.string.aY), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            JBLog.debug(TAG, "dismiss dialog");
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(getString(R.string.uB), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            JBLog.debug(TAG, "dismiss Enter Manually dialog");
                            dialog.dismiss();
                            JBLog.debug(TAG, "Transit to enter barcode manually!");
                            listener.setActiveTab(EatFragmentActivity.STATE_CAPTURE_SCAN);
                            Bundle screenData = new Bundle();
                            screenData.putBoolean("Barcode_Manual_Nutrition", true);
                            listener.showScreen(EatFragmentActivity.STATE_MANUAL_NUTRITION, screenData);
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            } else {

                // The looked-up item itself goes to addFoodScan when moveToTarget is 3 or
                // addToDraft when it is 4. It is then stored in scannedItems, so a later scan of
                // the same barcodeString is caught by findFoodNameByBarcode without another
                // request.
                JBLog.debug(TAG, "data =" + data.toString());
                JBLog.debug(TAG, "NAME =" + data.name);
                JBLog.debug(TAG, "adding in Local food item array =" + data.name);
                JBLog.debug(TAG, "adding barcode number =" + data.barcodeString);
                //add fetched Item in Food screen
                if (3 == moveToTarget) {
                    FoodScanData item = new FoodScanData();
                    item.barcodeString = data.barcodeString;
                    listener.addFoodScan(data);
                } else if (4 == moveToTarget) {
                    FoodScanData item = new FoodScanData();
                    item.barcodeString = data.barcodeString;
                    listener.addToDraft(data);
                }
                //addto Local food item array
                FoodScanData scanItem = new FoodScanData();
                scanItem.barcodeString = data.barcodeString;
                addScannedItem(data);
                updateScannedView(getView());
            }

        }

        /**
         * Passes the enclosing fragment to the TaskHandler constructor.
         */
        public FetchBarcodeTaskResult() {
            super(CaptureScanFragment.this);
        }
    }

}

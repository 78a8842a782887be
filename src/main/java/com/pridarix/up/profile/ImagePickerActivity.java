/*
 * Runs a two-step flow for getting a cropped image. On first creation it launches either the
 * camera, writing to a fixed file on external storage, or a chooser for images, and waits with the
 * action bar hidden. When that result returns, it resolves the image to a local file and shows it
 * in an ImageCropperView. State, mode, title and crop file are saved so a recreated activity can
 * rebuild the crop view. The Done item returns the saved crop path in the filenameExtraKey extra
 * with RESULT_OK. Home, failures and cancellation finish with RESULT_CANCELED.
 */
package com.pridarix.up.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.GalleryImageRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.ImageCropperView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;

/**
 * This activity lets the user pick an image from the gallery or capture an
 * image from the camera, and then crop it with an ImageCropperView.
 * 
 * <br>Usage example: <code>
 * static final int PICK_IMAGE_OP_REQUEST = 1;  // The request code
 * ...
 * ImagePickerActivity.start(this, true, title, PICK_IMAGE_OP_REQUEST);
 * </code> <br>
 * then in your onActivityResult method the cropped file name is found
 * in the "picker_filename" extra when the result is Activity.RESULT_OK.
 */
public class ImagePickerActivity extends UpActivity
{
    /**
     * This extra holds captureMode or pickerMode. Any other value, including a missing one, falls
     * back to capture with a default title.
     */
    public static final String modeExtraKey = "picker_mode";

    public static final int captureMode = 1;

    public static final int pickerMode = 2;

    public static final String titleExtraKey = "picker_title";

    /**
     * This id is given to the only item added in onCreateOptionsMenu and is matched in
     * onOptionsItemSelected.
     */
    public static final int menuItemDone = 20;

    public static final String filenameExtraKey = "picker_filename";

    /*--------------------------------------------------------------------------------------------
     * Implementation
     *--------------------------------------------------------------------------------------------*/
    private static final String logTag = "ImagePickerActivity";

    /**
     * The camera output file lives in the external storage root. onActivityResult rebuilds the
     * same path, because the capture branch never reads the returned data.
     */
    private static final String captureFileName = "capture_pic.jpg";

    private static final String stateKey = "state";

    private static final String cropFileKey = "cropFile";

    private static final String titleKey = "title";

    private static final String modeKey = "mode";

    /**
     * stateWait hides the action bar while the camera or chooser is open, and stateCrop shows the
     * bar with the title.
     */
    private static final int stateWait = 1;

    private static final int stateCrop = 2;

    private int state;

    private int mode;

    private String title;

    private ImageCropperView cropperView;

    /**
     * Holds the local path of the image being cropped. It is saved with the instance state only in
     * stateCrop, and it is deleted on exit only in capture mode.
     */
    private String cropFile;

    /**
     * Holds a pending download of an http image. It is set while the request runs and cleared when
     * the result arrives, and while it is set onDestroy cancels it and dismisses its dialog.
     */
    private GalleryImageRequest galleryRequest;

    private ProgressDialog galleryProgressDialog;

    /*--------------------------------------------------------------------------------------------
     * Public
     *--------------------------------------------------------------------------------------------*/
    public static void start(final Activity from, final boolean capture, final String title, final int requestCode)
    {
        // Example: start(this, true, t, 5) sends title t and mode 1, and the caller's
        // onActivityResult later receives request code 5.
        final Intent intent = new Intent(from, ImagePickerActivity.class);
        intent.putExtra(ImagePickerActivity.titleExtraKey, title);
        intent.putExtra(ImagePickerActivity.modeExtraKey,
                capture ? ImagePickerActivity.captureMode : ImagePickerActivity.pickerMode);
        from.startActivityForResult(intent, requestCode);
    }

    /*--------------------------------------------------------------------------------------------
     * Overrides
     *--------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            /* 
             * If destroyed and restarted, figure out what to display in terms 
             * of a crop view or wait for request result
             */
            title = savedInstanceState.getString(titleKey);
            mode = savedInstanceState.getInt(modeKey);

            // Restoring the state also reapplies the action bar visibility. In stateWait no view
            // is set, because the pending camera or chooser result is still delivered to
            // onActivityResult.
            setState(savedInstanceState.getInt(stateKey));
            if (state == stateWait)
            {
                JBLog.debug(logTag, "onCreate >>> state is wait, title = " + title + ". Do nothing.");
            }
            else
            {
                cropFile = savedInstanceState.getString(cropFileKey);
                JBLog.debug(logTag, "onCreate >>> state is crop, title = " + title
                        + ". Show crop view with file " + cropFile);
                // The cropper is rebuilt from the saved file path and set as the content again.
                cropperView = new ImageCropperView(this);
                cropperView.loadImage(cropFile);
                setContentView(cropperView);
            }
        }
        else
        {
            /* Launch capture/picker when created the first time */
            JBLog.debug(logTag, "onCreate");
            // start always puts both extras. getInt reads a missing mode as 0, which the check
            // below turns into capture mode.
            mode = getIntent().getExtras().getInt(modeExtraKey);
            title = getIntent().getExtras().getString(titleExtraKey);
            // Example: a mode of 0 becomes mode 1, and the default capture title replaces whatever
            // title the caller sent.
            if (mode != captureMode && mode != pickerMode) {
                JBLog.debug(logTag, "Incorrect mode value. Defaulting to capture.");
                mode = captureMode;
                title = getResources().getString(R.string.fi);
            }
            JBLog.debug(logTag,
                    "onCreate >>> mode = " + ((mode == captureMode) ? "capture" : "picker") + "title = " + title);
            if (mode == captureMode) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // The camera writes the full image to the fixed capture file. Request code 1
                // routes its result to the capture branch of onActivityResult.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, 
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                captureFileName)));
                startActivityForResult(intent, 1);
            }
            else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2 routes the URI of the chosen item to handlePickedUri.
                startActivityForResult(Intent.createChooser(intent, 
                        getResources().getString(R.string.GD)), 2);
            }

            // The state is set after launching, so the action bar stays hidden behind the external
            // screen.
            setState(stateWait);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (cropperView != null)
        {
            // The cropper view is released through WidgetUtil and dropped, so a later null check
            // sees it as gone.
            WidgetUtil.recycleView(cropperView);
            cropperView = null;
        }

        if (galleryRequest != null)
        {
            galleryRequest.cancel();
            galleryProgressDialog.dismiss();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item shows as text: its icon is set here and then cleared below.
        MenuItem mnuItem = menu.add(0, menuItemDone, 0, getResources().getString(R.string.Iq));
        mnuItem.setIcon(R.drawable.lC);
        mnuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mnuItem.setIcon(null); // lC is a placeholder square: the bar shows the word instead

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putInt(stateKey, state);
        savedInstanceState.putInt(modeKey, mode);
        savedInstanceState.putString(titleKey, title);
        // cropFile is saved only in stateCrop, which matches onCreate reading it only in that
        // state.
        if (state == stateCrop)
        {
            savedInstanceState.putString(cropFileKey, cropFile);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
        // While still waiting there is no cropper, so Done cancels. Otherwise a failed save shows
        // a toast and cancels, and a successful save returns the path. Every branch deletes the
        // camera file in capture mode and then finishes.
        case menuItemDone:
            Intent resultIntent = new Intent();
            if (cropperView != null)
            {
                String fileName = cropperView.saveImage();
                JBLog.debug(logTag, "fileName = " + fileName);
                if (fileName == null) {
                    Toast.makeText(this, getResources().getString(R.string.iY), Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                }
                else {
                    resultIntent.putExtra(filenameExtraKey, fileName);
                    setResult(RESULT_OK, resultIntent);
                }
            }
            else
            {
                setResult(RESULT_CANCELED);
            }
            deleteCaptureFile();
            finish();
            break;

        case android.R.id.home:
            /*
             * Handle Icon Clicks as capture might be in progress.
             */
            setResult(RESULT_CANCELED);
            deleteCaptureFile();
            finish();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    @Override
    public void onContentChanged() {
        // Applies the default typeface to the whole window tree each time the content changes,
        // including when the cropper is set as the content.
        View view = findViewById(android.R.id.content).getRootView();
        WidgetUtil.applyDefaultTypeface(this, view);
    }

    /*--------------------------------------------------------------------------------------------
     * Methods
     *--------------------------------------------------------------------------------------------*/
    private void deleteCaptureFile()
    {
        // In capture mode cropFile is the camera output, so only that file is removed. Picked or
        // downloaded images are left in place.
        if (mode == captureMode && cropFile != null) {
            File file = new File(cropFile);
            file.delete();
        }
    }

    private void setState(int newState)
    {
        state = newState;
        /*
         * Set and restore actionbar title on state change
         */
        if (newState == stateWait)
        {
            // setState runs both on first launch and on restore, so the bar visibility always
            // follows the state.
            getSupportActionBar().hide();
        }
        else if (newState == stateCrop) {
            ActionBar bar = getSupportActionBar();
            setActionBarTitle(title);
            bar.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Switches to stateCrop before the result is checked. If the result is not OK, the
        // activity finishes anyway.
        setState(stateCrop);

        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                // Rebuilds the path the camera was told to write to in onCreate.
                cropFile = Environment.getExternalStorageDirectory() + File.separator + captureFileName;
                showCropper(cropFile);
            }
            else {
                /*
                 * Just exit like the "back" key
                 */
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
               // The chooser returns the URI of the picked item in the result data.
               Uri uri = data.getData();
               handlePickedUri(uri);
            }
            else {
                // Just exit like the "back" key
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void showCropper(String filePath)
    {
        // A null path finishes without setting a result of its own. A load failure recycles the
        // view, shows an error, cancels and removes any capture file before finishing.
        if (filePath != null) {
            if (cropperView == null)
            {
                // An existing cropper is reused, for example the one rebuilt after a restore.
                cropperView = new ImageCropperView(this);
            }

            if (cropperView.loadImage(filePath)) {
                setContentView(cropperView);
                return;
            }
            else {
                WidgetUtil.recycleView(cropperView);
                Toast.makeText(this, getText(R.string.iT), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                deleteCaptureFile();
            }
        }
        finish();
    }

    private void handlePickedUri(Uri photoUri)
    {
        if (photoUri != null) {
           // A file URI is used directly as a local path. Other schemes are first resolved through
           // Utils.getImageFileUri.
           if (photoUri.getScheme().equals("file")) {
              cropFile = photoUri.getPath();
              showCropper(cropFile);
           }
           else {
               photoUri = Utils.getImageFileUri(this, photoUri);
               if (photoUri != null) {
                   String uriScheme = photoUri.getScheme();
                   if (uriScheme != null) {
                       if (uriScheme.equals("file")) {
                           // We get to local files when images on device is selected
                           cropFile = photoUri.getPath();
                           // The resolved path is kept in cropFile for the saved state.
                           // deleteCaptureFile only deletes in capture mode, so it is kept.
                           showCropper(cropFile);
                       }
                       else if (uriScheme.startsWith("http")) {
                           // An http or https URI is downloaded first. The dialog blocks input and
                           // cannot be cancelled until the fetch handler dismisses it.
                           final ProgressDialog progressDialog = new ProgressDialog(this);
                           progressDialog.setMessage(getString(R.string.iW));
                           progressDialog.setIndeterminate(true);
                           progressDialog.setCancelable(false);
                           progressDialog.setCanceledOnTouchOutside(false);
                           progressDialog.show();
                           // Kept in a field so onDestroy can dismiss the dialog if the activity
                           // ends during the download.
                           galleryProgressDialog = progressDialog;

                           final String urlPath = photoUri.toString();
                           galleryRequest = new GalleryImageRequest(this, urlPath, new TaskHandler(this) {

                               @Override
                               public void handleResult(Object result, ArmstrongTask task)
                               {
                                   // The task result is taken as the path of the downloaded file.
                                   // A null result means the fetch failed.
                                   onImageFetched((String) result, task);
                               }
                               
                               public void onImageFetched(String path, ArmstrongTask<String> task)
                               {
                                   progressDialog.dismiss();

                                   if (path != null)
                                   {
                                       JBLog.debug(logTag, "Gallery Image fetched and stored at %s", path);
                                       // The downloaded path becomes cropFile, so it is saved with
                                       // the state like any other crop source.
                                       cropFile = path;
                                       showCropper(cropFile);
                                   }
                                   else
                                   {
                                       Toast.makeText(ImagePickerActivity.this, getText(R.string.iT), Toast.LENGTH_LONG).show();
                                       setResult(RESULT_CANCELED);
                                       finish();
                                   }

                                   // Cleared so onDestroy no longer cancels a request that has
                                   // already finished.
                                   galleryRequest = null;
                               }
                           });

                           galleryRequest.enqueue();
                       }
                   }
                   else {
                       // A URI with no scheme is treated as a plain file path.
                       cropFile = photoUri.getPath();
                       showCropper(cropFile);
                   }
               }
               else {
                   // If the URI cannot be resolved, an error toast is shown and the activity
                   // cancels.
                   Toast.makeText(this, getText(R.string.iT), Toast.LENGTH_LONG).show();
                   setResult(RESULT_CANCELED);
                   finish();
               }
           }
       }
    }
}

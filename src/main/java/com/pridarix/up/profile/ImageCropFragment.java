/*
 * Shows one image in an ImageCropperView and reports the outcome to the hosting activity. The
 * image path and the action bar title arrive as fragment arguments and are read in onCreate. The
 * view is built from that path in onCreateView, and the title is applied in onStart. The host must
 * implement onImageCropResultListener, which onAttach checks. Of the two menu actions, one saves
 * the crop and passes the saved path with resultCropped, and the other passes resultCancelled with
 * a null path.
 */
package com.pridarix.up.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.ImageCropperView;

public class ImageCropFragment extends UpFragment
{
    /**
     * onCreate calls getArguments() with no null check, so an arguments bundle carrying these keys
     * must be set before the fragment is created.
     */
    public static final String imageToCropKey = "image_to_crop";
    public static final String titleToDisplayKey = "title_to_display";

    /**
     * These are the codes passed as the first argument of onCropResult: 1 comes with the saved
     * file path and 2 comes with null.
     */
    public static final int resultCropped = 1;
    public static final int resultCancelled = 2;

    private String title;
    private String imagePath;
    private ImageCropperView cropperView;

    private onImageCropResultListener resultListener;

    private static final String logTag = "armstrong.ImageCropFragment";

    public interface onImageCropResultListener
    {
        public void onCropResult(int result, String finalImagePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        JBLog.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);

        imagePath = getArguments().getString(imageToCropKey);
        title = getArguments().getString(titleToDisplayKey);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This ensures that the container activity has implemented
        // onImageCropResultListener
        try
        {
            // The host activity becomes the listener. A host that does not implement the interface
            // fails here with a message naming it, before any view is built.
            resultListener = (onImageCropResultListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement onImageCropResultListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        JBLog.debug(logTag, "onCreateView");

        // The framework runs onCreate before onCreateView, so imagePath is already set here. The
        // cropper itself is the fragment's entire layout.
        cropperView = new ImageCropperView(this.getActivity());
        cropperView.loadImage(imagePath);

        return cropperView;
    }

    @Override
    public void onResume()
    {
        JBLog.debug(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        getUpActivity().setActionBarTitle(title);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.a, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.ac:
            // Save the image before doing anything else
            String finalImagePath = cropperView.saveImage(); 
            // A null path means saving failed. In that case only a toast is shown, the fragment
            // stays, and no result is reported.
            if (finalImagePath == null) {
                Toast.makeText(getActivity(), R.string.iV, Toast.LENGTH_SHORT).show();
            }
            else {
                if (resultListener != null) {
                    resultListener.onCropResult(resultCropped, finalImagePath); 

                }
                else {
                    // With no listener, the fragment removes itself by popping the back stack
                    // synchronously.
                    getActivity().getFragmentManager().popBackStackImmediate();
                }
            }
            break;

        case R.id.ex:
            if (resultListener != null) {
                // Cancelling saves nothing and reports resultCancelled with a null path.
                resultListener.onCropResult(resultCancelled, null);
            }
            else {
                getActivity().getFragmentManager().popBackStackImmediate();
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    public String getImagePath()
    {
        return imagePath;
    }
    
    public void setResultListener(ResultListener listener) {
    }
    
    public interface setResultListener
    {
        void onResult(int resultCode, String path);
    }

    public interface ResultListener
    {
        void onResultReady(int resultCode, String path);
    }

}

/*
 * Drives barcode scanning on the UI thread by passing messages between the camera, a DecodeThread
 * and the scan fragment. restartPreviewAndDecode asks the camera to send one preview frame to the
 * decode thread and starts auto focus. A failed decode asks for another frame. A success passes
 * the result and an optional bitmap to the fragment and ends the focus loop. quitSynchronously
 * shuts the decode thread down.
 */
package com.pridarix.up.eat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.camera.CameraManager;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

import java.util.Vector;

/** This class handles all the messaging which comprises the state machine for capture. */
public final class CaptureScanActivityHandler extends Handler {
	private static final String TAG = CaptureScanActivityHandler.class.getSimpleName();
	
    private final CaptureScanFragment fragment;
    private final DecodeThread decodeThread;
    private State state;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    CaptureScanActivityHandler(CaptureScanFragment fragment, Vector<BarcodeFormat> decodeFormats,
                        String characterSet) {
        this.fragment = fragment;
        decodeThread = new DecodeThread(fragment, decodeFormats, characterSet,
                new ViewfinderResultPointCallback(fragment.getViewfinderView()));
        decodeThread.start();
        // Starts in SUCCESS, not PREVIEW, so the restartPreviewAndDecode call below passes its
        // guard.
        state = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
    	
    	if(message != null) {
    		if (message.what == R.id.cc) {
    			// When one auto focus pass finishes, start another.
    			if (state == State.PREVIEW) {				
    				CameraManager.get().requestAutoFocus(this, R.id.cc);
    			}
    			
    		} else if (message.what == R.id.HN) {
    			JBLog.debug(TAG, "Got restart preview message");
    			restartPreviewAndDecode();
    			
    		} else if (message.what == R.id.hg) {
    			JBLog.debug(TAG, "Got decode succeeded message");
    			state = State.SUCCESS;
    			Bundle bundle = message.getData();
    			// A missing bundle yields a null bitmap.
    			Bitmap barcode = bundle == null ? null :
    				(Bitmap) bundle.getParcelable("barcode_bitmap");
    			
    			fragment.handleDecode((Result) message.obj, barcode);
   			
    		} else if (message.what == R.id.hf) {
    			// We're decoding as fast as possible, so when one decode fails, start another.
    			state = State.PREVIEW;
    			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.he, fragment.getActivity());
    		} else if (message.what == R.id.HU) {
    			JBLog.debug(TAG, "Got return scan result message");
    			
    		} else if (message.what == R.id.wI) {
    			JBLog.debug(TAG, "Got product query message");   			
    		}
    		
    	}
    }

    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // The decode thread is told to quit, then joined so it has stopped before this returns. An
        // interrupt just ends the wait early.
        Message quit = Message.obtain(decodeThread.getHandler(), R.id.GQ);
        quit.sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(R.id.hg);
        removeMessages(R.id.hf);
    }

    private void restartPreviewAndDecode() {
        JBLog.debug(TAG, "restartPreviewAndDecode() state = " + state);
        // Only runs from SUCCESS, so a restart message while already previewing does not request a
        // second frame or focus pass.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.he, fragment.getActivity());
            CameraManager.get().requestAutoFocus(this, R.id.cc);
            fragment.drawViewfinder();
        }
    }

}

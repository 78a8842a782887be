/*
 * Inflates a layout holding a TouchImageView and loads an image file into it, downsampled by 4 and
 * rotated to its EXIF orientation. The user's cropped region is read back from that view, and
 * saveImage writes it as a PNG to a path from Utils.createMealImagePath. getBitmap and saveImage
 * read whatever the TouchImageView currently holds; saveImage returns null when there is no
 * cropped bitmap.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropperView extends LinearLayout {
	private static final String TAG = "com.pridarix.up.eat.ImageCropperView";
	Context context = null;
	
	public interface ImageCropperListener {
		void onViewTapped(View view);
		void onViewTappedWithTag(View view, String tag);
	}
	
	ImageCropperListener listener = null;

	public ImageCropperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init(context);
	}

	public ImageCropperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageCropperView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Stores the context and inflates the cropper layout into this view using the app's font
	 * helper.
	 */
	void init(final Context context) {
		this.context = context;
		
		WidgetUtil.inflateWithFont(context, R.layout.dA, this);
	}

	/**
	 * Clears the view first, so a failed decode leaves it empty and returns false. With
	 * inSampleSize 4, a 4000x3000 file decodes to 1000x750, and opts.outWidth and outHeight then
	 * hold those reduced sizes.
	 */
	public boolean loadImage(String path) {
		TouchImageView view = (TouchImageView) findViewById(R.id.pP);
		view.setBitmap(null);

		Bitmap srcBitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 4;
		
		srcBitmap = BitmapFactory.decodeFile(path, opts);
		if (srcBitmap == null) {
			return false;
		} else {
			// Rotate the image according to its EXIF orientation.
			Bitmap decodedBitmap = srcBitmap;
			try {
				ExifInterface exif = new ExifInterface(path);
				int orientation = ExifInterface.ORIENTATION_NORMAL;

				String attr = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				if (attr != null) {
					orientation = Integer.parseInt(attr);
				}

				// The real rotation of the image.
				int camera_rotation_degrees = 0;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					camera_rotation_degrees = 90;
				} 
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					camera_rotation_degrees = 180;
				} 
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					camera_rotation_degrees = 270;
				}

				Matrix matrix = new Matrix();
				// Rotating about the bitmap centre with filtering turns a 90 or 270 degree result
				// into a bitmap with its width and height swapped.
				matrix.setRotate(camera_rotation_degrees, (float)srcBitmap.getWidth() / 2, (float)srcBitmap.getHeight() / 2);

				decodedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
						opts.outWidth, opts.outHeight, matrix, true);

				// The source is recycled only when rotated: with zero rotation over the full size,
				// createBitmap can return the source bitmap itself, which is then displayed.
				if (camera_rotation_degrees != 0){
					JBLog.debug(TAG, "Image rotated to correct orientation");
					srcBitmap.recycle();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (decodedBitmap == null) {
				return false;
			}
			
			view.setBitmap(decodedBitmap);
			return true;
		}
	}

	public Bitmap getBitmap() {
		TouchImageView view = (TouchImageView) findViewById(R.id.pP);
		return view.getCroppedBitmap();
	}

	/**
	 * Returns the written file path, or null when there is no bitmap, no path, compression fails
	 * or the file cannot be written.
	 */
	public String saveImage() {
		
		String pictureName = null;
		Bitmap drawFrameBitmap = getBitmap();

		if (drawFrameBitmap == null) {
			JBLog.debug(TAG, "Unable to decode the image");
			return null;
		}
		JBLog.debug(TAG, "bitmap width = " + drawFrameBitmap.getWidth() + " ,height = " + drawFrameBitmap.getHeight());


		try {
			pictureName = Utils.createMealImagePath();
			if (pictureName == null){
				return null;
			}
			FileOutputStream out = new FileOutputStream(new File(pictureName));
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			if (drawFrameBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				out.close();
			} else {
				JBLog.debug(TAG, "Faild to compress the meal image");
				out.close();
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The bitmap is recycled on every path once saving is done.
			if (drawFrameBitmap != null) {
				drawFrameBitmap.recycle();
			}
		}
		return pictureName;
	}
}

/*
 * Loads a bitmap from a URL on a background task and hands it to an ImageView, an ImageListener,
 * or both. The static setImage methods are the usual entry point. They check the LruCacheManager
 * memory cache (and, in one overload, a file in the app cache directory), and only on a miss do
 * they create a request that binds itself to the view through the R.id.qj tag. The task resolves
 * the URL in isProviderAvailable, fetches it in execute, then decodes and caches it in
 * parseStream. It passes the result through deliverResult to OnBitmapHandler, which ignores
 * cancelled requests and only writes to a view whose tag still points at this request.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongLifoThreadPool;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbasynctask.UpApiRequest;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.LruCacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

/**
 * A class for loading an ImageView with a bitmap from URL.
 */
public class ImageRequest extends ArmstrongRequest<Bitmap> {

	private static final String TAG = "ImageRequest";
	/**
	 * Set by isProviderAvailable; stays null when the URL cannot be resolved.
	 */
	private URI absoluteUri;
	private final String imageUrl;
	/**
	 * Null for the listener-only constructors, in which case only imageListener hears of the
	 * result; the weak reference lets a discarded view be collected while the request is pending.
	 */
	private final WeakReference<ImageView> viewRef;
	/**
	 * Source dpi; the default 0 makes parseStream decode without density scaling.
	 */
	private int density;
	private boolean transformBitmap;
	/**
	 * When non-null, parseStream also writes the decoded bitmap as a PNG under this name in the
	 * cache directory.
	 */
	private String cacheFileName;
	private final ImageListener imageListener;
	private final OnBitmapHandler bitmapHandler;

	public interface ImageListener {
		void onImageReady(boolean success);
	}

	/**
	 * Used only by setImage. Any request already tagged on the view is cancelled before this one
	 * replaces it in the tag, so only the newest request can update the view. Unlike the public
	 * constructors, it passes its own ArmstrongLifoThreadPool.
	 */
	private ImageRequest(Context context, String imageUrl, ImageView view, ImageListener listener) {
		super(context, 0, null, new ArmstrongLifoThreadPool());
		this.imageUrl = imageUrl;
		this.bitmapHandler = new OnBitmapHandler(context);
		this.imageListener = listener;
		this.viewRef = new WeakReference<ImageView>(view);
		final int key = R.id.qj;
		if (view.getTag(key) instanceof ImageRequest) {
			((ImageRequest) view.getTag(key)).cancel();
		}
		view.setTag(key, this);
	}

	public ImageRequest(Context context, String imageUrl, ImageListener listener)
	{
		super(context, 0, null);
		this.imageUrl = imageUrl;
		this.bitmapHandler = new OnBitmapHandler(context);
		this.imageListener = listener;
		viewRef = null;
	}

	/**
	 *
	 * @param imageUrl  - URL for location of image
	 * @param listener - listener to receive notification when image is available
	 * @param density - density of the source image in dpi
	 * @param fileName  - cache file name to save image
	 */
	public ImageRequest(Context context, String imageUrl, ImageListener listener, int density, String fileName)
	{
		super(context, 0, null);
		this.density = density;
		this.imageUrl = imageUrl;
		this.cacheFileName = fileName;
		this.bitmapHandler = new OnBitmapHandler(context);
		this.imageListener = listener;
		viewRef = null;
	}

	public ImageRequest(Context context, String imageUrl, ImageView remoteImageView, ImageListener listener,
			boolean useBorder)
	{
		super(context, 0, null);
		this.imageUrl = imageUrl;
		this.bitmapHandler = new OnBitmapHandler(context);
		this.viewRef = new WeakReference<ImageView>(remoteImageView);
		this.imageListener = listener;
		this.transformBitmap = useBorder;
	}

	@Override
	public void cancel() {
		super.cancel();
		onRetry();
	}

	/**
	 * Returns false without building apiRequest when Common.resolveUri gives null; otherwise
	 * prepares a GET with no nudge headers, no retry and stale responses allowed.
	 */
	@Override
	protected boolean isProviderAvailable() {
		boolean result = false;
		absoluteUri = Common.resolveUri(imageUrl);
		if (absoluteUri == null) {
			JBLog.debugToLogcat(TAG, "ImageRequest >>> Could not resolve to absolute URL :" + imageUrl);
		} else {
			this.apiRequest = new UpApiRequest();
			apiRequest.withUrl(absoluteUri.toString());
			apiRequest.withMethod("GET");
			apiRequest.setSendNudgeHeaders(false);
			apiRequest.disableRetry();
			apiRequest.withStaleAllowed();
			result = true;
		}
		return result;
	}

	/**
	 * A null stream or a cancel closes any stream and still delivers a null result, so the
	 * listener is told of the failure unless the handler sees the cancel.
	 */
	@Override
	protected boolean execute() {
		boolean result = false;
		InputStream inputStream = apiRequest.execute();
		if (inputStream != null && !isCancelled()) {
			result = parseStream(inputStream);
		} else {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			deliverResult((Bitmap)null);
		}
		return result;
	}

	@Override
	protected boolean parseStream(InputStream stream) {
		boolean result = false;
		JBLog.debugToLogcat(TAG, "input stream is =" + stream);
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = density;
			options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			options.inScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
			JBLog.debugToLogcat(TAG, "inpDensity =" + options.inDensity +
					" inTargetDensity ="+ context.getResources().getDisplayMetrics().densityDpi);
			options.inScaled = true;//Scale the image in case the image density is different from target density
			options.inJustDecodeBounds = false;

			Bitmap bitmap;
			// With density above 0 the decode scales by screen dpi over source dpi: density 160 on
			// a 480 dpi screen gives 480/160 = 3, so a 100x100 source becomes 300x300. With
			// density 0 the source pixel size is kept.
			if(density > 0) {
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} else {
				bitmap = BitmapFactory.decodeStream(stream);
			}
			if (bitmap != null) {
				JBLog.debugToLogcat(TAG, "adding url and image to cache url = "+imageUrl);
				// Keyed by the original imageUrl rather than the resolved URI, matching the lookup
				// in setImage.
				LruCacheManager.getInstance().put(imageUrl, bitmap);
				if(cacheFileName != null) {
					saveBitmapToFile(cacheFileName, bitmap);
				}
				deliverResult(bitmap);
				result = true;
			} else {
				deliverResult((Bitmap) null);
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Uses the application's cache directory, the same one saveBitmapToFile writes to; a missing
	 * file is ignored.
	 */
	public static void deleteCachedFile(String bitmapFileName) {
		JBLog.debugToLogcat(TAG, "delete bitmap file >> " + bitmapFileName);
		final Context context = ArmstrongApplication.getInstance();
		final File file = new File(context.getCacheDir(), bitmapFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns null when the file is absent or cannot be decoded; decode exceptions are logged, not
	 * thrown.
	 */
	public static Bitmap loadBitmapFromFile(String bitmapFileName) {
		JBLog.debugToLogcat(TAG, "getBitmapImage from file");
		Bitmap bitmap = null;
		final Context context = ArmstrongApplication.getInstance();
		File file = new File(context.getCacheDir(), bitmapFileName);
		if(file.exists()) {
			JBLog.debugToLogcat(TAG, "found image file = "+ bitmapFileName + " size =" + file.length() );
			try {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap == null) {
					JBLog.debug(TAG, "null bitmap file");
				}
			} catch (Exception ex) {
				JBLog.debugToLogcat(TAG, "error reading file >> " + ex.toString());
			}
		} else {
			JBLog.debugToLogcat(TAG, "image file = "+ bitmapFileName + " does not exist!" );
		}
		return bitmap;
	}

	private void saveBitmapToFile(String bitmapFileName, Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores the quality argument 0; the whole image is
		// encoded in memory before the file is written.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		byte[] bytes = stream.toByteArray();

		File file = new File(context.getCacheDir(), bitmapFileName);
		// I/O failures are only logged, so the bitmap can be in the memory cache without a file on
		// disk.
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
				fos.flush();
			} finally {
				fos.close();
			}
		}
		catch(FileNotFoundException ex) {
			JBLog.debugToLogcat(TAG, "error reading bitmap file >> " + ex.toString());
		}
		catch(IOException ioex) {
			JBLog.debugToLogcat(TAG, "error reading bitmap file >> " + ioex.toString());
		}
	}

	private void deliverResult(Bitmap result) {
		if (bitmapHandler != null) {
			// The cast to Object makes Java pick the inherited onResult(Object, ArmstrongTask)
			// overload, not OnBitmapHandler's onResult(Bitmap, ArmstrongTask<Bitmap>).
			bitmapHandler.onResult((Object) result, this);
		}
	}

	private class OnBitmapHandler extends TaskHandler {

		public OnBitmapHandler(Context context) {
			super(context);
		}

		/**
		 * Does nothing for a cancelled request. The listener call is posted through a Handler on
		 * the current thread's Looper, so it runs after this method returns rather than inline.
		 */
		public void onResult(final Bitmap result, ArmstrongTask<Bitmap> task) {
			if (!isCancelled()) {
				if(ImageRequest.this.imageListener != null) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							JBLog.debugToLogcat(TAG, "OnBitmapHandler handleResult bitmap ="+result);
							imageListener.onImageReady(result != null);
						}
					});
				}
				if(viewRef!=null) {
					final ImageView remoteImageView = viewRef.get();
					// This check drops the result when a later setImage has re-bound the view or a
					// memory-cache hit has cleared its tag.
					if (remoteImageView != null && remoteImageView.getTag(R.id.qj) == ImageRequest.this) {
						stopAnimation(remoteImageView);
						restoreScaleType(remoteImageView);
						if (result != null) {
							// The view shows the copy returned by getRoundedCornerBitmap, and the
							// decoded bitmap is recycled.
							if (transformBitmap)
							{
								remoteImageView.setImageBitmap(ActivityUtil.getRoundedCornerBitmap(result));
								result.recycle();
							}
							else
							{
								remoteImageView.setImageBitmap(result);
							}
						}
					}
				}
			}
		}

		/**
		 * Entry from TaskHandler with an untyped result; the cast expects a Bitmap or null.
		 */
		@Override
		public void handleResult(Object result, ArmstrongTask task) {
			onResult((Bitmap)result, task);
		}
	}

	public static void setImage(String imageUrl, ImageView view) {
		setImage(imageUrl, view, -1, null);
	}

	public static void setImage(String imageUrl, ImageView view, int drawable) {
		setImage(imageUrl, view, drawable, null);
	}

	public static void setImage(String imageUrl, String fileName, ImageView view, int drawable) {
		setImage(imageUrl, fileName, view, drawable, null);
	}

	/**
	 * A drawable of -1 means no placeholder, as passed by the two-argument overload.
	 */
	public static void setImage(String imageUrl, ImageView view, int drawable, ImageListener listener)
	{
		// A null or empty URL shows the placeholder, or nothing, and tells the listener false
		// synchronously; no request is started.
		if (imageUrl == null || imageUrl.length() == 0) {
			if (drawable != -1) {
				view.setImageResource(drawable);
			} else {
				view.setImageBitmap(null);
			}
			if (listener != null) {
				JBLog.debugToLogcat(TAG, "setImage >> onImageReady(null)");
				listener.onImageReady(false);
			}
		} else {
			JBLog.debugToLogcat(TAG, "setImage >> LruCacheManager check for url ="+imageUrl);
			Bitmap bitmap = LruCacheManager.getInstance().get(imageUrl);
            if (bitmap == null)
            {
                if (drawable != -1)
                {
                    view.setImageResource(drawable);
                }
                else
                {
                    // Without a placeholder, R.drawable.zC is shown. The current scale type is
                    // saved first so the handler can restore it, and startAnimation runs the
                    // drawable with CENTER if it is an AnimationDrawable.
                    view.setImageResource(R.drawable.zC);

                    rememberScaleType(view);
                    startAnimation(view);
                }
                JBLog.debug(TAG, "setImage >> LruCacheManager loading image again");
                // The new request cancels any request tagged on this view and tags itself; the
                // listener is told later by OnBitmapHandler.
                new ImageRequest(view.getContext(), imageUrl, view, listener).enqueue();
            }
            else
            {
                JBLog.debugToLogcat(TAG, "setImage >> From memory cache > "+imageUrl);
                stopAnimation(view);
                restoreScaleType(view);
                view.setImageBitmap(bitmap);
                // Clearing the tag makes any request still running for this view fail the tag
                // check in OnBitmapHandler, so it cannot overwrite this bitmap.
                view.setTag(R.id.qj, null);

                if (listener != null)
                {
                    listener.onImageReady(true);
                }
            }
		}
	}

	/**
	 * Adds a file level to the cache. On a memory miss, the file named fileName is decoded and put
	 * in the memory cache, and then the four-argument overload finds it there. If the file is
	 * missing too, that overload downloads the image.
	 */
	public static void setImage(String imageUrl, String fileName, ImageView view, int drawable, ImageListener listener)
	{
		if (imageUrl == null || imageUrl.length() == 0) {
			if (drawable != -1) {
				view.setImageResource(drawable);
			} else {
				view.setImageBitmap(null);
			}
			if (listener != null) {
				JBLog.debug(TAG, "setImage >> onImageReady(null)");
				listener.onImageReady(false);
			}
		} else {
			JBLog.debugToLogcat(TAG, "setImage >> LruCacheManager check for url ="+imageUrl);
			Bitmap bitmap = LruCacheManager.getInstance().get(imageUrl);
			if (bitmap == null) {
				JBLog.debugToLogcat(TAG, "get bitmap from file");
				bitmap = loadBitmapFromFile(fileName);
				if(bitmap != null) {
					JBLog.debugToLogcat(TAG, "setImage >> LruCacheManager add bitmap from file");
					LruCacheManager.getInstance().put(imageUrl, bitmap);
				}
			}
			setImage(imageUrl, view, drawable, listener);
		}
	}

	/**
	 * Saves only when nothing is saved yet, so a second call keeps the original scale type rather
	 * than the CENTER set by startAnimation.
	 */
	private static void rememberScaleType(ImageView view) {
		if (view.getTag(R.id.qk) == null) {
			view.setTag(R.id.qk, view.getScaleType());
		}
	}

	/**
	 * Restores the saved scale type and clears it so the next loading cycle can save afresh; does
	 * nothing if none was saved.
	 */
	private static void restoreScaleType(ImageView view) {
		if (view.getTag(R.id.qk) instanceof ScaleType) {
			view.setScaleType((ScaleType)view.getTag(R.id.qk));
			view.setTag(R.id.qk, null);
		}
	}

	private static void startAnimation(ImageView view) {
		if (view.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable)view.getDrawable()).start();
			view.setScaleType(ScaleType.CENTER);
		}
	}

	/**
	 * Clears the view only when the current drawable is an animation, so a plain placeholder stays
	 * until the bitmap is set.
	 */
	private static void stopAnimation(ImageView view) {
		if (view.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable)view.getDrawable()).stop();
			view.setImageBitmap(null);
		}
	}
}

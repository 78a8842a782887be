/*
 * Downloads a firmware image from the descriptor's image URL into the app cache as xid plus ".jbi"
 * and hands on that File as the result. The stream is copied only when the response was
 * successful; on a read or write failure the partial file is deleted and the request reports
 * failure.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.net.Uri;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.FirmwareDescriptor;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareRequest
{
	public static class DownloadFirmware extends ArmstrongRequest<File>
	{
		public DownloadFirmware(Context context, FirmwareDescriptor descriptor,
				ArmstrongTask.OnTaskResultListener<File> onTaskResultListener)
		{
			super(context, 0, onTaskResultListener);
			imageUri = Uri.parse(descriptor.image_url);
			// The file name comes from the descriptor xid, so downloading the same xid again
			// overwrites the earlier file.
			cacheFile = new File(context.getCacheDir(), descriptor.xid + ".jbi");
			this.descriptor = descriptor;
		}

		private final Uri imageUri;
		private final File cacheFile;
		private final FirmwareDescriptor descriptor;

		@Override
		protected boolean isProviderAvailable()
		{
			if (!super.isProviderAvailable())
			{
				return false;
			}

			// We are going to try to download the image
			apiRequest.withUrl(imageUri.toString()).withMethod("GET").withNoCache().disableRetry();

			return true;
		}

		@Override
		protected boolean parseStream(InputStream input)
		{
			if (input != null && isSuccessful())
			{
				BufferedOutputStream output = null;
				try
				{
					output = new BufferedOutputStream(
							new FileOutputStream(cacheFile));
					byte[] buffer = new byte[1024];

					int amountRead;
					// read returns -1 at end of stream, which ends the loop; with a non-empty
					// buffer it does not return 0, so > 0 works as the end test.
					while ((amountRead = input.read(buffer)) > 0)
					{
						output.write(buffer, 0, amountRead);
					}

					output.flush();
					output.close();

					// The result is set only after flush and close succeed, so a listener never
					// gets a file that is still being written.
					setResult(cacheFile);

					return true; // success
				}
				catch (IndexOutOfBoundsException e)
				{
					JBLog.error("ArmstrongTask", "DownloadFirmware >>> IndexOutOfBoundsException: " + e.getMessage());
				}
				catch (IOException e)
				{
					JBLog.error("ArmstrongTask", "DownloadFirmware >>> IOException: " + e.getMessage());
				}

				// Reached only after an exception; the stream is closed so the file handle is
				// released before the file is deleted below.
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException e)
					{
						JBLog.error("ArmstrongTask", "DownloadFirmware >>> IOException: " + e.getMessage());
					}
				}

				// delete potentially partially downloaded file
				cacheFile.delete();
			}

			return false;
		}
	}
}

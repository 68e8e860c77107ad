/*
 * Fetches or opens an image, decodes it scaled to the display, shows it in an ImageSwitcher and
 * reports the outcome to DownloadListeners. play posts a DownloadBitmapTask to the UI thread. Its
 * background step holds mDownloadLock so only one decode runs at a time, and it copies http: URLs
 * into a per-instance temp file. onPostExecute then updates the view on the UI thread and notifies
 * listeners, reading the shared mLastError. The volatile mDownloadCancelled flag is set by stop
 * and cleanup, cleared by play, resume and setImageSwitcher, and polled at several points to
 * abandon work; cleanup frees the decode buffers, and only setImageSwitcher with a non-null view
 * recreates them.
 */
package com.pv.twonky.localrenderer.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.pv.util.FileUtils;
import com.pv.util.Log;
import com.pv.util.NumberUtils;
import com.pv.util.ObserverSet;
import com.pv.util.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageViewManager {

	private final static String TAG = "ImageViewManager";

	public static enum ImageLoadFailure {
		/**
		 * Undefined
		 */
		UNKNOWN,
		/**
		 * Downloading interrupted
		 */
		DOWNLOAD_INTERRUPTED,

		/**
		 * Image dimensions are incorrect
		 */
		BAD_IMAGE_DIMENSIONS,

		/**
		 * Issues with the url
		 */
		MALFORMED_URL,
		/**
		 * Download was cancelled
		 */
		DOWNLOAD_CANCELLED,

		/**
		 * IOException is observed
		 */
		IO_ERROR,

		/**
		 * Out of memory error observed
		 */
		OUT_OF_MEMORY
	}

	/**
	 * Its methods are called from onPostExecute, on the UI thread, through the listener set's
	 * proxy.
	 */
	public interface DownloadListener {
		/**
		 * Called when the downloading of image is complete.
		 * 
		 * @param img
		 *            Bitmap image.
		 */
		public void onImageDownloaded(Bitmap img);
		
		/**
		 * Called when the image download fails
		 * 
		 * @param code
		 * 			The last internal error type when download failed
		 */
		public void onImageLoadFailure(ImageLoadFailure code);
	}

	/*
	 * Instance of the image switcher in which the image
	 * is displayed.
	 */
	private ImageSwitcher mImageSwitcher;
	/*
	 * Length of the transition between two 
	 * consecutive images
	 */
	private final int TRANSITION_DURATION = 500;
	/**
	 * Serialises play, pause and resume so their UI-thread postings do not interleave.
	 */
	private Object mRequestLock = new Object();
	/**
	 * Held by a task's background step for its whole load and decode; cleanup waits on it briefly.
	 */
	private ReentrantLock mDownloadLock = new ReentrantLock();

	/**
	 * Written by caller threads and read by the background and UI steps, hence volatile; a later
	 * play clears it, so any task still running also sees it cleared.
	 */
	private volatile boolean mDownloadCancelled = false;
	/**
	 * 16 KB scratch buffer passed to the decoder as inTempStorage and shared by every task, which
	 * the download lock serialises.
	 */
	private byte[] mByteArrayForBitmap;
	private BitmapFactory.Options mBfOpt;
	private ObserverSet<DownloadListener> mListeners;

	/**
	 * The latest error code logged when downloading the image
	 */
	private ImageLoadFailure mLastError = ImageLoadFailure.UNKNOWN;
	private Context mContext = null;
	private Display mDisplay = null;

	private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

		protected Bitmap doInBackground(String... url) {
			Log.d(TAG, "doInBackground");

			// Reset for each task; whatever value is left when doInBackground returns null is what
			// onPostExecute reports.
			mLastError = ImageLoadFailure.UNKNOWN;

			// try and acquire lock so that only one
			// thread can grab the images at a time
			try {
				// Retries each second so that a cancellation is noticed while waiting behind
				// another task.
				while (!mDownloadLock.tryLock(1, TimeUnit.SECONDS)) {
					if (mDownloadCancelled)
						return null;
				}
			} catch (InterruptedException ex) {
				mLastError = ImageLoadFailure.DOWNLOAD_INTERRUPTED;
				return null;
			}

			try {
				// Exactly one argument is expected, as play passes.
				if (url.length != 1) {
					Log
							.e(TAG,
									"Invalid argument passed to DownloadBitmapTask");
					mLastError = ImageLoadFailure.MALFORMED_URL;
					return null;
				}

				String imageLocation = url[0];

				if (TextUtils.isEmpty(imageLocation)) {
					Log.e(TAG, "URL is empty");
					mLastError = ImageLoadFailure.MALFORMED_URL;
					return null;
				}

				InputStream is = null;
				String filename = imageLocation;

				try {

					// check for http://
					if (imageLocation.startsWith("http:")) {
						// Only strings starting with http: are fetched; anything else, https:
						// included, is opened as a local file path.
						HttpGet httpRequest = new HttpGet(imageLocation);
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient
								.execute(httpRequest);
						HttpEntity entity = response.getEntity();
						// The whole body is written to the temp file before decoding starts;
						// writeFile aborts with an IOException on cancellation.
						writeFile(entity.getContent(), getTempFile());
						filename = getTempFile();
					}

					is = new FileInputStream(filename);

					// try and clean up memory ...
					System.gc();

					if (mDownloadCancelled) {
						mLastError = ImageLoadFailure.DOWNLOAD_CANCELLED;
						return null;
					}

					// Bounds-only pass: with inJustDecodeBounds set, the decoder fills outWidth
					// and outHeight without allocating pixels.
					mBfOpt.inTempStorage = mByteArrayForBitmap;
					mBfOpt.inSampleSize = 1;
					mBfOpt.outHeight = mBfOpt.outWidth = 0;
					mBfOpt.inJustDecodeBounds = true;

					// get the image dimensions only
					imgBitmap = BitmapFactory.decodeStream(is, null, mBfOpt);
					// A non-positive width means the image header could not be decoded.
					if (1 == (mBfOpt.outWidth <= 0 ? 1 : 0)) {
						mLastError = ImageLoadFailure.BAD_IMAGE_DIMENSIONS;
						throw new IOException(
								"Could not decode image dimensions for "
										+ imageLocation);
					}

					if (mDownloadCancelled)
						return null; // just bail ...

					int dispWidth = 0;
					int dispHeight = 0;

					if (mDisplay != null) {
						dispWidth = mDisplay.getWidth();
						dispHeight = mDisplay.getHeight();
					}

					// With a usable display, the larger of the two per-axis ratios from
					// roundUpDivide becomes the sample size, so the axis that overflows more
					// decides; otherwise it stays 1 and the image decodes at full size.
					if (dispWidth > 0 && dispHeight > 0) {
						// work out an approximate sample size ...
						int iSampleSize = NumberUtils.roundUpDivide(
								mBfOpt.outWidth, dispWidth);
						int jSampleSize = NumberUtils.roundUpDivide(
								mBfOpt.outHeight, dispHeight);
						mBfOpt.inSampleSize = (iSampleSize > jSampleSize) ? iSampleSize
								: jSampleSize;
					}

					// get the actual image
					mBfOpt.inJustDecodeBounds = false;

					// The bounds pass consumed the stream, so the file is reopened for the full
					// decode.
					is.close();
					is = new FileInputStream(filename);
					imgBitmap = BitmapFactory.decodeStream(is, null, mBfOpt);

					// check if the image needs to be rotated
					// only supported in OS Level 5 or later
					if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
						int rotateByAmount = new ExifInterfaceWrapper(filename)
								.GetRotationAmount();
						// Only a positive amount produces a new, rotated bitmap; otherwise the
						// decoded one is kept.
						if (rotateByAmount > 0) {
							Matrix matrix = new Matrix();
							matrix.postScale(1, 1);
							// rotate clockwise by specific amount
							matrix.postRotate(rotateByAmount);
							Log.d(TAG, "Rotated image by " + rotateByAmount
									+ " degrees");
							imgBitmap = Bitmap.createBitmap(imgBitmap, 0, 0,
									imgBitmap.getWidth(), imgBitmap.getHeight(),
									matrix, true);
						}
					}

				} catch (MalformedURLException me) {
					Log.e(TAG, me.toString());
					imgBitmap = null;
					mLastError = ImageLoadFailure.MALFORMED_URL;
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					imgBitmap = null;
					mLastError = ImageLoadFailure.IO_ERROR;
				} catch (OutOfMemoryError oe) {
					Log.e(TAG, oe.toString());
					imgBitmap = null;
					mLastError = ImageLoadFailure.OUT_OF_MEMORY;
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					imgBitmap = null;
					mLastError = ImageLoadFailure.UNKNOWN;
				}

				// Closes the stream both after success and after a caught error.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				}

				// Deletes this instance's temp path whether or not a copy was written; a local
				// source file is left alone because filename is not used here.
				File file = new File(getTempFile());
				try {
					file.delete();
				} catch (Exception e) {
				}
				return imgBitmap;
			} finally {
				// Releases the lock on every path after it was acquired, early returns included.
				mDownloadLock.unlock();
			}
		}

		/**
		 * Runs on the UI thread. A cancelled task reports nothing; otherwise listeners get exactly
		 * one callback, and an attached view is hidden on failure or shows the new image on
		 * success.
		 */
		protected void onPostExecute(Bitmap imgBitmap) {
			Log.d(TAG, "onPostExecute");
			if (mDownloadCancelled) {
				Log.d(TAG, "Image download cancelled");
			} else if (mImageSwitcher == null) {
				// otherwise inform the listeners that image has been downloaded
				Log.d(TAG, "No imageview found");
				if (imgBitmap == null) {
					Log.d(TAG, "Bitmap could not be downloaded");
					mListeners.proxy().onImageLoadFailure(mLastError);
				}
				else 
					mListeners.proxy().onImageDownloaded(imgBitmap);
			} else if (imgBitmap == null) {
				mImageSwitcher.setVisibility(View.INVISIBLE);
				mListeners.proxy().onImageLoadFailure(mLastError);
			} else {
				mImageSwitcher.setVisibility(View.VISIBLE);
				// Loads the switcher's off-screen child and then swaps it in so the switcher plays
				// its transition; the cast requires the children to be ImageViews.
				ImageView iv = (ImageView)mImageSwitcher.getNextView();
				iv.setImageBitmap(imgBitmap);
				mImageSwitcher.showNext();
				mListeners.proxy().onImageDownloaded(imgBitmap);
			}
		}
	}

	/**
	 * Last decoded bitmap, written by the background step; setImageSwitcher redisplays it on a
	 * newly attached view and cleanup drops it.
	 */
	private Bitmap imgBitmap = null;

	public ImageViewManager(Context cntxt, ImageSwitcher imgView) {
		this(cntxt, imgView, null);
	}

	public ImageViewManager(Context cntxt, ImageSwitcher imgView, Display d) {
		mListeners = new ObserverSet<DownloadListener>(
				DownloadListener.class);

		// The context is required for the window service and for the temp directory.
		if (cntxt == null)
			throw new NullPointerException();

		mContext = cntxt;
		// Without a given display, the window manager's default display sizes the images.
		mDisplay = d == null ? ((WindowManager) cntxt
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				: d;
		mImageSwitcher = imgView;
		mByteArrayForBitmap = new byte[16 * 1024];
		mBfOpt = new BitmapFactory.Options();
		Log.d(TAG, "new ImageViewManager");
	}

	public void addDownloadListener(DownloadListener l) {
		mListeners.add(l);
	}

	public void removeDownloadListener(DownloadListener l) {
		mListeners.remove(l);
	}

	public ImageSwitcher getImageSwitcher() {
		return mImageSwitcher;
	}

	public void setImageSwitcher(ImageSwitcher imgv) {
		mImageSwitcher = imgv;
		// Attaching a view re-arms the manager and recreates buffers that cleanup released;
		// passing null runs cleanup instead.
		if (mImageSwitcher != null) {
			mDownloadCancelled = false;
			if (mByteArrayForBitmap == null)
				mByteArrayForBitmap = new byte[16 * 1024];
			if (mBfOpt == null) {
				mBfOpt = new BitmapFactory.Options();
			}
			if (imgBitmap != null) {
				// The view is touched on the UI thread; the null check inside the runnable covers
				// a detach that happens before it runs.
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mImageSwitcher != null) {
							final BitmapDrawable dNew = new BitmapDrawable(
									imgBitmap);
							mImageSwitcher.setImageDrawable(dNew);
							mImageSwitcher.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		} else
			cleanup();
		Log.d(TAG, "setImageView");
	}

	public void stopDownload(boolean bCancel) {
		mDownloadCancelled = bCancel;
		Log.d(TAG, "stopDownload");
	}

	/**
	 * Cleans up the resources used.
	 */
	public void cleanup() {
		Log.d(TAG, "cleanup");
		// Setting the flag first makes a waiting or running task bail out so the lock can be
		// taken.
		mDownloadCancelled = true;

		// wait briefly for a running download to release the lock
		try {
			// Waits up to three seconds for a running decode to finish; the lock is released at
			// once because it only serves to wait.
			if (mDownloadLock.tryLock(3, TimeUnit.SECONDS)) {
				mDownloadLock.unlock();
			}
		} catch (InterruptedException ignored) {
		}

		File file = new File(getTempFile());
		try {
			file.delete();
		} catch (Exception e) {
		}
		// After this, decoding needs setImageSwitcher with a non-null view to recreate the
		// buffers.
		imgBitmap = null;
		mByteArrayForBitmap = null;
		mBfOpt = null;
		// try and clean up memory ...
		System.gc();
	}

	/**
	 * Returns true only if the latch opened within three seconds; a timeout or an interrupt gives
	 * false.
	 */
	private boolean waitForLatch(final CountDownLatch latch) {
		Log.d(TAG, "waitForLatch");
		try {
			boolean ok = latch.await(3, TimeUnit.SECONDS);
			if (!ok) {
				Log.d(TAG, "waitForlatch timed out!");
				return false;
			} else
				return true;
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public void disablePlayback() {
		Log.d(TAG, "disablePlayback");

		// Posts a runnable that does nothing but count down, so the caller blocks until the UI
		// thread runs it or three seconds pass.
		final CountDownLatch latch = new CountDownLatch(1);

		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				latch.countDown();
			}
		});

		waitForLatch(latch);
	}

	/**
	 * Pauses playback by synchronising with the UI thread.
	 * 
	 * @return 0
	 */
	public int pause() {
		Log.d(TAG, "pause");
		// Only synchronises with the UI thread; no download or view state changes here.
		synchronized (mRequestLock){
			final CountDownLatch latch = new CountDownLatch(1); 
			ThreadUtils.runOnUiThread(new Runnable(){
				public void run() {
					latch.countDown();
				}
			});

			waitForLatch(latch);
		}
		return 0;
	}

	/**
	 * Starts playback.
	 *
	 * @param url URL for the bitmap or a file name
	 * @return 0
	 */
	public int play(String url) {
		mDownloadCancelled = false;
		Log.d(TAG, "play");
		synchronized (mRequestLock) {
			final String imageUrl = url;
			// Returns without waiting; the task is created and executed on the UI thread, as
			// AsyncTask requires.
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					new DownloadBitmapTask().execute(imageUrl);
				}
			});
		}
		return 0;
	}

	/**
	 * Resumes playback
	 * @return 0
	 */
	public int resume() {
		mDownloadCancelled = false;
		Log.d(TAG, "resume");
		synchronized (mRequestLock) {
			final CountDownLatch latch = new CountDownLatch(1);
			ThreadUtils.runOnUiThread(new Runnable(){
				public void run() {
					latch.countDown();
				}
			});
			waitForLatch(latch);
		}
		return 0;
	} 

	/**
	 * If playing, stops playback.
	 */
	public int stop() {
		Log.d(TAG, "stop");
		// Cancels any running task before synchronising; the image already on screen stays in
		// place.
		mDownloadCancelled = true;
		disablePlayback();
		return 0;
	}

	private void writeFile(InputStream internetStream, String strDestination)
			throws IOException {
		OutputStream out = null;
		try {
			int nRead;
			byte[] data = new byte[1024 * 4];
			out = new FileOutputStream(strDestination);
			// Copies in 4 KB chunks until read returns 0 or -1, checking for cancellation after
			// each chunk.
			while ((nRead = internetStream.read(data)) > 0) {
				out.write(data, 0, nRead);

				// bail if cancellation has been observed ...
				if (mDownloadCancelled) {
					out.close();
					// This exception reaches doInBackground's IOException handler.
					throw new IOException("cancelled");
				}
			}
			if (out != null)
				out.close();
		} catch (IOException ex) {
			// ignore errors while closing
			try {
				out.close();
			} catch (Exception e) {
			}
			throw ex;
		}
	}

	/**
	 * A temporary file location for downloading
	 * the image
	 */
	private String getTempFile() {
		// One path per instance, named by hashCode; tasks of the same manager reuse it one at a
		// time under the download lock.
		return FileUtils.getTempDirectory(mContext, "twonky")
				+ java.io.File.separator + hashCode();
	}
	
	
	
	
}

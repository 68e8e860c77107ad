package com.pv.data.cache.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pv.data.cache.BitmapFetcher;
import com.pv.util.FileUtils;
import com.pv.util.Instrumentation;
import com.pv.util.Log;
import com.pv.util.NumberUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads a bitmap for a request, trying the shared database cache first and then the network. It
 * downscales the result to the requested size and queues a save back to the cache.
 */
public class BitmapFetcherImpl extends BitmapFetcher<Bitmap> {
	private static final String					TAG				= "BitmapFetcher";

	/**
	 * The database, save queue and save thread are static, so every fetcher in the process shares
	 * one cache and one writer thread.
	 */
	private static BitmapDB						sBitmapDB		= null;
	private static BlockingQueue<Runnable>		mSaveQueue		= new LinkedBlockingQueue<Runnable>();
	private static Integer						sSyncThing		= 1;

	private Throwable							mErrorThrowable;

	private Context								mContext		= null;
	private static Thread						mSaveThread		= null;
	private AsyncTaskFetcherWrapper				mAsyncTaskFetcherWrapper	= null;

	public BitmapFetcherImpl(Context context, String requestString, String uri, int reqWidth, int reqHeight) {
		super(requestString, uri, -1, reqWidth, reqHeight);
		mContext = context;

		mAsyncTaskFetcherWrapper = new AsyncTaskFetcherWrapper();
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public void run() {
		Log.e(TAG,
				"BitmapFetcherImpl who called run?? this is deprecated!!");
	}

	@Override
	public Thread start() {
		Log.v(TAG, "BitmapFetcherImpl start");
		start_serial();
		return null;
	}

	@Override
	public boolean cancel() {
		Log.v(TAG, "BitmapFetcherImpl cancel");
		return cancelAsyncTask();
	}

	/** Starts fetching the bitmap on the wrapped AsyncTask. */
	private final void start_serial() {
		mAsyncTaskFetcherWrapper.execute((Void) null);
	}

	private final boolean cancelAsyncTask() {
		return mAsyncTaskFetcherWrapper.cancel(true);
	}

	private class AsyncTaskFetcherWrapper extends AsyncTask<Void, Void, Throwable> {

		@Override
		protected Throwable doInBackground(Void... params) {
			if (!isCancelled()) {
				Log.e(TAG, "BitmapFetcherImpl AsyncTaskFetcherWrapper: doInBackground");

				// The result is written to the outer field here. Errors are reported through
				// mErrorThrowable, because fetchBitmap catches everything itself.
				mBitmap = fetchBitmap(mUri, getRequestedWidth(), getRequestedHeight());

				if (mErrorThrowable != null) {
					return mErrorThrowable;
				}
			}
			return null;
		}

		/**
		 * Takes the result argument, so it only runs on platforms that call the one-argument
		 * onCancelled.
		 */
		protected void onCancelled(Throwable result) {
			Log.e(TAG, "BitmapFetcherImpl AsyncTaskFetcherWrapper: oncanceled");
			notifyCanceled();
		}

		@Override
		protected void onPostExecute(Throwable result) {
			if (result == null) {
				done();
			} else {
				notifyError(result);
			}
		}
	}

	/**
	 * Fetch the bitmap from a URI and return it
	 * 
	 * @param uri
	 *            The URI to fetch.
	 * @return The bitmap of the URI specified.
	 */
	@Override
	public Bitmap fetchBitmap(String uri, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		InputStream urlStream = null;
		URLConnection conn = null;
		URL url = null;
		InputStream in = null;

		try {
			// Request garbage collection before loading the image.
			System.gc();
			// The cache accepts any stored entry at least as large as requested, so the result may
			// still need the scale-down further below.
			bitmap = fetchFromDB(getBitmapKey(), reqWidth, reqHeight);
			if (bitmap != null) {
				Log.i(TAG, "Bitmap " + getBitmapKey() + " loaded from database.");
			} else {
				if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");

				Instrumentation.Stopwatch timer = Instrumentation.start("Load bitmap from URI.");

				url = new URL(uri);
				conn = url.openConnection();
				conn.connect();
				urlStream = conn.getInputStream();
				in = new BufferedInputStream(urlStream, 1024);

				BitmapFactory.Options options = new BitmapFactory.Options();

				// Calculate best resampling size.
				if (reqWidth > 0 && reqHeight > 0) {
					// Just get the dimensions for now.
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
					BitmapFactory.decodeStream(in, null, bounds);
					if (bounds.outHeight > 0 && bounds.outWidth > 0) {
						// Preloaded OK. Reset the input stream for the actual load;
						try {
							in.reset();
						} catch (IOException e1) {
							// If the bitmap doesn't support reset, we need to reopen
							// the input stream. This is a last resort, and it's expensive.
							if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
							Log.w(TAG, "Input stream for bitmap " + uri + " couldn't be reset, reconnecting instead.");
							urlStream.close();
							in.close();
							conn = url.openConnection();
							conn.connect();
							urlStream = conn.getInputStream();
							in = new BufferedInputStream(urlStream, 1024);
						}
					} else {
						// Some bitmaps can't be preloaded.
						// Since it can't read bounds directly from the URL stream, then we'll write it to disk first
						// (buffering in the process) and then read the bounds from the file stream.
						if (uri.toLowerCase().contains(".tif")) {
							throw new NullPointerException("Could not load bitmap " + uri + ": TIFF format not supported.");
						} else {
							if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
							Log.w(TAG, "Bitmap " + uri + " couldn't be preloaded from network stream, switching to file stream.");
							urlStream.close();
							in.close();
							conn = url.openConnection();
							conn.connect();
							urlStream = conn.getInputStream();
							writeTempFile(urlStream);
							InputStream in2 = new FileInputStream(BitmapFetcherImpl.this.getTempFile());
							if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
							BitmapFactory.decodeStream(in2, null, bounds);
							in2.close();
							in = new FileInputStream(BitmapFetcherImpl.this.getTempFile());
						}
					}

					if (bounds.outHeight > 0 && bounds.outWidth > 0) {
						// Rounds the smaller of the two ratios. For example, a 1000x800 source for
						// 300x300 gives min(3.33, 2.67) = 2.67, which rounds to 3. The image may
						// then come out smaller than requested along one side.
						int factor = Math.round(Math.min(NumberUtils.divide(bounds.outWidth, reqWidth),
								NumberUtils.divide(bounds.outHeight, reqHeight)));
						if (factor > 1) {
							options.inSampleSize = factor;
							float scale = NumberUtils.divide(1, factor);
							Log.v(TAG,
									"Resample bitmap " + uri + " at 1:" + factor + " " + bounds.outWidth + "x" + bounds.outHeight + "->"
											+ scale(bounds.outWidth, scale) + "x" + scale(bounds.outHeight, scale) + " to fit " + reqWidth
											+ "x" + reqHeight + ".");
						} else {
							Log.v(TAG, "No resampling needed for bitmap " + uri + ": size = " + bounds.outWidth + "x"
									+ bounds.outHeight + ", preferred = " + reqWidth + "x" + reqHeight + ".");
						}
					} else {
						Log.w(TAG, "Bitmap " + uri + " dimensions couldn't be preloaded.");
					}
				} else {
					Log.w(TAG, "Couldn't calculate resampling for bitmap " + uri + ": destination size " + reqWidth + "x"
							+ reqHeight + ".");
				}

				// Now try decode the bitmap based on options calculated above.
				if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				urlStream.close();

				// If decoding from the network stream failed, retry through a temp file.
				if (bitmap == null && !(in instanceof FileInputStream)) {
					if (isCanceled()) throw new CancellationException("Bitmap fetching canceled.");
					Log.w(TAG, "Retrying bitmap " + uri + " using file stream.");
					conn = url.openConnection();
					conn.connect();
					urlStream = conn.getInputStream();
					writeTempFile(urlStream);
					InputStream fileIn = new FileInputStream(BitmapFetcherImpl.this.getTempFile());
					bitmap = BitmapFactory.decodeStream(fileIn, null, options);
					fileIn.close();
					urlStream.close();
				}

				if (bitmap == null) {
					throw new NullPointerException("Could not load bitmap " + uri + ".");
				} else {
					timer.stop(); // Since bitmap not null, assume success and record time.
					Log.i(TAG, "Bitmap " + uri + " loaded from URI.");
				}
			}

			// Compare requested size to size of bitmap returned
			if (reqWidth > 0 && reqHeight > 0) {
				// Uses the larger ratio so both sides stay at or above the request. For example,
				// 600x400 for 300x300 gives max(0.5, 0.75) = 0.75, which yields 450x300.
				float idealScale = Math.max(NumberUtils.divide(reqWidth, bitmap.getWidth()), NumberUtils.divide(reqHeight, bitmap.getHeight()));
				if (idealScale < 1) {
					// Bitmap is larger than requested. Scale it down.
					Instrumentation.Stopwatch timer = Instrumentation.start("Resize bitmap after loading.");
					int scaledWidth = scale(bitmap.getWidth(), idealScale);
					int scaledHeight = scale(bitmap.getHeight(), idealScale);
					Log.w(TAG,
							"Resample bitmap " + uri + " " + Math.round(100 * idealScale) + "% after loading, " + bitmap.getWidth() + "x"
									+ bitmap.getHeight() + "->" + scaledWidth + "x" + scaledHeight + " to fit " + reqWidth + "x" + reqHeight
									+ ".");
					bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
					timer.stop();
				}
			}

			// Save the bitmap in the database
			if (!isInDB(getBitmapKey(), reqWidth, reqHeight)) {
				Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG; // Default to png
				// The format is guessed from the URI text only. Anything that is not named jpg or
				// jpeg is stored as PNG.
				if (uri.toLowerCase().contains(".jpg") || uri.toLowerCase().contains(".jpeg")) {
					format = Bitmap.CompressFormat.JPEG;
				}
				saveToDB(bitmap, getBitmapKey(), format, reqWidth, reqHeight);
			}
		} catch (CancellationException err) {
			// Cancellation does not set mErrorThrowable, so doInBackground returns null for it.
			notifyCanceled();
		} catch (Throwable err) {
			mErrorThrowable = err;
			Log.e(TAG, "Exception fetching bitmap: " + err.toString() + " " + this.toString());
		}

		// Cleanup
		deleteTempFile();

		return bitmap;
	}

	private String getTempFile() {
		// The name comes from the identity hash code, so two live fetchers could collide on the
		// same path.
		return FileUtils.getTempDirectory(mContext, "examples") + File.separator + hashCode();
	}

	private void writeTempFile(InputStream is) throws IOException {
		OutputStream os = null;
		String filename = getTempFile();
		try {
			final byte buffer[] = new byte[4096];
			int bytesRead = 0;
			os = new FileOutputStream(filename);
			while (true) {
				bytesRead = is.read(buffer);
				// A read of 0 bytes is also treated as end of stream.
				if (bytesRead <= 0) break;
				os.write(buffer, 0, bytesRead);
				if (isCanceled()) { // Check to see if task has been canceled.
					os.close();
					throw new CancellationException("Bitmap fetching canceled.");
				}
			}
			os.close();
		} catch (IOException err) {
			try {
				os.close();
			} catch (Exception err2) {}
			throw err;
		}
	}

	private void deleteTempFile() {
		try {
			File temp = new File(getTempFile());
			if (temp.exists()) temp.delete();
		} catch (Throwable err) {
			Log.e(TAG, "Error deleting bitmap temp file " + getTempFile() + ": " + err);
		}
	}

	/**
	 * Fetch the specified bitmap from the database, if it exists.
	 * 
	 * @param bitmapKey
	 *            The bitmap key to fetch.
	 * @return the bitmap, or null if none was found.
	 */
	private Bitmap fetchFromDB(String bitmapKey, int reqWidth, int reqHeight) throws Throwable {
		Bitmap bitmap = null;

		BitmapDB db = getBitmapDB();
		if (db != null) {
			Instrumentation.Stopwatch timer = Instrumentation.start("Load bitmap from database.");
			bitmap = db.getBitmap(bitmapKey, reqWidth, reqHeight);
			if (bitmap != null) {
				timer.stop();
				Log.i(TAG, "Bitmap " + bitmapKey + " loaded from database. Size = " + bitmap.getWidth() + "x"
						+ bitmap.getHeight() + ".");
			}
		}
		return bitmap;
	}

	private boolean isInDB(String bitmapURL, int reqWidth, int reqHeight) {
		BitmapDB db = getBitmapDB();
		if (db != null) {
			try {
				return db.isStored(bitmapURL, reqWidth, reqHeight);
			} catch (Throwable err) {
				Log.e(TAG, "Error checking bitmap in database: " + err + ".");
			}
		}
		return false;
	}

	/**
	 * Save the specified bitmap to the database in a background thread.
	 * 
	 * @param bitmap
	 * @param bitmapKey
	 * @param format
	 * @param targetWidth
	 * @param targetHeight
	 */
	private void saveToDB(final Bitmap bitmap, final String bitmapKey, final Bitmap.CompressFormat format,
			final int targetWidth, final int targetHeight) {
		BitmapDB db = getBitmapDB();
		if (db != null && bitmap != null) {
			final BitmapDB finalDB = db;
			// The bitmap is captured by reference and compressed later on the save thread, so it
			// must not be recycled after it is returned.
			mSaveQueue.add(new Runnable() {
				public void run() {
					Instrumentation.Stopwatch timer = Instrumentation.start("Save bitmap to database.", TimeUnit.MILLISECONDS);
					if (finalDB.putBitmap(bitmapKey, bitmap, format, targetWidth, targetHeight)) {
						long time = timer.stop();
						Log.i(TAG, "Bitmap " + bitmapKey + " saved to database in " + String.valueOf(format) + " format. Time = "
								+ time + "ms. Size = " + bitmap.getWidth() + "x" + bitmap.getHeight() + ".");
					}
				}
			});
			// Locks the queue object so that only one writer thread is ever created. The thread
			// loops forever, and putBitmap calls run one at a time on it.
			synchronized (mSaveQueue) {
				if (mSaveThread == null) {
					mSaveThread = new Thread(new Runnable() {
						public void run() {
							while (true) {
								try {
									mSaveQueue.take().run(); // Will block until next runnable becomes available.
								} catch (InterruptedException ie) {} // Ignore, wait for next object.
							}
						}
					});
					// The thread is not a daemon thread.
					mSaveThread.setPriority(Thread.MIN_PRIORITY); // Run it in the background
					mSaveThread.start();
				}
			}
		}
	}

	/** Get the bitmap database, creating it if necessary. */
	private BitmapDB getBitmapDB() {
		// Double-checked locking on a non-volatile static field. Locking on a boxed Integer shares
		// the monitor with any other code that locks the cached Integer 1.
		if (sBitmapDB == null) {
			synchronized (sSyncThing) {
				if (sBitmapDB == null) {
					// Uses a 20 MB cap and shrinks by 50 percent when full. The first caller's
					// Context is the one kept for the shared database.
					sBitmapDB = new BitmapDB(mContext, "thumbs", 20, 50);
					sBitmapDB.open();
				}
			}
		}
		return sBitmapDB;
	}
}

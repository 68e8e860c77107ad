/*
 * Fetches images over HTTP and writes images to disk. downloadImage makes two GET requests for the
 * same address: the first reads only the bounds to pick a sample factor, and the second decodes a
 * reduced bitmap and stores it in the cache. downloadImage2File streams raw bytes to a file, and
 * bitmap2File writes a decoded bitmap as JPEG. Both file methods return null and delete the
 * partial file on failure. One shared instance holds two HTTP clients, one per kind of download.
 */
package com.selrovik.wdremote.localmedia.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {
	private static final String tag = ImageDownloader.class.getName();

	/**
	 * Target edge length in pixels used to choose the sample factor.
	 */
	private static final int HEIGHT = 200;

	private static ImageDownloader instance;

	private HttpClient httpclient;
	private HttpClient fileClient;

	private ImageDownloader() {
		httpclient = new DefaultHttpClient();
		fileClient = new DefaultHttpClient();
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ImageDownloader getInstace() {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/**
	 * Returns the reduced bitmap, also cached under the raw url, or null if any step throws;
	 * errors are logged, not rethrown.
	 */
	public Bitmap downloadImage(String url) {
		Bitmap imageBitmap = null;
		InputStream is = null;
		try {
			String encodedURL = StringUtils.encodeUrl(url);
			HttpGet httpRequest = new HttpGet(encodedURL);

			Log.d(tag, "encodedURL " + encodedURL);

			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			BitmapFactory.Options options = new BitmapFactory.Options();

			// Read only the image bounds first
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated; this pass uses up the stream, so it is closed and the image is
			// requested again below.
			BitmapFactory.decodeStream(is, null, options);
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
			}

			int scaleFactor = 1;
			int originalWidth = options.outWidth;
			int originalHeight = options.outHeight;
			// The factor starts from the shorter side divided by HEIGHT, then grows until the
			// pixel count fits. For 1600x1200: round(1200/200)=6, and 1,920,000/36 is about
			// 53,333, under 80,000, so 6 is kept. If neither side exceeds 200, the factor stays 1.
			if (originalWidth > HEIGHT || originalHeight > HEIGHT) {
				if (originalWidth > originalHeight) {
					scaleFactor = Math.round((float) originalHeight / HEIGHT);
				} else {
					scaleFactor = Math.round((float) originalWidth / HEIGHT);
				}
				// keep the decoded image at or below 80000 pixels
				float pixelCount = originalWidth * originalHeight;
				while ((pixelCount / (scaleFactor * scaleFactor)) > (400 * 200)) {
					scaleFactor++;
				}
			}

			encodedURL = StringUtils.encodeUrl(url);
			httpRequest = new HttpGet(encodedURL);
			response = httpclient.execute(httpRequest);
			entity = response.getEntity();
			is = entity.getContent();

			// Decode the downscaled bitmap
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;

			imageBitmap = BitmapFactory.decodeStream(is, null, options);

			// save in cache
			LocalMediaController.getInstance().getCacheManager().put(url, imageBitmap);

			return imageBitmap;

		} catch (Exception e) {
			Log.e(tag, "downloadImage", e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				// ignore
			}
		}

		return imageBitmap;
	}

	/**
	 * Returns file once the whole body is copied, or null after logging and deleting any partial
	 * file; a status outside 200 to 299 counts as failure.
	 */
	public File downloadImage2File(String urlString, File file) {
		InputStream is = null;
		BufferedOutputStream bos = null;
		try {
			HttpGet httpRequest = new HttpGet(urlString);
			HttpResponse response = fileClient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP status " + status);
			}

			bos = new BufferedOutputStream(new FileOutputStream(file));

			byte[] buf = new byte[8192];
			int c = 0;

			// Copies in 8 KB chunks until read returns -1 at end of stream, flushing after each
			// chunk.
			while ((c = is.read(buf)) != -1) {
				bos.write(buf, 0, c);
				bos.flush();
			}
		} catch (Exception e) {
			Log.e(tag, "downloadImage", e);

			// delete failed downloaded file
			try {
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception ignore) {
			}

			file = null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				// ignore
			}

			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}

		return file;
	}

	/**
	 * save bitmap as jpeg
	 */
	public File bitmap2File(Bitmap bitmap, File file) {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Writes at JPEG quality 100; on any exception the partial file is deleted and null is
			// returned.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		} catch (Exception e) {
			Log.e(tag, "bitmap2File exception " , e);

			// delete failed generate file
			try {
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception ignore) {
			}

			file = null;
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}

		return file;
	}
}

package com.pv.twonky.localserver.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.pv.nmc.tm_nmc_common_j;
import com.pv.nmc.tm_nmc_thumbnailGeneratorInterface;
import com.pv.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**************************************************************************
 * Purpose : Implement thumbnail generation for Android.
 **************************************************************************/
public class VideoThumbGenerator implements tm_nmc_thumbnailGeneratorInterface  {
	
	private static final String TAG = "VideoThumbGenerator";

    private TwonkyLocalServerImpl mMediaServer;
    private static final int MICRO_THUMBNAIL_WIDTH = 96; 
    private static final int MICRO_THUMBNAIL_HEIGHT = 96; 
    private static final int ROTATION_0 = 0; 
    private static final int ROTATION_90 = 90; 
    private static final int ROTATION_180 = 180; 
    private static final int ROTATION_270 = 270; 
    
    private static class MediaType {
        private static String AUDIO		= "audio";
        private static String VIDEO		= "video";
        private static String IMAGE		= "photo";
        private static String OTHER		= "other";

        /**
         * Determine the media type based on a URL or a media path
         * @param url
         * @return mediaType
         */
        public static String getMediaType(String url) {
        	String result;
            String path = Uri.parse(url).getPath();
            
            // path can be null for non media urls
            if (path == null) {
            	result = OTHER;
            } else {
	            path = path.toLowerCase();
	            if (path.endsWith(".mp3")) {
	            	result = AUDIO;
	            } else if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".m4v") || path.endsWith(".3g2")) {
	            	result = VIDEO;
	            } else if (path.endsWith(".m4a")) {
	            	result = AUDIO;
	            } else if (path.endsWith(".wmv")) {
	            	result = VIDEO;
	            } else if (path.endsWith(".wma")) {
	            	result = AUDIO;
	            } else if (path.endsWith(".asf")) {
	            	result = VIDEO;
	            } else if (path.endsWith(".bmp")) {
	            	result = IMAGE;
	            } else if (path.endsWith(".gif")) {
	            	result = IMAGE;
	            } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
	            	result = IMAGE;
	            } else if (path.endsWith(".png")) {
	            	result = IMAGE;
	            } else if (path.endsWith(".mov")) {
	            	result = VIDEO;
	            } else if (path.indexOf(".ism") != -1) { // using indexOf since url may be suffix by a query
	    	    	result = VIDEO;
	            } else if (path.indexOf(".tts") != -1 || path.indexOf(".m2ts") != -1 || path.indexOf(".mts") != -1) { // using indexOf since url may be suffix by a query
	    	    	result = VIDEO;
	            } else if (path.indexOf(".ts") != -1 || path.indexOf(".m2t") != -1) { // using indexOf since url may be suffix by a query
	    	    	result = VIDEO;
	            } else if (path.indexOf(".mkv") != -1) {
	    	    	result = VIDEO;
	            } else {
	            	result = OTHER;
	            }
            }
            
            return result;
        }
    }
    
    public VideoThumbGenerator(TwonkyLocalServerImpl mediaServer) {
        mMediaServer = mediaServer;
        // Constructing a generator makes it the registered native thumbnail generator, replacing
        // any earlier one.
        tm_nmc_common_j.registerTwonkyThumbnailGenerator(this);
    }
    
    /**
     * Clean up generator
     */
    public void release() {
        tm_nmc_common_j.registerTwonkyThumbnailGenerator(null);
        mMediaServer = null;
    }
   
    
    /**
     * Generate thumbnail for video from given video file
     */
    public int generateVideoThumbnail(String infile, String outfile, int width, int height, int params) {
    	Log.i(TAG, "generateVideoThumbnail, infile="+infile);
    	// Return codes used here: 0 success, 2 invalid input or type, 412 target exists or
    	// unsupported, 14 encode failure, 8 out of memory.
    	int result = 2;
    	
    	if (infile == null || outfile == null || width<=0 || height<=0) {
    		result = 2;
    	} else {
        	File tgtfile = new File(outfile);
        	// An existing target is never overwritten; the caller gets 412 instead.
        	if (tgtfile != null && tgtfile.exists()) {
        		Log.w(TAG, "generateVideoThumbnail, target file already exists: " + outfile);
        		// already exists => do not call twonky, return with special error code
        		result = 412;
        	} else {

    			String mediaType = MediaType.getMediaType(infile);
    			if (mediaType.equals(MediaType.VIDEO)) {
    				result = generateThumbnailFromVideo(infile,outfile,width,height);
    			} else {
    				Log.w(TAG, "generateVideoThumbnail, infile has invalid type!!!");
    				result = 2;
    			}
        	}
    	}
    	
    	return result;
    }

    /**
     * Generate thumbnail for image from given image url
     */
    public int generateImageThumbnail(String infile, String outfile, int width, int height, int rotation) {
    	Log.i(TAG, "generateImageThumbnail, infile="+infile+", outFile="+outfile);
    	int result = 2;
    	
    	// Only right-angle rotations of 0, 90, 180 and 270 are accepted; any other value returns
    	// 2.
    	if (infile == null || outfile == null || width<=0 || height<=0 ||(rotation != ROTATION_0 && rotation != ROTATION_90 && rotation != ROTATION_180 && rotation != ROTATION_270)) {
    		result = 2;
    	} else {
        	File tgtfile = new File(outfile);
        	if (tgtfile != null && tgtfile.exists()) {
        		Log.w(TAG, "generateImageThumbnail, target file already exists: " + outfile);
        		// already exists => do not call twonky, return with special error code
        		result = 412;
        	} else {
    			
    			String mediaType = MediaType.getMediaType(infile);

    			if (mediaType.equals(MediaType.IMAGE)) {
    				result = generateThumbnailFromImage(infile,outfile,width,height,rotation);
    			} else {
    				Log.w(TAG, "generateImageThumbnail, infile has invalid type!!!");
    				result = 2;
    			}
        	}
    	}

    	return result;
    }

    
    /**
     * Generate thumbnail for video from given video file
     */
    private int generateThumbnailFromVideo(String infile, String outfile, int width, int height) {
    	Log.i(TAG, "generateThumbnailFromVideo, infile="+infile+", outFile="+outfile);
    	int error = 0;

    	// below API level 8 no thumbnails are created
		if(Build.VERSION.SDK_INT<8) {
			error =  412;
		} else {
	    	Bitmap sourceBitmap = null;

	    	// Sizes above 96x96 use MINI_KIND as the source, otherwise MICRO_KIND, so the source
	    	// is as small as the target allows.
	    	boolean useLarge = (width>MICRO_THUMBNAIL_WIDTH || height>MICRO_THUMBNAIL_HEIGHT);
	    	
	    	// find video item in mediastore => find Bitmap => create scaled bitmap => store as file 
	    	File file = new File(infile);
	    	int videoId = -1;
	    	// A lookup failure leaves videoId at -1; the media store lookup then yields null and
	    	// the file itself is decoded instead.
	    	try {
	    		videoId = findVideoInMediaStoreByName(file);
	    	} catch (Exception e) {
	    	    Log.i(TAG, "generateThumbnailFromVideo, no matching mediastore item found for: " + infile);	    	
	    	}
	    	
	    	int kind = MediaStore.Video.Thumbnails.MINI_KIND;
	    	if (!useLarge) {
	    		kind = MediaStore.Video.Thumbnails.MICRO_KIND;
	    	}
	    	
        	// first try to fetch existing bitmap from media store
	    	sourceBitmap = loadBitmapFromStore(videoId, kind);
	    	
			// not found: create bitmap from the video file itself
			if (sourceBitmap == null) {
				sourceBitmap = ThumbnailUtils.createVideoThumbnail(infile, kind);
			}
	    	

	    	if (sourceBitmap != null) {
	    		Bitmap targetBitmap = null;
	    		
	    		try {
					targetBitmap = Bitmap.createScaledBitmap(sourceBitmap,	width, height, false);
					
					if (targetBitmap == null) { 
						// error is still 0 here, so a null scaled bitmap reports success without
						// writing a file.
						return error;
					}
				} catch (IllegalArgumentException e) {
					// createScaledBitmap rejects non-positive sizes; those are already checked by
					// the caller.
					return 2;
				}
		
	    		// now save it to disk
	    		try {
	    			File outFile = new File(outfile);
	    			
	    			if (outFile != null && !outFile.exists())
	    			{
	    				outFile.createNewFile();
	    			}
	    			
	    			FileOutputStream fos = new FileOutputStream(outFile);
	    			if (fos != null) {
	    				// Output is always JPEG at quality 50, whatever the name of outfile.
	    				boolean success = targetBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
	    				if (!success) {
	    					error = 14;
	    				}
	    				fos.close();
	    			}
	    		} catch (IOException e) {
	    			// for now, ignore I/O errors
	    		}
	    	}
		}

    	return error;
    }
    
    
    /**
     * Generate thumbnail for image from given image url
     */
    private int generateThumbnailFromImage(String infile, String outfile, int width,
			int height, int rotation) {
    	Log.i(TAG, "generateThumbnailFromImage, infile="+infile);
    	int error = 0;

    	// First decode with inJustDecodeBounds=true to check dimensions
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	// Bounds-only decode: this fills outWidth and outHeight without allocating pixels.
    	BitmapFactory.decodeFile(infile, options);

    	// With inSampleSize 4, a 4000x3000 image decodes at 1000x750 before the final scaling.
    	options.inSampleSize = calculateInSampleSize(options, width, height);

    	// Decode bitmap with inSampleSize set
    	options.inJustDecodeBounds = false;
    	Bitmap srcBitmap = null;
    	try {
    		
    		srcBitmap = BitmapFactory.decodeFile(infile, options);
    	} catch (java.lang.OutOfMemoryError e) {
    		// best effort
    		error = 8;
    	}

    	if (srcBitmap != null) {
			Bitmap targetBitmap = null;

			try {
				// Scaling ignores the aspect ratio; the output is exactly width by height before
				// rotation.
				targetBitmap = Bitmap.createScaledBitmap(srcBitmap,	width, height, false);
				
				if (rotation != ROTATION_0) {
					// Rotation is applied after scaling, so 90 or 270 swap the output size, e.g.
					// 160x120 becomes 120x160.
					targetBitmap = rotateBitmap(targetBitmap, rotation);
				}
			} catch (IllegalArgumentException e) {
				return 2;
			}

    		// now save it to disk
			if (targetBitmap != null) {
	    		try {
	    			File targetFile = new File(outfile);
	    			
	    			if (targetFile != null && !targetFile.exists())
	    			{
	    				targetFile.createNewFile();
	    			}
	    			
	    			FileOutputStream fos = new FileOutputStream(targetFile);
	    			if (fos != null) {
	    				boolean success = targetBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
	    				if (!success) {
	    					error = 14;
	    				}
	    				fos.close();
	    			}
	    		} catch (IOException e) {
	    			// ignore I/O errors
	    		}
			}
    	} else {
    		error = 14;
    	}

    	return error;
	}
    
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Powers of two only. For 4000x3000 and a 160x120 target, halves are 2000 and 1500, and
	    // doubling stops at 16 (2000/16=125 is not above 120), so inSampleSize is 16.
	    if (height > reqHeight || width > reqWidth) {

	        final int heightRatio = height / 2;
	        final int widthRatio = width / 2;

	        // Double inSampleSize as long as both halved dimensions stay larger
	        // than the requested height and width.
	        while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
    

   /**
    * Rotate the bitmap image with angle
    * @param bitmap
    * @param angle
    * @return the rotated bitmap
    */
	private static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	
    /**
     * Find a matching video content in MediaStore.Video.Media table that has
     * the same TITLE as <file> has (file name without extension).
     * If no single matching video is found, the DB id -1 will be returned. 
     * 
     * @param file
     * @return
     */
    private int findVideoInMediaStoreByName(File file) {
    	int videoId = -1;
    	
    	if (file == null) {
    		Log.w(TAG, "findVideoInMediaStoreByTitle, file is null");
    	} else {
	    	Log.i(TAG, "findVideoInMediaStoreByTitle, file="+file.getName());

	    	// setup
	        ContentResolver resolver = mMediaServer.getContext().getContentResolver();
	        
	        final Uri baseURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	        final String[] mediaColumns = new String[] { MediaStore.Video.Media._ID,
	        		MediaStore.Video.Media.TITLE, MediaStore.Video.Media.SIZE };
    
	        // survey media store
	        String filename = getFileTitle(file.getName());
	        if (filename != null) {
	        	String whereClause = MediaStore.Video.Media.TITLE + "=?";
	        	String[] whereArgs = new String[] {filename};
        
	        	// query the db 
	        	Cursor cursor = resolver.query(baseURI, mediaColumns, whereClause, whereArgs, null);
	        	if (cursor != null) {
	        		// Zero or several matching titles give -1, so a title shared by different
	        		// videos never picks the wrong thumbnail.
	        		if (cursor.getCount() == 1 && cursor.moveToFirst()) {
	        			videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
	        		}
    
	        		Log.i(TAG, "findVideoInMediaStoreByTitle, videoId = "+videoId);
   
	        		cursor.close();
	        		cursor = null;
	        	}
	        }
        }
        return videoId;
    }  
    

	/**
     * Remove the file extension, return the name of the file without extension
     * @param filename
     * @return
     */
    private static String getFileTitle(String filename)
    {
    	String result = filename;
    	
    	if (filename == null) {
    		result = null;
    	}
    	
    	if (result != null) {
	    	// Only the last extension is removed: "a.b.mp4" gives "a.b"; a name with no dot is
	    	// returned unchanged.
	    	int idx = filename.lastIndexOf(".");
	    	
	    	if (idx != -1) {
	    		result = filename.substring(0, idx);
	    	}
	    }
    	
    	return result;
    }
    
    /**
     * Try loading from MediaStore
     * @param id thumbnail's ID, -1 when it is not valid
     * @param kind chosen kind of thumbnail
     * @return The thumbnail or null if nothing found
     */
    private Bitmap loadBitmapFromStore(int id, int kind) {
    	Bitmap bitmap = null;
    	
    	// Any exception, including id -1, results in null so the caller falls back to decoding the
    	// video file.
    	try {
			ContentResolver resolver = mMediaServer.getContext().getContentResolver();
			
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, kind, null);
			
		} catch (Exception e) {
    		// Media storage may be inaccessible, programming errors, Hardware problems, ...
    	}

    	return bitmap;
    }
      
	
}

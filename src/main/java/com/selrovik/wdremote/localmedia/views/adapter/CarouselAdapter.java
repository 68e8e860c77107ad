/*
 * Base adapter for a carousel of media items. Each row first shows a placeholder, and its
 * thumbnail is filled in later in the background. setItemImage sets a cached bitmap at once;
 * otherwise it queues a DownloadTask on the controller's thumbnail queue. That task gets a bitmap
 * from movie metadata, the item's thumb URL over HTTP, or a frame extracted by ffmpeg, stores it
 * in mThumbCache and posts it to the UI thread. Folders are keyed by unique key and show the
 * thumbnail of a descendant file found by getFileChild; files are keyed by resource URL.
 * Subclasses own the item list and getView.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wd.util.JniReturn;
import com.wd.util.ffmpeg;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.metadata.MovieDataUtils;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.CombineImageView;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CarouselAdapter extends PullToRefreshAdapter {

	private static final String tag = "CarouselAdapter";
	
	/**
	 * Bundles a bitmap with a CombineImageView style and an int type, as the value type of the
	 * folder thumbnail cache.
	 */
	public static class StyleEntry {
		public Bitmap bitmap;
		public CombineImageView.Style style;
		public int type;
		
		public StyleEntry(Bitmap bitmap, CombineImageView.Style style, int type) {
			this.bitmap = bitmap;
			this.style = style;
			this.type = type;
		}
	}
	/**
	 * Row view references stored as the row view's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	protected class ViewHolder{
		CustomImageView imageView;
		View backView;
	}
	/**
	 * Wraps two image/text pairs in one row: one for video files, one for everything else.
	 * getImageView and getTextView pick the pair by isVideoFile, so setIsVideoFile must run before
	 * an image or text is set for the item. mKey holds the adapter position currently bound, and
	 * background tasks compare it to detect a recycled row.
	 */
	protected class CustomImageView{
		private int mKey;
		private boolean isVideoFile = true;
		private ImageView mImageView_folder;
		private ImageView mImageView_file;
		private TextView mTextView_folder;
		private TextView mTextView_file;
		
		public CustomImageView(int id, ImageView folderImageView, ImageView fileImageView, TextView folderTextView, TextView fileTextView){
			mKey = id;
			mImageView_folder = folderImageView;
			mImageView_file = fileImageView;	
			mTextView_folder = folderTextView;
			mTextView_file = fileTextView;			
		}
		public int getKey(){
			return mKey;
		}
		/**
		 * Shows one pair and hides the other with INVISIBLE, so the hidden pair still takes layout
		 * space; mediaType is not read here.
		 */
		public void setIsVideoFile(boolean isVideoFile, int mediaType){
			this.isVideoFile=isVideoFile;
			if(isVideoFile){
				mImageView_folder.setVisibility(View.INVISIBLE);
				mImageView_file.setVisibility(View.VISIBLE);
				mTextView_folder.setVisibility(View.INVISIBLE);
				mTextView_file.setVisibility(View.VISIBLE);
			}	
			else{
				mImageView_folder.setVisibility(View.VISIBLE);
				mImageView_file.setVisibility(View.INVISIBLE);
				mTextView_folder.setVisibility(View.VISIBLE);
				mTextView_file.setVisibility(View.INVISIBLE);
			}	
		}
		public void setKey(int key){
			mKey = key;
		}
		/**
		 * Clears both pairs, unlike the other setters which touch only the active pair, so neither
		 * keeps the previous item's bitmap.
		 */
		public void clearBitmap() {
			this.mImageView_folder.setImageBitmap(null);
			this.mImageView_file.setImageBitmap(null);
		}
		public ImageView getImageView(){
			return isVideoFile?mImageView_file:mImageView_folder;
		}
		public TextView getTextView(){
			return isVideoFile?mTextView_file:mTextView_folder;
		}
		public void setImageResource(int resid){
			getImageView().setImageResource(resid);
		}
		public void setImageBitmap(Bitmap bitmap){
			// add a fade animation when bitmap set to imageview.
			AlphaAnimation alphaAnima = new AlphaAnimation(0, 1);
			// The fade runs 500 ms from alpha 0 to 1 and is attached to whichever pair is active
			// at the time.
			alphaAnima.setDuration(500);
			this.getImageView().setAnimation(alphaAnima);
			getImageView().setImageBitmap(bitmap);
		}
		public void setVisibility(int vis){
			getImageView().setVisibility(vis);		
		}
		/**
		 * The cast throws ClassCastException if the active image's parent is not a RelativeLayout.
		 */
		public RelativeLayout.LayoutParams getLayoutParams(){
			return (RelativeLayout.LayoutParams) getImageView().getLayoutParams();
		}
	} 

	protected MainControlActivity mContext;

	protected int mediaType;
	protected LayoutInflater inflater;
	/**
	 * Supplied by the caller and possibly shared; folders are keyed by unique key, files by
	 * resource URL.
	 */
	protected LruCache<String, Bitmap> mThumbCache;
	protected LruCache<Integer, StyleEntry> mFolderThumbCache;
	protected WDMediaItem mMediaItem;
	/**
	 * Items currently bound, filled by subclasses; the capacity of 500 only presizes the list.
	 */
	protected List<WDMediaItem> mMediaItemCache;
	protected boolean isLowerOS;
	
	protected int videoFolderMarginTop = 0;
	protected int videoFolderBorderMarginTop = 0;
	/**
	 * Created on the first frame extraction, then reused for the adapter's lifetime.
	 */
	protected ffmpeg ffmpeg = null;
	// start first item thumbnail gen after view is loaded
	protected AtomicBoolean firstItemThumbGen = new AtomicBoolean(false);
	/**
	 * Task queued for position 0 while firstItemThumbGen is set. When position 0 is bound again
	 * before the task runs, its imageView is retargeted instead of a second task being queued.
	 */
	private DownloadTask firstTask = null;
	
	/**
	 * Both dimensions are read once and later applied as top margins to folder rows in video mode.
	 */
	public CarouselAdapter(MainControlActivity context, int mediaType, LruCache<String, Bitmap> globalThumbCache, LruCache<Integer, StyleEntry> globalFolderThumbCache, boolean isLowerOS){
		this.mContext = context;
        this.mediaType = mediaType;
        this.isLowerOS = isLowerOS;
        inflater = LayoutInflater.from(mContext);
        mThumbCache =  globalThumbCache;
        mFolderThumbCache = globalFolderThumbCache;
        mMediaItemCache = new ArrayList<WDMediaItem>(500);
        videoFolderMarginTop = (int)context.getResources().getDimension(R.dimen.media_content_carouse_item_video_forder_margintop);
        videoFolderBorderMarginTop = (int)context.getResources().getDimension(R.dimen.media_content_carouse_item_video_border_margintop);
	}
	
	/**
	 * Clears only the bitmap cache, which other adapters may share; the item list stays.
	 */
	public void clearCache() {
		if (mThumbCache != null) {
			mThumbCache.clear();
		}
	}
	
	public LruCache<String, Bitmap> getThumnailCache(){
		return mThumbCache;
	}
	
	public void setFolder(WDMediaItem rootItem) {
		this.mMediaItem = rootItem;
	}
	
	public abstract WDMediaItem getFolder();
	
	/**
	 * With flushUI false the list is emptied without notifying the view, which keeps showing its
	 * rows until the next notify.
	 */
	public void clearContent(boolean flushUI) {
		if (mMediaItemCache != null) {
			mMediaItemCache.clear();
		}
		if(flushUI)
			this.notifyDataSetChanged();
	}
	
	public void removeCache(String resourceURL) {
		mThumbCache.put(resourceURL, null);
	}
	
	public abstract void updateCarouselAdapter(List<WDMediaItem> newItem);
	
	public abstract boolean isLoadComplete();
	
	public abstract List<WDMediaItem> getCurrentAdapterItems();
	
	/**
	 * Picks the placeholder by mediaType, e.g. 2 gives the photo placeholder; any other value
	 * leaves the image as it was. The border is shown only for folders.
	 */
	protected void setDefaultMediaBackground(CustomImageView imageView, View backView, WDMediaItem currentObject, int mediaType){

		if(currentObject.isDirectory()){
			backView.setVisibility(View.VISIBLE);
		} else { 
			backView.setVisibility(View.INVISIBLE);
		}

		if(mediaType==4){
			imageView.setImageResource(R.drawable.localmedia_video_placeholder);
		} else if(mediaType==1){
			imageView.setImageResource(R.drawable.localmedia_music_placeholder);
		} else if(mediaType==2){
			imageView.setImageResource(R.drawable.localmedia_photo_placeholder);	
		}
	}
	
	/**
	 * On a cache hit, sets the bitmap synchronously and returns. On a miss, queues a DownloadTask,
	 * except that position 0 gets at most one task until firstItemThumbGen is cleared by a
	 * finishing task or a data reload.
	 */
	protected void setItemImage(CustomImageView imageView, View backView, WDMediaItem currentObject, int position, int mediaType) {
		
		Bitmap bitmap = null;
		if(currentObject.isDirectory()){
			bitmap = mThumbCache.get(currentObject.getUniqueKey());
			if(bitmap!=null && !bitmap.isRecycled()){
				backView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				return;
			}
		} else {
			bitmap = mThumbCache.get(currentObject.getResourceURL());
			if(bitmap!=null && !bitmap.isRecycled()){
				backView.setVisibility(View.INVISIBLE);
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		
		// start first item thumbnail gen after view is loaded
		if (position == 0){
			// Position 0 can be bound several times while the carousel lays out. While its task is
			// pending, that task is pointed at the newest row instead of queueing another.
			if (firstItemThumbGen.get()){
				if (firstTask != null && firstTask.position == 0){
					// first task, give user a faster way to get thumbnail
					firstTask.imageView = imageView;
					Log.i(tag, "at 0, no thread launched for " +  currentObject);
				}
			}else{
				firstTask = new DownloadTask(imageView, backView, currentObject, position, mediaType);
				firstItemThumbGen.set(true);
				LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(firstTask);
				Log.i(tag, "at 0, thread launched for " +  currentObject);
			}
		}else{
			// Binding position 1 drops the reference to the position-0 task; that task still runs
			// but can no longer be retargeted.
			if (position == 1){
				// clear first task
				firstTask = null;
			}
			
			// Any other position queues a new task on each bind that misses the cache.
			DownloadTask downloadTask = new DownloadTask(imageView, backView, currentObject, position, mediaType);
			LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(downloadTask);
		}
	}
	
	/**
	 * Items of type 4 go through the metadata chain; other types need a thumb URL and return null
	 * without one.
	 */
	private Bitmap updateItemThumbnail(WDMediaItem dlnaItem, CustomImageView imageView){
		Bitmap bitmap = null;
		if(dlnaItem.getItemType() == 4){
			bitmap = loadThumbnailFromMetadata(dlnaItem, imageView);
		}
		else{
			if(StringUtils.isEmpty(dlnaItem.getThumbURL())){
				Log.w(tag, "No thumb URL " +  dlnaItem.getTitle());
				return null;
			}
			
			bitmap =loadThumbnail(dlnaItem, imageView); 
		}
		
		return bitmap;
	}
	
	/**
	 * Tries in order: a bitmap from movie metadata by title, then the item's thumb URL, then
	 * ffmpeg frame extraction unless isLowerOS. Any exception yields null.
	 */
	private Bitmap loadThumbnailFromMetadata(WDMediaItem dlnaItem, CustomImageView imageView){
		Bitmap bitmap = null;
		try {

			// check if it's metadata item
			bitmap = MovieDataUtils.getMovieBitmap(mContext, dlnaItem.getTitle());
			if(bitmap!=null && !bitmap.isRecycled()){
				return bitmap;
			}else if(!StringUtils.isEmpty(dlnaItem.getThumbURL())){
				bitmap = loadThumbnail(dlnaItem, imageView);
				return bitmap;
			}
			
			// try to get thumbnail from path
			{
				Log.w(tag, "No thumb URL, trying ffmpeg " + dlnaItem.getTitle());
				
				if (!isLowerOS){
					bitmap = loadThumbnailFromPath(dlnaItem, imageView);
					return bitmap;
				}
				
				return null;
			}
			
		}catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Fetches the thumb URL over HTTP. For type 4 a failed fetch falls back to frame extraction,
	 * and only that fallback result is cached here, keyed as in setItemImage.
	 */
	private Bitmap loadThumbnail(WDMediaItem mediaitem, CustomImageView imageView){
		Bitmap bitmap = getThumbFromSource(mediaitem.getThumbURL());
		
		// for video item only, try to get thumbnail from DMS directly
		if((bitmap==null || bitmap.isRecycled()) && mediaitem.getItemType() == 4){
			bitmap = loadThumbnailFromPath(mediaitem, imageView);
			if(bitmap!=null){
				if(mediaitem.isDirectory())
					mThumbCache.put(mediaitem.getUniqueKey(), bitmap);
				else
					mThumbCache.put(mediaitem.getResourceURL(), bitmap);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Decodes the placeholder for mediaType (unknown placeholder otherwise) into the cache under
	 * this item's unique key. Returns the resource id so the UI thread can set it without
	 * decoding.
	 */
	private int setDefaultThumbInCache(WDMediaItem currentObject) {
		int mediaID = R.drawable.localmedia_unknow_placeholder;

		if(mediaType==4){
			mediaID = R.drawable.localmedia_video_placeholder;
		} else if(mediaType==1){
			mediaID = R.drawable.localmedia_music_placeholder;
		} else if(mediaType==2){
			mediaID = R.drawable.localmedia_photo_placeholder;	
		}
		mThumbCache.put(currentObject.getUniqueKey(), BitmapFactory.decodeResource(mContext.getResources(), mediaID));
		return mediaID;
	}
	
	/**
	 * Builds the stream address from the current server's device type. Type 10 uses the resource
	 * URL as is; 11 and 12 prefix the item's real path with the current device host; any other
	 * type logs and returns null.
	 */
	private Bitmap loadThumbnailFromPath(WDMediaItem dlnaItem, CustomImageView imageView){
		try {
			if(StringUtils.isEmpty(dlnaItem.getResourceURL())){
				return null;
			}
			
			Bitmap bitmap = null;
			String path = null;
			final int deviceType = LocalMediaController.getInstance().getCurrentDMS().getDeviceType();
			switch(deviceType)
			{
			case 10:
				path = dlnaItem.getResourceURL();
				break;
				
			case 11:
			case 12:
				String undecodedPath = dlnaItem.getRealPath();
				
				String hostHttp = mContext.getCurrentDevice().getHost();
				
				path = hostHttp + undecodedPath;
				break;
				
			default:
				Log.e(tag, "loadThumbnailFromPath, error: invalid device type: " + deviceType);
				return null;
			}
			
			JniReturn jniReturn = new JniReturn ();
			if (ffmpeg == null)
				ffmpeg = new ffmpeg();
			
			Log.w(tag, "loadThumbnailFromPath, url = " + path + ", title = " + dlnaItem.getTitle());
			String localStorePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			int result = ffmpeg.getFrameFromMovie(0,localStorePath, path, jniReturn, 1, 100, 300);
			
			Log.d(tag, "loadThumbnailFromPath, result = " + result + ", url = " + path + ", title = " + dlnaItem.getTitle());
			
			// The extracted frame is taken from jniReturn only when the call returns 0.
			if (result == 0){
				bitmap = jniReturn.bitmap;
			}
			
			if(bitmap!=null && !bitmap.isRecycled()){
				return bitmap;
			}
			
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Descends through first children until it reaches a non-folder, browsing one entry per level.
	 * From a folder it browses at most 3 times; if the third child is still a folder, that folder
	 * is returned. An empty or failed browse returns null, and a non-folder input is returned
	 * unchanged.
	 */
	private WDMediaItem getFileChild(WDMediaItem file) {
		int MAX_LEVEL = 3;
		int currLv = 0;
		WDMediaItem folder = file;
		while(true){
			if(folder.isDirectory()){
				if(currLv>=MAX_LEVEL){
					break;
				}
			} else {
				break;
			}
			
			// Asks for one entry from index 0, so only the first child is considered.
			List<WDMediaItem> items = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(folder,
					0, 1);
			if(items!=null && items.size()>0){
				folder = items.get(0);
				Log.d(tag, "updateFolderThumbnail " + folder.getTitle());
			} else {
				Log.e(tag, "updateFolderThumbnail this is break");
				folder = null;
				break;
			}
			currLv += 1;
		}
		return folder;
	}
	
	/**
	 * Returns the decoded image, or null on any failure, including a null or malformed URL or
	 * undecodable data. A connection that was opened is disconnected on every path.
	 */
	private Bitmap getThumbFromSource(String imageUrl) {

        Bitmap img = null;
        InputStream is = null;
        HttpURLConnection con = null;
        try {
			URL url = new URL(imageUrl);
			con = (HttpURLConnection) url.openConnection();
			is = con.getInputStream();
			img = BitmapFactory.decodeStream(is);
			if(img!=null)
				Log.d(tag, "getThumbFromSource success, imageUrl: " + imageUrl);
		} catch (Exception e) {
			Log.e(tag, "getThumbFromSource Exception, imageUrl: " + imageUrl);
			Log.e(tag, e.getLocalizedMessage(), e);
		} finally {
			try {
				if(con != null){
					con.disconnect();
				}
				if(is!=null){
					is.close();
				}	
			} catch (Exception e) {
			}			
		}
        return img;
	}
	
	/**
	 * Runs on the thumbnail queue's worker. Each image change is posted to the UI thread and
	 * applied only if position still equals imageView.getKey(), so a row recycled for another item
	 * keeps its image. Border visibility is set without that check.
	 */
	class DownloadTask implements Runnable {
		CustomImageView imageView;
		View backView;
		WDMediaItem currentObject;
		int position;
		int type;

		DownloadTask(CustomImageView imageView, View backView, WDMediaItem currentObject,
				int position, int type) {
			this.imageView = imageView;
			this.backView = backView;
			this.currentObject = currentObject;
			this.position = position;
			this.type = type;
		}

		public void run(){
			try {
				Bitmap bitmap = null;
				// A hit here covers a folder thumbnail cached by another task after this one was
				// queued.
				if(currentObject.isDirectory()){
					bitmap = mThumbCache.get(currentObject.getUniqueKey());
					if(bitmap!=null && !bitmap.isRecycled()){
						final Bitmap finalBitmap = bitmap;
						mContext.runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								try{
									backView.setVisibility(View.VISIBLE);
									if(position == imageView.getKey())
										imageView.setImageBitmap(finalBitmap);
								}catch (Exception e) {
									Log.e(tag, e.getMessage(), e);
								}
							}
						});
					} else{
							// The folder shows the thumbnail of its first descendant file; if none
							// is found, nothing is posted and the placeholder from binding stays.
							final WDMediaItem currMediaItem = getFileChild(currentObject);
							if(currMediaItem!=null){
								bitmap = updateItemThumbnail(currMediaItem, imageView);
								if(bitmap!=null && !bitmap.isRecycled()){
									mThumbCache.put(currentObject.getUniqueKey(), bitmap);
									final Bitmap finalBitmap = bitmap;
									
									mContext.runOnUiThread(new Runnable(){
										@Override
										public void run()
										{
											try{
												backView.setVisibility(View.VISIBLE);
												if(position == imageView.getKey())
													imageView.setImageBitmap(finalBitmap);
											}catch (Exception e) {
												Log.e(tag, e.getMessage(), e);
											}
										}
									});
								} else {
									// No usable bitmap, so the row shows the mediaType
									// placeholder.
									final int finalMediaID = setDefaultThumbInCache(currMediaItem);
									mContext.runOnUiThread(new Runnable(){
										@Override
										public void run()
										{
											try{
												backView.setVisibility(View.VISIBLE);
												if(position == imageView.getKey())
													imageView.setImageResource(finalMediaID);
											}catch (Exception e) {
												Log.e(tag, e.getMessage(), e);
											}
										}
									});
								}
							}
					}
				} else {
					bitmap = updateItemThumbnail(currentObject, imageView);
					// Stored under the file's resource URL whatever updateItemThumbnail returned.
					mThumbCache.put(currentObject.getResourceURL(), bitmap);
					final Bitmap finalBitmap = bitmap;
					if(finalBitmap!=null && !finalBitmap.isRecycled()){
						mContext.runOnUiThread(new Runnable(){

							@Override
							public void run()
							{
								try{
									backView.setVisibility(View.INVISIBLE);
									if(position == imageView.getKey())
										imageView.setImageBitmap(finalBitmap);
								}catch (Exception e) {
									Log.e(tag, e.getMessage(), e);
								}
							}
						});
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			} finally {
				//clear firstItemThumbGen when a thumbnail task completes
				firstItemThumbGen.set(false);
			}
		}
	}
}

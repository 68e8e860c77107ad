/*
 * Shows a photo gallery for the chosen photo and sends photo play requests.
 * flipGestureWindowForPhoto loads the folder's items into a GalleryAdapter, stores the list and
 * current photo in WDRemoteState, selects the starting position, queues a thumbnail download,
 * wires the share and play-all buttons and logs analytics. Each gallery selection queues a task at
 * the head of the global queue that converts the item, downloads its thumbnail, plays it when
 * mPlayOnSelect allows and then updates the title and indicator on the UI thread. mPlayOnSelect
 * lets one selection after a flip pass without playing.
 */
package com.selrovik.wdremote.localmedia.views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.ShareFileLoader;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.network.ImageDownloader;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.localmedia.views.adapter.GalleryAdapter;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.AdapterView;
import com.selrovik.wdremote.ui.widget.GalleryIndicator;
import com.selrovik.wdremote.ui.widget.ImageGallery;
import com.selrovik.wdremote.util.FileUtils;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoContentView implements AdapterView.OnItemSelectedListener {
	private static final String tag = PhotoContentView.class.getName();

	private MainControlActivity mContext;
	private GalleryIndicator galleryIndicator; 
	private TextView contentName;
	private ImageGallery photoGallery;
	private GalleryAdapter photosAdapter;
	private MediaModel currentModel;
	private ImageView shareBtn;
	private Button playAllButton;
	private List<WDMediaItem> mItemList = new ArrayList<WDMediaItem>();
	/**
	 * Set from flipGestureWindowForPhoto and reset to true after the next file selection, so at
	 * most one selection is skipped; play-all also checks it.
	 */
	private boolean mPlayOnSelect = true;

	public PhotoContentView(MainControlActivity context) {
		super();
		mContext = context;
		initView();
	}

	private void initView() {
		photoGallery = (ImageGallery) mContext.findViewById(R.id.photo_gallery);
		galleryIndicator =(GalleryIndicator) mContext.findViewById(R.id.photo_gallery_indicator);
		contentName = (TextView) mContext.findViewById(R.id.photo_content_name);
		// Uses the same media type 2 that this class passes to every conversion and to
		// ShareFileLoader.
		photosAdapter = new GalleryAdapter(mContext, 2);
		shareBtn = (ImageView) mContext.findViewById(R.id.photo_content_share);
		playAllButton = (Button) mContext.findViewById(R.id.photo_content_play_all);
		photoGallery.setOnItemSelectedListener(this);
		photoGallery.setCallbackDuringFling(false);
	}

	public void flipGestureWindowForPhoto( final WDMediaItem folder,final int count,
			final WDMediaItem currentObject, final List<WDMediaItem> itemList,
			final LruCache<String, Bitmap> mThumbCache, final int position,final boolean playOnSelect, final boolean clearList ) {
		currentModel = Utilities.convertWDMediaItemToMediaModel(currentObject, 2);
		mPlayOnSelect = playOnSelect;
		// mItemList is only cleared here; play-all sends the photos kept under setmPhotos below.
		if(clearList){
			mItemList.clear();
		}
		// The shared list is replaced by itemList; doesPhotoExist extends it and play-all sends
		// it.
		WDRemoteState.setmPhotos(itemList);

		WDRemoteState.setmCurrentPhoto(currentObject);

		contentName.setText(currentObject.getTitle());
		contentName.setTag(currentObject.getTitle()); 
		photosAdapter.setCount(count);
		photosAdapter.setFolder(folder);
		photosAdapter.updateCarouselAdapter(itemList, mThumbCache);

		photoGallery.setAdapter(photosAdapter);
		// perform setSelection after setAdapter
		photoGallery.setSelection(position,true);
		galleryIndicator.setGallery(photoGallery);
		updateImage(currentModel.getThumbURL(), currentModel);
		// If the gesture panel or a media view is showing, the activity's closeMediaAndFlipPhoto
		// is called.
		if(WDRemoteState.getActivity().isGestureShown() || WDRemoteState.getActivity().isMediaViewOpened()){
			mContext.closeMediaAndFlipPhoto();
		}
		// The listeners are set again on every call; shareImage reads currentModel at click time,
		// so it shares the most recent selection.
		shareBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				shareImage();

			}

		});

		playAllButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playAllHandler();

			}

		});
		// Two separate analytics events are logged, one for the play type and one for the file
		// extension.
		Map<String, String> testMap = new HashMap<String, String>();
		testMap.put("Play Type", "Photo");
		WDAnalytics.logEvent("Media", testMap);
		Map<String, String> testMapExt = new HashMap<String, String>();
		testMapExt.put("Play Type Ext", FileUtils.getFileExt(currentObject.getFileName()));
		WDAnalytics.logEvent("Media", testMapExt);
	}

	/**
	 * Matches on path; returns the index of an existing photo, or appends the item and returns its
	 * new index, e.g. 3 for a list of 3 with no match. A null shared list is replaced by an empty
	 * one first.
	 */
	public int doesPhotoExist(WDMediaItem item) {
		int i =0;
		if(WDRemoteState.getmPhotos() == null){
			WDRemoteState.setmPhotos(new ArrayList<WDMediaItem>());
		}
		for (i = 0; i < WDRemoteState.getmPhotos().size(); i++) {
			WDMediaItem photo = (WDMediaItem) WDRemoteState.getmPhotos().get(i);
			if(photo.getPath().equals(item.getPath())) {
				return i;
			}
		}
		WDRemoteState.getmPhotos().add(item);
		return WDRemoteState.getmPhotos().size()-1;
	}

	@Override
	public void onItemSelected( AdapterView<?> parent, View v, int position, long id ) {
		final int index = position;
		// Queued at the head so a selection runs before browsing work already waiting on the
		// global queue.
		LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable(){
			@Override
			public void run() {
				final WDMediaItem currentItem = (WDMediaItem)photosAdapter.getItem(index);
				// Folders and empty slots are ignored: no thumbnail, no play and no title update.
				if(currentItem != null && ! currentItem.isDirectory()){
					currentModel = Utilities.convertWDMediaItemToMediaModel(currentItem, 2);
					updateImage(currentModel.getThumbURL(), currentModel);
					if(mPlayOnSelect){
						play();
					}
					// Reset only after a non-folder item, so a skipped play affects just the first
					// file selected after the flip.
					mPlayOnSelect =true;
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								contentName.setText(currentItem.getTitle());
								galleryIndicator.setCurrentPosition(index);
							} catch (Exception e) {
								Log.e(tag,e.getMessage(),e);
							}
						}
					});
				}
			}
		});


	}

	@Override
	public void onNothingSelected( AdapterView<?> arg0 ) { /* no-op */ }

	private void playAllHandler() {
		LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable(){
			@Override
			public void run() {
				// For device type 11 all other pending global and thumbnail tasks are dropped
				// before the play-all list is built.
				if(LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11){
					LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
					LocalMediaController.getInstance().getThumbnailTaskQueue().clearTaskQueue();
				}
				List<MediaModel> playAllList = Utilities.convertWDMediaItemToMediaModelWithoutFolder(WDRemoteState.getmPhotos(), 2);
				NetworkHelper helper = NetworkHelper.getNetworkHelper();
				// mPlayOnSelect is read when the task runs, not when the button was clicked.
				if(mPlayOnSelect){
					helper.sendPlayAllRequest(LocalMediaController.getInstance().getCurrentDMS().getDeviceType(), "Photo", playAllList);
				}
			}
		});
	}
	private void play() {
		// Stored right away, but the queued task reads currentModel when it runs, which a later
		// selection may already have replaced.
		WDRemoteState.setmCurrentModel(currentModel);
		LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable(){
			@Override
			public void run() {
				NetworkHelper helper = NetworkHelper.getNetworkHelper();
				final List<ContentHolder> contentItems = new ArrayList<ContentHolder>();
				contentItems.add(new ContentHolder(currentModel.getContentURL(), "Photo", currentModel.getName(),currentModel.getMimeType(),
						currentModel.getProtocolInfo(), currentModel.getArtist(), currentModel.getAlbum(),
						currentModel
						.getThumbURL(), "00:00:00"));
				helper.sendPlayRequest(Integer.toString(currentModel.getServiceId()), contentItems,null, null);

			}
		});
	}

	private void updateImage( final String url,final MediaModel model) {
		Log.d(tag, ">>>> updateImage ----->  "+url);
		// Without a thumbnail URL nothing is queued and the model keeps its current poster.
		if (url == null || url.length() == 0) return;
		LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(new Runnable(){
			@Override
			public void run() {
				try {
					Log.d(tag, ">>>> updateImage download starting  "+url);
					Bitmap thumbnail = ImageDownloader.getInstace().downloadImage(url);
					if (thumbnail != null) {
						Log.d(tag, "set thumbnail = " + thumbnail);
						// The poster is set on the model passed in, not currentModel, so a slow
						// download still lands on the item it was started for.
						model.setPoster(thumbnail);
					}
				} catch (Exception e) {
					Log.e(tag, "startLocalSacn Exception " + e.getMessage(), e);
				}
			}
		});
	}

	private void shareImage() {
		try {
			// Shares the current selection through ShareFileLoader; any error it throws is only
			// logged.
			new ShareFileLoader(mContext, 2).execute(currentModel);
		} catch (Exception e) {
			Log.e(tag, "shareImage exception ");
		}
	}
}

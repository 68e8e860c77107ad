/*
 * Drives the music detail screen of the main activity. It fills the header with the chosen track's
 * name, artist, album and artwork, shows the album's tracks in a pull-to-refresh list, and asks
 * the remote player to play them. A caller opens the screen through one of the two public flip
 * methods. These store the track list in WDRemoteState, build a MusicAdapter and, in the playing
 * variant, send a play-all request from the chosen index. Tapping a row plays from that row, and
 * pulling up appends more entries from the remembered folder. Network work runs on
 * LocalMediaController task queues or AsyncTasks, and view changes are posted back to the UI
 * thread.
 */
package com.selrovik.wdremote.localmedia.views;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.ShareFileLoader;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.localmedia.views.adapter.MusicAdapter;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshListView;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MusicContentView {
	private static final String tag = MusicContentView.class.getName();
	
	private MainControlActivity mContext;
	private TextView currentlySelectedItem;
	private TextView artistName;
	private TextView albumName;
	private ImageView contentImage;
	private ListView albumList;
	private List<WDMediaItem> mItemList;
	private MusicAdapter mAlbumAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private WDMediaItem mFolder;
	/**
	 * Total item count given by the caller. It stays -1 until the first flip, which lets the
	 * no-play variant adopt the total and folder on first use.
	 */
	private int mCount = -1;
	private ImageView share; //share button
	/**
	 * Track shown in the header. It is read by play() and replaced when a row is tapped.
	 */
	private MediaModel currentObject;
	
	/** content view click */
	private View.OnClickListener music_content_click = new View.OnClickListener() {
		@Override public void onClick(View v) {
			try {
				switch (v.getId()) {
					case R.id.music_content_share:
						// The tag holds the MediaModel bound in flipGestureWindowForMusic. Tapping
						// a row does not change it, so the shared file is the track bound when the
						// list was opened.
						MediaModel currentObject = (MediaModel) v.getTag();
						if (currentObject != null) {
							new ShareFileLoader(mContext, 1).execute(currentObject);
						}
						break;
		
					default:
						break;
				}
				
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	};
	
	public MusicContentView(MainControlActivity c) {
		mContext = c;
		initView();
	}
	
	/**
	 * Returns the index of the music with the same path, or adds it and returns -1.
	 */
	public int doesMusicExist(WDMediaItem music) {
		// Paths are compared with equals, so each stored entry needs a non-null path. For example,
		// with stored paths a and b, a call for b returns 1, while a call for c appends c and
		// returns -1.
		if (WDRemoteState.getmMusic() != null) {
			for (int i=0; i<WDRemoteState.getmMusic().size(); i++) {
				if (WDRemoteState.getmMusic().get(i).getPath().equals(music.getPath())) {
					return i;
				}
			}	
		} else {
			WDRemoteState.setmMusic(new ArrayList<WDMediaItem>());
		}
		WDRemoteState.getmMusic().add(music);		
		return -1;
	}
	
	/**
	 * Views are looked up in the activity's current layout, so its content view must already be
	 * set. Any failure is only logged and leaves the later fields null.
	 */
	private void initView() {
		try {			
			currentlySelectedItem = (TextView)mContext.findViewById(R.id.music_content_name);
			contentImage = (ImageView) mContext.findViewById(R.id.music_content_image);
			artistName = (TextView)mContext.findViewById(R.id.music_artist_name_txt);
			albumName = (TextView)mContext.findViewById(R.id.music_album_name_txt);
			mPullRefreshListView = (PullToRefreshListView) mContext.findViewById(R.id.music_album_list_view);
			albumList = mPullRefreshListView.getRefreshableView();
			albumList.setVerticalFadingEdgeEnabled(true);
			albumList.setFadingEdgeLength(100);
			albumList.setOverScrollMode(View.OVER_SCROLL_NEVER);
			
			share = (ImageView) mContext.findViewById(R.id.music_content_share);
			
			mItemList = new ArrayList<WDMediaItem>();
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);	
		}
	}

	public void flipGestureWindowForMusic(MediaModel object, List<WDMediaItem> items, List<MediaModel> albums, int position, WDMediaItem folder, int total) {
		flipGestureWindowForMusic(object, items, albums, position, folder, total, true);
	}
	
	public void flipGestureWindowForMusicNoPlay(MediaModel object, List<WDMediaItem> items, List<MediaModel> albums, int position, WDMediaItem folder, int total) {
		flipGestureWindowForMusic(object, items, albums, position, folder, total, false);
	}
	
	private void flipGestureWindowForMusic(MediaModel object, List<WDMediaItem> items, List<MediaModel> albums, int position, WDMediaItem folder, int total, boolean play){
		currentObject = object;
		
		if (mItemList != null) {
			mItemList.clear();
		}
		
		// Total and folder are replaced when playing, when the position is negative, or on first
		// use. A no-play call otherwise keeps the earlier folder and total, so pull-up loading
		// continues from the same source.
		if (play || position < 0 || mCount < 0){
			mCount = total;
			mFolder = folder;
		}

		if (position < 0) {
			// The index is taken from the shared list before items replaces it, for example five
			// stored tracks give position 4. That index is then used on items.
			position = WDRemoteState.getmMusic().size() - 1;
		}
			
		WDRemoteState.setmMusic(items);
		WDRemoteState.setmCurrentMusic(items.get(position));
		mItemList.addAll(items);
		
		// The adapter is built over albums while the current WDMediaItem comes from items, so both
		// lists are read with the same position.
		mAlbumAdapter = new MusicAdapter(mContext, albums, true);
		mAlbumAdapter.setCurrentPosition(position);
		mAlbumAdapter.setTotalCount(mCount);
		
		currentlySelectedItem.setText(object.getName());
		currentlySelectedItem.setTag(object.getContentURL());
		
		share.setTag(object);
		share.setOnClickListener(music_content_click);
		
		albumList.setAdapter(mAlbumAdapter);
		albumList.setOnItemClickListener(new AlbumListSelection());
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataDownTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataUpTask().execute();
			}

		});
		
		artistName.setText(object.getArtist());
		albumName.setText(object.getAlbum());
		
		updateImage(contentImage, object); 
		
		// If the gesture pad or the media view is showing, the activity is asked to switch over to
		// this music screen.
		if (WDRemoteState.getActivity().isGestureShown() || WDRemoteState.getActivity().isMediaViewOpened()) {
			mContext.closeMediaAndFlipMusic();
		}
		
		if (play) {
			// The start index refers to the adapter's album list, the same list the row taps use.
			playAllWithIndex(position, mAlbumAdapter.getAlbumList());
		}
		
		albumList.setSelection(position);
	}
	
	public void play(){
		WDRemoteState.setmCurrentModel(currentObject);	
		
		// Only the current track is sent, as a one-item play request. It is queued at the front of
		// the global queue so it runs before tasks already waiting.
		LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable() {
			@Override
			public void run() {
				try {
					NetworkHelper helper = NetworkHelper.getNetworkHelper();
					String mediaContentType;
					// Media type 1 maps to "Music"; any other value maps to "Photo".
					if (currentObject.getMediaType() == 1) {
						mediaContentType = "Music";
					} else if (currentObject.getMediaType() == 1) {
						mediaContentType = "Music";
					} else {
						mediaContentType = "Photo";
					}
					List<ContentHolder> contentItems = new ArrayList<ContentHolder>();
					contentItems.add(new ContentHolder(currentObject.getContentURL(), mediaContentType,
							currentObject.getName(), currentObject.getMimeType(), currentObject.getProtocolInfo(),
							currentObject.getArtist(), currentObject.getAlbum(), currentObject.getThumbURL(), "00:00:00"));
					// The service id is sent as its decimal string.
					helper.sendPlayRequest(Integer.toString(currentObject.getServiceId()), contentItems, null, null);
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		});
	}
	
	public void playAllWithIndex(int index, List<MediaModel> list) {
		try {
			WDRemoteState.setMediaModelList(list);
			WDRemoteState.setmCurrentModel(list.get(index));	
			
			//Drop pending tasks when browsing shares
			if (LocalMediaController.getInstance().getCurrentDMS() != null && LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11) {
				LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
				LocalMediaController.getInstance().getThumbnailTaskQueue().clearTaskQueue();
			}
			
			NetworkHelper helper = NetworkHelper.getNetworkHelper();
			int deviceType = 10;
			MediaModel model = list.get(index);
			//Local share content is sent with device type 11
			if (model != null && (model.getContentURL().indexOf("usb://") > -1
					|| model.getContentURL().indexOf("smb://") > -1
					|| model.getContentURL().indexOf("file://") > -1)) {
				deviceType = 11;
			}
			// The request index is one-based, so list position 0 is sent as 1. An out-of-range
			// index throws before this point and is only logged as a warning.
			helper.sendPlayAllWithIndexRequest(deviceType, "Music", list, (index+1));
		} catch (Exception e) {
			Log.w(tag, "playAllWithIndex ", e);
		}
	}
	
	public void updateImage(final ImageView contentImage, final MediaModel model) {
		// Type 11 servers fetch the thumbnail through NetworkHelper on the thumbnail queue. Other
		// servers use the image loader's displayImage, posted to the UI thread.
		if (LocalMediaController.getInstance().getCurrentDMS() != null && LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11) {
			LocalMediaController.getInstance().getThumbnailTaskQueue().addTask(new Runnable() {
				@Override
				public void run() {
					try {
						NetworkHelper.getNetworkHelper().getBitmapFromURL(model.getThumbURL(), new NetworkAgent.ProcessImage() {
							@Override
							public void processImage(final Bitmap image) {
								// A null bitmap leaves the previous artwork in place.
								if (image != null) {
									mContext.runOnUiThread(new Runnable() {
										public void run() {
											contentImage.setImageBitmap(image);
										}
									});
								}
							}
						});
					} catch (Exception e) {
						Log.e(tag, "loadThumbnail for url " + model.getThumbURL() + "exception ", e);
					}
				}
			});
		} else {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageLoader.getInstance().displayImage(model.getThumbURL(), contentImage);
				}
			});
		}
	}
	

	/**
	 * Update UI for currently playing title
	 * 
	 *  @param contentURL
	 */
	public void updateCurrentlyPlayingTitle(String contentURL) {
		// The loop keeps the last matching index. If no URL matches, index stays 0 and the first
		// row is highlighted.
		int index = 0;
		for (int i = 0; i < mAlbumAdapter.getAlbumList().size(); i++) {
			MediaModel item = mAlbumAdapter.getAlbumList().get(i);
			if (item.getContentURL().equals(contentURL)) {
				index = i;
			}
		}
		// The highlight is redrawn only when the playing row differs from the adapter's current
		// position.
		if (mAlbumAdapter.getCurrentPosition() != index) {
			mAlbumAdapter.changeItemBackground(albumList, index);
		}
	}
		
	class AlbumListSelection implements AdapterView.OnItemClickListener {
		
		/** Play the selected item
		 * 
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
	    	// The list's click positions run one ahead of the adapter's items, so pos 1 maps to
	    	// item 0.
	    	int position = pos - 1;
			try {
				MediaModel object = mAlbumAdapter.getItem(position);
				currentObject = object;
				currentlySelectedItem.setText(currentObject.getName());
				artistName.setText(currentObject.getArtist());
				albumName.setText(currentObject.getAlbum());
				
				mAlbumAdapter.changeItemBackground(albumList, view, position);

				updateImage(contentImage, currentObject);

				playAllWithIndex(position, mAlbumAdapter.getAlbumList());
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
		
	}
	
	private class GetDataUpTask extends AsyncTask<WDMediaItem, Integer, List<MediaModel>> {
		/**
		 * Carries the filtered items found in the background to onPostExecute, so both lists are
		 * extended together on the UI thread.
		 */
		private List<WDMediaItem> fileItems;

		/** to run in background thread
		 * 
		 */
		@Override
	    protected List<MediaModel> doInBackground(WDMediaItem... params) {
			List<MediaModel> MediaList = null;
			
			// Browsing resumes at the adapter's current count, for example 30 loaded rows fetch
			// from entry 30 onward.
			int count = mAlbumAdapter.getCount();
			ArrayList<WDMediaItem> foundItems = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(mFolder, count, 30); //30 means loading 30 new items
			List<WDMediaItem> filterItems = Utilities.filterWDMediaItemWithoutFolder(foundItems);
			
			if (filterItems != null && !filterItems.isEmpty()) {
				// The shared music list is extended on the UI thread in onPostExecute, together
				// with the adapter list.
				fileItems = filterItems;
				MediaList = Utilities.convertWDMediaItemToMediaModel(filterItems, 1);
				// Folders removed by the filter are subtracted from the stored total. For example,
				// a total of 100 with 30 found entries, 2 of them folders, sets the adapter total
				// to 98.
				mAlbumAdapter.setTotalCount(mCount - (foundItems.size() - filterItems.size()));
			}
			
			return MediaList;
	    }

		/** add data to ui as we retrieve it
		 * 
		 */
		@Override
	    protected void onPostExecute(List<MediaModel> result) {
			
			if (result != null) {
				// The shared music list and the adapter list grow by the same entries in the same
				// order, which keeps their indexes aligned.
				WDRemoteState.getmMusic().addAll(fileItems);
				mAlbumAdapter.getAlbumList().addAll(result);	
				//Notify the adapter that its data has changed, triggering an update to any views from the adapter.
				mAlbumAdapter.notifyDataSetChanged();	
			}
			// Runs whether or not anything was found, so the refresh indicator stops even when a
			// load returns nothing.
			mPullRefreshListView.onRefreshComplete();
	    }
	}
	
	/**
	 * ui does not currently support updating the list
	 * 
	 */
	private class GetDataDownTask extends AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

		@Override
	    protected List<WDMediaItem> doInBackground(WDMediaItem... params) {			
			// Nothing is fetched; a pull-down only passes through to onPostExecute.
			return null;
	    }

		@Override
	    protected void onPostExecute(List<WDMediaItem> result) {
			//Call onRefreshComplete to signal that we are done
			mPullRefreshListView.onRefreshComplete();
	    }
	}
}

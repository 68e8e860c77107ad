/*
 * Shows a full-screen dialog for a music item: its thumbnail, artist, album name, date and the
 * album's track list, built from a browsed folder listing with the folders removed. The
 * constructor builds the views; init() fills them and must run before show(), since dismiss()
 * drops the dialog and only init() rebuilds it. Tapping a track or the play button dismisses the
 * dialog and hands the loaded track lists, the chosen position and the folder to the activity's
 * music view through play(). Pulling up fetches the next page of the folder in the background and
 * appends its tracks; pulling down only ends the refresh.
 */
package com.selrovik.wdremote.localmedia.views;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.localmedia.views.adapter.MusicAdapter;
import com.selrovik.wdremote.status.StatusGrabber;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshBase;
import com.selrovik.wdremote.ui.widget.pulltorefresh.PullToRefreshListView;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.FileUtils;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicPopupWindow implements View.OnTouchListener{

	private Dialog dialog;
	private ImageView contentImage = null;
	private ImageView closeButton;
	private ImageView playButton;
	private TextView artistName;
	private TextView musicName;
	private TextView albumDate;
	/**
	 * Index of the current track within the folder-free list, not within the browsed listing.
	 */
	private int	pos;
	private int	mCount;
	private List<MediaModel> mModelList;
	private List<WDMediaItem> mItemList;
	private WDMediaItem mFolder;
	private MediaModel currentObject;
	private MainControlActivity mContext;
	private ListView albumList;
	private MusicAdapter mAlbumAdapter;
	
	private PullToRefreshListView	mPullRefreshListView;
	/**
	 * Browse offset: how many entries of the folder, folders included, have been fetched so far.
	 */
	private int	mBrowsedCount;
	
	public MusicPopupWindow( MainControlActivity context ) {
		mContext = context;
		initMusicDialog();
	}

	/**
	 * initialize dynamic data
	 * 
	 * @param object
	 *            object to be displayed.
	 */
	public void init( MediaModel object, List<WDMediaItem> itemList, int position, WDMediaItem folder, int count ) {
		// A dismissed popup has a null dialog, so reuse after closing needs a fresh one.
		if ( dialog == null ) {
			initMusicDialog();
		}
		currentObject = object;
		// position counts the folders of itemList; the tracks listed here are its files alone.
		pos = Utilities.filterWDMediaItemWithoutFolder( itemList.subList( 0, position ) ).size();
		if ( mItemList != null ) {
			mItemList.clear();
		}
		mItemList.addAll( Utilities.filterWDMediaItemWithoutFolder( itemList ) );
		// Folders are removed, so adapter positions index mModelList and mItemList alike.
		mModelList = Utilities.convertWDMediaItemToMediaModel( Utilities.filterWDMediaItemWithoutFolder( mItemList ), 1 );
		mFolder = folder;
		// The full listing size, folders included, so the first pull-up starts browsing right
		// after it.
		mBrowsedCount = itemList.size();
		mCount = count;
		mAlbumAdapter = new MusicAdapter(mContext, mModelList);
		mAlbumAdapter.setCurrentPosition(pos);
		mAlbumAdapter.setTotalCount(count);
		
		// The scroll bar shows only when the total count is above 5.
		albumList.setVerticalScrollBarEnabled(count > 5);
		albumList.setOnItemClickListener(new AlbumListSelection());
		albumList.setAdapter(mAlbumAdapter);
		
		// Replaces any listener from an earlier init, so each pull acts on the current folder.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh( PullToRefreshBase<ListView> refreshView ) {
				new GetDataDownTask().execute();
			}

			@Override
			public void onPullUpToRefresh( PullToRefreshBase<ListView> refreshView ) {
				new GetDataUpTask().execute();
			}
		});

		artistName.setText( object.getArtist() );
		musicName.setText( object.getAlbum() );
		if( albumDate != null ) {
			albumDate.setText( object.getDate() );
		}
		
		updateImage( contentImage, object );
		albumList.setSelection(pos);
	}

	private void initMusicDialog() {
		// Drops any previous dialog before inflating a new layout.
		dismiss();
		LayoutInflater inflator = mContext.getLayoutInflater();
		View dialogLayout = inflator.inflate( R.layout.local_music_content_popup, null );
		contentImage = (ImageView) dialogLayout.findViewById( R.id.content_image );
		closeButton = (ImageView) dialogLayout.findViewById( R.id.window_close );
		playButton = (ImageView) dialogLayout.findViewById( R.id.play_music );
		artistName = (TextView) dialogLayout.findViewById( R.id.artist_name_txt );
		musicName = (TextView) dialogLayout.findViewById( R.id.content_name );
		albumDate = (TextView) dialogLayout.findViewById( R.id.album_year );
		
		mPullRefreshListView = (PullToRefreshListView) dialogLayout.findViewById(R.id.music_popup_album_list_view);
		albumList = mPullRefreshListView.getRefreshableView();
		albumList.setVerticalFadingEdgeEnabled( true );
		albumList.setFadingEdgeLength( 100 );
		albumList.setOverScrollMode( View.OVER_SCROLL_NEVER );

		closeButton.setOnClickListener( click );
		playButton.setOnClickListener(click);
		
		dialog = new Dialog( mContext, R.style.FullScreenDialog );
		dialog.setCancelable( true );
		dialog.setContentView( dialogLayout );
		// Back cancels the dialog, but touches outside it do not; on tablets the four margin views
		// below close it instead.
		dialog.setCanceledOnTouchOutside( false );
		
		// A new empty list per dialog, so init() can always clear and refill it.
		mItemList = new ArrayList<WDMediaItem>();
		
		if ( ActivityUtils.isTabletDevice()) {
			dialogLayout.findViewById( R.id.left_music_popup ).setOnTouchListener( this );
			dialogLayout.findViewById( R.id.right_music_popup ).setOnTouchListener( this );
			dialogLayout.findViewById( R.id.top_music_popup ).setOnTouchListener( this );
			dialogLayout.findViewById( R.id.bottom_music_popup ).setOnTouchListener( this );
		}
	}

	public void show() {
		if ( dialog != null ) {
			dialog.show();
		}
	}

	/**
	 * Nulling the dialog makes show() a no-op until init() rebuilds it.
	 */
	public void dismiss() {
		if ( dialog != null ) {
			dialog.dismiss();
			dialog = null;
		}
	}
	/**
	 * Errors from either button are logged, not thrown.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v ) {
			try {
				switch ( v.getId() ) {
				case R.id.window_close:
					dismiss();
					break;

				case R.id.play_music:
					play();
					break;

				default:
					break;
				}
			}
			catch ( Exception e ) {
				Log.e( "close_click", e.getMessage(), e );
			}
		}
	};
	
	/**
	 * Closes the popup first, then publishes the lists and the current model to WDRemoteState and
	 * points the StatusGrabber at the main seek bar. With no adapter yet, playback starts from
	 * position 0.
	 */
	private void play() {
		dismiss();
		if (mAlbumAdapter != null) {
			// The adapter's list includes rows appended by pull-up pages, so it can be longer than
			// the list built in init().
			mModelList = mAlbumAdapter.getAlbumList();
		} else {
			pos = 0;
		}
		mContext.getMusicContentView().flipGestureWindowForMusic( currentObject, mItemList, mModelList, pos, mFolder, mCount );
		WDRemoteState.setMediaModelList( mModelList );
		WDRemoteState.setmCurrentModel( currentObject );
		StatusGrabber.setListener( ( SeekBar )mContext.findViewById( R.id.music_seekbar_media ) );

		// Two separate Media events are logged: one for the play type and one for the file
		// extension.
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("Play Type", "Music");
		WDAnalytics.logEvent("Media", postMap);
		
		postMap = new HashMap<String, String>();
		postMap.put("Play Type Ext", FileUtils.getFileExt(currentObject.getFileName()));
		WDAnalytics.logEvent("Media", postMap);
	}

	public void updateImage(final ImageView contentImage, final MediaModel model ) {
		// For device type 11 the thumbnail is loaded through the thumbnail task queue and set on
		// the UI thread only if a bitmap arrives. Any other device type has ImageLoader show the
		// URL directly.
		if ( LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11 ) {
			LocalMediaController.getInstance().getThumbnailTaskQueue().addTask( new Runnable() {
				@Override
				public void run() {
					try {
						NetworkHelper.getNetworkHelper().getBitmapFromURL( model.getThumbURL(), new NetworkAgent.ProcessImage() {
							@Override
							public void processImage( final Bitmap image ) {
								if ( image != null ) {
									mContext.runOnUiThread( new Runnable() {
										@Override
										public void run() {
											contentImage.setImageBitmap( image );
										}
									});
								}
							}
						});
					}
					catch ( Exception e ) {
						Log.e( "updateImage", "loadThumbnail for url " + model.getThumbURL() + "exception ", e );
					}
				}
			});
		} else {
			mContext.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					ImageLoader.getInstance().displayImage( model.getThumbURL(), contentImage );
				}
			});
		}
	}

	/**
	 * Used only for the tablet margin views: any touch closes the popup, and returning true
	 * consumes the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		dismiss();
		return true;
	}
	
	/**
	 * Fetches nothing, so a pull-down only clears the refresh indicator.
	 */
	private class GetDataDownTask extends AsyncTask<WDMediaItem, Integer, List<WDMediaItem>> {

		@Override
		protected List<WDMediaItem> doInBackground( WDMediaItem... params ) {
			return null;
		}

		@Override
		protected void onPostExecute( List<WDMediaItem> result ) {
			mPullRefreshListView.onRefreshComplete();
		}

	}
	
	class AlbumListSelection implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long row) {
			// list positions are shifted by one by the pull-to-refresh header
			int position = pos - 1;
			// The shifted index addresses the adapter's folder-free list, which lines up with
			// mItemList.
			currentObject = mAlbumAdapter.getItem(position);
			MusicPopupWindow.this.pos = position;
			mAlbumAdapter.changeItemBackground(albumList, v, position);
			play();
		}
	}
	
	private class GetDataUpTask extends AsyncTask<WDMediaItem, Integer, List<MediaModel>> {

		/**
		 * Both fields are set in doInBackground and read in onPostExecute; fileItems is set only
		 * when the page held files, which is exactly when the result is non-null.
		 */
		private List<WDMediaItem> browsedItems;
		private List<WDMediaItem> fileItems;

		@Override
		protected List<MediaModel> doInBackground( WDMediaItem... params ) {
			List<MediaModel> modelList = null;
			// The count of entries browsed so far, folders included, is the browse offset, so each
			// pull-up asks for the next 30 entries after those already fetched.
			int fromCount = mBrowsedCount;
			ArrayList<WDMediaItem> items = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(mFolder, fromCount, 30);
			browsedItems = items;
			List<WDMediaItem> onFolderItems = Utilities.filterWDMediaItemWithoutFolder( items );
			if (onFolderItems != null && !onFolderItems.isEmpty()) {
				// mItemList keeps growing with each page on the UI thread, so play() hands the full
				// loaded list to the music view, not just the first page.
				fileItems = onFolderItems;
				modelList = Utilities.convertWDMediaItemToMediaModel( onFolderItems, 1 );
				// The total drops by the number of folders in this page; for example, mCount 40
				// with a page of 30 holding 2 folders gives 38.
				mAlbumAdapter.setTotalCount(mCount-(items.size() - onFolderItems.size()));
			}
			return modelList;
		}

		@Override
		protected void onPostExecute( List<MediaModel> result ) {
			if ( browsedItems != null ) {
				// The offset advances by the whole page, folders included, even when it held no
				// files. For example, 30 plus a page of 30 makes the next request start at 60.
				mBrowsedCount += browsedItems.size();
			}
			if ( result != null ) {
				mItemList.addAll( fileItems );
				// Appending to the adapter's own list keeps the new rows at the same indexes as
				// the files just added to mItemList.
				mAlbumAdapter.getAlbumList().addAll(result);
				mAlbumAdapter.notifyDataSetChanged();
			}
			mPullRefreshListView.onRefreshComplete();
		}

	}
}

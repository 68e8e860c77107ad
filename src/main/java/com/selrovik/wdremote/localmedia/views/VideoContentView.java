/*
 * Shows a local video's details in a popup dialog, lets the user pick matching movie or TV
 * metadata, and starts playback on the remote device. getContentView inflates the popup, builds
 * the inner edit page and queues a metadata lookup on the thumbnail task queue. Results are merged
 * into the shared current MediaModel by udpateMediaObjectWithMetaData and then drawn on the UI
 * thread by updateMetaDataToView. The edit page, VideoMetaDataEditView, runs searches through the
 * movie and TV getters and tags each request with a per-kind counter, so only the newest result
 * list is shown. playClicked dismisses the popup, fills the activity's gesture views from the same
 * model and puts the play request at the front of the global task queue.
 */
package com.selrovik.wdremote.localmedia.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.ImageAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.VideoAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.VideoPlayAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.VideoPosterAdapter;
import com.selrovik.wdremote.metadata.MetadataInstanceFactory;
import com.selrovik.wdremote.metadata.MetadataNetworkHelper;
import com.selrovik.wdremote.metadata.MetadataNetworkHelperFactory;
import com.selrovik.wdremote.metadata.MovieDBWorkerListener;
import com.selrovik.wdremote.metadata.MovieDataUtils;
import com.selrovik.wdremote.metadata.SearchMovieDBDataGetter;
import com.selrovik.wdremote.metadata.SearchMovieDBWorkerListener;
import com.selrovik.wdremote.metadata.SearchTVDBDataGetter;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.status.StatusGrabber;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.CircleFlowIndicator;
import com.selrovik.wdremote.ui.widget.VideoTabLayout;
import com.selrovik.wdremote.ui.widget.ViewFlow;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.FileUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Popup content for one video. getContentView must run first, because it creates the views and the
 * edit page that most other members use. The MediaModel in mCurrentObject is read and rewritten
 * both by background tasks and by runnables on the UI thread.
 */
public class VideoContentView extends AbstractContentView {
	
	/**
	 * Selects the metadata source on the edit page. Within this class, status starts as MOVIE and
	 * is only ever set to MOVIE, TV or PERSONAL.
	 */
	public enum ChooseStatus {
		NONE, MOVIE, TV, PERSONAL
	}
	/**
	 * Serves as the inflater and resource source, posts work to the UI thread, and looks up the
	 * gesture pad views that playClicked fills.
	 */
	private MainControlActivity mContext;
	private LinearLayout contentLayout;
	private VideoMetaDataEditView mVideoMetaDataEditView;
	private ViewFlipper mVideoFlipper;
	private ViewFlow mViewFlow;
	private TextView mTitle;
	private TextView mCategory;
	private TextView mDuration;
	private TextView mData;
	private TextView mVoteAverage;
	private TextView m_contentData;
	private VideoAdapter mCastAdapter;
	private ImageAdapter mCrewAdapter;
	/**
	 * Assigned in VideoMetaDataEditView.initView, not in getContentView itself, so it stays null
	 * until the edit page has been built.
	 */
	private View mProgressBar;
	/**
	 * The video being shown; getContentView and playClicked replace it, and metadata merges write
	 * into it.
	 */
	private MediaModel mCurrentObject;
	/**
	 * True while a flip back to the detail page is animating; VideoMetaDataEditView.onClick
	 * ignores every click while it is set.
	 */
	private AtomicBoolean inAnimating = new AtomicBoolean(false);
	/**
	 * May be null, and each use checks for that. Its thumbnail cache is keyed by the model's
	 * resource URL.
	 */
	private CarouselAdapter mAdapter;
	/**
	 * The popup that hosts contentLayout; closing, playing and dismissal all go through it.
	 */
	private Dialog dialog;
	private static final String tag = "VideoContentView";
	
	/**
	 * Stores the collaborators and hooks the dialog's dismissal. Whenever the popup closes, the
	 * carousel adapter is told to redraw, so thumbnails cached or removed while the popup was open
	 * show up in the list.
	 */
	public VideoContentView(MainControlActivity context, Dialog dialog,CarouselAdapter adapter) {
		super(context);
		this.mContext = context;
		this.dialog = dialog;
		this.mAdapter = adapter;
		// Exceptions are only logged, so a failed refresh does not break the dismissal.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
						Log.i(tag, "refresh adapter:");
					}
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		});
	}


	/**
	 * Builds the popup view for one model and starts its metadata lookup. It returns the layout at
	 * once, and the lookup fills it in later from background tasks.
	 */
	@Override
	public View getContentView(MediaModel currentObject) {
		Log.d(tag, "getContentView, currentObject.getDuration() = " + currentObject.getDuration());
		mCurrentObject = currentObject;
		// Final copy captured by the play listener, so play uses the model given here even if
		// mCurrentObject is replaced before the click.
		final MediaModel currentItem = currentObject;


		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the caller attaches the returned layout to the dialog.
		contentLayout = (LinearLayout) inflater.inflate(R.layout.local_video_content_popup, null);
		
		// Must follow the inflation, since its constructor looks up views in contentLayout. Must
		// also precede updateImage, because it assigns the mProgressBar that updateImage shows.
		mVideoMetaDataEditView = new VideoMetaDataEditView();
		
		mVideoFlipper = (ViewFlipper) contentLayout.findViewById(R.id.video_flipper);
		m_contentData = (TextView) contentLayout.findViewById(R.id.video_describe);
		mViewFlow = (ViewFlow) contentLayout.findViewById(R.id.video_poster);
		// The poster carousel and its dot indicator are paired, so the indicator follows page
		// changes.
		mCrewAdapter = new ImageAdapter(mContext);
		mViewFlow.setAdapter(mCrewAdapter);
		CircleFlowIndicator indic = (CircleFlowIndicator) contentLayout.findViewById(R.id.video_indicator);
		mViewFlow.setFlowIndicator(indic);

		// Cast list for the popup. A cache color hint of 0 keeps the background transparent while
		// scrolling, the edges fade over 100 px, and overscroll glow is turned off.
		ListView performer = (ListView) contentLayout.findViewById(R.id.video_performer);
		mCastAdapter = new VideoAdapter(mContext, R.layout.image_text_vertical_item);
		performer.setAdapter(mCastAdapter);
		performer.setCacheColorHint(0);
		performer.setVerticalFadingEdgeEnabled(true);
		performer.setFadingEdgeLength(100);
		performer.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		mTitle = (TextView) contentLayout.findViewById(R.id.video_title);
		mCategory = (TextView) contentLayout.findViewById(R.id.video_category);
		mVoteAverage = (TextView) contentLayout.findViewById(R.id.video_vote_average);
		mData = (TextView) contentLayout.findViewById(R.id.video_data);
		mDuration = (TextView) contentLayout.findViewById(R.id.video_duration);


		// Queues the lookup. Until it finishes, the progress bar stays visible and the text fields
		// keep their layout defaults.
		updateImage(currentObject);
		
		//click for play
		ImageView playView = (ImageView) contentLayout.findViewById(R.id.video_play);
		// Play hands the captured model to playClicked.
		playView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playClicked(currentItem);
			}
		});

		ImageView closeView = (ImageView) contentLayout.findViewById(R.id.video_close);
		// The slide-out plays first and the dialog is dismissed only when it ends, so the popup
		// does not vanish mid-animation.
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_out);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							dialog.dismiss();
						}

					});
					contentLayout.startAnimation(animation);
					// Both adapter caches are cleared as soon as the animation starts, not when it
					// ends.
					mCrewAdapter.clearCache();
					mCastAdapter.clearCache();
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}

			}
		});

		View editView = contentLayout.findViewById(R.id.video_edit);
		// Flips to the search page. The searchNow listener sits on the incoming animation, so the
		// search begins only after the slide finishes.
		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mVideoFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in));
					mVideoFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out));
					mVideoFlipper.getInAnimation().setAnimationListener(searchNow);
					mVideoFlipper.showNext();
				} catch (Exception e) {
					Log.e(tag, "showDialog exception ", e);
				}
			}
		});
		return contentLayout;
	}
	
	/**
	 * When the edit page has slid in, re-runs the current tab's click handler, which searches with
	 * the text in the search box.
	 */
	Animation.AnimationListener searchNow = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation paramAnimation) {
			mVideoMetaDataEditView.searchNow();
		}

		public void onAnimationRepeat(Animation paramAnimation) {
		}

		public void onAnimationStart(Animation paramAnimation) {
		}
	};

	
	/**
	 * Starts playback of the given model on the remote device. It also swaps the activity from the
	 * popup to the video gesture view filled with that model's metadata.
	 */
	public void playClicked(MediaModel currentObject) {
		Log.d(tag, "playClicked");
		mCurrentObject = currentObject;

		// The dismissal also triggers the carousel refresh set up in the constructor.
		dialog.dismiss();
		// Publishes the model as the current one before the gesture view is filled from it.
		WDRemoteState.setmCurrentModel(mCurrentObject);
		// Runs once the activity has closed media and flipped to the video view. It then fills the
		// gesture views, flips the gesture window and binds the video seek bar to StatusGrabber.
		mContext.closeMediaAndFlipVideo(new Runnable() {
            @Override
            public void run() {
                try {
                    updateMetaDataToGestureView();
                    mContext.flipGestureWindowForVideo();

                    StatusGrabber.setListener((SeekBar) mContext.findViewById(R.id.video_seekbar_media));
                } catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
            }
        });
		// Pending lookups are dropped so the play request, added at the front, runs next.
		LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();		
		LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable() {

			@Override
			public void run() {
				try {
					NetworkHelper helper = NetworkHelper.getNetworkHelper();
					String mediaContentType;
					// normalize media type
					if(mCurrentObject.getMediaType() == 1) {
						mediaContentType = "Music";
					} else if(mCurrentObject.getMediaType() == 4) {
						mediaContentType = "Video";
					} else {
						mediaContentType = "Photo";
					}
					// For these two device types of the current media server, both the global and
					// the thumbnail queues are emptied before the request is sent.
					if(LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11
							|| LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 12){
						LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
						LocalMediaController.getInstance().getThumbnailTaskQueue().clearTaskQueue();
					}

					List<ContentHolder> contentItems = new ArrayList<ContentHolder>();
					// A single-item playlist built from the model, with the start position fixed
					// at "00:00:00".
					contentItems.add(new ContentHolder(mCurrentObject.getContentURL(), mediaContentType, mCurrentObject.getName(), mCurrentObject.getMimeType(), mCurrentObject.getProtocolInfo(), mCurrentObject.getArtist(), mCurrentObject.getAlbum(), mCurrentObject.getThumbURL(), "00:00:00"));
					// The service id goes as a decimal string; the last two arguments are passed
					// as null.
					helper.sendPlayRequest(Integer.toString(mCurrentObject.getServiceId()), contentItems, null, null);

					// Two separate analytics events are logged: one for the play type and one for
					// the file extension. For example, "movie.mkv" would log its extension under
					// "Play Type Ext".
					Map<String, String> postMap = new HashMap<String, String>();
					postMap.put("Play Type", "Video");
					WDAnalytics.logEvent("Media", postMap);

					// GA map and log play type detailed, which it will be extensions. e.g. mkv, mp4, avi
					Map<String, String> postMap1 = new HashMap<String, String>();
					postMap1.put("Play Type Ext", FileUtils.getFileExt(mCurrentObject.getFileName()));
					WDAnalytics.logEvent("Media", postMap1);

				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		});

	}
	/**
	 * Fills an image view with the best thumbnail at hand. It tries the carousel cache by resource
	 * URL first, then a bitmap MovieDataUtils finds by the model's name, and falls back to
	 * downloading the model's thumbnail URL.
	 */
	private void loadDefaultThumbnail(final ImageView contentImage) {
		Log.d(tag, "loadDefaultThumbnail");
		Bitmap bitmap = null;
		if (mAdapter != null) {
			bitmap = mAdapter.getThumnailCache().get(
					mCurrentObject.getResourceURL());
		}

		// A recycled cached bitmap cannot be drawn, so it counts as a miss. A bitmap found by name
		// is stored back in the cache under the resource URL.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = MovieDataUtils.getMovieBitmap(mContext,
					mCurrentObject.getName());
			if ((bitmap != null) && mAdapter != null) {
				mAdapter.getThumnailCache().put(
						mCurrentObject.getResourceURL(), bitmap);
			}
		}

		// Still nothing usable: ImageLoader loads the thumbnail URL asynchronously into the view.
		if ((bitmap == null) || (bitmap.isRecycled())) {			
			DisplayImageOptions options = DisplayImageOptions
					.createSimple();
			if (options != null) {
				ImageLoader.getInstance().displayImage(
						mCurrentObject.getThumbURL(), contentImage, options);
				// The view is tagged with the content URL in both branches, marking which video
				// the image belongs to.
				contentImage.setTag(mCurrentObject.getContentURL());
			}
		} else {
			final Bitmap tempBitmap = bitmap;
			// Posted to the UI thread, so this method can be called from a worker thread as well.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentImage.setImageBitmap(tempBitmap);
					contentImage.setTag(mCurrentObject.getContentURL());
				}
			});
		}
	}
	
	/**
	 * Copies the current model's metadata into the activity's video gesture view. The tablet
	 * layout shows everything on one pad. The other layout splits it over one or two flow pages,
	 * filled by initOne and initTwo.
	 */
	private void updateMetaDataToGestureView() {
		Log.d(tag, "updateMetaDataToGestureView");
		if(ActivityUtils.isTabletDevice()){
			final ImageView contentImage = (ImageView)mContext.findViewById(R.id.content_image_gesture_pad);
			contentImage.setImageResource(R.drawable.localmedia_video_placeholder);
			loadDefaultThumbnail(contentImage);
			
			TextView totalTime = (TextView) mContext.findViewById(R.id.video_total_time);
			// A duration with a colon, such as "1:42:05", is shown as is. Anything else, such as
			// "102", goes through StringUtils.parseLong and formatLongToTimeStr.
			if(mCurrentObject.getDuration() != null && mCurrentObject.getDuration().contains(":")){
				totalTime.setText(mCurrentObject.getDuration());
			} else {
				totalTime.setText(StringUtils.formatLongToTimeStr(StringUtils.parseLong(mCurrentObject.getDuration())));
			}

			ListView performer  = (ListView) mContext.findViewById(R.id.video_performer);
			int id = R.layout.image_text_vertical_item_two;
			if (ActivityUtils.isTabletDevice()) {
				id = R.layout.image_text_vertical_item;			
			}
			// A local adapter shadows the mCastAdapter field, so the popup's own cast list keeps
			// its adapter. Its item size comes from the gesture item dimensions.
			VideoAdapter mCastAdapter = new VideoAdapter(mContext, id);
			int width = (int)mContext.getResources().getDimension(R.dimen.video_performer_gesture_item_width);
			int height = (int)mContext.getResources().getDimension(R.dimen.video_performer_gesture_item_height);
			mCastAdapter.setWidth(width);
			mCastAdapter.setHeight(height);
			performer.setAdapter(mCastAdapter);
			performer.setCacheColorHint(0);
			performer.setVerticalFadingEdgeEnabled(true);
			performer.setFadingEdgeLength(100);
			performer.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
	
			TextView title = (TextView)mContext.findViewById(R.id.video_title);
			// The file name stands in when no metadata title has been merged.
			if(StringUtils.isEmpty(mCurrentObject.getTitle())){
				title.setText(StringUtils.getDataString(mCurrentObject.getName()));
			} else {
				title.setText(StringUtils.getDataString(mCurrentObject.getTitle()));
			}
			
			TextView mCategory = (TextView)mContext.findViewById(R.id.video_category);
			if(!StringUtils.isNull(mCurrentObject.getCategory())){
				mCategory.setText(mCurrentObject.getCategory());
			}
			
			if(!StringUtils.isNull(mCurrentObject.getmReleaseDate())){
				TextView  data = (TextView)mContext.findViewById(R.id.video_data);
				data.setText(StringUtils.getDataString(mCurrentObject.getmReleaseDate()));
			}  

			// A duration of "0", which the merge produces when the source has no length, hides the
			// field. Otherwise "102" is shown as "102" plus the localized minutes word.
			if (!StringUtils.isNull(mCurrentObject.getDuration())) {
				TextView durationText = (TextView) mContext.findViewById(R.id.video_duration);
				if (mCurrentObject.getDuration() == null || mCurrentObject.getDuration().equals("0")) {
					durationText.setVisibility(View.INVISIBLE);
					durationText.setText(mContext.getResources().getString(R.string.not_available));
				} else {
					durationText.setVisibility(View.VISIBLE);
					durationText.setText(mCurrentObject.getDuration() + " " + mContext.getResources().getString(R.string.minutes));
				}
			}
	
			// The vote is formatted into the localized vote string and passed through
			// getDataString.
			if(!StringUtils.isNull(mCurrentObject.getmVoteAverage())){
				TextView voteText   = (TextView)mContext.findViewById(R.id.video_vote_average);			
				String str = mContext.getResources().getString(R.string.video_vote_average);
				String vote = String.format(str, mCurrentObject.getmVoteAverage());
				voteText.setText(StringUtils.getDataString(vote));
			}
	
			TextView movieDataField        = (TextView)mContext.findViewById(R.id.movie_data_gesture_pad);
			movieDataField.setText(mCurrentObject.getDescription());
			movieDataField.setTag(mCurrentObject.getContentURL());
			
			// Keeps only entries whose type is exactly "cast". Unlike initTwo and
			// updateMetaDataToView, no 20-entry cap applies here.
			MovieDBCastData[] allData = mCurrentObject.getCastName();
			List<MovieDBCastData> castData = new ArrayList<MovieDBCastData>();
			if(allData != null){
				for (MovieDBCastData data : allData) {
					if(data.getmType() != null && data.getmType().equals("cast")){
						castData.add(data);
					}
				}
			}
	
			mCastAdapter.updataCastList(castData,mCurrentObject.getMetaDataType());
		}else {
			// Non-tablet layout: a flow of one page when there is no description, or two pages
			// with a visible indicator when there is one.
			ViewFlow moviePlay = (ViewFlow)mContext.findViewById(R.id.movie_play_viewflow);
			CircleFlowIndicator indicator = (CircleFlowIndicator)mContext.findViewById(R.id.movie_play_indicator);
			VideoPlayAdapter adapter = new VideoPlayAdapter(mContext);
			moviePlay.setAdapter(adapter);
			moviePlay.setFlowIndicator(indicator);
			if(StringUtils.isNull(mCurrentObject.getDescription())){
				adapter.setCount(1);
				adapter.notifyDataSetChanged();
				initOne();
			} else {
				indicator.setVisibility(View.VISIBLE);
				adapter.setCount(2);
				adapter.notifyDataSetChanged();
				initOne();
				initTwo();
			}
			
		}
	}
	
	/**
	 * First page of the non-tablet gesture flow. It loads the poster with the same cache, name and
	 * URL fallback as loadDefaultThumbnail, but without tagging the view, then sets the title and
	 * category.
	 */
	private void initOne() {
		Log.d(tag, "initOne");
		ImageView contentImage = (ImageView)mContext.findViewById(R.id.content_image_gesture_pad);
		Bitmap bitmap = null;
		if (mAdapter != null) {
			bitmap = mAdapter.getThumnailCache().get(
					mCurrentObject.getResourceURL());
		}

		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = MovieDataUtils.getMovieBitmap(mContext,
					mCurrentObject.getName());
			if ((bitmap != null) && mAdapter != null) {
				mAdapter.getThumnailCache().put(
						mCurrentObject.getResourceURL(), bitmap);
			}
		}

		if ((bitmap == null) || (bitmap.isRecycled())) {
			DisplayImageOptions options = DisplayImageOptions
					.createSimple();
			if (options != null) {
				Log.d(tag, "mCurrentObject thumbnail url = " + mCurrentObject.getThumbURL());
				ImageLoader.getInstance().displayImage(mCurrentObject.getThumbURL(), contentImage, options);
			}
		} else {
			final Bitmap tempBitmap = bitmap;

			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentImage.setImageBitmap(tempBitmap);
				}
			});
		}
		
		// The file name stands in when the title is empty.
		TextView title = (TextView)mContext.findViewById(R.id.video_title);		
		// As on tablets, the name stands in for a missing title.
		title.setText(StringUtils.isEmpty(mCurrentObject.getTitle()) ? mCurrentObject.getName() : mCurrentObject.getTitle());
		TextView category = (TextView)mContext.findViewById(R.id.video_category);
		if(!StringUtils.isNull(mCurrentObject.getCategory())){
		category.setText(mCurrentObject.getCategory());
		}
	}
	
	/**
	 * Second page of the non-tablet gesture flow: description, date, duration, vote and up to 20
	 * cast members.
	 */
	private void initTwo() {
		Log.d(tag, "initTwo");
		TextView description        = (TextView)mContext.findViewById(R.id.video_describe);		
		description.setText(mCurrentObject.getDescription());
		// Lets a long description scroll inside its TextView.
		description.setMovementMethod(new ScrollingMovementMethod());
		
		if(!StringUtils.isNull(mCurrentObject.getmReleaseDate())){
			TextView  data = (TextView)mContext.findViewById(R.id.video_data);
			data.setText(StringUtils.getDataString(mCurrentObject.getmReleaseDate()));
		}  

		if (!StringUtils.isNull(mCurrentObject.getDuration())) {
			TextView durationText = (TextView) mContext.findViewById(R.id.video_duration);
			if (mCurrentObject.getDuration() == null || mCurrentObject.getDuration().equals("0")) {
				durationText.setVisibility(View.INVISIBLE);
				durationText.setText(mContext.getResources().getString(R.string.not_available));
			} else {
				durationText.setVisibility(View.VISIBLE);
				durationText.setText(mCurrentObject.getDuration() + " " + mContext.getResources().getString(R.string.minutes));
			}
		}

		if(!StringUtils.isNull(mCurrentObject.getmVoteAverage())){
			TextView voteAverageText   = (TextView)mContext.findViewById(R.id.video_vote_average);			
			String str = mContext.getResources().getString(R.string.video_vote_average);
			String vote = String.format(str, mCurrentObject.getmVoteAverage());
			voteAverageText.setText(StringUtils.getDataString(vote));
		}
		
		// A local adapter with the compact item layout, separate from the popup's cast adapter
		// field.
		ListView performer  = (ListView) mContext.findViewById(R.id.video_performer);
		VideoAdapter mCastAdapter = new VideoAdapter(mContext, R.layout.image_text_vertical_item_two);
		performer.setAdapter(mCastAdapter);
		performer.setCacheColorHint(0);
		performer.setVerticalFadingEdgeEnabled(true);
		performer.setFadingEdgeLength(100);
		performer.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		// Keeps only entries typed "cast" and stops at 20. For example, with 30 cast and 5 crew
		// entries, the first 20 cast entries in array order are shown, and crew entries do not
		// count toward the cap.
		MovieDBCastData[] allData = mCurrentObject.getCastName();
		List<MovieDBCastData> castData = new ArrayList<MovieDBCastData>();
		if(allData != null){
			int count = 0;
			for (MovieDBCastData data : allData) {
				if(data.getmType() != null && data.getmType().equals("cast")){
					castData.add(data);
					if( ++count >= 20 ){
						break;	
					}
				}
			}
		}
		
		mCastAdapter.updataCastList(castData,mCurrentObject.getMetaDataType());
	}
	
	/**
	 * Shows the progress bar and queues a metadata lookup by file name and path on the thumbnail
	 * queue. The listener then merges and displays a result, or falls back to the name and a
	 * default thumbnail.
	 */
	private void updateImage(MediaModel model) {
		Log.d(tag, "updateImage");
		mProgressBar.setVisibility(View.VISIBLE);
		final MediaModel mediaModelItem = model;
		Runnable searchTask = new Runnable() {

			@Override
			public void run() {
				try {
					// The search key is the model's name; the path goes to the factory as its own
					// argument.
					MovieDBSearchData data = new MovieDBSearchData();
					data.setmTitle(mediaModelItem.getName());
					MovieDBWorkerListener listener = new MovieDBWorkerListener() {

						@Override
						public void onWorkDone(final MovieDBSearchData info) {
							Log.d(tag, "onWorkDone");
							// A null result and onFailure both end in the fallback display, but
							// only onFailure also sets the description to the unavailable text.
							if (info != null) {
								Log.d(tag, "onWorkDone, info: " + info);
								// Merging may fetch a poster over the network, so it runs as a
								// task on the global queue, and updateMetaDataToView then posts
								// the drawing to the UI thread.
								Runnable searchTask = new Runnable() {

									@Override
									public void run() {
										try {
											udpateMediaObjectWithMetaData(mCurrentObject, info);
											updateMetaDataToView(info);
										} catch (Exception e) {
											Log.i(tag, e.getMessage(), e);
										}
									}
								};
								LocalMediaController.getInstance()
										.getGlobalTaskQueue().addTask(searchTask);
							} else {
								// This branch sets views directly on whatever thread delivered
								// onWorkDone, with no post to the UI thread.
								Log.d(tag, "onWorkDone, info is null ");
								mTitle.setText(StringUtils.getDataString(mCurrentObject.getName()));
								mVideoMetaDataEditView.setSearchText(mTitle.getText());
								mProgressBar.setVisibility(View.GONE);
								ImageView videoDefaultImage = (ImageView)contentLayout.findViewById(R.id.video_default_image);
								loadDefaultThumbnail(videoDefaultImage);
							}
						}

						@Override
						public void onFailure() {
							// Posted to the UI thread. It shows the file name as the title, primes
							// the search box with it, and marks the description unavailable.
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Log.d(tag, "onFailure");
										mTitle.setText(StringUtils.getDataString(mCurrentObject.getName()));
										mVideoMetaDataEditView.setSearchText(mTitle.getText());
										m_contentData.setText(R.string.media_unavailable);
										mProgressBar.setVisibility(View.GONE);
										ImageView videoDefaultImage = (ImageView)contentLayout.findViewById(R.id.video_default_image);
										loadDefaultThumbnail(videoDefaultImage);
									} catch (Exception e) {
										Log.i(tag, e.getMessage(), e);
									}
								}
							});
						}
					};
					// Starts the lookup; the result arrives through the listener above.
					MetadataInstanceFactory.getMetaData(data, mediaModelItem.getPath(), listener, mContext);

				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		};
		// Queued on the thumbnail queue, not the global one, so playClicked's clearing of the
		// global queue does not drop it.
		LocalMediaController.getInstance().getThumbnailTaskQueue()
				.addTask(searchTask);
	}
	
	/**
	 * Redraws the popup's detail page from mCurrentObject on the UI thread; the info argument
	 * itself is not read. Callers first merge the result into the model with
	 * udpateMediaObjectWithMetaData.
	 */
	private void updateMetaDataToView(final MovieDBSearchData info){
		Log.d(tag, "updateMetaDataToView");
		Activity activity = (Activity) mContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {				
					// Title falls back to the file name. The search box is primed with whatever
					// title ends up shown.
					if (StringUtils.isEmpty(mCurrentObject.getTitle())) {
						mTitle.setText(StringUtils.getDataString(mCurrentObject.getName()));
					} else {
						mTitle.setText(StringUtils.getDataString(mCurrentObject.getTitle()));
					}
					mVideoMetaDataEditView.setSearchText(mTitle.getText());
					// Each empty field is set to "" explicitly, so values from a previously chosen
					// match do not linger.
					if (!StringUtils.isNull(mCurrentObject.getCategory())) {
						mCategory.setText(mCurrentObject.getCategory());
					} else {
						mCategory.setText("");
					}
					if (!StringUtils.isNull(mCurrentObject.getmReleaseDate())) {
						mData.setText(StringUtils.getDataString(mCurrentObject.getmReleaseDate()));
					} else {
						mData.setText("");
					}

					if (!StringUtils.isNull(mCurrentObject.getDuration())) {
						if (mCurrentObject.getDuration() == null || mCurrentObject.getDuration().equals("0")) {
							mDuration.setVisibility(View.INVISIBLE);
							mDuration.setText("");
						} else {
							mDuration.setVisibility(View.VISIBLE);
							mDuration.setText(mCurrentObject.getDuration() + " " + mContext.getResources().getString(R.string.minutes));
						}
					}

					if (!StringUtils.isNull(mCurrentObject.getmVoteAverage())) {
						String str = mContext.getResources().getString(R.string.video_vote_average);
						String vote = String.format(str, mCurrentObject.getmVoteAverage());
						mVoteAverage.setText(StringUtils.getDataString(vote));
					} else {
						mVoteAverage.setText("");
					}

					// Genres are joined with " | " and followed by a blank line, then the
					// description and two newlines. For example, genres ["Drama", "Crime"] and
					// description "A heist." give "Drama | Crime\n\nA heist.\n\n".
					StringBuffer movieData = new StringBuffer();
					if (mCurrentObject.getGenreList() != null) {
						StringBuffer genre = new StringBuffer();
						for (int i = 0; i < mCurrentObject.getGenreList().length; i++) {
							if (i == mCurrentObject.getGenreList().length - 1) {
								genre.append(StringUtils.getDataString(mCurrentObject.getGenreList()[i]));
							} else {
								genre.append(StringUtils.getDataString(mCurrentObject.getGenreList()[i]) + " | ");
							}
						}
						if (!genre.toString().equals("")) {
							movieData.append(StringUtils.getDataString(genre.toString()) + "\n\n");
						}
					}

					String desc = mCurrentObject.getDescription();
					// A missing description, or one equal to "unavailable" in any letter case, is
					// replaced by the localized unavailable text.
					if(desc == null || desc.toUpperCase().equals("UNAVAILABLE")) {
						desc = mContext.getResources().getString(R.string.media_unavailable);
					}
					movieData.append(StringUtils.getDataString(desc) + "\n");
					movieData.append("\n");
					m_contentData.setText(movieData.toString());

					MovieDBCastData[] allData = mCurrentObject.getCastName();
					List<MovieDBCastData> castData = new ArrayList<MovieDBCastData>();
					if (allData != null) {
						int count = 0;
						for (MovieDBCastData data : allData) {
							if (data.getmType() != null && data.getmType().equals("cast")) {
								castData.add(data);
								if (++count >= 20) {
									break;
								}
							}
						}
					}

					// With posters, the carousel shows them. Without posters, the default image
					// view gets the cached or downloaded thumbnail.
					List<MovieDBPosterData> postList = mCurrentObject.getPosterList();
					if (postList != null && postList.size() != 0) {
						mCrewAdapter.updataCrewList(postList, mCurrentObject.getMetaDataType());
						mCrewAdapter.notifyDataSetChanged();
					} else {
						ImageView videoDefaultImage = (ImageView)contentLayout.findViewById(R.id.video_default_image);
						loadDefaultThumbnail(videoDefaultImage);
					}
					mCastAdapter.updataCastList(castData, mCurrentObject.getMetaDataType());
					mCastAdapter.notifyDataSetChanged();
					// The composed text replaces the model's description, so the gesture views
					// filled later by playClicked show the genre line too. A later merge rewrites
					// it from the source overview.
					mCurrentObject.setDescription(movieData.toString());
					mProgressBar.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}

			}

		});
	}
	
	/**
	 * Copies a metadata result into the model and returns the same model. It is called from a
	 * global queue task and from AsyncTask.doInBackground. It may download a small poster and put
	 * it in the carousel cache.
	 */
	private MediaModel udpateMediaObjectWithMetaData(MediaModel currentObject,
			MovieDBSearchData info) {
		Log.d(tag, "udpateMediaObjectWithMetaData");
		// An empty or null overview clears the description instead of keeping the old one.
		if (info.getmOverview() != null && info.getmOverview().length() > 0) {
			currentObject.setDescription(info.getmOverview());
		} else {
			currentObject.setDescription("");
		}
		// The first cast entry's character value goes into the directory name field. With no cast,
		// both that field and the cast array are cleared.
		MovieDBCastData[] castList = info.getmCastList();
		if (castList != null && castList.length > 0) {
			currentObject.setDirName(castList[0].getmCharacter());
			currentObject.setCastName(castList);
		} else {
			currentObject.setDirName("");
			currentObject.setCastName(null);
		}
		List<MovieDBPosterData> posterList = info.getmPostList();
		if (posterList != null && posterList.size() > 0) {
			currentObject.setPosterList(posterList);
		} else {
			currentObject.setPosterList(null);
		}
		// An empty or null title falls back to the original title.
		if (info.getmTitle() != null
				&& !info.getmTitle().equals("")) {
			currentObject.setTitle(info.getmTitle());
		} else {
			currentObject.setTitle(info.getmOriginalTitle());
		}
		// Keeps only the text before the first '-'; for example, "1999-03-31" gives "1999". A date
		// without '-' leaves null, and a null date throws inside the try, where the catch stores
		// that same null.
		String releaseDate = null;
		try {
			String tempStr = info.getmReleaseDate();
			if (tempStr.indexOf('-') > -1) {
				releaseDate = tempStr.substring(0, tempStr.indexOf('-'));
			}
		} catch (Exception e) {
			releaseDate = info.getmReleaseDate();
		}
		currentObject.setmReleaseDate(releaseDate);
		currentObject.setmVoteAverage(info.getmVoteAverage());
		currentObject.setGenreList(info.getmGenres());
		currentObject.setProductionCompanylist(info
				.getmProductionCompanies());
		// The movie length is stored as a decimal string. A length of 0 becomes "0", which the
		// display code hides.
		currentObject.setDuration(Integer.toString(info.getmMovieLength()));
		currentObject.setMetaDataType(info.getmMetadataType());

		// The category is cleared, then set from certifications whose country is "US" in any
		// letter case. When several match, the last one in the array wins.
		MovieDBCertification[] certList = info.getmCertList();
		currentObject.setCategory("");
		if (certList != null) {
			for (int i = 0; i < certList.length; i++) {
				MovieDBCertification certification = certList[i];
				if (certification.getmCountry() != null
						&& certification.getmCountry()
								.equalsIgnoreCase("US")) {
					currentObject.setCategory(certification
							.getmCertification());
				}

			}
		}

		// Only fetched when a poster path exists and the factory returns a helper for this
		// metadata type. Fetch errors are logged, and the cache is simply left unchanged.
		Bitmap poster = null;
		if (info.getmPosterPath() != null) {
			try {
				MetadataNetworkHelper metadataNetworkHelper = MetadataNetworkHelperFactory.getHelper(info.getmMetadataType());
				if(metadataNetworkHelper != null) {
					poster = metadataNetworkHelper.getDBPosterSmall(info.getmPosterPath());
				}					
			} catch (Exception e) {
				Log.e(tag, "error getting poster path: " + info.getmPosterPath(), e);
			}

			if (poster != null && mAdapter != null) {
				mAdapter.getThumnailCache().put(
						currentObject.getResourceURL(), poster);
			}
		}
		
		return currentObject;
	}

	/**
	 * Forwards a measured tab width to the edit page. Calling it before getContentView fails,
	 * because the edit page does not exist yet.
	 */
	public void setMediaTabWidth(int id, int width) {
		mVideoMetaDataEditView.setMediaTabWidth(id, width);
	}
	
	/**
	 * The search page behind the flipper. The user picks a Movie, TV or Personal tab, searches by
	 * title, and taps a poster to apply that match to the video. Each tab click re-runs the search
	 * for the chosen source and slides the tab cursor under it.
	 */
	private class VideoMetaDataEditView implements View.OnClickListener {

		private EditText searchText;
		private VideoTabLayout movieLayout;
		private VideoTabLayout tvLayout;
		private VideoTabLayout personalLayout;
		private ImageButton videoClear;
		private ImageButton videoGoback;

		private FrameLayout movie_content;
		private GridView movie_posterList;
		private LinearLayout movie_no_result_container;
		private View movie_no_result_text;
		private ProgressBar movie_search_progressbar;

		private FrameLayout tv_content;
		private GridView tv_posterList;
		private LinearLayout tv_no_result_container;
		private View tv_no_result_text;
		private ProgressBar tv_search_progressbar;

		/**
		 * The tab in effect. Search results, poster clicks and initData all branch on it.
		 */
		private ChooseStatus status = ChooseStatus.MOVIE;
		private VideoPosterAdapter movieAdapter;
		private SearchMovieDBDataGetter mMovieGetter;
		private SearchTVDBDataGetter mTVGetter;
		private VideoPosterAdapter tvAdapter;
		/**
		 * The last key searched per source. Repeating the same key skips the request; an empty key
		 * resets it to null.
		 */
		private String mLastMovieSearch;
		private String mLastTVSearch;

		/**
		 * The underline beneath the selected tab; its width comes from setMediaTabWidth.
		 */
		private View mMediaTabCursor = null;
		/**
		 * Incremented for every movie request and every cleared movie search; searchListener drops
		 * any result whose id differs from the current value.
		 */
		private final AtomicInteger movieSearchTransId = new AtomicInteger(0);

		private final AtomicInteger tvSearchTransId = new AtomicInteger(0);

		/**
		 * Set once the matching tab's no-result state has been shown for the first time, so later
		 * visits keep whatever the last search left.
		 */
		boolean MovieSearchInitialized = false;
		boolean TVSearchInitialized = false;

		// the width of each media tab, used for the tab cursor
		private int mMovieWidth;
		private int mTvWidth;
		private int mPersonalWidth;

		/**
		 * search box edit listener
		 */
		private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					startSearch(searchText.getText().toString());
					hideSoftKeyboard();
					handled = true;
				} else if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					startSearch(searchText.getText().toString());
					hideSoftKeyboard();
					handled = true;
				}
				return handled;
			}

		};

		/**
		 * A poster tap flips back to the detail page and applies that match. Full data is fetched
		 * in an AsyncTask, merged into the current model in the background and drawn in
		 * onPostExecute.
		 */
		private AdapterView.OnItemClickListener posterListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				try {
					mVideoFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_in));
					mVideoFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out));
					mVideoFlipper.showPrevious();
					
					// Pending lookups are cancelled so a queued earlier result cannot overwrite
					// the chosen match.
					LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
					int position = pos;
					// The cached thumbnail is removed, so the carousel no longer shows the
					// previous match's image.
					if(mAdapter != null){
						mAdapter.removeCache(mCurrentObject.getResourceURL());
					}
					// The tab in effect decides which adapter and which getter serve the tapped
					// position. The getter already exists, because results only appear after a
					// search created it.
					if (status == ChooseStatus.MOVIE) {
						final MovieDBSearchData searchData = (MovieDBSearchData) movieAdapter.getItem(position);
						new AsyncTask<MovieDBSearchData, Integer, MovieDBSearchData>() {

							@Override
							protected void onPreExecute() {
								mProgressBar.setVisibility(View.VISIBLE);
							}
							@Override
							protected MovieDBSearchData doInBackground(final MovieDBSearchData... params) {
								final MovieDBSearchData searchData = params[0];
								MovieDBSearchData info = null;
								try {
									// If the fetch or merge throws, the error is logged and
									// whatever info holds is returned. The UI step then redraws
									// from the model as it stands.
									info = mMovieGetter.getFullData(searchData);
									udpateMediaObjectWithMetaData(mCurrentObject, info);

								} catch (Exception e) {
									Log.i(tag, e.getMessage(), e);
								}
								return info;
							}

							@Override
							protected void onPostExecute(final MovieDBSearchData result) {
								// Runs on the UI thread. updateMetaDataToView reads the model,
								// which doInBackground has already updated.
								updateMetaDataToView(result);
							}
						}.execute(searchData);
					} else {
						final MovieDBSearchData searchData = (MovieDBSearchData) tvAdapter.getItem(position);
						new AsyncTask<MovieDBSearchData, Integer, MovieDBSearchData>() {
							@Override
							protected void onPreExecute() {
								mProgressBar.setVisibility(View.VISIBLE);
							}
							@Override
							protected MovieDBSearchData doInBackground(final MovieDBSearchData... params) {
								final MovieDBSearchData searchData = params[0];
									MovieDBSearchData info = null;
								try {
									info = mTVGetter.getFullData(searchData);
									
									udpateMediaObjectWithMetaData(mCurrentObject, info);

								} catch (Exception e) {
									Log.i(tag, e.getMessage(), e);
								}
								return info;
							}

							@Override
							protected void onPostExecute(final MovieDBSearchData result) {
								updateMetaDataToView(result);
							}
						}.execute(searchData);
					}
					hideSoftKeyboard();

				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		};

		/**
		 * Attached only to flips back to the detail page; it keeps inAnimating true for as long as
		 * the slide runs.
		 */
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {			
				inAnimating.set(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {	
				inAnimating.set(false);
			}
		};

		/**
		 * Builds the page at once, so contentLayout must already be inflated.
		 */
		public VideoMetaDataEditView(){
			initView();
		}

		/**
		 * Looks up all edit-page views, sets up the Movie tab, and wires listeners. It also
		 * assigns the outer mProgressBar, which updateImage needs straight after.
		 */
		private void initView() {
			searchText = (EditText) contentLayout.findViewById(R.id.video_edit_searchkey);
			videoClear = (ImageButton) contentLayout.findViewById(R.id.video_edit_clear);
			videoGoback = (ImageButton) contentLayout.findViewById(R.id.video_edit_goback);
			
			movie_content = (FrameLayout)contentLayout.findViewById(R.id.movie_content);
			movie_posterList = (GridView) (contentLayout.findViewById(R.id.movie_edit_poster_list));
			movie_posterList.setVerticalFadingEdgeEnabled(true);
			movie_posterList.setFadingEdgeLength(100);
			movie_posterList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			
			movie_no_result_container = (LinearLayout) contentLayout.findViewById(R.id.movie_no_result_container);
			movie_no_result_text = (View)contentLayout.findViewById(R.id.movie_no_result_text);
			movie_search_progressbar = (ProgressBar) contentLayout.findViewById(R.id.movie_search_progressbar);
			
			tv_content = (FrameLayout)contentLayout.findViewById(R.id.tv_content);
			tv_posterList = (GridView) (contentLayout.findViewById(R.id.tv_edit_poster_list));
			tv_posterList.setVerticalFadingEdgeEnabled(true);
			tv_posterList.setFadingEdgeLength(100);
			tv_posterList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			
			tv_no_result_container = (LinearLayout) contentLayout.findViewById(R.id.tv_no_result_container);
			tv_no_result_text = (View)contentLayout.findViewById(R.id.tv_no_result_text);
			tv_search_progressbar = (ProgressBar) contentLayout.findViewById(R.id.tv_search_progressbar);
			
			movieLayout = (VideoTabLayout) contentLayout.findViewById(R.id.video_edit_movie);
			tvLayout = (VideoTabLayout) contentLayout.findViewById(R.id.video_edit_tv);
			personalLayout = (VideoTabLayout) contentLayout.findViewById(R.id.video_edit_personal);
			mMediaTabCursor = contentLayout.findViewById(R.id.video_tab_cursor);
			mProgressBar = contentLayout.findViewById(R.id.video_content_progressbar);			

			// Runs while status is still MOVIE, so the movie adapter is created and its list shown
			// before any listener can fire.
			initData(status);
			movieLayout.setVideoContentView(VideoContentView.this);
			tvLayout.setVideoContentView(VideoContentView.this);
			personalLayout.setVideoContentView(VideoContentView.this);
			
			movieLayout.setOnClickListener(this);
			tvLayout.setOnClickListener(this);
			personalLayout.setOnClickListener(this);
			
			searchText.setOnEditorActionListener(editorActionListener);
			videoGoback.setOnClickListener(this);
			videoClear.setOnClickListener(this);
			movie_posterList.setOnItemClickListener(posterListener);
			tv_posterList.setOnItemClickListener(posterListener);
			
			// Tablets show four poster columns; other devices keep the layout's column count.
			if (ActivityUtils.isTabletDevice()) {
				movie_posterList.setNumColumns(4);
				tv_posterList.setNumColumns(4);
			}
			// initData above showed the empty-state text. This call keeps the container but hides
			// the text, since no search has run yet.
			showNoResultWarning(ChooseStatus.MOVIE, false,true);
			// Highlights the Movie tab and places the cursor under it.
			onMediaTabClicked(R.id.video_edit_movie);			
		}
		
		public void setSearchText(CharSequence title) {
			searchText.setText(title);
		}
		
		/**
		 * Simulates a click on the current tab, which searches with the box text. For Personal,
		 * that click resets the metadata and flips back.
		 */
		public void searchNow() {
			if (status == ChooseStatus.MOVIE) {
				onClick(movieLayout);
			} else if (status == ChooseStatus.TV) {
				onClick(tvLayout);
			} else if (status == ChooseStatus.PERSONAL) {
				onClick(personalLayout);
			}
				
		}

		/**
		 * Shows the content area for the given source, creating its poster adapter the first time.
		 * On the first visit only, it shows the empty state based on the adapter's count. PERSONAL
		 * changes nothing here.
		 */
		@SuppressLint("ResourceAsColor")
		private void initData(ChooseStatus status) {
			if (status == ChooseStatus.MOVIE) {
				movie_content.setVisibility(View.VISIBLE);
				tv_content.setVisibility(View.INVISIBLE);
				if (movieAdapter == null) {
					movieAdapter = new VideoPosterAdapter(mContext,
							ChooseStatus.MOVIE);
					movie_posterList.setAdapter(movieAdapter);
				}
				if (!MovieSearchInitialized) {
					int count = movieAdapter.getCount();
					showNoResultWarning(ChooseStatus.MOVIE, count > 0,false);
					MovieSearchInitialized = true;
				}
			} else if (status == ChooseStatus.TV) {
				movie_content.setVisibility(View.INVISIBLE);
				tv_content.setVisibility(View.VISIBLE);
				if (tvAdapter == null) {
					tvAdapter = new VideoPosterAdapter(mContext, ChooseStatus.TV);
					tv_posterList.setAdapter(tvAdapter);
				}
				if (!TVSearchInitialized) {
					int count = tvAdapter.getCount();
					showNoResultWarning(ChooseStatus.TV, count>0,false);
					TVSearchInitialized = true;
				}
			} else if (status == ChooseStatus.PERSONAL) {

			}
		}
		/**
		 * hide removes the empty-state container. Otherwise the container is shown, with its text
		 * hidden when noSearch is true (nothing searched yet) and visible when a search found
		 * nothing.
		 */
		private void showNoResultWarning(ChooseStatus status,boolean hide,boolean noSearch) {
			if (status == ChooseStatus.MOVIE) {
				if (hide) {
					movie_no_result_container.setVisibility(View.GONE);
				} else {
					movie_no_result_container.setVisibility(View.VISIBLE);
					if(noSearch)
						movie_no_result_text.setVisibility(View.GONE);
					else
						movie_no_result_text.setVisibility(View.VISIBLE);
				}
			} else if (status == ChooseStatus.TV) {
				if (hide) {
					tv_no_result_container.setVisibility(View.GONE);
				} else {
					tv_no_result_container.setVisibility(View.VISIBLE);
					if(noSearch)
						tv_no_result_text.setVisibility(View.GONE);
					else
					tv_no_result_text.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Handles the back, clear and tab buttons. Clicks arriving while a flip back is animating
		 * are ignored.
		 */
		@Override
		public void onClick(View v) {
			try {
				if (!inAnimating.get()){
					switch (v.getId()) {
					case R.id.video_edit_goback:
						hideSoftKeyboard();
						mVideoFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in));
						mVideoFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out));
						mVideoFlipper.getInAnimation().setAnimationListener(animationListener);
						mVideoFlipper.showPrevious();
						break;
					// Emptying the box goes through startSearch with "", which clears the list,
					// resets the last key and invalidates in-flight results.
					case R.id.video_edit_clear:
						searchText.setText(null);
						startSearch("");
						break;
					// Switching tabs searches again with the box text. If the key equals this
					// source's last one, startSearch returns early and the old results stay.
					case R.id.video_edit_movie:
						status = ChooseStatus.MOVIE;
						initData(status);
						
						startSearch(searchText.getText().toString());
						onMediaTabClicked(v.getId());
						break;
					case R.id.video_edit_tv:
						status = ChooseStatus.TV;
						initData(status);
						startSearch(searchText.getText().toString());
						onMediaTabClicked(v.getId());
						break;
					// Drops all fetched metadata: the popup fields and both lists are emptied, and
					// the title shows the file name. The carousel thumbnail is removed, and the
					// database agent gets search data titled with the file name before the flip
					// back.
					case R.id.video_edit_personal:
						onMediaTabClicked(v.getId());
						status = ChooseStatus.PERSONAL;
						final String filenameKey = mCurrentObject.getName();
						mTitle.setText(filenameKey);
						mDuration.setText("");
						mCategory.setText("");
						mData.setText("");
						mVoteAverage.setText("");
						m_contentData.setText("");
						// A null list with type 0 empties each adapter.
						mCrewAdapter.updataCrewList(null, 0);
						mCrewAdapter.notifyDataSetChanged();
						mCastAdapter.updataCastList(null, 0);
						mCastAdapter.notifyDataSetChanged();
					    
					    if(mAdapter != null){
					        mAdapter.removeCache(mCurrentObject.getResourceURL());
					        mAdapter.notifyDataSetChanged();
					    }
					    
					    MovieDBSearchData searchData = new MovieDBSearchData();
					    searchData.setmTitle(filenameKey);
					    // Passes the file name both as the key and as the title of a fresh search
					    // object, with the flag set to true.
					    mContext.getDataBaseAgent().resetData(filenameKey,searchData,true);
					    
						hideSoftKeyboard();
						
						mVideoFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_in));
						mVideoFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out));
						mVideoFlipper.getInAnimation().setAnimationListener(animationListener);
						mVideoFlipper.showPrevious();
						
						break;
					default:
						break;
					}
				}

			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}
		}

		
		/**
		 * Recolors the tabs and slides the cursor from the current tab to the one with the given
		 * id. Only the Movie and TV cases change colors and selection; Personal only sets the
		 * cursor width.
		 */
		public void onMediaTabClicked(int id) {
			try {
				int width = 0;
				TextView movieText = (TextView) movieLayout
						.findViewById(R.id.movie_tab_title);
				ImageView movieImage = (ImageView) movieLayout
						.findViewById(R.id.movie_tab_title_icon);
				TextView tvText = (TextView) tvLayout
						.findViewById(R.id.tv_tab_title);
				ImageView tvImage = (ImageView) tvLayout
						.findViewById(R.id.tv_tab_title_icon);
				TextView personalText = (TextView) personalLayout
						.findViewById(R.id.personal_tab_title);
				ImageView personalImage = (ImageView) personalLayout
						.findViewById(R.id.personal_tab_title_icon);
				int selectColor = mContext.getResources().getColor(
						R.color.common_text_media_select);
				switch (id) {
				case R.id.video_edit_movie:
					width = mMovieWidth;
					movieText.setTextColor(selectColor);
					personalText.setTextColor(Color.WHITE);
					tvText.setTextColor(Color.WHITE);
					movieImage.setSelected(true);
					tvImage.setSelected(false);
					personalImage.setSelected(false);
					
					break;
				case R.id.video_edit_tv:
					width = mTvWidth;
					tvText.setTextColor(selectColor);
					movieText.setTextColor(Color.WHITE);
					personalText.setTextColor(Color.WHITE);
					tvImage.setSelected(true);
					movieImage.setSelected(false);
					personalImage.setSelected(false);
					
					break;
				case R.id.video_edit_personal:
					width = mPersonalWidth;
					break;
				default:
					break;
				}

				// Moves from the left edge of the current tab to that of the new one. For example,
				// with the Movie tab at left 0 and the TV tab at left 200, the cursor slides from
				// 0 to 200 over 500 ms and stays there because of fillAfter.
				TranslateAnimation animation = new TranslateAnimation(
						getLeftById(mCurrentTabId), getLeftById(id), 0, 0); // set
																				// animation
																				// block
				animation.setFillAfter(true);
				animation.setDuration(500);
				// Updated before the next call, which will start its slide from this tab.
				mCurrentTabId = id;
				// The cursor takes the stored width of the target tab and a fixed height of 10 px.
				mMediaTabCursor.setLayoutParams(new LinearLayout.LayoutParams(width, 10)); // set
																				// width
																				// of
																				// dash
				mMediaTabCursor.startAnimation(animation);

			} catch (Exception e) {
				Log.e(tag, "onPageSelected exception ", e);
			}
		}
		/**
		 * The tab the cursor is under; it starts at Movie to match initView.
		 */
		private int mCurrentTabId = R.id.video_edit_movie;
		/**
		 * Returns the current left edge of the tab with this id, or 0 for any other id. Before
		 * layout, every tab's left is 0.
		 */
		private int getLeftById(int id) {
			int from = 0;
			int movieLeft = movieLayout.getLeft();
			int tvLeft = tvLayout.getLeft();
			int personalLeft = personalLayout.getLeft();
			switch (id) {

			case R.id.video_edit_movie:
				from = movieLeft;
				break;
			case R.id.video_edit_tv:
				from = tvLeft;
				break;
			case R.id.video_edit_personal:
				from = personalLeft;
				break;

			default:
				break;
			}
			return from;


		}

		/**
		 * Stores a tab's measured width. If that tab is the current one, the cursor is resized
		 * right away, since no tab click may follow.
		 */
		public void setMediaTabWidth(int id, int width) {

			switch (id) {
			case R.id.video_edit_movie:
				mMovieWidth = width;
				break;
			case R.id.video_edit_tv:
				mTvWidth = width;
				break;
			case R.id.video_edit_personal:
				mPersonalWidth = width;
				break;
			default:
				break;
			}

			if (mCurrentTabId == id) {

				mMediaTabCursor.setLayoutParams(new LinearLayout.LayoutParams(width, 10));

			}

		}
		/**
		 * Hides the keyboard attached to the search box's window.
		 */
		private void hideSoftKeyboard() {
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}

		/**
		 * Receives search results for either source. Movie results pass only when their id matches
		 * movieSearchTransId, TV results only when they match tvSearchTransId, and any other
		 * status passes. For example, if requests 1 and 2 are sent and 1 answers last, its list is
		 * dropped.
		 */
		private SearchMovieDBWorkerListener searchListener = new SearchMovieDBWorkerListener() {
			@Override
			public void onWorkDone(final int transId,
					final List<MovieDBSearchData> list,
					final ChooseStatus currentStatus) {
				// only results of the latest search of each kind are shown
				if (currentStatus == ChooseStatus.MOVIE
						? transId == movieSearchTransId.intValue()
						: (currentStatus != ChooseStatus.TV || transId == tvSearchTransId
								.intValue())) {
					// Adapter and view changes are posted to the UI thread, because the getter may
					// call back from a worker thread.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (currentStatus == ChooseStatus.MOVIE) {
									movieAdapter.updataList(list);
									movieAdapter.notifyDataSetChanged();
								} else if (currentStatus == ChooseStatus.TV) {
									tvAdapter.updataList(list);
									tvAdapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
								Log.i(tag, e.getMessage(), e);
							} finally {
								// Runs even if the update threw. It hides the spinner, shows the
								// grid again, and shows the empty-state text only when the list is
								// null or empty.
								if (currentStatus == ChooseStatus.MOVIE) {
									movie_search_progressbar.setVisibility(View.INVISIBLE);
									movie_posterList.setVisibility(View.VISIBLE);
									showNoResultWarning(currentStatus,(list != null && list.size() > 0), false);
								} else if (currentStatus == ChooseStatus.TV) {
									tv_search_progressbar.setVisibility(View.INVISIBLE);
									tv_posterList.setVisibility(View.VISIBLE);
									showNoResultWarning(currentStatus,(list != null && list.size() > 0), false);
								}
							}
						}
					});
				}
			}
		};

		/**
		 * Searches the current source for a title; only Movie and TV search. The actual request
		 * runs as the first task of the global queue and is answered through searchListener.
		 */
		private void startSearch(final String searchKey) {
			if (status == ChooseStatus.MOVIE || status == ChooseStatus.TV) {
				try {
					// The status is captured now, so a tab switch before the posted work runs
					// cannot redirect it.
					final ChooseStatus localStatus = status;
					// An empty key clears the results instead of searching. Bumping the id also
					// makes searchListener drop any request still in flight.
					if (StringUtils.isNull(searchKey)) {	
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								try {
									if (localStatus == ChooseStatus.MOVIE) {
										movieAdapter.clear();
										mLastMovieSearch = null;
										movieSearchTransId.incrementAndGet();
									} else {
										tvAdapter.clear();
										mLastTVSearch = null;
										tvSearchTransId.incrementAndGet();
									}
								} catch (Exception e) {
									Log.i(tag, e.getMessage(), e);
								}
							}
						});
						showNoResultWarning(localStatus,false,true);
						return;
					}
					// A real search hides the empty state until results arrive.
					showNoResultWarning(localStatus,true,false);
					
					if (localStatus == ChooseStatus.MOVIE) {
						// The same key as last time for this source returns at once, keeping the
						// current list.
						if (mLastMovieSearch != null
								&& mLastMovieSearch.equals(searchKey)) {
							return;
						}
						movieAdapter.clear();
						mLastMovieSearch = searchKey;
					} else if (localStatus == ChooseStatus.TV) {
						if (mLastTVSearch != null
								&& mLastTVSearch.equals(searchKey)) {
							return;
						}
						tvAdapter.clear();
						mLastTVSearch = searchKey;
					}
					if(localStatus == ChooseStatus.MOVIE){
						movie_posterList.setVisibility(View.INVISIBLE);
						movie_search_progressbar.setVisibility(View.VISIBLE);
					} else if(localStatus == ChooseStatus.TV){
						tv_posterList.setVisibility(View.INVISIBLE);
						tv_search_progressbar.setVisibility(View.VISIBLE);
					}
					
					// Pending tasks are dropped, and the search is added at the front so it runs
					// next.
					LocalMediaController.getInstance().getGlobalTaskQueue().clearTaskQueue();
					final MovieDBSearchData data = new MovieDBSearchData();
					Log.d(tag, "searchKey = " + searchKey);
					data.setmTitle(searchKey);
					LocalMediaController.getInstance().getGlobalTaskQueue().addTaskFirst(new Runnable() {

						@Override
						public void run() {
							try {
								if (localStatus == ChooseStatus.MOVIE) {
									// Each getter is created once, with the file name; later
									// searches only swap its search data.
									if (mMovieGetter == null) {
										mMovieGetter = new SearchMovieDBDataGetter(
												searchListener,
												mCurrentObject.getName());
									}
									mMovieGetter.setmSearchData(data);
									// The id is incremented when the task runs, so the most
									// recently sent request holds the value that searchListener
									// accepts.
									mMovieGetter.sendDBRequest(mContext,
											movieSearchTransId
													.incrementAndGet());
								} else if (localStatus == ChooseStatus.TV) {
									if (mTVGetter == null) {
										mTVGetter = new SearchTVDBDataGetter(
												searchListener,
												mCurrentObject.getName());
									}
									mTVGetter.setmSearchData(data);
									mTVGetter.sendDBRequest(mContext,
											tvSearchTransId.incrementAndGet());
								}
							
							} catch (Exception e) {
								Log.i(tag, e.getMessage(), e);
							}
						}
					});

				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
			}
		}
	}
}

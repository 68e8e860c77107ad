/*
 * Reacts to a playback status for a video, and only when its content URL differs from the model
 * held in WDRemoteState or no model is held yet. In that case it builds a new MediaModel from the
 * Service fields, fills it from the activity's database agent using the file name taken from the
 * URL, and stores it as the current model. It then switches to the UI thread to show the video
 * gesture window, fill its metadata views and attach the seek bar to StatusGrabber. Filling takes
 * one of two paths. Tablets get every field in a single layout, while other devices get a paged
 * ViewFlow with an artwork page and, only when a description exists, a details page. The mActivity
 * and mCurrentObject fields carry state from $process to the helper methods, so the helpers must
 * run after $process has set them.
 */
package com.selrovik.wdremote.status;

import android.graphics.Bitmap;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.localmedia.views.adapter.VideoAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.VideoPlayAdapter;
import com.selrovik.wdremote.metadata.MovieDBWorkerListener;
import com.selrovik.wdremote.metadata.MovieDataUtils;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.CircleFlowIndicator;
import com.selrovik.wdremote.ui.widget.ViewFlow;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles status updates whose media is video, as one MediaStatusProcessor implementation.
 */
public class VideoStatusProcessor implements MediaStatusProcessor {

	private static final String tag = "VideoStatusProcessor";

	/**
	 * Set only when a new model is built, and read by every helper and by the posted runnables.
	 */
	private MainControlActivity mActivity = null;

	/**
	 * Model of the video on screen; it is also stored in WDRemoteState and is the object the views
	 * are filled from.
	 */
	private MediaModel mCurrentObject = null;

	/**
	 * Repeated statuses for the same content URL fall through without any work, so the views are
	 * rebuilt only when playback moves to different content.
	 */
	@Override
	public void $process(Service serviceData, MainControlActivity activity) {
		if (WDRemoteState.getmCurrentModel() == null
				|| !WDRemoteState.getmCurrentModel().getContentURL()
						.equals(serviceData.getmContentURL())) {

			// A fresh model per new content means no field from the previous video carries over.
			mCurrentObject = new MediaModel();

			mCurrentObject.setCategory(serviceData.getmContentCategory());
			mCurrentObject.setTitle(serviceData.getmTitle());
			mCurrentObject.setContentURL(serviceData.getmContentURL());
			mCurrentObject.setDuration(serviceData.getmContentLength());
			mCurrentObject.setThumbURL(serviceData.getmThumbnailURL());

			mCurrentObject.setProtocolInfo(serviceData.getmProtocolInfo());
			mCurrentObject.setMimeType(serviceData.getmMimeType());

			// Stored as current right away, so the next status for this URL is skipped even while
			// metadata lookup and view filling are still pending.
			WDRemoteState.setmCurrentModel(mCurrentObject);

			// The activity is kept so the runnable and helpers can look up views and resources.
			mActivity = activity;

			MovieDBWorkerListener workerListener = new MovieDBWorkerListener() {

				@Override
				public void onWorkDone(MovieDBSearchData data) {

				}

				@Override
				public void onFailure() {
				}
			};
			MovieDBSearchData search = new MovieDBSearchData();

			// The default search title is the file name taken from the content URL.
			search.setmTitle(StringUtils.getFilenameFromURL(serviceData
					.getmContentURL()));

			// For a non-empty URL, the database result replaces the default search object, and its
			// fields are copied into the current model.
			if ((serviceData != null)
					&& (serviceData.getmContentURL().length() > 0)) {
				search = activity
						.getDataBaseAgent()
						.getSearchData(
								StringUtils.getFilenameFromURL(serviceData
										.getmContentURL()));
				Utilities.copyDataFromMovieDBSearchDataToMediaModel(search,
						mCurrentObject);
			}

			// View changes must happen on the UI thread, and runOnUiThread runs this block there.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The gesture window is shown first, then the views inside it are filled, then
					// the seek bar in it is wired up.
					mActivity.showGestureWindowForVideo();
					updateMetaDataToGestureView();
					SeekBar seekBar = (SeekBar) mActivity
							.findViewById(R.id.video_seekbar_media);
					// Hands the seek bar to StatusGrabber so it is linked to status handling for
					// this video.
					StatusGrabber.setListener(seekBar);
				}
			});

		}

	}

	/**
	 * Fills the metadata views from mCurrentObject. Tablets fill one layout directly, and other
	 * devices get ViewFlow pages built by initOne and initTwo.
	 */
	private void updateMetaDataToGestureView() {
		if (ActivityUtils.isTabletDevice()) {
			final ImageView contentImage = (ImageView) mActivity.findViewById(R.id.content_image_gesture_pad);
			// The placeholder stays visible until a stored bitmap or a loaded thumbnail replaces
			// it.
			contentImage
					.setImageResource(R.drawable.localmedia_video_placeholder);
			Bitmap cachedBitmap = null;
			if (cachedBitmap == null || cachedBitmap.isRecycled()) {
				// Looks up a stored movie bitmap by the model's name. If none is usable, the else
				// branch has ImageLoader fetch thumbURL into the same view.
				cachedBitmap = MovieDataUtils.getMovieBitmap(mActivity,
						mCurrentObject.getName());
			}
			if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
				final Bitmap tempBitmap = cachedBitmap;
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						contentImage.setImageBitmap(tempBitmap);
						// Tagging the view with the content URL marks which video its image
						// belongs to.
						contentImage.setTag(mCurrentObject.getContentURL());
					}
				});
			} else {
				DisplayImageOptions options = DisplayImageOptions
						.createSimple();
				if (options != null) {
					ImageLoader.getInstance().displayImage(
							mCurrentObject.getThumbURL(), contentImage, options);
					contentImage.setTag(mCurrentObject.getContentURL());
				}
			}

			ListView performer = (ListView) mActivity
					.findViewById(R.id.video_performer);
			// Picks the row layout the cast adapter inflates for each performer.
			int quest = R.layout.image_text_vertical_item_two;
			if (ActivityUtils.isTabletDevice()) {
				quest = R.layout.image_text_vertical_item;
			}
			VideoAdapter mCastAdapter = new VideoAdapter(mActivity, quest);
			int blockHeight = (int) (StringUtils
					.getSecondsFromTimeString(mCurrentObject.getDuration()) / 60000.0f);

			performer.setAdapter(mCastAdapter);
			performer.setCacheColorHint(0);
			performer.setVerticalFadingEdgeEnabled(true);
			performer.setFadingEdgeLength(100);
			performer.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

			TextView title = (TextView) mActivity.findViewById(R.id.video_title);
			if (StringUtils.isEmpty(mCurrentObject.getTitle())) {
				title.setText(StringUtils
						.getDataString(mCurrentObject.getName()));
			} else {
				title.setText(StringUtils.getDataString(mCurrentObject.getTitle()));
			}

			// Every certification is scanned, and each US entry overwrites the category, so the
			// last US entry wins. For example, with GB "12A" then US "PG-13", the category becomes
			// "PG-13".
			if (mCurrentObject.getMovieDBcertifications() != null) {
				for (MovieDBCertification certification : mCurrentObject
						.getMovieDBcertifications()) {
					if (certification.getmCountry() != null
							&& certification.getmCountry().equalsIgnoreCase(
									"US")) {
						mCurrentObject.setCategory(certification
								.getmCertification());
					}
				}
			}

			TextView mCategory = (TextView) mActivity.findViewById(R.id.video_category);
			if (!StringUtils.isNull(mCurrentObject.getCategory())) {
				mCategory.setText(mCurrentObject.getCategory());
			}

			// Shows only the year. For "2010-07-16", indexOf('-') is 4, so "2010" is shown. A date
			// with no '-' leaves dataStr null, and an exception falls back to the full date.
			if (!StringUtils.isNull(mCurrentObject.getmReleaseDate())) {
				TextView data = (TextView) mActivity.findViewById(R.id.video_data);
				String dataStr = null;
				try {
					String temp = mCurrentObject.getmReleaseDate();
					if (temp.indexOf('-') > -1) {
						dataStr = temp
								.substring(0, temp
										.indexOf('-'));
					}
				} catch (Exception e) {
					dataStr = mCurrentObject.getmReleaseDate();
				}
				data.setText(StringUtils.getDataString(dataStr));
			}

			// A duration of "120" shows as "120" plus the minutes string. A duration of "0" hides
			// the view, with the not-available text set behind it.
			if (!StringUtils.isNull(mCurrentObject.getDuration())) {
				TextView dur = (TextView) mActivity.findViewById(R.id.video_duration);
				if (mCurrentObject.getDuration() != null
						&& !mCurrentObject.getDuration().equals("0")) {
					dur.setVisibility(TextView.VISIBLE);
					dur.setText(mCurrentObject.getDuration()
							+ " "
							+ mActivity.getResources().getString(R.string.minutes));
				} else {
					dur.setVisibility(TextView.INVISIBLE);
					dur.setText(mActivity.getResources().getString(R.string.not_available));
				}
			}

			// The vote average is put into the format string from resources before display.
			if (!StringUtils.isNull(mCurrentObject.getmVoteAverage())) {
				TextView voteAverage = (TextView) mActivity
						.findViewById(R.id.video_vote_average);
				String voteAverageStr = mActivity.getResources().getString(R.string.video_vote_average);
				voteAverage.setText(StringUtils
						.getDataString(String.format(voteAverageStr,
								mCurrentObject.getmVoteAverage())));
			}

			TextView movieData = (TextView) mActivity
					.findViewById(R.id.movie_data_gesture_pad);
			movieData.setText(mCurrentObject.getDescription());
			movieData.setTag(mCurrentObject.getContentURL());

			// Collects only entries whose type is "cast", in array order, stopping at 20. A null
			// array gives the adapter an empty list.
			MovieDBCastData[] data = mCurrentObject.getCastName();
			List<MovieDBCastData> castList = new ArrayList<MovieDBCastData>();
			int limitCount = 0;
			if (data != null) {
				for (MovieDBCastData movieDBCastData : data) {
					if (movieDBCastData.getmType() != null
							&& movieDBCastData.getmType().equals("cast")) {
						castList.add(movieDBCastData);
						limitCount++;
						if (limitCount >= 20) {
							break;
						}
					}
				}
			}
			mCastAdapter
					.updataCastList(castList, mCurrentObject.getMediaType());
		} else {
			// On other devices, artwork and details are pages of a ViewFlow, and the circle
			// indicator shows the current page.
			ViewFlow moviePlay = (ViewFlow) mActivity.findViewById(R.id.movie_play_viewflow);
			CircleFlowIndicator mMoviePlayIndicator = (CircleFlowIndicator) mActivity
					.findViewById(R.id.movie_play_indicator);
			VideoPlayAdapter mPlayAdapter = new VideoPlayAdapter(mActivity);
			moviePlay.setAdapter(mPlayAdapter);
			moviePlay.setFlowIndicator(mMoviePlayIndicator);
			// Without a description there is only the artwork page. The indicator is made visible
			// only in the two-page case.
			if (StringUtils.isNull(mCurrentObject.getDescription())) {
				mPlayAdapter.setCount(1);
				mPlayAdapter.notifyDataSetChanged();
				initOne();
			} else {
				mMoviePlayIndicator.setVisibility(View.VISIBLE);
				mPlayAdapter.setCount(2);
				mPlayAdapter.notifyDataSetChanged();
				initOne();
				initTwo();
			}
		}
	}

	/**
	 * Fills the first page with the stored bitmap or a loaded thumbnail, the title and the
	 * category.
	 */
	private void initOne() {
		final ImageView contentImage = (ImageView) mActivity.findViewById(R.id.content_image_gesture_pad);
		Bitmap cachedBitmap = null;
		if (cachedBitmap == null || cachedBitmap.isRecycled()) {
			cachedBitmap = MovieDataUtils.getMovieBitmap(mActivity,
					mCurrentObject.getName());
		}
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			final Bitmap tempBitmap = cachedBitmap;
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					contentImage.setImageBitmap(tempBitmap);
				}
			});
		} else {
			DisplayImageOptions options = DisplayImageOptions
					.createSimple();
			if (options != null) {
				ImageLoader.getInstance().displayImage(
						mCurrentObject.getThumbURL(), contentImage, options);
			}
		}

		TextView title = (TextView) mActivity.findViewById(R.id.video_title);
		// As on tablets, the name stands in for a missing title.
		title.setText(StringUtils.isEmpty(mCurrentObject.getTitle()) ? mCurrentObject.getName() : mCurrentObject.getTitle());

		// Same rule as on tablets: the last US certification found replaces the category.
		if (mCurrentObject.getMovieDBcertifications() != null) {
			for (MovieDBCertification certification : mCurrentObject
					.getMovieDBcertifications()) {
				if (certification.getmCountry() != null
						&& certification.getmCountry().equalsIgnoreCase(
								"US")) {
					mCurrentObject.setCategory(certification
							.getmCertification());
				}
			}
		}

		TextView category = (TextView) mActivity
				.findViewById(R.id.video_category);
		if (!StringUtils.isNull(mCurrentObject.getCategory())) {
			category.setText(mCurrentObject.getCategory());
		}
	}

	/**
	 * Fills the second page with the description, release year, duration, vote average and cast
	 * list, using the same rules as the tablet path.
	 */
	private void initTwo() {
		TextView introduction = (TextView) mActivity
				.findViewById(R.id.video_describe);
		introduction.setText(mCurrentObject.getDescription());

		// Lets a long description scroll inside its TextView instead of being cut off.
		introduction.setMovementMethod(new ScrollingMovementMethod());

		if (!StringUtils.isNull(mCurrentObject.getmReleaseDate())) {
			TextView data = (TextView) mActivity.findViewById(R.id.video_data);
			String dataStr = null;
			try {
				String temp = mCurrentObject.getmReleaseDate();
				// Only the part before the first '-' is kept, so "2010-07-16" becomes "2010".
				if (temp.indexOf('-') > -1) {
					dataStr = temp
							.substring(0, temp.indexOf('-'));
				}
			} catch (Exception e) {
				dataStr = mCurrentObject.getmReleaseDate();
			}
			data.setText(StringUtils.getDataString(dataStr));
		}

		if (!StringUtils.isNull(mCurrentObject.getDuration())) {
			TextView dur = (TextView) mActivity.findViewById(R.id.video_duration);
			// A duration of "0" is treated as unknown, so the view is hidden.
			if (mCurrentObject.getDuration() != null
					&& !mCurrentObject.getDuration().equals("0")) {
				dur.setVisibility(TextView.VISIBLE);
				dur.setText(mCurrentObject.getDuration()
						+ " "
						+ mActivity.getResources().getString(R.string.minutes));
			} else {
				dur.setVisibility(TextView.INVISIBLE);
				dur.setText(mActivity.getResources().getString(
						R.string.not_available));
			}
		}

		if (!StringUtils.isNull(mCurrentObject.getmVoteAverage())) {
			TextView voteAverage = (TextView) mActivity
					.findViewById(R.id.video_vote_average);
			String voteAverageStr = mActivity.getResources().getString(
					R.string.video_vote_average);
			String voteAverageResult = String.format(voteAverageStr,
					mCurrentObject.getmVoteAverage());
			voteAverage.setText(StringUtils.getDataString(voteAverageResult));
		}

		// cast list
		ListView performer = (ListView) mActivity.findViewById(R.id.video_performer);
		// On this path the cast rows always use the image_text_vertical_item_two layout.
		VideoAdapter mCastAdapter = new VideoAdapter(mActivity,
				R.layout.image_text_vertical_item_two);
		int blockHeight = (int) (StringUtils
				.getSecondsFromTimeString(mCurrentObject.getDuration()) / 60000.0f);

		performer.setAdapter(mCastAdapter);
		performer.setCacheColorHint(0);
		performer.setVerticalFadingEdgeEnabled(true);
		performer.setFadingEdgeLength(100);
		performer.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		MovieDBCastData[] data = mCurrentObject.getCastName();
		List<MovieDBCastData> castList = new ArrayList<MovieDBCastData>();
		int limitCount = 0;
		// At most 20 entries typed "cast" are kept, in array order.
		if (data != null) {
			for (MovieDBCastData movieDBCastData : data) {
				if (movieDBCastData.getmType() != null
						&& movieDBCastData.getmType().equals("cast")) {
					castList.add(movieDBCastData);
					limitCount++;
					if (limitCount >= 20) {
						break;
					}
				}
			}
		}
		mCastAdapter.updataCastList(castList, mCurrentObject.getMediaType());
	}
}

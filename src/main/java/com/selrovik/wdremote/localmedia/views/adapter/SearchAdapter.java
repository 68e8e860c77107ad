package com.selrovik.wdremote.localmedia.views.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.util.Log;

import java.util.List;

/**
 * Carousel adapter for search results, backed by mMediaItemCache. It has no folder of its own.
 */
public class SearchAdapter extends CarouselAdapter {

	private static final String tag = SearchAdapter.class.getName();

	public SearchAdapter(MainControlActivity mConActivity, LruCache<String, Bitmap> globalThumbCache, LruCache<Integer, StyleEntry> globalFolderThumbCache) {
		// Column count 0 is passed to the carousel base, and the low-OS flag comes from the
		// activity.
		super(mConActivity, 0, globalThumbCache, globalFolderThumbCache, mConActivity.isLowerOS());
	}

	@Override
	public int getCount() {
		int size = 0;
		if (mMediaItemCache != null) {
			size = mMediaItemCache.size();
		}

		return size;
	}

	@Override
	public Object getItem(int index) {
		Object obj = null;
		try {
			if (mMediaItemCache != null && index < mMediaItemCache.size() && index >= 0) {
				obj = mMediaItemCache.get(index);
			}

		} catch (Exception e) {
			Log.e(tag, "SearchAdapter getItem", e);
		}

		return obj;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Get a View that displays the data at the specified position in the data
	 * set.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set of the
	 *            item whose view we want.
	 * @param convertView
	 *            The old view to reuse, if possible. Note: You should check
	 *            that this view is non-null and of an appropriate type before
	 *            using. If it is not possible to convert this view to display
	 *            the correct data, this method can create a new view.
	 * @param parent
	 *            The parent that this view will eventually be attached to.
	 * @return A View corresponding to the data at the specified position.
	 */
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		try {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.local_media_item_view, null);

				holder = new ViewHolder();

				holder.imageView = new CustomImageView(position, (ImageView) convertView.findViewById(R.id.media_item_image_folder), (ImageView) convertView
					.findViewById(R.id.media_item_image_file), (TextView) convertView.findViewById(R.id.media_item_text_folder), (TextView) convertView
					.findViewById(R.id.media_item_text_file));
				holder.backView = convertView.findViewById(R.id.media_item_boarder);
				convertView.setTag(holder);
			}
			else {
				// Recycled rows are re-keyed to the new position and their bitmap is cleared, so a
				// late thumbnail load for the old position cannot show on this row.
				holder = (ViewHolder) convertView.getTag();
				
				holder.imageView.setKey(position);
				holder.imageView.clearBitmap();
				
				holder.backView.setVisibility(View.INVISIBLE);
			}

			// media item for this position
			WDMediaItem dlnaItem = mMediaItemCache.get(position);

			// Item type 4 marks a video file; only non-directory items of that type get the video
			// flag.
			if (!dlnaItem.isDirectory() && dlnaItem.getItemType() == 4) {
				holder.imageView.setIsVideoFile(true, dlnaItem.getItemType());
			}
			else {
				holder.imageView.setIsVideoFile(false, dlnaItem.getItemType());
			}

			// The folder margins are applied but never reset for video rows, so a recycled row
			// keeps any margins it was given before.
			if (dlnaItem.isDirectory() || dlnaItem.getItemType() != 4) {
				holder.imageView.getLayoutParams().setMargins(0, videoFolderMarginTop, 0, 0);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.backView.getLayoutParams();
				params.setMargins(0, videoFolderBorderMarginTop, 0, 0);
			}
			holder.imageView.getTextView().setText(dlnaItem.getTitle());
			
			if (dlnaItem.isDirectory()) {
				// A folder icon is shown only for directories; other rows clear it explicitly
				// because rows are recycled.
				holder.imageView.getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_icon, 0 , 0, 0);	
			} else {
				holder.imageView.getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
			
			setDefaultMediaBackground(holder.imageView, holder.backView, dlnaItem, dlnaItem.getItemType());
			
			setItemImage(holder.imageView, holder.backView, dlnaItem, position, dlnaItem.getItemType());
		} catch (Exception e) {
			Log.e(tag, "getView --> " + position, e);
		}

		return convertView;
	}

	@Override
	public WDMediaItem getFolder() {
		return null;
	}

	/**
	 * Update search adapter. <br>
	 */
	@Override
	public void updateCarouselAdapter(List<WDMediaItem> newResults) {
		Log.d(tag, "SearchAdapter updateSearchAdapter");
		// Resets the first-thumbnail flag so thumbnail generation starts again for the new
		// results.
		firstItemThumbGen.set(false);
		
		if (mMediaItemCache != null) {
			mMediaItemCache.clear();
		}
		// The null check above does not guard this line; a null cache or a null newResults throws
		// here.
		mMediaItemCache.addAll(newResults);
		notifyDataSetChanged();
	}

	@Override
	public void clearContent(boolean needNotify) {
		super.clearContent(needNotify);
	}
	
	@Override
	public List<WDMediaItem> getCurrentAdapterItems() {
		return mMediaItemCache;
	}
	
	@Override
	public boolean isLoadComplete(){
		// Loading is complete when every reported result has been loaded. While the total is still
		// -1 this is always false.
		return mTotalCount == getCount();
	}
}

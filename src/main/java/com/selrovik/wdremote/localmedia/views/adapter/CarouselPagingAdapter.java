/*
 * Concrete carousel adapter whose item list is replaced wholesale by updateCarouselAdapter; each
 * call also resets the first-item thumbnail guard. getView binds a new or recycled row. It rekeys
 * and clears the row, picks the video-file or other pair, and sets the title and folder icon. It
 * then shows the placeholder and, unless isLowerOS, starts thumbnail loading through setItemImage.
 */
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
 * UI adapter for carousel view with paging
 *
 */
public class CarouselPagingAdapter extends CarouselAdapter {

	private static final String tag = CarouselPagingAdapter.class.getName();
	
	public CarouselPagingAdapter(MainControlActivity context, int mediaType, LruCache<String, Bitmap> globalThumbCache, LruCache<Integer, StyleEntry> globalFolderThumbCache, boolean isLowerOS){
		super(context, mediaType, globalThumbCache,  globalFolderThumbCache, isLowerOS);
	}
	
	@Override
	public WDMediaItem getFolder() {
		return this.mMediaItem;
	}
	
	@Override
	public boolean isLoadComplete(){
		// Complete when the number of bound items equals mTotalCount.
		return mTotalCount == getCount();
	}
	
	@Override
	public int getCount()
	{
		return mMediaItemCache.size();
	}
	
	@Override
	public void updateCarouselAdapter(List<WDMediaItem> newItem){
		//clear firstItemThumbGen for new load of data
		firstItemThumbGen.set(false);
		
		mMediaItemCache.clear();
		// Copies the items into the adapter's own list, so later changes to the caller's list do
		// not reach the adapter.
		mMediaItemCache.addAll(newItem);
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position)
	{
		return mMediaItemCache.get(position);
	}

	@Override
	public List<WDMediaItem> getCurrentAdapterItems()
	{
		// Returns the live list, not a copy; a caller that changes it must notify the adapter.
		return mMediaItemCache;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they do not follow an item across updateCarouselAdapter.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try {
			ViewHolder holder;
			// New row: its key starts at this position, and the holder is saved as the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.local_media_item_view, null);
				holder = new ViewHolder();
				holder.imageView = new CustomImageView(position,
						(ImageView) convertView.findViewById(R.id.media_item_image_folder),
						(ImageView) convertView.findViewById(R.id.media_item_image_file),
						(TextView) convertView.findViewById(R.id.media_item_text_folder),
						(TextView) convertView.findViewById(R.id.media_item_text_file));
				holder.backView = convertView.findViewById(R.id.media_item_boarder);
				convertView.setTag(holder);
				
				
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Rekeying first makes pending tasks for the row's old position skip their image
				// update.
				holder.imageView.setKey(position);
				holder.imageView.clearBitmap();
				holder.backView.setVisibility(View.INVISIBLE);
			}
			
			WDMediaItem currentObject = mMediaItemCache.get(position);

			holder.imageView.setIsVideoFile(!currentObject.isDirectory() && (mediaType == 4), mediaType);
			// Video folders get extra top margins on both the image and the border.
			if(currentObject.isDirectory()  && (mediaType == 4))
			{
				holder.imageView.getLayoutParams().setMargins(0, videoFolderMarginTop, 0, 0);
				RelativeLayout.LayoutParams backViewLP = (RelativeLayout.LayoutParams)holder.backView.getLayoutParams();
				backViewLP.setMargins(0, videoFolderBorderMarginTop, 0, 0);	
			}

			holder.imageView.getTextView().setText(currentObject.getTitle()); 
			if(currentObject.isDirectory()){ 
				holder.imageView.getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_icon, 0, 0, 0);
			} else {
				holder.imageView.getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0,0  , 0);
			}
			
			setDefaultMediaBackground(holder.imageView, holder.backView, currentObject, mediaType);
			
			// thumbnails are not loaded on lower OS versions
			if (isLowerOS)
				return convertView;
			
			// Runs after setDefaultMediaBackground, so a cached thumbnail replaces the placeholder
			// in the same pass.
			setItemImage(holder.imageView, holder.backView, currentObject, position, mediaType);
		} catch (Exception e) {
			// Any failure is logged and the row is returned as far as it was bound.
			Log.e(tag, "getView --> " + position, e);
		}
		return convertView;
	}

}

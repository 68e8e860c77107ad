/*
 * Shows a list of music tracks (MediaModel) with numbered rows, alternating row colours and one
 * highlighted "current" row at currentPosition. getView binds each row and tags it with its item,
 * and the changeItemBackground overloads use that tag to restyle rows that are already on screen.
 * That moves the highlight and play/pause icon from the old current row to the new one and then
 * records the new position. The backing list is private to the adapter: it is filled by the
 * constructor, replaced by updateCarouselAdapter and merged into by addToList.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends PullToRefreshAdapter {
	
	private final static String tag = "MusicAdapter";
	private List<MediaModel> albumList;
	private MainControlActivity mContext;
    /**
     * Index of the highlighted row; -1 means none, and getView only highlights when the value is
     * at least 0.
     */
    private int currentPosition = -1;
    /**
     * Selects the gesture row layout, a fixed 50-pixel row height and the pause icon on the
     * current row; it is set once at construction.
     */
    private boolean isGesture = false;
	
	/**
	 * Copies newResults into a new list, so later clear/add calls never change the caller's list;
	 * a null argument leaves the adapter empty.
	 */
	public MusicAdapter(MainControlActivity context, List<MediaModel> newResults) {
		mContext = context;
		albumList = new ArrayList<MediaModel>();
		if(newResults!=null){
			albumList.addAll(newResults);
		}
	}
	
	public MusicAdapter(MainControlActivity context, List<MediaModel> newResults, boolean isGesture) {
		this(context, newResults);
		this.isGesture = isGesture;
	}
	
	/**
	 * Replaces the contents in place but does not notify the view, so the caller must do that;
	 * ArrayList.addAll throws on a null argument.
	 */
	public void updateCarouselAdapter(List<MediaModel> newResults) {
		albumList.clear();
		albumList.addAll(newResults);
	}
	
	/**
	 * Returns the live backing list rather than a copy, so changes through it alter what the
	 * adapter shows.
	 */
	public List<MediaModel> getAlbumList() {
		return albumList;
	}
	
	/**
	 * Appends each incoming item not already present by equals and returns whether anything was
	 * added; items appended earlier in the loop count as present, so for list [A] and incoming [B,
	 * A, B] only one B is added and the result is true.
	 */
	public boolean addToList(List<MediaModel> incomingItems) {
		boolean wasAdded = false;
		for (int i = 0; i < incomingItems.size(); i++) {
			boolean isFound = false;

			for (int j = 0; j < albumList.size(); j++) {
				if (albumList.get(j).equals(incomingItems.get(i))) {
					isFound = true;
					break;
				}
			}

			if (!isFound) {
				albumList.add(incomingItems.get(i));
				wasAdded = true;
			}
		}
		return wasAdded;
	}
	
	@Override
	public int getCount() {
		int size = 0;
		if (albumList != null) {
			size = albumList.size();
		}
		return size;
	}

	/**
	 * Returns null instead of throwing for any index outside the list, including -1, so
	 * getCurrentItem yields null when no row is current.
	 */
	@Override
	public MediaModel getItem(int index) {
		MediaModel model = null;
		try {
			if (albumList != null && index < albumList.size() && index >= 0) {
				model = albumList.get(index);
			} 
		} catch (Exception e) {
			Log.e(tag, "albumList getItem", e);
		}

		return model;
	}
	
    public void setCurrentPosition(int currentPos) {
        currentPosition = currentPos;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    private MediaModel getCurrentItem() {
        return getItem(currentPosition);
    }

	
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Trims a duration string for display. For "0:03:25.500" it drops the "0:" prefix to give
     * "03:25.500", then cuts at the dot to give "03:25"; a value StringUtils.isNull reports as
     * null gives "".
     */
    String getDuring(String during){
        if(StringUtils.isNull(during)){
            return "";
        }

        String d = during;

        if(d.startsWith("0:")){
            d = d.substring("0:".length());
        }
        if (d.contains(".")) {
            d = d.substring(0, d.indexOf("."));
        }
        return d;
    }

  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
    try {
      if (convertView == null) {
    	  
    	  LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	  if(isGesture){
    		  convertView = layoutInflater.inflate(R.layout.local_album_list_item_gesture,null);
    	  }
    	  else{
    		  convertView = layoutInflater.inflate(R.layout.local_album_list_item_popup, null);
    	  }
    	  
      }
      
      // In gesture mode every row, new or recycled, is forced to a 50-pixel height, creating
      // layout params when the inflated view has none.
      if(isGesture){
		    AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
		    if (layoutParams != null) {
		      // set the height of the list item
		      layoutParams.height = 50;
		    } 
		    else {
		      // if layout parameters were not set, then create them
		      layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);
		      convertView.setLayoutParams(layoutParams);
		    }
      }
	  
	  // Even rows are transparent and odd rows dark grey; changeItemBackground uses the same
	  // parity rule when it un-highlights a row.
	  if((position % 2) == 0) {
		  convertView.setBackgroundColor(Color.TRANSPARENT);
	  } else {
		  convertView.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
	  }
      
      final MediaModel item = getItem(position);
      if(item != null){
    	
        // The item tag lets changeItemBackground find this row with findViewWithTag, which matches
        // by equals.
        convertView.setTag(item);

        TextView pos = (TextView) convertView.findViewById(R.id.position);
        // Row numbers shown to the user are 1-based.
        pos.setText(String.valueOf(position + 1));
        
        TextView title = (TextView) convertView.findViewById(R.id.album_title);
        title.setText(item.getName());

        TextView duration = (TextView) convertView.findViewById(R.id.duration);
        String durationStr = item.getDuration();
        // A missing duration or the value "0" shows as blank text.
        if(durationStr == null || durationStr.equals("0"))
        	durationStr = "";
        
        duration.setText(durationStr);
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.play_icon);
        // The play icon is reset first because a recycled row may still show the pause icon from
        // an earlier current item.
        icon.setImageResource(R.drawable.icon_play_musiclist);
        if(currentPosition >= 0 && currentPosition == position) {
            if(isGesture) {
            	 icon.setImageResource(R.drawable.icon_pause_musiclist);
            }
            
            // The highlight colour replaces the alternating background set above; the pause icon
            // is only shown in gesture mode.
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.sky_blue));
        }
        
      }
      

    } catch (Exception e) {
      // Any failure while binding is only logged, and the row is returned partly bound.
      Log.e(tag,"getView --> "+position,e);
    }
    return convertView;
  }

  /**
   * Finds the first row whose name, album and artist all match and highlights it; if none matches,
   * p stays 0 and the first row is highlighted.
   */
  public void changeItemBackground(ListView parentView, String name, String album, String artist){
	  if(parentView == null)
		  return;
	  int p = 0;
	  for(int i = 0; i<getCount(); i++){
		  MediaModel mm = getItem(i);
		  if(mm!=null && StringUtils.isEquals(name, mm.getName()) && StringUtils.isEquals(album, mm.getAlbum()) && StringUtils.isEquals(artist, mm.getArtist())){
			  p = i;
			  break;
		  }
	  }
	  changeItemBackground(parentView, p);
  }

  /**
   * Acts only if the row for that position is currently attached to the list; otherwise neither
   * the views nor currentPosition change.
   */
  public void changeItemBackground(ListView parentView, int position){
	  View itemView = parentView.findViewWithTag(getItem(position));
	  if(itemView!=null){
		  changeItemBackground(parentView, itemView, position);
	  }
  }

  /**
   * Highlights the new row, then restores the previous current row's parity colour and play icon.
   * The old position must be read before setCurrentPosition runs, or the old row could not be
   * found.
   */
  public void changeItemBackground(ListView parentView, View itemView ,int position){
      itemView.setBackgroundColor(mContext.getResources().getColor(R.color.sky_blue));
      
      ImageView play_icon = (ImageView) itemView.findViewById(R.id.play_icon);
      if(play_icon != null) {
           play_icon.setImageResource(R.drawable.icon_pause_musiclist);
      }
      
      if(getCurrentPosition() != position){
          // The old row is found only if it is still on screen; if it is not, getView restores it
          // by its position when it is next shown.
          View oldView = parentView.findViewWithTag(getCurrentItem());

          if(oldView!=null){
              ImageView old_icon = (ImageView) oldView.findViewById(R.id.play_icon);

              if((getCurrentPosition() % 2) == 0) {
            	  oldView.setBackgroundColor(Color.TRANSPARENT);
      	      } else {
      	    	  oldView.setBackgroundColor(mContext.getResources().getColor(R.color.dark_grey));
      	      }

              if(old_icon != null) {
                  old_icon.setImageResource(R.drawable.icon_play_musiclist);
              }
          }
      }
      
      setCurrentPosition(position);
  }

  
	}

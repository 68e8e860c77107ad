/*
 * Builds and maintains a horizontal strip of service icons inside parentView, whose first child
 * and last child are not service items, so item views occupy child indexes 1 onward. Adding,
 * clearing and reordering post their view changes to the UI thread with runOnUiThread, while the
 * list field is updated on the calling thread. The strip is shown once items are added and swapped
 * for dummyServiceHolder when cleared. Each icon view is tagged with its ApplicationInfo, which is
 * how click handling, loadServiceItem and updateItem find the item or view.
 */
package com.selrovik.wdremote.localmedia.views.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.pagecontrol.ApplicationInfo;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServicesAdapter {
	
	private final static String tag = "ServicesAdapter";
	private List<ApplicationInfo> list;
	private LinearLayout parentView;
	private MainControlActivity context;
	private HorizontalScrollView serviceContainer;
	private LinearLayout dummyServiceHolder;
	private boolean mIsTabletDevice = false;
	
	public ServicesAdapter(MainControlActivity context,LinearLayout parentView, HorizontalScrollView serviceContainer,LinearLayout dummyServiceHolder) {
		
		this.context = context;
		this.parentView = parentView;
		this.serviceContainer = serviceContainer;
		this.dummyServiceHolder = dummyServiceHolder;
		list = new ArrayList<ApplicationInfo>();
        mIsTabletDevice = ActivityUtils.isTabletDevice();
	}
	
	public void addItem(final ApplicationInfo item){
		
		list.add(item);
		// Taken after adding, so the nth item goes to child index n, just after the leading
		// non-item child; an index of 1 means this was the first item, which is when the strip
		// replaces the placeholder.
		final int index = list.size();
		context.runOnUiThread(new Runnable() {

			public void run() {
				// The index is the list size taken when the item was added.
				parentView.addView(getView(item), index);
				if(index==1){
					showOrHidePlaceHolder(false);
				}
			}
		});
	}
	
	public void addItem(final Collection<ApplicationInfo> item){
		
		list.addAll(item);
		context.runOnUiThread(new Runnable() {

			public void run() {
				// Starts at 1 to skip the leading child and creates views for every entry now in
				// list, not just the new collection.
				int i=1;
				for(ApplicationInfo app : list) {
					parentView.addView(getView(app),i++);
				}
				showOrHidePlaceHolder(false);
			}
		});
	}
	
	public ApplicationInfo getItem(int pos){
		return list.get(pos);
	}

	private void showOrHidePlaceHolder(boolean show){
		if(show){
			serviceContainer.setVisibility(View.GONE);
			dummyServiceHolder.setVisibility(View.VISIBLE);
		}
		else{
			serviceContainer.setVisibility(View.VISIBLE);
			dummyServiceHolder.setVisibility(View.GONE);
		}
	}
	
	public void clear(){
		if(list!=null && !list.isEmpty()){
			list.clear();
			context.runOnUiThread(new Runnable() {
				
				public void run(){
					try{
						// Removes the children between the first and last, which are kept; if the
						// removal throws, every child is removed instead, and in both cases the
						// placeholder is shown.
						parentView.removeViews(1, parentView.getChildCount()-2);
					}
					catch(Exception e){
						parentView.removeAllViews();
					}
					finally{
						showOrHidePlaceHolder(true);
					}
				}
			});
		}
	}

	private LinearLayout.LayoutParams lp;
	/**
	 * Created once and then shared by every item view; tablets get 1-pixel margins and other
	 * devices 5 pixels.
	 */
	private LinearLayout.LayoutParams getLayoutParams() {
		
		
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

			if (mIsTabletDevice) {
				lp.setMargins(1, 1, 1, 1);
			} else {
				lp.setMargins(5, 5, 5, 5);
			}
		}

		return lp;

	}
	
	public View getView(ApplicationInfo item) {
		Log.d(tag,"getView");
		if(item!=null)
			Log.d(tag,String.format("+++++ getView screen|pos: %d|%d, title: %s",item.screen,item.position,item.title));
		
			LinearLayout convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.application,null);
			
			TextView txtTitle = (TextView) convertView.findViewById(R.id.service_title);
			txtTitle.setVisibility(View.GONE);
			
			ImageView imgView = (ImageView) convertView.findViewById(R.id.service_icon);
			ViewGroup.LayoutParams imgLayoutParams = imgView.getLayoutParams();
			// Sets the icon width equal to its layout height so the image area is square.
			imgLayoutParams.width = imgLayoutParams.height;
			imgView.setLayoutParams(imgLayoutParams);
			if(item.icon!=null){
				imgView.setImageDrawable(item.icon);
			}
			else{
				imgView.setImageResource(R.drawable.services_default);
			}
			
	        convertView.setLayoutParams(getLayoutParams());

	        if ( ! mIsTabletDevice )
	            convertView.setPadding(5, 5, 5, 5);
			
	        convertView.setBackgroundResource(R.drawable.background_bottom_service);
	
			// Clicks read the ApplicationInfo back from this tag.
			convertView.setOnClickListener(gallery_click);
			convertView.setTag(item);
		
		return convertView;
	}
	
	/**
	 * Click operation of the service icon
	 */
	private View.OnClickListener gallery_click = new View.OnClickListener() {

		public void onClick(View view) {
			
			try{
				ApplicationInfo item = (ApplicationInfo) view.getTag();
				// Sends the service request only when the tagged item has both an id and a title.
				if(item!=null && item.id != null && item.title != null){
				    context.sendServicePost(item.id, item.title);
				}
			}
			catch(Exception e){
				Log.e(tag, e.getMessage(), e);
			}	
		}
	};
	
	/**
	 * Refreshes the icon of an already-added item found by tag. It touches views directly instead
	 * of posting them, so it must be called on the UI thread. A null icon leaves the current image
	 * in place.
	 */
	public void loadServiceItem(final ApplicationInfo item){
	    
	    try {
	        View itemView = parentView.findViewWithTag(item);
	        
	        if ( itemView != null )
	        {
	            ImageView imgView = (ImageView) itemView.findViewById(R.id.service_icon);
	            
	            if(item.icon!=null)
	                imgView.setImageDrawable(item.icon);

	            TextView txtTitle = (TextView) itemView.findViewById(R.id.service_title);
	            txtTitle.setVisibility(View.GONE);
	        }
	    } catch ( Exception e ) {
	        Log.e(tag,e.getStackTrace()[0].getMethodName(),e);
	    }
	    
	}
	
	public void updateItem(final ApplicationInfo item, final int pos){
	    Log.d(tag,"updateItem, pos: " + pos);
        if(item!=null)
            Log.d(tag,String.format("+++++ getView screen|pos: %d|%d, title: %s",item.screen,item.position,item.title));
        
        context.runOnUiThread(new Runnable() {
            
            public void run() {
                View itemView =	parentView.findViewWithTag(item);
                if(itemView!=null){
                    parentView.removeView(itemView);
                    // pos + 1 skips the leading non-item child; the view is removed first so it
                    // can be reinserted at the new index.
                    parentView.addView(itemView,pos+1);
                }
            }
        });
	}	
}

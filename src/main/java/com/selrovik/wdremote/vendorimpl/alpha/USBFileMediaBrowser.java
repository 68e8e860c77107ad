/*
 * Presents a USB device's media as a browsable tree of WDMediaItem lists. startDeviceBrowsing
 * returns the three category roots. startFolderBrowsing turns a level-0 item into one Folder entry
 * and turns any other item into a page of folders fetched through NetworkHelper. search returns
 * keyword matches for the device currently selected in WDRemoteState, and getCurrentItem pages
 * startFolderBrowsing results into a caller-owned cache. Every list-returning method except
 * goParent catches exceptions, logs them and returns a list instead of throwing.
 */
package com.selrovik.wdremote.vendorimpl.alpha;

import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowser;
import com.selrovik.wdremote.localmedia.dlna.SearchCriteria;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class USBFileMediaBrowser implements LocalMediaBrowser {

	private static String TAG = "USBFileMediaBrowser";
	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static USBFileMediaBrowser mFileMediaBrowser = null;
	
	private USBFileMediaBrowser(){
		
	}
	
	public static USBFileMediaBrowser getInstance(){
		if(mFileMediaBrowser == null) {
			mFileMediaBrowser = new USBFileMediaBrowser();
		}		
		return mFileMediaBrowser;		
	}
	
	/**
	 * Builds the fixed roots Video, Music and Photo, each passed the device host and tagged as a
	 * "group". If one constructor throws, the roots added before it are still returned.
	 */
	public List<WDMediaItem> startDeviceBrowsing(LocalDevice lD) {		
		
		ArrayList<WDMediaItem> al = new ArrayList<WDMediaItem>();
		try {
						
           	USBWDMediaItem videoWdGroup = new USBWDMediaItem("Video", lD.getHost(), "", "Video", "Video", 0, 0);                
           	videoWdGroup.setmCatagory("Video");
           	videoWdGroup.setmGroupType("group");
           	al.add(videoWdGroup);
           	
           	USBWDMediaItem musicWdGroup = new USBWDMediaItem("Music", lD.getHost(), "", "Music", "music", 0, 0);           	
           	musicWdGroup.setmCatagory("Music");
           	musicWdGroup.setmGroupType("group");
           	al.add(musicWdGroup);
           	
           	USBWDMediaItem photoWdGroup = new USBWDMediaItem("Photo", lD.getHost(), "", "Photo", "Photo", 0, 0);
           	photoWdGroup.setmCatagory("Photo");
           	photoWdGroup.setmGroupType("group");
           	al.add(photoWdGroup);           	          
		}catch(Exception ex) {
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}			
		return al;
	}
	
	/**
	 * Both public overloads delegate to the private one, passing firstPart as true here and as
	 * false below.
	 */
	public ArrayList<WDMediaItem> startFolderBrowsingFirst(WDMediaItem mediaItem, int startIndex, int step) {
		return startFolderBrowsing(mediaItem, startIndex, step, true);
	}
	public ArrayList<WDMediaItem> startFolderBrowsing(WDMediaItem mediaItem, int startIndex, int step){		
		return startFolderBrowsing(mediaItem, startIndex, step, false);
	}
	
	/**
	 * Branches on the item's browsing level: level 0 yields one synthetic Folder group, and any
	 * other level lists folders under the item's path one page at a time. The cast throws for a
	 * non-USB item, and the catch turns that into an empty list.
	 */
	private ArrayList<WDMediaItem> startFolderBrowsing(WDMediaItem mediaItem, int startIndex, int step, boolean firstPart){
		ArrayList<WDMediaItem> al=new ArrayList<WDMediaItem>();
		NetworkHelper mNetworkHelper = NetworkHelper.getNetworkHelper();
		try {
			USBWDMediaItem wdMediaItem = (USBWDMediaItem) mediaItem;
			
			if(wdMediaItem.getBrowsingLevel() == 0) {
				al = new ArrayList<WDMediaItem>();
				USBWDMediaItem usbWdMediaSubFolderGroup;
				// The Folder group carries the parent's path and category forward, and the else
				// branch below reads them back through getPath and getmCatagory; startIndex and
				// step play no part on this branch.
				usbWdMediaSubFolderGroup = new USBWDMediaItem("Folder", wdMediaItem.getPath(), "", "Folder", "Folder", 1, 1);
				usbWdMediaSubFolderGroup.setmCatagory(wdMediaItem.getmCatagory());
				usbWdMediaSubFolderGroup.setmGroupType("group");
				al.add(usbWdMediaSubFolderGroup);
				return al;
			}else {
				String path = ((USBWDMediaItem)mediaItem).getPath();
				int currentLevel = wdMediaItem.getBrowsingLevel();
				int newLevel = currentLevel + 1;
				// startIndex and step reach the helper as decimal strings, so 20 and 10 become
				// "20" and "10". Children are stamped with the parent's level plus one, so a
				// level-1 parent gives level 2.
				al = mNetworkHelper.getUSBFilesFoldersOnly(mediaItem, path, wdMediaItem.getmCatagory(), Integer.toString(startIndex), Integer.toString(step));
				// Every returned entry gets level, category, parent and type set.
				for (int i = 0; i < al.size(); i++) {
					USBWDMediaItem item = (USBWDMediaItem) al.get(i);
					item.setmLevel(newLevel);
					item.setmCatagory(wdMediaItem.getmCatagory());
					item.setmParent(wdMediaItem);
					item.setmGroupType("folder");
				}
				return al;
			}
			
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
			// Any failure, including a null result from the helper, whose size call then throws,
			// gives the caller a fresh empty list.
			return new ArrayList<WDMediaItem>();
		}					
	}
	
	/**
	 * Looks up the search text on the device currently selected in WDRemoteState and returns the
	 * matches flattened to level 0 with no parent.
	 */
	public ArrayList<WDMediaItem> search(SearchCriteria searchCriteria, int startIndex, int step) {
		// Handed to the helper as its item argument; its strings are null and it has no parent
		// set.
		USBWDMediaItem usbWdMediaItem = new USBWDMediaItem(null, null, null, null, null, 2, 0);
		ArrayList<WDMediaItem> files = new ArrayList<WDMediaItem>();
		try {
			NetworkHelper mNetworkHelper = NetworkHelper.getNetworkHelper();
			LocalDevice selectedDevice = WDRemoteState.getSelectedDevice();
			
			files = mNetworkHelper.getUSBFilesForGivenKeyword(usbWdMediaItem, selectedDevice.getHost(), searchCriteria.getSearchText());
			// Every returned entry is adjusted.
			for (int i = 0; i < files.size(); i++) {
				USBWDMediaItem item = (USBWDMediaItem) files.get(i);
				item.setmLevel(0);
				item.setmParent(null);
				// A directory is tagged "group" and any other entry "folder".
				if (item.isDirectory())
					item.setmGroupType("group");
				else
					item.setmGroupType("folder");
			}
		}catch(Exception e) {
			Log.e(TAG, ">>------------->> search exception in USBWDMediaBrowser.search "+e.getMessage(), e);
		}
		
		// If the helper throws, the initial empty list comes back. If an entry fails mid-loop, the
		// list comes back with only the earlier entries adjusted.
		return files;
	}
	
	/**
	 * Returns whatever count is stored on the item; nothing in this class sets it.
	 */
	public int getFolderCount(WDMediaItem mediaItem) {
		return mediaItem.getItemCount();
	}
	
	/**
	 * Fetches up to Distance children starting at position, copies them into mediaItemCache at
	 * index position onward, and returns the entry for position. For example, position 4 and
	 * Distance 3 with a full page fill slots 4, 5 and 6.
	 */
	public WDMediaItem getCurrentItem(WDMediaItem mediaItem, int position, int Distance, List<WDMediaItem> mediaItemCache, AtomicInteger threadCount) {
        WDMediaItem ret=null;
        try
        {
            // position and Distance become the browse's startIndex and step, so the page starts at
            // the requested cache index.
            ArrayList<WDMediaItem> subItems = startFolderBrowsing(mediaItem, position,Distance);
            // A null slot is replaced in place; a missing one is added, which throws when i exceeds
            // the cache size, so the cache must already hold at least position entries; that throw
            // is caught per item and only logged.
            for (int i = position; i < subItems.size()+position; i++)
            {
                try
                {
                    // A slot already filled is kept; on a hit at position itself the cached item
                    // is returned.
                    if (mediaItemCache.size() > i && mediaItemCache.get(i) != null) {
                        if (i == position)
                            ret = mediaItemCache.get(i);
                        continue;
                    }
                    if (i == position){
                        ret = subItems.get(i-position);
                        if (mediaItemCache.size() > i) mediaItemCache.set(i, ret); else mediaItemCache.add(i, ret);
                        continue;
                    }
                    else {
                        if (mediaItemCache.size() > i) mediaItemCache.set(i, subItems.get(i-position)); else mediaItemCache.add(i, subItems.get(i-position));
                    }
                } catch (Exception ex)
                {
                    Log.e(TAG, "get view" + ex.getMessage());
                }
                // The continue statements skip this check, so it runs only after a slot other than
                // position was newly written or threw. A threadCount above 1 then returns ret
                // early.
                if (threadCount.get() > 1) {
                    return ret;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "startDeviceBrowsing ", e);
        }
        return ret;
    }

	@Override
	public ArrayList<WDMediaItem> goParent(WDMediaItem curMediaItem) {
		// Returns null rather than a list, so callers must check for null before using the result.
		return null;
	}
}

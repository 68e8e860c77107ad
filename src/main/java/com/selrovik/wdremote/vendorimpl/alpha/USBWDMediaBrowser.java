/*
 * Builds the USB navigation tree one level at a time, turning each request into NetworkHelper
 * calls for the device selected in WDRemoteState. startDeviceBrowsing supplies the Video, Music
 * and Photo roots. startFolderBrowsing dispatches first on the item's browsing level and then on
 * its group type (file, folder, group or date) to fetch groups, folders or files, and it stamps
 * each child with level, category and parent for the next call. search returns keyword matches,
 * and getCurrentItem pages results into a caller-owned cache. Failures are logged and become empty
 * lists or a null item.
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

/**
 * USBWDMediaBrowser class provides methods to create the navigation tree for USB,
 * get the groups list,folder list for each group and all the files for the category/group 
 */
public class USBWDMediaBrowser implements LocalMediaBrowser {
	/**
	 * Set only inside the synchronized getInstance, so concurrent first calls still end up sharing
	 * one browser.
	 */
	private static USBWDMediaBrowser mWDUSBMediaBrowser = null;
	private static final String TAG = USBWDMediaBrowser.class.getName();
	private USBWDMediaBrowser() {

	}
	public static synchronized USBWDMediaBrowser getInstance() {
		if(mWDUSBMediaBrowser == null) {
			mWDUSBMediaBrowser = new USBWDMediaBrowser();
		}
		return mWDUSBMediaBrowser;
	}
    
	/**
	 * Returns the three fixed category roots, each tagged "group". Each root's title is later sent
	 * as the category name when the level-0 branch calls getUSBGroupsForCategory.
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
	 * firstPart is true only through this entry point, and it is forwarded to every helper call in
	 * the private overload.
	 */
	public ArrayList<WDMediaItem> startFolderBrowsingFirst(WDMediaItem mediaItem, int startIndex, int step) {
		return startFolderBrowsing(mediaItem, startIndex, step, true);
	}
	public ArrayList<WDMediaItem> startFolderBrowsing(WDMediaItem mediaItem, int startIndex, int step){		
		return startFolderBrowsing(mediaItem, startIndex, step, false);
	}
	
	/**
	 * Level 0 lists a category's groups, level 1 expands an item according to its group type,
	 * level 2 lists files or folders inside a group item, and any deeper level lists the folder at
	 * the item's own path. Children from levels 1 and up get the parent's level plus one, for
	 * example 2 for children of a level-1 item.
	 */
	private ArrayList<WDMediaItem> startFolderBrowsing(WDMediaItem mediaItem, int startIndex, int step, boolean firstPart){
		Log.d(TAG, "startFolderBrowsing "+mediaItem.getTitle()+" "+startIndex+" "+step);
		
		// raw list: the helper calls return lists of differing element types
    	ArrayList al = new ArrayList<WDMediaItem>();
		NetworkHelper mNetworkHelper = NetworkHelper.getNetworkHelper();
		try {		
			USBWDMediaItem wdMediaItem = (USBWDMediaItem) mediaItem;			
			if(wdMediaItem.getBrowsingLevel() == 0) {
				LocalDevice selectedDevice = WDRemoteState.getSelectedDevice();
				// The selected device's host and the root's title, such as "Video", determine
				// which groups the helper returns.
				ArrayList<USBWDGroupItem> wdGroups = mNetworkHelper.getUSBGroupsForCategory(selectedDevice.getHost(), wdMediaItem.getTitle(), firstPart);
				
				// The count records every group returned, but the loop builds entries for at most
				// the first two. For example, five groups give a count of 5 and two entries;
				// getFolderCount reads this count back.
				mediaItem.setItemCount(wdGroups.size());
				 for(int i=0; i< wdGroups.size() && i < 2; i++) {
					 // Each entry carries the group's content count and keeps the category title
					 // in mGroup, which the level-2 file queries read back through getmGroup.
					 USBWDMediaItem grItem = new USBWDMediaItem(wdGroups.get(i).getmGroupName(), selectedDevice.getHost(), "", "", mediaItem.getTitle(), 1, wdGroups.get(i).getmCount());
					 grItem.setmCatagory(wdMediaItem.getmCatagory());
					 grItem.setmParent(wdMediaItem);
					 grItem.setmGroup(mediaItem.getTitle());
					 grItem.setmGroupType(wdGroups.get(i).getmGroupType());
					 al.add(grItem);
				 }				
				 return al;
			}else if(wdMediaItem.getBrowsingLevel() == 1) {				
				LocalDevice selectedDevice = WDRemoteState.getSelectedDevice();
				
				// The four type checks are separate ifs on one string, so at most one matches. An
				// unknown type leaves al as the initial empty list, and a null type throws inside
				// equals, which the catch turns into an empty list.
				if(((USBWDMediaItem)mediaItem).getmGroupType().equals("file")) {
					// path holds the item's category here, not a filesystem path; it is both sent
					// to the helper and written onto each file.
					String path = ((USBWDMediaItem)mediaItem).getmCatagory();	
					int childLevel = (wdMediaItem.getBrowsingLevel() + 1);
					al = mNetworkHelper.getUSBFilesForGivenGroupAndCategory(mediaItem, mediaItem.getPath(), path, mediaItem.getTitle(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i = 0; i < al.size(); i++) {
						USBWDMediaItem item = (USBWDMediaItem) al.get(i);
						item.setmLevel(childLevel);
						item.setmCatagory(path);
						item.setmParent(wdMediaItem);
					}
				}
				
				if(((USBWDMediaItem)mediaItem).getmGroupType().equals("folder")) {
					int childLevel = (wdMediaItem.getBrowsingLevel() + 1);
					// At this level the folder listing starts from the device root, which is the
					// host plus a trailing slash, whatever the item's own path is.
					al = mNetworkHelper.getUSBFilesAndDirsFolders(mediaItem, selectedDevice.getHost() + "/", wdMediaItem.getmCatagory(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					
					for(int i = 0; i < al.size(); i++) {
						USBWDMediaItem item = (USBWDMediaItem) al.get(i);
						item.setmLevel(childLevel);
						item.setmCatagory(wdMediaItem.getmCatagory());
						item.setmParent(wdMediaItem);
						item.setmGroupType("folder");				
					}
				}
				
				// Group and date items are both expanded into sub-group entries filtered by
				// category and this item's title, and each entry keeps the title in mGroup for the
				// level-2 file query.
				if(((USBWDMediaItem)mediaItem).getmGroupType().equals("group")) {
					int childLevel = (wdMediaItem.getBrowsingLevel() + 1);
					ArrayList<USBWDGroupItem> wdGroups = mNetworkHelper.getUSBGroupItemsForGroup(mediaItem, selectedDevice.getHost(), wdMediaItem.getmCatagory(), wdMediaItem.getTitle(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i=0; i< wdGroups.size(); i++) {
						USBWDMediaItem grItem = new USBWDMediaItem(wdGroups.get(i).getmGroupName(), selectedDevice.getHost(), "", "", mediaItem.getTitle(), 1, wdGroups.get(i).getmCount());
						grItem.setmCatagory(wdMediaItem.getmCatagory());
						grItem.setmParent(wdMediaItem);
						grItem.setmGroup(mediaItem.getTitle());
						grItem.setmLevel(childLevel);
						grItem.setmGroupType(wdGroups.get(i).getmGroupType());
						al.add(grItem);
					}
				}
				if(((USBWDMediaItem)mediaItem).getmGroupType().equals("date")) {
					int childLevel = (wdMediaItem.getBrowsingLevel() + 1);
					ArrayList<USBWDGroupItem> wdGroups = mNetworkHelper.getUSBGroupItemsForGroup(mediaItem, selectedDevice.getHost(), wdMediaItem.getmCatagory(), wdMediaItem.getTitle(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i=0; i< wdGroups.size(); i++) {
						USBWDMediaItem grItem = new USBWDMediaItem(wdGroups.get(i).getmGroupName(), selectedDevice.getHost(), "", "", mediaItem.getTitle(), 1, wdGroups.get(i).getmCount());
						grItem.setmCatagory(wdMediaItem.getmCatagory());
						grItem.setmParent(wdMediaItem);
						grItem.setmGroup(mediaItem.getTitle());
						grItem.setmLevel(childLevel);
						grItem.setmGroupType(wdGroups.get(i).getmGroupType());
						al.add(grItem);
					}
				}
				return al;
				
			}else if(wdMediaItem.getBrowsingLevel() == 2) {
				LocalDevice selectedDevice = WDRemoteState.getSelectedDevice();
				int childLevel = (wdMediaItem.getBrowsingLevel() + 1);
				// At level 2, the group and file types both query files by category, by the parent
				// group kept in mGroup and by this item's title; date passes the title as both
				// start and end date.
				if(wdMediaItem.getmGroupType().equals("group")) { 
					al = mNetworkHelper.getUSBFilesForGivenGroupAndGroupItemAndCategory(mediaItem, selectedDevice.getHost(), wdMediaItem.getmCatagory(), wdMediaItem.getmGroup(), wdMediaItem.getTitle(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i=0; i< al.size(); i++) {
						USBWDMediaItem item = (USBWDMediaItem) al.get(i);
						item.setmLevel(childLevel);
						item.setmCatagory(wdMediaItem.getmCatagory());
						item.setmParent(wdMediaItem);
					}
				} else if(wdMediaItem.getmGroupType().equals("date")) {
					al = mNetworkHelper.getUSBFilesForGivenStartDateAndEndAndDateCategory(mediaItem, selectedDevice.getHost(), wdMediaItem.getmCatagory(), wdMediaItem.getTitle(), wdMediaItem.getTitle(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i=0; i< al.size(); i++) {
						USBWDMediaItem item = (USBWDMediaItem) al.get(i);
						item.setmLevel(childLevel);
						item.setmCatagory(wdMediaItem.getmCatagory());
						item.setmParent(wdMediaItem);
					}
				} else if(wdMediaItem.getmGroupType().equals("folder")) {
					// The folder path is the host plus the title as a subfolder, so host "usb0"
					// and title "Movies" give "usb0/Movies/".
					al = mNetworkHelper.getUSBFilesAndDirsFolders(mediaItem, selectedDevice.getHost() + "/" + wdMediaItem.getTitle() + "/", wdMediaItem.getmCatagory(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i=0; i< al.size(); i++) {
						USBWDMediaItem item = (USBWDMediaItem) al.get(i);
						item.setmLevel(childLevel);
						item.setmCatagory(wdMediaItem.getmCatagory());
						item.setmParent(wdMediaItem);
					}
				} else if(wdMediaItem.getmGroupType().equals("file")){
					al = mNetworkHelper.getUSBFilesForGivenGroupAndGroupItemAndCategory(mediaItem, selectedDevice.getHost(), wdMediaItem.getmCatagory(), wdMediaItem.getmGroup(), wdMediaItem.getTitle(), Integer.toString(startIndex), Integer.toString(step), firstPart);
					for(int i=0; i< al.size(); i++) {
						USBWDMediaItem item = (USBWDMediaItem) al.get(i);
						item.setmLevel(childLevel);
						item.setmCatagory(wdMediaItem.getmCatagory());
						item.setmParent(wdMediaItem);
					}
				}
				return al;				
			}else {
				// Deeper levels follow the item's own path, so folder nesting continues without
				// further type checks.
				int childLevel = (wdMediaItem.getBrowsingLevel() + 1);
				al = mNetworkHelper.getUSBFilesAndDirsFolders(mediaItem, wdMediaItem.getPath(), wdMediaItem.getmCatagory(), Integer.toString(startIndex), Integer.toString(step), firstPart);
				for(int i=0; i< al.size(); i++) {
					USBWDMediaItem item = (USBWDMediaItem) al.get(i);
					item.setmLevel(childLevel);
					item.setmCatagory(wdMediaItem.getmCatagory());
					item.setmParent(wdMediaItem);
				}
				return al;
				
			}	
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
			// Any exception, such as a failed cast or a null list from a helper, yields a fresh
			// empty list instead of a partial one.
			return new ArrayList<WDMediaItem>();
		}			
	}
	
	/**
	 * Makes no device call: it builds ten items titled with the current title plus an index, for
	 * example "Music0" to "Music9", all with the current path and the current level minus one.
	 */
	@Override
	public ArrayList<WDMediaItem> goParent(WDMediaItem curMediaItem) {
		ArrayList<WDMediaItem> al = new ArrayList<WDMediaItem>();
		
		USBWDMediaItem wdMediaItem = (USBWDMediaItem)curMediaItem;
		String type = wdMediaItem.getTitle();		
		int lvl = wdMediaItem.getBrowsingLevel() - 1;				
		for(int i=0;i<10;i++){
			USBWDMediaItem item = new USBWDMediaItem(type + i, curMediaItem.getPath(), "file", "file", type+i, lvl, new Integer("0"));				
			al.add(item);
		}
		
		return al;
	}
	
	@Override
	public ArrayList<WDMediaItem> search(SearchCriteria searchCriteria,
			int startIndex, int step) {
		// Handed to the helper as its item argument, with null strings and trailing arguments 1
		// and 0.
		USBWDMediaItem usbWdMediaItem = new USBWDMediaItem(null, null, null, null, null, 1, 0);				
		ArrayList<WDMediaItem> files = new ArrayList<WDMediaItem>();
		try {
			NetworkHelper mNetworkHelper = NetworkHelper.getNetworkHelper();
			LocalDevice selectedDevice = WDRemoteState.getSelectedDevice();
			String category = new String();
			// Only category type 4 narrows the search to "Video"; every other type sends an empty
			// category string.
			if(searchCriteria.getCategoryType() == 4) {
				category = "Video";
			}
			// This helper takes startIndex and step as ints, unlike the folder helpers, which take
			// strings.
			files = mNetworkHelper.getUSBFilesSearchByKeywordAndCategory(usbWdMediaItem, selectedDevice.getHost(), category, searchCriteria.getSearchText(), startIndex, step);
			// Only the first step entries are adjusted, so step 20 with 25 results leaves the last
			// 5 untouched. Adjusted entries get level 3, no parent and category "All"; directories
			// become "folder" and other entries "file".
			for (int i = 0; i < files.size() && i < step; i++) {
				USBWDMediaItem item = (USBWDMediaItem) files.get(i);
				item.setmLevel(3);
				item.setmParent(null);
				item.setmCatagory("All");
				if (item.isDirectory())
					item.setmGroupType("folder");
				else
					item.setmGroupType("file");
			}
		}catch(Exception e) {
			Log.e(TAG, ">>------------->> search exception in USBWDMediaBrowser.search "+e.getMessage(), e);
		}
		
		return files;
	}	

	/**
	 * Returns the count stored on the item, which the level-0 branch of startFolderBrowsing sets
	 * to the number of groups found.
	 */
	public int getFolderCount(WDMediaItem mediaItem) {
		return mediaItem.getItemCount();
	}
	
	/**
	 * Copies up to Distance fetched children into mediaItemCache from index position on, keeps any
	 * slot that is already non-null, and returns the entry at position. A missing slot is filled
	 * with add, which throws when the index lies past the list's end; that is caught per slot and
	 * logged, so a cache of size 2 cannot take position 5.
	 */
	public WDMediaItem getCurrentItem(WDMediaItem mediaItem, int position, int Distance, List<WDMediaItem> mediaItemCache, AtomicInteger threadCount) {
        WDMediaItem ret=null;
        try
        {
            ArrayList<WDMediaItem> subItems = startFolderBrowsing(mediaItem, position,Distance);
            for (int i = position; i < subItems.size()+position; i++)
            {
                try
                {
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
                // position was written or failed; a threadCount above 1 then returns ret early.
                if (threadCount.get() > 1) {
                    return ret;
                }
            }

        } catch (Exception e) {
            // An exception from outside the per-slot try, such as a null mediaItem failing in the
            // log call of startFolderBrowsing, lands here, and ret is returned, possibly still
            // null.
            Log.e(TAG, "startDeviceBrowsing ", e);
        }
        return ret;
    }
}

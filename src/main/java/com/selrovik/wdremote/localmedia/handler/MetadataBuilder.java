/*
 * Walks every video on a media server in pages on a background thread, asks for movie metadata for
 * each one, then logs a bucketed video count to analytics. Callers get the shared instance from
 * getInstance. buildMetadataForAllVideos waits, then either browses the given category folder or
 * runs a search, depending on device type. It passes each page to processVideoFileNames and stops
 * once a page comes back shorter than requested. resetMetadataState sets the stored metadata
 * status for the device back to false.
 */
package com.selrovik.wdremote.localmedia.handler;

import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowserBuilder;
import com.selrovik.wdremote.localmedia.dlna.SearchCriteria;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.metadata.MetadataInstanceFactory;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MetadataBuilder {

	/**
	 * Page size for the search path, used by device types 11 and 12; DLNA_THRESHOLD is the page
	 * size for folder browsing on every other type.
	 */
	private static final int USB_THRESHOLD = 30;
	private static final int DLNA_THRESHOLD = 100;
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile MetadataBuilder instance;
	private static final String tag = MetadataBuilder.class.getName();

	private MetadataBuilder() {
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static MetadataBuilder getInstance() {
		if (instance == null) {
			synchronized (MetadataBuilder.class) {
				if (instance == null)
					instance = new MetadataBuilder();
			}
		}
		return instance;
	}

	public void buildMetadataForAllVideos(final MainControlActivity context, final LocalDevice device, final WDMediaItem allVideoCateogry) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// An interrupt during this wait lands in the catch below and ends the run
					// before any page is fetched.
					Thread.sleep(8000);
					Log.d(tag, "Starting Metadata building for " + device.getName());
					int alreadyBrowsedCount = 0;
					int browseCount = USB_THRESHOLD;
					SearchCriteria criteria = null;
					// Device types 11 and 12 are searched; all others are browsed by folder
					if (device.getDeviceType() != 11 && device.getDeviceType() != 12) {
						browseCount = DLNA_THRESHOLD;
					} else {
						criteria = new SearchCriteria();
						// Empty text with category 4 makes the search return every item of that
						// category rather than matching a name.
						criteria.setSearchText(new String());
						criteria.setCategoryType(4);
					}
					ArrayList<WDMediaItem> itemList;
					// Each pass asks for the next page starting at the running total. For example,
					// 237 videos with pages of 100 take three calls (100, 100, 37). An exact
					// multiple such as 200 takes one extra call that returns zero items.
					do {
						if (device.getDeviceType() != 11 && device.getDeviceType() != 12) {
							itemList = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).startFolderBrowsing(allVideoCateogry, alreadyBrowsedCount, browseCount);
						} else {
							itemList = LocalMediaBrowserBuilder.getLocalMediaBrowser(null).search(criteria, alreadyBrowsedCount, browseCount);
						}
						processVideoFileNames(itemList, context);
						alreadyBrowsedCount += itemList.size();
						Log.d(tag, "buildMetadataForAllVideos size " + itemList.size() + ": Total " + alreadyBrowsedCount);
					} while (itemList.size() == browseCount);
					// Log the event to WD Analytics
					if (alreadyBrowsedCount > 0) {
						fireWDAnalytics(alreadyBrowsedCount);
					}
				} catch (Exception e) {
					Log.e(tag, "" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Handles items one at a time. A failure on one item is logged and the loop moves on. The
	 * one-second pause only runs when the request does not throw, so a full page of 100 takes at
	 * least 100 seconds.
	 */
	private void processVideoFileNames(ArrayList<WDMediaItem> videoItems, MainControlActivity context) {
		for (WDMediaItem item : videoItems) {
			try {
				Log.d(tag, "@@@@@   MovieDBDataGetter  " + item.getTitle() + " : " + item.getDurationLong());
				MovieDBSearchData dataItem = new MovieDBSearchData();
				dataItem.setmTitle(item.getTitle());
				MetadataInstanceFactory.getMetaData(dataItem, item.getPath(), null, context);
				Thread.sleep(1000);// Sleep for 1 second between requests
			} catch (Exception e) {
				Log.d(tag, "buildMetadataForAllVideos  " + e.getMessage());
			}
		}

	}

	/**
	 * Reports a range instead of the exact count: 99 gives "< 100", 100 and 499 give "100 - 500",
	 * and 500 gives "> 500".
	 */
	private void fireWDAnalytics(int alreadyBrowsedCount) {
		String stringValue="";
		if(alreadyBrowsedCount<100){
			stringValue="< 100";
		} else if(alreadyBrowsedCount<500){
			stringValue="100 - 500";
		} else {
			stringValue="> 500";
		}
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("Video Count", stringValue);
		WDAnalytics.logEvent("Media", postMap);
	}
	
	
	public void resetMetadataState(final MainControlActivity context, final LocalDevice device){
		PrefStorage.updateMetadataStatus(context, device.getDeviceID(), false);
	}
}

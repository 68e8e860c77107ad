/*
 * Browses a DLNA media server through the Twonky ServerContext API and turns its entries into
 * TwonkyWDMediaItem objects for the LocalMediaBrowser interface. Each browsing method opens its
 * own ServerContext, falling back to the context stored with the item's bookmark when creation
 * returns null. It then jumps to a stored Bookmark, moves into or above that level, reads the
 * count, walks indices reading bookmark, title, type and level, and closes the context. Each item
 * keeps a BookmarkWithServer so a later call can return to the same spot. Exceptions inside the
 * browsing steps are logged, leaving whatever was gathered so far as the result.
 */
package com.selrovik.wdremote.vendorimpl.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.LocalMediaBrowser;
import com.selrovik.wdremote.localmedia.dlna.SearchCriteria;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TwonkyMediaBrowser implements LocalMediaBrowser{
	/**
	 * Volatile so a thread that reads a non-null instance outside the lock also sees it fully
	 * constructed, which the double-checked getInstance relies on.
	 */
	private static  volatile TwonkyMediaBrowser  instance=null;
	private static final String tag = TwonkyMediaBrowser.class.getName();
	private TwonkyMediaBrowser()  
	{   
	}
	
	public static TwonkyMediaBrowser getInstance()
	{
		if(instance==null)
		{
			synchronized(TwonkyMediaBrowser.class)
			{
				// Checked again under the lock because two threads can both pass the first null
				// check before either creates the instance.
				if(instance==null)
				{
					instance = new TwonkyMediaBrowser();
				}
					
			}
		}
		return instance;
	}
    @Override
    public List<WDMediaItem> startDeviceBrowsing(LocalDevice device) {
    	Log.d(tag, "TwonkyMediaBrowser startDeviceBrowsing  localDevice "+device.getName());
    	// Throws ClassCastException for any other LocalDevice type; this cast sits outside any
    	// try, so the caller receives it.
    	TwonkyLocalDevice twonkyLocalDevice = (TwonkyLocalDevice)device;
     	BookmarkWithServer bookmarkServerLevel0 = twonkyLocalDevice.getbookmarkWithServer();
    	List<WDMediaItem> mediaItems = startDeviceBrowsing(bookmarkServerLevel0);
		return mediaItems;
    }
    
    /**
     * Lists the server root's children as top-level categories, skipping any titled "storage" and
     * keeping at most one item per resolved type code. The result follows HashMap order, not
     * server order. A null bookmark gives an empty list.
     */
    private ArrayList<WDMediaItem> startDeviceBrowsing(BookmarkWithServer bookmarkServerLevel0) {
		Map<Integer, WDMediaItem> hashMap = new HashMap<Integer, WDMediaItem>();
		
		if (bookmarkServerLevel0 != null) {
			ServerContext serverCtx = MediaControl.createServerContext();
			if (serverCtx == null) {
				serverCtx = bookmarkServerLevel0.getServer();
			}
			Bookmark bookmarkroot = bookmarkServerLevel0.getBookmark();
			try {
				serverCtx.goBookmark(bookmarkroot);
				serverCtx.goDirectory();
				int count = serverCtx.getCount();
				Log.d(tag, "startDeviceBrowsing Count " + count);
				// Bookmarks are gathered before any item is read because the second loop moves the
				// context with goBookmark and getRootCategoryType descends into children, so index
				// positions in the root listing would no longer be valid.
				Bookmark[] bookmarks = new Bookmark[count]; 
				for (int j = 0; j < count; j++) {
						serverCtx.goIndex(j);
						bookmarks[j] = serverCtx.getBookmark();
				}
				for (int k = 0; k < count; k++) {
						serverCtx.goBookmark(bookmarks[k]);
						String title = serverCtx.extractMetadata(MediaObjectMetadata.TITLE, 0);
						Log.d(tag, "TwonkyMediaBrowser   Title " + title);
						
						if(!StringUtils.isEquals(title, "storage")) {							
							int mediaitemtype = serverCtx.getCurrentLevelMediaType().getCode();// 8 will be folder
							// Built with the raw type code and the level read right after
							// goBookmark, before getRootCategoryType moves the context;
							// setItemType below then overwrites the type on this same object.
							TwonkyWDMediaItem t = new TwonkyWDMediaItem(new BookmarkWithServer(serverCtx, bookmarks[k]),
									title, true, mediaitemtype, serverCtx.getLevel());
							//if the root folder is navigable, we need to get the category type from its children.
							if(mediaitemtype == 8){
								// Replaces code 8 with the first code other than 8 found by
								// descending through first children. If the descent finds none,
								// for example because a folder is empty, 8 comes back and is
								// turned into 4.
								mediaitemtype = TwonkyRootCategoryBuilder.getInstance().getRootCategoryType(serverCtx);
								if (mediaitemtype == 8) {
									mediaitemtype = 4;
								}
								t.setItemType(mediaitemtype);
							}
							Log.d(tag, "TwonkyMediaBrowser type: " + mediaitemtype);
							// The first child to resolve to a type wins; if two top folders both
							// resolve to 4, only the earlier one is returned.
							if (!hashMap.containsKey(mediaitemtype)) {
								hashMap.put(mediaitemtype, t);
							}
							// getDisplayName and getDisplayLanguage both use the default locale,
							// so the two strings match only when the default language is English;
							// in other locales no analytics event is sent.
							if(Locale.getDefault().getDisplayLanguage().equals(Locale.ENGLISH.getDisplayName())){
								Map<String, String> eventParams = new HashMap<String, String>();
								eventParams.put("Top Category", title);
								WDAnalytics.logEvent("DLNA", eventParams);
							}
						}
				}
				// Reached only when every step succeeded; the catch closes the context on failure
				// and keeps the items gathered before the exception.
				serverCtx.close();
			} catch (Exception e) {
				Log.e(tag, "startDeviceBrowsing ", e);
				if(null!=serverCtx)
				{
					serverCtx.close();
				}

			}
		}
		ArrayList<WDMediaItem> returnResult = new ArrayList<WDMediaItem>(hashMap.values());
		return returnResult;	
	}

	/**
	 * Returns entries beginindex up to beginindex+length-1 of the parent folder, clipped to the
	 * folder size; length -1 means all remaining entries. A null or non-directory parent gives an
	 * empty list.
	 */
	@Override
	public ArrayList<WDMediaItem> startFolderBrowsing(WDMediaItem parent,int beginindex, int length) {
		
		ArrayList<WDMediaItem> returnResult = new ArrayList<WDMediaItem>();
		TwonkyWDMediaItem pt = null;
		if (parent != null && parent.isDirectory()) {
			
			ServerContext serverCtx = null;
			try {

				pt = (TwonkyWDMediaItem) parent;
				serverCtx = MediaControl.createServerContext();
				if (serverCtx == null) {
					serverCtx = pt.getBookmarkServer().getServer();
				}
				Bookmark bookmark = pt.getBookmarkServer().getBookmark();
				serverCtx.goBookmark(bookmark);
				serverCtx.goDirectory();
				int total = serverCtx.getCount();
				if(length == -1){
					length = total;
				}
				Log.d(tag, "TwonkyMediaBrowser startFolderBrowsing  total " + total);
				// Example: total 25, beginindex 20, length 10 reads indices 20 to 24. An entry
				// that throws is logged and skipped, so the list can be shorter than the range.
				for (int j = beginindex; j < total && j < beginindex + length; j++) {
					try {
						serverCtx.goIndex(j);
						Bookmark bm = serverCtx.getBookmark();
						String title = serverCtx.extractMetadata(MediaObjectMetadata.TITLE, 0);

						// Every child takes the parent's item type rather than its own media type
						// code.
						TwonkyWDMediaItem t = new TwonkyWDMediaItem(new BookmarkWithServer(serverCtx, bm), title,
								serverCtx.isDirectory(), parent.getItemType(), serverCtx.getLevel());
						returnResult.add(t);
					} catch (Exception ee) {
						Log.e(tag, "startFolderBrowsing looping " + ee.getMessage());
					}
				}
				serverCtx.close();
			} catch (Exception e) {
				Log.e(tag, "startDeviceBrowsing ", e);
				if(null!=serverCtx)
				{
					serverCtx.close();
				}
				
			}
		}
		return returnResult;
	}

	@Override
	public int getFolderCount(WDMediaItem parent) {
		int ret_val = 0;
		if (parent != null && parent.isDirectory()) {
			ServerContext serverCtx = null;
			try {		
				TwonkyWDMediaItem pt = (TwonkyWDMediaItem) parent;
				serverCtx = MediaControl.createServerContext();
				if (serverCtx == null) {
					serverCtx = pt.getBookmarkServer().getServer();
				}
				Bookmark bookmark = pt.getBookmarkServer().getBookmark();
				serverCtx.goBookmark(bookmark);
				serverCtx.goDirectory();
				ret_val = serverCtx.getCount();				
				serverCtx.close();
			} catch (Exception e) {
				Log.e(tag, "startDeviceBrowsing ", e);
				if(null!=serverCtx)
				{
					serverCtx.close();
				}
			}
		}
		return ret_val;
	}

	/**
	 * The query is "title=" followed by the search text as given, e.g. "abc" becomes "title=abc";
	 * categoryType does not affect it.
	 */
	private String createSearchCriteria(String criteria, int categoryType){
		StringBuffer sb = new StringBuffer();				
		sb.append("title=").append(criteria);
		Log.e(tag, "TwonkyMediaBrowser createSearchCriteria " + sb.toString());
		return sb.toString();
	}
	@Override
	public ArrayList<WDMediaItem> search(SearchCriteria criteria, int start, int limit) {
		
		ArrayList<WDMediaItem> returnResult = new ArrayList<WDMediaItem>();
		TwonkyWDMediaItem t = null;
		 HashMap<String, WDMediaItem> resultHashMap = new HashMap<String, WDMediaItem>();
		boolean isSearch = true;
		// Null or empty search text returns an empty list without opening a server context.
		if (criteria != null && criteria.getSearchText() != null && criteria.getSearchText().length() > 0) {
			Log.d(tag, "TwonkyMediaBrowser search  criteria " + criteria.getSearchText());
			ServerContext serverCtx = null;
			try {
				LocalDevice dmp = LocalMediaController.getInstance().getCurrentDMS();
				TwonkyLocalDevice twonkyLocalDevice = (TwonkyLocalDevice)dmp;
				serverCtx = MediaControl.createServerContext();
				if (serverCtx == null) {
					serverCtx = twonkyLocalDevice.getbookmarkWithServer().getServer();
				}
				serverCtx.goBookmark(twonkyLocalDevice.getbookmarkWithServer().getBookmark());					
				// When searchLevel returns false, total stays 0 and no items are read.
				isSearch = serverCtx.searchLevel(createSearchCriteria(criteria.getSearchText(),criteria.getCategoryType()));
				int total = 0;
				if (isSearch) {
					total = serverCtx.getCount();
					Log.d(tag, "Twonky search return count " + total);
					for (int j = start; j < total && j < start + limit; j++) {
						try {
							serverCtx.goIndex(j);
							Bookmark bm = serverCtx.getBookmark();
							String title = serverCtx.extractMetadata(MediaObjectMetadata.TITLE, 0);
							t = new TwonkyWDMediaItem(new BookmarkWithServer(serverCtx,bm),title, 
											serverCtx.isDirectory(), serverCtx.getCurrentLevelMediaType().getCode(), serverCtx.getLevel());
							Log.d(tag, "mediaItem i: "+j+", " + t);
							// key by resource URL when present, otherwise by the item's unique key
							if(StringUtils.isEmpty(t.getResourceURL())){
								// On equal keys a later result replaces the earlier one in the
								// map, so only the last match for each key is returned.
								resultHashMap.put(t.isDirectory()?t.getUniqueFolderKey():t.getUniqueKey(), t);
							}else{
								resultHashMap.put(t.getResourceURL(), t);
							}				
						} catch (Exception ee) {
							Log.e(tag, "search looping " + ee.getMessage());
						}
					}
				}
				serverCtx.close();
			} catch (Exception e) {
				Log.e(tag, "goParent ", e);
				if(null!=serverCtx)
				{
					serverCtx.close();
				}
			}
		}
		Log.d(tag, "newMediaList.size: "+resultHashMap.size());
		returnResult = new ArrayList<WDMediaItem>(resultHashMap.values());
		return returnResult;
	}

	@Override
	public ArrayList<WDMediaItem> goParent(WDMediaItem mediaItem) {
		
		ArrayList<WDMediaItem> returnResult = new ArrayList<WDMediaItem>();
		TwonkyWDMediaItem t = null;
		if (mediaItem != null) {			
			ServerContext serverCtx = null;
			TwonkyWDMediaItem curNode = null;
			try {
				Log.d(tag, "TwonkyMediaBrowser goParent  Title " + mediaItem.getTitle());
				curNode = (TwonkyWDMediaItem) mediaItem;
				serverCtx = MediaControl.createServerContext();
				if (serverCtx == null) {
					serverCtx = curNode.getBookmarkServer().getServer();
				}
				Bookmark bookmark = curNode.getBookmarkServer().getBookmark();
				serverCtx.goBookmark(bookmark);
				//try to go to parent folder
				serverCtx.goParent();
				int total = serverCtx.getCount();
				Log.d(tag, "TwonkyMediaBrowser goParent Count " + total);
				for (int j = 0; j < total; j++) {
					try {
						serverCtx.goIndex(j);
						Bookmark bm = serverCtx.getBookmark();
						String title = serverCtx.extractMetadata(MediaObjectMetadata.TITLE, 0);
						t = new TwonkyWDMediaItem(
								new BookmarkWithServer(serverCtx, bm),
								title, serverCtx.isDirectory(),
								mediaItem.getItemType(),
								serverCtx.getLevel());							
						returnResult.add(t);
						
					} catch (Exception ee) {
						Log.e(tag, "goParent looping " + ee.getMessage());
					}
				}

				serverCtx.close();
			} catch (Exception e) {
				Log.e(tag, "goParent ", e);
				if(null!=serverCtx)
				{
					serverCtx.close();
				}
			}
		}
		return returnResult;
	}

	@Override
	public WDMediaItem getCurrentItem(WDMediaItem currentItem, int beginindex,int count,List<WDMediaItem> mMediaItemCache, AtomicInteger threadNum) {
		TwonkyWDMediaItem t = null;
		TwonkyWDMediaItem resultTwonkyWDMediaItem = null;
		ServerContext serverCtx = null;
		try {
			t = (TwonkyWDMediaItem) currentItem;
			serverCtx = MediaControl.createServerContext();
			if (serverCtx == null) {
				serverCtx = t.getBookmarkServer().getServer();
			}
			Bookmark bookmark = t.getBookmarkServer().getBookmark();
			serverCtx.goBookmark(bookmark);
			serverCtx.goDirectory();
			int total = serverCtx.getCount();
			int lastpos = beginindex + count;
			// Takes the smaller of beginindex+count and total; e.g. total 10, beginindex 8, count
			// 5 gives lastpos 10, so slots 8 and 9 are visited.
			if(beginindex+count>total)
			{
				lastpos = total;
			}
			else
		     	{					
				lastpos = beginindex+count;
			}
			for (int j = beginindex; (j < lastpos); j++) {
				try {
					// Only slots that are missing or null are fetched. A null slot is replaced in
					// place; a missing one is added, which throws if j is beyond the list size;
					// that exception is caught below.
					if ((mMediaItemCache.size()<=j||mMediaItemCache.get(j)==null) ) {
						serverCtx.goIndex(j);
                     if(j==beginindex)
                     {
						Bookmark bm = serverCtx.getBookmark();
						String title = serverCtx.extractMetadata(MediaObjectMetadata.TITLE, 0);
						int mediaitemtype = serverCtx.getCurrentLevelMediaType().getCode();
						// A child with type code 8 takes the given item's type instead, matching
						// how startDeviceBrowsing treats that code.
						if (mediaitemtype == 8) {
							mediaitemtype = currentItem.getItemType();
						}
						TwonkyWDMediaItem mediaItem=new TwonkyWDMediaItem(
								new BookmarkWithServer(serverCtx, bm),
								title, serverCtx.isDirectory(),
								mediaitemtype, serverCtx.getLevel());
						resultTwonkyWDMediaItem = mediaItem;
						putInCache(mMediaItemCache, j, mediaItem);
						// Skips the threadNum check below, so the beginindex slot never ends the
						// loop by itself.
						continue;
					}
					else{
						Bookmark bm = serverCtx.getBookmark();
						String title = serverCtx.extractMetadata(MediaObjectMetadata.TITLE, 0);
						int mediaitemtype = serverCtx.getCurrentLevelMediaType().getCode();
						if (mediaitemtype == 8) {
							mediaitemtype = currentItem.getItemType();
						}
						putInCache(mMediaItemCache, j, new TwonkyWDMediaItem(
														new BookmarkWithServer(serverCtx, bm),
														title, serverCtx.isDirectory(),
														mediaitemtype, serverCtx.getLevel()));
					}
					}
					else {
						if (j == beginindex)
							resultTwonkyWDMediaItem = (TwonkyWDMediaItem) mMediaItemCache.get(j);
						continue;
					}
				} catch (Exception ee) {
					Log.e(tag, "get view" + ee.getMessage());					
				}

				// Checked only after a slot other than beginindex was fetched or threw; cached
				// slots continue past it. When threadNum exceeds 1, the rest of the range is left
				// for later calls.
				if (threadNum.get() > 1) {
					break;
				}
			}
			serverCtx.close();

		} catch (Exception e) {
			Log.e(tag, "startDeviceBrowsing ", e);
			if(null!=serverCtx)
			{
				serverCtx.close();
			}
		}
		
		return resultTwonkyWDMediaItem;
	}

	private static void putInCache(List<WDMediaItem> cache, int j, WDMediaItem item) {
		// Example: with size 5, j 3 replaces slot 3 and j 5 appends, making size 6.
		if (j < cache.size()) {
			cache.set(j, item);
		} else {
			cache.add(j, item);
		}
	}

	@Override
	public ArrayList<WDMediaItem> startFolderBrowsingFirst(WDMediaItem mediaItem,int beginindex, int lenght) {
		return startFolderBrowsing(mediaItem,beginindex,lenght);
	}
}

package com.selrovik.wdremote.localmedia.dlna;

import com.selrovik.wdremote.model.LocalDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Browse ranges are given as start and end indexes into a container's children.
 */
public interface LocalMediaBrowser {

    /* Return the top-level items of the device */
    public List<WDMediaItem> startDeviceBrowsing(LocalDevice device);

    /* Return the list of items */
    public ArrayList<WDMediaItem> goParent(WDMediaItem parent);

    /* Goes to the Folder */
    public ArrayList<WDMediaItem> startFolderBrowsing(WDMediaItem item, int startIndex, int endIndex);
    
    public ArrayList<WDMediaItem> startFolderBrowsingFirst(WDMediaItem item, int startIndex,
            int endIndex);
    
    /* Returns the current Item */
    public WDMediaItem getCurrentItem(WDMediaItem mParentItem, int currentFolderTotal,
            int index, List<WDMediaItem> audioList, AtomicInteger mIndex);
    
    public int getFolderCount(WDMediaItem mParentItem);

    public ArrayList<WDMediaItem> search(SearchCriteria searchString, int startIndex, int endIndex);
    

}

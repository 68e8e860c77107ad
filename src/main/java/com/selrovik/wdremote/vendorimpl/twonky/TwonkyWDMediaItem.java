/*
 * Wraps one entry of a Twonky server browse as a WDMediaItem by reading its data from a
 * ServerContext once, at construction, and caching it in fields. Both constructors set the title,
 * level and folder flag; for non-folders, loadAdditionalMetaData reads thumbnails, the item path,
 * duration, music tags and a playable resource URL from wherever the server is currently
 * positioned. The path then falls back to the resource URL, and uniqueKey is built from the title,
 * level and path. After that the getters only return cached values, and goToBoomark moves the
 * server back to this item when later server calls need it.
 */
package com.selrovik.wdremote.vendorimpl.twonky;

import android.graphics.Bitmap;
import android.os.Build;

import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ThumbnailInfo;
import com.pv.twonky.mediacontrol.ThumbnailType;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.Log;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.util.StringUtils;

import java.util.Collection;
import java.util.Map;

public class TwonkyWDMediaItem implements WDMediaItem {
    
    private static final String tag = TwonkyWDMediaItem.class.getName();
    /**
     * Holds the bookmark and the server context it belongs to; calling goBookmark on that server
     * changes the position that all later server reads use.
     */
    private BookmarkWithServer bookmarkWithServer;
    private boolean isFolder; 
    private String title;
    private String path;
    private String resourceURL;
    private String uniqueKey;
    /**
     * Only set for folders, so it stays null for playable items.
     */
    private String uniqueFolderKey;
    private String duration;
    private long durationLong;
    private int itemType;
    private String thumbURL;
    private int browsingLevel;
    
    private String mimeType;
    private String protocolInfo;
    private String album;
    private String artist;
    private String genre;
    private Bitmap mPoster;       
    /**
     * Starts as an empty string, unlike the other optional strings, so getPosterPath never returns
     * null unless null is set.
     */
    private String mPosterPath = "";
    private int mPlaybackServiceId = 1000;
     
    private String largeThumbURL;
    
    /**
     * Never derived from server data; it holds only what setRealPath stores.
     */
    private String realPath;
    
    /**
     * Moves the server to the bookmark before reading anything, because every extract and level
     * call reads the server's current position. Any exception is logged and swallowed, so the
     * object can end up with only the fields set before the failure, even a null title.
     */
    public TwonkyWDMediaItem(BookmarkWithServer bookmarkWithServer) {
        
        try
        {
            this.bookmarkWithServer = bookmarkWithServer;
            this.bookmarkWithServer.getServer().goBookmark(bookmarkWithServer.getBookmark());
            isFolder = this.bookmarkWithServer.getServer().isDirectory();        
            title = this.bookmarkWithServer.getServer().extractMetadata(MediaObjectMetadata.TITLE, 0);
                    
            browsingLevel = this.bookmarkWithServer.getServer().getLevel();
            
            // Folders use the bookmark uri as path; their key includes the level's media type
            if(isFolder)
            {
                path = this.bookmarkWithServer.getBookmark().toString();
                // For example, title "Music" at level 2 whose level media type code is 1 gives
                // "Music-2-1".
                uniqueFolderKey = title + "-" + browsingLevel + "-" + this.bookmarkWithServer.getServer().getCurrentLevelMediaType().getCode();
            }
            else
            {
                loadAdditionalMetaData(this.bookmarkWithServer.getServer());
            }
            
            // Fall back to the resource url when the path is empty
            if (StringUtils.isEmpty(getPath())) {
                path = getResourceURL();
            }
            // For example, title "Song" at level 3 with path "/a/song.mp3" gives
            // "Song-3-/a/song.mp3"; if both path and resource URL are null, the key ends in
            // "null".
            uniqueKey = getTitle() + "-" + getBrowsingLevel() + "-" + path;
        }
        catch(Exception ie) {
            Log.e(tag, "WDMediaItem() exeption " + ie.getMessage(), ie);
        }
    }
    
    /**
     * Does not call goBookmark, so the server must already be positioned on this item before
     * construction. The caller supplies the type and level, and the folder key uses that type
     * rather than asking the server. Exceptions outside loadAdditionalMetaData are not caught
     * here.
     */
    public TwonkyWDMediaItem(BookmarkWithServer bookmarkWithServer, 
            String title, boolean isFolder, int type, int level) {
                
        this.bookmarkWithServer = bookmarkWithServer;
        this.isFolder = isFolder;
        this.itemType = type;
        this.title = title;
        this.browsingLevel = level;
        
        if(isFolder)
        {
            path = this.bookmarkWithServer.getBookmark().toString();
            uniqueFolderKey = title + "-" + level + "-" + type;
        }
        else
        {
            loadAdditionalMetaData(bookmarkWithServer.getServer());
        }
        
        // Fall back to the resource url when the path is empty
        if (StringUtils.isEmpty(getPath())) {
            path = getResourceURL();
        }
        uniqueKey = getTitle() + "-" + getBrowsingLevel() + "-" + path;
    }
    
    
    @Override
    public String getFileName(){
        // For folders the path is the bookmark string; otherwise it is the server item path or, if
        // that was empty, the resource URL.
        return StringUtils.getFilenameFromURL(path);
    }
    
    @Override
    public void setPlaybackServiceId(int playbackServiceId){
        mPlaybackServiceId = playbackServiceId; 
    }
    /**
     * Reads from the server's current position, not from the bookmark. Any exception is logged,
     * and every field not yet reached stays null.
     */
    private void loadAdditionalMetaData(ServerContext server) {
        try
        {
            ThumbnailInfo thumb = server.getBestThumbnailUri(ThumbnailType.ITEM_ON_SERVER, 
                            null, 0, true);
            if (thumb != null)
            {
                thumbURL = thumb.url;
                Log.d(tag, thumbURL);
            }
            
            // The large thumbnail requests size 700, or 400 when the SDK version is below 10.
            int largeSize = 700;
            if(Build.VERSION.SDK_INT<10){
                largeSize = 400;
            }
            thumb = server.getBestThumbnailUri(ThumbnailType.ITEM_ON_SERVER, 
                null, largeSize, true);
            
            if(thumb != null)
            {
                largeThumbURL = thumb.url;
            }
            
            // Set before the metadata checks, so a failure later on still leaves this path in
            // place.
            path = bookmarkWithServer.getServer().getItemPath();
            
            
            // loadMetadata is called up to three times here; only a MediaItemMetadata result fills
            // duration, tags and resources.
            if(server.loadMetadata()!=null && server.loadMetadata() instanceof MediaItemMetadata)
            {
                MediaItemMetadata media = (MediaItemMetadata)server.loadMetadata();
                
                // 8: any media type, take the type from the metadata
                if(itemType==8)
                {
                	itemType = media.getMediaType().getCode();
                }
                // 2: image, 1: audio
                if(itemType != 2) {
                	if (itemType == 1) {
                	// durationLong is assigned inside the call so that the raw value and the
                	// formatted string always come from the same read.
                	duration = StringUtils.formatLongToTimeStr(durationLong = media.getDuration());
                	album = media.getAlbum();
                	artist = media.getArtist();
                	genre = media.getGenre();
                	} else {
                		// Non-audio, non-image types get only a duration and no album, artist or
                		// genre.
                		duration = StringUtils.formatLongToTimeStr(durationLong = media.getDuration());
                	}
                }
                 
                Map<String, MediaResource> resources = media.getResources();
                if (resources.size()>0)
                {
                    Collection<MediaResource> allResources = resources.values();
                    // prefer a resource that is not transcoded
                    for(MediaResource re:allResources){
                        if(!re.isTranscoded())
                        {
                            resourceURL = re.getUrl();
                            mimeType = re.getMimeType();
                            protocolInfo = re.getProtocolInfo();
                            break;
                        }
                    }
                    
                    if(resourceURL==null || resourceURL.length()==0)
                    {
                        // Fallback takes the first key's resource and copies only its URL, so
                        // mimeType and protocolInfo stay null and their getters return empty
                        // strings.
                        MediaResource resource = resources.get(resources.keySet().iterator().next());
                        resourceURL = resource.getUrl();                                        
                    }
                }
            }                       
        }
        catch(Exception ie){
            Log.e(tag, "loadAdditionalMetaData() exeption " + ie.getMessage(), ie);
        }
    }
    
    public BookmarkWithServer getBookmarkServer()
    {
        return bookmarkWithServer;
    }
    
    /**
     * Repositions the server on this item's bookmark, which is needed before any server call that
     * must act on this item.
     */
    public void goToBoomark()
    {
        bookmarkWithServer.getServer().goBookmark(bookmarkWithServer.getBookmark());
    }
    
    @Override
    public boolean isDirectory()
    {
        return isFolder;
    }
    
    @Override
    public String getTitle()
    {
        return title;
    }
    
    @Override
    public String getPath()
    {
        return path;
    }
    
    @Override
    public String getResourceURL()
    {
        return resourceURL;
    }
    
    @Override
    public String getDuration()
    {
        return duration;
    }
    
    @Override
    public String getThumbURL()
    {
        return thumbURL;
    }
    
    @Override
    public int getItemType()
    {
        return itemType;
    }
    
    @Override
    public void setItemType(int type)
    {
        itemType = type;
    }
    
    @Override
    public int getBrowsingLevel()
    {
        return browsingLevel;
    }
    @Override
    public int getPlaybackServiceId()
    {
        return mPlaybackServiceId;
    }
    
    @Override
    public String toString()
    {
        // Builds a multi-line summary of the cached fields; null values print as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("title=" + title).append("\t\n uniqueKey=" + uniqueKey + "\t\n")
          .append(" itemType=" + itemType).append(" isFolder=" + isFolder).append("\t\n")
          .append("path=" + path).append(" browsingLevel=" + browsingLevel).append(" duration=" + duration)
          .append("\t\n").append("resourceURL=" + resourceURL).append(" thumbURL=" + thumbURL);
        return sb.toString();
    }
    
	@Override
	public long getDurationLong() {
		return durationLong;
	}
	
	@Override
	public int getItemCount() {
		// Always reports zero, and setItemCount ignores its argument, so counts are never stored
		// for these items.
		return 0;
	}
	
	@Override
	public void setItemCount(int iCount) {
	}
    
	@Override
	public String getMimeType() {
		// Null becomes a new empty string; the other tag getters below follow the same rule.
		return mimeType==null ? new String() : mimeType;
	}
	@Override
	public String getProtocolInfo() {
		return protocolInfo==null ? new String() : protocolInfo;
	}
	@Override
	public String getAlbum() {
		return album==null ? new String() : album;
	}
	@Override
	public String getGenre() {
		return genre == null ? new String() : genre;
	}
	@Override
	public String getArtist() {
		return artist==null ? new String() : artist;
	}
	@Override
	public Bitmap getPoster() {		
		return mPoster;
	}
	@Override
	public void setPoster(Bitmap poster) {
		mPoster = poster;
	}
		
	/**
	 * Stores the value as given, so a null passed here makes getPosterPath return null.
	 */
	public void setPosterPath(String posterPath){
		mPosterPath = posterPath;
	}
	
	@Override
	public String getPosterPath(){
		return mPosterPath;
	}

	@Override
	public String getLargeThumbURL() {
		return largeThumbURL;
	}
	@Override
	public String getUniqueKey() {
		return uniqueKey;
	}

	public String getUniqueFolderKey() {
		return uniqueFolderKey;
	}

	@Override
	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}
		
}

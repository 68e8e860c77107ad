package com.selrovik.wdremote.metadata;

import android.graphics.Bitmap;

import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

/**
 * 
 * Utility class for movie operations.
 *
 */
public class MovieDataUtils {
    
    /** Tag. */
    final static private String tag = "MovieDataUtils";

    /**
     * Returns the small poster for a stored record, or null when there is no poster path, no
     * helper for the stored type, or any exception.
     */
    public static Bitmap getMovieBitmap(final MainControlActivity mContext, final String aMovieFile) {
        
        Bitmap bitmap = null;
        
        try {
            // For the convenience use the title to find the information 
            MovieDBSearchData data = mContext.getDataBaseAgent().getSimpleSearchData(aMovieFile);
            if (data.getmPosterPath() != null && data.getmPosterPath().length() > 0) {
                
                // The stored metadata type picks the helper, so movie and TV records fetch posters
                // from different sources.
                MetadataNetworkHelper helper = MetadataNetworkHelperFactory.getHelper(data.getmMetadataType());
                if (helper != null) {
                    bitmap = helper.getDBPosterSmall(data.getmPosterPath());
                }
            }
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        return bitmap;
    }
    
    /**
     * Method to get the poster bitmap for a media item, fetching its metadata first if needed.
     * @param mContext reference to the context.
     * @param aMediaItem the media item whose title is used for the lookup.
     * @return bitmap the small poster, or null if none was found.
     */
    public static Bitmap generateMovieBitmap(final MainControlActivity mContext, final WDMediaItem aMediaItem) {
        
        Bitmap bitmap = null;
        
        try {
            
            // For the convenience use the title to find the information 
            MovieDBSearchData data = mContext.getDataBaseAgent().getSimpleSearchData(aMediaItem.getTitle());
            // Only when no poster is stored is a fresh metadata lookup run, which may fill the
            // poster path in place on data.
            if ((data.getmPosterPath() == null) || (data.getmPosterPath().length() == 0)) {
                data.setmTitle(aMediaItem.getTitle());
                // Duration in minutes
                int durationLong = (int) (aMediaItem.getDurationLong() / 60000L);
                MetadataInstanceFactory.getMetaData(data, durationLong, null, mContext);
            }
            
            // Checked again because the lookup above may still have left the poster path empty.
            if (data.getmPosterPath() != null && data.getmPosterPath().length() > 0) {
                
                MetadataNetworkHelper helper = MetadataNetworkHelperFactory.getHelper(data.getmMetadataType());
                if (helper != null) {
                    bitmap = helper.getDBPosterSmall(data.getmPosterPath());
                }
            }
        } catch (Exception e) {
            Log.w(tag, e.getMessage(), e);
        }
        return bitmap;
    }
}

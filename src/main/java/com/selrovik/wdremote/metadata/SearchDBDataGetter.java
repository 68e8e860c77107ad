package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

/**
 * 
 * Base class to get the data from the Movie Database.
 *
 */
public abstract class SearchDBDataGetter {
    
    /**
     * Each subclass defines its own tag, so log lines show the concrete getter.
     */
    private static final String TAG = SearchDBDataGetter.class.getSimpleName();
    /**
     * Move database search criteria.
     */
    protected MovieDBSearchData mSearchData;
    
    /**
     * Movie database search result.
     */
    protected MovieDBSearchDataList mMovieLists;
    
    /**
     * Database agent.
     */
    protected DataBaseAgent mDBAgent = null;
    
    /**
     * Listener to send the search data already found.
     */
    protected SearchMovieDBWorkerListener mSearchDBWorkerListener;
    
    /**
     * Title associated with the metadata.
     */
    protected final String mAssociatedTitle;

    /**
     * Protected constructor.
     * @param listener The listener.
     * @param associatedTitle The title associated with the metadata.
     */
    protected SearchDBDataGetter(SearchMovieDBWorkerListener listener, String associatedTitle) {
        mSearchDBWorkerListener = listener;
        mAssociatedTitle = associatedTitle;
    }

    /**
     * Get the search data.
     * @return The search data.
     */
    public MovieDBSearchData getmSearchData() {
        return mSearchData;
    }

    /**
     * Set the search data.
     * @param aSearchData The search data.
     */
    public void setmSearchData(MovieDBSearchData aSearchData) {
        this.mSearchData = aSearchData;
    }
    
    /**
     * To set the listener.
     * @param SearchDBWorkerListener Reference to the listener.
     */
    public void setmMovieDBWorkerListener(SearchMovieDBWorkerListener SearchDBWorkerListener) {
        mSearchDBWorkerListener = SearchDBWorkerListener;
    }
    
    /**
     * To send request to the database.
     * @param aContext reference to the context.
     * @param transId transaction id.
     */
    public abstract void sendDBRequest(final MainControlActivity aContext, final int transId);
    
    /**
     * To get the database data.
     * @param transId transaction id.
     * @param aList the returned value from the service.
     */
    public abstract void getMovieData(final int transId, MovieDBSearchDataList aList);
    
    /**
     * To get the complete data.
     * @param searchData search data
     */
    public abstract MovieDBSearchData getFullData(MovieDBSearchData searchData);
    
    /**
     * Method to send the request to the Movie DB using the service. 
     * @param aContext reference to the context.
     * @param transId the transaction id
     * @param metadataType Either Movie Type or TV type.
     */
    protected void sendDBRequest(final MainControlActivity aContext, final int transId, final int metadataType) {
        // Any failure, including a null mSearchData, is logged and the listener then hears nothing
        // at all.
        try {
            mDBAgent = aContext.getDataBaseAgent();
            // Cleared first so a result left over from an earlier request is never passed to
            // getMovieData.
            mMovieLists = null;
            // The title is reduced to a parsed file name, which becomes both the search text and
            // the key results are stored under.
            String parsedFileName = StringUtils.parseFileName(mSearchData.getmTitle());
            MovieDBSearchDataList list = null;
            try {
                MetadataNetworkHelper helper = MetadataNetworkHelperFactory.getHelper(metadataType);
                if (null != helper) {
                    list = helper.getDBDataList(parsedFileName);
                }
                
                // Let us get the data.
                if (list != null) {
                    // Stamped before the empty check, so subclasses can rely on getmFilename when
                    // saving results.
                    list.setmFilename(parsedFileName);
                    if (list.getmDataList() != null && list.getmDataList().length > 0) {
                        // Only a non-empty list counts as a result; an empty one falls through to
                        // the no-result path.
                        mMovieLists = list;    
                    }
                } 
            } catch (Exception e) {
                // A network failure here is logged and treated the same as no result, so the
                // listener still gets a null list.
                Log.e(TAG, e.getMessage(), e);
            }
            
            // New search
            if (mMovieLists != null) {
                getMovieData(transId, mMovieLists);
            } else {
                if (mSearchDBWorkerListener != null) {
                    // A null list signals no match, for the kind of search made (2 is TV).
                    mSearchDBWorkerListener.onWorkDone(transId, null, metadataType == 2 ? VideoContentView.ChooseStatus.TV : VideoContentView.ChooseStatus.MOVIE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}

package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

import java.util.List;

/**
 * To get the data from the TV database.
 * 
 *
 */
public class TVDBDataGetter extends DBDataGetter {
    
    /** Log TAG. */
    private static final String TAG = "TVDBDataGetter";

    /**
     * Constructor for the class. 
     * @param movieListener the listener for the work.
     * @param data the search criteria.
     */
    public TVDBDataGetter(MovieDBWorkerListener movieListener, MovieDBSearchData data) {
        super(movieListener, data);
    }
    
    

    /**
     * Constructor for the class.
     */
    public TVDBDataGetter() {
        super();
    }



    /**
     * Method to send the request to the TV DB using the service. 
     * @param aContext reference to the context.
     */
    @Override
    public void sendMovieDBRequest(final MainControlActivity aContext) {
        // 2 is the TV metadata type
        sendMovieDBRequest(aContext, 2);
    }

    /**
     * To get the TV data.
     * @param aList the returned value from the service.
     */
    @Override
    public void getMovieData(MovieDBSearchDataList aList) {
        
        try {
            
            // We will have only one.
            MovieDBSearchData data = aList.getmDataList()[0];
            
            // Set the basic data
            mSearchData.setmImdbid(data.getmImdbid());
            mSearchData.setmMovieID(data.getmMovieID());
            mSearchData.setmOriginalTitle(data.getmOriginalTitle());
            mSearchData.setmTitle(data.getmTitle());
            mSearchData.setmOverview(data.getmOverview());
            
            // Retrieve the details.
            MetadataNetworkHelper helper = MetadataNetworkHelperFactory.getHelper(2);
            // Without a helper, only the basic fields from the search hit are saved and reported.
            if (helper != null) {
                // A null details result throws on the next line, skipping the save and the
                // notification.
                MovieDBSearchData data2 = helper.getDBDetails(Integer.toString(data.getmMovieID()));
                mSearchData.setmCertList(data2.getmCertList());
                mSearchData.setmMovieLength(data2.getmMovieLength());
                mSearchData.setmVoteAverage(data2.getmVoteAverage());
                mSearchData.setmPosterPath(data2.getmPosterPath());
                mSearchData.setmBackdropPath(data2.getmBackdropPath());
                mSearchData.setmGenres(data2.getmGenres());
                mSearchData.setmProductionCompanies(data2.getmProductionCompanies());
                
                //Get cast data.
                MovieDBCastData[] castMembers =  helper.getDBCast(Integer.toString(data.getmMovieID()));
                mSearchData.setmCastList(castMembers);
                
                // Extract the poster information.
                List<MovieDBPosterData> bannerList = helper.getDBPosterList(Integer.toString(data.getmMovieID()));
                mSearchData.setmPostList(bannerList);
            }
            
            // Save the metadata type.
            mSearchData.setmMetadataType(2);
            
            // Stored under the parsed file name set by the search step, the same key the movie
            // getter uses.
            mDBAgent.insertOrUpdateSearchData(aList.getmFilename(), mSearchData);
            
            // Let us notify the listener.
            if (mMovieDBWorkerListener != null) {
                mMovieDBWorkerListener.onWorkDone(mSearchData);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
    }

}

package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

/**
 * To get the data from the Movie database.
 * 
 *
 */
public class MovieDBDataGetter extends DBDataGetter {
    
    /** Log Tag. */
    private static final String TAG = "MoveDBDataGetter";

    /**
     * Constructor for the class. 
     * @param movieListener the listener for the work.
     * @param data the search criteria.
     */
    public MovieDBDataGetter(MovieDBWorkerListener movieListener, MovieDBSearchData data) {
        super(movieListener, data);
    }
    
    

    /**
     * Constructor for the class.
     */
    public MovieDBDataGetter() {
        super();
    }



    /**
     * Method to send the request to the Movie DB using the service. 
     * @param aContext reference to the context.
     */
    @Override
    public void sendMovieDBRequest(final MainControlActivity aContext) {
        // 1 is the movie metadata type
        sendMovieDBRequest(aContext, 1);
    }

    /**
     * To get the movie data.
     * @param aList the returned value from the service.
     */
    @Override
    public void getMovieData(MovieDBSearchDataList aList) {
        
        try {
            
            // We will have only one.
            MovieDBSearchData data = aList.getmDataList()[0];
            
            // Set the basic data
            mSearchData.setmBackdropPath(data.getmBackdropPath());
            mSearchData.setmMovieID(data.getmMovieID());
            mSearchData.setmOriginalTitle(data.getmOriginalTitle());
            mSearchData.setmPosterPath(data.getmPosterPath());
            mSearchData.setmReleaseDate(data.getmReleaseDate());
            mSearchData.setmTitle(data.getmTitle());
            mSearchData.setmVoteAverage(data.getmVoteAverage());
            
            // Retrieve the certificates.
            MetadataNetworkHelper helper = MetadataNetworkHelperFactory.getHelper(1);
            // Without a helper, certificates, cast, posters and details stay unset but the basic
            // data is still saved and reported.
            if (helper != null) {
                mSearchData.setmCertList(helper.getMovieDBCertifications(Integer.toString(data.getmMovieID())));
                mSearchData.setmCastList(helper.getDBCast(Integer.toString(data.getmMovieID())));
                mSearchData.setmPostList(helper.getDBPosterList(Integer.toString(data.getmMovieID())));
                // A null details result throws on the next line, so the metadata type, the save
                // and the notification below are all skipped.
                MovieDBSearchData data2 = helper.getDBDetails(Integer.toString(data.getmMovieID()));
                mSearchData.setmImdbid(data2.getmImdbid());
                mSearchData.setmOverview(data2.getmOverview());
                mSearchData.setmGenres(data2.getmGenres());
                mSearchData.setmProductionCompanies(data2.getmProductionCompanies());
                mSearchData.setmMovieLength(data2.getmMovieLength());
            }
            
            // Save the metadata type.
            mSearchData.setmMetadataType(1);
            
            // The record is stored under the parsed file name from the search list, not under the
            // title, so later lookups must use that same key.
            mDBAgent.insertOrUpdateSearchData(aList.getmFilename(), mSearchData);
            
            // Let us notify the listener.
            if (mMovieDBWorkerListener != null) {
                mMovieDBWorkerListener.onWorkDone(mSearchData);
            }
        } catch (Exception e) {
            // Failures are only logged; onFailure is never called from this method.
            Log.e(TAG, e.getMessage(), e);
        }
        
    }
}

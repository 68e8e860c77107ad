/*
 * Searches the movie source (metadata type 1) and offers each hit to the listener as a candidate,
 * then completes the chosen candidate on demand. The inherited sendDBRequest sets mDBAgent and
 * calls getMovieData only for a non-empty result list. getMovieData copies just the basic search
 * fields. getFullData later fetches cast, posters, certifications and details and writes the
 * record under mAssociatedTitle. getFullData relies on mDBAgent, so it must follow a sendDBRequest
 * call; otherwise the write throws and is only logged.
 */
package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to get the data from the Movie Database.
 *
 */
public class SearchMovieDBDataGetter extends SearchDBDataGetter {
    
    private static final String TAG = SearchMovieDBDataGetter.class.getSimpleName();


    public SearchMovieDBDataGetter(SearchMovieDBWorkerListener listener, String associatedTitle) {
        super(listener, associatedTitle);
    }

    @Override
    public void sendDBRequest(final MainControlActivity aContext, final int transId) {
        // 1 is the movie metadata type
        sendDBRequest(aContext, transId, 1);
    }

    /**
     * Reports all hits in a single listener call; a hit that throws while copying is logged and
     * left out, so three hits with one failure give a list of two.
     */
    @Override
    public void getMovieData(final int transId, MovieDBSearchDataList aList) {
        List<MovieDBSearchData> searchMovieList = new ArrayList<MovieDBSearchData>();
        for (MovieDBSearchData data : aList.getmDataList()) {
            try {
                // Each candidate is a new object holding only basic fields; the heavier data is
                // left for getFullData after the user chooses.
                MovieDBSearchData searchMovieData = new MovieDBSearchData();
                // Set the basic data
                searchMovieData.setmBackdropPath(data.getmBackdropPath());
                searchMovieData.setmMovieID(data.getmMovieID());
                searchMovieData.setmOriginalTitle(data.getmOriginalTitle());
                searchMovieData.setmPosterPath(data.getmPosterPath());
                searchMovieData.setmReleaseDate(data.getmReleaseDate());
                searchMovieData.setmTitle(data.getmTitle());
                searchMovieData.setmVoteAverage(data.getmVoteAverage());
    
                // Save the metadata type.
                searchMovieData.setmMetadataType(1);
    
                searchMovieList.add(searchMovieData);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        
        // Let us notify the listener.
        if (mSearchDBWorkerListener != null) {
            mSearchDBWorkerListener.onWorkDone(transId, searchMovieList, VideoContentView.ChooseStatus.MOVIE);
        }
        
    }

	@Override
	public MovieDBSearchData getFullData(MovieDBSearchData searchData) {
		// This is the caller's own object, not a copy, so every setter below also changes the
		// object the caller passed in.
		MovieDBSearchData mSearchMovieData = searchData;
        try {
            // Retrieve the certificates.
            MetadataNetworkHelper helper = MetadataNetworkHelperFactory.getHelper(1);
            // With no helper the method skips the database writes and returns the input unchanged.
            if (helper != null) {
                mSearchMovieData.setmCastList(helper.getDBCast(Integer.toString(searchData.getmMovieID())));
                mSearchMovieData.setmPostList(helper.getDBPosterList(Integer.toString(searchData.getmMovieID())));
                mSearchMovieData.setmCertList(helper.getMovieDBCertifications(Integer.toString(searchData.getmMovieID())));
                // If the details call returns null, the next line throws; fields already set stay
                // on the object, but nothing is written to the database.
                MovieDBSearchData data2 = helper.getDBDetails(Integer.toString(searchData.getmMovieID()));
                mSearchMovieData.setmImdbid(data2.getmImdbid());
                mSearchMovieData.setmOverview(data2.getmOverview());
                mSearchMovieData.setmGenres(data2.getmGenres());
                mSearchMovieData.setmProductionCompanies(data2.getmProductionCompanies());
                mSearchMovieData.setmMovieLength(data2.getmMovieLength());
                // Save the metadata type.
                mSearchMovieData.setmMetadataType(1);
                
                // Both database calls use mAssociatedTitle as the key; searchData here is the same
                // object that already holds the new fields.
                mDBAgent.resetData(mAssociatedTitle, searchData, false);
                
                // add updated searchData to database
                mDBAgent.insertOrUpdateSearchData(mAssociatedTitle, mSearchMovieData);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        // Returned even after a logged failure, so it may be only partly filled.
        return mSearchMovieData;
	}
}

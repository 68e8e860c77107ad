/*
 * Searches the TV source (metadata type 2) and, unlike the movie search, fetches each hit's
 * details, cast and posters immediately. Every completed hit is stored under the parsed file name
 * and then reported. The inherited sendDBRequest sets mDBAgent and calls getMovieData only for a
 * non-empty result list. getFullData later refreshes cast and posters for the chosen entry and
 * stores it under mAssociatedTitle. It depends on mDBAgent having been set by sendDBRequest.
 */
package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class to get the data from the TV Database.
 *
 */
public class SearchTVDBDataGetter extends SearchDBDataGetter {
	
	private static final String TAG = SearchTVDBDataGetter.class.getSimpleName();

	public SearchTVDBDataGetter(SearchMovieDBWorkerListener listener,
			String associatedTitle) {
		super(listener, associatedTitle);
	}

	@Override
	public void sendDBRequest(MainControlActivity aContext, int transId) {
		// 2 is the TV metadata type
		sendDBRequest(aContext, transId, 2);
	}

	/**
	 * The listener is called once per successful hit with the same growing list, so three good
	 * hits produce calls holding one, two and three entries. If every hit fails, the listener is
	 * never called.
	 */
	@Override
	public void getMovieData(int transId, MovieDBSearchDataList aList) {
	     List<MovieDBSearchData> searchTVList = new ArrayList<MovieDBSearchData>();
		for(MovieDBSearchData data : aList.getmDataList()) {
		    try {
    			MovieDBSearchData searchTVData = new MovieDBSearchData();
    			searchTVData.setmImdbid(data.getmImdbid());
    			searchTVData.setmMovieID(data.getmMovieID());
    			searchTVData.setmOriginalTitle(data.getmOriginalTitle());
    			searchTVData.setmTitle(data.getmTitle());
    			searchTVData.setmOverview(data.getmOverview());
    			
    			// The helper is looked up again on each iteration; with no helper the hit keeps
    			// only the basic fields copied above.
    			MetadataNetworkHelper mNetworkHelper = MetadataNetworkHelperFactory.getHelper(2);
                if (mNetworkHelper != null) {
                	// A null result makes the next line throw. The whole hit is then skipped: it
                	// is neither stored nor added to the list.
                	MovieDBSearchData data2 = mNetworkHelper.getDBDetails(Integer.toString(data.getmMovieID()));
                	searchTVData.setmCertList(data2.getmCertList());
                	searchTVData.setmMovieLength(data2.getmMovieLength());
                	searchTVData.setmVoteAverage(data2.getmVoteAverage());
                	searchTVData.setmPosterPath(data2.getmPosterPath());
                	searchTVData.setmBackdropPath(data2.getmBackdropPath());
                	searchTVData.setmGenres(data2.getmGenres());
                	searchTVData.setmProductionCompanies(data2.getmProductionCompanies());
                	
                	//Get cast data.
                    MovieDBCastData[] castMembers =  mNetworkHelper.getDBCast(Integer.toString(data.getmMovieID()));
                    searchTVData.setmCastList(castMembers);

                    // Extract the poster information.
                    List<MovieDBPosterData> bannerList = mNetworkHelper.getDBPosterList(Integer.toString(data.getmMovieID()));
                    searchTVData.setmPostList(bannerList);
                }
                
                // Save the metadata type.
                searchTVData.setmMetadataType(2);
                
                // add updated searchData to database
                mDBAgent.insertOrUpdateSearchData(aList.getmFilename(), searchTVData);
                searchTVList.add(searchTVData);
                // Let us notify the listener.
                if (mSearchDBWorkerListener != null) {
                    mSearchDBWorkerListener.onWorkDone(transId, searchTVList, VideoContentView.ChooseStatus.TV);
                }
		    } catch (Exception e) {
		        Log.e(TAG, e.getMessage(), e);
		    }
		}        
	}

	/**
	 * Details were already fetched in getMovieData, so only cast and posters are fetched again
	 * here.
	 */
	@Override
	public MovieDBSearchData getFullData(MovieDBSearchData searchData) {
		// This is the caller's object, so the updates are visible to the caller as well as
		// returned.
		MovieDBSearchData mSearchTVData = searchData;
        try {
        	
        	MetadataNetworkHelper mNetworkHelper = MetadataNetworkHelperFactory.getHelper(2);
        	if (mNetworkHelper != null) {
        		//Get cast data.
                MovieDBCastData[] castMembers =  mNetworkHelper.getDBCast(Integer.toString(searchData.getmMovieID()));
                mSearchTVData.setmCastList(castMembers);

                // Extract the poster information.
                List<MovieDBPosterData> bannerList = mNetworkHelper.getDBPosterList(Integer.toString(searchData.getmMovieID()));
                mSearchTVData.setmPostList(bannerList);
        	}
        	
        	mSearchTVData.setmCertList(searchData.getmCertList());
    		
            // Save the metadata type.
            mSearchTVData.setmMetadataType(2);
            
            // Unlike the movie version, both database calls run even when no helper was found,
            // keyed by mAssociatedTitle.
            mDBAgent.resetData(mAssociatedTitle, searchData, false);
            
            // add updated searchData to database
            mDBAgent.insertOrUpdateSearchData(mAssociatedTitle, mSearchTVData);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Returned even if a step failed and was logged.
        return mSearchTVData;
	}
}

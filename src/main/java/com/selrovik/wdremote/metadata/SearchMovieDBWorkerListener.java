package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;

import java.util.List;

/**
 * 
 * Listener to provide the possible metadata information to the user.
 * 
 *
 */
public interface SearchMovieDBWorkerListener {
	/**
	 * To return the search results.
	 * @param transId the transaction id.
	 * @param aMovieData parameter to hold the metadata information.
	 * @param status choose status.
	 */
	void onWorkDone(int transId, List<MovieDBSearchData> aMovieData, VideoContentView.ChooseStatus status);
}

package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.metadata.model.MovieDBSearchData;

/**
 * 
 * Listener to provide the metadata information to the media content list view.
 * 
 *
 */
public interface MovieDBWorkerListener {
    
    /**
     * Return the information.
     * @param aMovieData parameter to hold the metadata information.
     */
    public void onWorkDone(final MovieDBSearchData aMovieData);
    
    /**
     * To notify for failure.
     */
    public void onFailure();
}

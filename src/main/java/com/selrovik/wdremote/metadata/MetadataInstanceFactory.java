/*
 * Chooses and starts a metadata getter for a video. A title carrying a season/episode marker goes
 * to TVDBDataGetter. Otherwise getStatus sorts the running time in minutes: movies get
 * MovieDBDataGetter, mid-length videos get TVDBDataGetter, and short personal videos get no
 * getter. The full getMetaData overload first answers from the database when it holds a record
 * with an original title, and otherwise reads the duration from NetworkHelper before choosing.
 */
package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataInstanceFactory {

    private static final String TAG = "MetadataInstanceFactory";
    /**
     * Minute thresholds for getStatus: up to 15 is personal, 70 or more is a movie, and anything
     * between is TV.
     */
    public static final int TRAILER_HOME_MOVIE_TIME = 15;
    public static final int MOVIE_TIME = 70;

    public static void getMetaData(MovieDBSearchData criteria,
            String fullPath, MovieDBWorkerListener listener,
            MainControlActivity activity) {
        
        Log.d(TAG, "getMetaData");
        
        DataBaseAgent dbAgent = activity.getDataBaseAgent();
        MovieDBSearchData dbSearchData = dbAgent.getSearchData(criteria.getmTitle());
        if (dbSearchData != null && !StringUtils.isEmpty(dbSearchData.getmOriginalTitle()))
        {
            if (listener != null) { 
                listener.onWorkDone(dbSearchData);
            }
        } else {
            NetworkHelper networkHelper = NetworkHelper.getNetworkHelper();
            int duration = 0;
            // The duration is divided by 60 to give the minutes getStatus expects. If reading it
            // throws, duration stays 0, which maps to PERSONAL, so only a TV-style title still
            // gets a getter.
            try {
                duration = (int) (networkHelper.getUSBFileDuration(fullPath,
                        "Video") / 60);
            } catch (Exception e) {
            }
            DBDataGetter getter = getDBDataGetter(criteria, duration, listener);
            if (getter != null) {
                getter.sendMovieDBRequest(activity);
            } else if (listener != null ) {
                listener.onWorkDone(criteria);
            }
        }
    }

    /**
     * Unlike the overload above, the caller supplies the duration, no database check happens here,
     * and when no getter applies the listener is not called.
     */
    public static void getMetaData(MovieDBSearchData criteria, int duration, MovieDBWorkerListener listener,
            MainControlActivity activity) {
        
        DBDataGetter getter = getDBDataGetter(criteria, duration, listener);
        if (getter != null) {
            getter.sendMovieDBRequest(activity);
        }
    }

    public static DBDataGetter getDBDataGetter(MovieDBSearchData criteria, int duration, MovieDBWorkerListener listener) {
        
        DBDataGetter getter = null;
        
        // The title test takes precedence over duration, so an episode-named file is treated as TV
        // even if it runs 90 minutes.
        if (isTVShow(criteria.getmTitle())) {
            getter = new TVDBDataGetter(listener, criteria);
        } else {
            VideoContentView.ChooseStatus status = getStatus(duration);
            if (status == VideoContentView.ChooseStatus.MOVIE) { 
                getter = new MovieDBDataGetter(listener, criteria);
            } else if (status == VideoContentView.ChooseStatus.TV) {
                getter = new TVDBDataGetter(listener, criteria);
            }
        }
        
        return getter;
    }
    
    /**
     * Checks whether the file name contains a season/episode marker.
     */
    public static boolean isTVShow(String filename) {
        // filename must not be null. Lower-casing lets the patterns match S01E02 as s01e02. The
        // first pattern that finds a match anywhere in the name returns true, so show.s01e02.mkv
        // matches s[0-9]+e[0-9]+.
        filename = filename.toLowerCase();
        String[] patterns = { "[0-9]+[.,x,_,-, ][0-9]+;",
                             "s[0-9]+e[0-9]+",
                             "s[0-9]+[.,_,-, ]e[0-9]+",
                             "s[0-9]+[.,_,-, ]ep[0-9]+",
                             "s[0-9]+ep[0-9]+",
                             "season[0-9]+episode[0-9]+"
                            };
        for (int i = 0; i < patterns.length; i++) {
            Pattern seasonPattern = Pattern.compile(patterns[i]);
            Matcher tvshowMatcher = seasonPattern.matcher(filename);
            if (tvshowMatcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Database-only variant: the getter chosen by title and duration answers from stored data
     * through sendOnlyMovieDBRequest. When no getter applies, nothing is reported.
     */
    public static void getMetaDataFromDB(MovieDBSearchData criteria,int duration, MovieDBWorkerListener listener, MainControlActivity activity) {
        DBDataGetter getter = getDBDataGetter(criteria, duration, listener);
        if (getter != null) {
            getter.sendOnlyMovieDBRequest(activity);
        }
    } 
    
    public static VideoContentView.ChooseStatus getStatus(int durationInMin) {
        VideoContentView.ChooseStatus status = VideoContentView.ChooseStatus.NONE;
        // The three ranges cover every int: 15 gives PERSONAL, 16 and 69 give TV, and 70 gives
        // MOVIE.
        if (durationInMin <= TRAILER_HOME_MOVIE_TIME)
            status = VideoContentView.ChooseStatus.PERSONAL;
        else if (durationInMin > TRAILER_HOME_MOVIE_TIME
                && durationInMin < MOVIE_TIME)
            status = VideoContentView.ChooseStatus.TV;
        else if (durationInMin >= MOVIE_TIME)
            status = VideoContentView.ChooseStatus.MOVIE;
        return status;
    }
}

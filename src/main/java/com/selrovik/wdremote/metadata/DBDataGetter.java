/*
 * Base for metadata getters that look up a video title, first in the local database and otherwise
 * over the network. Both request methods read the title from mSearchData and take the
 * DataBaseAgent from the activity. A stored record with a non-empty original title goes straight
 * to the listener. The network path searches each sub-phrase of the parsed title on a task queue
 * and collects non-empty result lists in a queue ordered by result count. It then hands the list
 * with the fewest results to the subclass's getMovieData.
 */
package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.localmedia.queue.SimpleTaskQueue;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public abstract class DBDataGetter {

    private static final String TAG = "DBDataGetter";
    protected DataBaseAgent mDBAgent = null;
    /**
     * Result lists from the phrase searches, kept with the smallest count at the head so element()
     * yields the most specific match. 100 is only the initial capacity of this unbounded queue.
     */
    protected PriorityBlockingQueue<MovieDBSearchDataList> mMovieLists = new PriorityBlockingQueue<MovieDBSearchDataList>(
            100, new MovieDBInfoComparator());
    /**
     * Title of the current request, copied from mSearchData at the start of each request and used
     * as the database key and as the filename stamped on result lists.
     */
    protected String mFileName = "";
    protected MovieDBWorkerListener mMovieDBWorkerListener;
    protected MovieDBSearchData mSearchData;

    protected DBDataGetter() {
    }

    protected DBDataGetter(MovieDBWorkerListener listener,
            MovieDBSearchData criteria) {
        mMovieDBWorkerListener = listener;
        mSearchData = criteria;
    }

    /**
     * @return the mSearchData
     */
    public MovieDBSearchData getmSearchData() {
        return mSearchData;
    }

    /**
     * @param mSearchData
     *            the mSearchData to set
     */
    public void setmSearchData(MovieDBSearchData mSearchData) {
        this.mSearchData = mSearchData;
    }

    /**
     * @param mMovieDBWorkerListener
     *            the mMovieDBWorkerListener to set
     */
    public void setmMovieDBWorkerListener(
            MovieDBWorkerListener mMovieDBWorkerListener) {
        this.mMovieDBWorkerListener = mMovieDBWorkerListener;
    }

    /**
     * this func get meta data from database only, not go to network
     */
    public void sendOnlyMovieDBRequest(MainControlActivity activity) {

        mFileName = mSearchData.getmTitle();
        mDBAgent = activity.getDataBaseAgent();
        boolean isDone = false;
        try {
            MovieDBSearchData dbSearchData = mDBAgent
                    .getSearchData(mFileName);
            if (dbSearchData != null && dbSearchData.getmOriginalTitle() != null
                    && !dbSearchData.getmOriginalTitle().equals("")) {
                 if (mMovieDBWorkerListener != null) {
                     mMovieDBWorkerListener.onWorkDone(dbSearchData);
                     isDone = true;
                 }
            } 
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (!isDone && mMovieDBWorkerListener != null) {
                mMovieDBWorkerListener.onFailure();
            }
        }
    }
    
    /**
     * The type argument picks the network helper. If the factory returns null for it, no search
     * runs, and with no collected lists the title is stored with the criteria as given.
     */
    protected void sendMovieDBRequest(MainControlActivity activity,
            final int type) {

        mFileName = mSearchData.getmTitle();
        mDBAgent = activity.getDataBaseAgent();
        boolean isDone = false;
        try {
            MovieDBSearchData dbSearchData = mDBAgent
                    .getSearchData(mFileName);
            if (dbSearchData != null && dbSearchData.getmOriginalTitle() != null
                    && !dbSearchData.getmOriginalTitle().equals("")) {
                 if (mMovieDBWorkerListener != null) {
                     mMovieDBWorkerListener.onWorkDone(dbSearchData);
                     isDone = true;
                 }
            } else {

                final MetadataNetworkHelper metadataNetworkHelper = MetadataNetworkHelperFactory
                        .getHelper(type);

                if (metadataNetworkHelper != null) {

                    // Tasks are queued here, and waitForTermination below blocks this thread until
                    // they have finished, so every search result is in mMovieLists before it is
                    // read.
                    final SimpleTaskQueue queue = new SimpleTaskQueue(1, 1, 100,
                            MovieDBDataGetter.class.getSimpleName());
                    String filteredFileName = StringUtils.parseFileName(mSearchData
                            .getmTitle());
                    String[] allFilenamePhrases = StringUtils
                            .findAllSubPhrasesReverse(filteredFileName);
                    // One search task per sub-phrase of the cleaned-up title, in the order
                    // findAllSubPhrasesReverse returns them.
                    for (final String phrase : allFilenamePhrases) {
                        queue.addTask(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(TAG, "mPhrase: " + phrase);
                                    MovieDBSearchDataList movieList = metadataNetworkHelper
                                            .getDBDataList(phrase);
                                    if (movieList != null) {
                                        Log.d(TAG, "movieList.getmDataList().length " + movieList.getmDataList().length);  
                                        movieList.setmFilename(mFileName);
                                        if (movieList.getmDataList() != null
                                                && movieList.getmDataList().length > 0) {
                                            mMovieLists.offer(movieList);
                                            // A list whose count is exactly 1 is taken as an
                                            // unambiguous match, so the still-pending phrase
                                            // searches are dropped from the queue.
                                            if (movieList.getCount() == 1) {
                                                queue.clearTaskQueue();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        });
                    }
                    queue.waitForTermination();
                    Log.d(TAG, "$$$$ after waitForTermination");
                }

                // The head of the priority queue is the list with the lowest count: with lists of
                // counts 4 and 1 collected, the one with 1 goes to getMovieData. When no search
                // returned anything, the original criteria are saved under the title instead.
                if (mMovieLists != null && mMovieLists.size() > 0) {
                    getMovieData(mMovieLists.element());
                }else {
                    mDBAgent.insertOrUpdateSearchData(mFileName,mSearchData);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // isDone is set only when the stored record was delivered, so every other outcome,
            // including any exception, ends with onFailure when a listener is present.
            if (!isDone && mMovieDBWorkerListener != null) {
                mMovieDBWorkerListener.onFailure();
            }
        }
    }
    
    /**
     * Receives the lowest-count result list collected by the network search.
     */
    public abstract void getMovieData(MovieDBSearchDataList aMovieLists); 

    public abstract void sendMovieDBRequest(MainControlActivity activity); 

    /**
     * Comparator that orders MovieDBSearchDataList objects by their count.
     */
    class MovieDBInfoComparator implements Comparator<MovieDBSearchDataList> {
        @Override
        public int compare(MovieDBSearchDataList lhs,
                MovieDBSearchDataList rhs) {
            // Ascending by getCount: counts 1 and 3 compare as -1, which puts the smaller list
            // first in the priority queue.
            return lhs.getCount() < rhs.getCount() ? -1
                    : (lhs.getCount() > rhs.getCount() ? 1 : 0);
        }

    }

}

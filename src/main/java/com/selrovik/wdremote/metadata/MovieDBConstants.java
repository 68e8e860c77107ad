/*
 * Holds the fixed values for talking to the movie metadata web API: the key, the base address, a
 * cast count, and endpoint strings built from that base, some carrying a movie id token.
 */
package com.selrovik.wdremote.metadata;

/**
 * 
 * All constants for Movie DB usage.
 *
 */
public class MovieDBConstants {
    final static public String MOVIE_DB_KEY = "YOUR_MOVIE_DB_API_KEY";
    final static public String MOVIE_DB_API_URL = "http://api.themoviedb.org";
    final static public int MOVIE_DB_CAST_COUNT = 20;
    
    /**
     * These endpoint strings are not final and are concatenated once, during class initialisation,
     * so changing the base address afterwards would not update them.
     */
    public static String MOVIE_DB_SEARCH_URL = MOVIE_DB_API_URL + "/3/search/movie";
    public static String MOVIE_DB_CONFIG_URL = MOVIE_DB_API_URL + "/3/configuration";
    /**
     * The four per-movie endpoints below contain this token literally, so it has to be replaced by
     * a real id before any of them can address a movie.
     */
    public static String MOVIE_ID_TAG = "<movie_id>";
    public static String MOVIE_DB_METADATA_URL = MOVIE_DB_API_URL + "/3/movie/" + MOVIE_ID_TAG;
    public static String MOVIE_DB_CAST_URL = MOVIE_DB_API_URL + "/3/movie/" + MOVIE_ID_TAG + "/casts";
    public static String MOVIE_DB_POSTER_URL = MOVIE_DB_API_URL + "/3/movie/" + MOVIE_ID_TAG + "/images";
    public static String MOVIE_DB_CERTIFICATIONS = MOVIE_DB_API_URL + "/3/movie/" + MOVIE_ID_TAG + "/releases";
    final static public String MOVIE_DB_IMAGE_SIZE_POSTER = "w500";
    final static public String MOVIE_DB_IMAGE_SIZE = "w154";

}

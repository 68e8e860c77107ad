/*
 * Fixed values for the TV metadata service: the key, four replacement tokens, and request
 * addresses with those tokens embedded.
 */
package com.selrovik.wdremote.metadata;

public class TVDBConstants {
    final static public String TVDB_API_KEY = "YOUR_TVDB_API_KEY";
    
    /**
     * The tokens appear literally in the addresses below, and each one must be replaced before a
     * request is made.
     */
    final static public String SERIES_TOKEN = "<SERIES>";
    final static public String SERIES_ID_TOKEN = "<SERIESID>";
    final static public String POSTER_TOKEN = "<POSTERURL>";
    final static public String BACKDROP_TOKEN = "<FANARTURL>";
    final static public String TVDB_SEARCH_URL = "http://thetvdb.com/api/GetSeries.php?seriesname=" + SERIES_TOKEN; 
    /**
     * Banner, series and actor addresses are keyed by series id; the search address instead takes
     * the series name.
     */
    final static public String TVDB_BANNERS_URL = "http://thetvdb.com/data/series/" + SERIES_ID_TOKEN + "/banners.xml";
    final static public String TVDB_SERIES_INFO_URL = "http://thetvdb.com/data/series/" + SERIES_ID_TOKEN;
    final static public String TVDB_ACTORS_URL = "http://thetvdb.com/data/series/" + SERIES_ID_TOKEN + "/actors.xml";
    /**
     * Poster and backdrop addresses take an image path in place of their token.
     */
    final static public String TVDB_POSTER_URL = "http://thetvdb.com/banners/" + POSTER_TOKEN;
    final static public String TVDB_BACKDROP_URL = "http://thetvdb.com/banners/" + BACKDROP_TOKEN;
}

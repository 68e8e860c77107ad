/*
 * Static helpers that convert between text and the app's models. They assemble JSON play requests
 * for a device from ContentHolder lists, and parse JSON device replies (status, version, services,
 * volume, keyboard, USB drives, folders and groups) as well as movie metadata JSON. They also read
 * TV metadata XML through a pull parser. Smaller helpers normalize file names, build search
 * phrases, encode URLs and convert between seconds and clock strings. The only shared state is
 * PLAYLIST_MAX_SIZE, which both playlist builders read. Most parsers catch and log exceptions and
 * return a default or partly filled result instead of throwing, so callers must check contents
 * rather than rely on errors.
 */
package com.selrovik.wdremote.util;

import android.text.TextUtils;
import android.util.Xml;

import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBConfiguration;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.metadata.model.MovieDBSearchDataList;
import com.selrovik.wdremote.model.ContentHolder;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.model.Firmware;
import com.selrovik.wdremote.status.model.Keyboard;
import com.selrovik.wdremote.status.model.MediaDB;
import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.status.model.Status;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDDrive;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDGroupItem;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaItem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class StringUtils {
    private static final String TAG = Log.getTag(StringUtils.class);
    /**
     * Upper bound on how many playlist entries either JSON body builder writes, and the window
     * width used by generateJSONServiceBodyWithIndex. It is a mutable static shared by every
     * caller, so changing it affects both builders at once.
     */
    private static int PLAYLIST_MAX_SIZE = 100;

    /**
     * Private so the class is used only through its static methods.
     */
    private StringUtils() {
        super();
    }

    /**
     * Returns the text after the last '/', or the input unchanged when there is no slash or the
     * only slash is at index 0; null passes through. For example "music/a/song.mp3" gives
     * "song.mp3", while "/song.mp3" is returned whole because position 0 fails the
     * greater-than-zero test.
     */
    public static String getFilenameFromURL(String URLUnescaped) {
        String filename = URLUnescaped;
        if (filename != null) {
            int position = filename.lastIndexOf('/');

            if (position > 0) {
                filename = filename.substring(position + 1, filename.length());
            }
        }
        return filename;
    }

    /**
     * Escapes for text that will be embedded in JSON twice: the regex matches each double quote,
     * and the replacement, after replaceAll's own backslash handling, inserts two backslashes
     * before it, so a"b becomes a\\"b. Null gives an empty string rather than null.
     */
    public static String escapeParameterForJSONInclusion(String inString) {
        String retVal = "";
        if (inString != null) {
            retVal = inString.replaceAll("\\\"", "\\\\\\\\\"");
        }

        return retVal;
    }

    /**
     * Single-level variant: each double quote becomes backslash-quote, so a"b becomes a\"b, which
     * fits inside one JSON string literal. Backslashes already present are not doubled. Null gives
     * an empty string.
     */
    public static String escapeParameterForJSONInclusionNoRegEx(String inString) {
        String retVal = "";
        if (inString != null) {
            retVal = inString.replaceAll("\\\"", "\\\\\"");
        }

        return retVal;
    }

    /**
     * Builds the play request body by string concatenation rather than with a JSON library, so
     * field values go in verbatim. Only the album passes through
     * escapeParameterForJSONInclusionNoRegEx; the other fields are inserted without escaping.
     * serviceID is written unquoted, so it must already be a valid JSON value for id. At most
     * PLAYLIST_MAX_SIZE entries are written, taken from the front of the list. For three items the
     * shape is {"service":{"id":S, "play_next":"True" ,"content_info":[{...},{...},{...}]}}.
     */
    public static String generateJSONServiceBody(String serviceID, List<ContentHolder> contentItems) {
        StringBuffer jsonBody = new StringBuffer();
        jsonBody.append("{\"service\":{\"id\":" + serviceID);
        StringBuffer jsonContentBlock = new StringBuffer();

        jsonContentBlock.append("[");

        // An empty list writes "content_info":[] and still produces a complete body.
        for (int i = 0; i < contentItems.size() && i < PLAYLIST_MAX_SIZE; i++) {
            // The comma separator is left off for the last element written: the last index of
            // contentItems, or the last one allowed by PLAYLIST_MAX_SIZE.
            if (i == contentItems.size() - 1 || i == PLAYLIST_MAX_SIZE - 1) {
                jsonContentBlock.append("{\"url\":\"" + contentItems.get(i).getmContentURL()
                        + "\",\"content_category\":\"" + contentItems.get(i).getmContentCategory()
                        + "\",\"mime_type\":\"" + contentItems.get(i).getMimeType()
                        + "\",\"protocol_info\":\"" + contentItems.get(i).getProtocolInfo()
                        + "\",\"title\":\"" + contentItems.get(i).getmTitle()
                        + "\",\"album\":\"" + StringUtils.escapeParameterForJSONInclusionNoRegEx(contentItems.get(i).getAlbum())
                        + "\",\"artist\":\"" + contentItems.get(i).getArtist()
                        + "\",\"content_position\":\"" + contentItems.get(i).getmPosition()
                        + "\",\"thumbnail_url\":\"" + contentItems.get(i).getmThumbnailURL() + "\"}");
            } else {
                jsonContentBlock.append("{\"url\":\"" + contentItems.get(i).getmContentURL()
                        + "\",\"content_category\":\"" + contentItems.get(i).getmContentCategory()
                        + "\",\"mime_type\":\"" + contentItems.get(i).getMimeType()
                        + "\",\"protocol_info\":\"" + contentItems.get(i).getProtocolInfo()
                        + "\",\"title\":\"" + contentItems.get(i).getmTitle()
                        + "\",\"album\":\"" + StringUtils.escapeParameterForJSONInclusionNoRegEx(contentItems.get(i).getAlbum())
                        + "\",\"artist\":\"" + contentItems.get(i).getArtist()
                        + "\",\"content_position\":\"" + contentItems.get(i).getmPosition()
                        + "\",\"thumbnail_url\":\"" + contentItems.get(i).getmThumbnailURL() + "\"},");
            }
        }
        jsonContentBlock.append("]");
        // play_next is sent as the string True, not as a JSON boolean.
        jsonBody.append(", \"play_next\":\"True\" ,\"content_info\":" + jsonContentBlock.toString());
        jsonBody.append("}}");
        return jsonBody.toString();
    }

    /**
     * Like generateJSONServiceBody, but it can send a window of a long playlist and tells the
     * device which entry to start at through the index field.
     */
    public static String generateJSONServiceBodyWithIndex(String serviceID, List<ContentHolder> contentItems, String positionRaw, int position) {

        int contentItemBufferStart = 0;
        int contentItemBufferEnd = contentItems.size();
        int newItemPosition = position;

        // Lists shorter than PLAYLIST_MAX_SIZE go out whole, and index is the caller's position
        // unchanged. A list of exactly PLAYLIST_MAX_SIZE entries or more takes the else branch.
        // There the window starts one before position, so position must be at least 1 or get(-1)
        // throws, and index becomes 0 so the device starts at the window's first entry.
        if (PLAYLIST_MAX_SIZE > contentItemBufferEnd) {
            contentItemBufferStart = 0;
        } else {
            contentItemBufferStart = position - 1;
            contentItemBufferEnd = position + PLAYLIST_MAX_SIZE;

            // Worked examples with size 250: position 10 gives start 9 and end 110, so 101 items
            // are copied and the writing loop below keeps the first 100 (indices 9 to 108). With
            // size 150 and position 120, end 220 exceeds the size and is set to 149, so indices
            // 119 to 148 are copied.
            if (contentItemBufferEnd > contentItems.size()) {
                contentItemBufferEnd = contentItems.size() - 1;
            }

            newItemPosition = 0;
        }

        // The window is copied into its own list so the loop below can index it from zero.
        List<ContentHolder> contentItembuffer = new ArrayList<ContentHolder>();
        for (int i = contentItemBufferStart; i < contentItemBufferEnd; i++) {
            contentItembuffer.add(contentItems.get(i));
        }

        StringBuffer jsonBody = new StringBuffer();
        jsonBody.append("{\"service\":{\"id\":" + serviceID);
        StringBuffer jsonContentBlock = new StringBuffer();

        jsonContentBlock.append("[");

        // Same entry format and comma rule as generateJSONServiceBody; the PLAYLIST_MAX_SIZE test
        // here trims a 101-entry window to 100.
        for (int i = 0; i < contentItembuffer.size() && i < PLAYLIST_MAX_SIZE; i++) {
            if (i == contentItembuffer.size() - 1 || i == PLAYLIST_MAX_SIZE - 1) {
                jsonContentBlock.append("{\"url\":\"" + contentItembuffer.get(i).getmContentURL()
                        + "\",\"content_category\":\"" + contentItembuffer.get(i).getmContentCategory()
                        + "\",\"mime_type\":\"" + contentItembuffer.get(i).getMimeType()
                        + "\",\"protocol_info\":\"" + contentItembuffer.get(i).getProtocolInfo()
                        + "\",\"title\":\"" + contentItembuffer.get(i).getmTitle()
                        + "\",\"album\":\"" + StringUtils.escapeParameterForJSONInclusionNoRegEx(contentItembuffer.get(i).getAlbum())
                        + "\",\"artist\":\"" + contentItembuffer.get(i).getArtist()
                        + "\",\"content_position\":\"" + contentItembuffer.get(i).getmPosition()
                        + "\",\"thumbnail_url\":\"" + contentItembuffer.get(i).getmThumbnailURL() + "\"}");
            } else {
                jsonContentBlock.append("{\"url\":\"" + contentItembuffer.get(i).getmContentURL()
                        + "\",\"content_category\":\"" + contentItembuffer.get(i).getmContentCategory()
                        + "\",\"mime_type\":\"" + contentItembuffer.get(i).getMimeType()
                        + "\",\"protocol_info\":\"" + contentItembuffer.get(i).getProtocolInfo()
                        + "\",\"title\":\"" + contentItembuffer.get(i).getmTitle()
                        + "\",\"album\":\"" + StringUtils.escapeParameterForJSONInclusionNoRegEx(contentItembuffer.get(i).getAlbum())
                        + "\",\"artist\":\"" + contentItembuffer.get(i).getArtist()
                        + "\",\"content_position\":\"" + contentItembuffer.get(i).getmPosition()
                        + "\",\"thumbnail_url\":\"" + contentItembuffer.get(i).getmThumbnailURL() + "\"},");
            }
        }
        jsonContentBlock.append("]");
        jsonBody.append(",\"content_info\":" + jsonContentBlock.toString());
        // Unlike the plain builder, index is written as a bare number and play_next follows it.
        jsonBody.append(", \"index\":" + newItemPosition + ", \"play_next\":\"True\" }}");
        return jsonBody.toString();
    }

    /**
     * Turns a file name into search-style words: it lowercases, removes the extension at the last
     * dot, and replaces every character other than ASCII letters and digits with a space. Length
     * is kept because each replacement is one-for-one. For example "The.Matrix-1999.MKV" becomes
     * "the matrix 1999". A name such as ".hidden" becomes empty because the dot sits at index 0,
     * and null input throws NullPointerException.
     */
    public static String parseFileName(String fileName) {

        String fileNameLower = fileName.toLowerCase();

        StringBuffer pFileName = new StringBuffer();

        int suffixLocation = fileNameLower.lastIndexOf(".");

        int ascii;
        boolean isASCII;

        int i = 0;
        if (suffixLocation > -1) {
            pFileName.append(fileNameLower.substring(0, suffixLocation));
        } else {
            pFileName.append(fileNameLower);
        }

        // findCharOutsideOfRange returns true for characters to keep, so the replacement runs when
        // it returns false; uppercase ASCII cannot occur here because of the earlier toLowerCase.
        while (i < pFileName.length()) {
            ascii = (int) pFileName.charAt(i);
            isASCII = StringUtils.findCharOutsideOfRange(ascii);
            if (!isASCII) {
                pFileName.replace(i, i + 1, " ");
            }
            i++;
        }
        return pFileName.toString();
    }

    /**
     * Returns true only for the ASCII codes of 0-9, A-Z and a-z, and false for every other code,
     * including whitespace, punctuation and non-ASCII characters. The three ranges are disjoint,
     * so at most one test sets the flag.
     */
    public static boolean findCharOutsideOfRange(int ascii) {
        boolean isReplacement = false;

        // 0 - 9
        if ((ascii >= 48) && (ascii <= 57)) {
            isReplacement = true;
        }

        // A-Z
        if ((ascii >= 65) && (ascii <= 90)) {
            isReplacement = true;
        }

        // a-z
        if ((ascii >= 97) && (ascii <= 122)) {
            isReplacement = true;
        }

        return isReplacement;
    }

    /**
     * Returns the growing word prefixes of a space-separated name, shortest first: "star wars
     * episode" gives "star", "star wars", "star wars episode". Runs of spaces count as one
     * separator because StringTokenizer skips empty tokens, and a name with no words gives an
     * empty array.
     */
    public static String[] findAllSubPhrases(String nameString) {
        StringBuffer subPhrase = new StringBuffer();
        ArrayList<String> phrases = new ArrayList<String>();
        StringTokenizer strTokenizer = new StringTokenizer(nameString, " ");
        while (strTokenizer.hasMoreTokens()) {
            // Each token is appended after a space and the trim removes the leading one, so stored
            // phrases never start with a space.
            subPhrase.append(" " + strTokenizer.nextToken());
            phrases.add(subPhrase.toString().trim());
        }
        return phrases.toArray(new String[0]);
    }

    /**
     * Returns the prefixes longest first, each URL-encoded as UTF-8, dropping one trailing word
     * per step: "star wars episode" gives "star+wars+episode", "star+wars", "star". The full name
     * is always the first entry, even without spaces. Unlike findAllSubPhrases the split is on
     * single spaces, so "a  b" gives "a++b", "a+" and "a".
     */
    public static String[] findAllSubPhrasesReverse(String nameString) throws UnsupportedEncodingException {
        ArrayList<String> phrases = new ArrayList<String>();
        String currentString = nameString;
        String temp = URLEncoder.encode(currentString, "utf-8");
        phrases.add(temp);
        int lastOccurrence = -1;
        while ((lastOccurrence = currentString.lastIndexOf(' ')) > -1) {
            currentString = currentString.substring(0, lastOccurrence);
            temp = URLEncoder.encode(currentString, "utf-8");
            phrases.add(temp);
        }
        return phrases.toArray(new String[0]);
    }

    /**
     * Reads images.base_url into the configuration. On a parse failure or missing key the error is
     * logged and the object is returned with the URL never set, so callers receive a non-null
     * object either way.
     */
    public static MovieDBConfiguration getMovieDBConfiguration(String json) {
        MovieDBConfiguration config = new MovieDBConfiguration();

        JSONObject jsonConfig;

        try {
            jsonConfig = new JSONObject(json);

            jsonConfig = jsonConfig.getJSONObject("images");
            config.setmImageURL(jsonConfig.getString("base_url"));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return config;
    }

    /**
     * Returns the duration field only when success is 1. Otherwise, and on any parse error, it
     * returns 0, so a zero result cannot be told apart from a failed lookup.
     */
    public static int getFileDuration(String json) {
        int duration = 0;
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(json);
            if (jsonData.getInt("success") == 1) {
                duration = jsonData.getInt("duration");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return duration;
    }

    /**
     * Fills one result from a movie detail object. The string fields are read in order with
     * getString, which throws on a missing key, so the first absent field ends parsing and the
     * object is returned with only the earlier fields set. Production companies and genres are set
     * only when their arrays are non-empty; otherwise they keep the model's default.
     */
    public static MovieDBSearchData getMovieDBMetaData(String json) {
        MovieDBSearchData data = new MovieDBSearchData();
        JSONObject movieData;
        JSONArray requestData;
        String temp;
        try {
            movieData = new JSONObject(json);

            data.setmOverview(movieData.getString("overview"));
            data.setmPosterPath(movieData.getString("poster_path"));
            data.setmBackdropPath(movieData.getString("backdrop_path"));
            data.setmImdbid(movieData.getString("imdb_id"));

            // runtime is read as text so that a JSON null, which org.json's getString returns as
            // the word null, can be mapped to 0 by isNull before getInt parses it. A value of 120
            // becomes 120, and a non-integer text throws and ends parsing.
            temp = movieData.getString("runtime");
            data.setmMovieLength(isNull(temp) ? 0 : getInt(temp));
            data.setmOriginalTitle(movieData.getString("original_title"));

            data.setmTitle(movieData.getString("title"));

            requestData = movieData.getJSONArray("production_companies");
            if (requestData != null && requestData.length() > 0) {
                String[] prodCompNames = new String[requestData.length()];
                for (int j = 0; j < requestData.length(); j++) {
                    prodCompNames[j] = requestData.getJSONObject(j).getString("name");
                }
                data.setmProductionCompanies(prodCompNames);
            }

            requestData = movieData.getJSONArray("genres");
            if (requestData != null && requestData.length() > 0) {
                String[] genreNames = new String[requestData.length()];
                for (int j = 0; j < requestData.length(); j++) {
                    genreNames[j] = requestData.getJSONObject(j).getString("name");
                }
                data.setmGenres(genreNames);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return data;

    }

    /**
     * Returns up to 20 cast entries from the cast array, in array order. Each entry needs
     * character and name; a failure on one entry ends the loop, and the entries built before it
     * are still returned. profile_path is optional: a missing key or a JSON null gives an empty
     * image path.
     */
    public static MovieDBCastData[] getMovieDBCastData(String json) {
        ArrayList<MovieDBCastData> castList = new ArrayList<MovieDBCastData>();
        try {
            JSONObject jsonconfig = new JSONObject(json);

            JSONArray castArray = jsonconfig.getJSONArray("cast");

            int length = castArray.length();
            JSONObject object;
            for (int i = 0; i < length && i < 20; i++) {
                MovieDBCastData cast = new MovieDBCastData();
                object = castArray.getJSONObject(i);
                cast.setmCharacter(object.getString("character"));
                cast.setmName(object.getString("name"));
                cast.setmType("cast");
                // This inner catch isolates the optional field, so an entry without profile_path
                // is still added instead of aborting the whole list.
                try {
                    cast.setmImagePath(StringUtils.returnEmptyIfNull(object.getString("profile_path")));
                } catch (Exception ex) {
                    cast.setmImagePath("");
                }
                castList.add(cast);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return castList.toArray(new MovieDBCastData[0]);

    }

    /**
     * Maps each element of the countries array to a certification with its country code, rating
     * and release date. The first entry missing any of the three keys ends the loop, and earlier
     * entries are kept; invalid JSON gives an empty array.
     */
    public static MovieDBCertification[] getMovieDBCertifications(String json) {
        ArrayList<MovieDBCertification> certList = new ArrayList<MovieDBCertification>();
        try {
            JSONObject jsonconfig = new JSONObject(json);

            JSONArray countryArray = jsonconfig.getJSONArray("countries");

            int length = countryArray.length();
            JSONObject object;

            for (int i = 0; i < length; i++) {
                MovieDBCertification cert = new MovieDBCertification();
                object = countryArray.getJSONObject(i);

                cert.setmCertification(object.getString("certification"));
                cert.setmCountry(object.getString("iso_3166_1"));
                cert.setmReleaseDate(object.getString("release_date"));

                certList.add(cert);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return certList.toArray(new MovieDBCertification[0]);
    }

    /**
     * Converts the results array into a search list. All seven keys are required per result, and
     * the first result missing one ends the loop with earlier results kept. vote_average goes
     * through getString, so a numeric rating such as 7.5 arrives as the text "7.5".
     */
    public static MovieDBSearchDataList getMovieDBSearchData(String json) {
        MovieDBSearchDataList searchDataList = new MovieDBSearchDataList();
        try {
            JSONArray resultArray;
            JSONObject jsonData = new JSONObject(json);

            resultArray = jsonData.getJSONArray("results");
            int length = resultArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject object = resultArray.getJSONObject(i);
                if (object != null) {
                    MovieDBSearchData searchData = new MovieDBSearchData();
                    searchData.setmBackdropPath(object.getString("backdrop_path"));
                    searchData.setmPosterPath(object.getString("poster_path"));
                    searchData.setmMovieID(object.getInt("id"));
                    searchData.setmOriginalTitle(object.getString("original_title"));
                    searchData.setmReleaseDate(object.getString("release_date"));
                    searchData.setmTitle(object.getString("title"));
                    searchData.setmVoteAverage(object.getString("vote_average"));

                    searchDataList.addData(searchData);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return searchDataList;
    }

    /**
     * Returns at most five backdrops, each tagged with the top-level id of the response rather
     * than an id of its own. The id is read before the array, so a response without it yields an
     * empty list.
     */
    public static List<MovieDBPosterData> getMovieDBImageData(String json) {
        List<MovieDBPosterData> posterList = new ArrayList<MovieDBPosterData>();
        try {
            JSONObject jsonconfig = new JSONObject(json);
            int id = jsonconfig.getInt("id");

            JSONArray backdropArray = jsonconfig.getJSONArray("backdrops");

            int length = backdropArray.length();

            JSONObject object;

            for (int i = 0; i < length && i < 5; i++) {
                MovieDBPosterData poster = new MovieDBPosterData();
                object = backdropArray.getJSONObject(i);

                poster.setmAspectRatio(object.getDouble("aspect_ratio"));
                poster.setmWidth(object.getInt("width"));
                poster.setmHeight(object.getInt("height"));
                poster.setmId(id);
                poster.setmPosterURL(object.getString("file_path"));
                posterList.add(poster);
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return posterList;
    }

    /**
     * Copies one key from jsonObj into map as text, and logs it, only when the key is present.
     * Absent keys leave the map without that entry, so callers must check containsKey or test get
     * for null. Values of any JSON type are stored in getString's text form.
     */
    private static void putToMap(String callingMethod, Map<Object, String> map, JSONObject jsonObj, String keyIndex)
            throws JSONException {
        if (jsonObj.has(keyIndex)) {
            String xString = jsonObj.getString(keyIndex);
            if (xString != null) {
                map.put(keyIndex, xString);
                Log.d(TAG, String.format("%s: %s = %s", callingMethod, keyIndex, xString));
            }
        }
    }

    /**
     * Same as putToMap, but for maps typed Object to Object. The stored values are still strings,
     * so volume and muted come back as text such as "50" rather than numbers.
     */
    private static void putObectToMap(String callingMethod, Map<Object, Object> map, JSONObject jsonObj, String keyIndex)
            throws JSONException {
        if (jsonObj.has(keyIndex)) {
            String xString = jsonObj.getString(keyIndex);
            if (xString != null) {
                map.put(keyIndex, xString);
                Log.d(TAG, String.format("%s: %s = %s", callingMethod, keyIndex, xString));
            }
        }
    }

    /**
     * Builds a map of version and identity fields keyed by their JSON names, and logs success
     * without storing it. Null input or invalid JSON gives an empty map, and each listed key
     * appears only when the response contains it.
     */
    public static Map<Object, String> getVersionMap(String version) {
        Map<Object, String> map = new HashMap<Object, String>();
        if (version != null) {
            try {
                JSONObject jsonData = new JSONObject(version);
                if (jsonData != null) {
                    String xString = null;
                    String callingMethod = "getVersionMap";
                    if (jsonData.has("success")) {
                        xString = jsonData.getString("success");
                        if (xString != null) {
                            Log.d(TAG, String.format("%s: %s = %s", callingMethod, "success", xString));
                        }
                    }
                    putToMap(callingMethod, map, jsonData, "webremote_version");
                    putToMap(callingMethod, map, jsonData, "firmware_version");
                    putToMap(callingMethod, map, jsonData, "mobile_access_version key");
                    putToMap(callingMethod, map, jsonData, "UDN");
                    putToMap(callingMethod, map, jsonData, "model_name");
                    putToMap(callingMethod, map, jsonData, "serial_number");
                    putToMap(callingMethod, map, jsonData, "device_name");
                    putToMap(callingMethod, map, jsonData, "model_description");
                    putToMap(callingMethod, map, jsonData, "new_firmware_version");
                    putToMap(callingMethod, map, jsonData, "new_firmware_release_notes");
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return map;
    }

    /**
     * Returns one map per element of the services array, holding name, service_id, description and
     * up to two thumbnail URLs. An element that is not a JSON object still adds an empty map, so
     * list indices match the array. A null or invalid response gives an empty list, and a
     * JSONException partway through keeps the maps added before it.
     */
    public static List<Map<Object, String>> getServiceList(String service, LocalDevice currentDevice) {

        List<Map<Object, String>> list = new ArrayList<Map<Object, String>>();
        if (service != null) {
            try {
                JSONObject jsonData = new JSONObject(service);
                if (jsonData != null) {
                    String xString = null;
                    String callingMethod = "getServiceList";
                    if (jsonData.has("success")) {
                        xString = jsonData.getString("success");
                        if (xString != null) {
                            Log.d(TAG, callingMethod + ": " + "success" + " = " + xString);
                        }
                    }
                    if (jsonData.has("services")) {
                        JSONArray jsonArray = jsonData.getJSONArray("services");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<Object, String> map = new HashMap<Object, String>();
                                JSONObject jsonOBjTmp = jsonArray.optJSONObject(i);

                                if (jsonOBjTmp != null) {
                                    putToMap(callingMethod, map, jsonOBjTmp, "name");
                                    putToMap(callingMethod, map, jsonOBjTmp, "service_id");
                                    putToMap(callingMethod, map, jsonOBjTmp, "description");

                                    if (jsonOBjTmp.has("image_url")) {
                                        JSONObject jsonImage_Url = jsonOBjTmp.getJSONObject("image_url");
                                        if (jsonImage_Url != null) {
                                            if (jsonImage_Url.has("tn109x109s1")) {
                                                xString = jsonImage_Url.getString("tn109x109s1");
                                                // A thumbnail counts as relative when its text
                                                // contains no "http" anywhere. The device host is
                                                // then prepended with no separator, so the path must
                                                // start with '/': host H and "/img/a.png" give
                                                // "H/img/a.png". currentDevice must be non-null
                                                // whenever a relative URL arrives.
                                                if (xString.indexOf("http") < 0) {
                                                    xString = currentDevice.getHost() + xString;
                                                }
                                                if (xString != null) {
                                                    map.put("tn109x109s1", xString);
                                                    Log.d(TAG, callingMethod + ": " + "tn109x109s1" + " = " + xString);
                                                }
                                            }
                                            if (jsonImage_Url.has("tn253x151s1")) {
                                                xString = jsonImage_Url.getString("tn253x151s1");
                                                // For this size the host and path are joined with an
                                                // added '/', so a relative "img/b.png" gives
                                                // "H/img/b.png". A path that already begins with '/'
                                                // ends up with two slashes.
                                                if (xString.indexOf("http") < 0) {
                                                    xString = currentDevice.getHost() + "/" + xString;
                                                }

                                                if (xString != null) {
                                                    map.put("tn253x151s1", xString);
                                                    Log.d(TAG, callingMethod + ": " + "tn253x151s1" + " = " + xString);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (map != null)
                                    list.add(map);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return list;

    }

    /**
     * Returns success, volume and muted as strings keyed by their JSON names; unlike
     * getVersionMap, success is stored. Absent keys are missing from the map, and null or invalid
     * input yields an empty map.
     */
    public static Map<Object, Object> getVolumeMap(String volume) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        if (volume != null) {
            try {
                JSONObject jsonData = new JSONObject(volume);
                if (jsonData != null) {
                    String xString = null;
                    String callingMethod = "getVolumeMap";
                    if (jsonData.has("success")) {
                        xString = jsonData.getString("success");
                        if (xString != null) {
                            map.put("success", xString);
                            Log.d(TAG, String.format("%s: %s = %s", callingMethod, "success", xString));
                        }
                    }
                    putObectToMap(callingMethod, map, jsonData, "volume");
                    putObectToMap(callingMethod, map, jsonData, "muted");
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return map;
    }

    /**
     * Returns up to four keyboard fields as strings: success, keyboard_type, string and
     * cursor_position, each only when present. Null or invalid input gives an empty map, and a
     * JSONException keeps the entries stored before it.
     */
    public static Map<Object, Object> getKeyboardMap(String keyboard) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        if (keyboard != null) {
            try {
                JSONObject jsonData = new JSONObject(keyboard);
                if (jsonData != null) {
                    String xString = null;

                    if (jsonData.has("success")) {
                        xString = jsonData.getString("success");
                        if (xString != null) {
                            map.put("success", xString);
                            Log.d(TAG, "success" + " = " + xString);
                        }
                    }
                    if (jsonData.has("keyboard_type")) {
                        xString = jsonData.getString("keyboard_type");
                        if (xString != null) {
                            map.put("keyboard_type", xString);
                            Log.d(TAG, "keyboard_type" + " = " + xString);
                        }
                    }
                    if (jsonData != null) {
                        if (jsonData.has("string")) {
                            xString = jsonData.getString("string");
                            if (xString != null) {
                                map.put("string", xString);
                                Log.d(TAG, "string" + " = " + xString);
                            }
                        }
                        if (jsonData.has("cursor_position")) {
                            xString = jsonData.getString("cursor_position");
                            if (xString != null) {
                                map.put("cursor_position", xString);
                                Log.d(TAG, "cursor_position" + " = " + xString);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return map;
    }

    public static String getDeviceHost(String locationString) {
        String host = null;
        try {
            if (StringUtils.isEmpty(locationString)) {
                locationString = "";
            } else {
                int interFaceIndexOf = locationString.indexOf("//");

                int colonindexOf = locationString.indexOf(":", interFaceIndexOf);

                if (colonindexOf >= 0) {
                    host = locationString.substring(0, colonindexOf);

                    locationString = host;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            if (locationString == null || locationString.length() <= 0) {
                locationString = "";
            }
        }
        return locationString;
    }

    /**
     * Drops the first five characters, so "uuid:1234" gives "1234". Inputs shorter than five
     * characters throw StringIndexOutOfBoundsException, and null throws NullPointerException.
     */
    public static String getDeviceUuid(String string) {
        return string.substring(5);
    }

    /**
     * Null-tolerant equality: true when both are null or boot equals old, false when exactly one
     * is null. For example (null, null) is true and (null, "1") is false.
     */
    public static boolean isEquals(String boot, String old) {
        boolean isUpgrade = false;
        if (boot != null) {
            isUpgrade = boot.equals(old);
        } else if (old == null) {
            isUpgrade = true;
        }

        return isUpgrade;
    }

    /**
     * Parses the text form of any object as a decimal int, with null mapped to 0. Going through
     * String.valueOf lets it accept Integer, Long or String values alike. Text that is not an int,
     * such as "12.5", "" or a value beyond the int range, throws NumberFormatException to the
     * caller.
     */
    public static Integer getInt(Object object) {

        int ret = 0;
        if (object == null) {
            ret = 0;
        } else {
            ret = Integer.valueOf(String.valueOf(object));
        }
        return Integer.valueOf(ret);
    }

    /**
     * Parses a number string to long, returning 0 when it can't be parsed.
     */
    public static long parseLong(String size) {
        long ret = 0;
        try {
            // Null, blank and out-of-range text all throw inside parseLong and fall back to 0, so
            // 0 also signals failure.
            ret = Long.parseLong(size);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Determines if a string is empty,null or "null".
     *
     * @param text
     *            the string to check.
     * @return true if the string is null or empty, false otherwise.
     */
    public static boolean isNull(String text) {
        // Only the exact lowercase text null matches, because the comparison is on the untrimmed
        // text: " null " and "NULL" both give false.
        return (text == null || TextUtils.isEmpty(text.trim()) || "null".equals(text) ? true : false);
    }

    public static boolean isEmpty(String text) {
        // Blank strings count as empty because of the trim, but the text null does not; use isNull
        // for that case.
        return (text == null || TextUtils.isEmpty(text.trim()) ? true : false);
    }

    /**
     * return empty if string is empty,null or"null".
     *
     * @param text
     *            the string to check.
     * @return the string itself, or empty.
     */
    public static String returnEmptyIfNull(String text) {
        // There is no trimming here, so "  " is returned as is, whereas isNull treats it as null.
        return (text == null || TextUtils.isEmpty(text) || text.equals("null") ? "" : text);
    }

    /**
     * Inflates the compressed stream and returns its content as a String.
     */
    public static String dcompressData(InputStream compressedDataStr) throws IOException {
        // Expects zlib-format data, which the default Inflater requires. Reading stops at end of
        // stream, and an EOFException from a truncated stream also ends reading, so partial output
        // is returned instead of an error. Closing the inflater stream also closes
        // compressedDataStr.
        InflaterInputStream inflInstream = new InflaterInputStream(compressedDataStr, new Inflater());

        ByteArrayOutputStream outstream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        while (true) {
            try {
                if (!((len = inflInstream.read(buffer, 0, 1024)) != -1)) {
                    break;
                }
                outstream.write(buffer, 0, len);
            } catch (EOFException e) {
                break;

            }

        }

        if (inflInstream != null)
            inflInstream.close();
        if (outstream != null)
            outstream.close();

        // toString decodes the bytes with the platform default charset. Closing a
        // ByteArrayOutputStream does not discard its contents, so reading after close still works.
        return outstream.toString();
    }

    public static String getDataString(String value) {
        // Maps null to an empty string and leaves every other value unchanged, including the text
        // null.
        return (value == null ? "" : value);
    }

    /**
     * Returns a key's value as text, or an empty string when the key is absent. If getString
     * fails, the int form is tried, and if that also fails the result is empty, so the result is
     * never null.
     */
    public static String getValueFromJSON(JSONObject jsonUri, String key) {
        String value;
        if (!jsonUri.has(key)) {
            value = new String();
        } else {
            try {
                value = jsonUri.getString(key);
            } catch (Exception e) {
                try {
                    value = Integer.toString(jsonUri.getInt(key));
                } catch (Exception e1) {
                    value = "";
                }
            }
        }
        return value;
    }

    /**
     * Builds a Status from a status response. Each section (services, firmware, keyboard, media
     * database) is parsed in its own try block, so a missing or malformed section only leaves that
     * part unset and is logged at debug level. Null or empty input returns null, while text that
     * is not a JSON object returns an empty Status, so callers must check for null first.
     */
    public static Status getStatus(String responseRaw) {
        JSONObject jsonUri;
        Status status = new Status();

        Log.d(TAG, "getStatus, WDTV Status: " + responseRaw);

        try {
            if (responseRaw != null && responseRaw.length() > 0) {
                jsonUri = new JSONObject(responseRaw);

                List<Service> serviceList;
                JSONArray serviceStatus;

                // Get services
                serviceList = new ArrayList<Service>();
                try {
                    if (jsonUri.has("service")) {
                        serviceStatus = jsonUri.getJSONArray("service");
                        for (int i = 0; i < serviceStatus.length(); i++) {
                            JSONObject jsonServiceStatus = serviceStatus.getJSONObject(i);

                            if (jsonServiceStatus != null) {

                                Service s = new Service();
                                s.setmServiceId(getValueFromJSON(jsonServiceStatus, "service_id"));
                                s.setmProcessType(getValueFromJSON(jsonServiceStatus, "process_type"));
                                s.setmContentCategory(getValueFromJSON(jsonServiceStatus, "content_category"));
                                s.setmThumbnailURL(getValueFromJSON(jsonServiceStatus, "thumbnail_url"));
                                s.setmContentURL(getValueFromJSON(jsonServiceStatus, "content_url"));
                                s.setmContentPosition(getValueFromJSON(jsonServiceStatus, "content_position"));
                                s.setmTitle(getValueFromJSON(jsonServiceStatus, "title"));
                                s.setmContentLength(getValueFromJSON(jsonServiceStatus, "content_length"));
                                s.setmOperation(getValueFromJSON(jsonServiceStatus, "operation"));
                                s.setArtist(getValueFromJSON(jsonServiceStatus, "artist"));
                                s.setAlbum(getValueFromJSON(jsonServiceStatus, "album"));
                                s.setmMimeType(getValueFromJSON(jsonServiceStatus, "mime_type"));
                                s.setmProtocolInfo(getValueFromJSON(jsonServiceStatus, "protocol_info"));
                                serviceList.add(s);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getStatus, no services status available");
                }
                // The list is attached even when parsing stops partway, so it holds the services
                // read before the failure, or is empty when there is no service key.
                status.setServiceList(serviceList);

                // Get firmware Status
                try {
                    // getJSONObject throws when firmware_status is absent; that is how a missing
                    // section reaches the debug log and leaves firmware unset. The keyboard and
                    // status sections below work the same way.
                    JSONObject jsonFirmware = jsonUri.getJSONObject("firmware_status");
                    if (jsonFirmware != null) {
                        Firmware fw = new Firmware();
                        fw.setmPercentComplete(getValueFromJSON(jsonFirmware, "percent_complete"));
                        status.setFirmware(fw);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getStatus, no firmware status available");
                }

                // Get keyboard status
                try {
                    JSONObject jsonKeyboard = jsonUri.getJSONObject("keyboard");
                    if (jsonKeyboard != null) {
                        Keyboard kbd = new Keyboard();
                        kbd.setmKeyboardType(getValueFromJSON(jsonKeyboard, "keyboard_type"));
                        kbd.setmString(getValueFromJSON(jsonKeyboard, "string"));
                        kbd.setmCursorPosition(getValueFromJSON(jsonKeyboard, "cursor_position"));
                        status.setKeyboard(kbd);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getStatus, no keyboard status available");
                }

                // Get Media_DB_Status
                try {
                    JSONObject jsonMediaDB = jsonUri.getJSONObject("status");
                    if (jsonMediaDB != null) {
                        MediaDB mdb = new MediaDB();
                        mdb.setmMediaStatusDesc(getValueFromJSON(jsonMediaDB, "description"));
                        mdb.setmMediaStatusId(getValueFromJSON(jsonMediaDB, "status_id"));
                        mdb.setmMediaStatusGetContentInfo(getValueFromJSON(jsonMediaDB, "getContentInfo"));
                        status.setStatus(mdb);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getStatus, no media db status available");
                }
            } else {
                // Null or empty input is the only case that returns null; every other path returns
                // a Status object.
                status = null;
            }
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }
        return status;
    }

    /**
     * Converts H:MM:SS to seconds, so "1:02:03" gives 3600 + 120 + 3 = 3723. Fewer than three
     * parts, non-numeric parts or null all give 0 through the catch. Parts after the third are
     * ignored, and negative numbers are accepted as written.
     */
    public static int getSecondsFromTimeString(String timeStr) {
        int duration = 0;
        try {
            StringTokenizer st = new StringTokenizer(timeStr, ":");
            duration += Integer.parseInt((String) st.nextElement()) * 3600;
            duration += Integer.parseInt((String) st.nextElement()) * 60;
            duration += Integer.parseInt((String) st.nextElement());
        } catch (Exception e) {
            duration = 0;
        }
        return duration;
    }

    /**
     * Formats seconds as H:MM:SS after dropping any fraction, so 3723.9 gives "1:02:03" and 59
     * gives "0:00:59". Hours have no upper limit and no padding beyond one digit. NumberFormat
     * follows the default locale, so digits and any grouping separators in large hour counts
     * follow that locale.
     */
    public static String getTimeStringFromSeconds(float finalDuration) {
        int duration = (int) finalDuration;
        StringBuilder sb = new StringBuilder();
        int hours = duration / 3600;
        duration = duration - hours * 3600;

        int minutes = duration / 60;
        duration = duration - minutes * 60;

        int seconds = duration;

        NumberFormat nfMinSec = NumberFormat.getInstance();
        nfMinSec.setMinimumIntegerDigits(2);

        NumberFormat nfHour = NumberFormat.getInstance();
        nfHour.setMinimumIntegerDigits(1);

        sb.append(nfHour.format(hours));
        sb.append(":");
        sb.append(nfMinSec.format(minutes));
        sb.append(":");
        sb.append(nfMinSec.format(seconds));

        return sb.toString();
    }

    /**
     * check if response from wdtv is successful by looking for &quot;success&quot; element
     *
     * @param responseRaw
     *            string from wdtv
     * @return true if &quot;success&quot; element is set to 1, false otherwise.
     */
    public static boolean isRequestSuccessful(String responseRaw) {

        JSONObject jsonUri;
        // Any exception, including invalid JSON, null input or a missing success key, results in
        // false; a success value other than 1 also gives false.
        boolean successful = true;

        try {
            jsonUri = new JSONObject(responseRaw);

            if (jsonUri != null) {
                // Check if the command was successful or not
                int success = jsonUri.getInt("success");
                if (success != 1) {
                    successful = false;
                }
            } else {
                successful = false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "isRequestSuccessful Exception: " + ex.getMessage());
            successful = false;
        }

        return successful;
    }

    /**
     * Maps each library entry's normalized mount point to a drive. It returns null, not an empty
     * map, when the input is null, blank or the text null, when success is not 1, or when parsing
     * fails before the map is created. A failure inside the array returns the drives added before
     * it. Entries with the same mount point overwrite earlier ones.
     */
    public static HashMap<String, USBWDDrive> getUSBDrives(String jsonUSBDeviceList) throws Exception {

        HashMap<String, USBWDDrive> libList = null;
        if (!isNull(jsonUSBDeviceList)) {
            try {
                JSONObject deviceListStuff = new JSONObject(jsonUSBDeviceList);
                int success = deviceListStuff.getInt("success");
                if (success == 1) {
                    // Build drive list
                    libList = new HashMap<String, USBWDDrive>();

                    JSONArray libItems = deviceListStuff.getJSONArray("library");
                    for (int i = 0; i < libItems.length(); i++) {
                        JSONObject path = (JSONObject) libItems.get(i);
                        String mountPoint = path.getString("mount_point").replaceAll("\\/", "/");
                        // replaceLast changes only the last "//", and only when the text holds it
                        // more than once, so "a//b//c" becomes "a//b/c" while "a//b" stays
                        // unchanged.
                        mountPoint = StringUtils.replaceLast(mountPoint, "//", "/");

                        String libraryName = path.getString("library_name");
                        // The type is 10 when library_name contains "usb:", otherwise 11.
                        int libraryType = (libraryName.contains("usb:")) ? 10 : 11;

                        USBWDDrive drive = new USBWDDrive(mountPoint, libraryName, libraryType);

                        libList.put(mountPoint, drive);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        return libList;
    }

    /**
     * Replaces the last occurrence of find, but only when find occurs at least twice; with zero or
     * one occurrence src comes back unchanged. Overlapping matches count: in "a///b" the first
     * "//" is at 1 and the last at 2, so the result is "a//b".
     */
    public static String replaceLast(String src, String find, String replace) {
        String temp;
        int firstIndex = src.indexOf(find);
        int findIndex = src.lastIndexOf(find);
        if ((findIndex != firstIndex) && (findIndex > -1)) {
            temp = src.substring(0, findIndex);
            temp += replace;
            temp += src.substring((findIndex + find.length()), src.length());
            src = temp;
        }
        return src;
    }

    /**
     * Converts a folder listing into media items in response order. It stores item_count (0 when
     * absent) on incomingItem before the success check, so the count is set even for a failed
     * listing. Each entry needs path and type; the first entry missing either ends the loop with
     * earlier items kept. Metadata is optional and read in its own try block, so a bad metadata
     * object leaves the remaining fields at their defaults without dropping the item.
     */
    public static ArrayList<WDMediaItem> getUSBFilesAndFolders(WDMediaItem incomingItem, String jsonFiles, String category) {

        Log.d(TAG, jsonFiles);

        ArrayList<WDMediaItem> fileList = new ArrayList<WDMediaItem>();
        String title = null;
        String type;
        String contentCategory;
        String path;
        String thumbnailPath;
        String duration;

        try {
            JSONObject fileStuff = new JSONObject(jsonFiles);

            int success = fileStuff.getInt("success");

            int itemCount = 0;
            try {
                itemCount = fileStuff.getInt("item_count");
                Log.i(TAG, "itemCount: " + itemCount);
            } catch (Exception ex) {

            }
            incomingItem.setItemCount(itemCount);

            JSONArray libItems;
            if (success == 1) {

                libItems = fileStuff.getJSONArray("content");
                for (int i = 0; i < libItems.length(); i++) {

                    JSONObject item = (JSONObject) libItems.get(i);

                    String realPath = "";
                    if (item.has("real_path")) {
                        realPath = item.getString("real_path");
                    }
                    path = item.getString("path").replaceAll("\\/", "/");
                    contentCategory = new String();
                    if (item.has("content_category")) {
                        contentCategory = item.getString("content_category");
                    }
                    type = item.getString("type");

                    // lastIndexOf plus one is never below 0, so the title is the text after the
                    // last slash, or the whole path when there is none; "/usb/a/b.mp3" gives
                    // "b.mp3". A metadata title replaces it below.
                    int lastSlashIndex = (path.lastIndexOf("/") + 1);

                    title = path;
                    if (lastSlashIndex > -1) {
                        title = path.substring(lastSlashIndex, path.length());
                    }

                    thumbnailPath = "";

                    duration = "";
                    String albumName = "", artistName = "";
                    String genre = "";

                    try {
                        JSONObject metaData = (JSONObject) item.get("metadata");

                        title = metaData.has("title") ? metaData.getString("title") : title;

                        thumbnailPath = metaData.has("thumbnail_path") ? metaData.getString("thumbnail_path") : thumbnailPath;
                        if (thumbnailPath != null && !thumbnailPath.isEmpty())
                            thumbnailPath = thumbnailPath.replaceAll("\\/", "/");

                        // Movie length takes priority, and music length is used only when no movie
                        // length was set. Values are seconds, possibly fractional, shown as
                        // H:MM:SS, so "5400" gives "1:30:00". A non-numeric value throws
                        // NumberFormatException into the catch below, which leaves album, artist
                        // and genre empty.
                        if (metaData.has("length_of_movie")) {
                            float tempDur = Float.valueOf(metaData.getString("length_of_movie"));
                            duration = StringUtils.getTimeStringFromSeconds(tempDur);
                        }
                        if ((duration == null || duration.length() == 0)) {
                            if (metaData.has("length_of_music")) {
                                float tempDur = Float.valueOf(metaData.getString("length_of_music"));
                                duration = StringUtils.getTimeStringFromSeconds(tempDur);
                            }
                        }

                        if (metaData.has("album")) {
                            albumName = metaData.getString("album");
                        }
                        if (metaData.has("artist")) {
                            artistName = metaData.getString("artist");
                        }
                        if (metaData.has("genre")) {
                            genre = metaData.getString("genre");
                        }

                    } catch (Exception ex) {

                    }

                    // The item carries the entry's own content_category from the response, or an
                    // empty string when the entry has none.
                    USBWDMediaItem mediaItem = new USBWDMediaItem(title, path, thumbnailPath, type, contentCategory, 0, 0);
                    mediaItem.setDuration(duration);

                    mediaItem.setmAlbumName(albumName);
                    mediaItem.setmArtistName(artistName);
                    mediaItem.setmGenre(genre);

                    mediaItem.setRealPath(realPath);

                    fileList.add(mediaItem);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return fileList;
    }

    /**
     * Lists the direct children of incomingItem, keeping every folder and only those files whose
     * content_category matches category ignoring case; other types are skipped. Paths are built
     * from the parent's path and item_name rather than read from the response. incomingItem's item
     * count becomes the number kept, and it is set only when success is 1. The first entry missing
     * item_name or type ends the loop with earlier items kept.
     */
    public static ArrayList<WDMediaItem> getUSBFilesAndFoldersOnly(WDMediaItem incomingItem, String jsonFiles, String category) {

        Log.d(TAG, jsonFiles);

        ArrayList<WDMediaItem> fileList = new ArrayList<WDMediaItem>();
        String title = null;
        String path;
        String type;
        String realPath;
        String contentCategory;
        String thumbnailPath;
        try {
            JSONObject fileStuff = new JSONObject(jsonFiles);

            int success = fileStuff.getInt("success");

            JSONArray libItems;
            if (success == 1) {

                libItems = fileStuff.getJSONArray("content");
                for (int i = 0; i < libItems.length(); i++) {

                    JSONObject item = (JSONObject) libItems.get(i);
                    title = item.getString("item_name");
                    // The parent's path is used exactly as stored, so a parent path ending in '/'
                    // produces a doubled slash.
                    path = incomingItem.getPath() + "/" + title;
                    type = item.getString("type");

                    // add extra information
                    realPath = "";
                    if (item.has("real_path")) {
                        realPath = item.getString("real_path");
                    }
                    contentCategory = "";
                    if (item.has("content_category")) {
                        contentCategory = item.getString("content_category");
                    }
                    thumbnailPath = "";
                    if (item.has("thumbnail_path")) {
                        thumbnailPath = item.getString("thumbnail_path");
                    }

                    // Worked cases with category "video": a file with content_category "VIDEO" is
                    // kept, a file with "music" or with no category is skipped, and a folder is
                    // kept whatever its category. Kept items carry the category argument rather
                    // than their own text.
                    if (((contentCategory != null && contentCategory.length() > 0) && contentCategory.equalsIgnoreCase(category) && type.equals("file")) || type.equals("folder")) {
                        USBWDMediaItem mediaItem = new USBWDMediaItem(title, path, thumbnailPath, type, category, 0, 0);

                        mediaItem.setRealPath(realPath);

                        fileList.add(mediaItem);
                    }
                }
                incomingItem.setItemCount(fileList.size());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return fileList;
    }

    /**
     * Returns one group item per element of the group array, with its name and type. Null input,
     * invalid JSON or success other than 1 gives an empty list, and a failing element keeps the
     * items before it.
     */
    public static ArrayList<USBWDGroupItem> getUSBGroupsForCategory(String jsonGroups) {

        ArrayList<USBWDGroupItem> groupList = new ArrayList<USBWDGroupItem>();
        String group;
        String groupType;

        if (jsonGroups != null) {
            try {
                JSONObject groupsStuff = new JSONObject(jsonGroups);

                int success = groupsStuff.getInt("success");

                JSONArray libItems;
                if (success == 1) {

                    libItems = groupsStuff.getJSONArray("group");
                    for (int i = 0; i < libItems.length(); i++) {

                        JSONObject item = (JSONObject) libItems.get(i);
                        group = item.getString("group");
                        groupType = item.getString("group_type");

                        USBWDGroupItem grpItem = new USBWDGroupItem(group, groupType, 0);

                        groupList.add(grpItem);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        return groupList;
    }

    /**
     * Flattens nested groups: each string in a group's group_item array becomes one item carrying
     * that group's group_type. For example, groups of type A (items x, y) and B (item z) give x
     * with A, y with A and z with B, in that order.
     */
    public static ArrayList<USBWDGroupItem> getUSBGroupItemsForGroup(String jsonGroupItems) {
        ArrayList<USBWDGroupItem> groupItemList = new ArrayList<USBWDGroupItem>();
        String groupType;
        String groupName;
        try {
            JSONObject groupsStuff = new JSONObject(jsonGroupItems);
            if (groupsStuff.getInt("success") == 1) {
                JSONArray groups = groupsStuff.getJSONArray("group");
                for (int i = 0; i < groups.length(); i++) {

                    JSONObject group = (JSONObject) groups.get(i);
                    groupType = group.getString("group_type");
                    JSONArray groupItems = group.getJSONArray("group_item");
                    for (int j = 0; j < groupItems.length(); j++) {
                        groupName = groupItems.getString(j);
                        USBWDGroupItem groupItem = new USBWDGroupItem(groupName, groupType, 0);
                        groupItemList.add(groupItem);
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return groupItemList;
    }

    /**
     * Builds search results from every Series record in the XML, with values looked up by element
     * name. A record without a numeric seriesid makes Integer.parseInt throw
     * NumberFormatException, which is not caught here and reaches the caller. Absent text fields
     * become null in the result.
     */
    public static MovieDBSearchDataList getTVDBSearchData(InputStream is) {
        MovieDBSearchDataList searchDataList = new MovieDBSearchDataList();
        ArrayList<HashMap<String, String>> valueList = getDataFromXML(is);
        for (int i = 0; i < valueList.size(); i++) {
            HashMap<String, String> values = valueList.get(i);
            MovieDBSearchData movieDetail = new MovieDBSearchData();
            movieDetail.setmOriginalTitle(values.get("AliasNames"));
            movieDetail.setmTitle(values.get("SeriesName"));
            movieDetail.setmMovieID(Integer.parseInt(values.get("seriesid")));
            movieDetail.setmOverview(values.get("Overview"));
            searchDataList.addData(movieDetail);
        }
        return searchDataList;
    }

    /**
     * Fills detail data only when the XML holds exactly one Series record; zero or several records
     * give an empty object. Genre is a '|'-separated list with empty pieces skipped, so
     * "|Drama|Comedy|" gives Drama and Comedy. Runtime must be an integer when present, or
     * parseInt throws to the caller. A ContentRating produces a single certification with country
     * code "us".
     */
    public static MovieDBSearchData getTVDBDetailData(InputStream is) {
        MovieDBSearchData movieDetail = new MovieDBSearchData();
        ArrayList<HashMap<String, String>> valueList = getDataFromXML(is);
        if (valueList.size() == 1) {
            HashMap<String, String> values = valueList.get(0);

            // extract the genre information
            String genreDataString = values.get("Genre");
            if (genreDataString != null) {
                StringTokenizer stGenre = new StringTokenizer(genreDataString, "|");
                ArrayList<String> genreList = new ArrayList<String>();
                while (stGenre.hasMoreTokens()) {
                    genreList.add(stGenre.nextToken());
                }
                movieDetail.setmGenres(genreList.toArray(new String[0]));
            }

            movieDetail.setmImdbid(values.get("IMDB_ID"));
            movieDetail.setmPosterPath(values.get("poster"));
            movieDetail.setmBackdropPath(values.get("fanart"));

            // Update with runtime
            if (values.containsKey("Runtime")) {
                movieDetail.setmMovieLength(Integer.parseInt(values.get("Runtime")));
            }
            // Update with rating
            if (values.containsKey("Rating")) {
                movieDetail.setmVoteAverage(values.get("Rating"));
            }
            // update cert info
            if (values.containsKey("ContentRating")) {
                String rating = values.get("ContentRating");
                MovieDBCertification cert = new MovieDBCertification();
                cert.setmCertification(rating);
                cert.setmCountry("us");
                ArrayList<MovieDBCertification> certList = new ArrayList<MovieDBCertification>();
                certList.add(cert);
                movieDetail.setmCertList(certList.toArray(new MovieDBCertification[0]));
            }
        }
        return movieDetail;

    }

    /**
     * Returns at most 20 cast members from Actor records, taking Image, Name and Role; missing
     * elements become null fields.
     */
    public static MovieDBCastData[] getTVDBCastData(InputStream is) {
        ArrayList<MovieDBCastData> castList = new ArrayList<MovieDBCastData>();
        ArrayList<HashMap<String, String>> valueList = getCastDataFromXML(is);
        for (int i = 0; i < valueList.size() && i < 20; i++) {
            MovieDBCastData castMember = new MovieDBCastData();
            HashMap<String, String> values = valueList.get(i);
            castMember.setmImagePath(values.get("Image"));
            castMember.setmName(values.get("Name"));
            castMember.setmCharacter(values.get("Role"));
            castMember.setmType("cast");
            castList.add(castMember);
        }
        return castList.toArray(new MovieDBCastData[0]);

    }

    /**
     * Returns at most five banners from Banner records, copying only the id and BannerPath. Each
     * record needs an id element holding an integer, otherwise Integer.valueOf throws
     * NumberFormatException out of this method.
     */
    public static List<MovieDBPosterData> getTVBannerData(InputStream is) {
        ArrayList<MovieDBPosterData> bannerList = new ArrayList<MovieDBPosterData>();
        ArrayList<HashMap<String, String>> valueList = getBannerDataFromXML(is);
        for (int i = 0; i < valueList.size() && i < 5; i++) {
            MovieDBPosterData bannerMember = new MovieDBPosterData();
            HashMap<String, String> values = valueList.get(i);
            bannerMember.setmId(Integer.valueOf(values.get("id")));
            bannerMember.setmPosterURL(values.get("BannerPath"));
            bannerList.add(bannerMember);
        }
        return bannerList;

    }

    /**
     * Reads one record's child elements into a map of element name to text. It starts with the
     * parser on the record's start tag and stops at its end tag. Traced on compact markup such as
     * <Series><id>7</id><Overview/></Series>: next() lands on <id>, the following next() is the
     * text 7, which is stored, and nextTag() moves to </id>. <Overview/> yields no text event and
     * is skipped, and the next next() hits </Series>, ending the loop. A repeated element name
     * replaces the earlier value, and on an error the map read so far is returned.
     */
    private static HashMap<String, String> getDataSeriesFromXML(XmlPullParser parser) {
        HashMap<String, String> seriesMap = new HashMap<String, String>();
        String textResult;
        String tagName;
        try {
            while (parser.next() != XmlPullParser.END_TAG) {
                tagName = parser.getName();
                if (parser.next() == XmlPullParser.TEXT) {
                    textResult = parser.getText();
                    seriesMap.put(tagName, textResult);
                    parser.nextTag();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return seriesMap;
    }

    /**
     * Collects a map for each Series element through getDataSeriesFromXML. nextTag() first moves
     * to the root start tag, whatever its name. The scan then returns early at the closing Data
     * tag, or otherwise at end of document. Passing null as the encoding lets the parser detect it
     * from the stream. Parse errors are logged and the records read so far are returned.
     */
    private static ArrayList<HashMap<String, String>> getDataFromXML(InputStream is) {
        ArrayList<HashMap<String, String>> seriesMaps = new ArrayList<HashMap<String, String>>();

        int eventType;
        String name;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();
                if ("Data".equals(name) && eventType == XmlPullParser.END_TAG) {
                    return seriesMaps;
                }
                if ("Series".equals(name) && eventType == XmlPullParser.START_TAG) {
                    seriesMaps.add(getDataSeriesFromXML(parser));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return seriesMaps;
    }

    /**
     * Same scan as getDataFromXML, collecting Actor records and returning at the closing Actors
     * tag.
     */
    private static ArrayList<HashMap<String, String>> getCastDataFromXML(InputStream is) {
        ArrayList<HashMap<String, String>> castMaps = new ArrayList<HashMap<String, String>>();

        int eventType;
        String name;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();
                if ("Actors".equals(name) && eventType == XmlPullParser.END_TAG) {
                    return castMaps;
                }
                if ("Actor".equals(name) && eventType == XmlPullParser.START_TAG) {
                    castMaps.add(getDataSeriesFromXML(parser));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return castMaps;
    }

    /**
     * Same scan as getDataFromXML, collecting Banner records and returning at the closing Banners
     * tag.
     */
    private static ArrayList<HashMap<String, String>> getBannerDataFromXML(InputStream is) {
        ArrayList<HashMap<String, String>> bannerMaps = new ArrayList<HashMap<String, String>>();
        int eventType;
        String name;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();
                if ("Banners".equals(name) && eventType == XmlPullParser.END_TAG) {
                    return bannerMaps;
                }
                if ("Banner".equals(name) && eventType == XmlPullParser.START_TAG) {
                    bannerMaps.add(getDataSeriesFromXML(parser));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return bannerMaps;
    }

    public static String encodeUrl(String downloadURL) {

        String encodedPathEL = null;
        try {
            StringBuffer bufEncodedPath = new StringBuffer();
            // get the first index of service string

            int interfaceIndex = downloadURL.indexOf("//");
            int lastInterfaceIndex = downloadURL.lastIndexOf("//");

            String path = null;
            if (interfaceIndex == lastInterfaceIndex) {
                // get the start of path excluding the server ip
                int urlStartIndex = downloadURL.indexOf('/', interfaceIndex + 2);

                // append the server string
                bufEncodedPath.append(downloadURL.substring(0, urlStartIndex));

                // get path string excluding server ip
                path = downloadURL.substring(urlStartIndex + 1, downloadURL.length());
            } else {
                // append the server string
                bufEncodedPath.append(downloadURL.substring(0, lastInterfaceIndex));

                // get path string excluding server ip
                path = downloadURL.substring(lastInterfaceIndex + 1, downloadURL.length());

            }

            // The -1 limit keeps empty segments, so a trailing or doubled slash in the path
            // survives: "a/" splits into "a" and "" and is rebuilt as "/a/".
            String[] pathEL = path.split("\\/", -1);
            for (int i = 0; i < pathEL.length; i++) {
                // encode path element
                encodedPathEL = URLEncoder.encode(pathEL[i], "utf-8").replace("+", "%20");
                bufEncodedPath.append("/" + encodedPathEL);
            }

            downloadURL = bufEncodedPath.toString();
        } catch (Exception e) {

        }
        return downloadURL;
    }

    /**
     * Formats a millisecond count as HH:MM:SS with each part at least two digits, so 3723000 gives
     * "01:02:03", and 500 gives "00:00:00" because the division truncates. Hours keep growing past
     * 99 without wrapping. The value is narrowed with intValue first, so counts beyond
     * Integer.MAX_VALUE milliseconds wrap, and null throws NullPointerException.
     */
    public static String formatLongToTimeStr(Long l) {
        int hour = 0;
        int minute = 0;
        int second = l.intValue() / 1000;

        // The two steps cascade: seconds over 59 spill into minutes, then minutes over 59 into
        // hours, so 3723 seconds gives 62 minutes and 3 seconds, then 1 hour and 2 minutes.
        if (second >= 60) {
            minute = second / 60; // get minute
            second = second % 60; // get second
        }
        if (minute >= 60) {
            hour = minute / 60; // get hour
            minute = minute % 60; // get minute
        }

        String strtime = null;
        String secondstr = null;
        String minutestr = null;
        String hourstr = null;
        if (second < 10) {
            secondstr = "0" + second;
        } else {
            secondstr = String.valueOf(second);
        }
        if (minute < 10) {
            minutestr = "0" + minute;
        } else {
            minutestr = String.valueOf(minute);
        }
        if (hour < 10) {
            hourstr = "0" + hour;
        } else {
            hourstr = String.valueOf(hour);
        }
        strtime = hourstr + ":" + minutestr + ":" + secondstr;
        return strtime;
    }
}

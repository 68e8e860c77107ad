/*
 * Converts DLNA browse results (WDMediaItem) into the MediaModel objects used by the local-media
 * screens, and filters folders out of item lists. It also reads the current Wi-Fi SSID and merges
 * movie search results into an existing MediaModel. The converters copy fields one by one and hold
 * no state. The list forms skip directories and return null for a null list. The single-item form
 * formats the duration through StringUtils, while the list forms keep the raw duration string.
 */
package com.selrovik.wdremote.localmedia.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.model.MediaModel;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBSearchData;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Utilities {

	public static MediaModel convertWDMediaItemToMediaModel(WDMediaItem mediaItem, int dlnaType) {
		
		MediaModel model = null;
		
		if (mediaItem == null)
			return null;
		
		// Unlike the list converters, this one copies the file name but not the MIME type, and it
		// does not check isDirectory.
		model = new MediaModel();
		model.setMediaType(dlnaType);
		model.setName(mediaItem.getTitle());
		model.setFileName(mediaItem.getFileName());
		model.setContentURL(mediaItem.getResourceURL());
		model.setThumbURL(mediaItem.getThumbURL());
		model.setServiceId(mediaItem.getPlaybackServiceId());
		
		// A null or non-numeric duration makes Float.valueOf throw, and the empty catch keeps 0f,
		// so a time string is still set; "90" parses to 90.0f.
		float duration = 0f;
		try {
			duration = Float.valueOf(mediaItem.getDuration());
		} catch (Exception e) {
			
		}		
		model.setDuration(StringUtils.getTimeStringFromSeconds(duration));
		model.setProtocolInfo(mediaItem.getProtocolInfo());
		model.setArtist(mediaItem.getArtist());
		model.setAlbum(mediaItem.getAlbum());
        model.setPath(mediaItem.getPath());
        model.setBrowsingLevel(mediaItem.getBrowsingLevel());
        model.setResourceURL(mediaItem.getResourceURL());
		
		return model;
		
	}

	/***
	 * Convert the media which has been scanned to media model file list.
	 * 
	 * @param listItems
	 *            -- scanned media file list.
	 * @return the converted list, or null if listItems is null
	 */
	public static List<MediaModel> convertWDMediaItemToMediaModel(List<WDMediaItem> listItems,
	        int dlnaType) {

		List<MediaModel> newList;

		// A null list gives null rather than an empty list, while a list holding only folders
		// gives an empty list.
		if (listItems == null)
			return null;

		newList = new ArrayList<MediaModel>();

		// Because directories are skipped, positions in the result no longer match positions in
		// listItems.
		for (WDMediaItem wdItem : listItems) {

			// Do not include folders in the file list
			if (wdItem.isDirectory())
				continue;

			MediaModel model = new MediaModel();

			model.setMediaType(dlnaType);	
			model.setName(wdItem.getTitle());
			model.setContentURL(wdItem.getResourceURL());
			
			// Kept as the server's raw string; only null or empty becomes "0", and nothing is
			// parsed here.
			String duration = wdItem.getDuration();
			if (duration == null || duration.length() <= 0)
				duration = "0";
			model.setDuration(duration);

			model.setThumbURL(wdItem.getThumbURL());
			model.setServiceId(wdItem.getPlaybackServiceId());
			model.setMimeType(wdItem.getMimeType());
			model.setProtocolInfo(wdItem.getProtocolInfo());
			model.setArtist(wdItem.getArtist());
			model.setAlbum(wdItem.getAlbum());
			model.setPath(wdItem.getPath());
			model.setBrowsingLevel(wdItem.getBrowsingLevel());
			model.setResourceURL(wdItem.getResourceURL());

			newList.add(model);
		}

		return newList;
	}

	/**
	 * Sets the same fields as the list overload above, in a different order, and also skips
	 * directories.
	 */
	public static List<MediaModel> convertWDMediaItemToMediaModelWithoutFolder(
	        List<WDMediaItem> item, int dlnaType) {

		List<MediaModel> newList;

		if (item == null)
			return null;

		newList = new ArrayList<MediaModel>();

		for (WDMediaItem wdItem : item) {

			// Do not include folders in the file list
			if (wdItem.isDirectory())
				continue;

			MediaModel model = new MediaModel();
			model.setMediaType(dlnaType);

			String duration = wdItem.getDuration();
			if (duration == null || duration.length() <= 0)
				duration = "0";
			model.setDuration(duration);

			model.setName(wdItem.getTitle());
			model.setContentURL(wdItem.getResourceURL());
			model.setThumbURL(wdItem.getThumbURL());
			model.setServiceId(wdItem.getPlaybackServiceId());
			model.setMimeType(wdItem.getMimeType());
			model.setProtocolInfo(wdItem.getProtocolInfo());
			model.setArtist(wdItem.getArtist());
			model.setAlbum(wdItem.getAlbum());
			model.setPath(wdItem.getPath());
			model.setResourceURL(wdItem.getResourceURL());
			model.setBrowsingLevel(wdItem.getBrowsingLevel());
			newList.add(model);
		}

		return newList;
	}

	/**
	 * The returned list holds the same item objects as the input, minus directories; a null list
	 * gives null.
	 */
	public static List<WDMediaItem> filterWDMediaItemWithoutFolder(List<WDMediaItem> item) {

		List<WDMediaItem> newList;

		if (item == null)
			return null;

		newList = new ArrayList<WDMediaItem>();

		for (WDMediaItem wdItem : item) {

			// Do not include folders in the file list
			if (wdItem.isDirectory())
				continue;

			newList.add(wdItem);
		}

		return newList;
	}

	/*
	 * function to get the SSID of the current Wi-Fi connection
	 */
	public static String getSSIDString(Context context) {
		// Any exception, for example from a missing service or connection info, is swallowed and
		// leaves the empty string.
		String ssid_str = new String();

		try {
			WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mng.getConnectionInfo();
			ssid_str = info.getSSID();
		} catch (Exception e) {

		}

		return ssid_str;
	}
	
	/*
	 * function to copy data from movieDB to MediaModel
	 */
	public static void copyDataFromMovieDBSearchDataToMediaModel(MovieDBSearchData movieDBSearchData, MediaModel model){
		// Both arguments must be non-null; the model's name is reset to the file name taken from
		// its content URL, while the search title goes into the title field.
		model.setCastName(movieDBSearchData.getmCastList());
		model.setPosterList(movieDBSearchData.getmPostList());
		model.setGenreList(movieDBSearchData.getmGenres());
		model.setProductionCompanylist(movieDBSearchData.getmProductionCompanies());
		model.setDescription(movieDBSearchData.getmOverview());
		model.setName(StringUtils.getFilenameFromURL(model.getContentURL()));
		model.setTitle(movieDBSearchData.getmTitle());
		model.setMovieDBcertifications(movieDBSearchData.getmCertList());
		// Replaces any earlier duration, such as the one set by the converters, with the movie
		// length as a plain integer string.
		model.setDuration(Integer.toString(movieDBSearchData.getmMovieLength()));
		model.setmReleaseDate(movieDBSearchData.getmReleaseDate());
		model.setmVoteAverage(movieDBSearchData.getmVoteAverage());

		// The category takes the certification of an entry whose country is "US" in any letter
		// case; if several such entries exist, the last wins, and with none the category is left
		// unchanged.
		List<MovieDBCertification> certs = model.getMovieDBcertifications();
		if (certs != null){
			for(MovieDBCertification cert: certs){
				if (cert.getmCountry() != null && cert.getmCountry().equalsIgnoreCase("US")){				
					model.setCategory(cert.getmCertification());
				}
			}
		}
	}

}

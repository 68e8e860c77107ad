/*
 * Maps a content choice to a new metadata helper: MOVIE or 1 gives the movie helper, TV or 2 gives
 * the TV helper, and any other value gives null. Movie helpers still share one static
 * configuration.
 */
package com.selrovik.wdremote.metadata;

import com.selrovik.wdremote.localmedia.views.VideoContentView;

public class MetadataNetworkHelperFactory {
	public static MetadataNetworkHelper getHelper(VideoContentView.ChooseStatus status){
		MetadataNetworkHelper helper = null;
		if (status == VideoContentView.ChooseStatus.MOVIE) {
			helper = new MetadataNetworkHelper.MovieMetadataNetworkHelper();
		} else if (status == VideoContentView.ChooseStatus.TV) {
			helper = new MetadataNetworkHelper.TVMetadataNetworkHelper();
		}
		return helper;
	}

	// 1 = movie, 2 = TV series
	public static MetadataNetworkHelper getHelper(int type){
		MetadataNetworkHelper helper = null;
		if (type == 1) {
			helper = new MetadataNetworkHelper.MovieMetadataNetworkHelper();
		} else if (type == 2) {
			helper = new MetadataNetworkHelper.TVMetadataNetworkHelper();
		}
		return helper;
	}
}

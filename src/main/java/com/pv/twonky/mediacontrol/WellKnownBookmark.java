/*
 * Defines a fixed set of singleton bookmarks, one per generic path, and keeps a static map from
 * path text to instance so that text can be turned back into the shared constant. Each constant's
 * constructor registers itself in the map while the class initializes, so the map field must be
 * declared before the constants. Because every instance is one of these constants, equality is
 * identity.
 */
package com.pv.twonky.mediacontrol;

import java.util.HashMap;
import java.util.Map;

/** 
 * Well known bookmarks are generic bookmark paths in a content directory hierachy. Well known bookmarks should be navigated using bookmark navigation methods like ServerContext.goBookmark( );
**/
public final class WellKnownBookmark extends Bookmark {

	private static final long serialVersionUID = 1L;
	/**
	 * Filled only by the constructor during class initialization. Static initializers run in
	 * textual order, so moving this field below the constants would leave it null when the first
	 * constructor calls put.
	 */
	private static final Map< String, WellKnownBookmark > sBookmarkMap = new HashMap< String, WellKnownBookmark >();

	/**
	 * Calling this triggers class initialization first, so all constants are registered before the
	 * lookup. Text matching none of them, such as ".,music/unknown", yields null.
	 */
	public static WellKnownBookmark toWellKnownBookmark( String wellKnownBookmarkText ) {
		return sBookmarkMap.get( wellKnownBookmarkText );
	}

	// Global well known bookmarks
	public static final WellKnownBookmark MUSIC = new WellKnownBookmark( ".,music" ); //!< Root for music categories
	/**
	 * Child paths repeat their group's text followed by a slash and a subcategory, e.g.
	 * ".,music/all" under ".,music".
	 */
	public static final WellKnownBookmark MUSIC_ALL = new WellKnownBookmark( ".,music/all" );
	public static final WellKnownBookmark MUSIC_PLAYLISTS = new WellKnownBookmark( ".,music/playlists" );
	public static final WellKnownBookmark MUSIC_GENRE = new WellKnownBookmark( ".,music/genre" );
	public static final WellKnownBookmark MUSIC_ARTISTS = new WellKnownBookmark( ".,music/artists" );
	public static final WellKnownBookmark MUSIC_ALBUMS = new WellKnownBookmark( ".,music/albums" );
	public static final WellKnownBookmark MUSIC_FOLDERS = new WellKnownBookmark( ".,music/folders" );
	public static final WellKnownBookmark MUSIC_RATING = new WellKnownBookmark( ".,music/rating" );
	public static final WellKnownBookmark MUSIC_ARTISTINDEX = new WellKnownBookmark( ".,music/artistindex" );
	public static final WellKnownBookmark MUSIC_ARTISTALBUM = new WellKnownBookmark( ".,music/artistalbum" );
	public static final WellKnownBookmark MUSIC_GENREARTISTALBUM = new WellKnownBookmark( ".,music/genreartistalbum" );

	public static final WellKnownBookmark PICTURES = new WellKnownBookmark( ".,picture" );
	public static final WellKnownBookmark PICTURES_ALL = new WellKnownBookmark( ".,picture/all" );
	public static final WellKnownBookmark PICTURES_PLAYLISTS = new WellKnownBookmark( ".,picture/playlists" );
	public static final WellKnownBookmark PICTURES_FOLDERS = new WellKnownBookmark( ".,picture/folders" );
	public static final WellKnownBookmark PICTURES_DATE = new WellKnownBookmark( ".,picture/date" );
	public static final WellKnownBookmark PICTURES_ALBUMS = new WellKnownBookmark( ".,picture/albums" );
	public static final WellKnownBookmark PICTURES_KEYWORDS = new WellKnownBookmark( ".,picture/keywords" );
	public static final WellKnownBookmark PICTURES_RATING = new WellKnownBookmark( ".,picture/rating" );

	public static final WellKnownBookmark VIDEO = new WellKnownBookmark( ".,video" );
	public static final WellKnownBookmark VIDEO_ALL = new WellKnownBookmark( ".,video/all" );
	public static final WellKnownBookmark VIDEO_PLAYLISTS = new WellKnownBookmark( ".,video/playlists" );
	public static final WellKnownBookmark VIDEO_GENRE = new WellKnownBookmark( ".,video/genre" );
	public static final WellKnownBookmark VIDEO_ACTORS = new WellKnownBookmark( ".,video/actors" );
	public static final WellKnownBookmark VIDEO_ALBUMS = new WellKnownBookmark( ".,video/albums" );
	public static final WellKnownBookmark VIDEO_SERIES = new WellKnownBookmark( ".,video/series" );
	public static final WellKnownBookmark VIDEO_FOLDERS = new WellKnownBookmark( ".,video/folders" );
	public static final WellKnownBookmark VIDEO_RATING = new WellKnownBookmark( ".,video/rating" );

	public static final WellKnownBookmark PLAYLISTS = new WellKnownBookmark( ".,playlists" );

	// Private constructor
	private WellKnownBookmark( String wellKnownBookmarkName ) {
		super( wellKnownBookmarkName );
		// put returns the previous value for the key, so a non-null result means two constants
		// share the same text. The Error then aborts class initialization rather than letting the
		// later constant silently replace the earlier one.
		Object o = sBookmarkMap.put( wellKnownBookmarkName, this );

		if( o != null ) {
			throw new Error( "Duplicate WellKnownBookmark String!!!" );
		}
	}

	@Override
	public boolean equals( Object o ) {
		// Holds because the constructor is private and duplicate text is rejected, so each text
		// has exactly one instance.
		return ( this == o ); //Only singleton items can have this equality!
	}
}

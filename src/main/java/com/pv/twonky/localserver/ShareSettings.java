/*
 * Models the content-directory setting as an ordered list of shares, each a media-type prefix
 * followed by a folder path such as "+M|/music". The string constructor splits the comma-separated
 * setting into Share objects, Share rewrites its prefix from three media booleans, and toString
 * joins the shares back with commas. New shares and paths are taken only for folders that exist.
 */
package com.pv.twonky.localserver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ShareSettings implements Serializable {
	private static final long serialVersionUID = -358091826398790272L;
	
	static final String SHARE_DELIMITER = ",";
	private ArrayList<Share> mShares = new ArrayList<Share>();
	
	public static class Share implements Serializable {
		private static final long serialVersionUID = 1L;

		private static final String SHARE_SPLIT_REGEX = "\\|";

		private static final String INCLUDE_VIDEOS = "+V|";
		private static final String INCLUDE_MUSIC = "+M|";
		private static final String INCLUDE_PICTURES = "+P|";
		
		/**
		 * +A| shares all three types; each lowercase prefix shares the two types other than its
		 * letter, so +v| means music and pictures; -| shares none.
		 */
		private static final String INCLUDE_ALL = "+A|";
		private static final String EXCLUDE_MUSIC = "+m|";
		private static final String EXCLUDE_VIDEOS = "+v|";
		private static final String EXCLUDE_PICTURES = "+p|";
		private static final String NO_SHARES = "-|";

		private String mShareString;

		/**
		 * Keeps the text before any comma; null or empty input leaves the share string null.
		 */
		private Share(String shareString) {
			if (shareString != null && shareString.length() > 0) {
				String[] terms = shareString.split(SHARE_DELIMITER);
				if (terms.length > 0) {
					mShareString = terms[0];
				}
			}
		}

		public Share(String folder, boolean music, boolean videos, boolean pictures) {
			String flags = getShareFlags(music, videos, pictures);
			if (folder != null && new File(folder).exists()) {
				mShareString = flags + folder;
			}
		}

		/**
		 * True for each prefix that includes music: +A|, +M|, +v| and +p|; the sibling checks
		 * follow the same pattern.
		 */
		public boolean isMusicShared() {
			return mShareString.startsWith(INCLUDE_ALL) || mShareString.startsWith(INCLUDE_MUSIC)
					|| mShareString.startsWith(EXCLUDE_VIDEOS) || mShareString.startsWith(EXCLUDE_PICTURES);
		}

		public boolean areVideosShared() {
			return mShareString.startsWith(INCLUDE_ALL) || mShareString.startsWith(INCLUDE_VIDEOS) 
					|| mShareString.startsWith(EXCLUDE_MUSIC) || mShareString.startsWith(EXCLUDE_PICTURES);
		}

		public boolean arePicturesShared() {
			return mShareString.startsWith(INCLUDE_ALL) || mShareString.startsWith(INCLUDE_PICTURES) 
					|| mShareString.startsWith(EXCLUDE_VIDEOS) || mShareString.startsWith(EXCLUDE_MUSIC);
		}
		
		/**
		 * Rebuilds the prefix from the new music flag and the current other two, then reattaches
		 * the path; e.g. "+M|/a" after shareVideos(true) becomes "+p|/a".
		 */
		public void shareMusic(boolean share) {
			mShareString = getShareFlags(share, areVideosShared(), arePicturesShared()) + getPath();
		}
		
		public void sharePictures(boolean share) {
			mShareString = getShareFlags(isMusicShared(), areVideosShared(), share) + getPath();
		}
		
		public void shareVideos(boolean share) {
			mShareString = getShareFlags(isMusicShared(), share, arePicturesShared()) + getPath();
		}
		
		public String getPath() {
			if (mShareString != null) {
				// Splits on a literal bar and takes the last piece, so "+A|/media" gives "/media";
				// a string without a bar is returned whole.
				String[] split = mShareString.split(SHARE_SPLIT_REGEX);
				if (split.length > 0) {
					String path = split[split.length - 1];
					return path;
				}
			}
			return null;
		}
		
		/**
		 * Keeps the current flags; returns false, leaving the share unchanged, when the path is
		 * null or missing.
		 */
		public boolean setPath(String path) {
			if (path != null && new File(path).exists()) {
				mShareString = getShareFlags(isMusicShared(), areVideosShared(), arePicturesShared()) + path;
				return true;
			}
			
			return false;
		}

		public String toString() {
			return mShareString;
		}
		
		private String getShareFlags(boolean music, boolean videos, boolean pictures) {
			return (music && videos && pictures) ?
				INCLUDE_ALL
				: (music && !videos && !pictures) ?
					INCLUDE_MUSIC
					: (!music && videos && !pictures) ?
						INCLUDE_VIDEOS
						: (!music && !videos && pictures) ?
							INCLUDE_PICTURES
							: (!music && videos && pictures) ? 
								EXCLUDE_MUSIC
								: (music && !videos && pictures) ?
									EXCLUDE_VIDEOS
									: (music && videos && !pictures) ?
										EXCLUDE_PICTURES
										: NO_SHARES;
		}
	}
	
	public ShareSettings() {
		
	}
	
	/**
	 * Splits on commas only, so a folder name containing a comma becomes two shares.
	 */
	public ShareSettings(String contentdir) {
		if (contentdir != null && contentdir.length() > 0) {
			String[] shares = contentdir.split(SHARE_DELIMITER);
			for (String s : shares) {
				mShares.add(new Share(s));
			}
		}
	}
	
	/**
	 * An empty list counts as not shared; otherwise every share must include music. The video and
	 * picture checks work the same way.
	 */
	public boolean isAllMusicShared() {
		if (mShares.size() != 0) {
			for (Share s : mShares) {
				if (!s.isMusicShared()) {
					return false;
				}
			}
			return true;
		}
		return false;		
	}
	
	public boolean areAllVideosShared() {
		if (mShares.size() != 0) {
			for (Share s : mShares) {
				if (!s.areVideosShared()) {
					return false;
				}
			}
			return true;
		}
		return false;		
	}
	
	public boolean areAllPicturesShared() {
		if (mShares.size() != 0) {
			for (Share s : mShares) {
				if (!s.arePicturesShared()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes a comma before each share but the first, matching what the string constructor reads;
	 * no shares give "".
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		boolean addDelimiter = false;
		for (int i = 0; i < mShares.size(); i++) {
			Share share = mShares.get(i);
			if (addDelimiter) {
				s.append(SHARE_DELIMITER);
			}
			addDelimiter = true;
			
			s.append(share.toString());
		}
		
		return s.toString();
	}
	
	public Share addShare(String path, boolean music, boolean videos, boolean pictures) {
		if (path != null && new File(path).exists()) {
			Share share = new Share(path, music, videos, pictures);
			mShares.add(share);
			return share;
		}
		
		return null;
	}
	
	public Share getShare(int index) {
		return mShares.get(index);
	}

	public void removeAllShares() {
		mShares.clear();
	}

	public int getShareCount() {
		return mShares.size();
	}

	/**
	 * Removes only the first share with an equal path and returns at once, so the for-each loop
	 * never continues over the changed list.
	 */
	public boolean removeShare(String path) {
		for (Share s : mShares ) {
			if (s.getPath().equals(path)) {
				mShares.remove(s);
				return true;
			}
		}
		
		return false;
	}

	public void removeShare(int index) {
		mShares.remove(index);
	}
	
}

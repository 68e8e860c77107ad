/*
 * Mutable holder for one media item: its source fields (type, names, URLs, path, MIME and protocol
 * info, artist, album) and movie metadata (poster, cast, genres, release date, vote average,
 * certifications). Every field starts null or zero. The setters store the caller's reference as
 * given, except for certifications, which are copied into a new list. hashCode reads the same
 * three fields as equals, so every other field can change while a model sits in a hash set or map.
 */
package com.selrovik.wdremote.localmedia.model;

import android.graphics.Bitmap;

import com.selrovik.wdremote.metadata.model.MovieDBCastData;
import com.selrovik.wdremote.metadata.model.MovieDBCertification;
import com.selrovik.wdremote.metadata.model.MovieDBPosterData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One playable item (what is sent to the player and shown while it plays) together with the movie
 * metadata found for it. Two models are equal when they stand for the same item: same media type,
 * content URL and path.
 */
public class MediaModel {

	/**
	 * Media type, content URL and path make up the model's identity. Changing any of them while
	 * the model is a key in a hash set or map leaves it under its old hash, where lookups no
	 * longer find it.
	 */
	private int mMediaType;
	private String mName;
	private String mFileName;
	private String mContentURL;
	private String mThumbURL;
	private int mServiceId;
	private String mDuration;
	private String mProtocolInfo;
	private String mMimeType;
	private String mArtist;
	private String mAlbum;
	private String mPath;
	private String mResourceURL;
	private String mTitle;
	private String mCategory;
	private String mDescription;
	private String mTime;
	private Bitmap mPoster;
	private MovieDBCastData[] mCastName;
	private List<MovieDBPosterData> mPosterList;
	private String[] mGenreList;
	private String mReleaseDate;
	private String mVoteAverage;
	private int mMetaDataType;
	private int mBrowsingLevel;
	private String mDirName;
	private String[] mProductionCompanylist;
	private List<MovieDBCertification> mMovieDBcertifications;

	public int getMediaType() {
		return mMediaType;
	}

	public void setMediaType(int mMediaType) {
		this.mMediaType = mMediaType;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public String getContentURL() {
		return mContentURL;
	}

	public void setContentURL(String mContentURL) {
		this.mContentURL = mContentURL;
	}

	public String getThumbURL() {
		return mThumbURL;
	}

	public void setThumbURL(String mThumbURL) {
		this.mThumbURL = mThumbURL;
	}

	public int getServiceId() {
		return mServiceId;
	}

	public void setServiceId(int mServiceId) {
		this.mServiceId = mServiceId;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String mDuration) {
		this.mDuration = mDuration;
	}

	public String getProtocolInfo() {
		return mProtocolInfo;
	}

	public void setProtocolInfo(String mProtocolInfo) {
		this.mProtocolInfo = mProtocolInfo;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String mMimeType) {
		this.mMimeType = mMimeType;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String mArtist) {
		this.mArtist = mArtist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String mAlbum) {
		this.mAlbum = mAlbum;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	public String getResourceURL() {
		return mResourceURL;
	}

	public void setResourceURL(String mResourceURL) {
		this.mResourceURL = mResourceURL;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String mTime) {
		this.mTime = mTime;
	}

	public Bitmap getPoster() {
		return mPoster;
	}

	public void setPoster(Bitmap mPoster) {
		this.mPoster = mPoster;
	}

	public MovieDBCastData[] getCastName() {
		return mCastName;
	}

	/**
	 * The caller's array is stored itself, so writes to it later show through getCastName.
	 */
	public void setCastName(MovieDBCastData[] mCastName) {
		this.mCastName = mCastName;
	}

	public List<MovieDBPosterData> getPosterList() {
		return mPosterList;
	}

	public void setPosterList(List<MovieDBPosterData> mPosterList) {
		this.mPosterList = mPosterList;
	}

	public String[] getGenreList() {
		return mGenreList;
	}

	public void setGenreList(String[] mGenreList) {
		this.mGenreList = mGenreList;
	}

	/**
	 * Gives the same value as getDate.
	 */
	public String getmReleaseDate() {
		return mReleaseDate;
	}

	public void setmReleaseDate(String mReleaseDate) {
		this.mReleaseDate = mReleaseDate;
	}

	public String getmVoteAverage() {
		return mVoteAverage;
	}

	public void setmVoteAverage(String mVoteAverage) {
		this.mVoteAverage = mVoteAverage;
	}

	public int getMetaDataType() {
		return mMetaDataType;
	}

	public void setMetaDataType(int mMetaDataType) {
		this.mMetaDataType = mMetaDataType;
	}

	public void setBrowsingLevel(int mBrowsingLevel) {
		this.mBrowsingLevel = mBrowsingLevel;
	}

	public void setDirName(String mDirName) {
		this.mDirName = mDirName;
	}

	public void setProductionCompanylist(String[] mProductionCompanylist) {
		this.mProductionCompanylist = mProductionCompanylist;
	}

	/**
	 * The item's date as shown beside it: its release date.
	 */
	public String getDate() {
		return mReleaseDate;
	}

	/**
	 * Kept as a list; a null array gives a null list.
	 */
	public void setMovieDBcertifications(MovieDBCertification[] certifications) {
		// Arrays.asList only wraps the array, so copying it into a new ArrayList detaches the
		// list. Later writes to the caller's array are not seen, and the stored list can grow.
		mMovieDBcertifications = certifications == null ? null
				: new ArrayList<MovieDBCertification>(Arrays.asList(certifications));
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it change this model's
	 * certifications.
	 */
	public List<MovieDBCertification> getMovieDBcertifications() {
		return mMovieDBcertifications;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof lets an instance of a subclass compare equal to a plain MediaModel with the
		// same three fields.
		if (!(o instanceof MediaModel)) {
			return false;
		}
		MediaModel other = (MediaModel) o;
		// For example, two models with media type 2, the same content URL and a null path on both
		// are equal even when their titles, posters and names differ.
		return mMediaType == other.mMediaType && same(mContentURL, other.mContentURL) && same(mPath, other.mPath);
	}

	@Override
	public int hashCode() {
		// mMediaType is boxed into the array, and a null URL or path hashes as 0. This keeps equal
		// models hashing alike, so any field added to equals must be added here too.
		return Arrays.hashCode(new Object[] { mMediaType, mContentURL, mPath });
	}

	private static boolean same(String a, String b) {
		// Two null strings count as the same; a null and a non-null string never do.
		return a == null ? b == null : a.equals(b);
	}
}

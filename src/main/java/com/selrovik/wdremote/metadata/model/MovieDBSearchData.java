/*
 * Carries what is known about one metadata search result: ids, titles, dates, overview, image
 * paths and loaded bitmaps, cast and certification arrays, a poster list, genres, runtime,
 * companies, vote average and the source it came from. Every member is a plain accessor except
 * toString, which writes a multi-line dump between dashed rules. Strings mostly default to empty
 * and the arrays to null, so readers must null-check the arrays; mVoteAverage and mPostList have
 * no initializer and start null.
 */
package com.selrovik.wdremote.metadata.model;

import android.graphics.Bitmap;

import java.util.List;

public class MovieDBSearchData {

	/**
	 * Values for mMetadataType; a new instance reports NONE_METADATA_TYPE until setmMetadataType
	 * is called.
	 */
	public static final int NONE_METADATA_TYPE = 0;
	public static final int MOVIE_DB_METADATA_TYPE = 1;
	public static final int TV_DB_METADATA_TYPE = 2;

	private int mMovieID = 0;
	private String mOriginalTitle = "";
	private String mTitle = "";
	private String mReleaseDate = "";
	private String mOverview = "";	
	/**
	 * Null until set rather than an empty array; toString skips the array when it is null.
	 */
	private MovieDBCastData[] mCastList = null;	
	private MovieDBCertification[] mCertList = null;
	private String mBackdropPath = "";
	private String mPosterPath = "";
	private Bitmap mPoster = null;
	private Bitmap mBackdrop = null;
	private List<MovieDBPosterData> mPostList;
	private int mMetadataType = NONE_METADATA_TYPE;
	private String[] mGenres = null;
	private int mMovieLength = 0;
	private String[] mProductionCompanies = null;
	private String mImdbid = "";
    /**
     * Stored as text and not parsed here, unlike the int runtime.
     */
    private String mVoteAverage;

    public int getmMetadataType() {
		return mMetadataType;
	}
	public void setmMetadataType(int mMetadataType) {
		this.mMetadataType = mMetadataType;
	}
    public String getmVoteAverage() {
        return mVoteAverage;
    }

    public void setmVoteAverage(String mVoteAverage) {
        this.mVoteAverage = mVoteAverage;
    }

    public String[] getmGenres() {
		return mGenres;
	}
    public String[] getmProductionCompanies() {
		return mProductionCompanies;
	}
	public void setmProductionCompanies(String[] mProductionCompanies) {
		this.mProductionCompanies = mProductionCompanies;
	}
	public String getmImdbid() {
		return mImdbid;
	}
	public void setmImdbid(String mImdbid) {
		this.mImdbid = mImdbid;
	}
	public void setmGenres(String[] mGenres) {
		this.mGenres = mGenres;
	}

	public int getmMovieLength() {
		return mMovieLength;
	}
	public void setmMovieLength(int mMovieLength) {
		this.mMovieLength = mMovieLength;
	}
	public String getmOverview() {
		return mOverview;
	}
	public void setmOverview(String mOverview) {
		this.mOverview = mOverview;
	}

	public MovieDBCastData[] getmCastList() {
		return mCastList;
	}
	public void setmCastList(MovieDBCastData[] mCastList) {
		this.mCastList = mCastList;
	}
	public List<MovieDBPosterData> getmPostList() {
		return mPostList;
	}
	public void setmPostList(List<MovieDBPosterData> mPostList) {
		this.mPostList = mPostList;
	}
	public String getmTitle() {
		return mTitle;
	}
	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public int getmMovieID() {
		return mMovieID;
	}
	public void setmMovieID(int mMovieID) {
		this.mMovieID = mMovieID;
	}
	public String getmBackdropPath() {
		return mBackdropPath;
	}
	public void setmBackdropPath(String mBackdropPath) {
		this.mBackdropPath = mBackdropPath;
	}
	public String getmPosterPath() {
		return mPosterPath;
	}
	public void setmPosterPath(String mPosterPath) {
		this.mPosterPath = mPosterPath;
	}
	public String getmOriginalTitle() {
		return mOriginalTitle;
	}
	public void setmOriginalTitle(String mOriginalTitle) {
		this.mOriginalTitle = mOriginalTitle;
	}
	public String getmReleaseDate() {
		return mReleaseDate;
	}
	public void setmReleaseDate(String mReleaseDate) {
		this.mReleaseDate = mReleaseDate;
	}
	public MovieDBCertification[] getmCertList() {
		return mCertList;
	}
	public void setmCertList(MovieDBCertification[] mCertList) {
		this.mCertList = mCertList;
	}
	
	@Override
	public String toString() {
		
		// Writes one field per line: ints print as numbers and a null string prints as "null";
		// vote average, metadata type, the bitmaps and certifications are not included.
		StringBuffer sb = new StringBuffer();
		sb.append("-----------------------------\n");
		sb.append(mMovieID + "\n");
		sb.append(mTitle + "\n");
		sb.append(mOriginalTitle + "\n");
		sb.append(mReleaseDate + "\n");
		sb.append(mOverview + "\n");		
		sb.append(mPosterPath + "\n");
		sb.append(mBackdropPath + "\n");		
		sb.append(mMovieLength + "\n");		
		sb.append(mImdbid + "\n");		
		
		// Each cast entry prints as "character : name", for example "Neo : Keanu" for character
		// Neo and name Keanu; genres and then companies follow one per line, and null arrays are
		// skipped.
		if (mCastList != null) {
			for (int i = 0; i < mCastList.length; i++) {
				sb.append(mCastList[i].getmCharacter() + " : " + mCastList[i].getmName() + "\n");	
			}
		}
		
		if (mGenres != null) {
			for (int i = 0; i < mGenres.length; i++) {
				sb.append(mGenres[i] + "\n");	
			}
		}

		if (mProductionCompanies != null) {
			for (int i = 0; i < mProductionCompanies.length; i++) {
				sb.append(mProductionCompanies[i] + "\n");	
			}
		}
		sb.append("-----------------------------\n");
		
		return sb.toString();
	}
}

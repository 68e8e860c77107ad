package com.pv.pvpcsplayer;

/**
 * One audio, video or text track of the playing item, as the native player lists it.
 */
public class TrackInfo
{
    public int mTrackType;
    /**
     * This is the id to pass to PlayerInterface.switchToTrack.
     */
    public int mTrackId;
    public boolean mSelected;
    public String mLanguage;
}

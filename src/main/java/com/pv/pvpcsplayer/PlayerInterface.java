/*
 * A playback contract that implementations fill in: methods to set a data source and display,
 * prepare, control playback, query video size, position, duration and tracks, plus one setter per
 * event listener. Each listener callback receives the PlayerInterface that raised it as its first
 * argument, so one listener object can serve several players. Many control methods declare
 * IllegalStateException, so a caller must expect them to be refused in some player states.
 */
package com.pv.pvpcsplayer;

import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A media player, with listeners in the manner of android.media.MediaPlayer.
 */
public interface PlayerInterface
{
    interface OnPreparedListener
    {
        /**
         * @param swRenderer true if the player renders in software
         */
        void onPrepared(PlayerInterface mp, boolean swRenderer);
    }

    interface OnCompletionListener
    {
        void onCompletion(PlayerInterface mp);
    }

    interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(PlayerInterface mp, int percent);
    }

    interface OnSeekCompleteListener
    {
        void onSeekComplete(PlayerInterface mp);
    }

    interface OnVideoSizeChangedListener
    {
        /**
         * Besides the new width and height in pixels, the callback passes sarWidth and sarHeight,
         * the same pair that getVideoSarWidth and getVideoSarHeight return.
         */
        void onVideoSizeChanged(PlayerInterface mp, int width, int height, int sarWidth, int sarHeight);
    }

    interface OnTextMediaDataListener
    {
        void onTextMediaData(PlayerInterface mp, PVPCSTextMediaData data);
    }

    interface OnErrorListener
    {
        /**
         * The boolean result of onError and onInfo is the listener's answer to the player; what
         * the player does with it is up to the implementation.
         */
        boolean onError(PlayerInterface mp, int what, int extra);
    }

    interface OnInfoListener
    {
        boolean onInfo(PlayerInterface mp, int what, int extra);
    }

    void start() throws IllegalStateException;

    void pause() throws IllegalStateException;

    /**
     * UnsupportedOperationException is declared in addition to the state and argument exceptions,
     * so a caller must be ready for a player that cannot seek at all.
     */
    void seekto(int seekPos) throws IllegalArgumentException, IllegalStateException, UnsupportedOperationException;

    void reset();

    /**
     * @param milliPercent the rate in thousandths of a percent (100000 is normal speed)
     */
    void setRate(int milliPercent);

    /**
     * Takes an int id; each TrackInfo from getTrackInformation carries an mTrackId and an
     * mSelected flag.
     */
    void switchToTrack(int trackId) throws IllegalArgumentException, IllegalStateException;

    void setDisplay(SurfaceHolder sh);

    void setDisplay(SurfaceView sv);

    /**
     * Three overloads accept the source as a Uri, a String or a Bundle.
     */
    void setDataSource(Uri uri) throws IllegalArgumentException, IllegalStateException;

    void setDataSource(String uri) throws IllegalArgumentException, IllegalStateException;

    void setDataSource(Bundle bundle) throws IllegalArgumentException, IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarWidth();

    int getVideoSarHeight();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getAudioSessionId();

    TrackInfo[] getTrackInformation();

    void setLooping(boolean looping);

    boolean isLooping();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnTextMediaDataListener(OnTextMediaDataListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);
}

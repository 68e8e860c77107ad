package com.pv.playready;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Info on command completion is returned to the view via an observer- the user should
 * implemented this interface to receive callbacks on completion of asynchronous 
 * command calls to the PlayReadyUtility layer
 *
 */
public interface PVPlayReadyUtilityCmdStatusObserver
{
    /*
     * Called by protected PlayReadyUtility class to notify 
     * the public view if an asynchronous call has completed and
     * pass the result
     * @param aContext Context which was passed in by the public API. 
     * @param aResultCode result code of the command
     * @param data  The returned parcel
     * @param extras  Additional info about the event that is implementation dependent.
     */
    void PlayReadyUtilityCommandCompleted(int aContext, int aResultCode, Parcel data, Bundle extras);
}

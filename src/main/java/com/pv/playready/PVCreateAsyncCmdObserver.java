package com.pv.playready;

/**
 * PVCreateAsyncCmdObserver is used as a notification interface when an
 * asynchronous command has been created.
 * 
 */
public interface PVCreateAsyncCmdObserver {

    /**
     * The asynchronous command has been created.
     * 
     * @param Id
     *            the Id of this asynchronous command
     * 
     */
    public void CreateAsyncCommandCompleted(final int Id);

}

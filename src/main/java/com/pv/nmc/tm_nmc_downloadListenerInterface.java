package com.pv.nmc;

/** <p>Receives the data of a download.</p>
 */
public interface tm_nmc_downloadListenerInterface
{
    /**
     * @param downloadBuffer The next bytes; an empty buffer marks the end of the data.
     * @return true to continue, false to abort the download.
     */
    boolean downloadCallback(byte[] downloadBuffer);
}

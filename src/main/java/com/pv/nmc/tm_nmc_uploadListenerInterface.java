package com.pv.nmc;

/** <p>Supplies the data of an upload.</p>
 */
public interface tm_nmc_uploadListenerInterface
{
    /**
     * @param uploadBuffer Buffer to fill with the next bytes.
     * @return Number of bytes written into the buffer, 0 at the end of the data, -1 to abort.
     */
    int uploadCallback(byte[] uploadBuffer);
}

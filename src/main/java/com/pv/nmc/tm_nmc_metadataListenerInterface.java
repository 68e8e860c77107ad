package com.pv.nmc;

/** <p>Receives metadata values, one call per value.</p>
 */
public interface tm_nmc_metadataListenerInterface
{
    /** Result state of a call that delivers one value. */
    public static final int METADATA_VALUE = 1;

    /**
     * @param nResultState   METADATA_VALUE for a value; any other state ends or aborts the transfer.
     * @param strResultKey   Key of the value, e.g. "Title" or "Resource@protocolInfo".
     * @param strResultValue The value.
     * @param nResultIndex   Index of the value for keys with more than one value (0 for the first).
     * @return true if the value was taken.
     */
    boolean metadataCallback(int nResultState, String strResultKey, String strResultValue, int nResultIndex);
}

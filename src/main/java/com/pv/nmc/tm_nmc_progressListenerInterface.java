package com.pv.nmc;

/** <p>Receives the progress reports of a context.</p>
 * @see tm_nmc_common_j#registerProgressListener
 * @see tm_nmc_common_j#tm_nmc_progress_callback_function_j
 */
public interface tm_nmc_progressListenerInterface
{
    /**
     * @param nAbortConn            Connection the report is about.
     * @param nTimeoutProgressState Progress state; tm_nmc_common_j.PROGRESS_STATE_TIMEOUT when a
     *                              request timed out.
     * @return true to continue the operation, false to abort it.
     */
    boolean progressCallback(int nAbortConn, int nTimeoutProgressState);
}

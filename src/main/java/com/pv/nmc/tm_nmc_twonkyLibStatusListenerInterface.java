package com.pv.nmc;

/** <p>Receives the status of the embedded server library.</p>
 * @see tm_nmc_common_j#registerTwonkyLibListener
 * @see tm_nmc_common_j#tm_nmc_lib_status_callback_function_j
 */
public interface tm_nmc_twonkyLibStatusListenerInterface
{
    /**
     * @param nStatus tm_nmc_common_j.TWONKYLIB_STARTED, TWONKYLIB_STOPPED or TWONKYLIB_ERROR.
     */
    void libStatusCallback(int nStatus);
}

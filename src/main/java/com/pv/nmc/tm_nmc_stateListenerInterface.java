package com.pv.nmc;

/** <p>Receives the run state notifications of the NMC library.</p>
 * @see tm_nmc_common_j#registerStateListener
 * @see tm_nmc_common_j#tm_nmc_state_callback_function_j
 */
public interface tm_nmc_stateListenerInterface
{
    /**
     * @param strState Name of the notification: tm_nmc_common_j.NMC_STATE_RUN_STATE,
     *                 NMC_STATE_NETWORK_CHANGE, NMC_STATE_CRITICAL_ERROR or NMC_STATE_RESTART_PENDING.
     * @param strData  Data of the notification, e.g. the new run state ("Running", "Stopped", ...).
     */
    void stateCallback(String strState, String strData);
}

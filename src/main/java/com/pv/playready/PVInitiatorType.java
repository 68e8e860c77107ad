package com.pv.playready;

/**
 * The PVInitiatorType enumeration is used to communicate what feature is being
 * executed.
 * <p>
 * 
 */
public enum PVInitiatorType {
    PV_INITIATOR_UNKNOWN, PV_INITIATOR_JOINDOMAIN, PV_INITIATOR_LEAVEDOMAIN, PV_INITIATOR_LICENSEACQUISITION, PV_INITIATOR_METERING
}

package com.pv.playready;

/**
 * Information about a meter certificate: whether it is valid, the Meter
 * Certificate URL and its associated Meter ID.
 * <p>
 * 
 */
public class PVMeterCertInfo {

    public String  iURL;
    public PVMeterId iMeterId;
    public boolean iValid;
    public PVMeterCertInfo()
    {
        iValid = false;
    }
}

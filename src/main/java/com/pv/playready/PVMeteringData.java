package com.pv.playready;

/**
 * PVMeteringData is populated by the application and provides the
 * information required for the metering operations, including custom data.
 * <p>
 * 
 */
public class PVMeteringData {

    public PVMeterId iMID;
    public String    iMeterCertCustomData;
    public String    iMeteringCertServerUrl;
    public String    iMeteringCustomData;
    public long      iMaxDataSize;

    public PVMeteringData()
    {
        iMaxDataSize = 0;
    }
}

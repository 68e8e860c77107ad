/*
 * Holds counters and last results for meter certificate and metering exchanges, with the last
 * meter URL and the related certificate info.
 */
package com.pv.playready;

/**
 * PVMeterStatus holds counters and results of the metering requests.
 * <p>
 * 
 */
public class PVMeterStatus {

    public long     iNumMeterCertChallengesSent;
    public long     iNumMeterCertResponsesReceived;
    public long     iLastMeterCertResponseResult;
    public String   iLastMeterURL;
    public long     iNumMeterChallengesSent;
    public long     iNumMeterResponsesReceived;
    public long     iLastMeterResponseResult;
    /**
     * The constructor leaves this field null, and iLastMeterURL too, while it sets the counters to
     * zero.
     */
    public PVMeterCertInfo iMeterCertInfo;

    public PVMeterStatus()
    {
        iNumMeterCertChallengesSent = 0;
        iNumMeterCertResponsesReceived = 0;
        iLastMeterCertResponseResult = 0;
        iNumMeterChallengesSent = 0;
        iNumMeterResponsesReceived = 0;
        iLastMeterResponseResult = 0;
    }
}

/*
 * Holds plain counters and last-result values for license, license acknowledgement, join and leave
 * exchanges, plus the last URL used for license, join and leave.
 */
package com.pv.playready;

/**
 * PVLicenseStatus contains counters and results of the license, join and
 * leave requests.
 * <p>
 * 
 */
public class PVLicenseStatus {

    public long iNumLicenseChallengesSent;
    public long iNumLicenseResponsesReceived;
    public long iLastLicenseResponseResult;
    public long iNumLicenseAckChallengesSent;
    public long iNumLicenseAckResponsesReceived;
    public long iLastLicenseAckResponseResult;
    public long iNumJoinChallengesSent;
    public long iNumJoinResponsesReceived;
    public long iLastJoinResponseResult;
    public long iNumLeaveChallengesSent;
    public long iNumLeaveResponsesReceived;
    public long iLastLeaveResponseResult;
    /**
     * Kept apart from the per-exchange result fields; nothing in this class updates any field, so
     * all counting is done by whoever holds the object.
     */
    public long iLastErrorResult;

    public String iLastLicenseURL;
    public String iLastJoinURL;
    public String iLastLeaveURL;

    /**
     * Zeroing here repeats Java's default for long fields, so a fresh object reads as no requests
     * sent and no result recorded, while the URL fields stay null.
     */
    public PVLicenseStatus()
    {
        iNumLicenseChallengesSent = 0;
        iNumLicenseResponsesReceived = 0;
        iLastLicenseResponseResult = 0;
        iNumLicenseAckChallengesSent = 0;
        iNumLicenseAckResponsesReceived = 0;
        iLastLicenseAckResponseResult = 0;
        iNumJoinChallengesSent = 0;
        iNumJoinResponsesReceived = 0;
        iLastJoinResponseResult = 0;
        iNumLeaveChallengesSent = 0;
        iNumLeaveResponsesReceived = 0;
        iLastLeaveResponseResult = 0;
        iLastErrorResult = 0;
    }

}

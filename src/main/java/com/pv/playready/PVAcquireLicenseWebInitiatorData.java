package com.pv.playready;

/**
 * The class is used to a provide the initiator data to the PacketVideo
 * PlayReady layer when acquiring a license
 * 
 */
public class PVAcquireLicenseWebInitiatorData {

    public String          iStrContentURL;
    public String          iStrLAURL;
    public String          iStrLUIURL;

    /**
     * The Domain Service Id of the service that the user wishes to acquire.
     */
    public String          iStrDSID;

    public char []         iHeader;
    public char []         iCustomData;

    /**
     * Whether the WMConvert header is available.
     */
    public boolean          iIsWMConvertAvailable;

    /**
     * Contents of the WMConvert header, if the WMConvert header is not used
     * this will be set to null
     */
    public String          iStrWMConvert;

    public PVAcquireLicenseWebInitiatorData()
    {
        iHeader = null;
        iCustomData = null;
        iIsWMConvertAvailable = false;
    }

}

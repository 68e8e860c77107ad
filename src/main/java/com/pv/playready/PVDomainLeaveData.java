package com.pv.playready;

/**
 * The application creates a domain leave data object when it needs to
 * provide this information to the drm layer.
 * <p>
 * iFlags is a bit field.
 * 
 */
public class PVDomainLeaveData {

    public String   iDomainUrl;
    public String   iCustomData;
    public PVDomainId iDomainId;

    public long iFlags;

    public PVDomainLeaveData()
    {
        iFlags = 0;
    }
}

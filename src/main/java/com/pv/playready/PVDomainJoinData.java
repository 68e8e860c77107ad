package com.pv.playready;

/**
 * The application creates a domain join data object when it needs to
 * provide this information to the drm layer.
 * <p>
 * iFlags is a bit field.
 * 
 */
public class PVDomainJoinData {

    public String   iDomainUrl;
    public String   iFriendlyName;
    public String   iCustomData;
    public PVDomainId iDomainId;

    public long iFlags;

    public PVDomainJoinData()
    {
        iFlags = 0;
    }
}

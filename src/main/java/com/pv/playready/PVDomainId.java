package com.pv.playready;

/**
 * Domain certificates are identified by a combination of the AccountID,
 * ServiceID and Revision information.
 * <p>
 * 
 */
public class PVDomainId {

    public PVUuid iAccountId;
    public PVUuid iServiceId;

    public long iRevision;

    public PVDomainId()
    {
        iRevision = 0;
    }
}

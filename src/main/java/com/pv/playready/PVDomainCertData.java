package com.pv.playready;

/**
 * The PVDomainCertData holds the URL and the domain id of a domain
 * certificate.
 * <p>
 * 
 */
public class PVDomainCertData {

    public String   iUrl;
    public PVDomainId iDomainId;
}

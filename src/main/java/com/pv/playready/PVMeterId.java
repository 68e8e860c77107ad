package com.pv.playready;

/**
 * The Meter Identifier is the 128-bit ID used to uniquely identify meter
 * certificates.
 * <p>
 * 
 */
public class PVMeterId {

    public char[]            iData = new char[PV_DRM_ID_SIZE];

    public static final int PV_DRM_ID_SIZE = 16;
}

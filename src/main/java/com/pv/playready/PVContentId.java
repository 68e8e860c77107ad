package com.pv.playready;

/**
 * The PVContentId class defines the structure of the content id used by PV
 * PlayReady layer.
 * 
 */
public class PVContentId {
    public char[] iData = new char[PV_DRM_ID_SIZE];

    public static final int PV_DRM_ID_SIZE = 16;
}

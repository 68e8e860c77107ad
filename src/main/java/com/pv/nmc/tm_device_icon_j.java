package com.pv.nmc;

import com.pv.types.tm_int32_class_j;
import com.pv.types.tm_string_class_j;

/**
 * Java bridge to the icons of the device a context points at (the server or renderer selected in
 * a DMS or DMR control point context).
 */
public class tm_device_icon_j
{
    /** Returns the number of icons of the current device.
     * @param nContext   Context of a control point.
     * @param nIconCount Receives the number of icons.
     */
    /* Java Bridge */
    public static native int tm_get_device_icon_count_jni(int nContext, tm_int32_class_j nIconCount);

    /** Returns the description of one icon of the current device.
     * @param nContext    Context of a control point.
     * @param nIndex      Index of the icon, 0 to count-1.
     * @param nWidth      Receives the width in pixels.
     * @param nHeight     Receives the height in pixels.
     * @param strMimeType Receives the MIME type, e.g. "image/png".
     * @param strUri      Receives the absolute URL of the icon.
     */
    /* Java Bridge */
    public static native int tm_get_device_icon_info_jni(int nContext, int nIndex, tm_int32_class_j nWidth, tm_int32_class_j nHeight,
            tm_string_class_j strMimeType, tm_string_class_j strUri);
}

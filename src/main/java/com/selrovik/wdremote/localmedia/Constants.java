/*
 * Shared limits and labels for local media: queue, cache, search and browse sizes, a metadata wait
 * value, a separator string for folder browsing, three media type labels, a distance value and two
 * service ID strings.
 */
package com.selrovik.wdremote.localmedia;

public interface Constants {

    /*
     * Queue Sizes
     */
    public static final int Browse_Queue_Size = 250;
    public static final int Search_Size = 90;
    public static final int Carousel_Cache_Size = 500;
    public static final int Download_Queue_Size = 250;
    public static final int Browse_Size = 30;

    public static final int Metadata_Builder_Wait = 8000;

    public static final String Folder_Browsing_Separator = "  /  ";

    public static final String Type_Photo_Text = "Photo";
    public static final String Type_Music_Text = "Music";
    public static final String Type_Video_Text = "Video";

    public static final int DISTANCE = 30;
    
    public static final String WDTV_LocalMedia_Service_USB_ID = "1500";
    public static final String WDTV_LocalMedia_Service_ID = "1000";
}

package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The photo strip of the photo view: a {@link Gallery} of photo thumbnails, which a
 * GalleryIndicator follows.
 */
public class ImageGallery extends Gallery {
    /**
     * Adds nothing to Gallery. Inflation from XML uses the two-argument constructor.
     */
    public ImageGallery(Context context) {
        super(context);
    }

    public ImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

package com.selrovik.wdremote.localmedia.views;

import android.content.Context;
import android.view.View;

import com.selrovik.wdremote.localmedia.model.MediaModel;

/**
 * Base class for tab content views; subclasses must override getContentView.
 */
public abstract class AbstractContentView {

    /*
     * We want the context of the current activity
     */
    protected Context mContext;

    public AbstractContentView(Context context) {

        // Save the context
        mContext = context;
    }

    /**
     * Creates a view which fills the tab's contents.
     *
     * @param currentObject The object to be used in the view.
     * @return View which represents the tab contents
     */
    public View getContentView(MediaModel currentObject) throws Exception {

        // Calling this on a subclass that does not override it always throws.
        throw new Exception("Not implemented");
    }
}

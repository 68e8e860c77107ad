package com.selrovik.wdremote.ui.widget.pulltorefresh.intenal;

import android.view.View;

/**
 * Simple Interface to allow setting the Empty View of an AdapterView
 */
public interface EmptyViewMethodAccessor {

    /**
     * Calls upto android.widget.AdapterView#setEmptyView(View)
     */
    public void setEmptyView(View emptyView);

    /**
     * Should call PullToRefreshBase#setEmptyView(View) to properly setup the Empty View
     */
    public void setEmptyViewInternal(View emptyView);

}

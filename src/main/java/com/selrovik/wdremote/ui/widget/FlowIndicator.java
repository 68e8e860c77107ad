package com.selrovik.wdremote.ui.widget;

/**
 * Indicator kept in step with a ViewFlow through view switch and scroll callbacks.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
    /**
     * Sets the ViewFlow this indicator belongs to.
     */
    public abstract void setViewFlow(ViewFlow view);

    /**
     * Called when the scroll position has changed.
     * 
     * @param h Horizontal scroll position in pixels
     * @param v Vertical scroll position in pixels
     * @param oldh Previous horizontal scroll position in pixels
     * @param oldv Previous vertical scroll position in pixels
     */
    public abstract void onScrolled(int h, int v, int oldh, int oldv);
}

package com.selrovik.wdremote.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selrovik.wdremote.ui.widget.Gallery;

/**
 * A pull-to-refresh {@link Gallery}, pulled sideways: from the left past its first item, from
 * the right past its last.
 */
public class PullToRefreshGallery extends PullToRefreshBase<Gallery> {
	public PullToRefreshGallery(Context context) {
		super(context);
	}

	public PullToRefreshGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called by the base constructor with this view's own attrs, so the gallery takes the XML
	 * attributes given to this view.
	 */
	@Override
	protected Gallery createRefreshableView(Context context, AttributeSet attrs) {
		Gallery gallery = new Gallery(context, attrs);
		// The id from the layout stays with this view alone.
		gallery.setId(View.NO_ID);
		return gallery;
	}

	/**
	 * Pulls are read sideways, from either end.
	 */
	@Override
	protected boolean isHorizontal() {
		return true;
	}
}

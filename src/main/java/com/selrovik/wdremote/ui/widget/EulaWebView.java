package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the EULA dialog; Eula sets it up and loads the licence text into it.
 */
public class EulaWebView extends WebView {
    /**
     * Adds nothing to WebView; both constructors pass straight through.
     */
    public EulaWebView(Context context) {
        super(context);
    }

    public EulaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

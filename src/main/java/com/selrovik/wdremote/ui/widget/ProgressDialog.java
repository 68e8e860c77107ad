package com.selrovik.wdremote.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selrovik.wdremote.R;

/**
 * A small busy dialog: a spinning wheel and, once one is set, a message beside it.
 */
public class ProgressDialog extends Dialog {
    private final TextView mMessage;

    public ProgressDialog(Context context) {
        super(context);
        // This must come before setContentView, because the framework throws when a window feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        mMessage = (TextView) findViewById(R.id.message);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
        // A null message hides the text, so the wheel shows alone.
        mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}

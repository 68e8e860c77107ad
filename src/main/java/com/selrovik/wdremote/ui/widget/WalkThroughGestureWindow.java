/*
 * A one-time gesture walkthrough dialog. Every way of closing it records "FirstGesture" through
 * PrefStorage: a click on its views, cancel, or dismiss. The constructor builds the dialog and
 * show displays it. dismiss drops the dialog, so after that show and isShowing do nothing for this
 * instance. updateHandler shows the handle hint only when connected media is shown and the
 * activity wants the handle.
 */
package com.selrovik.wdremote.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

public class WalkThroughGestureWindow implements View.OnClickListener,
        Dialog.OnDismissListener, Dialog.OnCancelListener, View.OnTouchListener {
    private static final String tag = "WalkThroughGestureWindow";
    private Dialog dialog;
    private View content;
    private View handle;
    private MainControlActivity activity;

    public WalkThroughGestureWindow(MainControlActivity activity) {
        this.activity = activity;
        initDialog();
    }

    @Override
    public void onClick(View v) {
        Log.d(tag, "onClick");
        try {
            // The walkthrough_gesture view records the flag before closing. Every click then
            // closes the dialog, and onDismiss records the flag again.
            switch (v.getId()) {
                case R.id.walkthrough_gesture:
                    PrefStorage.updateFirstStatus(activity.getBaseContext(),
                            "FirstGesture");
                    break;
                default:
                    break;
            }
            dismiss();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    private void initDialog() {
        dismiss();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int resId = R.layout.walkthrough_gesture;
        // Phones taller than 854px get the large layout; a phone 1920px tall uses it, while
        // tablets and a 854px screen keep the normal one.
        if (!ActivityUtils.isTabletDevice() && metrics.heightPixels > 854) {
            resId = R.layout.walkthrough_gesture_large;
        }

        View view = LayoutInflater.from(activity).inflate(resId, null);
        // Returns false in onTouch, so touches on the layout still reach click listeners.
        view.setOnTouchListener(this);

        view.findViewById(R.id.walkthrough_gesture).setOnClickListener(this);
        handle = view.findViewById(R.id.walkthrough_gesture_handle);
        content = view.findViewById(R.id.walkthrough_content_layout);
        updateHandler();

        dialog = new Dialog(activity, R.style.MediaDialog);
        // Back can still cancel the dialog, but touches outside it are ignored.
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
    }

    /**
     * Does nothing unless both views were found in the inflated layout. The handle and content
     * always share the same visibility.
     */
    public void updateHandler() {
        if (handle != null && content != null) {
            if (WDRemoteState.getShowConnectedMedia() && activity.showHandle()) {
                handle.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);
            } else {
                handle.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
            }
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean isShowing() {
        return (dialog != null) && dialog.isShowing();
    }

    private void updatePrefStorage() {
        PrefStorage.updateFirstStatus(activity.getBaseContext(),
                "FirstGesture");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        updatePrefStorage();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        updatePrefStorage();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

/*
 * Builds and shows alert dialogs for local media errors, using the activity held by WDRemoteState
 * as the dialog context.
 */
package com.selrovik.wdremote.localmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.util.Log;

public class LocalMediaErrorHandler {

    private static final String tag = LocalMediaErrorHandler.class.getSimpleName();

    public static void fatalExceptionHandler(String title, String errorMessage) {
        Log.d(tag, "Fatal Error " + title + " : " + errorMessage);
        // There is no thread switch here, so callers must already be on the UI thread.
        Dialog dialog = LocalMediaErrorHandler.onCreateDialog(title, errorMessage);
        dialog.show();
    }

    public static Dialog onCreateDialog(String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WDRemoteState.getActivity());
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        return builder.create();
    }

    public static void showWarningDialog(final Activity activity, final String title, final String errorMessage) {
        // Posts the work to the given activity's UI thread, so this may be called from background
        // threads; the dialog itself is still built on WDRemoteState's activity.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(WDRemoteState.getActivity());
                builder.setTitle(title);
                builder.setMessage(errorMessage);
                // The single button is labelled from the given activity's resources and just
                // cancels the dialog.
                builder.setPositiveButton(activity.getString(R.string.tap_description),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //hide dialog box
                                dialog.cancel();
                            }
                        });
                builder.create();
                builder.show();
            }
        });
    }

}

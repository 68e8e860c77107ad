/*
 * Builds and shows the app's alert dialogs and keeps a list of the dialogs each activity still has
 * open. Every public builder ends in show. show adds the dialog to its activity's list under the
 * map's lock, then sets a dismiss listener that takes the dialog out again before calling the
 * caller's own listener. removeDialog takes an activity's whole list out of the map and dismisses
 * what is still showing. Button clicks go through run, which accepts a null action, or through the
 * dontShowAgain listeners, which first store the checkbox choice through remember.
 */
package com.selrovik.wdremote.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.util.PrefStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alert dialogs of the app. Each dialog shown is kept with its activity until it is dismissed, so
 * removeDialog can close what an activity still shows when it pauses.
 */
public class DialogUtils {

    private static final String TAG = "DialogUtils";

    /**
     * Keyed by activity. Every read and write locks on the map itself, since WeakHashMap does no
     * locking of its own.
     */
    private static final Map<Activity, List<Dialog>> sDialogs = new WeakHashMap<Activity, List<Dialog>>();

    /**
     * A dialog with OK and Cancel; the matching runnable (either may be null) runs on the click.
     */
    public static void showAlertDialog(Activity activity, int iconRes, String title, String message,
            Runnable onOk, Runnable onCancel, DialogInterface.OnDismissListener onDismiss) {
        // run wraps each runnable, so a null one only lets the button close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(iconRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, run(onOk))
                .setNegativeButton(android.R.string.cancel, run(onCancel));
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The dialog is tracked in show, so removeDialog can close it later.
        show(activity, builder.create(), onDismiss);
    }

    /**
     * A message with an OK button only.
     */
    public static void alert(Activity activity, String title, String message, Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, run(onOk));
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // No dismiss listener is passed, so only the tracking listener from show runs on dismiss.
        show(activity, builder.create(), null);
    }

    /**
     * A question with OK, Cancel and a "don't show again" box. With the box ticked, either button
     * stores "yes" under prefKey in the preferences file prefsName, which the caller reads to
     * skip the question from then on.
     */
    public static void dontShowAgain(final Activity activity, Drawable icon, String title, String message,
            final Runnable onOk, final Runnable onCancel, final String prefsName, final String prefKey) {
        // Inflated with a null parent because the builder's setView attaches it. The layout
        // supplies the message text view and the checkbox looked up below.
        View view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_dont_show_again, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // Both click listeners read this checkbox when clicked, so the tick state at that moment
        // is what counts.
        final CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.dont_show_again);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference is written before the caller's action runs, so an action
                        // that reads it already sees the stored choice.
                        remember(activity, dontShowAgain, prefsName, prefKey);
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remember(activity, dontShowAgain, prefsName, prefKey);
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                });
        // Without an icon or title the dialog shows only the inflated view and its buttons.
        if (icon != null) {
            builder.setIcon(icon);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        show(activity, builder.create(), null);
    }

    /**
     * Dismisses every dialog the activity still shows.
     */
    public static void removeDialog(Activity activity) {
        List<Dialog> dialogs;
        // The list leaves the map before any dismissal. Each dismiss fires the listener from show,
        // which then finds no entry for the activity and leaves the list being iterated untouched.
        synchronized (sDialogs) {
            dialogs = sDialogs.remove(activity);
        }
        // Null when the activity never showed a dialog here, or its list was already taken by an
        // earlier call.
        if (dialogs == null) {
            return;
        }
        for (Dialog dialog : dialogs) {
            // Dialogs no longer showing are skipped.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // The count covers every dialog found for the activity, including any skipped as not
        // showing.
        Log.d(TAG, "removeDialog: " + dialogs.size() + " dismissed");
    }

    private static void remember(Context context, CheckBox dontShowAgain, String prefsName, String prefKey) {
        // An unticked box writes nothing, so a choice stored earlier is never cleared here.
        if (dontShowAgain.isChecked()) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                    .putString(prefKey, PrefStorage.VAL_YES).commit();
        }
    }

    /**
     * The null check runs at click time, so callers may pass null for any button they don't need.
     */
    private static DialogInterface.OnClickListener run(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }

    private static void show(final Activity activity, final Dialog dialog,
            final DialogInterface.OnDismissListener onDismiss) {
        synchronized (sDialogs) {
            List<Dialog> dialogs = sDialogs.get(activity);
            // The activity's list is created with its first dialog.
            if (dialogs == null) {
                dialogs = new ArrayList<Dialog>();
                sDialogs.put(activity, dialogs);
            }
            dialogs.add(dialog);
        }
        // This replaces any dismiss listener already on the dialog, so a caller's listener runs
        // only when passed in as onDismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                synchronized (sDialogs) {
                    // The list is looked up again at dismiss time rather than captured. A dialog
                    // dismissed after removeDialog then finds no list and changes nothing.
                    List<Dialog> dialogs = sDialogs.get(activity);
                    if (dialogs != null) {
                        dialogs.remove(dialog);
                    }
                }
                if (onDismiss != null) {
                    onDismiss.onDismiss(di);
                }
            }
        });
        // Shown last, after the dialog is tracked and its listener is set, so even a dismissal
        // right after showing takes it out of the list.
        dialog.show();
    }
}

/*
 * Shows a licence agreement dialog once and stores acceptance in private shared preferences, under
 * a key tied to CURRENT_VERSION. When that flag is set, show returns at once. Otherwise it builds
 * an AlertDialog from getBuilder whose body is a web view loaded from an asset chosen by locale,
 * keeps the dialog in the static mDialog and returns false. Accepting writes the flag and then
 * notifies the activity if it implements OnEulaAgreedTo; declining or cancelling dismisses the
 * dialog and finishes the activity.
 */
package com.selrovik.wdremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wdremote.ui.widget.EulaWebView;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Eula
{
    /**
     * Part of the stored preference key, so changing this value makes users who accepted earlier
     * see the dialog again.
     */
    private static String CURRENT_VERSION = "A08-1";
    private static String ASSET_EULA = "EULA";
    private static final String PREFERENCES_EULA = "eula";
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted" + CURRENT_VERSION;
    /**
     * Static, so it holds the last dialog shown by any instance; refuse clears it and closeDialog
     * dismisses it.
     */
    public static Dialog mDialog = null;

    /**
     * Callback for the activity passed to show, invoked only after the acceptance flag has been
     * written.
     */
    public interface OnEulaAgreedTo
    {
        void onEulaAgreedTo();
    }

    /**
     * Displays the EULA if necessary.
     *
     * @param activity The Activity to finish if the user declines the EULA.
     * @return Whether the user has agreed already.
     */
    public boolean show(final Activity activity)
    {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
        final String accepted = PREFERENCE_EULA_ACCEPTED;

        // Defaults to false, so a fresh install or a new CURRENT_VERSION key falls through to
        // building the dialog.
        if (preferences.getBoolean(accepted, false))
        {
            return true;
        }
        
        AlertDialog.Builder builder = getBuilder(activity);

        builder.setTitle(R.string.eula_title);
        // Cancelable so the back key reaches the cancel listener below, which treats it the same
        // as pressing cancel; touches outside are blocked separately further down.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                // The flag is written before the callback, so the activity finds the agreement
                // already stored; the AlertDialog button dismisses the dialog on its own.
                accept(preferences, accepted);
                if (activity instanceof OnEulaAgreedTo)
                {
                    ((OnEulaAgreedTo)activity).onEulaAgreedTo();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                refuse(activity);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            public void onCancel(DialogInterface dialog)
            {
                refuse(activity);
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView tv = new TextView(activity);
        // Invisible but still laid out, so it keeps its space and works as a spacer that sizes the
        // dialog; GONE would take no space.
        tv.setVisibility(View.INVISIBLE);

        final WindowManager windowManager = activity.getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        // Takes the longer screen side in either orientation; on an 800 by 1280 display this is
        // 1280.
        int windowWidth = Math.max(display.getWidth(), display.getHeight());


        layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (ActivityUtils.isTabletDevice())
        {
            // On tablets the spacer is 70 percent of that longer side, for example 1280 * 0.7 =
            // 896 pixels wide and 2000 tall; on phones the width wraps.
            tv.setLayoutParams(new LinearLayout.LayoutParams((int)(windowWidth * 0.7), 2000));
        }
        else
        {
            tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 2000));
        }
        EulaWebView webView = new EulaWebView(activity);

        webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The page comes from the app's asset folder, picked from the current default locale.
        loadData(activity, webView, getEulaAsset());

        layout.addView(webView);
        layout.addView(tv);

        builder.setView(layout);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        if (mDialog != null)
        {
            mDialog.show();
        }

        // False means agreement is still pending; the caller learns of a later acceptance only
        // through OnEulaAgreedTo.
        return false;
    }

    /**
     * Uses the Holo dark theme on API 14 and later, where that constructor exists, and the default
     * theme before it.
     */
    public static AlertDialog.Builder getBuilder(final Activity activity)
    {
    		AlertDialog.Builder builder = null;
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        		builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        }
        else
        {
        		builder = new AlertDialog.Builder(activity);
        }
        
        return builder;
    }

    private void loadData(final Activity activity, final WebView webView, final String fileName)
    {
        InputStream fin = null;
        try
        {
            final String url = "file:///android_asset/" + getEulaAsset();
            webView.loadUrl(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != fin)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This function allows a user of the library to close the EULA dialog that is used to display the contents of the
     * EULA.
     */
    public void closeDialog()
    {
        // Any exception from dismissing is logged rather than thrown, so callers can call this
        // whether or not a dialog was shown.
        try
        {
            if (null != mDialog)
            { //Close the dialog.
                mDialog.dismiss();
            }
        }
        catch (Exception e)
        { // Just in case we made a mistake and the object we thought was a dialog wasn't.
            Log.e(ASSET_EULA, "close Eula Dialog exception ", e);
        }
    }

    private static void accept(SharedPreferences preferences, String accepted)
    {
        // commit writes synchronously and its result is not checked; if the write fails the flag
        // stays false and show displays the dialog again next time.
        preferences.edit().putBoolean(accepted, true).commit();
    }

    private static String getEulaAsset()
    {
        String assetFile = null;

        try
        {
            final Locale locale = Locale.getDefault();
            // The language name is taken in US English, so a German locale gives German whatever
            // the device language, which keeps the comparisons below stable.
            final String displayLang = locale.getDisplayLanguage(Locale.US);

                if (displayLang == null || displayLang.equalsIgnoreCase("English"))
                {
                    assetFile = ASSET_EULA + "-EN.html";
                }
                else if (displayLang.equalsIgnoreCase("German"))
                {
                    assetFile = ASSET_EULA+"-DE.html";
                }
                else if (displayLang.equalsIgnoreCase("Spanish"))
                {
                    assetFile = ASSET_EULA+"-ES.html";
                }
                else if (displayLang.equalsIgnoreCase("French"))
                {
                    assetFile = ASSET_EULA+ "-FR.html";
                }
                else if (displayLang.equalsIgnoreCase("Italian"))
                {
                    assetFile = ASSET_EULA+"-IT.html";
                }
                else if (displayLang.equalsIgnoreCase("Japanese"))
                {
                    assetFile = ASSET_EULA+ "-JA.html";
                }
                else if (displayLang.equalsIgnoreCase("Korean"))
                {
                    assetFile = ASSET_EULA+ "-KO.html";
                }
                else if (displayLang.equalsIgnoreCase("Portuguese"))
                {
                    assetFile = ASSET_EULA+ "-PT.html";
                }
                else if (displayLang.equalsIgnoreCase("Russian"))
                {
                    assetFile = ASSET_EULA+ "-RU.html";
                }
                else if (locale.equals(Locale.SIMPLIFIED_CHINESE))
                {
                    assetFile = ASSET_EULA+ "-ZH-CN.html";
                }
                else if (locale.equals(Locale.TRADITIONAL_CHINESE))
                {
                    assetFile = ASSET_EULA + "-ZH-TW.html";
                }
        }
        catch (Exception e)
        {
            // Ignore exceptions; the fallback below is used.
        }

        // Reached when no branch matched or when an exception was thrown above.
        if (null == assetFile)
        {
            assetFile = ASSET_EULA + "-EN";
        }

        return assetFile;
    }

    /**
     * Shared by the cancel button and the cancel listener; clearing mDialog lets a later show
     * start fresh before the calling activity is finished.
     */
    private static void refuse(Activity activity)
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
        activity.finish();
    }
}

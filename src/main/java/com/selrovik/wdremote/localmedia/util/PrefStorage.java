/*
 * Keeps the local-media settings in Android SharedPreferences through static helpers. Each helper
 * opens a named preference file in private mode on every call. The selected server UUID lives in
 * "PrefMedia", per-server metadata flags in "PrefMetadata" keyed by server id, and first-run flags
 * and the content-info choice in "PrefTv". The debug switch lives in the app's default
 * preferences. Most readers log any exception and fall back to a default. Writers use apply(), so
 * a read made right after a write in the same process already sees the new value.
 */
package com.selrovik.wdremote.localmedia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selrovik.wdremote.util.Log;

public class PrefStorage {
    /**
     * Fully qualified class name, used as the log tag for every caught exception.
     */
    private static final String tag = PrefStorage.class.getName();
    
    /**
     * Preference file names; PREFS_DMS is used as a key inside the PREFS_Media file rather than as
     * a file name.
     */
    public static final String PREFS_Media = "PrefMedia";
    public static final String PREFS_DMS = "PrefDMS";
    public static final String PREFS_METADATA = "PrefMetadata";
    public static final String PREFS_TV = "PrefTv";
    
    /**
     * Keys inside PREFS_TV; a missing key reads as true, and updateFirstStatus writes false to
     * clear one.
     */
    public static final String FIRST_START = "FirstStart";
    public static final String FIRST_MEDIA = "FirstMedia";
    public static final String FIRST_SERVICE = "FirstService";
    public static final String FIRST_SETTING = "FirstSetting";
    public static final String FIRST_GESTURE = "FirstGesture";
    
    /**
     * Stored as the string VAL_YES or VAL_NO rather than as a boolean.
     */
    public static final String DONT_SHOW_GET_CONTENT_INFO = "DontShowGetContentInfo";
    
    public static final String VAL_YES = "yes";
    public static final String VAL_NO = "no";
    
    /**
     * Key in the default shared preferences, not in any of the named files above.
     */
    public static final String KEY_DEBUG_ENABLE = "debug.enable";

    /*
     * function to store and return the selected DMS UUID
     */
    public static String getDMSUUID(Context context){
        // Starts empty so that a thrown lookup still returns ""; an unset preference also gives ""
        // through the default.
        String dms_uuid = new String();
        
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_Media, Context.MODE_PRIVATE);
            dms_uuid = settings.getString(PREFS_DMS, "");
        } catch (Exception e){
            Log.e(tag, "getDMSUUID", e);    
        }
        
        return dms_uuid;
    }
    
    /**
     * Replaces the single stored selection; the reader defaults to "", so an empty result means
     * nothing was chosen.
     */
    public static void setDMSUUID(Context context, String dms_uuid){
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_Media, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREFS_DMS, dms_uuid);
            editor.apply();
        } catch (Exception e){
            Log.e(tag, "setDMSUUID", e);
        }
    }
    
    /*
     * function to query and update the metadata build status
     */
    public static boolean isMetadataBuilt(Context context, String dmsId){
        // Each server id has its own boolean key; an unknown id or any exception gives false.
        boolean isBuilt = false;
        
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_METADATA, Context.MODE_PRIVATE);
            isBuilt = settings.getBoolean(dmsId, false);
        } catch (Exception e){
            Log.e(tag, "isMetadataBuild", e);
        }
        
        return isBuilt;
    }
    
    /**
     * Writes under dmsId, so isMetadataBuilt(context, dmsId) returns status; storing false makes
     * the id read like one never stored.
     */
    public static void updateMetadataStatus(Context context, String dmsId, boolean status){
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_METADATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putBoolean(dmsId, status);
            editor.apply();
        } catch (Exception e){
            Log.e(tag, "updateMetadataStatus", e);            
        }
    }
    
    /*
     * function to query and update the 1st start
     */
    public static boolean isFirstStart(Context context){
        // Below API 14 the method returns false without reading preferences; from API 14 up, a
        // missing key or a read error both give true.
        boolean isFirst = false;
        
        // Only for Android 4.0+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
                isFirst = settings.getBoolean(FIRST_START, true);
            } catch (Exception e){
                Log.e(tag, "isFirstStart", e);
                isFirst = true;
            }
        }
        
        return isFirst;
    }
    
    /**
     * Unlike the other first-run checks, there is no API-level gate: FIRST_MEDIA is read on every
     * version, and an exception keeps the initial true.
     */
    public static boolean isFirstMedia(Context context){
        boolean isFirst = true;
        
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
            isFirst = settings.getBoolean(FIRST_MEDIA, true);
        } catch (Exception e){
            Log.e(tag, "isFirstMedia", e);
        }
        
        return isFirst;
    }
    
    /**
     * Same rule as isFirstStart: false before API 14, otherwise the stored flag defaulting to
     * true, and true after an exception.
     */
    public static boolean isFirstService(Context context) {
        boolean isFirst = false;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
                isFirst = settings.getBoolean(FIRST_SERVICE, true);
            } catch (Exception e) {
                Log.e(tag, "isFirstService", e);
                isFirst = true;
            }
        }
        
        return isFirst;
    }
    
    /**
     * Same API gate and defaults as isFirstStart, applied to FIRST_SETTING.
     */
    public static boolean isFirstSetting(Context context) {
        boolean isFirst = false;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
                isFirst = settings.getBoolean(FIRST_SETTING, true);
            } catch (Exception e) {
                Log.e(tag, "isFirstSetting", e);
                isFirst = true;
            }
        }
        
        return isFirst;
    }

    /**
     * Same API gate and defaults as isFirstStart, applied to FIRST_GESTURE.
     */
    public static boolean isFirstGesture(Context context) {
        boolean isFirst = false;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
                isFirst = settings.getBoolean(FIRST_GESTURE, true);
            } catch (Exception e) {
                Log.e(tag, "isFirstGesture", e);
                isFirst = true;
            }
        }
        
        return isFirst;
    }

    /**
     * Writes false under the given key, normally one of the FIRST_* names, after which the
     * matching isFirst method returns false.
     */
    public static void updateFirstStatus(Context context, String first){
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putBoolean(first, false);
            editor.apply();
        } catch (Exception e){
            Log.e(tag, "updateFirstStatus", e);
        }
    }
    
    /*
     * function to query whether the get content info should not be shown
     */
    public static boolean DontShowGetContentInfo(Context context) {
        // A missing key defaults to VAL_NO, and only an exact "yes" returns true; a non-string
        // stored under this key makes getString throw, which is caught and gives false.
        boolean isYes = false;
        
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
            String prefString = settings.getString(DONT_SHOW_GET_CONTENT_INFO, VAL_NO);
            if(prefString.equals(VAL_YES))
                isYes = true;
        } catch (Exception e) {
            Log.e(tag, "DontShowGetContentInfo", e);
        }

        return isYes;
    }

    /*
     * function to query and update the logging
     */
    public static boolean GetLogEnabled(Context context){
        // With nothing stored, the default is the current Log.DEBUG value, so the preference
        // overrides it only once written; an exception yields false.
        boolean isDebug = false;
        
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            isDebug = settings.getBoolean(KEY_DEBUG_ENABLE, Log.DEBUG.get());
        } catch (Exception e){
            Log.e(tag, "GetLogEnabled", e);
        }
        
        return isDebug;
    }
    
    /**
     * Has no try/catch, so an exception from the preferences reaches the caller.
     */
    public static void updateLogEnabled(Context context, boolean isDebug){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);    
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putBoolean(KEY_DEBUG_ENABLE, isDebug);
        editor.apply();
    }
    
    /**
     * Generic string writer with no try/catch; writing VAL_YES under DONT_SHOW_GET_CONTENT_INFO in
     * PREFS_TV through it makes DontShowGetContentInfo return true.
     */
    public static void updateSharedPreferences(Context context, String sharedName, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }
    
}

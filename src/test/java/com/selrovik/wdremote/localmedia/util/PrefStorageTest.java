/*
 * Checks three things in PrefStorage: the first-run flags, the debug-log preference that
 * Log.initDebugLevel reads, and the content-info prompt flag. Each test starts from preferences
 * that are not yet set. Log.DEBUG is a static switch shared across tests, so it is turned off
 * after every test.
 */
package com.selrovik.wdremote.localmedia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.selrovik.wdremote.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetLog() {
        // Log.DEBUG outlives the test; without this reset, logging turned on in one test would
        // still be on in the next.
        Log.DEBUG.set(false);
    }

    @Test
    public void firstRunFlagsAreSetUntilEachIsCleared() {
        assertTrue(PrefStorage.isFirstStart(context));
        assertTrue(PrefStorage.isFirstGesture(context));

        // Clearing FIRST_START leaves the other first-run flags set.
        PrefStorage.updateFirstStatus(context, PrefStorage.FIRST_START);

        assertFalse(PrefStorage.isFirstStart(context));
        assertTrue(PrefStorage.isFirstGesture(context));
        assertTrue(PrefStorage.isFirstMedia(context));
    }

    @Test
    public void loggingFollowsTheDebugPreference() {
        assertFalse(PrefStorage.GetLogEnabled(context));
        // This message is logged while debugging is off, so ShadowLog records nothing for it.
        Log.d("PrefStorageTest", "hidden");

        PrefStorage.updateLogEnabled(context, true);
        // The preference takes effect only once initDebugLevel reads it, so only the message
        // logged after this call is recorded.
        Log.initDebugLevel(context);
        Log.d("PrefStorageTest", "shown");

        assertTrue(PrefStorage.GetLogEnabled(context));
        // There is exactly one entry because the hidden message was never written.
        assertEquals(1, ShadowLog.getLogsForTag("PrefStorageTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("PrefStorageTest").get(0).msg);
    }

    @Test
    public void contentInfoPromptIsSkippedOnlyForYes() {
        assertFalse(PrefStorage.DontShowGetContentInfo(context));
        // Only VAL_YES turns the flag on; any other stored value, here maybe, still reads as
        // false.
        PrefStorage.updateSharedPreferences(context, PrefStorage.PREFS_TV, PrefStorage.DONT_SHOW_GET_CONTENT_INFO, "maybe");
        assertFalse(PrefStorage.DontShowGetContentInfo(context));
        PrefStorage.updateSharedPreferences(context, PrefStorage.PREFS_TV, PrefStorage.DONT_SHOW_GET_CONTENT_INFO, PrefStorage.VAL_YES);
        assertTrue(PrefStorage.DontShowGetContentInfo(context));
    }
}

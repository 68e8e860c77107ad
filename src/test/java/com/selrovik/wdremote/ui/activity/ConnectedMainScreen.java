package com.selrovik.wdremote.ui.activity;

import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.util.ActivityUtils;

import org.robolectric.Robolectric;

/**
 * The main screen as the metadata code sees it once connected to the player stand-in at
 * 127.0.0.1: the app's database and the player's URL, the two answers its onCreate and connect
 * give. The screen itself does not build here yet (its layouts belong to the main-screen work), so
 * the metadata tests use this in its place, made the app's activity as onCreate does.
 */
public class ConnectedMainScreen extends MainControlActivity {

    /**
     * Builds the screen without running any lifecycle step, so its own onCreate never runs;
     * registering it as the app's activity is done here instead.
     */
    public static MainControlActivity open() {
        MainControlActivity activity = Robolectric.buildActivity(ConnectedMainScreen.class).get();
        WdRemoteApplication.getInstance().setActivity(activity);
        return activity;
    }

    @Override
    public DataBaseAgent getDataBaseAgent() {
        // Hands back the app's own database, so what the metadata code writes is what the tests
        // read back.
        return WdRemoteApplication.getInstance().getDataBaseAgent();
    }

    @Override
    public String getUrl() {
        return ActivityUtils.getUrl("http://127.0.0.1");
    }
}

package com.selrovik.wdremote;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

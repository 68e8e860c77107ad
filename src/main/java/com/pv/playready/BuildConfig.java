package com.pv.playready;

/* Build-time configuration properties for the project. */
public class BuildConfig {
    public static final String PROVISIONING_MODE = "MODE_DOWNLOAD_CERTS";
    public static final boolean useStagingServerForPlayReadyProvisioning = false;
}

package com.pv.twonky.downloadmanager;

import com.pv.download.AnyDownloadManagerService;

/**
 * The service DMHelperImpl starts, which holds the process-wide DownloadManager while downloads
 * run.
 */
public class DMService extends AnyDownloadManagerService {
}

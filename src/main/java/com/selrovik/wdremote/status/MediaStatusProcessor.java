/*
 * Contract for turning one playback service record into updates on the main control activity.
 */
package com.selrovik.wdremote.status;

import com.selrovik.wdremote.status.model.Service;
import com.selrovik.wdremote.ui.activity.MainControlActivity;

public interface MediaStatusProcessor {
    public void $process (Service serviceData, MainControlActivity mActivity);
}

/*
 * Lists discovered devices during the walkthrough, lets the user mark one as selected, and keeps
 * the WalkthroughActivity's progress bar and tip in step with whether the list is empty. Selection
 * is held as a device ID only, so getSelectedDevice resolves it against the current entries on
 * demand. Rows are built from the walkthrough_device_item layout, with an icon chosen from the
 * device's type and model name.
 */
package com.selrovik.wdremote.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.WalkthroughActivity;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

public class WalkthroughDeviceListAdapter extends BaseDeviceListAdapter {
    private static final String tag = "WalkthroughDeviceListAdapter";
    
    private WalkthroughActivity mActivity;
    
    /**
     * Device ID of the user's choice; null means nothing is selected.
     */
    private String selectDeviceId;
    
    public WalkthroughDeviceListAdapter(WalkthroughActivity activity, DataBaseAgent dataBaseAgent) {
        super(dataBaseAgent);
        
        mActivity = activity;
    }
    
    public synchronized void addSingleDevice(LocalDevice device) {
        super.addSingleDevice(device);
        // Checks the list after the base merge, so the progress bar and tip are hidden once any
        // device is listed, even if this call added nothing.
        if (!mDeviceList.isEmpty()) {
            mActivity.setDeviceProgressBarVisible(false);
            mActivity.setTipVisible(false);
        }
    }
    
    public synchronized void remove(LocalDevice device) {
        try {
            Log.d(tag, "Remove device: " + device);
            
            if(mDeviceList != null && !mDeviceList.isEmpty() && device != null) {
                mDeviceList.remove(device);
            }
            
            // The tip reappears once the last device is gone; notification happens even when
            // nothing was removed.
            if(mDeviceList != null && mDeviceList.isEmpty()) {
                mActivity.setTipVisible(true);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
    
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        try {
            Log.d(tag, "getView, position: " + position);
            // convertView is never reused; a fresh row is inflated on every call.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.walkthrough_device_item, null);
            ImageView image = (ImageView)convertView.findViewById(R.id.device_icon);
            TextView text   = (TextView)convertView.findViewById(R.id.device_name);
            ImageView checlkbox   = (ImageView)convertView.findViewById(R.id.device_checkbox);
            
            LocalDevice device = this.getItem(position);
            // The row's tag carries the device ID.
            convertView.setTag(device.getDeviceID());
            
            // Any type other than 4, 5 or 6 keeps this default icon; type 4 further splits on the
            // model name "WD TV".
            int drawableId = R.drawable.icon_wdtvlivehub;
            switch(device.getWdTvLiveType()) {
                case 4:
                    if(device.getModelName().equals("WD TV")) {
                        drawableId = R.drawable.icon_wdtvliverpool;
                    } else {
                        drawableId = R.drawable.icon_wdtvlive;
                    }
                    break;
                    
                case 5:
                    drawableId = R.drawable.icon_wdtvlivebungalow;
                    break;
                    
                case 6:
                    drawableId = R.drawable.icon_wdtvplay;
                    break;
            }
            
            image.setImageResource(drawableId);
            text.setText(device.getName());
            
            // The checkbox shows as selected only for the row whose device ID equals
            // selectDeviceId.
            mActivity.setCheckBoxSelect(checlkbox, (selectDeviceId != null && StringUtils.isEquals(selectDeviceId, device.getDeviceID())));

            String msg = "getView _1_, position: " + position;
            Log.d(tag, msg);
        } catch (Exception e) {
            // Exceptions, such as a null device from an empty list, are logged and the partly
            // filled row is still returned.
            Log.e(tag, e.getMessage(), e);
        }

        return convertView;
    }
    
    public void setSelectedDeviceId(String id) {
        selectDeviceId = id;
    }

    public String getSelectedDeviceId() {
        return selectDeviceId;
    }
    
    /**
     * Linear search by ID; returns null when nothing is selected, the list is empty, or the
     * selected ID is no longer listed.
     */
    public LocalDevice getSelectedDevice() {
        LocalDevice ret = null;
        
        if (selectDeviceId != null && mDeviceList != null && !mDeviceList.isEmpty()) {
            for (LocalDevice device : mDeviceList) {
                if (selectDeviceId.equals(device.getDeviceID())) {
                    ret = device;
                    break;
                }
            }
        }
        
        return ret;
    }
}

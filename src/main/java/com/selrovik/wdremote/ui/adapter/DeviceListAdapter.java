/*
 * Shows the main screen's device list and keeps the owning MainControlActivity in step with it.
 * Adds, removals and clear call back into the activity to refresh its handle drawable. Removing a
 * device so that exactly one entry remains makes the activity connect to that entry.
 * reSetDevicesState applies a connection state to the selected device, marks all others
 * unconnected, and can drop the selected device when it went offline.
 */
package com.selrovik.wdremote.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.DeviceItemView;
import com.selrovik.wdremote.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceListAdapter extends BaseDeviceListAdapter {
    private static final String tag = "DeviceListAdapter";
    private MainControlActivity mActivity;
    private View.OnClickListener mInfoButtonListener;
    
    public DeviceListAdapter(MainControlActivity activity, DataBaseAgent dataBaseAgent, View.OnClickListener infoButtonListener) {
        super(dataBaseAgent);
        
        mActivity = activity;
        mInfoButtonListener = infoButtonListener;
    }
    
    /**
     * Appends without the ID, host or name checks of addSingleDevice, so duplicates can enter the
     * list; a null argument throws.
     */
    public synchronized void addToList(List<LocalDevice> mList) {
        if (mDeviceList == null)
            mDeviceList = new ArrayList<LocalDevice>();
        mDeviceList.addAll(mList);
        notifyDataSetChanged();
    }
    
    public synchronized void addSingleDevice(LocalDevice device) {
        // The activity update and notification below run even when the base method ignored the
        // device or returned early.
        super.addSingleDevice(device);
        Log.d(tag, "addSingleDevice");
        print();
        mActivity.setHandleDrawable();
        notifyDataSetChanged();
    }
    
    public synchronized void remove(LocalDevice device) {
        try {
            Log.d(tag, "Remove device: " + device); 
            if(mDeviceList != null && !mDeviceList.isEmpty() && device != null) {
                // Removal uses LocalDevice equality, and the follow-up runs whether or not
                // anything matched.
                mDeviceList.remove(device);
                afterRemoveDevice();
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }
    
    private void afterRemoveDevice() {
        mActivity.setHandleDrawable();
        // With one device left it is connected automatically; dropping to zero connects nothing.
        if (getCount() == 1) {
            mActivity.connectDevice(getItem(0));
        }
        notifyDataSetChanged();
    }

    @Override
    public synchronized void clear() {
        Log.d(tag, "clear()");
        super.clear();
        mActivity.setHandleDrawable();
        notifyDataSetChanged();
    }
    
    /**
     * Empties the list like clear, but without calling back into the activity.
     */
    public void cleanup() {
        Log.d(tag, "cleanup()");
        super.clear();
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        DeviceItemView convertDeviceItemView = null;
        
        // Returns a null view when there are no devices.
        if(mDeviceList == null || this.isEmpty())
            return convertDeviceItemView;
        
        Log.d(tag, "getView");
        
        try {
            if (convertView == null) {
                Log.d(tag, "getView, convertView == null");

                convertDeviceItemView = new DeviceItemView(mActivity, mInfoButtonListener, false);
            } else {
                Log.d(tag, "getView, convertView");

                // A recycled row is assumed to be a DeviceItemView; any other view type throws
                // here, is caught below, and null is returned.
                convertDeviceItemView = (DeviceItemView) convertView;
            }
    
            LocalDevice device = this.getItem(position);
            convertDeviceItemView.setDevice(device);
            
            String info = String.format("getView, ssid: %s, name: %s, uuid: %s, host: %s, connect: %s",
                    device.getSsid(), device.getName(), device.getDeviceID(), device.getHost(), device.getConnectState().name());
            Log.i(tag, info);
        }
        catch(Exception e){
            Log.e(tag, "getView Exception: " + e.getClass().getName());
            Log.e(tag, e.getMessage(), e);
        }
        
        return convertDeviceItemView;
    }
    
    /**
     * Matches by device ID. Returns true only when the selected device was removed because
     * isOffline was set; state changes alone get no notification here.
     */
    public synchronized boolean reSetDevicesState(LocalDevice selectDevice, GlobalConstant.DeviceState connectState,
            boolean isOffline) {
        boolean deleteConectedDevice = false;
        if (selectDevice != null && mDeviceList != null && !mDeviceList.isEmpty()) {
            Log.d(tag, "reSetDevicesState");

            print();
            try {
                for (Iterator<LocalDevice> iter = mDeviceList.iterator(); iter.hasNext();) {
                    LocalDevice device = iter.next();
                    if(device.getDeviceID().equals(selectDevice.getDeviceID())) {
                        device.setConnectState(connectState);
                        if(isOffline) {
                            iter.remove();
                            // Runs inside the loop after iter.remove, so getCount already excludes
                            // the removed device.
                            afterRemoveDevice();
                            deleteConectedDevice = true;
                        }
                    }
                    else {
                        device.setConnectState(GlobalConstant.DeviceState.DEVICE_NO_CONNECT);
                    }
                }
                
                if (deleteConectedDevice) {
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }

            Log.d(tag, "reSetDevicesState _1_");
            print();

        }
        
        return deleteConectedDevice;
    }
}

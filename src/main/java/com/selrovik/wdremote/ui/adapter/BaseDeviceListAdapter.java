/*
 * Keeps an in-memory list of discovered LocalDevice entries behind an Android BaseAdapter and
 * merges newly found devices into it. addSingleDevice is the main entry point. A device whose ID
 * is already listed only refreshes the stored entry through the DataBaseAgent. Otherwise host
 * clashes are resolved and the display name is made unique before the device is appended and
 * listeners are notified. List mutators and lookups are synchronized on the adapter, and getView
 * returns null here so subclasses supply the row views.
 */
package com.selrovik.wdremote.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseDeviceListAdapter extends BaseAdapter {
    private static final String tag = "BaseDeviceListAdapter";
    /**
     * Starts empty; setDeviceList may swap in the caller's own list object, which this adapter
     * then mutates directly.
     */
    protected List<LocalDevice> mDeviceList;
    /**
     * Passed to LocalDevice.updateDevice when a listed device reports a changed name or host.
     */
    protected DataBaseAgent mDataBaseAgent;
    
    protected BaseDeviceListAdapter(DataBaseAgent dataBaseAgent){
        mDataBaseAgent = dataBaseAgent;
        
        mDeviceList = new ArrayList<LocalDevice>();
    }

    @Override
    public int getCount() {
        if(mDeviceList == null || mDeviceList.isEmpty())
            return 0;
        
        return mDeviceList.size();
    }
    
    @Override
    public LocalDevice getItem(int position)
    {
        if(mDeviceList == null || this.isEmpty())
            return null;
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return mDeviceList.size() == 0;
    }
    
    public synchronized void setDeviceList(List<LocalDevice> mList) {
        // The old list is emptied in place before being dropped, so any other holder of it sees it
        // cleared; passing the current list keeps its contents.
        if(mDeviceList != null && mDeviceList != mList)
            mDeviceList.clear();
        mDeviceList = mList;
    }

    public synchronized List<LocalDevice> getDeviceList() {
        return mDeviceList;
    }

    /**
     * Compares against each entry's getName(), not its display name; null entries are skipped and
     * a null list yields false.
     */
    public synchronized boolean hasSameName(String name) {
        boolean isSame = false;
        if(mDeviceList != null) {
            for (LocalDevice device : mDeviceList) {
                if (device != null) {
                    if (StringUtils.isEquals(name, device.getName())) {
                        isSame = true;
                        break;
                    }
                }
            }
        }

        return isSame;
    }
    
    public String getHost(LocalDevice checkDevice) {
        return checkDevice.getHost();
    }

    public synchronized void clear()
    {
        // Notifies only when something was actually removed.
        if (mDeviceList != null && !mDeviceList.isEmpty()) {
            mDeviceList.clear();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
    
    /**
     * Matches by device ID. On a match the stored entry is updated only if name or host differ,
     * and true tells the caller not to add the new object. Any exception, such as a null ID or
     * name, is logged and yields false.
     */
    protected synchronized boolean checkAndUpdateTheSameUUID(LocalDevice checkDevice) {
        boolean isSame = false;
        try {
            if(mDeviceList != null && !mDeviceList.isEmpty()) {
                for (LocalDevice device : mDeviceList) {
                    if (device.getDeviceID().equals(checkDevice.getDeviceID())) {
                        if (!checkDevice.getName().equals(device.getName()) || !checkDevice.getHost().equals(device.getHost())) {
                            device.updateDevice(mDataBaseAgent, checkDevice);
                        }
                        
                        isSame = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        
        return isSame;
    }
    
    public synchronized void addSingleDevice(LocalDevice device) {
        if (device != null && mDeviceList != null && !mDeviceList.contains(device)) {
            // A device ID containing a dot marks a device from the secondary check. Such a device
            // yields to any listed entry on the same host, while any other device evicts listed
            // entries sharing its host.
            boolean fromSecondaryCheck = device.getDeviceID().indexOf(".") > -1;
            String msg = String.format("addSingleDevice, fromSecondaryCheck: %b, host: %s, name: %s",
                    fromSecondaryCheck, device.getHost(), device.getName());
            Log.d(tag, msg);

            print();
            if(!checkAndUpdateTheSameUUID(device)) {
                // If the device with same host exists, just return
                if (fromSecondaryCheck) {
                    for (int i = 0; i < mDeviceList.size(); i++) {
                        if (mDeviceList.get(i).getHost().equals(device.getHost())) {
                            // This early return also skips the final notifyDataSetChanged.
                            return;
                        }
                    }
                } else {
                    for (Iterator<LocalDevice> iter = mDeviceList.iterator(); iter.hasNext();) {
                        LocalDevice localDevice = (LocalDevice) iter.next();
                        if (localDevice.getHost().equals(device.getHost())) {
                            iter.remove();
                        }
                    }
                }
                
                // If the device with same name exists, update the display name
                int num = 1;
                // Each pass wraps the current display name, so with "TV" and "TV(1)" already
                // listed a new "TV" becomes "TV(1)" and then "TV(1)(2)".
                while(hasSameName(device.getDisplayName())) {
                    String newName = String.format("%s(%d)",device.getDisplayName(), num);
                    device.setDisplayName(newName);
                    String msg1 = "addSingleDevice, set new name: " + newName;
                    Log.d(tag, msg1);
                    num++;
                }
                mDeviceList.add(device);
                msg = "addSingleDevice, mDeviceList size = " + mDeviceList.size();
                Log.d(tag, msg);
            }
            
            msg = "addSingleDevice exit...";
            Log.d(tag, msg);
            print();
            notifyDataSetChanged();
        }
    }
    
    /**
     * Logs each non-null entry; the size is read once, and any exception is logged rather than
     * thrown.
     */
    public void print() {
        try {
            String msg = "print start";
            Log.d(tag, msg);
            int size = getDeviceList().size();

           for (int i=0; i<size; i++)
           {
               LocalDevice tmpdevice = getDeviceList().get(i);

               if(tmpdevice != null) {
                   String result = "print " + "i: " + i + ", tmpdevice: " + tmpdevice;
                   Log.d(tag, result);
               }
           }

           msg = "print end";
           Log.d(tag, msg);
       }
       catch(Exception e){
           Log.e(tag, e.getMessage(), e);
       }
    }
}

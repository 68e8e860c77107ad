/*
 * Builds one row of the device list. The constructor inflates the row layout into this
 * LinearLayout and picks one of two name text views. After that, setDevice fills the icon and name
 * from a LocalDevice, and setDeviceSelect recolors the name. The icon comes from a static lookup
 * keyed on the device's model type, which can also be called without an instance. For sources of
 * device type 11 or 12, the name is rebuilt from the activity's current device name plus the path
 * after "://", so the text depends on the activity's state when setDevice runs.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

public class DeviceItemView extends LinearLayout {
	private final static String tag = "DeviceItemView";
    private MainControlActivity mActivity;
    private ImageView mDeviceIcon;
    private TextView mDeviceName;
    private View mDeviceItemView;

    public DeviceItemView(MainControlActivity activity, OnClickListener clickInfoListener, boolean isPhoneDMS) {
        super(activity);
        mActivity = activity;
        initView(isPhoneDMS);
    }

    private void initView(boolean isPhoneDMS) {
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the row's own children.
        mDeviceItemView = LayoutInflater.from(mActivity).inflate(R.layout.device_list_item, this, true);
        mDeviceIcon = (ImageView) mDeviceItemView.findViewById(R.id.device_icon);
        // The flag chooses which of the two name views receives the text. Only the DMS one is
        // forced visible here; the other keeps whatever visibility the layout gives it.
        if(isPhoneDMS){
        	mDeviceName = (TextView) mDeviceItemView.findViewById(R.id.device_name_dms);
        	mDeviceName.setVisibility(VISIBLE);
        }else{
        	mDeviceName = (TextView) mDeviceItemView.findViewById(R.id.device_name);
        }
    }

    private Drawable getIconDrawableIdByDeviceType(LocalDevice device) {
        return getIconDrawableByDeviceType(mActivity, device);
    }

    /**
     * Starts from the default icon and overrides it only for wdTvLive types 6, 4 and 5. For type
     * 4, only the exact model name "WD TV" picks the extra icon, so a model name such as "WD TV
     * Live" keeps the type-4 icon.
     */
    public static Drawable getIconDrawableByDeviceType(Context ctx, LocalDevice device) {
        int drawableId = R.drawable.icon_wdtvlivehub;
        int deviceType = device.getWdTvLiveType();
        switch (deviceType) {
            case 6:
                drawableId = R.drawable.icon_wdtvplay;
                break;
            case 4:
                drawableId = R.drawable.icon_wdtvlive;
                if(device.getModelName().equals("WD TV")) {
                	drawableId = R.drawable.icon_wdtvliverpool;
                }
                break;
            case 5:
                drawableId = R.drawable.icon_wdtvlivebungalow;
                break;
            default:
                break;
        }
        return ctx.getResources().getDrawable(drawableId);
    }

    public void setDevice(LocalDevice device) {
       Log.d(tag, "setDevice");
       // Connected and not-connected states show the same type-based icon, while the help entry
       // shows a fixed no-devices icon. A state not listed leaves the previous icon in place,
       // which matters when a recycled row is reused.
       switch (device.getConnectState()) {
           case DEVICE_CONNECTED:
               if (mDeviceIcon != null) {
                   mDeviceIcon.setImageDrawable(getIconDrawableIdByDeviceType(device));
               }
               break;
           case DEVICE_NO_CONNECT:
           case DEVICE_STATE_UNDEFINED:
           case DEVICE_CONNECTING:
        	   setProgressBarVisiable(false);
               if (mDeviceIcon != null) {
                   mDeviceIcon.setImageDrawable(getIconDrawableIdByDeviceType(device));
               }
               break;
           case DEVICE_HELP:
               if (mDeviceIcon != null) {
                   Drawable drawable = mActivity.getResources().getDrawable(R.drawable.toast_icon_no_devices);
                   mDeviceIcon.setImageDrawable(drawable);
               }
               break;
       }

        // The name is set for every state, after the icon branch.
        mDeviceName.setText(getFormattedDeviceName(device));
        // A TextView must be selected before a marquee ellipsis will scroll, if the layout uses
        // one.
        mDeviceName.setSelected(true);
       Log.d(tag, "setDevice _1_");
    }

    /**
     * Sets the text color to indicate whether
     * the device is selected.
     */
    public void setDeviceSelect(boolean isSelect) {
        if (mDeviceName != null) {
            // Picks the resource ID first, then resolves it to a color value through the
            // activity's resources.
            int color = isSelect ? R.color.common_text_media_select : R.color.common_text_media;
            mDeviceName.setTextColor(mActivity.getResources().getColor(color));
        }
    }
    
    private String getFormattedDeviceName(LocalDevice localDevice){
    	try{
	    	// Sources of type 11 and 12 are shown under the current device's name
	    	if((localDevice.getDeviceType() == 11) || (localDevice.getDeviceType() == 12)) {
	    		// Check if source device is selected
	    		if(mActivity.getCurrentDevice() != null) {
	    			// Get the source device
	    			LocalDevice sourceDevice = mActivity.getCurrentDevice();
	    			// Get the name of the source device
	    			String languageString = sourceDevice.getName();
	    			
	    			// Get the location of the folder
	    			int index = localDevice.getName().indexOf("://");
	    			languageString = languageString + "/" + localDevice.getName().substring(index + 3);
	    			return languageString;
	    		}
	    	}
    	}catch(Exception e){
    		Log.e(tag, "getFormattedDeviceName " + e.getMessage());
    		return localDevice.getName();
    	}
		return localDevice.getDisplayName();
    	
    }
    
    public void hideDeviceIcon() {
    	if(mDeviceIcon != null) {
    		// GONE rather than INVISIBLE, so the row gives up the icon's space; nothing in this
    		// class makes it visible again.
    		mDeviceIcon.setVisibility(View.GONE);
    	}
    }
    
    public void setProgressBarVisiable(boolean isVisiable) {
    }
}

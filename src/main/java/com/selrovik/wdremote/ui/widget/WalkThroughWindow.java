/*
 * Builds a one-time tip dialog over the main control activity for either the services panel or the
 * settings menu. It picks the layout from the screen height, the tablet check and the device
 * model. The constructor inflates the content and configures the Dialog. show displays it only
 * while the matching panel or menu is reported open. Tapping, touching, cancelling or dismissing
 * it records a first-run key through PrefStorage.updateFirstStatus. After dismiss the dialog field
 * is null, so the instance cannot be shown again.
 */
package com.selrovik.wdremote.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

public class WalkThroughWindow implements android.view.View.OnClickListener, View.OnTouchListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private static final String tag = "WalkThroughWindow";
	
	/**
	 * These two values select the layout, the click target, the window animation and the pref key;
	 * any other type gets no inflated layout, no animation and no pref update.
	 */
	public static final int WINDOW_TYPE_SERVICE = 12;

	public static final int WINDOW_TYPE_SETTING = 11;
	
	/**
	 * Created in the constructor and cleared by dismiss, after which show and dismiss do nothing.
	 */
	Dialog dialog;

	private MainControlActivity activity;
	
	/**
	 * Kept so that show and updatePrefStorage can branch on the type after construction.
	 */
	private int mType;
	
	public WalkThroughWindow(MainControlActivity activity, int type, boolean firstGenDevice) {
		this.activity = activity;
		initDialog(type, firstGenDevice);
	}
	
	@Override
	public void onClick(View v){
		try{
			switch (v.getId()) {
				case R.id.walkthrough_services:
					//update the first service to be false, don't show this walkthrough any more.
					PrefStorage.updateFirstStatus(activity.getBaseContext(), "FirstService");
					break;
				case R.id.walkthrough_setting:
					PrefStorage.updateFirstStatus(activity.getBaseContext(), "FirstSetting");
					break;
				case R.id.walkthrough_gesture:
					PrefStorage.updateFirstStatus(activity.getBaseContext(), "FirstGesture");
					break;
				default:
					break;
			}
			dismiss();
		}
		catch(Exception e){
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Inflates the layout for the type, sends clicks on the tip target to onClick and touches on
	 * the whole view to onTouch. It then wraps the view in a Dialog that closes on back or an
	 * outside touch and reports both events to this object.
	 */
	private void initDialog(int type, boolean firstGenDeviceModel){
		mType = type;
		
		View view = null;
		LayoutInflater inflater = activity.getLayoutInflater();

		//Get the screen height
		DisplayMetrics metrics  = activity.getResources().getDisplayMetrics();  
		int xPixels = metrics.heightPixels;

		switch(type){			
			case WINDOW_TYPE_SERVICE:
				int resId = com.selrovik.wdremote.R.layout.walkthrough_services;				
				// Non-tablets taller than 854 px get the _large layout: a 1280 px tall phone gets
				// walkthrough_services_large, while an 800 px one gets walkthrough_services.
				if(!ActivityUtils.isTabletDevice() && xPixels > 854)
					resId = com.selrovik.wdremote.R.layout.walkthrough_services_large;
				
				view = inflater.inflate(resId, null);
				view.findViewById(R.id.walkthrough_services).setOnClickListener(this);
				break;
				
			case WINDOW_TYPE_SETTING:
				int resId2 = com.selrovik.wdremote.R.layout.walkthrough_menu;
				if(!ActivityUtils.isTabletDevice() && xPixels > 854)
					resId2 = com.selrovik.wdremote.R.layout.walkthrough_menu_large;
				
				view = inflater.inflate(resId2, null);
				view.findViewById(R.id.walkthrough_setting).setOnClickListener(this);
				ImageView walkthrough_menu = (ImageView) view.findViewById(R.id.walkthrough_menu_imageview);
				TextView menuTip1 = (TextView) view.findViewById(R.id.menu_tip1);
				TextView menuTip2 = (TextView) view.findViewById(R.id.menu_tip2);
				
				// Models that are not first-generation only swap the image; first-generation
				// models keep the layout's image but get other tip texts and 30 dp of side
				// padding.
				if (!firstGenDeviceModel) {
					//Change first tip picture to the new one for new models.
					walkthrough_menu.setImageResource(R.drawable.walkthrough_menu_new_model);
				} else {
					menuTip1.setText(activity.getResources().getString(R.string.walkthrough_tap_to_eject));
					menuTip2.setText(activity.getResources().getString(R.string.walkthrough_tap_to_open_options));
				
					float scale = activity.getResources().getDisplayMetrics().density;
					// Converts 30 dp to pixels with rounding: at density 1.5, 30*1.5+0.5 = 45.5,
					// which truncates to 45.
					int pixelSize = (int)(30*scale + 0.5f);  
					walkthrough_menu.setPadding(pixelSize, 0, pixelSize, 0);
				}			
				
				break;
				
			default:
				break;
		}
		
		// Any touch on the content closes the dialog through onTouch.
		if (view != null)
			view.setOnTouchListener(this);
		
		dialog = new Dialog(activity, R.style.MediaDialog);
		dialog.setCancelable(true);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(this);		
		dialog.setOnCancelListener(this);
		
		//Set the animation based on the type. 
		if (type == WINDOW_TYPE_SERVICE) {
			dialog.getWindow().setWindowAnimations(R.style.ServiceAnimation);
		} else if (type == WINDOW_TYPE_SETTING) {
			dialog.getWindow().setWindowAnimations(R.style.SettingAnimation);
		}
	}

    public void dismiss(){
        if( dialog != null ){
        	dialog.dismiss();
        	dialog = null;
        }
    }
    
    /**
     * A back press or an outside touch cancels the dialog, and Android then dismisses it too, so
     * both callbacks below reach this method.
     */
    private void updatePrefStorage(){
		//update the first service to be false, which means we've show the walk through for service if needed.
		if (mType == WINDOW_TYPE_SERVICE) {			
			PrefStorage.updateFirstStatus(activity.getBaseContext(), "FirstService");
		} else if (mType == WINDOW_TYPE_SETTING) {
			PrefStorage.updateFirstStatus(activity.getBaseContext(), "FirstSetting");
		}
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	Log.d(tag, "onCancel");
    	updatePrefStorage();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	Log.d(tag, "onDismiss");
    	updatePrefStorage();
    }
    
    /**
     * Converts dp to px through TypedValue and truncates the result; for example, 10 dp at density
     * 2.0 gives 20.
     */
    public int toPixel(int dip){
		Resources r = activity.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
		return (int)px;
    }
    
    /**
     * Does nothing if the dialog is gone or already showing. For the two known types it shows only
     * while the activity reports the matching panel or menu open, so a refused call can be retried
     * later.
     */
    public void show(View anchor){
		if (dialog != null && !dialog.isShowing() ) {
			if (mType == WINDOW_TYPE_SERVICE ) {
				if(activity.isServiceOpened()) 
					dialog.show();
			}
			else if (mType == WINDOW_TYPE_SETTING) {
				if (activity.isMenuOpened())
					dialog.show();
			}
			else {
				dialog.show();
			}
		}
	}
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(tag, "onTouch");
		
		dismiss();
		
		return false;
	}
}

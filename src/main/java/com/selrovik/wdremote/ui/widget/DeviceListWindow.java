/*
 * Shows media servers as a drop-down popup list anchored under a given view, and switches the
 * media controller to the server the user taps. Callers fill the list with setBreadcrumbData or
 * empty it with clearDMSList; both post an adapter refresh to the UI thread. setHandle should come
 * before any tap, because the stored Handler is passed to setDMSServer. A type 10 device is set at
 * once. Any other device goes through a status check that marks it type 11 or 12, may show a
 * compiling dialog, and later shows a completion dialog when the grabber turns idle.
 */
package com.selrovik.wdremote.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.MediaStatusGrabber;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListWindow {
	private View mParentGroupView;
	private ListView mBreadcrumbListView;
	private PopupWindow mPopupWindow;
	private DeviceListAdapter mDeviceListAdapter;
	private ArrayList<LocalDevice> mBreadcrumbArrayList;
	private final static String tag = "DeviceListWindow";
	private MainControlActivity mActivity;
	/**
	 * Holds the compiling-metadata dialog while it is shown, so the idle callback can close it; it
	 * is reset to null once closed.
	 */
	AlertDialog mFirstAlertDialog = null;
	
	public DeviceListWindow(MainControlActivity activity, View group) {
		mActivity = activity;
		mParentGroupView = group;
		initPopupWindow();
	}
	
	/**
	 * Returns the live backing list, not a copy, so changes made through it skip the adapter
	 * refresh.
	 */
	public ArrayList<LocalDevice> getBreadcrumbList() {
		return mBreadcrumbArrayList;
	}
	
	private void initPopupWindow() {
		// Guards against building the popup twice; in this class only the constructor calls it.
		if (mPopupWindow != null) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mBreadcrumbArrayList = new ArrayList<LocalDevice>();
		mDeviceListAdapter = new DeviceListAdapter();
		// The inflated root must be a ListView, since it is cast directly and used as the popup
		// content.
		mBreadcrumbListView = (ListView) inflater.inflate(
				R.layout.spinner_dialog, null);
		
		mBreadcrumbListView.setAdapter(mDeviceListAdapter);
		mBreadcrumbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The device comes from the row's tag set in getView, not from the adapter
				// position.
				LocalDevice localDevice = (LocalDevice) view.getTag();
				if (localDevice != null) {
					if (mPopupWindow != null) {
						// Steps run in order: dismiss, notify the activity, switch server. The
						// preference is written last, for every tapped device whichever branch
						// runs.
						mPopupWindow.dismiss();
					}
					mActivity.onMediaTabClicked();
					Log.d(tag, "populateDMSList setOnCheckedChangeListener() "+ localDevice.getName());
					// Type 10 devices skip the status check: they become the server right away,
					// and status polling is stopped.
					if(localDevice.getDeviceType() == 10) {
						LocalMediaController.getInstance().setDMSServer(localDevice, mHandler);
						MediaStatusGrabber.getInstance().stop();
					} else {
						checkForUSBMetadataProgress(localDevice);
					}
					// Stores "SSID|deviceID", for example "Home|uuid-1", as the last chosen
					// server.
					PrefStorage.setDMSUUID(mActivity, createSsidDmsString(Utilities.getSSIDString(mActivity), localDevice.getDeviceID()));
				}
				
			}
		});
		// The popup is as wide as the screen minus the settings-tab width, e.g. 1080 - 200 = 880
		// pixels; show() overrides this on large screens from Honeycomb on.
		int width = mActivity.getResources().getDisplayMetrics().widthPixels 
				- mActivity.getResources().getDimensionPixelSize(R.dimen.local_media_tab_setting_width);
		mPopupWindow = new PopupWindow(mBreadcrumbListView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mBreadcrumbListView.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only the key-down of Back dismisses. Returning false in every case passes the
		        // event on to other handlers too.
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		                case KeyEvent.KEYCODE_BACK:
		                    // back key
		                    if (mPopupWindow != null) {
		                        mPopupWindow.dismiss();
		                    }
		                break;
		            }
		        }
		        return false;
		    }
		});
		
		// Being focusable lets the popup receive key events such as Back, and outside-touchable
		// with a background lets taps outside reach the popup's outside-touch handling.
		mPopupWindow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.spinner_background));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		
	}
	
	/**
	 * Registers the idle callback, then starts the status grabber for the device and reads its
	 * status. Status id "9" marks the device type 11; any other id marks it 12 and shows the
	 * compiling dialog. The server is set only when a status was returned, and any exception sets
	 * the server with the device as it stands.
	 */
	private void checkForUSBMetadataProgress(final LocalDevice selectedDevice) {
		try {
			Log.d(tag, "checkForUSBMetadataProgress: start");
			MediaStatusGrabber mediaStatusGrabber = MediaStatusGrabber.getInstance();
			mediaStatusGrabber.setListener(new MediaStatusGrabber.MediaStatusGrabberListener() {
				@Override
				public void onStatusTurnIdle() {
					Log.d(tag, "checkForUSBMetadataProgress: onStatusTurnIdle");
					
					// Posts to the UI thread of the application's current activity, since dialogs
					// are UI work. It closes the compiling dialog, if one is open, before showing
					// the completion dialog.
					WdRemoteApplication.getInstance().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mFirstAlertDialog != null) {
								mFirstAlertDialog.dismiss();
								mFirstAlertDialog = null;
							}
							
							 showCompilingMetadataCompletedDialog(selectedDevice);					
						}
					});
					
				}						
			});
			
			mediaStatusGrabber.start(selectedDevice);
			
			if(mediaStatusGrabber.getStatus() != null) {
				// A null at any step of this chain throws into the catch below.
				if(mediaStatusGrabber.getStatus().getStatus().getmMediaStatusId().equals("9")) {
					selectedDevice.setDeviceType(11);
				} else {
					
					selectedDevice.setDeviceType(12);							
					
					WdRemoteApplication.getInstance().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {						
							showCompilingMetadataDialog();		
						}
					});
					
				}

				LocalMediaController.getInstance().setDMSServer(selectedDevice, mHandler);				
			}	
			
		} catch(Exception ex) {
			Log.e(tag, "checkForUSBMetadataProgress " + ex.getMessage());
			LocalMediaController.getInstance().setDMSServer(selectedDevice, mHandler);
		}		
	}

	/**
	 * A non-cancelable dialog with only OK. It is stored in mFirstAlertDialog, replacing any
	 * earlier one, so the idle callback closes the latest.
	 */
	private void showCompilingMetadataDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WdRemoteApplication.getInstance().getActivity());
		alertDialogBuilder.setMessage(WdRemoteApplication.getInstance().getActivity().getResources().getString(R.string.compiling_message))
						.setCancelable(false)
						.setPositiveButton(WdRemoteApplication.getInstance().getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		mFirstAlertDialog = alertDialogBuilder.create();			
		mFirstAlertDialog.show();

	}	
	
	/**
	 * OK marks the device type 11 and asks the controller to refresh the server. Cancel only
	 * closes, leaving the device at its current type.
	 */
	private void showCompilingMetadataCompletedDialog(final LocalDevice selectedDevice) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WdRemoteApplication.getInstance().getActivity());
				alertDialogBuilder.setMessage(WdRemoteApplication.getInstance().getActivity().getResources().getString(R.string.compiling_completed__message))
						.setCancelable(false)
						.setPositiveButton(WdRemoteApplication.getInstance().getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Refresh and set usb source device
								selectedDevice.setDeviceType(11);
								LocalMediaController.getInstance().updateDMSServer();
								dialog.cancel();
							}
						})
						.setNegativeButton(WdRemoteApplication.getInstance().getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();					

	}
	
	/**
	 * Passed to every setDMSServer call; stays null until setHandle is called.
	 */
	Handler mHandler;
	public void setHandle(Handler handler) {
		mHandler = handler;
	}
	/**
	 * Adapter over mBreadcrumbArrayList. Each row is a DeviceItemView whose tag carries its
	 * device.
	 */
	public class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports zero when the list is null.
			int count = 0;
			try {
				if (mBreadcrumbArrayList != null) {
					count = mBreadcrumbArrayList.size();
				}
			} catch (Exception e) {
				Log.e(tag, "getItem", e);
			}
			return count;
		}

		@Override
		public LocalDevice getItem(int position) {
			// An out-of-range position is logged and yields null instead of throwing.
			LocalDevice localDevice = null;
			try {
				localDevice = mBreadcrumbArrayList == null ? null
						: mBreadcrumbArrayList.get(position);
			} catch (Exception e) {
				Log.e(tag, "getItem", e);
			}
			return localDevice;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports ID 0, so item IDs cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			DeviceItemView view = null;
			try {
				// A recycled view is cast straight to DeviceItemView. A new row uses the DMS name
				// view unless the device is a tablet.
				if (convertView == null) {
					view = new DeviceItemView(
							mActivity, null, !ActivityUtils.isTabletDevice());
				}else{
					view = (DeviceItemView) convertView;
				}
				LocalDevice df = getItem(position);
				view.setDevice(df);
				// The item-click listener reads this tag back.
				view.setTag(df);
				// Every row of this list hides its icon, after setDevice has assigned one.
				view.hideDeviceIcon();
				
				// Highlights the row whose device ID matches the controller's current server.
				boolean isSelect = checkDeviceSelect(df);
				view.setDeviceSelect(isSelect);
				Log.i(tag, "Device ssid = " + df.getSsid() + ", name = "+ df.getName() + ", uuid = " + df.getDeviceID()
						+ ", host = " + df.getHost() + ", connect = " + df.getConnectState().name());
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
			return view;
		}

		/**
		 * Whether the device is the current DMS, checked by device
		 * uuid.
		 */
		private boolean checkDeviceSelect(LocalDevice device) {
			LocalDevice cd = LocalMediaController.getInstance().getCurrentDMS();
			// With no current server, no row is selected.
			return (cd != null) && (StringUtils.isEquals(cd.getDeviceID(), device.getDeviceID()));
		}
	}

	public void clearDMSList() {
		if (mBreadcrumbArrayList != null) {
			// The list is cleared on the calling thread; only the adapter notification is posted
			// to the UI thread.
			mBreadcrumbArrayList.clear();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mDeviceListAdapter != null) {
						mDeviceListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
	public void setBreadcrumbData(List<LocalDevice> deviceList) {
		
		// A null list is ignored and the old entries stay. Otherwise the contents are replaced,
		// not merged, and entries are kept exactly as given, duplicates included.
		if (deviceList != null) {
			if (mBreadcrumbArrayList == null) {
				mBreadcrumbArrayList = new ArrayList<LocalDevice>();
			}
			mBreadcrumbArrayList.clear();
			mBreadcrumbArrayList.addAll(deviceList);
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDeviceListAdapter != null) {
						mDeviceListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	public void show() {
		// Does nothing while already showing. Large screens on Honeycomb or later get a fixed
		// width and no offset; others keep the constructor width and shift 3 pixels left and 8
		// down. The activity is notified on each actual show.
		if ((mPopupWindow != null) && (!mPopupWindow.isShowing())) {
			if(isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {				
				mPopupWindow.setWidth(mActivity.getResources().getDimensionPixelSize(
						R.dimen.media_setting_width));
				mPopupWindow.showAsDropDown(mParentGroupView, 0, 0);
			}else{
				mPopupWindow.showAsDropDown(mParentGroupView, -3, 8);
			}
			mActivity.onMediaTabClicked();
		}
	}
	
	public void dismiss() {
		// Only a showing popup is dismissed, so repeated calls do nothing.
		if ((mPopupWindow != null) && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}
	
	public boolean isNexus7(){
		 if (Build.MODEL.equals("Nexus 7")) {
			 return true;
		 }else{
			 return false;	
		 }
	}
	
	public boolean isLowOSBigPhone(){
		// True only for large screens below Honeycomb, the case show() treats like a phone.
		if(isTablet() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isTablet() {
	    // Masks screenLayout to its size bits and compares against LARGE, so large and extra-large
	    // both count; normal does not.
	    return (mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private String createSsidDmsString(String ssidName,
			String dmsName) {

		// StringBuffer appends a null argument as the text "null".
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(ssidName);
		stringBuffer.append('|');
		// appending second arguments
		stringBuffer.append(dmsName);
		return stringBuffer.toString();

	}	
	
}

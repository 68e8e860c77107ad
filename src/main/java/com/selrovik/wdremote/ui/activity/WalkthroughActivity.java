/*
 * Runs a first-run walkthrough: a pager of inflated pages where the second page lists devices
 * found by the application's scan, and the user picks one before moving on to the main control
 * screen. On a later start, handler message 1 skips the walkthrough and goes straight to the main
 * screen. Device callbacks from the application scan listener and the IP scanner fragment are
 * posted to the UI thread and added to the list adapter. A one-shot timer starts the IP scanner
 * fragment if no device has appeared after 30 seconds. cleanupOnExit cancels the timer and the
 * scanner and unregisters the listener; goToMain, onBackPressed and onDestroy each call it.
 */
package com.selrovik.wdremote.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selrovik.wdremote.Eula;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.ipscanner.SecondaryIPScannerFragment;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.adapter.WalkthroughDeviceListAdapter;
import com.selrovik.wdremote.ui.widget.ViewPagerIndicator;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WalkthroughActivity extends FragmentActivity implements
	ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener,
	WdRemoteApplication.DeviceDLNAScanListener, SecondaryIPScannerFragment.IPScannerCallbacks, Eula.OnEulaAgreedTo {
	
	public static final String TAG = "WalkthroughActivity";
	/**
	 * Delay in milliseconds (30000 = 30 s) before the timer task checks the device list again and
	 * may start the IP scanner.
	 */
	private static final int TIME_INTERVAL = 30000;
	
	private WdRemoteApplication mWdRemoteApplication;
	
	private NetworkAgent mNetworkAgent;
	private DataBaseAgent mDataBaseAgent;
	
    private List<View> mWalkthroughs;
	/**
	 * Index of the page last reported by onPageSelected; switchNow uses it to decide whether to
	 * advance a page or leave.
	 */
	private int mCurrentIndex = 0;
	private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
	private ViewPagerIndicator mIndicator;

	private View mMain = null;
    private View mSplash = null;
	
    private ProgressBar mDeivceProgress;
	private Button btn_start;
	private View btn_start_layout;
    private LinearLayout tip_layout;
    /**
     * Non-null only while the fallback scan is pending; cleanupOnExit cancels it and sets it back
     * to null.
     */
    private Timer mScheduleTimer = null;
    
    private ListView devicesView;
	/**
	 * Holds the selected device id, which decides whether the start button shows on the devices
	 * page and how many pages the pager exposes.
	 */
	private WalkthroughDeviceListAdapter deviecAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
    	ActivityUtils.getMemoryLimit(this);
    	super.onCreate(savedInstanceState);
    	try {
	        setContentView(R.layout.walkthrough);
	
			if (ActivityUtils.isTabletDevice()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
	        mWdRemoteApplication = WdRemoteApplication.getInstance();
	        mDataBaseAgent = mWdRemoteApplication.getDataBaseAgent();
	        mNetworkAgent = mWdRemoteApplication.getNetworkAgent();
	        
	        // Only on first start does the activity start the scan service and register for device
	        // callbacks. A returning start leaves through message 1 and goToMain(true), so it
	        // needs no callbacks.
	        if (PrefStorage.isFirstStart(getApplicationContext())) {
	        	mWdRemoteApplication.startScanDeviceService();
	        	mWdRemoteApplication.setRefreshListener(this);
	        }
	        
	        
	        mMain = findViewById(R.id.walkthrough_main);
	        mSplash = findViewById(R.id.walkthrough_splash);
	        // onTouch returns true, so the splash swallows every touch while it is shown.
	        mSplash.setOnTouchListener(this);
	        mSplash.setVisibility(View.GONE);
	        // The message is handled on a later pass of the main looper, after onCreate has
	        // finished building the views below.
	        mHandler.sendEmptyMessage(1);

			Eula eula = new Eula();
			boolean shouldAllowContinue = eula.show(this);
			// When show returns false, the content stays invisible until onEulaAgreedTo makes it
			// visible again.
			if (shouldAllowContinue == false) {
				WalkthroughActivity.this.findViewById(R.id.walkthrough_lay).setVisibility(View.INVISIBLE);
			}			

			LayoutInflater inflater = LayoutInflater.from(this);
			mWalkthroughs = new ArrayList<View>();
			// The devices page is kept in its own variable so its child views can be looked up
			// below. It sits at index 1, which is why onPageSelected tests for page 1.
			View devices = inflater.inflate(R.layout.walkthrough_devices, null);
	        // List order fixes the pages: 0 media players, 1 devices, 2 content sources, 3 how it
	        // works. The adapter exposes only the first count of them, 2 at the start.
	        mWalkthroughs.add(inflater.inflate(R.layout.walkthrough_mediaplayers, null));
	        mWalkthroughs.add(devices);
	        mWalkthroughs.add(inflater.inflate(R.layout.walkthrough_contentsources, null));
	        mWalkthroughs.add(inflater.inflate(R.layout.walkthrough_howitworks, null));

	        mDeivceProgress = (ProgressBar) devices.findViewById(R.id.wailthrough_progressbar);
	        tip_layout =   (LinearLayout) devices.findViewById(R.id.device_tip_layout);
	        tip_layout.setFocusableInTouchMode(false);
	        devicesView = (ListView) devices.findViewById(R.id.wailthrough_device_listview);
	        deviecAdapter = new WalkthroughDeviceListAdapter(this, mDataBaseAgent);
	        devicesView.setAdapter(deviecAdapter);
	        devicesView.setOnItemClickListener(item_click);
	        // The tip stays hidden until onScanEnd finds the list still empty.
	        setTipVisible(false);
	        
	        
	        mViewPager = (ViewPager) findViewById(R.id.walkthrough_pager);
			mViewPagerAdapter = new ViewPagerAdapter();
	        mViewPager.setAdapter(mViewPagerAdapter);
	        mViewPager.setOnPageChangeListener(this);

	        mIndicator = (ViewPagerIndicator) findViewById(R.id.walkthrough_indicator);
	        mIndicator.setViewPager(mViewPager, 0);
	        
	        btn_start_layout =  findViewById(R.id.start_now_layout);
	        btn_start  = (Button) findViewById(R.id.start_now);
			btn_start.setOnClickListener(this);
			
			// Fall back to the IP scanner if no device shows up within TIME_INTERVAL
			if (hasDMRDevice() == false) {
				Log.d(TAG, "onCreate, schedule TimerTask");
				// The task runs on the Timer's own thread. It checks the list again because a
				// device may have arrived during the delay.
				TimerTask taskIPScan = new TimerTask() {
					  @Override
					  public void run() {
						  Log.d(TAG, "run TimerTask");
						  if (hasDMRDevice() == false) {
							  startSecondaryIPScanner();
						  }
					  }
				};
				if (mScheduleTimer != null) {
					mScheduleTimer.cancel();
				}
				mScheduleTimer = new Timer();
				mScheduleTimer.schedule(taskIPScan, TIME_INTERVAL);
			}
			
			ActivityUtils.getMemoryLimit(this);
    	} catch (Exception e)  {
			// Any setup failure is only logged, and the activity keeps whatever views were set up
			// before the throw.
			Log.e(TAG, e.getMessage(), e);
		}

    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	

	private void startSecondaryIPScanner() {
		Log.d(TAG, "startSecondaryIPScanner");
		final FragmentManager fm = getSupportFragmentManager();
		// The tag "IPScannerTask" is shared with finishIPScaner. Looking it up first keeps a
		// second scanner fragment from being added when one already exists.
		SecondaryIPScannerFragment fragmentIPScanner = (SecondaryIPScannerFragment) fm.findFragmentByTag("IPScannerTask");
		if (fragmentIPScanner == null) {
			fragmentIPScanner = new SecondaryIPScannerFragment();
			fm.beginTransaction().add(fragmentIPScanner, "IPScannerTask").commitAllowingStateLoss();
		}
	}
			
    void switchNow() {
    	if (mViewPager != null && mWalkthroughs != null &&
    		mCurrentIndex >= 0 && mCurrentIndex < mViewPagerAdapter.getCount()) {
    		// Last page: records the first-start status, then leaves for the main screen. With
    		// count 2, index 1 leaves and index 0 moves to page 1.
    		if (mCurrentIndex == mViewPagerAdapter.getCount() - 1) {
    			PrefStorage.updateFirstStatus(getApplicationContext(), "FirstStart");
				goToMain(false);
    		} else if (mCurrentIndex < mViewPagerAdapter.getCount() - 1) {
	    		mViewPager.setCurrentItem(mCurrentIndex + 1);
    		}
            
    	}
    }
    
    /**
     * bSplash is true only on the handler path for a non-first start.
     */
    void goToMain(boolean bSplash) {
		Log.d(TAG, "goToMain");
        if (bSplash) {
        	mWdRemoteApplication.showSplash();
        }
        
		Log.d(TAG, "goToMain, device list count: " + deviecAdapter.getCount());
        // The device list and the selection are handed to the application before cleanup and
        // before the main activity starts, so that screen can read them.
        mWdRemoteApplication.setCachedDevices(deviecAdapter.getDeviceList());
        mWdRemoteApplication.setCachedSelectedDevice(deviecAdapter.getSelectedDevice());
        cleanupOnExit();
        
		Intent mainintent = new Intent(this, MainControlActivity.class);
		startActivity(mainintent);
		finish();   
    }
    
    private void finishIPScaner() {
		// Posted to the UI thread because device callbacks that call this may arrive on other
		// threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "finishIPScaner");
				FragmentManager fm = getSupportFragmentManager();
				
				SecondaryIPScannerFragment fragmentIPScanner = (SecondaryIPScannerFragment) fm.findFragmentByTag("IPScannerTask");
				if (fragmentIPScanner != null) {
					// cancelTask stops the scanner's work even if the fragment lingers.
					fragmentIPScanner.cancelTask();
					Log.d(TAG, "finishIPScaner: remove fragmentIPScanner");
					fm.beginTransaction().remove(fragmentIPScanner);
				}
			}
		});
    }
    
  	@Override
  	public void onBackPressed() {
  		Log.d(TAG, "onBackPressed");
  		try {
  	  	  // Back stops the scan service, whereas goToMain leaves it running for the main screen.
  	  	  mWdRemoteApplication.stopScanDeviceService();
  	  	  cleanupOnExit();
  		  super.onBackPressed();
  		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
  		}
  	}

    @Override
    public void onResume() {
		Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
		Log.d(TAG, "onPause");
        super.onPause();
    }
  	
    private void cleanupOnExit() {
  		Log.d(TAG, "cleanupOnExit");
  		
		// A second call, for example onDestroy after goToMain, finds the timer already null and
		// skips this step.
		if (mScheduleTimer != null) {
			mScheduleTimer.cancel();
			mScheduleTimer = null;
		}

  		finishIPScaner();
  		WdRemoteApplication.getInstance().removeRefreshListener(this);
    }
    
	@Override
    protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		cleanupOnExit();
		super.onDestroy();
    }
    
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
    	mCurrentIndex = arg0;
    	if (mIndicator != null) {
	        mIndicator.setCurrentItem(arg0);
    	}
    	
    	// On the devices page the start button shows only once a device is selected. On every
    	// other page it always shows.
    	if (arg0 == 1) {
    		if (deviecAdapter == null || StringUtils.isEmpty(deviecAdapter.getSelectedDeviceId())) {
    			btn_start_layout.setVisibility(View.INVISIBLE);
    		} else {
    			btn_start_layout.setVisibility(View.VISIBLE);
    		}
    	} else {
			btn_start_layout.setVisibility(View.VISIBLE);
    	}

    	updateStartButton();
	}
	
	private void updateStartButton() {
        // With count 2, index 1 reads "got it". With count 4, index 1 reads "next" and only index
        // 3 reads "got it".
        if (mCurrentIndex == mViewPagerAdapter.getCount() - 1) {
            btn_start.setText(R.string.got_it);
        } else {
            btn_start.setText(R.string.next);
        }		
	}


    @Override
    public void onClick(View v) {
    	switchNow();
    }

    /**
     * Pages over mWalkthroughs but exposes only the first count views. Count stays 2 until a
     * device that needs the connected-media pages is selected.
     */
    public class ViewPagerAdapter extends PagerAdapter {
    	int count = 2;
        @Override
        public int getCount() {
            return count;
        }

        public void setCount(int count) {
			this.count = count;
			// notifyDataSetChanged makes the ViewPager re-read getCount, so pages appear or vanish
			// right away.
			notifyDataSetChanged();
		}
        
        @Override
        public Object instantiateItem(View container, int position) {
        	Object item = null;
        	if (mWalkthroughs != null && mWalkthroughs.size() > 0) {
				((ViewPager) container).addView(mWalkthroughs.get(position), 0);
				item = mWalkthroughs.get(position);
        	}
            return item;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mWalkthroughs.get(position));
        }
    }
    
    // 1: hide the splash, then show the walkthrough or go to the main screen; 2: scan ended without devices
    public Handler mHandler=new Handler(){
        // Message 1 hides the splash and then either shows the walkthrough (first start) or leaves
        // via goToMain(true). Message 2 comes from onScanEnd when no device was found.
        public void handleMessage(Message msg)
        {
            try {
	            switch(msg.what)
	            {	
	                case 1:
	                	if (mSplash != null) {
	                		if(mSplash.getVisibility()!=View.GONE)
	                		{
	    	                    mSplash.setVisibility(View.GONE);
	                		}
	                		if (PrefStorage.isFirstStart(getApplicationContext())) {
	                			if(mMain.getVisibility()!=View.VISIBLE)
	                			{
	                				mMain.setVisibility(View.VISIBLE);
	                			}
	                		} else {
	                			goToMain(true);
	                		}
	                	}
	                    break;
	                case 2:
	                	setDeviceProgressBarVisible(false);
	    				setTipVisible(true);
	    				break;
	            }
            } catch(Exception e) {
      			// Logs under the name of the method at the top of the exception's stack.
      			Log.e(TAG, e.getStackTrace()[0].getMethodName(), e);
            }
        }
    };
    

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
    @Override
	public void refreshDevice(LocalDevice device) {
		// A plain refresh always cancels the IP scanner, while refreshFoundDevice lets the caller
		// decide.
		refreshDevice(device, true);
	}
  
    @Override
	public void refreshFoundDevice(LocalDevice device, boolean cancelIPScanner) {
		refreshDevice(device, cancelIPScanner);
	}

	private void refreshDevice(final LocalDevice device, boolean cancelIPScanner) {
    	Log.d(TAG, "Refresh device: " + device.getName());
    	if (cancelIPScanner) {
    		Log.d(TAG, "refreshDevice: cancel IP scanner");
    		finishIPScaner();
    	}
    	// List adapter changes are made on the UI thread, whichever thread delivered the device.
    	Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
	    			if (deviecAdapter != null) {
	    				deviecAdapter.addSingleDevice(device);
	    			}
				} catch (Exception e) {
					Log.w(TAG, e.getMessage(), e);
				}
			}
		};
		runOnUiThread(task);
	}
	
	@Override
	public void connectFirstFoundDevice() {
		Log.d(TAG, "connectFirstFoundDevice: do nothing");
	}
    
	@Override
	public void onScanEnd() {
		Log.e(TAG, "onScanEnd: show Tip");
		// The tip and the hidden progress bar replace the list only when the scan ends with no
		// devices at all.
		if (deviecAdapter != null && deviecAdapter.getCount() < 1) {
			mHandler.sendEmptyMessage(2);
		}
	}
	
	 public boolean hasDMRDevice(){
	    	// Used both in onCreate and in the timer task to decide whether the IP scanner
	    	// fallback is still needed.
	    	return deviecAdapter!= null && deviecAdapter.getCount()>0;
	    }

	    public void setDeviceProgressBarVisible(boolean isVisible)
	    {
	    	int vallue = isVisible ? View.VISIBLE:View.GONE;
	    	// Skips setVisibility when the bar is already in the wanted state.
	    	if (mDeivceProgress.getVisibility() != vallue) {
	    		mDeivceProgress.setVisibility(vallue);
	    	}
	    }
	    
	    public void setTipVisible(final boolean visible) {
	        	int value = visible ? View.VISIBLE : View.GONE;
	        	if (tip_layout.getVisibility() != value) {
		        	tip_layout.setVisibility(value);
	        	}
	    }
	    
	    private AdapterView.OnItemClickListener item_click = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.d(TAG, "onItemClick, arg2: " + arg2);
				try {
				    final LocalDevice device = deviecAdapter.getItem(arg2);
				    final View itemView = arg1;
				    // Toggle: tapping the row of the selected device deselects it, and any other
				    // row selects that device instead.
				    if (!StringUtils.isEquals(deviecAdapter.getSelectedDeviceId(), device.getDeviceID())) {
				    	selectDevice(device, itemView);
				    } else {
					    unSelectDevice(device, itemView);
				    }
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
	    };
	    
	    private void selectDevice(final LocalDevice device, final View itemView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (itemView != null) {
					    // The chosen device is stored through insertDeviceTask, and unSelectDevice
					    // deletes it again.
					    mDataBaseAgent.insertDeviceTask(device);
					    ImageView checlkbox = (ImageView)itemView.findViewById(R.id.device_checkbox);
					    setCheckBoxSelect(checlkbox, true);
					    
					    String oldDeviceId = deviecAdapter.getSelectedDeviceId();
					    if (!StringUtils.isEmpty(oldDeviceId)) {
					    	// The previous row is found by a tag equal to its device id. If that
					    	// row is not in the list's view hierarchy, the lookup gives null and
					    	// only the new check mark is drawn.
					    	View oldView = devicesView.findViewWithTag(oldDeviceId);
					    	if (oldView != null) {
							    ImageView oldCheckBox = (ImageView)oldView.findViewById(R.id.device_checkbox);
							    setCheckBoxSelect(oldCheckBox, false);
					    	}
					    }
					    
					    deviecAdapter.setSelectedDeviceId(device.getDeviceID());
					    
					    // A device that must show connected media opens all four pages. Any other
					    // device keeps two, so page 1 becomes the last one and its button reads
					    // "got it".
					    if (ActivityUtils.mustShowConnectedMedia(device)) {
						    mViewPagerAdapter.setCount(mWalkthroughs.size());
					    } else {
					    	mViewPagerAdapter.setCount(2);
					    }
					    
						btn_start_layout.setVisibility(View.VISIBLE);
					    updateStartButton();
						// Redraws the indicator so its dots match the new page count.
						mIndicator.invalidate();
					}
				}
			});
	    }
	    
	    private void unSelectDevice(final LocalDevice device, final View itemView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    mDataBaseAgent.deleteDevice(device);
				    ImageView checlkbox = (ImageView)itemView.findViewById(R.id.device_checkbox);
				    setCheckBoxSelect(checlkbox, false);
				    // A null selection makes onPageSelected hide the start button on the devices
				    // page.
				    deviecAdapter.setSelectedDeviceId(null);
					btn_start_layout.setVisibility(View.INVISIBLE);
					
				    updateStartButton();
				    
				    // Back to two pages after a deselect.
				    mViewPagerAdapter.setCount(2);
					mIndicator.invalidate();
				}
			});	    	
	    }
	    
	    public void setCheckBoxSelect(ImageView view , boolean status){
	    	if(status){
	    		view.setImageResource(android.R.drawable.checkbox_on_background);
	    	}else{
	    		view.setImageResource(android.R.drawable.checkbox_off_background);
	    	}	
	    }
 
  	@Override
  	public void removeDevice(LocalDevice device) {
		Log.d(TAG, "removeDevice, device: " + (device != null ? device.getBaseURL() : ""));
  		// Removes the device from the list and also clears the selection when it was the selected
  		// one, so no stale id is left behind.
  		deviecAdapter.remove(device);
	    if (StringUtils.isEquals(device.getDeviceID(), deviecAdapter.getSelectedDeviceId())) {
	    	deviecAdapter.setSelectedDeviceId(null);
	    }
  	}
  	
  	@Override
  	public void onEulaAgreedTo() {
        // Shows the content that onCreate hid while the EULA was pending.
        WalkthroughActivity.this.findViewById(R.id.walkthrough_lay).setVisibility(View.VISIBLE);
  	}
}

/*
 * Manages a paged grid of service shortcuts for the connected device: it fetches the service list,
 * lays out placeholder tiles and then fills in icons in the background. loadService starts
 * getServiceTask, which reads the device version and picks the list source, either the local
 * database or a network fetch. Its completion runs loadLocalItem to build screens of placeholder
 * tiles, then starts loadServiceTask. That task runs loadItemList to get each icon from the local
 * file cache or the network, and posts every finished item to mHandler, which updates the matching
 * tile through loadItem. mUuid marks the device in use, and clearService cancels both tasks and
 * resets the grid.
 */
package com.selrovik.wdremote.ui.widget.pagecontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.core.impl.FileSystemAgent;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.model.Service;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.AsyncTaskCancellable;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ServiceContainer implements View.OnClickListener, View.OnLongClickListener {
    static final String tag = "ServiceContrainer";
    static final boolean LOGD = false;
    
    static final String SEARCH_WIDGET = "search_widget";
    static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
    static final String EXTRA_CUSTOM_WIDGET = "custom_widget";
    static final int DIALOG_RENAME_FOLDER = 2;
    static final int DEFAULT_SCREEN = 0;
    /**
     * Guards only the static default-screen index read by getScreen() and written by
     * setScreen(int).
     */
    private static final Object sLock = new Object();
    private static int mDefaultScreen = DEFAULT_SCREEN;
    private MainControlActivity mActivity;
    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private PageIndicator mDesktopIndicator;
    /**
     * Raw service maps from the network fetch, read with the keys "service_id", "name" and an icon
     * key; replaced wholesale by getServiceTask.
     */
    private List<Map<Object, String>> mServiceList;
    private Map<Object, Object> mServiceIdMap;
    private Map<Object, Object> mServiceNameMap;
    /**
     * Keyed by grid position, so a TreeMap hands values() to the adapter in position order; an
     * item whose position is already taken replaces the earlier one.
     */
    private Map<Integer, ApplicationInfo> mItemList;
    /**
     * Services read from the database; used in place of mServiceList when the list comes from the
     * database.
     */
    private List<Service> serviceList = null;
    Animation mShakeLeftRight;

    /**
     * Static, yet reassigned in setupViews, so every container shares whichever map was built
     * last; keyed by service id, and it may hold the same default drawable for many ids.
     */
    private static HashMap<String, BitmapDrawable> mIconMap;
    private DataBaseAgent mDataBaseAgent;
    private FileSystemAgent mFileSystemAgent;
    private String mUuid;
    private String mIp;

    /**
     * The three cell counts are set in setupViews from screen height and drive all position
     * arithmetic; they stay 0 if setup fails, and the divisions would then throw.
     */
    private int mCellsPerRow = 0;
    private int mCellsPerPage = 0;
    private int mCellsPerColumn = 0;

    private loadServiceTask mLoadServiceTask;
    private getServiceTask mGetServiceTask;
    
    public ServiceContainer( MainControlActivity activity, int cellsPerRow, int cellsPerColumn) {
        setupViews(activity, cellsPerRow, cellsPerColumn);
    }

    /**
     * Does nothing when the device id equals mUuid. Otherwise it cancels both running tasks, so
     * icons for the old device stop arriving, and stores the new id before starting
     * getServiceTask, because that task's database lookup reads mUuid.
     */
    public void loadService(LocalDevice device){
    	if(!checkSameDevice(device.getDeviceID())){
    		if(mGetServiceTask!=null){
    			mGetServiceTask.cancelTask();
    			mGetServiceTask = null;
    		}
    		if(mLoadServiceTask!=null){
    			mLoadServiceTask.cancelTask();
    			mLoadServiceTask = null;
    		}

	    	mUuid = device.getDeviceID();
	    	mFileSystemAgent.initalizeIconDir(device.getDeviceID(), null);
	    	
	        mGetServiceTask = new getServiceTask();
	    	mGetServiceTask.execute(device);
    	}
    }
    
    public boolean hasServiceLoad(){
    	return mUuid!=null;
    }

    /**
     * StringUtils.isEquals compares against mUuid, which is null after clearService, so the next
     * loadService for any device reloads.
     */
    public boolean checkSameDevice(String deviceid){
    	return StringUtils.isEquals(deviceid, mUuid);
    }
    
    public int getItemListSize(){
    	return mItemList.size();
    }
    
    /**
     * Called through mHandler for each item that loadItemList finishes, so tile views are touched
     * on the handler's thread rather than the worker thread.
     */
    public void loadItem(ApplicationInfo item) {
        Log.d(tag, "loadItem");
        // This null check only guards the log line; a null item throws on item.screen below, and
        // the catch logs it.
        if (item != null)
        {
            boolean flag = item.icon != null;
            Log.d(tag, String.format("loadItem, title: %s, icon not null: %b",
                    new Object[] { item.title, Boolean.valueOf(flag) }));
        }
        if (mWorkspace != null) {
            try {
                // The item's screen index selects the CellLayout; findViewWithTag then finds the
                // placeholder tile that loadLocalItem tagged with this item.
                CellLayout cellLayout = (CellLayout) mWorkspace
                        .getChildAt(item.screen);
                if (cellLayout != null) {
                    LinearLayout serviceLayout = (LinearLayout) cellLayout
                            .findViewWithTag(item);
                    if (serviceLayout == null) {
                        serviceLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(
                                R.layout.application,
                                (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()),
                                false);
                    }
                    serviceLayout.setOnClickListener(this);
                    ImageView serviceIcon = (ImageView) serviceLayout.findViewById(R.id.service_icon);
                    serviceIcon.setImageDrawable(item.icon);
                    TextView title = (TextView) serviceLayout.findViewById(R.id.service_title);
                    title.setText(item.title);
                    title.setVisibility(View.VISIBLE);
                    // Keeps the drawer adapter's copy of the item in step with the grid tile.
                    if (mActivity.mServicesAdapter != null) {
                        mActivity.mServicesAdapter.loadServiceItem(item);
                    }
                }
            } catch (Exception e) {
                Log.i(tag, e.getStackTrace()[0].getMethodName(), e);
            }
            Log.d(tag, "loadItem _1_");
        }
    }
    
	/**
	 * Runs on the loadServiceTask worker thread and returns the highest screen index among the
	 * items it finished, or -1 when there is nothing to load, no workspace, or the task was
	 * cancelled. Items are looked up by index 0 to size-1 in mItemList, so an index with no item
	 * is skipped.
	 */
	private int loadItemList(AsyncTaskCancellable task, boolean fromDB) {
		Log.d(tag, new StringBuilder().append("loadItemList, fromDB: ")
				.append(fromDB).toString());

		int max_i = -1;
		if ((mItemList == null) || (mItemList.isEmpty()) || (this.mWorkspace == null)) {
			Log.d(tag, "loadItemList exit");
			return -1;
		}
		try {
			int size = fromDB ? this.serviceList.size() : this.mServiceList
					.size();

			boolean isStadium = false;
			if ((this.mActivity.getCurrentDevice() != null)
					&& (this.mActivity.getCurrentDevice().isStadium())) {
				isStadium = true;
			}
			int deviceGeneration = this.mActivity.getDeviceGeneration();
			// The default image is shaped once per run and reused as the drawable of every item
			// whose icon fails to load.
			Bitmap default_image = BitmapFactory.decodeResource(
					this.mActivity.getResources(), R.drawable.services_default);
			default_image = getRCB(default_image, deviceGeneration, isStadium);
			Drawable defaultDrawable = new BitmapDrawable(
					this.mActivity.getResources(), default_image);
			for (int i = 0; i < size; ++i) {
				// Cancellation is checked before each item, inside the retry loop and again before
				// posting, so a cancelled run stops posting tile updates quickly.
				if (task.isTaskCancelled()) {
					return -1;
				}
				ApplicationInfo item = this.mItemList.get(Integer
						.valueOf(i));
				if (item == null) {
					Log.d(tag, String.format("loadItemList, i: %d, serviceInfo is null", new Object[] { Integer
									.valueOf(i) }));
					continue;
				}
				// From the database, an item that already has a non-default cached icon reuses
				// that icon, so reloads do not refetch.
				if ((fromDB)
						&& (!item.usingDefaultIcon)
						&& (this.mIconMap.containsKey(item.id))
						&& (this.mIconMap.get(item.id) != null)) {
					Log.d(tag, String.format("loadItemList, i: %d, icon for service already loaded, service id: %s, name: %s", new Object[] { Integer
									.valueOf(i), item.id, item.title }));
					item.icon = this.mIconMap.get(item.id);
					max_i = item.screen > max_i ? item.screen : max_i;
					if (max_i >= 0){
						Message message = Message.obtain(this.mHandler, 889);
						message.obj = item;
						message.sendToTarget();
					}
				}
				else {
					// Reached when the list came from the network, or when a database item has no
					// cached non-default icon.
					Bitmap icon = null;
					String serviceIcon = item.url;
					boolean isLoadImageSuccess = false;
					
					try {
						// Up to three attempts: first the icon file cached on disk under the
						// device id and title, then a download from the item url, which is saved
						// to that same file so the next run can read it from disk.
						for(int r = 0; r < 3 ; r++){
							if(task.isTaskCancelled()){
		                		return -1;
		                	}
							icon = getLocalServiceIcon(item.title);
							if (icon == null) {
								icon = NetworkHelper.getBitmapFromURL(serviceIcon);
								if (icon != null){
									generateLoaclServiceIcon(icon, new File(this.mFileSystemAgent.getIconPath(this.mUuid, item.title)));
								}
							}
							if(icon!=null){
								break;
							}
						}
			
						// This condition holds whenever fromDB is true or i is below 12, so only
						// network-loaded items at index 12 or higher on API levels below 14 keep
						// the default icon.
						if((Build.VERSION.SDK_INT >= 14) || (((!fromDB) && (i < 12)) || (fromDB))){
							if (icon != null){
								BitmapDrawable ddd = new BitmapDrawable(this.mActivity.getResources(), getRCB(icon, deviceGeneration, isStadium));
								item.icon = ddd;
								item.usingDefaultIcon = false;
								// Caching the shaped drawable under the service id lets a later
								// database run reuse it through the check above.
								this.mIconMap.put(item.id,(BitmapDrawable) item.icon);
								Log.d(tag,new StringBuilder().append("loadItemList >>------------>> icon: ").append(serviceIcon).append(" loaded successfully").toString());
								isLoadImageSuccess = true;
							}	
						}
					}catch (Exception e) {
						Log.e(tag, e.getMessage(), e);
					}
					// Download failures, decode failures and skipped items all end here with the
					// shared default drawable, and usingDefaultIcon is set to true so the next
					// database run tries the download again.
					if (!isLoadImageSuccess) {
						Log.d(tag,
								new StringBuilder()
										.append("loadItemList >>------------>> icon:").append(serviceIcon)
										.append(" not loaded, loading default")
										.toString());
						try {
							item.icon = defaultDrawable;
							item.usingDefaultIcon = true;
							this.mIconMap.put(item.id, (BitmapDrawable) item.icon);
							Log.d(tag, "loadItemList >>------------>> icon: defualt loaded successfully");
						} catch (Exception e) {
							Log.e(tag, "loadItemList >>----------->> icon defualt loading failed: " + e.getMessage(), e);
						}
					}
					max_i = item.screen > max_i ? item.screen : max_i;
					if(task.isTaskCancelled()){
                		return -1;
                	}
					// max_i starts at -1 and only grows with item.screen, so once any item on
					// screen 0 or higher is processed every later item is posted as message 889.
					if (max_i >= 0){
						Message message = Message.obtain(this.mHandler, 889);
						message.obj = item;
						message.sendToTarget();
					}
					try
					  {
					    // Pauses 50 ms after each item that went through loading, spacing out the
					    // posts to the handler; an interrupt just ends the pause early.
					    Thread.sleep(50L);
					  }
					  catch (InterruptedException e) {
					  }
				}

			}

		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

		Log.d(tag, new StringBuilder().append("loadItemList ended, fromDB: ").append(fromDB).toString());

		return max_i;
	}
    
    // target is icon file
    private boolean generateLoaclServiceIcon(Bitmap bitmap,File target){
    	Log.d(tag, "generateLoaclServiceIcon");
    	if(target != null){
    		Log.d(tag, String.format("generateLoaclServiceIcon, targetFile.getName: %s, targetFile.getAbsolutePath: %s", target.getName(), target.getAbsolutePath()));
    	}
    	boolean result = true;
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(target);
			if(fOut!=null&&bitmap!=null){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			}
		} catch (Exception e) {
			Log.w(tag, "FileNotFoundException -> " + target.getAbsolutePath());
			result =  false;
		} finally{
			if (fOut != null){
				try {
					fOut.close();
				} catch (IOException e) {
					Log.e(tag,e.getMessage(),e);
				}
			}
		}
		Log.d(tag, "generateLoaclServiceIcon, result: "+result);
		return result;
    }
    
	/**
	 * Returns null when the path is empty, the file does not exist, or decoding fails. An
	 * OutOfMemoryError is caught and followed by a 50 ms pause, and the null result makes
	 * loadItemList fall back to a download.
	 */
	private Bitmap getLocalServiceIcon(String title) {
		Log.d(tag, "getLocalServiceIcon, fileName: " + title);
		Bitmap b = null;
		String filePath = this.mFileSystemAgent.getIconPath(this.mUuid,title);
		try {
			if (!StringUtils.isNull(filePath)) {
				File file = new File(filePath);
				if (file.exists()){
					Log.d(tag, "getLocalServiceIcon, exists file.getAbsolutePath(): "+ file.getAbsolutePath());
					b = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
		} catch (Exception exception) {
			Log.e(tag, exception.getMessage(), exception);
		} catch (OutOfMemoryError e) {
			Log.e(tag, "getLocalServiceIcon: OutOfMemoryError exception!");
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e1) {
				Log.e(tag,"getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms",e);
			}
		}
		return b;
	}

    
    /**
     * Uses the stored position for this service id when the database has one (anything but -1),
     * else pos. With 3 x 4 cells per page, position 14 gives screen 14 / 12 = 1, remainder 2,
     * cellX 2 % 3 = 2 and cellY 2 / 3 = 0.
     */
    private void createAndAddServiceInfo(int pos,String id,String title,String url){
		ApplicationInfo item = new ApplicationInfo();
        item.id = id;
        item.title = title;
        int position_id = getPosition(item.id);
        position_id = position_id == -1 ? pos : position_id;
        item.position = position_id;
        position_id = item.position;
        item.screen =  position_id / mCellsPerPage;
        position_id = position_id % mCellsPerPage;
        item.cellX =  position_id % mCellsPerRow;
        item.cellY = position_id / mCellsPerRow;
        item.url = url;
        mItemList.put(item.position, item);
    }
    
    /**
     * Runs after getServiceTask's background step. It resets the workspace to one screen, rebuilds
     * mItemList from the chosen source, adds enough screens, places one placeholder tile per item,
     * and stores the layout in the database for mUuid.
     */
    private void loadLocalItem(AsyncTaskCancellable task,boolean fromDB) {
    	Log.d(tag, "loadLocalItem, fromDB: "+fromDB);
    	try {
    		mDragLayer.setVisibility(View.VISIBLE);
    		int i = -1;
    		removeScreen();
    		if (mItemList != null) {
    			mItemList.clear();
    		}
    		
    		int size = -1;
			if(fromDB){
				size = serviceList.size();
	    		for(Service service : serviceList){
	    			if(task.isTaskCancelled()){
	            		return;
	            	}
	    			String iconUrl = service.getM_url();
	    			if(!iconUrl.startsWith("www", 7)){
	    				int endIndex = iconUrl.indexOf("/",10);
						Log.d(tag, String.format("loadLocalItem fromDB, i: %d, url: %s, host: %s",new Object[]{i+1,iconUrl,mActivity.getCurrentHost()}));
	    				if(endIndex>0){
		    				iconUrl = iconUrl.replace(iconUrl.substring(0, endIndex), mActivity.getCurrentHost());
							Log.d(tag, String.format("loadLocalItem fromDB, i: %d, url: %s",new Object[]{i+1,iconUrl}));
	    				}
	    			}
	    			i++;
	    			createAndAddServiceInfo(i, service.getM_serviceId(), service.getM_Name(), iconUrl);
	    		}
			}else{
				size = mServiceList.size();
				for(Map<Object, String> mapObject :mServiceList){
					if(task.isTaskCancelled()){
	            		return;
	            	}
					String iconUrl = null;
					// Both branches read the same map key, so the model check only changes the log
					// tag.
					if(mActivity.getCurrentDevice().getModelName().equals("WD TV Play")){
						iconUrl = mapObject.get("tn253x151s1");
						Log.d(tag, String.format("loadLocalItem _1_, i: %d, url: %s",new Object[]{i+1,iconUrl}));
					}else{
						iconUrl = mapObject.get("tn253x151s1");
						Log.d(tag, String.format("loadLocalItem _2_, i: %d, url: %s",new Object[]{i+1,iconUrl}));
					}
					i++;
					createAndAddServiceInfo(i, mapObject.get("service_id"), mapObject.get("name"), iconUrl);
				}
			}
			
    		// spread the items over as many screens as needed, mCellsPerPage items per screen
			i = size / mCellsPerPage;

			// Rounds up: 13 items at 12 per page gives 1 full page plus a remainder, so 2 screens.
			// Screen 0 already exists after removeScreen, so the loop adds screens from index 1.
			if ((size % mCellsPerPage > 0)){
				i++;
			}
			
			for (int j = 1; j < i; ++j){
				mWorkspace.addScreen(j);
			}
			
			Log.d(tag, size + "~~~size~~~~~~~~count~~" + i);
			if (mActivity.mServicesAdapter != null){
				mActivity.mServicesAdapter.addItem(mItemList.values());
			}
			boolean isStadium = (mActivity.getCurrentDevice() == null)|| (!mActivity.getCurrentDevice().isStadium()) ? false: true;
			int deviceGeneration = mActivity.getDeviceGeneration();
			Bitmap default_image = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.icon_service);
			default_image = getRCB(default_image,deviceGeneration,isStadium);
			Drawable defaultDrawable = new BitmapDrawable(mActivity.getResources(),default_image);
			Log.d(tag,"loadLocalItem _1_, fromDB: "+fromDB);
			for(int k=0;k<size;k++){
				if(task.isTaskCancelled()){
            		return;
            	}
				LinearLayout mApplication = (LinearLayout) LayoutInflater.from(mActivity)
						.inflate(R.layout.application, (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()),
								false);				
			    ImageView mServiceIcon = (ImageView) mApplication.findViewById(R.id.service_icon);
			    mServiceIcon.setImageDrawable(defaultDrawable);
				// Each tile is tagged with the item whose position equals k; that tag is how
				// loadItem later finds this tile and how the click handlers reach the item.
				mApplication.setTag(mItemList.get(k));
				// Screen, column and row come from k alone. With 3 x 4 cells per page, k = 13 goes
				// to screen 1, column 1, row 0.
				mWorkspace.addInScreen(mApplication, k / mCellsPerPage,k % mCellsPerRow, 
						(k % mCellsPerPage) / mCellsPerRow, 1, 1, false);
				mWorkspace.requestLayout();
				Log.d(tag, "loadLocalItem, i: "+k);
			}
			if(task.isTaskCancelled()){
        		return;
        	}
			// Skipped if the task was cancelled during placement, so a cancelled load does not
			// overwrite the stored layout.
			mDataBaseAgent.insertServicesTask(this.mUuid,mItemList);
			Log.d(tag, "loadLocalItem ended");
			
    	} catch (Exception e) {
			Log.i(tag, e.getStackTrace()[0].getMethodName(), e);
		}
    }
    
    /**
     * Removes screens from the last index down so the remaining indices stay valid, clears the
     * adapter and puts back one empty screen 0. If the workspace has no children, nothing happens
     * at all.
     */
    public void removeScreen(){
    	try{
	    	int count = mWorkspace.getChildCount();
	    	if(count>=1){
	    		for(int i = count-1 ; i>=0 ; i--){
	    			mWorkspace.removeScreen(i);
	    		}
	    		if (mActivity.mServicesAdapter != null){
					mActivity.mServicesAdapter.clear();
				}
	    		mWorkspace.addScreen(0);
	    	}
    	} catch (Exception e) {
			Log.i(tag, e.getStackTrace()[0].getMethodName(), e);
		}
    }
    
    public void clearService(){
    	if(mGetServiceTask!=null){
    		mGetServiceTask.cancelTask();
		}
    	if(mLoadServiceTask!=null){
    		mLoadServiceTask.cancelTask();
	    }
    	// Drops icon updates already queued as message 889, so they cannot refill tiles after the
    	// grid is cleared.
    	if(mHandler!=null){
        	mHandler.removeMessages(889);
        }
    	mUuid = null;
    	removeScreen();
    	mDragLayer.setVisibility(View.GONE);
    }
    
    public boolean isNexus7(){
    	return Build.MODEL.equals("Nexus 7");
    }
    
    /**
     * The constructor's row and column counts arrive here as fixedCellWidth and fixedCellHeight
     * and are passed on to setDragger.
     */
    private void setupViews(MainControlActivity activity,
            int fixedCellWidth, int fixedCellHeight) {
    	Log.d(tag, "setupViews");
        try{
        	mActivity = activity;
        	
        	// Screens shorter than 750 pixels, other than one device model, get a 3 x 3 grid (9
        	// per page). All others get 3 x 4 (12 per page), and in that case the height passed to
        	// setDragger is set to 4.
        	if(((mActivity.getResources().getDisplayMetrics()).heightPixels)<750 && !isNexus7()){
        		mCellsPerRow = 3;
                mCellsPerColumn = 3;
        		mCellsPerPage = mCellsPerRow * mCellsPerColumn;
        	}else{
        		mCellsPerRow = 3;
		        mCellsPerColumn = 4;
		        fixedCellHeight = mCellsPerColumn;
		        mCellsPerPage = mCellsPerRow * mCellsPerColumn;
        	}

	        mDataBaseAgent =  activity.getDataBaseAgent();
	        mFileSystemAgent = activity.getFileSystemAgent();
	        mServiceList = new ArrayList<Map<Object, String>>();
	        mItemList = new TreeMap<Integer, ApplicationInfo>();
	        
	        mIconMap = new HashMap<String, BitmapDrawable>();
	        
	        mDragLayer = (DragLayer) mActivity.mSlidingMenu.findViewById(R.id.drag_layer);
	        mDragLayer.setVisibility(View.GONE);
	        mWorkspace = (Workspace) mDragLayer.findViewById(R.id.workspace);
	        mWorkspace.setActivity(mActivity);
	        mWorkspace.setOnLongClickListener(this);
	        mWorkspace.setDragger(mDragLayer, fixedCellWidth, fixedCellHeight);
	        mWorkspace.setContainer(this);
	        mDragLayer.setDragScoller(mWorkspace);
	        
	        mDesktopIndicator = (PageIndicator) mActivity.findViewById(R.id.desktop_indicator);
	        mDesktopIndicator.setAutoHide(false);
	        mDesktopIndicator.setCurrentItem(0);
	        mDesktopIndicator.setType(3);
	        if (mWorkspace != null) {
	            mDesktopIndicator.setItems(mWorkspace.getChildCount());
	            mDesktopIndicator.setWorkspace(mWorkspace);
	            mDesktopIndicator.show();
	        }
		} catch (Exception e) {
			Log.i(tag,e.getStackTrace()[0].getMethodName(), e);
		}

	}

    /**
     * Created as a field, so it is bound to the thread that builds this container. Message code
     * 889 carries an item from loadItemList to loadItem.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try{
                switch (msg.what) {
                    case 889: {
                        ApplicationInfo item = (ApplicationInfo) msg.obj;
                        loadItem(item);
                        break;
                    }
                }
            }catch (Exception e){
				Log.i(tag,e.getStackTrace()[0].getMethodName(), e);
			}
        };
    };
    
	/**
	 * Returns a tile filled from the item and wired to this container's click handling, or null if
	 * inflating or filling it throws.
	 */
	View createShortcut(int layoutResId, ViewGroup group, ApplicationInfo item) {
		LinearLayout mApplication = null;
		try {
			mApplication = (LinearLayout) LayoutInflater.from(mActivity).inflate(layoutResId,
							group,false);
			mApplication.setTag(item);
			mApplication.setOnClickListener(this);
			ImageView mServiceIcon = (ImageView) mApplication.findViewById(R.id.service_icon);
			mServiceIcon.setImageDrawable(item.icon);
			TextView mServiceName = (TextView) mApplication.findViewById(R.id.service_title);
			mServiceName.setText(item.title);
		} catch (Exception e) {
			Log.i(tag,e.getStackTrace()[0].getMethodName(), e);
		}
		return mApplication;

	}
	
	/**
	 * The tile's tag must be an ApplicationInfo; only when both its id and title are non-null does
	 * it close the drawer and send the service request.
	 */
	public void onClick(View v) {
		try {
			if (v.getTag() == null){
				Log.i(tag, "onClick, tag is null!");
			}else {
				String serviceId = ((ApplicationInfo) v.getTag()).id;
				String serviceName = ((ApplicationInfo) v.getTag()).title;
				if ((serviceId != null) && (serviceName != null)) {
					Log.i(tag, "onClick, serviceId = " + serviceId
						+ ", serviceName = " + serviceName);
					mActivity.closeMenuDrawer();
					mActivity.sendServicePost(serviceId, serviceName);
				} else {
					Log.i(tag, "onClick, tag is null!!!");
				}
				if (((Object) serviceId) instanceof ItemInfo){
					Log.i(tag, "onClick, ApplicationInfo->serviceId = " + serviceId);
				}
			}
		} catch (Exception e) {
			Log.i(tag,e.getStackTrace()[0].getMethodName(), e);
		}
	}
	
	/**
	 * Always returns true, so the long press is consumed. The cell info comes from the view's own
	 * tag when the view is a CellLayout, and otherwise from its parent's tag.
	 */
	public boolean onLongClick(View v) {
	    try {
	        if (v.getTag() == null){
	            Log.i(tag, "onLongClick, tag is null!");
	        }
	        else
	        {
	            CellLayout.CellInfo cellInfo = null;
	            if (!(v instanceof CellLayout)){
	            	cellInfo = (CellLayout.CellInfo) ((View) v.getParent()).getTag();
	            }
	            else{
	            	cellInfo = (CellLayout.CellInfo) v.getTag();
	            }
	            if ((cellInfo != null) && (mWorkspace.allowLongPress())){
	                // An empty cell only turns off long press, and only if the cell info is marked
	                // valid. An occupied cell vibrates for 500 ms and starts a drag of that cell.
	                if (cellInfo.cell == null){
	                    if (cellInfo.valid){
	                        mWorkspace.setAllowLongPress(false);
	                    }
	                }
	                else{
	                    ((Vibrator) mActivity.getSystemService("vibrator")).vibrate(500L);
	                    mWorkspace.startDrag(cellInfo);
	                }
	            }
	        }
	    }
	    catch (Resources.NotFoundException e) {
	        Log.i(tag,e.getStackTrace()[0].getMethodName(), e);
	    }
	    return true;
	}
	
	public boolean isDrawerDown() {
		return true;
	}
	
	public Workspace getWorkspace() {
		return mWorkspace;
	}
	
	public PageIndicator getDesktopIndicator() {
		return mDesktopIndicator;
	}

	/**
	 * The getX, getY, getScreen and getPosition lookups all go to the database under the current
	 * mUuid, so they read the stored layout of the device in use.
	 */
	public int getX(String serviceId) {
		return mDataBaseAgent.getX(this.mUuid, serviceId);
	}

	public int getY(String serviceId) {
		return mDataBaseAgent.getY(this.mUuid, serviceId);
	}

	public int getScreen(String serviceId) {
		return mDataBaseAgent.getScreen(this.mUuid, serviceId);
	}

	public int getPosition(String serviceId) {
		return mDataBaseAgent.getPosition(this.mUuid, serviceId);
	}

	/**
	 * Persists a moved tile's screen, cell and position for the current device.
	 */
	public void updateService(int screen, String id, String title, int x, int y, int position) {
		Log.d(tag,String.format("updateService, [screen:%d][serviceId:%s][x:%d][y:%d][position:%d]", new Object[] {
						Integer.valueOf(screen), id, Integer.valueOf(x),
						Integer.valueOf(y), Integer.valueOf(position) }));
		mDataBaseAgent.updateService(this.mUuid, id, title, screen, x, y, position);
	}

	public void updateServiceAdapter(ApplicationInfo service, int position) {
		if (mActivity.mServicesAdapter != null)
			mActivity.mServicesAdapter.updateItem(service, position);
	}

	public void updateService(int position) {
		mDataBaseAgent.updateService(this.mUuid, position);
	}

	/**
	 * Reads the static default screen under sLock so it stays consistent with setScreen across
	 * threads.
	 */
	static int getScreen() {
		synchronized (sLock) {
			return mDefaultScreen;
		}
	}

	static void setScreen(int screen) {
		synchronized (sLock) {
			mDefaultScreen = screen;
		}
	}

	public void setIp(String ip_address) {
		mIp = ip_address;
	}

	public String getIp(String mIp2) {
		return mIp;
	}
	
	/**
	 * Background step of a load. It reads the device version, logs an analytics event, updates the
	 * drawer handle and decides between database and network. It returns the chosen source, or
	 * null on any exception, which makes onPostExecute do nothing.
	 */
	private class getServiceTask extends
			AsyncTaskCancellable<LocalDevice, Object, Boolean> {
		protected Boolean doInBackground(LocalDevice[] params) {
			Log.d(tag, "getServiceTask: doInBackground");
			boolean fromDB = false;
			try {
				LocalDevice pDevice = params[0];
				if (pDevice == null) {
					return false;
				} else {
					Log.d(tag, "getServiceTask: doInBackground _1_");
					Map<Object, String> versionMap = NetworkHelper.getNetworkHelper().getDeviceVersion(pDevice);
					String firmwareVersion = null;
					String webremoteVersion = null;
					if ((versionMap != null) && (versionMap.size() > 0)) {
						if ((versionMap.containsKey("firmware_version"))&& (versionMap.get("firmware_version") != null)) {
							firmwareVersion = versionMap.get("firmware_version");
						}
						if ((versionMap.containsKey("webremote_version"))&& (versionMap.get("webremote_version") != null)) {
							webremoteVersion = versionMap.get("webremote_version");
						}
					}
					Log.d(tag, "getServiceTask: doInBackground _2_");
					try {
						Map<String, String> model = new HashMap<String, String>();
						model.put("DeviceType", ServiceContainer.this.mActivity.getCurrentDevice().getModelName());
						model.put("Version", firmwareVersion);
						WDAnalytics.logEvent("Connected to Device Type", model);
					} catch (Exception localException1) {

					}
					Log.d(tag, "getServiceTask: doInBackground _3_");
					ServiceContainer.this.mActivity.updateDrawerHandlerVisible(webremoteVersion);
					Log.d(tag, "getServiceTask: doInBackground _4_");
					// The database is used when the firmware version is unknown or when
					// checkFirmWare approves it for this device; an empty or missing database list
					// falls through to the network branch below.
					fromDB = (StringUtils.isNull(firmwareVersion))|| (ServiceContainer.this.mFileSystemAgent.checkFirmWare(pDevice.getDeviceID(), firmwareVersion));
					Log.d(tag, "getServiceTask, fromDB: " + fromDB);
					if (fromDB) {						
						HashMap<String, Service> serviceMap = ServiceContainer.this.mDataBaseAgent.getServices(ServiceContainer.this.mUuid);
				    	serviceList = new ArrayList<Service>(serviceMap.values());
					}
					if (ServiceContainer.this.mServiceIdMap != null) {
						ServiceContainer.this.mServiceIdMap.clear();
					}
					if (ServiceContainer.this.mServiceNameMap != null) {
						ServiceContainer.this.mServiceNameMap.clear();
					}
					ServiceContainer.this.mServiceIdMap = new HashMap<Object, Object>();
					ServiceContainer.this.mServiceNameMap = new HashMap<Object, Object>();
					// Checked after the maps are reset but before they are filled, so a cancelled
					// task leaves both maps empty.
					if(mCancelTask){
						return fromDB;
					}
					if ((fromDB) && (ServiceContainer.this.serviceList != null)
							&& (!ServiceContainer.this.serviceList.isEmpty())) {
						Log.d(tag, "getServiceTask _2_");
						for (Service service : ServiceContainer.this.serviceList) {
							// mServiceIdMap maps name to id and mServiceNameMap maps id to name.
							// Database names are stored as they are, while network names below are
							// lowercased.
							ServiceContainer.this.mServiceIdMap.put(service.getM_Name(),service.getM_serviceId());
							ServiceContainer.this.mServiceNameMap.put(service.getM_serviceId(),service.getM_Name());
						}
					} else {
						Log.d(tag, "getServiceTask _1_");
						fromDB = false;
						ServiceContainer.this.mServiceList = NetworkHelper.getNetworkHelper().getServices(
								ServiceContainer.this.mActivity.getUrl());
						
						// The device's stored services are deleted before the new network list is
						// placed, and loadLocalItem writes them back later.
						ServiceContainer.this.mDataBaseAgent
								.deleteService(pDevice.getDeviceID());
						if(ServiceContainer.this.mServiceList !=null){
							for (Iterator<Map<Object,String>> iterator = ServiceContainer.this.mServiceList.iterator();iterator.hasNext();) {
								// An entry missing its name throws here and is skipped alone,
								// without stopping the rest of the list.
								try {
									Map<Object,String> serviceInfo = iterator.next();
									String serviceId = serviceInfo.get("service_id");
									String serviceName = serviceInfo.get("name").toLowerCase();
									ServiceContainer.this.mServiceIdMap.put(serviceName, serviceId);
									ServiceContainer.this.mServiceNameMap.put(serviceId, serviceName);
								} catch (Exception localException2) {

								}
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
				return null;
			}
			return fromDB;
		}

		/**
		 * Places the placeholder tiles first, then starts icon loading. Both steps are skipped if
		 * the task was cancelled, and the second cancellation check also covers a cancel that
		 * happens while tiles are placed.
		 */
		protected void onPostExecute(Boolean fromDB) {
			Log.d(tag, "getServiceTask: onPostExecute");
			if (fromDB != null) {
				try {
					Log.d(tag, "getServiceTask: onPostExecute, result: " + fromDB);
					if(!mCancelTask){
						ServiceContainer.this.loadLocalItem(this, fromDB);
					}
					if(!mCancelTask){
						ServiceContainer.this.mLoadServiceTask = new loadServiceTask();
						ServiceContainer.this.mLoadServiceTask.execute(fromDB);
					}
				} catch (Exception e) {
					Log.i(tag,e.getStackTrace()[0].getMethodName(), e);
				}
			}
		}
	}

	private class loadServiceTask extends AsyncTaskCancellable<Boolean, Object, Integer> {
		/**
		 * Wraps loadItemList; a null or negative result means nothing was loaded, and
		 * onPostExecute then hides the drag layer.
		 */
		@Override
		protected Integer doInBackground(Boolean... params) {
			Integer integer = null;
			try {
				boolean fromDB = (boolean) params[0];
				integer = loadItemList(this, fromDB);
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
			return integer;
		}

		@Override
		protected void onPostExecute(Integer pInteger) {
			if (mCancelTask) {
				return;
			}
			try {
				if ((ServiceContainer.this.mItemList != null)
						&& (pInteger != null)
						&& pInteger.intValue() >= 0) {
						Log.d(tag, "loadServiceTask, onPostExecute");
				} else {
					Log.d(tag, "loadServiceTask, onPostExecute, mItemList is NULL!!!");
					ServiceContainer.this.mDragLayer.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.e(tag,
						"loadServiceTask, onPostExecute, Exception:"
								+ e.getClass().getName());
			}
		}
	}
	
    /**
     * Draws the source bitmap scaled into a rounded rectangle. The output is 138 x 138 unless
     * deviceGeneration is above 1, the display is 320 pixels wide and the device is a stadium, in
     * which case it is 80 x 30 with different corner radii.
     */
    private Bitmap getRCB(Bitmap bitmap, int deviceGeneration, boolean isStadium) {
        Log.d(tag, "getRCB, >>---->> " + bitmap.getWidth() + "|" + bitmap.getHeight());
        boolean isXT320 = mActivity.getResources().getDisplayMetrics().widthPixels == 320 ? true : false;
        int width = 138;
        int height = 138;

        if (deviceGeneration <= 1 || !(isXT320 && isStadium))
        {
            width = 138;
            height = 138;
        } else
        {
            width = 80;
            height = 30;
        }

        Bitmap output = null;
        try {
            // create a 80x30 or 138x138 bitmap
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // prepare the canvas
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(0, 0, width, height);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);

            paint.setColor(0xff424242);
            
            if (isXT320 && isStadium)
                canvas.drawRoundRect(rectF, 7, 25, paint);
            else
                canvas.drawRoundRect(rectF, 9, 9, paint);
            // With SRC_IN the bitmap is drawn only where the rounded rectangle was painted, so its
            // corners come out transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, src, rectF, paint);

        } catch (Exception e) {
            Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
        }
        if (output != null)
        {
            Log.d(tag, ">>---->> getRCB() ouput: " + output.getHeight()
                    + "|" + output.getWidth());
        }
        return output;
    }
	
	public void cleanup() {
		if (mWorkspace != null)
			mWorkspace.cleanup();
		if (mDesktopIndicator != null)
			mDesktopIndicator.setWorkspace(null);
	}

	/**
	 * Because one default drawable can sit under many ids, the isRecycled check keeps a shared
	 * bitmap from being recycled twice. Afterwards no cached drawable may be drawn again.
	 */
	public void releaseResource() {
		Log.d(tag, "releaseResource");
		try{
			for(BitmapDrawable b : mIconMap.values()){
				Bitmap bitmap = b.getBitmap();
				if(!bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
			mIconMap.clear();
		} catch (Exception e) {
			Log.e(tag,e.getStackTrace()[0].getMethodName(), e);
		}
	}
	
	public Context getContext() {
		return this.mActivity;
	}

	public Map<Object, Object> getServiceIdMap() {
		return this.mServiceIdMap;
	}

	public Map<Object, Object> getServiceNameMap() {
		return this.mServiceNameMap;
	}
	
	/**
	 * Gives the column and row within one page. With 3 x 4 cells per page, position 14 becomes 14
	 * % 12 = 2, so the result is {2, 0}.
	 */
	public int[] getCellXY(int position){
		position %= mCellsPerPage;
		int i = position % mCellsPerRow;
    	int j = position / mCellsPerRow;
    	int[] idx = new int[] {i,j};
    	return idx;
	}
	
	/**
	 * Gives the index within one page only, with no screen offset; {2, 1} gives 1 * 3 + 2 = 5 when
	 * there are 3 cells per row.
	 */
	public int getPosition(int[] cellXY){
		int position = cellXY[1] * mCellsPerRow + cellXY[0];
		return position;
	}
	
	public int getPosition(int x,int y){
		return getPosition(new int[]{x,y});
	}
	
}

/*
 * Runs the local media screen: a loading view, then a tabbed area with video, music, photo, search
 * and settings panels. The constructor finds the views, builds one content object per panel that
 * all share one Handler, and queues a background task that starts media server scanning. As the
 * LocalMediaController listener, it takes server-list, server-change, root-content and
 * network-loss callbacks and moves the view changes onto the UI thread with runOnUiThread.
 * populateTabs shows one panel, hides the others and logs the choice to analytics. The two
 * top-level views swap visibility once a server list, a server change or a missing WiFi link is
 * seen.
 */
package com.selrovik.wdremote.localmedia.views;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabbedView implements LocalMediaController.LocalMediaControllerListener
{

    /**
     * Fully qualified class name, used as the tag for every log call in this class.
     */
    private static final String tag = TabbedView.class.getName();

    /**
     * The hosting activity: context for the tab contents, the thread that view updates are posted
     * to, and the target of the tab-click and soft-input calls.
     */
    private MainControlActivity mContext;
    
    /**
     * Loading view; it stays up until a server list arrives, a server is chosen, or no WiFi is
     * found, and is then hidden while tabbedView is shown.
     */
    private LinearLayout initialView;
    
    /**
     * Container for all panels; its visibility is set to the opposite of initialView's.
     */
    private RelativeLayout tabbedView;
    
    // Tabs
    private FrameLayout videoTab;
    
    /**
     * Music panel; it starts hidden in setUpTabbedView.
     */
    private FrameLayout musicTab;
    
    /**
     * Photo panel; it starts hidden in setUpTabbedView.
     */
    private FrameLayout photoTab;
    
    /**
     * Search panel; it is a LinearLayout, while the three media panels are FrameLayouts.
     */
    private LinearLayout searchTab;
    
    /**
     * Shows the current server name or a prompt string; the same view is handed to
     * SettingsTabContent.
     */
    private TextView selectedDeviceDesc; 
    
    /**
     * Visible while the server controls are disabled (onDmsEnable(false, ...)) and hidden when
     * they are enabled.
     */
    private ProgressBar selectedDeviceProgress;
   
    /**
     * Settings panel; populateTabs never changes its visibility.
     */
    private LinearLayout settingsTab;
    
    /**
     * Root view passed in; every findViewById lookup goes through it.
     */
    private View mContentView;
    
    // Handler of main processing thread
    private Handler handler;

    // Tab Contents
    private VideoTabContent videoTabContent;
    
    /**
     * Each content object is built in setUpTabbedView. If setup throws partway, the later ones
     * stay null, which is why most methods check for null first.
     */
    private MusicTabContent musicTabContent;
    
    private PhotoTabContent photoTabContent;
    
    private SearchTabContent searchTabContent;
    
    private SettingsTabContent settingsTabContent;
  

    /**
     * Order matters: mContentView must be set before the lookups, and the Handler must exist
     * before setUpTabbedView passes it to each tab content. The no-arg Handler binds to the looper
     * of the thread running this constructor.
     */
    public TabbedView(MainControlActivity context, View v)
    {
        mContext = context;
        mContentView = v;
        initialView = (LinearLayout)mContentView.findViewById(R.id.local_loading_view);
        tabbedView = (RelativeLayout)mContentView.findViewById(R.id.media_tab_content);
        tabbedView.requestFocus();
        
        handler = new Handler();
        
        // Panels are built before scanning is queued, so callbacks from the scan find the content
        // objects in place. The view returned by the call below is not used here.
        setUpTabbedView();
        getLocalMediaContentView();
    }

    /**
     * Only queues work on the controller's global task queue and returns the root view right away,
     * without waiting for the task to run.
     */
    public View getLocalMediaContentView()
    {
        try
        {
            // Schedule task to get the Tabbed view
            LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable()
            {

                @Override
                public void run()
                {

                    try
                    {
                          Log.d(tag, "TabbedView getLocalMediaContentView run()");
                          
                          // With no WiFi, the loading view is swapped for the tabs at once and the
                          // video tab is selected on the UI thread. Scanning below still starts
                          // either way.
                          if(!mContext.getNetworkAgent().checkWIFIConnection()) {
                              mContext.runOnUiThread(new Runnable() {
                                  
                                  @Override
                                  public void run() {
                                      try {
                                          initialView.setVisibility(View.GONE);
                                          tabbedView.setVisibility(View.VISIBLE);
                                          mContext.onMediaTabClicked(R.id.video_tab);
                                      } catch (Exception e) {
                                          Log.e(tag, "mediaServerChanged exception ", e);
                                      }
                                  }
                              });
                          }
                        
                        // The shared Handler goes to the scanner along with the activity.
                        LocalMediaController.getInstance().startDMSScanning(mContext, handler);
                        
                    }
                    catch (Exception e)
                    {
                        // Errors inside the queued task are only printed; they do not reach the
                        // catch below.
                        e.printStackTrace();
                    }
                }

            });
        }
        catch (Exception e)
        {
            // Catches only failures to get the queue or add the task.
            Log.d(tag, "TabbedView getTabbedView() exception ", e);
        }

        return mContentView;
    }

    /**
     * Finds each panel, wraps it in its content object and hides every panel except video.
     * Everything sits in one try, so an exception leaves the rest of the panels and content
     * objects unset.
     */
    private void setUpTabbedView()
    {
        try
        {
            // Initialize all tabs
            videoTab = (FrameLayout) mContentView.findViewById(R.id.media_content_flipper_video);
            videoTabContent = new VideoTabContent(mContext, handler, videoTab);

            musicTab = (FrameLayout) mContentView.findViewById(R.id.media_content_flipper_music);
            musicTabContent = new MusicTabContent(mContext, handler, musicTab);
            musicTab.setVisibility(View.GONE);
            
            photoTab = (FrameLayout) mContentView.findViewById(R.id.media_content_flipper_photo);
            photoTabContent = new PhotoTabContent(mContext, handler, photoTab);
            photoTab.setVisibility(View.GONE);
            
            searchTab = (LinearLayout) mContentView.findViewById(R.id.device_search_main_layout);
            searchTabContent = new SearchTabContent(mContext, handler, searchTab);
            searchTab.setVisibility(View.GONE);
            
            // The progress bar must be found before onDmsEnable, which touches it. Passing (true,
            // true) hides the bar and enables the settings tab right away on this thread.
            selectedDeviceProgress = (ProgressBar)mContentView.findViewById(R.id.progressBar_dms);
            onDmsEnable(true, true);
            
            selectedDeviceDesc = (TextView) mContentView.findViewById(R.id.selected_device);
            // The search prompt shows until a server name is known; middle ellipsizing keeps both
            // ends of a long name visible.
            selectedDeviceDesc.setText(R.string.search_dms);
            selectedDeviceDesc.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            
            settingsTab = (LinearLayout) mContentView.findViewById(R.id.device_settings_main_layout);
            settingsTabContent = new SettingsTabContent(mContext, handler,settingsTab, selectedDeviceDesc);
            // Content will be hidded after initializaton
            settingsTab.setVisibility(View.GONE);
            
        }
        catch (Exception e)
        {
            Log.e(tag, "TabbedView getTabbedView() exception ", e);
        }

    }

    /**
     * Clears the folder cache and the busy flag, then shows the chosen panel and hides the rest.
     * Media panels load content only if a server is selected; otherwise the panel is shown without
     * reloading. The settings case only populates, changing no visibility and leaving
     * analyticsTabType null. An unknown id reaches only the focus step below.
     */
    public void populateTabs(int tabId)
    {
        LocalMediaController.getInstance().clearFolderCache();
        WdRemoteApplication.getInstance().getBusyStatus().set(false);
        // True only for the search tab: showSoftInput then gets flag 0 instead of
        // HIDE_IMPLICIT_ONLY.
        boolean request = false;
        String analyticsTabType =  null;
        switch (tabId)
        {
           
        case R.id.video_tab:
            
            if (LocalMediaController.getInstance().getCurrentDMS() != null)
                videoTabContent.populateVideoTabContent();
            
            videoTab.setVisibility(View.VISIBLE);
            musicTab.setVisibility(View.GONE);
            photoTab.setVisibility(View.GONE);
            searchTab.setVisibility(View.GONE);
            settingsTab.setVisibility(View.GONE);
            analyticsTabType = "Video";
            break;
        case R.id.music_tab:
            
            if (LocalMediaController.getInstance().getCurrentDMS() != null)
                musicTabContent.populateMusicTabContent();
            videoTab.setVisibility(View.GONE);
            musicTab.setVisibility(View.VISIBLE);
            photoTab.setVisibility(View.GONE);
            settingsTab.setVisibility(View.GONE);
            searchTab.setVisibility(View.GONE);
            analyticsTabType = "Music";
            break;
        case R.id.photo_tab:
            
            if (LocalMediaController.getInstance().getCurrentDMS() != null)
                photoTabContent.populatePhotoTabContent();
            videoTab.setVisibility(View.GONE);
            musicTab.setVisibility(View.GONE);
            photoTab.setVisibility(View.VISIBLE);
            searchTab.setVisibility(View.GONE);
            settingsTab.setVisibility(View.GONE);
            analyticsTabType = "Photo";
            break;
        case R.id.search_tab:
            
            searchTabContent.populateSearchTab();
            searchTab.setVisibility(View.VISIBLE);
            videoTab.setVisibility(View.GONE);
            musicTab.setVisibility(View.GONE);
            photoTab.setVisibility(View.GONE);
            settingsTab.setVisibility(View.GONE);
            request = true;
            analyticsTabType = "Search";
            break;
        case R.id.setting_tab:
            
            settingsTabContent.populateSettingsTab();
            break;

        }
        
        // Runs for every tab id: the search input gets focus whenever it exists, not only on the
        // search tab.
        if (searchTabContent.getInputView() != null) {
            searchTabContent.getInputView().requestFocus();
            mContext.showSoftInput(searchTabContent.getInputView(), request ? 0
                    : InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // Settings and unknown ids log nothing. The music tab, for example, logs event "Media"
        // with {"Tab Type": "Music"}.
        if(null != analyticsTabType){
            Map<String, String> actionMap = new HashMap<String, String>(); 
            actionMap.put("Tab Type", analyticsTabType);
            WDAnalytics.logEvent("Media", actionMap);    
            }
    }

    /**
     * Resets all tab contents for the new server first. It then reads initialView's visibility on
     * the calling thread to pick a branch. The first pass calls onMediaTabClicked() with no id;
     * later passes force the video tab. Both set the device text to the formatted name.
     */
    @Override
    public void mediaServerChanged(final LocalDevice selectedDevice)
    {
        updateTabWithNewMediaServer(selectedDevice);
        
        if(initialView.getVisibility() == View.VISIBLE) {
            mContext.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        initialView.setVisibility(View.GONE);
                        tabbedView.setVisibility(View.VISIBLE);
                        mContext.onMediaTabClicked();
                        selectedDeviceDesc.setText(getFormattedDeviceName(selectedDevice));
                    } catch (Exception e) {
                        Log.e(tag, "mediaServerChanged exception ", e);
                    }
                }
            });
            
        } else {
        
            try {
                mContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            tabbedView.setVisibility(View.VISIBLE);
                            mContext.onMediaTabClicked(R.id.video_tab);
                            selectedDeviceDesc.setText(getFormattedDeviceName(selectedDevice));
                        } catch (Exception e) {
                            Log.e(tag, "mediaServerChanged exception ", e);

                        }
                    }
                });
            } catch (Exception e) {
                Log.e(tag, "exception ", e);
            }
        }
    }

    @Override
   public void newMediaContentReady(final List<WDMediaItem> rootCategories) {
        Log.d(tag, "TabbedView newMediaContentReady() ");
        if (rootCategories == null || rootCategories.size() == 0) {
            videoTabContent.noMediaContent();
            musicTabContent.noMediaContent();
            photoTabContent.noMediaContent();
            onDmsEnable(true, false);
        } else {
            // Track which tabs received an item, so the rest can be marked empty after the loop.
            boolean viedeHasContent = false;
            boolean musicHasContent = false;
            boolean photoHasContent = false;
            for (WDMediaItem mediaItem : rootCategories) {
                Log.d(tag, "WDMediaItem " + mediaItem.getTitle() + " "
                        + mediaItem.getItemType());
                // Item types: 4 = video, 1 = music, 2 = photo
                if (mediaItem.getItemType() == 4) {
                    videoTabContent.newMediaContentReady(mediaItem);
                    viedeHasContent = true;
                } else if (mediaItem.getItemType() == 1) {
                    musicTabContent.newMediaContentReady(mediaItem);
                    musicHasContent = true;
                } else if (mediaItem.getItemType() == 2) {
                    photoTabContent.newMediaContentReady(mediaItem);
                    photoHasContent = true;
                }
            }

            if (!viedeHasContent) {
                videoTabContent.noMediaContent();
            }
            if (!musicHasContent) {
                musicTabContent.noMediaContent();
            }
            if (!photoHasContent) {
                photoTabContent.noMediaContent();
            }
            onDmsEnable(true, false);
         }
     }

    @Override
    public void newMediaServerList(final List<LocalDevice> nflcObjects)
    {
        Log.d(tag, "TabbedView newMediaServerList() ");
        if(settingsTabContent != null)
        {
            mContext.runOnUiThread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    try
                    {
                        if(initialView.getVisibility() == View.VISIBLE) {
                            initialView.setVisibility(View.GONE);
                            tabbedView.setVisibility(View.VISIBLE);
                         }
                        boolean isListClear = isDMSListClear(nflcObjects);
                        
                        // The second flag is true only when no server is usable and the media view
                        // is open.
                        settingsTabContent.newMediaServerListUpdated(nflcObjects, isListClear && mContext.isMediaViewOpened());
                        
                        updateDeviceInfo(isListClear);
                       
                    }
                    catch (Exception e)
                    {
                        Log.e(tag, "newMediaServerList exception ", e);
                    }
                }
            });
        }
    }
    
    /**
     * True when no server is selected or the new list is null or empty. For example, with a server
     * selected and an empty list, the result is true.
     */
    private boolean isDMSListClear(List<LocalDevice> newDate) {
        return (LocalMediaController.getInstance().getCurrentDMS() == null) || newDate == null|| newDate.isEmpty();
    }
    
    /**
     * With true, it switches to the settings tab and shows the choose prompt; with false, it shows
     * the current server's formatted name. Both call sites run it inside a UI-thread runnable.
     */
    private void updateDeviceInfo(boolean noSelectdDMS) {
         
        if (noSelectdDMS) {
            try {
                mContext.onMediaTabClicked(R.id.setting_tab);
                selectedDeviceDesc.setText(R.string.choose_dms);
            } catch (Exception e) {
                Log.e(tag, "newMediaServerList exception ", e);
            }
        } else {
            selectedDeviceDesc.setText(getFormattedDeviceName(LocalMediaController.getInstance()
                    .getCurrentDMS()));
        }
    }

    /**
     * Disables the server controls first, then clears data on the calling thread. View removal and
     * re-enabling are posted afterward. Both UI actions are queued in order, so the progress bar
     * stays up until the views are removed.
     */
    private void clearTabContent()
    {
        onDmsEnable(false, false);
        if (videoTabContent != null)
            videoTabContent.clearContent();
        if (musicTabContent != null)
            musicTabContent.clearContent();
        if (photoTabContent != null)
            photoTabContent.clearContent();
        if (searchTabContent != null)
            searchTabContent.clearContent();
        
        mContext.runOnUiThread(new Runnable()
        {
           
            @Override
            public void run()
            {
                try
                {
                    if(videoTabContent != null)
                        videoTabContent.removeViews();
                    if(musicTabContent != null)
                        musicTabContent.removeViews();
                    if(photoTabContent != null)
                        photoTabContent.removeViews();
                    if(searchTabContent != null)
                        searchTabContent.removeViews();
                    
                    onDmsEnable(true, true);
                }
                catch (Exception e)
                {
                    Log.e(tag, "clearTabContent " + e.getMessage());
                }    
                
            }
        });
        
    }

    /**
     * Closes the dialog and moves to settings with the choose prompt on the UI thread. It then
     * clears the media tabs and, unlike clearTabs, also clears the settings content; the clearing
     * runs on the calling thread and can finish before the posted runnable.
     */
    @Override
    public void networkLost()
    {
        Log.d(tag, "networkLost");
        try {
                mContext.runOnUiThread(new Runnable()
                {
                   
                    @Override
                    public void run()
                    {
                        mContext.closeDialog();
                        updateDeviceInfo(true);
                    }
                });
                    
                clearTabContent();
                if (settingsTabContent != null)
                    settingsTabContent.clearContent();
        }
        catch (Exception ex) {
            Log.e(tag, "TabbedView networkLost() " + ex.getMessage());
        }
    }

    @Override
    public void clearTabs()
    {
        Log.d(tag, "clearTabs");
        clearTabContent();
    }

    /**
     * Informs each content object of the new device on the calling thread, then on the UI thread
     * empties each panel and shows its progress. It then reselects the current tab and dismisses
     * the settings content.
     */
    private void updateTabWithNewMediaServer(LocalDevice selectedDevice)
    {
        Log.d(tag, "TabbedView updateTabWithNewMediaServer() ");
        
        if (videoTabContent != null)
            videoTabContent.mediaServerChanged(selectedDevice);
        if (musicTabContent != null)
            musicTabContent.mediaServerChanged(selectedDevice);
        if (photoTabContent != null)
            photoTabContent.mediaServerChanged(selectedDevice);
        if (searchTabContent != null)
            searchTabContent.mediaServerChanged(selectedDevice);
        
        mContext.runOnUiThread(new Runnable()
        {
           
            @Override
            public void run()
            {
                try
                {
                    if(videoTabContent != null) {
                        videoTabContent.removeViews();
                        videoTabContent.showProgress();
                    }
                    if(musicTabContent != null) {
                        musicTabContent.removeViews();
                        musicTabContent.showProgress();
                    }
                    if(photoTabContent != null) {
                        photoTabContent.removeViews();
                        photoTabContent.showProgress();
                    }
                    if(searchTabContent != null) {
                        searchTabContent.removeViews();
                        searchTabContent.showProgress();
                    }
                    
                    mContext.onMediaTabClicked();
                    
                    if(settingsTabContent != null)
                        settingsTabContent.dismiss();
                }
                catch (Exception e)
                {
                   
                    Log.e(tag, "updateTabWithNewMediaServer exception ", e);
                }    
                
            }
        });
        
    }

    /**
     * Dismisses only the settings content; the other panels are left as they are.
     */
    public void close()
    {
        if(settingsTabContent != null)
            settingsTabContent.dismiss();
    }

    private String getFormattedDeviceName(LocalDevice selectedDevice) {

        String deviceName = null;
        if (selectedDevice != null) {
            // Device types 11 and 12 are shown with the current device name as prefix
            if (selectedDevice.getDeviceType() == 11
                    || selectedDevice.getDeviceType() == 12) {
                try {
                    String localDeviceName = mContext.getCurrentDevice() != null ? mContext
                            .getCurrentDevice().getName() : null;
                    if (localDeviceName != null) {
                        deviceName = localDeviceName
                                + "/"
                                + selectedDevice.getName().substring(
                                        selectedDevice.getName().indexOf("://") + 3);
                    } else {
                        deviceName = selectedDevice.getName();
                    }
                } catch (Exception e) {
                    Log.e(tag, "getFormattedDeviceName " + e.getMessage());
                    deviceName = selectedDevice.getName();
                }
            } else {
                deviceName = selectedDevice.getName();
            }
        } else {
            deviceName = mContext.getString(R.string.choose_dms);
        }

        return deviceName;
    }

    
    
    /**
     * With enable true, the progress bar is hidden and the settings tab enabled; with false, the
     * bar shows and the tab is disabled. isUiThread true applies this at once, so the caller must
     * be on the UI thread; false posts it. visible is computed once as final so the runnable can
     * use it.
     */
    @Override
    public void onDmsEnable(final boolean enable, boolean isUiThread) {
        Log.e(tag, "onDmsEnable: " + enable);
        final int visible = enable ? View.GONE : View.VISIBLE;
        if (isUiThread) {
            mContext.getSettingTab().setEnabled(enable);
            selectedDeviceProgress.setVisibility(visible);
        } else {
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mContext.getSettingTab().setEnabled(enable);
                    selectedDeviceProgress.setVisibility(visible);
                }
            });

        }
    }

}

/*
 * Runs the main remote-control screen. On creation it picks a layout from the device type and
 * screen height, wires the buttons, gesture pad, drawers and volume bar, then starts a background
 * check of a cached or saved device and connects to it. Taps, swipes, key presses and voice
 * results become commands posted to an HTTP endpoint built from the current host, and they are
 * posted only while mIsConnected is true. A successful ConnectDeviceTask sets the shared current
 * device and host and rebuilds generation-dependent controls; setConnectState(false) clears them
 * again. Scanner callbacks feed the device list adapter on the UI thread, and the lifecycle
 * methods hold a Wi-Fi lock, start and stop the status grabbers, and cancel running tasks through
 * cleanup().
 */
package com.selrovik.wdremote.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tekle.oss.android.animation.AnimationFactory;
import com.selrovik.wdremote.Eula;
import com.selrovik.wdremote.GlobalConstant;
import com.selrovik.wdremote.R;
import com.selrovik.wdremote.WDAnalytics;
import com.selrovik.wdremote.WDRemoteState;
import com.selrovik.wdremote.WdRemoteApplication;
import com.selrovik.wdremote.core.impl.DataBaseAgent;
import com.selrovik.wdremote.core.impl.FileSystemAgent;
import com.selrovik.wdremote.core.impl.NetworkAgent;
import com.selrovik.wdremote.core.impl.NetworkHelper;
import com.selrovik.wdremote.core.impl.httpclient.HttpResponse;
import com.selrovik.wdremote.ipscanner.SecondaryIPScannerFragment;
import com.selrovik.wdremote.localmedia.LocalMediaController;
import com.selrovik.wdremote.localmedia.dlna.WDMediaItem;
import com.selrovik.wdremote.localmedia.handler.MetadataBuilder;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.localmedia.util.Utilities;
import com.selrovik.wdremote.localmedia.views.MusicContentView;
import com.selrovik.wdremote.localmedia.views.MusicPopupWindow;
import com.selrovik.wdremote.localmedia.views.PhotoContentView;
import com.selrovik.wdremote.localmedia.views.TabbedView;
import com.selrovik.wdremote.localmedia.views.VideoContentView;
import com.selrovik.wdremote.localmedia.views.adapter.CarouselAdapter;
import com.selrovik.wdremote.localmedia.views.adapter.ServicesAdapter;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.status.StatusGrabber;
import com.selrovik.wdremote.status.StatusGrabberStartup;
import com.selrovik.wdremote.ui.adapter.DeviceListAdapter;
import com.selrovik.wdremote.ui.slidingmenu.SlidingMenu;
import com.selrovik.wdremote.ui.thumbs.LruCache;
import com.selrovik.wdremote.ui.widget.HorizontalSeekBar;
import com.selrovik.wdremote.ui.widget.MediaTabLayout;
import com.selrovik.wdremote.ui.widget.ProgressDialog;
import com.selrovik.wdremote.ui.widget.Spinner;
import com.selrovik.wdremote.ui.widget.VerticalSeekBar;
import com.selrovik.wdremote.ui.widget.WalkThroughGestureWindow;
import com.selrovik.wdremote.ui.widget.WalkThroughMediaWindow;
import com.selrovik.wdremote.ui.widget.WalkThroughWindow;
import com.selrovik.wdremote.ui.widget.pagecontrol.ServiceContainer;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.AsyncTaskCancellable;
import com.selrovik.wdremote.util.DialogUtils;
import com.selrovik.wdremote.util.ExceptionReporter;
import com.selrovik.wdremote.util.FileUtils;
import com.selrovik.wdremote.util.Log;
import com.selrovik.wdremote.util.StringUtils;
import com.selrovik.wdremote.util.ThreadPool;
import com.selrovik.wdremote.vendorimpl.alpha.USBWDMediaDriveGrabber;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives device-scan callbacks from the application and IP-scanner callbacks from the secondary
 * scanner fragment. It is registered as the application's refresh listener in initAll() and
 * removed again in onDestroy().
 */
public class MainControlActivity extends FragmentActivity implements WdRemoteApplication.DeviceDLNAScanListener,
		SecondaryIPScannerFragment.IPScannerCallbacks {
	private static final String tag = "MainControlActivity";

	private DeviceListAdapter				mDeviceAdapter;
	private DataBaseAgent					mDataBaseAgent;
	private FileSystemAgent					mFileSystemAgent;
	private NetworkAgent					mNetworkAgent;
	/**
	 * The device that is currently connected. Only a successful ConnectDeviceTask sets it, and
	 * setConnectState(false) or setHandleDrawable() clear it. Generation lookups, getIp() and the
	 * drop-down button visibility all read it.
	 */
	private LocalDevice					mGlobalCurrentDevice;
	/**
	 * Filled by GetKeyboardTask from the "keyboard_type" entry. Each run resets it to null first,
	 * so it only holds the answer from the latest keyboard query.
	 */
	String									mKeyboardType;
	/**
	 * Stays -1 until onCreate picks sensor-landscape for tablets or portrait for phones.
	 */
	private int							mOrientation			= -1;
	/**
	 * One-shot timer that, 30 seconds after onCreate, starts the secondary IP scanner if the
	 * device list is still empty. It is cancelled before it is replaced and again in cleanup().
	 */
	private Timer							mScheduleTimer			= null;

	private LinearLayout					mTopContainer;
	private Spinner						mDeviceList;

	private LinearLayout					mLayout_Input;
	private EditText						mEditText_Input;
	ImageButton							mButton_Input_ClearALL;

	/**
	 * Created on the first onStart that finds Wi-Fi enabled. It is reference counted, so the
	 * isHeld check in onStart keeps this activity at a single acquire, which onDestroy releases.
	 */
	private WifiManager.WifiLock				mWifiLock;

	/**
	 * The code uses child 0 for gesture-board mode, child 1 for both the navigation-button view
	 * and the video view, child 2 for music and child 3 for photo. isMusicWindowFlipped and the
	 * flip and show methods depend on these indices.
	 */
	private ViewFlipper					mGestureMediaFlipper	= null;
	/**
	 * Only looked up on phones, so it stays null on tablets. The volume toggle button switches it,
	 * and updateColorButtons forces it to child 1 when the color buttons are hidden and back to
	 * child 0 when they are shown.
	 */
	private ViewFlipper					mVolumeFlipper			= null;

	private LinearLayout					mMediaContainer;
	private ImageView						mMediaTabClose;
	private TabbedView						mTabbedView;
	private TextView						deviceState;
	private View							mMediaTabCursor;
	private Dialog							mDialog;
	private MusicPopupWindow				musicWindow;
	private Animation						mSlideLeftIn;
	private Animation						mSlideLeftOut;
	private Animation						mSlideRightIn;
	private Animation						mSlideRightOut;
	private Animation						mSlideTopIn;
	private Animation						mSlideTopOut;

	// control buttons
	private Button							mButton_Power;
	private Button							mButton_Home;
	private Button							mButton_Option;
	private Button							mButton_Back;
	private Button							mButton_Next_Page;
	private Button							mButton_Prev_Page;
	private Button							mButton_Search;
	private Button							mButton_Keyboard;
	private Button							mDeviceContent;
	private Button							mButton_Setup;
	private Button							mButton_Subtitle;
	private Button							mButton_Audio;
	private Button							mButton_Eject;
	private Button							mButton_Options;
	private Button							mButton_Rewind;
	private Button							mButton_Previous;
	private Button							mButton_Next;
	private Button							mButton_Stop;
	private Button							mButton_PlayPause;
	private Button							mButton_Forward;
	private Button							mButton_A;
	private Button							mButton_B;
	private Button							mButton_C;
	private Button							mButton_D;
	private Button							mButton_VolumeMute;
	private Button							mButton_volume_toggle;
	private Button							mButton_GestureMediaFlipper;

	private ImageButton					mBtnUp;
	private ImageButton					mBtnLeft;
	private ImageButton					mBtnRight;
	private ImageButton					mBtnOk;
	private ImageButton					mBtnDown;

	private HorizontalSeekBar				mSeekBar_Volume;
	private VerticalSeekBar				mSeekBar_Volume_Pad;

	private SeekBar						mMusicProgressControl;
	private SeekBar						mVideoProgressControl;
	private Button							mButton_Service;

	/**
	 * Gates every outgoing command: sendPostRequest, the click listeners, getVolume and getInput
	 * do nothing unless it is true.
	 */
	private boolean						mIsConnected			= false;
	/**
	 * Set while a ConnectDeviceTask is pending, so connectDevice ignores further requests until
	 * setConnectState clears it.
	 */
	private boolean						mIsConnecting			= false;
	/**
	 * False until a check or connect attempt has finished. While it is false, setHandleDrawable
	 * keeps the current device even when not connected.
	 */
	private boolean						mIsDeviceListInited	= false;

	/**
	 * The four task fields below each follow a cancel-then-replace pattern, so at most one
	 * instance of each is live, and cleanup() cancels all of them.
	 */
	private CheckSavedDeviceTask			mCheckSavedDeviceTask;
	private ConnectDeviceTask				mConnectDeviceTask;
	private GetVolumeTask 					mGetVolumeTask;
	private GetKeyboardTask 				mGetKeyboardTask;

	public ServicesAdapter					mServicesAdapter;
	public LinearLayout					mServicesGallery;
	private ServiceContainer				mServiceContrainer;
	private View							mGestureLayout;
	private ImageView						mGesturefinger;

	private DisplayInfo					mDisplayInfo;

	private WdRemoteApplication			mWdRemoteApplication;

	private GestureDetector				mGestureDetector;

	private String							mCurrentHost;
	private InputMethodManager				mInputMgr;
	public SlidingMenu						mSlidingMenu;
	private TextView						mServicesTitle;
	private TextView						mMenuTitle;
	View									mNavigationButtonsView;
	private View							mVideoContentView;
	private View							mMusicContentView;
	private MusicContentView				musicContent;
	private View							mPhotoContentView;
	private View							mMediaContentView;

	/**
	 * 10 means no media view is showing. The flip and show methods set 1 for music, 2 for photo
	 * and 4 for video, and getMediaViewSeekBar reads 1 as music and any other value as video.
	 */
	private int							gestureType				= 10;

	private boolean						mIsInput				= false;
	boolean								mAllowInput			= false;
	/**
	 * Volume to restore when the mute button un-mutes. It starts at 50, the same value the volume
	 * bar is first set to.
	 */
	private int							mLastVolume	= 50;

	/**
	 * Set as soon as a second pointer appears during a gesture. swipe() reads it to choose the
	 * two-finger command, and ACTION_UP clears it.
	 */
	private boolean						mIsTwoFingers			= false;
	/**
	 * The four direction flags are only ever set by onScroll and read and cleared by swipe().
	 * ACTION_UP also clears all of them, so each gesture starts without leftover directions.
	 */
	private boolean						mLeft2Right				= false;
	private boolean						mRight2Left				= false;
	private boolean						mUp2Down					= false;
	private boolean						mDown2Up				= false;

	/**
	 * True while the latest move event came more than 300 ms after the down event. It turns
	 * scrolling into repeated commands from onScroll and stops ACTION_UP from sending one more
	 * command.
	 */
	private boolean						mIsHeld					= false;
	/**
	 * The last volume bucket sent or read from the device. setVolume posts only when the bucket
	 * changes, so dragging inside one 20-step bucket sends nothing.
	 */
	private long						mLastVolumeReading = 50;

	/**
	 * Time of the last repeated swipe sent while held. It starts at 0, so the first held scroll
	 * always sends.
	 */
	private long						mPreviousSwipeTime		= 0;
	private TextView						mTextView_Menu_Info;

	/**
	 * Set once by lowerOSWarning on platform versions older than API 14 and exposed through
	 * isLowerOS().
	 */
	private boolean						mlowerOSWarning		= false;

	/**
	 * Stops setGetContentToAuto from starting a second status thread. Only a successful switch to
	 * Auto resets it, so a device already on another setting is not asked again in this activity.
	 */
	private boolean						mSetCalledOnce			= false;

	private boolean						mIsKeyboardOpen		= false;

	private boolean						mIsLargePhone			= false;

	/**
	 * Read from preferences in initAll before the views are built, because initInputControl and
	 * initNavigationButtonsView choose the first visible child from it.
	 */
	private boolean						isGestureBoardMode		= false;

	/**
	 * Generation the top bar was last built for. It starts at 0, and getDeviceGeneration only
	 * returns 1 to 3, so the first updateTopControls call always builds the bar.
	 */
	private AtomicInteger					mGeneration			= new AtomicInteger(0);
	private MediaTabLayout					mVideoTab;
	private MediaTabLayout					mMusicTab;
	private MediaTabLayout					mPhotoTab;
	private MediaTabLayout					mSearchTab;
	private MediaTabLayout					mSettingTab;
	RemoteTextWatcher						mTextWatcher;

	private NetworkAgent.OnConnectChangeListener	mOnConnectChangeListener	= null;

	/**
	 * Handles the on-screen direction pad. Each button sends the same command as the matching
	 * one-finger swipe, and nothing is sent while disconnected.
	 */
	private View.OnClickListener			mOnClickNavigationBtnListener	= new View.OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				Log.d(tag, "mOnClickNavigationBtnListener: onClick");
																				
																				if (mIsConnected) {
																					try {
																						switch (v.getId()) {
																						case R.id.button_ok:
																							onOk();
																							break;

																						case R.id.button_right:
																							onRight();
																							break;

																						case R.id.button_left:
																							onLeft();
																							break;

																						case R.id.button_up:
																							onUp();
																							break;

																						case R.id.button_down:
																							onDown();
																							break;

																						default:
																							break;
																						}
																					} catch (Exception e) {
																						Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																						ExceptionReporter.reportException(e);
																					}
																				}
																			}
																		};

	/**
	 * The tab that the cursor currently sits under. It is the starting point for the next cursor
	 * animation and the tab repopulated when the media drawer opens.
	 */
	private int						mCurrentTabId		= R.id.video_tab;

	/**
	 * Counts ACTION_DOWN events on the version label. It is reset to 0 after the fourth tap.
	 */
	private int						onTouchClickCount	= 0;
	
	/**
	 * The fourth tap opens the logging dialog. The listener is removed first so further taps
	 * cannot open a second dialog, and the dialog's dismiss listener puts it back. It returns
	 * false so the label still receives the event.
	 */
	private View.OnTouchListener		versionOnTouchListener	= new View.OnTouchListener() {
																@Override
																public boolean onTouch(View v, MotionEvent event) {
																	try {
																		if (event.getAction() == MotionEvent.ACTION_DOWN) {
																			onTouchClickCount++;
																			if (onTouchClickCount == 4) {
																				try {
																					setVersionOntouchListener(null);
																					showEnableLoggerDialog();
																				} catch (Exception e) {
																					Log.e(tag, "4 Tap Error " + e.getMessage());
																				}
																				onTouchClickCount = 0;
																			}
																		}
																	} catch (Exception e) {
																		Log.e(tag, "version->onTouch()", e);
																	}
																	
																	return false;
																}
															};
	/**
	 * Touch handler of the gesture pad. It records finger count and hold state, fires swipe() on
	 * release, and then passes every event to the GestureDetector, whose onScroll sets the
	 * direction flags.
	 */
	View.OnTouchListener				mOnTouchListener		= new View.OnTouchListener() {
																@Override
																public boolean onTouch(View v, MotionEvent event) {
																	boolean result = true;

																	Log.d(tag, "OnTouchListener, onTouch, event: " + event.getAction());

																	try {
																		// The flag becomes true as soon as a second pointer
																		// appears. It is cleared on ACTION_UP, after swipe()
																		// has read it to pick the two-finger command.
																		if (event.getPointerCount() == 2) {
																			mIsTwoFingers = true;
																		}

																		switch (event.getAction()) {
																		case MotionEvent.ACTION_DOWN: {
																			try {
																				// The first touch fades out the finger hint image
																				// when it is still shown.
																				if (mGesturefinger != null) {
																					if (mGesturefinger.getVisibility() == View.VISIBLE) {
																						animateFadeVisible(mGesturefinger, false);
																					}
																				}
																			} catch (Exception e) {
																				Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																			} catch (OutOfMemoryError e) {
																				System.gc();
																			}
																			
																			break;
																		}
																		case MotionEvent.ACTION_MOVE: {
																			// Example: a move at 1350 ms after a down at 1000 ms
																			// gives 350 > 300, so the gesture counts as held; a
																			// move at 1200 ms gives 200, so it does not. Every
																			// move recomputes the flag, so it reflects the
																			// latest move event.
																			long holdingTimeWait = 300;
																			if ((event.getEventTime() - event.getDownTime()) > holdingTimeWait) {
																				mIsHeld = true;
																			} else {
																				mIsHeld = false;
																			}
																			break;
																		}

																		case MotionEvent.ACTION_UP: {
																			// A held drag has already sent its commands from
																			// onScroll, so sending on release as well would
																			// repeat the last one.
																			if (!mIsHeld) {
																				Log.i(tag, "ACTION_UP -> Not Held");
																				swipe();
																			}
																			// Cleared only after swipe() has read the flags, so
																			// the next gesture starts with no direction and one
																			// finger.
																			mIsTwoFingers = mUp2Down = mDown2Up = mLeft2Right = mRight2Left = false;
																			mIsHeld = false;
																			break;
																		}

																		default:
																			break;
																		}

																		// The detector runs after the switch above, so
																		// onScroll sees the hold state set for this move
																		// event. On ACTION_UP, swipe() has already run by
																		// the time the detector sees the release.
																		result = mGestureDetector.onTouchEvent(event);

																	} catch (Exception e) {
																		Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																		ExceptionReporter.reportException(e);
																		result = false;
																	}

																	return result;
																}
															};

	/**
	 * Shared click handler. It first does local UI work chosen by view id. Then, on its own and
	 * only while connected, it looks up a remote code for the same id and posts it. One click can
	 * do both: the menu buttons close the drawer and also send their code.
	 */
	private View.OnClickListener		mOnClickListener		= new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	try {
																		switch (v.getId()) {
																		case R.id.button_service_slide:
																			// The side drawers do not open while the media
																			// drawer is visible.
																			if (!isMediaViewOpened()) {
																				openServicesDrawer();
																			}
																			break;

																		case R.id.button_menu_slide:
																			if (!isMediaViewOpened()) {
																				openMenuDrawer();
																			}
																			break;

																		// These menu buttons only close the drawer here;
																		// their remote code is sent by the lookup after the
																		// switch.
																		case R.id.button_subtitle:
																		case R.id.button_setup:
																		case R.id.button_eject:
																		case R.id.button_audio:
																		case R.id.button_options:
																			closeMenuDrawer();
																			break;
																		
																		// Back, home and page buttons send through their own
																		// methods. getRemoteValue has no entry for their
																		// ids, so the later lookup returns null and does not
																		// send a second command.
																		case R.id.button_prev_page:
																			Log.d(tag, "mOnClickListener: button_prev_page");
																			
																			onPrePage();
																			break;
																		
																		case R.id.button_next_page:
																			Log.d(tag, "mOnClickListener: button_next_page");
																			
																			onNextPage();
																			break;

																		case R.id.button_back:
																			Log.d(tag, "mOnClickListener: button_back");
																			
																			onBack();
																			break;

																		case R.id.button_home:
																			onHome();
																			break;

																		case R.id.button_volume_toggle:
																			// Slides between the two volume-flipper children in
																			// the direction that matches the current child, and
																			// swaps the toggle's background to match.
																			if (mVolumeFlipper.getDisplayedChild() == 0) {
																				v.setBackgroundResource(R.drawable.button_volume_toggle);
																				mVolumeFlipper.setInAnimation(mSlideLeftIn);
																				mVolumeFlipper.setOutAnimation(mSlideLeftOut);
																				mVolumeFlipper.showNext();
																			} else {
																				v.setBackgroundResource(R.drawable.button_volumehigh_up);
																				mVolumeFlipper.setInAnimation(mSlideRightIn);
																				mVolumeFlipper.setOutAnimation(mSlideRightOut);
																				mVolumeFlipper.showPrevious();
																			}
																			break;

																		case R.id.button_metadata:
																			flipGestureWindow();
																			break;

																		case R.id.button_input_clear_all:
																			mEditText_Input.setText("");
																			break;

																		case R.id.button_cancel_input:
																			onBack();
																			showInputLayout(false);
																			break;

																		case R.id.local_media_tab_close:
																			closeMediaDrawer();
																			break;

																		case R.id.button_play_pause:
																			Log.v(tag, "mOnClickListener, button_play_pause");
																			break;

																		case R.id.button_volume_mute: {
																			// Example: at progress 40, volume stays 0,
																			// mLastVolume becomes 40 and the bar drops to 0. A
																			// second press finds progress 0, so volume becomes
																			// 40, mLastVolume becomes 0 and the bar returns to
																			// 40.
																			int volume = 0;
																			if ((mSeekBar_Volume != null && mSeekBar_Volume.getProgress() == 0)
																				|| (mSeekBar_Volume_Pad != null && mSeekBar_Volume_Pad.getProgress() == 0)) {
																				volume = mLastVolume;
																			}
																			// Reads whichever volume bar this layout has: the
																			// horizontal bar on phones, the vertical pad bar on
																			// tablets.
																			mLastVolume = mSeekBar_Volume == null ? mSeekBar_Volume_Pad.getProgress() : mSeekBar_Volume.getProgress();
																			if (mSeekBar_Volume != null) {
																				mSeekBar_Volume.setProgress(volume);
																			} else if (mSeekBar_Volume_Pad != null) {
																				mSeekBar_Volume_Pad.setProgressAndThumb(volume);
																			}
																			break;
																		}

																		case R.id.button_keyboard:
																			showInputLayout(true);
																			break;

																		case R.id.button_drop_down:
																			openMediaDrawer(null);
																			break;

																		case R.id.video_tab:
																			onMediaTabClicked(v.getId());
																			break;
																		case R.id.music_tab:
																			onMediaTabClicked(v.getId());
																			break;
																		case R.id.photo_tab:
																			onMediaTabClicked(v.getId());
																			break;
																		case R.id.search_tab:
																			onMediaTabClicked(v.getId());
																			break;
																		case R.id.setting_tab:
																			onMediaTabClicked(v.getId());
																			break;
                                                                        case R.id.setting_tab_icon: {
                                                                            // Hides the soft keyboard before the clear-cache
                                                                            // dialog opens.
                                                                            InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                            imm.hideSoftInputFromWindow(mMediaContainer.getApplicationWindowToken(), 0);
                                                                            showClearCacheDialog();
                                                                            break;
                                                                        }
																		default:
																			break;
																		}

																		// Second stage for every click: look up a remote
																		// code for the same view id and send it. Ids with no
																		// code only log.
																		if (mIsConnected) {
																			String remoteChar = getRemoteValue(v.getId());
																			if (remoteChar != null) {
																				Log.i(tag, "mOnClickListener, remoteChar = " + remoteChar);
																				NetworkHelper.getNetworkHelper().sendTVCommand(getUrl(), "remote", remoteChar);
																			} else {
																				Log.i(tag, "mOnClickListener, remoteChar = null!!!");
																			}
																		}
																	} catch (Exception e) {
																		Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																		ExceptionReporter.reportException(e);
																	}
																}

															};

	/**
	 * Turns special keys in the input field into keyboard codes posted to the device on key-up.
	 * Ordinary characters are left to the text watcher. Enter sends its code and leaves input mode
	 * through onBackPressed, which closes the input layout because mIsInput is set.
	 */
	View.OnKeyListener				mOnKeyListener		= new View.OnKeyListener() {
																@Override
																public boolean onKey(View v, int keyCode, KeyEvent event) {
																	boolean result = true;
																	Log.i(tag, "onKey, keyCode = " + keyCode + ", KeyEvent = " + event);
																	int keyValue = -1;

																	switch (keyCode) {
																	case KeyEvent.KEYCODE_ENTER:
																		keyValue = 13;
																		sendPostRequest("keyboard", keyValue);
																		onBackPressed();
																		return result;
																	case KeyEvent.KEYCODE_DEL:
																		// With no watcher there is no buffer to check, so
																		// nothing is sent.
																		if (mTextWatcher == null) {
																			break;
																		}
																		// A delete is only sent here when the watcher's
																		// buffer is empty and the key is released. Otherwise
																		// the watcher handles the deletion as a text change.
																		if (mTextWatcher.isBufferEmpty() && event != null && event.getAction() == KeyEvent.ACTION_UP) {
																			// send a full delete
																			// action only when the
																			// text box is empty
																			keyValue = 127;
																		}
																		break;
																	case KeyEvent.KEYCODE_DPAD_LEFT:
																		keyValue = 76;
																		break;
																	case KeyEvent.KEYCODE_DPAD_RIGHT:
																		keyValue = 86;
																		break;
																	case KeyEvent.KEYCODE_CLEAR:
																		keyValue = 3;
																		break;
																	case KeyEvent.KEYCODE_DPAD_CENTER:
																		keyValue = 13;
																		break;
																	default:
																		break;
																	}

																	// -1 means the key has no mapping. Codes are sent on
																	// key-up only, so a press and release send once.
																	if (keyValue != -1 && event != null && event.getAction() == KeyEvent.ACTION_UP) {
																		sendPostRequest("keyboard", keyValue);
																	}
																	// Returning false lets the field still process the
																	// key itself.
																	return false;
																}
															};

	/**
	 * Only the two volume bars cause anything to be sent. The media progress bars are registered
	 * with this listener but fall through the switch.
	 */
	private SeekBar.OnSeekBarChangeListener	mOnSeekBarChangeListener	= new SeekBar.OnSeekBarChangeListener() {

																@Override
																public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
																	try {
																		Log.d(tag, "OnSeekBarChangeListener, arg1: " + arg1);
																		
																		switch(seekBar.getId()){
																		case R.id.seekbar_volume_pad:
																		case R.id.seekbar_volume:
																			// The thumb icon follows the raw value right away,
																			// while setVolume only posts when the 20-step bucket
																			// changes.
																			setVolumeButton(arg1);
																			setVolume(arg1);
																		break;
																		}
																	}
																	catch (Exception e) {
																		Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																	}
																}

																@Override
																public void onStartTrackingTouch(SeekBar seekBar) {
																	Log.i(tag, "onStartTrackingTouch");
																}

																@Override
																public void onStopTrackingTouch(SeekBar seekBar) {
																	Log.i(tag, "onStopTrackingTouch");
																}
															};

	/**
	 * Help entries in the device list do nothing. An entry already marked connected only reasserts
	 * the connected state. Any other entry starts a connection attempt.
	 */
	private AdapterView.OnItemClickListener	mItemClickListener		= new AdapterView.OnItemClickListener() {
																@Override
																public void onItemClick(AdapterView<?> views, View v, int position, long id) {
																	Log.d(tag, "ItemClick  ----->>>  Position = " + position);

																	try {
																		LocalDevice device = mDeviceAdapter.getItem(position);
																		if (device.getConnectState() != GlobalConstant.DeviceState.DEVICE_HELP) {
																			if (device.getConnectState() == GlobalConstant.DeviceState.DEVICE_CONNECTED) {
																				setConnectState(true);
																			} else {
																				connectDevice(device);
																			}
																		}
																	} catch (Exception e) {
																		Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																	}
																}


															};

	/**
	 * Resets both drawer titles when a drawer opens, then shows the first-use walkthrough for
	 * whichever side opened. The menu side is checked first.
	 */
	private SlidingMenu.OnOpenedListener	mOpenListener			= new SlidingMenu.OnOpenedListener() {
																@Override
																public void onOpened() {
																	mServicesTitle.setText(getString(R.string.services));
																	mMenuTitle.setText(getString(R.string.menu));
																	try {
																		if (isMenuOpened() && PrefStorage.isFirstSetting(getApplicationContext())) {
																			showSettingWindow();
																		} else if (isServiceOpened() && PrefStorage.isFirstService(getApplicationContext())) {
																			showServiceWindow();
																		}
																	} catch (Exception e) {
																		Log.e(tag, "initial walk through start error " + e.getMessage());
																	}
																}
															};

	private SlidingMenu.OnClosedListener	mCloseListener			= new SlidingMenu.OnClosedListener() {
																@Override
																public void onClosed() {
																}
															};

	/**
	 * True from the start to the end of a media-drawer animation. onBackPressed ignores back
	 * presses while it is set.
	 */
	private boolean						isDrawerAnimationDuring	= false;

	/**
	 * Consumes tap and double-tap events without doing anything. Taps are turned into commands by
	 * swipe() on release instead.
	 */
	GestureDetector.OnDoubleTapListener	mOnDoubleTapListener	= new GestureDetector.OnDoubleTapListener() {
																	@Override
																	public boolean onSingleTapConfirmed(MotionEvent e) {
																		Log.i(tag, "onSingleTapConfirmed");
																		return true;
																	}

																	@Override
																	public boolean onDoubleTapEvent(MotionEvent e) {
																		Log.i(tag, "onDoubleTapEvent");
																		return true;
																	}

																	@Override
																	public boolean onDoubleTap(MotionEvent e) {
																		Log.i(tag, "onDoubleTap");
																		return true;
																	}
																};
	/**
	 * Only onScroll does any work. Every callback returns false, except the tap callbacks of the
	 * double-tap listener.
	 */
	private GestureDetector.OnGestureListener	mOnGestureListener		= new GestureDetector.OnGestureListener() {

																	@Override
																	public boolean onSingleTapUp(MotionEvent arg0) {
																		Log.i(tag, "onSingleTapUp");
																		return false;
																	}

																	@Override
																	public void onShowPress(MotionEvent arg0) {
																		Log.i(tag, "onShowPress");
																	}

																	@Override
																	public boolean onScroll(MotionEvent pEv, MotionEvent cEv, float distanceX, float distanceY) {
																		Log.i(tag, "onScroll");

																		// Distances are measured from the original down
																		// event to the current one, not from the previous
																		// scroll step.
																		float mLeft2RightDist = cEv.getX() - pEv.getX();
																		float mUp2DownDist = cEv.getY() - pEv.getY();

																		// 20 px dead zone. Example: dx = -35, dy = 10 is
																		// horizontal, and |dx| = 35 > 20 sets right-to-left.
																		// dx = 15, dy = 5 stays under the threshold, so
																		// releasing counts as a tap. Flags are only set
																		// here, so a drag that turns can set two of them,
																		// and swipe() then picks by its fixed order.
																		int mStartSwipe = 20;
																		if (Math.abs(mLeft2RightDist) > Math.abs(mUp2DownDist)) {
																			if (mLeft2RightDist > 0 && mLeft2RightDist > mStartSwipe) {
																				mLeft2Right = true;
																			} else if (Math.abs(mLeft2RightDist) > 0 && Math.abs(mLeft2RightDist) > mStartSwipe) {
																				mRight2Left = true;
																			}
																		} else {
																			if (mUp2DownDist > 0 && mUp2DownDist > mStartSwipe) {
																				mUp2Down = true;
																			} else if (Math.abs(mUp2DownDist) > 0 && Math.abs(mUp2DownDist) > mStartSwipe) {
																				mDown2Up = true;
																			}
																		}

																		// While held, commands repeat at most once every 250
																		// ms. Example: scrolls at 0, 100 and 260 ms after
																		// the last send send, wait, then send. swipe()
																		// clears the flag it used, but the next scroll sets
																		// it again.
																		if (mIsHeld) {
																			Log.i(tag, "Held");
																			long currentSwipeTime = System.currentTimeMillis();
																			long timeWait = currentSwipeTime - mPreviousSwipeTime;
																			if (timeWait > 250) {
																				Log.i(tag, ">>----------->> send swipe command " + timeWait);
																				swipe();
																				mPreviousSwipeTime = currentSwipeTime;
																			} else {
																				Log.i(tag, ">>----------->> wait for a bit " + timeWait);
																			}
																		}
																		return false;
																	}

																	@Override
																	public void onLongPress(MotionEvent arg0) {
																		Log.i(tag, "onLongPress");
																	}

																	@Override
																	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
																		Log.i(tag, "onFling");
																		return false;
																	}

																	@Override
																	public boolean onDown(MotionEvent arg0) {
																		Log.i(tag, "onDown");
																		return false;
																	}
																};
	/**
	 * Whether the media drop-down button should show. updateDrawerHandlerVisible sets it from the
	 * device's version string.
	 */
	private boolean						mShowHandle				= false;
	/**
	 * Name of the preferences file whose boolean "mode" stores whether gesture-board mode is on.
	 */
	private static final String			PREFERENCES_CONTROL_MODE	= "control_mode";
	/**
	 * Delay, in milliseconds, before the fallback IP scan; 30000 ms is 30 seconds.
	 */
	private static final int			TIME_INTERVAL				= 30000;

	/**
	 * A background thread reads the device's media status. If the content-info setting is "Manual"
	 * and the user has not opted out, a dialog is shown on the UI thread. Confirming posts a JSON
	 * body that sets it to "Auto" from yet another thread and, on success, clears the once-guard.
	 */
	public void setGetContentToAuto() {
		Log.d(tag, "setGetContentToAuto, mSetCalledOnce: " + mSetCalledOnce);
		
		if (!mSetCalledOnce) {
			mSetCalledOnce = true;
			Thread contentGetterStatusThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The activity is taken from the shared state so the dialog is posted to the
					// activity that state currently holds.
					final MainControlActivity activity = WDRemoteState.getActivity();
					final NetworkHelper helper = NetworkHelper.getNetworkHelper();

					try {
						final com.selrovik.wdremote.status.model.Status status = helper.getWDTVMediaStatus();
						String content = status == null ? null : status.getStatus().getmMediaStatusGetContentInfo();
						
						if (!StringUtils.isEmpty(content) && content.equals("Manual") && !PrefStorage.DontShowGetContentInfo(getApplicationContext())) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Visibility is checked on the UI thread when the dialog is
									// about to show, not when the status arrived.
									if (!getActivityVisible()) {
										return;
									}

									// The preference file and key passed here back the "don't show
									// again" choice that DontShowGetContentInfo reads above.
									DialogUtils.dontShowAgain(activity, null, "", getResources().getString(R.string.content_setting), new Runnable() {
										@Override
										public void run() {
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														helper.setGetContentInfo("{\"media\":{\"setGetContentInfo\":\"Auto\"}}");
														mSetCalledOnce = false;
													} catch (Exception e) {
														Log.e(tag, "setGetContentToAuto Exception: " + e.getClass().getName());
													}
												}
											}).start();
										}
									}, null, "PrefTv", "DontShowGetContentInfo");
								}
							});
						}
					} catch (Exception e) {
						Log.e(tag, "setGetContentToAuto() failed, " + e.getMessage(), e);
					}
				}
			});
			contentGetterStatusThread.start();
		}
	}

	/**
	 * The home button is used as the marker: the media flip and show methods hide it and
	 * shutDownGestureMedia shows it again.
	 */
	public boolean isGestureShown() {
		if (mButton_Home.getVisibility() != View.GONE)
			return true;
		else
			return false;
	}

	/**
	 * Returns null when connected media is turned off. Otherwise gestureType 1 selects the music
	 * bar and any other value the video bar.
	 */
	public SeekBar getMediaViewSeekBar() {
		Log.d(tag, "getMediaViewSeekBar, gestureType: " + gestureType);
		SeekBar mSeekBar = null;
		if (WDRemoteState.getShowConnectedMedia()) {
			if (gestureType == 1) {
				mSeekBar = mMusicProgressControl;
			} else {
				mSeekBar = mVideoProgressControl;
			}
		}
		return mSeekBar;
	}

	/**
	 * Order matters. The activity is registered with the application and shared state first, the
	 * layout is set before initAll looks views up, and the splash is dismissed in finally even
	 * when setup fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		
		try {
			mWdRemoteApplication = WdRemoteApplication.getInstance();
			mWdRemoteApplication.setActivity(this);
			WDRemoteState.setActivity(this);

			// Holds the screen height in pixels. Example: 1280 > 854 picks the large phone layout;
			// 854 or less picks the standard one.
			int xPixels = getResources().getDisplayMetrics().heightPixels;
			Log.d(tag, "onCreate, xPixels = " + xPixels);

			if (ActivityUtils.isTabletDevice()) {
				setContentView(R.layout.main_control);
				mOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			} else {
				mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				mIsLargePhone = xPixels > 854;
				if (mIsLargePhone) {
					setContentView(R.layout.main_control_large);
				} else {
					setContentView(R.layout.main_control);
				}
			}

			mTextWatcher = new RemoteTextWatcher(this);

			new Eula().show(this);

			setRequestedOrientation(mOrientation);

			initAll();

			// With no devices listed at start, the timer checks again after TIME_INTERVAL and only
			// then starts the secondary scanner, so a list filled by scanning or a saved device in
			// the meantime prevents the scan.
			if (!devicesExistInList()) {
				Log.d(tag, "schedule TimerTask to start secondary IP scanner");

				TimerTask taskIPScan = new TimerTask() {
					@Override
					public void run() {
						Log.d(tag, "run TimerTask");

						if (!devicesExistInList()) {
							startSecondaryIPScanner();
						}
					}
				};

				// Cancels any earlier timer so only one delayed scan can be pending.
				if (mScheduleTimer != null) {
					mScheduleTimer.cancel();
				}

				mScheduleTimer = new Timer();
				mScheduleTimer.schedule(taskIPScan, TIME_INTERVAL);
			}

			// The first-start walkthrough takes precedence. The gesture walkthrough is then queued
			// from onActivityResult when the walkthrough activity returns.
			if (PrefStorage.isFirstStart(getApplicationContext())) {
				mHandler.sendEmptyMessageDelayed(OPEN_INITAL_WALKTHROUGH, 30);
			} else if (PrefStorage.isFirstGesture(getApplicationContext())) {
				mHandler.sendEmptyMessageDelayed(OPEN_GESTURE_WALKTHROUGH, 500);
			}

		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		} finally {
			if (mWdRemoteApplication != null) {
				mWdRemoteApplication.dismissSplash();
			}
		}
	}

	/**
	 * The application tracks visibility per activity, keyed on this object's hash code. With no
	 * application reference the result is false, so dialogs and toasts are skipped.
	 */
	boolean getActivityVisible() {
		boolean visible = false;
		
		if (mWdRemoteApplication != null) {
			visible = mWdRemoteApplication.getActivityVisible(hashCode());
		}

		Log.d(tag, "getActivityVisible, visible: " + visible);
		return visible;
	}

	/**
	 * The scanner runs as a fragment with no view, tagged "IPScannerTask". It is added only when
	 * none is already present. commitAllowingStateLoss lets the add proceed even after the
	 * activity state has been saved, since this is called from a timer.
	 */
	private void startSecondaryIPScanner() {
		Log.d(tag, "startSecondaryIPScanner");
		FragmentManager fm = getSupportFragmentManager();
		SecondaryIPScannerFragment fragmentIPScanner = (SecondaryIPScannerFragment) fm.findFragmentByTag("IPScannerTask");

		if (fragmentIPScanner == null) {
			SecondaryIPScannerFragment newFragment = new SecondaryIPScannerFragment();
			fm.beginTransaction().add(newFragment, "IPScannerTask").commitAllowingStateLoss();
		}
	}

	/**
	 * Runs on the UI thread because the scanner callbacks that call it can come from other
	 * threads. It cancels the fragment's task when the fragment exists.
	 */
	private void finishIPScaner() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(tag, "finishIPScaner");

				FragmentManager fm = getSupportFragmentManager();
				SecondaryIPScannerFragment fragmentIPScanner = (SecondaryIPScannerFragment) fm.findFragmentByTag("IPScannerTask");

				if (fragmentIPScanner != null) {
					fragmentIPScanner.cancelTask();
					Log.d(tag, "finishIPScaner: remove fragmentIPScanner");
					fm.beginTransaction().remove(fragmentIPScanner);
				}
			}
		});
	}

	/**
	 * The walkthrough window is built once, on first use, with the generation known at that
	 * moment. Later generation changes reuse the same window.
	 */
	private void showSettingWindow() {
		Log.d(tag, "showSettingWindow");
		if (mSettingWindow == null) {
			boolean isGen1 = getDeviceGeneration() == 1;
			mSettingWindow = new WalkThroughWindow(this, SETTING_WALKTHROUGH, isGen1);
		}
		if (mSettingWindow != null && mSlidingMenu != null) {
			mSettingWindow.show(mSlidingMenu);
			Log.d(tag, "showSettingWindow _1_");
		}
	}

	/**
	 * Same lazy, build-once pattern as the setting walkthrough, anchored to the sliding menu.
	 */
	private void showServiceWindow() {
		Log.d(tag, "showServiceWindow");
		if (mServiceWindow == null) {
			boolean isGen1 = getDeviceGeneration() == 1;
			mServiceWindow = new WalkThroughWindow(this, SERVICE_WALKTHROUGH, isGen1);
		}

		if (mServiceWindow != null && mSlidingMenu != null) {
			mServiceWindow.show(mSlidingMenu);
			Log.d(tag, "showServiceWindow _1_");
		}
	}

	/**
	 * The Wi-Fi lock is only taken when Wi-Fi is enabled. Because the lock is reference counted,
	 * the isHeld check keeps repeated onStart calls from stacking acquires that one release in
	 * onDestroy could not undo.
	 */
	@Override
	protected void onStart() {
		Log.d(tag, "onStart");

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()) {
			if (mWifiLock == null) {
				mWifiLock = wm.createWifiLock("WifiService");
				mWifiLock.setReferenceCounted(true);
			}
			if (!mWifiLock.isHeld()) {
				mWifiLock.acquire();
				Log.i(tag, "onStart, WDTV.acquire WifiLock");
			}
		}

		super.onStart();
	}

	/**
	 * Leaving the app schedules a finish one hour later (1000 * 60 * 60 ms). A pending timer is
	 * replaced, and onResume and onDestroy cancel it.
	 */
	@Override
	public void onUserLeaveHint() {
		Log.d(tag, "onUserLeaveHint");
		
		super.onUserLeaveHint();
		if (backgroundCleanupTimer != null) {
			backgroundCleanupTimer.cancel();
			backgroundCleanupTimer = null;
		}
		backgroundCleanupTimer = new Timer();
		backgroundCleanupTimer.schedule(new BackgroundCleanupTimerTask(), 1000 * 60 * 60);
	}

	private Timer	backgroundCleanupTimer;

	/**
	 * Runs on the timer's thread and just finishes the activity. Errors are logged.
	 */
	class BackgroundCleanupTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.d(tag, "BackgroundCleanupTimerTask");
				finish();
			} catch (Exception e) {
				Log.e(tag, "BackgroundCleanupTimerTask " + e.getMessage());
			}
		}
	}

	public boolean isLowerOS() {
		return mlowerOSWarning;
	}

	/**
	 * Called from onWindowFocusChanged. It sets the flag once on API levels below 14 and never
	 * clears it.
	 */
	private void lowerOSWarning() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !mlowerOSWarning) {
			mlowerOSWarning = true; 
		}
	}

	/**
	 * Agents are fetched before the views are built because initMainView ends with
	 * checkSavedDevice, whose task uses the database and network agents. The gesture mode is read
	 * first because view setup depends on it.
	 */
	private void initAll() {
		try {
			mWdRemoteApplication.setRefreshListener(this);

			mInputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mDataBaseAgent = mWdRemoteApplication.getDataBaseAgent();
			mFileSystemAgent = mWdRemoteApplication.getFileSystemAgent();
			mNetworkAgent = mWdRemoteApplication.getNetworkAgent();

			isGestureBoardMode = isGestureMode();

			initAnimation();
			initMainView();
			initNavigationButtons();

			mServiceContrainer = new ServiceContainer(this, 3, 3);

			// gesture
			mGestureDetector = new GestureDetector(this, mOnGestureListener);
			mGestureDetector.setOnDoubleTapListener(mOnDoubleTapListener);
			mGestureDetector.setIsLongpressEnabled(true);
		} 
		catch (Exception e) {
			Log.e(tag, "initAll Exception: " + e.getClass().getName());
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			ExceptionReporter.reportException(e);
		}
	}

	/**
	 * Returns null without wiring when the current layout lacks the button.
	 */
	private ImageButton initNavigationButton(int btnId) {
		ImageButton btn = (ImageButton) findViewById(btnId);
		if (btn != null) {
			btn.setOnClickListener(mOnClickNavigationBtnListener);
		}
		return btn;
	}

	private void initNavigationButtons() {
		mBtnUp = initNavigationButton(R.id.button_up);
		mBtnLeft = initNavigationButton(R.id.button_left);
		mBtnRight = initNavigationButton(R.id.button_right);
		mBtnOk = initNavigationButton(R.id.button_ok);
		mBtnDown = initNavigationButton(R.id.button_down);
	}

	private void initAnimation() {
		mSlideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		mSlideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

		mSlideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		mSlideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		mSlideTopIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
		mSlideTopOut = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);
	}

	/**
	 * The device adapter is created first because updateTopControls binds it to the spinner.
	 * checkSavedDevice runs last so its connect result finds every control in place.
	 */
	private void initMainView() {
		initDeviceList();
		initInputControl();
		updateTopControls();

		initNavigation();
		initVCRControls();
		initServicesGallery();
		initVolumeControl();
		initColorButtons();
		initMenuButtons();

		// The media controls and content views exist only when connected media is on; otherwise
		// the middle view is shifted instead.
		if (WDRemoteState.getShowConnectedMedia()) {
			initMediaControl();
			initContentView();
			initNavigationButtonsView();
		} else {
			adjustMiddleView();
			initNavigationButtonsView();
		}

		checkSavedDevice();
	}

	/**
	 * Gesture-board mode hides the direction pad and leaves the swipe area as the only navigation
	 * control.
	 */
	private void initNavigationButtonsView() {
		mNavigationButtonsView = findViewById(R.id.navigation_buttons_layout);
		if (!isGestureBoardMode) {
			mNavigationButtonsView.setVisibility(View.VISIBLE);
		} else {
			mNavigationButtonsView.setVisibility(View.GONE);
		}
	}

	private void initContentView() {
		mVideoContentView = findViewById(R.id.video_content_view);
		mMusicContentView = findViewById(R.id.music_content_view);
		mPhotoContentView = findViewById(R.id.photo_content_view);
		mMediaContentView = findViewById(R.id.media_content_view);
	}

	/**
	 * Falls back to generation 1 when no device is connected.
	 */
	public int getDeviceGeneration() {
		return getDeviceGeneration(mGlobalCurrentDevice);
	}

	/**
	 * Exact, case-sensitive model-name match: three names give generation 2, one gives 3, and any
	 * other name, a null name or no device gives 1. Generation 1 hides the color, subtitle, audio
	 * and setup controls elsewhere.
	 */
	private int getDeviceGeneration(LocalDevice device) {
		int generation = 1;

		if (device != null) {
			String modelName = device.getModelName();
			Log.d(tag, "getDeviceGeneration for device, modelName = " + modelName);

			if (modelName != null) {
				if (modelName.equals("WD TV") || modelName.equals("WD TV Live") || modelName.equals("WD TV Live Hub")) {
					generation = 2;
				} else if (modelName.equals("WD TV Play")) {
					generation = 3;
				}
			}
			
			Log.d(tag, String.format("getDeviceGeneration for device, name: %s, model: %s, generation: %d", device.getName(), modelName, generation));
		}

		return generation;
	}

	/**
	 * The IME "done" action sends the same code as the Enter key and leaves input mode the same
	 * way.
	 */
	private void initInputControl() {
		mLayout_Input = (LinearLayout) findViewById(R.id.layout_input);
		mEditText_Input = (EditText) mLayout_Input.findViewById(R.id.edittext_input);
		mEditText_Input.setOnKeyListener(mOnKeyListener);
		mEditText_Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Log.d(tag, "onEditorAction, IME_ACTION_DONE");

					sendPostRequest("keyboard", 13);
					onBackPressed();
					
					handled = true;
				}

				return handled;
			}
		});

		mButton_Input_ClearALL = (ImageButton) mLayout_Input.findViewById(R.id.button_input_clear_all);
		mButton_Input_ClearALL.setOnClickListener(mOnClickListener);
		Button cancelInput = (Button) mLayout_Input.findViewById(R.id.button_cancel_input);
		cancelInput.setOnClickListener(mOnClickListener);

		// When gesture-board mode is off, the screen starts on child 1, the non-gesture view.
		mGestureMediaFlipper = (ViewFlipper) findViewById(R.id.gesture_media_flipper);
		if (!isGestureBoardMode) {
			mGestureMediaFlipper.setDisplayedChild(1);
		}
	}

	/**
	 * Runs every time the top bar is inflated again, because the new views must be looked up and
	 * wired afresh. Power, search and page buttons may be missing from a layout, hence the null
	 * checks. The drop-down button starts invisible until a device or version check shows it.
	 */
	private void initTopControls() {
	   	mButton_Power = (Button) findViewById(R.id.button_power);
	   	if (mButton_Power != null) {
	   		mButton_Power.setOnClickListener(mOnClickListener);
	   	}
	   	mButton_Search = (Button) findViewById(R.id.button_search);
	   	if (mButton_Search != null) {
	   		mButton_Search.setOnClickListener(mOnClickListener);
	   	}
	   	mButton_Keyboard = (Button) findViewById(R.id.button_keyboard);
	   	mButton_Keyboard.setOnClickListener(mOnClickListener);
	   	mButton_Home = (Button) findViewById(R.id.button_home);
	   	mButton_Home.setOnClickListener(mOnClickListener);
	   	mButton_Back = (Button) findViewById(R.id.button_back);
	   	mButton_Back.setOnClickListener(mOnClickListener);
	   	mButton_Next_Page = (Button) findViewById(R.id.button_next_page);
	   	if (mButton_Next_Page != null) {
	   		mButton_Next_Page.setOnClickListener(mOnClickListener);
	   	}
	   	mButton_Prev_Page = (Button) findViewById(R.id.button_prev_page);
	   	if (mButton_Prev_Page != null) {
	   		mButton_Prev_Page.setOnClickListener(mOnClickListener);
	   	}
	   	mButton_Option = (Button) findViewById(R.id.button_option);
	   	mButton_Option.setOnClickListener(mOnClickListener);
	   	mDeviceList = (Spinner) findViewById(R.id.select_device);
	   	mDeviceList.setOnItemClickListener(mItemClickListener);
	   	mDeviceList.setAdapter(mDeviceAdapter, this);

	   	mDeviceContent = (Button) findViewById(R.id.button_drop_down);
	   	// Screens 540 px wide or less get the small drop-down drawable.
	   	if (getResources().getDisplayMetrics().widthPixels <= 540) {
	   		mDeviceContent.setBackgroundResource(R.drawable.button_media_content);
	   	} else {
	   		mDeviceContent.setBackgroundResource(R.drawable.button_media_content_large);
	   	}    

	   	mDeviceContent.setVisibility(View.INVISIBLE);
	   	mDeviceContent.setOnClickListener(mOnClickListener);

	   	mButton_GestureMediaFlipper = (Button) findViewById(R.id.button_metadata);
	   	mButton_GestureMediaFlipper.setOnClickListener(mOnClickListener);
    	mButton_GestureMediaFlipper.setEnabled(true);
    	setGestureButtonBackground(isGestureBoardMode);
	}

	 /**
	  * Rebuilds the top bar only when the generation differs from the one it was built for.
	  * Example: connecting a generation-2 device after start (generation 1) inflates the bar again
	  * with the generation-2 section shown.
	  */
	 private void updateTopControls() {
		 	Log.d(tag, "updateTopControls");
		 		 	
			mTopContainer = (LinearLayout) findViewById(R.id.main_top_panel);
			int generation = getDeviceGeneration();
			if (mGeneration.get() != generation) {
				mGeneration.set(generation);
				if (mTopContainer != null) {
					mTopContainer.removeAllViews();
					if (mIsLargePhone) {
						mTopContainer.addView(getLayoutInflater().inflate(R.layout.main_getsture_top_large, null));
					} else {
						mTopContainer.addView(getLayoutInflater().inflate(R.layout.main_getsture_top, null));
					}

					// The generation-2 section exists inside the inflated bar and is hidden for
					// generation-1 devices.
					if (generation == 1) {
						mTopContainer.findViewById(R.id.gen_2_layout).setVisibility(View.GONE);
					}

					initTopControls();
				} else {
					Log.d(tag, "updateTopControls, mTopContainer is null");
					 
					initTopControls();
					if (generation == 1) {
						mButton_Power.setVisibility(View.GONE);
						mButton_Search.setVisibility(View.GONE);
						mButton_Option.setVisibility(View.GONE);
					} else {
						mButton_Power.setVisibility(View.VISIBLE);
						mButton_Search.setVisibility(View.VISIBLE);
						mButton_Option.setVisibility(View.VISIBLE);
					}
				}
			}
	}

	/**
	 * Sizes the tab cursor to one tab width, creating layout params when none exist yet.
	 */
	public void setMediaTabWidth(int width) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMediaTabCursor.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			params.width = width;
		}
		mMediaTabCursor.setLayoutParams(params);
	}

	/**
	 * The setting tab and any unknown id fall back to the video tab's left edge.
	 */
	private int getLeftById(int id){
		switch (id) {
		case R.id.video_tab:
			return  mVideoTab.getLeft();
		case R.id.music_tab:
			return mMusicTab.getLeft();
		case R.id.photo_tab:
			return mPhotoTab.getLeft();
		case R.id.search_tab:
			return mSearchTab.getLeft();
		}
		
		return mVideoTab.getLeft();
	}
	
	/**
	 * Returns to the video tab only when the search tab is active; otherwise it does nothing.
	 */
	public void onMediaTabClicked() {
		if (mCurrentTabId == R.id.search_tab)
			onMediaTabClicked(R.id.video_tab);
	   }
	
	/**
	 * With no media server selected, every tab except settings just clears its selection and hides
	 * the cursor, and no content is loaded. Otherwise the clicked icon is selected, the cursor
	 * slides from the current tab to the clicked one, and the tabbed view loads that tab.
	 */
	public void onMediaTabClicked(int id){
		try {
		    ImageView videoImage = (ImageView) mVideoTab.findViewById(R.id.video_tab_icon);
		    ImageView musicImage = (ImageView) mMusicTab.findViewById(R.id.music_tab_icon);
		    ImageView photoImage = (ImageView) mPhotoTab.findViewById(R.id.photo_tab_icon);
		    ImageView searchImage = (ImageView) mSearchTab.findViewById(R.id.search_tab_icon);

			// The setting tab skips this branch, so it still opens with no media server selected.
			if (LocalMediaController.getInstance().getCurrentDMS() == null && id != R.id.setting_tab) {
			    videoImage.setSelected(false);
			    musicImage.setSelected(false);
			    photoImage.setSelected(false);
			    searchImage.setSelected(false);
		    	if (mMediaTabCursor != null && mMediaTabCursor.getVisibility() != View.INVISIBLE) {
		    		mMediaTabCursor.setVisibility(View.INVISIBLE);
		    	}
			} else {
				switch (id) {
				case R.id.video_tab:
				    videoImage.setSelected(true);
				    musicImage.setSelected(false);
				    photoImage.setSelected(false);
				    searchImage.setSelected(false);
				    mSettingTab.setTag(null);
					break;
				case R.id.music_tab:
				    videoImage.setSelected(false);
				    musicImage.setSelected(true);
				    photoImage.setSelected(false);
				    searchImage.setSelected(false);
				    mSettingTab.setTag(null);
					break;
				case R.id.photo_tab:
				    videoImage.setSelected(false);
				    musicImage.setSelected(false);
				    photoImage.setSelected(true);
				    searchImage.setSelected(false);
				    mSettingTab.setTag(null);
					break;
				case R.id.search_tab:
				    videoImage.setSelected(false);
				    musicImage.setSelected(false);
				    photoImage.setSelected(false);
				    searchImage.setSelected(true);
				    mSettingTab.setTag(null);
					break;
				case R.id.setting_tab:
					mSettingTab.setTag(getString(R.string.local_title_settings));
					break;

				default:
					break;
				}
			
				if (mMediaTabCursor != null && id != R.id.setting_tab) {
					float from = getLeftById(mCurrentTabId);
					float to = getLeftById(id);
					// On tablets the slide is skipped while either tab reports a left edge of 0,
					// which happens before layout. mCurrentTabId then stays unchanged, so the next
					// click slides from the old tab.
					if (!ActivityUtils.isTabletDevice() || (from != 0 && to != 0)) {
						if (mMediaTabCursor.getVisibility() != View.VISIBLE) {
							mMediaTabCursor.setVisibility(View.VISIBLE);
						}
	
			            // fillAfter keeps the cursor at the end position, since a translate
			            // animation does not move the view's layout position.
			            TranslateAnimation animation = new TranslateAnimation(from, to, 0, 0);
			            animation.setFillAfter(true);
			            animation.setDuration(500);
			            mCurrentTabId = id;
			            mMediaTabCursor.startAnimation(animation);
					}
				}
				
				// Runs for the setting tab as well, which neither moves the cursor nor changes
				// mCurrentTabId.
				mTabbedView.populateTabs(id);
			}
		}
		catch(Exception e) {
			Log.e(tag, "onMediaTabClicked exception ", e);
		}
	 }
	 
	 /**
	  * Looks up the sliding menu and drawer titles, sizes the menu for the orientation, and hides
	  * the media drawer until it is opened.
	  */
	 private void initNavigation() {
		   mSlidingMenu = (SlidingMenu) findViewById(R.id.slide_menu);
		   mButton_Service = (Button) findViewById(R.id.button_service_slide);
		   mButton_Service.setOnClickListener(mOnClickListener);
		   findViewById(R.id.button_menu_slide).setOnClickListener(mOnClickListener);

		   // In landscape the drawer takes a third of the screen width, for example 426 px on a
		   // 1280 px wide screen. In portrait a fixed offset resource is used instead.
		   if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    		mSlidingMenu.setBehindWidth(getResources().getDisplayMetrics().widthPixels/3);
	    	else
	    		mSlidingMenu.setBehindOffsetRes(R.dimen.menu_drawer_offset);

		   mSlidingMenu.setOnOpenedListener(mOpenListener);
		   mSlidingMenu.setOnClosedListener(mCloseListener);
		   mServicesTitle = (TextView) mSlidingMenu.findViewById(R.id.services_title );
		   mServicesTitle.setText(getString(R.string.services)+" ");
		   mMenuTitle = (TextView) mSlidingMenu.findViewById(R.id.menu_title);
		   mMenuTitle.setText(getString(R.string.menu)+" ");

		   mMediaContainer = (LinearLayout) findViewById(R.id.drawerContent);
		   mMediaContainer.setVisibility(View.INVISIBLE);

		   if (WDRemoteState.getShowConnectedMedia()) {
		    
			   // Returning true consumes every touch on the open media drawer, so touches do not
			   // reach the gesture pad beneath it.
			   mMediaContainer.setOnTouchListener(new View.OnTouchListener() {
			    
				   @Override
				   public boolean onTouch(View v, MotionEvent event) {
					   return true;
				   }
			   });
			   
			   mVideoTab = (MediaTabLayout) mMediaContainer.findViewById(R.id.video_tab);
			   mVideoTab.setOnClickListener(mOnClickListener);

			   mMusicTab = (MediaTabLayout) mMediaContainer.findViewById(R.id.music_tab);
			   mMusicTab.setOnClickListener(mOnClickListener);

			   mPhotoTab = (MediaTabLayout) mMediaContainer.findViewById(R.id.photo_tab);
			   mPhotoTab.setOnClickListener(mOnClickListener);

			   mSearchTab = (MediaTabLayout) mMediaContainer.findViewById(R.id.search_tab);
			   mSearchTab.setOnClickListener(mOnClickListener);

			   mSettingTab = (MediaTabLayout) mMediaContainer.findViewById(R.id.setting_tab);
			   mSettingTab.setOnClickListener(mOnClickListener);

               Button mSettingBtn = (Button) mMediaContainer.findViewById(R.id.setting_tab_icon);
               mSettingBtn.setOnClickListener(mOnClickListener);

			   mMediaTabCursor = mMediaContainer.findViewById(R.id.media_tab_cursor);
			   mCurrentTabId = R.id.video_tab;
			    
			   mMediaTabClose = (ImageView) mMediaContainer.findViewById(R.id.local_media_tab_close);
			   mMediaTabClose.setOnClickListener(mOnClickListener);
			       
			   LinearLayout contentLayout = (LinearLayout) mMediaContainer.findViewById(R.id.drawerContent);
			   mTabbedView = new TabbedView(this, contentLayout);
			   // The tabbed view is registered as the media controller's listener, so media
			   // updates arrive at it directly.
			   LocalMediaController.getInstance().setLocalMediaListener(mTabbedView);
		   } 

		   mGestureLayout = findViewById(R.id.gesture_layout);
		   mGesturefinger = (ImageView) findViewById(R.id.geture_finger);
		   // Every touch on the pad goes through mOnTouchListener. Making the view long-clickable
		   // lets it keep receiving move and up events after a down that the listener does not
		   // claim.
		   mGestureLayout.setOnTouchListener(mOnTouchListener);
		   mGestureLayout.setLongClickable(true);
	 }
	 
	 public View getSettingTab() {
		 return mSettingTab;
	 }

	 /**
	  * The adapter fills the gallery row and uses the scroll view and the dummy holder. The arrow
	  * buttons, when the layout has them, scroll the row 200 px per click.
	  */
	 private void initServicesGallery() {
		 mServicesGallery = (LinearLayout) findViewById(R.id.service_linearLayout);
		 final HorizontalScrollView serviceContainer = (HorizontalScrollView) findViewById(R.id.service_gallery);
		 LinearLayout dummyServiceHolder = (LinearLayout)findViewById(R.id.dummy_service_linearLayout);
		 
		 if (mServicesGallery != null) {
			 mServicesAdapter = new ServicesAdapter(this, mServicesGallery, serviceContainer, dummyServiceHolder);

			 Button button_services_arrow_left = (Button) findViewById(R.id.button_services_arrow_left);
			 Button button_services_arrow_right = (Button) findViewById(R.id.button_services_arrow_right);

	    	if (button_services_arrow_left != null && button_services_arrow_right != null) {
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.button_services_arrow_left) {
							serviceContainer.scrollBy(-200, 0);
						} else if (v.getId() == R.id.button_services_arrow_right) {
							serviceContainer.scrollBy(200, 0);
						}
					}
				};

				button_services_arrow_left.setOnClickListener(listener);
				button_services_arrow_right.setOnClickListener(listener);
			}
		}
	}

	/**
	 * VCR buttons have no local action; their commands come from the remote-code lookup in the
	 * shared click listener.
	 */
	private void initVCRControls() {
		mButton_Previous = (Button) findViewById(R.id.button_previous);
		mButton_Previous.setOnClickListener(mOnClickListener);
		mButton_Stop = (Button) findViewById(R.id.button_stop);
		mButton_Stop.setOnClickListener(mOnClickListener);
		mButton_Next = (Button) findViewById(R.id.button_next);
		mButton_Next.setOnClickListener(mOnClickListener);
		mButton_Rewind = (Button) findViewById(R.id.button_rewind);
		mButton_Rewind.setOnClickListener(mOnClickListener);
		mButton_PlayPause = (Button) findViewById(R.id.button_play_pause);
		mButton_PlayPause.setOnClickListener(mOnClickListener);
		mButton_Forward = (Button) findViewById(R.id.button_forward);
		mButton_Forward.setOnClickListener(mOnClickListener);
	}

	/**
	 * Color buttons A to D start wired; updateColorButtons later hides them for devices that do
	 * not support them.
	 */
	private void initColorButtons() {
		mButton_A = (Button) findViewById(R.id.button_a);
		mButton_A.setOnClickListener(mOnClickListener);
		
		mButton_B = (Button) findViewById(R.id.button_b);
		mButton_B.setOnClickListener(mOnClickListener);
		
		mButton_C = (Button) findViewById(R.id.button_c);
		mButton_C.setOnClickListener(mOnClickListener);
		
		mButton_D = (Button) findViewById(R.id.button_d);
		mButton_D.setOnClickListener(mOnClickListener);
	}

	/**
	 * Acts only on a real change of visibility, and hidden buttons also lose their listener so
	 * they cannot send commands.
	 */
	private void updateColorButton(Button btn, boolean visible) {
		if (btn != null) {
			if (visible) {
				if (btn.getVisibility() == View.GONE) {
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(mOnClickListener);
				}
			} else {
				if (btn.getVisibility() == View.VISIBLE) {
					btn.setOnClickListener(null);
					btn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Generation above 1 shows A, B, C and the volume toggle. D is also hidden for stadium
	 * devices. Example: generation 2 and stadium shows A to C but not D.
	 */
	private void updateColorButtons() {
		boolean visible = getDeviceGeneration() > 1;
		boolean isStadium = (mGlobalCurrentDevice != null && mGlobalCurrentDevice.isStadium());
		
		Log.d(tag, String.format("updateColorButtons, visible: %b,  isStadium: %b", visible, isStadium));

		updateColorButton(mButton_A, visible);
		updateColorButton(mButton_B, visible);
		updateColorButton(mButton_C, visible);
		updateColorButton(mButton_D, !isStadium && visible);
		updateColorButton(mButton_volume_toggle, visible);

		// With the toggle hidden, the phone layout is held on flipper child 1; when it comes back,
		// child 0 is shown again.
		if (mVolumeFlipper != null) {
			if (visible == false && mVolumeFlipper.getDisplayedChild() == 0) {
				mVolumeFlipper.setInAnimation(mSlideLeftIn);
				mVolumeFlipper.setOutAnimation(mSlideLeftOut);
				mVolumeFlipper.showNext();
			} else if (visible == true && mVolumeFlipper.getDisplayedChild() == 1) {
				mVolumeFlipper.setInAnimation(mSlideRightIn);
				mVolumeFlipper.setOutAnimation(mSlideRightOut);
				mVolumeFlipper.showPrevious();
			}
		}

		// On tablets the whole color block is made INVISIBLE rather than GONE, so the layout keeps
		// its space.
		if (ActivityUtils.isTabletDevice()) {
			View layABCD = findViewById(R.id.abcd_control);
			if (layABCD != null)
				layABCD.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Tablets get the vertical pad bar; phones get the horizontal bar plus the volume flipper and
	 * toggle. Both start at mLastVolume, 50.
	 */
	private void initVolumeControl() {
		mButton_VolumeMute = (Button) findViewById(R.id.button_volume_mute);
		if (mButton_VolumeMute != null) {
			mButton_VolumeMute.setOnClickListener(mOnClickListener);
		}

		if (ActivityUtils.isTabletDevice()) {
			mSeekBar_Volume_Pad = (VerticalSeekBar) findViewById(R.id.seekbar_volume_pad);
			mSeekBar_Volume_Pad.setProgressAndThumb(mLastVolume);

			mSeekBar_Volume_Pad.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		} else {
			mSeekBar_Volume = (HorizontalSeekBar) findViewById(R.id.seekbar_volume);
			mSeekBar_Volume.setProgress(mLastVolume);
			mSeekBar_Volume.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

			mVolumeFlipper = (ViewFlipper) findViewById(R.id.gesture_volume_flipper);
			mButton_volume_toggle = (Button) findViewById(R.id.button_volume_toggle);
			mButton_volume_toggle.setOnClickListener(mOnClickListener);
		}
	}

	private void initMediaControl() {
		mMusicProgressControl = (SeekBar) findViewById(R.id.music_seekbar_media);
		if (mMusicProgressControl != null) {
			mMusicProgressControl.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		}

		mVideoProgressControl = (SeekBar) findViewById(R.id.video_seekbar_media);
		if (mVideoProgressControl != null) {
			mVideoProgressControl.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		}
	}

	/**
	 * Assumes the adapter exists; it is also called from the scan timer's thread.
	 */
	public boolean devicesExistInList() {
		return mDeviceAdapter.getDeviceList().size() > 0;
	}

	public List<LocalDevice> getLocalDeviceList() {
		return mDeviceAdapter.getDeviceList();
	}

	public DeviceListAdapter getLocalDeviceListAdapter() {
		return mDeviceAdapter;
	}

	/**
	 * Visible menu entries get the shared click listener and hidden ones get none. The button and
	 * its label are shown or hidden together.
	 */
	private Button initMenuButton(int btnId, int textId, boolean visible) {
		Button btn = (Button) mSlidingMenu.findViewById(btnId);
		TextView text = (TextView) mSlidingMenu.findViewById(textId);

		if (btn != null && text != null) {
			if (visible) {
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(mOnClickListener);
				text.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			}
		}

		return btn;
	}

	/**
	 * Subtitle, audio and setup need generation above 1. Options and eject use generation >= 1,
	 * which always holds because generation is never below 1.
	 */
	private void initMenuButtons() {
		int generation = getDeviceGeneration();

		mButton_Subtitle = initMenuButton(R.id.button_subtitle, R.id.textview_subtitle, generation > 1);
		mButton_Audio = initMenuButton(R.id.button_audio, R.id.textview_audio, generation > 1);
		mButton_Setup = initMenuButton(R.id.button_setup, R.id.textview_setup, generation > 1);

		mButton_Options = initMenuButton(R.id.button_options, R.id.textview_options, generation >= 1);
		mButton_Eject = initMenuButton(R.id.button_eject, R.id.textview_eject, generation >= 1);

		mTextView_Menu_Info = (TextView) mSlidingMenu.findViewById(R.id.textview_menu_info);
		
		String versionInfo = getString(R.string.version_info);
		
		versionInfo = versionInfo + " " + getString(R.string.app_version);
					
		if (mTextView_Menu_Info != null) {
			// The build number is only appended, and the four-tap listener only attached, when the
			// label exists.
			versionInfo = versionInfo + " Build-" + getString(R.string.build_number);
			mTextView_Menu_Info.setOnTouchListener(versionOnTouchListener);
		}
		
		mTextView_Menu_Info.setText(versionInfo);
	}

	/**
	 * Same transition-only logic as updateColorButton, with the label shown or hidden along with
	 * the button.
	 */
	private void updateMenuButton(Button btn, int textId, boolean visible) {
		if (btn != null) {
			if (visible) {
				if (btn.getVisibility() == View.GONE) {
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(mOnClickListener);
					
					TextView text = (TextView) mSlidingMenu.findViewById(textId);
					if (text != null) {
						text.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (btn.getVisibility() == View.VISIBLE) {
					btn.setOnClickListener(null);
					btn.setVisibility(View.GONE);
					
					TextView text = (TextView) mSlidingMenu.findViewById(textId);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Re-evaluates menu entries after a connect changes the generation.
	 */
	private void updateMenuButtons() {
		int generation = getDeviceGeneration();

		Log.d(tag, "updateMenuButtons, generation = " + generation);
		
		updateMenuButton(mButton_Subtitle, R.id.textview_subtitle, generation > 1);
		updateMenuButton(mButton_Audio, R.id.textview_audio, generation > 1);
		updateMenuButton(mButton_Setup, R.id.textview_setup, generation > 1);

		updateMenuButton(mButton_Options, R.id.textview_options, generation >= 1);
		updateMenuButton(mButton_Eject, R.id.textview_eject, generation >= 1);
	}

	/**
	 * Clears the listener before setting the new one; passing null removes it.
	 */
	private void setVersionOntouchListener(View.OnTouchListener listener) {
		Log.d(tag, "setVersionOntouchListener: " + listener);
		
		if (mTextView_Menu_Info != null) {
			mTextView_Menu_Info.setOnTouchListener(null);
			mTextView_Menu_Info.setOnTouchListener(listener);
		}
	}
	 
	/**
	 * The message offers the opposite of the current setting. Confirming stores the flipped flag
	 * and reapplies the log level. Every dismissal with a dialog restores the four-tap listener.
	 */
	private void showEnableLoggerDialog() {
    	final boolean logEnabled = PrefStorage.GetLogEnabled(getApplicationContext());
    	final String message = logEnabled ? getResources().getString(R.string.disable_logging) : getResources().getString(R.string.enable_logging);
    	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(tag, "showEnableLoggerDialog, onDismiss!");
				if (dialog == null) {
					return;
				}
				Log.d(tag, "showEnableLoggerDialog, onDismiss _1_");
				setVersionOntouchListener(versionOnTouchListener);
			}
		};
    	DialogUtils.showAlertDialog(this, android.R.drawable.ic_dialog_info, null, message, new Runnable() {
			@Override
			public void run() {
				try {
					PrefStorage.updateLogEnabled(getApplicationContext(), !logEnabled);
							
					Log.initDebugLevel(getApplicationContext());
				} catch (Exception e) {
					Log.e(tag, "showEnableLoggerDialog Exception: ", e);
				}
			}
		}, null, dismissListener);
	}

    /**
     * Confirming closes the media drawer, resets metadata state for the currently selected server,
     * and queues the cache wipe.
     */
    private void showClearCacheDialog() {
        DialogUtils.showAlertDialog(this, android.R.drawable.ic_dialog_info, getResources().getString(R.string.clear_cache_title),
                getResources().getString(R.string.clear_cache_message),
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeMediaDrawer();
                            MetadataBuilder.getInstance().resetMetadataState(MainControlActivity.this, LocalMediaController.getInstance().getCurrentDMS());
                            clearMetadataCache();
                        } catch (Exception e) {
                            Log.e(tag, "showClearCacheDialog Exception: ", e);
                        }
                    }
                }, null, null);
    }

    /**
     * Runs on the media controller's global task queue: the stored metadata is cleared first, then
     * the media tabs are refreshed to reload.
     */
    private void clearMetadataCache() {
        LocalMediaController.getInstance().getGlobalTaskQueue().addTask(new Runnable() {

            @Override
            public void run() {
                try {
                    getDataBaseAgent().clearMetadata();
                    refreshLocalMediacontent();
                } catch (Exception e) {
                    Log.e(tag, "clearMetadataCache Exception:", e);
                }
            }
        });
    }

	/**
	 * Any exception, for example from an unset label, is logged and not thrown.
	 */
	public void setDeviceStateVisibility(int visibility) {
		try {
		    deviceState.setVisibility(visibility);
		}
		catch (Exception e) {
		    Log.e(tag, "setDeviceStateVisibility exception ", e);
		}
	    }
	 
	 public void setDeviceConnecitonInfo(String info) {
		 try {
			 deviceState.setText(info);
		 }
		 catch (Exception e) {
			 Log.e(tag, "setDeviceConnecitonInfo exception ", e);
		 }
	}

	/**
	 * The adapter starts with the devices the application cached before this activity existed, and
	 * the application's cached device is reset right after. The init flag stays false until a
	 * check or connect attempt finishes.
	 */
	private void initDeviceList() {
		mIsDeviceListInited = false;
		try {
			Log.d(tag, "initDeviceList");

			mDeviceAdapter = new DeviceListAdapter(this, mDataBaseAgent, mOnClickListener);
			mDeviceAdapter.addToList(mWdRemoteApplication.getCachedDevices());

			mWdRemoteApplication.resetCachedDevice();

	        Log.d(tag, "initDeviceList, size = " + mDeviceAdapter.getCount());
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}

	/**
	 * Hides the sliding menu while the input bar is up and asks for the soft keyboard through the
	 * handler.
	 */
	private void showInput() {
		mLayout_Input.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_in_input));
		mLayout_Input.setVisibility(View.VISIBLE);
		mSlidingMenu.setVisibility(View.INVISIBLE);

		showSoftInput(mEditText_Input, SHOW_INPUT);

		mEditText_Input.setFocusable(true);
		mEditText_Input.setFocusableInTouchMode(true);
		mEditText_Input.requestFocus();
		mIsKeyboardOpen = true;
	}

	/**
	 * Showing also asks the device for its keyboard state through getInput, and that task attaches
	 * the text watcher. Hiding detaches the watcher before the field is cleared, so clearing the
	 * text is not sent to the device as deletions.
	 */
	public void showInputLayout(boolean show) {
		Log.v(tag, "showInputLayout, show: " + show);

		mIsInput = show;
		if (show == true) {
			showInput();
			getInput();
		} else {
			mLayout_Input.setVisibility(View.GONE);
			mSlidingMenu.setVisibility(View.VISIBLE);

			showSoftInput(mEditText_Input, HIDE_INPUT);

			mEditText_Input.setFocusable(false);
			mEditText_Input.setFocusableInTouchMode(false);
			mEditText_Input.clearFocus();

			mEditText_Input.removeTextChangedListener(mTextWatcher);
			mEditText_Input.setText("");
			mIsKeyboardOpen = false;
			if (mTextWatcher != null) {
				mTextWatcher.clear();
			}
		}
	}

	public boolean isKeyboardOpen() {
		return mIsKeyboardOpen;
	}

	/**
	 * Message codes for mHandler. They must stay distinct from the walkthrough codes that share
	 * the same handler.
	 */
	private static final int	HIDE_INPUT	= 1;
	private static final int	SHOW_INPUT	= 0;

	/**
	 * Sends the show or hide request to mHandler 10 ms later instead of calling the input manager
	 * here; handleMessage does the actual call.
	 */
	public void showSoftInput(EditText view, int show) {
		try {
			Message msg = new Message();
			msg.what = show;
			msg.obj = view;
			mHandler.sendMessageDelayed(msg, 10);
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}

	}

	/**
	 * Posts a "version" query with value -1. It returns true only on HTTP status 200; a null
	 * response, another status or any exception gives false.
	 */
	public boolean isWDRemoteServiceActive(LocalDevice device) {
		try {
			HttpResponse response = NetworkHelper.getNetworkHelper().postSynchronized(ActivityUtils.getUrl(device), "version", Integer.valueOf(-1));
			if (response != null && response.getStatus() == 200) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/********* remote ********/
	private String getRemoteValue(int message) {
		// Maps button ids to entries of REMOTE_VALUE and returns null for ids without a code, so
		// the caller sends nothing. The cases 0 to 8 map to the same entries used by onHome,
		// onBack, onUp, onLeft, onOk, onRight, onPrePage, onNextPage and onDown, in that order.
		String remoteCode = null;

		switch (message) {
		case R.id.button_power:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[0];
			break;
		case R.id.button_search:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[35];
			break;
		case R.id.button_option:
		case R.id.button_options:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[12];
			break;
		case R.id.button_rewind:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[7];
			break;
		case R.id.button_previous:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[4];
			break;
		case R.id.button_stop:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[5];
			break;
		case R.id.button_play_pause:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[8];
			break;
		case R.id.button_forward:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[9];
			break;
		case R.id.button_next:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[6];
			break;
		case R.id.button_a:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[21];
			break;
		case R.id.button_b:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[22];
			break;
		case R.id.button_c:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[23];
			break;
		case R.id.button_d:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[24];
			break;
		case R.id.button_subtitle:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[2];
			break;
		case R.id.button_setup:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[20];
			break;
		case R.id.button_eject:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[36];
			break;
		case R.id.button_audio:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[3];
			break;
		case 0:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[1];
			break;
		case 1:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[10];
			break;
		case 2:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[11];
			break;
		case 3:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[13];
			break;
		case 4:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[14];
			break;
		case 5:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[15];
			break;
		case 6:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[16];
			break;
		case 7:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[18];
			break;
		case 8:
			remoteCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[17];
			break;
		}

		return remoteCode;
	}

	/**
	 * An explicit host wins over the device's host. Example: host h gives "h:3388/". With neither
	 * set, the result is null.
	 */
	public String getIp() {
		String ip = null;
		if (mCurrentHost != null) {
			ip = mCurrentHost + ":3388/";
		} else if (mGlobalCurrentDevice != null) {
			ip = mGlobalCurrentDevice.getHost() + ":3388/";
		}
		return ip;
	}

	/**
	 * Example: host h gives "h:3388/cgi-bin/toServerValue.cgi". It is null when there is no host.
	 */
	public String getUrl() {
		String ip = getIp();
		return ip == null ? null : String.format("%s%s", ip, "cgi-bin/toServerValue.cgi");
	}

	public String getCurrentHost() {
		return mCurrentHost;
	}

	/**
	 * Queries the device volume with a "volume" post of -1 in the background and parses the reply
	 * into a map. The "muted" value is only logged. The "volume" value updates both the stored
	 * reading and the bar.
	 */
	private class GetVolumeTask extends AsyncTaskCancellable<Object, Object, Map<Object, Object>> {

		@Override
		protected Map<Object, Object> doInBackground(Object... params) {
			Map<Object, Object> map = null;

			// The cancel flag is checked before the request and again in onPostExecute, so a
			// cancelled task leaves the UI untouched.
			if (!mCancelTask) {
				try {
					HttpResponse response = NetworkHelper.getNetworkHelper().postSynchronized(getUrl(), "volume", Integer.valueOf(-1));
					if (response != null) {
						Log.d(tag, "GetVolumeTask: State Code = " + response.getStatus());

						String volume = response.getBodyAsString();
						if (volume != null && !TextUtils.isEmpty(volume)) {
							Log.i(tag, "GetVolumeTask: volume = " + volume);
							map = StringUtils.getVolumeMap(volume);
						}
					}
				} catch (Exception e) {
					Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
				}
			}

			return map;
		}

		@Override
		protected void onPostExecute(Map<Object, Object> map) {
			Log.d(tag, "GetVolumeTask: onPostExecute");
			
			if (mCancelTask) {
				return;
			}

			try {
				if (map != null) {
					if (map.containsKey("muted")) {
						Object currentMuted = map.get("muted");
						if (currentMuted != null) {
							int muted = Integer.parseInt(currentMuted.toString());
							Log.d(tag, "muted  = " + muted);
						}
					}
					if (map.containsKey("volume")) {
						Object currentVolume = map.get("volume");
						if (currentVolume != null) {
							Log.i(tag, "currentVolume = " + currentVolume.toString());
							int volume = Integer.parseInt(currentVolume.toString());
							// Example: a reported 47 stores bucket 40 while the bar moves to 47.
							// If the bar's change listener fires, setVolume finds the same bucket
							// and posts nothing back.
							mLastVolumeReading = normalizeVolume(volume);
				
								if (mSeekBar_Volume != null) {
									mSeekBar_Volume.setProgress(volume);
								} else if (mSeekBar_Volume_Pad != null) {
									mSeekBar_Volume_Pad.setProgressAndThumb(volume);
									
								}
						}
					}
				} else {
					Log.i(tag, "map is null");
				}
			} catch (NumberFormatException e) {
				Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}
	}

	/**
	 * Asks the device for its keyboard state. "unsupported" shows a toast and closes input.
	 * "unknown" or a non-null "string" entry allows input; the device's current text is then put
	 * in front of what the user already typed, the cursor moves to the end, and the pre-typed text
	 * is sent.
	 */
	private class GetKeyboardTask extends AsyncTaskCancellable<Object, Object, Map<Object, Object>> {

		@Override
		protected Map<Object, Object> doInBackground(Object... params) {
			Log.d(tag, "GetKeyboardTask: doInBackground started...");
			
			// Starts as an empty map, so a failed request returns empty rather than null and the
			// post step only logs.
			Map<Object, Object> map = new HashMap<Object, Object>();
			
			// Cleared on every run, so a failed query leaves input disallowed and the watcher
			// unattached.
			mAllowInput = false;
			mKeyboardType = null;
			if (!mCancelTask) {
				try {
					HttpResponse response = NetworkHelper.getNetworkHelper().postSynchronized(getUrl(), "keyboard", Integer.valueOf(-1));
					if (response != null) {
						Log.d(tag, "GetKeyboardTask, status " + response.getStatus());
						String keyboard = response.getBodyAsString();
						if (keyboard != null && !TextUtils.isEmpty(keyboard)) {
							Log.i(tag, "GetKeyboardTask: keyBoard = " + keyboard);
							map = StringUtils.getKeyboardMap(keyboard);
						}
					}
				} catch (Exception e) {
					Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
				}
				
				Log.d(tag, "GetKeyboardTask: doInBackground ended");
			}

			return map;
		}

		@Override
		protected void onPostExecute(Map<Object, Object> map) {
			Log.d(tag, "GetKeyboardTask: onPostExecute");
		
			if (mCancelTask) {
				return;
			}
			
			try {
				if (map != null && !map.isEmpty()) {
					Log.d(tag, "GetKeyboardTask: onPostExecute, map = " + map);
					
					if (map.containsKey("keyboard_type")) {
						Object keyboardTypeValue = map.get("keyboard_type");
						if (keyboardTypeValue != null) {
							mKeyboardType = keyboardTypeValue.toString();
						}
					}
					
					if (mKeyboardType != null && !TextUtils.isEmpty(mKeyboardType)) {
						Log.d(tag, "GetKeyboardTask: onPostExecute, mKeyboardType: " + mKeyboardType);
						
						if (mKeyboardType.equals("unsupported")) {
							showToast(-1, R.string.keyboard_not_supported);
							showInputLayout(false);
						} else {
							if (mKeyboardType.equalsIgnoreCase("unknown")) {
								mAllowInput = true;
							}

							String fromDeviceInput = null;
							String currentInput = mEditText_Input.getText().toString();
							if (map.containsKey("string")) {
								Object keyboardStringValue = map.get("string");
								if (keyboardStringValue != null) {
									mAllowInput = true;
									fromDeviceInput = keyboardStringValue.toString();
									Log.d(tag, "GetKeyboardTask: onPostExecute, fromDeviceInput: " + fromDeviceInput);
								}
		
								Log.d(tag, "GetKeyboardTask: onPostExecute, currentInput: " + currentInput);
								
								if (fromDeviceInput != null && fromDeviceInput.length() > 0) {
									// Example: device text "ab" and typed "c" leave "abc" in the
									// field.
									mEditText_Input.setText(fromDeviceInput + currentInput);
								}
							}
		
							if (mAllowInput) {
								Editable etext = mEditText_Input.getText();
								int pos = etext.length();
								Log.d(tag, "GetKeyboardTask: onPostExecute, current keyboard pos: " + pos + ", testInputLength: " + mEditText_Input.length());
								
								// Guards setSelection against a position outside the field's text.
								if (pos < 0 || pos > mEditText_Input.length()) {
									pos = 0;
								}
								mEditText_Input.setSelection(pos);
		
								// send the text typed before the keyboard state arrived
								if (currentInput != null && currentInput.length() > 0) {
									// A "native" keyboard gets the whole field, device prefix
									// included, while "unknown" gets only what the user typed.
									// With "ab" from the device and "c" typed, native posts "abc"
									// and unknown posts "c".
									String post = null;
									
									if (mKeyboardType.equalsIgnoreCase("native")) {
										post = etext.toString();
									} else if (mKeyboardType.equalsIgnoreCase("unknown")) {
										post = currentInput;
									}
									
									if (post != null) {
										Log.d(tag, "GetKeyboardTask: onPostExecute, post = " + post);
										sendPostRequest("keyboard", post);
									}
								}
		
								// The watcher buffer is cleared and attached only after the field
								// text was set above, so setting that text is not sent again.
								if (mTextWatcher == null) {
									mTextWatcher = new RemoteTextWatcher(MainControlActivity.this);
								}
								mTextWatcher.clear();
								mEditText_Input.addTextChangedListener(mTextWatcher);
							}
						}
					}
				} else {
					Log.i(tag, "GetKeyboardTask, onPostExecute, map is null or empty!");
				}
			} catch (NumberFormatException e) {
				Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}
	}

	/**
	 * Picks the device to try at startup: a selected device cached by the application, consumed on
	 * use, or else the database default for the current Wi-Fi SSID. It then checks that the device
	 * answers. A reachable device is added to the list and connected; otherwise the list is only
	 * marked initialized.
	 */
	private class CheckSavedDeviceTask extends AsyncTaskCancellable<LocalDevice, Integer, Boolean> {
		private String		currentHost;
		private LocalDevice	currentDevice;

		@Override
		protected Boolean doInBackground(LocalDevice... params) {
			Log.d(tag, "CheckSavedDeviceTask: doInBackground started...");
			
			boolean check = false;

			if (mCancelTask) {
				return check;
			}
			
			try {
				currentDevice = mWdRemoteApplication.getCachedSelectedDevice();
				if (currentDevice != null) {
					// Clears the cached selection so a later check falls back to the saved
					// default.
					mWdRemoteApplication.setCachedSelectedDevice(null);
				} else {
					currentDevice = mDataBaseAgent.getDefaultDevice(getCurrentSsid());
				}
				if (currentDevice != null) {
					Log.d(tag, "CheckSavedDeviceTask: doInBackground, currentDevice: " + currentDevice);
					currentHost = currentDevice.getHost();
					check = mNetworkAgent.checkConnected(ActivityUtils.getUrl(currentHost));
				}
				return check;
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mCancelTask) {
				return;
			}
			
			try {
				Log.d(tag, "CheckSavedDeviceTask: onPostExecute");
				
				if (result != null) {
					Log.d(tag, "CheckSavedDeviceTask: onPostExecute, result: " + result.booleanValue());
				}
				
				// The parent's onPostExecute is called before the result is acted on.
				super.onPostExecute(result);
				if (result && currentDevice != null) {
					mDeviceAdapter.addSingleDevice(currentDevice);
					connectDevice(currentDevice);
				} else {
					mIsDeviceListInited = true;
				}
			} catch (Exception e) {
				Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}
	}

	/**
	 * Checks that the chosen device answers and, on success, marks it connected and stores it in
	 * the database from the background thread. onPostExecute then makes it the current device and
	 * starts volume, services and, if enabled, the media status work.
	 */
	private class ConnectDeviceTask extends AsyncTaskCancellable<LocalDevice, Integer, Boolean> {
		private String		currentHost;
		private LocalDevice	currentDevice;

		@Override
		protected Boolean doInBackground(LocalDevice... params) {
			Log.d(tag, "ConnectDeviceTask: doInBackground started...");
			
			boolean check = false;

			if (mCancelTask) {
				return check;
			}
			
			try {
				// No argument means the saved default device for the current SSID.
				if (params == null || params.length == 0) {
					currentDevice = mDataBaseAgent.getDefaultDevice(getCurrentSsid());
				} else {
					currentDevice = params[0];
				}

				if (currentDevice != null) {
					currentHost = currentDevice.getHost();
					check = mNetworkAgent.checkConnected(ActivityUtils.getUrl(currentHost));
					// Only a live, successful check records the device as connected in the
					// database.
					if (!mCancelTask && check) {
						if (mDataBaseAgent != null) {
							currentDevice.setConnectState(GlobalConstant.DeviceState.DEVICE_CONNECTED);
							mDataBaseAgent.insertDeviceTask(currentDevice);
						}
					}
				}
				return check;
			} catch (Exception e) {
				Log.i(tag, e.getMessage(), e);
			}

			return false;
		}

		@Override
		protected void onCancelled() {
			Log.d(tag, "ConnectDeviceTask: onCancelled");
			
			try {
				mDeviceAdapter.reSetDevicesState(currentDevice, GlobalConstant.DeviceState.DEVICE_NO_CONNECT, false);
				super.onCancelled();
			} catch (Exception e) {
				Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(tag, "ConnectDeviceTask: onPostExecute, result: " + result);
			
			if (mCancelTask) {
				return;
			}
			
			try {
				// A failed check marks the device not connected, drops the connection state and
				// lets the list count as initialized.
				if (!result) {
					if (currentDevice != null && currentHost != null) {
						Log.d(tag, currentDevice.getName() + "---Host:" + currentHost + "-->>> can not be connected!!!");
					}
					
					mDeviceAdapter.reSetDevicesState(currentDevice, GlobalConstant.DeviceState.DEVICE_NO_CONNECT, true);

					setConnectState(false);
					mIsDeviceListInited = true;
				} else {
					if (currentDevice != null && currentHost != null) {
						Log.d(tag, currentDevice.getName() + "---Host:" + currentHost + "-->>> can be connected!!!");
					}

					// The device is stored before updateTopControls, which derives the generation
					// from it, and setConnectState(true) runs before getVolume, which only runs
					// when connected.
					mGlobalCurrentDevice = currentDevice;
					WDRemoteState.m_selectedDevice = mGlobalCurrentDevice;
					mCurrentHost = currentHost;
					updateTopControls();
					setConnectState(true);

					mIsDeviceListInited = true;
					mDeviceAdapter.addSingleDevice(mGlobalCurrentDevice);
					updateMenuButtons();
					updateColorButtons();
					mDeviceAdapter.reSetDevicesState(mGlobalCurrentDevice, GlobalConstant.DeviceState.DEVICE_CONNECTED, false);

					/* check if the current task has been cancelled */
					if (!mCancelTask) {
						// Services are loaded with the new host's address.
						mServiceContrainer.setIp(getIp());
						mServiceContrainer.loadService(mGlobalCurrentDevice);

						getVolume();
						if (WDRemoteState.getShowConnectedMedia()) {
							setGetContentToAuto();
							USBWDMediaDriveGrabber.getInstance(WDRemoteState.getActivity());
							StatusGrabber.startGrabber(WDRemoteState.getActivity());

							// onPostExecute runs on the UI thread, so this handler posts the
							// status fetch and screen flip 1.5 seconds later on that thread.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										StatusGrabberStartup statusGrabberStartup = new StatusGrabberStartup();
										statusGrabberStartup.getStatusAndFlipScreen();
									} catch (Exception e) {
										Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
									}
								}
							}, 1500);
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}
	}

	/**
	 * Replaces any running volume query; nothing happens while disconnected.
	 */
	private void getVolume() {
		if (mIsConnected) {
			cancelTask(mGetVolumeTask);
			
			mGetVolumeTask = new GetVolumeTask();
			mGetVolumeTask.execute();
		}
	}

	/**
	 * Rounds down to a multiple of 20, except that 1 to 19 become 20. Examples: 0 gives 0, 7 gives
	 * 20, 47 gives 40, 100 gives 100, and -5 gives 0 because integer division truncates toward
	 * zero.
	 */
	private int normalizeVolume(int rawVolumeLevel) {
		return (rawVolumeLevel >= 20 || rawVolumeLevel <= 0) ? ((rawVolumeLevel / 20) * 20) : 20;
	}

	/**
	 * Posts only when the rounded value differs from the last reading, so a drag from 41 to 59
	 * sends nothing. Errors are logged.
	 */
	private void setVolume(int volume) {
		try {
			int normalizedVolume = normalizeVolume(volume);
			if (normalizedVolume != mLastVolumeReading) {
				Log.d(tag, ">>----------->> send volume command vol:" + normalizedVolume);
				sendPostRequest("volume", normalizedVolume);
				mLastVolumeReading = normalizedVolume;
			}
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Picks the thumb icon: 0 is mute, 1 to 33 low, 34 to 66 medium, 67 to 100 high. Values
	 * outside 0 to 100 keep the current icon.
	 */
	private void setVolumeButton(int value) {
		if (mSeekBar_Volume != null) {
			if (value == 0) {
				mSeekBar_Volume.setThumb(R.drawable.thumb_volume_mute);
			} else if (value <= 33) {
				mSeekBar_Volume.setThumb(R.drawable.thumb_volume_low);
			} else if (value > 33 && value <= 66) {
				mSeekBar_Volume.setThumb(R.drawable.thumb_volume_medium);
			} else if (value > 66 && value <= 100) {
				mSeekBar_Volume.setThumb(R.drawable.thumb_volume_high);
			}
		} else if (mSeekBar_Volume_Pad != null) {
			Log.d(tag, "raw volume level: " + value);
			if (value == 0) {
				mSeekBar_Volume_Pad.setThumb(R.drawable.thumb_volume_mute);
			} else if (value <= 33) {
				mSeekBar_Volume_Pad.setThumb(R.drawable.thumb_volume_low);
			} else if (value > 33 && value <= 66) {
				mSeekBar_Volume_Pad.setThumb(R.drawable.thumb_volume_medium);
			} else if (value > 66 && value <= 100) {
				mSeekBar_Volume_Pad.setThumb(R.drawable.thumb_volume_high);
			}
		}
	}

	/**
	 * Sends one key and value to the device, only while connected. For the "service" key it also
	 * logs an analytics event with the service name looked up from the value. Exceptions,
	 * including a missing name, are logged and swallowed.
	 */
	void sendPostRequest(Object key, Object value) {
		Log.d(tag, "sendPostRequest");
		if (key != null && value != null) {
			Log.d(tag, String.format("sendPostRequest, key: %s, value: %s", key.toString(), value.toString()));
		}
		
		try {
			if (mIsConnected) {
				NetworkHelper.getNetworkHelper().sendTVCommand(getUrl(), key, value);
				if (key.equals("service") && value != null) {
					String serviceName = mServiceContrainer.getServiceNameMap().get(value).toString();

					if (serviceName != null) {
						Map<String, String> postMap = new HashMap<String, String>();
						postMap.put("service", new Date().toGMTString() + " : " + value.toString() + " , " + serviceName);
						WDAnalytics.logEvent("Used Service ", postMap);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Replaces any running keyboard query; nothing is queried while disconnected.
	 */
	private void getInput() {
		Log.d(tag, "getInput, mIsConnected: " + mIsConnected);
		
		try {
			if (mIsConnected) {
				cancelTask(mGetKeyboardTask);
								
				mGetKeyboardTask = new GetKeyboardTask();
				mGetKeyboardTask.execute();
			}
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Picks one command per gesture in a fixed order: down, up, right, left, then tap. Two fingers
	 * turn a downward swipe into back, horizontal swipes into next or previous page, and a tap
	 * into home. An upward swipe sends up for any finger count. Only the flag that was used is
	 * cleared.
	 */
	private void swipe() {
		String log = null;

		if (mUp2Down) {
			log = "up -> down";
			if (mIsTwoFingers) {
				onBack();
			} else {
				onDown();
			}
			mUp2Down = false;
		} else if (mDown2Up) {
			log = "down -> up";
			onUp();
			mDown2Up = false;
		} else if (mLeft2Right) {
			log = "left -> Right";
			if (mIsTwoFingers) {
				onNextPage();
			} else {
				onRight();
			}
			mLeft2Right = false;
		} else if (mRight2Left) {
			log = "right -> left";
			if (mIsTwoFingers) {
				onPrePage();
			} else {
				onLeft();
			}
			mRight2Left = false;
		} else if (!mIsTwoFingers) {
			log = "1 Finger tap";
			onOk();
		} else {
			log = "2 Finger tap";
			onHome();
		}


		if (log != null) {
			Log.i(tag, log);
		}
	}

	/**
	 * True only while a device is connected, since setConnectState(false) and setHandleDrawable
	 * clear the device.
	 */
	public boolean hasSelectedDevice() {
		return mGlobalCurrentDevice != null;
	}

	/********** DeviceDLNAScanListener *****************/

	@Override
	public void refreshDevice(final LocalDevice device) {
		// Called by the scanner, possibly off the UI thread. It updates the application's device
		// cache in place by device id, or appends the device when its id is new, then adds it to
		// the adapter on the UI thread.
		Log.d(tag, "refreshDevices");
		
		if (device != null) {
		    String deviceName = device.getName();
		    Log.d(tag, "refreshDevices, device: " + deviceName);
		    
		    List<LocalDevice> cachedDevices = WdRemoteApplication.getInstance().getCachedDevices();
		    boolean deviceFound = false;
		    
		    // Matching by device id replaces a stale entry instead of adding a duplicate.
		    for(int i=0; i<cachedDevices.size(); i++) {
				LocalDevice cacheItem = cachedDevices.get(i);
				if (StringUtils.isEquals(cacheItem.getDeviceID(), device.getDeviceID())){
				    cachedDevices.set(i, device);
				    deviceFound = true;
				    Log.d(tag, "refreshDevices, device found in cache: " + deviceName);
				    break;
				}
		    }
		    
		    if (! deviceFound) {
		        cachedDevices.add(device);
		        Log.d(tag, "refreshDevices, device added to cache: " + deviceName);
		    }
				
		    Runnable task = new Runnable() {
				@Override
				public void run() {
				    try {
						if (mDeviceAdapter!=null) {
						    mDeviceAdapter.addSingleDevice(device);
						}
				    } catch (Exception e) {
				    	Log.w(tag, e.getMessage(), e);
				    }
				}
	    	};
	    
	    	runOnUiThread(task);
		}
	}

	/**
	 * On the UI thread, marks the removed device not connected. If it was the connected device,
	 * the connection is dropped, any media view flips back to the control view, and a warning
	 * appears when no devices are left and the activity is visible.
	 */
	@Override
	public void removeDevice(final LocalDevice device) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
			    try {
			    	if (mDeviceAdapter!=null) {
						boolean deleteConectedDevice = mDeviceAdapter.
								reSetDevicesState(device,
								    GlobalConstant.DeviceState.DEVICE_NO_CONNECT, true);
						if (deleteConectedDevice) {
							Log.i(tag, "remove current selected DMR:" + String.valueOf(device));
							int deviceCount = mDeviceList.getDeviceCount();
						    setConnectState(false);							    
						    // A hidden home button means a media view is showing, so the screen
						    // flips back and gestureType returns to 10.
						    if (! isGestureShown()) {
						        flipGestureWindow();
						        gestureType = 10;
						    }
					
						    if (deviceCount == 0 && getActivityVisible()) {
						        showToast(getString(R.string.no_tv_found_warning));
						    }
						}
				    }
				} catch (Exception e) {
				    Log.w(tag, e.getMessage(), e);
				}
			}
		};
	
		runOnUiThread(task);
	}

	/**
	 * A found device with cancel set also stops the secondary IP scanner; the device itself is
	 * always added on the UI thread.
	 */
	@Override
	public void refreshFoundDevice(final LocalDevice device, boolean cancel) {
		Log.d(tag, "refreshFoundDevice: " + device.getName());
		
		if (cancel == true) {
			Log.d(tag, "refreshFoundDevice: cancel IP scanner");
			finishIPScaner();
		}
		
		Runnable task = new Runnable() {
		@Override
		public void run() {
		    try {
				if (mDeviceAdapter!=null) {
				    mDeviceAdapter.addSingleDevice(device);
				}
		    } catch (Exception e) {
		       Log.w(tag, e.getMessage(), e);
		    }
		}
	    };
	
	    runOnUiThread(task);
	}

	/**
	 * Connects to the first listed device when nothing is selected yet; with an empty list it
	 * shows a "no device found" alert, but only while visible.
	 */
	@Override
	public void connectFirstFoundDevice() {
		Log.d(tag, "connectFirstFoundDevice");
		
		if (devicesExistInList()) { 
			if (!hasSelectedDevice()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectDevice((LocalDevice) getLocalDeviceListAdapter().getDeviceList().get(0));
					}
				});
			}
			
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!getActivityVisible()) {
						return;
					}

					DialogUtils.alert(MainControlActivity.this, null, getString(R.string.no_tv_found_warning), null);
				}
			});
		}
	}

	/**
	 * Scan completion only logs.
	 */
	@Override
	public void onScanEnd() {
		Log.d(tag, "onScanEnd");
	}

	/********** End of DeviceDLNAScanListener *****************/

	public void setHandleDrawable() {
		// Connected means the list counts as initialized. Disconnected after initialization clears
		// the current device and host. Before initialization nothing is cleared, so a pending
		// check or connect is left alone.
		if (mIsConnected) {
			Log.i(tag, "setHandleDrawable, device is connected!");
			mIsDeviceListInited = true;
		} else {
			if (mIsDeviceListInited) {
				Log.i(tag, "setHandleDrawable, device is not connected!");
				mGlobalCurrentDevice = null; // device is not connected
				WDRemoteState.m_selectedDevice = null;
				mCurrentHost = null;
			} else {
				Log.i(tag, "setHandleDrawable, device list is not initialized yet!");
			}
		}
		if (mDeviceAdapter != null) {
			mDeviceAdapter.print();
		}
	}

	/**
	 * Clears mIsConnecting on every call. On disconnect it drops the loaded services and clears
	 * the current device and host before setHandleDrawable runs. The spinner then shows the
	 * current device, if any.
	 */
	private void setConnectState(boolean isConnected) {
		Log.d(tag, "setConnectState, isConnected: " + isConnected);
	
		mIsConnected = isConnected;
		mIsConnecting = false;

		try {
			if (!mIsConnected) {
				if (mServiceContrainer != null) {
					mServiceContrainer.clearService();
				}

				mGlobalCurrentDevice = null;
				WDRemoteState.m_selectedDevice = null;
				mCurrentHost = null;
			}

			setHandleDrawable();
			
			if (mGlobalCurrentDevice!= null && mDeviceList != null) {
				mDeviceList.setDevice(mGlobalCurrentDevice);
			}
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Reflects mIsConnected as last set by setConnectState.
	 */
	public boolean getConnectState() {
		return mIsConnected;
	}

	public NetworkAgent getNetworkAgent() {
		return mNetworkAgent;
	}

	public FileSystemAgent getFileSystemAgent() {
		return mFileSystemAgent;
	}

	public DataBaseAgent getDataBaseAgent() {
		return mDataBaseAgent;
	}

	/**
	 * Long toast on the application context, so it does not hold onto this activity.
	 */
	void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds a centered custom toast with a partly transparent background. A drawableId of -1
	 * hides the icon. Only a missing resource is caught.
	 */
	void showToast(int drawableId, int showId) {
		try {
			String show = getString(showId);
			LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.toast, null);
			linearLayout.getBackground().setAlpha(0x96);
			ImageView icon = (ImageView) linearLayout.findViewById(R.id.toast_icon);
			if (drawableId == -1)
				icon.setVisibility(View.GONE);
			else {
				icon.setImageDrawable(getResources().getDrawable(drawableId));
				icon.setVisibility(View.VISIBLE);
			}
			TextView text = (TextView) linearLayout.findViewById(R.id.toast_text);
			text.setText(show);
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(linearLayout);
			toast.show();
		} catch (Resources.NotFoundException e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}

	}

	/**
	 * The flip to the music view waits for the drawer's slide-out to end, while the tabbed view is
	 * closed at once.
	 */
	public void closeMediaAndFlipMusic() {
		try {
			if (mMediaContainer != null) {
				animateMediaDrawer(false, new Runnable() {
				@Override
				public void run() {
					flipGestureWindowForMusic();
					}
				});
			}
			if (mTabbedView != null) {
				mTabbedView.close();
			}
		} catch (Exception e) {
			Log.e(tag, "closeMediaAndFlipMusic Exception: ", e);
		}
	}

	/**
	 * When the drawer is already closed, there is no animation to wait for, so the photo view
	 * flips immediately.
	 */
	public void closeMediaAndFlipPhoto() {
		try {
			if (mMediaContainer != null) {
				if (isMediaViewOpened()) {
				animateMediaDrawer(false, new Runnable() {
						@Override
						public void run() {
							flipGestureWindowForPhoto();
						}
					});
				} else {
					flipGestureWindowForPhoto();
				}
			}
			if (mTabbedView != null) {
				mTabbedView.close();
			}
		} catch (Exception e) {
			Log.e(tag, "closeMediaAndFlipPhoto Exception: ", e);
		}
	}

	/**
	 * Runs the caller's action after the slide-out, so the caller decides what happens next.
	 */
	public void closeMediaAndFlipVideo(Runnable nextAction) {
		try {
			if (mMediaContainer != null) {
				animateMediaDrawer(false, nextAction);
			}
			if (mTabbedView != null) {
				mTabbedView.close();
			}
		} catch (Exception e) {
			Log.e(tag, "closeMediaAndFlipVideo Exception: ", e);
		}
	}

	/**
	 * Posted to the UI thread so background code, such as the clear-cache confirmation, can call
	 * it.
	 */
	public void closeMediaDrawer() {
		Log.d(tag, "closeMediaDrawer");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mMediaContainer != null) {
						animateMediaDrawer(false, null);
					}
					if (mTabbedView != null) {
						mTabbedView.close();
					}
				} catch (Exception e) {
					Log.e(tag, "closeMediaDrawer Exception: ", e);
				}
			}
		});
	}

	/**
	 * Posted to the UI thread; nextAction runs after the slide-in ends.
	 */
	public void openMediaDrawer(final Runnable nextAction) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mMediaContainer != null) {
						animateMediaDrawer(true, nextAction);
					}
				} catch (Exception e) {
					Log.e(tag, "openMediaDrawer Exception: ", e);
				}
			}
		});
	}

	public LocalDevice getCurrentDevice() {
		return mGlobalCurrentDevice;
	}

	public boolean serviceLoaded() {
		return mServiceContrainer.hasServiceLoad();
	}

	/**
	 * Clears the media caches and tabs and shuts analytics down, then starts the home screen and
	 * finishes this activity.
	 */
	public void goToAppHome() {
		Log.d(tag, "goToAppHome");
		
		try {
			LocalMediaController.getInstance().clearFolderCache();
			LocalMediaController.getInstance().clearMediaTabs();

			WDAnalytics.shutdownAnalytics(getApplicationContext());

			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			finish();
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * Null when there is no network agent. The SSID selects which saved default device is used.
	 */
	public String getCurrentSsid() {
		if (mNetworkAgent == null) {
			return null;
		}
		Log.i(tag, "mNetworkAgent.getWifiSsid() = " + mNetworkAgent.getWifiSsid());
		return mNetworkAgent.getWifiSsid();
	}

	/**
	 * Starts a background connect to the device. A null device just marks the list initialized,
	 * and an already connected device with the same id is left alone. When connected media is on
	 * and a device was connected before, media state from the previous device is cleared first.
	 */
	public void connectDevice(LocalDevice device) {
		if (device == null) {
			mIsDeviceListInited = true;
			return;
		}

		Log.i(tag, "connectDevice: " + device);
		if (mDeviceAdapter != null) {
			mDeviceAdapter.print();
		}

		if (mIsConnected && device.getDeviceID().equals(mGlobalCurrentDevice.getDeviceID())) {
			Log.i(tag, "already connected to device:" + device);
			mIsDeviceListInited = true;
			return;
		}

		if (WDRemoteState.getShowConnectedMedia()) {
			if (mGlobalCurrentDevice != null) {
				// The current server is cleared only when its device type is one of two type
				// codes.
				if (LocalMediaController.getInstance().getCurrentDMS() != null
						&& (LocalMediaController.getInstance().getCurrentDMS().getDeviceType() == 11 || LocalMediaController
								.getInstance().getCurrentDMS().getDeviceType() == 12)) {
					LocalMediaController.getInstance().clearCurrentSelectedDevice();
				}
				LocalMediaController.getInstance().clearUSBDevices();

				try {
					USBWDMediaDriveGrabber.clearCurrentMediaDrives();
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}

			LocalMediaController.getInstance().setWDTVConnectedStatus(true);
		}

		// While an attempt is pending, further requests are ignored until setConnectState clears
		// the flag.
		if (!mIsConnecting) {
			mIsConnecting = true;
			if (mDeviceAdapter != null) {
				mDeviceAdapter.reSetDevicesState(device, GlobalConstant.DeviceState.DEVICE_CONNECTING, false);
				try {
					// The list's own instance with the same id replaces the argument, so state
					// changes apply to the object the list displays, and the spinner selects that
					// row.
					for (int i = 0; i < mDeviceAdapter.getDeviceList().size(); i++) {
						LocalDevice tmpdevice = (LocalDevice) mDeviceAdapter.getDeviceList().get(i);
						if (tmpdevice != null) {
							Log.d(tag, "connectDevice i: " + i + ", tmpdevice: " + tmpdevice);
							
							if (device != null && tmpdevice.getDeviceID().equals(device.getDeviceID())) {
								mDeviceList.setSelection(i);
								device = tmpdevice;
								break;
							}
						}
					}
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}

			// A connect always returns the screen from any media view to the control view.
			if (!isGestureShown()) {
				flipGestureWindow();
				gestureType = 10;
			}

			Log.d(tag, "connectDevice _1_: " + device);
			
			// Replaces any earlier connect task before starting a new one.
			cancelTask(mConnectDeviceTask);
			
			mConnectDeviceTask = new ConnectDeviceTask();
			mConnectDeviceTask.execute(new LocalDevice[] { device });
		}
	}

	/**
	 * Passes an empty array, since the task finds the device itself.
	 */
	private void checkSavedDevice() {
		cancelTask(mCheckSavedDeviceTask);
		
		mCheckSavedDeviceTask = new CheckSavedDeviceTask();
		mCheckSavedDeviceTask.execute(new LocalDevice[0]);
	}

	/**
	 * Created with the activity on the main thread, so its messages run on the UI thread. It
	 * handles soft-keyboard show and hide, the initial walkthrough activity, whose request code
	 * equals its message code, and the gesture walkthrough window, which it creates once.
	 */
	public Handler						mHandler				= new Handler() {
															@Override
															public void handleMessage(Message msg) {
																try {
																	switch (msg.what) {
																	case SHOW_INPUT:
																		EditText view = (EditText) msg.obj;
																		mInputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
																		break;
																	case HIDE_INPUT:
																		EditText text = (EditText) msg.obj;
																		mInputMgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
																		break;
																	case OPEN_INITAL_WALKTHROUGH:
																		startActivityForResult(new Intent(MainControlActivity.this, WalkthroughActivity.class), OPEN_INITAL_WALKTHROUGH);
																		break;
																	case OPEN_GESTURE_WALKTHROUGH:
																		if (mWalkThroughGestureWindow == null) {
																			mWalkThroughGestureWindow = new WalkThroughGestureWindow(MainControlActivity.this);
																		}
																		mWalkThroughGestureWindow.show();
																		break;
																	}
																} catch (Exception e) {
																	Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
																}
															}
														};

	/**
	 * True whenever the media drawer is absent or not visible.
	 */
	public boolean willShowDevicelist() {
		if (mMediaContainer == null || (mMediaContainer != null && mMediaContainer.getVisibility() != View.VISIBLE))
			return true;
		return false;
	}

	/**
	 * Null-safe, because a task field is null until its first run.
	 */
	private void cancelTask(AsyncTaskCancellable task) {
		if (task != null) {
			task.cancelTask();
		}
	}
			
	/**
	 * Cancels all four tasks, drops the connection, marks the list uninitialized, and stops the
	 * scan timer, IP scanner, status grabber and services. Connectivity changes call it before
	 * rescanning, and onDestroy calls it too.
	 */
	private void cleanup() {
		Log.d(tag, "cleanup");

		try {
			cancelTask(mCheckSavedDeviceTask);
			cancelTask(mConnectDeviceTask);
			cancelTask(mGetKeyboardTask);
			cancelTask(mGetVolumeTask);
						
			setConnectState(false);
			mIsDeviceListInited = false;
			if (mDeviceAdapter != null) {
				mDeviceAdapter.cleanup();
			}
			if (mScheduleTimer != null) {
				mScheduleTimer.cancel();
				mScheduleTimer = null;
			}

			finishIPScaner();

			StatusGrabber.stopGrabberThread();

			if (mServiceContrainer != null) {
				mServiceContrainer.releaseResource();
			}
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}

	/**
	 * cleanup runs before references are dropped, because it still uses the adapter and service
	 * container. The Wi-Fi lock release and super.onDestroy sit in finally, so they run even when
	 * teardown fails.
	 */
	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy");
		
		cleanup();
		try {
			mDeviceAdapter = null;
			if (mDeviceList != null) {
				mDeviceList.setAdapter(null, null);
				mDeviceList = null;
			}

			if (mServiceContrainer != null) {
				mServiceContrainer.cleanup();
				mServiceContrainer = null;
			}

			if (backgroundCleanupTimer != null) {
				backgroundCleanupTimer.cancel();
				backgroundCleanupTimer = null;
			}

			WdRemoteApplication.getInstance().removeRefreshListener(this);
			
			setVersionOntouchListener(null);
			
			closeDialog();
			closeProgressDialog();
			mProgressDialog = null;

			if (mNetworkAgent != null) {
				mNetworkAgent.setConnectChangeListener(null);
				mOnConnectChangeListener = null;
			}
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		} finally {
			Log.d(tag, "onDestroy, finally");
			try {
				if (mWifiLock != null && mWifiLock.isHeld()) {
					mWifiLock.release();
				}
				Log.i(tag, "onDestroy, WDTV.release WifiLock");
			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}

			super.onDestroy();
		}
	}

	/**
	 * Attaches the connectivity listener, creating it once, then starts scanning, reconciles the
	 * device state and checks Wi-Fi. It also cancels the background-finish timer, restarts the
	 * grabbers when media is on and marks the activity visible. The splash is dismissed even on
	 * failure.
	 */
	@Override
	public void onResume() {
		Log.d(tag, "onResume");
		
		try {
			if (mNetworkAgent != null) {
				if (mOnConnectChangeListener == null) {
					initOnConnectChangeListener();
				}
				mNetworkAgent.setConnectChangeListener(mOnConnectChangeListener);
			}

			if (mDeviceAdapter != null) {
				Log.d(tag, "onResume, tv device count = " + mDeviceAdapter.getCount());
			}

			if (mWdRemoteApplication != null) {
				mWdRemoteApplication.startScanDeviceService();
			}

			setHandleDrawable();
			super.onResume();
			// Runs after the listener exists, because a missing Wi-Fi connection calls straight
			// into it.
			checkWIFIConnection();
			if (backgroundCleanupTimer != null) {
				backgroundCleanupTimer.cancel();
				backgroundCleanupTimer = null;
			}
			if (WDRemoteState.getShowConnectedMedia()) {
				StatusGrabber.startGrabber(this);
				USBWDMediaDriveGrabber.getInstance(this);
			}
			
			Log.d(tag, "onResume _1_");
			if (mDeviceAdapter != null) {
				mDeviceAdapter.print();
			}

			mWdRemoteApplication.setActivityVisible(true);
			
		} catch (Exception e) {
			Log.e(tag, "onResume, Exception: " + e.getClass().getName());
			ExceptionReporter.reportException(e);
		} finally {
			if (mWdRemoteApplication != null) {
				mWdRemoteApplication.dismissSplash();
			}
		}
	}

	/**
	 * With no Wi-Fi it takes the same path as a lost-connection event, including cleanup and
	 * stopping the scan.
	 */
	public void checkWIFIConnection() {
		if (mNetworkAgent != null && !mNetworkAgent.checkWIFIConnection()) {
			mOnConnectChangeListener.onConnectChanged(false, null, null);
		}
	}

	/**
	 * Closes the top-most layer first, in order: ignore while the drawer animates, then the input
	 * bar, services drawer, menu drawer and media drawer. Only with none open does it stop
	 * scanning and go to the home screen, which is also the fallback on any exception.
	 */
	@Override
	public void onBackPressed() {
		Log.d(tag, "onBackPressed");
		
		try {
			if (isDrawerAnimationDuring) {
				Log.d(tag, "onBackPressed: isDrawerAnimationDuring");
			} else if (mIsInput) {
				Log.d(tag, "onBackPressed: mIsInput");
				showInputLayout(false);
			} else if (isServiceOpened()) {
				Log.d(tag, "onBackPressed: isServiceOpened");
				closeServicesDrawer();
			} else if (isMenuOpened()) {
				Log.d(tag, "onBackPressed: isMenuOpened");
				closeMenuDrawer();
			} else if (isMediaViewOpened()) {
				Log.d(tag, "onBackPressed: closeMediaDrawer");
				closeMediaDrawer();
			} else {

				Log.d(tag, "onBackPressed: _1_");
				
				if (mWdRemoteApplication != null) {
					Log.d(tag, "onBackPressed: mWdRemoteApplication != null");

					mWdRemoteApplication.stopScanDeviceService();
				}

				Log.d(tag, "onBackPressed: goToAppHome");
				goToAppHome();
			}
		} catch (Exception e) {
			Log.d(tag, "onBackPressed: Exception");
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			goToAppHome();
		}
	}

	/**
	 * The services drawer is the primary side of the sliding menu.
	 */
	public void openServicesDrawer() {
		mSlidingMenu.showMenu();
		if (PrefStorage.isFirstService(this)) {
	 		showServiceWindow();
	 	}	
	}

	/**
	 * The menu drawer is the secondary side of the sliding menu.
	 */
	public void openMenuDrawer() {
		mSlidingMenu.showSecondaryMenu();
		if (PrefStorage.isFirstSetting(this)){
			showSettingWindow();
		}
	}

	/**
	 * Both close methods return the sliding menu to the content view.
	 */
	public void closeServicesDrawer() {
		mSlidingMenu.showContent();
	}

	public void closeMenuDrawer() {
		mSlidingMenu.showContent();
	}

	/**
	 * Counts as open when the menu shows and its secondary side does not.
	 */
	public boolean isServiceOpened() {
		return mSlidingMenu != null && mSlidingMenu.isMenuShowing() && ! mSlidingMenu.isSecondaryMenuShowing();
	}

	public boolean isMenuOpened() {
		return mSlidingMenu != null && mSlidingMenu.isSecondaryMenuShowing();
	}

	/**
	 * Marks the activity hidden before the grabbers stop and dialogs are removed, so background
	 * results stop showing UI. super.onPause runs in finally.
	 */
	@Override
	protected void onPause() {
		Log.d(tag, "onPause");

		try {
			mWdRemoteApplication.setActivityVisible(false);
			
			StatusGrabber.stopGrabberThread();
			USBWDMediaDriveGrabber.stopDriveGrabber();
			
			DialogUtils.removeDialog(this);
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		} finally {
			if (mWdRemoteApplication != null) {
				mWdRemoteApplication.dismissSplash();
			}

			super.onPause();
		}
	}

	/**
	 * A touch that reaches the activity itself, not consumed by any view, closes the input bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsInput) {
			showInputLayout(false);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * true shows the metadata icon and false the finger-gesture icon.
	 */
	public void setGestureButtonBackground(boolean up) {
		if (mButton_GestureMediaFlipper != null) {
			int i = up ? R.drawable.button_metadata : R.drawable.button_menu_fingergesture;
			mButton_GestureMediaFlipper.setBackgroundResource(i);
		}
	}

	/**
	 * Child 2 is the music view.
	 */
	public boolean isMusicWindowFlipped() {
		return mGestureMediaFlipper.getDisplayedChild() == 2;
	}

	/**
	 * Shows only the music content, flips to child 2 with an animation and hides service, home and
	 * back. Hiding home makes isGestureShown false.
	 */
	public void flipGestureWindowForMusic() {
	    gestureType = 1;
		mMusicContentView.setVisibility(View.VISIBLE);
		mVideoContentView.setVisibility(View.GONE);
		mPhotoContentView.setVisibility(View.GONE);
		mMediaContentView.setVisibility(View.GONE);
		AnimationFactory.flipTransition(mGestureMediaFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
		mGestureMediaFlipper.setDisplayedChild(2);
		mButton_Service.setVisibility(View.GONE);
		mButton_Home.setVisibility(View.GONE);		
		mButton_Back.setVisibility(View.GONE);
		setGestureButtonBackground(false);
	}

	/**
	 * Same result without the flip animation, and it does nothing when the music view is already
	 * shown.
	 */
	public void showGestureWindowForMusic() {
		if (mGestureMediaFlipper.getDisplayedChild() != 2) {
			gestureType = 1;
			mMusicContentView.setVisibility(View.VISIBLE);
			mVideoContentView.setVisibility(View.GONE);
			mPhotoContentView.setVisibility(View.GONE);
			mMediaContentView.setVisibility(View.GONE);
			mGestureMediaFlipper.setDisplayedChild(2);
			mButton_Service.setVisibility(View.GONE);
			mButton_Home.setVisibility(View.GONE);			
			mButton_Back.setVisibility(View.GONE);
			setGestureButtonBackground(false);
		}
	}

	/**
	 * Video uses child 1, which the navigation-button view also uses, and sets gestureType to 4.
	 */
	public void flipGestureWindowForVideo() {
		mVideoContentView.setVisibility(View.VISIBLE);
		mMusicContentView.setVisibility(View.GONE);
		mPhotoContentView.setVisibility(View.GONE);
		mMediaContentView.setVisibility(View.GONE);				
		gestureType = 4;
		AnimationFactory.flipTransition(mGestureMediaFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
		mGestureMediaFlipper.setDisplayedChild(1);
		mButton_Service.setVisibility(View.GONE);
		mButton_Home.setVisibility(View.GONE);		
		mButton_Back.setVisibility(View.GONE);
		setGestureButtonBackground(false);
	}

	/**
	 * Non-animated video variant; it does nothing when child 1 is already shown.
	 */
	public void showGestureWindowForVideo() {
		if (mGestureMediaFlipper.getDisplayedChild() != 1) {
			mVideoContentView.setVisibility(View.VISIBLE);
			mMusicContentView.setVisibility(View.GONE);
			mPhotoContentView.setVisibility(View.GONE);
			mMediaContentView.setVisibility(View.GONE);				
			gestureType = 4;
			mGestureMediaFlipper.setDisplayedChild(1);
			mButton_Service.setVisibility(View.GONE);
			mButton_Home.setVisibility(View.GONE);			
			mButton_Back.setVisibility(View.GONE);
			setGestureButtonBackground(false);
		}
	}

	/**
	 * Photo uses child 3 and gestureType 2; unlike music and video, the animated version also
	 * skips work when already shown.
	 */
	public void flipGestureWindowForPhoto() {
		if (mGestureMediaFlipper.getDisplayedChild() != 3) {
			mPhotoContentView.setVisibility(View.VISIBLE);
			mVideoContentView.setVisibility(View.GONE);
			mMusicContentView.setVisibility(View.GONE);
			mMediaContentView.setVisibility(View.GONE);				
			gestureType = 2;
			AnimationFactory.flipTransition(mGestureMediaFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
			mGestureMediaFlipper.setDisplayedChild(3);
			mButton_Service.setVisibility(View.GONE);
			mButton_Home.setVisibility(View.GONE);			
			mButton_Back.setVisibility(View.GONE);
			setGestureButtonBackground(false);
		}
	}

	/**
	 * Non-animated photo variant with the same guard.
	 */
	public void showGestureWindowForPhoto() {
		if (mGestureMediaFlipper.getDisplayedChild() != 3) {
			mPhotoContentView.setVisibility(View.VISIBLE);
			mVideoContentView.setVisibility(View.GONE);
			mMusicContentView.setVisibility(View.GONE);
			mMediaContentView.setVisibility(View.GONE);				
			gestureType = 2;
			mGestureMediaFlipper.setDisplayedChild(3);
			mButton_Service.setVisibility(View.GONE);
			mButton_Home.setVisibility(View.GONE);			
			mButton_Back.setVisibility(View.GONE);
			setGestureButtonBackground(false);
		}
	}

	public void setGestureType(int type) {
		gestureType = type;
	}

	public int getGestureType() {
		return gestureType;
	}

	/**
	 * Updates the in-memory flag and stores it with a synchronous commit under the key "mode".
	 */
	private void setControlBoardMode(boolean isGestureMode) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_CONTROL_MODE, Context.MODE_PRIVATE);
		isGestureBoardMode = isGestureMode;

		preferences.edit().putBoolean("mode", isGestureMode).commit();
	}

	/**
	 * Defaults to false, so a fresh install starts in the non-gesture view.
	 */
	private boolean isGestureMode() {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_CONTROL_MODE, Context.MODE_PRIVATE);

		return preferences.getBoolean("mode", false);
	}

	/**
	 * Child 0 flips to child 1 and saves non-gesture mode; any other child flips to 0 and saves
	 * gesture mode. Gesture mode also hides the direction-pad buttons.
	 */
	public void flipGestureWindow() {
		if (mGestureMediaFlipper.getDisplayedChild() == 0) {
			mNavigationButtonsView.setVisibility(View.VISIBLE);
			AnimationFactory.flipTransition(mGestureMediaFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
			mGestureMediaFlipper.setDisplayedChild(1);
			setGestureButtonBackground(false);
			setControlBoardMode(false);
		} else {
			mNavigationButtonsView.setVisibility(View.GONE);
			AnimationFactory.flipTransition(mGestureMediaFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
			mGestureMediaFlipper.setDisplayedChild(0);
			setGestureButtonBackground(true);
			setControlBoardMode(true);
		}
	}

	/**
	 * Each of these methods posts one "remote" command, using the same REMOTE_VALUE entry that
	 * onActivityResult maps from the matching spoken word.
	 */
	public void onBack() {
		Log.d(tag, "onBack");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[10]);
	}

	public void onHome() {
		Log.d(tag, "onHome");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[1]);
	}

	public void onPrePage() {
		Log.d(tag,"onPrePage");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[16]);
	}

	public void onNextPage() {
		Log.d(tag ,"onNextPage");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[18]);
	}

	public void onUp() {
		Log.d(tag,"onUp");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[11]);
	}

	public void onDown() {
		Log.d(tag,"onDown");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[17]);
	}

	public void onLeft() {
		Log.d(tag,"onLeft");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[13]);
	}

	public void onRight() {
		Log.d(tag,"onRight");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[15]);
	}

	public void onOk() {
		Log.d(tag,"onOk");
		sendPostRequest("remote", GlobalConstant.RemoteConstant.REMOTE_VALUE[14]);
	}

	/**
	 * The network agent may report changes off the UI thread, so the work is posted. Every change
	 * runs cleanup first. On reconnect, a switch from a known SSID that is not null and not
	 * "Unknown" shows a toast, and scanning restarts. On loss, a toast shows while visible and
	 * scanning stops.
	 */
	private void initOnConnectChangeListener() {
		Log.d(tag,"initOnConnectChangeListener");
		
		mOnConnectChangeListener = new NetworkAgent.OnConnectChangeListener() {
			@Override
			public void onConnectChanged(final boolean isConnected, final String newSSID, final String oldSSID) {
				
				Log.d(tag,"onConnectChanged, service start: " + mWdRemoteApplication.getServiceState());
				Log.d(tag,String.format("onConnectChanged, isConnected: %b, newSSID: %s, oldSSID: %s", isConnected, newSSID, oldSSID));

				MainControlActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							cleanup();
							if (isConnected) {
								if (!StringUtils.isEquals(newSSID, oldSSID) && oldSSID != null) {
									if (!StringUtils.isEquals("Unknown", oldSSID)) {
										if (getActivityVisible()) {
											showToast(String.format(getResources().getString(R.string.wifi_changed), oldSSID, newSSID));
										}
									}
								}

								mWdRemoteApplication.startScanDeviceService();
							} else {
								//if wifi is off, stopping services
								if (getActivityVisible()) {
									showToast(getResources().getString(R.string.no_network_tips));
								}
									
								mWdRemoteApplication.stopScanDeviceService();
							}
						} catch (Exception e) {
							Log.e(tag, "onConnectChanged Exception:");
							e.printStackTrace();
						}
					}
				});
			}
		};
	}

	/**
	 * Clears the media controller's loaded contents.
	 */
	private void clearLocalMedia() {
		LocalMediaController.getInstance().clearLocalMediaContents();
	}

	/**
	 * Asks the media controller to reload its tabs after the cache is cleared.
	 */
	private void refreshLocalMediacontent() {
		LocalMediaController.getInstance().refreshMediaTabs();
	}

	/**
	 * Uses the platform's slide animations; the view's visibility is only set when the animation
	 * ends.
	 */
	public void animateView(final View view, final boolean visible, boolean left) {

		Animation anim;
		if (visible) {
			anim = AnimationUtils.makeInAnimation(this, left);
		} else {
			anim = AnimationUtils.makeOutAnimation(this, !left);
		}
		
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int i = visible ? View.VISIBLE : View.GONE;
				view.setVisibility(i);
			}
		});

		view.startAnimation(anim);
	}

	/**
	 * Fades the view in or out and sets VISIBLE or GONE when the fade ends.
	 */
	public void animateFadeVisible(final View view, final boolean visible) {

		Animation anim;

		if (visible) {
			anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		} else {
			anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		}

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int i = visible ? View.VISIBLE : View.GONE;
				view.setVisibility(i);
			}
		});

		view.startAnimation(anim);
	}

	/**
	 * The two slide animations are shared objects, and each call replaces their listener. Opening
	 * ends with the drawer shown, sliding disabled, the current tab reloaded and the drop-down
	 * button hidden. Closing ends with the drawer hidden, sliding enabled and the drop-down button
	 * shown only when a device is connected.
	 */
	public void animateMediaDrawer(final boolean visible, final Runnable nextAction) {

		Animation anim;
		if (visible) {
			anim = mSlideTopIn;
		} else {
			anim = mSlideTopOut;
		}
		
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The close button is made unclickable during slide-out, so a second tap cannot
				// start another close.
				isDrawerAnimationDuring = true;
				if (!visible) {
					mMediaTabClose.setClickable(false);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (visible) {
					mMediaContainer.setVisibility(View.VISIBLE);
					if (mSlidingMenu != null) {
						mSlidingMenu.setSlidingEnabled(false);
					}
					onMediaTabClicked(mCurrentTabId);

			 	    if (PrefStorage.isFirstMedia(getApplicationContext())) {
					     new WalkThroughMediaWindow(MainControlActivity.this).show();
			 	    }

					mMediaTabClose.setVisibility(View.VISIBLE);
					mMediaTabClose.setAnimation(AnimationUtils.loadAnimation(MainControlActivity.this, R.anim.slide_in_from_bottom));
					mDeviceContent.setVisibility(View.INVISIBLE);
				} else {
					mMediaContainer.setVisibility(View.INVISIBLE);
					if (mSlidingMenu != null) {
						mSlidingMenu.setSlidingEnabled(true);
					}
					mMediaTabClose.setClickable(true);
					mMediaTabClose.setVisibility(View.GONE);
					mDeviceContent.setVisibility(mGlobalCurrentDevice != null ? View.VISIBLE : View.INVISIBLE);
					mDeviceContent.setAnimation(AnimationUtils.loadAnimation(MainControlActivity.this, R.anim.slide_in_from_top));
				}
				
				isDrawerAnimationDuring = false;
				// The follow-up action runs only after the state above is final.
				if (nextAction != null) {
					runOnUiThread(nextAction);
				}
			}
		});

		mMediaContainer.startAnimation(anim);
	}

	/**
	 * Open means the media container exists and is VISIBLE.
	 */
	public boolean isMediaViewOpened() {
		return mMediaContainer != null && mMediaContainer.getVisibility() == View.VISIBLE;
	}

	public boolean showHandle() {
		return mShowHandle;
	}

	/**
	 * The version check decides the flag and can run on any thread; the button change is posted to
	 * the UI thread.
	 */
	public void updateDrawerHandlerVisible(String webremote_version) {
		mShowHandle = ActivityUtils.mustShowConnectedMedia(webremote_version);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDeviceContent.setVisibility(mShowHandle ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Without connected media, the middle area moves up 25 dp and gains 25 dp of bottom margin.
	 */
	private void adjustMiddleView(){
		View middleView = findViewById(R.id.middle_lay);
		if (middleView != null) {
			RelativeLayout.LayoutParams middleViewLP = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
			middleViewLP.topMargin = -ActivityUtils.dip2px(this, 25);
			middleViewLP.bottomMargin = ActivityUtils.dip2px(this, 25);
			middleView.setLayoutParams(middleViewLP);
		}
	}

	/**
	 * Acts only while a media view is showing. It restores service, home and back and flips back
	 * to child 0.
	 */
	public void shutDownGestureMedia() {
		if (gestureType != 10) { 
			gestureType = 10;
			mButton_Service.setVisibility(View.VISIBLE);
			mButton_Home.setVisibility(View.VISIBLE);			
			mButton_Back.setVisibility(View.VISIBLE);
			AnimationFactory.flipTransition(mGestureMediaFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
			mGestureMediaFlipper.setDisplayedChild(0);
			setGestureButtonBackground(true);
		}
	}

	/**
	 * For voice results, the first phrase in a fixed order that matches an entire result string
	 * sets the command. Service phrases look up an id in the service container's map, and nothing
	 * is sent when no phrase matches or the id is missing. Results are exact list-element matches,
	 * so a result such as "next please" matches nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
				
		        ArrayList<String>  matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		        
				CharSequence cs = matches.toString();
				Log.d(tag, "Voice Words :" + cs.toString());

		        Object serviceCode = null;
		        String commandKey = "remote";
		        
		        if (matches.contains("power")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[0];
					} else if (matches.contains("home")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[1];
					} else if (matches.contains("subtitle")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[2];
					} else if (matches.contains("audio")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[3];
					} else if (matches.contains("previous")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[4];
					} else if (matches.contains("stop")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[5];
					} else if (matches.contains("next")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[6];
					} else if (matches.contains("rewind")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[7];
					} else if (matches.contains("play")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[8];
					} else if (matches.contains("forward")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[9];
					} else if (matches.contains("back")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[10];
					} else if (matches.contains("up")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[11];
					} else if (matches.contains("option")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[12];
					} else if (matches.contains("left")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[13];
					} else if (matches.contains("okay")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[14];
					} else if (matches.contains("right")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[15];
					} else if (matches.contains("previous page")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[16];
					} else if (matches.contains("down")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[17];
					} else if (matches.contains("next page")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[18];
					} else if (matches.contains("search")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[35];
					} else if (matches.contains("eject")) {
						serviceCode = GlobalConstant.RemoteConstant.REMOTE_VALUE[36];
					} else if (matches.contains("accuweather.com")) {
						commandKey = "service";
						serviceCode = mServiceContrainer.getServiceIdMap().get("accuweather.com");
					} else if (matches.contains("blockbuster")) {
						commandKey = "service";
						serviceCode = mServiceContrainer.getServiceIdMap().get("blockbuster");
					} else if (matches.contains("cinemanow")) {
						commandKey = "service";
						serviceCode = mServiceContrainer.getServiceIdMap().get("cinemanow");
					} else if (matches.contains("deezer")) {
						commandKey = "service";
						serviceCode = mServiceContrainer.getServiceIdMap().get("deezer");
					} else if (matches.contains("facebook")) {
						commandKey = "service";
						serviceCode = mServiceContrainer.getServiceIdMap().get("facebook");
				    } 
		        	  else if (matches.contains("flickr")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("flickr");
		        	} else if (matches.contains("flingo")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("flingo");
		        	} else if (matches.contains("hulu plus")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("hulu plus");
		        	} else if (matches.contains("live365")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("live365");
		        	} else if (matches.contains("mediafly")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("mediafly");
		        	} else if (matches.contains("netflix")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("netflix");
		        	} else if (matches.contains("pandora")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("pandora");
		        	} else if (matches.contains("picasa")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("picasa");
		        	} else if (matches.contains("shoutcast")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("shoutcast");
		        	} else if (matches.contains("spotify")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("spotify");
		        	} else if (matches.contains("tunein radio")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("tunein radio");
		        	} else if (matches.contains("youtube")) {
		        		commandKey = "service";
					serviceCode = mServiceContrainer.getServiceIdMap().get("youtube");
		        	}
		        
		        if (commandKey != null && serviceCode != null) {
		        	sendPostRequest(commandKey, serviceCode);
		        }
		        super.onActivityResult(requestCode, resultCode, data);

			} else if (requestCode == OPEN_INITAL_WALKTHROUGH) {

				// Queues the gesture walkthrough once the initial walkthrough activity returns, if
				// it has not been seen.
				if (PrefStorage.isFirstGesture(getApplicationContext())) {
					mHandler.sendEmptyMessageDelayed(OPEN_GESTURE_WALKTHROUGH, 30);
				}
				super.onActivityResult(requestCode, resultCode, data);

			} else if (resultCode == 0) {
				// Any other request that comes back with result code 0 (RESULT_CANCELED) has its
				// activity finished.
				finishActivity(requestCode);
				super.onActivityResult(requestCode, resultCode, data);
			}

		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
			finishActivity(requestCode);
		}

	}

	private ProgressDialog		mProgressDialog;
	WalkThroughWindow			mServiceWindow;
	WalkThroughWindow			mSettingWindow;
	WalkThroughGestureWindow	mWalkThroughGestureWindow;

	static final int			VOICE_RECOGNITION_REQUEST_CODE = 1001;
	/**
	 * Used both as a request code and as an mHandler message code, so both values must stay
	 * distinct from SHOW_INPUT and HIDE_INPUT.
	 */
	static final int			OPEN_INITAL_WALKTHROUGH		= 6522;
	static final int			OPEN_GESTURE_WALKTHROUGH		= OPEN_INITAL_WALKTHROUGH + 1;
	static final int			SERVICE_WALKTHROUGH			= 12;
	static final int			SETTING_WALKTHROUGH			= 11;

	/**
	 * Dismisses any showing dialog, then reuses the single instance.
	 */
	public void showProgressDialog() {
		try {
			closeProgressDialog();
			
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.show();
		} catch (Exception e) {
			Log.e(tag, "showProgressDialog exception ", e);
		}
	}

	/**
	 * Errors while dismissing are logged only.
	 */
	public void closeProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e(tag, "dissmissProgressDialog exception ", e);
		}
	}

	/**
	 * Dismisses and drops the video dialog and music popup, so the next use builds new ones.
	 */
	public void closeDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		if (musicWindow != null) {
			musicWindow.dismiss();
			musicWindow = null;
		}
	}

	/**
	 * Phones request the popup form and tablets do not.
	 */
	public void playMusicInGuestureWindow(final WDMediaItem currentObject, List<WDMediaItem> itemList, int position, WDMediaItem folder, int count) {
		this.playMusicInGuestureWindow(currentObject, itemList, position, folder, count, !ActivityUtils.isTabletDevice());
	}
	
	/**
	 * Type 10 means the type is taken from the resource URL. Only type 1 opens the music popup,
	 * which is created once and re-initialized for each item.
	 */
	public void playMusicInGuestureWindow(final WDMediaItem currentObject, List<WDMediaItem> itemList, int position, WDMediaItem folder, int count, boolean isWindow) {
		try {
			int type = currentObject.getItemType();
			if (type == 10) {
				type = FileUtils.getFileType(currentObject.getResourceURL());
			}

			if (type == 1) {
				if (musicWindow == null) {
					musicWindow = new MusicPopupWindow(this);
				}
				musicWindow.init(Utilities.convertWDMediaItemToMediaModel(currentObject, 1), itemList, position, folder, count);
				musicWindow.show();
			 	    
			}
		} catch (Exception e) {
			Log.e(tag, "showDialog exception ", e);
		}
	}

	/**
	 * A single music view is kept in the shared state and created on first use.
	 */
	public MusicContentView getMusicContentView(){
		if (WDRemoteState.getmMusicContentView() == null){
			WDRemoteState.setmMusicContentView(new MusicContentView(this));
			musicContent = WDRemoteState.getmMusicContentView();
		} else {
			musicContent = WDRemoteState.getmMusicContentView();
		}
		return musicContent;
	}
	
	/**
	 * Type 10 is resolved from the URL. Only type 2 opens, through the photo view kept in shared
	 * state.
	 */
	public void playPhotoInGuestureWindow(WDMediaItem folder, int count, WDMediaItem currentObject, List<WDMediaItem> itemList, LruCache<String, Bitmap> mThumbCache, int position) {
		try {

			int type = currentObject.getItemType();
			if (type == 10) {
				type = FileUtils.getFileType(currentObject.getResourceURL());
			}

			if (type == 2) {
				if (WDRemoteState.getmPhotoContent() == null) {
					WDRemoteState.setmPhotoContent(new PhotoContentView(this));
				}
				WDRemoteState.getmPhotoContent().flipGestureWindowForPhoto(folder, count, currentObject, itemList, mThumbCache, position, true, true);
			}
		} catch (Exception e) {
			Log.e(tag, "showDialog exception ", e);
		}
	}

	/**
	 * The dialog is created once and reused, while a new video view is built for each call. Only
	 * type 4 items open, sized to the screen by setParams.
	 */
	public void showVideoDialog(final WDMediaItem currentObject, final CarouselAdapter adapter) {

		try {
			if (mDialog == null) {
				mDialog = new Dialog(this, R.style.dialog);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}

			int type = currentObject.getItemType();
			if (type == 10) {
				type = FileUtils.getFileType(currentObject.getResourceURL());
			}

			if (type == 4) {

				VideoContentView videoContent = new VideoContentView(this, mDialog, adapter);
				View mView = videoContent.getContentView(Utilities.convertWDMediaItemToMediaModel(currentObject, 4));
				mDialog.setContentView(mView);

				WindowManager.LayoutParams lay = mDialog.getWindow().getAttributes();
				setParams(lay);

				mView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down_in));
				mDialog.show();
			}
		} catch (Exception e) {
			Log.e(tag, "showVideoDialog exception ", e);
		}
	}

	/**
	 * Full screen width, and the screen height minus the top of the visible frame. Example: a 1920
	 * px tall screen with the frame starting at 75 gives a height of 1845.
	 */
	private void setParams(WindowManager.LayoutParams lay) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);

		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;
	}

	/**
	 * Holds display and handle measurements as public fields. Note the constructor's argument
	 * order: the display height comes before the width.
	 */
	public class DisplayInfo {
		public int	mStatusBarHeight;
		public int	mDisplayWidth;
		public int	mDisplayHeight;
		public int	mHandleHeight;
		public int	mHandleWidth;
		public int	mHandleLeft;
		public int	mHandleRight;
		public int	mHandleTop;
		public int	mHandleBottom;

		public DisplayInfo(int dh, int dw, int hh, int hw, int hl, int hr, int ht, int hb, int sh) {
			mDisplayHeight = dh;
			mDisplayWidth = dw;
			mHandleHeight = hh;
			mHandleWidth = hw;
			mHandleLeft = hl;
			mHandleRight = hr;
			mHandleTop = ht;
			mHandleBottom = hb;
			mStatusBarHeight = sh;
		}
	}

	/**
	 * Returns mDisplayInfo as currently held.
	 */
	public DisplayInfo getDisplayInfo() {
		return mDisplayInfo;
	}

	/**
	 * Exact comparison of Build.MODEL against a single model string.
	 */
	public boolean isNexus7() {
		return Build.MODEL.equals("Nexus 7");
	}

	/**
	 * The lower-OS check runs in finally, so it happens even if the parent call throws.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			super.onWindowFocusChanged(hasFocus);
		} catch (Exception e) {
			Log.e(tag, e.getStackTrace()[0].getMethodName(), e);
		} finally{
			lowerOSWarning();
	}
	}

	/**
	 * Configuration changes are only logged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(tag, "-------onConfigurationChanged-------");
	}

	/**
	 * Runs on the thread pool and posts whether or not a device is connected. It logs the
	 * analytics event, then posts the id as an Integer when it parses and as the raw string when
	 * parsing fails. Example: "12" is posted as 12 and "abc" as "abc".
	 */
	public void sendServicePost(final Object id, final Object name) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> postMap = new HashMap<String, String>();
					postMap.put("service", name.toString());
					WDAnalytics.logEvent("Used Service ", postMap);

					String serviceId = (String) id;
					Integer intServiceId = null;

					try {
						intServiceId = Integer.valueOf(serviceId);
						NetworkHelper.getNetworkHelper().postSynchronized(getUrl(), "service", intServiceId, true);
					} catch (Exception e) {
						NetworkHelper.getNetworkHelper().postSynchronized(getUrl(), "service", serviceId, true);
					}
				} catch (Exception ex) {
					Log.i(tag, ex.getStackTrace()[0].getMethodName(), ex);
				}
			}
		};
		
		ThreadPool.excuteShortTask(task);
	}
}

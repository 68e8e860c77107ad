/*
 * A device picker that shows the current device in one row and opens a drop-down PopupWindow
 * listing the devices of a DeviceListAdapter. setAdapter stores the activity and adapter and
 * registers an observer, so each data change rebuilds the row text through updateSpinnerText. A
 * click toggles the popup, and picking an item forwards the click to the caller's listener and
 * closes the popup. setSelection and setDevice set the row's icon and name. They read mAdapter and
 * mActivity, so setAdapter should come first.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.model.LocalDevice;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.adapter.DeviceListAdapter;
import com.selrovik.wdremote.util.ActivityUtils;
import com.selrovik.wdremote.util.Log;

public class Spinner extends LinearLayout {
    private static final String TAG = "Spinner";
    /**
     * Toggles the popup. An open popup is dismissed and dropped. A closed one opens only when the
     * adapter has at least one device, so an empty or missing adapter makes the click do nothing.
     */
    final private View.OnClickListener mListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, " Spinner onClick");
            try {
                if (null != mAdapter) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                        mPopupWindow = null;
                    } else if (mAdapter.getCount() > 0) {
                        showPopupWindow();
                    }
                }
            } catch (Exception e) {
                Log.e("Spinner click", e.getMessage(), e);
            }
        }
    };
    private int mItemHeight;
    private TextView mTips;
    private TextView mDeviceName;
    private ImageView mDeviceIcon;
    private PopupWindow mPopupWindow;
    private ListView mListView;
    private DeviceListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private MainControlActivity mActivity;
    /**
     * Passes null so updateSpinnerText falls back to the activity's current device while
     * connected, otherwise it shows a tip.
     */
    final private DataSetObserver mDataSetObserver = new DataSetObserver() {
        public void onChanged() {
            super.onChanged();
            Log.d(TAG, "DataSetObserver, onChanged");
            updateSpinnerText(null);
        }
    };

    /**
     * defStyle is ignored, and construction runs through the two-argument constructor.
     */
    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
        Log.d(TAG, "Spinner _3_");
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "Spinner _2_");
        LinearLayout.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // The row reuses the device list item layout, so it looks like one entry of the drop-down
        // list.
        RelativeLayout item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.device_list_item, null);

        mTips = (TextView) item.findViewById(R.id.device_tips);

        mDeviceName = (TextView) item.findViewById(R.id.device_name);
        mDeviceName.setEllipsize(TextUtils.TruncateAt.END);

        mDeviceIcon = (ImageView) item.findViewById(R.id.device_icon);

        mItemHeight = getDefaultItemHeight();
        Log.d(TAG, "Spinner _2_, mItemHeight: " + mItemHeight);
        updateSpinnerText(null);

        addView(item, lp);

        // The list is inflated once here and reused as the content of every popup that
        // showPopupWindow builds.
        mListView = (ListView) LayoutInflater.from(context).inflate(R.layout.spinner_dialog, null);
        setOnClickListener(mListener);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick, position: " + position);
                // After forwarding the pick, the popup is closed and cleared so the next click
                // builds a fresh one.
                mOnItemClickListener.onItemClick(parent, view, position, id);
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        });
    }

    public Spinner(Context context) {
        super(context);
        Log.d(TAG, "Spinner _1_");

    }

    /**
     * Gives 40dp on phones and 50dp on tablets, converted with the system display density; at
     * density 3.0, 40dp becomes 120px.
     */
    private static int getDefaultItemHeight() {
        final boolean isTablet = ActivityUtils.isTabletDevice();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                isTablet ? 50 : 40, Resources.getSystem().getDisplayMetrics());
    }

    public void setAdapter(DeviceListAdapter adapter, final MainControlActivity activity) {
        Log.d(TAG, "setAdapter");
        if (null != mAdapter) {
            Log.d(TAG, "setAdapter, cleanup the existing adapter");
            // The old adapter is invalidated and loses this observer, so its later changes no
            // longer redraw this row.
            mAdapter.notifyDataSetInvalidated();
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mAdapter = null;
        }

        mActivity = activity;

        mAdapter = adapter;
        if (null != mAdapter) {
            mListView.setAdapter(adapter);

            adapter.registerDataSetObserver(mDataSetObserver);
            // Fires the observer at once, so the row reflects the new adapter without waiting for
            // a data change.
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Moves the list selection and shows the device at that position in the row.
     */
    public void setSelection(int position) {
        mListView.setSelection(position);
        LocalDevice d = mAdapter.getItem(position);
        setDevice(d);
    }

    private void showPopupWindow() {
        Log.d(TAG, "showPopupWindow _1_");
        // Sizes the window to fit every item; for example, 3 devices at 80px each on a phone at
        // density 2.0 give 240px.
        int h = mItemHeight * getDeviceCount();
        // A new window is built on every open, as wide as the spinner itself.
        mPopupWindow = new PopupWindow(mListView, getWidth(), h);
        mPopupWindow.setOutsideTouchable(true);
        // Focusable, so the list receives key events such as Back while the window is open.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.spinner_background));
        mListView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "showPopupWindow, onKey");
                // Back closes the window on key-down only. Returning false leaves the event to
                // normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK && mPopupWindow != null) {
                    Log.d(TAG, "showPopupWindow, onKey _1_");
                    mPopupWindow.dismiss();
                }
                return false;
            }
        });
        mPopupWindow.update();
        // If the activity declines, the window is built but never shown. isShowing is then false,
        // so the next click builds another one.
        if (mActivity != null && mActivity.willShowDevicelist()) {
            mPopupWindow.showAsDropDown(this);
        }
    }

    /**
     * Null-safe, and it sets visibility only when it differs from the current value.
     */
    private void setViewVisible(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Does nothing without an adapter. With a device, it shows the icon and name and hides the
     * tip. Without one, it shows search_tv when the list is empty and choose_tv otherwise.
     */
    private void updateSpinnerText(LocalDevice d) {
        Log.d(TAG, "updateSpinnerText");
        if (null != mAdapter) {
            int count = mAdapter.getCount();
            if (null == d && mActivity.getConnectState()) {
                d = mActivity.getCurrentDevice();
            }
            Log.d(TAG, "-updateSpinner--count-->> " + count + " --device?-->"
                    + (d == null ? "null" : d.getDisplayName()));
            if (d != null) {
                setViewVisible(mTips, View.GONE);
                setViewVisible(mDeviceIcon, View.VISIBLE);
                setViewVisible(mDeviceName, View.VISIBLE);

                mDeviceName.setText(d.getDisplayName());
            } else {
                setViewVisible(mDeviceIcon, View.GONE);
                setViewVisible(mDeviceName, View.GONE);
                setViewVisible(mTips, View.VISIBLE);

                if (mTips != null) {
                    if (count == 0) {
                        mTips.setText(R.string.search_tv);
                    } else {
                        mTips.setText(R.string.choose_tv);
                    }
                }
            }
        }
    }

    public void setDevice(LocalDevice d) {
        Log.d(TAG, "setDevice");
        if (mDeviceIcon != null) {
            Drawable icon = null;
            // DEVICE_HELP uses the no-devices icon, and the listed connection states use the
            // device-type icon. Any other state leaves icon null, which clears the image.
            switch (d.getConnectState()) {
                case DEVICE_HELP:
                    icon = mActivity.getResources()
                            .getDrawable(R.drawable.toast_icon_no_devices);
                    break;
                case DEVICE_NO_CONNECT:
                case DEVICE_STATE_UNDEFINED:
                case DEVICE_CONNECTING:
                case DEVICE_CONNECTED:
                    icon = DeviceItemView.getIconDrawableByDeviceType(mActivity, d);
                    break;

            }
            mDeviceIcon.setImageDrawable(icon);
        }
        updateSpinnerText(d);
    }

    /**
     * Returns 0 when no adapter is set.
     */
    public int getDeviceCount() {
        int count = 0;
        if (mAdapter != null) {
            count = mAdapter.getCount();
        }
        Log.d(TAG, "getDeviceCount, count: " + count);
        return count;
    }
}

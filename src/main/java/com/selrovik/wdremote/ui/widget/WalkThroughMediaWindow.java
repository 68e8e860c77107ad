/*
 * A two-page media walkthrough shown in a dialog. It uses a ViewPager, a page indicator and a
 * button that reads "next" and then "got it". The button calls switchNow, which advances one page
 * or, on the last page, records "FirstStart" and closes the dialog. onPageSelected keeps
 * mCurrentIndex, the indicator and the button label in step, whether the page changed by swipe or
 * by button. Any dismissal or cancellation records "FirstMedia".
 */
package com.selrovik.wdremote.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.localmedia.util.PrefStorage;
import com.selrovik.wdremote.ui.activity.MainControlActivity;
import com.selrovik.wdremote.ui.widget.pagecontrol.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class WalkThroughMediaWindow implements View.OnClickListener, DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener, ViewPager.OnPageChangeListener {
    private Dialog dialog;
    private MainControlActivity activity;
    private ViewPager mViewPager;
    private List<View> mWalkthroughs;
    /**
     * Index of the selected page, changed only by onPageSelected and read by switchNow.
     */
    private int mCurrentIndex = 0;
    private PageIndicator mIndicator;
    private Button button;

    public WalkThroughMediaWindow(MainControlActivity activity) {
        this.activity = activity;
        initDialog();
    }

    @Override
    public void onClick(View v) {
        switchNow();
    }

    private void initDialog() {
        dismiss();

        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.walkthrough_mediacontent, null);
        button = (Button) view.findViewById(R.id.walkthrough_mediacontent);
        button.setOnClickListener(this);
        button.setText(R.string.next);

        // Pages are inflated once here and kept for the pager adapter to attach and detach.
        mWalkthroughs = new ArrayList<>();

        View walkthrough_one = inflater.inflate(R.layout.walkthrough_mediacontent_one, null);
        mWalkthroughs.add(walkthrough_one);

        View walkthrough_two = inflater.inflate(R.layout.walkthrough_mediacontent_two, null);
        mWalkthroughs.add(walkthrough_two);

        mViewPager = (ViewPager) view.findViewById(R.id.walkthrough_media_pager);
        mViewPager.setAdapter(new ViewPagerAdapter());
        mViewPager.setOnPageChangeListener(this);

        mIndicator = (PageIndicator) view.findViewById(R.id.walkthrough_media_indicator);
        mIndicator.setAutoHide(false);
        mIndicator.setCurrentItem(0);
        mIndicator.setType(3);
        // The indicator count matches the two pages added above.
        mIndicator.setItems(2);
        mIndicator.show();

        dialog = new Dialog(activity, R.style.MediaDialog);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        PrefStorage.updateFirstStatus(activity.getBaseContext(),
                "FirstMedia");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Shares onCancel's work, so both closing paths record the same flag.
        onCancel(dialog);
    }

    /**
     * Does nothing if the index is out of range. On page 0 of 2, it moves to page 1, and
     * onPageSelected then relabels the button. On page 1, it records "FirstStart" and dismisses,
     * and onDismiss then records "FirstMedia".
     */
    void switchNow() {
        if (mViewPager != null && mWalkthroughs != null && mCurrentIndex >= 0
                && mCurrentIndex < mWalkthroughs.size()) {
            if (mCurrentIndex == mWalkthroughs.size() - 1) {
                PrefStorage.updateFirstStatus(activity, "FirstStart");
                dismiss();
            } else if (mCurrentIndex < mWalkthroughs.size() - 1) {
                mViewPager.setCurrentItem(mCurrentIndex + 1);
            }
        }
    }

    /**
     * Serves the pre-inflated page views; each view is also its own page key, which is why
     * isViewFromObject compares by identity.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mWalkthroughs != null ? mWalkthroughs.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            Object result = null;
            if (mWalkthroughs != null && mWalkthroughs.size() > 0) {
                ((ViewPager) container).addView(mWalkthroughs.get(position), 0);
                result = mWalkthroughs.get(position);
            }
            return result;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mWalkthroughs.get(position));
        }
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
            mIndicator.invalidate();
        }
        // The last page relabels the button to "got it", matching switchNow's finishing branch.
        // Other pages keep "next".
        if (mCurrentIndex == mWalkthroughs.size() - 1) {
            button.setText(R.string.got_it);
        } else {
            button.setText(R.string.next);
        }
    }
}

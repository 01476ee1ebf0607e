/*
 * Builds a horizontal bottom tab bar with one equal-width item per label, each inflated from
 * tab_item with a checkable text, a top icon and an indicator image. Each item's clicks go through
 * registerDoubleClickListener, which holds a single click for 350 ms to see whether a second click
 * follows. A lone click checks that item, unchecks the others through setTabsDisplay and tells the
 * OnTabSelectedListener. A double click only tells the OnMyDoubleClickListener. The item's
 * position, kept as its tag, links the views, the three parallel lists and the listener callbacks.
 */
package com.ly.xqapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ly.xqapp.R;
import com.ly.xqapp.tools.Constant;
import com.ly.xqapp.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MyTabWidget extends LinearLayout {
    /**
     * Both listeners are optional; clicks still update the tabs when these are null.
     */
    private OnTabSelectedListener mTabListener;
    private OnMyDoubleClickListener mDCListener;

    private static final String TAG = "MyTabWidget";

    /**
     * Icons in tab order. init indexes this array by label position, so more than five labels
     * would throw ArrayIndexOutOfBoundsException.
     */
    private int[] mDrawableIds = new int[] { R.drawable.bg_home,
            R.drawable.bg_focus, R.drawable.bg_test, R.drawable.bg_personal,
            R.drawable.bg_setting,
    };
    private CharSequence[] mLabels;
    /**
     * init fills the three lists in the same order, so one index reaches a tab's text, its
     * indicator and its whole item.
     */
    private List<CheckedTextView> mCheckedList = new ArrayList<CheckedTextView>();
    private List<View> mViewList = new ArrayList<View>();
    private List<ImageView> mIndicateImgs = new ArrayList<ImageView>();

    public MyTabWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TabWidget, defStyle, 0);
        // Reads the first TabWidget attribute. The layout must supply it, because init
        // dereferences mLabels; the one-argument constructor takes the app's bottom_bar_labels.
        mLabels = a.getTextArray(0);
        a.recycle();
        init(context);
    }

    public MyTabWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabWidget(Context context) {
        super(context);
        mLabels = context.getResources().getTextArray(R.array.bottom_bar_labels);
        init(context);
    }

    /**
     * Needs mLabels already set, as every constructor does before calling it.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        // Every item gets weight 1, so the bar's width is split evenly; with five labels, each
        // item gets a fifth.
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        int size = mLabels.length;
        for (int i = 0; i < size; i++) {
            // A new final copy on each pass lets each item's callbacks report their own position.
            final int index = i;
            // The item is inflated without a parent, so its size comes only from the params passed
            // to addView below.
            View v = inflater.inflate(R.layout.tab_item, null);
            final CheckedTextView textView = (CheckedTextView) v
                    .findViewById(R.id.item_name);
            final Drawable drawable = context.getResources().getDrawable(
                    mDrawableIds[i]);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable,
                    null, null);
            textView.setText(mLabels[i]);

            final ImageView indicateImg = (ImageView) v
                    .findViewById(R.id.indicate_img);
            addView(v, params);
            // setTabsDisplay matches tabs by this tag, not by their list position.
            textView.setTag(index);
            mCheckedList.add(textView);
            mIndicateImgs.add(indicateImg);
            mViewList.add(v);
            registerDoubleClickListener(v, new OnDoubleClickListener() {

                @Override
                public void OnSingleClick(View v) {
                    setTabsDisplay(context, index);
                    if (mTabListener != null) {
                        mTabListener.onTabSelected(index);
                    }
                }

                @Override
                public void OnDoubleClick(View v) {
                    if (mDCListener != null) {
                        mDCListener.onDClick(index);
                    }
                }
            });
            // The first tab starts checked, the same state that setTabsDisplay(context, 0) would
            // produce.
            if (i == 0) {
                textView.setChecked(true);
                textView.setTextColor(Constant.backgroundColor);
            } else {
                textView.setChecked(false);
                textView.setTextColor(Constant.backgroundColor_normal);
            }
        }
    }

    // static method
    public static void registerDoubleClickListener(View view,
                                                   OnDoubleClickListener listener) {
        // A null listener leaves the view's existing click handler in place.
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {

                private static final int DOUBLE_CLICK_TIME = 350;
                // True while no click is pending. The first click clears it, and a second click
                // within the delay sets it back.
                boolean waitDouble = true;
                // Created on the registering thread, so OnSingleClick runs there rather than on
                // the sleeper thread, and waitDouble is read and written on that thread alone.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A second click has already reset the flag and fired OnDoubleClick, so
                        // only a lone click reaches OnSingleClick.
                        if (!waitDouble) {
                            waitDouble = true;
                            listener.OnSingleClick((View) msg.obj);
                        }
                    }
                };

                @Override
                public void onClick(final View v) {
                    // Example: clicks at 0 and 200 ms give one OnDoubleClick at 200 ms, and the
                    // sleeper's message at 350 ms finds the flag reset and does nothing. A lone
                    // click at 0 gives OnSingleClick at about 350 ms.
                    if (waitDouble) {
                        waitDouble = false;
                        // A second click within the delay turns this into a double click
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // An interrupt only cuts the wait short; the message is still
                                    // sent.
                                    Thread.sleep(DOUBLE_CLICK_TIME);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Message msg = handler.obtainMessage();
                                msg.obj = v;
                                handler.sendMessage(msg);
                            }
                        }.start();
                    } else {
                        waitDouble = true;
                        listener.OnDoubleClick(v);
                    }
                }
            });
        }
    }

    /**
     * An index at or past the item count is ignored, while a negative index reaches List.get and
     * throws IndexOutOfBoundsException.
     */
    public void setIndicateDisplay(Context context, int index, boolean flag) {
        int size = mIndicateImgs.size();
        if (size > index) {
            ImageView imageView = mIndicateImgs.get(index);
            imageView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Every item is visited, so only the matching tab ends up checked. An index that matches no
     * tag, such as 7 with five tabs, unchecks all of them without logging or throwing.
     */
    public void setTabsDisplay(Context context, int index) {
        int size = mCheckedList.size();
        for (int i = 0; i < size; i++) {
            CheckedTextView checkedTextView = mCheckedList.get(i);
            if (((Integer) checkedTextView.getTag()).intValue() == index) {
                // mLabels is read only after a tag has matched, so index is in range here.
                LogUtils.i(TAG, mLabels[index] + " is selected...");
                checkedTextView.setChecked(true);
                checkedTextView.setTextColor(Constant.backgroundColor);
            } else {
                checkedTextView.setChecked(false);
                checkedTextView.setTextColor(Constant.backgroundColor_normal);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mTabListener = listener;
    }

    public void setOnDCListener(OnMyDoubleClickListener ddListener) {
        mDCListener = ddListener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int tabId);
    }

    public interface OnMyDoubleClickListener {
        void onDClick(int tabId);
    }

    // 接口
    public interface OnDoubleClickListener {
        public void OnSingleClick(View v);

        public void OnDoubleClick(View v);
    }
}

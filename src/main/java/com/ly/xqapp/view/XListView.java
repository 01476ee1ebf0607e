/*
 * List view with a header row and a footer row. Releasing after a downward drag of more than 60 dp
 * at the top asks the listener to refresh; an upward drag at the bottom, or a tap on the footer,
 * asks it to load more. mRefreshing and mLoading block repeat requests until the owner calls
 * stopRefresh or stopLoadMore, which also reset the hint texts. Loading more works only after
 * setPullLoadEnable(true), which also shows the footer.
 */
package com.ly.xqapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ly.xqapp.R;

/**
 * 下拉刷新、上拉或点底部加载更多的列表
 */
public class XListView extends ListView {

	/** 下拉或上拉超过这个距离(dp)才触发 */
	private static final int PULL_DISTANCE = 60;

	private IXListViewListener mListener;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	private View mFooter;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing = false, mLoading = false;
	private float mDownY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// The header is added as a non-selectable row, but it still counts in getCount and shifts
		// item positions by one.
		addHeaderView(header, null, false);
		mFooter = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooter.findViewById(R.id.xlistview_footer_hint_textview);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooter, null, false);
		// The footer starts hidden and loading more stays disabled until the owner enables it.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooter.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void startRefresh() {
		// Without a listener nothing happens and the hint is left unchanged.
		if (mRefreshing || mListener == null) {
			return;
		}
		mRefreshing = true;
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		mListener.onRefresh();
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// The drag distance is converted to dp. Example: at density 2 a 150 px pull gives 75
			// dp, above 60, so a refresh starts if the first row, the header, is visible.
			float dy = (ev.getY() - mDownY) / getResources().getDisplayMetrics().density;
			if (dy > PULL_DISTANCE && getFirstVisiblePosition() == 0) {
				startRefresh();
			} else if (dy < -PULL_DISTANCE && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
		}
		// The event always continues to ListView so that scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}

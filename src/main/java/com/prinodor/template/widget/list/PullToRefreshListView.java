package com.prinodor.template.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that refreshes. Its first row (position 0) is the loading header, so item positions
 * count it. Dragging down at the top refreshes; the last row coming into view loads more.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {
	private TextView mHeaderView;
	private View mEmptyView;
	private boolean mLastItemVisible;
	private float mDownY;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		mHeaderView = new TextView(context);
		mHeaderView.setText("正在加载…");
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setPadding(0, 20, 0, 20);
		mHeaderView.setVisibility(View.GONE);
		// Wrapped, so that the hidden indicator leaves a row of no height.
		FrameLayout header = new FrameLayout(context);
		header.addView(mHeaderView);
		listView.addHeaderView(header, null, false);
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	protected void onRefreshingChanged(boolean refreshing) {
		mHeaderView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	/** Shows emptyView in place of the list while the adapter is empty; replaces the last one. */
	public void setEmptyView(View emptyView) {
		if (mEmptyView != null) {
			removeView(mEmptyView);
		}
		mEmptyView = emptyView;
		if (emptyView != null) {
			emptyView.setClickable(true);
			addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		mRefreshableView.setEmptyView(emptyView);
	}

	// Watched here, not in onInterceptTouchEvent: once the list takes a drag, it stops its parent
	// from intercepting, and only dispatchTouchEvent still sees the moves.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > getHeight() / 5 && isAtTop()) {
			mDownY = Float.MAX_VALUE;
			onPullFromStart();
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isAtTop() {
		return mRefreshableView.getFirstVisiblePosition() == 0
				&& (mRefreshableView.getChildCount() == 0 || mRefreshableView.getChildAt(0).getTop() >= 0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// view, not mRefreshableView: ListView calls this already from setOnScrollListener, before the field is set
		ListView list = (ListView) view;
		boolean lastVisible = totalItemCount > list.getHeaderViewsCount() + list.getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount;
		if (lastVisible && !mLastItemVisible) {
			onPullFromEnd();
		}
		mLastItemVisible = lastVisible;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}

package com.prinodor.template.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A refreshable view with a refreshing state. setRefreshing() and a pull from the start call the
 * pull-down listener; a pull from the end calls onPullUpToRefresh. onRefreshComplete() ends the
 * state.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullToRefresh() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Shows or hides the refreshing indicator. */
	protected abstract void onRefreshingChanged(boolean refreshing);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final Mode getCurrentMode() {
		return mMode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/** Starts a refresh from the start, as a pull down does; ignored while one runs. */
	public final void setRefreshing() {
		if (mRefreshing) {
			return;
		}
		setRefreshingState(true);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null && mMode.permitsPullToRefresh()) {
			mOnRefreshListener2.onPullDownToRefresh(this);
		}
	}

	/** A pull from the start: refreshes when the mode allows it. */
	protected final void onPullFromStart() {
		if (mMode.permitsPullToRefresh()) {
			setRefreshing();
		}
	}

	/** A pull from the end: calls onPullUpToRefresh when the mode allows it. */
	protected final void onPullFromEnd() {
		if (mRefreshing || mOnRefreshListener2 == null || !mMode.permitsPullFromEnd()) {
			return;
		}
		setRefreshingState(true);
		mOnRefreshListener2.onPullUpToRefresh(this);
	}

	public final void onRefreshComplete() {
		setRefreshingState(false);
	}

	private void setRefreshingState(boolean refreshing) {
		mRefreshing = refreshing;
		onRefreshingChanged(refreshing);
	}
}

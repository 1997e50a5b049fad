/*
 * A ListView with a pull-down header for refreshing and a footer for loading more. onTouchEvent
 * changes the header container's height as the finger drags and, on release, either calls
 * startRefresh or collapses the header. The scroll listener or a tap on the footer calls
 * startLoadMore. Each start sets a busy flag and calls the IXListViewListener, and the owner must
 * end each one with stopRefresh or stopLoadMore, since while a flag is set no new refresh or load
 * starts.
 */
package com.raltedor.powpicker.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltedor.powpicker.R;

/**
 * 下拉刷新、加载更多的ListView。
 * 第0行总是下拉刷新的头，数据从第1行开始；页脚在setPullLoadEnable(true)后显示。
 */
public class XListView extends ListView {

	/** 拖动的阻尼：手指移动的距离除以它才是头部增加的高度 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * May be null; refresh and load still change the header and footer but nobody is told.
	 */
	private IXListViewListener mListViewListener;

	// 下拉刷新的头
	private View mHeaderContainer;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	/**
	 * Read from the layout params, so the layout must give the content an exact height;
	 * wrap_content or match_parent would give a negative threshold. Pulling beyond this height
	 * arms a refresh.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from startRefresh until stopRefresh; while set, drags do not resize the header.
	 */
	private boolean mPullRefreshing = false;

	// 加载更多的页脚
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/**
	 * The footer is hidden and startLoadMore does nothing until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad = false;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable; blocks repeat loads.
	 */
	private boolean mPullLoading = false;

	/**
	 * -1 means no drag is being tracked; it is reset on up or cancel.
	 */
	private float mLastY = -1;
	/**
	 * The previous first visible row, used to tell a downward scroll from an upward one.
	 */
	private int mLastFirstVisible = 0;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		View headerContent = header.findViewById(R.id.xlistview_header_content);
		// The header is revealed by changing this container's height, not the content's.
		mHeaderContainer = (View) headerContent.getParent();
		mHeaderHeight = headerContent.getLayoutParams().height;
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// Added before any adapter rows and not selectable, so it always sits at position 0.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setVisibility(View.GONE);
		// A tap on "load more" goes through the same guard as scrolling, so it cannot start a
		// second load.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		// Set on super; a later setOnScrollListener call by a caller replaces this listener and
		// stops automatic loading.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 向下滚动到最后一行（页脚）时加载更多
				if (firstVisibleItem > mLastFirstVisible
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					startLoadMore();
				}
				mLastFirstVisible = firstVisibleItem;
			}
		});
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 是否可以下拉刷新；头部一直在第0行，只是不再拉开
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Disabling also collapses the header and resets its hint, even in the middle of a
		// refresh.
		if (!enable) {
			stopRefresh();
		}
	}

	/**
	 * 是否显示“查看更多”的页脚
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Also ends any load in progress, so enabling again starts from the normal footer text.
		mPullLoading = false;
		setFooterLoading(false);
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderVisibleHeight(0);
		setHeaderState(false, false);
	}

	/**
	 * 加载更多结束，页脚恢复“查看更多”
	 */
	public void stopLoadMore() {
		// Only acts when a load is running, so extra calls are harmless.
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	/**
	 * 上次更新时间
	 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the position when the first event seen is not ACTION_DOWN, so the first delta is 0
		// instead of a jump.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在顶部往下拉，或者头部已经拉开时，改变头部的高度
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// Damped: a 90px finger move grows the header by 50px (90 / 1.8). Dragging up
				// while it is open shrinks it, and setHeaderVisibleHeight stops at 0.
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				setHeaderState(getHeaderVisibleHeight() > mHeaderHeight, false);
				// Keeps the list at position 0 while the header grows, so the drag resizes it
				// instead of scrolling rows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松开：拉过头部高度就刷新，否则收起
			mLastY = -1;
			// During a refresh the header stays at full height until stopRefresh.
			if (!mPullRefreshing && getHeaderVisibleHeight() > 0) {
				// Refresh is checked again here so a header opened before
				// setPullRefreshEnable(false) just collapses.
				if (mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			break;
		}
		// The event always also goes to ListView, so normal scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		// The header is held at exactly its own height while refreshing, whatever the pull
		// distance was.
		setHeaderVisibleHeight(mHeaderHeight);
		setHeaderState(false, true);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Both the scroll listener and the footer tap call this, so the flag blocks duplicate
		// loads.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Negative heights from upward drags are clamped to 0.
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	/**
	 * 头部的三种状态：下拉刷新、松开刷新数据、正在加载
	 */
	private void setHeaderState(boolean ready, boolean refreshing) {
		if (refreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
		} else {
			mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
			// The arrow flips 180 degrees once a release would refresh.
			mHeaderArrow.setRotation(ready ? 180 : 0);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
		}
	}

	private void setFooterLoading(boolean loading) {
		// The footer reuses the header's loading text while loading.
		mFooterHint.setText(loading ? R.string.xlistview_header_hint_loading
				: R.string.xlistview_footer_hint_normal);
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Called once per release past the header height; the owner calls stopRefresh when done.
		 */
		public void onRefresh();

		/**
		 * Until stopLoadMore is called, further scrolls and taps are ignored.
		 */
		public void onLoadMore();
	}
}

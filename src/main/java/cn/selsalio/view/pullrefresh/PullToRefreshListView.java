/*
 * Wraps a BaseListView that the base class gets through createRefreshableView, and decides from
 * the list's row positions whether a pull down or a pull up may start. When scroll load is
 * switched on, a FooterLoadingLayout is added once as a non-selectable footer row. The list's
 * scroll-state callbacks then start loading as soon as the list comes to rest or starts a fling
 * with its end in view and no pull-down refresh running. startLoading marks that footer REFRESHING
 * and onPullUpRefreshComplete resets it, so callers report completion after each load.
 */
package cn.selsalio.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import cn.selsalio.view.BaseListView;

/**
 * Pull-to-refresh around a BaseListView. With scroll load enabled, a footer at the end of the list
 * loads the next page when the list comes to rest at its end.
 */
public class PullToRefreshListView extends PullToRefreshBase<BaseListView> implements AbsListView.OnScrollListener {

	/** The footer inside the list, used for scroll load. */
	private LoadingLayout mLoadMoreFooterLayout;

	/**
	 * True while the footer is in the list. It keeps addFooterView from adding a second copy when
	 * scroll load is enabled again, and limits removal to when the footer is there.
	 */
	private boolean mLoadMoreFooterAdded;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected BaseListView createRefreshableView(Context context, AttributeSet attrs) {
		BaseListView listView = new BaseListView(context);
		// Registering this view as the scroll listener is what drives scroll load through
		// onScrollStateChanged; a listener set on the list later would replace it.
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		BaseListView listView = getRefreshableView();
		if (scrollLoadEnabled) {
			if (mLoadMoreFooterLayout == null) {
				// The footer is created once and kept after scroll load is disabled, so enabling
				// it again reuses the same view.
				mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());
			}
			if (!mLoadMoreFooterAdded) {
				// Passing false for isSelectable keeps the footer row from being selected or
				// clicked as an item.
				listView.addFooterView(mLoadMoreFooterLayout, null, false);
				mLoadMoreFooterAdded = true;
			}
			mLoadMoreFooterLayout.show(true);
		} else if (mLoadMoreFooterLayout != null && mLoadMoreFooterAdded) {
			listView.removeFooterView(mLoadMoreFooterLayout);
			mLoadMoreFooterAdded = false;
		}
	}

	@Override
	public LoadingLayout getFooterLoadingLayout() {
		// The in-list footer stands for the footer only while scroll load is on; otherwise the
		// base class's footer is returned.
		if (isScrollLoadEnabled() && mLoadMoreFooterLayout != null) {
			return mLoadMoreFooterLayout;
		}
		return super.getFooterLoadingLayout();
	}

	@Override
	protected void startLoading() {
		// Read before super.startLoading so the footer switches to REFRESHING only when a load
		// begins, and not again on repeated calls during the same load.
		boolean wasLoading = isPullLoading();
		super.startLoading();
		if (!wasLoading && mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(LoadingLayout.State.REFRESHING);
		}
	}

	@Override
	public void onPullUpRefreshComplete() {
		super.onPullUpRefreshComplete();
		if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setState(LoadingLayout.State.RESET);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		BaseListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		// An empty list, or one not yet laid out, counts as at its top, so pulling works with no
		// rows.
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		// At the top only when row 0 is the first visible row and its top edge is not above the
		// list's top; a first row scrolled up by 5 px has top -5 and fails.
		return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		BaseListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		int lastItemPosition = adapter.getCount() - 1;
		int lastVisiblePosition = listView.getLastVisiblePosition();
		// the scroll-load footer may be the last row
		if (lastVisiblePosition >= lastItemPosition - (mLoadMoreFooterAdded ? 1 : 0)) {
			View lastVisibleChild = listView.getChildAt(listView.getChildCount() - 1);
			// The last laid-out child must end within the list's height, so a last row that is
			// partly cut off does not count.
			return lastVisibleChild != null && lastVisibleChild.getBottom() <= listView.getHeight();
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A fling counts as well as idle, so a fling that starts at the end already loads; nothing
		// starts while a pull-down refresh runs.
		if (isScrollLoadEnabled() && !isPullRefreshing()
				&& (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				&& isReadyForPullUp()) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}

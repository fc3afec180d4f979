/*
 * Moves the whole layout with scrollTo rather than moving its children: a negative scrollY brings
 * the header into view and a positive one the footer. onInterceptTouchEvent decides when a drag
 * belongs to this layout. onTouchEvent turns finger movement into scroll offset and pull state. On
 * release it either starts a refresh or load through the listener or scrolls back. The listener
 * ends that work with onPullDownRefreshComplete or onPullUpRefreshComplete. Header and footer
 * heights, taken in onMeasure, set both the release threshold and where a running refresh stays.
 */
package cn.selsalio.view.pullrefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A vertical layout of a header LoadingLayout (above the top edge), the refreshable view (filling
 * the layout) and a footer LoadingLayout (below the bottom edge). Pulling scrolls the layout so
 * that the header or footer shows; releasing past its height starts a refresh or a load.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int SCROLL_DURATION = 150;

	/** Finger movement is divided by this to give the pull distance. */
	private static final float OFFSET_RADIO = 2.5f;

	/**
	 * Bound to the main looper, so delayed refreshes and animation steps always run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private OnRefreshListener<T> mRefreshListener;

	private LoadingLayout mHeaderLayout;

	private LoadingLayout mFooterLayout;

	private int mHeaderHeight;

	private int mFooterHeight;

	private boolean mPullRefreshEnabled = true;

	private boolean mPullLoadEnabled = false;

	private boolean mScrollLoadEnabled = false;

	/**
	 * True while this layout owns the current gesture. Both touch methods set it, and UP or CANCEL
	 * clears it.
	 */
	private boolean mIsHandledTouchEvent = false;

	/**
	 * The Y of the last event used, from which each move's delta is taken.
	 */
	private float mLastMotionY = -1;

	private int mTouchSlop;

	/**
	 * The pull states kept here, separate from each layout's own state; isPullRefreshing and
	 * isPullLoading read these.
	 */
	private LoadingLayout.State mPullDownState = LoadingLayout.State.NONE;

	private LoadingLayout.State mPullUpState = LoadingLayout.State.NONE;

	private T mRefreshableView;

	private FrameLayout mRefreshableViewWrapper;

	private SmoothScroll mSmoothScroll;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// The distance in scaled pixels a finger may move before it counts as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderLayout = createHeaderLoadingLayout(context, attrs);
		mFooterLayout = createFooterLoadingLayout(context, attrs);
		// These calls run before any subclass field initializer, so an override of a create method
		// cannot rely on the subclass's own fields.
		mRefreshableView = createRefreshableView(context, attrs);

		// The wrapper lets the refreshable view fill the whole area between header and footer.
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableViewWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Creates the view that is refreshed (called from the constructor). */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	/** True when the refreshable view shows its end, so a pull up may start. */
	protected abstract boolean isReadyForPullUp();

	protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
		return new HeaderLoadingLayout(context);
	}

	protected LoadingLayout createFooterLoadingLayout(Context context, AttributeSet attrs) {
		return new FooterLoadingLayout(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Header and footer are measured with no height limit, so they take their natural height.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		// The content gets exactly the layout's height, so it fills the layout while header and
		// footer sit outside it.
		int contentHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? unspecified
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		int width;
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			// With no width limit, the content is measured once first to learn the width used for
			// everything.
			mRefreshableViewWrapper.measure(unspecified, contentHeightSpec);
			width = mRefreshableViewWrapper.getMeasuredWidth();
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		mRefreshableViewWrapper.measure(childWidthSpec, contentHeightSpec);
		mHeaderLayout.measure(childWidthSpec, unspecified);
		mFooterLayout.measure(childWidthSpec, unspecified);
		// Cached for onLayout, the release thresholds and the offset where a running refresh
		// stays.
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		mFooterHeight = mFooterLayout.getMeasuredHeight();

		int height = heightMode == MeasureSpec.UNSPECIFIED ? mRefreshableViewWrapper.getMeasuredHeight()
				: MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		// The header sits above the top edge at negative y, visible only when scrollY is negative;
		// the footer sits below the bottom, visible with positive scroll.
		mHeaderLayout.layout(0, -mHeaderHeight, width, 0);
		mRefreshableViewWrapper.layout(0, 0, width, height);
		mFooterLayout.layout(0, height, width, height + mFooterHeight);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With both pulls off, nothing is intercepted and the child gets every event.
		if (!isPullLoadEnabled() && !isPullRefreshEnabled()) {
			return false;
		}
		int action = event.getAction();
		// UP and CANCEL end the gesture, and the claim is dropped so the next DOWN starts fresh.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsHandledTouchEvent = false;
			return false;
		}
		// Once the layout has claimed a gesture, every later event of it is intercepted without
		// checking again.
		if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			// mLastMotionY moves only past the slop, so small moves add up from the DOWN point.
			// While a refresh or load is running, any move is checked.
			if (Math.abs(deltaY) > mTouchSlop || isPullRefreshing() || isPullLoading()) {
				mLastMotionY = event.getY();
				// When the content shows both its top and its end, for example a short list,
				// pull-down is checked first and wins.
				if (isPullRefreshEnabled() && isReadyForPullDown()) {
					// pulling down, or the header is already out
					mIsHandledTouchEvent = getScrollY() < 0 || deltaY > 0.5f;
				} else if (isPullLoadEnabled() && isReadyForPullUp()) {
					// A positive scroll means the footer is already out.
					mIsHandledTouchEvent = getScrollY() > 0 || deltaY < -0.5f;
				}
			}
			break;
		default:
			break;
		}
		return mIsHandledTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// reached when no child took the touch (e.g. an empty list): keep the gesture
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
			// Returning true on DOWN keeps the following MOVE events coming to this method.
			handled = isPullRefreshEnabled() || isPullLoadEnabled();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			mLastMotionY = event.getY();
			if (isPullRefreshEnabled() && isReadyForPullDown()) {
				// With OFFSET_RADIO 2.5, 50 px of finger travel gives 20 px of pull, so a 100 px
				// header needs over 250 px to arm a refresh.
				pullHeaderLayout(deltaY / OFFSET_RADIO);
				mIsHandledTouchEvent = true;
				handled = true;
			} else if (isPullLoadEnabled() && isReadyForPullUp()) {
				// Moving the finger up gives a negative delta, which pullFooterLayout turns into a
				// positive scroll.
				pullFooterLayout(deltaY / OFFSET_RADIO);
				mIsHandledTouchEvent = true;
				handled = true;
			} else {
				// Neither pull applies, so the claim is dropped and the event is not handled here.
				mIsHandledTouchEvent = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsHandledTouchEvent) {
				mIsHandledTouchEvent = false;
				// A negative scroll means the header is out. Releasing past its height starts the
				// refresh, and the reset then either holds the header at its height or scrolls it
				// away.
				if (getScrollY() < 0) {
					if (mPullDownState == LoadingLayout.State.RELEASE_TO_REFRESH) {
						startRefreshing();
						handled = true;
					}
					// This also runs right after startRefreshing has set REFRESHING, so the header
					// is held in view instead of hidden.
					resetHeaderLayout();
				} else if (getScrollY() > 0) {
					if (mPullUpState == LoadingLayout.State.RELEASE_TO_REFRESH) {
						startLoading();
						handled = true;
					}
					resetFooterLayout();
				}
			}
			break;
		default:
			break;
		}
		return handled;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isPullRefreshEnabled() {
		return mPullRefreshEnabled && mHeaderLayout != null;
	}

	public boolean isPullLoadEnabled() {
		return mPullLoadEnabled && mFooterLayout != null;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public LoadingLayout getHeaderLoadingLayout() {
		return mHeaderLayout;
	}

	public LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	public boolean isPullRefreshing() {
		return mPullDownState == LoadingLayout.State.REFRESHING;
	}

	public boolean isPullLoading() {
		return mPullUpState == LoadingLayout.State.REFRESHING;
	}

	/** Ends a pull-down refresh: the header goes back to its rest state and out of sight. */
	public void onPullDownRefreshComplete() {
		// This has no effect unless a refresh is running, so a second call, or a call while only a
		// load runs, changes nothing.
		if (isPullRefreshing()) {
			mPullDownState = LoadingLayout.State.RESET;
			mHeaderLayout.setState(LoadingLayout.State.RESET);
			resetHeaderLayout();
		}
	}

	/** Ends a pull-up load. */
	public void onPullUpRefreshComplete() {
		if (isPullLoading()) {
			mPullUpState = LoadingLayout.State.RESET;
			mFooterLayout.setState(LoadingLayout.State.RESET);
			resetFooterLayout();
		}
	}

	/**
	 * Starts a pull-down refresh from code after delayMillis: the header shows refreshing and the
	 * listener's onPullDownToRefresh is called.
	 */
	public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
		// The header height is read when the runnable runs. If no measure pass has happened by
		// then, it is 0 and the header is not scrolled into view.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing();
				// -mHeaderHeight shows exactly the header; a duration of 0 jumps there at once.
				smoothScrollTo(-mHeaderHeight, smoothScroll ? SCROLL_DURATION : 0);
			}
		}, delayMillis);
	}

	protected void startRefreshing() {
		// A second start while refreshing is ignored, so the listener is called once per refresh
		// until onPullDownRefreshComplete.
		if (isPullRefreshing()) {
			return;
		}
		mPullDownState = LoadingLayout.State.REFRESHING;
		mHeaderLayout.setState(LoadingLayout.State.REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	protected void startLoading() {
		if (isPullLoading()) {
			return;
		}
		mPullUpState = LoadingLayout.State.REFRESHING;
		mFooterLayout.setState(LoadingLayout.State.REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	private void pullHeaderLayout(float delta) {
		int oldScrollY = getScrollY();
		// This clamps an upward move that would pass the rest point. For example, scrollY -10 with
		// delta -15 would reach 5, so it stops at 0.
		if (delta < 0 && oldScrollY - delta >= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		if (!isPullRefreshing()) {
			// With mHeaderHeight 100, scrollY -120 gives RELEASE_TO_REFRESH and -80 gives
			// PULL_TO_REFRESH. During a refresh the state stays REFRESHING while the layout still
			// moves.
			mPullDownState = Math.abs(getScrollY()) > mHeaderHeight ? LoadingLayout.State.RELEASE_TO_REFRESH
					: LoadingLayout.State.PULL_TO_REFRESH;
			mHeaderLayout.setState(mPullDownState);
		}
	}

	private void pullFooterLayout(float delta) {
		int oldScrollY = getScrollY();
		// This is the mirror clamp: a downward move that would carry the footer past 0 stops at 0.
		if (delta > 0 && oldScrollY - delta <= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		if (!isPullLoading()) {
			// The footer scroll is positive here, so abs only matches the header's form.
			mPullUpState = Math.abs(getScrollY()) > mFooterHeight ? LoadingLayout.State.RELEASE_TO_REFRESH
					: LoadingLayout.State.PULL_TO_REFRESH;
			mFooterLayout.setState(mPullUpState);
		}
	}

	/** Keeps the header out while refreshing, otherwise hides it. */
	private void resetHeaderLayout() {
		// A pull released short of the threshold goes back to RESET; a running refresh keeps its
		// state.
		if (!isPullRefreshing() && mPullDownState != LoadingLayout.State.RESET) {
			mPullDownState = LoadingLayout.State.RESET;
			mHeaderLayout.setState(LoadingLayout.State.RESET);
		}
		// With a 100 px header, a running refresh stays at -100 with the header fully shown;
		// otherwise it returns to 0.
		smoothScrollTo(isPullRefreshing() ? -mHeaderHeight : 0, SCROLL_DURATION);
	}

	private void resetFooterLayout() {
		if (!isPullLoading() && mPullUpState != LoadingLayout.State.RESET) {
			mPullUpState = LoadingLayout.State.RESET;
			mFooterLayout.setState(LoadingLayout.State.RESET);
		}
		// A running load stays at +mFooterHeight with the footer shown; otherwise it returns to 0.
		smoothScrollTo(isPullLoading() ? mFooterHeight : 0, SCROLL_DURATION);
	}

	private void smoothScrollTo(int newScrollY, long duration) {
		// Any running animation is cancelled first, so only one SmoothScroll moves the layout at a
		// time.
		if (mSmoothScroll != null) {
			mSmoothScroll.stop();
			mSmoothScroll = null;
		}
		// With no duration or no distance to cover, the scroll jumps directly without posting
		// anything.
		if (duration <= 0 || getScrollY() == newScrollY) {
			scrollTo(0, newScrollY);
			return;
		}
		mSmoothScroll = new SmoothScroll(getScrollY(), newScrollY, duration);
		mHandler.post(mSmoothScroll);
	}

	/** Moves the scroll position to a target in steps, decelerating. */
	private final class SmoothScroll implements Runnable {

		private final int mFrom;

		private final int mTo;

		private final long mDuration;

		private final long mStart = SystemClock.uptimeMillis();

		private boolean mStopped = false;

		SmoothScroll(int from, int to, long duration) {
			mFrom = from;
			mTo = to;
			mDuration = duration;
		}

		@Override
		public void run() {
			if (mStopped) {
				return;
			}
			// The elapsed share of the duration, clamped at 1.
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) mDuration);
			// This is an ease-out: at t = 0.5, eased is 0.75. From -100 to 0, that frame lands at
			// -100 + 75 = -25.
			float eased = 1f - (1f - t) * (1f - t);
			scrollTo(0, mFrom + Math.round((mTo - mFrom) * eased));
			if (t < 1f) {
				// The runnable reposts about once per 60 Hz frame; the last run has t = 1 and
				// lands exactly on mTo.
				mHandler.postDelayed(this, 16);
			}
		}

		void stop() {
			mStopped = true;
			// The flag stops any later run, and removeCallbacks drops the pending post.
			mHandler.removeCallbacks(this);
		}
	}
}

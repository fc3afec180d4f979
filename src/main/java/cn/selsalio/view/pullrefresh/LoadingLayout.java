/*
 * Base for the pull headers and footers. The constructor asks the subclass for its loading view
 * and adds it. setState keeps the previous and current State and calls onStateChanged only on a
 * real change. PullToRefreshBase calls setState as pulls progress; subclasses only decide how each
 * state looks.
 */
package cn.selsalio.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A header or footer of PullToRefreshBase: a frame holding the inflated loading view, which
 * follows the refresh state.
 */
public abstract class LoadingLayout extends FrameLayout {

	public enum State {
		NONE, RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	private View mContainer;

	/**
	 * Starts at NONE, so the first setState(RESET) from a subclass constructor counts as a change
	 * and renders.
	 */
	private State mCurState = State.NONE;

	private State mPreState = State.NONE;

	public LoadingLayout(Context context) {
		this(context, null);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContainer = createLoadingView(context, attrs);
		// A view returned without layout params gets full width and its own height; one inflated
		// with this as parent keeps its own params.
		if (mContainer.getLayoutParams() == null) {
			addView(mContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			addView(mContainer);
		}
	}

	/** Inflates the loading view (with this as the parent of its layout params, not attached). */
	protected abstract View createLoadingView(Context context, AttributeSet attrs);

	/** Called once for each change of state. */
	protected abstract void onStateChanged(State curr, State old);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A hidden loading layout takes no room, also inside a ListView that measures it anyway.
		if (getVisibility() == GONE) {
			// Keeps the offered width but reports a height of 0, so a 480 px wide spec gives 480
			// by 0.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Shows or hides the loading view while the layout itself stays in place. */
	public void show(boolean show) {
		// Only the inner view is hidden; this frame's own visibility, which onMeasure checks,
		// stays as it was.
		mContainer.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing here; HeaderLoadingLayout overrides it to show the time.
	 */
	public void setLastUpdatedLabel(CharSequence label) {
	}

	public void setState(State state) {
		// Setting the same state twice is ignored, so onStateChanged never gets curr equal to old.
		if (mCurState != state) {
			mPreState = mCurState;
			mCurState = state;
			onStateChanged(state, mPreState);
		}
	}

	public State getState() {
		return mCurState;
	}

	protected State getPreState() {
		return mPreState;
	}
}

/*
 * Footer shown below the list while loading more. LoadingLayout inflates pull_to_load_footer and
 * calls onStateChanged on every state change, and this class then switches the progress bar and
 * the hint text.
 */
package cn.selsalio.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selsalio.R;

/**
 * The footer that loads the next page: a progress bar and a hint.
 */
public class FooterLoadingLayout extends LoadingLayout {

	private ProgressBar mProgressBar;

	private TextView mHintView;

	public FooterLoadingLayout(Context context) {
		this(context, null);
	}

	public FooterLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_load_footer_progressbar);
		mHintView = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
		// The views are looked up after the super constructor has inflated and added them.
		// setState(RESET) then turns NONE into RESET and runs onStateChanged once, giving the
		// resting look.
		setState(State.RESET);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {
		// Passing false gives the view layout params from this frame without adding it; the
		// LoadingLayout constructor adds it.
		return LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, this, false);
	}

	@Override
	protected void onStateChanged(State curr, State old) {
		switch (curr) {
		case RESET:
		// A pull that has not passed the threshold looks the same as rest: no spinner and the
		// normal hint.
		case PULL_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mHintView.setText(R.string.pull_to_refresh_header_hint_normal2);
			break;
		case RELEASE_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mHintView.setText(R.string.pull_to_refresh_header_hint_ready);
			break;
		case REFRESHING:
			mProgressBar.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		default:
			break;
		}
	}
}

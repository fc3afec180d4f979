/*
 * Header shown above the content during a pull-down refresh. After LoadingLayout has inflated
 * pull_to_refresh_header, the constructor looks up its child views. Each state change then turns
 * the arrow, swaps the hint and shows or hides the spinner. setLastUpdatedLabel shows the time row
 * only when a label is given.
 */
package cn.selsalio.view.pullrefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selsalio.R;

/**
 * The pull-down header: an arrow, a hint, a progress bar and the last update time. Views that a
 * screen has set GONE (as the chat screen does with the arrow and the hint) stay GONE.
 */
public class HeaderLoadingLayout extends LoadingLayout {

	private ImageView mArrowImageView;

	private ProgressBar mProgressBar;

	private TextView mHintTextView;

	private TextView mTimeLabel;

	private TextView mTimeTextView;

	public HeaderLoadingLayout(Context context) {
		this(context, null);
	}

	public HeaderLoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArrowImageView = (ImageView) findViewById(R.id.pull_to_refresh_header_arrow);
		mProgressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_header_progressbar);
		mHintTextView = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
		mTimeLabel = (TextView) findViewById(R.id.pull_to_refresh_last_update_time_text);
		mTimeTextView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
		// Turns NONE into RESET, so the arrow, spinner and hint are set before the first pull.
		setState(State.RESET);
	}

	@Override
	protected View createLoadingView(Context context, AttributeSet attrs) {
		return LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		// An empty or null label hides both the caption and the time text; the text is still set,
		// so it is empty afterwards.
		int visibility = TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE;
		mTimeLabel.setVisibility(visibility);
		mTimeTextView.setVisibility(visibility);
		mTimeTextView.setText(label);
	}

	@Override
	protected void onStateChanged(State curr, State old) {
		switch (curr) {
		case RESET:
		case PULL_TO_REFRESH:
			// Rotation 0 is the arrow as drawn; this also turns it back after a release.
			mArrowImageView.setRotation(0);
			toggle(mArrowImageView, true);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.pushmsg_center_pull_down_text);
			break;
		case RELEASE_TO_REFRESH:
			// Flipping the arrow 180 degrees signals that letting go now will refresh.
			mArrowImageView.setRotation(180);
			toggle(mArrowImageView, true);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_ready);
			break;
		case REFRESHING:
			// INVISIBLE keeps the arrow's space in the layout while the spinner is shown.
			toggle(mArrowImageView, false);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.pull_to_refresh_header_hint_loading);
			break;
		default:
			break;
		}
	}

	/** VISIBLE / INVISIBLE, unless the view was taken out with GONE. */
	private static void toggle(View v, boolean show) {
		// Only the arrow goes through this check; the progress bar's visibility is set directly in
		// every state.
		if (v.getVisibility() != View.GONE) {
			v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}
}

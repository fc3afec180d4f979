/*
 * Draws A to Z and # stacked in equal slots and maps a vertical touch to the slot under the
 * finger. The selected index, choose, drives both the drawing and the listener. The listener fires
 * only when the finger enters a new slot. Lifting or cancelling sets it back to -1 and hides the
 * text dialog.
 */
package cn.selsalio.view.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.selsalio.R;

/**
 * The letter bar beside the golfer list. Touching a letter tells the listener and shows the
 * letter in the text view given by setTextView.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	/**
	 * Index into LETTERS of the touched letter, or -1 when nothing is touched; it is drawn white
	 * and bold.
	 */
	private int choose = -1;

	private final Paint paint = new Paint();

	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The view that shows the touched letter in large. */
	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		if (height == 0) {
			return;
		}
		float singleHeight = height / (float) LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		// The text size is 80% of a slot, capped at 12dp, so a tall bar does not get oversized
		// letters.
		paint.setTextSize(Math.min(singleHeight * 0.8f, 12 * density));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.WHITE : Color.rgb(0x66, 0x66, 0x66));
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// The baseline sits 80% down each slot. For example, 540 px over 27 letters gives 20
			// px slots, so letter 1 is drawn at y = 20 + 16 = 36.
			float y = singleHeight * i + singleHeight * 0.8f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int height = getHeight();
		// Maps touch Y to a slot: at height 540 and y 100, 100 / 540 * 27 = 5 gives "F". A finger
		// dragged below the bar gives 27 or more, and the range check below ignores it.
		int c = height <= 0 ? -1 : (int) (event.getY() / height * LETTERS.length);
		// Returning true here and at the end consumes the whole gesture, so touches on the bar
		// never reach views underneath.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setBackgroundDrawable(null);
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// The pressed background is set only on DOWN; UP and CANCEL clear it above with a null
			// drawable.
			setBackgroundResource(R.drawable.sidebar_background);
		}
		// Moving inside one slot sends no repeat callbacks; only a change to a valid new index
		// notifies, updates the dialog and redraws.
		if (c != choose && c >= 0 && c < LETTERS.length) {
			choose = c;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(LETTERS[c]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		return true;
	}
}

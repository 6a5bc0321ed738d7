/*
 * Draws a vertical strip of the labels from getLetters, one equal-height slot each, and reports
 * the label under the finger while it is pressed or dragged. onTouchEvent turns the touch Y into a
 * slot index, stores it in mChoose and invalidates. onDraw reads mChoose to darken the background
 * and colour that label red. Lifting or cancelling resets mChoose to -1 without calling the
 * listener.
 */
package com.qualatec.zhihuishequ.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：自上而下画出 # A–Z，手指按下或移动到某个字母时通知监听者
 */
public class QualatecLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	/** 当前按着的字母序号，-1 为没有 */
	private int mChoose = -1;
	private Paint mPaint = new Paint();

	public QualatecLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		mListener = l;
	}

	/** 要显示的字母 */
	protected String[] getLetters() {
		return LETTERS;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String[] letters = getLetters();
		if (letters.length == 0) {
			return;
		}
		if (mChoose != -1) {
			canvas.drawColor(0x40000000);	// 按下时加深背景
		}
		// Each label gets an equal share of the height, and its text is 80% of the smaller of slot
		// height and width. Example: height 540 with 27 labels gives 20px slots and 16px text.
		float singleHeight = (float) getHeight() / letters.length;
		mPaint.setTextSize(Math.min(singleHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			mPaint.setColor(i == mChoose ? Color.RED : Color.DKGRAY);
			// The baseline sits 80% of the way down each slot, which leaves room under the glyph
			// inside its own slot.
			canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 1) - singleHeight * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String[] letters = getLetters();
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			invalidate();
			return true;
		}
		if (getHeight() > 0 && letters.length > 0) {
			// Scales Y to a slot. Example: height 540, 27 labels, y 100 gives 100/540*27 = 5.0,
			// slot 5, "E". A drag above or below the view gives an index outside the range, so it
			// is clamped to the first or last label.
			int c = (int) (event.getY() / getHeight() * letters.length);
			c = Math.max(0, Math.min(c, letters.length - 1));
			// The listener fires only when the slot changes, so moving within one label does not
			// report it again.
			if (c != mChoose) {
				mChoose = c;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(letters[c]);
				}
				invalidate();
			}
		}
		return true;
	}
}

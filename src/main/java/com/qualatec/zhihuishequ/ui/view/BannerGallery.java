/*
 * Turns a Gallery into a banner that moves one item per fling and reports the current index and
 * item count to an optional listener. setAdapter resets the index to 0 and caches the count.
 * onFling moves the index by one within 0 to count-1, then replays a D-pad key so the Gallery
 * scrolls. Set the listener before the adapter to receive the initial (0, count) call.
 */
package com.qualatec.zhihuishequ.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class BannerGallery extends Gallery {
	int curIndex = 0;
	int len = 0;
	onItemChangeListener listener;

	public BannerGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (adapter != null) {
			super.setAdapter(adapter);
			this.curIndex = 0;
			len = adapter.getCount();
			if (listener != null)
				listener.onItemChanged(curIndex, len);
		}
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger moved right, which brings the previous item into view.
		return e2.getX() > e1.getX();
	}

	// Moves exactly one item per fling instead of the default free scrolling
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int kEvent;
		if (isScrollingLeft(e1, e2)) {

			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
			itemChanged(false);

		} else {

			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
			itemChanged(true);
		}
		onKeyDown(kEvent, null);
		return true;
	}

	private void itemChanged(Boolean toNext) {
		if (toNext) {

			// With five items the index stops at 4 going forward and at 0 going back, and no
			// callback fires at either end.
			if (curIndex < len - 1) {
				curIndex++;
				if (listener != null)
					listener.onItemChanged(curIndex, len);
			}
		} else {
			if (curIndex > 0) {
				curIndex--;
				if (listener != null)
					listener.onItemChanged(curIndex, len);
			}
		}
	}

	public void setListener(onItemChangeListener listener) {
		this.listener = listener;
	}

	public interface onItemChangeListener {
		public abstract void onItemChanged(int cur, int count);
	}

}

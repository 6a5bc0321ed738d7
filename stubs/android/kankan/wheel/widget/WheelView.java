package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Stand-in for the android-wheel library's WheelView, written from the app's calls alone
 * (FeeQueryActivity's date picker: setViewAdapter, setCurrentItem, getCurrentItem). It shows the
 * current item between its two neighbours; a swipe turns it by the rows swiped, a tap on a
 * neighbour makes that one current.
 */
public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 3;

	private WheelViewAdapter mAdapter;
	private int mCurrentItem = 0;
	private float mDownY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		setCurrentItem(mCurrentItem);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** 超出范围的序号取最近的一端 */
	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		mCurrentItem = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		removeAllViews();
		for (int i = mCurrentItem - VISIBLE_ITEMS / 2; i <= mCurrentItem + VISIBLE_ITEMS / 2; i++) {
			// 两端以外的位置留空，当前项总在中间
			View item = (i >= 0 && i < mAdapter.getItemsCount()) ? mAdapter.getItem(i, null, this)
					: new View(getContext());
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int itemHeight = getHeight() / VISIBLE_ITEMS;
			if (itemHeight > 0) {
				float dy = event.getY() - mDownY;
				if (Math.abs(dy) > itemHeight / 2) {
					// 向上滑动到后面的项目
					setCurrentItem(mCurrentItem - Math.round(dy / itemHeight));
				} else {
					setCurrentItem(mCurrentItem + (int) (event.getY() / itemHeight) - VISIBLE_ITEMS / 2);
				}
			}
		}
		return true;
	}
}

package org.taptwo.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Stand-in for the ViewFlow library (the auto-play fork with setmSideBuffer, setTimeSpan and
 * startAutoFlowTimer), written from the app's calls alone (MainActivity's banner). It shows the
 * adapter's view at the selected position, tells the switch listener, and with the auto flow
 * timer started moves on to the next position every time span on the main looper.
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private View mCurrentView;
	private int mCurrentPosition = -1;
	private int mSideBuffer = 2;
	private long mTimeSpan = 3000;
	private boolean mAutoFlow = false;
	private ViewSwitchListener mViewSwitchListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mFlowRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAdapter != null && mAdapter.getCount() > 0) {
				setSelection((mCurrentPosition + 1) % mAdapter.getCount());
			}
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnViewSwitchListener(ViewSwitchListener l) {
		mViewSwitchListener = l;
	}

	/**
	 * Views the library keeps loaded on each side for swiping. This stand-in loads only the shown
	 * view (and passes it back to the adapter for reuse), so the value changes nothing.
	 */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		mHandler.removeCallbacks(mFlowRunnable);
		mHandler.postDelayed(mFlowRunnable, mTimeSpan);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		if (mCurrentView != null) {
			removeViewInLayout(mCurrentView);
			mCurrentView = null;
		}
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return mCurrentView;
	}

	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		View old = mCurrentView;
		if (old != null) {
			removeViewInLayout(old);
		}
		// 换下的视图交给适配器复用
		mCurrentView = mAdapter.getView(position, old, this);
		mCurrentPosition = position;
		addViewInLayout(mCurrentView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT), true);
		requestLayout();
		invalidate();
		if (mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(mCurrentView, position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mCurrentView != null) {
			mCurrentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mCurrentView != null) {
			mCurrentView.layout(0, 0, right - left, bottom - top);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoFlow) {
			startAutoFlowTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 界面关闭后不再切换
		mHandler.removeCallbacks(mFlowRunnable);
		super.onDetachedFromWindow();
	}
}

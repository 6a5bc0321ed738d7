/*
 * Combines a ListView, a letter bar and a centered overlay label in one frame. A touch on the bar
 * calls onTouchingLetterChanged, which shows the letter for one second and scrolls to the position
 * the caller registered for it through setAlphabetIndex. That map must match the adapter's rows.
 */
package com.qualatec.zhihuishequ.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.zhihuishequ.R;

import java.util.HashMap;

/**
 * 带字母索引的列表：右侧字母条按下某字母时，列表跳到该字母的首项，并在中间浮出该字母
 */
public class AlphabetListView extends FrameLayout implements QualatecLetterListView.OnTouchingLetterChangedListener {

	public ListView mListView;
	private AlphabetView mAlphabetView;
	private TextView mOverlay;
	/** 字母 → 列表中的首个位置 */
	private HashMap<String, Integer> mAlphabetIndex = new HashMap<String, Integer>();

	private Runnable mHideOverlay = new Runnable() {
		@Override
		public void run() {
			mOverlay.setVisibility(View.GONE);
		}
	};

	public AlphabetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.alphabet_list, this);
		mListView = (ListView) findViewById(R.id.alphabet_list);
		mAlphabetView = (AlphabetView) findViewById(R.id.alphabet_view);
		mAlphabetView.setOnTouchingLetterChangedListener(this);
		// The overlay is added last, so it is drawn above the list and the letter bar in the
		// frame.
		mOverlay = (TextView) View.inflate(context, R.layout.alphabet_overlay, null);
		mOverlay.setVisibility(View.GONE);
		addView(mOverlay, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void setAlphabetIndex(HashMap<String, Integer> index) {
		mAlphabetIndex = index;
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		mOverlay.setText(s);
		mOverlay.setVisibility(View.VISIBLE);
		// Removing the pending hide first restarts the one-second timer on every letter change, so
		// the label stays visible while the finger keeps moving.
		removeCallbacks(mHideOverlay);
		postDelayed(mHideOverlay, 1000);
		// 没有该字母开头的小区时列表不动
		Integer position = mAlphabetIndex.get(s);
		if (position != null) {
			mListView.setSelection(position);
		}
	}

	/** 界面销毁时调用：取消浮层的延时隐藏，并移除浮层 */
	public void destroy() {
		// After this call, letter touches no longer reach this view and no delayed hide remains
		// queued.
		removeCallbacks(mHideOverlay);
		mAlphabetView.setOnTouchingLetterChangedListener(null);
		removeView(mOverlay);
	}
}

/*
 * Lays out letter-bar views at fixed sizes and sends single ACTION_DOWN events to check which
 * letter a y position selects. The first test collects the letters passed to
 * QualatecLetterListView's listener. The second sets AlphabetView's letters through the static
 * initList and expects AlphabetListView to move its inner list to the index mapped to the touched
 * letter.
 */
package com.qualatec.zhihuishequ.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.qualatec.zhihuishequ.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LetterIndexTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** 在 y 处按下字母条 */
	private static void touch(View bar, float y) {
		long t = SystemClock.uptimeMillis();
		// Only a DOWN at x = 5 is sent, so each call starts a fresh gesture.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
	}

	/**
	 * Measuring with EXACTLY specs and then laying out gives the view a known height, and the
	 * letter cells are derived from that height.
	 */
	private static void layout(View v, int width, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
	}

	/** 联系人字母条：# A–Z 自上而下等分，按到哪格报哪个字母 */
	@Test
	public void letterBarReportsTheTouchedLetter() {
		QualatecLetterListView bar = new QualatecLetterListView(mContext, null);
		final List<String> heard = new ArrayList<String>();
		bar.setOnTouchingLetterChangedListener(new QualatecLetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				heard.add(s);
			}
		});
		layout(bar, 30, 270);	// 27 个字母，每格 10

		touch(bar, 5);
		touch(bar, 35);
		touch(bar, 265);
		// 270 / 27 gives 10 per cell: y 5 is cell 0 "#", y 35 is cell 3 "C" (after #, A, B), and y
		// 265 is cell 26 "Z".
		assertEquals("[#, C, Z]", heard.toString());
	}

	/** 小区列表：按下字母条上的字母，列表跳到该字母的标题行 */
	@Test
	public void alphabetListJumpsToTheLetter() {
		AlphabetView.initList(new String[] { "#", "A", "B", "C" });
		AlphabetListView view = new AlphabetListView(mContext, null);
		List<String> villages = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			villages.add(i == 30 ? "C" : "village" + i);
		}
		view.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, villages));
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		index.put("A", 0);
		index.put("C", 30);
		view.setAlphabetIndex(index);
		layout(view, 300, 400);

		View bar = view.findViewById(R.id.alphabet_view);
		// With four letters each cell is height / 4, and 3.5 / 4 of the height is the middle of
		// cell 3, which holds "C", mapped to position 30.
		touch(bar, bar.getHeight() * 3.5f / 4);	// 第 4 格：C
		// A second layout pass lets the list apply the pending selection before the first visible
		// position is read.
		layout(view, 300, 400);
		assertEquals(30, view.mListView.getFirstVisiblePosition());

		view.destroy();
	}
}

package com.qualatec.zhihuishequ.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualatec.zhihuishequ.ui.adapter.FeeQueryDateArrayAdapter;
import com.qualatec.zhihuishequ.ui.adapter.FeeQueryDateNumericAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.taptwo.android.widget.ViewFlow;

/** 费用查询的日期滚轮和主界面的横幅 */
@RunWith(RobolectricTestRunner.class)
public class StandInWidgetsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private static String middle(WheelView wheel) {
		return ((TextView) wheel.getChildAt(1)).getText().toString();
	}

	/** 滚轮：当前项显示在中间，上滑一行到下一项，超出范围取最近的一端 */
	@Test
	public void wheelKeepsTheCurrentItem() {
		WheelView year = new WheelView(mContext, null);
		year.setViewAdapter(new FeeQueryDateNumericAdapter(mContext, 2009, 2019, 5));
		year.setCurrentItem(5);
		assertEquals(5, year.getCurrentItem());
		assertEquals("2014", middle(year));

		year.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		year.layout(0, 0, 100, 150);
		long t = SystemClock.uptimeMillis();
		year.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 120, 0));
		year.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 70, 0));
		assertEquals(6, year.getCurrentItem());
		assertEquals("2015", middle(year));

		WheelView month = new WheelView(mContext, null);
		month.setViewAdapter(new FeeQueryDateArrayAdapter(mContext, new String[] { "01", "02", "03" }, 0));
		month.setCurrentItem(12);
		assertEquals(2, month.getCurrentItem());
	}

	/** 横幅：选中的位置显示并通知监听者；自动播放时每过一个时间间隔移到下一位置 */
	@Test
	public void bannerFlowsOnAfterItsTimeSpan() {
		ViewFlow flow = new ViewFlow(mContext, null);
		final List<Integer> heard = new ArrayList<Integer>();
		flow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				heard.add(position);
			}
		});
		flow.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c", "d", "e", "f", "g")));
		flow.setmSideBuffer(5);
		flow.setTimeSpan(3000);
		flow.setSelection(5);
		flow.startAutoFlowTimer();
		heard.clear();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(0, heard.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("[6]", heard.toString());
		assertEquals("g", ((TextView) flow.getSelectedView()).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals("[6, 0]", heard.toString());
	}
}

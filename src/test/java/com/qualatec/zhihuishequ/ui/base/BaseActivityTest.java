/*
 * Builds two BaseActivity screens, calls sendExitMsg on the second and builds a third afterwards,
 * then idles the main looper so queued work runs. The first two must be finishing and the third
 * must not, so the exit reaches only screens that existed when it was sent.
 */
package com.qualatec.zhihuishequ.ui.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/** 退出时所有打开的界面都关闭，调用之后立即启动的界面（注销后的主界面）保留 */
	@Test
	public void sendExitMsgFinishesOpenScreensOnly() {
		BaseActivity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
		BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();

		second.sendExitMsg();
		BaseActivity next = Robolectric.buildActivity(BaseActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
		assertFalse(next.isFinishing());
	}
}

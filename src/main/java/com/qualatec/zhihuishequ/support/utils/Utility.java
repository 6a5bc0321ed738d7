/*
 * Static helpers for AsyncTask state, dp-to-pixel conversion, bitmap sample sizing and trimming
 * money strings.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用工具方法
 */
public class Utility {
	/** 数字部分（小数最多保留两位）和其后的文字，如 "12.3456元" */
	private static final Pattern NUMBER = Pattern.compile("^(-?\\d*\\.\\d{0,2})\\d*(.*)$", Pattern.DOTALL);

	private Utility() {
	}

	/**
	 * 任务没有创建、已经结束或已被取消时返回 true，此时可以启动新的任务
	 */
	public static boolean isTaskStopped(AsyncTask task) {
		// A pending or running task returns false unless cancel has been requested.
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled();
	}

	/** dp 转为像素 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 计算图片解码的采样率（2 的幂）：解码后像素数不超过 maxNumOfPixels，
	 * 短边不小于 minSideLength；-1 表示不限制
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int w = options.outWidth;
		int h = options.outHeight;
		int sample = 1;
		if (w <= 0 || h <= 0 || maxNumOfPixels == -1)
			return sample;
		// Doubles the sample until the pixel count fits, stopping early if the short side would
		// fall below minSideLength. For 2000x2000 with a cap of 1048576, a sample of 2 gives
		// 1000x1000, which fits.
		while ((long) (w / sample) * (h / sample) > maxNumOfPixels) {
			int next = sample * 2;
			if (minSideLength != -1 && Math.min(w, h) / next < minSideLength)
				break;
			sample = next;
		}
		return sample;
	}

	/**
	 * 金额显示：小数截取到两位，其后的文字（如 "元"）保留；null 显示为空串
	 */
	public static String truncFloatNumber(String number) {
		if (number == null)
			return "";
		Matcher m = NUMBER.matcher(number);
		if (m.matches())
			return m.group(1) + m.group(2);
		return number;
	}
}

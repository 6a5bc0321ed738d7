package com.qualatec.zhihuishequ.support.utils;

import android.util.DisplayMetrics;

/**
 * 公共数据类,缓存一些页面用到的公共数据
 *
 */
public class CommonData {

	/***当前手机的显示参数*****/
	public static DisplayMetrics mDisplayMetrics;

}

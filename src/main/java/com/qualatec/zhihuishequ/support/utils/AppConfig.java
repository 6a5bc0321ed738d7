/*
 * Groups app-wide numeric limits as constants: cache days, message counts, swipe distance, retries
 * and auto-refresh timing. The private constructor keeps the class from being instantiated.
 */
package com.qualatec.zhihuishequ.support.utils;

/**
 * 整个APP的全局变量
 * 
 */
public class AppConfig {

	private AppConfig() {
	}

	/** 缓存资源数据的时间长度  */
	public static final int SAVED_DAYS = 5;

	/** 每次响应缓存的信息条数  */
	public static final int DEFAULT_MSG_COUNT_50 = 50;
	public static final int DEFAULT_MSG_COUNT_25 = 25;
	public static final int DEFAULT_DB_CACHE_COUNT = 50;

	/** 滑动判断的最小距离 */
	public static final int SWIPE_MIN_DISTANCE = 30;

	/** 重试次数 */
	public static final int RETRY_TIMES = 6;

	public static final long AUTO_REFRESH_INITIALDELAY = 9;

	public static final long AUTO_REFRESH_PERIOD = 7;
}

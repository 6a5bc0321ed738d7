/*
 * Converts a Calendar instant into a Chinese lunar date using ICU's ChineseCalendar in the same
 * time zone. It keeps the cycle year, month, leap flag and day, and formats them with the
 * character tables.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;

import java.util.Calendar;

/**
 * 农历日期，年份用干支表示，如 "甲午年五月初八"
 */
public class Lunar {
	private static final String[] GAN = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
	private static final String[] ZHI = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	private static final String[] MONTH = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DIGIT = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	/** 六十年周期中的第几年，1 为甲子 */
	private int mCycleYear;
	/** 0 为正月 */
	private int mMonth;
	private boolean mLeapMonth;
	private int mDay;

	public Lunar(Calendar cal) {
		ChineseCalendar chinese = new ChineseCalendar();
		chinese.setTimeZone(TimeZone.getTimeZone(cal.getTimeZone().getID()));
		chinese.setTimeInMillis(cal.getTimeInMillis());
		// ICU's YEAR here is the year within the 60-year cycle, from 1 to 60.
		mCycleYear = chinese.get(ChineseCalendar.YEAR);
		// ICU months are 0-based, so index 0 reads 正.
		mMonth = chinese.get(ChineseCalendar.MONTH);
		mLeapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		mDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
	}

	public String toCyclicalString() {
		// Cycle year 31 gives index 30, so GAN[0] and ZHI[6], which is 甲午.
		int index = mCycleYear - 1;
		return GAN[index % 10] + ZHI[index % 12] + "年" + (mLeapMonth ? "闰" : "") + MONTH[mMonth] + "月"
				+ dayString();
	}

	/** 初一…初十、十一…二十、廿一…廿九、三十 */
	private String dayString() {
		// Day 8 gives 初八, day 15 gives 十五, and day 23 gives 廿三.
		if (mDay <= 10)
			return "初" + DIGIT[mDay - 1];
		if (mDay < 20)
			return "十" + DIGIT[mDay - 11];
		if (mDay == 20)
			return "二十";
		if (mDay < 30)
			return "廿" + DIGIT[mDay - 21];
		return "三十";
	}
}

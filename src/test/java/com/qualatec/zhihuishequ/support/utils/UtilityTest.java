/*
 * Checks truncFloatNumber: "12.3456" becomes "12.34", so digits are cut rather than rounded to
 * "12.35". A trailing unit is kept, shorter or whole numbers pass through unchanged, and null
 * gives "".
 */
package com.qualatec.zhihuishequ.support.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilityTest {
	/** 金额截到两位小数，后缀文字保留，null 显示为空 */
	@Test
	public void truncFloatNumberKeepsTwoDecimalsAndSuffix() {
		assertEquals("12.34", Utility.truncFloatNumber("12.3456"));
		assertEquals("12.34元", Utility.truncFloatNumber("12.3456元"));
		assertEquals("0.5元", Utility.truncFloatNumber("0.5元"));
		assertEquals("85", Utility.truncFloatNumber("85"));
		assertEquals("85元", Utility.truncFloatNumber("85元"));
		assertEquals("", Utility.truncFloatNumber(null));
	}
}

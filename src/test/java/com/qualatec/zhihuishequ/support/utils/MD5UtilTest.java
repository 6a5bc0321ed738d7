/*
 * Checks that MD5Util.getMD5String gives the same lowercase hex digest as commons-codec's md5Hex
 * for ASCII, symbol and Chinese passwords.
 */
package com.qualatec.zhihuishequ.support.utils;

import static org.junit.Assert.assertEquals;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class MD5UtilTest {
	/** 注册用 MD5Util，登录和修改密码用 DigestUtils：同一密码必须得到同一摘要 */
	@Test
	public void registrationHashEqualsLoginHash() {
		for (String pwd : new String[] { "123456", "Abc!9", "智慧社区密码" }) {
			assertEquals(DigestUtils.md5Hex(pwd), MD5Util.getMD5String(pwd));
		}
	}
}

package com.qualatec.zhihuishequ.support.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要：注册时与登录、修改密码时的结果必须一致，所以同样交给 DigestUtils.md5Hex
 */
public class MD5Util {
	private MD5Util() {
	}

	/** 返回字符串 UTF-8 字节的 MD5，32 位小写十六进制 */
	public static String getMD5String(String s) {
		return DigestUtils.md5Hex(s);
	}
}

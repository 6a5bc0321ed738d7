package com.qualatec.zhihuishequ.support.http;

public enum HttpMethod {
	/** 方式：Post方式上传。 */				Post,
	/** 方式：Get方式下载。 */ 				Get,
	/** 方式：响应头像 */					Get_AVATAR_File,
	/** 方式：响应图片 */					Get_PICTURE_FILE;

}

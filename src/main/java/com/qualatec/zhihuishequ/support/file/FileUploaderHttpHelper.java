/*
 * Holds only the upload callback interface, which reports a transferred count and then completion.
 */
package com.qualatec.zhihuishequ.support.file;

public class FileUploaderHttpHelper {
	/**
	 * 上传进度提供器
	 */
	public interface ProgressListener {
		public abstract void transferred(long number);
		public abstract void completed();
	}
}

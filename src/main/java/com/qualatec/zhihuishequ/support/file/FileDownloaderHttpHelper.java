/*
 * Holds only the callback interface through which a download reports its total and downloaded
 * counts.
 */
package com.qualatec.zhihuishequ.support.file;

public class FileDownloaderHttpHelper {
	 /**
     * 下载进度监听器
     */
	public interface DownloadListener {
	  public  void pushProgress(int total, int downloaded);
	  
	}
}

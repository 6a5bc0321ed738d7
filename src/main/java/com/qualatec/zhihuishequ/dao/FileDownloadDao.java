/*
 * Runs a single file download by passing the stored URL and save path, plus the caller's listener,
 * to the HttpUtility singleton and returning its boolean.
 */
package com.qualatec.zhihuishequ.dao;

import com.qualatec.zhihuishequ.support.file.FileDownloaderHttpHelper;
import com.qualatec.zhihuishequ.support.http.HttpUtility;

import java.util.HashMap;

public class FileDownloadDao {
    private String mUrl;
    private String mSavePath;
    private HashMap<String, String> mParams;

    public FileDownloadDao(String url, String savePath) {
        mUrl = url;
        mSavePath = savePath;
    }

    public boolean download(FileDownloaderHttpHelper.DownloadListener listener) {
        return HttpUtility.getInstance().executeDownloadTask(mUrl, mSavePath, listener);
    }
}

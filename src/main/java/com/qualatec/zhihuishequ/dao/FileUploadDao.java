/*
 * Uploads one file with form parameters. upload() reads the target URL from a string resource,
 * hands the URL, the parameters, the file path and a progress listener to the HttpUtility
 * singleton, then parses the returned text into FileUploadResult with Gson. ZHSQException and Gson
 * syntax errors are printed and turned into null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.FileUploadResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileUploaderHttpHelper;
import com.qualatec.zhihuishequ.support.http.HttpUtility;

import java.util.HashMap;

/**
 * @descrip 文件上传
 */
public class FileUploadDao {
    private HashMap<String, String> mParams;
    private String mPath;

    public FileUploadDao(String path, HashMap<String, String> params) {
        mPath = path;
        mParams = params;
    }

    public FileUploadResult upload(FileUploaderHttpHelper.ProgressListener listener) {
        GlobalContext globalContext = GlobalContext.getInstance();
        // The URL comes from resources, not the constructor, so every instance posts to the same
        // endpoint.
        String url = globalContext.getString(R.string.upload_img_url);
        try {
            String result = HttpUtility.getInstance().executeUploadTask(url, mParams, mPath,
                    listener);
            Gson gson = new Gson();
            // Gson returns null when the response text is null, so a null return can also mean the
            // server sent nothing.
            return gson.fromJson(result, FileUploadResult.class);
        } catch (ZHSQException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}

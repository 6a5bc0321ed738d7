/*
 * Submits user feedback. commit() builds a JSON array of four single-key objects and passes its
 * text to the inherited execute. JSON, ZHSQException and Gson parse failures are caught and
 * produce null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.FeedBackResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackDao extends BaseDao<FeedBackResult> {
    private String mUserId; // 用户Id
    private String mAppId; // app Id
    private String mVersionId; // app Version Id
    private String mContent; // 意见反馈内容

    /**
     * The parameter order is userId, versionId, appId, content, which differs from both the field
     * order and the request order. All four are Strings, so swapped arguments compile and are
     * silently sent under the wrong keys.
     */
    public FeedBackDao(String userId, String versionId, String appId, String content) {
        super(R.string.feedback_interface, R.string.feedback_commit_method);
        mVersionId = versionId;
        mAppId = appId;
        mUserId = userId;
        mContent = content;
    }

    public FeedBackResult commit() {
        try {
            // The objects are added in the fixed order verId, appId, userId, content. A null value
            // leaves its object empty, because org.json's put with null removes the key.
            JSONArray jArray = new JSONArray();

            JSONObject jVersionId = new JSONObject();
            jVersionId.put("verId", mVersionId);
            jArray.put(jVersionId);

            JSONObject jAppId = new JSONObject();
            jAppId.put("appId", mAppId);
            jArray.put(jAppId);

            JSONObject jUserId = new JSONObject();
            jUserId.put("userId", mUserId);
            jArray.put(jUserId);

            JSONObject jContent = new JSONObject();
            jContent.put("content", mContent);
            jArray.put(jContent);

            return execute(jArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ZHSQException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            AppLogger.e(e.getMessage());
        }
        return null;
    }
}

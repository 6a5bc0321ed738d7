/*
 * Deletes forum posts by id using the same request shape as comment deletion. A null or empty list
 * returns null before any call. Otherwise a one-element array holding {"list": id-array text} is
 * passed to the inherited execute, and every caught failure also yields null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteForumPostDao extends BaseDao<CommonResult> {
    private List<String> mPostIdList;

    public DeleteForumPostDao(List<String> postIdList) {
        super(R.string.forum_interface, R.string.forum_delete_post_method);
        mPostIdList = postIdList;
    }

    public CommonResult delete() {
        // Guarding here means execute is reached only with at least one id.
        if (mPostIdList == null || mPostIdList.isEmpty()) { // 待删除帖子列表为空
            return null;
        }
        try {
            JSONArray jArray = new JSONArray();

            JSONObject jList = new JSONObject();
            JSONArray jIdList = new JSONArray();
            for (int i = 0; i < mPostIdList.size(); i++) {
                jIdList.put(mPostIdList.get(i));
            }
            // toString() makes the ids an escaped string inside the object, so the server receives
            // text rather than a JSON array under "list".
            jList.put("list", jIdList.toString());
            jArray.put(jList);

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

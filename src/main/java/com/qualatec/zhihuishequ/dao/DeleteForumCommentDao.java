/*
 * Deletes forum comments by id. delete() returns null without any request when the list is null or
 * empty. Otherwise it wraps the ids in a one-element JSON array and passes that array's text to
 * the inherited execute. JSON, ZHSQException and Gson parse failures also end in null.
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

public class DeleteForumCommentDao extends BaseDao<CommonResult> {
    private List<String> mCommentIdList;

    public DeleteForumCommentDao(List<String> commentIdList) {
        super(R.string.forum_interface, R.string.forum_delete_post_method);
        mCommentIdList = commentIdList;
    }

    public CommonResult delete() {
        // This early null looks the same to callers as a failed request, so they cannot tell
        // "nothing to delete" from an error.
        if (mCommentIdList == null || mCommentIdList.isEmpty()) { // 待删除评论列表为空
            return null;
        }
        try {
            JSONArray jArray = new JSONArray();

            JSONObject jList = new JSONObject();
            JSONArray jIdList = new JSONArray();
            for (int i = 0; i < mCommentIdList.size(); i++) {
                jIdList.put(mCommentIdList.get(i));
            }
            // The id array goes in as text. Ids 7 and 9 produce [{"list":"[\"7\",\"9\"]"}], not a
            // nested array.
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

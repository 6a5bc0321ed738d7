/*
 * Posts a comment on a forum post for a user in a district and returns the parsed server reply.
 * The constructor fixes the forum interface and comment method through BaseDao. commit() builds a
 * JSON object with userId, districtId, content and the post id under the key invitationId. It
 * nests that object's text as a string under the record key, wraps it in a one-element array and
 * sends it through execute.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.AddForumCommentResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddForumCommentDao extends BaseDao<AddForumCommentResult> {

	private String mUserId;
	private String mDistrictId;
	private String mContent;
	private String mPostId;

	public AddForumCommentDao(String userId, String districtId, String content,
			String postId) {
		super(R.string.forum_interface, R.string.forum_comment_method);
		this.mUserId = userId;
		this.mDistrictId = districtId;
		this.mContent = content;
		this.mPostId = postId;
	}

	/**
	 * Every caught failure (JSON building, the request's ZHSQException, a reply Gson can't parse)
	 * is logged and becomes a null return instead of an exception.
	 */
	public AddForumCommentResult commit() {
		GlobalContext globalContext = GlobalContext.getInstance();
		try {
			JSONArray jArray = new JSONArray();
			JSONObject jRecord = new JSONObject();
			JSONObject json = new JSONObject();
			json.put("userId", mUserId);
			json.put("districtId", mDistrictId);
			json.put("content", mContent);
			json.put("invitationId", mPostId);
			jRecord.put(globalContext.getString(R.string.record),
					json.toString());
			jArray.put(jRecord);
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

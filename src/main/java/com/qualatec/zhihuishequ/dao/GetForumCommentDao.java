/*
 * Builds a request for one page of a forum post's comments and sends it through the inherited
 * execute call. The constructor hands the interface and method resource ids to BaseDao and stores
 * the seven query values. get packs those values into a JSON object, nests that object's text
 * under "map" in a one-element array, and returns what execute returns. It returns null if
 * building, sending or parsing fails.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetForumCommentResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetForumCommentDao extends BaseDao<GetForumCommentResult>
{
	private String mCommentId;
	private String mFlag;
	private String mUserId; 
	private String mDistrictId; 
	private String mInvitationId; 
	private String mCurrentPage; 
	private String mShowCount; 
	
	public GetForumCommentDao(String districtId, String userId, String invitationId, String commentId, String flag, String currentPage, String showCount)
	{
		super(R.string.forum_interface, R.string.forum_comment_list_method);
		mDistrictId = districtId;
		mUserId = userId;
		mInvitationId = invitationId;
		mFlag = flag;
		mCurrentPage = currentPage;
		mShowCount = showCount;
		mCommentId = commentId;
	}
	
	public GetForumCommentResult get()
	{
		try
		{
			JSONArray jArray = new JSONArray();
			JSONObject jMap = new JSONObject();
			
			JSONObject json = new JSONObject();
			json.put("commentsId", mCommentId);
			json.put("flag", mFlag);
			json.put("userId", mUserId);
			json.put("districtId", mDistrictId);
			json.put("ivitationId", mInvitationId);
			json.put("currentPage", mCurrentPage);
			json.put("showCount", mShowCount);
			// The inner object goes in as a string, so the server receives JSON text embedded in
			// JSON rather than a nested object.
			jMap.put("map", json.toString());
			jArray.put(jMap);
			
			return execute(jArray.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(ZHSQException e)
		{
			e.printStackTrace();
		}
		catch(JsonSyntaxException e)
		{
			AppLogger.e(e.getMessage());
		}
		
		// Reached only after one of the three exceptions above has been printed or logged, so null
		// is the only failure signal callers get.
		return null;
	}
}

/*
 * Requests one page of forum posts for a district through the inherited execute call. The
 * constructor stores eight string values and passes the interface and method ids to BaseDao. get
 * turns the values into a JSON object, nests its text under "map" in a one-element array and
 * returns the parsed result. Any JSON, request or Gson syntax error is printed or logged and gives
 * null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetForumPostResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetForumPostDao extends BaseDao<GetForumPostResult>
{
	private String mInvitationId;
	private String mFlag;
	private String mUserId; 
	private String mVillageId; 
	private String mType; 
	private String mCurrentPage; 
	private String mShowCount; 
	private String mIsMyPost; 
	
	public GetForumPostDao(String userId, String villageId, String invitationId, 
			String flag, String type, String isMyPost, String currentPage, String showCount)
	{
		super(R.string.forum_interface, R.string.forum_post_list_method);
		mUserId = userId;
		mFlag = flag;
		mType = type;
		mIsMyPost = isMyPost;
		mInvitationId = invitationId;
		mVillageId = villageId;
		mCurrentPage = currentPage;
		mShowCount = showCount;
	}
	
	public GetForumPostResult get()
	{
		try
		{
			JSONArray jArray = new JSONArray();
			JSONObject jMap = new JSONObject();
			
			JSONObject json = new JSONObject();
			// The villageId constructor argument is sent under the districtId key.
			json.put("districtId", mVillageId);
			// invitationId and flag are sent as a pair, and only when both are non-null. For
			// example, passing a null invitationId also drops a non-null flag from the request.
			if(mInvitationId != null && mFlag != null)
			{
				json.put("invitationId", mInvitationId);
				json.put("flag", mFlag);
			}
			json.put("userId", mUserId);
			json.put("postType", mType);
			json.put("isMyPos", mIsMyPost);
			json.put("currentPage", mCurrentPage);
			json.put("showCount", mShowCount);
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
		
		// Reached only after a caught exception; callers cannot tell which of the three failures
		// happened.
		return null;
	}
}

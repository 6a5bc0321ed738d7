/*
 * Fetches a page of government messages for one user and district through the inherited execute
 * call. The constructor reads the id straight off the given User, so a null user fails at
 * construction. get looks up every JSON key from string resources through the GlobalContext
 * singleton, so that context must be ready before get runs. Request failures from execute are
 * rethrown to the caller, while JSON build or Gson syntax errors yield null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetGovernMsgResult;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGovernMsgDao extends BaseDao<GetGovernMsgResult>
{
	private String mMsgId;
	private String mFlag;
	private String mUserId;
	private String mVillageId;
	private String mMsgType;
	private int mPageNo;
	private int mPageLines;

	public GetGovernMsgDao(User user, String villageId, String msgType, 
			String msgId, String flag, int pageNo, int pageLines)
	{
		super(R.string.govern_msg_interface, R.string.govern_msg_get_method);
		mUserId = user.userId;
		mVillageId = villageId;
		mMsgType = msgType;
		mMsgId = msgId;
		mFlag = flag;
		mPageNo = pageNo;
		mPageLines = pageLines;
	}
	
	public GetGovernMsgResult get() throws ZHSQException
	{
		GlobalContext globalContext = GlobalContext.getInstance();
		
		try
		{
			JSONArray jArray = new JSONArray();
			JSONObject jRecord = new JSONObject();
			
			JSONObject json = new JSONObject();
			// flag is sent only together with a message id; with a null msgId, a non-null flag is
			// dropped.
			if(mMsgId != null)
			{
				json.put(globalContext.getString(R.string.flag), mFlag);
				json.put(globalContext.getString(R.string.msg_id), mMsgId);
			}
			json.put(globalContext.getString(R.string.user_id), mUserId);
			json.put(globalContext.getString(R.string.district_id), mVillageId);
			// Page number and page size are put as JSON numbers here, not as strings.
			json.put(globalContext.getString(R.string.current_page), mPageNo);
			json.put(globalContext.getString(R.string.show_count), mPageLines);
			json.put(globalContext.getString(R.string.msg_type), mMsgType);
			// The inner object's text is stored under the key read from the record resource.
			jRecord.put(globalContext.getString(R.string.record), json.toString());
			jArray.put(jRecord);
			
			return execute(jArray.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(ZHSQException e)
		{
			e.printStackTrace();
			// Rethrown after printing, so callers can tell a failed request apart from a null
			// result caused by a JSON or syntax error.
			throw e;
		}
		catch(JsonSyntaxException e)
		{
			AppLogger.e(e.getMessage());
		}
		
		return null;
	}
}

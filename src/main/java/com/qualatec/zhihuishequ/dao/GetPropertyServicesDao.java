/*
 * Requests a page of property service records for one user and district through the inherited
 * execute call. Each get call looks up its keys from string resources via the GlobalContext
 * singleton. The values go into one JSON object, placed under the record key of a one-element
 * array, and are sent. Every caught failure, including a request error, ends in a null result.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetPropertyServicesResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPropertyServicesDao extends BaseDao<GetPropertyServicesResult>
{
	private String mUserId;
	private String mVillageId;
	private String mOnlineServicesId;
	private String mOnlineServicesType;
	private String mStatus;
	private String mFlag;
	private int mPageNo;
	private int mPageLines;

	public GetPropertyServicesDao(String userId, String villageId, String onlineServicesType, String onlineServicesId, 
			String flag, String status, int pageNo, int pageLines)
	{
		super(R.string.property_services_interface, R.string.property_services_select_method);
		mUserId = userId;
		mVillageId = villageId;
		mOnlineServicesType = onlineServicesType;
		mOnlineServicesId = onlineServicesId;
		mFlag = flag;
		mStatus = status;
		mPageNo = pageNo;
		mPageLines = pageLines;
	}
	
	public GetPropertyServicesResult get()
	{
		GlobalContext globalContext = GlobalContext.getInstance();
		
		try
		{
			JSONArray jArray = new JSONArray();
			JSONObject jRecord = new JSONObject();
			
			JSONObject json = new JSONObject();
			// A service id takes precedence over status. With both set, flag and the id are sent
			// and status is left out; status is sent only when the id is null. For example, id
			// "12" with status "1" sends flag and id but no status.
			if(mOnlineServicesId != null)
			{
				json.put(globalContext.getString(R.string.flag), mFlag);
				json.put(globalContext.getString(R.string.online_services_id), mOnlineServicesId);
			}
			else if(mStatus != null)
			{
				json.put(globalContext.getString(R.string.status), mStatus);
			}
			json.put(globalContext.getString(R.string.user_id), mUserId);
			json.put(globalContext.getString(R.string.district_id), mVillageId);
			// Page number and page size are put as JSON numbers.
			json.put(globalContext.getString(R.string.current_page), mPageNo);
			json.put(globalContext.getString(R.string.show_count), mPageLines);
			json.put(globalContext.getString(R.string.online_services_type), mOnlineServicesType);
			// The object itself is nested here, not its string form, so the record value is a JSON
			// object rather than the quoted text GetGovernMsgDao sends.
			jRecord.put(globalContext.getString(R.string.record), json);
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
		}
		catch(JsonSyntaxException e)
		{
			AppLogger.e(e.getMessage());
		}
		
		return null;
	}
}

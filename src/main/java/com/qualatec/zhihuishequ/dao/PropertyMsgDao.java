/*
 * Fetches property notices through execute inherited from BaseDao, bound to the interface and
 * method resource ids given to super. Both get forms build a parameter object, store its
 * serialized text under the record key, and send it as a one-element array. The no-argument form
 * asks for the first page of ten with the isFirstInit flag. The maxMsgId form asks for fifteen
 * with operateStatus "1" and the current largest id. Any JSON, request or Gson failure is logged
 * and yields null.
 */
package com.qualatec.zhihuishequ.dao;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.PropertyMsgResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物业通知公告
 */
@SuppressWarnings("unused")
public class PropertyMsgDao extends BaseDao<PropertyMsgResult> {

    private String mUserId;
    private String mVillageId;
    private String mMsgType;
    /**
     * Sent as isFirstInit only by get(); get(String) does not send it.
     */
    private boolean mFirst;

    public PropertyMsgDao(String userId, String villageId, String msgType, boolean first) {
        super(R.string.property_msg_interface, R.string.property_msg_method);
        this.mUserId = userId;
        this.mVillageId = villageId;
        this.mMsgType = msgType;
        this.mFirst = first;
    }

    /**
     * Returns the parsed result, or null if building the JSON, the request (ZHSQException) or Gson
     * parsing fails, so callers must null-check.
     */
    public PropertyMsgResult get() {
        GlobalContext globalContext = GlobalContext.getInstance();
        Log.e("getMsg", "getMsg");
        try {
            JSONArray jArray = new JSONArray();
            JSONObject jRecord = new JSONObject();

            JSONObject json = new JSONObject();
            json.put(globalContext.getString(R.string.user_id), mUserId);
            json.put(globalContext.getString(R.string.district_id), mVillageId);
            json.put(globalContext.getString(R.string.msg_type), mMsgType);
            // Page and count are sent as the strings "1" and "10", so this call always asks for
            // the first page only.
            json.put(globalContext.getString(R.string.current_page), "1");
            json.put(globalContext.getString(R.string.show_count), "10");
            json.put(globalContext.getString(R.string.isFirstInit), mFirst);
            // isFormalUser and mobileNo are sent only when getCurrentUser() is not null; otherwise both
            // keys are left out.
            if (globalContext.getCurrentUser() != null) {
                json.put("isFormalUser", globalContext.getCurrentUser().status.equals("5"));//5为正式用户
                json.put("mobileNo", GlobalContext.getInstance().getCurrentUser().mobileNo);
            }

            // The parameters go in as a string, not an object, so the body looks like [{"<record
            // key>":"{...}"}] with the inner JSON escaped.
            jRecord.put(globalContext.getString(R.string.record), json.toString());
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

    /**
     * Unlike get(), this sends operateStatus and maxMsgId and a count of "15"; org.json drops the
     * maxMsgId key entirely if it is null.
     */
    public PropertyMsgResult get(String maxMsgId) {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();
            JSONObject jRecord = new JSONObject();

            JSONObject json = new JSONObject();
            json.put(globalContext.getString(R.string.user_id), mUserId);
            json.put(globalContext.getString(R.string.district_id), mVillageId);
            json.put(globalContext.getString(R.string.msg_type), mMsgType);
            json.put(globalContext.getString(R.string.current_page), "1");
            json.put(globalContext.getString(R.string.show_count), "15");
            json.put("operateStatus", "1");// 操作标识
            json.put("maxMsgId", maxMsgId);// 当前最大消息id
            // Same guard as in get(): both user keys are added only when a current user exists.
            if (globalContext.getCurrentUser() != null) {
                json.put("isFormalUser", globalContext.getCurrentUser().status.equals("5"));//5为正式用户
                json.put("mobileNo", GlobalContext.getInstance().getCurrentUser().mobileNo);
            }

            // Same nested-string envelope as get(), so the server sees both requests in one shape.
            jRecord.put(globalContext.getString(R.string.record), json.toString());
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

/*
 * Deletes online service records by id through BaseDao's execute. Each id becomes an object keyed
 * by the online_services_id resource string, the objects are gathered under "list", and that
 * object's text is the single element of the outer array. Returns the parsed CommonResult, or null
 * when JSON building, the request or Gson parsing fails.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除在线客服记录
 */
public class UpdatePropertyServicesDao extends BaseDao<CommonResult> {

    private List<String> mIdList;

    public UpdatePropertyServicesDao(List<String> idList) {
        super(R.string.property_services_interface, R.string.property_services_update_method);
        this.mIdList = idList;
    }

    public CommonResult delete() {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jIdList = new JSONArray();
            // mIdList must not be null; an empty list still sends {"list":[]}, and duplicate ids
            // are sent as given.
            for (int i = 0; i < mIdList.size();i++) {
                JSONObject jId = new JSONObject();
                jId.put(globalContext.getString(R.string.online_services_id), mIdList.get(i));
                jIdList.put(jId);
            }

            JSONObject jList = new JSONObject();
            jList.put("list", jIdList);

            JSONArray jArray = new JSONArray();
            // The outer array holds a string, not an object, so the body is ["{\"list\":[...]}"].
            jArray.put(jList.toString());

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

/*
 * Requests property management fees for one user, village and date. get() writes the three values
 * into an inner object, stores that object's text under the record key of a one-element array, and
 * returns what the inherited execute yields for that array's text. Every caught failure ends in
 * null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.FeeQueryResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descrip 物管费查询
 */
public class FeeQueryDao extends BaseDao<FeeQueryResult> {
    private String mUserId;
    private String mVillageId;
    /**
     * The date is passed through unchanged as the value for the create_date_str key; its format is
     * not checked here.
     */
    private String mDate;

    public FeeQueryDao(String userId, String villageId, String date) {
        super(R.string.fee_query_interface, R.string.fee_query_method);
        mUserId = userId;
        mVillageId = villageId;
        mDate = date;
    }

    public FeeQueryResult get() {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();
            JSONObject jRecord = new JSONObject();
            JSONObject json = new JSONObject();
            json.put(globalContext.getString(R.string.user_id), mUserId);
            json.put(globalContext.getString(R.string.create_date_str), mDate);
            // This is the only key written as a literal; the others come from string resources.
            json.put("districtId", mVillageId);
            // Stored as text, so the server receives the inner object as an escaped string. Any
            // null field is dropped, because org.json's put with a null value removes the key.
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

/*
 * Removes saved villages for one user in a single request. delete() puts the user id and an array
 * of village ids into an inner object, stores that object's text under a record key in a
 * one-element JSON array, and passes the array's text to the inherited execute. JSON building
 * errors, ZHSQException and Gson parse errors are all caught and printed or logged, so the caller
 * gets either the parsed result or null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.DeleteFavoriteVillageResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descrip 删除已收藏的小区
 */
public class DeleteFavoriteVillageDao extends BaseDao<DeleteFavoriteVillageResult> {
    private String mUserId;
    /**
     * This list must be non-null when delete() runs, because the loop calls size() without a
     * guard. An empty list still sends a request, with an empty id array.
     */
    private ArrayList<String> mVillageIdList;

    public DeleteFavoriteVillageDao(String userId, ArrayList<String> villageIdList) {
        super(R.string.favorite_village_interface, R.string.favorite_village_delete_method);
        mUserId = userId;
        mVillageIdList = villageIdList;
    }

    public DeleteFavoriteVillageResult delete() {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();

            JSONObject jRecord = new JSONObject();

            JSONArray jIdList = new JSONArray();
            for (int i = 0; i < mVillageIdList.size(); i++) {
                jIdList.put(mVillageIdList.get(i));
            }

            JSONObject json = new JSONObject();
            json.put(globalContext.getString(R.string.user_id), mUserId);
            json.put(globalContext.getString(R.string.district_id_list), jIdList);

            // The inner object is stored as its string form, not as a nested object. For ids a and
            // b, the record value is escaped text containing ["a","b"].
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

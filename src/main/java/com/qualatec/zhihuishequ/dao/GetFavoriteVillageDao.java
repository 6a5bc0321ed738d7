/*
 * Fetches the villages a user has saved. get() sends a one-element array holding an object keyed
 * by the user_id resource string through the inherited execute and returns its result.
 * ZHSQException is printed and rethrown, and JSON or Gson parse failures return null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetFavoriteVillageResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descrip 获取已收藏小区列表
 */
public class GetFavoriteVillageDao extends BaseDao<GetFavoriteVillageResult> {
    private String mUserId;

    public GetFavoriteVillageDao(String userId) {
        super(R.string.favorite_village_interface, R.string.favorite_village_get_by_userid_method);
        mUserId = userId;
    }

    public GetFavoriteVillageResult get() throws ZHSQException {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();
            JSONObject json = new JSONObject();
            // Sent as a direct field of the object, not as record text the way the delete request
            // wraps it. A null user id leaves the object empty.
            json.put(globalContext.getString(R.string.user_id), mUserId);
            jArray.put(json);
            return execute(jArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ZHSQException e) {
            e.printStackTrace();
            // Rethrowing means a null return signals only a local JSON or parse failure, never a
            // request error.
            throw e;
        } catch (JsonSyntaxException e) {
            AppLogger.e(e.getMessage());
        }
        return null;
    }
}

/*
 * Loads the city list. get() uses the same interface and method resources as the country query,
 * but with a fixed distId of "0", page "1" and showCount "100". These are sent as three single-key
 * objects through the inherited execute. ZHSQException is rethrown, and JSON or Gson parse
 * failures return null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetCityResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCityDao extends BaseDao<GetCityResult> {
    public GetCityDao() {
        super(R.string.village_interface, R.string.village_get_country_method);
    }

    public GetCityResult get() throws ZHSQException {
        try {
            JSONArray jArray = new JSONArray();

            JSONObject jDistId = new JSONObject();
            // All three values are sent as strings, not numbers.
            jDistId.put("distId", "0");
            jArray.put(jDistId);

            JSONObject jCurrentPage = new JSONObject();
            jCurrentPage.put("currentPage", "1");
            jArray.put(jCurrentPage);

            JSONObject jShowCount = new JSONObject();
            jShowCount.put("showCount", "100");
            jArray.put(jShowCount);

            return execute(jArray.toString());
        } catch (ZHSQException e) {
            e.printStackTrace();
            // This is caught first and rethrown, so only the other two failure types reach the
            // final return null.
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            AppLogger.e(e.getMessage());
        }
        return null;
    }
}

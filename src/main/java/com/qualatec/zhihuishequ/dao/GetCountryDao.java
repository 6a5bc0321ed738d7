/*
 * Lists the entries under a given distId. get() sends the caller's distId with page "1" and
 * showCount "100" as three single-key objects through the inherited execute. ZHSQException
 * propagates to the caller, and JSON or Gson parse failures give null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetCountryResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCountryDao extends BaseDao<GetCountryResult> {
    private String mDistId;

    public GetCountryDao(String distId) {
        super(R.string.village_interface, R.string.village_get_country_method);
        mDistId = distId;
    }

    public GetCountryResult get() throws ZHSQException {
        try {
            JSONArray jArray = new JSONArray();

            JSONObject jDistId = new JSONObject();
            // A null distId leaves this object empty, because org.json's put with null removes the
            // key.
            jDistId.put("distId", mDistId);
            jArray.put(jDistId);

            JSONObject jCurrentPage = new JSONObject();
            // Paging is fixed to one page of showCount "100", so anything the server pages beyond
            // that is not fetched by this method.
            jCurrentPage.put("currentPage", "1");
            jArray.put(jCurrentPage);

            JSONObject jShowCount = new JSONObject();
            jShowCount.put("showCount", "100");
            jArray.put(jShowCount);

            return execute(jArray.toString());
        } catch (ZHSQException e) {
            e.printStackTrace();
            // Printed and then rethrown, so callers must catch ZHSQException as well as check for
            // null.
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            AppLogger.e(e.getMessage());
        }
        return null;
    }
}

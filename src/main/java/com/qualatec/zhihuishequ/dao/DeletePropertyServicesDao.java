/*
 * Deletes property-service entries by id. delete() turns each id into a one-key object keyed by
 * the online_services_id resource string, collects the text of those objects in an array under
 * "list", and passes a one-element array holding that object to the inherited execute. JSON,
 * ZHSQException and Gson parse failures are caught and return null.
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

public class DeletePropertyServicesDao extends BaseDao<CommonResult> {
    /**
     * Must be non-null, because delete() calls size() without a guard. An empty list sends
     * [{"list":[]}].
     */
    private List<String> mIdList;
    public DeletePropertyServicesDao(List<String> idList) {
        super(R.string.property_services_interface, R.string.property_services_delete_method);
        mIdList = idList;
    }

    public CommonResult delete() {
        GlobalContext globalContext = GlobalContext.getInstance();

        try {
            JSONArray jIdList = new JSONArray();
            for (int i = 0; i < mIdList.size(); i++) {
                JSONObject jId = new JSONObject();
                jId.put(globalContext.getString(R.string.online_services_id), mIdList.get(i));
                // Each entry is the text of its object. Two ids give a list of two strings, each
                // holding an escaped object.
                jIdList.put(jId.toString());
            }

            JSONObject jList = new JSONObject();
            // Unlike its entries, the list itself is added as a real JSON array.
            jList.put("list", jIdList);

            JSONArray jArray = new JSONArray();
            jArray.put(jList);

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

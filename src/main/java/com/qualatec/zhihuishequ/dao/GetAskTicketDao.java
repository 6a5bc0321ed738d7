/*
 * Fetches one questionnaire for a user in a village. get() sends an array of three single-key
 * objects (user id, district id, "qsId") in that order through the inherited execute.
 * ZHSQException is printed and rethrown to the caller. JSON building and Gson parse failures
 * return null instead.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.GetAskTicketResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descrip 获取问卷
 */
public class GetAskTicketDao extends BaseDao<GetAskTicketResult> {
    private String mUserId;
    private String mVillageId;
    /**
     * 问卷ID
     */
    private String mAskTicketId;

    public GetAskTicketDao(String userId, String villageId, String askTicketId) {
        super(R.string.ask_ticket_interface, R.string.ask_ticket_get_method);
        mUserId = userId;
        mVillageId = villageId;
        mAskTicketId = askTicketId;
    }

    /**
     * The throws clause exists only because of the rethrow below. Callers must handle
     * ZHSQException and must also check for null.
     */
    public GetAskTicketResult get() throws ZHSQException {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();

            JSONObject jUserId = new JSONObject();
            jUserId.put(globalContext.getString(R.string.user_id), mUserId);
            jArray.put(jUserId);

            JSONObject jDistrictId = new JSONObject();
            jDistrictId.put(globalContext.getString(R.string.district_id), mVillageId);
            jArray.put(jDistrictId);

            JSONObject jTicketId = new JSONObject();
            // This key is a literal, while the other two come from string resources.
            jTicketId.put("qsId", mAskTicketId);
            jArray.put(jTicketId);

            return execute(jArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ZHSQException e) {
            e.printStackTrace();
            // Rethrowing lets callers tell request errors apart from the null returned for local
            // JSON or parse failures.
            throw e;
        } catch (JsonSyntaxException e) {
            AppLogger.e(e.getMessage());
        }
        return null;
    }
}

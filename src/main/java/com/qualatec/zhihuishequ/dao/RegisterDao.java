/*
 * Sends a registration request with phone number, password, code and district id through BaseDao's
 * execute, using the register interface and method resource ids. The four values are put in one
 * object keyed by resource strings, that object's text is stored under the map key, and the result
 * is wrapped in a one-element array. A parsed RegisterResult is returned, or null when JSON
 * building, the request or Gson parsing fails.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.RegisterResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterDao extends BaseDao<RegisterResult> {

    private String mTel;
    private String mPassword;
    private String mCode;
    private String mDistrictId;

    public RegisterDao(String tel, String password, String code, String districtId) {
        super(R.string.register_interface, R.string.register_method);
        this.mTel = tel;
        this.mPassword = password;
        this.mCode = code;
        this.mDistrictId = districtId;
    }

    /**
     * Each call builds a fresh body from the fields; null means failure and carries no reason to
     * the caller.
     */
    public RegisterResult register() {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();
            JSONObject jRecord = new JSONObject();

            JSONObject json = new JSONObject();
            json.put(globalContext.getString(R.string.tel), mTel);
            json.put(globalContext.getString(R.string.password), mPassword);
            json.put(globalContext.getString(R.string.code), mCode);
            json.put(globalContext.getString(R.string.districtId), mDistrictId);

            // This request nests the parameters under the map key rather than record, so its body
            // is [{"<map key>":"{...}"}].
            jRecord.put(globalContext.getString(R.string.map), json.toString());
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

/*
 * Asks the server to send a verification code for a phone number, using the register interface
 * resource id with the verification code method. The number is put in one object that goes
 * straight into a one-element array, then sent through BaseDao's execute. Returns the parsed
 * result, or null when JSON building, the request or Gson parsing fails.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.VerificationCodeResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码
 */
public class VerificationCodeDao extends BaseDao<VerificationCodeResult> {

    private String mTel;

    public VerificationCodeDao(String tel) {
        super(R.string.register_interface, R.string.register_get_verification_code_method);
        this.mTel = tel;
    }

    public VerificationCodeResult getCode() {
        GlobalContext globalContext = GlobalContext.getInstance();
        try {
            JSONArray jArray = new JSONArray();
            JSONObject json = new JSONObject();

            json.put(globalContext.getString(R.string.tel), mTel);
            // The object is added as-is, not as text, so the body is [{"<tel key>":"..."}], unlike
            // RegisterDao's nested string.
            jArray.put(json);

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

/*
 * Starts password recovery for a phone number. retrievePassword() sends a one-element array
 * holding an object keyed by the tel resource string through the inherited execute. JSON,
 * ZHSQException and Gson parse failures are caught and the method returns null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.ForgetPasswordResult;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @descrip 忘记密码
 */
public class ForgetPasswordDao extends BaseDao<ForgetPasswordResult> {

    /**
     * 用户的手机号码
     */
    private String mTel;

    public ForgetPasswordDao(String tel) {
        super(R.string.login_interface, R.string.forget_password_method);
        mTel = tel;
    }

    public ForgetPasswordResult retrievePassword() {
        GlobalContext globalContext = GlobalContext.getInstance();

        try {
            JSONArray jArray = new JSONArray();
            JSONObject json = new JSONObject();
            // If mTel is null, org.json removes the key, so the request carries an empty object
            // rather than failing here.
            json.put(globalContext.getString(R.string.tel), mTel);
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

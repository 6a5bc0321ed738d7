/*
 * Property-message response. Besides the usual two-level error check, an inner status of "3"
 * starts a background re-login.
 */
package com.qualatec.zhihuishequ.data;

import android.os.AsyncTask;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.ui.activity.LoginActivity;

import java.util.ArrayList;

/**
 *返回物业信息 
 ***/
public class PropertyMsgResult extends BaseResult {
    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
        public ArrayList<PropertyMsg> result;
    }

    @Override
    public String getError(){
        if(!"1".equals(ret))
            return exception;
        else {
        	// Status "3" is checked before the generic non-"1" test; otherwise it would be
        	// reported as a des error.
        	if("3".equals(result.status)) {
        		// session 过期，后台重新登录
        		new AsyncTask<String, String, String>(){
					@Override
					protected String doInBackground(String... params) {
						// Runs off the UI thread, reading the stored mobileNo and pwd of the
						// current user, so a current user must be set.
						GlobalContext context = GlobalContext.getInstance();
						try {
							LoginActivity.login(context, context.getCurrentUser().mobileNo, context.getCurrentUser().pwd);
						} catch (ZHSQException e) {
							// A failed login is only printed; nothing is reported back to the
							// caller.
							e.printStackTrace();
						}
						// Without onPostExecute this return value is discarded.
						return exception;
					}}.execute();
        		// Returns at once without waiting for the login, so the caller sees no error. Each
        		// call with status "3" starts another task.
        		return null;
        	} else if (!"1".equals(result.status)) {
                return result.des;
            } else
                return null;
        }
    }
}

/*
 * Outer status of every server response, with ret as the success flag and exception as its
 * message.
 */
package com.qualatec.zhihuishequ.data;

import org.json.JSONObject;

public class BaseResult {
    public String ret; // 1：正确执行，0錯誤
    public String exception; // 错误提示 
    public JSONObject status;
    
    /**
     * A null or any non-"1" ret returns exception; only "1" returns null.
     */
    public String getError(){
        if(!"1".equals(ret))
            return exception;
        else
            return null;
    }
}

/*
 * Registration response whose payload is a list of User records.
 */
package com.qualatec.zhihuishequ.data;

import java.util.List;

/**
 *注册用返回用户信息 
 ***/
public class RegisterResult extends BaseResult{

    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
        public List<User> result;
    }
    
    @Override
    public String getError(){
        if(super.getError() != null)
            return super.getError();
        else {
        	// A null result is treated as success, as in LoginResult.
        	return result==null?null:result.getError();
        }
    }
}

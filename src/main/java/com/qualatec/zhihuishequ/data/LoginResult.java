/*
 * Login response whose payload bundles the User, their House list and favorite villages.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

public class LoginResult extends BaseResult{

    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
        
        public InnerObj result;
    }
    public class InnerObj{
        public User user;
        public ArrayList<House> house;
        public ArrayList<Village> favorite;
    }
    
    @Override
    public String getError(){
        if(super.getError() != null)
            return super.getError();
        else {
        	// Unlike most wrappers, a missing result is accepted here and counts as success.
        	return result==null?null:result.getError();
        }
    }
}

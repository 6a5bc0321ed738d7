/*
 * Country-list response with the same two-level error check as the city list.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 * 返回城市区域信息
 */
public class GetCountryResult extends BaseResult{  

    public InnerResult result;  
    
    public class InnerResult extends InnerBaseResult {
        public ArrayList<Country> result;
    }
    
    @Override
    public String getError(){
        // After the outer check passes, result's own status check decides the outcome.
        if(super.getError() != null)
            return super.getError();
        else
            return result.getError();
    }
}

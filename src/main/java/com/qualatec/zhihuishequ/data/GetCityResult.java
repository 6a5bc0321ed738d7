/*
 * City-list response; the outer check runs first, then the inner status check.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 * 返回城市区域信息
 */
public class GetCityResult extends BaseResult{  

    public InnerResult result;  
    
    public class InnerResult extends InnerBaseResult {
        public ArrayList<City> result;
    }
    
    @Override
    public String getError(){
        // super.getError is evaluated twice on failure, and result must be set once ret is "1".
        if(super.getError() != null)
            return super.getError();
        else
            return result.getError();
    }
}

/*
 * Response carrying a single City object instead of a list.
 */
package com.qualatec.zhihuishequ.data;

/**
 * 返回城市区域信息
 */
public class GetUpperCityResult extends BaseResult{  

    public InnerResult result;  
    
    public class InnerResult extends InnerBaseResult {
        public City result;
    }
    
    @Override
    public String getError(){
        // Once ret is "1", result must be non-null.
        if(super.getError() != null)
            return super.getError();
        else
            return result.getError();
    }
}

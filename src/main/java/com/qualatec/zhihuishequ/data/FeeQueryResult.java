/*
 * Fee-query response listing FeeQueryMsg lines, using the same two-level error check as the other
 * list responses.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 * 查询水电燃缴费信息
 */
public class FeeQueryResult extends BaseResult{  
    
    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
        public ArrayList<FeeQueryMsg> result;
    }
    
    @Override
    public String getError(){
        // With ret "1", result must be present; a non-"1" inner status returns des.
        if(!"1".equals(ret))
            return exception;
        else {
            if(!"1".equals(result.status))
                return result.des;
            else
            	return null;
        }
    }
}

/*
 * Response listing the villages available for selection.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 *返回小区信息 
 ***/
public class GetVillageResult extends BaseResult{  

    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
        public ArrayList<Village> result;
    }
    
    @Override
    public String getError(){
        // Once ret is "1", result must be set, since its status is read directly.
        if(super.getError() != null)
            return super.getError();
        else
            return result.getError();
    }
}

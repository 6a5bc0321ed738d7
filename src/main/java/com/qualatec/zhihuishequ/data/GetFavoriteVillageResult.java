/*
 * Response listing the user's favorite villages.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

public class GetFavoriteVillageResult extends BaseResult{  

    public InnerResult result;  
    
    public class InnerResult extends InnerBaseResult {
        public ArrayList<Village> result;
    }
    
    @Override
    public String getError(){
        // Outer failure returns exception; otherwise result.getError supplies des or null.
        if(super.getError() != null)
            return super.getError();
        else
            return result.getError();
    }
}

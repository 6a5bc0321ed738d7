/*
 * Merchant-list response holding Merchant items, plus Parameters pairing a countryId with paging
 * counts.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 * 返回商家信息
 */
public class MerchantResult extends BaseResult{  
    
    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
    	public ArrayList<Merchant> result;
    }
    
    /**
     * Parameters is independent of result, and getError ignores it.
     */
    public ArrayList<Parameter> Parameters;
    
    public class Parameter {
    	public String countryId;
    	public Page page;
    }
    
    @Override
    public String getError(){
        // ret is checked first; after it passes, result must exist and its status must be "1".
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

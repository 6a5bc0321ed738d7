/*
 * Generic response whose inner result is a single string. Many request types reuse it by
 * subclassing.
 */
package com.qualatec.zhihuishequ.data;

public class CommonResult extends BaseResult{  

    public InnerResult result;  
    
    public class InnerResult extends InnerBaseResult {
        public String result;
    }
    
    @Override
    public String getError(){
        // An outer failure wins. With ret "1" and no inner object, the response counts as success.
        if(super.getError() != null)
            return super.getError();
        // result有可能为null
        if(result != null)
            return result.getError();
        else
            return null;
    }
}

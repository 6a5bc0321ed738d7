/*
 * Verification-code response whose inner payload is a plain string.
 */
package com.qualatec.zhihuishequ.data;

/**
 *验证码 
 ***/
public class VerificationCodeResult extends BaseResult{

    public InnerResult result;  
    
    public class InnerResult extends InnerBaseResult {
        public String result;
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

/*
 * Version-check response whose inner payload is a single Version record.
 */
package com.qualatec.zhihuishequ.data;

/**
 *取得手机版本号ID 
 * flag表示修改状态 3-最新，其他-有新版本
 *versm表示版本说明 
 * appId表示手机ID
 ***/
public class GetVersionResult extends BaseResult{

    public InnerResult result;
    
    public class InnerResult extends InnerBaseResult {
        public Version result;
    }
    
    @Override
    public String getError(){
        // The outer failure message takes priority, then result's status check applies.
        if(super.getError() != null)
            return super.getError();
        else
            return result.getError();
    }
}

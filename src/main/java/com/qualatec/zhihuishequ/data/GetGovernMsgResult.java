/*
 * Response listing GovernMsg notices, checked with ret first and the inner status second.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 *公众信息
 */
public class GetGovernMsgResult extends BaseResult{
	public InnerResult result;
	public class InnerResult extends InnerBaseResult{
		public ArrayList<GovernMsg> result;
	}
	@Override
    public String getError(){
        // The inner result is read only after ret is "1", so a failed response needs no payload.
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

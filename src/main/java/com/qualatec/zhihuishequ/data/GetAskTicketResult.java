/*
 * Questionnaire response listing AskTicket items. Success needs ret and the inner status both "1".
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

/**
 * 获取问卷调查
 */
public class GetAskTicketResult extends BaseResult{
	
	public InnerResult result;
	
	public class InnerResult extends InnerBaseResult {
        public ArrayList<AskTicket> result;
    }
	
	@Override
	public String getError(){
		// exception is returned on outer failure; otherwise result must exist, and des is returned
		// for a bad status.
		if(!"1".equals(ret))
			return exception;
		else {
            if("1".equals(result.status))
            	return null;
            else
            	return result.des;
        }
	}
}

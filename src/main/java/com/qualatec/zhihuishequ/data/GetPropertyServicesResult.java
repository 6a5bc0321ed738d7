/*
 * Response listing PropertyServicesMsg entries.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

public class GetPropertyServicesResult extends BaseResult{  
	  
	  public InnerResult result;  
	  
	  public class InnerResult extends InnerBaseResult {
		  public ArrayList<PropertyServicesMsg> result;
	  }
	  
	  @Override
	  public String getError(){
		  // An outer failure returns exception, then a non-"1" inner status returns des, otherwise
		  // null.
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

/*
 * File-upload response whose inner payload is a Details object with a state and the uploaded file
 * path.
 */
package com.qualatec.zhihuishequ.data;

public class FileUploadResult extends BaseResult{  
	  
	  public InnerResult result;  
	  
	  public class InnerResult extends InnerBaseResult {
		  public Details result;
	  }
	  
	  /**
	   * Details is an inner class, so each instance is bound to an enclosing FileUploadResult.
	   */
	  public class Details{
		  public String state;
		  public String uploadFilePath;
	  }
	  
	  @Override
	  public String getError(){
          // Once ret is "1", result must be non-null here.
          if(super.getError() != null)
              return super.getError();
          else
              return result.getError();
	  }
}

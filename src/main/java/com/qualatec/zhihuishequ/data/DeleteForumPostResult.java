/*
 * Response for deleting a forum post, carrying a ForumPost. exception is returned on outer
 * failure, otherwise des unless status is "1".
 */
package com.qualatec.zhihuishequ.data;

public class DeleteForumPostResult extends BaseResult{  
	  
	  public InnerResult result;  
	  
	  public class InnerResult extends InnerBaseResult {
		  public ForumPost result;
	  }
	  
	  @Override
	  public String getError(){
		  // result is dereferenced only after ret is "1".
		  if("1".equals(ret)){
			  if("1".equals(result.status))
				  return null;
			  else
				 return result.des;
		  }else
			  return exception;
	  }
}

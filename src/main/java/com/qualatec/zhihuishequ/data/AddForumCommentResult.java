/*
 * Response for posting a forum comment, carrying the created ForumComment. getError returns null
 * only when both ret and the inner status are "1".
 */
package com.qualatec.zhihuishequ.data;

public class AddForumCommentResult extends BaseResult{  
	  
	  public InnerResult result;  
	  
	  public class InnerResult extends InnerBaseResult {
		  public ForumComment result;
	  }
	  
	  @Override
	  public String getError(){
		  // A ret other than "1" reports exception; otherwise result must exist, and a non-"1"
		  // status reports des.
		  if("1".equals(ret)){
			  if("1".equals(result.status))
				  return null;
			  else
				 return result.des;
		  }else
			  return exception;
	  }
}

/*
 * Checked exception that keeps its message in its own error field. getMessage returns that field,
 * so the no-arg constructor yields an empty message.
 */
package com.qualatec.zhihuishequ.support.error;

public class ZHSQException extends Exception {

	 public ZHSQException(){
		    super();
		  }

		  public ZHSQException(String detailMessage){
		    error = detailMessage;
		  }

		  public ZHSQException(String detailMessage, Throwable throwable){
		    error = detailMessage;
		  }

		 public String getMessage() {
			 return error;
	     }
		 private  String error = "";
}

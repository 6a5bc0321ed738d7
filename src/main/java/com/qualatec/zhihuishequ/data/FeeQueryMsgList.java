/*
 * Holder of a status code, exception text and a pre-created FeeQueryMsg list, all private with no
 * accessors.
 */
package com.qualatec.zhihuishequ.data;

import java.util.ArrayList;

public class FeeQueryMsgList {
	private int status;
	private String exception;
	private ArrayList<FeeQueryMsg> result = new ArrayList<FeeQueryMsg>();	
}

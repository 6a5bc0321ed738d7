/*
 * Serializable paging counts held as ints, so they default to 0 when unset.
 */
package com.qualatec.zhihuishequ.data;

import java.io.Serializable;

/**
 * 返回分页信息
 */
public class Page implements Serializable{
	public int showCount; // 每页显示条数
	public int totalPage; // 总页数
}

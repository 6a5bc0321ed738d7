/*
 * Plain holder for one phone-book contact: its name, its number, a pinyin sort key and a public
 * selection flag.
 */
package com.qualatec.zhihuishequ.data;

/**
 * 手机通讯录联系人
 */
public class Contact {
	/** 是否被选中 */
	public boolean isSelect = false;

	/**
	 * Starts as the empty string, so getName never returns null, which matches what setName stores
	 * for a null name.
	 */
	private String name = "";
	private String phone;
	/** 拼音排序键，首字母用于索引 */
	private String py;

	public String getName() {
		return name;
	}

	/** 通讯录中没有名字时保存为空串 */
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}
}

/*
 * Parses XML files read from a path with Android's pull parser on UTF-8 input, acting only on
 * start tags while it walks the events to the end of the document. getXmlType finds the first
 * BUSSINESS_ID whose text is a known code and maps it to an XmlType. getArticleXml and getQgxxXml
 * copy tag texts into a new CommonMsg and give null when the BUSSINESS_ID code is not one they
 * accept. getQgxxXml accepts the code that getXmlType maps to QGXX_XML, and getArticleXml accepts
 * the three codes mapped to the other values. A missing file or malformed XML is printed and
 * yields null.
 */
package com.qualatec.zhihuishequ.support.utils;

import android.util.Log;
import android.util.Xml;

import com.qualatec.zhihuishequ.data.CommonMsg;

import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
	/**
	 * Returned by getXmlType, one value per BUSSINESS_ID code it recognises.
	 */
	public enum XmlType {
		ZFLC_XML, //政府流程XML
		KPZS_XML, //科普知识XML
		QGXX_XML, //求购信息
		SCDT_XML // 时政动态
	}

	/**
	 * 判断xml类型
	 */
	public static XmlType getXmlType(String xmlPath) {
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			FileInputStream fis = new FileInputStream(xmlPath);
			xmlParser.setInput(fis, "utf-8");
			int evtType = xmlParser.getEventType();
			// Only START_TAG events are handled, and tag names are matched ignoring case; every
			// other event falls through to next() until END_DOCUMENT ends the loop.
			while(evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					// A BUSSINESS_ID with an unknown code does not stop the scan, so a later
					// BUSSINESS_ID in the same file can still match; if none matches, the loop
					// ends and null is returned.
					if (tag.equalsIgnoreCase("BUSSINESS_ID")) {
						// nextText leaves the parser on the element's end tag, so the next() below
						// moves past it; an element holding child elements makes nextText throw,
						// which lands in the catch and gives null.
						String bussiness_id = xmlParser.nextText();
						// This code is compared ignoring case and the other three exactly, so
						// "cdb10004" gives QGXX_XML while "cdb10031" matches nothing.
						if ("CDB10004".equalsIgnoreCase(bussiness_id)) {
							return XmlType.QGXX_XML;
						} else if ("CDB10031".equals(bussiness_id)) {
							return XmlType.SCDT_XML;
						} else if ("CDB10042".equals(bussiness_id)) {
							return XmlType.KPZS_XML;
						} else if ("CDB10065".equals(bussiness_id)) {
							return XmlType.ZFLC_XML;
						}
					}
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when no known code is found, when the file cannot be opened, or when the XML
		// cannot be parsed.
		return null;
	}
	
	/**
	 * 解析文章类xml
	 */
	public static CommonMsg getArticleXml(String xmlPath) {
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			// Created before the scan, so tags that come before BUSSINESS_ID are already copied
			// in; a file with no BUSSINESS_ID at all is returned filled, with no code check.
			CommonMsg commonmsg = new CommonMsg();
			FileInputStream fis = new FileInputStream(xmlPath);
			xmlParser.setInput(fis, "utf-8");
			int evtType = xmlParser.getEventType();
			String bussiness_id;
			while(evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if (tag.equalsIgnoreCase("BUSSINESS_ID")) {
						bussiness_id = xmlParser.nextText();
						// Only these three codes pass, compared exactly; CDB10004 or any other
						// text returns null at once and drops whatever was already read.
						if (!"CDB10065".equals(bussiness_id) && !"CDB10042".equals(bussiness_id) &&
								!"CDB10031".equals(bussiness_id)) {
							return null;
						}
					} else if (tag.equalsIgnoreCase("TITLE")) {
						// A repeated tag overwrites the field, so the last TITLE, BODY or PUB_DATE
						// in the file wins.
						commonmsg.title = xmlParser.nextText();
						Log.i("getArticleXml", commonmsg.title);
					} else if (tag.equalsIgnoreCase("BODY")) { //正文内容
						commonmsg.content = xmlParser.nextText();
						Log.i("getArticleXml", commonmsg.content);
					} else if (tag.equalsIgnoreCase("FIRST_CAT")) { //一级目录
						// The category and place tags are only logged; none of their text reaches
						// the returned CommonMsg.
						String firstCat = xmlParser.nextText();
						Log.i("getArticleXml", firstCat);
					} else if (tag.equalsIgnoreCase("PROVINCE")) { //省
						String province = xmlParser.nextText();
						Log.i("getArticleXml", province);
					} else if (tag.equalsIgnoreCase("CITY")) { //市
						String city = xmlParser.nextText();
						Log.i("getArticleXml", city);
					} else if (tag.equalsIgnoreCase("CUNTY")) { //县
						String cunty = xmlParser.nextText();
						Log.i("getArticleXml", cunty);
					} else if (tag.equalsIgnoreCase("TOWN")) { //镇
						String town = xmlParser.nextText();
						Log.i("getArticleXml", town);
					} else if (tag.equalsIgnoreCase("VILLAGE")) { //村
						String village = xmlParser.nextText();
						Log.i("getArticleXml", village);
					} else if (tag.equalsIgnoreCase("PUB_DATE")) {
						commonmsg.time = xmlParser.nextText();
						Log.i("getArticleXml", commonmsg.time);
					}
					break;
				}
				evtType = xmlParser.next();
			}
			// type is never set in this method, so it keeps whatever value the new CommonMsg had.
			return commonmsg;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 解析求购信息xml
	 */
	public static CommonMsg getQgxxXml(String xmlPath) {
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			CommonMsg commonMsg = new CommonMsg();
			// Set before parsing, so every non-null result carries type "4" whatever the file
			// holds.
			commonMsg.type = "4"; //求购信息类型
			FileInputStream fis = new FileInputStream(xmlPath);
			xmlParser.setInput(fis, "utf-8");
			int evtType = xmlParser.getEventType();
			String bussiness_id;
			while(evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if (tag.equalsIgnoreCase("BUSSINESS_ID")) {
						bussiness_id = xmlParser.nextText();
						// Only CDB10004, compared exactly, is accepted; any other code returns
						// null and discards the fields already filled.
						if (!"CDB10004".equals(bussiness_id)) {
							return null;
						}
					} else if (tag.equalsIgnoreCase("BUYER_CONTACT_PERSON")) { //联系人
						commonMsg.contactPerson = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.contactPerson);
					} else if (tag.equalsIgnoreCase("BUYER_CONTACT_PHONE")) { //联系电话
						commonMsg.contactPhone = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.contactPhone);
					} else if (tag.equalsIgnoreCase("CATEGORY")) { //类别1
						// Category and place texts are logged but not kept in commonMsg.
						String category = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", category);
					} else if (tag.equalsIgnoreCase("SUB_CATEGORY")) { //类别2
						String subCategory = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", subCategory);
					} else if (tag.equalsIgnoreCase("THREE_CATEGORY")) { //类别3
						String threeCategory = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", threeCategory);
					} else if (tag.equalsIgnoreCase("PROD_NAME")) { //商品名称
						commonMsg.prodName = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.prodName);
					} else if (tag.equalsIgnoreCase("PROVINCE")) { //省
						String province = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", province);
					} else if (tag.equalsIgnoreCase("CITY")) { //市
						String city = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", city);
					} else if (tag.equalsIgnoreCase("CUNTY")) { //县
						String cunty = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", cunty);
					} else if (tag.equalsIgnoreCase("TOWN")) { //镇
						String town = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", town);
					} else if (tag.equalsIgnoreCase("VILLAGE")) { //村
						String village = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", village);
					} else if (tag.equalsIgnoreCase("BUYER_REGION")) { //买家所在地区
						// Stored without logging; CDB_CREATE_DATE below fills the same time field
						// that PUB_DATE fills in getArticleXml.
						commonMsg.location = xmlParser.nextText();
					} else if (tag.equalsIgnoreCase("QUANTITY")) { //数量
						commonMsg.quantity = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.quantity);
					} else if (tag.equalsIgnoreCase("UNIT")) { //单位
						commonMsg.unit = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.unit);
					} else if (tag.equalsIgnoreCase("PRICE_HIGHT")) { //最高价格
						commonMsg.priceHigh = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.priceHigh);
					} else if (tag.equalsIgnoreCase("PRICE_LOW")) { //最低价格
						commonMsg.priceLow = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.priceLow);
					} else if (tag.equalsIgnoreCase("VALUATION_UNIT")) { //计价单位
						commonMsg.valueUnit = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.valueUnit);
					} else if (tag.equalsIgnoreCase("EXP_DATE")) { //有效期
						commonMsg.expDate = xmlParser.nextText();
						Log.i("\ufffd\ufffd\ufffd\ufffd\u03e2", commonMsg.expDate);
					} else if (tag.equalsIgnoreCase("CDB_CREATE_DATE")) { //发布时间
						commonMsg.time = xmlParser.nextText();
					}
					break;
				}
				evtType = xmlParser.next();
			}
			return commonMsg;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
}

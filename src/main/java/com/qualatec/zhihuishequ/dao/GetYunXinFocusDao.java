/*
 * Loads the focus news list. get(context) posts an XML request with the tel key and the start and
 * end bounds to the focus URL, stores the raw reply under the newsFocus preference, then parses
 * it. parseResult is static and takes plain text, so it needs no instance. It returns one
 * CommonMsg per news element under the first news_focus, holding the id, title and small image
 * URL. Any failure gives null, as does any rc other than "0".
 */
package com.qualatec.zhihuishequ.dao;

import android.content.Context;
import android.text.TextUtils;

import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.PreferenceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetYunXinFocusDao{

	private String mTel;
	private String mStart;
	private String mEnd;
	public GetYunXinFocusDao(String tel,String start,String end) {
		mTel = tel;
		mStart = start;
		mEnd = end;
	}
	
	public List<CommonMsg> get(Context context){
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(context.getString(R.string.yunxin_focus_url));
			
		String request = "<req key=\"" + TextUtils.htmlEncode(mTel) + "\" start=\"" + TextUtils.htmlEncode(mStart) + "\" end=\"" + TextUtils.htmlEncode(mEnd) + "\"/>";

		// 解决中文乱码问题
		StringEntity se = new StringEntity(request, "UTF-8");  
		se.setContentType("text/xml");  
	    httppost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");

			httppost.setEntity(se);

			BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient
					.execute(httppost);
			HttpEntity resEntity = httpResponse.getEntity();
			// No charset is passed, so EntityUtils uses the charset the reply declares, or
			// ISO-8859-1 when it names none.
			String xmlResult = EntityUtils.toString(resEntity);
			// The reply is saved before it is parsed. A reply with a non-zero rc or malformed XML
			// therefore still replaces the stored copy.
			PreferenceUtils.setPreference(context, "newsFocus", xmlResult, "newsFocus");
			return parseResult(xmlResult);

		} catch (Exception ex) {
			AppLogger.e(ex.getMessage());
		}
		return null;
	}
	
	//消息内容
	public static List<CommonMsg> parseResult(String result) {

		InputStream input = null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		builderFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;
		try {

			builder = builderFactory.newDocumentBuilder();
			// the result of replace is discarded; the original text is parsed
			result.replace("\"", "\\\"");
			input = new ByteArrayInputStream(result.getBytes());
			Document doc = builder.parse(input);
			Element rootEle = doc.getDocumentElement();
			String rc =  rootEle.getAttribute("rc");//返回码
			// This lookup happens before the rc check. If rc is "0" but news_focus is missing, the
			// later getElementsByTagName call throws and the catch returns null.
			Element news_focusEle = (Element)rootEle.getElementsByTagName("news_focus").item(0);
			if(!"0".equals(rc))
				return null;
			//解析成功（0,XX,XXX）
			List<CommonMsg> commonMsgList = new ArrayList<CommonMsg>();
			
			// getElementsByTagName searches all descendants in document order, so nested news
			// elements are included as well. An empty news_focus yields an empty list, not null.
			NodeList newsList = news_focusEle.getElementsByTagName("news");
			for(int i = 0;i < newsList.getLength();i++){
				CommonMsg commonMsg = new CommonMsg();
				Element newsEle = (Element)newsList.item(i);
				commonMsg.id = newsEle.getAttribute("id");
				commonMsg.title = newsEle.getAttribute("title");
				commonMsg.smallImgUrl = newsEle.getAttribute("imageurl");
				commonMsgList.add(commonMsg);
			}
			return commonMsgList;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}

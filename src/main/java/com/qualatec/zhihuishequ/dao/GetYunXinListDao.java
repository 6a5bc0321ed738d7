/*
 * Fetches a list of news-style messages and turns the XML reply into CommonMsg objects. get POSTs
 * a single-element XML request carrying key, start and end attributes to a URL read from string
 * resources. Each value passes through escapeAttribute before it goes into the request, and the
 * whole reply body is handed to parseResult. parseResult is static, so it can also parse reply
 * text obtained elsewhere; when isSave is true and the reply is accepted, it stores the raw reply
 * text in preferences under "newsList". Failures come back as null, not as exceptions.
 */
package com.qualatec.zhihuishequ.dao;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonMsg;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetYunXinListDao {

	/**
	 * Values sent as the key, start and end attributes; a null value is sent as the literal text
	 * null.
	 */
	private String mTel;
	private String mStart;
	private String mEnd;

	public GetYunXinListDao(String tel, String start, String end) {

		mTel = tel;
		mStart = start;
		mEnd = end;
	}

	/**
	 * Returns null when the request, the read or the parse fails, because every exception is
	 * caught here and only printed. It also returns null when the reply's rc is not "0"; isSave is
	 * passed straight through to parseResult.
	 */
	public List<CommonMsg> get(boolean isSave) {

		List<CommonMsg> list = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					GlobalContext.getInstance().getString(R.string.yunxin_list_url));

			// Example: tel a"b, start 0 and end 10 produce <req key="a&quot;b" start="0"
			// end="10"/>.
			String request = "<req key=\"" + escapeAttribute(mTel)
					+ "\" start=\"" + escapeAttribute(mStart)
					+ "\" end=\"" + escapeAttribute(mEnd) + "\"/>";

			StringEntity se = new StringEntity(request, "UTF-8");
			se.setContentType("text/xml");
			httppost.setHeader("Content-Type",
					"application/soap+xml;charset=UTF-8");
			httppost.setEntity(se);
			BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient
					.execute(httppost);
			HttpEntity resEntity = httpResponse.getEntity();

			// EntityUtils.toString reads the whole response body into one string before any
			// parsing starts.
			list = parseResult(EntityUtils.toString(resEntity), isSave);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Replaces the five XML special characters with entity references so a value can sit between
	 * double quotes without ending the attribute or opening a tag. For example, Tom & 'Jo' becomes
	 * Tom &amp; &apos;Jo&apos;, and a null value gives the four letters null.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A list is produced only when the root element's rc attribute equals "0". It holds one
	 * CommonMsg per news element, filled from that element's id, title, imageurl, brief,
	 * clickcount and time attributes; an absent attribute reads as an empty string. Any other rc,
	 * or any exception caught below, returns null.
	 */
	public static List<CommonMsg> parseResult(String result, boolean isSave) {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations so the response cannot pull in external entities
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		InputStream is = null;
		try {
			DocumentBuilder db = factory.newDocumentBuilder();
			result.replace("\"", "\\\"");
			is = new ByteArrayInputStream(result.getBytes());
			// The reply string is turned back into bytes with the platform default charset, and
			// the parser decodes those bytes.
			Element rootNode = db.parse(is).getDocumentElement();
			String rc = rootNode.getAttribute("rc");
			Element eList = (Element) rootNode.getElementsByTagName("news_list")
					.item(0);
			
			if ("0".equals(rc)) {
				List<CommonMsg> result_list = new ArrayList<CommonMsg>();
				// getElementsByTagName searches all descendants, so news elements at any depth
				// under the first news_list are included, in document order.
				NodeList newsNodes = eList.getElementsByTagName("news");
				for (int i = 0; i < newsNodes.getLength(); i++) {
					CommonMsg msg = new CommonMsg();
					Element newsEle = (Element) newsNodes.item(i);
					msg.id = newsEle.getAttribute("id");
					msg.title = newsEle.getAttribute("title");
					msg.smallImgUrl =newsEle.getAttribute("imageurl");
					msg.brief = newsEle.getAttribute("brief");
					msg.clickCount = newsEle.getAttribute("clickcount");
					msg.time = newsEle.getAttribute("time");
					result_list.add(msg);
				}
				
				// Saving happens only after every news element has been read, so an exception
				// partway through the loop leaves preferences untouched.
				if (isSave == true) {
					PreferenceUtils.setPreference(
							GlobalContext.getInstance(), "newsList", result, "newsList");	
				}
				
				return result_list;
			}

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
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}

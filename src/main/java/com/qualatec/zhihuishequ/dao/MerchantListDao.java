/*
 * Requests a list from a fixed HTTP endpoint using the same XML request shape as the news list,
 * with the county value sent as the key. get sends the POST and passes the reply body to
 * parseResult. Encoding, HTTP parse and I/O errors from the request are rethrown as ZHSQException
 * carrying the original message. XML problems inside parseResult are caught there and give null
 * instead.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.data.Merchant;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MerchantListDao {

	/**
	 * county is sent as the request's key attribute.
	 */
	private String county;
	private String type;
	private String mStart;
	private String mEnd;

	public MerchantListDao(String county, String type,
			String start, String end) {
		
		this.county = county;
		this.type = type;
		mStart = start;
		mEnd = end;
	}

	/**
	 * Network and read failures surface as ZHSQException; a JsonSyntaxException is logged and then
	 * rethrown the same way. A normal return is whatever parseResult gives, which may be null.
	 */
	public List<Merchant> get() throws ZHSQException {

		List<Merchant> merchantList = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://203.0.113.1:9000/dcservice/ext_newsList.do");

			// Each value is escaped so quotes or angle brackets cannot break the attribute; a null
			// value becomes the text null.
			String request = "<req key=\"" + escapeAttribute(county)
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

			// The entire body is read as a string first, then parsed.
			merchantList = parseResult(EntityUtils.toString(resEntity));
		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
			throw new ZHSQException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		} catch (ParseException e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		}
		return merchantList;
	}

	/**
	 * Each of & < > " and ' becomes its entity reference, and every other character is copied
	 * unchanged. Example: a"b becomes a&quot;b.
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
	 * Accepts a reply only when the root's rc attribute is exactly "0", and then iterates the news
	 * elements under the first news_list element. Any other rc, or an exception caught below,
	 * returns null, so callers must tell null apart from an empty list.
	 */
	private List<Merchant> parseResult(String result){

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
			// The string is re-encoded with the platform default charset before the parser reads
			// it.
			Element rootNode = db.parse(is).getDocumentElement();
			String rc = rootNode.getAttribute("rc");
			Element eList = (Element) rootNode.getElementsByTagName("news_list")
					.item(0);

			if ("0".equals(rc)) {
				List<Merchant> result_list = new ArrayList<Merchant>();
				NodeList newsNodes = eList.getElementsByTagName("news");
				for (int i = 0; i < newsNodes.getLength(); i++) {
					Merchant merchant = new Merchant();
					Element newsEle = (Element) newsNodes.item(i);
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

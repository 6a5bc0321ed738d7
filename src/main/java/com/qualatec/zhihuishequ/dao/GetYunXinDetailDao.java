/*
 * Fetches the detail of one news item. get() posts a single XML element carrying the tel key and
 * the news id to the URL from resources, reads the reply as UTF-8 and hands it to parseResult.
 * parseResult reads the root rc code and returns null unless it is "0". Otherwise it fills a
 * CommonMsg from the first news_info element and its first content element. Parse failures become
 * ZHSQException. Network and encoding failures in get() end in null.
 */
package com.qualatec.zhihuishequ.dao;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.data.CommonMsg;
import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GetYunXinDetailDao {
	private String mTel;
	private String mNewsId;
	public GetYunXinDetailDao(String tel,String newsId) {
		mTel = tel;
		mNewsId = newsId;
	}
	
	public CommonMsg get() throws ZHSQException{
		try {
			HttpClient httpclient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(GlobalContext.getInstance().getString(R.string.yunxin_detail_url));
			// htmlEncode escapes quotes, angle brackets and ampersands, so the values stay inside
			// their attribute quotes. For example, tel 138 and newsId 42 give <req key="138"
			// newsId="42"/>.
			String request = "<req key=\"" + TextUtils.htmlEncode(mTel) + "\" newsId=\"" + TextUtils.htmlEncode(mNewsId) + "\"/>";

			// 解决中文乱码问题
			StringEntity se = new StringEntity(request, "UTF-8");
			se.setContentType("text/xml");
			httppost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
			httppost.setEntity(se);
			// The cast requires the client to return a BasicHttpResponse. The status code is not
			// read, so whatever body arrives goes to parseResult.
			BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
			String resultStr = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			return parseResult(resultStr);


		} catch (JsonSyntaxException e) {
			AppLogger.e(e.getMessage());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	private CommonMsg parseResult(String result) throws ZHSQException {

		InputStream input = null;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		// Entity references are kept as reference nodes instead of being replaced by their text.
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
			// Any rc other than "0" ends in null rather than an exception. This includes a missing
			// attribute, for which getAttribute returns "".
			if(!"0".equals(rc))
				return null;
			//解析成功（0,XX,XXX）
			CommonMsg commonMsg = new CommonMsg();
			
			// Only the first news_info and the first content element are read. If either is
			// absent, the getAttribute call on null throws, and the catch-all below turns that
			// into a ZHSQException.
			Element news_infoEle = (Element)rootEle.getElementsByTagName("news_info").item(0);
			commonMsg.id = news_infoEle.getAttribute("id");
			commonMsg.time = news_infoEle.getAttribute("time");
			commonMsg.clickCount = news_infoEle.getAttribute("clickcount");
			commonMsg.title = news_infoEle.getAttribute("title");
			
			Element contentListEle = (Element)news_infoEle.getElementsByTagName("contentList").item(0);
			Element contentEle = (Element)contentListEle.getElementsByTagName("content").item(0);
			commonMsg.detailImgUrl = contentEle.getAttribute("imageurl");
			
			// the text attribute is taken from the raw response string
			int count = contentListEle.getChildNodes().getLength();
			String content = "";
			String tempStr = result;
			// The loop runs at most once per child node of contentList, counting text nodes. Each
			// pass cuts past the next text=" and appends everything up to the following quote. For
			// example, text="Hi" and text="Yo" give HiYo. The values are raw response text, so XML
			// entities in them stay encoded. A begin of 0 or -1 skips the pass without leaving the
			// loop.
			for(int i = 0;i < count;i++){
				int begin = tempStr.indexOf("text=\"");
				if(begin > 0){
					tempStr = tempStr.substring(begin + "text=\"".length());
					int end = tempStr.indexOf("\"");
					if(end > 0){
						content += tempStr.substring(0,end);
						tempStr = tempStr.substring(end);
					}else{
						break;
					}
				}
					
			}
			// The prefix is two U+3000 ideographic spaces.
			commonMsg.content = "　　" + content;            //这里我们加个"　　"，为了显示的时候合适
			return commonMsg;

		} catch (IOException e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		} catch (SAXException e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ZHSQException(e.getMessage());
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

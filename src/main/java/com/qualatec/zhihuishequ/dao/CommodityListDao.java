/*
 * Fetches a list over HTTP as XML rather than through BaseDao. get() posts an XML req element
 * carrying the county key and the start/end range to a fixed endpoint, then passes the response
 * text to parseResult. parseResult parses it with DOM, checks the root's rc attribute and walks
 * the news elements under news_list. Transport and encoding failures become ZHSQException, while
 * XML parsing failures come back as null.
 */
package com.qualatec.zhihuishequ.dao;

import com.google.gson.JsonSyntaxException;
import com.qualatec.zhihuishequ.data.Commodity;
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

public class CommodityListDao {

    /**
     * Sent as the key attribute of the request element.
     */
    private String county;
    private String type;
    /**
     * Start and end of the requested range, sent as attribute text exactly as given, with no
     * numeric check.
     */
    private String mStart;
    private String mEnd;

    public CommodityListDao(String county, String type, String start, String end) {
        this.county = county;
        this.type = type;
        this.mStart = start;
        this.mEnd = end;
    }

    public List<Commodity> get() throws ZHSQException {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://203.0.113.1:9000/dcservice/ext_newsList.do");
            // Each attribute value goes through escapeXml so that quotes or angle brackets in the
            // inputs can't break the element; a county of a"b becomes key="a&quot;b".
            String request = "<req key=\"" + escapeXml(county) + "\" start=\"" + escapeXml(mStart) + "\" end=\""
                    + escapeXml(mEnd) + "\"/>";
            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header set just below.
            StringEntity se = new StringEntity(request, "UTF-8");
            se.setContentType("text/xml");
            httppost.setHeader("Content-Type", "application/soap+xml;charset=UTF-8");
            httppost.setEntity(se);
            BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);
            HttpEntity resEntity = httpResponse.getEntity();
            // EntityUtils.toString reads the whole response body into one string before parsing
            // begins.
            return parseResult(EntityUtils.toString(resEntity));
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
    }

    // 转义请求属性值中的XML特殊字符
    private static String escapeXml(String value) {
        // A null value becomes the literal text null in the request instead of throwing.
        if (value == null) {
            return "null";
        }
        // The ampersand must be replaced first; done later, it would turn the & of entities
        // already produced, such as &lt;, into &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private List<Commodity> parseResult(String result) {
        InputStream inputStream = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references in the response are not expanded while parsing.
        factory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            result.replace("\"", "\\\"");
            inputStream = new ByteArrayInputStream(result.getBytes());
            Element root = builder.parse(inputStream).getDocumentElement();
            // Only the root's rc attribute and its first news_list child are read; rc "0" means
            // success, and any other code, or a missing rc, returns null.
            String resultCode = root.getAttribute("rc");
            // item(0) is null when no news_list element exists; with rc 0 the next lookup on it
            // then throws, and the broad Exception catch turns that into null.
            Element newsListElement = (Element) root.getElementsByTagName("news_list").item(0);
            if ("0".equals(resultCode)) {
                List<Commodity> commodityList = new ArrayList<Commodity>();
                NodeList newsList = newsListElement.getElementsByTagName("news");
                for (int i = 0; i < newsList.getLength(); i++) {
                    Commodity commodity = new Commodity();
                    Element element = (Element) newsList.item(i);
                }
                return commodityList;
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

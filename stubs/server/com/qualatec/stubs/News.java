package com.qualatec.stubs;

import static com.qualatec.stubs.Store.str;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的云信新闻：
 * GetYunXinListDao、GetYunXinFocusDao、GetYunXinDetailDao 以 POST 送来 &lt;req key=".." start=".." end=".."/&gt;
 * 或 &lt;req key=".." newsId=".."/&gt;，回应 &lt;rsp rc="0"&gt;..&lt;/rsp&gt;（rc 非 "0" 为失败）。
 * 新闻取自数据文件的 news 表（focus 为焦点图新闻），图片地址为 R.string.download_img_url 下的绝对地址。
 */
final class News {

	private final Settings mSettings;
	private final Store mStore;

	News(Settings settings, Store store) {
		mSettings = settings;
		mStore = store;
	}

	/** 新闻列表：第 start 条起到 end 条前 */
	final HttpHandler list = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			Element req = request(ex);
			StringBuilder sb = new StringBuilder();
			synchronized (mStore) {
				List<JsonObject> news = slice(all(false), req);
				if (news == null) {
					send(ex, "<rsp rc=\"1\"/>");
					return;
				}
				sb.append("<rsp rc=\"0\"><news_list>");
				for (JsonObject n : news) {
					sb.append("<news id=\"").append(xml(str(n, "id"))).append("\" title=\"").append(xml(str(n, "title")))
							.append("\" imageurl=\"").append(xml(imageUrl(n))).append("\" brief=\"").append(xml(str(n, "brief")))
							.append("\" clickcount=\"").append(xml(str(n, "clickcount"))).append("\" time=\"")
							.append(xml(str(n, "time"))).append("\"/>");
				}
				sb.append("</news_list></rsp>");
			}
			send(ex, sb.toString());
		}
	};

	/** 焦点图新闻 */
	final HttpHandler focus = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			Element req = request(ex);
			StringBuilder sb = new StringBuilder();
			synchronized (mStore) {
				List<JsonObject> news = slice(all(true), req);
				if (news == null) {
					send(ex, "<rsp rc=\"1\"/>");
					return;
				}
				sb.append("<rsp rc=\"0\"><news_focus>");
				for (JsonObject n : news) {
					sb.append("<news id=\"").append(xml(str(n, "id"))).append("\" title=\"").append(xml(str(n, "title")))
							.append("\" imageurl=\"").append(xml(imageUrl(n))).append("\"/>");
				}
				sb.append("</news_focus></rsp>");
			}
			send(ex, sb.toString());
		}
	};

	/** 一条新闻的正文，body 的每一行是一个 content；每读一次点击数加一 */
	final HttpHandler detail = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			Element req = request(ex);
			String text;
			synchronized (mStore) {
				JsonObject n = req == null ? null : mStore.first("news", "id", req.getAttribute("newsId"));
				if (n == null) {
					text = "<rsp rc=\"1\"/>";
				} else {
					n.addProperty("clickcount", String.valueOf(Store.num(n, "clickcount") + 1));
					StringBuilder contents = new StringBuilder();
					for (String part : str(n, "body").split("\n")) {
						String image = contents.length() == 0 ? xml(imageUrl(n)) : "";
						contents.append("<content imageurl=\"").append(image).append("\" text=\"").append(xml(part)).append("\"/>");
					}
					text = "<rsp rc=\"0\"><news_info id=\"" + xml(str(n, "id")) + "\" time=\"" + xml(str(n, "time"))
							+ "\" clickcount=\"" + xml(str(n, "clickcount")) + "\" title=\"" + xml(str(n, "title"))
							+ "\"><contentList>" + contents + "</contentList></news_info></rsp>";
				}
			}
			send(ex, text);
		}
	};

	private List<JsonObject> all(boolean focusOnly) {
		List<JsonObject> news = new ArrayList<JsonObject>();
		for (JsonObject n : mStore.table("news")) {
			if (!focusOnly || "true".equals(str(n, "focus"))) {
				news.add(n);
			}
		}
		// 新的在前：按发布时间，再按编号
		news.sort((a, b) -> !str(a, "time").equals(str(b, "time")) ? str(b, "time").compareTo(str(a, "time"))
				: Long.compare(Store.num(b, "id"), Store.num(a, "id")));
		return news;
	}

	/** start..end（不含 end）；请求不成形时为 null */
	private static List<JsonObject> slice(List<JsonObject> news, Element req) {
		if (req == null || !req.getAttribute("start").matches("\\d+") || !req.getAttribute("end").matches("\\d+")) {
			return null;
		}
		int start = Math.min(Integer.parseInt(req.getAttribute("start")), news.size());
		int end = Math.max(start, Math.min(Integer.parseInt(req.getAttribute("end")), news.size()));
		return news.subList(start, end);
	}

	private String imageUrl(JsonObject n) {
		return str(n, "image").isEmpty() ? "" : mSettings.get("download_img_url") + str(n, "image");
	}

	/** 请求体中的 &lt;req/&gt;；不是 XML 时为 null */
	private static Element request(HttpExchange ex) throws IOException {
		byte[] body = Http.body(ex);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, String rsp) throws IOException {
		Http.send(ex, "text/xml;charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + rsp);
	}
}

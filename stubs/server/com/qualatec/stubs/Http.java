package com.qualatec.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的 HTTP 工具：
 * 读请求体、解析表单与 multipart/form-data、写回应。
 */
final class Http {

	/** multipart 中的一段 */
	static final class Part {
		String name;
		String fileName;
		byte[] data;
	}

	private Http() {
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** 解析 a=1&b=2 形式的查询串或表单 */
	static Map<String, String> form(String text, Charset charset) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return map;
	}

	/** 请求中的字段：查询串、urlencoded 表单或 multipart 表单，UTF-8 */
	static Map<String, String> fields(HttpExchange ex, byte[] body) {
		Map<String, String> map = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String type = contentType(ex);
		if (type.startsWith("multipart/")) {
			for (Part part : multipart(ex, body)) {
				if (part.fileName == null) {
					map.put(part.name, new String(part.data, StandardCharsets.UTF_8));
				}
			}
		} else {
			map.putAll(form(new String(body, StandardCharsets.UTF_8).trim(), StandardCharsets.UTF_8));
		}
		return map;
	}

	static String contentType(HttpExchange ex) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		return type == null ? "" : type.toLowerCase(Locale.ROOT);
	}

	/** 拆开 multipart/form-data 请求体 */
	static List<Part> multipart(HttpExchange ex, byte[] body) {
		List<Part> parts = new ArrayList<Part>();
		String header = ex.getRequestHeaders().getFirst("Content-Type");
		int at = header.toLowerCase(Locale.ROOT).indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String boundary = header.substring(at + "boundary=".length()).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length;
			if (headStart + 1 < body.length && body[headStart] == '-' && body[headStart + 1] == '-') {
				break; // 结束分隔符
			}
			headStart += 2; // CRLF
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = indexOf(body, delimiter, headStart);
			if (headEnd < 0 || next < 0) {
				break;
			}
			Part part = new Part();
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			for (String line : head.split("\r\n")) {
				if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
					part.name = attribute(line, "name");
					part.fileName = attribute(line, "filename");
				}
			}
			int dataEnd = next - 2; // 分隔符前的 CRLF
			part.data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
			System.arraycopy(body, headEnd + 4, part.data, 0, part.data.length);
			parts.add(part);
			start = next;
		}
		return parts;
	}

	private static String attribute(String line, String name) {
		for (String item : line.split(";")) {
			item = item.trim();
			if (item.startsWith(name + "=")) {
				String value = item.substring(name.length() + 1);
				return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	static void send(HttpExchange ex, String contentType, String text) throws IOException {
		send(ex, 200, contentType, text.getBytes(StandardCharsets.UTF_8));
	}
}

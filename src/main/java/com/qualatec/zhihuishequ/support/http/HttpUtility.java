/*
 * Wraps HttpURLConnection for three kinds of request; all three use open for timeouts.
 * executeNormalTask and executeUploadTask also use readBody to check the status and decode the
 * reply. executeNormalTask sends URL-encoded form parameters, in a POST body or in the GET query.
 * executeUploadTask builds a multipart body by hand around a streamed file. Both turn an
 * IOException into a ZHSQException with a user-facing message through toException.
 * executeDownloadTask instead reports failure as false and writes through a .tmp file. Each method
 * opens its own connection and disconnects it in finally, and the singleton keeps no state between
 * calls.
 */
package com.qualatec.zhihuishequ.support.http;

import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.qualatec.zhihuishequ.support.file.FileDownloaderHttpHelper;
import com.qualatec.zhihuishequ.support.file.FileUploaderHttpHelper;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 所有服务器请求：表单请求、文件下载和文件上传
 */
public class HttpUtility {
	private static final String CHARSET = "UTF-8";
	/**
	 * Connect timeout is 15 s; the 30 s read timeout applies to each blocking read, not to the
	 * whole request.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/** 上传参数中这个键的值是文件字段的名字 */
	private static final String UPLOAD_FILE_KEY = "file";
	/**
	 * Used both in the Content-Type header and in every part delimiter, so the two must stay
	 * identical.
	 */
	private static final String BOUNDARY = "----ZHSQFormBoundary7MA4YWxkTrZu0gW";

	private static final String MSG_NETWORK = "网络连接失败，请检查网络";
	private static final String MSG_TIMEOUT = "网络连接超时，请稍后重试";
	private static final String MSG_SERVER = "服务器错误：";

	private static HttpUtility sInstance = new HttpUtility();

	private HttpUtility() {
	}

	public static HttpUtility getInstance() {
		return sInstance;
	}

	/**
	 * 以 UTF-8 编码的表单提交参数（Get 时放在地址后），返回响应内容；失败时抛出 ZHSQException
	 */
	public String executeNormalTask(HttpMethod httpMethod, String url, Map<String, String> params)
			throws ZHSQException {
		HttpURLConnection conn = null;
		try {
			// Encoded before the branch, so both methods send the same string; in map order, {a=1,
			// b=x y} gives a=1&b=x+y.
			String query = encodeParams(params);
			if (httpMethod == HttpMethod.Post) {
				conn = open(url);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + CHARSET);
				byte[] body = query.getBytes(CHARSET);
				// Fixed-length mode sends a Content-Length header and streams the body instead of
				// buffering it.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				// Joins with & when the URL already has a query: list?page=1 plus a=1 gives
				// list?page=1&a=1. Empty params leave the URL unchanged.
				conn = open(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
			}
			return readBody(conn);
		} catch (IOException e) {
			throw toException(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 下载 url 的内容保存到 path，成功返回 true；listener 可以为 null
	 */
	public boolean executeDownloadTask(String url, String path,
			FileDownloaderHttpHelper.DownloadListener listener) {
		HttpURLConnection conn = null;
		// 先写入临时文件，完整下载后再改名，避免缓存中留下不完整的文件
		File tmp = new File(path + ".tmp");
		try {
			conn = open(url);
			// Any status other than 200 returns false before path or the temporary file is
			// touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLogger.e("download " + url + " : " + conn.getResponseCode());
				return false;
			}
			// Is -1 when the server sends no length; the listener receives it unchanged.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int downloaded = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					downloaded += n;
					if (listener != null)
						listener.pushProgress(total, downloaded);
				}
			} finally {
				out.close();
				in.close();
			}
			File file = new File(path);
			// The old file is removed first because renameTo does not replace an existing file on
			// every platform; a failed rename returns false.
			file.delete();
			return tmp.renameTo(file);
		} catch (IOException e) {
			AppLogger.e("download " + url + " : " + e);
			// Removes the partial download so a later attempt starts clean; path itself is left
			// untouched.
			tmp.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 以 multipart/form-data 上传文件，返回响应内容。params 中 "file" 的值是文件字段名，
	 * 其余参数作为普通字段发送；listener 可以为 null
	 */
	public String executeUploadTask(String url, Map<String, String> params, String path,
			FileUploaderHttpHelper.ProgressListener listener) throws ZHSQException {
		HttpURLConnection conn = null;
		File file = new File(path);
		try {
			// Defaults to "file" unless params maps "file" to another field name; that entry is
			// then used as the name and is not sent as a field.
			String fileField = UPLOAD_FILE_KEY;
			StringBuilder head = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (UPLOAD_FILE_KEY.equals(e.getKey())) {
						fileField = e.getValue();
						continue;
					}
					head.append("--").append(BOUNDARY).append("\r\n");
					head.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n");
					head.append(e.getValue()).append("\r\n");
				}
			}
			head.append("--").append(BOUNDARY).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(fileField)
					.append("\"; filename=\"").append(file.getName()).append("\"\r\n");
			head.append("Content-Type: application/octet-stream\r\n\r\n");
			byte[] headBytes = head.toString().getBytes(CHARSET);
			// The closing delimiter; its leading CRLF ends the file bytes.
			byte[] tailBytes = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(CHARSET);

			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The declared length must equal exactly what is written afterwards: head, then file
			// bytes, then tail.
			conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long transferred = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					transferred += n;
					if (listener != null)
						listener.transferred(transferred);
				}
			} finally {
				in.close();
			}
			out.write(tailBytes);
			out.close();
			// completed fires only once the server has answered 200, since readBody throws on any
			// other status.
			String body = readBody(conn);
			if (listener != null)
				listener.completed();
			return body;
		} catch (IOException e) {
			throw toException(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				// Keys and values are URL-encoded as UTF-8; a null value still sends "key=".
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=');
				if (e.getValue() != null)
					sb.append(URLEncoder.encode(e.getValue(), CHARSET));
			}
		}
		return sb.toString();
	}

	/** 状态码不是 200 时抛出 ZHSQException，否则按响应声明的字符集（默认 UTF-8）读出内容 */
	private static String readBody(HttpURLConnection conn) throws IOException, ZHSQException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new ZHSQException(MSG_SERVER + code);
		}
		// Takes the charset from Content-Type, so text/html; charset="GBK" gives GBK; without one,
		// UTF-8 is used.
		String charset = CHARSET;
		String type = conn.getContentType();
		if (type != null) {
			for (String part : type.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset="))
					charset = part.substring("charset=".length()).replace("\"", "");
			}
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString(charset);
		} finally {
			in.close();
		}
	}

	/**
	 * A SocketTimeoutException gets the timeout message and every other IOException the network
	 * message; the original exception is kept as the cause.
	 */
	private static ZHSQException toException(IOException e) {
		AppLogger.e(String.valueOf(e));
		if (e instanceof SocketTimeoutException)
			return new ZHSQException(MSG_TIMEOUT, e);
		return new ZHSQException(MSG_NETWORK, e);
	}
}

/*
 * Runs HttpUtility against a local JDK HttpServer that is started before each test and stopped
 * after it. The /api context records the request's Content-Type and raw body into shared fields
 * and answers a fixed JSON envelope. The /fail context answers 500 with no body, and /files/a.jpg
 * serves a 20000-byte pattern. The tests post a form, expect a ZHSQException both from a server
 * error and from a refused connection, and download a file and upload it again, then inspect what
 * /api recorded.
 */
package com.qualatec.zhihuishequ.support.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualatec.zhihuishequ.support.error.ZHSQException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilityTest {
	private HttpServer server;
	private String base;
	/**
	 * Set by the /api handler on each request and read by the test after the call returns; a later
	 * request to /api overwrites it.
	 */
	private String contentType;
	/**
	 * Raw request body of the latest /api call, read in full before the reply is sent.
	 */
	private byte[] received;

	@Before
	public void start() throws Exception {
		// Port 0 makes the system pick a free loopback port, so base is built only after start
		// from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", ex -> {
			record(ex);
			reply(ex, 200, "{\"ret\":\"1\",\"des\":\"成功\"}".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/fail", ex -> reply(ex, 500, new byte[0]));
		server.createContext("/files/a.jpg", ex -> reply(ex, 200, bytes()));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void record(HttpExchange ex) throws java.io.IOException {
		contentType = ex.getRequestHeaders().getFirst("Content-Type");
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole body is drained here, before reply runs, so received is complete by the time
		// the client sees the response.
		in.transferTo(out);
		received = out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		// For the JDK server, -1 declares that there is no response body, while 0 would mean a
		// chunked body; this is why the empty 500 reply passes -1.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] bytes() {
		// Each byte is its index cut to 8 bits, so the values cycle through 0..255 (index 256
		// gives 0, index 300 gives 44); a dropped or shifted byte then fails the array comparison.
		byte[] b = new byte[20000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) i;
		return b;
	}

	@Test
	public void formIsPostedAsUtf8AndBodyReturned() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// The value mixes quotes, spaces, '&', '=' and Chinese text, so it only comes back intact
		// if every one of them is percent-encoded as UTF-8 in the form body.
		params.put("parameters", "[{\"map\":\"{\\\"name\\\":\\\"张三 & 李四=\\\"}\"}]");
		params.put("interfaceName", "login");
		String body = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, base + "/api", params);

		assertEquals("{\"ret\":\"1\",\"des\":\"成功\"}", body);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		Map<String, String> form = new HashMap<String, String>();
		// A correctly encoded form body is pure ASCII, so it is decoded as US-ASCII, split on '&',
		// and each pair is split on its first '=' only.
		for (String pair : new String(received, StandardCharsets.US_ASCII).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertEquals(params, form);
	}

	@Test
	public void serverErrorAndRefusedConnectionThrow() throws Exception {
		// A socket is bound to a free port and closed at once, so the second URL has nothing
		// listening and the connection is refused; the loop requires both URLs to throw with a
		// non-empty message.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		for (String url : new String[] { base + "/fail", "http://127.0.0.1:" + port + "/api" }) {
			try {
				HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, url, new HashMap<String, String>());
				fail(url);
			} catch (ZHSQException e) {
				assertFalse(e.getMessage().isEmpty());
			}
		}
	}

	@Test
	public void downloadWritesTheFileAndUploadSendsItAsMultipart() throws Exception {
		File dir = Files.createTempDirectory("http").toFile();
		File saved = new File(dir, "a.jpg");
		assertTrue(HttpUtility.getInstance().executeDownloadTask(base + "/files/a.jpg", saved.getPath(), null));
		assertArrayEquals(bytes(), Files.readAllBytes(saved.toPath()));
		assertFalse(HttpUtility.getInstance().executeDownloadTask(base + "/fail", new File(dir, "b.jpg").getPath(), null));
		// A failed (500) download must return false and must also leave no partial b.jpg behind.
		assertFalse(new File(dir, "b.jpg").exists());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("file", "resFile");
		String body = HttpUtility.getInstance().executeUploadTask(base + "/api", params, saved.getPath(), null);
		assertEquals("{\"ret\":\"1\",\"des\":\"成功\"}", body);
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf('=') + 1);
		// ISO-8859-1 maps each byte to exactly one char, so the binary file content can be
		// compared as text byte for byte.
		String text = new String(received, StandardCharsets.ISO_8859_1);
		// The part name comes from the value of the "file" parameter ("resFile"), and the filename
		// comes from the saved file's name.
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"resFile\"; filename=\"a.jpg\"\r\n";
		assertTrue(text.startsWith(part));
		// The file bytes must sit between the blank line after the part headers and the closing
		// boundary, which ends with "--".
		assertTrue(text.contains("\r\n\r\n" + new String(bytes(), StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--"));
	}
}

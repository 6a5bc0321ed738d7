package com.qualatec.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * 服务器替身（stand-ins for the app's servers, written from the app's code alone）的入口。
 * start() 在 src/main/res/values/settings.xml 所写的回环地址与端口上启动：后台接口（url）、文件上传
 * （upload_img_url）与下载（download_img_url 等）、云信新闻（yunxin_*_url）、天气（weather_url）这些 HTTP 服务，
 * 以及农信通 FTP（nongxintong_ftp_host/port）。数据来自 stubs/server/data.json 与 stubs/server/files/。
 *
 * 单独运行：mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.qualatec.stubs.Servers
 * 测试中：Servers.start() 一次（可重复调用），Servers.reset() 回到数据文件的内容，Servers.sms(手机号) 取最近一条短信，
 * Servers.put(..) 做后台管理的一步（审核用户、发布消息、回复服务请求）。
 */
public class Servers {

	/** System 属性中的句柄：同一 JVM 中不同类加载器（如 Robolectric 的沙箱）载入的本类共用一套替身 */
	private static final String HANDLE = "com.qualatec.stubs.Servers.handle";
	private static final String LOCK = "com.qualatec.stubs.Servers.lock";

	/** main 启动时打印每个请求 */
	static boolean sVerbose;

	/** 启动全部替身（已启动则直接返回），返回时各端口已在监听 */
	public static synchronized void start() {
		synchronized (System.getProperties().computeIfAbsent(LOCK, k -> new Object())) {
			if (System.getProperties().get(HANDLE) != null) {
				return;
			}
			try {
				Settings settings = new Settings();
				Store store = new Store(settings.root);
				FileStore files = new FileStore(store);
				News news = new News(settings, store);
				Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();
				Set<String> contexts = new HashSet<String>();
				context(servers, contexts, settings.uri("url"), new Api(settings, store, new Backend(settings, store)));
				context(servers, contexts, settings.uri("upload_img_url"), files.upload);
				context(servers, contexts, settings.uri("download_img_url"), files.download);
				context(servers, contexts, settings.uri("property_msg_download_img_url"), files.download);
				context(servers, contexts, settings.uri("merchant_pic_url"), files.download);
				context(servers, contexts, settings.uri("yunxin_list_url"), news.list);
				context(servers, contexts, settings.uri("yunxin_focus_url"), news.focus);
				context(servers, contexts, settings.uri("yunxin_detail_url"), news.detail);
				context(servers, contexts, settings.uri("weather_url"), new Weather(store));
				for (HttpServer server : servers.values()) {
					server.start();
				}
				Ftp ftp = new Ftp(settings, store);
				Map<String, Object> handle = new HashMap<String, Object>();
				handle.put("reset", (Runnable) () -> {
					synchronized (store) {
						try {
							store.load();
							ftp.build();
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
				});
				handle.put("sms", (Function<String, String>) tel -> {
					synchronized (store) {
						return store.sms.get(tel);
					}
				});
				handle.put("put", (Function<String[], Integer>) a -> {
					synchronized (store) {
						return store.put(a[0], a[1], a[2], a[3]);
					}
				});
				System.getProperties().put(HANDLE, handle);
				if (sVerbose) {
					System.out.println("HTTP on " + servers.keySet() + ": " + contexts);
					System.out.println("FTP on " + settings.get("nongxintong_ftp_host") + ":" + settings.get("nongxintong_ftp_port"));
				}
			} catch (Exception e) {
				throw new IllegalStateException("the stand-ins did not start", e);
			}
		}
	}

	/** 所有替身回到 stubs/server/data.json 的内容（上传的文件、注册的用户、验证码、短信都清掉） */
	public static void reset() {
		start();
		((Runnable) handle().get("reset")).run();
	}

	/** 最近发给该手机号的短信（验证码、找回的密码），没有时为 null */
	@SuppressWarnings("unchecked")
	public static String sms(String tel) {
		start();
		return ((Function<String, String>) handle().get("sms")).apply(tel);
	}

	/**
	 * 后台管理的一步（推送之前服务器那边的事）：表 table 中 key 等于 value 的各行并入 json 的键；没有这样的行时
	 * 把 json 作为新行加入。如审核通过 put("users", "mobileNo", "139..", "{\"status\":\"6\"}")，
	 * 发布物业消息 put("propertyMsgs", "msgId", "10320", "{...}")，回复物业服务 put("propertyServices",
	 * "onlineServicesId", "10401", "{\"reply\":\"..\",\"isRead\":\"1\"}")。返回改动的行数。
	 */
	@SuppressWarnings("unchecked")
	public static int put(String table, String key, String value, String json) {
		start();
		return ((Function<String[], Integer>) handle().get("put")).apply(new String[] { table, key, value, json });
	}

	public static void main(String[] args) throws InterruptedException {
		sVerbose = true;
		start();
		Thread.currentThread().join();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> handle() {
		return (Map<String, Object>) System.getProperties().get(HANDLE);
	}

	/** 在 uri 的端口上（需要时新建服务）挂上 uri 路径的处理者；同一端口同一路径只挂一次 */
	private static void context(Map<Integer, HttpServer> servers, Set<String> contexts, URI uri, HttpHandler handler)
			throws IOException {
		int port = uri.getPort() == -1 ? 80 : uri.getPort();
		if (!contexts.add(port + uri.getPath())) {
			return;
		}
		HttpServer server = servers.get(port);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "zhsq-stand-in");
				thread.setDaemon(true);
				return thread;
			}));
			servers.put(port, server);
		}
		server.createContext(uri.getPath(), handler);
	}
}

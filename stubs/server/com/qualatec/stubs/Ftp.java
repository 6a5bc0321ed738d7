package com.qualatec.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的农信通 FTP：
 * 嵌入的 Apache FtpServer，在 R.string.nongxintong_ftp_host:nongxintong_ftp_port 上只读地提供数据文件
 * nongxintong 中的目录（/ftpfile/001018）与用户；目录里的每个 zip 由 archives 生成，内含 XmlUtils 读取的
 * xml 文件（BUSSINESS_ID 为 CDB10065 致富理财、CDB10042 科普知识、CDB10031 农情动态、CDB10004 供求信息），
 * UTF-8、CRLF 换行、不压缩存放，也可有目录条目。
 */
final class Ftp {

	private final Store mStore;
	private final Path mHome;

	Ftp(Settings settings, Store store) throws IOException, FtpException {
		mStore = store;
		mHome = Files.createTempDirectory("zhsq-ftp");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> Store.delete(mHome, true)));
		build();
		JsonObject config = store.other.getAsJsonObject("nongxintong");
		String host = settings.get("nongxintong_ftp_host");
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(Integer.parseInt(settings.get("nongxintong_ftp_port")));
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(host);
		data.setPassiveExternalAddress(host);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(Store.str(config, "user"));
		user.setPassword(Store.str(config, "password"));
		user.setHomeDirectory(mHome.toString());
		userManager.save(user);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		FtpServer server = factory.createServer();
		server.start();
	}

	/** 按数据文件重新生成目录中的压缩包 */
	void build() throws IOException {
		Store.delete(mHome, false);
		JsonObject config = mStore.other.getAsJsonObject("nongxintong");
		Path dir = mHome.resolve(Store.str(config, "dir").replaceFirst("^/+", ""));
		Files.createDirectories(dir);
		for (JsonElement a : config.getAsJsonArray("archives")) {
			JsonObject archive = a.getAsJsonObject();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (JsonElement f : archive.getAsJsonArray("files")) {
					JsonObject file = f.getAsJsonObject();
					// 没有 fields 的条目（名字以 / 结尾）是目录
					byte[] xml = file.has("fields") ? xml(file.getAsJsonObject("fields")) : new byte[0];
					CRC32 crc = new CRC32();
					crc.update(xml);
					ZipEntry entry = new ZipEntry(Store.str(file, "name"));
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(xml.length);
					entry.setCompressedSize(xml.length);
					entry.setCrc(crc.getValue());
					zip.putNextEntry(entry);
					zip.write(xml);
					zip.closeEntry();
				}
			}
			Files.write(dir.resolve(Store.str(archive, "name")), bytes.toByteArray());
		}
	}

	private static byte[] xml(JsonObject fields) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DATA>\r\n");
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			sb.append("\t<").append(e.getKey()).append(">")
					.append(e.getValue().getAsString().replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(e.getKey()).append(">\r\n");
		}
		sb.append("</DATA>\r\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}

package com.qualatec.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的文件服务：
 * R.string.upload_img_url 收 multipart/form-data 上传（任一带文件名的段），存下并以 FileUploadResult 的信封
 * 回应其相对路径；R.string.download_img_url（及 property_msg_download_img_url、merchant_pic_url）按相对路径
 * 给出上传的文件或 stubs/server/files/ 中的种子文件（忽略 "?s=120x120" 之类的查询串）。
 */
final class FileStore {

	private final Store mStore;

	FileStore(Store store) {
		mStore = store;
	}

	final HttpHandler upload = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			String path = null;
			for (Http.Part part : Http.multipart(ex, Http.body(ex))) {
				if (part.fileName != null && path == null) {
					String name = new File(part.fileName).getName();
					int dot = name.lastIndexOf('.');
					String ext = dot < 0 ? ".jpg" : name.substring(dot).toLowerCase();
					// 最后一段唯一：客户端按它缓存图片
					path = "upload/" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MMdd")) + "/"
							+ UUID.randomUUID().toString().replace("-", "") + ext;
					Path file = mStore.uploads.resolve(path);
					Files.createDirectories(file.getParent());
					Files.write(file, part.data);
				}
			}
			JsonObject top = new JsonObject();
			JsonObject inner = new JsonObject();
			if (path == null) {
				inner.addProperty("status", "0");
				inner.addProperty("des", "没有收到文件");
			} else {
				JsonObject details = new JsonObject();
				details.addProperty("state", "SUCCESS");
				details.addProperty("uploadFilePath", path);
				inner.addProperty("status", "1");
				inner.add("result", details);
			}
			top.addProperty("ret", "1");
			top.add("result", inner);
			Http.send(ex, "application/json;charset=UTF-8", top.toString());
		}
	};

	final HttpHandler download = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			String prefix = ex.getHttpContext().getPath();
			String rel = ex.getRequestURI().getPath().substring(prefix.length());
			File file = find(rel);
			if (file == null) {
				Http.send(ex, 404, "text/plain", "not found".getBytes());
				return;
			}
			String name = file.getName().toLowerCase();
			String type = name.endsWith(".png") ? "image/png"
					: name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
					: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
			Http.send(ex, 200, type, Files.readAllBytes(file.toPath()));
		}
	};

	/** 先找上传的，再找种子文件；不许走出这两个目录 */
	private File find(String rel) throws IOException {
		for (File dir : new File[] { mStore.uploads.toFile(), mStore.seedFiles }) {
			File file = new File(dir, rel).getCanonicalFile();
			if (file.getPath().startsWith(dir.getCanonicalPath() + File.separator) && file.isFile()) {
				return file;
			}
		}
		return null;
	}
}

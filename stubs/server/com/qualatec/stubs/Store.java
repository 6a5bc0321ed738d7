package com.qualatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的数据：
 * 启动或 reset 时从 stubs/server/data.json 读入，之后各接口只在内存中读写；
 * 种子文件在 stubs/server/files/，上传的文件在一个临时目录里。
 */
final class Store {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** 数据文件中作为编号的键，新编号从其中最大值之后开始（种子编号与新编号同为五位：应用按文本排序的帖子、评论、物业消息、服务请求，文本序即先后） */
	private static final String[] ID_KEYS = { "userId", "msgId", "onlineServicesId", "qsId", "invitationId",
			"commentsId", "COMP_ID", "GOODS_ID", "id" };

	final File dataFile;
	final File seedFiles;
	final Path uploads;

	/** 数据文件中除表以外的部分（天气、农信通） */
	JsonObject other;
	private final Map<String, List<JsonObject>> mTables = new HashMap<String, List<JsonObject>>();
	/** 手机号 → 最近下发的验证码 */
	final Map<String, String> codes = new HashMap<String, String>();
	/** 手机号 → 最近一条短信 */
	final Map<String, String> sms = new LinkedHashMap<String, String>();
	/** userId → 已推送给该用户的物业消息编号 */
	final Map<String, Set<String>> delivered = new HashMap<String, Set<String>>();
	private long mNextId;

	Store(File root) throws IOException {
		dataFile = new File(root, "stubs/server/data.json");
		seedFiles = new File(root, "stubs/server/files");
		uploads = Files.createTempDirectory("zhsq-uploads");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(uploads, true)));
		load();
	}

	/** 回到数据文件的内容，清掉上传的文件 */
	synchronized void load() throws IOException {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		mTables.clear();
		codes.clear();
		sms.clear();
		delivered.clear();
		other = new JsonObject();
		long max = 0;
		for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
			if (!entry.getValue().isJsonArray()) {
				other.add(entry.getKey(), entry.getValue());
				continue;
			}
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement e : entry.getValue().getAsJsonArray()) {
				JsonObject row = e.getAsJsonObject();
				rows.add(row);
				for (String key : ID_KEYS) {
					if (row.has(key) && str(row, key).matches("\\d{1,15}")) {
						max = Math.max(max, Long.parseLong(str(row, key)));
					}
				}
			}
			mTables.put(entry.getKey(), rows);
		}
		mNextId = max + 1;
		delete(uploads, false);
	}

	/** 删去目录中的一切（itself 为真时连同目录本身） */
	static void delete(Path dir, boolean itself) {
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).filter(p -> itself || !p.equals(dir)).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// 目录已不在
		}
	}

	synchronized long nextId() {
		return mNextId++;
	}

	/** 一张表（不存在时新建，如意见反馈、注销申请） */
	synchronized List<JsonObject> table(String name) {
		List<JsonObject> rows = mTables.get(name);
		if (rows == null) {
			rows = new ArrayList<JsonObject>();
			mTables.put(name, rows);
		}
		return rows;
	}

	/** 表中 key 等于 value 的行并入 json 的键，没有这样的行时把 json 加为新行；返回改动的行数 */
	synchronized int put(String table, String key, String value, String json) {
		JsonObject fields = JsonParser.parseString(json).getAsJsonObject();
		List<JsonObject> rows = where(table, key, value);
		for (JsonObject row : rows) {
			for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
				row.add(e.getKey(), e.getValue());
			}
		}
		if (rows.isEmpty()) {
			table(table).add(fields);
			return 1;
		}
		return rows.size();
	}

	/** 表中 key 等于 value 的第一行，没有时为 null */
	JsonObject first(String table, String key, String value) {
		for (JsonObject row : table(table)) {
			if (str(row, key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	/** 表中 key 等于 value 的所有行 */
	List<JsonObject> where(String table, String key, String value) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject row : table(table)) {
			if (str(row, key).equals(value)) {
				rows.add(row);
			}
		}
		return rows;
	}

	Set<String> delivered(String userId) {
		Set<String> set = delivered.get(userId);
		if (set == null) {
			set = new HashSet<String>();
			delivered.put(userId, set);
		}
		return set;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** 键的字符串值；没有该键或为 null 时为 "" */
	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** 数字编号（排序、比较用）；不是数字时为 -1 */
	static long num(JsonObject o, String key) {
		String s = str(o, key);
		return s.matches("-?\\d{1,18}") ? Long.parseLong(s) : -1;
	}

	static JsonArray array(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject row : rows) {
			a.add(row);
		}
		return a;
	}
}

/*
 * Dispatches each form POST to the handler registered under its interface and method names, which
 * are turned into keys through Settings. Handlers run while holding the Store's lock. A result or
 * Fail message is wrapped in the envelope, while an unknown pair or a RuntimeException gives ret
 * "0" with an exception text. params flattens the parameter text into one JsonObject before any
 * handler sees it.
 */
package com.qualatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的后台接口 R.string.url：
 * 一个地址，按表单中的接口名与方法名分派；参数是 DAO 拼出的 JSON 数组文本，回应是 data/ 下各 XxxResult 的信封
 * {"ret":"1","result":{"status":"1","des":"操作成功","result":...}}，业务错误为 {"ret":"1","result":{"status":"0","des":"..."}}。
 */
final class Api implements HttpHandler {

	/** 业务错误，des 显示给用户 */
	static final class Fail extends Exception {
		Fail(String des) {
			super(des);
		}
	}

	/** 一个接口：p 为合并后的参数，top 可加信封顶层的键（商户、商品的 Parameters） */
	interface Handler {
		JsonElement handle(JsonObject p, JsonObject top) throws Fail;
	}

	private final Settings mSettings;
	private final Store mStore;
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();

	Api(Settings settings, Store store, Backend backend) {
		mSettings = settings;
		mStore = store;
		on("login_interface", "login_method", backend::login);
		on("login_interface", "forget_password_method", backend::forgetPassword);
		on("register_interface", "register_get_verification_code_method", backend::verificationCode);
		on("register_interface", "register_method", backend::register);
		on("user_interface", "user_modify_password_method", backend::modifyPassword);
		on("user_interface", "update_password_bymobileno", backend::updatePasswordByMobile);
		on("user_interface", "user_modify_user_method", backend::modifyUser);
		on("user_interface", "delete_account_method", backend::deleteAccount);
		on("village_interface", "village_get_country_method", backend::children);
		on("village_interface", "village_get_village_method", backend::villages);
		on("village_interface", "village_insert_village_method", backend::applyVillage);
		on("favorite_village_interface", "favorite_village_get_by_userid_method", backend::favorites);
		on("favorite_village_interface", "favorite_village_insert_method", backend::addFavorite);
		on("favorite_village_interface", "favorite_village_delete_method", backend::deleteFavorites);
		on("favorite_village_interface", "favorite_village_get_uparea_method", backend::upperCity);
		on("version_interface", "version_get_version_method", backend::version);
		on("feedback_interface", "feedback_commit_method", backend::feedback);
		on("fee_query_interface", "fee_query_method", backend::fees);
		on("property_msg_interface", "property_msg_method", backend::propertyMsgs);
		on("property_services_interface", "property_services_select_method", backend::services);
		on("property_services_interface", "property_services_delete_method", backend::deleteServices);
		// UpdatePropertyServicesDao（"删除在线客服记录"）与上一个同义
		on("property_services_interface", "property_services_update_method", backend::deleteServices);
		on("property_services_commit_interface", "property_services_commit_method", backend::commitService);
		on("property_services_commit_interface", "property_services_update_method", backend::readServices);
		on("ask_ticket_interface", "ask_ticket_get_method", backend::askTickets);
		on("ask_ticket_interface", "ask_ticket_commit_method", backend::commitAskTicket);
		on("govern_msg_interface", "govern_msg_get_method", backend::governMsgs);
		on("forum_interface", "forum_post_method", backend::addPost);
		on("forum_interface", "forum_comment_method", backend::addComment);
		on("forum_interface", "forum_delete_post_method", backend::deleteForum);
		on("forum_interface", "forum_post_list_method", backend::posts);
		on("forum_interface", "forum_comment_list_method", backend::comments);
		on("merchant_shop", "merchant_selectClientShops", backend::shops);
		on("merchant_shop", "merchant_selectClientGoods", backend::goods);
	}

	private void on(String interfaceName, String methodName, Handler handler) {
		mHandlers.put(mSettings.pair(interfaceName, methodName), handler);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> fields = Http.fields(ex, Http.body(ex));
		String name = fields.get(mSettings.get("interface_name")) + "/" + fields.get(mSettings.get("method_name"));
		JsonObject top = new JsonObject();
		Handler handler = mHandlers.get(name);
		if (handler == null) {
			top.addProperty("ret", "0");
			top.addProperty("exception", "未知接口：" + name);
		} else {
			JsonObject inner = new JsonObject();
			try {
				JsonObject p = params(fields.get(mSettings.get("parameters_name")));
				JsonElement payload;
				synchronized (mStore) {
					payload = handler.handle(p, top);
				}
				inner.addProperty("status", "1");
				inner.addProperty("des", "操作成功");
				inner.add("result", payload);
			} catch (Fail e) {
				inner.addProperty("status", "0");
				inner.addProperty("des", e.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				inner = null;
				top.addProperty("ret", "0");
				top.addProperty("exception", "服务器错误：" + e);
			}
			if (inner != null) {
				top.addProperty("ret", "1");
				top.add("result", inner);
			}
		}
		if (Servers.sVerbose) {
			System.out.println(name + " " + fields.get(mSettings.get("parameters_name")) + "\n  -> " + top);
		}
		Http.send(ex, "application/json;charset=UTF-8", top.toString());
	}

	/**
	 * 把各 DAO 的参数形状合并成一个对象：[{"map":"{...}"}]、[{"record":"{...}"}]、[{"record":{...}}]、
	 * [{"k1":"v1"},{"k2":"v2"}]、["{\"list\":[...]}"]；list、answer、districtIdList 若是 JSON 文本则展开，
	 * list 中的 JSON 文本元素也展开。
	 */
	static JsonObject params(String text) {
		JsonObject p = new JsonObject();
		if (text == null || text.trim().isEmpty()) {
			return p;
		}
		JsonElement root = JsonParser.parseString(text);
		if (root.isJsonArray()) {
			for (JsonElement e : root.getAsJsonArray()) {
				merge(p, e);
			}
		} else {
			merge(p, root);
		}
		for (String key : new String[] { "map", "record" }) {
			JsonElement inner = p.remove(key);
			if (inner != null) {
				merge(p, inner);
			}
		}
		for (String key : new String[] { "list", "answer", "districtIdList" }) {
			if (p.has(key)) {
				p.add(key, unstring(p.get(key)));
			}
		}
		if (p.has("list") && p.get("list").isJsonArray()) {
			JsonArray list = new JsonArray();
			for (JsonElement e : p.getAsJsonArray("list")) {
				list.add(unstring(e));
			}
			p.add("list", list);
		}
		return p;
	}

	private static void merge(JsonObject p, JsonElement e) {
		e = unstring(e);
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				p.add(entry.getKey(), entry.getValue());
			}
		}
	}

	private static JsonElement unstring(JsonElement e) {
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString().trim();
			if (s.startsWith("{") || s.startsWith("[")) {
				try {
					return JsonParser.parseString(s);
				} catch (JsonParseException ignored) {
					// 只是以括号开头的普通文字
				}
			}
		}
		return e;
	}
}

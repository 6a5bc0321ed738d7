/*
 * Request handlers that take the request parameters p and the outer reply envelope top, read and
 * change rows in the tables of the shared Store, reject bad input by throwing Fail with a message
 * for the user, and return a JsonElement as the reply data. List handlers sort rows by a numeric
 * id, then either page them by currentPage and showCount or take the rows next to an anchor id,
 * newer or older as flag says. The shop and goods handlers also write a Parameters array with page
 * totals into top. The property message handler records in the Store which message ids each user
 * has been given, so a later call without isFirstInit returns only messages not yet sent.
 * Registration adds a user row, adds a house row when a district is chosen, and runs a shell
 * script to create an XMPP account when prosodyctl is found.
 */
package com.qualatec.stubs;

import static com.qualatec.stubs.Store.num;
import static com.qualatec.stubs.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.qualatec.stubs.Api.Fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 服务器替身（a stand-in for the app's servers, written from the app's code alone）的各个后台接口：
 * 请求参数即各 DAO 发出的键，回应的字段即 data/ 下各类被 gson 读取的字段；数据都在 Store 中。
 * 列表按 DAO 送来的 currentPage/showCount 分页，按 flag（backward 取更新的、forward 取更旧的）与编号锚点取数。
 */
final class Backend {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Settings mSettings;
	private final Store mStore;

	Backend(Settings settings, Store store) {
		mSettings = settings;
		mStore = store;
	}

	// ---------------------------------------------------------------- 账号

	/** login/login：mobileNo + password（MD5）；返回用户、其房屋、其关注的小区 */
	JsonElement login(JsonObject p, JsonObject top) throws Fail {
		JsonObject user = mStore.first("users", "mobileNo", str(p, "mobileNo"));
		// 注册与登录用两个 MD5 工具算出，大小写可能不同
		if (user == null || !str(user, "pwd").equalsIgnoreCase(str(p, "password"))) {
			throw new Fail("用户名或密码错误");
		}
		String userId = str(user, "userId");
		JsonObject r = new JsonObject();
		r.add("user", userOut(user));
		JsonArray houses = new JsonArray();
		for (JsonObject house : mStore.where("houses", "userId", userId)) {
			JsonObject h = house.deepCopy();
			JsonObject district = district(str(house, "distId"));
			h.addProperty("distName", district == null ? "" : str(district, "districtName"));
			h.addProperty("distType", district == null ? "" : str(district, "districtType"));
			houses.add(h);
		}
		r.add("house", houses);
		r.add("favorite", favoriteVillages(userId));
		return r;
	}

	/** login/forgetPassword：tel；生成新密码，存其 MD5，以短信发出 */
	JsonElement forgetPassword(JsonObject p, JsonObject top) throws Fail {
		JsonObject user = mStore.first("users", "mobileNo", str(p, "tel"));
		if (user == null) {
			throw new Fail("该手机号未注册");
		}
		String password = digits(6);
		user.addProperty("pwd", md5(password));
		sms(str(p, "tel"), "您的智慧社区新密码为：" + password);
		return new JsonPrimitive("密码已发送");
	}

	/** register/getVerificationCode：tel；验证码以短信发出，也作为结果返回 */
	JsonElement verificationCode(JsonObject p, JsonObject top) throws Fail {
		String tel = str(p, "tel");
		if (tel.isEmpty()) {
			throw new Fail("手机号不能为空");
		}
		String code = digits(6);
		mStore.codes.put(tel, code);
		sms(tel, "您的智慧社区验证码为：" + code);
		return new JsonPrimitive(code);
	}

	/** register/register：tel, password（MD5）, code（可缺）, districtId（可为 ""）；新用户状态为 "5" */
	JsonElement register(JsonObject p, JsonObject top) throws Fail {
		String tel = str(p, "tel");
		String code = str(p, "code");
		String districtId = str(p, "districtId");
		if (tel.isEmpty() || str(p, "password").isEmpty()) {
			throw new Fail("手机号和密码不能为空");
		}
		if (mStore.first("users", "mobileNo", tel) != null) {
			throw new Fail("该手机号已注册");
		}
		if (!code.isEmpty() && !code.equals(mStore.codes.get(tel))) {
			throw new Fail("验证码错误");
		}
		if (!districtId.isEmpty() && !isVillage(district(districtId))) {
			throw new Fail("小区不存在");
		}
		mStore.codes.remove(tel);
		JsonObject user = new JsonObject();
		user.addProperty("userId", String.valueOf(mStore.nextId()));
		user.addProperty("mobileNo", tel);
		user.addProperty("pwd", str(p, "password"));
		user.addProperty("nickName", "");
		user.addProperty("sex", "");
		user.addProperty("cardIden", "");
		user.addProperty("userLogo", "");
		user.addProperty("status", "5");
		user.addProperty("uid", "");
		mStore.table("users").add(user);
		if (!districtId.isEmpty()) {
			// 注册时选的小区成为该用户的房屋（登录时以 house 返回）
			JsonObject house = new JsonObject();
			house.addProperty("userId", str(user, "userId"));
			house.addProperty("distId", districtId);
			mStore.table("houses").add(house);
		}
		registerXmpp(tel);
		JsonArray list = new JsonArray();
		list.add(userOut(user));
		return list;
	}

	/** user/modifyPassword：userId, oldPass, newPass */
	JsonElement modifyPassword(JsonObject p, JsonObject top) throws Fail {
		JsonObject user = user(str(p, "userId"));
		if (!str(user, "pwd").equalsIgnoreCase(str(p, "oldPass"))) {
			throw new Fail("原密码错误");
		}
		if (str(p, "newPass").isEmpty()) {
			throw new Fail("新密码不能为空");
		}
		user.addProperty("pwd", str(p, "newPass"));
		return new JsonPrimitive("");
	}

	/** user/updatePasswordByMobileNo：moblieNo, passWord（键名如 DAO 所写）；未注册时 status 为 "0" */
	JsonElement updatePasswordByMobile(JsonObject p, JsonObject top) throws Fail {
		JsonObject user = mStore.first("users", "mobileNo", str(p, "moblieNo"));
		if (user == null) {
			throw new Fail("该手机号未注册");
		}
		if (str(p, "passWord").isEmpty()) {
			throw new Fail("密码不能为空");
		}
		user.addProperty("pwd", str(p, "passWord"));
		return new JsonPrimitive("");
	}

	/** user/modifyUser：用户资料与其在 distId 的房屋 */
	JsonElement modifyUser(JsonObject p, JsonObject top) throws Fail {
		JsonObject user = user(str(p, "userId"));
		JsonObject house = null;
		for (JsonObject h : mStore.where("houses", "userId", str(user, "userId"))) {
			if (str(h, "distId").equals(str(p, "distId"))) {
				house = h;
			}
		}
		if (house == null) {
			throw new Fail("该小区不是您登记的房屋");
		}
		user.addProperty("cardIden", str(p, "card"));
		user.addProperty("sex", str(p, "sex"));
		user.addProperty("nickName", str(p, "nickName"));
		user.addProperty("userLogo", str(p, "picUrl"));
		house.addProperty("houseType", str(p, "houseType"));
		house.addProperty("bulidingNo", str(p, "buildingNo"));
		house.addProperty("buildingUnit", str(p, "buildingUnit"));
		house.addProperty("houseNo", str(p, "houseNo"));
		house.addProperty("carNo", str(p, "carNo"));
		return new JsonPrimitive("");
	}

	/** user/deleteAccount：userId, userName, phone；记为待审核的注销申请 */
	JsonElement deleteAccount(JsonObject p, JsonObject top) throws Fail {
		user(str(p, "userId"));
		JsonObject request = p.deepCopy();
		request.addProperty("createDate", Store.now());
		mStore.table("accountDeletions").add(request);
		return new JsonPrimitive("");
	}

	// ---------------------------------------------------------------- 区域、小区、关注

	/** village/getCountry：distId（"0" 为全部城市）的下一级区域 */
	JsonElement children(JsonObject p, JsonObject top) throws Fail {
		String parent = p.has("distId") ? str(p, "distId") : "0";
		JsonArray list = new JsonArray();
		for (JsonObject d : page(mStore.where("districts", "parentId", parent), p)) {
			JsonObject o = new JsonObject();
			o.addProperty("districtId", str(d, "districtId"));
			o.addProperty("districtName", str(d, "districtName"));
			list.add(o);
		}
		return list;
	}

	/** village/getVillage：CountiesId 下的小区/村，分页，每项带 totalPage */
	JsonElement villages(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject d : mStore.where("districts", "parentId", str(p, "CountiesId"))) {
			if (isVillage(d)) {
				all.add(d);
			}
		}
		String totalPage = String.valueOf(totalPage(all.size(), count(p, "showCount", 100)));
		JsonArray list = new JsonArray();
		for (JsonObject d : page(all, p)) {
			JsonObject v = village(d, null);
			v.addProperty("totalPage", totalPage);
			list.add(v);
		}
		return list;
	}

	/** village/insertVillage：phone, communityName, areaId（区县）；记为待审核的小区申请 */
	JsonElement applyVillage(JsonObject p, JsonObject top) throws Fail {
		if (str(p, "communityName").trim().isEmpty()) {
			throw new Fail("小区名称不能为空");
		}
		JsonObject county = district(str(p, "areaId"));
		if (county == null || isVillage(county)) {
			throw new Fail("区县不存在");
		}
		JsonObject request = p.deepCopy();
		request.addProperty("createDate", Store.now());
		mStore.table("villageApplications").add(request);
		return new JsonPrimitive("");
	}

	/** favoriteVillage/getByUserId：userId */
	JsonElement favorites(JsonObject p, JsonObject top) throws Fail {
		return favoriteVillages(str(p, "userId"));
	}

	/** favoriteVillage/insert：userId, districtId */
	JsonElement addFavorite(JsonObject p, JsonObject top) throws Fail {
		String userId = str(user(str(p, "userId")), "userId");
		String districtId = str(p, "districtId");
		if (!isVillage(district(districtId))) {
			throw new Fail("小区不存在");
		}
		for (JsonObject f : mStore.where("favorites", "userId", userId)) {
			if (str(f, "districtId").equals(districtId)) {
				return new JsonPrimitive(districtId);
			}
		}
		JsonObject f = new JsonObject();
		f.addProperty("userId", userId);
		f.addProperty("districtId", districtId);
		mStore.table("favorites").add(f);
		return new JsonPrimitive(districtId);
	}

	/** favoriteVillage/delete：userId, districtIdList */
	JsonElement deleteFavorites(JsonObject p, JsonObject top) throws Fail {
		List<String> ids = strings(p.get("districtIdList"));
		String userId = str(p, "userId");
		mStore.table("favorites").removeIf(f -> str(f, "userId").equals(userId) && ids.contains(str(f, "districtId")));
		return new JsonPrimitive("");
	}

	/** favoriteVillage/getUpArea：distId；返回所在的市（一个对象） */
	JsonElement upperCity(JsonObject p, JsonObject top) throws Fail {
		JsonObject d = district(str(p, "distId"));
		while (d != null && !"0".equals(str(d, "parentId"))) {
			d = district(str(d, "parentId"));
		}
		if (d == null) {
			throw new Fail("区域不存在");
		}
		JsonObject city = new JsonObject();
		city.addProperty("districtId", str(d, "districtId"));
		city.addProperty("districtName", str(d, "districtName"));
		return city;
	}

	// ---------------------------------------------------------------- 版本、反馈

	/** version/getVersion：versionId（versionCode）, appId；flag "3" 为已是最新 */
	JsonElement version(JsonObject p, JsonObject top) throws Fail {
		JsonObject latest = null;
		for (JsonObject v : mStore.where("versions", "appId", str(p, "appId"))) {
			if (latest == null || num(v, "verId") > num(latest, "verId")) {
				latest = v;
			}
		}
		JsonObject r = new JsonObject();
		if (latest == null || num(latest, "verId") <= num(p, "versionId")) {
			r.addProperty("verId", str(p, "versionId"));
			r.addProperty("appId", str(p, "appId"));
			r.addProperty("flag", "3");
			return r;
		}
		r = latest.deepCopy();
		r.addProperty("flag", "1");
		r.addProperty("verUrl", mSettings.get("download_img_url") + str(latest, "verUrl"));
		return r;
	}

	/** feedback/commit：verId, appId, userId, content */
	JsonElement feedback(JsonObject p, JsonObject top) throws Fail {
		if (str(p, "content").trim().isEmpty()) {
			throw new Fail("反馈内容不能为空");
		}
		JsonObject f = p.deepCopy();
		f.addProperty("createDate", Store.now());
		mStore.table("feedbacks").add(f);
		return new JsonPrimitive("");
	}

	// ---------------------------------------------------------------- 物业消息、物业服务、缴费

	/**
	 * propertyMsg/getPropertyMsg：userId, districtId, msgType, showCount，且
	 * isFirstInit=true 取最新 showCount 条、false 取尚未给过该用户的（均按编号升序）；
	 * 或 maxMsgId（历史）取编号更小的 showCount 条，降序。
	 */
	JsonElement propertyMsgs(JsonObject p, JsonObject top) throws Fail {
		String userId = str(p, "userId");
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject m : mStore.where("propertyMsgs", "districtId", str(p, "districtId"))) {
			String to = str(m, "userId");
			if (str(m, "msgType").equals(str(p, "msgType")) && (to.isEmpty() || to.equals(userId))) {
				all.add(m);
			}
		}
		sort(all, "msgId", true);
		int showCount = count(p, "showCount", 10);
		if (p.has("maxMsgId")) {
			return Store.array(anchored(all, "msgId", "forward", num(p, "maxMsgId"), showCount));
		}
		Set<String> delivered = mStore.delivered(userId);
		List<JsonObject> out = new ArrayList<JsonObject>();
		if (p.has("isFirstInit") && "true".equals(str(p, "isFirstInit"))) {
			out.addAll(all.subList(Math.max(0, all.size() - showCount), all.size()));
		} else {
			for (JsonObject m : all) {
				if (!delivered.contains(str(m, "msgId"))) {
					out.add(m);
				}
			}
		}
		for (JsonObject m : all) {
			delivered.add(str(m, "msgId"));
		}
		return Store.array(out);
	}

	/**
	 * propertyServices/select：该用户在该小区、该类型的请求；status 为已读状态过滤；
	 * 否则 flag+onlineServicesId 为锚点；都没有时取最新的一页，降序。
	 */
	JsonElement services(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject s : mStore.where("propertyServices", "userId", str(p, "userId"))) {
			if (str(s, "districtId").equals(str(p, "districtId"))
					&& str(s, "onlineServicesType").equals(str(p, "onlineServicesType"))) {
				all.add(s);
			}
		}
		sort(all, "onlineServicesId", false);
		int showCount = count(p, "showCount", 10);
		if (p.has("onlineServicesId")) {
			sort(all, "onlineServicesId", true);
			return Store.array(anchored(all, "onlineServicesId", str(p, "flag"), num(p, "onlineServicesId"), showCount));
		}
		if (p.has("status")) {
			all.removeIf(s -> !str(s, "isRead").equals(str(p, "status")));
		}
		return Store.array(page(all, p));
	}

	/** propertyServicesCommit/commit：distId, userName, mobile, onlineServicesType, content, imgUrl（无 userId，按手机号找用户） */
	JsonElement commitService(JsonObject p, JsonObject top) throws Fail {
		JsonObject user = mStore.first("users", "mobileNo", str(p, "mobile"));
		if (user == null) {
			throw new Fail("用户不存在");
		}
		if (str(p, "content").trim().isEmpty()) {
			throw new Fail("内容不能为空");
		}
		if (!str(p, "onlineServicesType").matches("[1-4]")) {
			throw new Fail("服务类型错误");
		}
		JsonObject s = new JsonObject();
		s.addProperty("onlineServicesId", mStore.nextId());
		s.addProperty("onlineServicesType", Integer.valueOf(str(p, "onlineServicesType")));
		s.addProperty("userId", str(user, "userId"));
		s.addProperty("mobile", str(p, "mobile"));
		s.addProperty("userName", str(p, "userName"));
		s.addProperty("districtId", str(p, "distId"));
		s.addProperty("content", str(p, "content"));
		s.addProperty("imgUrl", str(p, "imgUrl"));
		s.addProperty("createDate", Store.now());
		s.addProperty("isRead", "0");
		mStore.table("propertyServices").add(s);
		return s;
	}

	/** propertyServicesCommit/update：list 为编号；标为已读（"4"） */
	JsonElement readServices(JsonObject p, JsonObject top) throws Fail {
		List<String> ids = strings(p.get("list"));
		for (JsonObject s : mStore.table("propertyServices")) {
			if (ids.contains(str(s, "onlineServicesId"))) {
				s.addProperty("isRead", "4");
			}
		}
		return new JsonPrimitive("");
	}

	/** propertyServices/delete 与 update：list 为 {"onlineServicesId":..}（或其文本） */
	JsonElement deleteServices(JsonObject p, JsonObject top) throws Fail {
		List<String> ids = strings(p.get("list"));
		mStore.table("propertyServices").removeIf(s -> ids.contains(str(s, "onlineServicesId")));
		return new JsonPrimitive("");
	}

	/** feeQuery/query：userId, createDateStr（yyyy-MM）, districtId */
	JsonElement fees(JsonObject p, JsonObject top) throws Fail {
		JsonArray list = new JsonArray();
		for (JsonObject f : mStore.where("fees", "userId", str(p, "userId"))) {
			if (str(f, "districtId").equals(str(p, "districtId")) && str(f, "month").equals(str(p, "createDateStr"))) {
				list.add(f);
			}
		}
		// 没有账单的月份回 null（与 [] 同义）
		return list.size() == 0 ? JsonNull.INSTANCE : list;
	}

	// ---------------------------------------------------------------- 政务、问卷

	/** governMsg/get：districtId, msgType；flag+msgId 为锚点；降序 */
	JsonElement governMsgs(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject m : mStore.where("governMsgs", "districtId", str(p, "districtId"))) {
			if (str(m, "msgType").equals(str(p, "msgType"))) {
				all.add(m);
			}
		}
		sort(all, "msgId", true);
		if (p.has("msgId")) {
			List<JsonObject> out = anchored(all, "msgId", str(p, "flag"), num(p, "msgId"), count(p, "showCount", 10));
			sort(out, "msgId", false);
			return Store.array(out);
		}
		Collections.reverse(all);
		return Store.array(page(all, p));
	}

	/** askTicket/get：districtId 的问卷，qsId 非空时只取编号更大的；降序 */
	JsonElement askTickets(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = mStore.where("askTickets", "districtId", str(p, "districtId"));
		if (!str(p, "qsId").isEmpty()) {
			all.removeIf(t -> num(t, "qsId") <= num(p, "qsId"));
		}
		sort(all, "qsId", false);
		return Store.array(all);
	}

	/** askTicket/commit：userId, tel, districtId, qsId, answer（[{"topicid":..,"a":"1"}|{"topicid":..,"content":..}]） */
	JsonElement commitAskTicket(JsonObject p, JsonObject top) throws Fail {
		JsonObject ticket = mStore.first("askTickets", "qsId", str(p, "qsId"));
		if (ticket == null) {
			throw new Fail("问卷不存在");
		}
		if (!p.has("answer") || !p.get("answer").isJsonArray() || p.getAsJsonArray("answer").size() == 0) {
			throw new Fail("答案不能为空");
		}
		for (JsonObject a : mStore.where("askAnswers", "qsId", str(p, "qsId"))) {
			if (str(a, "userId").equals(str(p, "userId"))) {
				throw new Fail("您已提交过该问卷");
			}
		}
		JsonObject answer = p.deepCopy();
		answer.addProperty("createDate", Store.now());
		mStore.table("askAnswers").add(answer);
		return new JsonPrimitive("");
	}

	// ---------------------------------------------------------------- 论坛

	/** forum/addPost：userId, districtId, content, pic, type */
	JsonElement addPost(JsonObject p, JsonObject top) throws Fail {
		if (str(p, "content").trim().isEmpty() && str(p, "pic").isEmpty()) {
			throw new Fail("内容不能为空");
		}
		JsonObject post = new JsonObject();
		post.addProperty("invitationId", String.valueOf(mStore.nextId()));
		post.addProperty("districtId", str(p, "districtId"));
		post.addProperty("userId", str(p, "userId"));
		post.addProperty("content", str(p, "content"));
		post.addProperty("pic", str(p, "pic"));
		post.addProperty("createDate", Store.now());
		post.addProperty("type", str(p, "type"));
		post.addProperty("upNumber", "0");
		post.addProperty("downNumber", "0");
		mStore.table("forumPosts").add(post);
		return postOut(post);
	}

	/** forum/addComment：userId, districtId, content, invitationId */
	JsonElement addComment(JsonObject p, JsonObject top) throws Fail {
		if (mStore.first("forumPosts", "invitationId", str(p, "invitationId")) == null) {
			throw new Fail("帖子不存在");
		}
		if (str(p, "content").trim().isEmpty()) {
			throw new Fail("内容不能为空");
		}
		JsonObject comment = new JsonObject();
		comment.addProperty("commentsId", String.valueOf(mStore.nextId()));
		comment.addProperty("districtId", str(p, "districtId"));
		comment.addProperty("invitationId", str(p, "invitationId"));
		comment.addProperty("userId", str(p, "userId"));
		comment.addProperty("content", str(p, "content"));
		comment.addProperty("createDate", Store.now());
		mStore.table("forumComments").add(comment);
		return withPoster(comment);
	}

	/** forum/deletePost（帖子与评论共用）：list 为编号；删帖时连同其评论 */
	JsonElement deleteForum(JsonObject p, JsonObject top) throws Fail {
		List<String> ids = strings(p.get("list"));
		mStore.table("forumPosts").removeIf(post -> ids.contains(str(post, "invitationId")));
		mStore.table("forumComments").removeIf(c -> ids.contains(str(c, "commentsId")) || ids.contains(str(c, "invitationId")));
		return new JsonPrimitive("");
	}

	/**
	 * forum/getPostList：districtId, postType, isMyPos（"1" 时只要 userId 的），flag+invitationId 为锚点；
	 * 无锚点取最新 showCount 条，升序。
	 */
	JsonElement posts(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject post : mStore.where("forumPosts", "districtId", str(p, "districtId"))) {
			if (str(post, "type").equals(str(p, "postType"))
					&& (!"1".equals(str(p, "isMyPos")) || str(post, "userId").equals(str(p, "userId")))) {
				all.add(post);
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject post : latest(all, "invitationId", p, "invitationId")) {
			list.add(postOut(post));
		}
		return list;
	}

	/** forum/getCommentList：ivitationId（键名如 DAO 所写）的评论，flag+commentsId 为锚点 */
	JsonElement comments(JsonObject p, JsonObject top) throws Fail {
		String postId = p.has("ivitationId") ? str(p, "ivitationId") : str(p, "invitationId");
		JsonArray list = new JsonArray();
		for (JsonObject c : latest(mStore.where("forumComments", "invitationId", postId), "commentsId", p, "commentsId")) {
			list.add(withPoster(c));
		}
		return list;
	}

	// ---------------------------------------------------------------- 商户、商品

	/** merchantShop/selectClientShops：busiId, cityId, countryId（"" 为全市）, currentPage, showCount */
	JsonElement shops(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject m : mStore.where("merchants", "busiId", str(p, "busiId"))) {
			if (inArea(m, p)) {
				all.add(m);
			}
		}
		sort(all, "COMP_ID", false);
		parameters(top, p, all.size());
		return Store.array(page(all, p));
	}

	/**
	 * merchantShop/selectClientGoods：goodsType, cityId, countryId, currentPage, showCount，GOODS_ID 降序；
	 * maxGoodsId 非空时只取更新的，minGoodsId 非空时在不新于它的商品中分页。
	 */
	JsonElement goods(JsonObject p, JsonObject top) throws Fail {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject g : mStore.where("goods", "goodsType", str(p, "goodsType"))) {
			JsonObject m = mStore.first("merchants", "COMP_ID", str(g, "COMP_ID"));
			if (m != null && inArea(m, p)) {
				JsonObject o = g.deepCopy();
				o.addProperty("COMP_NAME", str(m, "COMP_NAME"));
				o.addProperty("COMP_ADDRESS", str(m, "COMP_ADDRESS"));
				o.addProperty("LINKMAN_MOBILE_NO", str(m, "LINKMAN_MOBILE_NO"));
				all.add(o);
			}
		}
		sort(all, "GOODS_ID", false);
		if (!str(p, "maxGoodsId").isEmpty()) {
			all.removeIf(g -> num(g, "GOODS_ID") <= num(p, "maxGoodsId"));
		} else if (!str(p, "minGoodsId").isEmpty()) {
			all.removeIf(g -> num(g, "GOODS_ID") > num(p, "minGoodsId"));
		}
		parameters(top, p, all.size());
		if (!str(p, "maxGoodsId").isEmpty()) {
			return Store.array(all);
		}
		return Store.array(page(all, p));
	}

	private static boolean inArea(JsonObject merchant, JsonObject p) {
		return (str(p, "cityId").isEmpty() || str(p, "cityId").equals(str(merchant, "cityId")))
				&& (str(p, "countryId").isEmpty() || str(p, "countryId").equals(str(merchant, "countryId")));
	}

	/** 信封顶层的 "Parameters":[{"countryId":..,"page":{"showCount":..,"totalPage":..}}] */
	private static void parameters(JsonObject top, JsonObject p, int total) {
		int showCount = count(p, "showCount", 15);
		JsonObject page = new JsonObject();
		page.addProperty("showCount", showCount);
		page.addProperty("totalPage", totalPage(total, showCount));
		JsonObject parameter = new JsonObject();
		parameter.addProperty("countryId", str(p, "countryId"));
		parameter.add("page", page);
		JsonArray parameters = new JsonArray();
		parameters.add(parameter);
		top.add("Parameters", parameters);
	}

	// ---------------------------------------------------------------- 公用

	private JsonObject user(String userId) throws Fail {
		JsonObject user = mStore.first("users", "userId", userId);
		if (user == null) {
			throw new Fail("用户不存在");
		}
		return user;
	}

	private static JsonObject userOut(JsonObject user) {
		JsonObject o = user.deepCopy();
		o.remove("pwd");
		return o;
	}

	private JsonObject district(String id) {
		return mStore.first("districts", "districtId", id);
	}

	private static boolean isVillage(JsonObject d) {
		return d != null && ("4".equals(str(d, "districtType")) || "5".equals(str(d, "districtType")));
	}

	/** 小区（data/Village 的字段）；type："1" 登记的房屋，"0" 关注 */
	private static JsonObject village(JsonObject d, String type) {
		JsonObject v = new JsonObject();
		v.addProperty("districtId", str(d, "districtId"));
		v.addProperty("districtName", str(d, "districtName"));
		v.addProperty("compId", str(d, "compId"));
		v.addProperty("districtType", str(d, "districtType"));
		if (type != null) {
			v.addProperty("type", type);
		}
		return v;
	}

	private JsonArray favoriteVillages(String userId) {
		JsonArray list = new JsonArray();
		for (JsonObject f : mStore.where("favorites", "userId", userId)) {
			JsonObject d = district(str(f, "districtId"));
			if (d != null) {
				list.add(village(d, "0"));
			}
		}
		return list;
	}

	/** 帖子加上发帖人的头像、昵称与评论数 */
	private JsonObject postOut(JsonObject post) {
		JsonObject o = withPoster(post);
		o.addProperty("postCount", String.valueOf(mStore.where("forumComments", "invitationId", str(post, "invitationId")).size()));
		return o;
	}

	private JsonObject withPoster(JsonObject row) {
		JsonObject o = row.deepCopy();
		JsonObject user = mStore.first("users", "userId", str(row, "userId"));
		o.addProperty("userLog", user == null ? "" : str(user, "userLogo"));
		o.addProperty("nickName", user == null ? "" : str(user, "nickName"));
		return o;
	}

	/** 论坛的取法：有锚点时按 flag 取，否则取最新 showCount 条；均升序给出（backward）或降序（forward） */
	private static List<JsonObject> latest(List<JsonObject> rows, String idKey, JsonObject p, String anchorKey) {
		sort(rows, idKey, true);
		int showCount = count(p, "showCount", 15);
		if (!str(p, anchorKey).isEmpty() && !str(p, "flag").isEmpty()) {
			return anchored(rows, idKey, str(p, "flag"), num(p, anchorKey), showCount);
		}
		return new ArrayList<JsonObject>(rows.subList(Math.max(0, rows.size() - showCount), rows.size()));
	}

	/**
	 * rows 按编号升序；backward 取紧接 anchor 之后（更新）的 count 条，升序；forward 取紧接 anchor 之前（更旧）的 count 条，降序。
	 */
	private static List<JsonObject> anchored(List<JsonObject> rows, String idKey, String flag, long anchor, int count) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		if ("backward".equals(flag)) {
			for (JsonObject row : rows) {
				if (num(row, idKey) > anchor && out.size() < count) {
					out.add(row);
				}
			}
		} else {
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (num(rows.get(i), idKey) < anchor && out.size() < count) {
					out.add(rows.get(i));
				}
			}
		}
		return out;
	}

	private static void sort(List<JsonObject> rows, String idKey, boolean ascending) {
		Comparator<JsonObject> byId = Comparator.comparingLong(row -> num(row, idKey));
		rows.sort(ascending ? byId : byId.reversed());
	}

	/** currentPage/showCount（字符串或数字）所指的一页 */
	private static List<JsonObject> page(List<JsonObject> rows, JsonObject p) {
		int showCount = count(p, "showCount", rows.size());
		int from = (Math.max(1, count(p, "currentPage", 1)) - 1) * showCount;
		if (showCount <= 0 || from >= rows.size()) {
			return new ArrayList<JsonObject>();
		}
		return new ArrayList<JsonObject>(rows.subList(from, Math.min(rows.size(), from + showCount)));
	}

	private static int count(JsonObject p, String key, int def) {
		String s = str(p, key);
		return s.matches("\\d{1,9}") ? Integer.parseInt(s) : def;
	}

	private static int totalPage(int total, int showCount) {
		return showCount <= 0 ? 1 : Math.max(1, (total + showCount - 1) / showCount);
	}

	/** 编号表：["7",9] 或 [{"onlineServicesId":"7"}] 都取出编号 */
	private static List<String> strings(JsonElement e) {
		List<String> ids = new ArrayList<String>();
		if (e != null && e.isJsonArray()) {
			for (JsonElement item : e.getAsJsonArray()) {
				if (item.isJsonObject()) {
					for (String key : item.getAsJsonObject().keySet()) {
						ids.add(str(item.getAsJsonObject(), key));
					}
				} else if (item.isJsonPrimitive()) {
					ids.add(item.getAsString());
				}
			}
		}
		return ids;
	}

	private void sms(String tel, String text) {
		mStore.sms.put(tel, text);
		System.out.println("短信 → " + tel + "：" + text);
	}

	private static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 应用注册的用户也得到 XMPP 帐号（用户名 = 密码 = 手机号），由 stubs/xmpp/prosody.sh 建立；失败不影响注册 */
	private void registerXmpp(String mobile) {
		File script = new File(mSettings.root, "stubs/xmpp/prosody.sh");
		if (!script.isFile() || !onPath("prosodyctl")) {
			return;
		}
		try {
			Process process = new ProcessBuilder("bash", script.getPath(), "register", mobile)
					.directory(mSettings.root).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!process.waitFor(30, TimeUnit.SECONDS)) {
				process.destroy();
			}
		} catch (Exception e) {
			System.out.println("XMPP 帐号未建立：" + e);
		}
	}

	private static boolean onPath(String program) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, program).canExecute()) {
				return true;
			}
		}
		return new File("/usr/sbin/" + program).canExecute() || new File("/usr/bin/" + program).canExecute();
	}
}

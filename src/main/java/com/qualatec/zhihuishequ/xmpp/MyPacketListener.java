/*
 * Receives XMPP messages and turns them into saved records, system notifications and an app-wide
 * broadcast. processPacket either marks the current user with status "6" and notifies at once, or
 * hands the body to a TaskThread that parses the JSON and starts a PropertyMsgTask. That task, on
 * an AsyncTask worker, fetches either property messages or property-service replies through the
 * DAOs, downloads their pictures, saves each item through DatabaseManager, posts notifications and
 * broadcasts the count with action "PropertyBroadcast". The type field is shared across calls and
 * steers the notification wording and the value passed to Notifier.
 */
package com.qualatec.zhihuishequ.xmpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.qualatec.zhihuishequ.GlobalContext;
import com.qualatec.zhihuishequ.R;
import com.qualatec.zhihuishequ.dao.FileDownloadDao;
import com.qualatec.zhihuishequ.dao.GetPropertyServicesDao;
import com.qualatec.zhihuishequ.dao.PropertyMsgDao;
import com.qualatec.zhihuishequ.data.GetPropertyServicesResult;
import com.qualatec.zhihuishequ.data.PropertyMsg;
import com.qualatec.zhihuishequ.data.PropertyMsgResult;
import com.qualatec.zhihuishequ.data.PropertyServicesMsg;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.services.Notifier;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.support.utils.LogUtil;
import com.qualatec.zhihuishequ.ui.activity.MainActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyMsgActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesActivity;
import com.qualatec.zhihuishequ.ui.activity.StartupActivity;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPacketListener implements PacketListener{

	/**
	 * Singleton read once per listener; supplies the current user, village types and string
	 * resources.
	 */
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	private String body;
	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	private Context context;
	/**
	 * Holds "1" or "2", set from the village type in getPropertyMsg, passed as Notifier's last
	 * argument and used to pick the care notification title.
	 */
	private String type = "1";

	public static final int SYSMSG = 1;
	public static final int INDENTMSG = 2;

	/**
	 * The PendingIntent opens MainActivity with extra "type" = INDENTMSG (2), using request code 0
	 * and no flags.
	 */
	public MyPacketListener(Context c) {
		context = c;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE); // 获取系统提供的通知服务
		Intent intent = new Intent(context, MainActivity.class);// 将要跳转的界面
		intent.putExtra("type", INDENTMSG);
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);// 点击跳转到另一activity
	}

	public void processPacket(Packet packet) {

		// The cast assumes every packet given to this listener is a Message; any other Packet
		// class throws ClassCastException here.
		Message message = (Message) packet;
		LogUtil.f("xmpp", message.getBody());

		// Subject "preUserPass" stores status "6" for the user before notifying; any other subject,
		// or none, is treated as a JSON body.
		if ("preUserPass".equals(message.getSubject())) {
			User user = mGlobalContext.getCurrentUser();
			user.status = "6";
			mGlobalContext.setUser(user);
			DatabaseManager.getInstance().addOrUpdateAccount(user);

			// 通知
			new Notifier(context).notify("13900000000",
					"提醒", message.getBody(),StartupActivity.class , "", "");
		} else {
			// Parsing, network and database work leave the caller's thread; each non-preUserPass
			// message gets its own thread.
			new TaskThread(message.getBody()).start();
		}

	}

	/**
	 * Carries one message body; run parses it, then picks which fetch to start.
	 */
	class TaskThread extends Thread{
		private ContentValues values;
		private String json;

		public TaskThread(String js) {
			json = js;
		}

		/**
		 * optString yields "" for absent keys, so values never hold null strings; on malformed
		 * JSON values stays null and run does nothing.
		 */
		public void toContentValues(){
			try {
				JSONObject jobj = new JSONObject(json);//json转换成jsonobject

				values = new ContentValues();//封装到contentvalues里
				values.put("userId", jobj.optString("userId"));
				values.put("districtId", jobj.optString("districtId"));
				values.put("msgType", jobj.optString("msgType"));
				values.put("onlineServicesType", jobj.optString("onlineServicesType"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public void run(){
			toContentValues();
			if(values != null ){
				// msgType wins over onlineServicesType: {"msgType":"2","onlineServicesType":"3"}
				// starts execute(userId, districtId, "2", "1"), and the services branch runs only
				// when msgType is empty.
				if ((!values.getAsString("msgType").equals(""))) {

					// Arguments are userId, villageId, the type code and a route flag: "1" for
					// property messages, "2" for service replies.
					new PropertyMsgTask().execute(
							values.getAsString("userId"),
							values.getAsString("districtId"),
							values.getAsString("msgType"), "1");
				} else if (!values.getAsString("onlineServicesType").equals("")) {
					new PropertyMsgTask().execute(
							values.getAsString("userId"),
							values.getAsString("districtId"),
							values.getAsString("onlineServicesType"), "2");
				}
			}
		}

	}

	class PropertyMsgTask extends AsyncTask<String, Object, String> {

		@Override
		protected String doInBackground(String... params) {
			// 得到村社类型
			String vtype = mGlobalContext.getVillageType(params[1]);
			// Village type "4" becomes "1", "5" becomes "2", anything else or null leaves "".
			String villageType = "";
			if (vtype != null) {
				if (vtype.equals("4")) {
					 villageType = "1";
				} else if ("5".equals(vtype)) {
					 villageType = "2";
				}
			}
			// Route "1" fetches messages and broadcasts extra PropertyMsg plus VillageType; any
			// other route fetches service replies and broadcasts PropertyServices. Nothing is
			// broadcast when the count is 0.
			if (params[3].equals("1")) {
				int num = getPropertyMsg(params[0], params[1], params[2]);
				if (num > 0) {
					Intent intent = new Intent();
					intent.putExtra("PropertyMsg", num);
					intent.putExtra("villageId", params[1]);
					intent.putExtra("VillageType", villageType);
					sendBroadcast(intent);
				}
			} else {
				int num = getPropertyServices(params[0], params[1], params[2]);
				if (num > 0) {
					Intent intent = new Intent();
					intent.putExtra("PropertyServices", num);
					intent.putExtra("villageId", params[1]);
					sendBroadcast(intent);
				}
			}
			return "";
		}
	}

	/**
	 * Returns the number of messages fetched, or 0 when the fetch fails or the list is empty.
	 */
	private int getPropertyMsg(String userId, String villageId, String msgType) {
		String vtype = mGlobalContext.getVillageType(villageId);

		// type is a field, so when the village type is unknown or not "4"/"5" it keeps the value
		// from an earlier call, "1" before any.
		if (vtype != null) {
			if (vtype.equals("4")) {
				type = "1";
			} else if ("5".equals(vtype)) {
				type = "2";
			}
		}

		SharedPreferences sp = context.getSharedPreferences("MSG_FIRST",
				Context.MODE_PRIVATE);
		// Key joins village and type with no separator, e.g. village "12" and msgType "3" give
		// "first-123"; it reads true until a non-empty fetch clears it.
		boolean firstIn = sp.getBoolean("first-" + villageId + msgType, true);
		PropertyMsgDao msgDao = new PropertyMsgDao(userId, villageId, msgType,
				firstIn);

		PropertyMsgResult pmResult = msgDao.get();
		int size = 0;
		if (pmResult == null || pmResult.getError() != null) {
			AppLogger.e("NetTask getPropertyMsg, type:" + msgType + " error:"
					+ (pmResult == null ? "未知错误" : pmResult.getError()));
			size = 0;
		} else {
			List<PropertyMsg> list = pmResult.result.result;
			if (list == null || list.isEmpty()) {
				AppLogger.i("getPropertyMsg list is empty");
			} else {
				// 下载物业消息图片
				if (!downloadPropertyMsgPics(pmResult.result.result)) {
					AppLogger.e("下载物业消息图片失败");
				}
				// msgType is fixed for the call, so only the first list item can match its
				// counter: at most one notification per fetch, using the first message's text, and
				// none when msgType is not "1", "2" or "3".
				int urgent = 0, pay = 0, care = 0;
				for (int i = 0; i < list.size(); i++) {
					PropertyMsg msg = list.get(i);
					// Stored as unread regardless of what the server sent.
					msg.isRead = "0";
					DatabaseManager.getInstance().addOrUpdatePropertyMsg(
							userId, villageId, msg);
					String text;
					// sendMode 为 1 时显示内容，否则显示主题
					if ("1".equals(msg.sendMode)) {
						text = msg.smContent;
					} else {
						text = msg.smTheme;
					}
					if ("1".equals(msgType) && urgent == 0) {
						new Notifier(context).notify("13900000000", "紧急通知",
								text, PropertyMsgActivity.class, "5", type);
						urgent++;
					} else if ("2".equals(msgType) && pay == 0) {
						new Notifier(context).notify("13900000000", "缴费提醒",
								text, PropertyMsgActivity.class, "6", type);
						pay++;
					} else if ("3".equals(msgType) && care == 0) {
						String typeinfo = "";
						if (type.equals("1")) {
							typeinfo = "物业关怀";
						} else {
							typeinfo = "村社关怀";
						}
						new Notifier(context).notify("13900000000", typeinfo,
								text, PropertyMsgActivity.class, "7", type);
						care++;
					}
				}
				// Cleared only after a non-empty list; errors and empty results leave firstIn true
				// for the next fetch.
				sp.edit().putBoolean("first-" + villageId + msgType, false)
						.commit();

				size = list.size();
			}
		}
		return size;
	}

	/**
	 * 下载物业消息图片
	 */
	private boolean downloadPropertyMsgPics(List<PropertyMsg> allDatas) {
		for (int i = 0; i < allDatas.size(); i++) {
			PropertyMsg item = allDatas.get(i);
			if (item.sendMode != null && "2".equals(item.sendMode)) {
				if (item.smContent != null && item.smContent.length() > 0) {
					// 如果路径以分隔符开头, 则要去除掉
					String firstChar = item.smContent.substring(0, 1);
					if (File.separator.equals(firstChar)) {
						item.smContent = item.smContent.substring(1,
								item.smContent.length());
					}
					// A path with no separator, such as "a.jpg" or a lone "/" that became "", is
					// skipped without a download.
					int index = item.smContent.lastIndexOf(File.separator);
					if (-1 != index) {
						String picName = item.smContent.substring(index + 1,
								item.smContent.length());
						// Existence is checked by file name only, so two paths ending in the same
						// name share one local file.
						if (FileManager.isFileExist(picName)) {
							continue;
						}
						String picPath = FileManager.getFilePath(picName);
						if (picPath == null) {
							AppLogger.e("没有挂载sdcard");
							return false;
						}
						String picUrl = mGlobalContext
								.getString(R.string.property_msg_download_img_url)
								+ item.smContent;
						FileDownloadDao downloadDao = new FileDownloadDao(
								picUrl, picPath);
						if (!downloadDao.download(null)) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Queries record type "1", page 1 with 15 per page, with no service id or title filter.
	 */
	private int getPropertyServices(String userId, String villageId,
			String msgType) {

		String onlineServicesId = null;
		String onlineServicesTitle = null;

		String recordType = "1";// 查我的咨询
		int pageNumber = 1;
		int pageSize = 15;
		GetPropertyServicesDao getDao = new GetPropertyServicesDao(userId,
				villageId, msgType,

				onlineServicesId, onlineServicesTitle,

				recordType, pageNumber, pageSize);

		GetPropertyServicesResult serResult = getDao.get();
		int size = 0;
		if (serResult == null) {
			AppLogger.e("NetTask can not get property serivces msg");
			size = 0;
		} else if (serResult.getError() != null) {
			AppLogger.e("NetTask can not get property services msg: "
					+ serResult.getError());
			size = 0;
		} else {
			List<PropertyServicesMsg> list = serResult.result.result;
			if (list == null || list.isEmpty()) {
				AppLogger.i("getPropertyServices list is empty");
				size = 0;
			} else {
				// 下载物业服务图片
				if (!downloadPropertyServicesPics(serResult.result.result)) {
					AppLogger.e("下载物业服务图片失败");
				}
				// Count is taken from the whole list before saving, so it does not depend on
				// per-item outcomes.
				size = list.size();
				for (int i = 0; i < list.size(); i++) {
					PropertyServicesMsg msg = list.get(i);
					// The id passes through Long before being stored as text, so a value that is
					// not a valid long fails here.
					DatabaseManager
							.getInstance()
							.addOrUpdatePropertyServices(userId, villageId,
									msg.isRead,
									Long.valueOf(msg.onlineServicesId)
											.toString(), msg);
					// Unlike property messages, each reply item posts its own notification, all
					// with the same title and text for this msgType.
					if ("1".equals(msgType)) {// 投诉
						new Notifier(context).notify("13900000000",
								"投诉信息", "您有新的回复",
								PropertyServicesActivity.class, "1", "");
					} else if ("2".equals(msgType)) {// 建议
						new Notifier(context).notify("13900000000",
								"建议信息", "您有新的回复",
								PropertyServicesActivity.class, "2", "");
					} else if ("3".equals(msgType)) {// 报修
						new Notifier(context).notify("13900000000",
								"报修信息", "您有新的回复",
								PropertyServicesActivity.class, "3", "");
					} else if ("4".equals(msgType)) {// 咨询
						new Notifier(context).notify("13900000000",
								"咨询信息", "您有新的回复",
								PropertyServicesActivity.class, "4", "");
					}

				}
			}
		}
		return size;
	}

	/**
	 * 下载物业服务图片
	 */
	private boolean downloadPropertyServicesPics(
			List<PropertyServicesMsg> allDatas) {
		for (int i = 0; i < allDatas.size(); i++) {
			PropertyServicesMsg item = allDatas.get(i);
			if (item.imgUrl != null) {
				int index = item.imgUrl.lastIndexOf("/");
				if (-1 != index) {
					String picName = item.imgUrl.substring(index + 1,
							item.imgUrl.length());
					if (FileManager.isFileExist(picName)) {
						continue;
					}
					String picPath = FileManager.getFilePath(picName);
					if (picPath == null) {
						AppLogger.e("没有挂载sdcard");
						return false;
					}
					String picUrl = mGlobalContext
							.getString(R.string.download_img_url)
							+ item.imgUrl;
					FileDownloadDao downloadDao = new FileDownloadDao(picUrl,
							picPath);
					if (!downloadDao.download(null)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * 发送广播
	 */
	public void sendBroadcast(Intent intent) {
		// Receivers registered for action "PropertyBroadcast" get the count and villageId extras
		// set by PropertyMsgTask.
		intent.setAction("PropertyBroadcast");
		context.sendBroadcast(intent);
	}

}

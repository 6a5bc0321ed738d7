/*
 * Runs as a timer task that polls the server for the current user's village: property messages of
 * three kinds, property service replies of four kinds, then weather text. run reads the user and
 * village from GlobalContext, sets the shared type field from the village type, and then calls the
 * two aggregate fetchers. They loop over the kinds, store each item through DatabaseManager,
 * download any pictures, raise notifications through Notifier and send one PropertyBroadcast with
 * the item count. A per-village, per-kind flag in SharedPreferences tells the message DAO whether
 * this is its first fetch.
 */
package com.qualatec.zhihuishequ.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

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
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.file.FileManager;
import com.qualatec.zhihuishequ.support.utils.AppLogger;
import com.qualatec.zhihuishequ.ui.activity.PropertyMsgActivity;
import com.qualatec.zhihuishequ.ui.activity.PropertyServicesActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 网络任务,在这里实现与服务器的交互。用于消息推送。
 * 
 * 
 */
public class NetTask extends TimerTask {

	private Context mContext;
	private GlobalContext mGlobalContext = GlobalContext.getInstance();
	/**
	 * Village kind sent with message broadcasts and notifications, either "1" or "2". It keeps its
	 * value between runs, so a village type other than "4" or "5" reuses the previous value,
	 * starting at "1".
	 */
	private String type = "1";
	public NetTask(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		AppLogger.i("NetTask.run(), begin");

		// Without a current user and village the task returns without fetching, storing or
		// broadcasting anything.
		User user = mGlobalContext.getCurrentUser();
		if (user == null) {
			AppLogger.e("NetTask run, no user exists.");
			return;
		}
		Village village = mGlobalContext.getCurrentVillage();
		if (village == null) {
			AppLogger.e("NetTask run, no village exists.");
			return;
		}
		
		// Must be set before getPropertyMsg, which puts type into its broadcast and notifications.
		// For example, village type "5" sets type to "2", while a null village type leaves it
		// unchanged.
		String village_type = mGlobalContext.getVillageType(village.districtId);
		if(village_type != null){
			if(village_type.equals("4")){
				type = "1";
			}else if("5".equals(village_type)){
				type = "2";
			}
			
		}
		
		//获取物业消息
		getPropertyMsg(user.userId, village.districtId);

		//获取物业服务信息
		getPropertyServices(user, village.districtId);

		// 获取天气
		getDetail();
	}

	/**
	 * Sums the item counts for service kinds "1" to "4" (complaint, suggestion, repair and enquiry
	 * replies, per their notification titles) and broadcasts only if something arrived. For
	 * example, counts 2 + 0 + 1 + 0 send PropertyServices = 3.
	 */
	private void getPropertyServices(User user, String communityId) {
		int propertyServicesNum = 0;

		propertyServicesNum += getPropertyServices(user, communityId, "1");
		propertyServicesNum += getPropertyServices(user, communityId, "2");
		propertyServicesNum += getPropertyServices(user, communityId, "3");

		propertyServicesNum += getPropertyServices(user, communityId, "4");

		if (propertyServicesNum > 0) {
			Intent intent = new Intent();
			intent.putExtra("PropertyServices", propertyServicesNum);
			intent.putExtra("villageId", communityId);
			sendBroadcast(intent);
		}
	}

	/** 下载物业服务图片 */
	private boolean downloadPropertyServicesPics(List<PropertyServicesMsg> propertyServicesList) {
		// Takes the file name after the last slash, e.g. "upload/svc/a.jpg" gives "a.jpg", and
		// downloads only when that name is not already stored. Items with no imgUrl or no slash
		// are skipped. The first missing storage path or failed download returns false and leaves
		// the remaining pictures undownloaded; the caller only logs this.
		for (int i = 0; i < propertyServicesList.size(); i++) {
			PropertyServicesMsg pmsg = propertyServicesList.get(i);

			if(pmsg.imgUrl != null){
				
				int lastIndex = pmsg.imgUrl.lastIndexOf("/");
				
				if(-1 != lastIndex)
				{
					String picName = pmsg.imgUrl.substring(lastIndex + 1,pmsg.imgUrl.length());

					if (!FileManager.isFileExist(picName)) {
						String path = FileManager.getFilePath(picName);

						if (path == null) {
							AppLogger.e("没有挂载sdcard");
							return false;
						}

						String url = mGlobalContext.getString(R.string.download_img_url);
						// The download address is the configured base URL followed by the whole
						// relative imgUrl, not just the file name.
						FileDownloadDao dao = new FileDownloadDao(url + pmsg.imgUrl,path);
						if (!dao.download(null)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Fetches one kind of service reply; the type parameter here hides the type field. Returns the
	 * number of items received, or 0 on a null result, an error or an empty list, and in those
	 * cases nothing is stored or notified.
	 */
	private int getPropertyServices(User user, String communityId, String type) {
		// 获取物业服务
		GetPropertyServicesDao dao = new GetPropertyServicesDao(user.userId,communityId, type, null, null, "1", 1, 15);
		GetPropertyServicesResult propertyServicesResult = dao.get();

		if (propertyServicesResult == null) {
			AppLogger.e("NetTask can not get property serivces msg");
			return 0;
		}

		if (propertyServicesResult.getError() != null) {
			AppLogger.e("NetTask can not get property services msg: " + propertyServicesResult.getError());
			return 0;
		}

		List<PropertyServicesMsg> propertyServicesList = propertyServicesResult.result.result;
		if (propertyServicesList == null || propertyServicesList.isEmpty()) {
			AppLogger.i("getPropertyServices list is empty");
			return 0;
		}

		// A picture failure does not stop the items from being stored and notified.
		if(!downloadPropertyServicesPics(propertyServicesResult.result.result)){
			AppLogger.e("下载物业服务图片失败");
		}

		
		int num = propertyServicesList.size();

		for (int n = 0; n < propertyServicesList.size(); n++) {
			PropertyServicesMsg msg = propertyServicesList.get(n);

			// Each item is keyed by its onlineServicesId as a decimal string and keeps the isRead
			// value the server sent.
			DatabaseManager.getInstance().addOrUpdatePropertyServices(
					user.userId, communityId, msg.isRead,
					Long.valueOf(msg.onlineServicesId).toString(), 
					msg);

			// One notification is posted per item, with the kind code "1" to "4" as msg_type.
			// Notifier posts every notification under the same id, so only the latest one stays
			// visible.
			Class<?> homeActivity = PropertyServicesActivity.class;
			if ("1".equals(type)) {
				new Notifier(mContext).notify("10000000000",
						"投诉信息", "您有新的回复", homeActivity, "1" , "");
			}

			else if ("2".equals(type)) {
				new Notifier(mContext).notify("10000000000",
						"建议信息", "您有新的回复", homeActivity, "2" , "");
			}

			else if ("3".equals(type)) {
				new Notifier(mContext).notify("10000000000",
						"报修信息", "您有新的回复", homeActivity, "3" , "");
			}

			else if ("4".equals(type)) {
				new Notifier(mContext).notify("10000000000",
						"咨询信息", "您有新的回复", homeActivity, "4", "");
			}

		}
		return num;
	}

	/**
	 * Same pattern for message kinds "1" to "3" (urgent notices, payment reminders and care
	 * messages, per their titles). This broadcast also carries the type field as VillageType.
	 */
	private void getPropertyMsg(String userId, String communityId) {
		
		int propertyMsgNum = 0;
		propertyMsgNum += getPropertyMsg(userId, communityId, "1");
		propertyMsgNum += getPropertyMsg(userId, communityId, "2");
		propertyMsgNum += getPropertyMsg(userId, communityId, "3");
		

		if (propertyMsgNum > 0) {
			Intent intent = new Intent();
			intent.putExtra("PropertyMsg", propertyMsgNum);
			intent.putExtra("villageId", communityId);
			intent.putExtra("VillageType", type);
			sendBroadcast(intent);
		}
	}

	/** 下载物业消息图片 */
	private boolean downloadPropertyMsgPics(List<PropertyMsg> propertyMsgList) {
		// Only messages with sendMode "2" carry a picture path in smContent. A leading separator
		// is removed in place, so the stored message keeps the shortened path: "/pic/m1.png"
		// becomes "pic/m1.png" with file name "m1.png". A path with no separator left after that
		// is skipped. Returns false on the first missing storage path or failed download.
		for (int i = 0; i < propertyMsgList.size(); i++) {
			PropertyMsg pmsg = propertyMsgList.get(i);

			String url = null;

			// 如果消息是图片，则从互联网连接那边下载图片
			if (pmsg.sendMode != null && "2".equals(pmsg.sendMode)) {
				if (pmsg.smContent != null && pmsg.smContent.length() > 0) {

					String firstChar = pmsg.smContent.substring(0, 1);
					if(File.separator.equals(firstChar)){
						pmsg.smContent = pmsg.smContent.substring(1, pmsg.smContent.length());
					}
					
					int lastIndex = pmsg.smContent.lastIndexOf(File.separator);
					
										
					if(-1 != lastIndex)
					{
						String picName = pmsg.smContent.substring(lastIndex + 1,pmsg.smContent.length());

						if (!FileManager.isFileExist(picName)) {
							String path = FileManager.getFilePath(picName);

							if (path == null) {
								AppLogger.e("没有挂载sdcard");
								return false;
							}

							url = mGlobalContext.getString(R.string.property_msg_download_img_url);
							// The address is the base URL plus the whole trimmed path.
							url = url+ pmsg.smContent;

							FileDownloadDao dao = new FileDownloadDao(url, path);
							if (!dao.download(null)) {
								return false;
							}
						}
					}
				}

			}
		}
		return true;
	}

	private int getPropertyMsg(String userId, String community, String msgType) {
		
		// The key joins community and kind, e.g. community "12" and kind "2" give "first-122". A
		// missing key reads as true, so the first fetch for a village and kind is flagged to the
		// DAO.
		SharedPreferences msgFirst = mContext.getSharedPreferences("MSG_FIRST", Context.MODE_PRIVATE);
		
		boolean isFirst = msgFirst.getBoolean("first-" + community + msgType, true);		
		// 获取物业消息
		PropertyMsgDao dao = new PropertyMsgDao(userId, community, msgType, isFirst);
		PropertyMsgResult propertyMsgResult = dao.get();

		// Error and empty results return before the flag is cleared, so the DAO keeps being told
		// this is the first fetch until a non-empty list arrives.
		if (propertyMsgResult == null || propertyMsgResult.getError() != null) {
			AppLogger.e("NetTask getPropertyMsg, type:" + msgType + " error:" + (propertyMsgResult == null ? "未知错误" : propertyMsgResult.getError()));
			return 0;
		}
		
		ArrayList<PropertyMsg> propertyMsgList = propertyMsgResult.result.result;
		if (propertyMsgList == null || propertyMsgList.isEmpty()) {
			AppLogger.i("getPropertyMsg list is empty");
			return 0;
		}
		
		if(!downloadPropertyMsgPics(propertyMsgResult.result.result)){
			AppLogger.e("下载物业消息图片失败");
		}

		// Each call handles a single kind, so these flags allow at most one notification per call,
		// built from the first message, however many messages arrive.
		boolean jinji = false;
		boolean jiaofei = false;
		boolean guanhuai = false;
		for (int n = 0; n < propertyMsgList.size(); n++) {
			PropertyMsg msg = propertyMsgList.get(n);
			// Every fetched message is stored as unread, whatever the server sent.
			msg.isRead = "0";
			DatabaseManager.getInstance().addOrUpdatePropertyMsg(userId, community, msg);

			// 消息内容，用于在通知栏提示
			String lastMsg = null;
			// Text messages (sendMode "1") show their content in the notification; others, such as
			// pictures, show the theme instead.
			if("1".equals(msg.sendMode)){
				lastMsg = msg.smContent;
			}else{
				lastMsg = msg.smTheme;
			}
			Class<?> homeActivity = PropertyMsgActivity.class;

			// Message kinds go to PropertyMsgActivity as msg_type "5", "6" and "7", which follow
			// the service codes "1" to "4".
			if ("1".equals(msgType) && jinji == false) {
				jinji = true;
				new Notifier(mContext).notify("10000000000", "紧急通知",
						lastMsg, homeActivity, "5", type);
			}

			else if ("2".equals(msgType) && jiaofei == false) {
				jiaofei = true;
				new Notifier(mContext).notify("10000000000",
						"缴费提醒", lastMsg, homeActivity, "6", type);
			}

			else if ("3".equals(msgType) && guanhuai == false) {
				guanhuai = true;
				// Care messages get the property-management title when type is "1" and the
				// village-community title otherwise.
				new Notifier(mContext).notify("10000000000",
						type.equals("1") ? "物业关怀":"村社关怀",
						lastMsg, homeActivity, "7", type);
			}
		}
		
		// Reached only after a non-empty list has been stored; commit writes the cleared flag
		// before the count is returned.
		SharedPreferences.Editor editor = mContext.getSharedPreferences("MSG_FIRST", Context.MODE_PRIVATE).edit();		
		editor.putBoolean("first-" + community + msgType, false);
		editor.commit();
		
		// The count includes messages that raised no notification.
		return propertyMsgList.size();
	}

	/**
	 * Returns the server text, one of the fixed error strings from connServerForResult, or an
	 * empty string if an exception escapes it.
	 */
	public String getDetail() {
		String url_w = mGlobalContext.getString(R.string.weather_url) + "?city=%CC%AB%D4%AD&password=YOUR_PASSWORD&day=0";
		String returnStr = "";
		try {
			returnStr = connServerForResult(url_w);
		} catch (Exception e) {
		}

		return returnStr;

	}

	/**
	 * Performs a blocking GET. Status 200 returns all response lines joined without line breaks;
	 * any other status returns "Not Weather Infomation" and any exception returns "Get Weather
	 * Error", so callers must check for those strings.
	 */
	String connServerForResult(String strUrl) {
		HttpGet getRequest = new HttpGet(strUrl);
		StringBuilder builder = new StringBuilder();
		String line;

		try {

			HttpClient getClient = new DefaultHttpClient();

			HttpResponse getResponse = getClient.execute(getRequest);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getResponse.getEntity().getContent()));

			if (getResponse.getStatusLine().getStatusCode() == 200) {
				String temp = "";

				while ((line = reader.readLine()) != null) {
					Log.v("readLine", line);

					temp += line;
					builder.append(temp);
				}
				reader.close();

				return temp;

			} else {
				return "Not Weather Infomation";
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "Get Weather Error";
		}

	}

	/**
	 * Every broadcast from this task uses the action "PropertyBroadcast"; message and service
	 * broadcasts differ only in whether the PropertyMsg or PropertyServices extra is set.
	 */
	public void sendBroadcast(Intent intent) {
		intent.setAction("PropertyBroadcast");
		mContext.sendBroadcast(intent);
	}

}

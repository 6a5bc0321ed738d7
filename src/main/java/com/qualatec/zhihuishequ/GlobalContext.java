/*
 * Holds app-wide state for the process: a static handle to the Application, the signed-in user and
 * the selected village. The user and village are cached in memory and backed by the account and
 * village ids stored through SettingUtility and by records in DatabaseManager. onCreate starts the
 * daemon and XMPP services. Village lookups merge two sources, the user's houses (type "1") and
 * the favorite-village table (type "0"), and check houses first. Getters fill the caches lazily,
 * so village lookups depend on getCurrentUser resolving, while logOut and deleteAccount clear both
 * caches and the stored ids.
 */
package com.qualatec.zhihuishequ;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qualatec.zhihuishequ.data.House;
import com.qualatec.zhihuishequ.data.User;
import com.qualatec.zhihuishequ.data.Village;
import com.qualatec.zhihuishequ.services.DaemonService;
import com.qualatec.zhihuishequ.services.XmppService;
import com.qualatec.zhihuishequ.support.database.DatabaseManager;
import com.qualatec.zhihuishequ.support.settinghelper.SettingUtility;
import com.qualatec.zhihuishequ.support.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GlobalContext extends Application {

	/**
	 * Set in onCreate and null before it.
	 */
	private static GlobalContext mGlobalContext = null;
	private User mUser;
	private Village mVillage;
	private DisplayMetrics mDisplayMetrics;
	private List<Village> mFavVillageList = new ArrayList<Village>();

	public static ArrayList<JSONObject> tasks = new ArrayList<JSONObject>();
	Intent xmppIntent;
	private ServiceConnection serviceConnection;

	@Override
	public void onCreate() {

		super.onCreate();
		// Set before the services are started, so getInstance already returns this object for
		// anything they trigger.
		mGlobalContext = this;
		// 启动守护服务
		Intent daemonIntent = new Intent(this, DaemonService.class);

		this.startService(daemonIntent);
		// 启动生产服务

		startXmppService();
	}

	// 绑定服务
	public void startXmppService() {
		// The flag is set before the service is started, so it is already true when XmppService
		// runs.
		XmppService.isAppRun = true;
		// Both callbacks are empty, so the binder returned by the bind is never used.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

			}
		};
		xmppIntent = new Intent(GlobalContext.this, XmppService.class);
		// Stops any running instance before starting and binding it again.
		stopService(xmppIntent);
		startService(xmppIntent);
		bindService(xmppIntent, serviceConnection, 100);
	}

	public static GlobalContext getInstance() {
		return mGlobalContext;
	}

	/**
	 * 根据小区ID获取小区类型
	 * 
	 * @param villageId
	 */
	public String getVillageType(String villageId) {
		// Searches the user's houses first, then the stored favorites, and returns the district
		// type of the first id match. Returns null when there is no user or no match; villageId
		// must not be null.
		String result = null;
		User user = getCurrentUser();
		if (user != null) {
			List<House> houseList = user.houseList;
			if (houseList != null) {
				for (int i = 0; i < houseList.size(); i++) {
					House house = houseList.get(i);
					if (villageId.equals(house.distId)) {
						result = house.distType;
						return result;
					}
				}
			}
			List<Village> favoriteList = DatabaseManager.getInstance()
					.getFavoriteVillageList(user.userId);
			if (favoriteList != null) {
				for (int i = 0; i < favoriteList.size(); i++) {
					Village village = favoriteList.get(i);
					if (villageId.equals(village.districtId)) {
						result = village.districtType;
						return result;
					}
				}
			}
		}
		return result;
	}

	public List<Village> getFavoriteVillage() {
		// Returns null when there is no user. Otherwise houses come first, turned into villages
		// marked type "1", then favorites from the database marked type "0". A district that is
		// both a house and a favorite appears twice. For example, two houses and one favorite give
		// three entries with types "1", "1", "0".
		List<Village> result = null;
		User user = getCurrentUser();
		if (user == null) {

		} else {
			result = new ArrayList<Village>();
			List<House> houseList = user.houseList;
			if (houseList != null) {
				for (int i = 0; i < houseList.size(); i++) {
					House house = houseList.get(i);
					Village village = new Village();
					village.districtId = house.distId;
					village.districtName = house.distName;
					village.districtType = house.distType;
					village.type = "1";
					result.add(village);
				}
			}
			List<Village> favoriteList = DatabaseManager.getInstance()
					.getFavoriteVillageList(user.userId);
			if (favoriteList != null) {
				for (int i = 0; i < favoriteList.size(); i++) {
					Village village = favoriteList.get(i);
					village.type = "0";
					result.add(village);
				}
			}
		}

		return result;
	}

	public boolean deleteFavoriteVillage(String id) {
		// Returns false without touching the database when the user or id is missing; otherwise
		// returns the database result.
		User user = getCurrentUser();
		if (user == null || id == null) {
			return false;
		} else {
			return DatabaseManager.getInstance().deleteFavoriteVillage(
					user.userId, id);
		}
	}

	public boolean addFavoriteVillage(Village village) {
		// Adds or updates the favorite for the current user, and returns false when either is
		// missing.
		User user = getCurrentUser();
		if (user == null || village == null) {
			return false;
		} else {
			return DatabaseManager.getInstance().addOrUpdateFavoriteVillage(
					user.userId, village);
		}
	}

	public void setFavoriteVillage(List<Village> list) {
		mFavVillageList = list;
	}

	/**
	 * 删除账号，清除登录信息
	 */
	public void deleteAccount() {
		// Expects a current user, because its userId is read without a null check. Each table is
		// cleared in turn and a failure is only logged, so later deletions still run. Memory and
		// stored ids are cleared last, once userId is no longer needed.
		User user = getCurrentUser();
		if (!DatabaseManager.getInstance().deletePropertyMsg(user.userId)) {
			AppLogger.e("删除物业消息失败，userId：" + user.userId);
		}
		if (!DatabaseManager.getInstance().deletePropertyServices(user.userId)) {
			AppLogger.e("删除物业服务失败，userId：" + user.userId);
		}
		if (!DatabaseManager.getInstance().deleteFavoriteVillage(user.userId)) {
			AppLogger.e("删除关注小区失败，userId：" + user.userId);
		}
		if (!DatabaseManager.getInstance().deleteAccount(user.userId)) {
			AppLogger.e("删除用户失败，userId：" + user.userId);
		}
		setUser(null);
		setFavoriteVillage(null);
		mVillage = null;
		SettingUtility.setDefaltFavoriteVillageId("");
		SettingUtility.setDefaultAccountId("");
	}

	public void logOut() {
		// Clears the cached user and village and the stored ids, so getCurrentUser and
		// getCurrentVillage cannot reload them; database records are kept.
		setUser(null);
		setFavoriteVillage(null);
		mVillage = null;
		SettingUtility.setDefaltFavoriteVillageId("");
		SettingUtility.setDefaultAccountId("");
	}

	public boolean isLogin() {
		// This only checks the cached user and does not load the stored default account, so it
		// stays false until getCurrentUser or setUser has filled it.
		return mUser == null ? false : true;
	}

	public boolean isRegisterVillage(Village village) {
		// True only when the village's districtId equals a distId among the user's houses;
		// favorites do not count.
		boolean result = false;
		if (village == null) {
			return result;
		} else {
			User user = getCurrentUser();
			List<House> list = user == null ? null : user.houseList;
			for (int i = 0; list != null && i < list.size(); i++) {
				House house = list.get(i);
				if (village.districtId.equals(house.distId)) {
					result = true;
					return result;
				}
			}
		}
		return result;
	}

	public String getCurrentResidence() {
		// Builds the district name followed by the matching house's building, unit and room, each
		// added only when non-empty. For example, name "A", building "3", unit "2" and room "501"
		// give "A3栋2单元501室"; without a unit the result is "A3栋501室". Returns an empty string when
		// there is no current village or user.
		String residence = "";
		Village village = getCurrentVillage();
		if (village != null) {
			User user = getCurrentUser();
			if (user != null) {
				residence = village.districtName;
				if (user.houseList != null) {
					for (int i = 0; i < user.houseList.size(); i++) {
						House h = user.houseList.get(i);
						if (village.districtId.equals(h.distId)) {
							if (h.bulidingNo != null && !TextUtils.isEmpty(h.bulidingNo)){
								residence += h.bulidingNo + "栋";
							}
								
							if (h.buildingUnit != null && !TextUtils.isEmpty(h.buildingUnit)){
								residence += h.buildingUnit + "单元";
							}
							if (h.houseNumber != null && !TextUtils.isEmpty(h.houseNumber)){
								residence += h.houseNumber + "室";
							}
							
							break;
						}
					}
				}
			}
		}
		return residence;
	}

	public House getCurrentHouse() {
		// Returns the house whose distId matches the current village, or null; a favorite that is
		// not a house gives null.
		House result = null;
		Village village = getCurrentVillage();
		if (village == null) {
			return result;
		} else {
			User user = getCurrentUser();
			List<House> houseList = user == null ? null : user.houseList;
			if (houseList != null) {
				for (int i = 0; i < houseList.size(); i++) {
					House house = houseList.get(i);
					if (village.districtId.equals(house.distId)) {
						result = house;
						return result;
					}
				}
			}
		}

		return result;
	}

	public Village getDefaultVillage() {
		// Unlike getCurrentVillage, this never caches or stores its choice and falls back to a
		// first entry. With no stored id it returns the first house, else the first favorite. With
		// a stored id it returns the matching house, then the matching favorite, then the first
		// house, and null if none exist. Villages built from houses carry only id and name.
		Village result = null;
		User user = getCurrentUser();
		if (user == null) {
		} else {
			String id = SettingUtility.getDefaultFavoriteVillageId();
			if (id == null || TextUtils.isEmpty(id)) {
				AppLogger
						.i("GlobalConext.getCurrentVillge, default favorite vilalge not set");
				List<House> houseList = user.houseList;
				if (houseList != null && !houseList.isEmpty()) {
					result = new Village();
					result.districtId = houseList.get(0).distId;
					result.districtName = houseList.get(0).distName;
				} else {
					List<Village> villageList = DatabaseManager.getInstance()
							.getFavoriteVillageList(user.userId);
					if (villageList != null && !villageList.isEmpty()) {
						result = villageList.get(0);
					}
				}
			} else {
				List<House> houseList = user.houseList;
				if (houseList != null && !houseList.isEmpty()) {
					for (int i = 0; i < houseList.size(); i++) {
						House house = houseList.get(i);
						if (id.equals(house.distId)) {
							result = new Village();
							result.districtId = house.distId;
							result.districtName = house.distName;

							return result;
						}
					}
				}

				List<Village> villageList = DatabaseManager.getInstance()
						.getFavoriteVillageList(user.userId);

				if (villageList != null && !villageList.isEmpty()) {
					for (int i = 0; i < villageList.size(); i++) {
						Village village = villageList.get(i);
						if (id.equals(village.districtId)) {
							result = villageList.get(i);
							return result;

						}
					}
				}

				if (houseList != null && !houseList.isEmpty()) {
					result = new Village();
					result.districtId = houseList.get(0).distId;
					result.districtName = houseList.get(0).distName;
				}
			}
		}
		return result;
	}

	/**
	 * 如果没有房产信息，则查询关注小区表
	 */
	public Village getCurrentVillage() {
		// Returns the cached village if one is set. Otherwise it resolves the stored id against
		// houses, then favorites, and caches the match. No stored id or no match gives null and
		// caches nothing, so the lookup repeats on the next call.
		Village result = null;
		if (mVillage != null) {
			result = mVillage;

		} else {
			String id = SettingUtility.getDefaultFavoriteVillageId();
			if (id == null || TextUtils.isEmpty(id)) {
				AppLogger
						.i("GlobalConext.getCurrentVillge, default favorite vilalge is null");
			} else {

				User user = getCurrentUser();
				if (user == null) {

				} else {
					List<House> houseList = user.houseList;
					for (int i = 0; houseList != null && i < houseList.size(); i++) {
						House house = houseList.get(i);
						if (id.equals(house.distId)) {
							mVillage = new Village();
							mVillage.districtId = house.distId;
							mVillage.districtName = house.distName;
							result = mVillage;
							return result;
						}
					}
					// 如果没有房产信息，则查询关注小区表
					List<Village> favoriteList = DatabaseManager.getInstance()
							.getFavoriteVillageList(user.userId);

					for (int j = 0; favoriteList != null && j < favoriteList.size(); j++) {
						Village village = favoriteList.get(j);
						if (id.equals(village.districtId)) {
							mVillage = village;
							result = mVillage;
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	public boolean setCurrentVillage(Village village) {
		// Stores the id and caches the object together, so getCurrentVillage returns it now and
		// can restore it later from the id. A null village is rejected and changes nothing.
		boolean result = false;
		if (village == null) {
			result = false;
		} else {
			SettingUtility.setDefaltFavoriteVillageId(village.districtId);
			mVillage = village;

			return true;
		}
		return result;
	}

	public boolean setCurrentVillage(String villageName) {
		// Matches by display name, not by id, and the first match wins; getFavoriteVillage already
		// lists houses before favorites. villageName must be non-null, and the method returns
		// false when nothing matches.
		boolean result = false;
		List<Village> list = getFavoriteVillage();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (villageName.equals(list.get(i).districtName)) {
					setCurrentVillage(list.get(i));
					SettingUtility
							.setDefaltFavoriteVillageId(list.get(i).districtId);

					result = true;
					return result;
				}
			}
		}
		// 关注小区表没有查到， 则查询房产表
		User user = getCurrentUser();
		List<House> houseList = user == null ? null : user.houseList;
		if (houseList != null) {
			for (int i = 0; i < houseList.size(); i++) {
				House house = houseList.get(i);
				if (villageName.equals(house.distName)) {
					Village village = new Village();
					village.districtId = house.distId;
					village.districtName = house.distName;
					village.districtType = house.distType;
					village.type = "1";

					setCurrentVillage(village);
					SettingUtility
							.setDefaltFavoriteVillageId(village.districtId);

					result = true;
					return result;
				}

			}
		} else {
			return result;
		}

		return result;
	}

	public User getCurrentUser() {
		// Loaded lazily from the database using the stored default account id. If the id is empty
		// or no account is found, the user stays null and the load is retried on every call.
		if (mUser == null) {

			String defUserId = SettingUtility.getDefaultAccountId();
			if (!TextUtils.isEmpty(defUserId)) {
				mUser = DatabaseManager.getInstance().getAccount(defUserId);
			}
		}
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public User generateUser(List<House> houseList) {
		// Copies the profile from the first house, so a non-null list must also be non-empty; the
		// whole list becomes the user's houses. A null list returns null.
		User user = null;
		if (houseList == null) {
			return user;
		} else {
			user = new User();
			House house = houseList.get(0);
			user.userId = house.userId;
			user.sex = house.sex;
			user.mobileNo = house.mobileNo;
			user.nickName = house.nickName;
			user.userLogo = house.userLogo;
			user.pwd = house.pwd;
			user.cardIden = house.cardIden;
			user.houseList = houseList;
			return user;
		}
	}

	public DisplayMetrics getDisplayMetrics() {
		// Read once from the default display and then cached, so later changes such as rotation
		// are not picked up.
		if (mDisplayMetrics != null) {
			return mDisplayMetrics;
		} else {
			WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mDisplayMetrics = new DisplayMetrics();
			manager.getDefaultDisplay().getMetrics(mDisplayMetrics);
			return mDisplayMetrics;
		}
	}

	public String getLastNongXinTongFile() {
		// Delegates to SettingUtility; nothing is cached here.
		return SettingUtility.getLastNongXinTongFile();
	}

	public void setLastNongXinTongFile(String url) {
		SettingUtility.setLastNongXinTongFile(url);
	}
}

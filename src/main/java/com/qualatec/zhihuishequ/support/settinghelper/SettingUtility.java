/*
 * Gives static access to a few app settings: each setter and getter passes a fixed key to
 * SettingHelper along with the application context from GlobalContext. Getters fall back to an
 * empty string when nothing was stored. firstStart reads a boolean flag and then clears it, so it
 * reports true only once until the stored settings are cleared.
 */
package com.qualatec.zhihuishequ.support.settinghelper;

import android.content.Context;

import com.qualatec.zhihuishequ.GlobalContext;

public class SettingUtility {
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private SettingUtility() {
	}

	private static final String FIRSTSTART = "firststart";

	/**
	 * 保存默认账户id
	 */
	public static void setDefaultAccountId(String account) {

		// The key "user_id" is shared with getDefaultAccountId. Changing one key string without
		// the other breaks the round trip.
		SettingHelper.setEditor(getContext(), "user_id", account);
	}

	public static String getDefaultAccountId() {

		return SettingHelper.getSharedPreferences(getContext(), "user_id", "");
	}

	public static void setDefaltFavoriteVillageId(String villageId) {
		SettingHelper.setEditor(getContext(), "favorite_village_id",
				villageId);

	}

	public static String getDefaultFavoriteVillageId() {
		return SettingHelper.getSharedPreferences(getContext(),"favorite_village_id", "");
	}

	public static String getLastNongXinTongFile() {
		return SettingHelper.getSharedPreferences(getContext(), "nongxintong_file", "");
	}

	public static void setLastNongXinTongFile(String fileName) {
		SettingHelper.setEditor(getContext(), "nongxintong_file", fileName);
	}
	
	public static void setRestPassword(String pwd){
		SettingHelper.setEditor(getContext(), "rest_password",pwd );
	}
	public static String getRestPassword(){
		
			return	SettingHelper.getSharedPreferences(getContext(), "rest_password", "");
		
	}

	/**
	 * Relies on GlobalContext.getInstance() being set before any setting is read or written.
	 */
	private static Context getContext() {
		return GlobalContext.getInstance();
	}
	public static boolean  firstStart(){
		// Defaults to true when the key is missing. The first call writes false and returns true;
		// every later call returns false.
		boolean first=SettingHelper.getSharedPreferences(getContext(),FIRSTSTART, Boolean.valueOf(true));
		if(first)SettingHelper.setEditor(getContext(),FIRSTSTART,Boolean.valueOf(false) );
		return first;
	}
}

/*
 * Keeps a single process-wide wrapper over one private SharedPreferences file, with typed getters
 * and setters plus fixed keys for a device name, a device MAC and minute and second strings.
 * getInstance builds the wrapper on first use and hands back the same one afterwards; every setter
 * writes through its own editor and commits before returning.
 */
package com.vellenia.ikey.activity.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

	private Context mContext;
	private SharedPreferences sp;
	private static SharedPreferencesManager spm;
	private static final String SPFNAME = "spfname";
	private static final String DEVICENAME = "devicename";
	private static final String DEVICEMAC = "devicemac";

	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static SharedPreferencesManager getInstance(Context context) {

		if (null == spm) {
			spm = new SharedPreferencesManager(context);
		}

		return spm;
	}

	private SharedPreferencesManager(Context context) {
		mContext = context;
		sp = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
	}

	/***********************
	 * 获取设备名
	 ***********************/
	public String getDeviceName() {
		return sp.getString(DEVICENAME, "");
	}

	/***********************
	 * 获取设备mac地址
	 ***********************/
	public String getDeviceMac() {
		return sp.getString(DEVICEMAC, "");
	}

	/***********************
	 * 存设备名和设备mac地址
	 ***********************/
	public void putNameAndMac(String name, String mac) {
		// Both keys go into one editor, so a single commit writes name and MAC together.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DEVICENAME, name);
		editor.putString(DEVICEMAC, mac);
		// commit writes to disk before returning, on the calling thread.
		editor.commit();
	}

	/** 存储设备名 **/
	public void putDevicename(String name) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DEVICENAME, name);
		editor.commit();
	}

	/** 存储设备mac地址 **/
	public void putDevicemac(String mac) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DEVICEMAC, mac);
		editor.commit();
	}

	/**
	 * Every other method reads sp, so none may be called on this instance afterwards, and
	 * getInstance keeps returning this same instance.
	 */
	public void clean() {
		sp = null;
	}

	/** 存储分钟数 **/
	public void putTimeOfMinutes(String minutes) {
		SharedPreferences.Editor editor = sp.edit();
		// getTimeOfMinutes reads this same key, so the two must be changed together.
		editor.putString("minites", minutes);
		editor.commit();
	}

	/** 取得分钟数 **/
	public String getTimeOfMinutes() {
		// Defaults to "00" when nothing was stored; getTimeOfSec defaults to "05".
		return sp.getString("minites", "00");
	}

	/** 存储秒数 **/
	public void putTimeOfSec(String sec) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("sec", sec);
		editor.commit();
	}

	/** 取得秒数 **/
	public String getTimeOfSec() {
		return sp.getString("sec", "05");
	}

	// ---------------------------------------

	// 保存 int 数字
	public void putIntValue(String key, int value) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	// 获取String字符串
	public String getStringValue(String key, String def) {
		return sp.getString(key, def);
	}

	// 保存 true false
	public void putBooleanValue(String key, boolean value) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	// ---------------------------------------
	public boolean getBooleanValue(String key, boolean value) {
		return sp.getBoolean(key, value);
	}

	// 保存 string字符串
	public void putStringValue(String key, String value) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	// ---------------------------------------

	// 获取int数字
	public int getIntValue(String key) {
		// Returns 1, not 0, when the key is absent.
		return sp.getInt(key, 1);
	}

	// 获取int数字
	public int getIntValue(String key, int defalut) {
		return sp.getInt(key, defalut);
	}

}

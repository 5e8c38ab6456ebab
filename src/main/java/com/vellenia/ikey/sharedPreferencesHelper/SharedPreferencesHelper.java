/*
 * Keeps app settings (password, title, voice, auto lock and unlock, skin, code model, current MAC,
 * distance) as single values in the private preferences file named by BRIDGECONFIG. Each setting
 * has a save method that writes one key with commit and a get method that reads the same key with
 * a fixed default, so a save and its get must use identical key text. All methods are static and
 * reopen the file through the given Context; the class holds no state of its own.
 */
package com.vellenia.ikey.sharedPreferencesHelper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
	private static final String TAG = "SharedPreferencesHelper";
	/**
	 * File name shared by every method; changing it leaves values saved under the old name unread.
	 */
	private static final String BRIDGECONFIG = "bridgeConfig";


	public static void savePassword(Context c, String value){
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("password", value);
		// commit writes to storage before returning, so a get right after sees the new value; it
		// blocks the calling thread while writing.
		editor.commit();
		editor.clear();
	}

	public static String getPassword(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		// Returns an empty string when no password has been saved.
		return sp.getString("password", "");
	}

	public static void saveTitle(Context c, String value){
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("title", value);
		editor.commit();
		editor.clear();
	}

	public static String getTitle(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		return sp.getString("title", "");
	}

	public static void saveVoice(Context c, int value){
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("voice", value);
		editor.commit();
		editor.clear();
	}

	public static int getVoice(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		return sp.getInt("voice", 0);
	}

	public static void saveAutoUnLock(Context c, int value){
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Keys are case-sensitive: "AutoUnLock" here must match the key in getAutoUnLock exactly.
		editor.putInt("AutoUnLock", value);
		editor.commit();
		editor.clear();
	}

	public static int getAutoUnLock(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		return sp.getInt("AutoUnLock", 0);
	}

	public static void saveAutoLock(Context c, int value){
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("AutoLock", value);
		editor.commit();
		editor.clear();
	}

	public static int getAutoLock(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		return sp.getInt("AutoLock", 0);
	}

	public static void saveCurrSkin(Context c, int value){
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("CurrSkin", value);
		editor.commit();
		editor.clear();
	}

	public static int getCurrSkin(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		return sp.getInt("CurrSkin", 0);
	}

	public static void saveCurrCodeModel(Context c,int code) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("CodeModel", code);
		editor.commit();
		editor.clear();
	}

	public static int getCurrCodeModel(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		// Unlike the other int settings, the code model defaults to 1 rather than 0 when it has
		// never been saved.
		return sp.getInt("CodeModel", 1);
	}

	public static void saveCurrMac(Context c,String mac) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("CurrMac", mac);
		editor.commit();
		editor.clear();
	}

	public static String getCurrMac(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		// An empty string means no current MAC has been saved yet.
		return sp.getString("CurrMac", "");
	}

	public static void saveDistance(Context c,int distance) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("Distance", distance);
		editor.commit();
		editor.clear();
	}

	public static int getDistance(Context c) {
		SharedPreferences sp = c.getSharedPreferences(
				BRIDGECONFIG, Context.MODE_PRIVATE);
		// Returns 0 when no distance was saved, the same as a saved 0, so callers cannot tell the
		// two apart.
		return sp.getInt("Distance", 0);
	}
}

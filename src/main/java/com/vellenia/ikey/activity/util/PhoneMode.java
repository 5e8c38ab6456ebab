/*
 * Picks device-specific values by testing whether Build.MODEL contains fixed substrings; each call
 * reads the model afresh and keeps no state.
 */
package com.vellenia.ikey.activity.util;

import android.os.Build;

public class PhoneMode {

	private static final String TAG = "PhoneMode";

	public static final String Coolpad = "Coolpad";
	private static final String SAMSUNG = "GT";
	private static final String ASUS = "ASUS";
	private static final String LENOVO = "Lenovo";
	
	/**根据不同的手机型号返回延时时长**/
	public static int getDelay(){
		String model = Build.MODEL;

		LogUtils.debug(TAG, "model==" + model);
		
		// contains is a case-sensitive substring test, so a model such as "Coolpad 8720" gets 1000
		// while one spelled "coolpad" gets 500.
		if (model.contains(Coolpad)) {
			return 1000;
		}else{
			return 500;
		}
	}
	
	/**返回手机型号**/
	public static String getMode() {
		return android.os.Build.MODEL;
	}

	/**判断手机型号**/
	public static boolean getPhoneMode() {
		String mode = android.os.Build.MODEL;
		// 三星的手机型号
		if (mode.contains(SAMSUNG)) {
			return true;
		}
		return false;
	}

	public static boolean isLenovo() {
		String mode = android.os.Build.MODEL;
		if (mode.contains(LENOVO)) {
			return true;
		}
		return false;
	}

	public static boolean isAsus() {
		String mode = android.os.Build.MODEL;
		if (mode.contains(ASUS)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tests run in order and the first match wins, so a model holding both "ASUS" and "Lenovo"
	 * returns 6.7; anything unmatched returns 8.
	 */
	public static double getDistance_nearly() {
		String mode = android.os.Build.MODEL;
		// 华硕
		if (mode.contains(ASUS)) {
			return 6.7;
		}
		// 联想
		if (mode.contains(LENOVO)) {
			return 9.3;
		}
		// 三星
		if (mode.contains(SAMSUNG)) {
			return 6.5;
		}
		return 8;
	}

}

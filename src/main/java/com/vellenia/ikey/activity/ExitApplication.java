package com.vellenia.ikey.activity;

import android.app.Activity;

import com.vellenia.ikey.entry.Device;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the open activities so that exit() can finish them all, and the connection state that
 * the screens and BLeService share.
 */
public class ExitApplication {
	/** 0 not connected, 1 pairing refused, 2 connected **/
	public static int bleStatus = 0;
	public static boolean isAppOnForeground = false;
	/** the connected key **/
	public static Device device;
	public static String copyCode = "";

	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	/**
	 * Built on the first call and kept after that; Host.freshProcess sets instance back to null
	 * between tests.
	 */
	public static ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Finishes every activity added so far and empties the list, so a later call finishes only
	 * activities added since.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}

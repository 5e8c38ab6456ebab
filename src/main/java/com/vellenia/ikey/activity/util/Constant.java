/*
 * Holds shared string keys used to tag battery and MAC values.
 */
package com.vellenia.ikey.activity.util;

public class Constant {

	/**电量**/
	public static final String BATTERY = "battery";
	
	/**mac地址**/
	public static final String MAC = "mac";
	
}

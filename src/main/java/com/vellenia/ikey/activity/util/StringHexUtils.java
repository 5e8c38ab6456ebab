/*
 * Converts between byte arrays and hex text for the commands the app writes to the key.
 */
package com.vellenia.ikey.activity.util;

public class StringHexUtils {

	/** 字节数组转为大写十六进制字符串, e.g. {0xff, 0x03} gives "FF03" **/
	public static String Bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// The mask stops sign extension: byte 0xFF is -1 and would print as FFFFFFFF, but
			// masked it becomes 255, which prints as FF.
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/** 十六进制字符串转为十进制 **/
	public static int sixteenStr2Ten(String str) {
		return Integer.parseInt(str, 16);
	}
}

package com.vellenia.ikey.entry;

/**
 * One key device: its advertised name and MAC, the four-digit password it was paired with, and
 * the two flags BlePasswordDB keeps for it (isOn: connect to it, isOnBind: paired).
 */
public class Device {
	public String deviceName;
	public String deviceMac;
	private String password;
	/**
	 * 1 is set and 0 is clear, as the tests store and read these flags.
	 */
	private int isOn;
	private int isOnBind;

	/**
	 * The fields stay null and the flags stay 0; BlePasswordDB.queryDevice returns a Device like
	 * this for an unknown MAC.
	 */
	public Device() {
	}

	public Device(String deviceName, String deviceMac) {
		this.deviceName = deviceName;
		this.deviceMac = deviceMac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getIsOn() {
		return isOn;
	}

	public void setIsOn(int isOn) {
		this.isOn = isOn;
	}

	public int getIsOnBind() {
		return isOnBind;
	}

	public void setIsOnBind(int isOnBind) {
		this.isOnBind = isOnBind;
	}
}

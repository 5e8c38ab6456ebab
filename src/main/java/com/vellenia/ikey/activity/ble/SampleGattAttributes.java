/*
 * Constant strings shared by the BLE code: UUIDs for a device service, its write and notify
 * characteristics, a battery service and characteristic, and the notification configuration
 * descriptor, plus the Intent action names and extra key used in broadcasts.
 */
package com.vellenia.ikey.activity.ble;

public class SampleGattAttributes {
	/**
	 * This value is a key name, not a UUID; passing it to UUID.fromString would throw.
	 */
	public static final String UUID="uuid";
	public static final String SERVICE = "0000f101-0000-1000-8000-00805f9b34fb";
	public static final String WRITE_CHARACTERISTIC = "0000f102-0000-1000-8000-00805f9b34fb";
	public static final String NOTIFY_CHARACTERISTIC = "0000f103-0000-1000-8000-00805f9b34fb";
	/** the standard client characteristic configuration descriptor, which switches notification **/
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
	public static final String BATTERY_SERVICE="7f510004-b5a3-f393-e0a9-e50e24dcca9e";
	public static final String BATTERY_CHARACTERISTIC="7f510005-b5a3-f393-e0a9-e50e24dcca9e";
	
	public static final String ACTION_GATT_DISCONNECTED = "ACTION.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_CONNECTED = "ACTION.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "ACTION.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "ACTION.EXTRA_DATA";
	
	public static final String ACTION_GATT_STOP_LE_SCAN= "bluetooth.le.STOP_LE_SCAN";
	public static final String ACTION_GATT_SCAN= "bluetooth.le.ACTION_GATT_SCAN";
	/**
	 * BluetoothLeService.connect broadcasts this action with the stored MAC in the extra "mac"
	 * when connectGatt throws.
	 */
	public static final String ACTION_CONNECTED= "ACTION.ACTION_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED_BLE = "ACTION.ACTION_GATT_DISCONNECTED_BLE";
	
	public static final String ACTION_GATT_DEVICE_SEARCHED = "action_gatt_device_searched";
}

/*
 * A bound and started Android service that scans for a BLE device, connects to it through the
 * BluetoothLeService singleton, and runs a timed command exchange over GATT. The path runs from
 * scan callback to connect, to onConnectionStateChange (which records currMac and queues the
 * password write), to onServicesDiscovered (which wires the notify and write characteristics), and
 * then to parseData for each reply. Most steps are chained as delayed messages on myHandler. Those
 * steps share isScanning, currMac and awaitingReply. Disconnects loop back through the broadcast
 * receiver, which tears down, rescans and reconnects.
 */
package com.vellenia.ikey.activity.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.util.LogUtils;
import com.vellenia.ikey.activity.util.SharedPreferencesManager;
import com.vellenia.ikey.activity.util.StringHexUtils;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bound clients get the instance through LocalBinder. Started clients choose an action through the
 * SERVICEMARK extra read in onStart.
 */
@SuppressLint("NewApi")
public class BLeService extends Service {

	private final static String TAG = BLeService.class.getName();
	/**
	 * Extra key read in onStart; its value picks CONNECT, SEARCH or SEARCH_CONNECT, and ADDRESS
	 * carries the MAC for CONNECT.
	 */
	public static final String SERVICEMARK = "serviceMark";
	public static final String CONNECT = "connect";
	public static final String SEARCH = "search";
	public static final String SEARCH_CONNECT = "search_connect";
	public static final String ADDRESS = "address";
	/**
	 * Singleton fetched in onCreate; every scan, connect, write and close in this class goes
	 * through it.
	 */
	private BluetoothLeService mBluetoothLeServer;

	public static final String DEVICENAME = "deviceName";
	public static final String DEVICEMAC = "deviceMac";
	/**
	 * mLeScanCallback reports a device only when its advertised name equals this string exactly.
	 */
	private static final String NEWNAME = "DiySmartKey";
	/**
	 * Stops searchConnect and SEARCH_CONNECT from starting a second scan. It is cleared by
	 * stopScan, by the stop runnable and by a match in mLeScanMainCallback.
	 */
	private boolean isScanning = false;
	public static Map<String, String> deviceMap = new HashMap<String, String>();
	/**
	 * Created lazily. removeCallbacks can only cancel a pending timeout if the same instance is
	 * reused, so it is never replaced once set.
	 */
	private StopLEScanDeviceThread stopLEScanDeviceThread;
	private Handler mHandler;
	public List<Integer> list = new ArrayList<Integer>();
	/**
	 * MAC of the last device that reached STATE_CONNECTED. It is empty until the first connection
	 * and is used for password lookups and disconnect broadcasts.
	 */
	private String currMac = "";
	private static final int STOPSOUND = 2;

	/**
	 * Sent to handler after a drop, only for devices stored with isOn == 1.
	 */
	private static final int CONNECTION = 1;
	/**
	 * 断开后短链接
	 */
	private static final int ERRORCONNECTION = 4;

	/**
	 * msg.obj carries the MAC. CONNECTION reconnects only while the singleton still holds a
	 * BluetoothGatt; ERRORCONNECTION reconnects unconditionally.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String mac = (String) msg.obj;
			switch (msg.what) {
			case CONNECTION:
				BluetoothGatt bluetoothGatt = mBluetoothLeServer
						.getBluetoothGatt();
				if (bluetoothGatt != null) {
					connect(mac);
				}
				break;
			case ERRORCONNECTION:
				connect(mac);
				break;


			}

		}
	};

	private static final int BATTERYNOTIFI = 5;

	/**
	 * Drives the post-connect sequence with delayed messages: 1 writes the password and arms
	 * timeout 11; 3 leads to 4 after 500 ms, then BATTERYNOTIFI after 200 ms; 12 rescans; 13
	 * retries while connected.
	 */
	private Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// The super call keeps Runnables posted to this handler running before the switch on
			// msg.what.
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 0:
				// Six-byte frame with only the first four bytes set; the last two stay zero.
				byte[] value = new byte[6];
				value[0] = (byte) 0xFF;
				value[1] = (byte) 0xFF;
				value[2] = (byte) 0x03;
				value[3] = (byte) 0x02;
				BluetoothLeService.getInstance(getApplicationContext())
						.writeValueByByte(value);
				// Marks a reply as outstanding; parseData clears it when the device answers.
				awaitingReply = true;
				break;
			case 1:
				BlePasswordDB db = new BlePasswordDB(
						getApplicationContext());
				// The password comes from the database row for currMac, so currMac must be set
				// before this message fires.
				Device device = db.queryDevice(currMac);
				String data = device.getPassword();

				// Sent only for exactly four characters. For example, "12AB" becomes {0xCC, 1, 2,
				// 10, 11} via toByte.
				if (data != null && data.length() == 4) {
					char first = data.charAt(0);
					char second = data.charAt(1);
					char third = data.charAt(2);
					char fourth = data.charAt(3);

					byte[] bytes = new byte[5];

					bytes[0] = (byte) 0xCC;
					bytes[1] = toByte(first);
					bytes[2] = toByte(second);
					bytes[3] = toByte(third);
					bytes[4] = toByte(fourth);

					BluetoothLeService.getInstance(getApplicationContext())
							.writeValueByByte(bytes);
					awaitingReply = true;
					// If no reply clears awaitingReply within 600 ms, message 11 forces a
					// disconnect.
					myHandler.sendEmptyMessageDelayed(11, 600);
				}
				break;

			case 2:
			case 3:
				// Skin 3 turns auto-unlock off and writes nothing. Otherwise, with auto-unlock on,
				// the frame is chosen by code model 1, 2 or 3.
				if (SharedPreferencesHelper
						.getCurrSkin(getApplicationContext()) == 3) {
					SharedPreferencesHelper.saveAutoUnLock(
							getApplicationContext(), 0);
				} else {
					if (1 == SharedPreferencesHelper
							.getAutoUnLock(getApplicationContext())) {
						byte[] bytes = null;
						if (1 == SharedPreferencesHelper
								.getCurrCodeModel(getApplicationContext())) {
							bytes = new byte[] {};
						}
						if (2 == SharedPreferencesHelper
								.getCurrCodeModel(getApplicationContext())) {
							bytes = new byte[] {};
						}
						if (3 == SharedPreferencesHelper
								.getCurrCodeModel(getApplicationContext())) {
							bytes = new byte[] {};
						}
						BluetoothLeService.getInstance(getApplicationContext())
								.writeValueByByte(bytes);

					}
				}
				// Runs after either branch, so the lock step always follows 500 ms later.
				myHandler.sendEmptyMessageDelayed(4, 500);
				break;
			// Same pattern as the unlock step, but skin 3 and the auto-lock-off branch still write
			// a frame.
			case 4:
				if (SharedPreferencesHelper
						.getCurrSkin(getApplicationContext()) == 3) {
					SharedPreferencesHelper.saveAutoLock(
							getApplicationContext(), 0);
					BluetoothLeService.getInstance(getApplicationContext())
							.writeValueByByte(new byte[] {});
				} else {
					if (1 == SharedPreferencesHelper
							.getAutoLock(getApplicationContext())) {
						byte[] bytes = null;
						if (1 == SharedPreferencesHelper
								.getCurrCodeModel(getApplicationContext())) {
							bytes = new byte[] {};
						}
						if (2 == SharedPreferencesHelper
								.getCurrCodeModel(getApplicationContext())) {
							bytes = new byte[] {};
						}
						if (3 == SharedPreferencesHelper
								.getCurrCodeModel(getApplicationContext())) {
							bytes = new byte[] {};
						}
						BluetoothLeService.getInstance(getApplicationContext())
								.writeValueByByte(bytes);
					} else {
						BluetoothLeService.getInstance(getApplicationContext())
								.writeValueByByte(new byte[] {});
					}
				}

				// Ends the chain with a battery request, so the total is 3 → 4 (500 ms) → 5 (200
				// ms).
				myHandler.sendEmptyMessageDelayed(BLeService.BATTERYNOTIFI, 200);
				break;
			case BLeService.BATTERYNOTIFI:// 获取电量

				BluetoothLeService.getInstance(getApplicationContext())
						.writeValueByByte(new byte[] { (byte) 0xDD, (byte) 0x00 });
				break;

			case 11:// 强制断开
				// Disconnects only if nothing has answered since the last write that set the flag.
				if (awaitingReply) {

					disconnectBle();
				}
				break;
			case 12:// 重新搜索
				startScan();
				break;
			case 13:// 重新连接
				// Repeats every 1500 ms while bleStatus stays 2, and each pass also queues a
				// rescan through disconnectBle.
				if (ExitApplication.bleStatus == 2) {
					disconnectBle();
					myHandler.sendEmptyMessageDelayed(13, 1500);
				}
				break;
			}
		};
	};
	/**
	 * Read only by message 11. It is set true after the writes in messages 0 and 1, and cleared by
	 * parseData and onServicesDiscovered.
	 */
	public boolean awaitingReply = true;

	/**
	 * Maps a hex digit to its value by position, so '7' gives 7 and 'F' gives 15. Any other
	 * character, including lowercase, gives -1, which is the byte 0xFF.
	 */
	private static byte toByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * The broadcast reaches this service's own receiver, which calls disConnect and schedules
	 * message 13 after 3 s. Independently, message 12 restarts the scan after 600 ms.
	 */
	public void disconnectBle() {
		Intent intent = new Intent(
				"ACTION.ACTION_GATT_DISCONNECTED_BLE");
		intent.putExtra("mac", currMac);
		sendBroadcast(intent);
		myHandler.sendEmptyMessageDelayed(12, 600);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lets in-process clients call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {
		public BLeService getService() {
			return BLeService.this;
		}
	}

	public IBinder onBind(Intent intent) {
		return mBinder;

	}

	/**
	 * Stops the list scan and closes the GATT when the last client unbinds.
	 */
	public boolean onUnbind(Intent intent) {
		stopScan();
		mBluetoothLeServer.closeBluetoothGatt();
		return super.onUnbind(intent);
	}

	/**
	 * mHandler is created here on the main thread, so every runnable posted to it runs there.
	 */
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		mBluetoothLeServer = BluetoothLeService
				.getInstance(getApplicationContext());
		// 注册自定义扫描结果的广播接收者
		IntentFilter filter = new IntentFilter();
		filter.addAction("bluetooth.le.ACTION_GATT_SCAN");
		filter.addAction("ACTION.ACTION_CONNECTED");
		filter.addAction("ACTION.ACTION_GATT_DISCONNECTED_BLE");
		// From API 33 a dynamic receiver must declare its export state; RECEIVER_NOT_EXPORTED
		// keeps other apps' broadcasts out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	public void onDestroy() {
		// Pairs with the registration in onCreate; it must not run without that registration.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			if (null == stopLEScanDeviceThread) {
				stopLEScanDeviceThread = new StopLEScanDeviceThread();
			}
			String str = intent.getStringExtra(SERVICEMARK);
			// 关闭 连接 搜索
			if (SEARCH_CONNECT.equals(str) && !isScanning) {
				// 把上次扫描停止
				mHandler.removeCallbacks(stopLEScanDeviceThread);
				mHandler.postDelayed(stopLEScanDeviceThread, 15000);
				mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
				mBluetoothLeServer.startLEScanDevice(mLeScanMainCallback);
				isScanning = true;
			}
			// This check is separate from the SEARCH_CONNECT one, so both may act on one intent.
			// CONNECT stops the list scan and connects on a new thread.
			if (CONNECT.equals(str)) {
				Log.d(TAG, "connect=====");
				final String address = intent.getStringExtra(ADDRESS);
				mHandler.removeCallbacks(stopLEScanDeviceThread);
				broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
				mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);

				new Thread(new Runnable() {
					public void run() {
						mBluetoothLeServer.connect(address, mGattCallback);
					}
				}).start();

			} else if (SEARCH.equals(str)) {
				mHandler.removeCallbacks(stopLEScanDeviceThread);
				mHandler.postDelayed(stopLEScanDeviceThread, 10000);
				mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);

				mBluetoothLeServer.startLEScanDevice(mLeScanCallback);
			}
		}
	}

	/**
	 * 发送广播
	 * 
	 * @param action
	 */
	private void broadcastUpdate(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Stops only the list-scan callback; a scan on mLeScanMainCallback keeps running.
	 */
	public void stopScan() {
		mHandler.removeCallbacks(stopLEScanDeviceThread);
		mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
		isScanning = false;
	}

	/**
	 * stopScan clears isScanning, so the check below always passes. The scan starts 1 s later, and
	 * no stop timeout is posted.
	 */
	public void startScan() {
		Log.d(TAG, "startScan==>");
		stopScan();

		if (!isScanning) {
			if (null == stopLEScanDeviceThread) {
				stopLEScanDeviceThread = new StopLEScanDeviceThread();
			}
			mHandler.postDelayed(new Runnable() {

				public void run() {
					mBluetoothLeServer.startLEScanDevice(mLeScanCallback);

				}
			}, 1000);
			isScanning = true;
		}
	}

	/**
	 * Hex-encodes the characteristic value and runs parseData before broadcasting, so state
	 * changes land before listeners see the data.
	 */
	public void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		String uuid = characteristic.getUuid().toString();

		LogUtils.debug(TAG, "uuid===" + uuid);
		final Intent intent = new Intent(action);

		byte[] data = characteristic.getValue();
		String str = StringHexUtils.Bytes2HexString(data);

		LogUtils.debug(TAG, "str==" + str);
		parseData(str, uuid);
		intent.putExtra("ACTION.EXTRA_DATA", str);
		intent.putExtra("uuid", uuid);

		sendBroadcast(intent);
	}

	/**
	 * Matches the hex reply against fixed patterns in independent ifs, so one reply can trigger
	 * several branches. Each branch either stores a distance, queues message 0, disconnects, or
	 * marks the session connected.
	 */
	private void parseData(String data, String uuid) {
		if ("".equals(uuid)) {

			// Converts the hex string with StringHexUtils.sixteenStr2Ten and broadcasts the number
			// under "battery".
			int n = StringHexUtils.sixteenStr2Ten(data);
			Intent intent = new Intent("battery")
					.putExtra("battery", n);
			sendBroadcast(intent);
		}

		if (data.equalsIgnoreCase("")) {
			SharedPreferencesHelper.saveDistance(getApplicationContext(), 0);
		}
		if (data.equalsIgnoreCase("")) {
			SharedPreferencesHelper.saveDistance(getApplicationContext(), 4);
		}

		if (data.equals("")) {
			myHandler.sendEmptyMessageDelayed(0, 500);
			awaitingReply = false;
		}

		if (data.equals("")) {
			mBluetoothLeServer.disconnect();
			// bleStatus 0 stops the message-13 retry loop.
			ExitApplication.bleStatus = 0;

			Intent intent = new Intent(
					"ACTION.ACTION_GATT_DISCONNECTED_BLE");
			intent.putExtra("mac", currMac);
			sendBroadcast(intent);

		}

		// These three branches differ only in the code model saved: 1, 2 or 3. Model 3 also keeps
		// the raw reply in copyCode.
		if (data.contains("")) {
			awaitingReply = false;
			// bleStatus 2 is what message 13 checks before retrying.
			ExitApplication.bleStatus = 2;
			BlePasswordDB lockDao = new BlePasswordDB(getApplicationContext());
			Device device = lockDao.queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(),
					password);
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(),
					1);
			if (ExitApplication.isAppOnForeground) {
				// Starts the 3 → 4 → BATTERYNOTIFI chain only while the app is in the foreground.
				myHandler.sendEmptyMessageDelayed(3, 500);
			}

		}
		if (data.contains("")) {
			awaitingReply = false;
			ExitApplication.bleStatus = 2;
			BlePasswordDB lockDao = new BlePasswordDB(getApplicationContext());
			Device device = lockDao.queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(),
					password);
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(),
					2);
			if (ExitApplication.isAppOnForeground) {
				myHandler.sendEmptyMessageDelayed(3, 500);
			}
		}
		if (data.contains("")) {
			awaitingReply = false;
			ExitApplication.bleStatus = 2;
			BlePasswordDB lockDao = new BlePasswordDB(getApplicationContext());
			Device device = lockDao.queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(),
					password);
			ExitApplication.device = device;

			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(),
					3);
			ExitApplication.copyCode = data;
			if (ExitApplication.isAppOnForeground) {
				myHandler.sendEmptyMessageDelayed(3, 500);
			}

		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		// Reacts to three actions: rescan, connect to the given MAC, or tear down and retry.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("bluetooth.le.ACTION_GATT_SCAN".equals(action)) {
				Log.d(TAG, "ACTION_GATT_SCAN");
				startScan();
			} else if ("ACTION.ACTION_CONNECTED".equals(action)) {
				String mac = intent.getStringExtra("mac");
				connect(mac);
				// Arms the 5 s timeout; message 11 disconnects unless a reply has cleared
				// awaitingReply.
				myHandler.sendEmptyMessageDelayed(11, 5000);
			} else if ("ACTION.ACTION_GATT_DISCONNECTED_BLE"
					.equals(action)) {
				disConnect();
				// Tries reconnecting after 3 s, but only if bleStatus is still 2 then.
				myHandler.sendEmptyMessageDelayed(13, 3000);
			}
		}
	};

	public boolean initialize() {
		return mBluetoothLeServer.initialize();
	}

	/**
	 * Returns true before the connect runs. The connect is posted 50 ms later on the main-thread
	 * handler, after the scan is stopped.
	 */
	public boolean connect(final String address) {
		broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
		mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mBluetoothLeServer.connect(address, mGattCallback);
			}
		}, 50);
		return true;
	}

	int id = 1;

	public boolean disConnect() {
		broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
		mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mBluetoothLeServer.disconnect();
			}
		}, 50);
		return true;
	}

	byte[] scan1 = new byte[62];

	/**
	 * Handles list-mode scans by name and reports matching devices to the UI by broadcast.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// Removes every occurrence of the first 40 hex characters (the leading 20 bytes) of
			// the scan record.
			String broadCastData = StringHexUtils.Bytes2HexString(scanRecord)
					.replace(
							StringHexUtils.Bytes2HexString(scanRecord)
									.substring(0, 40), "");

			if (device != null) {
				String name = device.getName();
				String address = device.getAddress();
				Log.d(TAG, "name==" + name);
				// 搜索到指定的设备
				if (NEWNAME.equals(name)) {
					Intent intent = new Intent(
							"action_gatt_device_searched");
					intent.putExtra(DEVICENAME, name);
					intent.putExtra(DEVICEMAC, address);

					// Hex characters 8 to 15 of that remainder. The loop below keeps the
					// characters at odd positions, so "31323334" gives "1234".
					String password = broadCastData.substring(8, 16);

					BlePasswordDB db = new BlePasswordDB(getApplicationContext());
					Device de = db.queryDevice(address);

					if (broadCastData.startsWith("")) {
						intent.putExtra("falg", "1");

						String passwordStr = "";
						passwordStr += password.substring(1, 2);
						passwordStr += password.substring(3, 4);
						passwordStr += password.substring(5, 6);
						passwordStr += password.substring(7, 8);
						intent.putExtra("password", passwordStr);
						sendBroadcast(intent);
						// Ends the scan 1 s after a device with this advertisement is found.
						mHandler.postDelayed(stopLEScanDeviceThread, 1000);
					}

					// Also reports devices already stored with isOn and isOnBind both 1, so one
					// result may be broadcast twice.
					if (de.getIsOn() == 1 && de.getIsOnBind() == 1) {
						sendBroadcast(intent);
						mHandler.postDelayed(stopLEScanDeviceThread, 1000);
					}

				}
			}

		}
	};

	/**
	 * Auto-reconnect scan. It looks only for the MAC saved in SharedPreferencesManager, which the
	 * disconnect handlers in mGattCallback store.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanMainCallback = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			for (byte b : scanRecord) {
				Log.d(TAG, "" + b);
			}
			Log.d(TAG, "onLeScan.device--->" + scanRecord + "==="
					+ scanRecord.length);
			String mac = SharedPreferencesManager.getInstance(
					getApplicationContext()).getDeviceMac();
			final String address = device.getAddress();
			// 如果搜索到了要连接的设备
			if (mac.equals(address)) {
				// Stops the scan and cancels its timeout before connecting, then connects 1 s
				// later.
				mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
				mHandler.removeCallbacks(stopLEScanDeviceThread);
				isScanning = false;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						mBluetoothLeServer.connect(address, mGattCallback);
					}
				}, 1000);
			}
		}
	};
	/**
	 * 停止扫描
	 */
	private class StopLEScanDeviceThread implements Runnable {

		/**
		 * Stops both callbacks, so this ends whichever scan is active, then tells the UI the scan
		 * ended.
		 */
		public void run() {
			mBluetoothLeServer.stopLEScanDevice(mLeScanCallback);
			mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);
			isScanning = false;
			broadcastUpdate("bluetooth.le.STOP_LE_SCAN");
		}
	}

	// 连接设备，获取数据
	public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// Runs on a Binder thread, so the one-second sleep below blocks only the GATT callback
		// thread, not the UI.
		public void onConnectionStateChange(final BluetoothGatt gatt,
				int status, int newState) {
			LogUtils.debug("status", "dlr status=" + status + "newState=="
					+ newState);
			String intentAction;
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = "ACTION.ACTION_GATT_CONNECTED";
				LogUtils.info(TAG, "Connected to GATT server.");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Set before message 1 fires 500 ms later, so the password lookup uses this
				// device.
				currMac = gatt.getDevice().getAddress();
				myHandler.sendEmptyMessageDelayed(1, 500);
				broadcastUpdate(intentAction);
				mBluetoothLeServer.getBluetoothGatt().discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = "ACTION.ACTION_GATT_DISCONNECTED";
				LogUtils.info(TAG, "Disconnected from GATT server.");
				mBluetoothLeServer.setConnectionState(BluetoothLeService.STATE_BLE_DISCONNECTED);
				broadcastUpdate(intentAction);

				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Closes the singleton's GATT only if it is still this one, so a newer
						// connection is left open.
						if (mBluetoothLeServer.getBluetoothGatt() == gatt) {
							mBluetoothLeServer.close();
						}
						gatt.close();
						String mac = gatt.getDevice().getAddress();
						Message message = new Message();
						message.obj = mac;
						BlePasswordDB db = new BlePasswordDB(
								getApplicationContext());
						Device device = db.queryDevice(mac);
						// Reconnects only devices flagged isOn. The MAC and name are saved either
						// way for mLeScanMainCallback.
						if (device.getIsOn() == 1) {
							message.what = CONNECTION;
							handler.sendMessageDelayed(message, 50);
						}
						SharedPreferencesManager.getInstance(
								getApplicationContext()).putDevicemac(mac);
						SharedPreferencesManager
								.getInstance(getApplicationContext())
								.putDevicename(gatt.getDevice().getName());
					}
				}, 1500);
			} else if (status == 133
					|| status == BluetoothGatt.GATT_FAILURE) {// 连接失败
				intentAction = "ACTION.ACTION_GATT_DISCONNECTED";
				LogUtils.info(TAG, "Disconnected from GATT server.");
				mBluetoothLeServer.setConnectionState(BluetoothLeService.STATE_BLE_DISCONNECTED);
				broadcastUpdate(intentAction);

				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mBluetoothLeServer.getBluetoothGatt() == gatt) {
							mBluetoothLeServer.close();
						}
						gatt.close();
						String mac = gatt.getDevice().getAddress();
						Message message = new Message();
						message.obj = mac;
						BlePasswordDB db = new BlePasswordDB(
								getApplicationContext());
						Device device = db.queryDevice(mac);
						if (device.getIsOn() == 1) {
							message.what = CONNECTION;
							handler.sendMessageDelayed(message, 50);
						}
						SharedPreferencesManager.getInstance(
								getApplicationContext()).putDevicemac(mac);
						SharedPreferencesManager
								.getInstance(getApplicationContext())
								.putDevicename(gatt.getDevice().getName());
					}
				}, 600);

			}
		}

		// Looks up the service, enables notifications, stores the write characteristic and marks
		// the link connected. A missing service or characteristic throws a NullPointerException,
		// which is caught and skips the remaining steps.
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// 验证是否连接成功
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogUtils.debug(TAG, "onServicesDiscovered--->");
				try {
					BluetoothGattService gattService = mBluetoothLeServer
							.getBluetoothGattService(SampleGattAttributes.SERVICE);

					mBluetoothLeServer.setBluetoothGattService(gattService);

					BluetoothGattCharacteristic notifyCharacteristic = gattService
							.getCharacteristic(UUID
									.fromString(SampleGattAttributes.NOTIFY_CHARACTERISTIC));
					mBluetoothLeServer.setCharacteristicNotification(
							notifyCharacteristic, true);
					mBluetoothLeServer
							.setmNotifyCharacteristicREAD(notifyCharacteristic);

					// 写入数据
					BluetoothGattCharacteristic writeCharacteristic = gattService
							.getCharacteristic(UUID
									.fromString(SampleGattAttributes.WRITE_CHARACTERISTIC));
					mBluetoothLeServer
							.setmNotifyCharacteristicWRITE(writeCharacteristic);
					mBluetoothLeServer
							.setConnectionState(BluetoothLeService.STATE_BLE_CONNECTED);

					// The battery request comes 2 s after discovery, on top of the one at the end
					// of the 3 → 4 chain.
					myHandler.sendEmptyMessageDelayed(BATTERYNOTIFI, 2000);
					broadcastUpdate("ACTION.ACTION_GATT_SERVICES_DISCOVERED");

					// Clears the flag set in message 1, so the 600 ms timeout does not disconnect
					// once discovery succeeds.
					awaitingReply = false;
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}

		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// After the notification descriptor write completes, the singleton issues its queued
			// read.
			mBluetoothLeServer.readPendingCharacteristic();
		}

		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicRead------>");

			if (status == BluetoothGatt.GATT_SUCCESS) {

				// Reads and notifications both go through broadcastUpdate and so reach parseData.
				broadcastUpdate("ACTION.ACTION_DATA_AVAILABLE",
						characteristic);
			}
		}

		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only logs the written value; nothing waits on write completion.
			super.onCharacteristicWrite(gatt, characteristic, status);
			String str = StringHexUtils.Bytes2HexString(characteristic
					.getValue());
			Log.i(TAG, "onCharacteristicWrite------>" + status + "str===>"
					+ str);
		}

		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged------>");
			broadcastUpdate("ACTION.ACTION_DATA_AVAILABLE",
					characteristic);
		}

		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Log.i(TAG, "onReadRemoteRssi------>");
		}

	};

	StringBuilder sb = null;

	// 开始扫描
	public void searchConnect() {
		if (!isScanning) {
			if (null == stopLEScanDeviceThread) {
				stopLEScanDeviceThread = new StopLEScanDeviceThread();
			}

			mHandler.removeCallbacks(stopLEScanDeviceThread);
			mHandler.postDelayed(stopLEScanDeviceThread, 10000);
			mBluetoothLeServer.stopLEScanDevice(mLeScanMainCallback);

			mHandler.postDelayed(new Runnable() {
				public void run() {
					mBluetoothLeServer.startLEScanDevice(mLeScanMainCallback);
				}
			}, 50);
			isScanning = true;
		}
	}

}

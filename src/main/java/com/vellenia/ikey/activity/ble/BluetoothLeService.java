/*
 * A single shared wrapper around the Android Bluetooth manager, the adapter and one GATT client
 * connection. getInstance builds it once, and connect or connectDevice open the GATT link with the
 * caller's callback and store it in mBluetoothGatt. The read, write, notification and RSSI calls
 * all go through that stored object, and most do nothing while it is null. Callers must store the
 * service and the write characteristic before getGattCharacteristic or the single-argument writes
 * can work. The GATT callback must call readPendingCharacteristic once onDescriptorWrite fires, so
 * that a read queued by readCharacteristic(characteristic, uuid) is sent.
 */
package com.vellenia.ikey.activity.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellenia.ikey.activity.util.PhoneMode;
import com.vellenia.ikey.activity.util.StringHexUtils;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService {
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	
	/**
	 * The class itself only assigns DISCONNECTED and CONNECTED; the other codes reach
	 * mConnectionState only through setConnectionState.
	 */
	public static final int STATE_BLE_DISCONNECTED = 0x30;//断开 disconnected state
	public static final int STATE_BLE_CONNECTING = 0x31;//正在连接connecting state
	public static final int STATE_BLE_CONNECTED = 0x32; //连接上connected state
	public static final int STATE_BLE_ENABLE_WRITE = 0x33;//打开write cate
	
	/**
	 * Built on the first getInstance call, it keeps the Context from that call for every later
	 * connect, broadcast and system-service lookup.
	 */
	private static BluetoothLeService bluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	private Context mContext;
	/**
	 * connect() sets CONNECTED as soon as the reconnect request is accepted, before any callback
	 * reports the link.
	 */
	private int mConnectionState = STATE_BLE_DISCONNECTED;
	private BluetoothGattService mBluetoothGattService;
	private BluetoothGattCharacteristic mNotifyCharacteristicREAD;
	private BluetoothGattCharacteristic mNotifyCharacteristicWRITE;
	/** a read that waits for the notification's descriptor write to complete **/
	private BluetoothGattCharacteristic mPendingRead;
	private BluetoothManager mBluetoothManager;

	/**
	 * The result of initialize is ignored, so the adapter may stay null; connect and connectDevice
	 * then return false until initialize is called again and succeeds.
	 */
	private BluetoothLeService(Context context) {
		mContext = context;
		initialize();
	}

	/**
	 * @return the mNotifyCharacteristicREAD
	 */
	public BluetoothGattCharacteristic getmNotifyCharacteristicREAD() {
		return mNotifyCharacteristicREAD;
	}

	/**
	 * @param mNotifyCharacteristicREAD
	 *            the mNotifyCharacteristicREAD to set
	 */
	public void setmNotifyCharacteristicREAD(BluetoothGattCharacteristic mNotifyCharacteristicREAD) {
		this.mNotifyCharacteristicREAD = mNotifyCharacteristicREAD;
	}

	/**
	 * @return the mNotifyCharacteristicWRITE
	 */
	public BluetoothGattCharacteristic getmNotifyCharacteristicWRITE() {
		return mNotifyCharacteristicWRITE;
	}

	/**
	 * @param mNotifyCharacteristicWRITE
	 *            the mNotifyCharacteristicWRITE to set
	 */
	public void setmNotifyCharacteristicWRITE(BluetoothGattCharacteristic mNotifyCharacteristicWRITE) {
		this.mNotifyCharacteristicWRITE = mNotifyCharacteristicWRITE;
	}

	/**
	 * A later call with another Context returns the existing instance unchanged.
	 */
	public static BluetoothLeService getInstance(Context mContext) {
		if (bluetoothLeService == null)
			bluetoothLeService = new BluetoothLeService(mContext);
		return bluetoothLeService;
	}

	public void setBluetoothGattService(BluetoothGattService bluetoothGattService) {
		Log.d(TAG, "setBluetoothGattService");
		this.mBluetoothGattService = bluetoothGattService;
	}

	public BluetoothGattService getBluetoothGattService() {
		Log.d(TAG, "getBluetoothGattService");
		return mBluetoothGattService;
	}

	/**
	 * The manager is looked up once and kept, while the adapter is fetched again on each call; the
	 * method returns false when either is missing.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * 获取BluetoothGatt.GATT上连接的设备.
	 * @return
	 */
	public List<BluetoothDevice> getConnectedDevices() {
		// Returns null, not an empty list, when no manager was obtained.
		if (mBluetoothManager != null)
			return mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
		else
			return null;
	}

	public boolean connect(final String address, BluetoothGattCallback mGattCallback) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// The flag returned here is not used; connectDevice passes it to connectGatt as
		// autoConnect instead.
		PhoneMode.getPhoneMode();
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		try {
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		} catch (Exception e) {
			e.printStackTrace();
			
			// On a failed connectGatt, ACTION_CONNECTED is still broadcast with the stored MAC
			// rather than the requested address, asking for another try. The method then returns
			// false with mBluetoothGatt unchanged.
			String curr_mac = SharedPreferencesHelper.getCurrMac(mContext);
			Intent intent = new Intent(SampleGattAttributes.ACTION_CONNECTED);
			intent.putExtra("mac", curr_mac);
			mContext.sendBroadcast(intent);
			return false;
		}
		Log.d(TAG, "Trying to create a new connection." + mBluetoothGatt);
		// The address is stored only when connectGatt did not throw.
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Unlike connect, autoConnect comes from PhoneMode.getPhoneMode(), and there is no catch, so
	 * an exception from connectGatt reaches the caller; device must not be null.
	 */
	public boolean connectDevice(BluetoothDevice device, BluetoothGattCallback mGattCallback) {
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		boolean flag = PhoneMode.getPhoneMode();
		mBluetoothGatt = device.connectGatt(mContext, flag, mGattCallback);
		mBluetoothDeviceAddress = device.getAddress();
		return true;
	}

	public String getAddress() {
		return mBluetoothDeviceAddress;
	}

	/**
	 * Only drops the reference, with no disconnect, no close and no state change; afterwards every
	 * GATT method here does nothing.
	 */
	public void setBluetoothGatt() {
		this.mBluetoothGatt = null;
	}

	/**
	 * There is no null check, so initialize must have found an adapter first.
	 */
	public void startLEScanDevice(BluetoothAdapter.LeScanCallback paramLeScanCallback) {
		mBluetoothAdapter.startLeScan(paramLeScanCallback);
	}
	public void stopLEScanDevice(BluetoothAdapter.LeScanCallback paramLeScanCallback) {
		mBluetoothAdapter.stopLeScan(paramLeScanCallback);
	}
	/**
	 * Disconnects and then closes, releasing the client; after this the no-argument connect() does
	 * nothing and a new connect(address, callback) is needed.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mConnectionState = STATE_BLE_DISCONNECTED;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
		mBluetoothGatt = null;
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	/**
	 * Returns null when there is no connection or the remote side does not offer the service.
	 */
	public BluetoothGattService getBatteryService() {
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.getService(UUID.fromString(SampleGattAttributes.BATTERY_SERVICE));
		}
		return null;
	}

	/**
	 * Disconnects but keeps mBluetoothGatt, so connect() can later reconnect the same object;
	 * closeBluetoothGatt closes it and discards it instead.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mConnectionState = STATE_BLE_DISCONNECTED;
			mBluetoothGatt.disconnect();
		}
	}

	public void connect() {
		if (mBluetoothGatt != null) {
			boolean result = mBluetoothGatt.connect();
			if (result) {
				mConnectionState = STATE_BLE_CONNECTED;
			}
		}
	}

	/**
	 * Closes without disconnecting first, then discards the object, so a fresh connect(address,
	 * callback) is required.
	 */
	public void closeBluetoothGatt() {
		if (mBluetoothGatt != null) {
			mConnectionState = STATE_BLE_DISCONNECTED;
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * The UUID argument is ignored. Notification is enabled first; the GATT takes one request at a
	 * time, so while its descriptor write is pending the read waits for onDescriptorWrite, which
	 * calls readPendingCharacteristic.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic, String uuid) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mPendingRead = characteristic;
		// 设置Notification
		setCharacteristicNotification(characteristic, true);
		// When the characteristic has no configuration descriptor, no write request was sent and
		// no onDescriptorWrite will come. For example, on a characteristic with only a
		// user-description descriptor, the read is sent at once.
		if (characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)) == null) {
			readPendingCharacteristic();
		}

	}

	/**
	 * Clearing mPendingRead after the request means a second onDescriptorWrite, such as one from a
	 * later notification change, does not repeat the read.
	 */
	public void readPendingCharacteristic() {
		if (mBluetoothGatt != null && mPendingRead != null) {
			mBluetoothGatt.readCharacteristic(mPendingRead);
			mPendingRead = null;
		}
	}

	/**
	 * Reads immediately, without enabling notification or waiting on a descriptor write.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// This enables local delivery of notifications only; the descriptor write below is what
		// tells the peripheral to send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		// Only the client configuration descriptor gets the notification value and a write request.
		BluetoothGattDescriptor descriptor1 = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (descriptor1 != null) {
	        if (enabled) {
	          descriptor1.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        } else {
	          descriptor1.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	        }
	        mBluetoothGatt.writeDescriptor(descriptor1);
		}
	}

	/**
	 * Returns null rather than an empty list when there is no GATT object.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public void setConnectionState(int mConnectionState) {
		this.mConnectionState = mConnectionState;
	}

	public BluetoothGattService getBluetoothGattService(String str) {
		// The string is parsed before the GATT null check, so a malformed UUID throws
		// IllegalArgumentException even when not connected.
		UUID uuid = UUID.fromString(str);
		BluetoothGattService bluetoothGattService = null;
		if (mBluetoothGatt != null) {
			bluetoothGattService = mBluetoothGatt.getService(uuid);
		}
		return bluetoothGattService;
	}

	/**
	 * Searches the service stored by setBluetoothGattService, not the live GATT, and returns null
	 * until one is stored.
	 */
	public BluetoothGattCharacteristic getGattCharacteristic(String str) {
		if (mBluetoothGattService == null)
			return null;
		UUID uuid = UUID.fromString(str);
		return mBluetoothGattService.getCharacteristic(uuid);
	}

	/**
	 * Writes to the given characteristic instead of the stored one; the result of
	 * writeCharacteristic is discarded.
	 */
	public void writeValueByByte(byte[] b,BluetoothGattCharacteristic WriteCharacteristic) {
		if ((mBluetoothGatt != null)&&(WriteCharacteristic != null )) {
			WriteCharacteristic.setValue(b);
			mBluetoothGatt.writeCharacteristic(WriteCharacteristic);
		}
	}
	
	/**
	 * Uses the characteristic set through setmNotifyCharacteristicWRITE and logs whether the
	 * request was accepted, together with the hex form of the bytes.
	 */
	public void writeValueByByte(byte[] b) {
		if ((mBluetoothGatt != null)&&(mNotifyCharacteristicWRITE != null )) {
			mNotifyCharacteristicWRITE.setValue(b);
			boolean state=mBluetoothGatt.writeCharacteristic(mNotifyCharacteristicWRITE);
			String comde=StringHexUtils.Bytes2HexString(b);
			Log.d(TAG,"dlre ========writeValueByByte =="+state+"=="+comde);
		}
	}

	/**
	 * The string itself is set as the value and sent as its bytes; it is not parsed as hex.
	 */
	public void writeValueByString(String str) {
		if ((mBluetoothGatt != null)&&(mNotifyCharacteristicWRITE != null )) {
			mNotifyCharacteristicWRITE.setValue(str);
			mBluetoothGatt.writeCharacteristic(mNotifyCharacteristicWRITE);
		}
	}

	/**
	 * The value arrives later through the GATT callback's onReadRemoteRssi.
	 */
	public void readRemoteRssi(){
		if (mBluetoothGatt != null){
			mBluetoothGatt.readRemoteRssi();
		}
	}
}

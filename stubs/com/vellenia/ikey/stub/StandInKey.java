package com.vellenia.ikey.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the Bluetooth LE key device, hardware that these machines lack. It is not the
 * key's firmware: it runs on Robolectric's Bluetooth shadows, is compiled with the tests and the
 * start only, and does just what the app's code shows of the key:
 * - in range and not connected, it answers the app's LE scans every second with its name and a
 *   scan record that carries its four-digit password where BLeService reads it (low nibbles of
 *   bytes 24 to 27);
 * - it accepts the app's GATT connection and offers service f101 with write characteristic f102
 *   and notify characteristic f103 (notifying once the app enables it);
 * - it keeps every command written to it, in order, as upper-case hex;
 * - EE + four digits sets its password, FFFF0301 + a mode byte (01 factory, 02 learning, 04 copy)
 *   sets its mode; FFFF03020000, and CC + its right password, are answered on f103 with its
 *   status: 0302, the mode byte and the battery byte (A0 when low). Nothing else is answered.
 */
public class StandInKey {
	/** the name that BLeService lists **/
	public static final String NAME = "DiySmartKey";
	private static final UUID SERVICE = UUID.fromString("0000f101-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000f102-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000f103-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int BATTERY_FULL = 0x64;
	private static final int BATTERY_LOW = 0xA0;

	private final BluetoothDevice device;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic notifyCharacteristic;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> commands = new ArrayList<String>();
	private String password;
	private int mode = 1;
	private int battery = BATTERY_FULL;
	private boolean inRange;
	/** Android lets several GATT clients of one app share the link: each with its own callback. **/
	private final Map<BluetoothGatt, Link> links = new LinkedHashMap<BluetoothGatt, Link>();

	public StandInKey(String mac, String password) {
		this.password = password;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(NAME);
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifyCharacteristic);
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(final BluetoothGatt gatt) {
				// a real key answers a moment later, after connectGatt has returned
				handler.post(new Runnable() {
					@Override
					public void run() {
						accept(gatt);
					}
				});
			}
		});
	}

	/** Starts advertising, once a second while no phone is connected. **/
	public void comeInRange() {
		if (!inRange) {
			inRange = true;
			handler.post(advertising);
		}
	}

	/** The link breaks from the key's side, as when it loses power for a moment. **/
	public void dropLink() {
		for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(links.keySet())) {
			shadowOf(gatt).notifyDisconnection(device.getAddress());
		}
	}

	public void setBatteryLow(boolean low) {
		battery = low ? BATTERY_LOW : BATTERY_FULL;
	}

	/** Every command written to the key, in order, as upper-case hex. **/
	public List<String> commands() {
		return commands;
	}

	public String password() {
		return password;
	}

	public boolean isConnected() {
		return !links.isEmpty();
	}

	private final Runnable advertising = new Runnable() {
		@Override
		public void run() {
			// like a real key, it stops advertising while a phone is connected
			if (links.isEmpty()) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(adapter).getLeScanCallbacks())) {
					scan.onLeScan(device, -60, scanRecord());
				}
			}
			handler.postDelayed(this, 1000);
		}
	};

	/** Flags, the complete name, then manufacturer data whose last four bytes are the password as ASCII digits. **/
	private byte[] scanRecord() {
		byte[] record = new byte[62];
		byte[] name = NAME.getBytes();
		int i = 0;
		record[i++] = 2;
		record[i++] = 0x01;
		record[i++] = 0x06;
		record[i++] = (byte) (name.length + 1);
		record[i++] = 0x09;
		for (byte b : name) {
			record[i++] = b;
		}
		record[i++] = 11;
		record[i++] = (byte) 0xFF;
		record[i++] = (byte) 0xFF;
		record[i++] = (byte) 0xFF;
		i += 4;
		for (char c : password.toCharArray()) {
			record[i++] = (byte) c;
		}
		return record;
	}

	private void accept(BluetoothGatt gatt) {
		if (!inRange) {
			return;
		}
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		Link link = new Link(shadow.getGattCallback());
		shadow.setGattCallback(link);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyCharacteristic);
		links.put(gatt, link);
		shadow.notifyConnection(device.getAddress());
	}

	private void receive(String hex) {
		commands.add(hex);
		if (hex.equals("FFFF03020000")) {
			sendStatus();
		} else if (hex.startsWith("FFFF0301") && hex.length() >= 10) {
			mode = Integer.parseInt(hex.substring(8, 10), 16);
		} else if (hex.startsWith("EE") && hex.length() == 10) {
			password = digits(hex);
		} else if (hex.startsWith("CC") && hex.length() == 10 && digits(hex).equals(password)) {
			sendStatus();
		}
	}

	/** The four bytes after the command byte, each a digit's value. **/
	private static String digits(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < 10; i += 2) {
			sb.append(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return sb.toString();
	}

	private void sendStatus() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<BluetoothGatt, Link> link : new ArrayList<Map.Entry<BluetoothGatt, Link>>(links.entrySet())) {
					if (link.getValue().notifying) {
						notifyCharacteristic.setValue(new byte[] { 0x03, 0x02, (byte) mode, (byte) battery });
						link.getValue().app.onCharacteristicChanged(link.getKey(), notifyCharacteristic);
					}
				}
			}
		});
	}

	private static String hex(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Sees what one client does on the link, then hands each call on to the app's own callback. **/
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;
		private boolean notifying;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				links.remove(gatt);
			}
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (descriptor.getCharacteristic() == notifyCharacteristic) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (links.containsKey(gatt) && characteristic.getUuid().equals(WRITE)) {
				receive(hex(characteristic.getValue()));
			}
			app.onCharacteristicWrite(gatt, characteristic, status);
		}
	}
}

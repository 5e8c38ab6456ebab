/*
 * Starts BLeService with each serviceMark and checks the result against a key in range: a search
 * broadcasts the key it finds, a connect connects the given address, and a search-and-connect
 * stops at its timeout or connects the remembered key once it is found. It also checks that
 * BluetoothLeService.connect returns false when opening GATT throws. Each case starts from reset
 * static state with the adapter enabled.
 */
package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Intent;

import com.vellenia.ikey.activity.ble.BLeService;
import com.vellenia.ikey.activity.ble.BluetoothLeService;
import com.vellenia.ikey.activity.util.SharedPreferencesManager;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** BLeService started with a serviceMark extra does what its onStart says. **/
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Broadcasts sent by the service are read back from this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInKey key;

	@Before
	public void keyInRange() {
		Host.freshProcess();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
		key.comeInRange();
	}

	private static void start(Intent mark) {
		// Builds the service with the given intent and calls onStartCommand once, with start id 1.
		Robolectric.buildService(BLeService.class, mark).create().startCommand(0, 1);
	}

	@Test
	public void searchBroadcastsTheKeyItFinds() {
		start(new Intent().putExtra(BLeService.SERVICEMARK, BLeService.SEARCH));
		Host.idle(1500);

		Intent found = null;
		// If the action was broadcast more than once, the last one is kept; if it never was, found
		// stays null and the next line throws.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("action_gatt_device_searched".equals(sent.getAction())) {
				found = sent;
			}
		}
		assertEquals(Start.KEY_MAC, found.getStringExtra(BLeService.DEVICEMAC));
		assertEquals(Start.KEY_PASSWORD, found.getStringExtra("password"));
	}

	@Test
	public void connectConnectsTheAddressGiven() throws Exception {
		start(new Intent().putExtra(BLeService.SERVICEMARK, BLeService.CONNECT).putExtra(BLeService.ADDRESS, Start.KEY_MAC));
		// The sleep lets real time pass before the main looper is idled, because idling the looper
		// does not advance work on other threads.
		Thread.sleep(500);
		Host.idle(1000);
		assertTrue(key.isConnected());
	}

	@Test
	public void connectGattThatThrowsIsReportedAsAFailure() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Start.KEY_MAC);
		// Each new GATT connection to this device throws, so connect has to turn the exception
		// into a false result.
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				throw new IllegalStateException("the key's radio refused");
			}
		});
		assertFalse(BluetoothLeService.getInstance(app).connect(Start.KEY_MAC, new BluetoothGattCallback() {
		}));
	}

	@Test
	public void searchConnectStopsAtItsTimeoutOrConnectsTheRememberedKeyWhenItIsFound() {
		// The remembered MAC is not the key's, so the search finds no match. After 16 s its scan
		// must have stopped, with no LE callback left, and no connection made.
		SharedPreferencesManager.getInstance(app).putDevicemac("C8:FD:19:4A:21:09");
		start(new Intent().putExtra(BLeService.SERVICEMARK, BLeService.SEARCH_CONNECT));
		Host.idle(16000);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertFalse(key.isConnected());

		SharedPreferencesManager.getInstance(app).putDevicemac(Start.KEY_MAC);
		// With the key's MAC remembered, a new search connects it within 3 s.
		start(new Intent().putExtra(BLeService.SERVICEMARK, BLeService.SEARCH_CONNECT));
		Host.idle(3000);
		assertTrue(key.isConnected());
	}
}

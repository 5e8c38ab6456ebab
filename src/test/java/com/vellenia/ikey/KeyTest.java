/*
 * Drives the app through Host as a user would, against a StandInKey, and checks scanning, pairing,
 * connecting, the paired list's row buttons, the key buttons and their sounds, reconnection after
 * a dropped link, and the low-battery dialog. Each case first resets the app's singletons and
 * static connection state and builds a new key, so nothing carries over from an earlier case. The
 * key records every command the app writes as upper-case hex, and the cases compare that record
 * with CC, count it, or take its size before and after a tap.
 */
package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.activity.util.SoundPoolUtil;
import com.vellenia.ikey.adapter.BluetoothListAdapter;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {
	/**
	 * The key's record of the bytes 0xCC, 2, 4, 6, 8, which a connection must write first and,
	 * after pairing, exactly once.
	 */
	private static final String CC = "CC02040608";
	private StandInKey key;

	@Before
	public void freshProcess() {
		Host.freshProcess();
		// A new key per case keeps commands() empty until the app writes something, which the
		// key-button case relies on.
		key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
	}

	/**
	 * Rows are read through getChildAt, which counts laid-out children, so the row number equals
	 * the adapter position only while the list is not scrolled. The 3 s idle lets the connect or
	 * disconnect settle, and repopulating rebuilds the rows so that label() reads the new text.
	 */
	private static void tapInRow(ListView list, int row, int id) {
		list.getChildAt(row).findViewById(id).performClick();
		Host.idle(3000);
		shadowOf(list).populateItems();
	}

	private static String label(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void bluetoothScreenListsTheKeyWithTheAdvertisedPasswordAndSearchesAgain() throws Exception {
		Activity main = Host.launch(key);
		// openBluetooth already idles 2 s, so the first scan has finished and its results are
		// listed.
		Activity bluetooth = Host.openBluetooth(main);

		BluetoothListAdapter found = (BluetoothListAdapter) Host.list(bluetooth, R.id.unconnectedListView).getAdapter();
		assertEquals(1, found.getCount());
		assertEquals(StandInKey.NAME, found.getDevice(0).getDeviceName());
		assertEquals(Start.KEY_MAC, found.getDevice(0).getDeviceMac());
		assertEquals(Start.KEY_PASSWORD, found.getDevice(0).getPassword());
		// An unpaired row shows pair_text4 in its third label.
		assertEquals(bluetooth.getString(R.string.pair_text4), label(Host.list(bluetooth, R.id.unconnectedListView), 0, R.id.pairText3));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No LE scan callback is registered here, which shows the first scan has stopped; the
		// search button then registers exactly one new scan and switches its background to the
		// horse drawable.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		Host.tap(bluetooth, R.id.searchBleBt);
		assertEquals(R.drawable.horse, shadowOf(bluetooth.findViewById(R.id.searchBleBt).getBackground()).getCreatedFromResId());
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void mainScreenConnectsAKeySavedAsBoundAndOn() throws Exception {
		// Saving the key as bound and on, with its MAC as the current one, before launch lets the
		// main screen connect without any taps.
		Device saved = new Device(StandInKey.NAME, Start.KEY_MAC);
		saved.setPassword(Start.KEY_PASSWORD);
		saved.setIsOn(1);
		saved.setIsOnBind(1);
		new BlePasswordDB(RuntimeEnvironment.getApplication()).insertData(saved);
		SharedPreferencesHelper.saveCurrMac(RuntimeEnvironment.getApplication(), Start.KEY_MAC);

		Activity main = Host.launch(key);
		Host.idle(3000);

		// Only the first recorded command is compared, so any writes after CC do not affect this
		// check.
		assertEquals(Collections.singletonList(CC), key.commands().subList(0, 1));
		assertEquals(2, ExitApplication.bleStatus);
		assertTrue(Start.screen(main).contains("connection icon: connected"));
	}

	@Test
	public void pairingRefusesAnEmptyOrWrongPasswordAndConnectsWithTheRightOne() throws Exception {
		Activity main = Host.launch(key);
		Activity bluetooth = Host.openBluetooth(main);

		// An empty password is rejected with a toast before anything is sent to the key.
		Host.pair(bluetooth, 0, "");
		assertTrue(ShadowToast.showedToast(bluetooth.getString(R.string.please_enter_password)));
		Host.pair(bluetooth, 0, "1357");
		// A wrong password leaves bleStatus at 1, which means pairing refused, and the key still
		// has no connection after 3 s.
		assertEquals(bluetooth.getString(R.string.settings_code_fial), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ExitApplication.bleStatus);
		Host.idle(3000);
		assertFalse(key.isConnected());

		Host.pair(bluetooth, 0, Start.KEY_PASSWORD);
		// The right password is saved to preferences right away, while the stored row, the moved
		// list entry and the connection are checked only after the 3 s idle.
		assertEquals(Start.KEY_PASSWORD, SharedPreferencesHelper.getPassword(main));
		Host.idle(3000);

		Device stored = new BlePasswordDB(bluetooth).queryDevice(Start.KEY_MAC);
		assertEquals(Start.KEY_PASSWORD, stored.getPassword());
		assertEquals(1, stored.getIsOn());
		assertEquals(1, stored.getIsOnBind());
		ListView paired = Host.list(bluetooth, R.id.connectedListView);
		assertEquals(1, paired.getAdapter().getCount());
		assertEquals(bluetooth.getString(R.string.pair_text1), label(paired, 0, R.id.pairText1));
		// Once paired, the key moves from the found list to the paired list.
		assertEquals(0, Host.list(bluetooth, R.id.unconnectedListView).getAdapter().getCount());

		assertTrue(key.isConnected());
		assertEquals(1, Collections.frequency(key.commands(), CC));
		assertEquals(2, ExitApplication.bleStatus);
		assertEquals(bluetooth.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
		assertTrue(Start.screen(main).contains("connection icon: connected"));
	}

	@Test
	public void pairedListDisconnectsConnectsAndUnpairs() throws Exception {
		Activity main = Host.launch(key);
		Host.connect(main, key);
		Activity bluetooth = Host.openBluetooth(main);
		ListView paired = Host.list(bluetooth, R.id.connectedListView);

		// On a paired row, pairText1 toggles the connection. The first tap disconnects, clears
		// isOn and relabels the button pair_text2.
		tapInRow(paired, 0, R.id.pairText1);
		assertFalse(key.isConnected());
		assertEquals(0, new BlePasswordDB(bluetooth).queryDevice(Start.KEY_MAC).getIsOn());
		assertEquals(bluetooth.getString(R.string.pair_text2), label(paired, 0, R.id.pairText1));
		// Tapping the row itself while isOn is 0 shows device_is_close and does not connect.
		shadowOf(paired).performItemClick(0);
		Host.idle(3000);
		assertEquals(bluetooth.getString(R.string.device_is_close), ShadowToast.getTextOfLatestToast());
		assertFalse(key.isConnected());

		tapInRow(paired, 0, R.id.pairText1);
		assertTrue(key.isConnected());
		assertEquals(bluetooth.getString(R.string.pair_text1), label(paired, 0, R.id.pairText1));

		// pairText2 unpairs: it disconnects, deletes the stored row and empties the paired list.
		tapInRow(paired, 0, R.id.pairText2);
		assertFalse(key.isConnected());
		assertTrue(new BlePasswordDB(bluetooth).queryAllDevice().isEmpty());
		assertEquals(0, paired.getAdapter().getCount());
	}

	@Test
	public void keyButtonsWriteOnlyWhenConnectedAndLockAndUnlockPlayTheirSounds() throws Exception {
		Activity main = Host.launch(key);
		Host.tap(main, R.id.view1);
		assertEquals(main.getString(R.string.ble_is_unconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(key.commands().isEmpty());

		// Voice is switched on before connecting so that the lock and unlock taps play sounds.
		SharedPreferencesHelper.saveVoice(main, 1);
		Host.connect(main, key);
		// The SoundPool is read by reflection so that its loads can be completed by hand; a tone
		// plays only after notifyResourceLoaded reports it loaded.
		SoundPool sounds = ReflectionHelpers.getField(SoundPoolUtil.getSoundPool(main), "soundPool");
		int before = key.commands().size();
		int[] views = { R.id.view1, R.id.view2, R.id.view3 };
		// A 0 means the third key has no tone to check.
		int[] tones = { R.raw.closedcar, R.raw.opencar, 0 };
		for (int i = 0; i < views.length; i++) {
			Host.tap(main, views[i]);
			if (tones[i] != 0) {
				shadowOf(sounds).notifyResourceLoaded(tones[i], true);
				assertTrue(shadowOf(sounds).wasResourcePlayed(tones[i]));
			}
			// Waiting 600 ms between taps keeps each write outside the half-second window in which
			// sendCommand drops a second command.
			Host.idle(600);
		}
		assertEquals(before + 3, key.commands().size());
		Host.tap(main, R.id.view4);
		assertEquals(before + 3, key.commands().size());
		// The trunk key writes nothing until its confirmation dialog is answered with OK.
		assertEquals(main.getString(R.string.isOpenTrunk), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(before + 4, key.commands().size());

		// lock and unlock in quick succession: each tone plays once it has loaded, a failed load plays nothing
		shadowOf(sounds).clearPlayed();
		Host.tap(main, R.id.view1);
		Host.tap(main, R.id.view2);
		shadowOf(sounds).notifyResourceLoaded(R.raw.closedcar, true);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.closedcar));
		shadowOf(sounds).notifyResourceLoaded(R.raw.opencar, false);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.opencar));
	}

	@Test
	public void aRecycledRowShowsOnlyTheLabelsOfItsOwnDevice() {
		Device paired = new Device(StandInKey.NAME, Start.KEY_MAC);
		paired.setIsOn(1);
		paired.setIsOnBind(1);
		BluetoothListAdapter adapter = new BluetoothListAdapter(RuntimeEnvironment.getApplication());
		adapter.addDevice(paired);
		adapter.addDevice(new Device(StandInKey.NAME, "C8:FD:19:4A:21:09"));
		ListView list = new ListView(RuntimeEnvironment.getApplication());

		// getView(1) is handed the view built for row 0, the paired device, so this checks that
		// reusing it for the unpaired device clears pairText1 and pairText2 and sets pairText3 to
		// pair_text4. Reusing it again for row 0 then has to restore pair_text1 and clear
		// pairText3.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("", ((TextView) row.findViewById(R.id.pairText1)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.pairText2)).getText().toString());
		assertEquals(list.getContext().getString(R.string.pair_text4), ((TextView) row.findViewById(R.id.pairText3)).getText().toString());
		row = adapter.getView(0, row, list);
		assertEquals(list.getContext().getString(R.string.pair_text1), ((TextView) row.findViewById(R.id.pairText1)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.pairText3)).getText().toString());
	}

	@Test
	public void repliesAreTakenWhenTheReplyLogCannotBeOpened() throws Exception {
		// A directory with this name takes the path, so the path cannot be opened as a file for
		// writing; the connection must still reach status 2.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "DemoLog.txt").mkdirs());
		Activity main = Host.launch(key);
		Host.connect(main, key);
		assertEquals(2, ExitApplication.bleStatus);
		assertTrue(Start.screen(main).contains("connection icon: connected"));
	}

	@Test
	public void reconnectsAfterTheLinkDrops() throws Exception {
		Activity main = Host.launch(key);
		Host.connect(main, key);

		// After the drop, the key must be connected again within 5 s and stay connected.
		// halfSeconds runs from 10 to 40, which makes 31 checks half a second apart, from 5.0 s to
		// 20.0 s after the drop.
		key.dropLink();
		assertFalse(key.isConnected());
		Host.idle(5000);
		for (int halfSeconds = 10; halfSeconds <= 40; halfSeconds++) {
			assertTrue(key.isConnected());
			assertEquals(2, ExitApplication.bleStatus);
			assertTrue(Start.screen(main).contains("connection icon: connected"));
			Host.idle(500);
		}
		int before = key.commands().size();
		Host.tap(main, R.id.view1);
		// After reconnecting, a single lock tap writes exactly one command.
		assertEquals(before + 1, key.commands().size());
	}

	@Test
	public void bluetoothComingOnConnectsTheSavedKey() throws Exception {
		Activity main = Host.launch(key);
		Host.connect(main, key);
		Activity bluetooth = Host.openBluetooth(main);
		// The key is first disconnected through its paired row, so only the state broadcast below
		// can bring the connection back.
		tapInRow(Host.list(bluetooth, R.id.connectedListView), 0, R.id.pairText1);
		assertFalse(key.isConnected());

		bluetooth.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		Host.idle(3000);
		assertTrue(key.isConnected());
	}

	@Test
	public void lowBatteryStatusShowsThePowerLowDialog() throws Exception {
		Activity main = Host.launch(key);
		// The low-battery flag is set before connecting, so the status the key sends once
		// connected leaves the power_low dialog showing.
		key.setBatteryLow(true);
		Host.connect(main, key);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.power_low), shadowOf(dialog).getMessage());
	}
}

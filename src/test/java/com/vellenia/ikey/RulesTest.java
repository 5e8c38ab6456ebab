/*
 * Checks rules of the connected app one at a time: how sendCommand drops or refuses writes by time
 * and connection status, how BlePasswordDB stores, clears and deletes rows, the hex helpers, and
 * the digit check used when a password is changed. The sendCommand cases run on the settings menu
 * of a connected key, so the commands counted are only those the case itself sends.
 */
package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vellenia.ikey.activity.BaseActiviy;
import com.vellenia.ikey.activity.ChangePasswordActivity;
import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.activity.util.StringHexUtils;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * key.commands() records these two as DD00 and FFFF03020000.
	 */
	private static final byte[] DISTANCE = { (byte) 0xDD, 0x00 };
	private static final byte[] STATUS = { (byte) 0xFF, (byte) 0xFF, 0x03, 0x02, 0x00, 0x00 };

	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	/** A connected key, and the settings menu open: a screen that has sent nothing yet. **/
	private static BaseActiviy connectedScreen(StandInKey key) throws Exception {
		Activity main = Host.launch(key);
		Host.connect(main, key);
		Host.tap(main, R.id.back);
		// The settings menu sends nothing of its own, so the count taken here grows only with this
		// case's own calls.
		return Host.next();
	}

	/**
	 * Returns the commands written since the count before was taken.
	 */
	private static List<String> sent(StandInKey key, int before) {
		return key.commands().subList(before, key.commands().size());
	}

	@Test
	public void sendCommandDropsACommandWithinHalfASecondOfTheFirstOrOfADroppedOne() throws Exception {
		StandInKey key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
		BaseActiviy screen = connectedScreen(key);
		int before = key.commands().size();

		// Timeline in ms: DISTANCE at 0 is sent, and STATUS at 400 is dropped. STATUS at 800 is
		// also dropped because it comes only 400 after the dropped one, even though it is 800
		// after the first. DISTANCE at 1400 comes 600 after the last drop and is sent.
		screen.sendCommand(DISTANCE);
		Host.idle(400);
		screen.sendCommand(STATUS);
		Host.idle(400);
		screen.sendCommand(STATUS);
		assertEquals(Arrays.asList("DD00"), sent(key, before));
		Host.idle(600);
		screen.sendCommand(DISTANCE);
		assertEquals(Arrays.asList("DD00", "DD00"), sent(key, before));
	}

	@Test
	public void sendCommandWhileNotConnectedWritesOnlyTheKeysOwnQueriesAndThoseOnce() throws Exception {
		StandInKey key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
		BaseActiviy screen = connectedScreen(key);
		int before = key.commands().size();

		// At status 0 a DISTANCE write is refused with a toast, while STATUS and the CC bytes are
		// still written, each once.
		ExitApplication.bleStatus = 0;
		screen.sendCommand(DISTANCE);
		assertEquals(screen.getString(R.string.ble_is_unconnect), ShadowToast.getTextOfLatestToast());
		Host.idle(600);
		screen.sendCommand(STATUS);
		Host.idle(600);
		screen.sendCommand(new byte[] { (byte) 0xCC, 2, 4, 6, 8 });
		assertEquals(Arrays.asList("FFFF03020000", "CC02040608"), sent(key, before));

		// The 2 s idle puts the next write well outside the half-second window. At status 1, which
		// means pairing refused, STATUS is refused too, with no_learing.
		Host.idle(2000);
		before = key.commands().size();
		ExitApplication.bleStatus = 1;
		screen.sendCommand(STATUS);
		assertEquals(screen.getString(R.string.no_learing), ShadowToast.getTextOfLatestToast());
		assertEquals(before, key.commands().size());
	}
	/**
	 * A paired, connected row with a fixed password, differing only by MAC.
	 */
	private static Device device(String mac) {
		Device device = new Device(StandInKey.NAME, mac);
		device.setPassword("1234");
		device.setIsOn(1);
		device.setIsOnBind(1);
		return device;
	}

	@Test
	public void blePasswordDbKeepsOneRowPerKeyAndClearsEveryOnFlagAtOnce() {
		BlePasswordDB db = new BlePasswordDB(RuntimeEnvironment.getApplication());
		db.insertData(device("C8:FD:19:4A:21:01"));
		db.insertData(device("C8:FD:19:4A:21:02"));

		// An unknown MAC yields an empty Device rather than null, so callers read null fields and
		// zero flags.
		Device unknown = db.queryDevice("C8:FD:19:4A:21:09");
		assertNull(unknown.getDeviceMac());
		assertNull(unknown.getPassword());
		assertEquals(0, unknown.getIsOn());
		assertEquals(0, unknown.getIsOnBind());

		// updateIsOn(0) clears isOn in every row at once and leaves isOnBind as it was.
		db.updateIsOn(0);
		for (Device stored : db.queryAllDevice()) {
			assertEquals(0, stored.getIsOn());
			assertEquals(1, stored.getIsOnBind());
		}

		// Deleting one MAC removes only that row.
		db.deleteDevice("C8:FD:19:4A:21:01");
		assertFalse(db.queryIsOnBind("C8:FD:19:4A:21:01"));
		assertTrue(db.queryIsOnBind("C8:FD:19:4A:21:02"));
		assertEquals(1, db.queryAllDevice().size());
	}

	@Test
	public void hexGoesBothWays() {
		assertEquals("FF030A00", StringHexUtils.Bytes2HexString(new byte[] { (byte) 0xFF, 0x03, 0x0A, 0x00 }));
		// An empty array gives an empty string.
		assertEquals("", StringHexUtils.Bytes2HexString(new byte[] {}));
		assertEquals(160, StringHexUtils.sixteenStr2Ten("A0"));
		// Base 16, so "0302" is 3 × 256 + 2 = 770.
		assertEquals(770, StringHexUtils.sixteenStr2Ten("0302"));
	}

	@Test
	public void hasNonDigitIsTrueOnlyForANonDigit() {
		// The activity is made with new and is never created, so hasNonDigit needs no views.
		ChangePasswordActivity change = new ChangePasswordActivity();
		assertFalse(change.hasNonDigit("0918"));
		assertTrue(change.hasNonDigit("09a8"));
	}
}

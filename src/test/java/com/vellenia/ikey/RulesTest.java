package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vellenia.ikey.activity.BaseActiviy;
import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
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
		return Host.next();
	}

	private static List<String> sent(StandInKey key, int before) {
		return key.commands().subList(before, key.commands().size());
	}

	@Test
	public void sendCommondDropsACommandWithinHalfASecondOfTheFirstOrOfADroppedOne() throws Exception {
		StandInKey key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
		BaseActiviy screen = connectedScreen(key);
		int before = key.commands().size();

		screen.sendCommond(DISTANCE);
		Host.idle(400);
		screen.sendCommond(STATUS);
		Host.idle(400);
		screen.sendCommond(STATUS);
		assertEquals(Arrays.asList("DD00"), sent(key, before));
		Host.idle(600);
		screen.sendCommond(DISTANCE);
		assertEquals(Arrays.asList("DD00", "DD00"), sent(key, before));
	}

	@Test
	public void sendCommondWhileNotConnectedWritesOnlyTheKeysOwnQueriesAndThoseOnce() throws Exception {
		StandInKey key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
		BaseActiviy screen = connectedScreen(key);
		int before = key.commands().size();

		ExitApplication.bleStatus = 0;
		screen.sendCommond(DISTANCE);
		assertEquals(screen.getString(R.string.ble_is_unconnect), ShadowToast.getTextOfLatestToast());
		Host.idle(600);
		screen.sendCommond(STATUS);
		Host.idle(600);
		screen.sendCommond(new byte[] { (byte) 0xCC, 2, 4, 6, 8 });
		assertEquals(Arrays.asList("FFFF03020000", "CC02040608"), sent(key, before));

		Host.idle(2000);
		before = key.commands().size();
		ExitApplication.bleStatus = 1;
		screen.sendCommond(STATUS);
		assertEquals(screen.getString(R.string.no_learing), ShadowToast.getTextOfLatestToast());
		assertEquals(before, key.commands().size());
	}
}

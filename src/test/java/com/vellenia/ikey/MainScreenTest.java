/*
 * Launches the app on its own and checks the main screen's first three lines of text and the skin
 * it starts with.
 */
package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vellenia.ikey.activity.MainActivity;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launchesOnTheCarScreenNotConnected() throws Exception {
		Activity main = Start.launch(new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD)).get();

		assertTrue(main instanceof MainActivity);
		// Start.screen is also passed as the failure message, so a mismatch prints the whole
		// screen text.
		assertTrue(Start.screen(main), Start.screen(main).startsWith("title: AUTO\n"
				+ "keys: Lock | Unlock | Search | Trunk\n"
				+ "connection icon: not connected\n"));
		// With nothing saved yet, the current skin reads as 1.
		assertEquals(1, com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper.getCurrSkin(main));
	}
}

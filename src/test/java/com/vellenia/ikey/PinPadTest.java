/*
 * Checks the four-digit pad that covers the main screen at launch: how digits fill the boxes, how
 * delete clears them, what a wrong entry does, that back does not close the pad, and that only
 * 0000 opens it. It also checks that moving between screens afterwards does not show the pad
 * again.
 */
package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinPadTest {

	/**
	 * Keys are pressed in the given order, with no looper idle between them.
	 */
	private static void press(Dialog pad, int... keys) {
		for (int key : keys) {
			pad.findViewById(key).performClick();
		}
	}

	/**
	 * Shows the four boxes in order, for example "[1][2][][]" after pressing 1 and then 2.
	 */
	private static String boxes(Dialog pad) {
		String shown = "";
		for (int id : new int[] { R.id.pwd_et_one, R.id.pwd_et_two, R.id.pwd_et_three, R.id.pwd_et_four }) {
			shown += "[" + ((EditText) pad.findViewById(id)).getText() + "]";
		}
		return shown;
	}

	@Test
	public void padOverTheMainScreenOpensOnlyOnTheStoredPassword() throws Exception {
		Activity main = Host.launch(new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD));
		Dialog pad = Start.pinPad();
		assertTrue(pad.isShowing());

		press(pad, R.id.digit1, R.id.digit2);
		assertEquals("[1][2][][]", boxes(pad));
		press(pad, R.id.del);
		assertEquals("[1][][][]", boxes(pad));
		// A delete on empty boxes does nothing, so after [1] two deletes and a 7 give [7][][][].
		press(pad, R.id.del, R.id.del, R.id.digit7);
		assertEquals("[7][][][]", boxes(pad));

		// A fourth digit checks the entry at once; 7000 is wrong, so the boxes clear and the pad
		// stays.
		press(pad, R.id.digit0, R.id.digit0, R.id.digit0);
		assertEquals(main.getString(R.string.password_is_error), ShadowToast.getTextOfLatestToast());
		assertEquals("[][][][]", boxes(pad));
		assertTrue(pad.isShowing());

		pad.onBackPressed();
		assertTrue(pad.isShowing());

		press(pad, R.id.digit0, R.id.digit0, R.id.digit0, R.id.digit0);
		assertFalse(pad.isShowing());
		assertEquals("[][][][]", boxes(pad));
		// The single toast is the earlier error, so a correct entry shows none.
		assertEquals(1, ShadowToast.shownToastCount());

		// The main screen's back button opens the settings menu.
		Host.tap(main, R.id.back);
		Activity settings = Host.next();
		Host.tap(settings, R.id.skinBt);
		Host.next();
		Host.back();
		Host.back();
		Host.openBluetooth(main);
		assertNull(Start.pinPad());
	}
}

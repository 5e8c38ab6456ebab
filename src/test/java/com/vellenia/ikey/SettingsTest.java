/*
 * Robolectric tests that drive the settings menu and its five screens against a StandInKey. Each
 * test starts from a launch made in start, reaches screens through open and backToMain, and checks
 * toasts, saved preferences, background drawables and the hex commands the key records. Tests that
 * need a link call Host.connect on the main screen first. Command checks count from a size taken
 * just before the action, so commands sent while connecting do not affect them; the code-mode test
 * likewise checks only what the action appends to DemoLog.txt.
 */
package com.vellenia.ikey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellenia.ikey.activity.ChangePasswordActivity;
import com.vellenia.ikey.activity.EditTitleActivity;
import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.FunctionActivity;
import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.activity.SkinActivity;
import com.vellenia.ikey.activity.settingsCodeActivity;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Rebuilt before each test with Start's address and password "2468", which the password test
	 * uses as the correct old password.
	 */
	private StandInKey key;
	private Activity main;

	@Before
	public void start() throws Exception {
		Host.freshProcess();
		key = new StandInKey(Start.KEY_MAC, Start.KEY_PASSWORD);
		main = Host.launch(key);
	}

	/** The main screen's menu button, then one entry of the settings menu. **/
	private Activity open(int entry) throws Exception {
		Host.tap(main, R.id.back);
		Host.tap(Host.next(), entry);
		return Host.next();
	}

	/** Back to the main screen from a settings screen. **/
	private static void backToMain() {
		// Two presses: the first leaves the screen opened by open, the second leaves the settings
		// menu below it.
		Host.back();
		Host.back();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.titleName)).getText().toString();
	}

	private static int background(Activity activity, int id) {
		// Resource id that Robolectric's shadow records for the background drawable; tests compare
		// it with R.drawable ids to tell a selected button from a normal one.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** DemoLog.txt, where the screens append the key's replies. **/
	private static String replyLog() throws Exception {
		// Read whole and decoded as UTF-8; callers compare a read taken before an action with one
		// taken after, so earlier entries don't matter.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DemoLog.txt").toPath()), "UTF-8");
	}

	private String toast() {
		// Only the most recent toast is returned, so each check must follow the action that should
		// show it.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuOpensEachSettingsScreenUnderItsOwnTitleAndBackReturns() throws Exception {
		Host.tap(main, R.id.back);
		Activity settings = Host.next();
		assertEquals(settings.getString(R.string.settings), title(settings));
		// The two arrays are matched by index: the menu button at i must open the screen class at
		// i.
		int[] entries = { R.id.functionBt, R.id.skinBt, R.id.changePasswordBt, R.id.editTitleBt, R.id.settingsCodeBt };
		Class<?>[] screens = { FunctionActivity.class, SkinActivity.class, ChangePasswordActivity.class,
				EditTitleActivity.class, settingsCodeActivity.class };
		for (int i = 0; i < entries.length; i++) {
			Host.tap(settings, entries[i]);
			Activity screen = Host.next();
			assertEquals(screens[i], screen.getClass());
			// Each screen is titled with the label of the menu button that opened it.
			assertEquals(((TextView) settings.findViewById(entries[i])).getText().toString(), title(screen));
			Host.back();
			assertTrue(screen.isFinishing());
		}
		Host.back();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void functionSettingsKeepTheChoicesAndWriteTheKeysCommandsOnlyWhenConnected() throws Exception {
		Activity function = open(R.id.functionBt);
		Host.tap(function, R.id.voiceToggle);
		Host.tap(function, R.id.autoUnLockToggle);
		Host.tap(function, R.id.autoLockToggle);
		// The latest toast is the not-connected message; voice and auto-unlock still save as 1,
		// while auto-lock stays 0.
		assertEquals(function.getString(R.string.ble_is_unconnect), toast());
		assertEquals(1, SharedPreferencesHelper.getVoice(function));
		assertEquals(1, SharedPreferencesHelper.getAutoUnLock(function));
		assertEquals(0, SharedPreferencesHelper.getAutoLock(function));
		backToMain();

		Host.connect(main, key);
		function = open(R.id.functionBt);
		int before = key.commands().size();
		Host.tap(function, R.id.autoLockToggle);
		assertEquals(1, SharedPreferencesHelper.getAutoLock(function));
		assertEquals(before + 1, key.commands().size());
		// 600 ms of looper time passes between writes to the key.
		Host.idle(600);
		Host.tap(function, R.id.highBt);
		assertEquals(4, SharedPreferencesHelper.getDistance(function));
		assertEquals(R.drawable.button_select, background(function, R.id.highBt));
		assertEquals(R.drawable.button_nomal, background(function, R.id.lowBt));
		Host.idle(600);
		Host.tap(function, R.id.lowBt);
		assertEquals(0, SharedPreferencesHelper.getDistance(function));
		assertEquals(R.drawable.button_select, background(function, R.id.lowBt));
		// One command for the auto-lock toggle, one for high and one for low: before + 3.
		assertEquals(before + 3, key.commands().size());
	}

	@Test
	public void skinIsRefusedUntilConnectedThenShowsOnTheMainScreen() throws Exception {
		Activity skin = open(R.id.skinBt);
		Host.tap(skin, R.id.motoSkinBt);
		assertEquals(skin.getString(R.string.ble_is_unconnect), toast());
		// The refused choice leaves the saved skin at 1, the one in use before the tap.
		assertEquals(1, SharedPreferencesHelper.getCurrSkin(skin));
		backToMain();
		Host.connect(main, key);

		skin = open(R.id.skinBt);
		Host.tap(skin, R.id.motoSkinBt);
		assertEquals(View.VISIBLE, skin.findViewById(R.id.selectMoto).getVisibility());
		assertEquals(View.GONE, skin.findViewById(R.id.selectCar).getVisibility());
		backToMain();
		assertEquals("MOTORCYCLE", title(main));
		assertEquals(main.getString(R.string.motolocked), ((TextView) main.findViewById(R.id.textView1)).getText().toString());
		assertEquals(R.drawable.moto_lock_icon, shadowOf(((ImageView) main.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

		// Saved directly as 1, so the check after choosing the house skin shows that the choice
		// resets it to 0.
		SharedPreferencesHelper.saveAutoLock(main, 1);
		skin = open(R.id.skinBt);
		Host.tap(skin, R.id.homeSkinBt);
		assertEquals(0, SharedPreferencesHelper.getAutoLock(skin));
		backToMain();
		assertEquals("HOUSE", title(main));
		assertEquals(R.drawable.house_icon3, background(main, R.id.carImageView));
		Activity function = open(R.id.functionBt);
		// Under the house skin, the function screen hides both its lock and unlock rows.
		assertEquals(View.GONE, function.findViewById(R.id.lockView).getVisibility());
		assertEquals(View.GONE, function.findViewById(R.id.unlockView).getVisibility());
		backToMain();

		skin = open(R.id.skinBt);
		Host.tap(skin, R.id.carSkinBt);
		backToMain();
		assertEquals("AUTO", title(main));
		assertEquals(R.drawable.locked, shadowOf(((ImageView) main.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void changePasswordRefusesEachBadEntryAndGivesTheKeyTheNewPassword() throws Exception {
		Host.connect(main, key);
		Activity change = open(R.id.changePasswordBt);
		// Each row holds old, new, confirmation and the expected toast. The rows are: a
		// three-digit old code, a letter in the old code, a letter in the new code, a wrong old
		// code ("1111" against "2468"), and a confirmation that differs from the new code.
		String[][] refused = {
				{ "246", "1357", "1357", change.getString(R.string.password_length_error) },
				{ "24a8", "1357", "1357", change.getString(R.string.oldpassword_error) },
				{ "2468", "13b7", "13b7", change.getString(R.string.newpassword_error) },
				{ "1111", "1357", "1357", change.getString(R.string.oldpassword_error) },
				{ "2468", "1357", "1358", change.getString(R.string.newpassword_error) } };
		int before = key.commands().size();
		for (String[] entry : refused) {
			type(change, R.id.oldPassCode, entry[0]);
			type(change, R.id.newPassCode, entry[1]);
			type(change, R.id.newPassCode1, entry[2]);
			Host.tap(change, R.id.ok);
			// The message names the row's entries, so a failing assertion shows which row it was.
			assertEquals(entry[0] + "/" + entry[1] + "/" + entry[2], entry[3], toast());
		}
		// None of the refused rows sends anything to the key.
		assertEquals(before, key.commands().size());

		type(change, R.id.oldPassCode, "2468");
		type(change, R.id.newPassCode, "1357");
		type(change, R.id.newPassCode1, "1357");
		Host.tap(change, R.id.ok);
		// EE followed by one byte per digit: 1357 becomes 01 03 05 07. The key's digits() reads
		// these back as "1357", so its password changes.
		assertEquals("EE01030507", key.commands().get(key.commands().size() - 1));
		assertEquals("1357", key.password());
	}

	@Test
	public void editTitleSavesTheTextAndShowsItAgain() throws Exception {
		Host.tap(main, R.id.back);
		Activity settings = Host.next();
		Host.tap(settings, R.id.editTitleBt);
		Activity edit = Host.next();
		type(edit, R.id.titleContent, "Garage door");
		// A successful save shows save_success and finishes the edit screen; reopening it must
		// show the saved text.
		Host.tap(edit, R.id.OkBt);
		assertEquals(edit.getString(R.string.save_success), toast());
		assertTrue(edit.isFinishing());
		Host.finished();

		Host.tap(settings, R.id.editTitleBt);
		edit = Host.next();
		assertEquals("Garage door", ((EditText) edit.findViewById(R.id.titleContent)).getText().toString());
	}

	@Test
	public void codeModeIsAskedWrittenThenQueriedAndMarkedAfterTheKeysReply() throws Exception {
		Host.connect(main, key);
		Activity code = open(R.id.settingsCodeBt);
		int before = key.commands().size();
		String logBefore = replyLog();

		// Choosing a mode first asks for confirmation with the isChange message; nothing is
		// written until it is answered.
		Host.tap(code, R.id.factoryCodeView);
		assertEquals(code.getString(R.string.isChange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// FFFF0301 sets the mode, followed by mode byte 01 (factory) and a trailing 00; the
		// factory button is marked selected at once.
		assertEquals("FFFF03010100", key.commands().get(before));
		assertEquals(R.drawable.button_select, background(code, R.id.factoryCodeBt));
		Host.idle(1000);
		// After one second the query FFFF03020000 follows, and it is sent only once.
		assertEquals("FFFF03020000", key.commands().get(before + 1));
		assertEquals(1, java.util.Collections.frequency(key.commands(), "FFFF03020000"));
		int[] marks = { R.id.factoryCodeBt, R.id.learingCodeBt, R.id.copyCodeBt };
		int kept = SharedPreferencesHelper.getCurrCodeModel(code);
		for (int i = 0; i < marks.length; i++) {
			// Button i is selected only when the saved model equals i + 1: factory 1, learning 2,
			// copy 3.
			assertEquals(i + 1 == kept ? R.drawable.button_select : R.drawable.button_nomal, background(code, marks[i]));
		}
		String log = replyLog();
		assertTrue(log.startsWith(logBefore));
		// The key answers the query with 03, 02, its mode 01 and full battery 0x64, and that reply
		// must be appended to the log.
		assertTrue(log.substring(logBefore.length()).contains("03020164"));
	}

	@Test
	public void copyAsksRunsItsAnimationAndRefusesAnotherUntilItEnds() throws Exception {
		Host.connect(main, key);
		Activity code = open(R.id.settingsCodeBt);
		ImageView k1 = (ImageView) code.findViewById(R.id.k1_code_anim);

		Host.tap(code, R.id.k1copy);
		// A copy tap first asks with the isCopy message; the animation starts only after the
		// positive answer.
		assertEquals(code.getString(R.string.isCopy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, k1.getVisibility());
		assertTrue(((AnimationDrawable) k1.getBackground()).isRunning());
		// Clears the recorded dialogs, so the null check below proves that the second tap opened
		// none.
		ShadowAlertDialog.reset();
		Host.tap(code, R.id.k2copy);
		assertEquals(code.getString(R.string.copying), toast());
		// While a copy runs, another copy slot is refused with the copying toast instead of a
		// dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// After 57 seconds of looper time the copy has ended and its animation view is hidden, so
		// a new copy may ask again.
		Host.idle(57000);
		assertEquals(View.GONE, k1.getVisibility());
		Host.tap(code, R.id.k2copy);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ExitApplication.bleStatus = 1;
		// With ExitApplication.bleStatus set to 1, a copy tap is refused with the no_learing
		// message.
		Host.tap(code, R.id.k3copy);
		assertEquals(code.getString(R.string.no_learing), toast());
	}

	@Test
	public void backOnTheMainScreenAsksForASecondPressAndExitFinishesEveryScreen() throws Exception {
		Host.tap(main, R.id.back);
		Activity settings = Host.next();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A single back press on the main screen only shows this prompt and leaves the screen
		// open.
		assertEquals("再按一次退出", toast());
		assertFalse(main.isFinishing());

		// exit() on the shared instance finishes the main screen and the settings menu opened
		// above it.
		ExitApplication.getInstance().exit();
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}
}

package com.vellenia.ikey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.activity.ble.BluetoothLeService;
import com.vellenia.ikey.activity.util.SharedPreferencesManager;
import com.vellenia.ikey.activity.util.SoundPoolUtil;
import com.vellenia.ikey.stub.StandInKey;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * What the tests do as a user would: tap, type, wait, go to the next screen and back. It keeps
 * the screens as Android's back stack does: the one in front resumed, those under it stopped.
 */
public class Host {
	/**
	 * The front screen is at the head: push puts one in front, peek reads the front one and pop
	 * removes it.
	 */
	private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

	/** A fresh process: the app's singletons and shared state as at its start. **/
	public static void freshProcess() {
		// These singletons are private statics. Clearing them by reflection makes the next
		// getInstance build new ones, as a new process would.
		ReflectionHelpers.setStaticField(BluetoothLeService.class, "bluetoothLeService", null);
		ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "spm", null);
		ReflectionHelpers.setStaticField(SoundPoolUtil.class, "mSoundPoolUtil", null);
		ReflectionHelpers.setStaticField(ExitApplication.class, "instance", null);
		// These are the same values the fields are declared with.
		ExitApplication.bleStatus = 0;
		ExitApplication.isAppOnForeground = false;
		ExitApplication.device = null;
		ExitApplication.copyCode = "";
		screens.clear();
	}

	/** The app started from its launcher, as the start does. **/
	public static Activity launch(StandInKey key) throws Exception {
		screens.push(Start.launch(key));
		return screens.peek().get();
	}

	public static void idle(long millis) {
		// Runs the main-looper tasks that fall due within this much simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen that the last tap on the front one started, now in front. **/
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() throws Exception {
		Intent intent = shadowOf(screens.peek().get()).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The old screen is paused and stopped, not destroyed, so it stays on the stack for
		// finished() to restart.
		screens.peek().pause().stop();
		screens.push(Robolectric.buildActivity(screen, intent).setup());
		// Lets the tasks the new screen posted while starting run.
		idle(100);
		return (T) screens.peek().get();
	}

	/** The front screen's back button, then the screen under it in front again. **/
	public static void back() {
		tap(screens.peek().get(), R.id.back);
		finished();
	}

	/** The front screen has finished itself: the one under it comes back. **/
	public static void finished() {
		screens.pop().pause().stop().destroy();
		// Restart and then resume is the path a stopped activity takes back to the front.
		screens.peek().restart().resume();
		idle(100);
	}

	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle(100);
	}

	/** Presses a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE for OK). **/
	public static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(100);
	}

	/** A list as it shows now. **/
	public static ListView list(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// Without populateItems the ListView has no child rows to read or click.
		shadowOf(list).populateItems();
		return list;
	}

	/** The main screen's right button: the Bluetooth screen, after its first scan. **/
	public static Activity openBluetooth(Activity main) throws Exception {
		tap(main, R.id.rightBt);
		Activity bluetooth = next();
		// Waits for the first scan to report before the screen is used.
		idle(2000);
		return bluetooth;
	}

	/** On the Bluetooth screen: taps the listed key at this row and types the password into the dialog. **/
	public static void pair(Activity bluetooth, int row, String password) {
		shadowOf(list(bluetooth, R.id.unconnectedListView)).performItemClick(row);
		// The dialog's custom view is the password field itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** From the main screen: the key paired and connected, and the main screen in front again. **/
	public static void connect(Activity main, StandInKey key) throws Exception {
		Activity bluetooth = openBluetooth(main);
		pair(bluetooth, 0, key.password());
		// Three seconds lets pairing and connecting finish.
		idle(3000);
		back();
	}
}

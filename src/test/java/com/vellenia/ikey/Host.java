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
import com.vellenia.ikey.stub.StandInKey;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** What the tests do as a user would: tap, type, wait, follow to the next screen. **/
public class Host {

	/** A fresh process: the app's singletons and shared state as at its start. **/
	public static void freshProcess() {
		ReflectionHelpers.setStaticField(com.vellenia.ikey.activity.ble.BluetoothLeService.class, "bluetoothLeService", null);
		ReflectionHelpers.setStaticField(com.vellenia.ikey.activity.util.SharedPreferencesManager.class, "spm", null);
		ReflectionHelpers.setStaticField(com.vellenia.ikey.activity.util.SoundPoolUtil.class, "mSoundPoolUtil", null);
		ExitApplication.bleStatus = 0;
		ExitApplication.isAppOnForeground = false;
		ExitApplication.device = null;
		ExitApplication.copyCode = "";
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The screen that the last tap on this one started. **/
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		T activity = (T) Robolectric.buildActivity(screen, intent).setup().get();
		idle(100);
		return activity;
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

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String string(Activity activity, int id) {
		return activity.getResources().getString(id);
	}

	/** On the Bluetooth screen: taps the listed key at this row and types the password into the dialog. **/
	public static void pair(Activity bluetooth, int row, String password) {
		ListView list = (ListView) bluetooth.findViewById(R.id.unconnectedListView);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** From the main screen: the key paired and connected, the Bluetooth screen closed again. **/
	public static void connect(Activity main, StandInKey key) throws Exception {
		Activity bluetooth = openBluetooth(main);
		pair(bluetooth, 0, key.password());
		idle(3000);
		bluetooth.finish();
		idle(100);
	}

	public static Activity openBluetooth(Activity main) throws Exception {
		tap(main, R.id.rightBt);
		Activity bluetooth = next(main);
		idle(2000);
		return bluetooth;
	}
}

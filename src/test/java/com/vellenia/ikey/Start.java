package com.vellenia.ikey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.stub.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: Bluetooth on, the stand-in key (stubs/) in range and
 * not yet paired, then the launcher activity that the manifest names, with BLeService bound for
 * real. Prints what the main screen shows. Run it with `mvn -q test -Dtest=Start`; the test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static final String KEY_MAC = "C8:FD:19:4A:21:07";
	public static final String KEY_PASSWORD = "2468";

	@Test
	public void start() throws Exception {
		StandInKey key = new StandInKey(KEY_MAC, KEY_PASSWORD);
		Activity main = launch(key).get();
		System.out.println(screen(main));
	}

	/** Bluetooth on, the key in range, the launcher activity created and two seconds gone by. **/
	public static ActivityController<? extends Activity> launch(StandInKey key) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The adapter is switched on before the key and the app start, so the app's first check
		// finds Bluetooth on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		key.comeInRange();
		// The launcher comes from the manifest, so the test follows any change there.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> main = Robolectric.buildActivity(launcher, launch).setup();
		// The key's first advert and its GATT accept are both posted to the main looper. Two
		// seconds runs them, plus later once-a-second adverts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return main;
	}

	/** What the main screen shows: title, the four key buttons' labels, the connection icon and the PIN pad. **/
	public static String screen(Activity main) {
		StringBuilder sb = new StringBuilder();
		sb.append("title: ").append(text(main, R.id.titleName)).append('\n');
		sb.append("keys: ").append(text(main, R.id.textView1)).append(" | ").append(text(main, R.id.textView2))
				.append(" | ").append(text(main, R.id.textView3)).append(" | ").append(text(main, R.id.textView4)).append('\n');
		int icon = shadowOf(main.findViewById(R.id.rightBt).getBackground()).getCreatedFromResId();
		// Any background other than bluetooth counts as not connected.
		sb.append("connection icon: ").append(icon == R.drawable.bluetooth ? "connected" : "not connected").append('\n');
		sb.append("PIN pad: ").append(pinPad() != null ? "showing" : "closed");
		return sb.toString();
	}

	/** The PIN pad dialog while it shows, else null. **/
	public static Dialog pinPad() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The PIN pad is the showing dialog that holds digit0. Every other dialog is skipped.
			if (dialog.isShowing() && dialog.findViewById(R.id.digit0) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view, or one that is not a TextView, prints as "-".
		return view instanceof TextView ? ((TextView) view).getText().toString() : "-";
	}
}

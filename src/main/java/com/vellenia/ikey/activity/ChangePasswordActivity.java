/*
 * Lets the user replace the device's four-digit password. The OK handler validates the three
 * fields and sends a command frame, and parseData later stores the new password once the device's
 * reply passes its check. The two steps share newPass, which the click handler sets and parseData
 * reads. Validation runs in a fixed order: length, then digits, then a match with the old
 * password, then a match between the two new entries. Each failure shows a toast and sends
 * nothing.
 */
package com.vellenia.ikey.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.ikey.activity.util.SharedPreferencesManager;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

public class ChangePasswordActivity extends BaseActiviy {
	private Button leftButton;
	private Button rightButton;
	private TextView titleName;
	private EditText oldPassWord;
	private EditText newPassWord;
	private EditText newPassWord1;
	private Button cancel;
	private Button ok;
	/**
	 * Assigned on each OK press before any validation runs, and read by parseData when the device
	 * replies; it is a field because the reply is handled in that separate callback rather than in
	 * the click handler.
	 */
	private String newPass;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.changepassword_activity);
		leftButton = (Button) findViewById(R.id.back);
		leftButton.setBackgroundResource(R.drawable.back_bt_normal);
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText(getResources().getString(R.string.change_password));
		rightButton = (Button) findViewById(R.id.rightBt);
		rightButton.setVisibility(View.GONE);		
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		oldPassWord = (EditText) findViewById(R.id.oldPassCode);
		newPassWord = (EditText) findViewById(R.id.newPassCode);
		newPassWord1 = (EditText) findViewById(R.id.newPassCode1);
		cancel = (Button) findViewById(R.id.cancel);
		ok = (Button) findViewById(R.id.ok);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String oldPass = oldPassWord.getText().toString().trim();
				newPass = newPassWord.getText().toString().trim();
				String newPass1 = newPassWord1.getText().toString().trim();
				// All three trimmed entries must be exactly four characters long; for example,
				// "123" fails here and only the length message is shown, before any digit check
				// runs.
				if (oldPass.length() == 4 && newPass.length() == 4 && newPass1.length() == 4) {
					// Together with the length check, these three tests mean that only strings of
					// exactly four decimal digits go any further.
					if (hasNonDigit(oldPass)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.oldpassword_error), Toast.LENGTH_SHORT).show();
						return;
					}
					if (hasNonDigit(newPass)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.newpassword_error), Toast.LENGTH_SHORT).show();
						return;
					}
					if (hasNonDigit(newPass1)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.newpassword_error), Toast.LENGTH_SHORT).show();
						return;
					}
					// The old entry is compared with the password held on ExitApplication.device;
					// the two new entries are compared only after that match succeeds.
					if (oldPass.equals(ExitApplication.device.getPassword())) {
						if (newPass.equals(newPass1)) {
							char first = newPass.charAt(0);
							char second = newPass.charAt(1);
							char third = newPass.charAt(2);
							char fourth = newPass.charAt(3);
							// The frame is a fixed leading byte followed by the value of each
							// digit; a new password of 2580 produces {-18, 2, 5, 8, 0}.
							byte[] bytes = new byte[] { -18, toByte(first), toByte(second), toByte(third), toByte(fourth) };
							sendCommand(bytes);
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.newpassword_error), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.oldpassword_error), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.password_length_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void parseData(String data, String uuid) {
		super.parseData(data, uuid);
		Log.d("", "dlr changePassword=======" + data);
		// Only a reply that passes this test saves anything: a Device record is built with the mac
		// and name from SharedPreferencesManager, newPass as its password and both flags set to 1,
		// then the database row and the SharedPreferencesHelper copy are updated before the
		// success toast.
		if (data.equalsIgnoreCase("")) {
			Device device = new Device();
			device.setDeviceMac(SharedPreferencesManager.getInstance(getApplicationContext()).getDeviceMac());
			device.setPassword(newPass);
			device.setDeviceName(SharedPreferencesManager.getInstance(getApplicationContext()).getDeviceName());
			device.setIsOnBind(1);
			device.setIsOn(1);
			new BlePasswordDB(getApplicationContext()).updatePassword(device);
			SharedPreferencesHelper.savePassword(getApplicationContext(), newPass);
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.password_changed_success), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the character's position in the hex digit string; the only caller passes characters
	 * already checked by hasNonDigit, so '0' to '9' map to 0 to 9 and the -1 not-found result
	 * cannot reach the frame.
	 */
	private static byte toByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	// Returns true when str contains a character that is not a decimal digit.
	public boolean hasNonDigit(String str) {
		boolean hasNonDigit = false;
		String digits = "0123456789";
		for (int i = 0; i < str.length(); i++) {
			// Appending + "" turns the char into a one-character String so that contains can test
			// it; the loop stops at the first non-digit, and a str with no characters returns
			// false.
			if (!digits.contains(str.charAt(i) + "")) {
				hasNonDigit = true;
				break;
			}
		}
		return hasNonDigit;
	}
}

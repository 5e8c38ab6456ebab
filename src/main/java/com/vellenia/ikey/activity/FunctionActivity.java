/*
 * Shows the function settings screen, where toggles and two buttons mirror values kept in
 * SharedPreferencesHelper, and the auto-lock toggle and distance buttons also send commands
 * through sendCommand. Each toggle is first set from its stored value and only then given its
 * listener, so restoring the state neither writes it back nor sends anything. Auto lock is the
 * only toggle gated on ExitApplication.bleStatus; voice and auto unlock save at once. The stored
 * skin decides whether the lock and unlock rows are shown, and the stored distance decides which
 * distance button is highlighted.
 */
package com.vellenia.ikey.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

public class FunctionActivity extends BaseActiviy {
	private Button leftButton;
	private Button rightButton;
	private TextView titleName;
	private ToggleButton voiceBt;
	private ToggleButton lockCarBt;
	private ToggleButton unLockCarBt;
	private Button highBt;
	private Button lowBt;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.function_activity);
		leftButton = (Button) findViewById(R.id.back);
		leftButton.setBackgroundResource(R.drawable.back_bt_normal);
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText(getResources().getString(R.string.function_settigns));
		rightButton = (Button) findViewById(R.id.rightBt);
		rightButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		voiceBt = (ToggleButton) findViewById(R.id.voiceToggle);
		if (SharedPreferencesHelper.getVoice(getApplicationContext()) == 1) {
			voiceBt.setChecked(true);
		} else {
			voiceBt.setChecked(false);
		}
		voiceBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean b) {
				if (b) {
					SharedPreferencesHelper.saveVoice(getApplicationContext(), 1);
				} else {
					SharedPreferencesHelper.saveVoice(getApplicationContext(), 0);
				}
			}
		});
		lockCarBt = (ToggleButton) findViewById(R.id.autoLockToggle);
		if (SharedPreferencesHelper.getAutoLock(getApplicationContext()) == 1) {
			lockCarBt.setChecked(true);
		} else {
			lockCarBt.setChecked(false);
		}
		lockCarBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean b) {
				// Unless bleStatus is 2, the change is undone. setChecked(!b) fires this listener
				// again, and because that nested call's value equals the stored one, it returns
				// without another toast. Example: with 0 stored, the user switches on, so b is
				// true, the toast shows and the toggle goes back to off; the nested call sees b
				// false, which matches 0, and stops.
				if(ExitApplication.bleStatus != 2){
					if (b != (SharedPreferencesHelper.getAutoLock(getApplicationContext()) == 1)) {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.ble_is_unconnect), Toast.LENGTH_LONG).show();
						lockCarBt.setChecked(!b);
					}
					return ;
				}
				Log.d("", b+"");
				if (b) {
					if(ExitApplication.bleStatus == 2){
						SharedPreferencesHelper.saveAutoLock(getApplicationContext(), 1);
					}else{
						if(SharedPreferencesHelper.getAutoLock(getApplicationContext()) == 1){
							lockCarBt.setChecked(true);
						}else{
							lockCarBt.setChecked(false);
						}
					}
					byte[] code = null;
					// The command is chosen by the stored code model, 1, 2 or 3; the three checks
					// are independent, so only the matching one assigns code.
					if (SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1) {
						code = new byte[] {};
					}
					if (SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2) {
						code = new byte[] {};
					}
					if (SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3) {
						code = new byte[] {};
					}
					sendCommand(code);
				} else {
					// Turning auto lock off needs no model choice: it saves 0 and sends a single
					// command.
					SharedPreferencesHelper.saveAutoLock(getApplicationContext(), 0);
					sendCommand(new byte[] {});
				}
			}
		});
		unLockCarBt = (ToggleButton) findViewById(R.id.autoUnLockToggle);
		if (SharedPreferencesHelper.getAutoUnLock(getApplicationContext()) == 1) {
			unLockCarBt.setChecked(true);
		} else {
			unLockCarBt.setChecked(false);
		}
		unLockCarBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean b) {
				// Auto unlock is saved on every change, with no bleStatus check and no command
				// sent.
				if (b) {
					SharedPreferencesHelper.saveAutoUnLock(getApplicationContext(), 1);
				} else {
					SharedPreferencesHelper.saveAutoUnLock(getApplicationContext(), 0);
				}
			}
		});
		// Skin 3 hides both the lock and unlock rows and every other value shows them; this
		// matches SkinActivity, which stores auto lock as 0 when skin 3 is chosen.
		if (SharedPreferencesHelper.getCurrSkin(getApplicationContext()) == 3) {
			View lockView = findViewById(R.id.lockView);
			lockView.setVisibility(View.GONE);

			View unlockView = findViewById(R.id.unlockView);
			unlockView.setVisibility(View.GONE);
		} else {
			View lockView = findViewById(R.id.lockView);
			lockView.setVisibility(View.VISIBLE);
			View unlockView = findViewById(R.id.unlockView);
			unlockView.setVisibility(View.VISIBLE);
		}

		highBt = (Button) findViewById(R.id.highBt);
		highBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unlike auto lock, the distance buttons have no bleStatus check; each sends its
				// command, saves its value (4 here) and rereads the stored value, so the highlight
				// shows what was persisted.
				sendCommand(new byte[] {});
				SharedPreferencesHelper.saveDistance(getApplicationContext(), 4);
				setDistanceBg(SharedPreferencesHelper.getDistance(getApplicationContext()));
			}
		});

		lowBt = (Button) findViewById(R.id.lowBt);
		lowBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendCommand(new byte[] {});
				SharedPreferencesHelper.saveDistance(getApplicationContext(), 0);
				setDistanceBg(SharedPreferencesHelper.getDistance(getApplicationContext()));
			}
		});
		// Sets the initial highlight from the stored distance before the user touches either
		// button.
		setDistanceBg(SharedPreferencesHelper.getDistance(getApplicationContext()));
	}

	/**
	 * Highlights low for 0 and high for 4; any other stored value leaves both buttons with the
	 * backgrounds they already had.
	 */
	private void setDistanceBg(int distance) {
		if (distance == 0) {
			lowBt.setBackgroundResource(R.drawable.button_select);
			highBt.setBackgroundResource(R.drawable.button_nomal);
		} else if (distance == 4) {
			lowBt.setBackgroundResource(R.drawable.button_nomal);
			highBt.setBackgroundResource(R.drawable.button_select);
		}
	}
}

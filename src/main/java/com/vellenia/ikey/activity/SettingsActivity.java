/*
 * Shows the settings menu with a back button in the title bar and five entries, each of which
 * starts its own settings screen on top of this one. onCreate registers the screen with
 * ExitApplication before building the views, so a later exit() finishes it along with the others.
 */
package com.vellenia.ikey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The settings menu that the main screen's menu button opens: one entry for each settings screen.
 */
public class SettingsActivity extends BaseActiviy {
	/**
	 * Title-bar views; the layout supplies the left and right buttons, and this screen uses only
	 * the left one.
	 */
	private Button leftButton;
	private Button rightButton;
	private TextView titleName;
	private Button functionBt;
	private Button skinBt;
	private Button changePasswordBt;
	private Button editTitleBt;
	private Button settingsCodeBt;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ExitApplication's list has only add and clear, so this screen stays listed until exit()
		// runs, even after it finishes itself.
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.settings_activity);
		leftButton = (Button) findViewById(R.id.back);
		leftButton.setBackgroundResource(R.drawable.back_bt_normal);
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText(getResources().getString(R.string.settings));
		rightButton = (Button) findViewById(R.id.rightBt);
		// GONE rather than INVISIBLE, so the hidden right button also takes no space in the title
		// bar.
		rightButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishing returns to whichever screen opened this menu; nothing is passed back
				// to it.
				finish();
			}
		});

		functionBt = (Button) findViewById(R.id.functionBt);
		functionBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each entry starts its screen without finishing this one, so that screen's back
				// button lands here again, as Host.back expects.
				startActivity(new Intent(SettingsActivity.this, FunctionActivity.class));
			}
		});
		skinBt = (Button) findViewById(R.id.skinBt);
		skinBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingsActivity.this, SkinActivity.class));
			}
		});
		changePasswordBt = (Button) findViewById(R.id.changePasswordBt);
		changePasswordBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingsActivity.this, ChangePasswordActivity.class));
			}
		});
		editTitleBt = (Button) findViewById(R.id.editTitleBt);
		editTitleBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingsActivity.this, EditTitleActivity.class));
			}
		});
		settingsCodeBt = (Button) findViewById(R.id.settingsCodeBt);
		settingsCodeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingsActivity.this, settingsCodeActivity.class));
			}
		});
	}
}

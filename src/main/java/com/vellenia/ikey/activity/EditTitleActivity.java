/*
 * Lets the user edit a title text stored through SharedPreferencesHelper: onCreate fills the field
 * with the saved title, and OK writes the trimmed text back, shows a toast and closes the screen.
 */
package com.vellenia.ikey.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

public class EditTitleActivity extends BaseActiviy {
	private Button leftButton;
	private Button rightButton;
	private TextView titleName;
	private EditText editTitle;
	private Button ok;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_title_activity);
		leftButton = (Button) findViewById(R.id.back);
		leftButton.setBackgroundResource(R.drawable.back_bt_normal);
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText(getResources().getString(R.string.edit_title));
		rightButton = (Button) findViewById(R.id.rightBt);
		rightButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		editTitle = (EditText)findViewById(R.id.titleContent);
		ok = (Button)findViewById(R.id.OkBt);
		
		// The saved title is read up to three times here; a null or empty stored value leaves the
		// field with whatever text the layout provides.
		if(SharedPreferencesHelper.getTitle(getApplicationContext()) != null && !SharedPreferencesHelper.getTitle(getApplicationContext()).equals("")){
			editTitle.setText(SharedPreferencesHelper.getTitle(getApplicationContext()));
		}
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Saves whatever the trimmed field holds, including no text at all, so OK can
				// clear a previously saved title; the toast and finish() run whatever was entered.
				SharedPreferencesHelper.saveTitle(EditTitleActivity.this.getApplicationContext(), editTitle.getText().toString().trim());
				Toast.makeText(EditTitleActivity.this.getApplicationContext(), getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}

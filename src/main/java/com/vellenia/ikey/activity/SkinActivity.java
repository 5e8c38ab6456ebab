/*
 * Lets the user pick one of three skins, stored as 1, 2 or 3 through SharedPreferencesHelper, with
 * an indicator image marking the current choice. A selection is accepted only while
 * ExitApplication.bleStatus is 2; otherwise a toast shows the connection message and nothing is
 * saved or redrawn. Choosing skin 3 also stores auto lock as 0 and writes a command straight to
 * the BluetoothLeService instance before saving the skin, which fits FunctionActivity hiding its
 * lock rows for skin 3.
 */
package com.vellenia.ikey.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.ikey.activity.ble.BluetoothLeService;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

public class SkinActivity extends BaseActiviy {
	private Button leftButton;
	private Button rightButton;
	private TextView titleName;
	private Button carSkin;
	private Button motoSkin;
	private Button houseSkin;
	private ImageView selectCar;
	private ImageView selectMoto;
	private ImageView selectHouse;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.skin_activity);
		leftButton = (Button) findViewById(R.id.back);
		leftButton.setBackgroundResource(R.drawable.back_bt_normal);
		titleName = (TextView) findViewById(R.id.titleName);
		titleName.setText(getResources().getString(R.string.skin_settigns));
		rightButton = (Button) findViewById(R.id.rightBt);
		rightButton.setVisibility(View.GONE);

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		carSkin = (Button) findViewById(R.id.carSkinBt);
		motoSkin = (Button) findViewById(R.id.motoSkinBt);
		houseSkin = (Button) findViewById(R.id.homeSkinBt);

		selectCar = (ImageView) findViewById(R.id.selectCar);

		selectMoto = (ImageView) findViewById(R.id.selectMoto);

		selectHouse = (ImageView) findViewById(R.id.selectHouse);
		// Three independent checks set the indicators; a stored value outside 1 to 3 leaves them
		// as the layout defines them, and any value within range leaves exactly one visible.
		if (SharedPreferencesHelper.getCurrSkin(getApplicationContext()) == 1) {
			selectCar.setVisibility(View.VISIBLE);
			selectMoto.setVisibility(View.GONE);
			selectHouse.setVisibility(View.GONE);
		}
		if (SharedPreferencesHelper.getCurrSkin(getApplicationContext()) == 2) {
			selectCar.setVisibility(View.GONE);
			selectMoto.setVisibility(View.VISIBLE);
			selectHouse.setVisibility(View.GONE);
		}
		if (SharedPreferencesHelper.getCurrSkin(getApplicationContext()) == 3) {
			selectCar.setVisibility(View.GONE);
			selectMoto.setVisibility(View.GONE);
			selectHouse.setVisibility(View.VISIBLE);
		}

		carSkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Saving and redrawing happen together inside this check, so the indicators never
				// move to a skin that was not stored.
				if(ExitApplication.bleStatus == 2){
					SharedPreferencesHelper.saveCurrSkin(getApplicationContext(), 1);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
					selectCar.setVisibility(View.VISIBLE);
					selectMoto.setVisibility(View.GONE);
					selectHouse.setVisibility(View.GONE);
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ble_is_unconnect), Toast.LENGTH_SHORT).show();;
				}
			}
		});
		motoSkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ExitApplication.bleStatus == 2){
					SharedPreferencesHelper.saveCurrSkin(getApplicationContext(), 2);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
					selectCar.setVisibility(View.GONE);
					selectMoto.setVisibility(View.VISIBLE);
					selectHouse.setVisibility(View.GONE);
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ble_is_unconnect), Toast.LENGTH_SHORT).show();;
				}
			}
		});
		houseSkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ExitApplication.bleStatus == 2){
					// Auto lock is cleared before skin 3 is stored, and this command goes directly
					// through BluetoothLeService.writeValueByByte rather than through sendCommand.
					SharedPreferencesHelper.saveAutoLock(getApplicationContext(), 0);
					BluetoothLeService.getInstance(getApplicationContext()).writeValueByByte(new byte[] {});
					SharedPreferencesHelper.saveCurrSkin(getApplicationContext(), 3);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
					selectCar.setVisibility(View.GONE);
					selectMoto.setVisibility(View.GONE);
					selectHouse.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ble_is_unconnect), Toast.LENGTH_SHORT).show();;
				}
			}
		});
	}
}

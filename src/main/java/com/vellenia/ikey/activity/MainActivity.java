/*
 * Drives the main remote-control screen for a Bluetooth Low Energy device, in one of three skins
 * (car, motorcycle, house) read from saved preferences. On create and resume, init rebuilds the
 * layout, wires the four command tiles and the two title-bar buttons, and binds BLeService, whose
 * connection callback starts a scan. Scan results, device replies and link changes arrive through
 * callbacks overridden from BaseActiviy. searchedDevice broadcasts a connect request for enabled,
 * bound devices, and parseData records link state and the current device in ExitApplication and
 * preferences. One Handler runs all delayed work: the post-connect auto-unlock, auto-lock and
 * follow-up command chain, and the icon blink animations.
 */
package com.vellenia.ikey.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.ikey.activity.ble.BLeService;
import com.vellenia.ikey.activity.ble.BluetoothLeService;
import com.vellenia.ikey.activity.util.SharedPreferencesManager;
import com.vellenia.ikey.activity.util.SoundPoolUtil;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * ExitApplication.bleStatus is shared across screens; the value 2 is the only one this class
 * treats as connected, and parseData writes 0 on disconnect and 2 on a recognised reply.
 */
public class MainActivity extends BaseActiviy implements View.OnClickListener {
	private final String TAG = "MainActivity";
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBluetoothAdapter;
	private Button leftButton, rightButton;
	private TextView titleName;
	private View pwdView;
	private BluetoothLeService mBluetoothLeServer;
	/**
	 * Sent unchanged by handler message 2.
	 */
	private byte[] unlockCode;
	private ImageView imageView1, imageView2, imageView3, imageView4, carImageView;
	private View bgView, view1, view2, view3, view4;
	private EditText pwd_et_one, pwd_et_two, pwd_et_three, pwd_et_four;
	/**
	 * MAC of the device this screen acts on; reloaded from preferences in onResume, replaced by
	 * searchedDevice when a matching device is found, and used as the key for every BlePasswordDB
	 * lookup and in disconnect broadcasts.
	 */
	private String currMac;
	private ImageButton digit1, digit2, digit3, digit4, digit5, digit6, digit7, digit8, digit9, digit0;
	private Button del;
	private TextView textView1, textView2, textView3, textView4;
	/**
	 * Skin selector: 1 car layout, 2 motorcycle layout, 3 house layout. It is re-read from
	 * preferences in init, onResume and lockedCarLight, so a change made on another screen applies
	 * on return.
	 */
	private int currSkin;

	private List<String> pwdStr = new ArrayList<String>();

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG, "onServiceConnected==>");
			// The binder is the service's LocalBinder, so the service runs in this process and is
			// reached directly.
			mBleService = ((BLeService.LocalBinder) service).getService();
			// Scanning starts only when the service initialises; if initialize returns false, no
			// scan is started here.
			if (mBleService.initialize()) {
				search();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared on an unexpected service loss; search dereferences this field, so it must
			// not run until the service reconnects.
			mBleService = null;
		}
	};

	/**
	 * Precondition: mBleService is set, which happens only in onServiceConnected.
	 */
	private void search() {
		mBleService.startScan();
	}

	/**
	 * @Description :断开当前设备后重新扫描
	 */
	public void disconnectBle() {
		// Broadcasts a disconnect for the current MAC to whatever receiver handles it, then
		// restarts scanning so another enabled device can be picked up by searchedDevice.
		Intent intent = new Intent("ACTION.ACTION_GATT_DISCONNECTED_BLE");
		intent.putExtra("mac", currMac);
		sendBroadcast(intent);
		search();
	}

	/**
	 * Maps one hex digit to its value via its index in the digit table, e.g. '7' gives 7 and 'B'
	 * gives 11; lowercase or any other character is not found, so indexOf returns -1 and the cast
	 * yields the byte -1.
	 */
	private static byte toByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the application-wide activity list so ExitApplication.exit can close this
		// screen along with the others.
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.main_view_layout);
		// init replaces the layout set just above with the one for the saved skin and binds the
		// service.
		init();
		alertDialog.show();
		new BlePasswordDB(getApplicationContext()).queryAllDevice();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in init.
		unbindService(mServiceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the target MAC before init rebuilds the views, because another screen may have
		// changed it.
		currMac = SharedPreferencesHelper.getCurrMac(getApplicationContext());
		init();
		// Refreshes the Bluetooth icon from the shared link status after the views have been
		// recreated.
		setMainIconBg();
		currSkin = SharedPreferencesHelper.getCurrSkin(getApplicationContext());

		if(currSkin ==1){
			imageView1.setImageResource(R.drawable.locked);
			imageView2.setImageResource(R.drawable.unlocked);
			imageView3.setImageResource(R.drawable.search);
			imageView4.setImageResource(R.drawable.trunk);
			carImageView.setBackgroundResource(R.drawable.car_icon_logo1);
			textView1.setText(getResources().getString(R.string.locked));
			textView2.setText(getResources().getString(R.string.unlocked));
			textView3.setText(getResources().getString(R.string.search));
			textView4.setText(getResources().getString(R.string.trunk));
			textView1.setTextColor(Color.WHITE);
			textView2.setTextColor(Color.WHITE);
			textView3.setTextColor(Color.WHITE);
			textView4.setTextColor(Color.WHITE);
		}
		if(currSkin ==2){
			imageView1.setImageResource(R.drawable.moto_lock_icon);
			imageView2.setImageResource(R.drawable.moto_unlock_icon);
			imageView3.setImageResource(R.drawable.moto_start_icon);
			imageView4.setImageResource(R.drawable.moto_search_icon);
			carImageView.setBackgroundResource(R.drawable.moto_icon);
			textView1.setText(getResources().getString(R.string.motolocked));
			textView2.setText(getResources().getString(R.string.motounlocked));
			textView3.setText(getResources().getString(R.string.motostart));
			textView4.setText(getResources().getString(R.string.motofinder));
			textView1.setTextColor(Color.WHITE);
			textView2.setTextColor(Color.WHITE);
			textView3.setTextColor(Color.WHITE);
			textView4.setTextColor(Color.WHITE);
		}
		// The house skin sets only icons and the hero image, keeping the layout's own labels;
		// these icons replace the ones init just set for skin 3.
		if(currSkin ==3){
			imageView1.setImageResource(R.drawable.up_icon3);
			imageView2.setImageResource(R.drawable.down_icon3);
			imageView3.setImageResource(R.drawable.yuanquan_icon3);
			imageView4.setImageResource(R.drawable.zhengfangxing3);
			carImageView.setBackgroundResource(R.drawable.house_icon3);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
	}

	/**
	 * @Description :判断应用是否在前台
	 */
	@Override
	public boolean isAppOnForeground() {
		return super.isAppOnForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void parseData(String msg, String uuid) {
		super.parseData(msg, uuid);
		Log.d(TAG, "dlre parseData 收到回复指令==" + msg);
		if (msg.equalsIgnoreCase("")) {
			// Saves distance level 0; the next branch saves level 4 for its own reply.
			SharedPreferencesHelper.saveDistance(getApplicationContext(), 0);
		}
		if (msg.equalsIgnoreCase("")) {
			SharedPreferencesHelper.saveDistance(getApplicationContext(), 4);
		}
		if(msg.equals("")){
			awaitingReply = false;
		}

		// Tears the link down in this order: refresh the icon, disconnect the shared
		// BluetoothLeService, reset the status to 0, then broadcast the disconnect for currMac.
		if (msg.equals("")) {
			setMainIconBg();
			mBluetoothLeServer.disconnect();
			ExitApplication.bleStatus = 0;
			Intent intent = new Intent("ACTION.ACTION_GATT_DISCONNECTED_BLE");
			intent.putExtra("mac",currMac);
			sendBroadcast(intent);
		}
		// The three branches below differ only in the code model they save (1, 2 or 3), which
		// later picks the command bytes for every tile and for the auto lock/unlock steps; the
		// third also keeps the full reply in ExitApplication.copyCode.
		if (msg.contains("")) {
			ExitApplication.bleStatus=2;
			BlePasswordDB db = new BlePasswordDB(getApplicationContext());
			Device device = db.queryDevice(currMac);
			// Copies the stored password of the current device into preferences, and the Device
			// into ExitApplication.device for other screens.
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(), password);
			//-----把Device写入内存-----
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(), 1);
			setMainIconBg();
			// Starts the handler chain 3, then 4 after 500 ms, then 10 after 200 ms, half a second
			// after the reply.
			handler.sendEmptyMessageDelayed(3, 500);
		}
		if (msg.contains("")) {
			ExitApplication.bleStatus=2;
			BlePasswordDB db = new BlePasswordDB(getApplicationContext());
			Device device = db.queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(), password);
			//-----把Device写入内存-----
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(), 2);
			setMainIconBg();
			handler.sendEmptyMessageDelayed(3, 500);
		}
		if (msg.contains("")) {
			ExitApplication.bleStatus=2;
			BlePasswordDB db = new BlePasswordDB(getApplicationContext());
			Device device = db.queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(), password);
			//-----把Device写入内存-----
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(), 3);
			setMainIconBg();
			ExitApplication.copyCode = msg;
			handler.sendEmptyMessageDelayed(3, 500);
		}
	}

	@Override
	public void gattConnected(Intent intent) {
		super.gattConnected(intent);
		Log.d(TAG, "dlr gattConnected==" + intent.getAction());
	}

	@Override
	public void gattDisconnected(Intent intent) {
		// Only the icon is refreshed here; status changes are made in parseData.
		super.gattDisconnected(intent);
		Log.d(TAG, "dlr gattDisconnected==" + intent.getAction());
		setMainIconBg();
	}

	@Override
	public void discoveredServices(Intent intent) {
		super.discoveredServices(intent);
	}

	@Override
	public void searchedDevice(Intent intent) {
		super.searchedDevice(intent);
		Log.d(TAG, "dlr searchedDevice==" + intent.getStringExtra("deviceName") + intent.getStringExtra("deviceMac"));
		// The MAC is read before the check so a missing or empty MAC skips the database lookup.
		String deviceMac = intent.getStringExtra("deviceMac");
		if (intent != null && deviceMac != null && !"".equals(deviceMac)) {
			BlePasswordDB db = new BlePasswordDB(getApplicationContext());
			Device device = db.queryDevice(deviceMac);
			// Connects only when the stored device has both flags equal to 1; it then broadcasts
			// the connect request, makes the MAC current and persists the MAC and advertised name.
			if (device.getIsOn() == 1 && device.getIsOnBind() == 1) {//是否开启智能蓝牙
				Intent i = new Intent("ACTION.ACTION_CONNECTED");
				i.putExtra("mac",deviceMac);
				sendBroadcast(i);
				currMac = deviceMac;
				SharedPreferencesManager.getInstance(this).putDevicemac(deviceMac);
				SharedPreferencesManager.getInstance(this).putDevicename(intent.getStringExtra("deviceName"));
			}
		}
	}

	@Override
	public void stopSearch() {
		super.stopSearch();
	}

	/**
	 * Reads only the shared status, so any screen's update to ExitApplication.bleStatus shows here
	 * on the next call.
	 */
	public void setMainIconBg() {
		/** 1灰色 2蓝色 **/
		Log.d(TAG, "dlr -----ExitApplication.bleStatus----" + ExitApplication.bleStatus);
		if (ExitApplication.bleStatus == 2) {
			rightButton.setBackgroundResource(R.drawable.bluetooth);
		} else {
			rightButton.setBackgroundResource(R.drawable.unconnect_bluetooth);
		}
	}

	/**
	 * 1为汽车 2为摩托车
	 *
	 * @param count
	 *            1车闪一次 2车闪两次
	 */

	public void lockedCarLight(int count, int mode) {
		// Chooses the animation by skin: car uses messages 5 and 6, motorcycle uses 7 or 8 then 9
		// depending on mode. Other skins, and the motorcycle mode 2 with count 2, post nothing.
		// The obj value 2000 asks for a second blink, 1000 for one.
		currSkin = SharedPreferencesHelper.getCurrSkin(getApplicationContext());
		if (currSkin == 1) {
			if (count == 1) {
				Message message = new Message();
				message.what = 5;
				message.obj = 1000;
				handler.sendMessage(message);
			}
			if (count == 2) {
				Message message = new Message();
				message.what = 5;
				message.obj = 2000;
				handler.sendMessage(message);
			}
		}
		if (currSkin == 2) {
			if (mode == 1) {
				if (count == 1) {
					Message message = new Message();
					message.what = 7;
					message.obj = 1000;
					handler.sendMessage(message);
				}
				if (count == 2) {
					Message message = new Message();
					message.what = 7;
					message.obj = 2000;
					handler.sendMessage(message);
				}
			}
			if(mode == 2){
				if (count == 1) {
					Message message = new Message();
					message.what = 8;
					message.obj = 1000;
					handler.sendMessage(message);
				}
			}

		}
	}

	public boolean awaitingReply = true;
	/**
	 * Every delayed step runs through this handler on the main thread, so view changes in the
	 * blink cases are done on the UI thread and steps posted with delays run in the order their
	 * delays give.
	 */
	private Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
				case 0:
					// Six-byte frame; only the first four bytes are set, the last two stay zero.
					byte[] code = new byte[6];
					code[0] = (byte) 0xff;
					code[1] = (byte) 0xff;
					code[2] = (byte) 0x03;
					code[3] = (byte) 0x02;
					sendCommand(code);
					break;
				case 1:

					// Builds a five-byte frame: a fixed lead byte followed by the four password
					// characters converted by toByte, e.g. "1234" becomes lead, 1, 2, 3, 4.
					BlePasswordDB db = new BlePasswordDB(getApplicationContext());
					Device device = db.queryDevice(currMac);
					String data=device.getPassword();
					Log.d(TAG, "dlr data password======="+data+"=="+currMac);
					// Passwords that are null or not exactly four characters send nothing.
					if(data!=null && data.length()==4){
						char first=data.charAt(0);
						char second=data.charAt(1);
						char third=data.charAt(2);
						char fourth=data.charAt(3);
						byte[] arrayBytes = new byte[] {
								(byte) 0xcc,
								toByte(first),
								toByte(second),
								toByte(third),
								toByte(fourth)
						};
						sendCommand(arrayBytes);
					}
					break;
				case 2:
					sendCommand(unlockCode);
					// After the unlock command, runs the same auto-unlock step as a fresh
					// connection, half a second later.
					handler.sendEmptyMessageDelayed(3, 500);
					break;
				case 3:
					// Auto-unlock step. For the house skin the auto-unlock setting is forced off
					// and nothing is sent; otherwise, when auto-unlock is 1, the code model picks
					// the command.
					if(SharedPreferencesHelper.getCurrSkin(getApplicationContext()) == 3){
						SharedPreferencesHelper.saveAutoUnLock(getApplicationContext(),0);
					}else{
						if(SharedPreferencesHelper.getAutoUnLock(getApplicationContext()) == 1){
							byte[] autoUnlockCode = null;
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
								autoUnlockCode = new byte[]{};
							}
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
								autoUnlockCode = new byte[]{};
							}
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
								autoUnlockCode = new byte[]{};
							}
							// A code model outside 1 to 3 leaves the command null when it is
							// passed to sendCommand.
							sendCommand(autoUnlockCode);
						}
					}
					// Always moves on to the auto-lock step, whether or not a command was sent.
					handler.sendEmptyMessageDelayed(4, 500);
					break;
				case 4:
					// Auto-lock step, the same choice as above for auto-lock. The house skin
					// forces the setting off and writes through BluetoothLeService directly, as
					// does the branch where auto-lock is off.
					if(SharedPreferencesHelper.getCurrSkin(getApplicationContext()) == 3){
						SharedPreferencesHelper.saveAutoLock(getApplicationContext(),0);
						BluetoothLeService.getInstance(getApplicationContext()).writeValueByByte(new byte[]{});
					}else{
						if(SharedPreferencesHelper.getAutoLock(getApplicationContext()) == 1){
							byte[] autoLockCode = null;
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
								autoLockCode = new byte[]{};
							}
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
								autoLockCode = new byte[]{};
							}
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
								autoLockCode = new byte[]{};
							}
							sendCommand(autoLockCode);
						}else{
							BluetoothLeService.getInstance(getApplicationContext()).writeValueByByte(new byte[]{});
						}
					}
					// Ends the chain with message 10 after 200 ms.
					handler.sendEmptyMessageDelayed(10, 200);
					break;
				case 5:
					// Blink on: swaps to the highlighted car image and, 100 ms later, posts
					// message 6 with the same count value to restore it.
					int time = (int) msg.obj;
					carImageView.setBackgroundResource(R.drawable.car_icon_logo);
					Message message = new Message();
					message.what = 6;
					message.obj = time;
					handler.sendMessageDelayed(message, 100);
					break;
				case 6:
					int time1 = (int) msg.obj;
					carImageView.setBackgroundResource(R.drawable.car_icon_logo1);
					// Trace for two blinks: 5(2000) highlights, 6(2000) restores and posts
					// 5(1000), which highlights again, then 6(1000) restores and stops, about 300
					// ms in all.
					if (time1 == 2000) {
						Message message1 = new Message();
						message1.what = 5;
						message1.obj = 1000;
						handler.sendMessageDelayed(message1, 100);
					}
					break;
				case 7:
					// Motorcycle blink using one highlight image; message 8 below uses the other,
					// and both end in message 9.
					int time3 = (int) msg.obj;
					carImageView.setBackgroundResource(R.drawable.moto_icon2);
					Message message3 = new Message();
					message3.what = 9;
					message3.obj = time3;
					handler.sendMessageDelayed(message3, 100);
					break;
				case 8:
					int time4 = (int) msg.obj;
					carImageView.setBackgroundResource(R.drawable.moto_car_icon1);
					Message message4 = new Message();
					message4.what = 9;
					message4.obj = time4;
					handler.sendMessageDelayed(message4, 100);
					break;
				case 9:
					int time2 = (int) msg.obj;
					carImageView.setBackgroundResource(R.drawable.moto_icon);
					// Same two-blink trace as the car: a 2000 value restarts from message 7 once
					// with 1000.
					if (time2 == 2000) {
						Message message2 = new Message();
						message2.what = 7;
						message2.obj = 1000;
						handler.sendMessageDelayed(message2, 100);
					}
					break;

				case 10:
					// Two-byte frame; the second byte stays zero.
					byte[] getCodePlg = new byte[2];
					getCodePlg[0] = (byte) 0xdd;
					sendCommand(getCodePlg);
					break;
			}
		}
	};

	public void init() {
		// A skin of 0 is saved as 1, but the local value stays 0 for the rest of this call, so no
		// layout is chosen below and the one already set stays.
		currSkin = SharedPreferencesHelper.getCurrSkin(getApplicationContext());
		if(currSkin == 0){
			SharedPreferencesHelper.saveCurrSkin(getApplicationContext(),1);
		}
		if(currSkin == 1){
			setContentView(R.layout.main_view_layout);
		}
		if(currSkin == 2){
			setContentView(R.layout.moto_main_view_layout);
		}
		if(currSkin ==3){
			setContentView(R.layout.house_activity);
		}
		// The adapter is only stored; turning Bluetooth off goes through turnOffBlue.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		leftButton = (Button) findViewById(R.id.back);
		if (leftButton != null) {
			leftButton.setBackgroundResource(R.drawable.menu_icon);
		}
		titleName = (TextView) findViewById(R.id.titleName);
		rightButton = (Button) findViewById(R.id.rightBt);
		if (rightButton != null) {
			rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, BlueboothActivity.class);
					startActivity(intent);
				}
			});
		}
		if (leftButton != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
			});
		}
		if (titleName != null) {
			titleName.setText("AUTO");
		}
		// Runs on every init, and init runs from both onCreate and onResume.
		Intent gattServiceIntent = new Intent(this, BLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// Shared BluetoothLeService instance used by parseData to disconnect.
		mBluetoothLeServer = BluetoothLeService.getInstance(getApplicationContext());

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);


		carImageView = (ImageView) findViewById(R.id.carImageView);
		// Resets the hero image to the car picture for every skin; onResume then applies the
		// picture for the current skin.
		carImageView.setBackgroundResource(R.drawable.car_icon_logo1);
		bgView = findViewById(R.id.bgView);
		// The four labels are looked up only for skins 1 and 2, so for the house skin these fields
		// keep any earlier value.
		if (currSkin == 1 || currSkin == 2) {
			textView1 = (TextView) findViewById(R.id.textView1);
			textView2 = (TextView) findViewById(R.id.textView2);
			textView3 = (TextView) findViewById(R.id.textView3);
			textView4 = (TextView) findViewById(R.id.textView4);
			textView1.setTextColor(Color.WHITE);
			textView2.setTextColor(Color.WHITE);
			textView3.setTextColor(Color.WHITE);
			textView4.setTextColor(Color.WHITE);

		}
		// Same icon choice as setMainIconBg, repeated because the views were just recreated.
		if (ExitApplication.bleStatus == 2) {
			rightButton.setBackgroundResource(R.drawable.bluetooth);
		} else {
			rightButton.setBackgroundResource(R.drawable.unconnect_bluetooth);
		}
		if(currSkin ==2){
			imageView1.setImageResource(R.drawable.moto_lock_icon);
			imageView2.setImageResource(R.drawable.moto_unlock_icon);
			imageView3.setImageResource(R.drawable.moto_start_icon);
			imageView4.setImageResource(R.drawable.moto_search_icon);
			textView1.setText(getResources().getString(R.string.motolocked));
			textView2.setText(getResources().getString(R.string.motounlocked));
			textView3.setText(getResources().getString(R.string.motostart));
			textView4.setText(getResources().getString(R.string.motofinder));
			textView1.setTextColor(Color.WHITE);
			textView2.setTextColor(Color.WHITE);
			textView3.setTextColor(Color.WHITE);
			textView4.setTextColor(Color.WHITE);

			titleName.setText("MOTORCYCLE");

		}
		// House skin icons and title; onResume replaces these icons with its own set for skin 3.
		if(currSkin ==3){
			imageView1.setImageResource(R.drawable.house_up_icon);
			imageView2.setImageResource(R.drawable.house_start_icon);
			imageView3.setImageResource(R.drawable.house_down_icon);
			imageView4.setImageResource(R.drawable.house_stop_icon);
			titleName.setText("HOUSE");
		}
		// Seeds the default password "0000" when the stored one is an empty string.
		String password = SharedPreferencesHelper.getPassword(getApplicationContext());
		if ("".equals(password)) {
			SharedPreferencesHelper.savePassword(getApplicationContext(),"0000");
		}


		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);
		view4 = findViewById(R.id.view4);
		// Lock tile: one blink, send the lock command for the current code model, then play the
		// lock sound only while connected, with voice on and not in the house skin.
		view1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				lockedCarLight(1,1);

				byte[] byte1 = null;
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
					byte1 = new byte[] {};
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
					byte1 = new byte[] {};
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
					byte1 = new byte[] {};
				}
				sendCommand(byte1);
				// The sound condition is checked after the send, so it never holds back the
				// command.
				if (ExitApplication.bleStatus == 2 && SharedPreferencesHelper.getVoice(getApplicationContext()) == 1 &&
						currSkin != 3) {//锁车音
					SoundPoolUtil.getSoundPool(getApplicationContext()).loadSfx(R.raw.closedcar, 1,0);
				}
			}
		});
		// Unlock tile: two blinks, then the unlock sound under the same conditions as the lock
		// tile, played before the command is sent.
		view2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				byte[] byte1 = null;
				lockedCarLight(2,1);
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
					byte1 = new byte[] {};
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
					byte1 = new byte[] {};
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
					byte1 = new byte[] {};
				}
				if (ExitApplication.bleStatus == 2 && SharedPreferencesHelper.getVoice(getApplicationContext()) == 1
					&& currSkin != 3) {//开锁音
					SoundPoolUtil.getSoundPool(getApplicationContext()).loadSfx(R.raw.opencar, 1,0);
				}
				sendCommand(byte1);
			}
		});
		// Third tile: the motorcycle skin blinks with the mode 2 image, other skins with the
		// normal one; the command is sent with no sound.
		view3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				byte[] byte1 = null;
				if(currSkin == 2){//摩托车
					lockedCarLight(1,2);
				}else{
					lockedCarLight(1,1);
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
					byte1 = new byte[] {};
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
					byte1 = new byte[] {};
				}
				if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
					byte1 = new byte[] {};
				}
				sendCommand(byte1);
			}
		});
		// Fourth tile: the car skin asks for confirmation in a dialog and sends only on OK; other
		// skins send at once.
		view4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(currSkin == 2){//摩托车
					lockedCarLight(1,2);
				}else{
					lockedCarLight(1,1);
				}
				// Cancel only dismisses the dialog, so nothing is sent.
				if(currSkin == 1){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					builder.setTitle(getResources().getString(R.string.tips));
					builder.setMessage(getResources().getString(R.string.isOpenTrunk));
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							byte[] byte1 = null;
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
								byte1 = new byte[] {};
							}
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
								byte1 = new byte[] {};
							}
							if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
								byte1 = new byte[] {};
							}
							sendCommand(byte1);

						}
					});
					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					//使用builder创建出对话框对象
					AlertDialog dialog = builder.create();
					dialog.show();
				}else {
					byte[] byte1 = null;
					if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 1){
						byte1 = new byte[] {};
					}
					if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 2){
						byte1 = new byte[] {};
					}
					if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext()) == 3){
						byte1 = new byte[] {};
					}
					sendCommand(byte1);
				}
			}
		});
	}

	// 退出方式
	private long exitTime = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// Back press exit: the first press shows a toast and records the time; a second press
		// within 2000 ms exits. Example: press at 10,000 ms shows the toast, a press at 11,500 ms
		// (1500 ms later) exits, a press at 12,500 ms (2500 ms later) shows the toast again.
		// Because exitTime starts at 0, the first press always shows the toast.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Closes all registered activities, finishes this one, then kills the process so
				// nothing keeps running.
				ExitApplication.getInstance().exit();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		} else {
			// Every other key event, including the back key's release, goes to the default
			// handling.
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Uses the default adapter rather than the one stored by init, and disables it only when it is
	 * on.
	 */
	private void turnOffBlue() {
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter.isEnabled()) {
			blueadapter.disable();
		}
	}

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; search depends on it.
	 */
	private BLeService mBleService;
}

/*
 * Lets the user scan for BLE key devices, pair one by entering its numeric password, and connect
 * to it or to a device already stored in BlePasswordDB. Scanning runs in the bound BLeService, and
 * its results come back through the overridden callbacks searchedDevice and stopSearch. Connection
 * requests go out as "ACTION.ACTION_CONNECTED" broadcasts that carry the MAC. Device replies
 * arrive in parseData, which closes the progress dialog, updates ExitApplication.bleStatus and
 * stored settings, and on success starts a Handler chain of messages 3, 4 and 5, spaced 500, 500
 * and 200 ms apart. The field currMac ties the chosen list row to the database lookups that
 * parseData makes later.
 */
package com.vellenia.ikey.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.ikey.activity.ble.BLeService;
import com.vellenia.ikey.activity.ble.BluetoothLeService;
import com.vellenia.ikey.activity.util.SharedPreferencesManager;
import com.vellenia.ikey.adapter.BluetoothListAdapter;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class BlueboothActivity extends BaseActiviy {

	private static final String TAG = "BlueboothActivity";
	/**
	 * Spinner for the search button: a full turn around its own centre every 2000 ms, linear and
	 * repeated forever; it is started by search() and cleared by stopSearch().
	 */
	private RotateAnimation animation;
	/**
	 * Shared by the pairing dialog, the paired-list click and the Handler and parseData paths, so
	 * each path dismisses it only after checking that it is non-null and still showing.
	 */
	private ProgressDialog pbarDialog;
	private BluetoothListAdapter mBluetoothListAdapter;
	
	private Button leftButton,rightButton,searchBleBt;
	private TextView titleName;
	private ListView bleListView;
	private ListView connectedListView;
	private ArrayList<BluetoothDevice> searchDevice = new ArrayList<BluetoothDevice>();
	/**
	 * MAC of the row the user last picked. parseData uses it to load the device record on success,
	 * and searchedDevice compares scan results against it. The search button resets it to an empty
	 * string.
	 */
	private String currMac;
	private String currPassword;
	private byte[] unlockCode;
	/**
	 * Set only by clickDevice. It is reused as the "mac" extra of the later connect and disconnect
	 * broadcasts, so those broadcasts refer to the last device that was clicked.
	 */
	String deviceAddress;
	String deviceName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.bluebooth_activity);

		leftButton = (Button) findViewById(R.id.back);
		leftButton.setBackgroundResource(R.drawable.back_bt_normal);
		
		titleName =(TextView) findViewById(R.id.titleName);

		titleName.setText(getResources().getString(R.string.ble_settings));
		
		rightButton = (Button) findViewById(R.id.rightBt);
		rightButton.setVisibility(View.GONE);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BlueboothActivity.this.finish();
			}
		});

		init();
		
		// Binding with BIND_AUTO_CREATE starts BLeService if needed. The first scan then runs from
		// onServiceConnected, not from here, because mBleService is still null at this point.
		Intent gattServiceIntent = new Intent(this, BLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);

		animation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(2000);
	}
	
	public void init(){
		searchBleBt = (Button) findViewById(R.id.searchBleBt);
		bleListView = (ListView) findViewById(R.id.unconnectedListView);
		searchBleBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				search();
				// Runs after search() has started, so a device picked before the new scan no
				// longer matches in searchedDevice.
				currMac="";
			}
		});
		
		mBluetoothListAdapter = new BluetoothListAdapter(this);
		bleListView.setAdapter(mBluetoothListAdapter);
		bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Rows in this list come from scan results. The password checked below is the one
				// the scan supplied for this device in searchedDevice.
				currMac = mBluetoothListAdapter.getDevice(position).getDeviceMac();
				final Device de = mBluetoothListAdapter.getDevice(position);
				final String pairPassword = de.getPassword();
				final EditText passwordEditText = new EditText(getApplicationContext());
				passwordEditText.setPressed(true);
				passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(BlueboothActivity.this,
						AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				builder.setTitle(getResources().getString(R.string.please_enter_password));
				builder.setView(passwordEditText);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String password = passwordEditText.getText().toString();
						// An empty entry only shows a toast. It then falls through to the
						// comparison below, which fails unless the expected password is also
						// empty.
						if("".equals(password)){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
						}
						if(password.equals(pairPassword)){
							// The device flags in the database are updated before the selected
							// device is saved with isOn and isOnBind both set to 1.
							new BlePasswordDB(getApplicationContext()).updateIsOn(0);
							
							Device device = new Device();
							device.setDeviceMac(de.getDeviceMac());
							device.setPassword(password);
							device.setDeviceName(de.getDeviceName());
							device.setIsOnBind(1);
							device.setIsOn(1);
							new BlePasswordDB(getApplicationContext()).updateIsOn();
							// Works as an upsert keyed by MAC: an existing bound record gets the
							// new password, and any other MAC gets a new row.
							if(new BlePasswordDB(getApplicationContext()).queryIsOnBind(de.getDeviceMac())){
								new BlePasswordDB(getApplicationContext()).updatePassword(device);
							}else{
								new BlePasswordDB(getApplicationContext()).insertData(device);
							}
							SharedPreferencesHelper.saveCurrMac(getApplicationContext(), de.getDeviceMac());
							SharedPreferencesHelper.savePassword(getApplicationContext(), password);
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.settings_code_success), Toast.LENGTH_SHORT).show();
							// Rebuilds the paired list so the new device appears at once. The
							// progress dialog opened next stays up until parseData or the Handler
							// failure path closes it.
							setPaired();
							mBluetoothListAdapter.refreshDevice(device.getDeviceMac());
							pbarDialog = ProgressDialog.show(
									BlueboothActivity.this, getResources().getString(R.string.connect_device),
									getResources().getString(R.string.connecting), true);
							pbarDialog.setCancelable(true);
							clickDevice(de); 
						}else{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_code_fial), Toast.LENGTH_SHORT).show();
							// Status 1 marks a rejected password. The connect broadcast is
							// skipped, so no connection attempt starts.
							ExitApplication.bleStatus = 1;
							return;
						}
					}
				});
				builder.create().show();

			}
		});
		setPaired();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setPaired();
	}
	
	/**
	 * Rebuilds the paired list from every device in BlePasswordDB each time it is called: from
	 * init, from onResume, and after a successful pairing. It creates a new adapter each time, so
	 * the list always matches the database.
	 */
	private void setPaired(){
		connectedListView = (ListView) findViewById(R.id.connectedListView);
		ArrayList<Device> array = new ArrayList<Device>();
		List<Device> deviceList = new BlePasswordDB(getApplicationContext()).queryAllDevice();
		final BluetoothListAdapter connectedBleAdapter = new BluetoothListAdapter(this);
		connectedBleAdapter.setDeviceList(deviceList);
		connectedListView.setAdapter(connectedBleAdapter);
		connectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pbarDialog = ProgressDialog.show(
						BlueboothActivity.this, getResources().getString(R.string.connect_device),
						getResources().getString(R.string.connecting), true);
				pbarDialog.setCancelable(true);
				// Only devices whose stored isOn flag is 1 are connected. Any other value closes
				// the dialog that was just opened and tells the user the device is off.
				if(connectedBleAdapter.getDevice(position).getIsOn()==1){
					currMac = connectedBleAdapter
							.getDevice(position).getDeviceMac();
					clickDevice(connectedBleAdapter
							.getDevice(position)); 
				}else{
					pbarDialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.device_is_close), Toast.LENGTH_SHORT).show();
				}
			}   
		});
	}

	/**
	 * Does nothing until the service is bound. Otherwise it swaps the button image, starts the
	 * spinner and asks the service to scan; stopSearch restores the button when the scan ends.
	 */
	private void search() {
		if (mBleService == null) {
			return;
		}
		searchDevice.clear();

		searchBleBt.setBackgroundResource(R.drawable.horse);	
		searchBleBt.startAnimation(animation);

		mBleService.startScan();
	}

	/**
	 * Stores the target's MAC and name through SharedPreferencesManager, then broadcasts the
	 * connect request with the MAC as the "mac" extra. It also records deviceAddress for the
	 * broadcasts that follow.
	 */
	private void clickDevice(final Device deviceInfo) {
		deviceName = deviceInfo.deviceName;
		deviceAddress = deviceInfo.deviceMac;
		SharedPreferencesManager.getInstance(this).putDevicemac(deviceAddress);
		SharedPreferencesManager.getInstance(this).putDevicename(deviceName);
		Intent intent = new Intent("ACTION.ACTION_CONNECTED");
		intent.putExtra("mac", deviceAddress);
		sendBroadcast(intent);
	}

	private BLeService mBleService;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			Log.d(TAG, "onServiceConnected==>");
			// The cast relies on the service being in the same process and returning its
			// LocalBinder. A scan starts only if initialize() reports success.
			mBleService = ((BLeService.LocalBinder) service).getService();
			if (mBleService.initialize()) {
				search();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference turns later search() calls into no-ops until the service
			// reconnects.
			mBleService = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Paired with the bindService call in onCreate, so the connection does not outlive the
		// activity.
		unbindService(mServiceConnection);
	}
	/**
	 * Handles the outgoing command steps by message number. Steps 2, 3 and 4 each post the next
	 * step with a delay, and step 5 ends the chain. parseData enters the chain at step 3 after a
	 * successful login.
	 */
	private Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 0:
				// Six-byte command: the first four bytes are set as shown and the last two stay
				// zero.
				byte[] code = new byte[6];
				code[0] = -1;
				code[1] = -1;
				code[2] = 3;
				code[3] = 2;
				sendCommand(code);
				break;
			case 1:
				try {
					// Builds the password frame from the stored record for the saved current MAC.
					// For example, password "1234" becomes 0xcc, 1, 2, 3, 4, using toByte on each
					// of the first four characters.
					String currMac = SharedPreferencesHelper.getCurrMac(getApplicationContext());
					Device device = new BlePasswordDB(getApplicationContext()).queryDevice(currMac);
					String password = device.getPassword();
					char first = password.charAt(0);
					char second = password.charAt(1);
					char third = password.charAt(2);
					char fourth = password.charAt(3);
					byte[] passwordBytes = new byte[5];
					passwordBytes[0]=(byte)0xcc;
					passwordBytes[1]=toByte(first);
					passwordBytes[2]=toByte(second);
					passwordBytes[3]=toByte(third);
					passwordBytes[4]=toByte(fourth);
					sendCommand(passwordBytes);
				} catch (Exception e) {
					e.printStackTrace();
					if(pbarDialog!=null&&pbarDialog.isShowing()){
						pbarDialog.dismiss();
					}
					ExitApplication.bleStatus = 0;
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_fial)+getResources().getString(R.string.no_learing), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("ACTION.ACTION_GATT_DISCONNECTED_BLE");
					intent.putExtra("mac", deviceAddress);
					sendBroadcast(intent);
				}
				break;
			case 2:
				sendCommand(unlockCode);
				handler.sendEmptyMessageDelayed(3, 500);
				break;
			case 3:
				// Skin 3 turns auto-unlock off instead of sending anything. For other skins, the
				// unlock command is chosen by the code model that parseData saved (1, 2 or 3), and
				// it is sent only when auto-unlock is on.
				if(SharedPreferencesHelper.getCurrSkin(getApplicationContext())==3){
					SharedPreferencesHelper.saveAutoUnLock(getApplicationContext(),0);
				}else{
					if(SharedPreferencesHelper.getAutoUnLock(getApplicationContext())==1){
						byte[] sendByte = null;
						if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext())==1){
							sendByte = new byte[]{};
						}
						if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext())==2){
							sendByte = new byte[]{};
						}
						if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext())==3){
							sendByte = new byte[]{};
						}
						sendCommand(sendByte);
					}
				}
				handler.sendEmptyMessageDelayed(4, 500);
				break;
			case 4:
				// Mirrors step 3 for auto-lock. When skin is 3, or when auto-lock is off, it
				// writes straight through the BluetoothLeService singleton instead of sendCommand.
				if(SharedPreferencesHelper.getCurrSkin(getApplicationContext())==3){
					SharedPreferencesHelper.saveAutoLock(getApplicationContext(),0);
					BluetoothLeService.getInstance(getApplicationContext()).writeValueByByte(new byte[]{});
				}else{
					if(SharedPreferencesHelper.getAutoLock(getApplicationContext())==1){
						byte[] sendByte = null;
						if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext())==1){
							sendByte = new byte[]{};
						}
						if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext())==2){
							sendByte = new byte[]{};
						}
						if(SharedPreferencesHelper.getCurrCodeModel(getApplicationContext())==3){
							sendByte = new byte[]{};
						}
						sendCommand(sendByte);
					}else{
						BluetoothLeService.getInstance(getApplicationContext()).writeValueByByte(new byte[]{});
					}
				}
				handler.sendEmptyMessageDelayed(5, 200);
				break;
			case 5:
				// Two-byte request: the first byte is set and the second stays zero. No further
				// step is posted after it.
				byte[] requestDistance = new byte[2];
				requestDistance[0] = (byte)0xdd;
				sendCommand(requestDistance);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void parseData(String msg,String uuid) {
		if(msg.equalsIgnoreCase("")){
			SharedPreferencesHelper.saveDistance(getApplicationContext(), 0);
		}
		if(msg.equalsIgnoreCase("")){
			SharedPreferencesHelper.saveDistance(getApplicationContext(), 4);
		}
		if(msg.equals("")){
			if(pbarDialog!=null&&pbarDialog.isShowing()){
				pbarDialog.dismiss();
			}
		}
		if(msg.equals("")){
			if(pbarDialog!=null&&pbarDialog.isShowing()){
				pbarDialog.dismiss();
			}
			ExitApplication.bleStatus = 0;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_fial)+getResources().getString(R.string.no_learing), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent("ACTION.ACTION_GATT_DISCONNECTED_BLE");
			intent.putExtra("mac", deviceAddress);
			sendBroadcast(intent);
		}
		if(msg.contains("")){
			if(pbarDialog!=null&&pbarDialog.isShowing()){
				pbarDialog.dismiss();
			}
			ExitApplication.bleStatus = 2;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
			// Loads the record for the clicked device through currMac. Its password and the device
			// itself become the app-wide current values before step 3 of the Handler chain is
			// posted.
			Device device = new BlePasswordDB(getApplicationContext()).queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(), password);
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(), 1);
			handler.sendEmptyMessageDelayed(3, 500);		
		}
		if(msg.contains("")){
			if(pbarDialog!=null&&pbarDialog.isShowing()){
				pbarDialog.dismiss();
			}
			ExitApplication.bleStatus = 2;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
			Device device = new BlePasswordDB(getApplicationContext()).queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(), password);
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(), 2);
			handler.sendEmptyMessageDelayed(3, 500);
		}
		if(msg.contains("")){
			if(pbarDialog!=null&&pbarDialog.isShowing()){
				pbarDialog.dismiss();
			}
			ExitApplication.bleStatus = 2;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_success), Toast.LENGTH_SHORT).show();
			Device device = new BlePasswordDB(getApplicationContext()).queryDevice(currMac);
			String password = device.getPassword();
			SharedPreferencesHelper.savePassword(getApplicationContext(), password);
			ExitApplication.device = device;
			SharedPreferencesHelper.saveCurrCodeModel(getApplicationContext(), 3);
			// Only the model 3 branch keeps the raw reply in ExitApplication.copyCode.
			ExitApplication.copyCode = msg;
			handler.sendEmptyMessageDelayed(3, 500);
			
		}
		
	}
	/**
	 * Maps one uppercase hex digit to its value, for example 'A' gives 10. Lowercase letters and
	 * other characters are not in the table, and indexOf then returns -1.
	 */
	private static byte toByte(char c) {
		return (byte)"0123456789ABCDEF".indexOf(c);
	}
	/**
	 * Reads two characters per byte, high nibble first, so "1A" gives 0x1A, which is 26. An odd
	 * trailing character is ignored because len rounds down.
	 */
	public static byte[] hexStringToByte(String hex) {
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}
	
	@Override
	public void gattConnected(Intent intent) {
		
	}
	@Override
	public void gattDisconnected(Intent intent) {
		
	}
	@Override
	public void discoveredServices(Intent intent) {
		// Reaching service discovery counts as connected, the same status 2 that the success
		// branches of parseData set.
		ExitApplication.bleStatus = 2;
	}
	@Override
	public void searchedDevice(Intent intent) {
		String deviceName = intent.getStringExtra("deviceName");
		String deviceMac = intent.getStringExtra("deviceMac");
		// The extra is read under the key "falg" exactly as spelled, so the sender must use the
		// same key. Only flag "1" adds the result to the scan list, as an unbound device that
		// carries its advertised password.
		String flag = intent.getStringExtra("falg");
		String password = intent.getStringExtra("password");
		if(flag!=null){
			if(flag.equals("1")){
				Device device = new Device(deviceName, deviceMac);
				device.setPassword(password);
				device.setIsOnBind(0);
				mBluetoothListAdapter.addDevice(device);
				mBluetoothListAdapter.notifyDataSetChanged();
			}
		}
		// A rescan that finds the selected device sends the connect request again, using
		// deviceAddress from the last clickDevice call.
		if(deviceMac.equals(currMac)){
			Intent connect = new Intent("ACTION.ACTION_CONNECTED");
			connect.putExtra("mac", deviceAddress);
			sendBroadcast(connect);
		}
	}
	@Override
	public void stopSearch() {
		// Runs only if the spinner was started, so a scan that ends before search() ran leaves the
		// button image alone.
		if(animation.hasStarted()){
			searchBleBt.clearAnimation();
			searchBleBt.setBackgroundResource(R.drawable.searchkey);
		}
	}
}

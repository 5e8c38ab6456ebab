/*
 * Gates the screen behind a four-digit code dialog, passes Bluetooth LE broadcasts to hook methods
 * that subclasses override, and writes command bytes to the shared BluetoothLeService. onCreate
 * builds the full-screen code dialog, opens the reply log and registers two receivers, which
 * onDestroy unregisters. The GATT receiver sends each action to gattConnected, parseData,
 * gattDisconnected, discoveredServices, searchedDevice or stopSearch. sendCommand and
 * gattDisconnected use the static ExitApplication.bleStatus, and onResume and onStop set
 * ExitApplication.isAppOnForeground, so this state is shared by every activity built on this
 * class.
 */
package com.vellenia.ikey.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vellenia.ikey.activity.ble.BLeService;
import com.vellenia.ikey.activity.ble.BluetoothLeService;
import com.vellenia.ikey.activity.util.LogWriter;
import com.vellenia.ikey.activity.util.StringHexUtils;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseActiviy extends Activity implements View.OnClickListener{

	/**
	 * Full-screen dialog that holds the code pad. It is protected, so subclasses can show it, and
	 * setPwd dismisses it only when the entered code matches the stored password.
	 */
	protected Dialog alertDialog;
	/**
	 * 密码输入View
	 */
	private View pwdView;
	/**
	 * 密码输入框
	 */
	private EditText pwd_et_one;
	private EditText pwd_et_two;
	private EditText pwd_et_three;
	private EditText pwd_et_four;
	/**
	 * 0到9数字键盘
	 */
	private ImageButton digit0;
	private ImageButton digit1;
	private ImageButton digit2;
	private ImageButton digit3;
	private ImageButton digit4;
	private ImageButton digit5;
	private ImageButton digit6;
	private ImageButton digit7;
	private ImageButton digit8;
	private ImageButton digit9;
	/**
	 * 删除键盘
	 */
	private Button del;
	
	/**
	 * 密码字符
	 */
	private List<String> pwdStr = new ArrayList<String>();
	private boolean isSetCode = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alertDialog = new Dialog(this, R.style.Dialog_FS);
		alertDialog.setCancelable(false); // 不可以用“返回键”取消
		// The window takes its width and height from the default display, so the dialog covers the
		// screen, and it is drawn at 0.8 alpha.
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.alpha = 0.8f;
		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		lp.width = d.getWidth();
		lp.height = d.getHeight();
		alertDialog.getWindow().setAttributes(lp);
		alertDialog.getWindow();
		pwdView = getLayoutInflater().inflate(R.layout.password_dialog, null);
		alertDialog.setContentView(pwdView);
		// init must run after setContentView, because it finds the digit keys and code boxes
		// through the dialog, which only has them once the layout is its content.
		init(alertDialog);
		mBleManager = BluetoothLeService.getInstance(getApplicationContext());
		// Reply data is logged to a file on external storage. If opening it fails, mLogWriter
		// stays null, and parseData then skips the log line.
		File logf = new File(Environment.getExternalStorageDirectory() + File.separator + "DemoLog.txt");
		try {
			mLogWriter = LogWriter.open(logf.getAbsolutePath());
		} catch (IOException e1) {
			Log.d("", e1.getMessage());
		}
		// Both receivers are registered here and unregistered in onDestroy, so they stay active
		// for the activity's whole life, including while it is stopped.
		registerAppReceiver(receiver, makeFilter());
		registerAppReceiver(mbleReceiver, makeBleFilter());
	}

	/**
	 * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so only this
	 * app's own broadcasts and system broadcasts reach it. Older versions use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver r, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(r, filter);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(mbleReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared foreground flag each time an activity built on this class comes to the
		// front; onStop can set it again.
		if (ExitApplication.isAppOnForeground) {
			ExitApplication.isAppOnForeground = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is set only when, after this activity stops, the process list still reports
		// this package at foreground importance.
		if (isAppOnForeground()) {
			ExitApplication.isAppOnForeground = true;
		}
		
	}
	
	/**
	 * Finds the four code boxes and eleven keys in the dialog's content and sends every key's
	 * click to onClick.
	 */
	private void init(Dialog pwdView) {
		pwd_et_one = (EditText) pwdView.findViewById(R.id.pwd_et_one);
		pwd_et_two = (EditText) pwdView.findViewById(R.id.pwd_et_two);
		pwd_et_three = (EditText) pwdView.findViewById(R.id.pwd_et_three);
		pwd_et_four = (EditText) pwdView.findViewById(R.id.pwd_et_four);
		digit0 = (ImageButton) pwdView.findViewById(R.id.digit0);
		digit1 = (ImageButton) pwdView.findViewById(R.id.digit1);
		digit2 = (ImageButton) pwdView.findViewById(R.id.digit2);
		digit3 = (ImageButton) pwdView.findViewById(R.id.digit3);
		digit4 = (ImageButton) pwdView.findViewById(R.id.digit4);
		digit5 = (ImageButton) pwdView.findViewById(R.id.digit5);
		digit6 = (ImageButton) pwdView.findViewById(R.id.digit6);
		digit7 = (ImageButton) pwdView.findViewById(R.id.digit7);
		digit8 = (ImageButton) pwdView.findViewById(R.id.digit8);
		digit9 = (ImageButton) pwdView.findViewById(R.id.digit9);
		del = (Button) pwdView.findViewById(R.id.del);
		digit0.setOnClickListener(this);
		digit1.setOnClickListener(this);
		digit2.setOnClickListener(this);
		digit3.setOnClickListener(this);
		digit4.setOnClickListener(this);
		digit5.setOnClickListener(this);
		digit6.setOnClickListener(this);
		digit7.setOnClickListener(this);
		digit8.setOnClickListener(this);
		digit9.setOnClickListener(this);
		del.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A digit key appends its character only while fewer than five are stored, and delete
		// drops the last entry only when there is one. Every branch then calls setPwd, so a press
		// that adds or removes nothing still redraws the boxes.
		switch (v.getId()) {
		case R.id.digit1:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("1");
			}
			setPwd();
			break;
		case R.id.digit2:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("2");
			}
			setPwd();
			break;
		case R.id.digit3:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("3");
			}
			setPwd();
			break;
		case R.id.digit4:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("4");
			}
			setPwd();
			break;
		case R.id.digit5:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("5");
			}
			setPwd();
			break;
		case R.id.digit6:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("6");
			}
			setPwd();
			break;
		case R.id.digit7:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("7");
			}
			setPwd();
			break;
		case R.id.digit8:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("8");
			}
			setPwd();
			break;
				
		case R.id.digit9:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("9");
			}
			setPwd();
			break;
		case R.id.digit0:
			if (pwdStr != null && pwdStr.size() < 5) {
				pwdStr.add("0");
			}
			setPwd();
			break;
		case R.id.del:
			if (pwdStr != null && pwdStr.size() > 0) {
				pwdStr.remove(pwdStr.size() - 1);
			}
			setPwd();
			break;

		default:
			break;
		}
	}

	/**
	 * 设置密码输入框里面的值 <br>
	 */
	private void setPwd() {
		// Box n shows the nth digit and the remaining boxes are blanked. At four digits the
		// entries are joined, for example 1,2,3,4 into "1234", and compared with the stored
		// password. A match dismisses the dialog and a mismatch shows a toast; both then clear the
		// list and call setPwd again, which at size 0 only blanks the boxes and so ends the
		// recursion.
		if (pwdStr.size() == 0) {
			pwd_et_one.setText("");
			pwd_et_two.setText("");
			pwd_et_three.setText("");
			pwd_et_four.setText("");
		}
		if (pwdStr.size() == 1) {
			pwd_et_one.setText(pwdStr.get(0));
			pwd_et_two.setText("");
			pwd_et_three.setText("");
			pwd_et_four.setText("");
		}
		if (pwdStr.size() == 2) {
			pwd_et_one.setText(pwdStr.get(0));
			pwd_et_two.setText(pwdStr.get(1));
			pwd_et_three.setText("");
			pwd_et_four.setText("");
		}
		if (pwdStr.size() == 3) {
			pwd_et_one.setText(pwdStr.get(0));
			pwd_et_two.setText(pwdStr.get(1));
			pwd_et_three.setText(pwdStr.get(2));
			pwd_et_four.setText("");
		}
		if (pwdStr.size() == 4) {
			pwd_et_one.setText(pwdStr.get(0));
			pwd_et_two.setText(pwdStr.get(1));
			pwd_et_three.setText(pwdStr.get(2));
			pwd_et_four.setText(pwdStr.get(3));
			String pwdString = "";
			for (String pwd : pwdStr) {
				pwdString += pwd;
			}
			if (SharedPreferencesHelper.getPassword(getApplicationContext()).equals(pwdString)) {
				if (alertDialog != null) {
					alertDialog.dismiss();
					pwdStr.clear();
					setPwd();
				}

			} else {
				Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.password_is_error), Toast.LENGTH_SHORT).show();
				pwdStr.clear();
				setPwd();
			}
		}
	}
	
	
	/**
	 * Looks through the running processes for one named after this app's package at
	 * IMPORTANCE_FOREGROUND. A null list from ActivityManager counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
	    // Returns a list of application processes that are running on the device
	    
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    String packageName = getApplicationContext().getPackageName();
	 
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null)
	        return false;
	 
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.processName.equals(packageName)
	                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            return true;
	        }
	       
	    }
	    return false;
	}
	
	/**
	 * Singleton taken from the application context in onCreate; sendCommand calls
	 * getInstance(this) directly instead.
	 */
	private BluetoothLeService mBleManager;
	private BLeService mBleService;
	public LogWriter mLogWriter;

	private static final String TAG = "BaseActiviy";

	/**
	 * Casts the binder to BLeService.LocalBinder to get the service instance, which stays in
	 * mBleService until onServiceDisconnected clears it.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG, "onServiceConnected==>");
			mBleService = ((BLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBleService = null;
		}
	};

	/**
	 * These six actions must match the string comparisons in receiver. An action added here
	 * without a matching branch there is received and ignored.
	 */
	private IntentFilter makeFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION.ACTION_GATT_CONNECTED");
		intentFilter.addAction("ACTION.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("ACTION.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("action_gatt_device_searched");
		intentFilter.addAction("ACTION.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("bluetooth.le.STOP_LE_SCAN");
		return intentFilter;
	}
	
	/**
	 * Each branch calls a hook that this class leaves empty or minimal, so the behavior comes from
	 * the subclass override. For ACTION_DATA_AVAILABLE, the "ACTION.EXTRA_DATA" and "uuid" extras
	 * are read and passed to parseData.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			final String action = i.getAction();
			Log.d(TAG, "dlr ====BaseActiviy==="+action+"==="+"ACTION.ACTION_GATT_SERVICES_DISCOVERED".equals(action));
			if ("ACTION.ACTION_GATT_CONNECTED".equals(action)) {
				gattConnected(i);
			} else if ("ACTION.ACTION_DATA_AVAILABLE".equals(action)) {
				String data = i.getStringExtra("ACTION.EXTRA_DATA");
				String uuid = i.getStringExtra("uuid");
				
				parseData(data, uuid);
			} else if("ACTION.ACTION_GATT_DISCONNECTED".equals(action)){
				gattDisconnected(i);
			} else if("ACTION.ACTION_GATT_SERVICES_DISCOVERED".equals(action)){
				discoveredServices(i);
			}
			else if("action_gatt_device_searched".equals(action)){
				searchedDevice(i);
			}
			else if("bluetooth.le.STOP_LE_SCAN".equals(action)){
				stopSearch();
			}
		}
	};
	
	/**
	 * The bytes are turned into a hex string only for matching and logging; the raw array is what
	 * gets written.
	 */
	public void sendCommand(byte[] command){
		String comde = StringHexUtils.Bytes2HexString(command);
		// A bleStatus of 1 refuses every command with a toast, including the ones the check below
		// would let through.
		if (ExitApplication.bleStatus == 1) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_learing), Toast.LENGTH_LONG).show();
		} else {
			// sendTime is set only on the first call and on dropped calls, never after a send that
			// goes through. Example: a first send at T passes and sets it to T. A call at T+300 is
			// dropped and moves it to T+300. A call at T+1000 is 700 ms later and is sent, leaving
			// sendTime at T+300, so a call at T+1100 is also sent.
			if (sendTime == 0) {
				sendTime = System.currentTimeMillis();
			} else {
				if ((System.currentTimeMillis() - sendTime) < 500) {
					sendTime = System.currentTimeMillis();
					Log.d(TAG, "dlr121:::"+comde);
					return;
				}
			}
			Log.d(TAG, "dlre sendCommand=="+comde);
			// Commands with a CC byte, or exactly FFFF03020000, are written once even when
			// bleStatus is 0; any other command is refused while not connected.
			if (comde.matches("(..)*CC.*")||comde.equalsIgnoreCase("FFFF03020000")) {
				BluetoothLeService.getInstance(this).writeValueByByte(command);
				return;
			} else if (ExitApplication.bleStatus == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ble_is_unconnect), Toast.LENGTH_LONG).show();
				return;
			}
			// Reached only when bleStatus is neither 0 nor 1 and the command is not one of those
			// matched above.
			BluetoothLeService.getInstance(this).writeValueByByte(command);
			
		}
	}
	
	/**
	 * Listens only for adapter on/off changes, which mbleReceiver handles.
	 */
	private IntentFilter makeBleFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}
	
	/**
	 * Logs every reply to the log file when it is open, then shows the power_low dialog for four
	 * exact reply strings. The comparison is case-sensitive, so "030201a0" does not show it. A
	 * subclass override replaces both steps unless it calls super.
	 */
	public void parseData(String data, String uuid) {
		Log.d(TAG, "dlr121 =======baseActivity==parseData==" + data);
		try {
			if (mLogWriter != null) {
				mLogWriter.print("收到回复指令："+data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (data.equals("030201A0")||data.equals("030202A0")||
				data.equals("030204A0")||data.equals("0301AA55")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActiviy.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(BaseActiviy.this.getResources().getString(R.string.tips));
			builder.setMessage(BaseActiviy.this.getResources().getString(R.string.power_low));
			builder.setPositiveButton(BaseActiviy.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			builder.create().show();
		}
	}

	private static byte toByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	/**
	 * gattConnected, discoveredServices, searchedDevice and stopSearch are empty here; receiver
	 * calls them, so subclasses supply their behavior.
	 */
	public void gattConnected(Intent i){
	};

	/**
	 * An override that does not call super leaves bleStatus unchanged on disconnect.
	 */
	public void gattDisconnected(Intent i) {
		// A disconnect resets the shared connection status to 0, which sendCommand then treats as
		// not connected.
		ExitApplication.bleStatus = 0;
	}

	public void discoveredServices(Intent i){};

	public void searchedDevice(Intent i){};

	public void stopSearch(){};
	
	/**
	 * Handles BluetoothAdapter.ACTION_STATE_CHANGED. EXTRA_STATE defaults to 0, which matches no
	 * case and is ignored.
	 */
	private BroadcastReceiver mbleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "onReceive---------");
			final String action = intent.getAction();
			switch (action) {
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
					switch (blueState) {
						case BluetoothAdapter.STATE_TURNING_ON:
							Log.e("", "dlr onReceive---------STATE_TURNING_ON");
							break;
						case BluetoothAdapter.STATE_ON:
							Log.e("", "dlr onReceive---------STATE_ON");
							// The reconnect broadcast goes out only when a device is recorded with
							// a non-empty MAC and both getIsOn and getIsOnBind return 1. deviceMac
							// travels in the "mac" extra of ACTION.ACTION_CONNECTED.
							if(ExitApplication.device!=null&&!"".equals(ExitApplication.device.getDeviceMac())
									&&ExitApplication.device.getIsOn()==1
									&&ExitApplication.device.getIsOnBind()==1
									){
								Intent connect = new Intent("ACTION.ACTION_CONNECTED");
								connect.putExtra("mac",ExitApplication.device.deviceMac);
								sendBroadcast(connect);
							}
							break;
						case BluetoothAdapter.STATE_TURNING_OFF:
							// STATE_TURNING_OFF has no break, so it falls through and also logs
							// the STATE_OFF line.
							Log.e("", "dlr onReceive---------STATE_TURNING_OFF");
						case BluetoothAdapter.STATE_OFF:
							Log.e("", "dlr onReceive---------STATE_OFF");
							break;
					}
					break;
			}
		}
	};
	
	/** 发送指令间隔 */
	private long sendTime = 0;
}

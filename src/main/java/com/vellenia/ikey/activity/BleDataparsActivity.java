/*
 * Makes the BLE hooks abstract, so every concrete subclass must implement them. Adds a second GATT
 * receiver that is registered in onResume and unregistered in onPause. Both this receiver and the
 * one inherited from BaseActiviy, which is active from onCreate to onDestroy, call the same
 * subclass implementations through virtual dispatch.
 */
package com.vellenia.ikey.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public abstract class BleDataparsActivity extends BaseActiviy {
	private static final String TAG = BleDataparsActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause keeps the calls paired, so this
		// receiver is never registered twice or left registered after a pause.
		registerAppReceiver(receiver, makeFilter());
	}

	private void registerAppReceiver(BroadcastReceiver r, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(r, filter);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Same six action strings as the base class filter; receiver below compares against them one
	 * by one.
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
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			final String action = i.getAction();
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
	 * Redeclaring the hooks as abstract means the BaseActiviy versions (the reply log, the
	 * low-power dialog and the bleStatus reset) run only if an implementation calls super.
	 */
	public abstract void parseData(String data, String uuid);

	
	public abstract void gattConnected(Intent i);

	
	public abstract void gattDisconnected(Intent i);

	
	public abstract void discoveredServices(Intent i);

	
	public abstract void searchedDevice(Intent i);

	
	public abstract void stopSearch();
}

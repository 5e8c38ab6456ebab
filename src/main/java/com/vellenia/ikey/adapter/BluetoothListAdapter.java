/*
 * Backs a list view of Bluetooth devices, showing each one's name and MAC with taps to connect,
 * disconnect or forget it. Each tap changes the in-memory list, writes the change through
 * BlePasswordDB, broadcasts the MAC and redraws. Which action a tap runs depends on the label text
 * bound in getView, which the handler compares against the same string resources.
 */
package com.vellenia.ikey.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellenia.ikey.activity.ExitApplication;
import com.vellenia.ikey.activity.R;
import com.vellenia.ikey.activity.util.Constant;
import com.vellenia.ikey.database.BlePasswordDB;
import com.vellenia.ikey.entry.Device;
import com.vellenia.ikey.sharedPreferencesHelper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙适配器
 */

public class BluetoothListAdapter extends BaseAdapter {

	private Context context;
	private List<Device> deviceList;

	public BluetoothListAdapter(Context context) {
		super();
		this.context = context;
		// Starts empty, so getCount is 0 until devices are added.
		deviceList = new ArrayList<Device>();
	}

	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just its index, so it shifts when earlier rows are removed.
		return position;
	}

	public class HolderView {
		/** 设备名称 **/
		public TextView bluetoothName;
		/** 设备的mac地址 **/
		public TextView macAddress;
		/** 是否连接 **/
		public TextView pairText1;
		/** 取消配对 **/
		public TextView pairText2;
		/** 无法连接 **/
		public TextView pairText3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder = new HolderView();
		// Views are reused: a fresh row inflates its layout and stores the holder as its tag,
		// while a recycled row takes the holder back from its tag, dropping the one made above.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device_list, null);
			holder.bluetoothName = (TextView) convertView
					.findViewById(R.id.name_tv);
			holder.macAddress = (TextView) convertView
					.findViewById(R.id.macAddress);
			holder.pairText1 = (TextView) convertView
					.findViewById(R.id.pairText1);
			holder.pairText2 = (TextView) convertView
					.findViewById(R.id.pairText2);
			holder.pairText3 = (TextView) convertView
					.findViewById(R.id.pairText3);
			
			convertView.setTag(holder);
		}else {
			holder = (HolderView) convertView.getTag();
		}
		holder.bluetoothName.setText(deviceList.get(position).getDeviceName());
		holder.macAddress.setText(deviceList.get(position).getDeviceMac());
		// The texts for the current state are set and the others blanked, so a recycled view keeps
		// no label of the device it showed before.
		if (deviceList.get(position).getIsOnBind() == 1) {
			if (deviceList.get(position).getIsOn() == 1) {
				holder.pairText1.setText(context.getResources().getString(
						R.string.pair_text1));
			} else {
				holder.pairText1.setText(context.getResources().getString(
						R.string.pair_text2));
			}
			holder.pairText2.setText(context.getResources().getString(
					R.string.pair_text3));
			holder.pairText3.setText("");
		} else {
			holder.pairText1.setText("");
			holder.pairText2.setText("");
			holder.pairText3.setText(context.getResources().getString(
					R.string.pair_text4));
		}

		// Captured once per bind: the click handler compares this text, not the label's live text,
		// so the row must be rebound before a tap acts on a new state.
		final String label = holder.pairText1.getText().toString().trim();

		/** 设置连接和断开连接的按钮功能 **/
		holder.pairText1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				/** 断开连接 **/
				if (label.equals(context.getResources().getString(
						R.string.pair_text1))) {
					// The in-memory row is changed first so the redraw at the end shows the new
					// label.
					deviceList.get(position).setIsOn(0);
					new BlePasswordDB(context).updateIsOn(0);
					new BlePasswordDB(context).updateIsOn(
							deviceList.get(position).getDeviceMac(), 0);
					Intent intent = new Intent(
							"ACTION.ACTION_GATT_DISCONNECTED_BLE");
					intent.putExtra(Constant.MAC, deviceList.get(position)
							.getDeviceMac());
					context.sendBroadcast(intent);
					// Resets the shared status in ExitApplication to 0 once disconnected.
					ExitApplication.bleStatus = 0;
				}

				/** 连接 **/
				if (label.equals(context.getResources().getString(
						R.string.pair_text2))) {
					deviceList.get(position).setIsOn(1);
					new BlePasswordDB(context).updateIsOn(deviceList.get(
							position).getDeviceMac(), 1);
					// Records this MAC as the current one before the connect broadcast is sent.
					SharedPreferencesHelper.saveCurrMac(context, deviceList
							.get(position).getDeviceMac());
					new BlePasswordDB(context).queryAllDevice();
					Intent intent = new Intent("ACTION.ACTION_CONNECTED");
					intent.putExtra(Constant.MAC, deviceList.get(position)
							.getDeviceMac());
					context.sendBroadcast(intent);
				}
				// Runs after either branch, or after neither when the label is empty, and rebinds
				// every row so labels and captured text follow the new state.
				notifyDataSetChanged();
			}
		});

		/** 断开并从数据库删除此设备信息 **/
		holder.pairText2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The disconnect broadcast goes out before the row is deleted, while its MAC is
				// still in the list.
				ExitApplication.bleStatus = 0;
				Intent intent = new Intent("ACTION.ACTION_GATT_DISCONNECTED_BLE");
				intent.putExtra(Constant.MAC, deviceList.get(position)
						.getDeviceMac());
				context.sendBroadcast(intent);

				/** 删除数据库中此设备的信息 **/
				new BlePasswordDB(context).deleteDevice(deviceList.get(
						position).getDeviceMac());

				// Removes by the index captured at bind time; the redraw that follows rebinds the
				// shifted rows with fresh indexes.
				deviceList.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	// 清除设备
	public void cleanDevice() {
		deviceList.clear();
	}

	// 获取设备
	public Device getDevice(int position) {

		return deviceList.get(position);
	}

	// 添加设备
	public void addDevice(Device device) {

		/** 是否执行添加操作 **/
		boolean isNew = true;
		// Devices count as the same when their MAC strings are equal, so a second result for a
		// known MAC is dropped rather than replacing the first.
		for (int i = 0; i < deviceList.size(); i++) {
			Device info = deviceList.get(i);
			String mac = info.getDeviceMac();
			if (mac.equals(device.getDeviceMac())) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			deviceList.add(device);
		}
	}

	public List<Device> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<Device> deviceList) {
		// Keeps the caller's list itself, so later edits on either side are seen by both; the view
		// is not told to redraw.
		this.deviceList = deviceList;
	}

	/***
	 * 刷新设备
	 */
	public void refreshDevice(String mac) {
		// Removes only the first row with this MAC; the redraw request is sent even when none
		// matched.
		for (int i = 0; i < deviceList.size(); i++) {

			if (deviceList.get(i).getDeviceMac().equals(mac)) {
				deviceList.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}
}

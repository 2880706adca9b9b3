/*
 * Stand-in for the tag SDK's scanner (com.comime.swdevice, served by no registry): scans through
 * the phone's BluetoothAdapter and hands each result to the DeviceScanCallBack.
 */
package com.comime.swdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class SWDeviceScanManager {

	private final BluetoothAdapter adapter;
	private DeviceScanCallBack scanCallBack;
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (scanCallBack != null) {
				scanCallBack.onLeScan(device, rssi, scanRecord);
			}
		}
	};

	public SWDeviceScanManager(Context context) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public void setScanCallBack(DeviceScanCallBack callBack) {
		scanCallBack = callBack;
	}

	public void startScan() {
		adapter.startLeScan(leScanCallback);
	}

	public void stopScan() {
		adapter.stopLeScan(leScanCallback);
	}
}

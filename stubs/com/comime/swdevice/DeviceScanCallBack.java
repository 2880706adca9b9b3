/*
 * Stand-in for the tag SDK's scan callback (com.comime.swdevice, served by no registry):
 * receives each tag that SWDeviceScanManager finds.
 */
package com.comime.swdevice;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanCallBack {

	void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}

/*
 * Stand-in for the tag SDK's listener (com.comime.swdevice, served by no registry): what an
 * SWDevice reports of its tag. tag is the number the SWDevice was made with.
 */
package com.comime.swdevice;

import android.bluetooth.BluetoothDevice;

public interface DeviceListener {

	void onSendSuccess(int tag, int value, BluetoothDevice device);

	void onGetBattery(int tag, int battery, BluetoothDevice device);

	void onGetValue(int tag, int value, BluetoothDevice device);

	void onConn(int tag, BluetoothDevice device);

	void onConnected(int tag, BluetoothDevice device);

	void onDisconnected(int tag, BluetoothDevice device);

	void onGetOADProgress(int tag, float progress, BluetoothDevice device);

	void onKeyValueSendSuccess(int tag, BluetoothDevice device);

	void onGetRssi(int tag, int rssi, BluetoothDevice device);

	void onGetImageVerAndType(int tag, int version, char type, BluetoothDevice device);

	void onGetKeyValue(int tag, byte[] value, BluetoothDevice device);

	void onGetDeviceName(int tag, String name, BluetoothDevice device);
}

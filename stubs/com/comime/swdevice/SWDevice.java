/*
 * Stand-in for the tag SDK's device (com.comime.swdevice, served by no registry). The tag is a
 * device, so this is plain: it links to the tag with BluetoothDevice.connectGatt, sends each
 * command as a one-byte GATT write (acknowledged by onSendSuccess on the main thread once the
 * write completes, as the tag's answer comes after the command) and asks for the battery with a
 * GATT read. The tag's reports go to the DeviceListener on the main thread: the answer to the
 * battery read (first byte) as onGetBattery, and a value that the tag notifies on the command
 * characteristic (first byte: button press, low battery, other events) as onGetValue.
 */
package com.comime.swdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class SWDevice {

	private static final UUID COMMAND_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID COMMAND = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	private final Context context;
	private final int tag;
	private DeviceListener listener;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private boolean connected;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			if (listener == null) {
				return;
			}
			if (connected) {
				listener.onConnected(tag, g.getDevice());
			} else {
				listener.onDisconnected(tag, g.getDevice());
			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			final int value = characteristic.getValue()[0] & 0xff;
			if (status == BluetoothGatt.GATT_SUCCESS && listener != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSendSuccess(tag, value, g.getDevice());
					}
				});
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && listener != null) {
				final int battery = characteristic.getValue()[0] & 0xff;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onGetBattery(tag, battery, g.getDevice());
					}
				});
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			final int value = characteristic.getValue()[0] & 0xff;
			if (listener != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onGetValue(tag, value, g.getDevice());
					}
				});
			}
		}
	};

	public SWDevice(Context context, int tag) {
		this.context = context;
		this.tag = tag;
	}

	public void setDeviceListener(DeviceListener listener) {
		this.listener = listener;
	}

	public void setBluetoothDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothDevice getBluetoothDevice() {
		return device;
	}

	public void connect() {
		if (device == null || connected) {
			return;
		}
		if (gatt != null) {
			gatt.close();
		}
		gatt = device.connectGatt(context, false, gattCallback);
	}

	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public void remove() {
		disconnect();
		if (gatt != null) {
			gatt.close();
		}
		gatt = null;
		device = null;
	}

	public boolean isConnected() {
		return connected;
	}

	public void readBattery() {
		if (connected) {
			gatt.readCharacteristic(characteristic(BATTERY_SERVICE, BATTERY_LEVEL,
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		}
	}

	public void startRing() {
		sendToDevice(1);
	}

	public void stopRing() {
		sendToDevice(0);
	}

	public void stopAntilost() {
		sendToDevice(94);
	}

	public void setAlertDistance(int distance) {
		sendToDevice(distance);
	}

	public void sendToDevice(int value) {
		if (!connected) {
			return;
		}
		BluetoothGattCharacteristic command = characteristic(COMMAND_SERVICE, COMMAND,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		command.setValue(new byte[] { (byte) value });
		gatt.writeCharacteristic(command);
	}

	private static BluetoothGattCharacteristic characteristic(UUID service, UUID uuid, int property, int permission) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property, permission);
		new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
		return characteristic;
	}
}

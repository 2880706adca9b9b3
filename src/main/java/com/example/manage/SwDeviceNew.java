package com.example.manage;

import android.content.Context;

import com.comime.swdevice.SWDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tag with the app's own state. Status: 0 idle, 1 connecting, 2 connected, 3 ringing, 5
 * failed, 6 scanning. reDoList holds the commands that the tag has not confirmed yet; the
 * send-settings threads and the tag's callbacks change it from different threads.
 */
public class SwDeviceNew extends SWDevice {

	/**
	 * Copy-on-write, so one thread can iterate while another adds or removes an id without an
	 * exception.
	 */
	public List<Integer> reDoList = new CopyOnWriteArrayList<Integer>();
	/**
	 * Starts at 0, idle.
	 */
	private int deviceStatus = 0;

	public SwDeviceNew(Context context, int tag) {
		super(context, tag);
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}
}

/*
 * Starts MyBleService whenever any broadcast reaches this receiver; the intent's action and extras
 * are never read.
 */
package com.example.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.service.MyBleService;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, MyBleService.class);
		context.startService(i);
	}

}

/*
 * Application subclass whose only member is a public swDevices field.
 */
package com.example.callphone;

import android.app.Application;

import com.example.manage.SwDeviceNew;

public class MApplication extends Application {

	public SwDeviceNew swDevices;
	
}

/*
 * Stand-in for an analytics SDK (com.umeng.analytics, served by no registry): the calls the app
 * makes, doing nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}
}

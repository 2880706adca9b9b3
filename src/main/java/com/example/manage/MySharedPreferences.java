/*
 * Typed getters and setters over one private SharedPreferences file, with one key per setting and
 * a fixed default returned when the key was never written. Every save puts one or two values and
 * calls commit, which writes synchronously before returning. getInstance builds a new object on
 * each call, so separate instances share only what has been committed to the file.
 */
package com.example.manage;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	private Context mContext;
	/**
	 * Every instance opens this file name; changing it makes all previously stored values
	 * unreachable.
	 */
	private final String PREFERENCE_NAME = "com.example.util.panicbutton";
	private SharedPreferences preferences;
	/**
	 * Created once in the constructor and reused by every save, so each commit also writes
	 * anything put on this editor since the previous commit.
	 */
	private SharedPreferences.Editor editor;
	private final String ADDRESS = "ADDRESS";
	private final String BATTERY_VALUE = "BATTERY_VALUE";
	private final String OUT_RANGE_TYPE = "OUT_RANGE_TYPE";

	public MySharedPreferences(Context context) {
		mContext = context;
		preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static MySharedPreferences getInstance(Context context) {
		return new MySharedPreferences(context);
	}

	// 将第一次使用标志存储到preferences中
	public void saveIsFirstUse(boolean isFirstUse) {
		editor.putBoolean("IsFirstUse", isFirstUse);
		editor.commit();
	}

	// 从preferences中读取第一次使用标志
	public boolean getIsFirstUse() {
		return preferences.getBoolean("IsFirstUse", true);
	}

	/* 将上一次的安全系数存储到preferences中 */
	public void saveK(float K) {
		editor.putFloat("K", K);
		editor.commit();
	}

	/* 从preferences中读取上一次的安全系数 */
	public float getK() {
		// Returns 2.0 until a K has been saved.
		return preferences.getFloat("K", (float) 2.0);
	}

	/* 将是否第一次连接的标志存储到preferences中 */
	public void saveIsFirstConnected(boolean isFirstConnected) {
		editor.putBoolean("IsFirstConnected", isFirstConnected);
		editor.commit();
	}

	/* 从preferences中读取是否是第一次连接 */
	public boolean getIsFirstConnected() {
		return preferences.getBoolean("IsFirstConnected", true);
	}

	/* 从preferences中读取软件APK下载路径 */
	public String getAPKUrl() {
		// Returns an empty string until a URL has been saved.
		return preferences.getString("APKUrl", "");
	}

	/* 将软件APK路径存储至preferences */
	public void saveAPKUrl(String APKUrl) {
		editor.putString("APKUrl", APKUrl);
		editor.commit();
	}

	public void saveBluetoothAddress(String address) {
		editor.putString(ADDRESS, address);
		editor.commit();
	}

	public String getBluetoothAddress() {
		// Returns an empty string until an address has been saved.
		return preferences.getString(ADDRESS, "");
	}

	public void saveBatteryValue(int value) {
		editor.putInt(BATTERY_VALUE, value);
		editor.commit();
	}

	public int getBatteryValue() {
		// Returns -1 until a battery value has been saved.
		return preferences.getInt(BATTERY_VALUE, -1);
	}

	public void saveLatitude(double lat, double lng) {
		// Both doubles are narrowed to float: near 31 a float step is about 0.000002, so a
		// latitude such as 31.2304161 reads back only to within about 0.000001. The "Longtitude"
		// key spelling must match the getter's exactly, or saved values are lost.
		editor.putFloat("Latitude", (float) lat);
		editor.putFloat("Longtitude", (float) lng);
		editor.commit();
	}

	public double getLatitude() {
		// The stored float is widened back to double; -1 is returned before any save.
		return preferences.getFloat("Latitude", -1);
	}

	public double getLongitude() {
		return preferences.getFloat("Longtitude", -1);
	}

	public void saveLostLatitude(double lat, double lng) {
		// Uses keys separate from saveLatitude, so the lost position and the current position are
		// kept apart.
		editor.putFloat("LostLatitude", (float) lat);
		editor.putFloat("LostLongtitude", (float) lng);
		editor.commit();
	}

	public double getLostLatitude() {
		return preferences.getFloat("LostLatitude", -1);
	}

	public double getLostLongitude() {
		return preferences.getFloat("LostLongtitude", -1);
	}

	public void saveLostLocation(String location) {
		editor.putString("LostLocation", location);
		editor.commit();
	}

	public String getLostLocation() {
		return preferences.getString("LostLocation", "");
	}

	public void saveLostTime(String time) {
		editor.putString("LostTime", time);
		editor.commit();
	}

	public String getLostTime() {
		return preferences.getString("LostTime", "");
	}

	public void saveNewDeviceName(String currentDeviceName) {
		editor.putString("NewDeviceName", currentDeviceName);
		editor.commit();
	}

	public String getNewDeviceName() {
		return preferences.getString("NewDeviceName", "");
	}

	public void saveRingFlag(boolean ring) {
		editor.putBoolean("ringflag", ring);
		editor.commit();
	}

	public boolean getRingFlag() {
		return preferences.getBoolean("ringflag", false);
	}

	public long getLastSystemTime() {
		// The key is "lastbatterytime" even though the method names speak of system time; 0 is
		// returned before any save.
		return preferences.getLong("lastbatterytime", 0);
	}

	public void saveLastSystemTime(long time) {
		editor.putLong("lastbatterytime", time);
		editor.commit();
	}

	public void saveIsStable(boolean stable) {
		editor.putBoolean("stable", stable);
		editor.commit();
	}

	public boolean getIsStable() {
		return preferences.getBoolean("stable", false);
	}

	public void save_choice_call(int calltype) {
		editor.putInt("choice_call", calltype);
		editor.commit();
	}

	public int get_choice_call() {
		// The call choice defaults to 0, but the message choice below defaults to 1.
		return preferences.getInt("choice_call", 0);
	}

	public void save_choice_msg(int msgtype) {
		editor.putInt("choice_msg", msgtype);
		editor.commit();
	}

	public int get_choice_msg() {
		return preferences.getInt("choice_msg", 1);
	}

	public String getCallNumberOne() {
		// Each number and checkbox has its own key; the number getters return an empty string and
		// the checkbox getters return false until saved.
		return preferences.getString("call1", "");
	}

	public void saveCallNumberOne(String callnumber) {
		editor.putString("call1", callnumber);
		editor.commit();
	}

	public String getCallNumberTwo() {
		return preferences.getString("call2", "");
	}

	public void saveCallNumberTwo(String callnumber) {
		editor.putString("call2", callnumber);
		editor.commit();
	}

	public String getMsgNumberOne() {
		return preferences.getString("msgcall1", "");
	}

	public void saveMsgNumberOne(String callnumber) {
		editor.putString("msgcall1", callnumber);
		editor.commit();
	}

	public String getMsgNumberTwo() {
		return preferences.getString("msgcall2", "");
	}

	public void saveMsgNumberTwo(String callnumber) {
		editor.putString("msgcall2", callnumber);
		editor.commit();
	}

	public void saveCallCheckBoxOne(boolean check) {
		editor.putBoolean("callboxone", check);
		editor.commit();
	}

	public boolean getCallCheckBoxOne() {
		return preferences.getBoolean("callboxone", false);
	}

	public void saveCallCheckBoxTwo(boolean check) {
		editor.putBoolean("callboxtwo", check);
		editor.commit();
	}

	public boolean getCallCheckBoxTwo() {
		return preferences.getBoolean("callboxtwo", false);
	}

	public void saveMsgCheckBoxOne(boolean check) {
		editor.putBoolean("msgboxone", check);
		editor.commit();
	}

	public boolean getMsgCheckBoxOne() {
		return preferences.getBoolean("msgboxone", false);
	}

	public void saveMsgCheckBoxTwo(boolean check) {
		editor.putBoolean("msgboxtwo", check);
		editor.commit();
	}

	public boolean getMsgCheckBoxTwo() {
		return preferences.getBoolean("msgboxtwo", false);
	}

	public void saveMessageSend(String messageSend) {
		editor.putString("msgsend", messageSend);
		editor.commit();
	}

	public String getMessageSend() {
		// Returns "help!" until a message has been saved.
		return preferences.getString("msgsend", "help!");
	}

	public void saveLowBatteryLastTime(int lasttime) {
		editor.putInt("lastlowtime", lasttime);
		editor.commit();
	}

	public int getLowBatteryLastTime() {
		// Returns 0 until a value has been saved.
		return preferences.getInt("lastlowtime", 0);
	}
}

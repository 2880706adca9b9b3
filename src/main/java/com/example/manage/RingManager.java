/*
 * Plays alert sounds from a SoundPool of four preloaded clips chosen by numeric event codes, and
 * raises the music-stream volume for each alert. onPopulateValue maps a code to a loop count and
 * calls playSound, or stopSound for code 10. playSound saves and adjusts the music volume, starts
 * a thread that puts it back 5.5 s later, and plays the chosen clip unless the call-state listener
 * reports a ringing or active call. Only the Context constructor sets mContext, the AudioManager
 * and the pool and registers that listener; the no-argument constructor sets none of them.
 */
package com.example.manage;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelvivo.panicbutton.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class RingManager {

	private final String APP_NAME = "SmartKee";
	Context context = null;
	private SoundPool sp;// 声明一个SoundPool
	/**
	 * Keeps isPhones true while a call is ringing or off-hook and false once idle; both playSound
	 * methods check it before playing.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			case TelephonyManager.CALL_STATE_RINGING:
				Log.e("result", "来电:" + incomingNumber);
				isPhones = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.e("result", "正在接电话");
				isPhones = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				Log.e("result", "待机");
				isPhones = false;
				break;

			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	TelephonyManager telephonyManager;
	private boolean isPhones;
	private int soundId;
	private String tag = "RingManager";
	private Context mContext;
	AudioManager am;
	/**
	 * Music volume captured when the restores count goes from 0 to 1; the code-21 branch also
	 * compares against it.
	 */
	int iOldVolume;
	// Alerts whose volume is still to be put back; iOldVolume is read only when none are.
	private final AtomicInteger restores = new AtomicInteger();

	private List<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
	private MySharedPreferences preferences = null;
	int ringType = 0;
	private Vibrator mVibrator = null;

	public RingManager() {

	}

	public RingManager(Context context) {
		mContext = context;
		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		addListDevice(context);
		initSoundPool();// 执行initSoundPool()方法
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); // 注册
	}

	void addListDevice(Context context) {
		// Creates the preferences object once for this manager; later calls keep it.
		if (preferences == null) {
			preferences = new MySharedPreferences(context);
		}
	}

	/**
	 * The first argument of playSound is the SoundPool loop count: -1 repeats until stopped, 0
	 * plays once, 1 twice and 2 three times. Code 21 also starts vibration, code 10 stops all
	 * streams, and any unlisted code does nothing.
	 */
	public void onPopulateValue(int number) {
		if (number == 11) {
			playSound(-1, number);
		} else if (number == 10) {
			stopSound();
		} else if (number == 71) {
			playSound(0, number);
		} else if (number == 72) {
			playSound(0, number);
		} else if (number == 73) {
			playSound(0, number);
		} else if (number == 30) {
			playSound(0, number);
		} else if (number == 21) {
			initVibrator();
			playSound(1, number);
		} else if (number == 88) {
			playSound(2, number);
		} else if (number == 101) {
			playSound(0, number);
		}

	}

	/**
	 * Same mapping as the one-argument form, except code 21 goes to the three-argument playSound,
	 * which first sets maximum volume, and no vibration is started.
	 */
	public void onPopulateValue(int value, int devicecount) {
		if (value == 11) {
			playSound(-1, value);
		} else if (value == 10) {
			stopSound();
		} else if (value == 71) {
			playSound(0, value);
		} else if (value == 72) {
			playSound(0, value);
		} else if (value == 73) {
			playSound(0, value);
		} else if (value == 30) {
			playSound(0, value);
		} else if (value == 21) {
			playSound(1, value, devicecount);
		} else if (value == 88) {
			playSound(2, value);
		} else if (value == 101) {
			playSound(0, value);
		}
	}

	private void initVibrator() {
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Four cycles of 50 ms off and 1000 ms on, about 4.2 s in all; a repeat index of -1 plays
		// the pattern once.
		long[] pattern = { 50, 1000, 50, 1000, 50, 1000, 50, 1000 }; // OFF/ON/OFF/ON order
		mVibrator.vibrate(pattern, -1);
	}

	public void onPopulateBatteryValue(int batteryValue, BluetoothDevice currentDevice) {
	}

	public void onGetBondedDevices(Set<BluetoothDevice> localSet) {
	}

	// 初始化
	private void initSoundPool() {
		Log.e(tag, "hehe initSoundPool");
		// At most four streams play at once. load is asynchronous, so a play issued before a clip
		// finishes loading may produce no sound.
		sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// new SoundPool(int maxStreams,int streamType,int srcQuality)第一个参数：
		// 同时播放的流的最大数量，
		// 第二个：流的类型，一般为STREAM_MUSIC(3)；
		// 第三个：采样率转化质量，当前无效果，使用0作为默认

		// 直接load时的用的参数最后一个参数只可取值 1 ！！！！！！
		soundId_disconnected = sp.load(mContext, R.raw.didi, 1);
		soundId_findPhone = sp.load(mContext, R.raw.cat, 1);
		soundId_account = sp.load(mContext, R.raw.pao, 1);
		soundId_battery = sp.load(mContext, R.raw.dog, 1);
	}

	// 铃声的播放控制
	public void playSound(int loop, int number) {
		if (am == null) {
			am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}
		// getAndIncrement returns the previous count, so only an alert that finds none pending
		// saves the volume. Example: an alert at 0 s saves 6 and raises it, a second at 2 s sees 1
		// and keeps 6, and the restore runs when the second thread brings the count to 0 at about
		// 7.5 s.
		if (restores.getAndIncrement() == 0)
			iOldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// If the system stream is silent, music is muted too; otherwise a saved volume below half
		// the maximum is raised to half. With a maximum of 15, integer division gives 7, so a
		// saved 4 becomes 7 and a saved 9 is left as it is.
		if (am.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
		} else if (iOldVolume < (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
					AudioManager.FLAG_PLAY_SOUND);
		}
		// restore the previous music volume after the alert has played
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// After 5.5 s the volume from before the first of the overlapping alerts is put
					// back, once the last of them has played.
					Thread.sleep(5500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (restores.decrementAndGet() == 0)
					am.setStreamVolume(AudioManager.STREAM_MUSIC, iOldVolume, AudioManager.FLAG_PLAY_SOUND);
			}
		}).start();

		// A zero id means that clip was not loaded, so the whole pool is rebuilt and all four
		// clips are loaded again.
		soundId = soundId_disconnected;
		if (soundId_disconnected == 0 || soundId_findPhone == 0 || soundId_account == 0 || soundId_battery == 0
				|| sp == null) {
			initSoundPool();
		}
		if (number == 30) {
			soundId = soundId_account;
		} else if (number == 11) {
			soundId = soundId_findPhone;
		} else if (number == 71) {
			soundId = soundId_battery;
		} else if (number == 72) {
			soundId = soundId_battery;
		} else if (number == 73) {
			soundId = soundId_battery;
		} else if (number == 88) {
			soundId = soundId_findPhone;
		} else if (number == 21) {
			// For code 21 this applies the half-maximum rule again; the else branch resets music
			// to the saved volume, which undoes the mute applied above when the system stream was
			// silent.
			if (iOldVolume < (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
						AudioManager.FLAG_PLAY_SOUND);
			} else {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, iOldVolume, AudioManager.FLAG_PLAY_SOUND);
			}
			soundId = soundId_disconnected;
		} else if (number == 101) {
			soundId = soundId_account;
		} else {
			soundId = soundId_disconnected;
		}

		// During a call no sound plays, but the volume change and the restore thread above still
		// run. streamID keeps the id of the last stream started.
		if (!isPhones)
			streamID = sp.play(soundId, 1.0f, 1.0f, 1, loop, 1.0f);
	}

	// 铃声的播放控制
	public void playSound(int loop, int number, int tag) {
		if (am == null) {
			am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}
		if (restores.getAndIncrement() == 0)
			iOldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// This variant sets music to its maximum, for example 15 of 15, whether or not the system
		// stream is silent.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_PLAY_SOUND);
		// restore the previous music volume after the alert has played
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (restores.decrementAndGet() == 0)
					am.setStreamVolume(AudioManager.STREAM_MUSIC, iOldVolume, AudioManager.FLAG_PLAY_SOUND);
			}
		}).start();
		soundId = soundId_disconnected;
		if (soundId_disconnected == 0 || soundId_findPhone == 0 || soundId_account == 0 || soundId_battery == 0
				|| sp == null) {
			initSoundPool();
		}
		if (number == 30) {
			soundId = soundId_account;
		} else if (number == 11) {
			soundId = soundId_findPhone;
		} else if (number == 71) {
			soundId = soundId_battery;
		} else if (number == 72) {
			soundId = soundId_battery;
		} else if (number == 73) {
			soundId = soundId_battery;
		} else if (number == 88) {
			soundId = soundId_findPhone;
		} else if (number == 21) {
			// For code 21, the only code the two-argument onPopulateValue sends here, this
			// replaces the maximum set above with half the maximum or with the saved volume.
			if (iOldVolume < (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2)) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
						AudioManager.FLAG_PLAY_SOUND);
			} else {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, iOldVolume, AudioManager.FLAG_PLAY_SOUND);
			}
			soundId = soundId_disconnected;
		} else if (number == 101) {
			soundId = soundId_account;
		} else {
			soundId = soundId_disconnected;
		}
		if (!isPhones)
			streamID = sp.play(soundId, 1.0f, 1.0f, 1, loop, 1.0f);
	}

	public void stopSound() {
		// Stops ids 1 through streamID, the last id play returned; stopping a stream that is not
		// playing has no effect, and while streamID is 0 the loop does not run.
		if (sp != null)
			for (int i = 1; i <= streamID; ++i) {
				sp.stop(i); // 停止指定的音频流
			}
	}

	private int soundId_disconnected;
	private int soundId_findPhone;
	private int soundId_account;
	private int soundId_battery;
	private int streamID;
}

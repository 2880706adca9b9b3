/*
 * Runs the main screen that scans for, connects to, rings and forgets one Bluetooth device, and
 * edits the phone numbers, help message and call/message options, saving each change to
 * preferences. A status integer held on application.swDevices works as a state machine. Button
 * presses in action(), delayed Runnables on one Handler and the CONNECTORNOT broadcast each read
 * it and move it on, and the button label, spinner and button enablement follow it. Scanning fills
 * devicelist through the scan callback, and after a timeout a Runnable either shows a picker
 * dialog or connects to the address saved earlier. On creation the activity also starts and binds
 * MyBleService, checks a remote version number on a worker thread, and offers location settings
 * when location is off.
 */
package com.example.callphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comime.swdevice.DeviceScanCallBack;
import com.comime.swdevice.SWDeviceScanManager;
import com.pelvivo.panicbutton.R;
import com.example.manage.MySharedPreferences;
import com.example.manage.MyStatics;
import com.example.service.DownloadService;
import com.example.service.MyBleService;
import com.example.service.MyBleService.LocalBinder;
import com.example.view.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the four main controls; onClick tells them apart by view
 * id.
 */
public class MainActivity extends Activity implements OnClickListener
{
	TextView txt_battery;
	MySharedPreferences mySharedPreferences = null;
	SWDeviceScanManager scanManager;
	BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private ImageButton btn_call, btn_msg;
	private Button btn_add;
	RelativeLayout btn_remove;
	private CheckBox callBox1, callBox2, msgBox1, msgBox2;
	private EditText edt_cal1, edt_cal2, edt_msg_cal1, edt_msg_cal2,
			edt_msg_send;
	/**
	 * Copy of the shared status taken at the start of action(); the application object, not this
	 * field, holds the live value.
	 */
	private int deviceStatus;
	/**
	 * Shared by the call and message toggles in onClick; each overwrites it from preferences
	 * before flipping it.
	 */
	int flag;
	float k;
	MApplication application;
	private ImageView image_out;
	TextView txt_versionCode;
	IntentFilter filter;
	Animation searchAnim;
	MyBleService myBleService;
	/**
	 * The binder callback fills myBleService and then calls startback(), so the button label is
	 * refreshed only once binding has finished.
	 */
	ServiceConnection mConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			myBleService = ((LocalBinder) service).getService();
			Log.i("tag", "hehe onServiceConnected" + "  deviceStatus:");
			// bind success
			startback();
		}
	};
	Handler handler = new Handler();
	/**
	 * Runs for each advertisement while a scan is active and collects the devices that the
	 * Runnables and the picker adapter read later.
	 */
	private DeviceScanCallBack callBack = new DeviceScanCallBack()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			Log.i("tag", "scan:" + device.getName() + "address:"
					+ device.getAddress());
			// BluetoothDevice equality compares hardware addresses, so a device that advertises
			// many times is listed once.
			if (!devicelist.contains(device))
			{
				devicelist.add(device);
			}
		}
	};
	/**
	 * Delay in milliseconds between starting a fresh scan in action() and running stopRunnable.
	 */
	int SCAN_INTERVAL = 5000;
	// Stops scanning and connects to the saved device if it was found
	Runnable searchStopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Used on the reconnect path, where no device object is held yet. It matches scan
			// results against the saved address and connects on the first match. If devices were
			// found but none matches, nothing happens here and the pending checkRunnable later
			// ends the attempt.
			if (MyStatics.bluetoothEnabled)
				scanManager.stopScan();
			if (devicelist.size() != 0)
			{
				for (int i = 0; i < devicelist.size(); i++)
				{
					if (devicelist.get(i).getAddress()
							.equals(mySharedPreferences.getBluetoothAddress()))
					{
						application.swDevices.setBluetoothDevice(devicelist
								.get(i));
						application.swDevices.connect();
						break;
					}
				}

			} else
			{
				// An empty result puts the status back to the value that action() and onResume
				// treat as "retry", so the next press tries again.
				application.swDevices.setDeviceStatus(5);
				stopSearchRotate(image_out);
				String txt = getText(R.string.no_device).toString();
				showFirstDialog(txt);
			}
		}
	};
	/**
	 * Ends the fresh scan that action() starts for status 0. With no results it resets the status
	 * to 0 and warns; otherwise the user picks a device from the list dialog.
	 */
	Runnable stopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (MyStatics.bluetoothEnabled)
				scanManager.stopScan();
			image_out.setVisibility(View.INVISIBLE);
			if (devicelist.size() == 0)// 成功搜索到的设备数量
			{
				application.swDevices.setDeviceStatus(0);
				stopSearchRotate(image_out);
				String txt = getText(R.string.no_device).toString();
				showFirstDialog(txt);
			} else
				showDeviceListDialog();
		}
	};

	// 如果仍然没有连接成功，就重置状态并提示
	Runnable checkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Timeout for a connect attempt, posted 10, 15 or 30 seconds after one starts. A
			// status still at scanning (6) falls back to 0, and a status still at connecting (1)
			// moves to 5 so a later press reconnects. For every status except 2 the dialog is
			// shown, with empty text when neither branch matched.
			stopSearchRotate(image_out);
			image_out.setVisibility(View.INVISIBLE);
			String txt = "";
			if (application.swDevices.getDeviceStatus() == 6)
			{
				application.swDevices.setDeviceStatus(0);
				txt = getText(R.string.no_device).toString();
			} else if (application.swDevices.getDeviceStatus() == 1)
			{
				application.swDevices.setDeviceStatus(5);
				txt = getText(R.string.search_fail1).toString();
			}
			if (application.swDevices.getDeviceStatus() != 2)
				showFirstDialog(txt);
		}
	};
	/**
	 * Holds the scan results and is shared by the scan callback, both scan Runnables, the picker
	 * adapter and OneDevice; it is cleared before each fresh scan and after a device is chosen.
	 */
	List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();

	// broadcast actions
	public static String CONNECTORNOT = "com.panic.connect";
	/**
	 * Extra "battery" on this action carries the percentage shown in txt_battery; a missing extra
	 * shows 0%.
	 */
	public static String GETBATTERY = "com.panic.battery";

	/**
	 * Feeds the picker dialog straight from devicelist. Because getItem returns null, the click
	 * handler looks the device up by its position in devicelist.
	 */
	private BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			// Returns 0 when the list is null, so the ListView shows no rows.
			return devicelist != null ? devicelist.size() : 0;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			ViewHolder viewHolder;
			if (convertView == null)
			{

				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_scan, null);

				viewHolder = new ViewHolder();
				viewHolder.textView_address = (TextView) convertView
						.findViewById(R.id.tv_device_address);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Row text is the part of the name before the first "-" plus the last four address
			// octets. For example, name "Btn-A" and address "00:11:22:33:44:55" give substrings
			// "22", "33", "44" and "55", so the row reads "Btn_22334455". A null name gives
			// "_22334455".
			String address = devicelist.get(position).getAddress();
			Log.i("tag", "地址：" + address + "name:"
					+ devicelist.get(position).getName());

			String name = devicelist.get(position).getName() == null ? ""
					: devicelist.get(position).getName().split("-")[0];
			viewHolder.textView_address.setText(name + "_"
					+ address.substring(6, 8) + address.substring(9, 11)
					+ address.substring(12, 14) + address.substring(15));
			return convertView;
		}

		// Caches the row's address TextView in the view's tag, so recycled rows skip findViewById.
		class ViewHolder
		{
			TextView textView_name;
			TextView textView_address;
		}
	};
	/**
	 * Last action received by the receiver, kept as a field and overwritten on every broadcast.
	 */
	String action = "";
	BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The connect broadcast carries no status; the receiver reads the current status from
			// the application object instead.
			action = intent.getAction();
			if (action.equals(CONNECTORNOT))
			{
				// get the status of the connect
				int value = application.swDevices.getDeviceStatus();
				// Status 2 stops the spinner and cancels every pending scan and timeout Runnable,
				// so none of them can later reset a live connection. Status 1 starts a 15 second
				// timeout. Status 5 stops the ringing animation and clears the battery display.
				switch (value)
				{
				case 2:
					btn_add.setEnabled(true);
					stopSearchRotate(image_out);
					handler.removeCallbacks(checkRunnable);
					handler.removeCallbacks(searchStopRunnable);
					handler.removeCallbacks(stopRunnable);
					image_out.setVisibility(View.INVISIBLE);
					btn_add.setText(getText(R.string.ring));
					break;
				case 1:
					btn_add.setText(getText(R.string.connect));
					image_out.setVisibility(View.VISIBLE);
					searchRotate(image_out);
					// The button stays disabled while connecting, so action() cannot be entered
					// again until the connection succeeds or a dialog re-enables it.
					btn_add.setEnabled(false);
					// 15秒后如果仍然没有在连接状态，就取消连接
					handler.postDelayed(checkRunnable, 15000);
					break;
				case 5:
					handler.removeCallbacks(ringRunnable);
					btn_add.setText(getText(R.string.connect));// "connect"
					txt_battery.setText("0%");
					stopSearchRotate(image_out);
					image_out.setVisibility(View.INVISIBLE);
					break;
				case 3:
					myBleService.findDeviceRing();
					break;
				default:
					break;
				}

			}
			if (action.equals(GETBATTERY))
			{
				// Default 0 applies when the broadcast has no battery extra.
				int battery = intent.getIntExtra("battery", 0);
				txt_battery.setText(battery + "%");
			}
		}

	};

	/**
	 * Starting the service before binding keeps it running after unbindService in onDestroy.
	 * Binding delivers the binder to mConnection.
	 */
	private void bindBleService()
	{
		Intent serviceIntent = new Intent(this, MyBleService.class);
		startService(serviceIntent);
		bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
	}

	private String downloadUrlString = "https://updates.example/download/PanicButton_edition.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		application = (MApplication) getApplication();
		mySharedPreferences = MySharedPreferences.getInstance(this);// save data
		// Order matters: init() must look up the views before register(), because the receiver
		// writes to btn_add, image_out and txt_battery.
		checkUpdate();
		checkHaveGps();
		init();
		register();

		// bind ble service
		bindBleService();
		// myBleService is assigned here and again when the binder arrives in onServiceConnected.
		myBleService = MyBleService.getInstance();
	}

	void register()
	{
		filter = new IntentFilter(CONNECTORNOT);
		filter.addAction(GETBATTERY);
		// From API 33 the receiver can be marked not exported, so only broadcasts from inside this
		// app reach it; older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Looks up every view, restores persisted values, then attaches listeners that save each field
	 * as it changes.
	 */
	void init()
	{
		// init version code and name
		txt_versionCode = (TextView) findViewById(R.id.vision);
		txt_versionCode.setText("Panic Button V"
				+ MyStatics.getAppVersionName(this));
		// init Buttons
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_call = (ImageButton) findViewById(R.id.btn_call);
		btn_msg = (ImageButton) findViewById(R.id.btn_msg);
		btn_remove = (RelativeLayout) findViewById(R.id.remove);
		btn_add.setOnClickListener(this);
		btn_call.setOnClickListener(this);
		btn_msg.setOnClickListener(this);
		btn_remove.setOnClickListener(this);
		// init checkboxs
		callBox1 = (CheckBox) findViewById(R.id.checkBox1);
		callBox2 = (CheckBox) findViewById(R.id.checkBox2);
		msgBox1 = (CheckBox) findViewById(R.id.checkBox3);
		msgBox2 = (CheckBox) findViewById(R.id.checkBox4);
		// init image
		image_out = (ImageView) findViewById(R.id.imageout);
		// init edittexts
		edt_cal1 = (EditText) findViewById(R.id.ext_tel1);
		edt_cal2 = (EditText) findViewById(R.id.ext_tel2);
		edt_msg_cal1 = (EditText) findViewById(R.id.ext_msg_cal1);
		edt_msg_cal2 = (EditText) findViewById(R.id.ext_msg_tel2);
		edt_msg_send = (EditText) findViewById(R.id.txt_help_msg);
		// fill data
		callBox1.setChecked(mySharedPreferences.getCallCheckBoxOne());
		callBox2.setChecked(mySharedPreferences.getCallCheckBoxTwo());
		msgBox1.setChecked(mySharedPreferences.getMsgCheckBoxOne());
		msgBox2.setChecked(mySharedPreferences.getMsgCheckBoxTwo());

		// Choice 0 shows the first icon and lets the two call boxes be edited; any other value
		// shows the second icon and locks them. onClick flips the same value between 0 and 1.
		if (mySharedPreferences.get_choice_call() == 0)
		{
			btn_call.setImageResource(R.drawable.call1);
			callBox1.setEnabled(true);
			callBox2.setEnabled(true);
		} else
		{
			btn_call.setImageResource(R.drawable.call2);
			callBox1.setEnabled(false);
			callBox2.setEnabled(false);
		}
		if (mySharedPreferences.get_choice_msg() == 0)
		{
			btn_msg.setImageResource(R.drawable.msg1);
			msgBox1.setEnabled(true);
			msgBox2.setEnabled(true);
		} else
		{
			btn_msg.setImageResource(R.drawable.msg2);
			msgBox1.setEnabled(false);
			msgBox2.setEnabled(false);
		}

		// Values are restored before the watchers below are attached, so loading them does not
		// write them straight back to preferences.
		edt_cal1.setText(mySharedPreferences.getCallNumberOne());
		edt_cal2.setText(mySharedPreferences.getCallNumberTwo());
		edt_msg_cal1.setText(mySharedPreferences.getMsgNumberOne());
		edt_msg_cal2.setText(mySharedPreferences.getMsgNumberTwo());
		edt_msg_send.setText(mySharedPreferences.getMessageSend());
		// init textview
		txt_battery = (TextView) findViewById(R.id.txt_battery);

		// add listener
		edt_msg_send.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Saves after every keystroke, so preferences always match the field without a
				// separate save step.
				mySharedPreferences.saveMessageSend(editable.toString());
			}
		});
		edt_cal1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				mySharedPreferences.saveCallNumberOne(editable.toString());
			}
		});
		edt_cal2.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				mySharedPreferences.saveCallNumberTwo(editable.toString());
			}
		});
		edt_msg_cal1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				mySharedPreferences.saveMsgNumberOne(editable.toString());
			}
		});
		edt_msg_cal2.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				mySharedPreferences.saveMsgNumberTwo(editable.toString());
			}
		});
		// Each box persists its own state as soon as it is toggled.
		callBox1.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				mySharedPreferences.saveCallCheckBoxOne(isChecked);
			}
		});
		callBox2.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				mySharedPreferences.saveCallCheckBoxTwo(isChecked);
			}
		});
		msgBox1.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				mySharedPreferences.saveMsgCheckBoxOne(isChecked);
			}
		});
		msgBox2.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				mySharedPreferences.saveMsgCheckBoxTwo(isChecked);
			}
		});
	}

	/**
	 * Handles the main button according to the current status. 0 starts a fresh scan; 1 stops
	 * connecting; 2 starts ringing; 3 stops ringing; 5 retries the connection; 6 stops scanning.
	 * Any other value does nothing.
	 */
	@SuppressLint("NewApi")
	void action()// scan
	{

		deviceStatus = application.swDevices.getDeviceStatus();
		Log.i("tag", "+" + deviceStatus);
		if (deviceStatus == 0)
		{
			if (devicelist != null)
				devicelist.clear();
			Log.i("tag", "-");
			application.swDevices.setDeviceStatus(6);
			// Status 6 is set before scanning, so a second press during the scan reaches the
			// status 6 branch and stops the scan.
			scan();
			// Stops scanning after SCAN_INTERVAL.
			handler.postDelayed(stopRunnable, SCAN_INTERVAL);
			Log.i("tag", ".p///***");
		} else if (deviceStatus == 1)// 正在连接1
		{
			// Cancelling checkRunnable keeps its timeout dialog from appearing after the user has
			// already stopped the attempt.
			application.swDevices.setDeviceStatus(5);
			handler.removeCallbacks(checkRunnable);
		} else if (deviceStatus == 2)// 已连接2，开始响铃
		{
			// The device is asked to ring only when getIsStable() is true, but the label animation
			// always starts.
			application.swDevices.setDeviceStatus(3);
			if (mySharedPreferences.getIsStable())
			{
				myBleService.findDeviceRing();
			}
			btn_add.setText(getText(R.string.ringing));
			handler.removeCallbacks(ringRunnable);
			// Removing the Runnable first ensures only one 200 ms animation chain runs even after
			// repeated presses.
			handler.post(ringRunnable);
		}

		// 正在Ringing
		else if (deviceStatus == 3)// 正在响铃3
		{
			// Returns to the connected status so the next press rings again.
			application.swDevices.setDeviceStatus(2);
			myBleService.stopFindDeviceRing();
			handler.removeCallbacks(ringRunnable);
			btn_add.setText(getText(R.string.ring));
		} else if (deviceStatus == 5)// 连接失败5
		{
			// Status 1 is set before reconnecting, so the CONNECTORNOT broadcast and checkRunnable
			// see a connect in progress.
			application.swDevices.setDeviceStatus(1);
			searchRotate(image_out);
			// 如果连接失败了，如果有mac地址，就重连，如果没有mac地址，就重新开始扫描
			if (application.swDevices.getBluetoothDevice() == null)
			{
				// With no device object held, the saved address must be found again by scanning;
				// searchStopRunnable does that after 10 seconds and checkRunnable gives up after
				// 30.
				scan();
				// Stops scanning after 10 seconds.
				handler.postDelayed(searchStopRunnable, 10 * 1000);
				handler.postDelayed(checkRunnable, 30 * 1000);
			} else
			{
				application.swDevices.connect();
				handler.postDelayed(checkRunnable, 30 * 1000);
			}
		} else if (deviceStatus == 6)// 正在扫描6
		{
			// Status 0 returns the button to starting a fresh scan on the next press.
			application.swDevices.setDeviceStatus(0);
			if (MyStatics.bluetoothEnabled)
				scanManager.stopScan();
		}
	}

	/**
	 * Reuses one scan manager, stopping any scan already running so callbacks are not delivered
	 * twice, then starts the spinner and disables the main button until a dialog or broadcast
	 * re-enables it.
	 */
	@SuppressLint("NewApi")
	void scan()
	{
		if (scanManager != null)
		{
			scanManager.stopScan();
		} else
		{
			scanManager = new SWDeviceScanManager(this);
		}
		scanManager.setScanCallBack(callBack);
		btn_add.setEnabled(false);
		image_out.setVisibility(View.VISIBLE);
		searchRotate(image_out);
		Log.i("tag", "*");
		bluetoothManager = (BluetoothManager) this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothAdapter == null)
		{
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		Log.i("tag", "/");
		// A disabled adapter is switched on here, and the scan interval is set to 5 seconds.
		if (!mBluetoothAdapter.isEnabled())
		{
			mBluetoothAdapter.enable();
			SCAN_INTERVAL = 5 * 1000;
		}
		// The scan starts only when MyStatics.bluetoothEnabled is true; otherwise the timers still
		// run and report what devicelist holds.
		if (MyStatics.bluetoothEnabled)
			scanManager.startScan();
	}

	/**
	 * The remove control stops the spinner before asking for confirmation; the device is only
	 * forgotten if the user confirms.
	 */
	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{
		case R.id.btn_add:
			action();
			break;
		case R.id.remove:
			stopSearchRotate(image_out);
			showDeleteDialog(getText(R.string.delete_device).toString());
			break;
		case R.id.btn_call:
			// Example: a stored 0 becomes 1, the second icon shows, both call boxes are disabled,
			// and 1 is saved.
			flag = mySharedPreferences.get_choice_call();
			if (flag == 0)
			{
				flag = 1;
				btn_call.setImageResource(R.drawable.call2);
				callBox1.setEnabled(false);
				callBox2.setEnabled(false);
			} else
			{
				flag = 0;
				btn_call.setImageResource(R.drawable.call1);
				callBox1.setEnabled(true);
				callBox2.setEnabled(true);
			}
			mySharedPreferences.save_choice_call(flag);
			break;
		case R.id.btn_msg:
			flag = mySharedPreferences.get_choice_msg();
			if (flag == 0)
			{
				flag = 1;
				btn_msg.setImageResource(R.drawable.msg2);
				msgBox1.setEnabled(false);
				msgBox2.setEnabled(false);
			} else
			{
				flag = 0;
				btn_msg.setImageResource(R.drawable.msg1);
				msgBox1.setEnabled(true);
				msgBox2.setEnabled(true);
			}
			mySharedPreferences.save_choice_msg(flag);
			break;
		}
	}

	/**
	 * Connects to the first scanned device, then empties the list. The list must hold at least one
	 * device.
	 */
	void OneDevice()
	{
		application.swDevices.setBluetoothDevice(devicelist.get(0));
		application.swDevices.connect();
		devicelist.clear();
	}

	/**
	 * The animation is built once and reused: a full turn around the view's centre every 2000 ms,
	 * repeating without end.
	 */
	private void searchRotate(ImageView view)
	{
		view.clearAnimation();
		if (searchAnim == null)
		{
			searchAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			searchAnim.setRepeatCount(Animation.INFINITE);
			searchAnim.setDuration(2000);
			searchAnim.setInterpolator(new LinearInterpolator());
		}

		view.startAnimation(searchAnim);
	}

	Dialog dialog1, dialog2;

	private void stopSearchRotate(ImageView view)
	{
		view.clearAnimation();
	}

	/**
	 * Which dot count ringRunnable shows next: 1, 2 or 3.
	 */
	int ringChangeFlag = 1;

	/**
	 * Cycles the button text through one, two and three dots every 200 ms. For example, from flag
	 * 1 it shows "ring." and sets 2, then "ring.." and 3, then "ring..." and back to 1. It reposts
	 * itself until removed.
	 */
	Runnable ringRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (ringChangeFlag == 1)
			{
				btn_add.setText(getText(R.string.ring).toString() + ".");
				ringChangeFlag = 2;
			} else if (ringChangeFlag == 2)
			{
				btn_add.setText(getText(R.string.ring).toString() + "..");
				ringChangeFlag = 3;
			} else if (ringChangeFlag == 3)
			{
				btn_add.setText(getText(R.string.ring).toString() + "...");
				ringChangeFlag = 1;
			}
			handler.postDelayed(ringRunnable, 200);
		}
	};

	/**
	 * A single OK button hides the spinner, cancels any pending timeout and re-enables the main
	 * button.
	 */
	private void showFirstDialog(String txt)
	{
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(txt);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
				image_out.setVisibility(View.INVISIBLE);
				handler.removeCallbacks(checkRunnable);
				btn_add.setEnabled(true);
			}
		});
		myDialog.show();
	}

	private void showDeviceListDialog()
	{
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_scan_device, null);
		dialog1 = new Dialog(this, R.style.MyDialog);
		dialog1.setContentView(view);
		dialog1.setCancelable(false);
		dialog1.show();
		final Button btn_dialog_cancel = (Button) view
				.findViewById(R.id.btn_dialog_scan_cancle);

		ListView listView = (ListView) view.findViewById(R.id.listview_device);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The chosen address is saved so a later reconnect can match it in
				// searchStopRunnable and startback can pick the label.
				dialog1.dismiss();
				// 把address存起来
				mySharedPreferences.saveBluetoothAddress(devicelist
						.get(position).getAddress());
				application.swDevices.setDeviceStatus(1);
				btn_add.setText(getText(R.string.connect));
				application.swDevices.setBluetoothDevice(devicelist
						.get(position));
				application.swDevices.connect();
				devicelist.clear();
				// This timeout is 10 seconds; the retry paths use 30.
				handler.postDelayed(checkRunnable, 10000);
			}
		});
		btn_dialog_cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Cancel puts everything back to idle: spinner off, button on, list empty, status
				// 0.
				dialog1.dismiss();
				stopSearchRotate(image_out);
				btn_add.setEnabled(true);
				devicelist.clear();
				application.swDevices.setDeviceStatus(0);
			}
		});
	}

	/**
	 * On confirm, stops the ring animation, removes the device, resets the UI and status to 0, and
	 * saves an empty address, so startback later shows the scan label.
	 */
	void showDeleteDialog(String txt)
	{
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(txt);
		myDialog.setLeftButtonText(getText(R.string.cancel));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
			}
		});
		myDialog.setRightButtonText(getText(R.string.ok));
		myDialog.getRightButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				myDialog.dismiss();
				handler.removeCallbacks(ringRunnable);
				application.swDevices.remove();
				btn_add.setEnabled(true);
				btn_add.setText(getText(R.string.scan));
				txt_battery.setText("0%");
				image_out.setVisibility(View.INVISIBLE);
				stopSearchRotate(image_out);
				application.swDevices.setDeviceStatus(0);
				mySharedPreferences.saveBluetoothAddress("");
			}
		});
		myDialog.show();
	}

	/**
	 * With a saved address, the label follows the status: status 2 shows ring and status 1 shows
	 * connect, while other statuses leave it unchanged. With no saved address the button offers a
	 * scan.
	 */
	void startback()
	{
		if (!mySharedPreferences.getBluetoothAddress().equals(""))// 之前作为一个已经配对过的手机
		{
			if (application.swDevices.getDeviceStatus() == 2)
			{
				btn_add.setText(getText(R.string.ring));
			} else if (application.swDevices.getDeviceStatus() == 1)
			{
				btn_add.setText(getText(R.string.connect));// "connect"
			}
		} else
		{
			btn_add.setText(getText(R.string.scan));// "scan"
		}
	}

	/**
	 * Returning to the screen re-reads the battery when the status is in the range 2 to 4; for
	 * example, status 3 passes both checks. Status 5 retries the connection exactly as action()
	 * does.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (MyStatics.UMENG_SDK_OPEN)
			MobclickAgent.onResume(this);

		if (application.swDevices != null)
		{
			if (application.swDevices.getDeviceStatus() >= 2
					&& application.swDevices.getDeviceStatus() < 5)
			{
				application.swDevices.readBattery();
			} else if (application.swDevices.getDeviceStatus() == 5)
			{
				application.swDevices.setDeviceStatus(1);
				searchRotate(image_out);
				// 如果连接失败了，如果有mac地址，就重连，如果没有mac地址，就重新开始扫描
				if (application.swDevices.getBluetoothDevice() == null)
				{
					scan();
					// Stops scanning after 10 seconds.
					handler.postDelayed(searchStopRunnable, 10 * 1000);
					handler.postDelayed(checkRunnable, 30 * 1000);
				} else
				{
					application.swDevices.connect();
					handler.postDelayed(checkRunnable, 30 * 1000);
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{

		boolean bResult = false;
		// Only the key-down of Back is consumed, to show the exit dialog; every other event goes
		// to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				showBackDialog();
				bResult = true;
			} else
			{
				bResult = super.dispatchKeyEvent(event);
			}
		} else
		{
			bResult = super.dispatchKeyEvent(event);
		}
		return bResult;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (MyStatics.UMENG_SDK_OPEN)
			MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering and unbinding here pairs with register() and bindBleService(). Removing
		// all Handler callbacks stops any pending Runnable from touching views after destruction.
		unregisterReceiver(receiver);
		unbindService(mConnection);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void stopBleService()
	{
		Intent intent = new Intent(this, MyBleService.class);
		this.stopService(intent);
	}

	/**
	 * Exit stops the service and ends the process. Background opens the home screen, so the
	 * activity and service stay alive.
	 */
	private void showBackDialog()
	{
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(R.string.background_caution);
		myDialog.setLeftButtonText(R.string.exit);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
				stopBleService();
				System.exit(0);
			}
		});
		myDialog.setRightButtonText(R.string.background);
		myDialog.getRightButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
				Intent i = new Intent(Intent.ACTION_MAIN);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				MainActivity.this.startActivity(i);
			}
		});
		myDialog.show();
	}

	/**
	 * Fetches a version number over HTTP on a worker thread and shows the update dialog on the UI
	 * thread when the remote number is larger.
	 */
	private void checkUpdate()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				try
				{
					URL url = new URL(downloadUrlString);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					String string = inputStream2String(is);
					is.close();
					conn.disconnect();
					// Leading and trailing whitespace is trimmed first; any other non-numeric text
					// throws NumberFormatException, which is caught below and ends the check.
					int i = Integer.valueOf(string.trim());
					Log.e("", "download str:" + string);
					int code = MyStatics.getAppVersionCode(MainActivity.this);
					Log.i("tag", "i:" + i + " code:" + code);
					// Example: remote "12" with installed code 11 shows the update dialog; remote
					// "11" or lower returns silently.
					if (i <= code)
					{
						// 不升级
						return;
					} else
					{
						// 升级
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showUpdateDialog();
							}
						});
						// The dialog runs on the main thread, so this thread's loop below ends at once.
						Looper.myLooper().quit();
					}
				} catch (MalformedURLException e)
				{
					Log.e("", "hehe 11111111111");
					return;
				} catch (NumberFormatException e)
				{
					Log.e("", "hehe 22222222222");
					return;
				} catch (IOException e)
				{
					Log.e("", "hehe 33333333333");
					return;
				}
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Reads the stream in chunks of up to 4096 bytes until read returns -1, decoding each chunk
	 * with the default charset. The caller closes the stream.
	 */
	public String inputStream2String(InputStream in) throws IOException
	{
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;)
		{
			out.append(new String(b, 0, n));
		}
		return out.toString();
	}

	public void showUpdateDialog()
	{
		final MyDialog dialog = new MyDialog(this);
		dialog.setTitle(R.string.caution);
		dialog.setContent(R.string.soft_update_info);
		dialog.setLeftButtonText(R.string.cancel);
		dialog.getLeftButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setRightButtonText(R.string.soft_update_updatebtn);
		dialog.getRightButton().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// The package address is stored in preferences before DownloadService is started.
				MySharedPreferences
						.getInstance(MainActivity.this)
						.saveAPKUrl(
								"https://updates.example/download/PanicButton.apk");
				Intent downloadApk = new Intent(MainActivity.this,
						DownloadService.class);
				startService(downloadApk);
			}
		});
		dialog.show();
	}

	void showGpsDialog()
	{
		final MyDialog myDialog = new MyDialog(this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(R.string.opengps);
		myDialog.setLeftButtonText(R.string.yes);
		myDialog.getLeftButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opens the system location settings screen.
				startActivityForResult(intent, 0);
			}
		});
		myDialog.setRightButtonText(R.string.no);
		myDialog.getRightButton().setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	/**
	 * Shows the prompt only when MyStatics.isGpsOn reports location is off.
	 */
	private void checkHaveGps()
	{
		if (!MyStatics.isGpsOn(this))
			showGpsDialog();
	}
}

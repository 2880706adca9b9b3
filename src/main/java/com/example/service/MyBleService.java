/*
 * Runs as a long-lived foreground Android service that keeps one Bluetooth LE button linked to the
 * phone and turns its alarm value into phone calls and text messages to stored contacts. onCreate
 * starts a scan loop in which scanRunnable and reconFirstRunnable alternate on the main-thread
 * handler until the scan callback sees the saved address and a connect succeeds. onConnected then
 * pushes a settings sequence on a worker thread and retries unacknowledged commands through
 * application.swDevices.reDoList, while onDisconnected schedules timed reconnects. Device value 11
 * leads to doCallAndMsg, which dials through the handler and starts LocateServices; a later
 * GETMSGSEND broadcast makes doChoiceCallOrMsg send the SMS. Device, status and retry list live in
 * application.swDevices, and contact settings come from MySharedPreferences.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.comime.swdevice.DeviceListener;
import com.comime.swdevice.DeviceScanCallBack;
import com.comime.swdevice.SWDeviceScanManager;
import com.pelvivo.panicbutton.R;
import com.example.callphone.MApplication;
import com.example.callphone.MainActivity;
import com.example.manage.MyNotificationManager;
import com.example.manage.MySharedPreferences;
import com.example.manage.MyStatics;
import com.example.manage.RingManager;
import com.example.manage.SKNotificationManager;
import com.example.manage.SwDeviceNew;
import com.example.manage.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MyBleService extends Service implements DeviceListener{
	
		/**
		 * Set to the running instance in onCreate and returned by getInstance, so it stays null
		 * until the service has been created once.
		 */
		private static MyBleService myBleService=null;
		private BluetoothManager mBluetoothManager;  
	    public static String mDeviceName = ""; 
		public static String CALLPHONERUN ="android.intent.action.PHONE_STATE";
	    public static String ACTION_START ="com.example.mainactivity";
	    public static String GETMSGSEND ="getmsgsend";	 
	    
	    static String FIRST ="first";
	    public static String ACTION_BLESERVICE ="com.example.panicbutton";
	    
		AlarmManager aManager;
		 Calendar calendar ;
		
		String address;
		boolean callBox1,callBox2;
		boolean msgBox1,msgBox2;
		String msgPhoneNum1,msgPhoneNum2;
		String sendMsg;
	    public BluetoothGatt mBluetoothGatt;  
	    
	        
	    private MySharedPreferences mySharedPreferences;
	    /**
	     * Seconds since the epoch at the last disconnect; runnable30s_0 compares it with
	     * recon30NowTime to pick its retry delay.
	     */
	    long recon30StartTime;
		public SWDeviceScanManager scanManager;
		private BluetoothAdapter mBluetoothAdapter;
		/**
		 * Initialised true and not reassigned in this class; the adapter's real on/off state is
		 * kept in MyStatics.bluetoothEnabled.
		 */
		boolean bluetoothEnabled=true;		
		long getNowServiceTime;
		/**
		 * Seconds since the epoch when the service started, or when Bluetooth was last turned back
		 * on; reconFirstRunnable rescans without pause only within 5 minutes of this time.
		 */
		long startServiceTime;
		long recon30NowTime;
		
		String phoneNum1,phoneNum2;
		double latitude,longitude;
		public double latitude_0,longitude_0;
		int ring_flag=0,battery_flag=0;
		public int deviceStatus = 0;
		private LocationManagerProxy mAMapLocationManager = null;

		boolean isStable;
		public MApplication application;
		private final IBinder binder = new LocalBinder();
		RingManager ringManager;
		/**
		 * Becomes true 30 seconds after onCreate; until then the receiver ignores Bluetooth
		 * turning on, leaving the scan started by onCreate in charge.
		 */
		boolean is30s=false;
		BluetoothManager bluetoothManager;
		  /**
		   * Delay in milliseconds between starting a scan and checking its result in
		   * reconFirstRunnable.
		   */
		  int SCAN_INTERVAL=5000;
		  boolean hasScaned;
		  NotificationManager nm=null;
		  private boolean canUse=true;
		  /**
		   * Set by reconFirstRunnable when the scan callback has already stored a device for this
		   * pass, so it connects instead of scanning again.
		   */
		  boolean scanFindFlag=false;
		 
		  /**
		   * Second half of the scan loop: it ends the current scan and either connects to the
		   * device found by callBack or schedules another scan. With SCAN_INTERVAL 5000, four
		   * minutes after start and status 5 it rescans at once; six minutes after start it waits
		   * 30 seconds. A status from 2 to 4 also takes the 30-second path.
		   */
		  Runnable reconFirstRunnable = new Runnable()
		     {
		         public void run()
		         {		 
		 			if(bluetoothEnabled){
		 				// The scan is stopped before connecting, so the connection attempt does
		 				// not run alongside an active scan.
		 				scanManager.stopScan();
		 			}
		 			scanFindFlag=false;
		 			if(application.swDevices.getBluetoothDevice()!=null){
		 				scanFindFlag=true;
		 				application.swDevices.connect();
		 			}
		    		if(!scanFindFlag){ 
		    			
		    			getNowServiceTime = System.currentTimeMillis()/1000;
		    			 int status = application.swDevices.getDeviceStatus();
		    			if((getNowServiceTime - startServiceTime) < 5*60 && (status < 2 || status >= 5)){
		    				handler.post(scanRunnable);
		    			}else{
		    				handler.postDelayed(scanRunnable, 1000*30);
		    			}		    			
		    		}	
		         }
		     };		    
		     
		     /**
		      * First half of the scan loop: starts a scan and checks its result SCAN_INTERVAL
		      * milliseconds later; the two runnables keep rescheduling each other until
		      * onConnected or Bluetooth turning off removes both.
		      */
		     Runnable scanRunnable = new Runnable()
		     {
		         public void run()
		         {
		        	 scan();
		        	 handler.postDelayed(reconFirstRunnable, SCAN_INTERVAL);
		         }
		     };
		     /**
		      * Each list is indexed by device tag and holds at most the one slot that initThread
		      * adds, so only tag 0 is valid for the send-settings methods.
		      */
		     private List<Thread> sendSettingThreadList = new ArrayList<Thread>();  
		     private List<Thread> checkSendSettingThreadList = new ArrayList<Thread>();  
		     private List<Thread> warningCheckThreadList = new ArrayList<Thread>();  
		     Thread thread = null;  
		     boolean threadflag = true;  
		     @Override
		    public IBinder onBind(Intent intent)
		    {
		        return binder;
		    }
		     
		     /**
		      * Lets in-process clients that bind to the service get this instance directly and
		      * call its public methods.
		      */
		     public class LocalBinder extends Binder
		    {
		        public MyBleService getService()
		        {
		        	 Log.i("tag", "1:1");
		            return MyBleService.this;
		        }
		    }
		     
		     public static MyBleService getInstance()
			{
				return myBleService;
			}
		     @Override
		     @SuppressLint("NewApi")
			public void onCreate(){
		    	// Must run before anything else so getInstance returns this object for the rest of
		    	// the service's life.
		    	myBleService=this;    
		    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    	// Registers the call-state listener whose idle event sets call_flag, which
		    	// callPhoneRunnable needs before it dials the second number.
		    	tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		    	Log.i("tag", "1:2");
				IntentFilter intentFilter = new IntentFilter();				
				intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);//拨打电话
				intentFilter.addAction(CALLPHONERUN);//通话广播
				intentFilter.addAction(ACTION_START);
				intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); 
				intentFilter.addAction(GETMSGSEND);
				intentFilter.addAction(ACTION_BLESERVICE);
				// From API 33 a dynamic receiver must declare whether it is exported; here it gets
				// only system broadcasts and those sent by this app, and that includes the
				// notification's ACTION_START.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(receiver, intentFilter);
				}
				mySharedPreferences = MySharedPreferences.getInstance(this);		
			 	if (MyStatics.UMENG_SDK_OPEN) {
					MobclickAgent.updateOnlineConfig(this);
				}
		        // Starting point of the 5-minute fast-rescan window used by reconFirstRunnable.
		        startServiceTime = System.currentTimeMillis()/1000;  
		        
				if(nm==null){
		    		 nm=((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
		        }	
				// notification() puts the service back in the foreground with notification id 1,
				// the same id onDestroy cancels.
				stopForeground(true);
				notification();
		        if(ringManager==null){
		        ringManager = new RingManager(this);
		        }
		        aManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		        calendar = Calendar.getInstance();
		        
		        // Without BLE support, application and the scanner are never set up, and the
		        // receiver's Bluetooth branch is skipped through canUse.
		        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		        	canUse=false;
		        }else{
		        	application = (MApplication) getApplication();  
		        	
		        	// Sets is30s once 30 seconds have passed, after which the receiver may restart
		        	// scanning when Bluetooth turns on.
		        	handler.postDelayed(new Runnable() {					
						@Override
						public void run() {
							is30s=true;						
						}
					}, 30*1000);
					 
					if(scanManager==null){
			     		scanManager = new SWDeviceScanManager(this);
				      }
		         bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);  
		         if (mBluetoothAdapter == null) {  
		        		mBluetoothAdapter = bluetoothManager.getAdapter();	
		 			}
		         // enable() only asks for the adapter to turn on and returns before it is on, so
		         // the value copied just below may still be false; the later ACTION_STATE_CHANGED
		         // broadcast updates it.
		         if (!mBluetoothAdapter.isEnabled()) {
		        		mBluetoothAdapter.enable();
		        		SCAN_INTERVAL=5000;
		 			}
		         MyStatics.bluetoothEnabled = mBluetoothAdapter.isEnabled();
		        	 scanManager.setScanCallBack(callBack);
		         // Must run before startSendSettings, which calls set(0, ...) on the thread lists
		         // and would throw IndexOutOfBoundsException on an empty list.
		         initThread();
		         boolean scanflag = false;
		         // The shared device object is made once per application process and reports its
		         // events back to this service through DeviceListener.
		         if(application.swDevices==null){
		        	 application.swDevices = new SwDeviceNew(MyBleService.this, 0);
		        	 application.swDevices.setDeviceListener(MyBleService.this);
		        	 
		         }
		         
		         Log.i("tag", mySharedPreferences.getBluetoothAddress().toString());
		         // A saved address means a device was paired before; status 1 is set and the
		         // screen is told to refresh before the scan begins.
		         if( !mySharedPreferences.getBluetoothAddress().toString().equals("")
						&& mySharedPreferences.getBluetoothAddress().toString() != null){
					
					 scanflag = true;
						Log.i("tag", mySharedPreferences.getBluetoothAddress().toString());
						application.swDevices.setDeviceStatus(1);
						Intent intent = new Intent(MainActivity.CONNECTORNOT);
						sendBroadcast(intent);// 跟新界面状态
				}
				// The scan starts only when an address was saved, because callBack matches scan
				// results against that address alone.
				if(scanflag && bluetoothEnabled){			
		    		scanManager.startScan();			
				 	handler.postDelayed(reconFirstRunnable, SCAN_INTERVAL);
				 }			 
		         googleLocationAddress();
		        }
		        
	      }
		      
		     /**
		      * Handles four actions: Bluetooth state changes drive the scan and reconnect logic,
		      * ACTION_START opens the main screen, GETMSGSEND carries a location and sends the
		      * messages, and ACTION_BLESERVICE opens a package installer.
		      */
		     BroadcastReceiver receiver = new BroadcastReceiver(){
				@Override
		 		public void onReceive(Context context, Intent intent) {
		 			String action = intent.getAction();
		 			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && canUse){
		 				
		 				// The shared flag is refreshed first because scan(), runnable30s_0 and the
		 				// disconnect branch below all read it.
		 				MyStatics.bluetoothEnabled = mBluetoothAdapter.isEnabled();
		 					if(MyStatics.bluetoothEnabled){
		 						if(canUse && is30s){
		 						boolean scanflag = false;
		 				         if( !mySharedPreferences.getBluetoothAddress().toString().equals("")
		 											&& mySharedPreferences.getBluetoothAddress().toString() != null){
		 										
		 										 scanflag = true;
		 											Log.i("tag", mySharedPreferences.getBluetoothAddress().toString());
		 											application.swDevices.setDeviceStatus(1);
		 											Intent intent1 = new Intent(MainActivity.CONNECTORNOT);
		 											sendBroadcast(intent1);// 跟新界面状态
		 									}
		 									if(scanflag && bluetoothEnabled){	
		 										
		 						    		// Resetting the start time gives each re-enable a
		 						    		// fresh 5-minute window of back-to-back scans in
		 						    		// reconFirstRunnable.
		 						    		startServiceTime = System.currentTimeMillis()/1000;
			 						    	scanManager.startScan();	
		 								 	handler.postDelayed(reconFirstRunnable, SCAN_INTERVAL);
		 								 }
		 						}
		 								 
		 					}else{                                                                                               
		 							
		 						if(application.swDevices.getBluetoothDevice()!=null){
		 							application.swDevices.disconnect();
		 							}
		 							// Both loop runnables are removed so no scan or connect is
		 							// attempted while the adapter is off.
		 							handler.removeCallbacks(reconFirstRunnable);						
		 							handler.removeCallbacks(scanRunnable);	
		 							new Thread(new Runnable(){
		 								public void run() {
		 									try {
		 										// After 2 seconds the device object is removed only
		 										// if Bluetooth is still off and the status is still
		 										// 5, the value onDisconnected sets, so a quick
		 										// re-enable keeps it.
		 										Thread.sleep(2000);
		 										if(!MyStatics.bluetoothEnabled){
		 											if(application.swDevices.getBluetoothDevice()!=null){
		 												if(application.swDevices.getDeviceStatus()==5){
		 													application.swDevices.remove();
		 												}										
		 											}
		 										}
		 									} catch (InterruptedException e) {
		 										e.printStackTrace();
		 									}
		 								}
		 							}).start();
			 						
		 					}
		 				
		 			}else if(action.equals(ACTION_START)){	
		 				// Starting an activity from a non-activity context needs
		 				// FLAG_ACTIVITY_NEW_TASK.
		 				Intent intent1 = new Intent(getBaseContext(), MainActivity.class);
		 				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 				context.startActivity(intent1);
		 			
		 			}else if(action.equals(GETMSGSEND)){
		 				// The extra keys here must match those the sender uses, exactly as
		 				// written; missing coordinates fall back to 0 and a missing address to
		 				// null.
		 				latitude = intent.getDoubleExtra("latitude",0);// 获取纬度
						  longitude = intent.getDoubleExtra("longtitude",0);// 获取经度
						  address = intent.getStringExtra("address");
							
						doChoiceCallOrMsg();
					}else if(action.equals(ACTION_BLESERVICE)){
						installApk();
					}
		 			
		 		}
		 	};
		 	/**
		 	 * Looks for a package file named after the app's name string on external storage;
		 	 * without it, notification 6 is closed, otherwise the system installer view is opened
		 	 * for the file.
		 	 */
		 	private void installApk(){
			    File apkfile = new File("/sdcard/"+getString(R.string.app_name)+".apk");
			    if((!apkfile.exists())){  
			        MyNotificationManager.closeNotification(6); 	         
			    }else{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive"); 
				startActivity(i);
				}
		 	}
		 	boolean call_flag = false;
			/**
			 * Only the idle state changes anything: it sets call_flag, which callPhoneRunnable
			 * reads after its 80-second wait to see if a call has ended.
			 */
			PhoneStateListener listener = new PhoneStateListener() {  
		      public void onCallStateChanged(int state, String incomingNumber) {  
		        super.onCallStateChanged(state, incomingNumber);  
		        switch (state) {  
		        case TelephonyManager.CALL_STATE_IDLE:  
		          Log.e("tag", "挂断");  
		          call_flag=true;
		          break;  
		        case TelephonyManager.CALL_STATE_OFFHOOK:  
		          Log.e("tag", "播出电话");  
		          break;  
		        case TelephonyManager.CALL_STATE_RINGING:  
		          Log.e("tag", "响铃:来电号码" + incomingNumber);  
		          break;  
		        }  
		      }  
		    };

		/**
		 * Lazily sets up the scanner and adapter, like onCreate, so it still works if those fields
		 * were never set; the scan itself starts only while MyStatics reports Bluetooth on.
		 */
		@SuppressLint("NewApi")
		void scan(){
			if(scanManager==null){
	     		scanManager = new SWDeviceScanManager(this);
		         }
           bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothAdapter == null) {  
	        		mBluetoothAdapter = bluetoothManager.getAdapter();	
	 			}
			if (!mBluetoothAdapter.isEnabled()) {
	        		mBluetoothAdapter.enable();
	        		SCAN_INTERVAL=5000;
			}
			scanManager.setScanCallBack(callBack);
			if(MyStatics.bluetoothEnabled){
				scanManager.startScan();
			}
		}
       /**
        * Adds one null slot to each thread list the first time only, giving index 0 for the
        * send-settings methods; threadflag stops a second call from adding more.
        */
       void initThread()  
    {  
        if (threadflag)  
            {  
                threadflag = false;  
                sendSettingThreadList.add(thread);  
                warningCheckThreadList.add(thread);  
                checkSendSettingThreadList.add(thread);  
            }  
      }  
    List<BluetoothDevice> devicelist= new ArrayList<BluetoothDevice>();
	 /**
	  * Every scan result is compared with the saved address; a match is stored on the shared
	  * device object, where reconFirstRunnable picks it up on its next pass.
	  */
	 private DeviceScanCallBack callBack = new DeviceScanCallBack(){
			  public void onLeScan(BluetoothDevice device, int rssi, byte[] arg2) {		
				   if(mySharedPreferences.getBluetoothAddress().equals(device.getAddress()))
					  application.swDevices.setBluetoothDevice(device);
			  }
		 };
	/**
	 * Creates the location proxy once and turns on GPS use; gaodeChange later calls removeUpdates
	 * on this proxy.
	 */
	void gaodeLocationAddress(){
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.setGpsEnable(true);				
		}
	}	
	LocationManager googleLocationManager = null;
	/**
	 * Fetches the platform LocationManager once and keeps it in googleLocationManager.
	 */
	void googleLocationAddress(){
		if (googleLocationManager == null) {
			googleLocationManager =(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);				
		}
	}
	/**
	 * Takes a fix, runs it through Utils.getLatLng and keeps the converted coordinates in latitude
	 * and longitude; a null location leaves both unchanged.
	 */
	void googleBackAddress(Location location,int tag){
		if (location != null) {	
				
				    latitude = location.getLatitude();
				    longitude = location.getLongitude();
				     LatLng latLng = Utils.getLatLng(
								latitude, longitude);
				    latitude = latLng.latitude;
				    longitude = latLng.longitude;
					Log.e("tag", "google:"+latitude +" : "+ longitude);
					
		}
	}
    /**
     * Handles each fix on a new thread, so googleBackAddress writes the latitude fields off the
     * main thread.
     */
    LocationListener googleListener_0 = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(final Location location) {
			
			new Thread(){
				@Override
				public void run() {
					super.run();
					  
						Log.i("tag", "location");
						
						googleBackAddress(location,0);
				}
				
			}.start();
			
		}
	};
	ArrayList<LocationManagerProxy> gaodeManageList = new ArrayList<LocationManagerProxy>();
	ArrayList<AMapLocationListener> gaodePoitList = new ArrayList<AMapLocationListener>();
	/**
	 * Reverse-geocodes through the public Maps geocoding endpoint with 15-second connect and read
	 * timeouts. For 31.2 and 121.5 the query becomes latlng=31.2,121.5. It returns
	 * formatted_address from the first element of results, and an empty string on a non-200
	 * status, an empty body, no results or any network or JSON error.
	 */
	String queryAddress(Double lat,Double lon){
		  String ret = "";	 
		  HttpPost httpPost = new HttpPost(String.format(
		    "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=false",lat,lon));
		  HttpClient httpClient = new DefaultHttpClient();
		  httpClient.getParams().setParameter(
		  CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//这个方法是设置超时
		  httpClient.getParams().setParameter(
		  CoreConnectionPNames.SO_TIMEOUT, 15000);
		  try {
		   HttpResponse httpResponse = httpClient.execute(httpPost);
		   // Any status other than 200 skips parsing and falls through to the empty-string return.
		   if (httpResponse.getStatusLine().getStatusCode() == 200) {
		    HttpEntity entity = httpResponse.getEntity();
		    ret = EntityUtils.toString(entity);
		    Log.e(tag, "hehe ret :" + ret);
		    if (ret.length() > 0) {
		     JSONObject jsonObj = new JSONObject(ret);
		     JSONArray array = jsonObj.getJSONArray("results");
		   	     if (array.length() > 0) {
		    	 jsonObj = new JSONObject(array.get(0).toString());
		    
		    	return jsonObj.getString("formatted_address");
		  	    } 
		   } 

	} 
		  } catch (ClientProtocolException e) {
			  Log.e(tag, "hehe ClientProtocolException :" + ret);
		   e.printStackTrace();
		  } catch (IOException e) {
			  Log.e(tag, "hehe IOException :" + ret);
		   e.printStackTrace();
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  return "";
		 }
	private String tag = "MyBleService";
	public String city="";
	/**
	 * Keeps the city in any case, but takes the coordinates, saves the address and sends
	 * GETMSGSEND only when the fix has a non-empty address. It then removes listener_0, so only
	 * the first fix with an address causes a broadcast.
	 */
	void gaodeChange(AMapLocation aLocation,int select_gaode_map){
		city = aLocation.getCity();
		Log.i("tag", "定位："+aLocation.getLatitude()+" :"+aLocation.getLongitude());
		String address = aLocation.getAddress();
		Log.i("tag", "地址："+address);
		if(address!=null&&!address.equals("")){
			latitude = aLocation.getLatitude();
			longitude = aLocation.getLongitude();
			mySharedPreferences.saveLostLocation(address);
			Intent intent = new Intent(GETMSGSEND);
			sendBroadcast(intent);
			mAMapLocationManager.removeUpdates(listener_0);
		}
	}
	
	AMapLocationListener listener_0 = new AMapLocationListener() {
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					
				}
				public void onProviderEnabled(String provider) {
					
				}

				public void onProviderDisabled(String provider) {
				}

				public void onLocationChanged(Location arg0) {
													
				}
				// Runs gaodeChange on a new thread so the broadcast and preference write happen
				// off the callback thread.
				public void onLocationChanged(final AMapLocation aLocation) {
					Log.i("tag", "0000000000000000000000000000000000000000000000000000000000");
					   new Thread(){	
						   @Override
						public void run() {
							super.run();
							gaodeChange(aLocation,0);
						}
					   }.start();
				}
	};
	 /**
	  * Main-thread handler that runs every scan, reconnect, battery and ring runnable in this
	  * class; message 1 runs the SMS step.
	  */
	 Handler handler = new Handler(){  
		  
		    @Override  
		    public void handleMessage(Message msg) {  
		        super.handleMessage(msg);  
		        switch (msg.what) {  
		        case 1:  
		        	doChoiceCallOrMsg();
		            break;  
		        }  
		    }  
		      
		};  
	/**
	 * Each acknowledged value is removed from reDoList, so the retry loop in
	 * startCheckSendSettings stops resending it. Values 0 and 1 also set backRingFlag, which the
	 * ring check runnables poll.
	 */
	@Override
	public void onSendSuccess(int tag, int value, BluetoothDevice device) {
		application.swDevices.reDoList.remove(Integer.valueOf(value));
		switch(value){
		case 0:
			backRingFlag=false;
			Log.i("tag", "device"+tag+" stop ring  success");
			break;
		case 1:
			backRingFlag=true;
			Log.i("tag", "device"+tag+"  ring  success");
			break;
		case 6:
			Log.i("tag", "device:"+tag+"发送值6成功");
			break;
		case 32:
			Log.i("tag", "device:"+tag+"远距离发送成功");
			break;
		}
	}

	@Override
	public void onGetBattery(int tag, int battery, BluetoothDevice arg2) {
		// Setting the flag stops readbatteryRunnable from asking again.
		battery_flag=1;
		Log.i("tag", "battery:"+battery);
		Intent intent = new Intent(MainActivity.GETBATTERY);
		intent.putExtra("battery", battery);
		sendBroadcast(intent);// 跟新界面状态
	}

	@Override
	public void onGetValue(int tag, int value, BluetoothDevice device) {
		Log.i("tag", "value:"+value);
		switch(value) {	
		// Value 11 starts the alarm: RingManager is told first, then the calls and location-backed
		// messages begin.
		case 11:
			ringManager.onPopulateValue(21, 0);
			doCallAndMsg();
			break;
		case 6:
			Log.i("tag", "device" + tag + " reminder tick");	
			break;
		case 60:
			// Values 60 and 61 both count as the reply to command 9, so 9 is dropped from the
			// retry list; 60 also makes the service send 6 to the device.
			application.swDevices.sendToDevice(6);
			application.swDevices.reDoList.remove(Integer.valueOf(9));
			break;
		case 61:				
			application.swDevices.reDoList.remove(Integer.valueOf(9));
			break;
		case 30:
			Log.i("tag", "device" + tag + " wallet is opened");
			break;
		case 71:
			// The low-battery notification is throttled: with a last time of 1000, a value of 2500
			// (gap 1500) shows nothing, while 2900 (gap 1900) shows it and stores 2900.
			int nowtime = (int) MyStatics.getnowTime();
			int lastTime = mySharedPreferences.getLowBatteryLastTime();
			if (nowtime - lastTime > 1800) {
				mySharedPreferences.saveLowBatteryLastTime(nowtime);
				String string = getText(R.string.power_off).toString();
				SKNotificationManager.showNotification(this, string, string, 71, true, 25);
			}
			Log.i("tag", "device" + tag + " is low battery");
			break;
		case 72:
			Log.i("tag", "device" + tag + " is power off");
			break;
		}
	}

	@Override
	public void onConn(int arg0, BluetoothDevice arg1) {
		
	}

	@Override
	public void onConnected(int tag, BluetoothDevice device) {
		Log.i("tag", "connect");
		handler.removeCallbacks(scanRunnable);						
		handler.removeCallbacks(reconFirstRunnable);	
		scanManager.stopScan();
		application.swDevices.setDeviceStatus(2);
		application.swDevices.setBluetoothDevice(device);
		mySharedPreferences.saveBluetoothAddress(device.getAddress());
		readbattery();
		startSendSettings(0);
	}

	@Override
	public void onDisconnected(int tag, BluetoothDevice device) {
		Log.i("tag", "disconnect");
		stopSendSettings(0);
		application.swDevices.setDeviceStatus(5);
		recon30StartTime = System.currentTimeMillis()/1000;					
		handler.removeCallbacks(runnable30s_0);
		handler.postDelayed(runnable30s_0, 10*1000);		
		handler.postDelayed(new Runnable() {				
			@Override
			public void run() {
				if(MyStatics.bluetoothEnabled){
					application.swDevices.connect();
				} 
			}
		}, 500);	
		
		Intent intent = new Intent(MainActivity.CONNECTORNOT);
		sendBroadcast(intent);// 跟新界面状态
	}

	@Override
	public void onGetOADProgress(int arg0, float arg1, BluetoothDevice arg2) {
		
	}

	@Override
	public void onKeyValueSendSuccess(int arg0, BluetoothDevice arg1) {
		
	}

	@Override
	public void onGetRssi(int arg0, int arg1, BluetoothDevice arg2) {
		
	}

	@Override
	public void onGetImageVerAndType(int arg0, int arg1, char arg2,
			BluetoothDevice arg3) {
		
	}

	@Override
	public void onGetKeyValue(int arg0, byte[] arg1, BluetoothDevice arg2) {
		
	}

	@Override
	public void onGetDeviceName(int arg0, String arg1, BluetoothDevice arg2) {
		
	}
	
	/**
	 * Stops any earlier sequence for the tag, marks the link as not yet set up and clears
	 * reDoList. A worker thread then waits 1 second and sends the commands 150 ms apart, so about
	 * 1.45 seconds pass before the link is marked set up. Commands 94, 106 and 9 go on reDoList
	 * for retry; 121 does not.
	 */
	private void startSendSettings(int tag){
		stopSendSettings(tag);
		mySharedPreferences.saveIsStable(false);
		application.swDevices.reDoList.clear();
        Log.e("", "------startSendSettings-------");      
        sendSettingThreadList.set(tag, new Thread(new Runnable() {                         
            public void run() {
				try {
					Thread.sleep(1*1000);
					application.swDevices.stopAntilost();
					application.swDevices.reDoList.add(94);
					Thread.sleep(INTERVAL1);	
                    application.swDevices.sendToDevice(106);
                    application.swDevices.reDoList.add(106);
                    Thread.sleep(INTERVAL1);
                    application.swDevices.sendToDevice(9);
                    application.swDevices.reDoList.add(9);
                    Thread.sleep(INTERVAL1);
                    application.swDevices.sendToDevice(121);                    
					mySharedPreferences.saveIsStable(true);
					Intent intent = new Intent(MainActivity.CONNECTORNOT);
					sendBroadcast(intent);
					startCheckSendSettings(tag);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }  
        }));  
        sendSettingThreadList.get(tag).start();  
    }  
  
    /**
     * Interrupting cuts short the sleeps in the worker thread, which catches the
     * InterruptedException and ends; the retry thread is stopped as well.
     */
    public void stopSendSettings(int tag){  
        if(sendSettingThreadList.get(tag)!=null){  
            sendSettingThreadList.get(tag).interrupt();          
        }  
        stopCheckSendSettings(tag);  
    }  
    int INTERVAL1 = 150;  //命令发送间隔，毫秒
  
    /**
     * Resends whatever is still on reDoList in at most three rounds, count 0 to 2, 2 seconds
     * apart, and stops early once onSendSuccess has emptied the list. Each round works on a copy,
     * because onSendSuccess removes items from the shared list on another thread while this loop
     * walks it. Values 30 and 32 are sent through setAlertDistance rather than sendToDevice.
     */
    public void startCheckSendSettings(int tag){  
        checkSendSettingThreadList.set(tag,new Thread(new Runnable() {            
            public void run() {  
                int count = 0;  		 
                try {  
                    Thread.sleep(INTERVAL1);  
                    while(count <= 2&&application.swDevices.reDoList.size()>0){  
                        List<Integer> list=new ArrayList<Integer>();                           
                        for(int val : application.swDevices.reDoList){  
                            list.add(val);  
                        }         
                        if(list.size()>0){
                            for(int val : list){  
                            	if(val!=32&&val!=30){
                            		application.swDevices.sendToDevice(val);
                            	}else{
                            		application.swDevices.setAlertDistance(val);
                            		
                            	}
                                Thread.sleep(INTERVAL1);  
                            }     
                        }
                        count++;    
                        Thread.sleep(2000);
                    }  
                } catch (InterruptedException e) {  
                    e.printStackTrace();  
                }  
            }  
        }));  
        checkSendSettingThreadList.get(tag).start();  
    }  
  
    public void stopCheckSendSettings(int tag){  
        if(checkSendSettingThreadList.get(tag)!=null)  
            checkSendSettingThreadList.get(tag).interrupt();  
    }  
  
    /**
     * Keeps reconnecting while the device is disconnected and Bluetooth is on. For the first 60
     * seconds after a disconnect it retries every 10 seconds, then every 30. After a disconnect at
     * time 0, runs at 10 to 50 seconds come again after 10; the run at 60 waits 30. It stops once
     * connected or once Bluetooth is off.
     */
    Runnable runnable30s_0 = new Runnable(){                                         
        public void run() {  
    		if(!application.swDevices.isConnected()){
    			if(MyStatics.bluetoothEnabled){
    			  recon30NowTime = System.currentTimeMillis()/1000;
    			   if((recon30NowTime - recon30StartTime) < 60){
    				   handler.postDelayed(this, 10*1000);
    			   }else{
    				   handler.postDelayed(this, 30*1000);
    			   }			
    			   application.swDevices.connect();	
    			}
    		}
        }           
    };  
    
	/**
	 * Clears the received flag and reschedules the read, so repeated calls leave a single pending
	 * read 300 ms later.
	 */
	public void readbattery(){
		battery_flag=0;
		handler.removeCallbacks(readbatteryRunnable);
	    handler.postDelayed(readbatteryRunnable,300);
	}
	Runnable readbatteryRunnable = new Runnable(){                              
        public void run() {  
        	// Asks again every 3 seconds until onGetBattery sets battery_flag or the link drops.
        	if(battery_flag==0){				
	            if(application.swDevices.isConnected()){
	            	application.swDevices.readBattery();
	            	Log.i("tag", "readbattery");
	             handler.postDelayed(readbatteryRunnable,3*1000);
	            }
        	}
        }           
    };  
    /**
     * True after the device acknowledged value 1 and false after value 0; the ring check runnables
     * repeat their command until it matches the wanted state.
     */
    boolean backRingFlag = false;
	/**
	 * All four ring runnables are cancelled first so a pending stop cannot run after this start.
	 * The ring command goes out after 500 ms and the first check after 1500 ms.
	 */
	public void findDeviceRing(){
		handler.removeCallbacks(ringRunnable_0);
		handler.removeCallbacks(ringCheckRunnable_0);
		handler.removeCallbacks(stopRingRunnable_0);
		handler.removeCallbacks(stopRingCheckRunnable_0);
    		handler.postDelayed(ringRunnable_0, 500);
    		handler.postDelayed(ringCheckRunnable_0, 1500);
	}
	Runnable ringRunnable_0 = new Runnable() {                                  
        public void run() {  
        	// onConnected sets status 2 and onDisconnected sets 5, so the range 2 to 4 limits
        	// ringing to a live connection.
        	if (deviceStatus() >= 2 && deviceStatus() < 5) {
        		startRing();
        	} 
        }  
    };  
    
    int deviceStatus() {
		return application.swDevices.getDeviceStatus();
	}
    
    Runnable ringCheckRunnable_0 = new Runnable() {                     
        public void run() {  
        	// Resends the ring command every second until onSendSuccess reports value 1, and stops
        	// when the status leaves 2 to 4.
        	if (deviceStatus() >= 2 && deviceStatus() < 5) {
	            if (!backRingFlag){
	            		handler.post(ringRunnable_0);
	            		handler.postDelayed(this, 1*1000);//检测间隔时间  
	            }
        	} 
        }  
    };  
	
	private void startRing() {					
		application.swDevices.startRing();
	}
	
	private void stopRing() {
		application.swDevices.stopRing();
	}
	
	/**
	 * Mirrors findDeviceRing with the stop command, again cancelling the start runnables first so
	 * the two cannot mix.
	 */
	public void stopFindDeviceRing(){
		handler.removeCallbacks(ringRunnable_0);
		handler.removeCallbacks(stopRingRunnable_0);
		handler.removeCallbacks(ringCheckRunnable_0);
		handler.removeCallbacks(stopRingCheckRunnable_0);
		handler.postDelayed(stopRingRunnable_0, 500);
		handler.postDelayed(stopRingCheckRunnable_0, 1500);				
	}
	Runnable stopRingRunnable_0 = new Runnable() {                                  
        public void run() {  
        	if (deviceStatus() >= 2 && deviceStatus() < 5) {
        		stopRing();
        	}   
        }  
    };  
    /**
     * Resends the stop command every second while backRingFlag is still true, that is until value
     * 0 is acknowledged.
     */
    Runnable stopRingCheckRunnable_0 = new Runnable() {         
        public void run() {  
        	if (deviceStatus() >= 2 && deviceStatus() < 5) {
	            if (backRingFlag){
	            		handler.post(stopRingRunnable_0);
	            		handler.postDelayed(this, 1*1000);//检测间隔时间  
	            }
        	}
        }  
    };
	/**
	 * With one box checked and its number set, that number is dialled. With both checked,
	 * whichever single number is set is dialled. With both set, the first is dialled at once and
	 * the second 80 seconds later, but only if the phone went idle in between. A box whose number
	 * is empty dials nothing.
	 */
	void callAction() {
			phoneNum1 =mySharedPreferences.getCallNumberOne();
			phoneNum2 =mySharedPreferences.getCallNumberTwo();
			callBox1 = mySharedPreferences.getCallCheckBoxOne();
			callBox2 = mySharedPreferences.getCallCheckBoxTwo();
			Log.i("tag", "choice:" + choice_call_flag);
			if (callBox1 && !callBox2 && !phoneNum1.equals("")) {
				callPhone(phoneNum1);
			}
			if (!callBox1 && callBox2 && !phoneNum2.equals("")) {
				callPhone(phoneNum2);
			}
			if (callBox1 && callBox2) {
				if (!phoneNum1.equals("") && phoneNum2.equals("")) {
					callPhone(phoneNum1);
				} else if (phoneNum1.equals("") && !phoneNum2.equals("")) {
					callPhone(phoneNum2);
				} else if (!phoneNum1.equals("") && !phoneNum2.equals("")) {
					call_flag = false;										
					callPhone(phoneNum1);
					handler.postDelayed(callPhoneRunnable, 80 * 1000);
				}
			}
		
	}

	/**
	 * ACTION_CALL dials straight away instead of opening the dialer, and the service context needs
	 * FLAG_ACTIVITY_NEW_TASK to start it.
	 */
	void callPhone(String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ phone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	int choice_call_flag;
	int choice_msg_flag;

	/**
	 * A choice value of 0 enables each part. The call is posted to the handler after clearing any
	 * pending call and the delayed second call. The message part loads the SMS boxes and numbers
	 * into fields that doChoiceCallOrMsg reads later, resets the coordinates to -1 and starts
	 * LocateServices. No SMS is sent here; sending waits for the GETMSGSEND broadcast.
	 */
	void doCallAndMsg() {
		choice_call_flag = mySharedPreferences.get_choice_call();
		choice_msg_flag = mySharedPreferences.get_choice_msg();
			Log.e("tag", "msg:" + choice_msg_flag+"call:"+choice_call_flag);
		if (choice_call_flag == 0) {
			handler.removeCallbacks(callPhoneRunnable);
			handler.removeCallbacks(callRunnable);
			handler.post(callRunnable);
		}	
		if(choice_msg_flag == 0){	
				Log.e("tag", "msg:" + "1");					
				msgBox1 = mySharedPreferences.getMsgCheckBoxOne();
				msgBox2 = mySharedPreferences.getMsgCheckBoxTwo();			
				msgPhoneNum1 = mySharedPreferences.getMsgNumberOne();
				msgPhoneNum2 = mySharedPreferences.getMsgNumberTwo();
				boolean canMsg = false;
				if (msgBox1 && !msgPhoneNum1.equals("")) {	
					canMsg = true;
				}
				if (msgBox2 && !msgPhoneNum2.equals("")) {						
					canMsg = true;
				}
				
				if(canMsg){			
						latitude = -1;
						longitude = -1;
							Log.e("tag", "1");			
							Intent intent = new Intent(this,
									LocateServices.class);
							startService(intent);
							Log.e("tag", "2");			
				}					
		}
	}	
	/**
	 * Builds the text from the coordinates and address held by the receiver, with "help!" when no
	 * custom text is saved. For longitude 2.0, latitude 1.0 and address A, it reads "Longitude:2.0
	 * Latitude:1.0", a line "Address:A", then the custom text. The recipient choice follows
	 * callAction's rules, except that with both numbers set both get the message right away.
	 */
	void doChoiceCallOrMsg(){	
			Log.e("tag", "msg:" + "2");
		sendMsg = mySharedPreferences.getMessageSend();
		if(sendMsg.equals("")){
		sendMsg="help!";}
		sendMsg = "Longitude:" + longitude+ " Latitude:" + latitude+"\nAddress:"+address+"\n"+sendMsg;
		Log.i("tag",sendMsg);
		if (msgBox1 && !msgBox2 && !msgPhoneNum1.equals("")) {
				sendSMS(msgPhoneNum1, sendMsg);
		}
		if (!msgBox1 && msgBox2 && !msgPhoneNum2.equals("")) {	
				sendSMS(msgPhoneNum2, sendMsg);	
		}
		if (msgBox1 && msgBox2) {
			if (!msgPhoneNum1.equals("") && msgPhoneNum2.equals("")) {
				sendSMS(msgPhoneNum1, sendMsg);
			} else if (msgPhoneNum1.equals("") && !msgPhoneNum2.equals("")) {
				sendSMS(msgPhoneNum2, sendMsg);
			} else if (!msgPhoneNum1.equals("") && !msgPhoneNum2.equals("")) {
				if (sendSMS(msgPhoneNum1, sendMsg) == 1) {
					sendSMS(msgPhoneNum2, sendMsg);				
				}
			}
		}
	}

	// 发送短信
	private int sendSMS(String telNum, String msg) {
		// divideMessage splits text longer than one SMS into parts that sendMultipartTextMessage
		// sends as one message; no sent or delivery intents are given, so the result is not
		// tracked.
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> msgs = smsManager.divideMessage(msg);// 按长度拆分短信
		smsManager.sendMultipartTextMessage(telNum, null, msgs, null, null);
		// The return value is always 1, so the second recipient in doChoiceCallOrMsg is always
		// sent to after the first.
		return 1;
	}

	Runnable callRunnable = new Runnable() {
		public void run() {
			callAction();
			}
	};

	/**
	 * Dials the second number only if the phone went idle after the first call; clearing the flag
	 * afterwards keeps a later idle event from causing a repeat.
	 */
	Runnable callPhoneRunnable = new Runnable() {
		public void run() {
			if (call_flag) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ phoneNum2));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				call_flag = false;
			}
		}
	};

	/**
	 * Puts the service in the foreground under id 1. Tapping the notification broadcasts
	 * ACTION_START, which the receiver turns into opening MainActivity.
	 */
	void notification(){
		Notification notification = new Notification(R.drawable.icon_bg, getText(R.string.service_running),System.currentTimeMillis()); 
        Intent notificationIntent = new Intent(ACTION_START); 
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        //notification可拖出更多信息界面 
        notification.setLatestEventInfo(this, getText(R.string.app_name),getText(R.string.slogan), contentIntent); 
        //让该service前台运行，服务不会再轻易被系统杀掉了。 
        startForeground(1, notification); 
	}
	@Override
	public void onDestroy() {
			Intent localIntent = new Intent();
			unregisterReceiver(receiver);
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
			// Clearing every pending handler task stops the scan, reconnect, battery and ring
			// loops so none run on a destroyed service.
			handler.removeCallbacksAndMessages(null);
			this.stopForeground(true);
			this.nm.cancel(1);
			SKNotificationManager.cancelAll();
			ringManager.stopSound();
			// The service starts itself again as it is destroyed, which makes onCreate run again
			// and start a fresh scan.
			localIntent.setClass(this, MyBleService.class); // 销毁时重新启动Service
			this.startService(localIntent);
	}

}

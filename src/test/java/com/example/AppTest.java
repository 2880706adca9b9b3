package com.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.example.callphone.MApplication;
import com.example.callphone.MainActivity;
import com.example.manage.MyNotificationManager;
import com.example.manage.MySharedPreferences;
import com.example.service.MyBleService;
import com.android.internal.telephony.ISms;
import com.example.view.MyDialog;
import com.pelvivo.panicbutton.R;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Plays the phone (Robolectric) and the tag for the tests: only what Android or the tag would do.
 */
@RunWith(AppTest.Phone.class)
public abstract class AppTest {

	/**
	 * Robolectric, with the app's Apache HTTP client whole: org.apache.http comes from the class path,
	 * where the client stands ahead of android-all, and not from the few legacy classes that the
	 * framework keeps, which would mix with the client's own over HTTPS.
	 */
	public static class Phone extends RobolectricTestRunner {
		public Phone(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The trailing dot limits the exclusion to org.apache.http and its subpackages.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/**
	 * The tag's fixed address; notifyConnection and the saved address are compared against it.
	 */
	protected static final String TAG_ADDRESS = "AA:BB:CC:DD:EE:01";
	protected Application app;
	protected MySharedPreferences prefs;
	protected BluetoothAdapter adapter;
	protected ServiceController<MyBleService> serviceController;
	protected MyBleService service;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected BluetoothDevice tag;
	private HttpServer server;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		// Without this feature the service has no adapter or tag.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The phone's SMS service, which SmsManager asks for the subscription; ShadowSmsManager sends.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		prefs = MySharedPreferences.getInstance(app);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The shadow of this device records every Gatt opened to it, which gatt() reads.
		tag = adapter.getRemoteDevice(TAG_ADDRESS);
		shadowOf(tag).setName("PanicTag-01");
	}

	@After
	public void tearDownPhone() {
		// The app caches its NotificationManager in statics; the next test has a new phone.
		MyNotificationManager.closeNotification();
		// Only serve() starts a server; stopping it frees port 443 for the next test.
		if (server != null) {
			// 0: stop at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	protected void startService() {
		// create() runs onCreate only; onStartCommand is not called.
		serviceController = Robolectric.buildService(MyBleService.class).create();
		service = serviceController.get();
		// bindService from the activity then receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyBleService.class),
				service.onBind(null));
	}

	protected void launch() {
		// Launched as the launcher would, so the activity gets the launcher intent.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		activity = controller.get();
		idle();
	}

	protected static void idle() {
		// Runs only tasks already due on the paused main looper; delayed ones wait for advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void advance(long millis) {
		// Moves the looper's clock forward and runs what comes due, such as the end of a 5 s scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits in real time for the app's background threads, running the main looper meanwhile. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s, before the final assert fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static MyDialog dialog() {
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	protected static String content(MyDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.text_content)).getText().toString();
	}

	protected MApplication application() {
		return (MApplication) app;
	}

	protected void scanFinds(BluetoothDevice device) {
		// Every registered LE scan callback sees the device at -50 dBm with an empty scan record.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -50, new byte[0]);
		}
	}

	protected BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(tag).getBluetoothGatts();
		// Each connection adds a Gatt; the last one is the current connection.
		return gatts.get(gatts.size() - 1);
	}

	/**
	 * A test compares this count to see whether a new connection was opened.
	 */
	protected int gattCount() {
		return shadowOf(tag).getBluetoothGatts().size();
	}

	/** The tag answers the latest connection and the app sends it its settings. */
	protected void tagConnects() throws InterruptedException {
		shadowOf(gatt()).notifyConnection(TAG_ADDRESS);
		// Connected means the button reads Ring and every settings command has been confirmed.
		await(() -> text(R.id.btn_add).equals("Ring") && application().swDevices.reDoList.isEmpty());
	}

	/** The tag answers the battery read, through the latest connection's callback. */
	protected void tagSendsBattery(int level) {
		// The standard Battery Level characteristic; its one byte is the percent.
		BluetoothGattCharacteristic battery = characteristic("00002a19-0000-1000-8000-00805f9b34fb", level);
		shadowOf(gatt()).getGattCallback().onCharacteristicRead(gatt(), battery, battery.getValue(), BluetoothGatt.GATT_SUCCESS);
		idle();
	}

	/** The tag notifies a value on its command characteristic. */
	protected void tagNotifies(int value) {
		// One byte on the tag's command characteristic carries the event code.
		BluetoothGattCharacteristic command = characteristic("0000ffe1-0000-1000-8000-00805f9b34fb", value);
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), command, command.getValue());
		idle();
	}

	private static BluetoothGattCharacteristic characteristic(String uuid, int value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
		// The cast keeps the low 8 bits: 200 arrives as -56.
		characteristic.setValue(new byte[] { (byte) value });
		return characteristic;
	}

	/** Start, press Scan and let the scan find these tags for its 5 s. */
	protected void scan(BluetoothDevice... found) {
		startService();
		launch();
		click(R.id.btn_add);
		for (BluetoothDevice device : found) {
			scanFinds(device);
		}
		// Advancing past the 5 s scan ends it and shows the list.
		advance(5000);
	}

	/** Picks the first tag of the list. */
	protected void pick() {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview_device);
		// The view passed is null, so the item listener must go by position alone.
		list.performItemClick(null, 0, 0);
		idle();
	}

	/** Start, Scan, pick the tag from the list and let it connect. */
	protected void pair() throws InterruptedException {
		scan(tag);
		pick();
		tagConnects();
	}

	/**
	 * Plays the update and geocoding addresses over HTTPS (the hosts file points their names here;
	 * the build trusts the certificate of server.p12).
	 */
	protected void serve(String path, int status, String body) throws Exception {
		// One server per test, started by the first call; later calls only add paths.
		if (server == null) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			// Store and key password must match the ones server.p12 was made with.
			keys.load(AppTest.class.getResourceAsStream("/server.p12"), "testpass".toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "testpass".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			// Default trust and randomness; the server asks no client certificate.
			tls.init(keyManagers.getKeyManagers(), null, null);
			// 443 is the default HTTPS port, so the app's URLs need no port.
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
			server.start();
		}
		// A path can be registered once per server; serving the same path twice throws.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// An empty body gives length 0, which this server sends as chunked of any length, not
			// as no body.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}
}

/*
 * Robolectric tests of the tag as seen from the activity and MyBleService: pairing through the
 * scan dialog, the row names, the ring command and its label animation, the battery answer,
 * reconnects after a drop, and settings that are resent until written. AppTest helpers drive the
 * shadow GATT and the main looper's clock, and the checks read the button texts, the dialogs, the
 * latest written byte and swDevices' state.
 */
package com.example.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.example.AppTest;
import com.pelvivo.panicbutton.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TagTest extends AppTest {

	@Test
	public void scanListsTagsAndPairsThePickedOne() throws Exception {
		pair();
		assertEquals(TAG_ADDRESS, prefs.getBluetoothAddress());
		// After pairing, the device status is 2; cancelling the scan sets it back to 0.
		assertEquals(2, application().swDevices.getDeviceStatus());
	}

	@Test
	public void scanRowsNameTheTagAndCancelResets() throws Exception {
		scan(tag, adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"));
		Dialog list = ShadowDialog.getLatestDialog();
		ListView listView = list.findViewById(R.id.listview_device);
		TextView row = (TextView) listView.getAdapter().getView(0, null, listView);
		assertEquals("PanicTag_CCDDEE01", row.getText().toString());
		// A tag that advertises no name.
		row = (TextView) listView.getAdapter().getView(1, null, listView);
		// With no advertised name, the row is "_" plus the last eight hex digits of the address
		// with the colons dropped: AA:BB:CC:DD:EE:02 gives "_CCDDEE02".
		assertEquals("_CCDDEE02", row.getText().toString());
		list.findViewById(R.id.btn_dialog_scan_cancle).performClick();
		assertFalse(list.isShowing());
		assertEquals(0, application().swDevices.getDeviceStatus());
		assertTrue(activity.findViewById(R.id.btn_add).isEnabled());
	}

	@Test
	public void scanWithoutTagsSaysNoDevice() {
		scan();
		assertEquals("No device found", content(dialog()));
	}

	@Test
	public void ringIsResentEachSecondUntilTheTagConfirms() throws Exception {
		pair();
		// The result 257 is GATT_FAILURE, so ring writes fail until the result is set to 0,
		// GATT_SUCCESS.
		shadowOf(gatt()).setWriteCharacteristicResult(257);
		click(R.id.btn_add);
		// The label gains a dot every 200 ms while the ring is unconfirmed.
		assertEquals("Ring.", text(R.id.btn_add));
		advance(200);
		assertEquals("Ring..", text(R.id.btn_add));
		advance(2300);
		assertFalse(Arrays.equals(new byte[] { 1 }, shadowOf(gatt()).getLatestWrittenBytes()));
		shadowOf(gatt()).setWriteCharacteristicResult(0);
		// Within a second of writes succeeding, the byte 1 is resent and lands.
		advance(1000);
		assertArrayEquals(new byte[] { 1 }, shadowOf(gatt()).getLatestWrittenBytes());

		click(R.id.btn_add);
		assertEquals("Ring", text(R.id.btn_add));
		advance(600);
		// A second click sends the stop byte 0, and the label returns to "Ring".
		assertArrayEquals(new byte[] { 0 }, shadowOf(gatt()).getLatestWrittenBytes());

		// The screen closed while ringing animates no more.
		click(R.id.btn_add);
		String ringing = text(R.id.btn_add);
		controller.pause().stop().destroy();
		advance(200);
		assertEquals(ringing, text(R.id.btn_add));
	}

	@Test
	public void batteryAnswerIsShown() throws Exception {
		pair();
		tagSendsBattery(87);
		assertEquals("87%", text(R.id.txt_battery));
	}

	@Test
	public void droppedTagIsRetriedThenConnectWaitsAndFails() throws Exception {
		pair();
		shadowOf(gatt()).notifyDisconnection(TAG_ADDRESS);
		idle();
		assertEquals("Connect", text(R.id.btn_add));
		assertEquals("0%", text(R.id.txt_battery));
		// The first retry gatt comes after 500 ms, the next after 10 s more; a Connect click opens
		// a fourth, and 30 s later the failure dialog shows.
		advance(500);
		assertEquals(2, gattCount());
		advance(10000);
		assertEquals(3, gattCount());
		click(R.id.btn_add);
		assertEquals(4, gattCount());
		advance(30000);
		assertEquals("Connection failed, please try again", content(dialog()));
	}

	@Test
	public void serviceReconnectsTheSavedTagByItself() throws Exception {
		// The saved address alone lets the service find the tag by scanning and connect within 5
		// s, with no pick.
		prefs.saveBluetoothAddress(TAG_ADDRESS);
		startService();
		launch();
		assertEquals("Connect", text(R.id.btn_add));
		scanFinds(tag);
		advance(5000);
		tagConnects();
	}

	@Test
	public void settingsAreResentUntilConfirmedAnd60Or61ClearThePending9() throws Exception {
		scan(tag);
		pick();
		shadowOf(gatt()).setWriteCharacteristicResult(257);
		shadowOf(gatt()).notifyConnection(TAG_ADDRESS);
		await(() -> text(R.id.btn_add).equals("Ring"));
		// Failed writes leave 94, 106 and 9 pending; the notification 61 drops 9, and successful
		// writes empty the rest.
		assertEquals(Arrays.asList(94, 106, 9), application().swDevices.reDoList);
		tagNotifies(61);
		assertEquals(Arrays.asList(94, 106), application().swDevices.reDoList);
		shadowOf(gatt()).setWriteCharacteristicResult(0);
		await(() -> application().swDevices.reDoList.isEmpty());
		tagNotifies(60);
		// The notification 60 leads to the byte 6 being written.
		assertArrayEquals(new byte[] { 6 }, shadowOf(gatt()).getLatestWrittenBytes());
	}
}

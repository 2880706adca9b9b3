/*
 * Robolectric tests of what a panic does in MyBleService: sound on the tag's notification, phone
 * calls to the ticked call numbers, and a text with the location and address sent by
 * LocateServices. The numbers and ticks helpers write the four numbers and four checkboxes through
 * prefs, and some tests set the service's fields directly instead. The calledNumber helper reads
 * back the next started activity, and the sms helper reads back the shadow SmsManager. The
 * last-sent text params are cleared before each test and before each table row, so a null result
 * means nothing was sent since.
 */
package com.example.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.example.AppTest;
import com.pelvivo.panicbutton.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class PanicTest extends AppTest {

	private static final String GEOCODE = "/maps/api/geocode/json";

	/**
	 * Takes the next started activity off the queue and returns null if there is none. Any
	 * activity found must be ACTION_CALL, and the result is the part of its data URI after the
	 * scheme, such as "111".
	 */
	private String calledNumber() {
		Intent call = shadowOf(app).getNextStartedActivity();
		assertTrue(call == null || Intent.ACTION_CALL.equals(call.getAction()));
		return call == null ? null : call.getData().getSchemeSpecificPart();
	}

	@Before
	public void noSmsYet() {
		sms().clearLastSentMultipartTextMessageParams();
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private void numbers(String call1, String call2, String msg1, String msg2) {
		prefs.saveCallNumberOne(call1);
		prefs.saveCallNumberTwo(call2);
		prefs.saveMsgNumberOne(msg1);
		prefs.saveMsgNumberTwo(msg2);
	}

	private void ticks(boolean call1, boolean call2, boolean msg1, boolean msg2) {
		prefs.saveCallCheckBoxOne(call1);
		prefs.saveCallCheckBoxTwo(call2);
		prefs.saveMsgCheckBoxOne(msg1);
		prefs.saveMsgCheckBoxTwo(msg2);
	}

	@Test
	public void panicPressSoundsCallsAndTextsTheLocation() throws Exception {
		// The first result's formatted_address becomes the Address line of the text.
		serve(GEOCODE, 200, "{\"results\":[{\"formatted_address\":\"1 Test Street\"}]}");
		numbers("111", "", "333", "");
		ticks(true, false, true, false);
		prefs.save_choice_msg(0);
		prefs.saveMessageSend("come quickly");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.5);
		fix.setLongitude(2.5);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		pair();
		// Drops the services started while pairing, so the next started service read below is the
		// one the press started.
		shadowOf(app).clearStartedServices();

		// The notification value 11 starts the sound, the call and the locating checked below.
		tagNotifies(11);
		// The SoundPool is read from ringManager's private field "sp" by reflection.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(service.ringManager, "sp"));
		assertTrue(sounds.wasResourcePlayed(R.raw.didi));
		assertEquals("111", calledNumber());
		Intent locate = shadowOf(app).getNextStartedService();
		assertEquals(LocateServices.class.getName(), locate.getComponent().getClassName());
		// The started intent is only recorded, so LocateServices is built from it and run here.
		Robolectric.buildService(LocateServices.class, locate).create().startCommand(0, 1);
		// The text goes out after the geocode lookup, so the test waits for it.
		await(() -> sms().getLastSentMultipartTextMessageParams() != null);
		ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
		assertEquals("333", sent.getDestinationAddress());
		// Longitude 2.5, then latitude 1.5, the address and the saved message, each on its own
		// line; the parts are joined because a multipart send may split the text.
		assertEquals("Longitude:2.5 Latitude:1.5\nAddress:1 Test Street\ncome quickly", String.join("", sent.getParts()));
	}

	@Test
	public void locationComesFromTheNextUpdateWithoutALastFix() throws Exception {
		// An empty results array leaves the Address line blank.
		serve(GEOCODE, 200, "{\"results\":[]}");
		startService();
		service.msgBox1 = true;
		service.msgPhoneNum1 = "333";
		service.msgPhoneNum2 = "";
		// No last known fix is set, so no text can go until the update simulated below.
		Robolectric.buildService(LocateServices.class).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(3);
		fix.setLongitude(4);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(fix);
		await(() -> sms().getLastSentMultipartTextMessageParams() != null);
		// No message was saved in this test, and the text ends in "help!".
		assertEquals("Longitude:4.0 Latitude:3.0\nAddress:\nhelp!",
				String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
		// Lets delayed work run, then checks that GETMSGSEND was broadcast exactly once.
		Thread.sleep(500);
		idle();
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> MyBleService.GETMSGSEND.equals(sent.getAction())).count());
	}

	@Test
	public void callRuleCallsTheTickedNumbers() {
		startService();
		numbers("111", "222", "", "");
		ticks(true, false, false, false);
		service.callAction();
		assertEquals("111", calledNumber());
		ticks(false, true, false, false);
		service.callAction();
		assertEquals("222", calledNumber());
		ticks(false, false, false, false);
		service.callAction();
		assertNull(calledNumber());

		// With both ticked and one number empty, the non-empty number is the one called.
		ticks(true, true, false, false);
		numbers("", "222", "", "");
		service.callAction();
		assertEquals("222", calledNumber());
		numbers("111", "", "", "");
		service.callAction();
		assertEquals("111", calledNumber());
	}

	@Test
	public void bothTickedCallsTheSecondOnlyOnceTheFirstCallHasEnded() {
		startService();
		numbers("111", "222", "", "");
		ticks(true, true, false, false);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		service.callAction();
		assertEquals("111", calledNumber());
		// While the line is off hook, 80 s pass and no second call is placed.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		advance(80 * 1000);
		assertNull(calledNumber());

		service.callAction();
		assertEquals("111", calledNumber());
		// With the line idle, 222 is called 80 s after this callAction: not at 79 s, but at 80 s.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		advance(79 * 1000);
		assertNull(calledNumber());
		advance(1000);
		assertEquals("222", calledNumber());
	}

	@Test
	public void smsRuleTextsTheTickedNumbersAndAnEmptyMessageSaysHelp() {
		startService();
		// An empty saved message makes each text end in "\nhelp!".
		prefs.saveMessageSend("");
		// Columns are box 1, box 2, number 1, number 2 and the expected last destination, where
		// null means no text. When both are ticked with both numbers, only the last send, 444, is
		// seen.
		String[][] cases = { { "1", "0", "333", "444", "333" }, { "0", "1", "333", "444", "444" },
				{ "1", "1", "", "444", "444" }, { "1", "1", "333", "", "333" }, { "1", "1", "333", "444", "444" },
				{ "0", "0", "333", "444", null }, { "1", "0", "", "444", null } };
		for (String[] c : cases) {
			noSmsYet();
			service.msgBox1 = c[0].equals("1");
			service.msgBox2 = c[1].equals("1");
			service.msgPhoneNum1 = c[2];
			service.msgPhoneNum2 = c[3];
			service.doChoiceCallOrMsg();
			ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
			// The joined row is the failure message, so a failing case names itself.
			assertEquals(String.join(",", c), c[4], sent == null ? null : sent.getDestinationAddress());
			if (sent != null) {
				assertTrue(String.join("", sent.getParts()).endsWith("\nhelp!"));
			}
		}
	}

	@Test
	public void smsOffOrNoTickedNumberStartsNoLocating() {
		startService();
		numbers("", "", "333", "");
		// Only message box 2 is ticked, and its number is empty.
		ticks(false, false, false, true);
		prefs.save_choice_msg(0);
		service.doCallAndMsg();
		// Choice 1 is paired with a ticked box and the number "333".
		prefs.save_choice_msg(1);
		ticks(false, false, true, false);
		service.doCallAndMsg();
		Intent started;
		// Drains every started service; each must be MyBleService, so no LocateServices was
		// started.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(MyBleService.class.getName(), started.getComponent().getClassName());
		}
	}
}

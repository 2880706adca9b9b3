/*
 * Checks RingManager's sound rules through a SoundPool shadow that hands out stream ids and
 * records stopped streams: the sound for each event code, a music volume of at least half, the
 * stopping of every stream, silence during a call, and a muted alarm when system sounds are off.
 */
package com.example.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.telephony.TelephonyManager;

import com.example.AppTest;
import com.pelvivo.panicbutton.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every SoundPool in these tests, including the one RingManager creates, uses StreamsSoundPool.
 */
@Config(shadows = RingManagerTest.StreamsSoundPool.class)
public class RingManagerTest extends AppTest {

	/** The phone's SoundPool, with a new id for each stream it plays and a record of the streams stopped. */
	@Implements(SoundPool.class)
	public static class StreamsSoundPool extends ShadowSoundPool {
		/**
		 * Stream ids run 1, 2, 3… in the order sounds are played.
		 */
		int streams;
		final List<Integer> stopped = new ArrayList<Integer>();

		@Override
		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate,
				int playerIId) {
			// The parent keeps its record of played resources, which wasResourcePlayed reads.
			super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
			return ++streams;
		}

		@Implementation
		protected void stop(int streamID) {
			// Only records the id; nothing actually plays.
			stopped.add(streamID);
		}
	}

	@Test
	public void eachEventPlaysItsSoundAtHalfVolumeAtLeastButNotDuringACall() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// System sounds are on (5) while music is low (1), so playing has to raise the music
		// volume.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		RingManager ringManager = new RingManager(app);
		// Reads RingManager's private field sp to reach its SoundPool's shadow.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(ringManager, "sp"));
		int half = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;

		int[][] cases = { { 11, R.raw.cat }, { 71, R.raw.dog }, { 30, R.raw.pao }, { 88, R.raw.cat },
				{ 21, R.raw.didi } };
		for (int[] c : cases) {
			sounds.clearPlayed();
			ringManager.onPopulateValue(c[0], 0);
			assertTrue("event " + c[0], sounds.wasResourcePlayed(c[1]));
			// Each sound leaves music at no less than half of its maximum.
			assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= half);
		}
		// Event 10 stops everything played so far: streams 1 to 5, one for each case.
		ringManager.onPopulateValue(10, 0);
		List<Integer> stopped = ((StreamsSoundPool) sounds).stopped;
		for (int stream = 1; stream <= cases.length; stream++) {
			assertTrue("stream " + stream, stopped.contains(stream));
		}

		sounds.clearPlayed();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Lets RingManager hear the ringing call state before the next event.
		idle();
		ringManager.onPopulateValue(11, 0);
		assertFalse(sounds.wasResourcePlayed(R.raw.cat));
	}

	@Test
	public void mutedSystemSoundsMuteTheAlarm() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With system sounds at 0, event 11 sets the music volume to 0 as well, even though it was
		// 8.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		new RingManager(app).onPopulateValue(11, 0);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}

package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends AppTest {

	/** What the framework does when the user drags a bar. */
	static void drag(VoiceTransActivity activity, int id, int progress) {
		SeekBar bar = activity.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	static int speechRatePercent() {
		Bundle params = ReflectionHelpers.getField(VoiceTransActivity.tts, "mParams");
		return params.getInt("rate");
	}

	@Test
	public void speakerSpeaksTheOutputInItsLanguageAtTheChosenRate() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		VoiceTransActivity activity = launch().get();
		drag(activity, R.id.seekBarSpeed, 4);

		type(activity, R.id.editTextTrans, "");
		click(activity, R.id.imageButtonSpeaker);
		assertNull(shadowOf(VoiceTransActivity.tts).getLastSpokenText());

		type(activity, R.id.editTextTrans, "good morning");
		click(activity, R.id.imageButtonSpeaker);
		assertEquals("good morning", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
		assertEquals(Locale.ENGLISH, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
		assertEquals(50, speechRatePercent());

		type(activity, R.id.editTextTrans, "좋은 아침");
		click(activity, R.id.imageButtonSpeaker);
		assertEquals("좋은 아침", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
		assertEquals(Locale.KOREAN, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(VoiceTransActivity.tts).getQueueMode());
	}

	@Test
	public void volumeBarAndKeysSetTheMusicStream() throws Exception {
		AudioManager audio = context().getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		VoiceTransActivity activity = launch().get();
		SeekBar bar = activity.findViewById(R.id.seekBarVolume);

		drag(activity, R.id.seekBarVolume, 3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("3/" + max, text(activity, R.id.textViewVolume));

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, bar.getProgress());
		assertEquals("4/" + max, text(activity, R.id.textViewVolume));

		drag(activity, R.id.seekBarVolume, max);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(max + "/" + max, text(activity, R.id.textViewVolume));

		drag(activity, R.id.seekBarVolume, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, bar.getProgress());
		assertEquals("0/" + max, text(activity, R.id.textViewVolume));
	}

	@Test
	public void speechSpeedIsShownSavedAndRestored() throws Exception {
		ActivityController<VoiceTransActivity> controller = launch();
		drag(controller.get(), R.id.seekBarSpeed, 2);
		assertEquals("X 0.3", text(controller.get(), R.id.textViewSpeed));

		controller.pause().stop().destroy();
		assertEquals("0.3", prefs().getString("SPEECH_SPEED", ""));

		VoiceTransActivity again = launch().get();
		assertEquals("X 0.3", text(again, R.id.textViewSpeed));
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() throws Exception {
		VoiceTransActivity activity = launch().get();

		activity.onBackPressed();
		assertEquals(string(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	static long adRequests() {
		return ShadowLog.getLogsForTag("WanAds").stream().filter(log -> log.type == Log.INFO && log.msg.contains("requested")).count();
	}

	@Test
	public void adsShowOnResumeAndEveryTenSecondsWhileResumed() throws Exception {
		ActivityController<VoiceTransActivity> controller = launch();
		assertEquals(1, adRequests());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, adRequests());

		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(2, adRequests());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(2, adRequests());

		controller.resume();
		assertEquals(3, adRequests());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(4, adRequests());

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(4, adRequests());
	}
}

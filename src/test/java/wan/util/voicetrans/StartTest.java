package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void launchBindsEveryViewCountsTheRunAndSetsUpSpeech() throws Exception {
		prefs().edit().putInt("RUN", 7).commit();
		AudioManager audio = context().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);

		VoiceTransActivity activity = launch().get();

		int[] ids = { R.id.textViewTitle, R.id.editText, R.id.imageButtonMic, R.id.buttonTranslate, R.id.buttonTranslateSpeak,
				R.id.editTextTrans, R.id.imageButtonSpeaker, R.id.textViewVolume, R.id.seekBarVolume, R.id.textViewSpeed, R.id.seekBarSpeed };
		for (int id : ids) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals(8, prefs().getInt("RUN", 0));
		assertEquals("4/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), text(activity, R.id.textViewVolume));
		assertEquals("X 1.0", text(activity, R.id.textViewSpeed));
		assertNotNull(activity.apiKey1);
		assertNotNull(activity.updateThread);

		// The engine reports that it is ready
		shadowOf(VoiceTransActivity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.ENGLISH, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
	}
}

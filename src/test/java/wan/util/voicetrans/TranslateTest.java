package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest extends AppTest {

	@Test
	public void translateShowsAndCachesTheResult() throws Exception {
		VoiceTransActivity activity = launch().get();
		type(activity, R.id.editText, "안녕 친구!");

		click(activity, R.id.buttonTranslate);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		await(activity.translateThread);

		assertEquals("annyeong chingu!", text(activity, R.id.editTextTrans));
		assertEquals("annyeong chingu!", prefs().getString(VoiceTransActivity.CACHE_PREFIX + "안녕 친구!", ""));
		assertFalse(loading.isShowing());
	}

	@Test
	public void cachedTextTranslatesOfflineAndOtherInputIsRefused() throws Exception {
		prefs().edit().putString(VoiceTransActivity.CACHE_PREFIX + "고마워", "thank you").commit();
		VoiceTransActivity activity = launch().get();
		setOnline(false);

		type(activity, R.id.editText, "고마워");
		click(activity, R.id.buttonTranslate);
		await(activity.translateThread);
		assertEquals("thank you", text(activity, R.id.editTextTrans));

		type(activity, R.id.editText, "사과");
		click(activity, R.id.buttonTranslate);
		assertEquals(string(R.string.str_no_internet), ShadowToast.getTextOfLatestToast());
		assertEquals("thank you", text(activity, R.id.editTextTrans));

		setOnline(true);
		Thread last = activity.translateThread;
		type(activity, R.id.editText, "");
		click(activity, R.id.buttonTranslate);
		assertEquals(last, activity.translateThread);

		char[] longText = new char[101];
		Arrays.fill(longText, '가');
		type(activity, R.id.editText, new String(longText));
		click(activity, R.id.buttonTranslate);
		await(activity.translateThread);
		assertEquals(string(R.string.str_error_length_limit), text(activity, R.id.editTextTrans));
	}

	@Test
	public void translateAndSpeakSpeaksTheResult() throws Exception {
		VoiceTransActivity activity = launch().get();
		type(activity, R.id.editText, "사랑");

		click(activity, R.id.buttonTranslateSpeak);
		await(activity.translateThread);

		assertEquals("sarang", text(activity, R.id.editTextTrans));
		assertEquals("sarang", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
		assertEquals(Locale.ENGLISH, shadowOf(VoiceTransActivity.tts).getCurrentLanguage());
	}

	@Test
	public void voiceInputTranslatesAndSpeaksTheBestMatch() throws Exception {
		VoiceTransActivity activity = launch().get();

		click(activity, R.id.imageButtonMic);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		assertEquals("ko-KR", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(string(R.string.str_speak_korean), started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("바다", "바닥")));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		await(activity.translateThread);

		assertEquals("바다", text(activity, R.id.editText));
		assertEquals("bada", text(activity, R.id.editTextTrans));
		assertEquals("bada", shadowOf(VoiceTransActivity.tts).getLastSpokenText());
	}

	@Test
	public void voiceInputWithoutRecognizerSaysSo() throws Exception {
		VoiceTransActivity activity = launch().get();
		shadowOf(activity.getApplication()).checkActivities(true);

		click(activity, R.id.imageButtonMic);

		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(string(R.string.str_no_google_voice), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fallbackTranslatesWhenThePrimaryGivesNothingAndReportsWhenBothFail() throws Exception {
		// Started offline: no API keys are set, so the primary call gives nothing
		setOnline(false);
		VoiceTransActivity activity = launch().get();
		setOnline(true);
		type(activity, R.id.editText, "하늘");
		click(activity, R.id.buttonTranslate);
		await(activity.translateThread);
		assertEquals("haneul", text(activity, R.id.editTextTrans));
		assertEquals("haneul", prefs().getString(VoiceTransActivity.CACHE_PREFIX + "하늘", ""));

		System.setProperty("standin.unavailable", "true");
		type(activity, R.id.editText, "바람");
		click(activity, R.id.buttonTranslate);
		await(activity.translateThread);
		assertEquals(string(R.string.str_error_temp), text(activity, R.id.editText));
		int[] controls = { R.id.editText, R.id.imageButtonMic, R.id.buttonTranslate, R.id.buttonTranslateSpeak };
		assertEquals("", prefs().getString(VoiceTransActivity.CACHE_PREFIX + "바람", ""));
		for (int id : controls) {
			assertFalse(activity.findViewById(id).isEnabled());
		}

		// The error stays for a while, then the text and the controls come back for another try
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("바람", text(activity, R.id.editText));
		for (int id : controls) {
			assertTrue(activity.findViewById(id).isEnabled());
		}
	}

	@Test
	public void parseTranslationReadsEachShape() {
		assertEquals("hello", VoiceTransActivity.parseTranslation("[{\"translations\":[{\"text\":\"hello\",\"to\":\"en\"}]}]"));
		assertEquals(0, VoiceTransActivity.resultCode);
		assertEquals("denied", VoiceTransActivity.parseTranslation("{\"error\":{\"code\":401000,\"message\":\"denied\"}}"));
		assertEquals(401000, VoiceTransActivity.resultCode);
		assertEquals("Unknown", VoiceTransActivity.parseTranslation("\"hello\""));
		assertEquals(-1, VoiceTransActivity.resultCode);
	}
}

package wan.util.voicetrans;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Launches the app as the launcher does, waits for its worker threads, and closes what a test
 * launched, as the device would.
 */
abstract class AppTest {

	final List<ActivityController<VoiceTransActivity>> launched = new ArrayList<>();

	@After
	public void closeLaunched() throws Exception {
		System.clearProperty("standin.unavailable");
		System.clearProperty("standin.store.version");
		for (ActivityController<VoiceTransActivity> controller : launched) {
			VoiceTransActivity activity = controller.get();
			await(activity.updateThread);
			await(activity.translateThread);
			if (!activity.isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	Application context() {
		return RuntimeEnvironment.getApplication();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** The activity that the manifest names as launcher, created, started and resumed. */
	@SuppressWarnings("unchecked")
	ActivityController<VoiceTransActivity> launch() throws Exception {
		Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ComponentName component = intent.getComponent();
		Class<VoiceTransActivity> type = (Class<VoiceTransActivity>) Class.forName(component.getClassName());
		ActivityController<VoiceTransActivity> controller = Robolectric.buildActivity(type, intent).setup();
		launched.add(controller);
		return controller;
	}

	void setOnline(boolean online) {
		ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	/** Waits for a worker thread (if any), then runs what is posted to the main looper. */
	void await(Thread thread) throws InterruptedException {
		if (thread != null) {
			thread.join(20000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(VoiceTransActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(VoiceTransActivity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(VoiceTransActivity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}

	String string(int id) {
		return context().getString(id);
	}
}

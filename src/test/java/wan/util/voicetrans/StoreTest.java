package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTest {

	AlertDialog latestDialog(int titleId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(string(titleId), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	void press(AlertDialog dialog, int button) throws InterruptedException {
		dialog.getButton(button).performClick();
		await(null);
	}

	Uri nextStartedPage() {
		Intent started = shadowOf(context()).getNextStartedActivity();
		return started == null ? null : started.getData();
	}

	@Test
	public void newerStoreVersionOffersTheUpdateUntilDeclined() throws Exception {
		System.setProperty("standin.store.version", "5");
		VoiceTransActivity activity = launch().get();
		await(activity.updateThread);

		AlertDialog update = latestDialog(R.string.str_update_title);
		assertTrue(shadowOf(update).getMessage().toString().endsWith(": 0.1.5"));
		press(update, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(5, prefs().getInt("UPDATE_DONE", 0));

		VoiceTransActivity again = launch().get();
		await(again.updateThread);
		assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, again.latestVersion);
	}

	@Test
	public void updateNowOpensTheMarketThenTheWebStorePage() throws Exception {
		System.setProperty("standin.store.version", "2");
		VoiceTransActivity activity = launch().get();
		await(activity.updateThread);
		int runs = prefs().getInt("RUN", 0);

		press(latestDialog(R.string.str_update_title), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Uri.parse(string(R.string.str_config_etc_market_url)), nextStartedPage());
		assertEquals(runs + 1, prefs().getInt("RUN", 0));

		// No market app: only the browser can show the web store page
		Uri web = Uri.parse(string(R.string.str_config_etc_google_url));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.showUpdateDialog();
		press(latestDialog(R.string.str_update_title), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(web, nextStartedPage());
		assertEquals(runs + 2, prefs().getInt("RUN", 0));
	}

	@Test
	public void ratingDialogAtEverySeventiethRun() throws Exception {
		prefs().edit().putInt("RUN", 69).commit();
		launch();
		press(latestDialog(R.string.str_rate_title), DialogInterface.BUTTON_POSITIVE); // later
		assertEquals(65, prefs().getInt("RUN", 0));

		prefs().edit().putInt("RUN", 69).commit();
		launch();
		press(latestDialog(R.string.str_rate_title), DialogInterface.BUTTON_NEGATIVE); // rate
		assertEquals(Uri.parse(string(R.string.str_config_etc_market_url)), nextStartedPage());

		prefs().edit().putInt("RUN", 69).commit();
		launch();
		press(latestDialog(R.string.str_rate_title), DialogInterface.BUTTON_NEUTRAL); // done
		assertEquals(65, prefs().getInt("RUN", 0));
		assertTrue(prefs().getBoolean("RATING_DONE", false));

		ShadowAlertDialog.reset();
		prefs().edit().putInt("RUN", 69).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(70, prefs().getInt("RUN", 0));
	}

	@Test
	public void ratingDialogWaitsWhenOffline() throws Exception {
		prefs().edit().putInt("RUN", 69).commit();
		setOnline(false);

		launch();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(65, prefs().getInt("RUN", 0));
	}
}

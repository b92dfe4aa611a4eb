package wan.util.voicetrans;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the ads helper over an ad network, which is not rebuilt here. It shows no ad and
 * only logs each request (tag "WanAds").
 */
public class WanAds {
	
	static final String TAG = "WanAds";
	
	public WanAds(Activity activity) {
	}
	
	public void showAds(Context context) {
		Log.i(TAG, "ad requested");
	}
	
	public void destroy() {
		Log.i(TAG, "destroyed");
	}
}

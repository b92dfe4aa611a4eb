package wan.util.voicetrans;

/**
 * The ads timer's callback: each tick shows an ad through the activity.
 */
public class TimerCallback implements Runnable {
	
	public TimerCallback(VoiceTransActivity activity) {
	}
	
	public void run() {
		VoiceTransActivity.showAd();
	}
}

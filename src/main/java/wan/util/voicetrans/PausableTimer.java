package wan.util.voicetrans;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs the callback on the main looper every intervalMs while running. pause keeps the time left
 * until the next tick and resume goes on from there; cancel stops it for good.
 */
public class PausableTimer {
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable callback;
	private final long intervalMs;
	
	private long nextTickTime;
	private long remainingMs;
	private boolean running   = false;
	private boolean cancelled = false;
	
	private final Runnable tick = new Runnable() {
		public void run() {
			callback.run();
			schedule(intervalMs);
		}
	};
	
	public PausableTimer(Runnable callback, long intervalMs) {
		this.callback   = callback;
		this.intervalMs = intervalMs;
		this.remainingMs = intervalMs;
	}
	
	private void schedule(long delayMs) {
		nextTickTime = SystemClock.uptimeMillis() + delayMs;
		handler.postAtTime(tick, nextTickTime);
	}
	
	public void start() {
		if(!running && !cancelled) {
			running = true;
			schedule(intervalMs);
		}
	}
	
	public void pause() {
		if(running) {
			handler.removeCallbacks(tick);
			remainingMs = Math.max(0, nextTickTime - SystemClock.uptimeMillis());
			running = false;
		}
	}
	
	//--- Does nothing while running or after cancel
	public void resume() {
		if(!running && !cancelled) {
			running = true;
			schedule(remainingMs);
		}
	}
	
	public void cancel() {
		handler.removeCallbacks(tick);
		running   = false;
		cancelled = true;
	}
}

/*
 * Stand-in for the author's helper library cat.lib (not served anywhere): TimerEx calls its
 * listener's onTimer every period from a daemon thread until stop.
 */
package cat.lib.timers;

import java.util.Timer;
import java.util.TimerTask;

public class TimerEx {
	private Timer timer;

	public void start(final Timezable listener, int periodMs) {
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				listener.onTimer(TimerEx.this);
			}
		}, periodMs, periodMs);
	}

	public void stop() {
		timer.cancel();
	}
}

/*
 * Counts down to a fixed finish time on the creating thread's Handler, ticking about every 200 ms.
 * The constructor fixes the finish time. run fires the first tick at once, each tick reports the
 * remaining milliseconds and HH:mm:ss text, and when less than a whole second remains it calls
 * onCountdownFinish. cancel removes pending ticks.
 */
package sk.quavania.android.purchase.app;

import android.os.Handler;

import sk.quavania.library.utils.Utils;

public class CountdownTimer {
	
	/**
	 * Binds to the creating thread's Looper, so the timer must be built on a thread that has one.
	 */
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			callback.onCountdownChanged(finishTimeInMillis - System.currentTimeMillis(), getFormattedTime());
			// Integer division ends the countdown early: with 999 ms left, 999 / 1000 is 0, so
			// onCountdownFinish fires rather than another tick.
			if ((finishTimeInMillis - System.currentTimeMillis()) / 1000 > 0) {
				timerHandler.postDelayed(this, 200);
			} else {
				callback.onCountdownFinish(CountdownTimer.this);
				timerHandler.removeCallbacks(timerRunnable);
			}
		}
	};
	CountdownTimerCallback callback;
	long finishTimeInMillis;

	private String getFormattedTime() {
		int seconds = (int) ((finishTimeInMillis - System.currentTimeMillis()) / 1000);
		return Utils.convertTimestamp(seconds, "HH:mm:ss");
	}

	public CountdownTimer(int secondsFromNow, CountdownTimerCallback callback) {
		// The long literal makes the multiplication 64-bit: 20 seconds adds 20000 ms.
		finishTimeInMillis = System.currentTimeMillis() + (secondsFromNow * 1000L);
		this.callback = callback;
	}

	public void run() {
		timerRunnable.run();
	}

	public void cancel() {
		timerHandler.removeCallbacks(timerRunnable);
	}

	public interface CountdownTimerCallback {
		void onCountdownStart(CountdownTimer timer, long millisecondsLeft, String formatted);
		void onCountdownFinish(CountdownTimer timer);
		void onCountdownChanged(long millisecondsLeft, String formatted);
	}
}

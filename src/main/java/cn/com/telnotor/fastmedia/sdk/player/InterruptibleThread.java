/*
 * Base for the player's worker loops, which poll the volatile stopped flag that interrupt sets.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import android.util.Log;

public class InterruptibleThread extends Thread {
	protected String tag = getClass().getSimpleName();
	protected volatile boolean stopped = false;

	@Override
	public void interrupt() {
		// The flag is set before the real interrupt, so a loop woken from sleepQuietly sees it on
		// its next check.
		stopped = true;		
		Log.d(tag, "------------ Interrupt Thread = " + getName());
		super.interrupt();
	}

	protected void sleepQuietly(long ms) {
		// The interrupt is swallowed, so callers end only through the stopped flag.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

package com.renvovik.martingarrixnewsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis while running: the client posts task and sets running, and
 * stops it by removing task and clearing running.
 */
public class DelayedBlinker
{
	/**
	 * Every run happens on the main thread, since the handler uses the main looper.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long delayMillis = 500;
	public boolean running;
	public final Runnable task;

	public DelayedBlinker(final Runnable runnable)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				// running is checked after each run, so clearing it stops the repeats at the next
				// tick.
				if(running)
					handler.postDelayed(this, delayMillis);
			}
		};
	}
}

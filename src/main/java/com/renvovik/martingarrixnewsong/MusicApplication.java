package com.renvovik.martingarrixnewsong;

import android.app.Application;

/**
 * The app's Application: hands NetworkUtils its context before any activity or service starts.
 */
public class MusicApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Application.onCreate runs before any activity, service or receiver is created, so
		// isConnected already has a context.
		NetworkUtils.setContext(this);
	}
}

package com.renvovik.martingarrixnewsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network connection is up, through the application context that
 * MusicApplication hands it at start.
 */
public final class NetworkUtils
{
	private static Context appContext;

	static void setContext(Context context)
	{
		// The application context lives as long as the process, so holding it in a static field
		// keeps no activity alive.
		appContext = context.getApplicationContext();
	}

	public static boolean isConnected()
	{
		// Before setContext has been called, this reports no connection.
		if (appContext == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}
}

package com.renvovik.martingarrixnewsong;

import android.os.AsyncTask;

/**
 * Loads one Track in the background and hands it to the listener. A null result is a bad response:
 * the listener gets what the source sent instead (or what went wrong). A cancelled task calls
 * neither method, since AsyncTask then runs onCancelled in place of onPostExecute.
 */
public abstract class ArtworkLoadTask<P> extends AsyncTask<P, Void, Track>
{
	public interface Listener
	{
		void onPrepared(Track track);

		void onBadResponse(String response);
	}

	private final Listener listener;
	/**
	 * Written on the worker thread and read on the main thread in onPostExecute.
	 */
	private volatile String badResponse;

	protected ArtworkLoadTask(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Returns the track, or null after calling setBadResponse.
	 */
	protected abstract Track load(P source) throws Exception;

	protected void setBadResponse(String response)
	{
		badResponse = response;
	}

	@SafeVarargs
	@Override
	protected final Track doInBackground(P... sources)
	{
		try
		{
			// Only the first source is loaded; the task is meant to be executed with exactly one.
			return load(sources[0]);
		}
		catch (Exception e)
		{
			// The exception's text becomes the bad response, so the listener always gets a reason
			// when load throws.
			setBadResponse(e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Track track)
	{
		if (track != null)
			listener.onPrepared(track);
		else
			listener.onBadResponse(badResponse);
	}
}

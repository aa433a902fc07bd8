package com.renvovik.martingarrixnewsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from its /7.html page: one line
 * "current,status,peak,max,unique,bitrate,song title" inside HTML tags. Any other reply is a bad
 * response, given with the body the server sent.
 */
public class TrackInfoTask extends ArtworkLoadTask<String>
{
	/**
	 * The callback TrackInfoLoadListener implements; error codes -1 and -3 carry the returned HTML.
	 */
	public interface LoadListener
	{
		void onLoaded(TrackInfo trackInfo);

		void onError(String html, int errorCode);
	}

	private static final int TIMEOUT_MILLIS = 15000;

	public TrackInfoTask(ArtworkLoadTask.Listener listener)
	{
		super(listener);
	}

	@Override
	protected Track load(String streamUri) throws Exception
	{
		URL stream = new URL(streamUri);
		URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers give the status page only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// Below 400 the body comes from the input stream; from 400 on it comes from the error
			// stream, which may be null.
			InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
			// With no body, the code and message are used instead, e.g. "404 Not Found", so
			// setBadResponse always gets text.
			String body = (in != null) ? read(in) : code + " " + connection.getResponseMessage();
			// Only 200 is parsed; other codes, and bodies that do not parse, return null after the
			// body is recorded.
			TrackInfo track = (code == HttpURLConnection.HTTP_OK) ? parse(body) : null;
			if (track == null)
				setBadResponse(body);
			return track;
		}
		finally
		{
			connection.disconnect();
		}
	}

	static TrackInfo parse(String body)
	{
		// Tags are stripped, then the text is split into at most 7 parts so commas stay in the
		// title: "<body>5,1,9,50,7,128,A, B</body>" gives title "A, B".
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try
		{
			// All six numbers must be integers; one bad field makes the whole reply a bad
			// response.
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		TrackInfo track = new TrackInfo(fields[6]);
		track.currentListeners = numbers[0];
		track.status = numbers[1];
		track.peakListeners = numbers[2];
		track.maxListeners = numbers[3];
		track.uniqueListeners = numbers[4];
		track.bitrate = numbers[5];
		return track;
	}

	private static String read(InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		}
	}
}

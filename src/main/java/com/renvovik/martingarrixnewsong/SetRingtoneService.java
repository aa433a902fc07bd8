package com.renvovik.martingarrixnewsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's audio to the public Ringtones, Notifications or Alarms folder, adds it to the
 * media store and makes it the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.renvovik.martingarrixnewsong.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so the network and file work
	 * here may block.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Ringtone when the extra is absent; the same int picks the folder, the IS_ flags and
		// which default is set.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		ContentResolver resolver = getContentResolver();
		// file is set only on the pre-Q path and uri on either; the catch uses them to remove a
		// partial copy.
		File file = null;
		Uri uri = null;
		// An IOException or RuntimeException from any step below, the resolver and settings calls
		// included, ends in the ERROR broadcast after cleanup.
		try
		{
			URLConnection connection = null;
			// Asset tracks are read from assets under audioFolder; other tracks are fetched from
			// item.uri with a 15 s connect limit and a 30 s read limit.
			if (!item.isAsset())
			{
				connection = new URL(item.uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
			}
			try (InputStream in = (connection == null) ? getAssets().open(audioFolder + "/" + item.uri) : connection.getInputStream())
			{
				// The media store checks the type against the name's extension, so the name's type comes first.
				String named = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
				// An asset has no HTTP content type, so its type comes from the name alone and
				// must itself be audio.
				String received = (connection == null) ? named : connection.getContentType();
				// A reply that is not audio (an error page) would not be taken as a sound.
				if ((received == null) || !received.startsWith("audio/"))
					throw new IOException("Not audio: " + received);
				// The server's type loses its parameters when used: "audio/mpeg; charset=x" gives
				// "audio/mpeg".
				String mimeType = (named != null) ? named : received.split(";")[0].trim();
				// The saved file takes the last path segment of the uri as its name, e.g.
				// "tone_a.wav".
				String name = Uri.parse(item.uri).getLastPathSegment();
				String folder = getFolderForType(type);
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// Scoped storage: the media store places the file in the public folder; it is written through its uri.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
					// IS_PENDING 1 keeps the entry hidden from other apps until the copy is done
					// and it is set back to 0.
					values.put(MediaStore.MediaColumns.IS_PENDING, 1);
					uri = resolver.insert(collection, values);
					if (uri == null)
						throw new IOException("The media store did not take " + name);
					copy(in, resolver.openOutputStream(uri));
					values.clear();
					values.put(MediaStore.MediaColumns.IS_PENDING, 0);
					resolver.update(uri, values, null, null);
				}
				else
				{
					File directory = Environment.getExternalStoragePublicDirectory(folder);
					// The result of mkdirs is not checked; a folder that is still missing shows up
					// as the FileOutputStream's exception.
					directory.mkdirs();
					file = new File(directory, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					// copy has already closed the stream, so this is the full written length.
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					// An earlier entry for the same file would make the insert fail.
					resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
					uri = resolver.insert(collection, values);
					if (uri == null)
						throw new IOException("The media store did not take " + name);
				}
			}
			// Reached only once the entry exists and, on Q and later, is no longer pending.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent setIntent = new Intent(PREFIX + "RINGTONE_SET");
			setIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setIntent.putExtra(PREFIX + "RINGTONE_TYPE", type);
			setIntent.putExtra(PREFIX + "URI", uri.toString());
			sendBroadcast(setIntent);
		}
		catch (IOException | RuntimeException e)
		{
			// Nothing half-copied is left behind.
			if (file != null)
				file.delete();
			else if (uri != null)
				resolver.delete(uri, null, null);
			// The type asked for goes with the error, so a receiver can tell which sound failed.
			Intent errorIntent = new Intent(PREFIX + "ERROR");
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errorIntent.putExtra(PREFIX + "RINGTONE_TYPE", type);
			errorIntent.putExtra(PREFIX + "ERROR_MESSAGE", "Could not set " + item.title + ": " + e);
			sendBroadcast(errorIntent);
		}
	}

	/** Copies in to out, closing out. */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// out is closed before copy returns, so the file is complete before its length is read or
		// IS_PENDING is cleared; in is left for the caller to close.
		try (OutputStream target = out)
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				target.write(buffer, 0, count);
		}
	}

	/**
	 * Any type but notification or alarm, an unexpected int included, goes to Ringtones.
	 */
	private static String getFolderForType(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}

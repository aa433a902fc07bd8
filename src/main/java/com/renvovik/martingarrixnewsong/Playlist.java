package com.renvovik.martingarrixnewsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one activity's list, its current track and its play order (shuffle and repeat).
 */
public class Playlist
{
	public enum Shuffle
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum Repeat
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum UpdateMode
	{
		AUTOMATIC
	}

	/** Why the playlist advances: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason
	{
		MANUAL, TRACK_ENDED
	}

	/** The format of the playlist's fields, saved with it. */
	static final int VERSION = 1;

	public String id;
	public String name;
	public String title;
	public String description;
	public String subtitle;
	public String artwork;
	public String audioFolder;
	public List<AudioItem> items = new ArrayList<>();
	public String ownerClassName;
	public AudioService.State playerState = AudioService.State.Stopped;
	public Repeat repeatMode = Repeat.OFF;
	public Shuffle shuffleMode = Shuffle.SEQUENTIAL;
	public List<Integer> shuffleOrder;
	public Builder.Source source;
	public UpdateMode updateMode;
	public int version = VERSION;
	/**
	 * -1 means no current track. setCurrentIndex keeps the index in range, but items can change
	 * under it, so readers check it with isValidIndex.
	 */
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/** The playlist a completed Storage.read found. */
	public Playlist(Storage storage, Context context)
	{
		// Call only after read has completed; otherwise storage.playlist can be null. The lists
		// are shared with storage, not copied, and playerState stays Stopped.
		Playlist saved = storage.playlist;
		id = saved.id;
		name = saved.name;
		title = saved.title;
		description = saved.description;
		subtitle = saved.subtitle;
		artwork = saved.artwork;
		audioFolder = saved.audioFolder;
		items = saved.items;
		ownerClassName = saved.ownerClassName;
		repeatMode = saved.repeatMode;
		shuffleMode = saved.shuffleMode;
		shuffleOrder = saved.shuffleOrder;
		source = saved.source;
		updateMode = saved.updateMode;
		version = saved.version;
		currentIndex = saved.currentIndex;
	}

	/** Expansion fetches remote playlists, so it needs a network connection. */
	public static boolean isExpandable(Context context)
	{
		return NetworkUtils.isConnected();
	}

	/** Playlist keeps no static state, so there is nothing to reset. */
	public static void reset()
	{
	}

	public int size()
	{
		return (items == null) ? 0 : items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < size());
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex()
	{
		// An index made stale by changed items comes back as -1.
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	/** Takes a valid index, or -1 for none; anything else leaves the current index as it was. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index) || (index == -1))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	/** The same list: the same owner class and name. */
	public boolean matches(Playlist other)
	{
		// The id is not compared, so a rebuilt list with a new random id still matches its saved
		// one.
		return (other != null) && EqualsUtil.areEqual(ownerClassName, other.ownerClassName) && EqualsUtil.areEqual(name, other.name);
	}

	/**
	 * Moves to the next track of the play order and returns whether there is a track to play.
	 * MANUAL (the next button) always moves on, whatever ONE_TRACK says. TRACK_ENDED (the player at
	 * a track's end) follows the repeat mode: ONE_TRACK keeps the index and returns true (play it
	 * again). At the end of the order both wrap to its start with ALL_TRACKS, else return false
	 * and keep the index.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (size() == 0)
			return false;
		// ONE_TRACK repeats only when there is a valid current track; otherwise it advances as
		// with OFF.
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == Repeat.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		// order() may make a new shuffle order as a side effect.
		List<Integer> order = order();
		// With no current track the position is -1, so position + 1 is 0 and the first track of
		// the order is chosen.
		int position = order.indexOf(currentIndex);
		// For example, with order [2, 0, 1] and current track 0, the position is 1 and the next
		// track is 1. From 1, the order wraps to 2 only with ALL_TRACKS.
		if (position + 1 < order.size())
			currentIndex = order.get(position + 1);
		else if (repeatMode == Repeat.ALL_TRACKS)
			currentIndex = order.get(0);
		else
			return false;
		return true;
	}

	/** Moves to the previous track of the play order; at its start it wraps only with ALL_TRACKS. */
	public boolean previous()
	{
		if (size() == 0)
			return false;
		List<Integer> order = order();
		int position = order.indexOf(currentIndex);
		// A current track that is missing from the order, or no current track, goes to the order's
		// first track.
		if (position > 0)
			currentIndex = order.get(position - 1);
		else if (position < 0)
			currentIndex = order.get(0);
		else if (repeatMode == Repeat.ALL_TRACKS)
			currentIndex = order.get(order.size() - 1);
		else
			return false;
		return true;
	}

	/** A new random play order that starts with the current track, so all the others follow it. */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			// With currentIndex -1 every index is shuffled and none is put first.
			if (i != currentIndex)
				order.add(i);
		}
		Collections.shuffle(order);
		// For example, 4 items with current track 2 give [2, then 0, 1 and 3 in random order].
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		shuffleOrder = order;
	}

	/** shuffleOrder while shuffling (made anew when it does not fit the items), else the items' own order. */
	private List<Integer> order()
	{
		if (shuffleMode == Shuffle.SHUFFLE)
		{
			// A saved or stale order of another length is made anew.
			if ((shuffleOrder == null) || (shuffleOrder.size() != size()))
				shuffle();
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/** The four track arrays, read in parallel: one item per file. */
	private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		List<AudioItem> items = new ArrayList<>();
		// files sets the item count and must not be null. A missing or shorter titles,
		// descriptions or types array gives null for that field.
		for (int i = 0; i < files.length; i++)
			items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
		return items;
	}

	private static String at(String[] array, int index)
	{
		return ((array != null) && (index < array.length)) ? array[index] : null;
	}

	private static Playlist create(String id, String name, List<AudioItem> items)
	{
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.name = name;
		// The bundled tracks live in the assets' audio folder.
		playlist.audioFolder = "audio";
		playlist.items = items;
		// The first track is current, or there is none for an empty list.
		playlist.currentIndex = items.isEmpty() ? -1 : 0;
		return playlist;
	}

	public static class Builder
	{
		public enum Source
		{
			/** Built from the activity's track arrays as they are. */
			RESOURCES,
			/** Built by an Expander: remote playlists replaced by their streams. */
			EXPANDED
		}

		public String name;
		public Source source = Source.RESOURCES;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public Shuffle shuffleMode = Shuffle.SEQUENTIAL;
		public Repeat repeatMode = Repeat.OFF;
		public String ownerClassName;
		private List<AudioItem> items = new ArrayList<>();

		public Builder(Context context)
		{
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			items = toItems(files, titles, descriptions, types);
		}

		public Playlist build()
		{
			// Each build gets a fresh random id, and the playlist gets its own copy of the
			// builder's list.
			Playlist playlist = create(UUID.randomUUID().toString(), name, new ArrayList<>(items));
			playlist.source = source;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// create has already made track 0 current, so the first track leads the shuffled
			// order.
			if (shuffleMode == Shuffle.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON with the time it was saved, and reads it back.
	 */
	public static class Storage
	{
		public enum State
		{
			IDLE, READING, WRITING, COMPLETED, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a CANCELLED set from another thread is seen between the steps of read.
		 */
		public volatile State state = State.IDLE;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public Storage()
		{
		}

		/** For writing the playlist, stamped with the time now. */
		public Storage(Playlist playlist)
		{
			this.playlist = playlist;
			this.timestamp = System.currentTimeMillis();
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app's file: FileNotFoundException when there is none; state COMPLETED, or FAILED
		 * when the content is not a saved playlist. A cancel set meanwhile is kept.
		 */
		public void read(Context context, String fileName) throws IOException
		{
			// A cancel before the read starts leaves the state CANCELLED and reads nothing.
			if (isCancelled())
				return;
			state = State.READING;
			String text;
			// An IOException from opening or reading propagates and leaves the state READING.
			InputStream in = context.openFileInput(fileName);
			try
			{
				// No size limit applies to the app's own file.
				text = readText(in, Integer.MAX_VALUE);
			}
			finally
			{
				in.close();
			}
			if (isCancelled())
				return;
			try
			{
				JSONObject json = new JSONObject(text);
				// Both values are parsed before either field is set, so bad content leaves the
				// earlier timestamp and playlist unchanged.
				long savedAt = json.getLong("timestamp");
				Playlist saved = fromJson(json.getJSONObject("playlist"));
				timestamp = savedAt;
				playlist = saved;
				// A cancel that arrives during parsing keeps CANCELLED, even though the fields are
				// already filled.
				if (!isCancelled())
					state = State.COMPLETED;
			}
			catch (JSONException | IllegalArgumentException badContent)
			{
				state = State.FAILED;
			}
		}

		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				// UTF-8, matching the charset that readText decodes with.
				out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (JSONException notWritable)
			{
				throw new IOException(notWritable);
			}
		}

		private JSONObject toJson() throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("subtitle", playlist.subtitle);
			json.put("artwork", playlist.artwork);
			json.put("audioFolder", playlist.audioFolder);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("repeatMode", nameOf(playlist.repeatMode));
			json.put("shuffleMode", nameOf(playlist.shuffleMode));
			json.put("source", nameOf(playlist.source));
			json.put("updateMode", nameOf(playlist.updateMode));
			json.put("version", playlist.version);
			// Saved through getCurrentIndex, so a stale index is saved as -1.
			json.put("currentIndex", playlist.getCurrentIndex());
			// Saved only when an order exists; on reading, a missing order leaves it null.
			if (playlist.shuffleOrder != null)
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("type", item.type.name());
				items.put(entry);
			}
			json.put("items", items);
			// The outer object holds timestamp and playlist, the layout that read expects.
			return new JSONObject().put("timestamp", timestamp).put("playlist", json);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray entries = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject(i);
				// type is required and must be an exact enum name; the other fields may be null.
				AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.year = text(entry, "year");
				items.add(item);
			}
			// The currentIndex and audioFolder that create sets are replaced below by the saved
			// values.
			Playlist playlist = create(text(json, "id"), text(json, "name"), items);
			playlist.title = text(json, "title");
			playlist.description = text(json, "description");
			playlist.subtitle = text(json, "subtitle");
			playlist.artwork = text(json, "artwork");
			playlist.audioFolder = text(json, "audioFolder");
			playlist.ownerClassName = text(json, "ownerClassName");
			playlist.repeatMode = valueOf(Repeat.class, text(json, "repeatMode"), Repeat.OFF);
			playlist.shuffleMode = valueOf(Shuffle.class, text(json, "shuffleMode"), Shuffle.SEQUENTIAL);
			playlist.source = valueOf(Builder.Source.class, text(json, "source"), null);
			playlist.updateMode = valueOf(UpdateMode.class, text(json, "updateMode"), null);
			// version is required; when it is missing, JSONException makes the read FAILED.
			playlist.version = json.getInt("version");
			// Set after the items are in place. An out-of-range saved index is ignored and keeps
			// the index create set: a saved 7 with 3 items leaves index 0.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null)
			{
				playlist.shuffleOrder = new ArrayList<>();
				// The saved order is taken as it is; order() makes a new one when its length does
				// not match the items.
				for (int i = 0; i < order.length(); i++)
					playlist.shuffleOrder.add(order.getInt(i));
			}
			return playlist;
		}

		private static String nameOf(Enum<?> value)
		{
			return (value == null) ? null : value.name();
		}

		/** A missing name gives the fallback; an unknown one throws IllegalArgumentException. */
		private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback)
		{
			return (name == null) ? fallback : Enum.valueOf(type, name);
		}

		private static String text(JSONObject json, String key) throws JSONException
		{
			// A missing key and a JSON null both give null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Builds a playlist from the track arrays with each remote playlist entry (.pls or .m3u)
	 * fetched and replaced by the live streams it lists. An entry that cannot be fetched, or lists
	 * no stream, is kept as it is. A cancel is seen between entries.
	 */
	public static class Expander
	{
		public enum State
		{
			PENDING, RUNNING, COMPLETED, CANCELLED
		}

		/**
		 * Applies to connecting and to each read separately.
		 */
		private static final int TIMEOUT_MILLIS = 15000;
		/** Playlists are small text files; a longer reply is not one. */
		private static final int MAX_PLAYLIST_BYTES = 64 * 1024;
		/**
		 * Case-insensitive. Group 2 is the entry number N and group 3 the value, so "File2=x"
		 * gives File, 2 and x.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

		public final String id;
		public final String name;
		public String title;
		public String description;
		public String subtitle;
		public String artwork;
		public volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private final List<AudioItem> tracks = new ArrayList<>();

		public Expander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			tracks.addAll(toItems(files, titles, descriptions, types));
			return this;
		}

		/** The expanded playlist, or null when cancelled. */
		public Playlist build()
		{
			// Blocks on the network for each playlist entry, up to the timeouts, so call it off
			// the main thread.
			state = State.RUNNING;
			List<AudioItem> items = new ArrayList<>();
			for (AudioItem track : tracks)
			{
				// A cancel is seen only between entries; a fetch already under way runs until it
				// ends or times out.
				if (cancelled)
					break;
				List<AudioItem> streams = (track.type == AudioItem.Type.PLAYLIST) ? fetchStreams(track) : null;
				// An entry that is not a PLAYLIST, that failed, or that listed nothing is kept as
				// given.
				if ((streams == null) || streams.isEmpty())
					items.add(track);
				else
					items.addAll(streams);
			}
			// Checked again after the loop, so a cancel during the last fetch also returns null.
			if (cancelled)
			{
				state = State.CANCELLED;
				return null;
			}
			Playlist playlist = create(id, name, items);
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.source = Builder.Source.EXPANDED;
			playlist.updateMode = UpdateMode.AUTOMATIC;
			state = State.COMPLETED;
			return playlist;
		}

		/** The streams the entry's playlist lists; null when it cannot be fetched. */
		private static List<AudioItem> fetchStreams(AudioItem entry)
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(entry.uri).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// A status other than 200 counts as not fetched, so the entry is kept.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = connection.getInputStream();
				try
				{
					// The reply is cut at the size limit (see readText), possibly in the middle of
					// a line.
					return parseStreams(readText(in, MAX_PLAYLIST_BYTES), entry);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException notFetched)
			{
				return null;
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
		}

		/**
		 * PLS FileN/TitleN pairs in N's order, or M3U lines (http/https) each titled by the #EXTINF
		 * before it. A stream without a title of its own takes the entry's.
		 */
		private static List<AudioItem> parseStreams(String text, AudioItem entry)
		{
			List<AudioItem> streams = new ArrayList<>();
			Map<Integer, String> plsFiles = new TreeMap<>();
			Map<Integer, String> plsTitles = new HashMap<>();
			String extinfTitle = null;
			// Splits on CRLF, CR or LF.
			for (String rawLine : text.split("\r\n|\r|\n"))
			{
				String line = rawLine.trim();
				Matcher pls = PLS_LINE.matcher(line);
				if (pls.matches())
					("File".equalsIgnoreCase(pls.group(1)) ? plsFiles : plsTitles).put(Integer.valueOf(pls.group(2)), pls.group(3).trim());
				else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8))
					extinfTitle = (line.indexOf(',') < 0) ? null : line.substring(line.indexOf(',') + 1).trim();
				else if (line.regionMatches(true, 0, "http://", 0, 7) || line.regionMatches(true, 0, "https://", 0, 8))
				{
					streams.add(stream(line, extinfTitle, entry));
					extinfTitle = null;
				}
			}
			// PLS streams follow any M3U ones and are ordered by N through the TreeMap. A TitleN
			// without a FileN is dropped.
			for (Map.Entry<Integer, String> file : plsFiles.entrySet())
				streams.add(stream(file.getValue(), plsTitles.get(file.getKey()), entry));
			return streams;
		}

		private static AudioItem stream(String uri, String title, AudioItem entry)
		{
			boolean hasTitle = (title != null) && (title.length() > 0);
			// Every stream takes the entry's description.
			return new AudioItem(uri, hasTitle ? title : entry.title, entry.description, AudioItem.Type.STREAM);
		}
	}

	private static String readText(InputStream in, int maxBytes) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// The limit is checked before each read, so the result can exceed maxBytes by less than
		// one buffer: with the 64 KB limit, up to 73727 bytes. A multi-byte character cut at the
		// end decodes as a replacement character.
		while ((bytes.size() < maxBytes) && ((count = in.read(buffer)) != -1))
			bytes.write(buffer, 0, count);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}

package com.renvovik.martingarrixnewsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		/** A bundled asset under the playlist's audioFolder. */
		FILE,
		/** A remote audio file. */
		URL,
		/** A live stream. */
		STREAM,
		/** A remote .pls/.m3u listing live streams; expansion replaces it by them. */
		PLAYLIST;

		public boolean isLiveStream()
		{
			// PLAYLIST counts as live because it expands to live streams.
			return (this == STREAM) || (this == PLAYLIST);
		}

		/** Parses a track-type string of the track data (file, url, stream, playlist); FILE when unknown. */
		public static Type parse(String name)
		{
			for (Type type : values())
			{
				// equalsIgnoreCase is false for null, so a null name also gives FILE.
				if (type.name().equalsIgnoreCase(name))
					return type;
			}
			return FILE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", Type.FILE);
	}

	public boolean isAsset()
	{
		return type == Type.FILE;
	}

	public boolean isDownloadable()
	{
		return type == Type.URL;
	}

	public boolean hasShareableUri()
	{
		if (uri == null)
			return false;
		String lower = uri.toLowerCase(java.util.Locale.ROOT);
		// Only http and https uris are shareable; asset paths and other schemes are not.
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** Same type and the same uri once normalized, ignoring case. */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		if ((a == null) || (b == null))
			return false;
		return (a.type == b.type) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/** Trimmed, with "." and ".." segments resolved and trailing slashes dropped; "" for null. */
	public static String normalizeUri(String s)
	{
		if (s == null)
			return "";
		String result = s.trim();
		try
		{
			// Text the URI class rejects, such as one with spaces, stays as written, only trimmed.
			result = new URI(result).normalize().toString();
		}
		catch (URISyntaxException notUri)
		{
			// Kept as written.
		}
		// Every trailing slash is dropped, so "/" becomes "".
		while (result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		// Unlike isSameItem, every field must match exactly, with case and without normalizing the
		// uri.
		return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
				&& EqualsUtil.areEqual(description, other.description) && EqualsUtil.areEqual(artist, other.artist)
				&& EqualsUtil.areEqual(album, other.album) && EqualsUtil.areEqual(year, other.year) && (type == other.type);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(uri, title, description, artist, album, year, type);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// Same order as CREATOR reads them.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Arguments are evaluated left to right, so the first three reads give uri, title and
			// description in writeToParcel's order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

/*
 * Describes one playable track and carries it between components as a Parcelable. TrackType maps
 * the type names of the resource arrays to enum constants and groups them: STREAM, REMOTE and
 * PLAYLIST count as remote, and only REMOTE is downloadable. Two items are the same track when
 * their uri, title and type match. Description and tags are ignored, so a re-read item with new
 * tags still matches.
 */
package com.prideno.a_zaman;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist: its uri (an asset name relative to the playlist folder, a file path or
 * a web address), its texts and its track type.
 */
public class AudioItem implements Parcelable {
	/**
	 * What a track is, named in the resource arrays by the lower-case constant name. PLAYLIST names a
	 * list of tracks at a web address, which the PlaylistExpander replaces by its entries.
	 */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM, PLAYLIST;

		/**
		 * Trims and upper-cases in the US locale before valueOf, so " stream " gives STREAM. A
		 * name that matches no constant throws IllegalArgumentException, and a null name throws
		 * NullPointerException.
		 */
		public static TrackType fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isAsset() {
			return this == ASSET;
		}

		public boolean isRemote() {
			return this == REMOTE || this == STREAM || this == PLAYLIST;
		}

		public boolean isDownloadable() {
			return this == REMOTE;
		}
	}

	/**
	 * One shared instance, which empty() returns on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	/**
	 * Null texts become empty strings, so later length checks and comparisons need no null test.
	 * trackType is kept as given, null included.
	 */
	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.trackType = trackType;
	}

	/** The shared item with no uri, for "no current track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType.isAsset();
	}

	public boolean isRemote() {
		return trackType.isRemote();
	}

	public boolean isDownloadable() {
		return trackType.isDownloadable();
	}

	/** Same uri, title and type. */
	public boolean isSameTrack(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& trackType == other.trackType;
	}

	/**
	 * True when both are null or the same object, or when a is non-null and matches b. A null a
	 * with a non-null b gives false.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in the order writeToParcel wrote them. The type is passed as null
			// here and set from its stored name below, so a change to one method must be matched
			// in the other.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * A playlist track that can be sent in a Parcel, holding a URI, title, description, type and
 * optional artist, album and year. Its type decides whether it counts as an asset, a cacheable
 * file or a live stream.
 */
package com.mivorio.dev391844.app389807;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class AudioItem implements Parcelable {

	// Values of the track_types arrays
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases with Locale.US, so " stream " maps to STREAM whatever the
			// device locale; an unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		// Uses empty strings rather than null and the FILE type; artist, album and year stay null.
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return trackType == TrackType.FILE;
	}

	public boolean isShareableUrl() {
		return trackType != TrackType.ASSET;
	}

	/**
	 * Identity is URI, title and type only; TextUtils.equals treats two nulls as equal.
	 */
	public boolean isSameTrack(AudioItem other) {
		return (other != null) && TextUtils.equals(uri, other.uri)
			&& TextUtils.equals(title, other.title) && (trackType == other.trackType);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track, but a null and a non-null do not.
		return (a == b) || ((a != null) && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel: uri, title, description, type name, artist,
		// album, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// trackType must not be null, since name() is called on it.
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * Holds an ordered list of audio tracks with a play cursor that moves by shuffle and repeat rules,
 * plus two helpers that create and persist instances. PlaylistBuilder collects tracks from
 * resource arrays, fetches remote .pls and .m3u lists over HTTP, and can be cancelled from another
 * thread; its build() is the only way to create a Playlist. PlaylistLoader writes a Playlist to a
 * private JSON file and rebuilds it through a PlaylistBuilder on load. Inside a playlist,
 * currentIndex is an item index, while advance and previous step through play positions that
 * orderAt maps to item indexes.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	// MANUAL: next/previous buttons; AUTOMATIC: the current track has completed
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum PlaylistFetchMode { AUTOMATIC }

	private static final String[] AUDIO_EXTENSIONS = { ".mp3", ".ogg", ".wav", ".aac", ".m4a" };
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

	/**
	 * Shared by all playlists and created on first use by ensureInitialized.
	 */
	private static Random random;

	public String id;
	public String name;
	public String audioFolder;
	public String author;
	public String imageUrl;
	public String description;
	public String copyright;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Creation time in milliseconds, set by build() and replaced by the saved value on load.
	 */
	long timestamp;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	// Play order of the item indexes in SHUFFLE mode
	private int[] order;
	/**
	 * -1 means no current track; build() sets 0 when there are items.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	public static void ensureInitialized() {
		if (random == null)
			random = new Random();
	}

	/**
	 * True when any file in the resource arrays would be fetched as a stream playlist; types is
	 * read at each index of files.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (isStreamPlaylist(types[i], files[i]))
				return true;
		}
		return false;
	}

	static boolean isStreamPlaylist(String type, String file) {
		if ("playlist".equalsIgnoreCase(type.trim()))
			return true;
		String path = file.toLowerCase(Locale.US);
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		return path.startsWith("http") && (path.endsWith(".pls") || path.endsWith(".m3u"));
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item))
				return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, url))
				return i;
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		return (other != null) && TextUtils.equals(id, other.id);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/**
	 * Compares the tracks in play order, position by position, so two playlists with the same
	 * items in different shuffles do not match.
	 */
	public boolean sharesOrderWith(Playlist other) {
		if ((other == null) || (other.size() != size()))
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(orderAt(i)).isSameTrack(other.items.get(other.orderAt(i))))
				return false;
		}
		return true;
	}

	public void shuffle() {
		ensureInitialized();
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			indexes.add(i);
		Collections.shuffle(indexes, random);
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = indexes.get(i);
	}

	// Moves to the next track by the shuffle and repeat modes; false if there is none
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty())
			return false;
		// An automatic advance with ONE_TRACK stays on the current index and reports true, so the
		// caller replays it.
		if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		// Sequential with 3 items and current index 2: position 3 is past the end, so ALL_TRACKS
		// wraps to index 0 while the other modes return false and leave the index unchanged. With
		// index -1 the position is 0, the first in play order.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = orderAt(position);
		return true;
	}

	public boolean previous() {
		if (items.isEmpty())
			return false;
		// From the first position, ALL_TRACKS wraps to the last one, e.g. position 2 of 3;
		// otherwise false. An index of -1 gives position -2 and takes the same path.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = items.size() - 1;
		}
		currentIndex = orderAt(position);
		return true;
	}

	private int orderAt(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return position;
		// The order is reshuffled lazily when missing or when the item count has changed.
		if ((order == null) || (order.length != items.size()))
			shuffle();
		return order[position];
	}

	// Position of an item index in the play order; -1 if none
	private int positionOf(int index) {
		if (!isValidIndex(index))
			return -1;
		// A linear scan over play positions, each mapped through orderAt.
		for (int position = 0; position < items.size(); position++) {
			if (orderAt(position) == index)
				return position;
		}
		return -1;
	}

	static boolean isAudioFile(String url) throws IOException {
		String path = new URL(url).getPath().toLowerCase(Locale.US);
		for (String extension : AUDIO_EXTENSIONS) {
			if (path.endsWith(extension))
				return true;
		}
		return false;
	}

	public static class PlaylistBuilder {
		public String id;
		public String name;
		public PlaylistFetchMode fetchMode = PlaylistFetchMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String imageUrl;
		public String description;
		public String copyright;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Moves PENDING to RUNNING to DONE, FAILED or CANCELLED; transitions happen under the
		 * builder's lock, and volatile lets other threads read it without locking.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		// Adds a track for each file; a remote stream playlist is fetched and its entries added
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				// After DONE, FAILED or CANCELLED this does nothing; while RUNNING further calls
				// append more tracks.
				if (state != PlaylistLoader.LoadState.PENDING && state != PlaylistLoader.LoadState.RUNNING)
					return this;
				state = PlaylistLoader.LoadState.RUNNING;
			}
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				if (isStreamPlaylist(types[i], files[i])) {
					try {
						addStreamPlaylist(files[i], titles[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						// A failure caused by cancel() disconnecting the connection keeps the
						// CANCELLED state rather than FAILED.
						synchronized (this) {
							if (!isCancelled())
								state = PlaylistLoader.LoadState.FAILED;
						}
						// Tracks added so far are kept, but build() then returns null.
						break;
					}
				} else
					items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
			}
			return this;
		}

		// Reads a .pls or .m3u playlist: each entry becomes a file or a stream with its own title
		private void addStreamPlaylist(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Published so cancel() on another thread can disconnect it and break a blocked read.
			this.connection = connection;
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(url + ": " + connection.getResponseCode());
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
				String extinfTitle = null;
				boolean pls = false;
				String line;
				while (((line = reader.readLine()) != null) && !isCancelled()) {
					line = line.trim();
					Matcher plsLine = PLS_LINE.matcher(line);
					// Only lines after a "[playlist]" header are read as .pls pairs; before it the
					// text is handled as .m3u.
					if (line.equalsIgnoreCase("[playlist]"))
						pls = true;
					else if (pls && plsLine.matches()) {
						// .pls: FileN=url, TitleN=title
						Integer n = Integer.valueOf(plsLine.group(2));
						String[] entry = entries.get(n);
						if (entry == null)
							entries.put(n, entry = new String[2]);
						// "File2=a.mp3" fills slot 0 and "Title2=A" slot 1 of entry 2, in either
						// order.
						entry["file".equalsIgnoreCase(plsLine.group(1)) ? 0 : 1] = plsLine.group(3).trim();
					} else if (line.toLowerCase(Locale.US).startsWith("#extinf:")) {
						int comma = line.indexOf(',');
						extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (!pls && (line.length() > 0) && !line.startsWith("#")) {
						// .m3u entries are numbered 1, 2, 3 in the order they appear; an #EXTINF
						// title applies only to the next URL line.
						entries.put(entries.size() + 1, new String[] { line, extinfTitle });
						extinfTitle = null;
					}
				}
				// The TreeMap returns entries by number, so File1 comes before File2 wherever they
				// appear; an entry with only a title is skipped.
				for (String[] entry : entries.values()) {
					if (entry[0] == null)
						continue;
					String entryUrl = new URL(new URL(url), entry[0]).toString();
					String entryTitle = TextUtils.isEmpty(entry[1]) ? title : entry[1];
					items.add(new AudioItem(entryUrl, entryTitle, description,
						isAudioFile(entryUrl) ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM));
				}
			} finally {
				connection.disconnect();
				// Cleared so a later cancel() does not disconnect a finished connection.
				this.connection = null;
			}
		}

		// Null if fetching a stream playlist failed or was cancelled
		public Playlist build() {
			synchronized (this) {
				// Either outcome leaves the state as it is, so build() keeps returning null.
				if (state == PlaylistLoader.LoadState.FAILED || isCancelled())
					return null;
				state = PlaylistLoader.LoadState.DONE;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			int slash = name != null ? name.indexOf('/') : -1;
			// A name "rock/Hits" gives folder "rock"; a name without a slash, or no name, gives
			// "".
			playlist.audioFolder = slash >= 0 ? name.substring(0, slash) : "";
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = System.currentTimeMillis();
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			return playlist;
		}

		public void cancel() {
			synchronized (this) {
				state = PlaylistLoader.LoadState.CANCELLED;
			}
			// Read once into a local because the fetching thread clears the field when it
			// finishes.
			HttpURLConnection connection = this.connection;
			if (connection != null)
				connection.disconnect();
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}

	// Saves and loads a playlist as JSON in the app's private files
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public, so setting it to CANCELLED from another thread stops a running load at its next
		 * chunk.
		 */
		public volatile LoadState state = LoadState.PENDING;
		// Creation time of the saved playlist
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String file) throws FileNotFoundException, IOException {
			if (isCancelled())
				return;
			state = LoadState.RUNNING;
			try {
				InputStream in = context.openFileInput(file);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Read in 8 KB chunks, checking for cancellation between them.
					while (((count = in.read(buffer)) != -1) && !isCancelled())
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				builder.author = json.optString("author", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.description = json.optString("description", null);
				builder.copyright = json.optString("copyright", null);
				// A missing "tracks" array or track "type" throws JSONException, which marks the
				// load FAILED.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					builder.items.add(item);
				}
				// The builder is fresh and fetches nothing, so build() cannot fail here.
				playlist = builder.build();
				// Restores the saved creation time in place of the one build() just set.
				timestamp = json.getLong("timestamp");
				playlist.timestamp = timestamp;
				state = LoadState.DONE;
			} catch (JSONException e) {
				e.printStackTrace();
				state = LoadState.FAILED;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String file) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				// JSONObject.put with a null value removes the key, so load's optString(..., null)
				// gives back null for fields that were null.
				json.put("timestamp", playlist.timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("description", playlist.description);
				json.put("copyright", playlist.copyright);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("type", item.trackType.name());
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				timestamp = playlist.timestamp;
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				// JSON errors are reported to callers as IOException.
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Returns the loaded or given playlist; it stays null until a load succeeds unless the
		 * constructor supplied one.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}

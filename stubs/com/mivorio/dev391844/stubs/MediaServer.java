// Stand-in (stubs/): the remote servers the app talks to (stream playlists, audio files and a
// Shoutcast-style live MP3 stream with its /7.html statistics), which cannot be had here.
// A small HTTP server on http://127.0.0.1:8765/ serving the test data folder
// (src/test/resources/server/, or -Dmediaserver.dir) for the tests and the start command.
package com.mivorio.dev391844.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class MediaServer implements HttpHandler {
	public static final int PORT = 8765;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
	static final int MAX_LISTENERS = 32;
	private static final int[] MPEG1_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	private static final int[] MPEG2_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	private static final int CHUNK_MILLIS = 250;

	private static MediaServer instance;

	private final File folder;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private int peakListeners;
	private volatile String songTitle = "";
	private volatile int bitrateKbps = 32;

	private static final class Listener {
		final InetAddress address;
		final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(64);

		Listener(InetAddress address) {
			this.address = address;
		}
	}

	private MediaServer(File folder) {
		this.folder = folder;
	}

	// Starts the one server of this JVM; waits up to a minute for the port if another process holds it
	public static synchronized void start() {
		if (instance != null)
			return;
		MediaServer server = new MediaServer(new File(System.getProperty("mediaserver.dir", "src/test/resources/server")));
		try {
			HttpServer http = null;
			for (int attempt = 0; http == null; attempt++) {
				try {
					http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
				} catch (BindException e) {
					if (attempt >= 300)
						throw e;
					Thread.sleep(200);
				}
			}
			http.createContext("/", server);
			http.setExecutor(Executors.newCachedThreadPool(r -> daemon(new Thread(r, "MediaServer"))));
			http.start();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("MediaServer cannot listen on " + BASE_URL, e);
		}
		daemon(new Thread(server::broadcast, "MediaServer-broadcast")).start();
		instance = server;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("MediaServer on " + BASE_URL);
		Thread.currentThread().join();
	}

	private static Thread daemon(Thread thread) {
		thread.setDaemon(true);
		return thread;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/stream"))
			serveStream(exchange);
		else if (path.equals("/7.html"))
			send(exchange, 200, "text/html", statistics().getBytes(StandardCharsets.UTF_8));
		else {
			File file = new File(folder, path.substring(1));
			if (path.contains("..") || !file.isFile())
				send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3"))
			return "audio/mpeg";
		if (lower.endsWith(".ogg"))
			return "audio/ogg";
		if (lower.endsWith(".wav"))
			return "audio/wav";
		if (lower.endsWith(".pls"))
			return "audio/x-scpls";
		if (lower.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (lower.endsWith(".html"))
			return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	// Shoutcast v1 statistics: current listeners, status, peak, max, unique listeners, bit rate, song title
	private String statistics() {
		int current;
		int peak;
		Set<InetAddress> unique = new HashSet<InetAddress>();
		synchronized (listeners) {
			current = listeners.size();
			peak = peakListeners;
			for (Listener listener : listeners)
				unique.add(listener.address);
		}
		// The status field is always 1 here, even after the broadcast thread has returned for lack
		// of MP3 files, whereas a Shoutcast server reports 0 when no source is connected.
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + current + ",1," + peak + ","
			+ MAX_LISTENERS + "," + unique.size() + "," + bitrateKbps + "," + songTitle + "</body></html>";
	}

	// A live stream: each listener gets what the broadcast thread sends from the moment it connects
	private void serveStream(HttpExchange exchange) throws IOException {
		Listener listener = new Listener(exchange.getRemoteAddress().getAddress());
		// Only a plain HTTP 200 with a content type is sent, without the icy- headers or the
		// in-stream title metadata that a Shoutcast server can give.
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		// No listener limit is enforced: MAX_LISTENERS only appears in the statistics, whereas a
		// Shoutcast server turns away clients beyond its maximum.
		synchronized (listeners) {
			listeners.add(listener);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			OutputStream out = exchange.getResponseBody();
			while (true) {
				out.write(listener.queue.take());
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// listener gone
		} finally {
			synchronized (listeners) {
				listeners.remove(listener);
			}
			exchange.close();
		}
	}

	// Plays the folder's MP3s in a loop in real time, whether anyone listens or not
	private void broadcast() {
		while (true) {
			File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
			if (files == null || files.length == 0)
				return;
			Arrays.sort(files);
			for (File file : files) {
				byte[] data;
				try {
					data = Files.readAllBytes(file.toPath());
				} catch (IOException e) {
					continue;
				}
				String title = textFrame(data, "TIT2");
				String artist = textFrame(data, "TPE1");
				if (title == null)
					title = file.getName();
				songTitle = artist != null ? artist + " - " + title : title;
				int start = tagSize(data);
				bitrateKbps = bitrateKbps(data, start);
				int chunkSize = bitrateKbps * 1000 / 8 * CHUNK_MILLIS / 1000;
				for (int offset = start; offset < data.length; offset += chunkSize) {
					byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunkSize));
					synchronized (listeners) {
						for (Listener listener : listeners)
							listener.queue.offer(chunk);
					}
					try {
						Thread.sleep(CHUNK_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	// Bit rate of the first MPEG audio layer III frame header
	private static int bitrateKbps(byte[] data, int offset) {
		for (int i = offset; i + 2 < data.length; i++) {
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe6) == 0xe2) {
				int index = (data[i + 2] & 0xf0) >> 4;
				int kbps = ((data[i + 1] >> 3) & 3) == 3 ? MPEG1_KBPS[index % 15] : MPEG2_KBPS[index % 15];
				if (kbps > 0)
					return kbps;
			}
		}
		return 32;
	}

	private static int tagSize(byte[] data) {
		if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3')
			return 0;
		return 10 + syncsafe(data, 6);
	}

	private static int syncsafe(byte[] data, int offset) {
		return ((data[offset] & 0x7f) << 21) | ((data[offset + 1] & 0x7f) << 14)
			| ((data[offset + 2] & 0x7f) << 7) | (data[offset + 3] & 0x7f);
	}

	// A text frame of the ID3v2.3/2.4 tag, null if none
	static String textFrame(byte[] data, String id) {
		int end = tagSize(data);
		int version = end > 0 ? data[3] : 0;
		for (int pos = 10; pos + 11 <= end; ) {
			int size = version >= 4 ? syncsafe(data, pos + 4)
				: ((data[pos + 4] & 0xff) << 24) | ((data[pos + 5] & 0xff) << 16) | ((data[pos + 6] & 0xff) << 8) | (data[pos + 7] & 0xff);
			if (size <= 0 || pos + 10 + size > end)
				return null;
			if (new String(data, pos, 4, StandardCharsets.ISO_8859_1).equals(id)) {
				int encoding = data[pos + 10];
				Charset charset = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
					: encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
				return new String(data, pos + 11, size - 1, charset).replace("\0", "").trim();
			}
			pos += 10 + size;
		}
		return null;
	}
}

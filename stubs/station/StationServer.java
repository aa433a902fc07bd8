/*
 * Stand-in for the internet radio station and file host that the app's track data names (a
 * Shoutcast-style server): it is not the real station, only a small HTTP server of our own on
 * localhost, used by the tests and by the start command. It serves:
 *   /station.pls, /station.m3u  playlists listing its live stream
 *   /stream                     the live stream: a tone as WAV, paced in real time, counted as a listener
 *   /remote.wav                 a remote track (a short tone as WAV)
 *   /page.html                  an HTML page, for replies of the wrong type
 *   /7.html                     the status line: current,status,peak,max,unique,bitrate,song title
 * Everything it reports is worked out from its own state.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StationServer
{
	/** The port the app's track data names. */
	public static final int PORT = 18463;
	public static final int SAMPLE_RATE = 8000;
	public static final int MAX_LISTENERS = 32;
	/** The station's name, as its playlists title its stream. */
	public static final String NAME = "Station Live";

	private final HttpServer server;
	private final Set<String> uniqueAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile String songTitle = "Night Drive, Part 2";
	private volatile int streamSeconds = 60;

	private StationServer(HttpServer server)
	{
		this.server = server;
	}

	public static StationServer start() throws IOException
	{
		return start(PORT);
	}

	/** Starts on the given port of the loopback interface (0 picks a free one). */
	public static StationServer start(int port) throws IOException
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 16);
		StationServer station = new StationServer(http);
		http.createContext("/", station::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "station");
			thread.setDaemon(true);
			return thread;
		}));
		http.start();
		return station;
	}

	public void stop()
	{
		server.stop(0);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public String url(String path)
	{
		return "http://localhost:" + port() + path;
	}

	public void setSongTitle(String title)
	{
		songTitle = title;
	}

	/** How long one stream connection lasts before the station ends it. */
	public void setStreamSeconds(int seconds)
	{
		streamSeconds = seconds;
	}

	public synchronized int currentListeners()
	{
		return currentListeners;
	}

	/** The stream's bitrate in kbps: 16-bit mono samples at SAMPLE_RATE. */
	public static int bitrate()
	{
		return SAMPLE_RATE * 16 / 1000;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			switch (path)
			{
				case "/station.pls":
					send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + url("/stream")
							+ "\nTitle1=" + NAME + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
					break;
				case "/station.m3u":
					send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + NAME + "\n" + url("/stream") + "\n")
							.getBytes(StandardCharsets.UTF_8));
					break;
				case "/remote.wav":
					send(exchange, 200, "audio/wav", wav(tone(523.25, SAMPLE_RATE * 2, 0), SAMPLE_RATE * 2));
					break;
				case "/page.html":
					send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
					break;
				case "/7.html":
					send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
					break;
				case "/stream":
					stream(exchange);
					break;
				default:
					send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private synchronized String statusPage()
	{
		// The stream-status field is always 1, where a real server reports 0 with no source
		// connected.
		return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + ",1,"
				+ peakListeners + "," + MAX_LISTENERS + "," + uniqueAddresses.size() + "," + bitrate() + ","
				+ songTitle + "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			if (currentListeners >= MAX_LISTENERS)
			{
				send(exchange, 503, "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			int total = SAMPLE_RATE * streamSeconds;
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// An Icy-MetaData request header is ignored: no icy-metaint is sent and no titles are
			// mixed into the audio, as Shoutcast does.
			exchange.getResponseHeaders().set("icy-name", NAME);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
			// Unlike a real station's open-ended MP3 or AAC stream, this sends a fixed-length WAV
			// tone and ends after streamSeconds.
			exchange.sendResponseHeaders(200, 44L + total * 2L);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader(total));
			int chunk = SAMPLE_RATE / 4;
			for (int sent = 0; sent < total; sent += chunk)
			{
				out.write(tone(440, Math.min(chunk, total - sent), sent));
				out.flush();
				Thread.sleep(250);
			}
		}
		catch (IOException | InterruptedException listenerLeft)
		{
			// The listener hung up, or the station is stopping.
		}
		finally
		{
			synchronized (this)
			{
				currentListeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	/** 16-bit little-endian samples of a sine tone, starting at sample index {@code from}. */
	private static byte[] tone(double hertz, int samples, int from)
	{
		ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++)
			buffer.putShort((short) (Math.sin(2 * Math.PI * hertz * (from + i) / SAMPLE_RATE) * 12000));
		return buffer.array();
	}

	private static byte[] wavHeader(int samples)
	{
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		return header.array();
	}

	private static byte[] wav(byte[] data, int samples)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(wavHeader(samples));
		out.writeBytes(data);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		StationServer station = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Station stand-in on " + station.url("/"));
	}
}

// Stand-in for the app's content server (days, actions, steps, range, audio files) and for the directions server (routes).
package pl.tallatix.mwd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves the JSON files and audio folders of a data folder, read at each request. */
public class MwdServer {
	private final Path dir;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "MwdServer");
		t.setDaemon(true);
		return t;
	});

	/** java MwdServer.java DATA_DIR [PORT] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		start(Path.of(args[0]), port);
		System.out.println("MwdServer on http://localhost:" + port + "/ serving " + args[0]);
	}

	public static MwdServer start(Path dataDir, int port) throws IOException {
		return new MwdServer(dataDir, port);
	}

	private MwdServer(Path dataDir, int port) throws IOException {
		dir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			switch (path) {
				case "/days" -> send(ex, 200, days(q.get("from"), q.get("to")));
				case "/actions" -> send(ex, 200, read("actions.json"));
				case "/steps" -> send(ex, 200, read("steps.json"));
				case "/range" -> send(ex, 200, range());
				default -> {
					if (path.startsWith("/media/")) file(ex, "media", path.substring(7));
					else if (path.startsWith("/actions_files/")) file(ex, "actions_files", path.substring(15));
					else if (path.endsWith("/maps/api/directions/json")) send(ex, 200, route(q));
					else send(ex, 404, "{\"error\":\"not found\"}");
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private String read(String name) throws IOException {
		return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
	}

	/** Days whose date_start_nt lies from from to to, both included (ISO dates compare as text). */
	private String days(String from, String to) throws IOException {
		List<String> out = new ArrayList<>();
		for (String o : objects(read("days.json"))) {
			String d = field(o, "date_start_nt");
			if (d != null && (from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0))
				out.add(o);
		}
		return "[" + String.join(",", out) + "]";
	}

	/** {"min","max"}: date_start in seconds of the first and the last day held. */
	private String range() throws IOException {
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (String o : objects(read("days.json"))) {
			long s = Long.parseLong(field(o, "date_start"));
			min = Math.min(min, s);
			max = Math.max(max, s);
		}
		return min > max ? "{}" : "{\"min\":" + min + ",\"max\":" + max + "}";
	}

	private void file(HttpExchange ex, String folder, String name) throws IOException {
		Path f = dir.resolve(folder).resolve(name).normalize();
		if (name.isEmpty() || !f.startsWith(dir.resolve(folder).normalize()) || !Files.isRegularFile(f)) {
			send(ex, 404, "{\"error\":\"no such file\"}");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
		long len = Files.size(f);
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head) ex.getResponseHeaders().set("Content-Length", "" + len);
		ex.sendResponseHeaders(200, head ? -1 : len);
		if (!head) try (OutputStream os = ex.getResponseBody()) {
			Files.copy(f, os);
		}
	}

	/** Directions: one leg per pair of consecutive points (origin, waypoints, destination), one straight step per leg. */
	private String route(Map<String, String> q) {
		List<double[]> pts = new ArrayList<>();
		try {
			// Only "lat,lng" pairs are read here; an address, a place name or a missing value,
			// which the Google Directions service would accept or reject on its own terms, gives
			// INVALID_REQUEST in this stub.
			pts.add(point(q.get("origin")));
			if (q.get("waypoints") != null)
				for (String w : q.get("waypoints").split("\\|")) pts.add(point(w));
			pts.add(point(q.get("destination")));
		} catch (RuntimeException e) {
			return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		// Durations use the straight-line distance at a fixed speed per mode (5 and 15 km/h, any
		// other mode 50) over a single step, unlike the real service, which routes along roads
		// with many steps; key and the other parameters are never read.
		double speed = switch (q.getOrDefault("mode", "driving")) {
			case "walking" -> 5;
			case "bicycling" -> 15;
			default -> 50;
		};
		List<String> legs = new ArrayList<>();
		for (int i = 1; i < pts.size(); i++) {
			double[] a = pts.get(i - 1), b = pts.get(i);
			double km = km(a, b);
			long sec = Math.round(km / speed * 3600);
			String step = "{\"distance\":{\"text\":" + str(String.format(Locale.ROOT, "%.1f km", km)) + ",\"value\":" + Math.round(km * 1000)
					+ "},\"duration\":{\"text\":" + str(Math.max(1, (sec + 30) / 60) + " min") + ",\"value\":" + sec
					+ "},\"html_instructions\":" + str("Head to <b>" + b[0] + "," + b[1] + "</b>")
					+ ",\"polyline\":{\"points\":" + str(polyline(a, b))
					+ "},\"start_location\":" + loc(a) + ",\"end_location\":" + loc(b) + ",\"travel_mode\":\"" + q.getOrDefault("mode", "driving").toUpperCase(Locale.ROOT) + "\"}";
			legs.add("{\"start_location\":" + loc(a) + ",\"end_location\":" + loc(b) + ",\"steps\":[" + step + "]}");
		}
		return "{\"status\":\"OK\",\"routes\":[{\"legs\":[" + String.join(",", legs) + "]}]}";
	}

	private static double[] point(String s) {
		String[] p = s.split(",");
		return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
	}

	private static String loc(double[] p) {
		return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}";
	}

	private static double km(double[] a, double[] b) {
		double la = Math.toRadians(b[0] - a[0]), lo = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(la / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(lo / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** Encoded polyline (Google's algorithm) of the two points. */
	private static String polyline(double[] a, double[] b) {
		StringBuilder sb = new StringBuilder();
		long[] prev = {0, 0};
		for (double[] p : new double[][] {a, b})
			for (int i = 0; i < 2; i++) {
				long e = Math.round(p[i] * 1e5), d = e - prev[i];
				prev[i] = e;
				d = d < 0 ? ~(d << 1) : d << 1;
				while (d >= 0x20) {
					sb.append((char) ((0x20 | (d & 0x1f)) + 63));
					d >>= 5;
				}
				sb.append((char) (d + 63));
			}
		return sb.toString();
	}

	/** The top-level objects of a JSON array, as text. */
	private static List<String> objects(String json) {
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') i++;
				else if (c == '"') inString = false;
			} else if (c == '"') inString = true;
			else if (c == '{' && depth++ == 0) start = i;
			else if (c == '}' && --depth == 0) out.add(json.substring(start, i + 1));
		}
		return out;
	}

	/** A plain (string or number) value of a flat object's field, or null. */
	private static String field(String obj, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(obj);
		return m.find() ? m.group(1) : null;
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}

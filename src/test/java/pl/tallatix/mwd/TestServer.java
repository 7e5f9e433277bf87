/*
 * Writes JSON files of days, actions and steps, plus short silent WAV files, into a fresh
 * temporary directory and serves that directory through MwdServer on port 8765. start builds each
 * day from today-7 to today+14 with its media file, then action 1 with two steps and archived
 * action 2 with one, and finally starts the server. stop shuts the server down and does nothing
 * when none runs. title and audioFile let tests compute the values the server hands out for a
 * date.
 */
package pl.tallatix.mwd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;

import pl.tallatix.mwd.stub.MwdServer;

/**
 * The server stand-in on localhost:8765 with days from today-7 to today+14 (credits on even days), an open
 * action "1" with two steps, an archived action "2" with one step, and their audio files.
 */
public final class TestServer {
	public static final String ACTION = "Test action", ARCHIVED = "Archived action";
	public static final String[] ACTION_STEPS = {"First step", "Second step"};
	/**
	 * Static, so every test class shares one server; start and stop are synchronized on the class.
	 */
	private static MwdServer server;
	private static Path dir;

	public static synchronized void start() throws IOException {
		// Stopping first lets start be called twice without leaving the earlier server running.
		stop();
		// Each start uses a new directory, so files from an earlier run never mix in.
		dir = Files.createTempDirectory("mwd-server");
		StringBuilder days = new StringBuilder();
		for (int i = -7; i <= 14; i++) {
			LocalDate d = LocalDate.now().plusDays(i);
			// uid runs from 93 to 114, so today is 100. The date is stored both as epoch seconds
			// at local midnight and as ISO text.
			String day = fields("uid", "" + (100 + i), "title", title(d.toString()), "sigla", "Sigla " + d,
					"date_start", "" + d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), "date_start_nt", d.toString(),
					"audio_file", audioFile(d.toString()), "audio_file_text", "<p>Text of " + d + "</p>");
			// Credits go on even offsets from today, not on even calendar days: Java's -6 % 2 is 0
			// but -7 % 2 is -1, so today and every second day from it get one song.
			if (i % 2 == 0) day += "," + fields("audio_title_1", "Song " + d, "audio_autor_1", "Author",
					"audio_performer_1", "Choir", "audio_shop_link_1", "https://example.org/shop");
			// A comma goes before every object after the first so the array stays valid JSON.
			days.append(days.length() > 0 ? ",{" : "{").append(day).append('}');
			wav("media/" + audioFile(d.toString()));
		}
		Files.writeString(dir.resolve("days.json"), "[" + days + "]");
		// Both actions start thirty days before now, given in seconds like the day dates.
		String since = "" + (System.currentTimeMillis() / 1000 - 30 * 86400);
		Files.writeString(dir.resolve("actions.json"), "[" + action("1", ACTION, since, "0") + "," + action("2", ARCHIVED, since, "1") + "]");
		Files.writeString(dir.resolve("steps.json"), "[" + step("11", "1", ACTION_STEPS[0], "1") + ","
				+ step("12", "1", ACTION_STEPS[1], "2") + "," + step("21", "2", "Archived step", "1") + "]");
		server = MwdServer.start(dir, 8765);
	}

	public static synchronized void stop() {
		// Clearing the field means a second stop finds null and does nothing.
		if (server != null) server.stop();
		server = null;
	}

	public static Path dir() {
		return dir;
	}

	public static String title(String date) {
		return "Day " + date;
	}

	public static String audioFile(String date) {
		return "day-" + date + ".wav";
	}

	private static String action(String uid, String title, String start, String archive) {
		return "{" + fields("uid", uid, "title", title, "description", "<p>About " + title + "</p>", "date_start", start,
				"date_stop", "0", "sort", uid, "archive", archive) + "}";
	}

	/**
	 * Each step also writes its own audio file under actions_files, named after its uid; step 12
	 * gets step-12.wav.
	 */
	private static String step(String uid, String action, String title, String sort) throws IOException {
		wav("actions_files/step-" + uid + ".wav");
		return "{" + fields("uid", uid, "action_id", action, "title", title, "description", "About " + title, "date_start", "0",
				"date_stop", "0", "audio_file", "step-" + uid + ".wav", "sort", sort, "share_url", "https://example.org/step/" + uid) + "}";
	}

	/**
	 * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException.
	 * Every value, numbers included, comes out as a JSON string, and only double quotes inside
	 * values are escaped.
	 */
	private static String fields(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1].replace("\"", "\\\"")).append('"');
		return sb.toString();
	}

	/** A 0.1 s, 8 kHz, 8-bit mono WAV of silence. */
	private static void wav(String name) throws IOException {
		// 800 samples at 8000 Hz make 0.1 s; with the 44-byte header each file is 844 bytes, the
		// size SettingsActivityTest waits for.
		int n = 800;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 plus the data length. Then come a 16-byte fmt chunk with PCM format
		// 1, one channel, 8000 Hz, a byte rate of 8000, block align 1 and 8 bits, then the data
		// length; the value 128 is silence for 8-bit samples.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		while (b.hasRemaining()) b.put((byte) 128);
		Path p = dir.resolve(name);
		// Creates the media or actions_files subfolder on first use.
		Files.createDirectories(p.getParent());
		Files.write(p, b.array());
	}
}

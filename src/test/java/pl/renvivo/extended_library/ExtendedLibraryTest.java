package pl.renvivo.extended_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.extended_library.cache.CacheRow;
import pl.renvivo.extended_library.cache.CacheTable;
import pl.renvivo.extended_library.json.JSONFunctions;
import pl.renvivo.extended_library.map.RouteDisplay;
import pl.renvivo.extended_library.map.RouteStep;
import pl.renvivo.extended_library.map.RouteStepTable;
import pl.renvivo.extended_library.utils.FotoPickerFunctionality;
import pl.renvivo.extended_library.utils.UsefulOperations;
import pl.tallatix.mwd.stub.MwdServer;

@RunWith(RobolectricTestRunner.class)
public class ExtendedLibraryTest {
	/**
	 * Cache table stored as "pages". getFullUrl appends the last revision, which the tests read
	 * back from the request log.
	 */
	static class Pages extends CacheTable {
		@Override protected String setDatabaseName() { return "pages"; }
		@Override public DatabaseRow doMakeRow() { return new Page(); }
		@Override protected String getFullUrl(String url, String rev) { return url + "?rev=" + rev; }
	}

	static class Page extends CacheRow {
		/**
		 * Every Page belongs to the single static pages table.
		 */
		@Override public DatabaseTable getTable() { return pages; }
	}

	/**
	 * Shared by all tests, so each cache test calls reCreate first to start from an empty table.
	 */
	static final Pages pages = new Pages();
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * answers is consumed in order, one per request. asked gains one path per request, whatever
	 * the answer was.
	 */
	final Queue<String> answers = new ArrayDeque<>();
	final List<String> asked = new ArrayList<>();
	HttpServer server;

	/** Serves the answers in turn (single quotes become double), then 500; returns the port. */
	int serve(String... bodies) throws Exception {
		for (String b : bodies) answers.add(b.replace('\'', '"'));
		// Port 0 lets the system choose a free port, which the caller gets from the return value.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().toString());
			String body = answers.poll();
			// Once the queue is empty, every request gets status 500 with a non-JSON body, which
			// makes the reader throw JSONException.
			byte[] b = (body == null ? "oops" : body).getBytes("UTF-8");
			ex.sendResponseHeaders(body == null ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Sends plain HTTP requests through the local server, so a request to any host, the directions
	 * lookup included, reaches it.
	 */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
		// System properties are JVM-wide, so a proxy left set would redirect the requests of later
		// tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Builds the map form of one cached object, for comparison with getJSONValuesArray.
	 */
	static Map<String, String> obj(String id, String v) {
		Map<String, String> m = new HashMap<>();
		m.put("id", id);
		m.put("v", v);
		return m;
	}

	/**
	 * Finds the cache row by its url column.
	 */
	CacheRow row(String url) {
		return (CacheRow) pages.findOne("url = ?", new String[] {url}, null);
	}

	@Test
	public void jsonCacheStoresMergesByIdDropsDeletedAndKeepsRevision() throws Exception {
		pages.reCreate();
		String url = "http://127.0.0.1:" + serve("{'revision':'1','data':[{'id':'1','v':'a'},{'id':'2','v':'b'}],'deleted':[]}",
				"{'revision':'2','data':[{'id':'2','v':'B'},{'id':'3','v':'c'}],'deleted':['1']}") + "/pages";
		pages.refreshDataFromAPIForUrl(url, app);
		assertEquals(List.of(obj("1", "a"), obj("2", "b")), row(url).getJSONValuesArray());
		pages.refreshDataFromAPIForUrl(url, app);
		// The second answer replaces id 2, adds id 3 and removes id 1 through its deleted list.
		assertEquals(List.of(obj("2", "B"), obj("3", "c")), row(url).getJSONValuesArray());
		assertEquals("2", row(url).getValue(CacheRow.rev));
		// The first request carries rev=null because no revision is stored yet; the second carries
		// 1, taken from the first answer.
		assertEquals(List.of("/pages?rev=null", "/pages?rev=1"), asked);
	}

	@Test
	public void jsonCacheKeepsItsRowOnServerErrorOrOfflineAndDeletesOncePerListedId() throws Exception {
		pages.reCreate();
		String url = "http://127.0.0.1:" + serve("{'revision':'4','data':[{'id':'1','v':'a'}],'deleted':[]}") + "/p";
		pages.refreshDataFromAPIForUrl(url, app);
		// The queue is empty now, so the server answers 500 and the refresh throws.
		assertThrows(JSONException.class, () -> pages.refreshDataFromAPIForUrl(url, app));
		// With no active network, isOnline is false and the refresh throws before any request, so
		// asked stays at 2.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertThrows(JSONException.class, () -> pages.refreshDataFromAPIForUrl(url, app));
		assertEquals(2, asked.size());
		// Neither failure changed the stored revision or data.
		assertEquals("4", row(url).getValue(CacheRow.rev));
		assertEquals(List.of(obj("1", "a")), row(url).getJSONValuesArray());

		JSONArray twice = new JSONArray("[{'id':'1'},{'id':'1'},{'id':'2'}]");
		ArrayList<String> deleted = new ArrayList<>(List.of("1"));
		// With reduction, id 1 is removed once and then dropped from the deleted list, so one of
		// its two objects stays and the array keeps 2 of 3.
		assertEquals(2, JSONFunctions.deleteFromJSONObjectArrayWithReduction(twice, "id", deleted).length());
		assertEquals(List.of(), deleted);
		// Without reduction, every object with id 1 goes, leaving only id 2.
		assertEquals(1, JSONFunctions.deleteFromJSONObjectArrayWithoutReduction(twice, "id", new ArrayList<>(List.of("1"))).length());
	}

	static List<Object> latitudes(List<? extends DatabaseRow> steps) {
		List<Object> out = new ArrayList<>();
		for (DatabaseRow s : steps) out.add(s.getValue(RouteStep.latitude));
		return out;
	}

	@Test
	public void routeStepsThroughWaypointsStoredPerParentAndNonOkStatusThrows() throws Exception {
		RouteDisplay route = new RouteDisplay();
		route.setStartPoint(52.0, 21.0);
		route.addToWaypoints(52.1, 21.1);
		route.addToWaypoints(52.2, 21.2);
		route.setEndPoint(52.3, 21.3);
		int port;
		// Opens and closes a socket on port 0 to learn a free port for the directions server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		MwdServer directions = MwdServer.start(Files.createTempDirectory("route"), port);
		List<RouteStep> steps;
		try {
			// The directions request goes through the proxy to the local server.
			proxy(port);
			steps = route.getRouteSteps();
		} finally {
			directions.stop();
		}
		// One step per leg: start to the first waypoint, waypoint to waypoint, and last waypoint
		// to the end, each step holding the latitude where its leg starts.
		assertEquals(List.of(52.0, 52.1, 52.2), latitudes(steps));
		assertEquals("Head to <b>52.3,21.3</b>", steps.get(2).getValue(RouteStep.instructions));

		RouteStepTable table = RouteStepTable.getInstance();
		table.reCreate();
		table.saveStepsForId(new ArrayList<>(steps), "p1");
		table.saveStepsForId(new ArrayList<>(steps.subList(1, 2)), "p2");
		// Saving p1 again replaces its earlier steps instead of duplicating them, and p2 stays
		// separate.
		table.saveStepsForId(new ArrayList<>(steps), "p1");
		assertEquals(List.of(52.0, 52.1, 52.2), latitudes(table.getStepsForId("p1")));
		assertEquals(List.of(52.1), latitudes(table.getStepsForId("p2")));

		// A status other than OK makes getRouteSteps throw RouteRetrieveException.
		proxy(serve("{'status':'ZERO_RESULTS','routes':[]}"));
		assertThrows(RouteDisplay.RouteRetrieveException.class, route::getRouteSteps);
	}

	/** Stand-in for the media provider: scans any file to one picture and gives back its path. */
	public static class Media extends ContentProvider {
		/**
		 * Fixed content URI for the one scanned picture.
		 */
		static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
		/**
		 * Set by the test; returned as the file path for every query.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers every call with SCANNED under EXTRA_STREAM, which the camera intent then carries
		 * as its output.
		 */
		@Override public Bundle call(String method, String arg, Bundle in) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return out;
		}
		/**
		 * Every query gets one row holding path; MatrixCursor puts it in the first requested
		 * column.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {path});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoRequestsResultFilesAndScaledSquaredTurnedPictures() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registered under the media store authority, so the picker's media lookups reach the
		// Media class.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File jpg = new File(activity.getCacheDir(), "p.jpg");
		Media.path = jpg.getPath();
		Uri out = Uri.fromFile(jpg);
		FotoPickerFunctionality.getPhotoFromCamera(out, activity);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FotoPickerFunctionality.PICK_FROM_CAMERA, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(Media.SCANNED, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		FotoPickerFunctionality.getPhotoFromGallery(activity);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FotoPickerFunctionality.PICK_FROM_RESOURCE, started.requestCode);
		assertEquals("image/*", ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// A camera result resolves to the file behind out, whether the returned intent is empty or
		// null.
		assertEquals(jpg, FotoPickerFunctionality.checkActivityResult(out, FotoPickerFunctionality.PICK_FROM_CAMERA, new Intent(), activity));
		assertEquals(jpg, FotoPickerFunctionality.checkActivityResult(out, FotoPickerFunctionality.PICK_FROM_CAMERA, null, activity));
		// A gallery result is resolved from the intent's data URI, through the provider's query,
		// to the same file.
		assertEquals(jpg, FotoPickerFunctionality.checkActivityResult(null, FotoPickerFunctionality.PICK_FROM_RESOURCE,
				new Intent().setData(Media.SCANNED), activity));
		// Request code 7 matches neither pick code, so no file is returned.
		assertNull(FotoPickerFunctionality.checkActivityResult(out, 7, new Intent(), activity));

		try (FileOutputStream os = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		ExifInterface exif = new ExifInterface(jpg.getPath());
		// Marks the 40×20 JPEG as rotated 90 degrees.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// Scaled so the longer side is 10, giving 10×5, then turned by the EXIF rotation into 5
		// wide and 10 high.
		Bitmap scaled = FotoPickerFunctionality.getScalledBitmapFromFile(jpg, 10);
		assertEquals(5, scaled.getWidth());
		assertEquals(10, scaled.getHeight());
		// Cropped to a square on the shorter side: 5 by 5.
		Bitmap square = FotoPickerFunctionality.getSquareBitmapFromFile(jpg, 10);
		assertEquals(5, square.getWidth());
		assertEquals(5, square.getHeight());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void usefulOperations() {
		// Each item is single-quoted with inner quotes doubled, then joined by commas inside
		// parentheses, as an SQL IN list.
		assertEquals("('a','b''c','d, [e]')", UsefulOperations.changeArrayListToBDString(new ArrayList<>(List.of("a", "b'c", "d, [e]"))));
		assertEquals("('1','2')", UsefulOperations.changeArrayToBDString(new String[] {"1", "2"}));
		// Empty trailing items are dropped.
		assertArrayEquals(new String[] {"a", "b"}, UsefulOperations.changeTableStringToTable("a,b,,"));
		assertEquals("a,b", UsefulOperations.changeTableToTableString(new String[] {"a", "b"}));
		assertEquals("", UsefulOperations.changeTableToTableString(new String[0]));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", UsefulOperations.generateMD5("a"));
		assertEquals("k: v", UsefulOperations.changeObjectToString(new HashMap<>(Map.of("k", "v"))));
		// xhdpi has density 2, so 10 dp is 20 px.
		assertEquals(20f, UsefulOperations.dpiToPixels(app, 10), 0f);
	}

	/** The asset is copied whole as data_base where the app's databases live; without overwrite a second call leaves it. */
	@Test
	public void databaseCopiedFromAssetsOnceUnlessOverwritten() throws Exception {
		File db = app.getDatabasePath("data_base");
		UsefulOperations.copyDataBaseIfNotExistsFromAssets(app, "Bitter-Italic.ttf");
		byte[] asset = app.getAssets().open("Bitter-Italic.ttf").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(db.toPath()));
		// The file exists now, so this call leaves it unchanged.
		UsefulOperations.copyDataBaseIfNotExistsFromAssets(app, "OpenSans-Bold.ttf");
		assertArrayEquals(asset, Files.readAllBytes(db.toPath()));
		// Passing true replaces the existing file with the new asset.
		UsefulOperations.copyDataBaseIfNotExistsFromAssets(app, "OpenSans-Bold.ttf", true);
		assertArrayEquals(app.getAssets().open("OpenSans-Bold.ttf").readAllBytes(), Files.readAllBytes(db.toPath()));
	}
}

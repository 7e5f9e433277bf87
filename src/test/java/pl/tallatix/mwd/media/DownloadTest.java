/*
 * Robolectric tests of file downloading: from the day page, with storage permission refused,
 * cancelled from the progress notification's dialog, and in repeated two-file batches. A click or
 * startService call only records the service intent in the shadow application, and start() takes
 * that intent and runs the service's create and startCommand, so start() must follow the action
 * that queued it. Each test stores the running service controller in service and any extra HTTP
 * server in slow, and tearDown destroys or stops both and stops TestServer. notification() is the
 * shared check that exactly one notification is showing.
 */
package pl.tallatix.mwd.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tallatix.mwd.activity.DayActivityTest.page;
import static pl.tallatix.mwd.activity.DayActivityTest.until;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.tallatix.mwd.R;
import pl.tallatix.mwd.TestServer;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.activity.DayActivityTest;
import pl.tallatix.mwd.activity.ShowCancelDownloadDialogActivity;
import pl.tallatix.mwd.util.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * FILE is the audio file name TestServer gives for the run's date, and it is also the name
	 * used on local storage.
	 */
	private static final String TODAY = LocalDate.now().toString(), FILE = TestServer.audioFile(TODAY);
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(); tearDown destroys it only when a test has set it.
	 */
	private ServiceController<FileDownloadService> service;
	/**
	 * Set only by the cancel test, which serves its own slow responses; tearDown stops it without
	 * delay.
	 */
	private HttpServer slow;

	@Before
	public void setUp() throws Exception {
		DayActivityTest.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		if (slow != null) slow.stop(0);
		TestServer.stop();
	}

	@Test
	public void downloadsTheDaysFileFromThePage() throws Exception {
		TestServer.start();
		DayActivity day = Robolectric.buildActivity(DayActivity.class).setup().get();
		View button = page(day, TODAY, TestServer.title(TODAY)).findViewById(R.id.download);
		// The permission is granted before the click, so the click starts the download with no
		// permission request, unlike the denial test below.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		button.performClick();
		assertEquals(app.getString(R.string.downloading_file), ShadowToast.getTextOfLatestToast());
		// The click only queued the service intent; running it here performs the download.
		start();
		// The button's selected state marks the finished download, which the byte comparison below
		// needs.
		until(button::isSelected);
		File file = StorageUtil.getFileForFileName(app, FILE);
		// The stored copy must match the server's media file byte for byte.
		assertArrayEquals(Files.readAllBytes(TestServer.dir().resolve("media/" + FILE)), Files.readAllBytes(file.toPath()));
		assertEquals(app.getString(R.string.downloading_completed), notification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void deniedPermissionToastsAndDownloadsNothing() throws Exception {
		TestServer.start();
		DayActivity day = Robolectric.buildActivity(DayActivity.class).setup().get();
		page(day, TODAY, TestServer.title(TODAY)).findViewById(R.id.download).performClick();
		// Robolectric records the permission request without answering it, so the test delivers
		// the denial by hand.
		ShadowActivity.PermissionsRequest asked = shadowOf(day).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		day.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.error_no_storage_permissions), ShadowToast.getTextOfLatestToast());
		// No started service was recorded, so nothing was downloaded.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theNotificationsDialogCancelsARunningDownload() throws Exception {
		// Holds back the second half of the body until the cancel has been confirmed.
		CountDownLatch rest = new CountDownLatch(1);
		// TestServer is not started here; this server takes loopback port 8765 and answers every
		// /media/ request slowly.
		slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		slow.createContext("/media/", ex -> {
			// Announces 2048 bytes, waits 200 ms, sends 1024 and blocks, so the download stops
			// halfway at 1024 of 2048.
			ex.sendResponseHeaders(200, 2048);
			OutputStream body = ex.getResponseBody();
			try {
				Thread.sleep(200);
				body.write(new byte[1024]);
				body.flush();
				rest.await();
			} catch (InterruptedException e) {
			}
			// The second half is written even after an interrupt, so the connection always ends.
			body.write(new byte[1024]);
			body.close();
		});
		// A cached pool keeps the blocked handler from stalling any further request.
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		app.startService(new Intent(app, FileDownloadService.class)
				.putExtra(FileDownloadService.INTENT_EXTRA_FILES, new String[] {FILE}).putExtra(FileDownloadService.DAY_URL, ""));
		start();
		File file = StorageUtil.getFileForFileName(app, FILE);
		// Waits until the first 1024 bytes are on disk and the notification reports the same
		// progress.
		until(() -> file.length() == 1024 && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 1024);
		assertEquals(2048, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// Building the activity from the notification's saved content intent acts as a tap on the
		// notification.
		Robolectric.buildActivity(ShowCancelDownloadDialogActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The cancel is handled on the main looper before the server is released.
		shadowOf(Looper.getMainLooper()).idle();
		rest.countDown();
		until(() -> app.getString(R.string.download_cancel).equals(ShadowToast.getTextOfLatestToast()));
		// The cancelled download's partial file is deleted.
		assertFalse(file.exists());
	}

	@Test
	public void eachBatchOfFilesKeepsOneNotification() throws Exception {
		TestServer.start();
		String[] files = {FILE, TestServer.audioFile(LocalDate.now().plusDays(1).toString())};
		// the batch's notification id is random and negative about half the time, hence several batches
		for (int i = 0; i < 16; i++) {
			// Both files are deleted first, so every batch downloads them again.
			for (String f : files) StorageUtil.getFileForFileName(app, f).delete();
			// onHandleIntent runs synchronously on the test thread, so the batch has finished by
			// the next line.
			Robolectric.buildService(FileDownloadService.class).create().get().onHandleIntent(
					new Intent().putExtra(FileDownloadService.INTENT_EXTRA_FILES, files).putExtra(FileDownloadService.DAY_URL, ""));
			assertTrue(StorageUtil.getFileForFileName(app, files[1]).exists());
		}
		// Sixteen batches leave sixteen notifications: one per batch, none replaced by another
		// batch.
		assertEquals(16, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	private void start() {
		// Takes the most recently queued service intent; flags 0 and start id 1.
		service = Robolectric.buildService(FileDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fails unless exactly one notification is posted.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}
}

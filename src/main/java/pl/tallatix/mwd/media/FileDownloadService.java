/*
 * Downloads one or more audio files from a server into app storage on the IntentService worker
 * thread, showing progress in a notification and results as toasts. onHandleIntent checks for the
 * files extra, mounted storage and the target directory, picks a base URL from the intent extras,
 * then passes the names to download or multipleDownload. Both stream each file in 1 KB chunks,
 * skip names already on disk, and delete the partial file when a transfer fails or is cancelled. A
 * cancel broadcast caught by DownloadCancel sets a volatile flag that the worker checks after
 * every chunk read.
 */
package pl.tallatix.mwd.media;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.UUID;

import pl.tallatix.mwd.MWDApplication;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.activity.ActionActivity;
import pl.tallatix.mwd.activity.ShowCancelDownloadDialogActivity;
import pl.tallatix.mwd.constans.App;
import pl.tallatix.mwd.util.NotificationUtil;
import pl.tallatix.mwd.util.StorageUtil;

public class FileDownloadService extends IntentService {
    public static final String INTENT_EXTRA_FILES = "files";
    public static final String ACTION_URL = "action_url";
    public static final String DAY_URL = "day_url";
    private static final String TAG = FileDownloadService.class.getSimpleName();
    /**
     * Passed to the IntentService constructor as the worker thread name, and reused as the
     * notification subtitle for batch downloads.
     */
    private static String name = FileDownloadService.class.getSimpleName();
    /**
     * Rebuilt by each initProgressNotification call and then updated by the progress methods and
     * dismissNotification, so it must be set before any of those run.
     */
    public NotificationCompat.Builder progressNotificationBuilder;
    File root;
    /**
     * Prefix joined directly to each file name to form the URL. An intent with neither ACTION_URL
     * nor DAY_URL leaves it unchanged, so it keeps the previous intent's value, or empty on the
     * first.
     */
    private String fileBaseUrl = "";
    /**
     * Name of the latest single download, read by sendBroadcastFinishDownloading.
     */
    private String fileName = "";
    /**
     * Time in milliseconds of the last refresh by updateProgress, used to allow at most one
     * refresh per 100 ms.
     */
    private long lastUpdate = 0;
    private DownloadCancel rec;
    /**
     * Written by the receiver on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean interuptDownloading = false;
    /**
     * Built together with the service object, so it posts to that thread's looper; toasts raised
     * on the worker thread are shown from there.
     */
    private Handler mHandler = new Handler();

    public FileDownloadService() {
        super(name);
    }

    public FileDownloadService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resolved once per service instance; directoryExists checks it, or creates it, for every
        // intent.
        root = StorageUtil.getMusicFilesStorageDirectory(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // IntentService.onStartCommand calls onStart for each start request, so the cancel
        // receiver is in place before the matching intent is handled. bindReciver ignores repeat
        // calls.
        bindReciver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rec != null) {
            try {
                // An IllegalArgumentException from an unregistered receiver is swallowed so
                // teardown continues.
                unregisterReceiver(rec);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void bindReciver() {
        if (rec != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(App.DOWNLOAD_FILTER);
        this.rec = new DownloadCancel();
        registerReceiver(rec, intentFilter);
    }

    /**
     * Called after a chunk is read and before it is written, so once a cancel is seen that chunk
     * is never written, and the caller deletes the partial file.
     */
    private void throwIfCancelled() throws Exception {
        if (interuptDownloading) {
            throw new CancelException();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel sent during an earlier intent does not carry over to this one.
        interuptDownloading = false;
        if (!intent.hasExtra(INTENT_EXTRA_FILES)) {
            return;
        }
        if (!mediaIsMounted()) {
            return;
        }
        // Make sure the directory exists
        if (!directoryExists(root)) {
            return;
        }
        String[] files = intent.getStringArrayExtra(INTENT_EXTRA_FILES);
        // ACTION_URL wins when both extras are present. Only the presence of the extra matters,
        // not its value.
        if (intent.hasExtra(ACTION_URL)) {
            fileBaseUrl = getResources().getString(R.string.actions_files_url);
        } else if (intent.hasExtra(DAY_URL)) {
            fileBaseUrl = getResources().getString(R.string.media_url);
        }

        if (MWDApplication.checkIfCanDownload(this)) {
            // A single name goes to download, which broadcasts on success. Two or more go to
            // multipleDownload, which shares one notification across the batch.
            if (files.length > 1) {
                multipleDownload(files);
            } else {
                download(files[0]);
            }
        }
    }

    public boolean mediaIsMounted() {
        String state = Environment.getExternalStorageState();

        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;

        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            String errorMsg = getString(R.string.error_save);

            // Only a read-only mount gets the read error text; every other unmounted state keeps
            // the save error text.
            if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                errorMsg = getString(R.string.error_read);
            }

            mHandler.post(new DisplayToast(errorMsg));

            return false;
        }
    }

    private boolean directoryExists(File dir) {
        if (dir.exists()) {
            return true;
        }

        try {
            // mkdirs also creates missing parents. A false return and an exception both end in the
            // failure toast.
            if (dir.mkdirs()) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        mHandler.post(new DisplayToast("Directory creation fail"));
        return false;
    }

    private boolean checkIfFileExist(String fileName) {
        File file = StorageUtil.getFileForFileName(this, fileName);
        return file.exists();
    }

    private void download(String fileName) {
        this.fileName = fileName;
        String urlString = this.fileBaseUrl + fileName;
        // File exists, assume its good.
        if (checkIfFileExist(fileName)) {
            return;
        }
        // -1 makes initProgressNotification draw a random id.
        int notificationId = initProgressNotification(fileName, -1);
        InputStream in;
        OutputStream out;
        try {
            URL url = new URL(urlString);

            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress
            // bar
            int fileLength = connection.getContentLength();

            in = new BufferedInputStream(url.openStream(), 8192);
            out = new FileOutputStream(StorageUtil.getFileForFileName(this, fileName));
            byte[] buf = new byte[1024];
            int bt;

            int total = 0;
            int lastPercent = 0;
            while ((bt = in.read(buf)) != -1) {
                total += bt;
                // Example: 5,000 of 100,000 bytes gives 5%. The notification is refreshed only
                // when the whole percentage rises by at least one point, and updateProgress may
                // still drop that refresh inside its 100 ms window.
                int percentage = (int) ((float) total / fileLength * 100);
                if (percentage - lastPercent >= 1) {
                    updateProgress(notificationId, fileLength, total);
                    lastPercent = percentage;
                }
                throwIfCancelled();
                out.write(buf, 0, bt);
            }
            out.flush();
            out.close();
            in.close();
            mHandler.post(new DisplayToast(fileName + " downloaded"));
            // Sent only after a completed single download; skipped files and failures send
            // nothing.
            sendBroadcastFinishDownloading();
        } catch (UnknownHostException ex) {
            // Nothing is deleted here, because host lookup fails in connect or openStream, before
            // the output file is opened.
            mHandler.post(new DisplayToast(getString(R.string.no_network)));
        } catch (CancelException ex) {
            mHandler.post(new DisplayToast(getString(R.string.download_cancel)));
            deleteFilePath(StorageUtil.getFileForFileName(this, fileName).getPath());
        } catch (Exception e) {
            mHandler.post(new DisplayToast("Error!!"));
            deleteFilePath(StorageUtil.getFileForFileName(this, fileName).getPath());
            Log.e(TAG, e.toString());
        }
        // Runs after success, cancel and error alike. It turns the progress notification into a
        // completed one with the file name as text.
        dismissNotification(notificationId, fileName);
    }

    private void multipleDownload(String[] files) {
        InputStream in;
        OutputStream out;
        String message = "";
        int filesCount = 0;
        int notificationId = UUID.randomUUID().hashCode();
        notificationId = initProgressNotification(name, notificationId);
        for (String currentFile : files) {
            // Counted before the skip check, so the "n/total" text shows the position in the
            // array, skipped files included.
            filesCount++;
            if (checkIfFileExist(currentFile)) {
                continue;
            }
            String urlString = this.fileBaseUrl + currentFile;
            try {
                URL url = new URL(urlString);

                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100%
                // progress bar
                int fileLength = connection.getContentLength();

                in = new BufferedInputStream(url.openStream(), 8192);
                out = new FileOutputStream(StorageUtil.getFileForFileName(this, currentFile));
                byte[] buf = new byte[1024];
                int bt;

                int total = 0;
                int lastPercent = 0;
                while ((bt = in.read(buf)) != -1) {
                    total += bt;
                    int percentage = (int) ((float) total / fileLength * 100);
                    if (percentage - lastPercent >= 1) {
                        // Each file's bar runs from 0 to its own length, while the title carries
                        // the position in the batch.
                        updateProgressForMultipleFiles(notificationId, fileLength, total, filesCount, files.length);
                        lastPercent = percentage;
                    }
                    throwIfCancelled();
                    out.write(buf, 0, bt);
                }
                out.flush();
                out.close();
                in.close();
                mHandler.post(new DisplayToast(
                        currentFile
                                + " " + getString(R.string.downloaded)
                                + " " + filesCount + "/" + files.length));
                // Every outcome overwrites message, so the final toast and notification show the
                // last file attempted. The message stays empty when every file already existed.
                message = getString(R.string.downloaded_all_files);
            } catch (CancelException ex) {
                message = getString(R.string.download_cancel);
                deleteFilePath(StorageUtil.getFileForFileName(this, currentFile).getPath());
            } catch (Exception e) {
                message = "Error";
                deleteFilePath(StorageUtil.getFileForFileName(this, currentFile).getPath());
                Log.e(TAG, e.toString());
                // A general error ends the batch, while a cancel continues the loop.
                break;
            }
        }
        mHandler.post(new DisplayToast(message));

        dismissNotification(notificationId, message);
    }

    private void deleteFilePath(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    private class DisplayToast implements Runnable {
        String mText;

        public DisplayToast(String text) {
            mText = text;
        }

        public void run() {
            Toast.makeText(FileDownloadService.this, mText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new low-priority progress notification whose tap opens the cancel dialog activity,
     * then shows it at 0 of 100. Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse
     * and update one PendingIntent. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing dialog
     * forward instead of stacking another.
     */
    private int initProgressNotification(String subTitle, int notificationId) {
        // Progress Notification
        Intent intent = new Intent(getApplicationContext(), ShowCancelDownloadDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        progressNotificationBuilder =
                new NotificationCompat.Builder(this, NotificationUtil.CHANNEL_ID)
                        .setContentTitle(getString(R.string.downloading))
                        .setContentText(subTitle)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setColor(getResources().getColor(R.color.app_notification))
                        .setContentIntent(pIntent);
        // A negative id, including the -1 from download, is replaced by a new random hash, and
        // that hash may itself be negative.
        notificationId = notificationId >= 0 ? notificationId : UUID.randomUUID().hashCode();
        updateProgress(notificationId, 100, 0);
        return notificationId;
    }

    private void updateProgressForMultipleFiles(int notificationId, int fileLength, int progress, int filesCount, int allFilesCount) {
        // Unlike updateProgress, this is not throttled by lastUpdate, so every whole-percent step
        // in a batch reaches the notification.
        progressNotificationBuilder.setProgress(fileLength, progress, false);
        progressNotificationBuilder.setContentTitle(
                getString(R.string.downloading) + getPercent(progress, fileLength) + "% " + filesCount + "/" + allFilesCount);
        NotificationUtil.notifyNotification(this, notificationId, progressNotificationBuilder);
    }

    private void updateProgress(int notificationId, int fileLength, int progress) {
        // Drops refreshes that come less than 100 ms after the previous one. The first call always
        // passes while lastUpdate is still 0.
        if (System.currentTimeMillis() - lastUpdate > 100) {
            progressNotificationBuilder.setProgress(fileLength, progress, false);
            progressNotificationBuilder.setContentTitle(getString(R.string.downloading) + getPercent(progress, fileLength) + "% ");
            NotificationUtil.notifyNotification(this, notificationId, progressNotificationBuilder);
            lastUpdate = System.currentTimeMillis();
        }
    }

    private void dismissNotification(int notificationId, String text) {
        // setProgress(0, 0, false) removes the progress bar from the notification.
        progressNotificationBuilder.setProgress(0, 0, false)
                .setContentTitle(
                        getString(R.string.downloading_completed))
                .setContentText(text);
        NotificationUtil.notifyNotification(this, notificationId, progressNotificationBuilder);
    }

    private void sendBroadcastFinishDownloading() {
        Intent intent = new Intent(App.SERVICE_INFO);
        intent.putExtra(ActionActivity.DOWNLOADING_FINISHED, this.fileName);
        sendBroadcast(intent);
    }

    public int getPercent(int progress, int max) {
        // Example: progress 250 and max 1000 give 25. The cast truncates, so 999 of 1000 shows 99.
        return (int) ((double) progress / max * 100.0);
    }

    private class DownloadCancel extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only App.DOWNLOAD_FILTER sets the flag. It stays set until the next onHandleIntent
            // clears it.
            if (intent.getAction().equals(App.DOWNLOAD_FILTER)) {
                FileDownloadService.this.interuptDownloading = true;
            }
        }
    }

    /**
     * Marks a user cancel so the callers can catch it apart from other failures and show the
     * cancel message.
     */
    private class CancelException extends Exception {


    }
}

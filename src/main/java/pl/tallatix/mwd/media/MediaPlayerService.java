/*
 * Plays one audio track in a foreground service, from the local copy when one exists and otherwise
 * streamed from a server URL. A play intent to onStartCommand rebuilds the MediaPlayer, takes a
 * Wi-Fi lock and audio focus, and registers a receiver for seek, pause, resume and toggle
 * broadcasts. onPrepared starts playback and applies any pending seek. The AudioChecker task polls
 * the player every 250 ms and broadcasts length, position and buffer level. Completion, playback
 * errors, a failed data source, and permanent focus loss during playback all broadcast a stop and
 * stop the service. onDestroy then releases everything and clears the static track fields.
 */
package pl.tallatix.mwd.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.tallatix.mwd.Common;
import pl.tallatix.mwd.R;
import pl.tallatix.mwd.activity.ActionActivity;
import pl.tallatix.mwd.activity.DayActivity;
import pl.tallatix.mwd.constans.App;
import pl.tallatix.mwd.model.MWDData;
import pl.tallatix.mwd.model.MWDDataTable;
import pl.tallatix.mwd.util.NotificationUtil;
import pl.tallatix.mwd.util.StorageUtil;
import pl.renvivo.android.model.DatabaseRow;
import pl.renvivo.android.model.DatabaseTable;

public class MediaPlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {
    /**
     * Date of the current day track as yyyy-MM-dd. It is nulled when an action track starts and in
     * onDestroy.
     */
    public static String stringDate;
    /**
     * File name of the current action track, or null while a day track plays.
     */
    public static String stringDateAction;
    public static final String DAY_ACTIVITY = "day_activity";
    public static final String ACTION_ACTIVITY = "action_activity";
    private static final String TAG = MediaPlayerService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 2304;
    /**
     * Static file name of the current track. An intent with neither audio extra reuses it for the
     * next player.
     */
    private static String audioUrl;
    /**
     * Holds DAY_ACTIVITY or ACTION_ACTIVITY and decides which activity the playback notification
     * opens.
     */
    public String currentActionService;
    /**
     * Buffered percentage sent in every info broadcast. It is 100 for a local file; for a stream
     * it starts at 0 and follows the buffering listener.
     */
    protected int buffer = 0;
    /**
     * volatile because AudioChecker reads it on a background thread while the main thread replaces
     * or nulls it.
     */
    volatile MediaPlayer mMediaPlayer = null;
    private WifiManager.WifiLock wifiLock;
    private BroadcastReceiver bRec;
    private AudioChecker task;
    private String actionId = "";
    /**
     * True only from onPrepared until the next initMediaPlayer. Seek broadcasts are ignored while
     * it is false.
     */
    private boolean isReady = false;
    /**
     * Pending seek from a play intent, applied once in onPrepared and then reset to 0. Values from
     * 1 to 100 are a percentage of the duration; larger values are milliseconds.
     */
    private int requestedSeek = 0;
    /**
     * Set by explicit pause, resume or toggle, and cleared for each new track. Regaining audio
     * focus restarts playback only when the pause came from a focus loss.
     */
    private boolean pausedByHuman;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action leaves the player untouched.
        boolean isPlayIntent = intent != null && intent.getAction() != null && intent.getAction().equals(App.ACTION_PLAY);

        if (isPlayIntent) {
            if (intent.hasExtra("seek_to")) {
                requestedSeek = intent.getIntExtra("seek_to", 0);
            }
            initMediaPlayer(intent);
            acquireWifiLock();
            requestAudioFocus();
            registerBroadcastReceiver();
        }
        // Compatibility variant of START_STICKY: the service may be recreated after being killed,
        // but onStartCommand is not guaranteed to run again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        releaseWifiLock();
        unregisterBroadcastReceiver();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // Clearing the statics ends the shared track info together with the service.
        stringDate = null;
        audioUrl = null;
        stringDateAction = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        isReady = true;
        mediaPlayer.start();
        if (requestedSeek > 0) {
            // Example: a duration of 200,000 ms and requestedSeek 25 give 50,000 ms. A value of
            // 150 is used as 150 ms directly.
            if (requestedSeek <= 100) {
                requestedSeek = (mediaPlayer.getDuration() * requestedSeek) / 100;
            }
            mediaPlayer.seekTo(requestedSeek);
            requestedSeek = 0;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releaseWifiLock();
        // Returning false makes MediaPlayer call onCompletion, so an error also broadcasts a stop
        // and stops the service.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The stop broadcast resets listeners and stops this service, whose onDestroy then
        // releases the player.
        sendBroadcastWithStop();
    }

    private DatabaseRow findOneByUrl(DatabaseTable table, String url) {
        // Matches the given file name against the audio_file column.
        DatabaseRow row = table.findOne("audio_file = ?", new String[]{url}, null);
        if (row == null) {
            return null;
        }
        return row;
    }

    public String getDateString(DatabaseRow row) {
        String dateString;

        if (row instanceof MWDData) {
            dateString = ((MWDData) row).getDateString();
        } else {
            // Rows other than MWDData store date_start in seconds. Multiplying by 1000 gives
            // milliseconds, so 86,400 becomes 86,400,000.
            long dateLong = Long.parseLong(row.getValue("date_start").toString()) * 1000;
            dateString = Common.getApiStringFromDate(new Date(dateLong));
        }

        // Both branches go through Common's API string and come out as yyyy-MM-dd. Locale.US keeps
        // the output the same whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(Common.getDateFromApiString(dateString));
    }

    private void initMediaPlayer(Intent intent) {
        Log.i(TAG, "initMediaPlayer");
        String urlString = "";
        String titule = null;
        isReady = false;
        pausedByHuman = false;
        if (intent != null) {
            // day_audio_url wins over action_url. With neither extra, the previous static audioUrl
            // is reused with an empty base URL, and currentActionService keeps its earlier value.
            if (intent.hasExtra("day_audio_url")) {
                MediaPlayerService.audioUrl = intent.getStringExtra("day_audio_url");
                // The date comes from the MWDDataTable row whose audio_file equals the new
                // audioUrl.
                stringDate = getDateString(findOneByUrl(MWDDataTable.getInstance(), audioUrl));
                urlString = getResources().getString(R.string.media_url);
                currentActionService = DAY_ACTIVITY;
                stringDateAction = null;
            } else if (intent.hasExtra("action_url")) {
                actionId = intent.getStringExtra("action_id");
                MediaPlayerService.audioUrl = intent.getStringExtra("action_url");
                titule = getResources().getString(R.string.playing_action) + intent.getStringExtra("action_titule");
                urlString = getResources().getString(R.string.actions_files_url);
                currentActionService = ACTION_ACTIVITY;
                stringDateAction = audioUrl;
                stringDate = null;
            }
        }
        urlString = urlString + audioUrl;
        // Uses the same StorageUtil lookup that FileDownloadService writes through, so a
        // downloaded track plays from disk instead of the network.
        File file = StorageUtil.getFileForFileName(this, audioUrl);
        // Releasing the old player also cancels AudioChecker and leaves the foreground; both are
        // started again below once the source is set.
        releaseMediaPlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (file.exists()) {
                mMediaPlayer.setDataSource(StorageUtil.getFileForFileName(this, audioUrl).getPath());
                buffer = 100;
            } else {
                buffer = 0;
                mMediaPlayer.setDataSource(urlString);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            // Nothing can be played: the player is let go and the stop is broadcast, so the
            // service stops as after a playback error.
            releaseMediaPlayer();
            sendBroadcastWithStop();
            return;
        }
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                buffer = percent;
            }
        });
        try {
            mMediaPlayer.prepareAsync(); // prepare async to not block main
            // thread
        } catch (IllegalStateException e) {

        }

        // task was nulled by releaseMediaPlayer above, so every new track gets a fresh checker.
        initAudioCheckerTask();

        // Day tracks pass a null customTitle, so the text is the playing string plus the date;
        // action tracks show their own title.
        displayNotification(stringDate, titule);
    }

    private void initAudioCheckerTask() {
        if (task == null) {
            task = new AudioChecker();
            // THREAD_POOL_EXECUTOR keeps this endless loop off the serial default executor, where
            // it would block other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void pauseMediaPlayer() {
        // Because of the isPlaying check, pausing an already paused player leaves pausedByHuman
        // unchanged.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                pausedByHuman = true;
                mMediaPlayer.pause();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void resumeMediaPlayer() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            try {
                pausedByHuman = false;
                mMediaPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void toggleMediaPlayer() {
        try {
            if (mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) {
                    pausedByHuman = false;
                    mMediaPlayer.start();
                } else {
                    pausedByHuman = true;
                    mMediaPlayer.pause();
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            // stop is called only on a playing player, but release is called in every case.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        cancelAudioCheckerTask();
        // Stop being a foreground service
        stopForeground(true);
    }

    private void cancelAudioCheckerTask() {
        if (task != null) {
            // cancel(true) interrupts the checker's sleep, and its loop ends at the next
            // isCancelled check.
            task.cancel(true);
            task = null;
        }
    }

    private void acquireWifiLock() {
        // A lock held for an earlier track is let go before the new one is taken.
        releaseWifiLock();
        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // WIFI_MODE_FULL keeps the Wi-Fi radio active so a stream continues with the screen off.
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "mwdlock");
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        // A reference-counted lock throws if released more often than acquired, so it is released
        // only when held.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void displayNotification(String subTitle, String customTitle) {
        Intent notificationIntent;
        if (currentActionService.equals(DAY_ACTIVITY)) {
            notificationIntent = new Intent(getApplicationContext(), DayActivity.class);
        } else {
            notificationIntent = new Intent(getApplicationContext(), ActionActivity.class);
            notificationIntent.putExtra("action_id", actionId);
        }

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the latest track's action_id is the one delivered.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, NotificationUtil.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(TextUtils.isEmpty(customTitle) ? getString(R.string.playing) + subTitle : customTitle)
                .setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(getResources().getColor(R.color.app_notification)).build();

        // The channel must exist before a foreground notification is shown on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createNotificationChannel(this);
        }
        // Called for each new track with the same id, so it replaces the earlier playback
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void requestAudioFocus() {
        Log.i(TAG, "requestAudioFocus");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    private void registerBroadcastReceiver() {
        // Registered at most once, so repeated play intents share one receiver.
        if (bRec != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(App.AUDIO_SEEK);
        intentFilter.addAction(App.AUDIO_PAUSE);
        intentFilter.addAction(App.AUDIO_RESUME);
        intentFilter.addAction(App.AUDIO_TOGGLE);
        this.bRec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(App.AUDIO_SEEK)) {
                    if (intent.hasExtra("seek_to")) {
                        // This value is in milliseconds and goes straight to seekTo, unlike the
                        // percentage rule for play intents.
                        int startPosition = intent.getIntExtra("seek_to", -1);
                        // Seeks sent before onPrepared are dropped, not stored.
                        if (mMediaPlayer != null && MediaPlayerService.this.isReady) {
                            mMediaPlayer.seekTo(startPosition);
                            // An immediate info broadcast shows the new position even while
                            // paused, when AudioChecker sends nothing.
                            sendBroadcastWithInfo();
                        }
                    }
                }

                if (intent.getAction().equals(App.AUDIO_PAUSE)) {
                    pauseMediaPlayer();
                }

                if (intent.getAction().equals(App.AUDIO_RESUME)) {
                    resumeMediaPlayer();
                }

                if (intent.getAction().equals(App.AUDIO_TOGGLE)) {
                    toggleMediaPlayer();
                }
            }
        };
        registerReceiver(bRec, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        if (bRec != null) {
            try {
                unregisterReceiver(bRec);
            } catch (IllegalArgumentException e) {
            }
        }
        this.bRec = null;
    }

    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mMediaPlayer == null)
                    return;
                else if (!mMediaPlayer.isPlaying() && !pausedByHuman) {
                    mMediaPlayer.start();
                }
                // Restores full volume after any ducking.
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and
                // release media player
                if (mMediaPlayer != null) {
                    // Only a playing player is stopped. A paused one keeps its state, and the
                    // service stays up.
                    if (mMediaPlayer.isPlaying()) {
                        sendBroadcastWithStop();
                        releaseMediaPlayer();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because
                // playback
                // is likely to resume
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // Not marked as a human pause, so AUDIOFOCUS_GAIN resumes it.
                    mMediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    private void sendBroadcastWithInfo() {
        Intent intent = new Intent(App.SERVICE_INFO);
        // Read once, as AudioChecker calls this while the main thread may null the field.
        MediaPlayer player = mMediaPlayer;
        if (player != null) {
            // in milliseconds
            intent.putExtra("audio_length", player.getDuration());
            intent.putExtra("audio_played", player.getCurrentPosition());
        }
        // Sent even without a player, in which case the broadcast has no length or position
        // extras.
        intent.putExtra("audio_buffered", buffer);

        sendBroadcast(intent);
    }

    private void sendBroadcastWithStop() {
        Intent intent = new Intent(App.SERVICE_INFO);
        if (mMediaPlayer != null) {
            intent.putExtra("audio_length", mMediaPlayer.getDuration());
        }
        // A played value of 0 and audio_stop set to true tell listeners the track has ended.
        intent.putExtra("audio_played", 0);
        intent.putExtra("audio_buffered", buffer);

        intent.putExtra("audio_stop", true);
        Intent stopServiceIntent = new Intent();
        stopServiceIntent.setClass(getApplicationContext(), MediaPlayerService.class);
        sendBroadcast(intent);
        // stopService leads to onDestroy, which releases the player, lock, receiver and focus.
        stopService(stopServiceIntent);
    }

    private class AudioChecker extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... unsued) {
            // Ends only through cancel. Each pass sleeps 250 ms, so info broadcasts arrive about
            // four times a second while playing.
            while (!isCancelled()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                try {
                    // Runs on a background thread while the main thread may stop, release or null
                    // the player, hence the IllegalStateException catch and the single read.
                    MediaPlayer player = mMediaPlayer;
                    // Nothing is sent while the player is paused, preparing or gone.
                    if (player != null && player.isPlaying()) {
                        sendBroadcastWithInfo();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
            return null;
        }
    }

}

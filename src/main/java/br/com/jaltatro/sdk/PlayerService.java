/*
 * Runs as a foreground service that plays an audio stream URL through one of two players and
 * reports its state back to the app. play sends URLs that start with rtsp or end in m3u8 to
 * MediaPlayer, which prepares asynchronously. Any other URL goes to MultiPlayer, whose playAsync
 * is scheduled two seconds later on a Timer thread. Callbacks from both players go through
 * setStatus, which keeps mStatus and the messages sent to the Messenger from onStartCommand in
 * step. A play that arrives while the player is not idle is stored in mUrlToPlay and
 * mScheduledPlayer, and it starts once a stop path reaches IDLE.
 */
package br.com.jaltatro.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import br.com.jaltatro.energia97fm.HomeActivity;
import br.com.jaltatro.energia97fm.R;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements PlayerCallback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
    /**
     * Key of the Messenger extra that onStartCommand reads. Every status change is then sent to
     * that Messenger as Message.arg1.
     */
    public static final String EXTRA_MESSENGER = "br.com.jaltatro.sdk.EXTRA_MESSENGER";

    /**
     * One notification id shared by startForeground, notify and cancel, so each of those calls
     * replaces or removes the same notification.
     */
    private static final int NOTIFY_ME = 27071976;
    public static final int PLAYER_TYPE_UNDEFINED = 0;
    public static final int PLAYER_TYPE_MULTIPLAYER = 1;
    public static final int PLAYER_TYPE_MEDIAPLAYER = 2;
    /**
     * Status values, sent as Message.arg1 and returned by getStatus. Only IDLE lets play start a
     * stream; any other value, ERROR and STOPPED included, makes play queue the URL instead.
     */
    public static final int PLAYER_IDLE = 1;
    public static final int PLAYER_PREPARING = 2;
    public static final int PLAYER_STARTING = 3;
    public static final int PLAYER_STARTED = 4;
    public static final int PLAYER_PLAYING = 5;
    public static final int PLAYER_STOPPING = 6;
    public static final int PLAYER_STOPPED = 7;
    public static final int PLAYER_ERROR = 8;
    private int mPlayerType = PLAYER_TYPE_UNDEFINED;
    private int mStatus = PLAYER_IDLE;
    private MultiPlayer mMultiPlayer = null;
    private MediaPlayer mMediaPlayer = null;
    private final IBinder mBinder = new LocalBinder();
    private Messenger mMessenger;
    /**
     * Filled by playerMetadata from the stream title split on hyphens. It stays null until the
     * first StreamTitle arrives, and getMetadata hands it out as it is.
     */
    private String mMetadata[];
    protected String mUrlToPlay;
    /**
     * Set when play is called while the player is not idle. playerStopped and stop check it and
     * start mUrlToPlay; it is cleared when PLAYING is reported.
     */
    protected boolean mScheduledPlayer = false;
    /**
     * Holds the latest pending MultiPlayer start, so stop can cancel it before the timer fires.
     */
    private TimerTask mStartTask;

    /**
     * With ongoing true, builds the notification shown while playing; tapping it opens
     * HomeActivity. With ongoing false, builds an auto-cancel notification that the stop paths
     * post and cancel at once.
     */
    private Notification getNotification(String msg, boolean ongoing) {
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = null;

        if (ongoing) {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setContentIntent(pendingIntent)
                    .build();

            notification.flags |= 0x4000002;

        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        return notification;

    }

    /**
     * Creates the MultiPlayer on first use and reuses it after that. destroyPlayer drops the
     * reference, so the next call builds a new one; getMediaPlayer works the same way.
     */
    private MultiPlayer getJaltaTroPlayer() {
        if (mMultiPlayer == null) {
            mMultiPlayer = new MultiPlayer(this);
            return mMultiPlayer;
        } else {
            return mMultiPlayer;
        }
    }

    private MediaPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            return mMediaPlayer;
        } else {
            return mMediaPlayer;
        }
    }

    /**
     * Clears both references, so the next getJaltaTroPlayer or getMediaPlayer call creates a new
     * instance.
     */
    private void destroyPlayer() {
        if (mMultiPlayer != null) {
            mMultiPlayer = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer = null;
        }

    }

    /**
     * A PLAYING reported while already PLAYING clears mScheduledPlayer. Once MultiPlayer is
     * feeding buffers steadily, a play queued before that is dropped and not started at the next
     * stop.
     */
    private void setStatus(int status) {
        if (mStatus == PLAYER_PLAYING && status == PLAYER_PLAYING)
            mScheduledPlayer = false;

        mStatus = status;
        notifyActivity(status);
    }

    /**
     * Message.obtain takes a message from the pool, and only arg1 is filled in. A RemoteException,
     * such as when the receiving side is gone, is printed, and the new status is kept anyway.
     */
    private void notifyActivity(int status) {
        if (mMessenger != null) {
            Message msg = Message.obtain();
            msg.arg1 = status;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Sends ERROR, STOPPED and IDLE in turn, so the activity sees the full transition. Returning
        // false makes MediaPlayer call onCompletion, which releases the player so play can start again.
        setStatus(PLAYER_ERROR);
        setStatus(PLAYER_STOPPED);
        setStatus(PLAYER_IDLE);

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // PLAYING is reported once here, so a play that came while preparing is dropped now, as
        // repeated PCM reports drop it for MultiPlayer.
        mScheduledPlayer = false;
        setStatus(PLAYER_PLAYING);
        // The foreground notification starts with empty text. Only MultiPlayer calls
        // playerMetadata, so a MediaPlayer stream keeps that empty text.
        startForeground(NOTIFY_ME, getNotification("", true));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setStatus(PLAYER_STOPPED);
        setStatus(PLAYER_IDLE);
        // Leaves the foreground state and removes its notification before releasing the player.
        // mMediaPlayer is then cleared, so the next play creates a fresh MediaPlayer.
        stopForeground(true);
        mp.release();
        mMediaPlayer = null;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks every info event as unhandled; none of them changes the status.
        return false;
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The Messenger is replaced on each start, so the latest caller receives the status
        // messages. Setting IDLE right after sends that caller the current state and overwrites
        // whatever status was held before.
        mMessenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);
        setStatus(PLAYER_IDLE);
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed, unless the service is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop does nothing when the status is already IDLE; stopForeground then still removes any
        // foreground notification that is left.
        stop();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void playerStarted() {
        // STARTED is MultiPlayer's first callback; PLAYING follows only once decoded PCM data is
        // fed.
        setStatus(PLAYER_STARTED);
        startForeground(NOTIFY_ME, getNotification("", true));
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        // Called for every decoded buffer, so PLAYING is reported again and again. It is skipped
        // while STOPPING, so a late buffer cannot overwrite a stop that is already in progress.
        if (isPlaying && getStatus() != PLAYER_STOPPING) {
            setStatus(PLAYER_PLAYING);
        }
    }

    @Override
    public void playerStopped(int perf) {
        // A stop that did not come through stop(), so the status is not STOPPING, is reported as
        // ERROR first. Both branches end in IDLE, which play requires before it starts anything.
        if (getStatus() != PLAYER_STOPPING) {
            setStatus(PLAYER_ERROR);
            setStatus(PLAYER_STOPPED);
            setStatus(PLAYER_IDLE);
        } else {
            setStatus(PLAYER_STOPPED);
            setStatus(PLAYER_IDLE);
        }

        Notification notification = getNotification("", false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting a non-ongoing notification and then cancelling it clears the ongoing one; the
        // foreground state that holds it ends first.
        stopForeground(true);
        notificationManager.notify(NOTIFY_ME, notification);
        notificationManager.cancel(NOTIFY_ME);

        // The status is IDLE by now, so play goes straight into starting the queued URL instead of
        // queuing it again. Without a queued play, the player references are dropped.
        if (mScheduledPlayer) {
            play(mUrlToPlay);
        } else {
            destroyPlayer();
        }
    }

    @Override
    public void playerException(Throwable t) {
        // Runs the same ERROR, STOPPED, IDLE sequence as an unexpected stop, but leaves the
        // notification and any queued play alone.
        setStatus(PLAYER_ERROR);
        t.printStackTrace();
        setStatus(PLAYER_STOPPED);
        setStatus(PLAYER_IDLE);
    }

    @Override
    public void playerMetadata(String key, String value) {
        try {
            // For example, "Artist - Song (Live)" splits into ["Artist ", " Song (Live)"]. The
            // parenthesised part is removed, and the text shown is " Song  - Artist ". The regex
            // is greedy, so "(a) x (b)" loses everything from the first "(" to the last ")". A
            // title with no hyphen throws at index 1 and is caught, and the notification keeps its
            // old text.
            if (key.equals("StreamTitle")) {
                mMetadata = value.split("-");
                if (mMetadata[0] != "") {
                    mMetadata[0] = mMetadata[0].replaceAll("\\(.*\\)", "").replaceAll("\\[.*\\]", "");
                    mMetadata[1] = mMetadata[1].replaceAll("\\(.*\\)", "").replaceAll("\\[.*\\]", "");
                }
                String v = mMetadata[1] + " - "+ mMetadata[0];

                Notification notification = getNotification(v, true);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting again under NOTIFY_ME updates the text of the foreground notification in
                // place.
                notificationManager.notify(NOTIFY_ME, notification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {

    }

    /**
     * Returned by onBind, so clients in the same process get the service object itself and can
     * call play, stop and the getters on it.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Hands out the field itself, so a caller that changes the array changes what later callers
     * see, until the next title replaces it.
     */
    public String[] getMetadata() {
        return mMetadata;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * mUrlToPlay is updated on every call, so when several plays arrive while the player is busy,
     * only the last URL is started later.
     */
    public void play(String url) {

        mUrlToPlay = url;

        if (getStatus() != PLAYER_IDLE) {
            // player busy: the URL is played once it has stopped
            mScheduledPlayer = true;
        } else {
            mScheduledPlayer = false;

            if (getStatus() != PLAYER_PLAYING) {
                setStatus(PLAYER_PREPARING);

                // rtsp and HLS (m3u8) URLs go to MediaPlayer; any other URL, such as a plain HTTP
                // stream, goes to MultiPlayer.
                if (url.startsWith("rtsp") || url.endsWith("m3u8")) {
                    try {
                        getMediaPlayer().setDataSource(url);
                        getMediaPlayer().setOnPreparedListener(this);
                        getMediaPlayer().setOnErrorListener(this);
                        getMediaPlayer().setOnCompletionListener(this);
                        getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // prepareAsync returns at once; onPrepared starts playback, and onError or
                        // onCompletion end it.
                        getMediaPlayer().prepareAsync();

                        TimerTask tt = new TimerTask() {
                            @Override
                            public void run() {
                                setStatus(PLAYER_STARTING);
                                getJaltaTroPlayer().playAsync(mUrlToPlay);
                            }
                        };
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    getJaltaTroPlayer().setResponseCodeCheckEnabled(false);
                    // With metadata turned on, MultiPlayer calls playerMetadata with stream
                    // titles, which feed the notification text.
                    getJaltaTroPlayer().setMetadataEnabled(true);

                    mStartTask = new TimerTask() {
                        @Override
                        public void run() {
                            setStatus(PLAYER_STARTING);
                            getJaltaTroPlayer().playAsync(mUrlToPlay);
                        }
                    };

                    // Each call makes a new Timer. The task runs on that timer's thread 2000 ms
                    // later, so setStatus and playAsync run off the main thread; a stop before
                    // then cancels it.
                    new Timer().schedule(mStartTask, 2000);
                }
            }
        }
    }

    /**
     * Acts only when the status is not IDLE. STOPPING is set first, so a later playerStopped from
     * MultiPlayer treats the stop as requested and does not report ERROR.
     */
    public void stop() {
        if (getStatus() != PLAYER_IDLE) {
            setStatus(PLAYER_STOPPING);

            if (mMultiPlayer != null) {
                // MultiPlayer's stop is finished by its playerStopped callback, which sees
                // STOPPING and reports STOPPED and IDLE.
                getJaltaTroPlayer().stop();
            }

            // A play still waiting for its timer never reaches MultiPlayer, so its stop is reported here.
            if (mStartTask != null && mStartTask.cancel())
                playerStopped(0);

            // The MediaPlayer path finishes here: the status reaches IDLE before the player is
            // stopped and released, and the notification is swapped and cancelled the same way as
            // in playerStopped.
            if (mMediaPlayer != null) {
                try {
                    setStatus(PLAYER_STOPPED);
                    setStatus(PLAYER_IDLE);

                    Notification notification = getNotification("", false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    stopForeground(true);
                    notificationManager.notify(NOTIFY_ME, notification);
                    notificationManager.cancel(NOTIFY_ME);

                    getMediaPlayer().stop();
                    getMediaPlayer().release();
                    mMediaPlayer = null;

                    destroyPlayer();
                    // as in playerStopped, a URL that play received while the player was busy starts now
                    if (mScheduledPlayer)
                        play(mUrlToPlay);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public boolean isPlaying() {
        return getStatus() == PLAYER_PLAYING;
    }

    public boolean isIdle() {
        return getStatus() == PLAYER_IDLE;
    }

}

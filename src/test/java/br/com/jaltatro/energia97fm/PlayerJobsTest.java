/*
 * Robolectric tests of the radio player as a user drives it through HomeActivity, built on the
 * shared host fixture from AppTest: each test starts or launches the activity, plays against a
 * local test server whose request log it reads, and lets loopers and time advance with host.run or
 * host.runUntil before asserting. The checks cover the player service state, what the page is
 * told, toasts, notifications, system volume and phone state. Waits use host.runUntil with a
 * bound, because playing and stopping finish later than the call that asks for them.
 */
package br.com.jaltatro.energia97fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import br.com.jaltatro.sdk.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerJobsTest extends AppTest {

    /**
     * Polls until the bound service reports idle, giving up after the 5000 bound, and returns
     * whether it got there; a stop is checked this way rather than straight after the click.
     */
    private boolean idle() {
        return host.runUntil(() -> host.service.isIdle(), 5000);
    }

    @Test
    public void playAndStopFollowTheServerAndTellThePage() throws Exception {
        // host.start returns an activity that is already playing, and its first stream fetch is
        // the /stream path.
        HomeActivity activity = host.start();
        assertTrue(host.isPlaying());
        assertTrue(host.server.requests.contains("/stream"));
        // Gives the page calls time to be sent before the last setPlayStopButton call is read.
        host.run(300);
        assertEquals("setPlayStopButton('STOP')", host.lastPageCall("setPlayStopButton"));

        activity.playStopClick();
        assertTrue(idle());
        host.run(300);
        assertEquals("setPlayStopButton('PLAY')", host.lastPageCall("setPlayStopButton"));

        // The server records the path without the query, so this second fetch also counts as
        // "/stream", making 2 in all.
        activity.play(host.server.getBaseUrl() + "stream?other");
        assertTrue(host.isPlaying());
        assertEquals(2, Collections.frequency(host.server.requests, "/stream"));
    }

    @Test
    public void streamAddressComesFromPlaylistsAndErrorAnswersStopWithAMessage() throws Exception {
        HomeActivity activity = host.start();
        assertTrue(host.isPlaying());
        String json = host.radioJson();
        String error = host.app.getString(R.string.erro_ao_reproduzir_o_audio);

        // For each playlist format the test stops, points the server's stream address at the
        // playlist, and reloads the JSON so the address is fetched again; a final "/stream"
        // request shows that the playlist was followed to the stream.
        for (String playlist : new String[] {"/radio.pls", "/radio.m3u"}) {
            activity.playStopClick();
            assertTrue(idle());
            host.server.streamPath = playlist;
            host.server.requests.clear();
            activity.setJSON(json);
            activity.playStopClick();
            assertTrue(playlist, host.isPlaying());
            assertEquals(playlist, "/stream", host.server.requests.get(host.server.requests.size() - 1));
        }

        activity.playStopClick();
        assertTrue(idle());
        // A playlist path with no usable stream has to end in the error toast and an idle activity
        // rather than a playing one.
        host.server.streamPath = "/none.pls";
        activity.setJSON(json);
        activity.playStopClick();
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(activity.isIdle());

        ShadowToast.reset();
        // Changing the key from "demo" to "other" makes the app ask /getStreamAddress/other, which
        // this server answers with an error.
        activity.setJSON(json.replace("\"demo\"", "\"other\""));
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(host.server.requests.contains("/getStreamAddress/other"));
        assertTrue(activity.isIdle());
    }

    @Test
    public void aPlayBeforeTheServiceIsBoundIsIgnored() {
        // The activity is created without the host, so no PlayerService is bound when play is
        // clicked.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().get();
        activity.setStreamAddress(host.server.getBaseUrl() + "stream");
        activity.playStopClick();
        assertTrue(activity.isIdle());
    }

    @Test
    public void aStreamThatFailsOrEndsShowsTheErrorMessage() throws Exception {
        String error = host.app.getString(R.string.erro_ao_reproduzir_o_audio);
        HomeActivity activity = host.launch();

        // Port 1 on the local address has nothing listening, so the connection fails.
        activity.play("http://127.0.0.1:1/stream");
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(idle());

        ShadowToast.reset();
        // With streamSeconds = 1 the stream first plays and then ends by itself, which must also
        // give the error toast.
        host.server.streamSeconds = 1;
        activity.play(host.server.getBaseUrl() + "stream");
        assertTrue(host.isPlaying());
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(idle());
    }

    @Test
    public void songTitleReachesTheNotificationAndThePageAndStopClearsIt() throws Exception {
        HomeActivity activity = host.start();

        // The notification puts the song first and keeps the stream's outer spaces, while the page
        // call gets artist, then title, then the app key 'demo'.
        assertTrue(host.runUntil(() -> " Primeira Canção - Artista Um ".equals(host.notificationText()), 10000));
        assertTrue(host.runUntil(() -> host.pageGot(
                "showMetatagsFromNative('Artista Um ',' Primeira Canção', '', 'demo')"), 2000));

        activity.playStopClick();
        assertTrue(idle());
        // the player thread reports IDLE just before it cancels the notification
        assertTrue(host.runUntil(() -> host.notificationText() == null, 2000));
    }

    @Test
    public void rtspStreamsPlayThroughMediaPlayer() {
        // Neither URL is the test server's, so the rtsp path and the other URL both go through
        // MediaPlayer.
        String url = "rtsp://127.0.0.1/radio";
        String other = "http://127.0.0.1/radio.m3u8";
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects each MediaPlayer the app creates, so the test can count them and raise errors
        // on them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        });
        // Robolectric's MediaInfo takes a duration of 3600000 ms (one hour) and a 100 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        HomeActivity activity = host.launch();

        activity.play(url);
        assertTrue(host.isPlaying());
        assertTrue(shadowOf(host.service).getLastForegroundNotification() != null);

        // another URL while playing starts once the stream stops
        host.service.play(other);
        host.service.stop();
        assertTrue(host.isPlaying());
        // Two players exist: one for the first URL and one for the URL that was queued while the
        // first was playing.
        assertEquals(2, players.size());

        // after a player error, the next play gets a new player
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(idle());
        activity.play(url);
        assertTrue(host.isPlaying());

        activity.playStopClick();
        assertTrue(idle());
        // The MediaPlayer path and its stop send nothing to the test server.
        assertTrue(host.server.requests.isEmpty());
    }

    @Test
    public void volumeFollowsThePageAndTheKeysAndThePageIsTold() throws Exception {
        HomeActivity activity = host.start();
        assertTrue(host.isPlaying());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        activity.setVolume("50");
        // For example, with a maximum of 15 the page value "50" becomes (int) 7.5 = 7.
        assertEquals((int) (5 * max / 10.0), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The settings change is announced by hand so that the app notices the new volume and
        // reports it to the page.
        host.app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        host.run(50);
        // The page gets (volume + 1) × 10 / (max / 10); with max 15 and volume 8 this is (int)
        // 53.3 = 53.
        assertEquals("setVolume('" + (int) ((volume + 1) * 10.0 / (max / 10.0)) + "')", host.lastPageCall("setVolume"));

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPhoneCallStopsTheRadioAndItResumesWhenTheCallEnds() throws Exception {
        host.start();
        assertTrue(host.isPlaying());
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call has to bring the service to idle, and going back to CALL_STATE_IDLE has
        // to start it again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(idle());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.isPlaying());
    }

    @Test
    public void theServerIsPingedEveryMinuteWhilePlaying() throws Exception {
        host.start();
        assertTrue(host.isPlaying());
        assertFalse(host.server.requests.contains("/ping/demo"));

        // No ping has been sent at the start, so the main looper clock is moved on a full 60
        // seconds to reach the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(host.runUntil(() -> host.server.requests.contains("/ping/demo"), 5000));
        assertEquals(PlayerService.PLAYER_PLAYING, host.service.getStatus());
    }
}

/*
 * Unit tests of PlayerService's state machine, which call the player callbacks (playerStarted,
 * playerPCMFeedBuffer, playerStopped, playerMetadata) directly instead of decoding a real stream.
 * Each status the service reports goes to a Messenger on the main looper and is collected in
 * order, so a test can check the exact sequence of statuses after a run of calls. Queued plays,
 * stop requests and title formatting for the notification are all covered.
 */
package br.com.jaltatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private static final String NOWHERE = "http://127.0.0.1:1/stream";
    private final List<Integer> mStatuses = new ArrayList<Integer>();
    private PlayerService mService;

    @Before
    public void bind() {
        mService = Robolectric.buildService(PlayerService.class).create().get();
        // Each message's arg1 is the status code, recorded in the order it is delivered.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> mStatuses.add(msg.arg1));
        mService.onStartCommand(new Intent().putExtra(PlayerService.EXTRA_MESSENGER, new Messenger(handler)), 0, 1);
    }

    private List<Integer> statuses() {
        // Statuses are only delivered once the main looper runs, so it is idled before they are
        // copied and cleared.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> statuses = new ArrayList<Integer>(mStatuses);
        mStatuses.clear();
        return statuses;
    }

    private void playing() {
        // playerStarted followed by one PCM buffer puts the service into playing, and the statuses
        // this produces are drained so that tests see only what comes after.
        mService.playerStarted();
        mService.playerPCMFeedBuffer(true, 0, 0);
        statuses();
    }

    @Test
    public void aRequestedStopEndsQuietlyAndAStreamEndingByItselfIsAnError() {
        // A requested stop gives STOPPING, STOPPED, IDLE; when the stream stops with no request,
        // ERROR takes the place of STOPPING.
        playing();
        mService.stop();
        mService.playerPCMFeedBuffer(true, 0, 0);
        mService.playerStopped(0);
        assertEquals(Arrays.asList(PlayerService.PLAYER_STOPPING, PlayerService.PLAYER_STOPPED, PlayerService.PLAYER_IDLE),
                statuses());

        playing();
        mService.playerStopped(0);
        assertEquals(Arrays.asList(PlayerService.PLAYER_ERROR, PlayerService.PLAYER_STOPPED, PlayerService.PLAYER_IDLE),
                statuses());
    }

    @Test
    public void aPlayWhileBusyStartsOnceThePlayerStopsUnlessPlayingGoesOn() {
        mService.playerStarted();
        // A play that arrives while the player is busy is held, and it starts (PREPARING) once the
        // player reports that it stopped.
        mService.play(NOWHERE);
        mService.stop();
        mService.playerStopped(0);
        assertEquals(PlayerService.PLAYER_PREPARING, mService.getStatus());

        mService.stop();
        mService.playerStopped(0);
        playing();
        mService.play(NOWHERE);
        // PCM buffers that keep arriving after the queued play mean playing goes on, so the held
        // play is dropped and the stop ends at IDLE.
        mService.playerPCMFeedBuffer(true, 0, 0);
        mService.playerPCMFeedBuffer(true, 0, 0);
        mService.stop();
        mService.playerStopped(0);
        assertEquals(PlayerService.PLAYER_IDLE, mService.getStatus());
    }

    @Test
    public void aStopWithinTheStartDelayKeepsTheStreamStopped() throws Exception {
        mService.play(NOWHERE);
        mService.stop();
        // Waits 2.5 s of real time; the expected list opens with an IDLE sent before the play.
        Thread.sleep(2500);
        assertEquals(Arrays.asList(PlayerService.PLAYER_IDLE, PlayerService.PLAYER_PREPARING, PlayerService.PLAYER_STOPPING,
                PlayerService.PLAYER_STOPPED, PlayerService.PLAYER_IDLE), statuses());
    }

    @Test
    public void theTitleIsShownSongFirstWithoutBracketsAndOtherMetadataIsIgnored() {
        NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // StreamUrl metadata and a title without " - " both leave no notification under the id
        // that the test reads.
        mService.playerMetadata("StreamUrl", "http://example.com/a - b");
        mService.playerMetadata("StreamTitle", "Sem separador");
        assertNull(shadowOf(manager).getNotification(27071976));

        // Text in brackets and parentheses is dropped and the song is put first, giving "Canção -
        // Banda"; the spaces left behind are collapsed before the comparison, and metadata slot 0
        // holds the artist.
        mService.playerMetadata("StreamTitle", "Banda (Ao Vivo) - Canção [Remix]");
        Notification notification = shadowOf(manager).getNotification(27071976);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals("Canção - Banda", text.trim().replaceAll("\\s+", " "));
        assertEquals("Banda", mService.getMetadata()[0].trim());
    }
}

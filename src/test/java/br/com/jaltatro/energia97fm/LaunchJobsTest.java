/*
 * Drives HomeActivity through AppHost from launch to close. The tests check the page load with its
 * bridge and progress view, and that the radio data brings the home call, the subscribe request,
 * the banner and playback. They also cover the listener UUID, the share chooser, the page's data
 * requests, and that the Back dialog and sleep both stop and finish.
 */
package br.com.jaltatro.energia97fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import br.com.jaltatro.sdk.Constants;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchJobsTest extends AppTest {

    @Test
    public void launchLoadsThePageWithTheBridgeAndShowsProgressUntilItFinishes() {
        HomeActivity activity = host.launch();
        WebView webView = host.webView();
        View progress = activity.findViewById(R.id.browser_progressbar_container);

        assertEquals(Constants.WEBVIEW_INDEX_FILE, shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, shadowOf(webView).getJavascriptInterface(Constants.WEBVIEW_JALTATRO_CLASS));
        // The activity bound PlayerService once; AppHost supplied the binder for that bind.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Finishing the page hides the progress view and sends the page setVolume('0').
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Constants.WEBVIEW_INDEX_FILE);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(host.pageGot("setVolume('0')"));
    }

    @Test
    public void radioDataStartsTheAppSubscribesLoadsAdsAndPlays() throws Exception {
        HomeActivity activity = host.start();
        // The expected subscribe path uses this token and the stored UUID, in the order the
        // application builds it.
        String token = FirebaseInstanceId.getInstance().getToken();

        assertTrue(host.pageGot("mrJQM.showHome();"));
        assertTrue(shadowOf((View) activity.findViewById(R.id.btn_play)).getOnClickListener() != null);
        // Subscribing runs on its own thread, so the server's request log is polled for up to 5 s.
        assertTrue(host.runUntil(() -> host.server.requests.contains(
                "/subscribe/demo/" + token + "/" + host.app.getUUID()), 5000));
        assertEquals(token, host.app.getFirebaseDeviceToken());
        // A short run gives the banner time to appear.
        host.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
        assertTrue(host.isPlaying());
        assertTrue(host.server.requests.contains("/getStreamAddress/demo"));
    }

    @Test
    public void listenerUuidIsSentToThePageAndStaysTheSame() throws Exception {
        host.start();
        String uuid = host.app.getUUID();

        assertTrue(host.pageGot("setListenerUUID('" + uuid + "')"));
        // A second call must reuse the stored UUID and send the same page call again.
        host.activity.setListenerUUID();
        host.run(50);
        assertEquals(uuid, host.app.getUUID());
        assertEquals("javascript:setListenerUUID('" + uuid + "')", shadowOf(host.webView()).getLastLoadedUrl());
    }

    @Test
    public void shareOpensAChooserWithTheAppText() throws Exception {
        host.start().showShareDialog();

        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("o App " + host.app.getString(R.string.app_name)));
        assertTrue(text, text.contains("id=br.com.jaltatro.energia97fm"));
    }

    @Test
    public void requestDataFromUrlHandsTheAnswerOrAnErrorToTheCallback() throws Exception {
        host.start();

        // The server's answer "OK" comes back wrapped in JSON.parse for the named callback; an
        // unreachable URL yields cb(Error) instead.
        host.activity.requestDataFromUrl(host.server.getBaseUrl() + "ping/demo", "cb");
        assertTrue(host.runUntil(() -> host.pageGot("cb(JSON.parse('OK'))"), 5000));
        host.activity.requestDataFromUrl("http://127.0.0.1:1/", "cb");
        assertTrue(host.runUntil(() -> host.pageGot("cb(Error)"), 5000));
    }

    @Test
    public void backAsksBeforeClosingAndSleepCloses() throws Exception {
        HomeActivity activity = host.start();
        assertTrue(host.isPlaying());

        // Back returns false and only shows the dialog; the negative button leaves the activity
        // running and playing.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(50);
        assertFalse(activity.isFinishing());
        assertTrue(activity.isPlaying());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(host.app.getString(R.string.deseja_fechar_o_aplicativo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The positive button finishes the activity and stops the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertTrue(activity.isFinishing());
        assertFalse(activity.isPlaying());
    }

    @Test
    public void pageSleepStopsAndCloses() throws Exception {
        HomeActivity activity = host.start();
        assertTrue(host.isPlaying());

        // No looper run is needed: sleep stops and finishes before returning.
        activity.sleep();
        assertTrue(activity.isFinishing());
        assertFalse(activity.isPlaying());
    }
}

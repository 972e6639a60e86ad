/*
 * Robolectric tests of push messages, Firebase token refresh and the ads around the player, built
 * on the AppTest host and its local server. Pushes arrive as Intents that the activity handles on
 * launch or through newIntent. The server's request log is checked to see the ping-backs and
 * subscriptions, and the Firebase log tag is checked for topic subscriptions. The ad tests depend
 * on the ad classes under stubs, whose loads report back in a main-thread post; that is why a
 * short host.run follows each action.
 */
package br.com.jaltatro.energia97fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.jaltatro.sdk.Constants;
import br.com.jaltatro.sdk.JaltatroFirebaseInstanceIdService;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class PushAndAdsTest extends AppTest {

    /**
     * Matches on a prefix, because the recorded paths go on past the part the test knows (the
     * ping-back ends after the token's "/").
     */
    private boolean requested(String prefix) {
        return host.runUntil(() -> host.server.requests.stream().anyMatch(r -> r.startsWith(prefix)), 5000);
    }

    /**
     * The Intent that the activity treats as a push, carrying an id, a title and a message.
     */
    private static Intent push(String id) {
        return new Intent(Constants.ACTION_SHOW_PUSH_NOTIFICATION).putExtra(Constants.PUSH_ID, id)
                .putExtra(Constants.PUSH_TITLE, "Promoção").putExtra(Constants.PUSH_MESSAGE, "Ganhe ingressos");
    }

    @Test
    public void aPushMessageIsPingedBackAndShownAndOkClearsTheNotifications() throws Exception {
        host.launch(push("41"));
        // The ping-back uses the app key, so it can only go out once the page JSON is loaded.
        host.loadPage(host.radioJson());
        String token = FirebaseInstanceId.getInstance().getToken();

        assertTrue(requested("/pingBack/demo/41/" + token + "/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ganhe ingressos", shadowOf(dialog).getMessage());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted only so the test can see that OK on the push dialog removes it.
        manager.notify(1, new Notification());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertNull(shadowOf(manager).getNotification(1));

        // A push that reaches the already running activity is pinged back and shown in the same
        // way.
        host.controller.newIntent(push("42"));
        assertTrue(requested("/pingBack/demo/42/" + token + "/"));
        assertEquals("Promoção", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aRefreshedTokenIsSavedAndSubscribedAndTheTopicIsTheKey() throws Exception {
        JaltatroFirebaseInstanceIdService service = Robolectric.buildService(JaltatroFirebaseInstanceIdService.class)
                .create().get();
        String token = FirebaseInstanceId.getInstance().getToken();

        // With no radio JSON loaded yet, a refresh saves the token and subscribes to the package
        // name as the topic.
        service.onTokenRefresh();
        assertEquals(token, host.app.getFirebaseDeviceToken());
        List<ShadowLog.LogItem> topics = ShadowLog.getLogsForTag("FirebaseMessaging");
        assertEquals("subscribed to topic br.com.jaltatro.energia97fm", topics.get(topics.size() - 1).msg);

        // Once the JSON is loaded, a refresh also registers key, token and UUID with the server,
        // and the topic becomes the key "demo".
        host.app.setJSONData(host.radioJson());
        service.onTokenRefresh();
        assertTrue(requested("/subscribe/demo/" + token + "/" + host.app.getUUID()));
        topics = ShadowLog.getLogsForTag("FirebaseMessaging");
        assertEquals("subscribed to topic demo", topics.get(topics.size() - 1).msg);
    }

    @Test
    public void theBannerLoadsAndIsReloadedOnRotation() throws Exception {
        HomeActivity activity = host.start();
        ViewGroup banner = activity.findViewById(R.id.banner);
        assertTrue(host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 5000));
        View ad = banner.getChildAt(0);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating hides the banner at once; the replacement AdView only reports a load after a
        // main-thread post, so the banner shows again after host.run and holds one new child.
        activity.onConfigurationChanged(landscape);
        assertEquals(View.GONE, banner.getVisibility());
        host.run(50);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());
        assertNotSame(ad, banner.getChildAt(0));
    }

    @Test
    public void aWatchedRewardedVideoTurnsAdsOffForItsMinutes() throws Exception {
        HomeActivity activity = host.start();
        // The offer text carries 30 as its number of minutes.
        String offer = host.app.getString(R.string.str_desativar_publicidade_texto, 30);
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
        assertTrue(host.app.shouldLoadAds());

        // Accepting plays the stub's rewarded video, whose callbacks all arrive in one posted
        // task; afterwards ads are off, the banner is gone and the radio still plays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertFalse(host.app.shouldLoadAds());
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
        assertTrue(host.isPlaying());
    }

    @Test
    public void richMediaShowsItsPageWhileTheRadioStopsAndTheRadioResumesOnReturn() throws Exception {
        HomeActivity activity = host.start();
        assertTrue(host.isPlaying());

        // Rich media starts RichMediaActivity for a result, and its URL gets radioId, appKey,
        // richMediaId and uuid added, with more parameters after the final "&".
        activity.setRichMediaJSON("{\"id\": \"9\", \"url\": \"http://127.0.0.1/promo\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.END_RICH_MEDIA_AUDIO, started.requestCode);
        RichMediaActivity richMedia = Robolectric.buildActivity(RichMediaActivity.class, started.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) richMedia.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                "http://127.0.0.1/promo?radioId=1&appKey=demo&richMediaId=9&uuid=" + host.app.getUUID() + "&"));
        assertTrue(host.runUntil(() -> host.service.isIdle(), 5000));

        richMedia.onBackPressed();
        assertTrue(richMedia.isFinishing());
        // The test hands the cancelled result back to the activity itself, and the radio must then
        // play again.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.isPlaying());
    }
}

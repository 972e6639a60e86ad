package br.com.jaltatro.energia97fm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.webkit.WebView;

import br.com.jaltatro.sdk.Constants;
import br.com.jaltatro.sdk.PlayerService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.RadioServer;

/**
 * Hosts the app in Robolectric as Android and the page would: the radio server, PlayerService
 * created and bound, HomeActivity launched, the page's calls into JaltaTro, and the main looper run in
 * real time. Used by the start (Launch) and the tests; a test class using it names its shadows with
 * {@code @Config(shadows = {AppHost.PageWebView.class, AppHost.AddressGeocoder.class})}.
 */
public class AppHost {
    public final RadioServer server;
    public final HomeApplication app;
    public final PlayerService service;
    public ActivityController<HomeActivity> controller;
    public HomeActivity activity;

    public AppHost(int port, String key) throws IOException {
        server = new RadioServer(port, key).start();
        app = (HomeApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlayerService.class).create().get();
        // bindService hands this binder to HomeActivity's connection, as Android would
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(null));
        AddressGeocoder.addresses.clear();
    }

    /** The host for a test: the radio server on a free port, serving key "demo". */
    public AppHost() throws IOException {
        this(0, "demo");
    }

    /** The bundled radio data, its server_url pointing at this host's radio server. */
    public String radioJson() throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/www/radio.json")),
                StandardCharsets.UTF_8));
        return json.put("server_url", server.getBaseUrl()).toString();
    }

    public HomeActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Launches HomeActivity and runs the PlayerService command that its startService asks for. */
    public HomeActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(activity).getNextStartedActivity(); // the location permission dialog, Android's part
        service.onStartCommand(nextStartedService(PlayerService.class), 0, 1);
        run(50);
        return activity;
    }

    /** What index.html does once it has loaded: the page finishes, then hands over the radio data. */
    public void loadPage(String json) {
        WebView webView = webView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Constants.WEBVIEW_INDEX_FILE);
        activity.setJSON(json);
        activity.setListenerUUID();
        activity.setLocationUser();
        run(50);
    }

    public HomeActivity start() throws Exception {
        launch();
        loadPage(radioJson());
        return activity;
    }

    public WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /** Every javascript: URL that the app sent the page. */
    public List<String> pageCalls() {
        List<String> calls = new ArrayList<String>();
        for (String url : ((PageWebView) Shadow.extract(webView())).urls)
            if (url.startsWith("javascript:"))
                calls.add(url);
        return calls;
    }

    public boolean pageGot(String call) {
        return pageCalls().contains("javascript:" + call);
    }

    /** The last call of the given page function, or null. */
    public String lastPageCall(String function) {
        String last = null;
        for (String call : pageCalls())
            if (call.startsWith("javascript:" + function + "("))
                last = call.substring("javascript:".length());
        return last;
    }

    /** The text of the player's notification, or null when there is none. */
    public String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        return null;
    }

    /** The next service start that the app asked for of the given class. */
    public Intent nextStartedService(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(serviceClass.getName()))
                return intent;
        return null;
    }

    /** Runs the main looper in real time, its clock kept with the wall clock. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper in real time until the condition holds, at most the given time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 50) {
            if (condition.getAsBoolean())
                return true;
            run(50);
        }
        return condition.getAsBoolean();
    }

    public boolean isPlaying() {
        return runUntil(() -> service.getStatus() == PlayerService.PLAYER_PLAYING, 10000);
    }

    public void close() {
        if (activity != null) {
            // startApp's 3 s timer posts to the main looper: let it run now, not in the next test
            run(((PageWebView) Shadow.extract(webView())).startedAt + 3300 - System.currentTimeMillis());
            if (!activity.isFinishing())
                controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Records every URL that the WebView is asked to load; the page runs no JavaScript here. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        public final List<String> urls = new CopyOnWriteArrayList<String>();
        public long startedAt;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            if (url.equals("javascript:mrJQM.showHome();"))
                startedAt = System.currentTimeMillis();
            super.loadUrl(url);
        }
    }

    /** The device's geocoder: answers the addresses a test gives it, none by default. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        public static final List<Address> addresses = new CopyOnWriteArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (latitude < -90 || latitude > 90)
                throw new IllegalArgumentException("latitude " + latitude);
            return addresses;
        }
    }
}

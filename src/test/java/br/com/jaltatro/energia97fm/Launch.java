package br.com.jaltatro.energia97fm;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric, its host here (not a test): mvn -q test -Dtest=Launch
 * [-Dseconds=N]. It starts the radio server on this machine at the port and key of the bundled
 * radio.json, launches the app, hands radio.json to the JaltaTro bridge as the page does, lets the
 * app run, and prints what it sent the page, the player status and the notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.AddressGeocoder.class})
public class Launch {
    private static final String[] STATUS = {"", "IDLE", "PREPARING", "STARTING", "STARTED", "PLAYING", "STOPPING",
            "STOPPED", "ERROR"};

    @Test
    public void launch() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("src/main/assets/www/radio.json")), StandardCharsets.UTF_8);
        AppHost host = new AppHost(8080, new org.json.JSONObject(json).getString("key"));
        host.launch();
        host.loadPage(json);

        int printed = 0;
        String lastCall = "", notification = null, status = "";
        for (long i = Long.getLong("seconds", 20) * 2; i > 0; i--) {
            host.run(500);
            java.util.List<String> calls = host.pageCalls();
            for (String call : calls.subList(printed, calls.size()))
                if (!call.equals(lastCall))
                    System.out.println("page <- " + (lastCall = call));
            printed = calls.size();
            if (!STATUS[host.service.getStatus()].equals(status))
                System.out.println("player: " + (status = STATUS[host.service.getStatus()]));
            if (!java.util.Objects.equals(host.notificationText(), notification))
                System.out.println("notification: " + (notification = host.notificationText()));
        }

        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        System.out.println("finishing: " + host.activity.isFinishing() + ", player: " + STATUS[host.service.getStatus()]);
        host.close();
    }
}

/*
 * Keeps the radio's JSON settings in memory and in the app's private shared preferences, so a new
 * process can read them before the page sets them again. It also builds server command URLs from
 * their server_url. The same preferences hold per-install values: a UUID made on first request,
 * the push device token, and the time until which ads stay off. subscribeUser joins the key, token
 * and UUID into a subscribe command and sends it from a new thread.
 */
package br.com.jaltatro.energia97fm;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.jaltatro.sdk.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the radio's data that the page hands to HomeActivity.setJSON, and the values kept per
 * install (UUID, push token, end of the ad-free time).
 */
public class HomeApplication extends Application {
    private static final String JSON_DATA = "JSON_DATA";
    private static final String UUID_KEY = "UUID";

    public HomeActivity mHomeActivity;
    /**
     * Parsed cache; null until setJSONData runs or getJSONData first reads the stored copy.
     */
    private JSONObject mJSONData;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Parsing comes first, so a string that is not JSON throws before anything is cached or
     * stored.
     */
    public void setJSONData(String data) throws JSONException {
        mJSONData = new JSONObject(data);
        // kept for the token service, which runs without the activity
        getPrefs().edit().putString(JSON_DATA, data).apply();
    }

    private JSONObject getJSONData() throws JSONException {
        // Falls back to the stored string; with neither, every getter below throws JSONException.
        if (mJSONData == null) {
            String data = getPrefs().getString(JSON_DATA, null);
            if (data == null)
                throw new JSONException("no radio data");
            mJSONData = new JSONObject(data);
        }
        return mJSONData;
    }

    public String getJSONDatabyKey(String key) throws JSONException {
        // A missing key throws JSONException, as with the banner id in the test.
        return getJSONData().getString(key);
    }

    public int getJSONIntDatabyKey(String key) throws JSONException {
        return getJSONData().getInt(key);
    }

    public String getKey() throws JSONException {
        return getJSONDatabyKey("key");
    }

    public String getAppId() throws JSONException {
        return getJSONDatabyKey("admob_app_id");
    }

    public String getBannerId() throws JSONException {
        return getJSONDatabyKey("admob_banner_id");
    }

    public String getInterstitialId() throws JSONException {
        return getJSONDatabyKey("admob_interstitial_id");
    }

    public String getRewardedVideoId() throws JSONException {
        return getJSONDatabyKey("admob_rewarded_video_id");
    }

    public String getAnalyticsId() throws JSONException {
        return getJSONDatabyKey("analytics_id");
    }

    public String buildCommand(String command) throws JSONException {
        return getJSONDatabyKey("server_url") + command;
    }

    public String getUUID() {
        String uuid = getPrefs().getString(UUID_KEY, null);
        // Made once and stored; apply updates the in-memory preferences at once, so later calls
        // return the same value.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPrefs().edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public void saveFirebaseDeviceToken(String token) {
        getPrefs().edit().putString(Constants.DEVICE_TOKEN, token).apply();
    }

    public String getFirebaseDeviceToken() {
        return getPrefs().getString(Constants.DEVICE_TOKEN, null);
    }

    public void subscribeUser() {
        final String command;
        try {
            command = buildCommand("subscribe/" + getKey()) + "/" + getFirebaseDeviceToken() + "/" + getUUID();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Android refuses network access on the main thread; the answer is only logged and
        // failures only printed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection httpconn = (HttpURLConnection) new URL(command).openConnection();
                    httpconn.setConnectTimeout(5000);
                    // Reading the input stream sends the request; an error status throws here and
                    // lands in the catch.
                    InputStream input = httpconn.getInputStream();
                    input.close();
                    Log.d("SUBSCRIBE", "subscribed: " + httpconn.getResponseCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void saveRewardedVideoIdleTime(int minutes) {
        // The long factor keeps the product out of int overflow: 5 minutes stores now + 300000 ms,
        // and 0 stores now, which turns ads back on at once.
        long end = System.currentTimeMillis() + minutes * 60000L;
        getPrefs().edit().putLong(Constants.ADMOB_REWARDED_VIDEO_IDLE_TIME, end).apply();
    }

    public boolean shouldLoadAds() {
        // An end never saved reads as 0, so ads load by default.
        return System.currentTimeMillis() >= getPrefs().getLong(Constants.ADMOB_REWARDED_VIDEO_IDLE_TIME, 0);
    }
}

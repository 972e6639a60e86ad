/*
 * Holds compile-time constants shared across the app: integer result codes, string keys for intent
 * extras and bundle entries, and fixed labels and paths. The location keys and RECEIVER are built
 * by prefixing PACKAGE_NAME, so they do not clash with extras from other packages.
 */
package br.com.jaltatro.sdk;

public final class Constants {
    //==== APP CONF
    public static final int FAILURE_RESULT = 1;
    /**
     * SUCCESS_RESULT (0) and FAILURE_RESULT (1) are the result codes FetchAddressIntentService
     * passes to ResultReceiver.send. The receiver must branch on the code, because a failure
     * bundle carries only ERROR_MESSAGE and none of the LOCATION_* keys.
     */
    public static final int SUCCESS_RESULT = 0;
    /**
     * These six values run from 1 to 6 and differ from one another, so code comparing a returned
     * value can tell which of them it got.
     */
    public static final int MY_PERMISSION_WRITE_CONTACT = 1;
    public static final int MY_PERMISSION_OPEN_VIBER_PERMISSION = 2;
    public static final int MY_PERMISSION_OPEN_SKYPE_PERMISSION = 3;
    public static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 4;
    public static final int MY_PERMISSION_WRITE_SETTINGS = 5;
    public static final int MY_PERMISSION_DRAW_OVERLAYS = 6;

    /**
     * Used as the prefix for the keys below; for example, RECEIVER becomes PACKAGE_NAME followed
     * by ".RECEIVER". Changing it changes every one of those keys at once, so the sender and the
     * reader of a key must use the same value.
     */
    public static final String PACKAGE_NAME = "br.com.jaltatro.energia97fm.Radiojovempambh";
    public static final String PREFS_NAME = "AppJaltaTroPrefs";
    /**
     * Intent extra key under which FetchAddressIntentService looks for its ResultReceiver. If
     * nothing is stored there, the service sends no reply at all.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    /**
     * Bundle keys of the reply: ERROR_MESSAGE on failure, the LOCATION_* ones on success. Every
     * value is a String, with latitude and longitude already turned into text by Double.toString.
     */
    public static final String ERROR_MESSAGE = PACKAGE_NAME + ".ERROR_MESSAGE";
    public static final String LOCATION_LATITUDE = PACKAGE_NAME + ".LOCATION_LATITUDE";
    public static final String LOCATION_LONGITUDE = PACKAGE_NAME + ".LOCATION_LONGITUDE";
    public static final String LOCATION_COUNTRY = PACKAGE_NAME + ".LOCATION_COUNTRY";
    public static final String LOCATION_CITY = PACKAGE_NAME + ".LOCATION_CITY";
    public static final String LOCATION_STATE = PACKAGE_NAME + ".LOCATION_STATE";
    public static final String LOCATION_STREET = PACKAGE_NAME + ".LOCATION_STREET";
    /**
     * Intent extra key for the Location that the service reverse-geocodes. It is read from the
     * request and is never put in the reply.
     */
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String LOCATION_ZIPCODE = PACKAGE_NAME + ".LOCATION_ZIPCODE";
    public static final String PROGRESS_BAR_LOADING_APP = "Loading App";
    public static final String PROGRESS_BAR_PLAYSTREAM = "PlayStream";
    public static final String PROGRESS_BAR_LOADING_EXTERNAL_APP = "Loading External App";

    public static final String PUSH_MESSAGE = "PUSH_MESSAGE";
    public static final String PUSH_ID = "PUSH_ID";
    public static final String PUSH_TITLE = "PUSH_TITLE";
    public static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    public static final String ACTIVITY_MESSAGE_UNSUBSCRIBE = "UNSUBSCRIBE_USER";
    public static final String ACTIVITY_MESSAGE_SUBSCRIBE = "SUBSCRIBE_USER";
    public static final String ACTIVITY_MESSAGE_SHOW_PUSH_NOTIFICATION = "SHOW_NOTIFICATION";
    public static final String ACTIVITY_MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String ACTION_SHOW_PUSH_NOTIFICATION = "ACTION_SHOW_PUSH_NOTIFICATION";

    public static final int MESSAGE_START_APP = 0;

    //==== ADS CONTANTS
    public static final String ADMOB_REWARDED_VIDEO_IDLE_TIME = "ADMOB_REWARDED_VIDEO_IDLE_TIME";
    public static final String ADMOB_INTERSTITIAL_ID = "ADMOB_INTERSTITIAL_ID";
    public static final String ADMOB_APP_ID = "ADMOB_APP_ID";

    //==== RICH MEDIA CONSTANTS
    public final static int END_RICH_MEDIA_AUDIO = 7;

    //==== WEBVIEW CONSTANTS
    public static final String WEBVIEW_INDEX_FILE = "file:///android_asset/www/index.html";
    public static final String WEBVIEW_JALTATRO_CLASS = "JaltaTro";

}

/*
 * Runs a radio player screen whose interface is a local web page in a WebView: the page calls into
 * the activity through its @JavascriptInterface methods, and the activity answers by loading
 * javascript: URLs into the same view. Playback goes through a bound PlayerService, and the stream
 * address is fetched from the server when none is set. A 250 ms repeating task mirrors play state,
 * volume and track metadata back to the page. The page hands over its JSON configuration through
 * setJSON, and only then does startApp wire the controls, schedule ad loading and possibly start
 * playback.
 */
package br.com.jaltatro.energia97fm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import br.com.jaltatro.sdk.Connectivity;
import br.com.jaltatro.sdk.Constants;
import br.com.jaltatro.sdk.FetchAddressIntentService;
import br.com.jaltatro.sdk.PlayerService;
import br.com.jaltatro.sdk.WatchDog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks for the location fix and the rewarded-video listener
 * itself, so those events arrive in methods of this activity.
 */
public class HomeActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, RewardedVideoAdListener {
    /*
     * GeoLocation
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by GeoLocationDog and cleared when an address arrives; onConnected starts a geocode
     * lookup only while it is true.
     */
    private boolean mAddressRequested;
    /**
     * Last fused location, assigned only in onConnected; while it is null GeoLocationDog cannot
     * start a lookup either.
     */
    private Location mLastLocation;
    /**
     * Starts as an all-blank GeoLocationAddress in onCreate and is replaced whole by
     * AddressResultReceiver, so pingBack, setLocationUser and setRichMediaJSON see single spaces
     * until the first geocode succeeds.
     */
    private GeoLocationAddress mAddressOutput;
    private AddressResultReceiver mResultReceiver;
    private GeoLocationDog mGeoLocationDog;
    /**
     * Cast from getApplication in onCreate; every server command, key, ad id and JSON
     * configuration lookup in this class goes through it.
     */
    public HomeApplication mApplication;
    // AdMob
    private static final AdSize AD_SIZE = AdSize.SMART_BANNER;
    private AdView mAdView = null;
    /**
     * Obtained in onCreate and driven by onResume, onPause and onDestroy; this activity is
     * registered as its listener.
     */
    public RewardedVideoAd mRewardedVideoAd;
    /**
     * Created by InterstitialListener once an interstitial has loaded, to show it after a 5000 ms
     * notice.
     */
    protected Timer mTimer;
    protected TimerTask mTimerTask;
    /**
     * Set in onDestroy and checked by the interstitial timer task, which can fire after the
     * activity is gone.
     */
    protected boolean mDestroyed = false;

    /**
     * Last artist and title sent to the page; updateMetadata compares against them so the page
     * hears only about changes, and update empties them when playback stops so the next track is
     * sent again.
     */
    private String mOldSinger = new String();
    private String mOldMusic = new String();

    private ImageButton mPlayStopButton = null;
    protected LinearLayout mWarning;
    protected WebView mWebView;

    /**
     * True once the first page load has finished; update and updateWebViewVolumeState skip their
     * javascript: calls before that.
     */
    private boolean mLoaded = false;
    /**
     * Separates the first setJSON call, which stores the data without parsing it, from later
     * calls, which parse it first.
     */
    private boolean mJSONLoaded = false;

    /**
     * Raw configuration JSON from the page; setRichMediaJSON reads its id field, so that method
     * needs setJSON to have run.
     */
    private String mData;

    /**
     * Empty means no address is known yet; playStream then asks the server for one instead of
     * playing.
     */
    private String mStreamAddress = "";
    /**
     * Whether the stream was playing when the last ringing or off-hook call state arrived; read
     * when the call state returns to idle.
     */
    private boolean mWasPlaying = false;

    /*
     * Progress Bar Management
     */
    private List<String> mProgressBars = new ArrayList<String>();
    /**
     * While false, the native bottom area stays hidden and play state and volume are mirrored into
     * the page instead; update, updateVolumeState, updateWebViewVolumeState and setJSON all branch
     * on it.
     */
    private boolean mShowBottomArea = false;
    private TableLayout mBottomArea;

    /**
     * Restarts playback with whatever stream address is set, stopping first if already playing.
     * getKey runs before the UI-thread post, so if it throws, the catch below skips the restart
     * entirely.
     */
    public final void play()
    {
        try
        {
            mApplication.getKey();
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            if (isPlaying())
                                stopStream();
                            playStream();
                        }
                    }
            );

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private String mUrlToPlay;
    /**
     * Page entry point that plays a given URL. Bridge calls arrive on a WebView background thread,
     * so the switch is posted to the UI thread. The Runnable reads mUrlToPlay when it runs, so a
     * second call before then replaces the URL both posts will play.
     */
    @JavascriptInterface public final void play(String url)
    {
        mUrlToPlay = url;
        // Focus is requested here on the bridge thread and again inside playStream once an address
        // is set.
        requestAudioFocus();
        try
        {


            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            stopStream();
                            setStreamAddress(mUrlToPlay);
                            playStream();
                        }
                    }
            );

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Toggle behind the page's play/stop button, posted to the UI thread because bridge calls
     * arrive on another thread. Stopping also removes the PROGRESS_BAR_PLAYSTREAM entry that
     * playStream added when it started.
     */
    @JavascriptInterface public final void playStopClick()
    {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (!isPlaying()) {
                            playStream();
                        } else {
                            stopStream();
                            runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            hideProgressBar(Constants.PROGRESS_BAR_PLAYSTREAM);
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * mProgressBars holds the name of each operation that showed the overlay; ArrayList keeps
     * duplicates, so each showProgressBar adds one entry and each hideProgressBar removes one.
     */
    final protected boolean addProgressBar(String object)
    {
        return mProgressBars.add( object );
    }

    /**
     * Removes only the first matching name and returns false when it was absent, which
     * hideProgressBar uses to decide whether to touch the overlay.
     */
    final protected boolean removeProgressBar(String object)
    {
        return mProgressBars.remove(object);
    }

    /**
     * Handles a push-notification intent delivered to the running activity. setIntent makes later
     * getIntent calls, including the delayed check in the start handler, see this intent instead
     * of the launching one.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("HomeActivity", "onNewIntent");
        setIntent(intent);

        Bundle extras = getIntent().getExtras();
        String action = getIntent().getAction();

        if ( extras != null && action != null && action.equals(Constants.ACTION_SHOW_PUSH_NOTIFICATION) )
        {
            String auxPushId = extras.getString(Constants.PUSH_ID);
            String auxTitle = extras.getString(Constants.PUSH_TITLE);
            String auxMessage = extras.getString(Constants.PUSH_MESSAGE);

            // Clearing extras, action and data marks the notification as handled, so the delayed
            // check in the start handler does not show it a second time.
            getIntent().replaceExtras( new Bundle() );
            getIntent().setAction( "" );
            getIntent().setData( null );

            if ( auxPushId != null )
            {
                mPushId = auxPushId;
                // Reports the opened notification to the server, with the current address fields,
                // before the dialog appears.
                pingBack();

                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(auxTitle)
                    .setMessage(auxMessage)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Dismissing the dialog also cancels every notification this app has
                            // posted.
                            NotificationManager nMgr = (NotificationManager) HomeActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                            nMgr.cancelAll();
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * True after the page set the volume, false after a hardware volume key. While true,
     * SettingsContentObserver does not send the new level back to the page, so the page's own
     * change is not echoed to it.
     */
    private boolean mVolumeChangesCameFromJQM = false;
    /**
     * Maps the page's volume value onto the music stream. With a stream maximum of 15 the rate is
     * 1.5; "70" gives 70 / 10 = 7 by integer division, then 7 * 1.5 = 10.5, set as 10. A value of
     * "0" leaves the stream volume as it is, and flag 0 shows no system volume UI.
     */
    @JavascriptInterface public final void setVolume(String v)
    {
        mVolumeChangesCameFromJQM = true;
        double volumeRateToNative = 1.0;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
        {
            int streamMaxVolume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
            volumeRateToNative = streamMaxVolume / 10.0;
        }

        if (mAudioManager != null && !v.equals("0"))
        {
            double aux = (Integer.parseInt(v) / 10 * volumeRateToNative);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) aux, 0);
        }
    }

    /**
     * Receives the configuration JSON from the page and starts the app on the UI thread. The first
     * call stores the data as it is. Later calls parse it first, so malformed data throws into the
     * catch before anything changes, and valid data clears the stream address so the next
     * playStream fetches a fresh one. The loading overlay entry is dropped in every case by the
     * finally block.
     */
    @JavascriptInterface public final void setJSON(String data)
    {
        mData = data;
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (!mJSONLoaded)
                    {
                        mApplication.setJSONData(mData);
                        startApp();
                        mJSONLoaded = true;
                    }
                    else
                    {
                        // Parsed only for validation; a JSONException here skips the address
                        // reset, the store and the restart.
                        new JSONObject(mData);
                        setStreamAddress("");
                        mApplication.setJSONData(mData);
                        startApp();
                    }

                    if (mShowBottomArea && mBottomArea != null)
                    {
                        mBottomArea.setVisibility(View.VISIBLE);
                    }
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
                finally
                {
                    hideProgressBar( Constants.PROGRESS_BAR_LOADING_APP );
                }
            }
        });
    }

    private String mRcData;
    /**
     * Opens RichMediaActivity for a rich-media item chosen by the page. The query string combines
     * the radio id from the stored configuration, the item id, the key, the UUID, the geocoded
     * address fields and the carrier and connection type. Throws if either JSON lacks an id field
     * or mData is still null.
     */
    @JavascriptInterface public final void setRichMediaJSON(String richMediaData) throws Exception
    {
        Bundle sendBundle = new Bundle();
        sendBundle.putString("richmedia", richMediaData);

        JSONObject radioData = new JSONObject(mData);
        JSONObject richMediaObject = new JSONObject(richMediaData);
        String radioID = radioData.getString("id");
        String rcID = richMediaObject.getString("id");
        String uuid = mApplication.getUUID();
        String richMediaParams = "?radioId=" + radioID +
                                "&appKey=" + mApplication.getKey() +
                                "&richMediaId=" + rcID +
                                "&uuid=" + uuid +
                                "&latitude="  + mAddressOutput.latitude +
                                "&longitude=" + mAddressOutput.longitude +
                                "&street="    + mAddressOutput.street +
                                "&zipcode="   + mAddressOutput.zipcode +
                                "&city="      + mAddressOutput.city +
                                "&state="     + mAddressOutput.state +
                                "&country="   + mAddressOutput.country +
                                "&genre=null" +
                                "&age=null" +
                                "&carrier=" + getCarrierName() +
                                "&connection=" + getConnectionType().replace(" ", "%20");

        sendBundle.putString("link", richMediaParams);
        Intent i = new Intent(this, RichMediaActivity.class);
        i.putExtras(sendBundle);

        mRcData = richMediaData;
        // The result returns through onActivityResult under END_RICH_MEDIA_AUDIO, which restarts
        // the stream and reruns startApp.
        startActivityForResult(i, Constants.END_RICH_MEDIA_AUDIO);

    }

    /**
     * Same visibility rule as the end of setJSON: the bottom area is shown only when it is enabled
     * and was found in the layout.
     */
    private void showPlayerControls()
    {
        if (mShowBottomArea && mBottomArea != null)
        {
            mBottomArea.setVisibility(View.VISIBLE);
        }
    }

    @JavascriptInterface public final void doFacebookLogin()
    {

    }

    @JavascriptInterface public final void doFacebookLogout()
    {

    }

    /**
     * Fetches a URL off the UI thread and hands the result to the named global JavaScript
     * function, through requestDataFromUrl.onPostExecute.
     */
    @JavascriptInterface public final void requestDataFromUrl(String url, String callback)
    {
        requestDataFromUrl task = new requestDataFromUrl( this, url, callback );
        task.execute();
    }

    /**
     * Posts to mAppStartHandler instead of running inline, so the start sequence always runs on
     * the main thread whichever thread calls this, including the bridge thread.
     */
    public final void startApp()
    {
        mAppStartHandler.sendEmptyMessage(Constants.MESSAGE_START_APP);
    }

    /**
     * Lets the page stop the stream and close the activity; onDestroy then performs the remaining
     * teardown.
     */
    @JavascriptInterface public final void sleep()
    {
        stopStream();
        finish();
    }

    /**
     * Returns an empty string when the application cannot supply an analytics id.
     */
    public final String getTrackingID()
    {
        String s = "";
        try
        {
            s = mApplication.getAnalyticsId();
        }
        catch (Exception ex)
        {
        }
        return s;
    }

    /**
     * Runs the start sequence on the main thread, where it was created: wires the native play and
     * share buttons, shows the page's home view, schedules the device-token and ad setup 3 s later
     * and, when ads are enabled, starts playback if the key differs from the one last played or
     * nothing has played yet.
     */
    protected Handler mAppStartHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
                case Constants.MESSAGE_START_APP:
                    try
                    {
                        // An exception from getKey aborts the whole start sequence through the
                        // outer catch, before any listener is set.
                        mApplication.getKey();

                        mPlayStopButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (!isPlaying()) {
                                    playStream();
                                } else {
                                    stopStream();
                                }
                            }
                        });

                        mShareButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                showShareDialog();
                            }
                        });

                        showPlayerControls();
                        mWebView.loadUrl("javascript:mrJQM.showHome();");

                        try
                        {
                            // A new Timer for each start; its task only posts back to the UI
                            // thread, because the timer thread cannot touch views or dialogs.
                            Timer t = new Timer();
                            TimerTask tt = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run()
                                        {
                                            try
                                            {
                                                // Saves the current Firebase token and subscribes
                                                // the user each time the start sequence runs.
                                                mApplication.saveFirebaseDeviceToken( FirebaseInstanceId.getInstance().getToken() );
                                                mApplication.subscribeUser();
                                                Bundle extras = getIntent().getExtras();
                                                String action = getIntent().getAction();

                                                // With a push-notification intent, ads are
                                                // initialised only after the user dismisses the
                                                // notification dialog, and only the banner is
                                                // loaded. Without extras or an action, the banner
                                                // and the rewarded video are both requested. Extras
                                                // with any other action set up no ads here.
                                                if ( extras != null && action != null )
                                                {
                                                    if ( action.equals(Constants.ACTION_SHOW_PUSH_NOTIFICATION) )
                                                    {
                                                        String auxPushId = extras.getString(Constants.PUSH_ID);
                                                        String auxTitle = extras.getString(Constants.PUSH_TITLE);
                                                        String auxMessage = extras.getString(Constants.PUSH_MESSAGE);

                                                        // Cleared as in onNewIntent, so the same
                                                        // notification is not handled twice.
                                                        getIntent().replaceExtras( new Bundle() );
                                                        getIntent().setAction( "" );
                                                        getIntent().setData( null );

                                                        if ( auxPushId != null )
                                                        {
                                                            mPushId = auxPushId;
                                                            pingBack();

                                                            new AlertDialog.Builder(HomeActivity.this)
                                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                                .setTitle(auxTitle)
                                                                .setMessage(auxMessage)
                                                                .setPositiveButton(HomeActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener()
                                                                {
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        dialog.dismiss();
                                                                        NotificationManager nMgr = (NotificationManager) HomeActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                                                        nMgr.cancelAll();

                                                                        try
                                                                        {
                                                                            MobileAds.initialize(HomeActivity.this, mApplication.getAppId());
                                                                            loadBanner();
                                                                        }
                                                                        catch ( Exception ex )
                                                                        {
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                })
                                                                .show();
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    MobileAds.initialize(HomeActivity.this, mApplication.getAppId());
                                                    loadBanner();
                                                    loadRewardedVideoAd();
                                                }
                                            }
                                            catch ( Exception ex )
                                            {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            };
                            // Scheduled once, 3000 ms after the start sequence runs.
                            t.schedule(tt, 3000);
                            if ( mApplication.shouldLoadAds() )
                            {
                                // mOldKey is set by playStream, so rerunning startApp with the
                                // same key leaves the current stream alone, while a changed key
                                // restarts it.
                                if (mOldKey != null)
                                {
                                    if ( !mOldKey.equals( mApplication.getKey() ) )
                                        play();
                                }
                                else
                                {
                                    play();
                                }
                            }
                        }
                        catch ( Exception ex )
                        {
                            ex.printStackTrace();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Set when the bind completes; until then playStream returns early and isPlaying and isIdle
     * report stopped and idle.
     */
    private PlayerService mPlayerService;
    private boolean mBound = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to PlayerService, cast the IBinder and get the PlayerService instance
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mPlayerService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Continues each flow after its permission prompt. A granted contacts permission resumes the
     * WhatsApp lookup, and a contacts denial, or an empty result, shows a message. For location
     * and settings, only a non-empty denied result shows the message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case Constants.MY_PERMISSION_WRITE_CONTACT: // Whatsapp

                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    findContactAndOpenWhatsApp();
                }
                else
                    showMessage(getString(R.string.autorizacao_nao_concedida_contatos));

                break;

            case Constants.MY_PERMISSION_ACCESS_FINE_LOCATION:
                if ( grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED )
                {
                    showMessage(getString(R.string.autorizacao_nao_concedida));
                }
                break;

            case Constants.MY_PERMISSION_WRITE_SETTINGS:
                if ( grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED )
                    showMessage(getString(R.string.autorizacao_nao_concedida));
                break;
        }
    }

    /**
     * On API 23 and above, opens the system overlay-permission screen when overlays are not yet
     * allowed, with the outcome returned under MY_PERMISSION_DRAW_OVERLAYS. Below 23 it asks for
     * the location permission instead.
     */
    public void askPermissionToDrawOverlays()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if ( !Settings.canDrawOverlays( this ) )
            {
                Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse( "package:" + getPackageName() ) );
                startActivityForResult( intent, Constants.MY_PERMISSION_DRAW_OVERLAYS );
            }
        } else
            askPermissionToGetFineLocation();
    }

    /**
     * Does nothing when fine location is already granted. When Android says a rationale should be
     * shown, the request waits behind an explanatory dialog's OK button; otherwise it is made at
     * once. Either way the answer arrives in onRequestPermissionsResult.
     */
    public void askPermissionToGetFineLocation()
    {
        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED)
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.ACCESS_FINE_LOCATION ) )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.autorizacao_nao_concedida2);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions( HomeActivity.this,
                                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, Constants.MY_PERMISSION_ACCESS_FINE_LOCATION );
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, Constants.MY_PERMISSION_ACCESS_FINE_LOCATION );
            }
        }
    }

    public boolean isLoggedIn()
    {
        return false;
    }

    /**
     * Only the rich-media return is acted on: playback resumes and startApp reruns the start
     * sequence.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == Constants.END_RICH_MEDIA_AUDIO )
        {
            playStream();
            startApp();
        }
    }

    private MusicServicePhoneStateListener mPhoneListener;
    private boolean mAudioFocusGranted = false;
    /**
     * Handed to PlayerService as a Messenger in onCreate, so the service can report player errors
     * back to the UI thread.
     */
    private UiHandler mUiHandler = new UiHandler(this);
    private AudioManager mAudioManager;
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Built in onCreate; the same instance goes to requestAudioFocus and abandonAudioFocus, which
     * is how the system matches a release to its request.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    /**
     * Connecting here leads to onConnected, which reads the last known location.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        mGoogleApiClient.connect();
    }

    /**
     * Unbinding does not end PlayerService, because onCreate also started it; onDestroy stops it
     * explicitly.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ( mBound )
        {
            unbindService(mConnection);
            mBound = false;
        }

        if ( mGoogleApiClient.isConnected() )
            mGoogleApiClient.disconnect();

        Log.d("HomeActivity", "onStop");
    }

    /**
     * The banner and the rewarded video follow the activity lifecycle; the banner exists only
     * after loadBanner has created it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();

        mRewardedVideoAd.resume( this );
        Log.d("HomeActivity", "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();

        mRewardedVideoAd.pause( this );

        Log.d("HomeActivity", "onPause");
    }

    /**
     * Marks the activity destroyed for any pending interstitial timer, stops listening for call
     * states, stops the stream and the service, frees the banner and unregisters the volume
     * observer.
     */
    @Override
    protected void onDestroy()
    {
		super.onDestroy();

        mRewardedVideoAd.destroy( this );
        mDestroyed = true;

        if(mPhoneListener != null)
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

        stopStream();
        destroyBanner();
        stopService( new Intent( this, PlayerService.class ) );
        // Unregisters on the application context, matching the registration made in onCreate.
        getApplicationContext().getContentResolver().unregisterContentObserver( mSettingsContentObserver );

        Log.d("HomeActivity", "onDestroy");
	}

    /**
     * The WebView state is saved with the activity's, so a recreated activity restores the page;
     * onCreate loads the index file only when there is no saved state.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

	/**
	 * The banner is destroyed and rebuilt for portrait or landscape so its smart size is picked
	 * for the new screen; any other orientation value leaves it destroyed.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        destroyBanner();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            try {
                loadBanner();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d("HomeActivity", "onConfigurationChanged");
    }

	boolean mRunningForTheFirstTime = true;

    /*
     * Volume Management
     */
    protected void updateWebViewVolumeState()
    {
        // Converts the native music volume back to the page's scale, the inverse of setVolume.
        // With maximum 15 the rate is 1.5, and volume 10 gives 10 * 10 / 1.5 = 66.7, sent as '66';
        // volume 0 sends '0'. Sent only once the page has loaded and while the native bottom area
        // is off.
        double aux = 0;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        double v = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        double streamMaxVolume = 1.0;

        if ( mAudioManager != null && v != 0)
        {
            streamMaxVolume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
            double volumeRateToNative = streamMaxVolume / 10.0;
            aux = (v * 10.0) / volumeRateToNative;
        }

        if ( mWebView != null && isLoaded() && !mShowBottomArea)
            mWebView.loadUrl("javascript:setVolume('" + (int)aux + "')");
    }

    /**
     * Sixteen gauge images indexed 0 to 15 by updateVolumeState; index 0 is shown at zero volume
     * and 15 at the maximum.
     */
    private static int[] volumeImages = { R.drawable.rightslide, R.drawable.v1, R.drawable.v2,
                                          R.drawable.v3, R.drawable.v4, R.drawable.v5,
                                          R.drawable.v6, R.drawable.v7, R.drawable.v8,
                                          R.drawable.v9, R.drawable.v10, R.drawable.v11,
                                          R.drawable.v12, R.drawable.v13, R.drawable.v14, R.drawable.leftslide };

    /**
     * Static, so shared by every instance; briefly holds the raw volume, then the gauge index.
     */
    private static int mVolumeState;

    /**
     * Runs only with the native bottom area enabled. Scales the volume to a gauge index: volume 7
     * of 15 gives ratio 0.467, then (int)(15 * 0.467) = 7; full volume gives 15. A stream maximum
     * of 0 keeps ratio 1 and shows the full image.
     */
    protected void updateVolumeState()
    {
        if ( mShowBottomArea )
        {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mVolumeState = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
            ImageView gaugeBar = findViewById( R.id.gaugeBar );
            float ratio = 1;

            if ( mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) > 0 )
            {
                int max = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
                ratio = (float) mVolumeState / max;
            }

            mVolumeState = (int) ( 15 * ratio );
            gaugeBar.setBackgroundResource(volumeImages[mVolumeState]);

            updateWebViewVolumeState();
        }
    }

    /**
     * Raises the music stream by one step, clamped at the maximum; flag 0 shows no system volume
     * UI.
     */
    public final void volumeUp()
    {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
        {
            int v = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
            v += 1;
            int max = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
            if ( v >= max )
                v = max;

            mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, v, 0 );
        }
    }

    /**
     * Lowers the music stream by one step, never below 0.
     */
    public final void volumeDown()
    {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
        {
            int v = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
            v -= 1;
            if ( v <= 0 )
                v = 0;

            mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, v, 0 );
        }
    }

    /**
     * Volume keys set the stream here and are consumed only while playing; when nothing plays, the
     * method returns false and the key goes on to default handling as well. Back asks for
     * confirmation before stopping, clearing mLoaded and finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            // Marks the change as native, so the settings observer sends the new level to the
            // page.
            mVolumeChangesCameFromJQM = false;
            volumeDown();
            if ( !isPlaying() )
                result = false;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            mVolumeChangesCameFromJQM = false;
            volumeUp();
            if (!isPlaying())
                result = false;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            new AlertDialog.Builder(HomeActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.deseja_fechar_o_aplicativo))
                    .setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            stopStream();
                            setLoaded(false);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.nao), null)
                    .show();

            result = false;
        }
        else
            result = super.onKeyDown( keyCode, event );

        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if( hasFocus && mRunningForTheFirstTime )
        {
            mRunningForTheFirstTime = false;
        }

        Log.d("HomeActivity", "onWindowFocusChanged");
    }

	/**
	 * Sends plain text through the system chooser; the text is the share_string resource filled
	 * with the app name and the package name.
	 */
	@JavascriptInterface public final void showShareDialog()
	{
		Intent share = new Intent(Intent.ACTION_SEND);	
		share.setType("text/plain");

		String txtShare = "o App ";

		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		String s = String.format( getString(R.string.share_string, txtShare + getString(R.string.app_name), getApplicationContext().getPackageName()) );
		share.putExtra(android.content.Intent.EXTRA_TEXT, s);	

		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

    /**
     * Sends the geocoded address to the page as one string: street, zipcode, city, state, country,
     * the literal NULL, latitude and longitude, joined by '|'. Before the first geocode each field
     * is a single space. escapeJs keeps quotes and percent signs in place names from breaking the
     * javascript: call.
     */
    @JavascriptInterface public void setLocationUser()
    {
        try
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    String latitude = mAddressOutput.latitude;
                    String longitude = mAddressOutput.longitude;
                    String street = mAddressOutput.street;
                    String zipcode = mAddressOutput.zipcode;
                    String city = mAddressOutput.city;
                    String state = mAddressOutput.state;
                    String country = mAddressOutput.country;
                    String finalAddress = street + "|" + zipcode + "|" + city + "|" + state + "|" + country + "|" + "NULL" + "|" + latitude + "|" + longitude;
                    mWebView.loadUrl("javascript:setListenerLocation('" + escapeJs(finalAddress) + "')");
                }
            });
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        Log.d("HomeActivity", "setLocationUser");
    }

    /**
     * Passes the application's UUID to the page's setListenerUUID function on the UI thread.
     */
    @JavascriptInterface public void setListenerUUID() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    String userUUID = mApplication.getUUID();
                    mWebView.loadUrl("javascript:setListenerUUID('" + userUUID + "')");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    /**
     * Key in effect when playStream last started a stream, or empty if getKey threw then; compared
     * in the start handler to decide whether to restart.
     */
    private String mOldKey;

	/**
	 * Polling step run every 250 ms by Update. Refreshes the volume gauge, shows the native play
	 * button only when a key exists, mirrors play or stop into the button and the page, sends new
	 * metadata while playing, and forgets the last metadata when stopped or idle.
	 */
	private void update()
	{
        updateVolumeState();

        try
        {
            // An empty key, or an exception from getKey, hides the play button and the bottom
            // area.
            if ( !mApplication.getKey().isEmpty() )
            {
                mPlayStopButton.setVisibility( View.VISIBLE );
                if ( mShowBottomArea )
                    mBottomArea.setVisibility( View.VISIBLE );
                else
                    mBottomArea.setVisibility( View.GONE );
            }
            else
			{
                mPlayStopButton.setVisibility( View.INVISIBLE );
				mBottomArea.setVisibility( View.GONE );
			}
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            mPlayStopButton.setVisibility( View.INVISIBLE );
            mBottomArea.setVisibility( View.GONE );
        }

            if ( isPlaying() )
			{
                // Once the stream reports playing, the playstream and loading entries are dropped,
                // ending the overlay those operations showed.
                mPlayStopButton.setBackgroundResource(R.drawable.btn_stop);

                this.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            hideProgressBar(Constants.PROGRESS_BAR_PLAYSTREAM);
                            hideProgressBar(Constants.PROGRESS_BAR_LOADING_APP);
                        }
                    }
                );

                if (mWebView != null && isLoaded() )
                {
                    if (!mShowBottomArea)
                    {
                        mWebView.loadUrl("javascript:setPlayStopButton('STOP')");
                    }

                    this.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                hideProgressBar(Constants.PROGRESS_BAR_PLAYSTREAM);
                                hideProgressBar(Constants.PROGRESS_BAR_LOADING_APP);
                            }
                        }
                    );
                }
                updateMetadata();
			}
			else
			{
				mPlayStopButton.setBackgroundResource(R.drawable.btn_play);

                if (mWebView != null && isLoaded() )
                {
                    if (!mShowBottomArea)
                    {
                        mWebView.loadUrl("javascript:setPlayStopButton('PLAY')");
                    }

                    // Emptying the last metadata means the first track after a restart is sent
                    // again even if it matches the one before the stop.
                    mOldMusic = "";
                    mOldSinger = "";
                }
			}

            // While the service is idle, or not bound yet, the playstream overlay entry is
            // dropped.
            if ( isIdle() )
            {
                this.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                hideProgressBar(Constants.PROGRESS_BAR_PLAYSTREAM);
                            }
                        }
                );

                mOldMusic = "";
                mOldSinger = "";
            }
	}

    /**
     * Loads a URL for the page and calls its JavaScript callback with the result; holds a strong
     * reference to the activity until it finishes.
     */
    private static final class requestDataFromUrl extends AsyncTask<String, Integer, String>
    {
        private static final int CONNECTION_TIMEOUT = 5000;
        private String mCommand = "";
        private String mCallback = "";
        private StringBuilder mResponse = new StringBuilder();
        private boolean mError = false;
        private HomeActivity mActivity;

        public requestDataFromUrl( HomeActivity activity, String command, String callback )
        {
            super();

            mActivity = activity;
            mCommand = command;
            mCallback = callback;
        }

        /**
         * Joins the response lines without separators. An empty 200 body or any exception marks
         * the request failed with the text Error; any other status reads nothing and leaves the
         * failure flag unset. The result travels in fields, so null is returned.
         */
        protected final String doInBackground(String... params)
        {
            try
            {
                URL url = new URL(mCommand);
                HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
                httpconn.setConnectTimeout(CONNECTION_TIMEOUT);
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                    String line = null;
                    while ((line = input.readLine()) != null)
                    {
                        mResponse.append(line);
                    }

                    if (mResponse.toString().length() > 0)
                        mError = false;
                    else
                    {
                        mResponse.append("Error");
                        mError = true;
                    }
                    input.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                mError = true;
                mResponse.append("Error");
            }

            return null;
        }

        protected final void onCancelled()
        {
            super.onCancelled();
        }

        protected final void onPreExecute()
        {
            super.onPreExecute();
            mError = false;
        }

        /**
         * Runs on the UI thread, so the page can be called directly. Success calls
         * callback(JSON.parse('body')) with the body escaped for a single-quoted literal; failure
         * passes the expression Error. Exceptions from loadUrl are discarded.
         */
        protected final void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if ( mActivity.mWebView != null )
            {
                try
                {
                    String url = "javascript:" + mCallback + "(" + ( mError ? "Error" : "JSON.parse('" + escapeJs( mResponse.toString() ) + "')" ) + ")";
                    mActivity.mWebView.loadUrl(url);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Keep-alive request sent through Ping while playing; the body is read and discarded and only
     * the error flag is set.
     */
    private static final class PingServer extends AsyncTask<String, Integer, String>
    {
        private static final int STREAMING_CONNECTION_TIMEOUT = 10000;
        private HomeActivity mActivity;
        private String mCommand;
        private boolean mError = false;

        private String parseLine(String line)
        {
            String url = null;
            if (line == null)
                return url;

            line = line.trim();
            if (line.indexOf("http") >= 0)
            {
                url = line.substring(line.indexOf("http"));
            }
            else
            {
                url = "";
            }
            return url;
        }

        public PingServer(HomeActivity activity, String command)
        {
            super();
            mActivity = activity;
            mCommand = command;
        }

        protected final String doInBackground(String... params)
        {
            StringBuilder response = new StringBuilder();
            try
            {
                URL url = new URL(mCommand);
                HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
                // 10000 / 5 gives a 2000 ms connect timeout.
                httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT / 5);
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                    String line = null;
                    while ((line = input.readLine()) != null)
                    {
                        response.append(line);
                    }

                    if (response.toString().length() > 0)
                        mError = false;
                    else
                        mError = true;
                    input.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                mError = true;
            }

            return null;
        }

        protected final void onCancelled()
        {
            super.onCancelled();
        }

        protected final void onPreExecute()
        {
            super.onPreExecute();
            mError = false;
        }

        protected final void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Hides the overlay whenever a name was actually removed; a name that was never shown returns
     * false and leaves the overlay untouched. The zero-length, non-filling animation replaces the
     * 0.7 alpha that showProgressBar left filled on the view.
     */
    public final void hideProgressBar(String name)
    {
        boolean removed = removeProgressBar( name );

        if ( removed )
        {
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.0f);
            alpha.setDuration(0);
            alpha.setFillAfter(false);

            mProgressBar.startAnimation(alpha);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Records the name and, if the overlay is not already visible, shows it at 70% opacity through
     * a zero-length animation whose end state is kept. The empty click listener makes the overlay
     * clickable, so taps stop at it instead of reaching views underneath.
     */
    public final void showProgressBar(String name)
    {
        addProgressBar( name );
        if ( mProgressBar.getVisibility() != View.VISIBLE )
        {
            mProgressBar.setVisibility(View.VISIBLE);
            AlphaAnimation alpha = new AlphaAnimation(0.7f, 0.7f);
            alpha.setDuration(0);
            alpha.setFillAfter(true);

            mProgressBar.startAnimation(alpha);
            mProgressBar.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View view)
                {
                }
            });
        }
    }

    /**
     * Called by Ping only while playing; an exception while building the command, such as from
     * getKey, skips the ping.
     */
    public void pingServer()
    {
        try
        {
            new PingServer( this, mApplication.buildCommand("ping/" + mApplication.getKey()) ).execute();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Id of the last opened push notification; set before pingBack, which puts it in the request
     * path.
     */
    public String mPushId;
    /**
     * Reports an opened push notification as one path: pingBack/key, then push id, device token,
     * latitude, longitude, street, zipcode, city, state, country, genre, age, carrier and
     * connection type, joined by '/'. Spaces become %20, so a blank field and the single-space
     * genre and age turn into '%20' and every segment stays non-empty.
     */
    public void pingBack()
    {
        try
        {
            String pingCommand = mApplication.buildCommand("pingBack/" + mApplication.getKey()) + "/" +
                                                            mPushId + "/" +
                                                            mApplication.getFirebaseDeviceToken() + "/" +
                                                            mAddressOutput.latitude.replace( " ", "%20" ) + "/" +
                                                            mAddressOutput.longitude.replace( " ", "%20" ) + "/" +
                                                            mAddressOutput.street.replace( " ", "%20" ) + "/" +
                                                            mAddressOutput.zipcode.replace( " ", "%20" ) + "/" +
                                                            mAddressOutput.city.replace( " ", "%20" ) + "/" +
                                                            mAddressOutput.state.replace( " ", "%20" ) + "/" +
                                                            mAddressOutput.country.replace( " ", "%20" ) + "/" +
                                                            getGenre().replace(" ", "%20") + "/" +
                                                            getAge().replace(" ", "%20") + "/" +
                                                            getCarrierName().replace(" ", "%20") + "/" +
                                                            getConnectionType().replace(" ", "%20");
            Log.d("HomeActivity", "pingBack");

            PingBack task = new PingBack( this, pingCommand );
            task.execute();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Sends the pingBack request with a 2000 ms connect timeout; its response only sets the local
     * error flag.
     */
    private static final class PingBack extends AsyncTask<String, Integer, String>
    {
        private HomeActivity activity;
        private String command;
        private boolean error = false;

        private String parseLine(String line)
        {
            String url = null;
            if (line == null)
                return url;

            line = line.trim();
            if (line.indexOf("http") >= 0)
            {
                url = line.substring(line.indexOf("http"));
            }
            else
            {
                url = "";
            }
            return url;
        }

        public PingBack(HomeActivity activity, String command)
        {
            super();
            this.activity = activity;
            this.command = command;
        }

        protected final String doInBackground(String... params)
        {
            StringBuilder response = new StringBuilder();
            try
            {
                URL url = new URL( command );
                HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
                httpconn.setConnectTimeout(2000);
                if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
                    String line = null;
                    while ((line = input.readLine()) != null)
                    {
                        response.append(line);
                    }

                    if (response.toString().length() > 0)
                        error = false;
                    else
                        error = true;
                    input.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                error = true;
            }

            return null;
        }

        protected final void onCancelled()
        {
            super.onCancelled();
        }

        protected final void onPreExecute()
        {
            super.onPreExecute();
            error = false;
        }

        protected final void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Asks the server for this key's stream; requestRadioStreamAddress sets the address and starts
     * playback itself when the answer is usable.
     */
    public void requestStreamAddress()
    {
        try
        {
            String command = mApplication.buildCommand("getStreamAddress/" + mApplication.getKey());
            requestRadioStreamAddress task = new requestRadioStreamAddress( this, command );
            task.execute();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Resolves the stream address. The reply must start with '0' and have at least three
	 * ';'-separated fields, the third being either the stream itself or a .pls or .m3u playlist;
	 * for a playlist, the first line containing 'http' supplies the address.
	 */
	private static final class requestRadioStreamAddress extends AsyncTask<String, Integer, String>
	{
		private static final int STREAMING_CONNECTION_TIMEOUT = 10000;
		private HomeActivity mActivity;
		private String mCommand;
        private boolean mError = false;
		
		/**
		 * Returns the text from the first 'http' onward, so a playlist line such as File1=http…
		 * yields just the URL part; a line without it gives an empty string, and null gives null.
		 */
		private String parseLine(String line)
		{
			String url = null;
			if (line == null)
				return url;
	        
	        line = line.trim();
	        if (line.indexOf("http") >= 0)
	        {
	        	url = line.substring(line.indexOf("http"));
	        }
	        else
	        {
	        	url = "";
	        }
	        return url;
	    }
		
		public requestRadioStreamAddress(HomeActivity activity, String command)
		{
			super();
			mActivity = activity;
			mCommand = command;
		}
		
		protected final String doInBackground(String... params)
		{			
            StringBuilder response = new StringBuilder();
			try
	        {			
		        URL url = new URL(mCommand);	 
		        HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
		        httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT);
		        if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
		        {			 
		            BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
		            String line = null;
		            while ((line = input.readLine()) != null)
		            {
                        response.append(line);
		            }
		            
                    if ( response.toString().length() > 0 )
                    {
                        // A reply with fewer than three fields throws
                        // ArrayIndexOutOfBoundsException at parameters[2], which the outer catch
                        // turns into an error.
                        if ( response.toString().startsWith("0") )
                        {
                            String[] parameters = response.toString().split(";");
                            if (parameters[2].endsWith("pls") || parameters[2].endsWith("m3u"))
                            {
                                // The first connection is released before the playlist is fetched
                                // with the same connect timeout.
                                httpconn.disconnect();
                                URL url1 = new URL( parameters[2] );
                                httpconn = (HttpURLConnection) url1.openConnection();
                                httpconn.setConnectTimeout(STREAMING_CONNECTION_TIMEOUT);
                                BufferedReader br1 = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));

                                String auxUrl;
                                LinkedList<String> auxUrls = new LinkedList<String>();
                                try
                                {
                                    while ((line = br1.readLine()) != null)
                                    {
                                        auxUrl = parseLine(line);
                                        if ((auxUrl != null) && (!auxUrl.equals("")))
                                            auxUrls.add(auxUrl);
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                br1.close();
                                httpconn.disconnect();

                                if (auxUrls.size() > 0)
                                {
                                    // setStreamAddress and playStream run here on the background
                                    // thread; playStream posts its own view work through
                                    // runOnUiThread.
                                    mActivity.setStreamAddress(auxUrls.get(0));
                                    mActivity.playStream();
                                    mError = false;
                                }
                                else
                                {
                                    mError = true;
                                }
                            }
                            else
                            {
                                mActivity.setStreamAddress(parameters[2]);
                                mActivity.playStream();
                                mError = false;
                            }
                        }
                        else
                            mError = true;
                    }
                    else
                        mError = true;

		            input.close();
		        }	           
		    }
	        catch (Exception ex)
	        {
	            ex.printStackTrace();
                mError = true;
	        }		
			
			return null;
		}
		
		/**
		 * mError is reset in onPreExecute, so this toast appears only when the fetch had failed
		 * before the task was cancelled.
		 */
		protected final void onCancelled()
		{
            if ( mError )
                Toast.makeText(mActivity, mActivity.getString(R.string.reproducao_de_audio_cancelada), Toast.LENGTH_LONG).show();
		    super.onCancelled();
		}
		
		/**
		 * Runs on the UI thread before the fetch, which is why the toast can be shown here.
		 */
		protected final void onPreExecute()
		{
			super.onPreExecute();
            Toast.makeText( mActivity, mActivity.getString(R.string.recebendo_audio), Toast.LENGTH_LONG).show();
            mError = false;
		}
		
		/**
		 * On failure, shows an error toast, drops any playstream overlay entry and stops the
		 * player.
		 */
		protected final void onPostExecute(String result)
		{
			super.onPostExecute(result);
            if ( mError )
            {
                Toast.makeText(mActivity, mActivity.getString(R.string.erro_ao_reproduzir_o_audio), Toast.LENGTH_LONG).show();
                mActivity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mActivity.hideProgressBar(Constants.PROGRESS_BAR_PLAYSTREAM);
                        }
                    }
                );

                mActivity.stopStream();
            }
		}
	}	
	
	public final boolean isLoaded()
	{
		return mLoaded;
	}
	
	public final void setLoaded(boolean value)
	{
		mLoaded = value;
	}

    public final String getStreamAddress()
    {
        return mStreamAddress;
    }

    /**
     * An empty value makes the next playStream fetch the address from the server.
     */
    public final void setStreamAddress(String value)
    {
        mStreamAddress = value;
    }

    /**
     * Does nothing until PlayerService is bound. With an address, takes audio focus, shows the
     * playstream overlay on the UI thread, starts the service and records the key in mOldKey. With
     * an empty address it only starts the server lookup, which calls back into this method once it
     * has one.
     */
    public void playStream()
    {
        if ( mPlayerService == null )
            return;

        if ( getStreamAddress().length() > 0 )
        {
            requestAudioFocus();
            runOnUiThread(
                    new Runnable() {
                        public void run() {
                            showProgressBar(Constants.PROGRESS_BAR_PLAYSTREAM);
                        }
                    }
            );

            mPlayerService.play( getStreamAddress() );
            try
            {
                mOldKey = mApplication.getKey();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                mOldKey = "";
            }
        }
        else
            requestStreamAddress();
    }

    /**
     * Releases audio focus with the same listener object used to request it, then stops the
     * service if it is bound.
     */
    public void stopStream()
    {
        AudioManager am = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        am.abandonAudioFocus( mOnAudioFocusChangeListener );

        if ( mPlayerService != null )
            mPlayerService.stop();
    }

	/**
	 * Requests permanent focus on the music stream and returns whether it was granted.
	 */
	public final boolean requestAudioFocus()
	{
		AudioManager am = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		int result = am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			mAudioFocusGranted = true;
		
		return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}
	
	public void showMessage(String message)
	{
	    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Installed means PackageManager knows the package; GET_ACTIVITIES only widens the returned
	 * info, which is discarded.
	 */
	public boolean isAppInstalled(String packageName)
	{
	    PackageManager pm = getPackageManager();
	    boolean installed = false;
	    try
	    {	       
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Shows the external-app overlay, opens a chat with mWhatsappContact through an smsto: URI
	 * pinned to the WhatsApp package after a 5000 ms WatchDog delay, and removes the overlay entry
	 * at 6000 ms whether or not the launch worked.
	 */
	public void startWhatsApp()
	{
        showProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);

        new WatchDog(this, false, 5000) {
            @Override
            protected void onAction()
            {
                String smsNumber = "smsto:" + mWhatsappContact;
                Intent whatsappIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsNumber));
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);
            }
        }.start();

        new WatchDog(this, false, 6000)
        {
            @Override
            protected void onAction()
            {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();
	}
	
	/**
	 * Shows no overlay of its own, so its 6000 ms removal finds no entry unless a caller added
	 * one. The number gets a '+55' prefix, and the smsto: intent pinned to the Viber package goes
	 * through a chooser after 3000 ms.
	 */
	public void startViber()
	{
        new WatchDog(this, false, 3000) {
            @Override
            protected void onAction() {

                Uri uri = Uri.parse("smsto:+55" + mViberContact);
                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                smsIntent.setPackage("com.viber.voip");
                startActivity(Intent.createChooser(smsIntent, "Share"));
            }
        }.start();

        new WatchDog(this, false, 6000) {
            @Override
            protected void onAction() {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();
	}
	
	/**
	 * Stops the stream, then opens a skype: URI for mSkypeContact after 3000 ms; the overlay entry
	 * is removed at 6000 ms.
	 */
	public void startSkype()
	{
        stopStream();

        new WatchDog(this, false, 3000) {
            @Override
            protected void onAction() {
                Intent skypeIntent = new Intent("android.intent.action.VIEW");
                skypeIntent.setData(Uri.parse("skype:" + mSkypeContact));
                startActivity(skypeIntent);
            }
        }.start();

        new WatchDog(this, false, 6000) {
            @Override
            protected void onAction() {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();
	}
	
	public String mWhatsappContact;
	/**
	 * Needs WhatsApp installed and WRITE_CONTACTS granted. A missing permission is requested,
	 * after a rationale dialog when Android asks for one, and onRequestPermissionsResult resumes
	 * with findContactAndOpenWhatsApp. The id is stored before the permission step so the resumed
	 * flow still has it.
	 */
	public void sendWhatsAppMessageTo(String whatsappid)
	{
		if ( isAppInstalled("com.whatsapp") )
		{
            mWhatsappContact = whatsappid;
            if ( ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CONTACTS )
                    != PackageManager.PERMISSION_GRANTED )
            {
                if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                        Manifest.permission.WRITE_CONTACTS ) )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.autorizacao_nao_concedida_contatos);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(HomeActivity.this,
                                    new String[]{ Manifest.permission.WRITE_CONTACTS }, Constants.MY_PERMISSION_WRITE_CONTACT);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_CONTACTS }, Constants.MY_PERMISSION_WRITE_CONTACT );
                }
            }
            else
                findContactAndOpenWhatsApp();
       }
       else
       {
           Toast.makeText( this.mApplication,
                   getString(R.string.voce_nao_tem_o_aplicativo_whatsapp),
                   Toast.LENGTH_LONG).show();

           hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
       }
	}

    /**
     * Looks the number up in the contacts by phone. When no contact matches, createContact adds
     * one and then starts WhatsApp; otherwise WhatsApp starts at once. The cursor is closed in
     * finally on both paths.
     */
    public void findContactAndOpenWhatsApp()
    {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mWhatsappContact));
        ContentResolver contentResolver = getContentResolver();
        Cursor contact = contentResolver.query(uri, new String[]{BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        try
        {
            if (contact != null && contact.getCount() > 0)
            {
                contact.moveToNext();
                startWhatsApp();
            }
            else
			{
				createContact();				
			}
        } finally
        {
            if (contact != null)
            {
                contact.close();
            }
        }
    }

    public String mViberContact;
	/**
	 * No permission step here: with Viber installed the launch starts straight away; otherwise a
	 * toast appears and the overlay entry is removed.
	 */
	public void sendViberMessageTo(String viber)
	{
        mViberContact = viber;
        if ( isAppInstalled("com.viber.voip") )
		{
			startViber();
		}
		else
		{		
			Toast.makeText( this.mApplication,
							getString(R.string.voce_nao_tem_o_aplicativo_viber),
							Toast.LENGTH_LONG).show();

            hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
		}	
	}

    public String mSkypeContact;
 	/**
 	 * Same shape as sendViberMessageTo, checking the Skype package instead.
 	 */
 	public void sendSkypeMessageTo(String skype)
	{
        mSkypeContact = skype;
        if ( isAppInstalled("com.skype.raider") )
		{
			startSkype();
		}
		else
		{		
			Toast.makeText( this.mApplication,
							getString(R.string.voce_nao_tem_o_aplicativo_skype),
							Toast.LENGTH_LONG).show();

            hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
		}		
	}
	
	public boolean isPlaying()
	{
        return ( mPlayerService == null ? false : mPlayerService.isPlaying() );
	}

    /**
     * An unbound service counts as idle, so update drops the playstream overlay entry before the
     * bind completes.
     */
    public boolean isIdle()
    {
        return ( mPlayerService == null ? true : mPlayerService.isIdle() );
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal of a javascript: URL,
    // which is percent-decoded before it runs
    private static String escapeJs(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\u0025");
    }

	/**
	 * Expects the artist at index 0 and the title at index 1; arrays shorter than two are ignored.
	 * The page is called only when either differs from what was last sent, with an empty third
	 * argument and the key as the fourth.
	 */
	public void updateMetadata()
	{
        boolean change = false;

        if ( mPlayerService != null )
        {
            String[] data = mPlayerService.getMetadata();
            if (data != null && data.length > 1)
            {
                try
                {
                    if (!mOldSinger.equals(data[0])) {
                        mOldSinger = data[0];
                        change = true;
                    }

                    if (!mOldMusic.equals(data[1])) {
                        mOldMusic = data[1];
                        change = true;
                    }

                    if (change)
                    {
                        String url = "javascript:showMetatagsFromNative('" + escapeJs(data[0]) + "'," + "'" + escapeJs(data[1]) + "', '', '" + mApplication.getKey() + "')";
                        mWebView.loadUrl(url);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
	}
	
	final public static Intent newFacebookIntent(PackageManager pm, String url)
	{
	    Uri uri = Uri.parse(url);
	    try
	    {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
	        if (applicationInfo.enabled)
	        {
	            uri = Uri.parse("fb://facewebmodal/f?href=" + url);
	        }
	    }
	    catch (PackageManager.NameNotFoundException ignored)
	    {
	    }
	    return new Intent(Intent.ACTION_VIEW, uri);
	}

    public String mFbUrl;
    /**
     * Shows the overlay, then after 3000 ms launches the app if it is installed, or shows a toast
     * and removes the entry at once. The 6000 ms removal drops another entry with the same name if
     * one is still listed.
     */
    public void startFBApp(String url)
	{
        showProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
        mFbUrl = url;

        new WatchDog(this, false, 3000) {
            @Override
            protected void onAction() {
                if ( isAppInstalled("com.facebook.katana") )
                {
                    startActivity(newFacebookIntent(getPackageManager(), mFbUrl));
                }
                else
                {
                    Toast.makeText( mApplication, getString(R.string.voce_nao_tem_o_aplicativo_facebook), Toast.LENGTH_LONG).show();
                    hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
                }
            }
        }.start();

        new WatchDog(this, false, 6000) {
            @Override
            protected void onAction() {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();
	}
	
	/**
	 * Takes the last path segment as the username after dropping one trailing slash, so
	 * .../someuser/ becomes someuser, opened through the app's _u/ profile path. When the app is
	 * missing or disabled the returned intent carries no data.
	 */
	final public static Intent newInstagramIntent(PackageManager pm, String url)
	{
	    Uri uri = Uri.parse(url);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    try
	    {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("com.instagram.android", 0);
	        if (applicationInfo.enabled)
	        {
	            final int start;

	            if(url.endsWith("/"))
	                url = url.substring(0, url.length()-1);

	            start = url.lastIndexOf("/")+1;
	            String username = url.substring(start);

	            intent.setData(Uri.parse("http://instagram.com/_u/" + username));
	            intent.setPackage("com.instagram.android");
	        }
	    }
	    catch (PackageManager.NameNotFoundException ignored)
	    {
	    }
	    return intent;
	}

    public String mInstagramUrl;
    /**
     * Same overlay and delay pattern as startFBApp, using the Instagram package and
     * newInstagramIntent.
     */
    public void startInstagramApp(String url)
	{
        showProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
        mInstagramUrl = url;

        new WatchDog(this, false, 3000)
        {
            @Override
            protected void onAction()
            {
                if ( isAppInstalled("com.instagram.android") )
                {
                    startActivity( newInstagramIntent(getPackageManager(), mInstagramUrl) );
                }
                else
                {
                    Toast.makeText( mApplication, getString(R.string.voce_nao_tem_o_aplicativo_instagram), Toast.LENGTH_LONG).show();
                    hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
                }
            }
        }.start();

        new WatchDog(this, false, 6000)
        {
            @Override
            protected void onAction()
            {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();

	}
	
	
	/**
	 * Pins the URL to the Periscope app when it is installed and enabled; otherwise the returned
	 * intent carries no data.
	 */
	final public static Intent newPeriscopeIntent(PackageManager pm, String url)
	{
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    try
	    {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("tv.periscope.android", 0);
	        if (applicationInfo.enabled)
	        {
	        	intent.setData(Uri.parse(url));
	        	intent.setPackage("tv.periscope.android");
	        }
	    }
	    catch (PackageManager.NameNotFoundException ignored)
	    {
	    }
	    return intent;
	}

    public String mPeriscopeUrl;
    /**
     * Same overlay and delay pattern as startFBApp, using the Periscope package.
     */
    public void startPeriscopeApp(String url)
	{
        showProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
        mPeriscopeUrl = url;

        new WatchDog(this, false, 3000) {
            @Override
            protected void onAction() {
                if ( isAppInstalled("tv.periscope.android") )
                {
                    startActivity( newPeriscopeIntent(getPackageManager(), mPeriscopeUrl ) );
                }
                else
                {
                    Toast.makeText( mApplication, getString(R.string.voce_nao_tem_o_aplicativo_periscope), Toast.LENGTH_LONG).show();
                    hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
                }
            }
        }.start();

        new WatchDog(this, false, 6000) {
            @Override
            protected void onAction() {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();
	}
	
	
	/**
	 * Pins the URL to the Twitter app when it is installed and enabled; otherwise the returned
	 * intent carries no data.
	 */
	final public static Intent newTwitterIntent(PackageManager pm, String url)
	{
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    try
	    {
	        ApplicationInfo applicationInfo = pm.getApplicationInfo("com.twitter.android", 0);
	        if (applicationInfo.enabled)
	        {
	        	intent.setData(Uri.parse(url));
	        	intent.setPackage("com.twitter.android");
	        }
	    }
	    catch (PackageManager.NameNotFoundException ignored)
	    {
	    }
	    return intent;
	}

    public String mTwitterUrl;
    /**
     * Same overlay and delay pattern as startFBApp, using the Twitter package.
     */
    public void startTwitterApp(String url)
	{
        showProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
        mTwitterUrl = url;

        new WatchDog(this, false, 3000)
        {
            @Override
            protected void onAction()
            {
                if ( isAppInstalled("com.twitter.android") )
                {
                    startActivity( newTwitterIntent(getPackageManager(), mTwitterUrl) );
                }
                else
                {
                    Toast.makeText( mApplication, getString(R.string.voce_nao_tem_o_aplicativo_twitter), Toast.LENGTH_LONG).show();
                    hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
                }
            }
        }.start();

        new WatchDog(this, false, 6000)
        {
            @Override
            protected void onAction()
            {
                hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
            }
        }.start();
	}

    /**
     * Hands the last location and mResultReceiver to FetchAddressIntentService; the address comes
     * back through AddressResultReceiver on the Handler created in onCreate, which is on the main
     * thread.
     */
    protected void startGeoLocationService()
    {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra( Constants.RECEIVER, mResultReceiver );
        intent.putExtra( Constants.LOCATION_DATA_EXTRA, mLastLocation );
        startService(intent);
    }

    /**
     * Reads the last known fused location. A geocode starts only when a location exists, a
     * Geocoder backend is present and GeoLocationDog has asked for an address. A
     * SecurityException, as when location permission is missing, is caught and keeps the previous
     * location.
     */
    public void onConnected(@Nullable Bundle bundle)
    {
        try
        {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if ( ( mLastLocation != null ) && Geocoder.isPresent() && mAddressRequested )
                startGeoLocationService();
        }
        catch ( SecurityException ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reconnects at once after a suspension.
     */
    public void onConnectionSuspended(int cause)
    {
        mGoogleApiClient.connect();
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
    }

    /**
     * Any result other than SUCCESS_RESULT is ignored, keeping the previous address and leaving
     * the request flag set.
     */
    public class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            if ( resultCode != Constants.SUCCESS_RESULT )
                return;

            mAddressOutput = new GeoLocationAddress();

            mAddressOutput.latitude = resultData.getString(Constants.LOCATION_LATITUDE);
            mAddressOutput.longitude = resultData.getString(Constants.LOCATION_LONGITUDE);
            // stripAccents removes diacritics from the place names before they are placed into
            // URLs and the page.
            mAddressOutput.city = StringUtils.stripAccents( resultData.getString(Constants.LOCATION_CITY) );
            mAddressOutput.state = StringUtils.stripAccents( resultData.getString(Constants.LOCATION_STATE) );
            mAddressOutput.country = StringUtils.stripAccents( resultData.getString(Constants.LOCATION_COUNTRY) );
            mAddressOutput.zipcode = resultData.getString(Constants.LOCATION_ZIPCODE);
            mAddressOutput.street = StringUtils.stripAccents( resultData.getString(Constants.LOCATION_STREET) );
            mAddressRequested = false;
        }
    }

    /**
     * Every field starts as a single space, so pingBack's replace calls have a value before any
     * geocode result arrives.
     */
    public class GeoLocationAddress
    {
        public String latitude;
        public String longitude;
        public String street;
        public String zipcode;
        public String city;
        public String state;
        public String country;

        public GeoLocationAddress()
        {
            latitude = " ";
            longitude = " ";
            street   =  " ";
            zipcode = " ";
            city = " ";
            state = " ";
            country = " ";
        }
    }

    /**
     * Repeats every 30000 ms, as started in onCreate. Starts a lookup directly when connected with
     * a location, and also sets mAddressRequested so a later onConnected starts one.
     */
    private class GeoLocationDog extends WatchDog
    {
        public GeoLocationDog(HomeActivity activity, boolean loop, long delay)
        {
            super(activity, loop, delay);
        }

        @Override
        protected void onAction()
        {
            if ( mGoogleApiClient != null ) {
                if (mGoogleApiClient.isConnected() && mLastLocation != null)
                    startGeoLocationService();

                mAddressRequested = true;
            }
        }
    }

    /**
     * Repeats every 250 ms, as started in onCreate, and runs update.
     */
    private class Update extends WatchDog
    {
        public Update(HomeActivity activity, boolean loop, long delay)
        {
            super(activity, loop, delay);
        }

        @Override
        protected void onAction()
        {
            HomeActivity.this.update();
        }
    }

    /**
     * Repeats every 60000 ms and pings the server only while playing.
     */
    private class Ping extends WatchDog
    {
        public Ping(HomeActivity activity, boolean loop, long delay)
        {
            super(activity, loop, delay);
        }

        @Override
        protected void onAction()
        {
            if (HomeActivity.this.isPlaying())
                pingServer();
        }
    }

    /**
     * Stops playback when a call rings or goes off-hook and restarts it when the call state
     * returns to idle with mWasPlaying set; each ringing or off-hook event overwrites mWasPlaying
     * with the play state at that moment.
     */
    private class MusicServicePhoneStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, java.lang.String incoming_number)
        {
            switch(state)
            {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if(HomeActivity.this.isPlaying())
                        mWasPlaying = true;
                    else
                        mWasPlaying = false;

                    stopStream();
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if ( mWasPlaying )
                        playStream();
                    break;
            }
        }
    }

    /**
     * Setup order matters: the application, address receiver and Google client exist before the
     * permission prompt and GeoLocationDog use them, the window flags precede setContentView as
     * Android requires, and mProgressBar is found before showProgressBar uses it.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApplication = ( HomeApplication ) getApplication();

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        mApplication.mHomeActivity = this;

        Log.d("HomeActivity", "onCreate");

        // Requests the Firebase token early; the start handler reads it again 3 s after startApp.
        FirebaseInstanceId.getInstance().getToken();

        mResultReceiver = new AddressResultReceiver(new Handler());
        mAddressRequested = false;
        // A blank address is in place before anything builds a URL from it.
        mAddressOutput = new GeoLocationAddress();
        buildGoogleApiClient();
        askPermissionToGetFineLocation();

        mGeoLocationDog = new GeoLocationDog(this, true, 30000);
        mGeoLocationDog.start();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try
        {
            mPhoneListener = new MusicServicePhoneStateListener();
            // If listening throws SecurityException, mPhoneListener is left null and onDestroy
            // skips unregistering it.
            TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            mgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (SecurityException ex)
        {
            ex.printStackTrace();
            mPhoneListener = null;
        }

        setContentView(R.layout.home);

        mPlayStopButton = findViewById(R.id.btn_play);
        mShareButton = findViewById(R.id.btn_share);
        mBottomArea = findViewById( R.id.BottomArea );
        if ( !mShowBottomArea )
            mBottomArea.setVisibility(View.GONE);

        mProgressBar = findViewById(R.id.browser_progressbar_container);
        mProgressBar.setEnabled( false );

        Intent i = new Intent( this, PlayerService.class );
        // The Messenger wraps mUiHandler so the service can send player errors back to this
        // activity.
        i.putExtra( PlayerService.EXTRA_MESSENGER, new Messenger(mUiHandler) );
        // Binding yields the local PlayerService through mConnection; startService keeps the
        // service running past the unbind in onStop.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        startService(i);

        mPing = new Ping(this, true, 60000);
        mPing.start();

		// The loading entry is removed by setJSON or by the first onPageFinished.
		showProgressBar(Constants.PROGRESS_BAR_LOADING_APP);

        // Volume changes show up as changes under Settings.System; descendants are included so
        // nested settings URIs also notify.
        mSettingsContentObserver = new SettingsContentObserver( new Handler() );
        getApplicationContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                mSettingsContentObserver );

		mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
		{
			public void onAudioFocusChange(int focusChange)
			{
				switch (focusChange)
				{
					case AudioManager.AUDIOFOCUS_GAIN:
						break;

					case AudioManager.AUDIOFOCUS_LOSS:
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						break;

					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						break;

					default:
						break;
				}
			}
		};

		mWebView = findViewById( R.id.webview );
		mWebView.getSettings().setJavaScriptEnabled( true );
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setLongClickable(false);
		
		// Exposes this activity's @JavascriptInterface methods to the page under the
		// WEBVIEW_JALTATRO_CLASS name.
		mWebView.addJavascriptInterface(this, Constants.WEBVIEW_JALTATRO_CLASS);
		mWebView.setWebViewClient(new ActivityWebViewClient());
		
		// Returning true consumes every long press on the page.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {  
		    @Override  
		    public boolean onLongClick(View v) {  
		        return true;  
		    } 
		});
		
		if (savedInstanceState == null)
		{
			mWebView.loadUrl(Constants.WEBVIEW_INDEX_FILE);
		}

        if ( getIntent( ).getExtras() != null )
        {
            getIntent( ).getExtras().clear();
            Log.d("HomeActiviyt", "getExtras().clear()");
        }

        // The 250 ms polling starts last, after every view, the service binding and the WebView
        // are set up.
        mUpdate = new Update(this, true, 250);
        mUpdate.start();
    }

    private Update mUpdate;
    private Ping mPing;

    /*
	 * Webview Activity
	 */
	private final class ActivityWebViewClient extends WebViewClient
	{
		/**
		 * Routes every link the page navigates to. URLs containing twitter, periscope, instagram
		 * or facebook anywhere go to those launchers, checked in that order; market:, mailto:,
		 * tel: and remaining http(s) links go to the system; the messenger schemes go to their
		 * send methods; anything else loads into the WebView. Returning true keeps the WebView
		 * from loading the original URL itself.
		 */
		@Override		
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            if ( url != null && url.indexOf("twitter") > -1 )
            {
                startTwitterApp( url );
            }
            else if ( url != null && url.indexOf("periscope") > -1 )
            {
                startPeriscopeApp( url );
            }
            else if ( url != null && url.indexOf("instagram") > -1 )
            {
                startInstagramApp( url );
            }
            else if ( url != null && url.indexOf("facebook") > -1 )
            {
                startFBApp( url );
            }
            else if (url != null && url.startsWith("market://"))
            {
                Intent aux = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                aux.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(aux, 0);
            }
            else if (url != null && url.startsWith("mailto:"))
            {
                Intent aux = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                aux.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(aux, 0);
            }
            else if (url != null && url.startsWith("tel:"))
            {
                Intent aux = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                aux.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(aux, 0);
            }
            else if ( url != null && url.startsWith("whatsapp:") )
            {
                String[] s = url.split("://");
                sendWhatsAppMessageTo( s[1] );
            }
            else if ( url != null && url.startsWith("viber:") )
            {
                String[] s = url.split("://");
                sendViberMessageTo( s[1] );
            }
            else if ( url != null && url.startsWith("skype:") )
            {
                String[] s = url.split("://");
                sendSkypeMessageTo( s[1] );
            }
            else if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
            {
                Intent aux = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                aux.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(aux, 0);
            }
            else
            {
                view.loadUrl(url);
            }
            return true;
		}
		
		/**
		 * Only the first finished load marks the page loaded, drops the loading overlay entry and
		 * pushes the current volume; later navigations change nothing here.
		 */
		@Override
		public final void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			if ( !isLoaded() )
			{
				setLoaded(true);
				hideProgressBar(Constants.PROGRESS_BAR_LOADING_APP);
                updateWebViewVolumeState();
			}
		}

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted( view, url, favicon );
        }
	}

    private String mScheduledUrl;

    /**
     * Loads a URL into the WebView about 1000 ms later on the UI thread. The field is read when
     * the task runs, so every task still pending loads the last URL scheduled.
     */
    public final void scheduleToLoadUrlOnWebview(String url)
    {
        mScheduledUrl = url;
        Timer t = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try
                        {
                            mWebView.loadUrl(mScheduledUrl);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        };
        t.schedule(tt, 1000);
    }

	/**
	 * Holds the activity weakly so pending service messages do not keep a finished activity in
	 * memory; only PLAYER_ERROR in arg1 is acted on, with a toast.
	 */
	private static class UiHandler extends Handler
    {
        WeakReference<HomeActivity> mActivity;

        UiHandler( HomeActivity activity )
        {
            mActivity = new WeakReference<HomeActivity>( activity );
        }

        @Override
        public void handleMessage( Message msg )
        {
            HomeActivity theActivity = mActivity.get();
            if ( msg.arg1 == PlayerService.PLAYER_ERROR )
            {
                theActivity.showMessage( theActivity.getString( R.string.erro_ao_reproduzir_o_audio ) );
            }
        }
    }

    /**
     * Shows the banner container once an ad loads and hides it on failure; failure and close also
     * call reloadWebView. mShowToast is false, so the debug toasts stay off.
     */
    private class BannerListener extends AdListener
    {
        private boolean mShowToast = false;
        private Context mContext;

        public BannerListener(Context context)
        {
            super();
            mContext = context;
        }

        @Override
        public void onAdLoaded()
        {
            if (mBanner != null)
                mBanner.setVisibility(View.VISIBLE);

            if (mShowToast)
                Toast.makeText(mContext, "onAdLoaded()", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            if ( mBanner != null )
                mBanner.setVisibility(View.GONE);

            // The reason text is used only in the debug toast.
            String errorReason = "";
            switch(errorCode)
            {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
            }
            if (mShowToast)
                Toast.makeText(mContext, String.format("onAdFailedToLoad(%s)", errorReason), Toast.LENGTH_SHORT).show();

            reloadWebView();
        }

        @Override
        public void onAdOpened()
        {
            if (mShowToast)
                Toast.makeText(mContext, "onAdOpened()", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAdClosed()
        {
            if (mShowToast)
                Toast.makeText(mContext, "onAdClosed()", Toast.LENGTH_SHORT).show();

            reloadWebView();
        }

        @Override
        public void onAdLeftApplication()
        {
            if (mShowToast)
                Toast.makeText(mContext, "onAdLeftApplication()", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When an interstitial has loaded, shows the ad notice overlay and then the ad 5000 ms later
     * unless the activity was destroyed meanwhile; failure or close falls back to loadBanner.
     */
    private class InterstitialListener extends AdListener
    {
        private boolean mShowToast = false;
        private Context mContext;

        public InterstitialListener(Context context)
        {
            super();
            mContext = context;
        }

        @Override
        public void onAdLoaded()
        {
            if (mShowToast)
                Toast.makeText(mContext, "Interstitial->onAdLoaded()", Toast.LENGTH_SHORT).show();

            if ( mInterstitial.isLoaded() )
            {
                mWarning = findViewById( R.id.ad_progressbar_container );
                mWarning.setVisibility( View.VISIBLE );

                // The timer thread cannot touch views, so the show is posted back to the UI
                // thread.
                mTimer = new Timer( );
                mTimerTask = new TimerTask( )
                {
                    @Override
                    public void run( )
                    {
                        runOnUiThread(
                            new Runnable( )
                            {
                                public void run( )
                                {
                                    if ( !mDestroyed )
                                    {
                                        mWarning.setVisibility( View.GONE );
                                        mInterstitial.show( );
                                    }
                                }
                            }
                        );
                    }
                };
                mTimer.schedule(mTimerTask, 5000 );
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            String errorReason = "";
            switch(errorCode)
            {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
            }
            if (mShowToast)
                Toast.makeText(mContext, String.format("Interstitial->onAdFailedToLoad(%s)", errorReason), Toast.LENGTH_SHORT).show();

            try
            {
                loadBanner();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

        @Override
        public void onAdOpened()
        {
            if (mShowToast)
                Toast.makeText(mContext, "onAdOpened()", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAdClosed()
        {
            if (mShowToast)
                Toast.makeText(mContext, "Interstitial->onAdClosed()", Toast.LENGTH_SHORT).show();

            try
            {
                loadBanner();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onAdLeftApplication()
        {
            if (mShowToast)
                Toast.makeText(mContext, "Interstitial->onAdLeftApplication()", Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * AdMob Integration
     */

    private LinearLayout mProgressBar;
    /**
     * Container for the AdView, found in loadBanner, so it stays null until the first banner load;
     * destroyBanner and BannerListener check for that.
     */
    public RelativeLayout mBanner;
    private InterstitialAd mInterstitial;
    private ImageButton mShareButton;

    /**
     * Reloads the page only on API 17 and below, and only while the banner container is on screen.
     */
    protected final void reloadWebView()
    {
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && mBanner != null && mBanner.isShown() )
        {
            mWebView.reload( );
        }
    }

    /**
     * Creates at most one AdView: nothing happens while one exists or when the application says
     * ads should not load. The max_ad_content_rating extra of G limits the content rating of the
     * ads served.
     */
    protected final void loadBanner() throws Exception
    {
        if ( mAdView == null && mApplication.shouldLoadAds() )
        {
            Bundle extras = new Bundle( );
            extras.putString("max_ad_content_rating", "G");

            mBanner = findViewById( R.id.banner );
            mAdView = new AdView(this);
            mAdView.setAdUnitId( mApplication.getBannerId() );
            mAdView.setAdSize(AD_SIZE);
            mAdView.setAdListener( new BannerListener(this) );

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            mBanner.addView( mAdView, params );
            mAdView.loadAd(new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build());
        }
    }

    /**
     * Nulling mAdView after removing it is what lets the next loadBanner build a new one; the
     * container stays hidden until BannerListener.onAdLoaded shows it.
     */
    protected final void destroyBanner()
    {
        if ( mBanner != null )
        {
            mBanner.setVisibility(View.GONE);
            if (mAdView != null)
            {
                mAdView.destroy();
                mBanner.removeAllViews();
                mAdView = null;
            }
        }
    }

    /**
     * Builds a new InterstitialAd on each call; its listener shows the ad after loading.
     */
    protected final void loadInterstitial() throws Exception
    {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        mInterstitial = new InterstitialAd( this );
        mInterstitial.setAdUnitId( mApplication.getInterstitialId() );
        mInterstitial.setAdListener( new InterstitialListener( this ) );
        mInterstitial.loadAd(new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build());
    }

    /**
     * Skips the request when the application has no rewarded-video id; onRewardedVideoAdLoaded
     * runs when a video arrives.
     */
    public void loadRewardedVideoAd() throws Exception
    {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        if ( mApplication.getRewardedVideoId().length() > 0 )
        {
            mRewardedVideoAd.loadAd( mApplication.getRewardedVideoId(),
                    new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build());
        }
    }

    /**
     * Offers the loaded video only when ads are enabled and admob_rewarded_video_idle_time is
     * above 0; a failed lookup leaves 0 and no dialog appears. Watching stops the stream while the
     * video plays; declining starts playback.
     */
    @Override
    public void onRewardedVideoAdLoaded()
    {
        int aux = 0;

        try
        {
            aux = mApplication.getJSONIntDatabyKey("admob_rewarded_video_idle_time");
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        if ( mApplication.shouldLoadAds() && aux > 0 )
        {
            try
            {
                new AlertDialog.Builder(HomeActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.str_desativar_publicidade_titulo))
                        .setMessage(getString(R.string.str_desativar_publicidade_texto, mApplication.getJSONIntDatabyKey("admob_rewarded_video_idle_time")))
                        .setPositiveButton(getString(R.string.ver_agora), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mRewardedVideoAd.isLoaded()) {
                                    mRewardedVideoAd.show();
                                    stopStream();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.depois), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                playStream();
                            }
                        })
                        .show();
            }
            catch ( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onRewardedVideoAdOpened()
    {

    }

    @Override
    public void onRewardedVideoStarted()
    {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i)
    {

    }

    /**
     * Playback restarts however the video ends, including when it is closed early.
     */
    @Override
    public void onRewardedVideoAdClosed()
    {
        playStream();
    }

    /**
     * After a completed view, playback restarts, the banner is removed and the configured idle
     * time is saved through the application.
     */
    @Override
    public void onRewarded(RewardItem rewardItem)
    {
        playStream();

        destroyBanner();
        try
        {
            mApplication.saveRewardedVideoIdleTime( mApplication.getJSONIntDatabyKey("admob_rewarded_video_idle_time") );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {

    }

    /*
     * Contact Creation
     */
    final protected void createContact()
    {
        // Adds one contact in a single batch: a raw contact with no account, then its display name
        // (the app name), the WhatsApp number as mobile and the configured phone_number as main.
        // rawContactID is ops.size() before the first add, 0, so each back reference points at the
        // raw contact's insert result.
        ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation > ();
        int rawContactID = ops.size();

        String contactName = getString(R.string.app_name);
        String whatsAppNumber = mWhatsappContact;
        String phoneNumber = "";

        try
        {
            // A failed lookup leaves the main number as an empty string.
            phoneNumber = mApplication.getJSONDatabyKey("phone_number");
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        ops.add(ContentProviderOperation.newInsert( ContactsContract.RawContacts.CONTENT_URI )
                .withValue( ContactsContract.RawContacts.ACCOUNT_TYPE, null )
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null )
                .build());

        ops.add(ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, rawContactID )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE )
                .withValue( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName )
                .build());

        ops.add(ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, rawContactID )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE )
                .withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, whatsAppNumber )
                .withValue( ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
                .build());

        ops.add(ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, rawContactID )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE )
                .withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber )
                .withValue( ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN )
                .build());

        try
        {
            // On success WhatsApp starts; on failure the catch removes the external-app overlay
            // entry.
            getContentResolver().applyBatch( ContactsContract.AUTHORITY, ops );
            startWhatsApp();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            hideProgressBar(Constants.PROGRESS_BAR_LOADING_EXTERNAL_APP);
        }
    }

    /*
     * GeoLocation
     */
    protected synchronized void buildGoogleApiClient()
    {
        // Registers this activity for connection and failure callbacks on the location API;
        // onStart connects and onStop disconnects.
        mGoogleApiClient = new GoogleApiClient.Builder( this )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .addApi( LocationServices.API )
                .build();
    }

    /**
     * Used as is in the rich-media query and with spaces encoded in pingBack.
     */
    protected String getCarrierName()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Reports Carrier on a mobile connection and WiFi otherwise.
     */
    protected String getConnectionType()
    {
        String connection;
        if ( Connectivity.isConnectedMobile( this ) )
            connection = "Carrier";
        else
            connection = "WiFi";

        return connection;
    }

    /**
     * A single space, which pingBack encodes as %20.
     */
    protected String getGenre()
    {
        return " ";
    }

    protected String getAge()
    {
        return " ";
    }

    /**
     * Reacts to system-settings changes by comparing the music volume with the last one seen. Any
     * change updates previousVolume and, unless the last volume change came from the page, sends
     * the new level to the page. For example, previous 5 and current 7 give delta -2; an unchanged
     * volume does nothing. previousVolume starts at 0, so the first change seen with the volume
     * above 0 reports.
     */
    public class SettingsContentObserver extends ContentObserver
    {
        private int previousVolume;

        public SettingsContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            super.onChange(selfChange);
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            int delta = previousVolume - currentVolume;

            if (delta > 0)
            {
                previousVolume = currentVolume;
                if ( !mVolumeChangesCameFromJQM )
                    updateWebViewVolumeState();

            }
            else if (delta < 0)
            {
                previousVolume = currentVolume;
                if ( !mVolumeChangesCameFromJQM )
                    updateWebViewVolumeState();
            }
        }
    }
}

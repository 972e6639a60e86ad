/*
 * Tests how the WebView client routes tapped links to other apps, to view intents or back into the
 * WebView. It also covers the contacts and location permission requests and their denials, and how
 * a geocoded location reaches the page as one pipe-separated string. The ping back sent with a
 * push id is checked too. Each test starts the host itself, and locate launches with a last known
 * GPS fix.
 */
package br.com.jaltatro.energia97fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.jaltatro.sdk.Constants;
import br.com.jaltatro.sdk.FetchAddressIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class LinksAndLocationTest extends AppTest {
    /**
     * Single results passed to onRequestPermissionsResult to grant or deny the one requested
     * permission.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * Asserts that the client handled the URL itself, runs the looper long enough for any delayed
     * start, then returns the next started activity or null.
     */
    private Intent open(String url, long wait) {
        WebView webView = host.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        host.run(wait);
        return shadowOf(host.activity).getNextStartedActivity();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Two of the three link hosts get their packages installed, so their links turn into in-app
     * URIs after the app's 3 s delay. The third has no package, so no activity starts and a
     * not-installed toast shows instead.
     */
    @Test
    public void linksOpenTheirAppsOrViewsOrTheWebView() throws Exception {
        host.start();
        PackageManager packages = host.app.getPackageManager();
        shadowOf(packages).addPackage("com.facebook.katana");
        shadowOf(packages).addPackage("com.instagram.android");

        assertEquals(Uri.parse("fb://facewebmodal/f?href=https://facebook.com/radio"),
                open("https://facebook.com/radio", 3100).getData());
        Intent instagram = open("https://instagram.com/radio/", 3100);
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals(Uri.parse("http://instagram.com/_u/radio"), instagram.getData());
        assertNull(open("https://twitter.com/radio", 3100));
        assertEquals(host.app.getString(R.string.voce_nao_tem_o_aplicativo_twitter), toast());

        // These schemes and a plain web page open at once as ACTION_VIEW with the same URI.
        for (String url : new String[] {"market://details?id=x", "mailto:radio@example.com", "tel:3133333333",
                "https://example.com/"}) {
            Intent view = open(url, 0);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // Asset pages load in the app's own WebView, so no activity starts.
        assertNull(open("file:///android_asset/www/news.html", 0));
        assertEquals("file:///android_asset/www/news.html", shadowOf(host.webView()).getLastLoadedUrl());
    }

    /**
     * Without the package the link only shows a toast. Once installed, the link asks for
     * WRITE_CONTACTS, and granting it writes 4 contact operations before the app opens with smsto
     * and the number after about 5 s.
     */
    @Test
    public void whatsappAsksForContactsFindsOrCreatesTheContactAndOpensWhatsapp() throws Exception {
        HomeActivity activity = host.start();
        assertNull(open("whatsapp://5531999990000", 0));
        assertEquals(host.app.getString(R.string.voce_nao_tem_o_aplicativo_whatsapp), toast());

        shadowOf(host.app.getPackageManager()).addPackage("com.whatsapp");
        open("whatsapp://5531999990000", 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        assertEquals(4, shadowOf(host.app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
        host.run(5100);
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(Uri.parse("smsto:5531999990000"), whatsapp.getData());

        // With the permission already held and a lookup cursor reporting one match, the contact is
        // found, so the operation count stays at 4.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        shadowOf(host.app.getContentResolver()).setCursor(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "5531988880000"), new BaseCursor() {
                    public int getCount() {
                        return 1;
                    }

                    // A cursor that always has a next row makes the lookup see the number as
                    // present.
                    public boolean moveToNext() {
                        return true;
                    }

                    public void close() {
                    }
                });
        assertEquals("smsto:5531988880000", open("whatsapp://5531988880000", 5100).getData().toString());
        assertEquals(4, shadowOf(host.app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
    }

    @Test
    public void viberAndSkypeOpenWhenInstalled() throws Exception {
        host.start();
        // Without the package a toast explains it. Once installed, the first scheme opens through
        // a chooser with "+" added before the number, and playback keeps running. The second
        // scheme opens directly and leaves the player idle.
        assertNull(open("viber://31999990000", 0));
        assertEquals(host.app.getString(R.string.voce_nao_tem_o_aplicativo_viber), toast());

        shadowOf(host.app.getPackageManager()).addPackage("com.viber.voip");
        shadowOf(host.app.getPackageManager()).addPackage("com.skype.raider");
        Intent viber = (Intent) open("viber://31999990000", 3100).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.viber.voip", viber.getPackage());
        assertEquals(Uri.parse("smsto:+5531999990000"), viber.getData());
        assertTrue(host.isPlaying());
        assertEquals(Uri.parse("skype:radio.demo"), open("skype://radio.demo", 3100).getData());
        assertTrue(host.service.isIdle());
    }

    /**
     * Start asks for fine location. A denial of it and a denial of contacts each show their own
     * explanation toast.
     */
    @Test
    public void deniedPermissionsAreExplained() throws Exception {
        HomeActivity activity = host.start();
        ShadowActivity.PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, location.requestedPermissions[0]);

        activity.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, DENIED);
        assertEquals(host.app.getString(R.string.autorizacao_nao_concedida), toast());
        activity.onRequestPermissionsResult(Constants.MY_PERMISSION_WRITE_CONTACT,
                new String[] {Manifest.permission.WRITE_CONTACTS}, DENIED);
        assertEquals(host.app.getString(R.string.autorizacao_nao_concedida_contatos), toast());
    }

    /**
     * Enables GPS with a fresh last known fix and launches, which starts the address fetch
     * service. Its intent is then handled synchronously, so the result is ready before the page
     * loads.
     */
    private void locate() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-19.93);
        location.setLongitude(-43.94);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        host.launch();
        Intent fetch = host.nextStartedService(FetchAddressIntentService.class);
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).handleIntent();
        host.run(50);
    }

    @Test
    public void theListenersLocationIsGeocodedAndSentToThePage() throws Exception {
        // A single address is offered by the geocoder, so it is the one the app reports.
        Address address = new Address(new Locale("pt", "BR"));
        address.setAddressLine(0, "Praça da Liberdade, 10");
        address.setAddressLine(1, "Funcionários, Belo Horizonte - MG");
        address.setLatitude(-19.93);
        address.setLongitude(-43.94);
        address.setLocality("Belo Horizonte");
        address.setCountryCode("BR");
        address.setPostalCode("30140-010");
        AppHost.AddressGeocoder.addresses.add(address);
        locate();
        host.loadPage(host.radioJson());

        // Fields are joined by "|", the street loses its accent, and one field is sent as NULL.
        assertEquals("setListenerLocation('Praca da Liberdade, 10|30140-010|Belo Horizonte|MG|BR|NULL|-19.93|-43.94')",
                host.lastPageCall("setListenerLocation"));
    }

    @Test
    public void withNoAddressTheLocationStaysEmptyAndPingBackStillGoes() throws Exception {
        locate();
        host.loadPage(host.radioJson());
        // With no address every field but NULL is a single space, coordinates included.
        assertEquals("setListenerLocation(' | | | | |NULL| | ')", host.lastPageCall("setListenerLocation"));

        // The ping back only needs a push id; it is sent even without an address and is polled for
        // up to 5 s.
        host.activity.mPushId = "7";
        host.activity.pingBack();
        assertTrue(host.runUntil(() -> host.server.requests.stream().anyMatch(r -> r.startsWith("/pingBack/demo/7/")), 5000));
    }
}

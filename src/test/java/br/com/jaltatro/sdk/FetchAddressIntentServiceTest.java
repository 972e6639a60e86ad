/*
 * Tests FetchAddressIntentService by running its intent handling directly and reading the result
 * it sends to a ResultReceiver. Geocoder results come from the AppHost.AddressGeocoder shadow,
 * whose static address list is emptied before each test. The tests cover the three failure
 * messages and how street and state are taken from an address's lines.
 */
package br.com.jaltatro.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import br.com.jaltatro.energia97fm.AppHost;
import br.com.jaltatro.energia97fm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * The geocoder is replaced by AppHost.AddressGeocoder, which answers from the static list that the
 * tests fill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.AddressGeocoder.class)
public class FetchAddressIntentServiceTest {
    /**
     * Filled by the receiver; -1 means no result has arrived.
     */
    private int mCode = -1;
    private Bundle mData;

    @Before
    public void noAddresses() {
        // The list is static, so addresses added by one test would otherwise leak into the next.
        AppHost.AddressGeocoder.addresses.clear();
    }

    private void fetch(Location location) {
        // A ResultReceiver with no Handler calls onReceiveResult directly in send, so the result
        // is already set when handleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mCode = resultCode;
                mData = resultData;
            }
        };
        Intent intent = new Intent().putExtra(Constants.RECEIVER, receiver).putExtra(Constants.LOCATION_DATA_EXTRA, location);
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).handleIntent();
    }

    private static Location at(double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        return location;
    }

    private void assertFailure(int message) {
        assertEquals(Constants.FAILURE_RESULT, mCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), mData.getString(Constants.ERROR_MESSAGE));
    }

    @Test
    public void failuresSayWhatWentWrong() {
        fetch(null);
        assertFailure(R.string.no_location_data_provided);
        fetch(at(-19.9));
        assertFailure(R.string.no_address_found);
        fetch(at(100));
        assertFailure(R.string.invalid_lat_long_used);
    }

    @Test
    public void streetAndStateAreEmptyWithoutTheirLinesOrDash() {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(-19.9);
        address.setLongitude(-43.9);
        AppHost.AddressGeocoder.addresses.add(address);
        fetch(at(-19.9));
        assertEquals(Constants.SUCCESS_RESULT, mCode);
        assertEquals("", mData.getString(Constants.LOCATION_STREET));
        assertEquals("", mData.getString(Constants.LOCATION_STATE));

        address.setAddressLine(0, "Rua da Bahia, 1000");
        address.setAddressLine(1, "Centro, Belo Horizonte");
        fetch(at(-19.9));
        assertEquals("Rua da Bahia, 1000", mData.getString(Constants.LOCATION_STREET));
        assertEquals("", mData.getString(Constants.LOCATION_STATE));
    }
}

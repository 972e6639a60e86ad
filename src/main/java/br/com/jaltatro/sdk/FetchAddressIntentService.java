/*
 * Reverse-geocodes a Location handed in through an intent and replies through a ResultReceiver
 * carried in the same intent. onHandleIntent runs on the IntentService worker thread and asks
 * Geocoder for at most one address. It then sends either FAILURE_RESULT with an ERROR_MESSAGE
 * string, or SUCCESS_RESULT with latitude, longitude, country code, city, street, state and postal
 * code. The receiver is read into mReceiver before any other work, and without it the request is
 * dropped silently.
 */
package br.com.jaltatro.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import br.com.jaltatro.energia97fm.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressIS";
    protected ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver != null) {
            Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);

            if (location == null) {
                errorMessage = getString(R.string.no_location_data_provided);

                Bundle resultData = new Bundle();
                resultData.putString(Constants.ERROR_MESSAGE, errorMessage);
                mReceiver.send(Constants.FAILURE_RESULT, resultData);

            } else {
                // With Locale.getDefault(), Geocoder returns address text in the device language,
                // and that text is what the state parsing below has to split.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                List<Address> addresses = null;

                try {
                    // A maxResults of 1 keeps only the best match. If either catch below runs,
                    // addresses stays null and the error text set there is what gets sent.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1);
                } catch (IOException ioException) {
                    errorMessage = getString(R.string.service_not_available);
                } catch (IllegalArgumentException illegalArgumentException) {
                    errorMessage = getString(R.string.invalid_lat_long_used);
                }

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    if (errorMessage.isEmpty()) {
                        errorMessage = getString(R.string.no_address_found);
                    }
                    Bundle resultData = new Bundle();
                    resultData.putString(Constants.ERROR_MESSAGE, errorMessage);
                    mReceiver.send(Constants.FAILURE_RESULT, resultData);
                } else {
                    Address address = addresses.get(0);

                    ArrayList<String> addressFragments = new ArrayList<String>();
                    // getMaxAddressLineIndex is inclusive, hence the <=. It returns -1 when the
                    // address has no lines, which leaves the list empty.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                        addressFragments.add(address.getAddressLine(i));


                    Bundle resultData = new Bundle();

                    resultData.putString(Constants.LOCATION_LATITUDE, Double.toString(address.getLatitude()));
                    resultData.putString(Constants.LOCATION_LONGITUDE, Double.toString(address.getLongitude()));
                    resultData.putString(Constants.LOCATION_COUNTRY, address.getCountryCode());
                    resultData.putString(Constants.LOCATION_CITY, address.getLocality());

                    // On an empty list get(0) throws; the exception is caught, so the street
                    // becomes an empty string and the reply is still sent as a success.
                    try {
                        resultData.putString(Constants.LOCATION_STREET, addressFragments.get(0));
                    } catch (Exception nStreet) {
                        resultData.putString(Constants.LOCATION_STREET, "");
                    }

                    try {
                        // The state is the text after the first hyphen of the second address line,
                        // trimmed: "Springfield - XY" splits into ["Springfield ", " XY"] and
                        // gives "XY". A missing second line or a line with no hyphen throws, and
                        // the state is left empty.
                        String[] stateInfo = addressFragments.get(1).split("-");
                        String state = stateInfo[1].trim();
                        resultData.putString(Constants.LOCATION_STATE, state);
                    } catch (Exception nState) {
                        resultData.putString(Constants.LOCATION_STATE, "");
                    }

                    // getPostalCode, getCountryCode and getLocality return null when the value is
                    // unknown, and Bundle stores that null as given.
                    resultData.putString(Constants.LOCATION_ZIPCODE, address.getPostalCode());


                    mReceiver.send(Constants.SUCCESS_RESULT, resultData);
                }
            }
        }
    }
}

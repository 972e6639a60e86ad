/*
 * Checks the application's radio data and ad timing under Robolectric. Getters fail before data is
 * set, bad JSON is refused, and a missing key throws. Stored data is read back by a second
 * instance, and ads stay off for the rewarded minutes.
 */
package br.com.jaltatro.energia97fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
@RunWith(RobolectricTestRunner.class)
public class HomeApplicationTest {
    private final HomeApplication mApp = (HomeApplication) RuntimeEnvironment.getApplication();

    @Test
    public void radioDataIsNeededAndKeptForTheNextProcess() throws Exception {
        assertThrows(JSONException.class, mApp::getKey);
        assertThrows(JSONException.class, () -> mApp.setJSONData("not json"));
        mApp.setJSONData("{\"key\": \"demo\", \"server_url\": \"http://127.0.0.1:8080/\", \"admob_rewarded_video_idle_time\": 5}");
        assertThrows(JSONException.class, mApp::getBannerId);

        // A new instance with an empty cache, attached by reflection to the same base context,
        // acts as the next process, so its reads must come from shared preferences.
        HomeApplication next = new HomeApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, mApp.getBaseContext());
        // server_url ends in "/", so appending "ping/demo" gives exactly this URL.
        assertEquals("http://127.0.0.1:8080/ping/demo", next.buildCommand("ping/" + next.getKey()));
        assertEquals(5, next.getJSONIntDatabyKey("admob_rewarded_video_idle_time"));
    }

    @Test
    public void adsStayOffForTheRewardedMinutes() {
        assertTrue(mApp.shouldLoadAds());
        mApp.saveRewardedVideoIdleTime(1);
        assertFalse(mApp.shouldLoadAds());
        // Zero minutes stores the current time, and the >= check passes at once.
        mApp.saveRewardedVideoIdleTime(0);
        assertTrue(mApp.shouldLoadAds());
    }
}

package br.com.jaltatro.energia97fm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test of the app's jobs: each test gets its own host and radio server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageWebView.class, AppHost.AddressGeocoder.class})
public abstract class AppTest {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void closeHost() {
        host.close();
    }
}

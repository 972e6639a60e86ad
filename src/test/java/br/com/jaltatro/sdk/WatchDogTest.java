/*
 * Tests WatchDog's timing on Robolectric's main looper clock, counting each onAction run of a
 * subclass as time is moved on. A looping dog runs at once and then once per delay until it is
 * stopped; a single-run dog waits its delay and runs only once.
 */
package br.com.jaltatro.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {
    private int mRuns = 0;

    private WatchDog dog(boolean loop, long delay) {
        return new WatchDog(null, loop, delay) {
            protected void onAction() {
                mRuns++;
            }
        };
    }

    /**
     * Moves the main looper clock forward by millis, runs whatever falls due, and returns the
     * total count so far.
     */
    private int after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return mRuns;
    }

    @Test
    public void aLoopRunsAtOnceThenEveryDelayAndEndsAfterStop() {
        WatchDog dog = dog(true, 1000);
        dog.start();
        // By the 1000 mark only the first run has happened, and the second comes just after it;
        // after stop one more run still lands (3), then none.
        assertEquals(1, after(1));
        assertEquals(1, after(999));
        assertEquals(2, after(1));
        dog.stop();
        assertEquals(3, after(1000));
        assertEquals(3, after(5000));
    }

    @Test
    public void aSingleRunWaitsItsDelayAndRunsOnce() {
        dog(false, 500).start();
        // At 499 ms nothing has run, the run comes at 500, and it does not repeat.
        assertEquals(0, after(499));
        assertEquals(1, after(1));
        assertEquals(1, after(5000));
    }
}

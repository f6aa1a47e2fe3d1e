/*
 * Tests ActionThrottle on a Robolectric View. ActionThrottle.from gives the same throttle for the
 * same view. isThrottled lets the first call through, refuses a second call within intervalMs, and
 * lets one through again once that interval has passed. A set busy flag refuses calls until
 * resetBusyRunnable runs.
 */
package com.jalvifen.zenvafen3.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every click lock of the screens (tryLock, releaseLock, isFastClick...) rests on this throttle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionThrottleTest {

    @Test
    public void aSecondActionWithinTheIntervalIsDroppedUntilItPasses() throws InterruptedException {
        View view = new View(RuntimeEnvironment.getApplication());
        ActionThrottle throttle = ActionThrottle.from(view);
        assertSame(throttle, ActionThrottle.from(view));
        throttle.intervalMs = 100;

        assertFalse(throttle.isThrottled());
        assertTrue(throttle.isThrottled());
        // 150 ms is past the 100 ms interval set above, so this third call is let through.
        Thread.sleep(150);
        assertFalse(throttle.isThrottled());
    }

    @Test
    public void busyBlocksUntilTheResetRunnableRuns() throws InterruptedException {
        ActionThrottle throttle = ActionThrottle.from(new View(RuntimeEnvironment.getApplication()));
        // With an interval of 0 and a 5 ms sleep, the interval can't be what refuses the next
        // call, so busy alone does.
        throttle.intervalMs = 0;
        throttle.busy = true;
        Thread.sleep(5);
        assertTrue(throttle.isThrottled());

        throttle.resetBusyRunnable.run();
        assertFalse(throttle.isThrottled());
    }
}

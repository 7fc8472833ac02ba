/*
 * Expects Robolectric to start MyApp from the manifest, and expects its start-up to log under the
 * MultiDex tag.
 */
package com.mx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void appFromManifestInstallsMultiDexAndTurnsAnalyticsOn() {
        assertEquals(MyApp.class, RuntimeEnvironment.getApplication().getClass());
        assertFalse(ShadowLog.getLogsForTag("MultiDex").isEmpty());
        // The StatService stub logs setOn as "setOn " plus its flags, so this expects a call with
        // flags 16.
        assertTrue(ShadowLog.getLogsForTag("StatService").stream().anyMatch(log -> log.msg.equals("setOn 16")));
    }
}

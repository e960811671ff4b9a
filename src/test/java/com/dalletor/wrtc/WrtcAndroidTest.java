/*
 * Checks that init reports the cameras added to the host and can be called again. The second call
 * still returns true, even though loading the native library then fails and is logged.
 */
package com.dalletor.wrtc;

import static org.junit.Assert.*;

import com.bralerix.rungame.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WrtcAndroidTest {

    @Test
    public void initLoadsWebRtcOnceAndLogsTheCameras() {
        Host.addCamera("0", true);
        assertTrue(WrtcAndroid.init(Host.context()));
        assertTrue(logged("Camera 0 faces front"));
        assertFalse(logged("Likely already loaded"));
        assertTrue(WrtcAndroid.init(Host.context()));
        assertTrue(logged("Failed to load the native library. Likely already loaded"));
    }

    /**
     * Matches whole log messages exactly, and only those under the WrtcAndroid tag.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("WrtcAndroid").stream().anyMatch(log -> log.msg.equals(message));
    }
}

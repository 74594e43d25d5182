/*
 * Checks that LogcatLogger writes warnings and debug messages to logcat, as captured by ShadowLog,
 * and that it drops debug output while its static enabled flag is off.
 */
package org.app.client.core.util.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogcatLoggerTest {

    @Test
    public void writesWarningsAndDebugToLogcatOnlyWhileEnabled() {
        ShadowLog.clear();
        Logger logger = new LogcatLogger();
        logger.warning("SDK", "07", "w", new Object[0]);
        logger.debug("SDK", "08", "d");
        LogcatLogger.enabled = false;
        logger.debug("SDK", "09", "d");
        // enabled is static, so it is set back to true before the assertions and does not carry
        // over into other tests.
        LogcatLogger.enabled = true;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.DEBUG, logs.get(1).type);
        // Only the first debug call is kept, and its message begins with the tag and the code
        // joined: SDK + 08 = SDK08.
        assertEquals(true, logs.get(1).msg.startsWith("SDK08"));
    }
}

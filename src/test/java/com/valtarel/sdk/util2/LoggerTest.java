/*
 * Loads the debug flag and the log tag from the app's assets, then checks that one logWarn call
 * writes exactly one WARN entry under tag "APMS". That entry's text must be a prefix, a colon, a
 * possibly negative number, "> ", and then the message.
 */
package com.valtarel.sdk.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void debugFlagAndTagFromTheAssetsLogAtTheCallsLevel() {
        Logger.loadDebugFlag(RuntimeEnvironment.getApplication());
        Logger.loadLogTag(RuntimeEnvironment.getApplication());
        // Clearing after loading ensures only the warning's entry is counted.
        ShadowLog.clear();
        Logger.logWarn("careful");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("APMS");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches(".+:-?\\d+> careful"));
    }
}

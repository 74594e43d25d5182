/*
 * Checks what SdkManager writes on creation and how PopupSettings store listeners and settings.
 * The first test shows defaults filled in, a value written earlier kept, the vibe choice saved as
 * N, and the popup title saved by initNotificationHandler read back by a separate PopupSettings.
 * The second adds listeners one at a time and looks up a view in an empty layout.
 */
package com.valtarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.LinearLayout;

import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.PopupSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {

    @Test
    public void managerWritesDefaultsKeepsChoicesAndSavesThePopupSettings() throws Exception {
        // This class does not use SdkRule, so it clears the SdkManager and NotificationHandler
        // statics itself.
        for (String[] f : new String[][] {{"SdkManager", "instance"}, {"SdkManager", "notificationHandler"}, {"NotificationHandler", "instance"}}) {
            java.lang.reflect.Field field = Class.forName("com.valtarel.sdk." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        DataKeyUtil.writeDbKey(app, "sender_time", "30");
        SdkManager manager = SdkManager.getInstance(app);
        assertEquals("Y", DataKeyUtil.readDbKey(app, "ring_flag"));
        assertEquals("N", DataKeyUtil.readDbKey(app, "immediately_sender"));
        assertEquals("50", DataKeyUtil.readDbKey(app, "sender_count"));
        assertEquals("30", DataKeyUtil.readDbKey(app, "sender_time"));
        manager.setVibeEnabled(false);
        assertEquals("N", DataKeyUtil.readDbKey(app, "vibe_flag"));

        manager.initNotificationHandler(true, "Shop");
        assertNotNull(SdkManager.getNotificationHandler());

        // A new PopupSettings object reads back what initNotificationHandler saved, so the
        // settings outlive the object that wrote them.
        PopupSettings loaded = new PopupSettings();
        loaded.initPreferences(app);
        loaded.loadSettings();
        assertEquals("Shop", loaded.getSettings().get("top_title_text_data"));
        assertEquals(Boolean.FALSE, loaded.getXmlAndDefaultFlag());
        assertNotNull(loaded.getBottomBtnTextClickListener(1));
    }

    @Test
    public void popupSettingsTakeListenersOneByOneAndFindNoMissingView() {
        PopupSettings.ClickListener close = () -> { };
        PopupSettings settings = new PopupSettings();
        settings.setBottomBtnTextClickListener(close);
        settings.setBottomBtnRichClickListener(close);
        assertSame(close, settings.getBottomBtnTextClickListener(0));
        assertSame(close, settings.getBottomBtnRichClickListener(0));
        // An empty layout yields null rather than an exception.
        assertNull(settings.findView(new LinearLayout(RuntimeEnvironment.getApplication()), 1, "ContentTextView"));
    }
}

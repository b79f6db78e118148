package io.github.solvanor.hiteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsHomeWithTheBridge() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView w = shadowOf(a.web);
        assertEquals(MainActivity.HOME, w.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" HiTeacherApp/8.61"));
        assertTrue(w.getJavascriptInterface("HiTeacherApp") instanceof AppBridge);
    }
}

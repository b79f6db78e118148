/*
 * Drives MainActivity under Robolectric and checks, through the WebView and activity shadows, what
 * it loads, evaluates and starts: the home URL and bridge at start, page and login-return intents,
 * link and download routing, the offline screen, back handling, state restore, file choosing,
 * camera and microphone grants, theme and push. Each test plays the part of WebView or the system
 * by calling the client callbacks, onNewIntent, onActivityResult or onRequestPermissionsResult
 * directly. Preferences written through AppBridge.prefs carry over to activities started later in
 * the same test, which is how the theme and language cases reach a new activity.
 */
package io.github.solvanor.hiteacher;

import static io.github.solvanor.hiteacher.MainActivity.HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs create, start and resume with the given intent, so the first load has already happened
     * when it returns.
     */
    static MainActivity start(Intent it) { return Robolectric.buildActivity(MainActivity.class, it).setup().get(); }
    static MainActivity start() { return Robolectric.setupActivity(MainActivity.class); }
    /**
     * Reads the URL last passed to loadUrl; JavaScript evaluated instead of a load leaves it
     * unchanged, which the page tests rely on.
     */
    static String loaded(MainActivity a) { return shadowOf(a.web).getLastLoadedUrl(); }
    static Intent page(String p) { return new Intent().putExtra("page", p); }
    static Intent link(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }
    /**
     * The offline view must be a ViewGroup whose child at this index is a TextView; the tests read
     * index 0 as the heading and index 2 as the retry button.
     */
    static CharSequence text(MainActivity a, int child) { return ((TextView) ((ViewGroup) a.offline).getChildAt(child)).getText(); }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest req(String url, boolean mainFrame) {
        // GET with a gesture and no redirect is fixed, so only the URL and whether it is the main
        // frame vary between tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startLoadsHomeWithTheBridge() {
        MainActivity a = start();
        ShadowWebView w = shadowOf(a.web);
        // endsWith pins only the suffix that identifies the app; the rest of the user agent string
        // is not checked.
        assertEquals(HOME, w.getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" HiTeacherApp/8.61"));
        // The bridge must be registered under the name the page calls, HiTeacherApp.
        assertTrue(w.getJavascriptInterface("HiTeacherApp") instanceof AppBridge);
    }

    @Test
    public void startOnAPage() {
        // A lowercase page name becomes the p query parameter, while Agenda with a capital is not
        // accepted and the plain home URL loads instead.
        assertEquals(HOME + "?p=agenda", loaded(start(page("agenda"))));
        assertEquals(HOME, loaded(start(page("Agenda"))));
    }

    @Test
    public void loginReturnLoadsHomeWithItsQueryAndFragment() {
        MainActivity a = start(link("hiteacher://auth?code=1#t"));
        assertEquals(HOME + "?code=1#t", loaded(a));
        a.web.loadUrl(HOME + "?p=agenda");
        // While open, the auth link wins over the page extra it also carries: HOME is reloaded
        // with the new query and fragment and no JavaScript is evaluated.
        a.onNewIntent(link("hiteacher://auth?code=2#u").putExtra("page", "recados"));
        assertEquals(HOME + "?code=2#u", loaded(a));
        assertNull(shadowOf(a.web).getLastEvaluatedJavascript());
        // Only the auth host counts as a login return; another host on the same scheme falls back
        // to the plain home page.
        assertEquals(HOME, loaded(start(link("hiteacher://other?code=1"))));
    }

    @Test
    public void openAPageWhileOpen() {
        MainActivity a = start();
        // A page name with quotes and script is refused: nothing is evaluated and the loaded URL
        // stays HOME, so such a name never reaches the JavaScript string checked below.
        a.onNewIntent(page("x'); alert('"));
        assertNull(shadowOf(a.web).getLastEvaluatedJavascript());
        assertEquals(HOME, loaded(a));
        // With the app page showing, a valid name goes to the page's hiAppOpenPage when it exists,
        // else the page navigates itself to HOME?p=agenda, without a native reload.
        a.onNewIntent(page("agenda"));
        assertEquals("window.hiAppOpenPage ? hiAppOpenPage('agenda') : location.assign('" + HOME + "?p=agenda')",
            shadowOf(a.web).getLastEvaluatedJavascript());
        // Once the WebView shows another site, the same intent loads HOME?p=agenda natively rather
        // than evaluating JavaScript in that page.
        a.web.loadUrl("https://elsewhere.example/");
        a.onNewIntent(page("agenda"));
        assertEquals(HOME + "?p=agenda", loaded(a));
    }

    @Test
    public void linksOutsideTheAppAndDownloadsOpenOutside() {
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Returning false lets the WebView load URLs under HOME itself, and no activity is
        // started.
        assertFalse(c.shouldOverrideUrlLoading(a.web, req(HOME + "?p=agenda", true)));
        assertNull(sa.getNextStartedActivity());
        // A URL that does not start with HOME is handed out through a browsable ACTION_VIEW intent
        // and kept out of the WebView.
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://hiteacher.example/outra", true)));
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://hiteacher.example/outra", i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An intent: URI becomes a view intent on the scheme it names, and the explicit component
        // it carries is cleared.
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("intent://scan#Intent;scheme=zxing;component=com.x/.Scan;end", true)));
        i = sa.getNextStartedActivity();
        assertEquals("zxing://scan", i.getDataString());
        assertNull(i.getComponent());
        // SEL marks a selector intent in the URI syntax; the resulting intent carries no selector,
        // so the component given there is dropped too.
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("intent://scan#Intent;scheme=zxing;SEL;component=com.x/.Private;end", true)));
        i = sa.getNextStartedActivity();
        assertEquals("zxing://scan", i.getDataString());
        assertNull(i.getSelector());
        // A download is not fetched in the WebView; its URL is opened through an outside activity.
        shadowOf(a.web).getDownloadListener().onDownloadStart(HOME + "f.pdf", "ua", "", "application/pdf", 1);
        assertEquals(HOME + "f.pdf", sa.getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineScreen() {
        MainActivity a = start();
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Portuguese texts are used when no lang preference is set.
        assertEquals("Sem conexão", text(a, 0));
        // A failed subresource such as an image leaves the screen hidden; only a main-frame error
        // shows it.
        c.onReceivedError(a.web, req(HOME + "logo.png", false), null);
        assertEquals(View.GONE, a.offline.getVisibility());
        c.onReceivedError(a.web, req(HOME, true), null);
        assertEquals(View.VISIBLE, a.offline.getVisibility());
        // A page outside HOME becoming visible keeps the screen up, while one under HOME hides it.
        c.onPageCommitVisible(a.web, "https://elsewhere.example/");
        assertEquals(View.VISIBLE, a.offline.getVisibility());
        c.onPageCommitVisible(a.web, HOME + "?p=agenda");
        assertEquals(View.GONE, a.offline.getVisibility());

        c.onReceivedError(a.web, req(HOME, true), null);
        a.web.loadUrl("https://elsewhere.example/");
        ((ViewGroup) a.offline).getChildAt(2).performClick();
        assertEquals(View.GONE, a.offline.getVisibility());
        assertEquals(HOME, loaded(a));

        // commit writes the language before the next activity reads it; the screen texts are
        // chosen when the activity is created, so only the new activity shows English.
        AppBridge.prefs(a).edit().putString("lang", "en").commit();
        a = start();
        assertEquals("No connection", text(a, 0));
        assertEquals("Try again", text(a, 2));
    }

    @Test
    public void backWalksHistoryElseMovesTaskToBack() {
        MainActivity a = start();
        ShadowWebView w = shadowOf(a.web);
        w.pushEntryToHistory(HOME);
        w.pushEntryToHistory(HOME + "?p=agenda");
        // With two history entries, back steps once inside the WebView and leaves the task in
        // front.
        a.onBackPressed();
        assertEquals(HOME, a.web.getUrl());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        w.pushEntryToHistory(HOME + "?p=agenda");
        // While the offline screen shows, back does not walk history: the URL stays and the task
        // moves to the back.
        shadowOf(a.web).getWebViewClient().onReceivedError(a.web, req(HOME, true), null);
        a.onBackPressed();
        assertEquals(HOME + "?p=agenda", a.web.getUrl());
        assertTrue(shadowOf(a).isTaskMovedToBack());

        MainActivity b = start();
        // With no history, back moves the task to the back instead of finishing, so the activity
        // and its page are kept.
        b.onBackPressed();
        assertTrue(shadowOf(b).isTaskMovedToBack());
        assertFalse(b.isFinishing());
    }

    @Test
    public void recreatedActivityRestoresTheWebViewState() {
        // recreate rebuilds the activity through saved state; the new WebView shows the pushed
        // entry instead of HOME, so its state was saved and restored rather than reloaded.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(c.get().web).pushEntryToHistory(HOME + "?p=agenda");
        MainActivity b = c.recreate().get();
        assertEquals(HOME + "?p=agenda", b.web.getUrl());
    }

    /**
     * Minimal chooser parameters in which only the mode varies between calls.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final int mode;
        Params(int mode) { this.mode = mode; }
        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    @Test
    public void attachmentsGoThroughTheSystemChooser() {
        MainActivity a = start();
        WebChromeClient ch = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        // Returning true means the callback will be answered later; for MODE_OPEN_MULTIPLE the
        // intent inside the system chooser allows several picks.
        assertTrue(ch.onShowFileChooser(a.web, cb, new Params(Params.MODE_OPEN_MULTIPLE)));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        assertTrue(((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData items, and both URIs reach the callback in order as one
        // array.
        Uri u1 = Uri.parse("content://docs/1"), u2 = Uri.parse("content://docs/2");
        ClipData clip = ClipData.newRawUri("", u1);
        clip.addItem(new ClipData.Item(u2));
        Intent two = new Intent();
        two.setClipData(clip);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[]{u1, u2}, got.get(0));

        ch.onShowFileChooser(a.web, cb, new Params(Params.MODE_OPEN));
        // A single pick arrives as the intent's data and becomes a one-element array.
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_OK, new Intent().setData(u1));
        assertArrayEquals(new Uri[]{u1}, got.get(1));
        ch.onShowFileChooser(a.web, cb, new Params(Params.MODE_OPEN));
        // Cancel still answers the callback, with null.
        a.onActivityResult(MainActivity.REQ_FILE, Activity.RESULT_CANCELED, null);
        assertNull(got.get(2));
        // Opening a second chooser while this one is pending answers the pending callback with
        // null, which is why got reaches four entries with index 3 null.
        ch.onShowFileChooser(a.web, cb, new Params(Params.MODE_OPEN));
        ch.onShowFileChooser(a.web, cb, new Params(Params.MODE_OPEN));
        assertEquals(4, got.size());
        assertNull(got.get(3));
    }

    /**
     * Records what the activity grants or denies so the test can read it back.
     */
    static class Req extends PermissionRequest {
        final String origin; final String[] res; String[] granted; boolean denied;
        Req(String origin, String... res) { this.origin = origin; this.res = res; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return res; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneFollowTheAndroidPermissions() {
        MainActivity a = start();
        WebChromeClient ch = shadowOf(a.web).getWebChromeClient();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        Req other = new Req("https://elsewhere.example", audio);
        // A request from an origin other than the app's is denied.
        ch.onPermissionRequest(other);
        assertTrue(other.denied);

        Req r = new Req("https://hiteacher.example", audio, video);
        // Web resources map to Android permissions in order, audio to RECORD_AUDIO and video to
        // CAMERA, asked under REQ_MEDIA.
        ch.onPermissionRequest(r);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(MainActivity.REQ_MEDIA, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With only the camera granted, the request is granted for the video resource alone rather
        // than denied outright.
        a.onRequestPermissionsResult(MainActivity.REQ_MEDIA, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{video}, r.granted);

        Req mic = new Req("https://hiteacher.example", audio);
        ch.onPermissionRequest(mic);
        // When none of the asked permissions is granted, the request is denied.
        a.onRequestPermissionsResult(MainActivity.REQ_MEDIA, new String[]{Manifest.permission.RECORD_AUDIO},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(mic.denied);

        // CAMERA is already granted from above, so video is granted at once and the MIDI sysex
        // resource is left out of the grant; the last permission asked still begins with
        // RECORD_AUDIO, so CAMERA was not asked again.
        Req held = new Req("https://hiteacher.example", video, PermissionRequest.RESOURCE_MIDI_SYSEX);
        ch.onPermissionRequest(held);
        assertArrayEquals(new String[]{video}, held.granted);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The root background must be a ColorDrawable for this cast to hold.
     */
    static int rootColor(MainActivity a) { return ((ColorDrawable) a.root.getBackground()).getColor(); }

    @Test
    public void pageSetsTheTheme() {
        MainActivity a = start();
        assertEquals(MainActivity.BG, rootColor(a));
        AppBridge bridge = (AppBridge) shadowOf(a.web).getJavascriptInterface("HiTeacherApp");
        // Called on the test's main thread, so the UI work setTheme posts with runOnUiThread runs
        // at once and the colors can be checked right after.
        bridge.setTheme("light");
        assertEquals("light", AppBridge.prefs(a).getString("theme", null));
        assertEquals(MainActivity.BG_LIGHT, rootColor(a));
        assertEquals(MainActivity.BG_LIGHT, shadowOf(a.web).getBackgroundColor());
        // A new activity starts with the stored light theme.
        assertEquals(MainActivity.BG_LIGHT, rootColor(start()));
        // A value other than light brings back the dark BG.
        bridge.setTheme("dark");
        assertEquals(MainActivity.BG, rootColor(a));
    }

    @Test
    public void enablePushAsksForNotificationsThenHandsThePageItsToken() {
        // commit makes the token and change mark readable before the activity starts.
        AppBridge.prefs(RuntimeEnvironment.getApplication()).edit()
            .putString("fcm_token", "tok").putBoolean("token_changed", true).commit();
        MainActivity a = start();
        AppBridge bridge = (AppBridge) shadowOf(a.web).getJavascriptInterface("HiTeacherApp");
        // Without POST_NOTIFICATIONS the bridge asks for it under REQ_NOTIF and sends nothing to
        // the page yet.
        bridge.enablePush();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(MainActivity.REQ_NOTIF, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertNull(shadowOf(a.web).getLastEvaluatedJavascript());
        // Even a denied answer delivers the token, with false for the permission and true for the
        // change mark, which is then cleared.
        a.onRequestPermissionsResult(MainActivity.REQ_NOTIF, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.hiAppPush && hiAppPush(\"tok\", false, true)", shadowOf(a.web).getLastEvaluatedJavascript());
        assertFalse(AppBridge.prefs(a).getBoolean("token_changed", true));

        // With the permission granted, enablePush goes straight to the delivery; the mark was
        // cleared, so the third argument is false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.enablePush();
        assertEquals("window.hiAppPush && hiAppPush(\"tok\", true, false)", shadowOf(a.web).getLastEvaluatedJavascript());
    }
}

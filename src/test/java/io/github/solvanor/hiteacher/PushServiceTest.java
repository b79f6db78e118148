/*
 * Checks PushService under Robolectric: a new token is stored for AppBridge, and data or
 * notification messages are posted as notifications on named channels, with texts passed through
 * PushTr and a tap intent that opens MainActivity on a page. Notifications are read back from the
 * shadow NotificationManager by tag and id 1; untagged messages use a null tag, so each one
 * replaces the previous untagged notification.
 */
package io.github.solvanor.hiteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh service.
     */
    final PushService service = Robolectric.setupService(PushService.class);

    static RemoteMessage data(Map<String, String> d) { return new RemoteMessage.Builder("app").setData(d).build(); }
    /**
     * Every notification here is looked up with id 1, and the tag may be null.
     */
    Notification posted(String tag) { return shadowOf(nm).getNotification(tag, 1); }
    static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }
    static String body(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test
    public void newTokenIsStoredAndMarkedChanged() {
        service.onNewToken("tok");
        assertEquals("tok", AppBridge.prefs(app).getString("fcm_token", null));
        // The mark makes the next afterNotifPermission call tell the page the token is new.
        assertTrue(AppBridge.prefs(app).getBoolean("token_changed", false));
    }

    @Test
    public void dataMessagePostsANotificationThatOpensItsPage() {
        service.onMessageReceived(data(Map.of("title", "Novo recado", "body", "Oi", "page", "recados", "tag", "r1")));
        Notification n = posted("r1");
        assertEquals("Novo recado", title(n));
        assertEquals("Oi", body(n));
        assertEquals("avisos", n.getChannelId());
        assertEquals("Avisos", nm.getNotificationChannel("avisos").getName());
        // The tap intent targets MainActivity and carries the page extra, which MainActivity reads
        // to open that page.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("recados", tap.getStringExtra("page"));

        // Same tag and id replace the earlier notification, so one remains and it shows the new
        // title.
        service.onMessageReceived(data(Map.of("title", "Aula cancelada", "tag", "r1")));
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Aula cancelada", title(posted("r1")));
    }

    @Test
    public void englishTextsAndChannelName() {
        AppBridge.prefs(app).edit().putString("lang", "en").commit();
        // With lang en, the title, the body and the avisos channel name are all translated.
        service.onMessageReceived(data(Map.of("title", "Aula cancelada", "body", "Sua aula de seg às 10h foi cancelada")));
        Notification n = posted(null);
        assertEquals("Lesson canceled", title(n));
        assertEquals("Your lesson on seg at 10h was canceled", body(n));
        assertEquals("Notifications", nm.getNotificationChannel("avisos").getName());
    }

    @Test
    public void titleFallsBackToTheNotificationPayloadThenToTheAppName() {
        // These gcm.n keys give the RemoteMessage a notification payload; its title and body are
        // used when the data map has none.
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Aviso da escola");
        b.putString("gcm.n.body", "Amanhã não tem aula");
        service.onMessageReceived(new RemoteMessage(b));
        assertEquals("Aviso da escola", title(posted(null)));
        assertEquals("Amanhã não tem aula", body(posted(null)));
        // With neither data nor payload, the title falls back to the app name, and the untagged
        // notification is replaced again.
        service.onMessageReceived(data(Map.of()));
        assertEquals("Hi Teacher", title(posted(null)));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void remindersGoOnTheirOwnChannel() {
        // The channel key selects lembretes, which is created with its own Portuguese name.
        service.onMessageReceived(data(Map.of("title", "Lembrete", "channel", "lembretes")));
        assertEquals("lembretes", posted(null).getChannelId());
        assertEquals("Lembretes e resumos", nm.getNotificationChannel("lembretes").getName());
    }
}

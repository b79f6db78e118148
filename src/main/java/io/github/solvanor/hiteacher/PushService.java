/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is written to the shared
 * preferences. Each incoming message has its title, body, target page and tag read from the data
 * payload, with the notification block as a fallback, and its texts translated through PushTr. The
 * message is then posted as a high-importance notification on one of two channels. Tapping the
 * notification reopens MainActivity with the page passed as the "page" extra.
 */
package io.github.solvanor.hiteacher;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push do app (FCM).
 *  · avisos (canal "avisos").
 *  · lembretes (canal "lembretes").
 * Os textos vêm do servidor em português e são traduzidos por PushTr.
 */
public class PushService extends FirebaseMessagingService {
    static final String CHANNEL = "avisos";
    static final String CHANNEL_REMIND = "lembretes";

    /** Token novo: guarda e marca como alterado. */
    @Override
    public void onNewToken(String token) {
        // Sets token_changed to true next to the stored token, in the same preferences that PushTr
        // reads "lang" from.
        AppBridge.prefs(this).edit().putString("fcm_token", token).putBoolean("token_changed", true).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String title = d.get("title"), body = d.get("body");
        String page = d.get("page"), tag = d.get("tag");
        // mensagens só com "notification" também servem de fallback
        if (title == null && msg.getNotification() != null) {
            title = msg.getNotification().getTitle();
            body = msg.getNotification().getBody();
        }
        // Only the exact value "lembretes" selects the reminder channel, and a missing or other
        // value goes to "avisos". A null title becomes untranslated "Hi Teacher" and a null body
        // becomes "".
        show(this, CHANNEL_REMIND.equals(d.get("channel")) ? CHANNEL_REMIND : CHANNEL,
            title == null ? "Hi Teacher" : PushTr.tr(this, title),
            body == null ? "" : PushTr.tr(this, body), page, tag);
    }

    static void show(Context ctx, String channel, String title, String body, String page, String tag) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // cria o canal se ainda não existe
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null) {
            boolean rem = CHANNEL_REMIND.equals(channel);
            nm.createNotificationChannel(new NotificationChannel(channel, PushTr.english(ctx)
                ? (rem ? "Reminders and summaries" : "Notifications") : (rem ? "Lembretes e resumos" : "Avisos"),
                NotificationManager.IMPORTANCE_HIGH));
        }
        Intent it = new Intent(ctx, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (page != null) it.putExtra("page", page);
        // The request code is the hash of the tag, or of title+body. Two notifications with the
        // same tag share one PendingIntent, and FLAG_UPDATE_CURRENT leaves the latest "page" extra
        // on both.
        PendingIntent pi = PendingIntent.getActivity(ctx, (tag != null ? tag : title + body).hashCode(),
            it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF2FD3F2)
            .setContentTitle(title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pi);
        // Notifications are keyed by tag with the fixed id 1, so a later one with the same tag,
        // including null, replaces the earlier one. A SecurityException, such as one from missing
        // notification permission, means nothing is shown.
        try { NotificationManagerCompat.from(ctx).notify(tag, 1, b.build()); } catch (SecurityException ignored) {}
    }
}

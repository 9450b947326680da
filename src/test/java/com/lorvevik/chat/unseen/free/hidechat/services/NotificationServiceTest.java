/*
 * Drives NotificationService under Robolectric. Each test feeds fake status-bar notifications
 * straight into the started service, lets the main looper run, then reads the messages table back
 * from disk and checks the local "Msg" broadcasts. The receiver registered in setUp collects every
 * broadcast, so counting them shows how many posts produced a stored row. Together the cases fix
 * which WhatsApp notifications are kept and how sender titles are trimmed.
 */
package com.lorvevik.chat.unseen.free.hidechat.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private NotificationService service;

    @Before
    public void setUp() {
        // Registered before the service is created, so every "Msg" broadcast the service sends
        // from then on is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("Msg"));
        service = Robolectric.setupService(NotificationService.class);
    }

    /**
     * Builds a notification with the given ticker, android.title and android.text, and wraps it
     * for the given package with id 1. It then idles the main looper, so local broadcasts, which
     * are delivered on that looper, arrive before the method returns.
     */
    private void post(String packageName, String ticker, String title, String text) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        notification.extras.putString("android.title", title);
        notification.extras.putCharSequence("android.text", text);
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows() {
        // Reads the file the service wrote, read-only, and turns each row into "name|text". String
        // concatenation renders a SQL NULL as "null".
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("messages.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name, text FROM messages ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "|" + cursor.getString(1));
            }
        }
        db.close();
        return rows;
    }

    @Test
    public void keepsWhatsAppMessagesWithCleanedSenderNames() {
        // Checks that the manifest declares the service for the notification-listener action and
        // requires the bind permission, which the system needs before it binds the listener.
        ServiceInfo info = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0)
                .get(0).serviceInfo;
        assertEquals(NotificationService.class.getName(), info.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, info.permission);

        post("com.whatsapp", null, "Team (3 messages):", "hi all");
        post("com.whatsapp", "", "Ana\u200b:", "hello");
        post("com.whatsapp", null, "Bo", "yo");

        // Rows come back in insert order by _id. Each kept message sends one broadcast whose
        // REFRESH extra is 1.
        assertEquals(List.of("Team|hi all", "Ana|hello", "Bo|yo"), rows());
        assertEquals(3, broadcasts.size());
        for (Intent intent : broadcasts) {
            assertEquals(1, intent.getIntExtra("REFRESH", 0));
        }
    }

    @Test
    public void skipsOtherAppsTickersRepeatsAndSystemTitlesAndKeepsMissingTextAsEmpty() {
        // Traced case by case: Cy's "hi" repeats the previous text and is dropped, org.other is
        // ignored, a non-empty ticker skips the post, and the "WhatsApp" and "Deleting messages"
        // titles are skipped.
        post("com.whatsapp", null, "Bo", "hi");
        post("com.whatsapp", null, "Cy", "hi");
        post("org.other", null, "Bo", "other app");
        post("com.whatsapp", "Bo: ticker", "Bo", "with ticker");
        post("com.whatsapp", null, "WhatsApp", "checking for new messages");
        post("com.whatsapp", null, "Deleting messages", "deleting");
        post("com.whatsapp", null, "Bo", null);
        post("com.whatsapp", null, null, "no title");

        // A null text is stored as an empty string, while a null title stays SQL NULL, which
        // rows() prints as "null".
        assertEquals(List.of("Bo|hi", "Bo|", "null|no title"), rows());
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void logsRemovedNotification() {
        // Passes null, so the service must log without reading its argument. ShadowLog records the
        // entry under the tag "Msg".
        service.onNotificationRemoved(null);

        assertEquals("Notification Removed", ShadowLog.getLogsForTag("Msg").get(0).msg);
    }
}

/*
 * Watches posted notifications from WhatsApp whose ticker text is empty, stores each new message
 * in the repository and tells in-process listeners to refresh. onCreate must run first, because it
 * sets up the context, the preferences and the repository that onNotificationPosted writes to.
 * Each message is built from the notification's title and text extras. It is skipped if its text
 * matches one already held in the in-memory lastMessageList. Otherwise the sender title is cleaned
 * of message counts, colons and zero-width spaces before saving, and a local "Msg" broadcast with
 * REFRESH=1 follows each save.
 */
package com.lorvevik.chat.unseen.free.hidechat.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorvevik.chat.unseen.free.hidechat.Model;
import com.lorvevik.chat.unseen.free.hidechat.SharedPref;
import com.lorvevik.chat.unseen.free.hidechat.database.Repository;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    /**
     * In-memory history used only to drop repeated texts; it is lost when the service object is
     * recreated.
     */
    List<Model> lastMessageList = new ArrayList<>();
    private Model lastModel;
    private String finalTitle;
    private SharedPref sharedPref;
    Context context;

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        sharedPref = new SharedPref(context);
        // This must happen before any notification arrives, because onNotificationPosted calls
        // Repository.INSTANCE.saveTrack.
        Repository.INSTANCE.init(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        String ticker = "";
        if (sbn.getNotification().tickerText != null) {
            ticker = sbn.getNotification().tickerText.toString();
        }

        Bundle extras = sbn.getNotification().extras;
        String title = extras.getString("android.title");
        String text;
        try {
            // A notification without a text extra makes getCharSequence return null, so toString
            // throws and text falls back to the empty string.
            text = extras.getCharSequence("android.text").toString();
        } catch (Exception e) {
            text = "";
            e.printStackTrace();
        }

        if (packageName.contains("com.whatsapp")) {

            if (ticker.equals("")) {

                Log.i("NotificationService", packageName);
                Log.i("NotificationService", "ticker " + ticker);
                Log.i("NotificationService", "Title" + title);
                Log.i("NotificationService", "Text" + text);

                // An earlier message with the same text from any sender ends processing, so an
                // identical text is saved only once while it stays in the list.
                for (int i = lastMessageList.size() - 1; i >= 0; i--) {
                    if (lastMessageList.get(i).getText().equals(text)) {
                        return;
                    }
                }
                // Clearing happens once the list holds 201 entries and before the new one is
                // added, so texts seen before the clear can be saved again.
                if (lastMessageList.size() > 200) {
                    lastMessageList.clear();
                }
                lastModel = new Model();
                lastModel.setName(title);
                lastModel.setText(text);
                lastMessageList.add(lastModel);


                Log.i("CHECK", "list size" + lastMessageList.size());
                // These read back the model just added, so title1 and lastText equal title and
                // text.
                String title1 = lastMessageList.get(lastMessageList.size() - 1).getName();
                String lastText = lastMessageList.get(lastMessageList.size() - 1).getText();
                finalTitle = null;
                try {
                    // A null title throws here and is caught, leaving the name unset.
                    if (title1.contains("WhatsApp") || title1.contains("Deleting")) {
                        // The model stays in the list, so later copies are still dropped, but
                        // nothing is saved or broadcast.
                        return;
                    }
                    // Strip message counts, colons and zero-width spaces from the sender title
                    if (title1.contains("messages):")) {
                        // For "Alice (2 messages):" this keeps "Alice ", which is trimmed to
                        // "Alice" when saved.
                        finalTitle = title1.substring(0, title1.indexOf('('));
                        Log.i("TAG", "1st condition" + finalTitle);
                    } else if (title1.contains(":") && !title1.contains("messages):")) {
                        // For "Team: Bob" every colon is removed, giving "Team Bob".
                        String newTitle = title1.replace(":", "");
                        if (newTitle.contains("\u200b")) {
                            finalTitle = newTitle.replaceAll("\u200b", "");
                        } else {
                            finalTitle = newTitle;
                        }
                        Log.i("TAG", "2st condition" + finalTitle);
                    } else if (!title1.contains(":") && !title1.contains("messages):")) {
                        finalTitle = title1;
                        Log.i("TAG", "3rd condition" + finalTitle);
                    } else {
                        Log.i("TAG", "fazoool msg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Model savedModel = new Model();
                savedModel.setText(lastText);
                // finalTitle is null when this title could not be parsed; the name then stays unset.
                if (finalTitle != null) {
                    savedModel.setName(finalTitle.trim());
                }

                Repository.INSTANCE.saveTrack(savedModel);
                // The broadcast carries no message data, only the REFRESH flag, and
                // LocalBroadcastManager delivers it only within this app's process.
                Intent intent = new Intent("Msg");
                intent.putExtra("REFRESH", 1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }

        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removals are only logged, and stored messages are kept.
        Log.i("Msg", "Notification Removed");

    }

}

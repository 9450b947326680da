/*
 * Checks that a phone call state change reaches the app as a local "Msg" broadcast carrying the
 * caller's number. The test sends the system phone-state broadcast, moves the shadow
 * TelephonyManager to ringing, and inspects the last broadcast collected.
 */
package com.lorvevik.chat.unseen.free.hidechat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {

    @Test
    public void forwardsCallerNumberOfEachCallStateChange() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("Msg"));

        // The phone-state broadcast is sent and the looper idled first, so the app has reacted to
        // it before the shadow reports a call state.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // setCallState passes the state and number to registered listeners. Idling the looper then
        // delivers the resulting local broadcast.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(Looper.getMainLooper()).idle();

        // Only the last broadcast is checked, because earlier ones may come from the first
        // broadcast. The number fills both ticker and title, text and package are empty, and no
        // REFRESH extra is set, unlike the broadcasts for stored notifications.
        Intent msg = broadcasts.get(broadcasts.size() - 1);
        assertEquals("5551234", msg.getStringExtra("ticker"));
        assertEquals("5551234", msg.getStringExtra("title"));
        assertEquals("", msg.getStringExtra("text"));
        assertEquals("", msg.getStringExtra("package"));
        assertFalse(msg.hasExtra("REFRESH"));
    }
}

/*
 * Starts listening for phone call state changes whenever a broadcast reaches this receiver, and
 * relays each change as a local "Msg" broadcast whose ticker and title hold the incoming number
 * and whose package and text are empty.
 */
package com.lorvevik.chat.unseen.free.hidechat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ServiceReceiver extends BroadcastReceiver {
    // The one listener registered; it is replaced, not added to, on each broadcast.
    private static PhoneStateListener callStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Unregistering the previous listener first stops repeated broadcasts from stacking up
        // listeners that would each relay every call change.
        if (callStateListener != null) {
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }

        callStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                super.onCallStateChanged(state, incomingNumber);

                System.out.println("incomingNumber : " + incomingNumber);
                Intent i = new Intent("Msg");
                i.putExtra("package", "");
                i.putExtra("ticker", incomingNumber);
                i.putExtra("title", incomingNumber);
                i.putExtra("text", "");
                // The listener keeps the context from the onReceive call that created it and uses
                // that context for every later broadcast.
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        };

        telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}

/*
 * Opens the private preference file named after the app's package and keeps its handle in a final
 * field.
 */
package com.lorvevik.chat.unseen.free.hidechat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's SharedPreferences.
 */
public class SharedPref {
    private final SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}

/*
 * Stores an IV and a key as strings in the private SharedPreferences file cryptivkeysp and reads
 * them back, each getter defaulting to "".
 */
package com.galvinor.employee.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class KeyPrefs {

    public static void saveKeys(Context context, String iv, String key) {
        SharedPreferences sp = context.getSharedPreferences("cryptivkeysp",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("iv", iv);
        spe.putString("key", key);
        // apply makes both values visible to reads in this process at once, while the disk write
        // finishes in the background.
        spe.apply();
    }

    public static String getIv(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cryptivkeysp",
                Context.MODE_PRIVATE);
        // "" when nothing has been saved yet.
        return sp.getString("iv", "");
    }
    public static String getKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cryptivkeysp",
                Context.MODE_PRIVATE);
        return sp.getString("key", "");
    }
}

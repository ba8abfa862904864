/*
 * Keeps one ignored version code in the private SharedPreferences file "andsdk.update" under
 * KEY_NO_FIRST. Every method calls init first, which opens the preferences once and then reuses
 * them.
 */
package com.pelrovo.andsdk.update;

import android.content.Context;
import android.content.SharedPreferences;

class Preference {

    public final static String KEY_NO_FIRST = "app_first";
    private static SharedPreferences sharedPreferences;

    private static void init(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("andsdk.update", Context.MODE_PRIVATE);
        }
    }

    public static void saveIgnore(Context context,  int versionCode) {
        init(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Overwrites any earlier value, so only the latest ignored version is remembered.
        editor.putInt(KEY_NO_FIRST, versionCode);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static boolean isIgnore(Context context, int versionCode) {
        init(context);
        // -1 is returned when nothing has been saved, so only a stored version equal to
        // versionCode counts as ignored.
        return sharedPreferences.getInt(KEY_NO_FIRST, -1) == versionCode;
    }

}

package com.almerel.menyentuhqolbi;

import android.content.Context;

public class ActivityTitles {
    // The title of the screen at that index of activity_000_classes: the string <class>_activity_title
    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}

package com.brirolia.meliavideoshot;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

public final class ResourceNames {
    /**
     * The place of the activity's screen in its parent, the start screen's activity_000_classes,
     * or -1 when it is not listed there.
     */
    public static int getParentIndex(Activity activity) {
        return getDefaultSourceIndex(activity);
    }

    /**
     * The sources are the screens of activity_000_classes: the default source of a screen is its
     * own place there, or -1 when it is not listed.
     */
    public static int getDefaultSourceIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(context.getClass().getName());
    }

    /** The title of the screen at the index, or the app's name for an index outside the list. */
    public static String getSourceName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return context.getString(R.string.app_name);
        }
        String name = classNames[index].substring(classNames[index].lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName()));
    }
}

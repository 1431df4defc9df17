package com.brirolia.meliavideoshot;

import android.app.Activity;

import java.util.Arrays;

public final class ResourceNames {
    /**
     * The place of the activity's screen in its parent, the start screen's activity_000_classes,
     * or -1 when it is not listed there.
     */
    public static int getParentIndex(Activity activity) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activity.getClass().getName());
    }
}

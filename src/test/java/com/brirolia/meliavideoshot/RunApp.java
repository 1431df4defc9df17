package com.brirolia.meliavideoshot;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** README's start command: runs the launcher and prints what the start screen shows. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        System.out.println(start.getTitle());
        ListView list = start.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}

/*
 * Runs the about screen under Robolectric and checks the texts it fills in and that Up finishes
 * it. It also checks that the analytics notice shows only after updateAnalytics(false).
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {
    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppsDetailsAndUpClosesIt() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals("About Melia Video Shot", about.getActionBar().getTitle());
        assertEquals("Version 5.1.1", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.1/457", text(about, R.id.build_version));
        assertEquals("Copyright 2018", text(about, R.id.copyright));

        // Selecting the home item is how the action bar's Up arrives, and the screen must then
        // finish.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsStartsOffAndTheNoticeFollowsIt() {
        // The test relies on analytics being off when it starts.
        assertFalse(Analytics.isEnabled());
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        AndromoApplication.updateAnalytics(false);
        // The first screen is not checked again; only a screen set up after the change is expected
        // to show the notice.
        about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.updateAnalytics(true);
    }
}

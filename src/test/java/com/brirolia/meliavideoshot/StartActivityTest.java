/*
 * Opens StartActivity under Robolectric and checks that its list has five rows, that tapping the
 * fifth row starts Html101821 and that choosing an options item starts AndromoAboutActivity.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void listsTheScreensAndOpensTheTappedOne() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ListView list = start.getListView();
        assertEquals(5, list.getCount());
        assertEquals(start.getString(R.string.Html101821_activity_title), list.getItemAtPosition(4));

        // Position 4 is the fifth row, whose label the assert above matched to the Html101821
        // title.
        shadowOf(list).performItemClick(4);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("com.brirolia.meliavideoshot.Html101821", next.getComponent().getClassName());

        // getNextStartedActivity removes intents in order, so this call sees only the intent
        // started by the menu item, since the tap's intent was already taken.
        start.onOptionsItemSelected(new RoboMenuItem());
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the Audio226046 screen: its list, player controls, shuffle and repeat
 * settings, sharing, and reopening. Each test opens the screen through the rig at index 0 with the
 * Shoutcast URL resource. Taps and menu choices go to the screen, and rig.runServices lets the
 * started services act. rig.runFor moves time forward, as the playback-time assertions expect,
 * before the control texts and visibility are checked. What survives a reopen lives in the rig's
 * player, the playlist manager's saved status and the screen's preferences. That is why several
 * tests destroy the controller and open a new screen.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.AudioScreenRig.chooseFromRowMenu;
import static com.brirolia.meliavideoshot.AudioScreenRig.list;
import static com.brirolia.meliavideoshot.AudioScreenRig.rows;
import static com.brirolia.meliavideoshot.AudioScreenRig.shown;
import static com.brirolia.meliavideoshot.AudioScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio226046Test {
    private AudioScreenRig rig;
    /**
     * Kept so tests can drive the lifecycle (pause, stop, destroy) before opening a new screen.
     */
    private ActivityController<Audio226046> controller;
    private Audio226046 screen;

    @Before
    public void setUp() throws Exception {
        rig = new AudioScreenRig(R.string.Audio226046_shoutcast_url);
        open();
    }

    @After
    public void tearDown() throws Exception {
        rig.stopShoutcast();
    }

    private void open() {
        // Reassigns both fields, so after a reopen every helper works on the new activity.
        controller = rig.open(Audio226046.class, 0);
        screen = controller.get();
    }

    @Test
    public void showsItsTracksBuiltOnceThenLoadedAndRefreshed() throws Exception {
        // rows ends each title with ';'. Four rows are expected, with the downloadable copy last.
        assertEquals("Morning Tone;Evening Tone;Melia Live;Evening Tone (download);", rows(screen));
        // The first build leaves the manager's status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio226046_PlaylistManager.readStatus(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Only peeked, so the expand request stays queued for runServices to run.
        Intent expand = shadowOf(rig.app).peekNextStartedService();
        assertEquals(Audio226046_PlaylistManager.ACTION_EXPAND, expand.getAction());
        rig.runServices();
        assertEquals(PlaylistStatus.SAVED, Audio226046_PlaylistManager.readStatus(screen));
        // After expanding, the live row points at the local server's root.
        assertEquals("http://localhost:8046/", ((AudioItem) list(screen).getItemAtPosition(2)).uri);

        // Without the server only the saved list can give the tracks.
        rig.stopShoutcast();
        // The screen goes away after the server, so the next screen cannot fetch the list.
        controller.pause().stop().destroy();
        rig.runServices();
        // Clears the manager's in-memory list, so the reopened screen can only take its rows from
        // what was saved.
        Audio226046_PlaylistManager.setLastPlaylist(null);
        open();
        assertEquals("Morning Tone;Evening Tone;Melia Live;Evening Tone (download);", rows(screen));
    }

    private void tap(int id) {
        // Each tap is followed by runServices, so the player service has handled the command
        // before any assertion.
        screen.findViewById(id).performClick();
        rig.runServices();
    }

    @Test
    public void aTappedTrackPlaysWithItsControls() {
        // Child 1 is Evening Tone, a five-second track.
        list(screen).getChildAt(1).performClick();
        rig.runServices();
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        rig.runFor(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        // Progress is in milliseconds, so 2000 ms played divides down to 2.
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
        assertTrue(shown(screen, R.id.play));
        rig.runFor(500);
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        assertFalse(shown(screen, R.id.time_current));
        rig.runFor(500);
        assertTrue(shown(screen, R.id.time_current));
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.getState());

        // Prev from Evening Tone goes to Morning Tone, and next goes back.
        tap(R.id.prev);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        tap(R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as if the user had dragged to 3000
        // ms; the player is expected to seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        rig.runServices();
        assertEquals(3, rig.audio.getPosition() / 1000);
        assertEquals("0:03", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        rig.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreToldKeptAndApplied() {
        // The preference file and its keys are the ones the screen writes shuffle and repeat modes
        // to.
        SharedPreferences prefs = screen.getSharedPreferences("com.brirolia.meliavideoshot.AudioActivity", 0);
        String[] tapped = rig.shuffleAndTapAMovedRow(screen);
        // The rig returns two titles after turning shuffle on and tapping a row whose place
        // changed; they must match.
        assertEquals("the row's track plays", tapped[0], tapped[1]);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());
        // Turning shuffle off from the menu must be written back as SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // One tap on the repeat indicator is expected to select repeating one song; the drawable
        // is checked by its resource id.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getRepeatMode());
    }

    private String shared() {
        // Fails unless the next started activity is a plain-text send, then returns its text.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatPlaysTheSelectedTrackOrTheRowsTrack() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing tapped yet, the share names the first row's track.
        assertEquals("Listening to Morning Tone", shared());
        list(screen).getChildAt(1).performClick();
        rig.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", shared());

        chooseFromRowMenu(screen, 2, "Share");
        // Sharing from the stream row's menu adds the stream's URI after the title.
        assertEquals("Listening to Melia Live http://localhost:8046/", shared());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Going to the current track is not supported yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReopenedScreenShowsThePlayersState() {
        list(screen).getChildAt(0).performClick();
        rig.runServices();
        rig.runFor(1000);
        tap(R.id.pause);
        // The pause at one second in happens before the screen is destroyed; the reopened screen
        // must read that state from the player.
        controller.pause().stop().destroy();
        rig.runServices();

        open();
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        // One second played of Morning Tone's five.
        assertEquals("0:01 0:05", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.play));
        rig.runFor(500);
        // The blink of the paused time resumes on the new screen.
        assertFalse(shown(screen, R.id.time_current));
    }

    @Test
    public void nextOnAReopenedScreenStepsFromTheTrackThePlayerMovedOnTo() {
        list(screen).getChildAt(0).performClick();
        rig.runServices();
        controller.pause().stop().destroy();
        rig.runServices();
        // 5500 ms runs past the end of the five-second Morning Tone, so the player moves on to
        // Evening Tone with no screen open.
        rig.runFor(5500);
        assertEquals("Evening Tone", rig.audio.getCurrentItem().title);

        open();
        tap(R.id.next);
        // Next steps from the player's track, Evening Tone, to Melia Live, not from the Morning
        // Tone that was last tapped.
        assertEquals("Melia Live", rig.audio.getCurrentItem().title);
    }

    @Test
    public void theRowMenuCarriesThePlayerEntries() {
        chooseFromRowMenu(screen, 1, "Play");
        rig.runServices();
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        rig.runFor(2000);
        // Two seconds in, "Back to the start" is expected to bring the position back to 0 seconds.
        chooseFromRowMenu(screen, 1, "Back to the start");
        rig.runServices();
        assertEquals(0, rig.audio.getPosition() / 1000);
        chooseFromRowMenu(screen, 1, "Pause");
        rig.runServices();
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getState());
        chooseFromRowMenu(screen, 1, "Stop");
        rig.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getState());
    }
}

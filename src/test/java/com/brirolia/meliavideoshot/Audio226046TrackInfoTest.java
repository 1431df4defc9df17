/*
 * Tests the track-info dialog of the Audio226046 screen. Choosing "Track info" from a row's
 * context menu shows a ProgressDialog while a lookup runs as the screen's pendingTask. When the
 * lookup ends, a dialog shows title, artist, album, year, stream status and description. Bundled
 * tracks take their tags from the MediaMetadataRetriever shadow, keyed by the asset's data source.
 * The live row reads the Shoutcast server's status page. A second local HttpServer serving a plain
 * HTML page checks that a stream with no status page is asked only once, and its latch holds the
 * answer back so a cancel can happen while the lookup waits.
 */
package com.brirolia.meliavideoshot;

import static com.brirolia.meliavideoshot.AudioScreenRig.chooseFromRowMenu;
import static com.brirolia.meliavideoshot.AudioScreenRig.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio226046TrackInfoTest {
    /**
     * The stream status lines are expected to be joined with the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    private AudioScreenRig rig;
    private ActivityController<Audio226046> controller;
    private HttpServer badServer;
    /**
     * Holds the second server's answer back; it has one count, so a single countDown releases
     * every held request.
     */
    private final CountDownLatch letGo = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        rig = new AudioScreenRig(R.string.Audio226046_shoutcast_url);
        controller = rig.open(Audio226046.class, 0);
    }

    @After
    public void tearDown() throws Exception {
        rig.stopShoutcast();
        if (badServer != null) {
            // Released before the server stops, so a handler still waiting on the latch can
            // finish.
            letGo.countDown();
            badServer.stop(0);
        }
    }

    /** Picks "Track info" from the row's context menu; returns the dialog that shows then. */
    private Dialog chooseTrackInfo(int row) {
        chooseFromRowMenu(controller.get(), row, "Track info");
        rig.runServices();
        // Right after the choice this is normally the ProgressDialog, which
        // cancellingTheWaitCancelsTheLookup relies on.
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog that follows the progress dialog once the lookup has ended. */
    private Dialog trackInfo(int row) throws InterruptedException {
        chooseTrackInfo(row);
        // The lookup runs off the main thread, so this polls until the progress dialog has been
        // replaced.
        rig.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year, stream status and description as the dialog shows them ("-": hidden). */
    private static String sections(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // A fixed section order. A hidden view gives "-", and each entry gets a leading '|' that
        // is cut off at the end, giving for example "Morning Tone|Melia Tones|Hours|2024|-|...".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            text.append('|').append((view.getVisibility() == View.VISIBLE) ? view.getText() : "-");
        }
        return text.substring(1);
    }

    /** Points the live row at a server whose page is no status page, answering once let go. */
    private AtomicInteger serveNoStatusPage(boolean holdBack) throws Exception {
        // Counts requests, so a test can show that a second lookup did not ask the server again.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the row's URI is built.
        badServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badServer.createContext("/", exchange -> {
            asked.incrementAndGet();
            try {
                if (holdBack) {
                    letGo.await();
                }
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange without an answer.
                return;
            }
            byte[] page = "<html><body>Not found</body></html>".getBytes("ISO-8859-1");
            // Status 200 with an HTML body that is no Shoutcast status page.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        badServer.start();
        ((AudioItem) list(controller.get()).getItemAtPosition(2)).uri = "http://localhost:" + badServer.getAddress().getPort() + "/";
        return asked;
    }

    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        // Keys a descriptor source by its offset alone, so the source built here equals the one
        // the screen builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        // Only the offset and length are needed, so the descriptor can be closed straight away.
        try (AssetFileDescriptor asset = rig.app.getAssets().openFd("Audio226046/morning_tone.wav")) {
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Melia Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The stream-status section stays hidden for a bundled track.
        assertEquals("Morning Tone|Melia Tones|Hours|2024|-|A one-second tone at 440 Hz.", sections(trackInfo(0)));
    }

    @Test
    public void showsTheStatusOfALiveStreamAndKeepsItThroughARotation() throws Exception {
        Dialog info = trackInfo(2);
        // The title, a blank line, then the server's listener counts, capacity and bitrate.
        String shown = "Melia Live" + NL + NL + "Melia Live|-|-|-|Online" + NL + "0 listening now (0 unique)" + NL + "Peak: 0 listeners"
                + NL + "Room for 8 listeners" + NL + "128 kbps|The live stream of the local Shoutcast server.";
        assertEquals(shown, sections(info));

        controller.recreate();
        rig.runServices();
        Dialog restored = ShadowDialog.getLatestDialog();
        // Recreating gives a new dialog object that is still showing with the same sections, so
        // the screen restores the dialog and its content.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals(shown, sections(restored));
    }

    @Test
    public void aStreamWithNoStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // false: the server answers at once.
        AtomicInteger asked = serveNoStatusPage(false);
        String shown = "Melia Live|-|-|-|-|The live stream of the local Shoutcast server.";
        Dialog info = trackInfo(2);
        assertEquals(shown, sections(info));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rig.runServices();

        assertEquals(shown, sections(trackInfo(2)));
        // One request in all: the screen remembered that this URI had no status page.
        assertEquals(1, asked.get());
    }

    @Test
    public void cancellingTheWaitCancelsTheLookup() throws Exception {
        // Held back, so the lookup is still waiting when the progress dialog is cancelled.
        serveNoStatusPage(true);
        Dialog progress = chooseTrackInfo(2);
        // Read before cancelling, so the task can be checked after the screen has let go of it.
        AsyncTask<?, ?, ?> lookup = controller.get().pendingTask;
        progress.cancel();
        rig.runServices();
        assertTrue(lookup.isCancelled());

        // Lets the held request finish, so the task ends after its cancel.
        letGo.countDown();
        rig.waitFor(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
        // The progress dialog is still the latest dialog: no info dialog followed, and the screen
        // does not count the info as showing.
        assertFalse(progress.isShowing() || controller.get().showingTrackInfo);
    }
}

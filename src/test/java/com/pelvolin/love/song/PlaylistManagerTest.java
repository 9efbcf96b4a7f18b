/*
 * Tests drive the playlist service with intents that carry an action and a filename, then check
 * three results: the broadcasts it sends, the playlist held by the manager, and the status kept in
 * shared preferences. A test usually seeds a track-less skeleton playlist, starts one or more
 * intents through the host, then reads the broadcasts from that step. Order matters: expanding
 * needs a skeleton already set, and loading needs an earlier save to the same file.
 */
package com.pelvolin.love.song;

import static com.pelvolin.love.song.Audio278356_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @After
    public void clearPlaylist() {
        // The playlist is reached through static calls, so resetting it after each test keeps one
        // test's playlist from leaking into the next.
        setPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(app, Audio278356_PlaylistManager.class).setAction(action).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Only the titles array varies, so a test can pass an array of another length. Saving after
     * expanding is on, so a successful expand yields two broadcasts, expanded then saved.
     */
    private Intent expand(int titlesResId, String filename) {
        return intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * The skeleton has an id and a name but no tracks. Its added time and default theme are set so
     * the expand test can check they survive expansion.
     */
    private void setSkeleton() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mine");
        builder.added = 42L;
        builder.defaultTheme = "dark";
        setPlaylist(builder.build());
    }

    // The only broadcast of the last step: its action and STATUS.
    private String onlyBroadcast() {
        List<Intent> broadcasts = host.newBroadcasts();
        assertEquals(1, broadcasts.size());
        Intent broadcast = broadcasts.get(0);
        // Joining action and status lets one assertEquals check both, and a broadcast with no
        // status reads as "null", as in the load test.
        return broadcast.getAction() + " " + broadcast.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandBuildsTheSkeletonWithTheArraysTracksAndSavesIt() {
        setSkeleton();
        host.start(expand(R.array.playlist_titles, "list.dat"));

        List<Intent> broadcasts = host.newBroadcasts();
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        Playlist playlist = getPlaylist();
        // Index 1 is the second track, whose title comes from the playlist_titles array.
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertEquals(42L, playlist.added);
        assertEquals("dark", playlist.defaultTheme);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void saveThenLoadGivesTheSameTracks() {
        setSkeleton();
        host.start(expand(R.array.playlist_titles, ""));
        host.start(intent(ACTION_SAVE, "list.dat"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, host.newBroadcasts().get(1).getAction());

        setPlaylist(null);
        host.start(intent(ACTION_LOAD, "list.dat"));
        assertEquals(BROADCAST_PLAYLIST_LOADED + " null", onlyBroadcast());
        assertEquals("track_2.mp3", getPlaylist().tracks.get(1).file);
        assertEquals("p1", getPlaylist().id);
    }

    @Test
    public void loadReportsStaleMissingNamelessAndBrokenFiles() throws Exception {
        setSkeleton();
        host.start(intent(ACTION_SAVE, "list.dat"));
        // Draining the save's broadcasts leaves only the load's for onlyBroadcast to see.
        host.newBroadcasts();
        // Sleeping 10 ms makes the saved file older than the 5 ms maximum age below, so that load
        // reports STALE.
        Thread.sleep(10);

        host.start(intent(ACTION_LOAD, "list.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED + " STALE", onlyBroadcast());
        host.start(intent(ACTION_LOAD, "none.dat"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED + " NOT_FOUND", onlyBroadcast());
        // An empty filename is sent as an error broadcast, while a file that does not exist is
        // sent as not loaded with NOT_FOUND.
        host.start(intent(ACTION_LOAD, ""));
        assertEquals(BROADCAST_ERROR + " ERROR_LOADING", onlyBroadcast());

        // Three raw bytes are not a saved playlist, so loading them gives not loaded with
        // ERROR_LOADING rather than an error broadcast.
        try (OutputStream out = app.openFileOutput("broken.dat", 0)) {
            out.write(new byte[] {1, 2, 3});
        }
        host.start(intent(ACTION_LOAD, "broken.dat"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED + " ERROR_LOADING", onlyBroadcast());
    }

    @Test
    public void expandFailsWithoutSkeletonOrWithArraysOfOtherLengths() {
        host.start(expand(R.array.playlist_titles, ""));
        assertEquals(BROADCAST_ERROR + " ERROR_EXPANDING", onlyBroadcast());

        setSkeleton();
        // This platform array's length differs from the other playlist arrays, so expanding fails
        // and the skeleton keeps no tracks.
        host.start(expand(android.R.array.emailAddressTypes, ""));
        assertEquals(BROADCAST_ERROR + " ERROR_EXPANDING", onlyBroadcast());
        assertTrue(getPlaylist().tracks.isEmpty());
    }

    @Test
    public void saveFailsWithoutPlaylistOrFilename() {
        host.start(intent(ACTION_SAVE, "list.dat"));
        assertEquals(BROADCAST_ERROR + " ERROR_SAVING", onlyBroadcast());

        setSkeleton();
        host.start(intent(ACTION_SAVE, ""));
        assertEquals(BROADCAST_ERROR + " ERROR_SAVING", onlyBroadcast());
    }

    @Test
    public void cancelEndsARunningExpandOrLoadOnce() {
        setSkeleton();
        Audio278356_PlaylistManager manager = host.service(Audio278356_PlaylistManager.class);
        // The cancel arrives through onStartCommand before onHandleIntent runs the work, so the
        // work sees it. Start ids 1 and 2 keep the two rounds apart.
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(expand(R.array.playlist_titles, ""));
        host.runUntilIdle();
        assertEquals(BROADCAST_ERROR + " CANCELLED_EXPANDING", onlyBroadcast());

        // A fresh service instance is used for the second round, cancelling a load this time.
        manager = host.service(Audio278356_PlaylistManager.class);
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
        manager.onHandleIntent(intent(ACTION_LOAD, "none.dat"));
        host.runUntilIdle();
        assertEquals(BROADCAST_ERROR + " CANCELLED_LOADING", onlyBroadcast());
    }

    @Test
    public void statusCallsReadTheStoredStatus() {
        setSkeleton();
        host.start(expand(R.array.playlist_titles, ""));
        assertEquals(PlaylistStatus.EXPANDED, readStatus(app));
        assertFalse(isLoadingOrExpanding(app));

        // Writing the STATUS key straight into the service's preferences sets states that a
        // finished run would not leave behind.
        app.getSharedPreferences("com.pelvolin.love.song.Audio278356.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(app));
        assertTrue(isLoadingOrExpanding(app));
        assertTrue(isSavingOrExpanding(app));
        app.getSharedPreferences("com.pelvolin.love.song.Audio278356.PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        // SAVING counts as saving or expanding, but not as loading or expanding.
        assertFalse(isExpanding(app));
        assertFalse(isLoadingOrExpanding(app));
        assertTrue(isSavingOrExpanding(app));
    }
}

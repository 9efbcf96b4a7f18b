/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intent
 * actions, and reports each outcome as a broadcast. onHandleIntent dispatches each action: load
 * reads a file through PlaylistFile and checks its age, expand builds a full Playlist from the
 * current skeleton plus four string-array resources, and save writes the shared playlist through
 * PlaylistFile. A successful load or expand publishes its result in a static field that clients
 * read with getPlaylist. Each status change is kept both in a field and in private shared
 * preferences, so other components can poll it through the static helpers. Cancel intents are
 * handled in onStartCommand as they arrive and set flags that the worker checks after a load or
 * expand finishes.
 */
package com.pelvolin.love.song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pelvolin.love.song.Playlist.PlaylistBuilder;
import com.pelvolin.love.song.Playlist.PlaylistBuilder.BuildState;
import com.pelvolin.love.song.Playlist.PlaylistFile;
import com.pelvolin.love.song.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand runs on the main thread while onHandleIntent runs on a single worker thread that
 * takes queued intents in arrival order, so fields touched by both are volatile.
 */
public class Audio278356_PlaylistManager extends IntentService {

    /**
     * Load, expand and save are queued for the worker, while cancel takes effect on arrival in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.pelvolin.love.song.Audio278356.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pelvolin.love.song.Audio278356.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pelvolin.love.song.Audio278356.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pelvolin.love.song.Audio278356.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go out with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS with the failing status
     * name and, when known, the filename or playlist id.
     */
    public static final String BROADCAST_ERROR = "com.pelvolin.love.song.Audio278356.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvolin.love.song.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvolin.love.song.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvolin.love.song.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvolin.love.song.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_MAX_AGE_MILLISECS is read as a long, and the four _RES_ID keys are string-array
     * resource ids used only by the expand action.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvolin.love.song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.pelvolin.love.song.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pelvolin.love.song.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvolin.love.song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.pelvolin.love.song.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvolin.love.song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.pelvolin.love.song.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvolin.love.song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.pelvolin.love.song.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key holding the last status name, written by setStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.pelvolin.love.song.Audio278356.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * broadcastError copies this value's name, so it must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and checked by the worker once a load or expand
     * returns.
     */
    private volatile boolean cancelled;

    // Playlist shared between the service and its clients.
    private static Playlist playlist;

    public Audio278356_PlaylistManager() {
        super("Audio278356_PlaylistManager");
    }

    /**
     * Returns whatever the last successful load or expand, or a call to setPlaylist, stored, or
     * null if nothing has.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component. It
     * gives UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((statusPreferences != null) && statusPreferences.contains(SHARED_PREFERENCES_STATUS)) {
            status = PlaylistStatus.valueOf(statusPreferences.getString(SHARED_PREFERENCES_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        Audio278356_PlaylistManager.playlist = playlist;
    }

    // Stores the status in the shared preferences so it can be read from other components.
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences statusPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor editor = statusPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                // commit saves synchronously before returning, so the stored status is already
                // updated when the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
     * Otherwise status goes SAVING then SAVED and BROADCAST_PLAYLIST_SAVED names the file; an
     * IOException from opening, writing, flushing or closing ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy and a cancel in onStartCommand can reach the file job
            // in progress.
            this.playlistFile = new PlaylistFile(playlist);
            PlaylistFile playlistFile = this.playlistFile;
            if (playlistFile != null) {
                playlistFile.state = FileState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    try {
                        // openFileOutput with MODE_PRIVATE replaces any existing file of that name
                        // in the app's files directory; with the buffer, bytes may reach the file
                        // only on flush.
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(dataOutputStream);
                        playlistFile.state = FileState.FINISHED;
                    } catch (IOException e) {
                        // Marks the file failed before the exception reaches the outer handler,
                        // which sets the status and broadcasts.
                        playlistFile.state = FileState.FAILED;
                        throw e;
                    } finally {
                        // A flush or close that fails also goes to the outer handler, so the save
                        // is reported as SAVED only if the stream closed without error. A failed
                        // flush still closes the stream.
                        if (dataOutputStream != null)
                            try {
                                dataOutputStream.flush();
                            }
                            finally {
                                dataOutputStream.close();
                            }
                    }
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Status comes from the field, so callers set it first; a null filename or id is left out of
     * the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These three helpers test one stored value, so once an expand ends in EXPANDED or an error
     * they all return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            isExpanding = true;

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            isLoadingOrExpanding = true;

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            isSavingOrExpanding = true;

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A file being saved keeps its state so it is not marked cancelled mid-write; an unfinished
     * read or build is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && ((playlistFile.state == FileState.PENDING) || (playlistFile.state == FileState.RUNNING)))
                playlistFile.state = FileState.CANCELLED;
        }

        if ((playlistBuilder != null) && ((playlistBuilder.state == BuildState.PENDING) || (playlistBuilder.state == BuildState.RUNNING)))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    /**
     * Replaced at the start of each load, save or expand; volatile because onStartCommand and
     * onDestroy on the main thread read them while the worker sets them.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING, without opening
                // any file.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the read returns and wins over its result, so
                    // even a loaded playlist is dropped and not published. The check also looks at
                    // a builder left from an earlier expand.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // No playlist follows STALE, NOT_FOUND, ERROR_LOADING or a read that did
                        // not finish; EXTRA_STATUS tells receivers which status was last set.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                        else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so receivers can fetch
                                // it with getPlaylist; the status stays FRESH.
                                setPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a skeleton from a prior load or setPlaylist; without one it
                // fails with neither filename nor id in the error.
                Playlist skeletonPlaylist = getPlaylist();
                if (skeletonPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String skeletonPlaylistId = skeletonPlaylist.id;
                    // Missing resource extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so senders must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag alone decides and
                    // savePlaylist then reports ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    if (cancelled) {
                        // Reported below, once.
                    }
                    else if (skeletonPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a cancel arriving mid-build
                            // can reach it through cancel().
                            playlistBuilder = new PlaylistBuilder(skeletonPlaylist.id, skeletonPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                PlaylistBuilder builder = playlistBuilder;
                                // Carries the skeleton's metadata over; only the tracks come from
                                // the resources.
                                builder.added = skeletonPlaylist.added;
                                builder.playOrder = skeletonPlaylist.playOrder;
                                builder.origin = skeletonPlaylist.origin;
                                builder.defaultTheme = skeletonPlaylist.defaultTheme;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation again wins over a finished build; the error names the skeleton
                    // id captured before building.
                    if (cancelled || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    }
                    else {
                        if (playlist != null) {
                            // Order matters: EXPANDED is stored and broadcast, the new playlist
                            // replaces the skeleton in the static field, then an optional save
                            // moves status through SAVING to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, skeletonPlaylistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null shared playlist or missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs as the intent arrives, ahead of the worker queue, so a long load or expand sees
            // the flag when it returns; stopSelf then leads to onDestroy, which cancels any
            // unfinished read or build.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = FileState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only if the read finished, was not cancelled and is fresh. Status ends as
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays as it was if the read was cancelled or
     * failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Sampled before reading, so time spent reading does not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && (playlistFile.state != FileState.FAILED)) {
                    long playlistAgeMillisecs = currentTimeMillis - playlistFile.timestampMillis;
                    // A max age of zero or less turns the check off. Example: now 100000,
                    // timestamp 40000, age 60000 ms, fresh under the one-day default of 86400000;
                    // a timestamp later than now gives a negative age and counts as stale.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}

/*
 * An immutable Playlist is made in one of two ways. PlaylistBuilder gathers tracks from parallel
 * arrays, or PlaylistFile reads the saved binary form, after which the Playlist constructor copies
 * its fields. Both helpers hold a volatile state that another thread may set to CANCELLED; their
 * track loops check it on every track and stop early. PlaylistFile.write and read must agree field
 * for field: timestamp, id, name, added, playOrder, defaultTheme, track count, then four strings
 * per track, each string led by a presence flag.
 */
package com.pelvolin.love.song;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. Built by PlaylistBuilder, written and read by
 * PlaylistFile.
 */
public class Playlist {

    public final String id;
    public final String name;
    public final long added;
    public final int playOrder;
    // Where the playlist came from; a loaded one gets the origin its loader gives.
    public final byte origin;
    public final String defaultTheme;
    public final List<Track> tracks;

    private Playlist(String id, String name, long added, int playOrder, byte origin, String defaultTheme,
            List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.added = added;
        this.playOrder = playOrder;
        this.origin = origin;
        this.defaultTheme = defaultTheme;
        // Wrapped unmodifiable over a private copy, so later changes to the builder's or the
        // file's list never reach the playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A cancelled PlaylistFile still yields a playlist, holding the tracks read before the cancel.
     */
    public Playlist(PlaylistFile playlistFile, Context context, byte origin) {
        this(playlistFile.id, playlistFile.name, playlistFile.added, playlistFile.playOrder, origin,
                playlistFile.defaultTheme, playlistFile.tracks);
    }

    /**
     * Any of the four fields may be null; PlaylistFile writes a null as an absent flag and reads
     * it back as null.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Builds a playlist on the worker thread. The main thread may cancel it meanwhile, and build()
     * then returns null.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until the first addTracks, then RUNNING while tracks are added, then FINISHED
         * after a build that was not cancelled. It becomes CANCELLED as soon as cancel is called.
         */
        public enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile BuildState state = BuildState.PENDING;

        /**
         * The caller sets these directly before build; any left unset stay 0 or null.
         */
        public long added;
        public int playOrder;
        public byte origin;
        public String defaultTheme;

        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();
        // Set when the arrays given to addTracks are not of one length.
        private boolean misaligned;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a builder cancelled before its first call stays
            // CANCELLED.
            if (state == BuildState.PENDING)
                state = BuildState.RUNNING;

            // A length mismatch adds nothing from this call, but tracks from earlier calls stay.
            // For example, 3 files with 2 titles marks the builder, and build then returns null.
            if ((files.length != titles.length) || (files.length != descriptions.length)
                    || (files.length != trackTypes.length)) {
                misaligned = true;
            }
            else {
                // A cancel during the loop stops it partway with some tracks added; build then
                // returns null anyway.
                for (int i = 0; (i < files.length) && !isCancelled(); i++)
                    tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            return this;
        }

        public Playlist build() {
            // One misaligned addTracks call is enough for null, even if later calls were aligned.
            if (isCancelled() || misaligned)
                return null;

            Playlist playlist = new Playlist(id, name, added, playOrder, origin, defaultTheme, tracks);
            // Checked again because cancel may land while the Playlist is being made. The playlist
            // is still returned, but the state stays CANCELLED.
            if (!isCancelled())
                state = BuildState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * The saved form of a playlist: the time it was written, its metadata and its tracks.
     */
    public static class PlaylistFile {

        /**
         * read moves PENDING to RUNNING and ends in FINISHED, in FAILED for any read error except
         * a missing file, or in CANCELLED.
         */
        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /**
         * write sets this to the current time; read sets it to the stored value.
         */
        public long timestampMillis;

        private String id;
        private String name;
        private long added;
        private int playOrder;
        private String defaultTheme;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistFile() {
        }

        /**
         * Copies every field except origin, which the saved form does not hold.
         */
        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            added = playlist.added;
            playOrder = playlist.playOrder;
            defaultTheme = playlist.defaultTheme;
            tracks.addAll(playlist.tracks);
        }

        /**
         * Writes in the exact order read expects and does not close the stream. Each call
         * refreshes timestampMillis to the time of writing.
         */
        public void write(DataOutputStream out) throws IOException {
            timestampMillis = System.currentTimeMillis();
            out.writeLong(timestampMillis);
            writeString(out, id);
            writeString(out, name);
            out.writeLong(added);
            out.writeInt(playOrder);
            writeString(out, defaultTheme);
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        // A missing file throws FileNotFoundException. A file that can't be read leaves FAILED.
        public void read(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so reading into a file already cancelled keeps
            // CANCELLED.
            if (state == FileState.PENDING)
                state = FileState.RUNNING;

            // try-with-resources closes the stream whether the read succeeds, fails or is
            // cancelled.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestampMillis = in.readLong();
                id = readString(in);
                name = readString(in);
                added = in.readLong();
                playOrder = in.readInt();
                defaultTheme = readString(in);
                int trackCount = in.readInt();
                // A negative count goes to FAILED through the catch below. A count larger than the
                // stored tracks ends in EOFException, which is also FAILED.
                if (trackCount < 0)
                    throw new IOException("Bad track count in " + filename);
                // Java evaluates arguments left to right, so the four readString calls fill file,
                // title, description and trackType in the order write stored them.
                for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
            } catch (IOException e) {
                // A missing file leaves the state at RUNNING, not FAILED; in both cases the
                // exception is rethrown.
                if (!(e instanceof FileNotFoundException))
                    state = FileState.FAILED;
                throw e;
            }

            // A cancel in the middle of the loop returns normally with fewer tracks and the state
            // CANCELLED.
            if (!isCancelled())
                state = FileState.FINISHED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // Each string is a boolean flag followed, when present, by writeUTF's two-byte length
            // and its modified UTF-8 bytes. For example, "ab" takes 1+2+2 = 5 bytes and null takes
            // 1. writeUTF throws UTFDataFormatException above 65535 encoded bytes.
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}

/*
 * Exercises AudioCacheService end to end under AppHost, against a real HTTP server on a loopback
 * port that serves a fixed map of paths to bodies. Before each test the service is bound through
 * its ServiceBinder, with a listener that records every status change in heard. Helpers build
 * action intents and reduce the service's broadcasts to short strings such as "STATUS_CHANGE
 * QUEUED", keeping the intents in broadcasts for checks on their extras. The tests cover binding,
 * downloads with and without overwrite, errors and cancels, deletion, and saving and loading the
 * cache.
 */
package com.pelvolin.love.song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys; the next constant is the prefix of the service's broadcast
     * actions, which events strips off.
     */
    private static final String EXTRA = "com.pelvolin.love.song.extra.";
    private static final String BROADCAST = "com.pelvolin.love.song.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * A concurrent map, because the server's handler threads read it while a test may replace a
     * body, as the overwrite test does.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private AudioCacheStore store;

    @Before
    public void startServerAndBind() throws IOException {
        served.put("/a.mp3", new byte[] {1, 2, 3});
        served.put("/b.mp3", new byte[] {4, 5});
        served.put("/page.html", "<html></html>".getBytes());
        // Port 0 lets the system pick a free port; uri reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served.get(path);
            // HTML gets a type with a charset parameter, which the downloader strips before it
            // compares. Every other path, including a missing one, is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (body == null) {
                // A length of -1 sends the 404 with no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        bind();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void bind() {
        // START comes first so the service exists in the host; onBind is then called directly on
        // that instance.
        host.start(action("START"));
        store = ((ServiceBinder<AudioCacheStore>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
        // Each change is recorded as status then URI, for example "QUEUED x".
        store.setListener((fromUri, status) -> heard.add(status + " " + fromUri));
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction("com.pelvolin.love.song.AudioCache.action." + name);
    }

    private void download(String uri, boolean overwrite, boolean autoplay) {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", autoplay));
    }

    /**
     * Stopping destroys the service and bind creates a new one, so everything the load brings back
     * must come from the file.
     */
    private void restartAndLoad(String filename) {
        host.stop(AudioCacheService.class.getName());
        bind();
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
    }

    // The service's broadcasts since the last call, each as its name and STATUS; kept in broadcasts.
    private List<String> events() {
        // Other broadcasts, such as FileDownloader's own, are left out here but still consumed
        // from host, so a later call never sees them.
        broadcasts.clear();
        List<String> events = new ArrayList<>();
        for (Intent broadcast : host.newBroadcasts()) {
            if (broadcast.getAction().startsWith(BROADCAST)) {
                broadcasts.add(broadcast);
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                events.add(broadcast.getAction().substring(BROADCAST.length()) + (status == null ? "" : " " + status));
            }
        }
        return events;
    }

    @Test
    public void aBoundClientGetsTheServiceAndHearsEachStatusChange() {
        // The binder hands back the service object itself, so store and the host's instance are
        // the same object.
        assertSame(host.service(AudioCacheService.class), store);
        store.setStatus("x", CacheItem.Status.QUEUED);
        // Runs whatever the status change set off before the broadcasts are read.
        host.runUntilIdle();

        assertEquals(Arrays.asList("QUEUED x"), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED"), events());
        assertEquals("x", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadFetchesIntoTheCacheOnceUnlessOverwritten() throws IOException {
        String a = uri("/a.mp3");
        download(a, false, true);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());
        // Index 4 is the DOWNLOADED broadcast, which carries the AUTOPLAY flag given at start.
        assertTrue(broadcasts.get(4).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(store.getFilePath(a));
        assertArrayEquals(served.get("/a.mp3"), Files.readAllBytes(file.toPath()));
        assertTrue(store.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, store.getStatus(a));

        download(a, false, false);
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());

        // A new body shows that overwrite fetches again. The same file object is read afterwards,
        // so the path must not change.
        served.put("/a.mp3", new byte[] {9});
        download(a, true, false);
        // Index 4 is again DOWNLOADED, after the same four events as the first run.
        assertEquals("DOWNLOADED", events().get(4));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(file.toPath()));
        // The READY from the second call sits between the two download runs, which makes seven
        // entries in all.
        assertEquals(Arrays.asList("QUEUED " + a, "DOWNLOADING " + a, "DOWNLOADED " + a, "READY " + a,
                "QUEUED " + a, "DOWNLOADING " + a, "DOWNLOADED " + a), heard);
    }

    @Test
    public void refusedTypesHttpErrorsAndDeadAddressesGiveError() throws IOException {
        // Binding and then closing a socket leaves a port with nothing listening, so the third URI
        // fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        // The three URIs give three kinds of failure: a text/html type, a 404 and a refused
        // connection. Each must end in ERROR with no file left behind.
        for (String uri : Arrays.asList(uri("/page.html"), uri("/missing.mp3"), "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3")) {
            download(uri, false, false);
            List<String> events = events();
            assertEquals(uri, "ERROR", events.get(events.size() - 1));
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, store.getStatus(uri));
            assertFalse(new File(store.getFilePath(uri)).exists());
        }

        // host.newBroadcasts is read directly, so an empty URI must produce no broadcast from any
        // service.
        download("", false, false);
        assertTrue(host.newBroadcasts().isEmpty());
    }

    @Test
    public void aStoppedDownloadIsCancelledAndLeavesNoFile() {
        String a = uri("/a.mp3");
        // downloadFile only records the FileDownloader start. getNextStartedService then takes it
        // off the queue, so the host never delivers it.
        host.service(AudioCacheService.class).downloadFile(a, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        // Stopping sets the downloader's cancelled flag. onHandleIntent then runs by hand on the
        // destroyed instance, so the copy loop ends at once and the CANCELLED path runs.
        host.stop(FileDownloader.class.getName());
        downloader.onHandleIntent(download);
        host.runUntilIdle();

        assertEquals(CacheItem.Status.CANCELLED, store.getStatus(a));
        assertFalse(new File(store.getFilePath(a)).exists());
        assertFalse(new File(store.getFilePath(a) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        String a = uri("/a.mp3");
        String b = uri("/b.mp3");
        download(a, false, false);
        download(b, false, false);
        // Drains the download broadcasts so that only the deletes' broadcasts are checked.
        events();

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", a));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), events());
        assertFalse(new File(store.getFilePath(a)).exists());
        assertFalse(store.isCached(a));
        // A deleted item keeps its record with status READY, but it is no longer cached.
        assertEquals(CacheItem.Status.READY, store.getStatus(a));

        File folder = new File(store.getFilePath(b));
        // Replaces b's file with a non-empty folder of the same name, so File.delete returns
        // false.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", b));
        assertEquals(Arrays.asList("ERROR"), events());
        // The expected message is the app's string resource formatted with the folder's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(b, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));

        // A deletion that ends after the service is destroyed.
        download(a, false, false);
        String path = store.getFilePath(a);
        // host.stop runs the queued tasks through runUntilIdle, so the deletion started here has
        // finished by the time stop returns.
        assertTrue(host.service(AudioCacheService.class).deleteFile(a));
        host.stop(AudioCacheService.class.getName());
        assertFalse(new File(path).exists());
    }

    @Test
    public void aSavedCacheLoadsBackIntoANewService() {
        // a gets a path, the available flag and a status, while b gets only a status; after the
        // reload a must be cached and b only in ERROR.
        store.setPath("a", "/x/a");
        store.setAvailable("a", true);
        store.setStatus("a", CacheItem.Status.DOWNLOADED);
        store.setStatus("b", CacheItem.Status.ERROR);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c.dat"));
        // contains rather than equals, because the STATUS_CHANGE broadcasts from the setters above
        // come first.
        assertTrue(events().contains("SAVED"));

        restartAndLoad("c.dat");
        assertEquals(Arrays.asList("LOADED"), events());
        assertEquals("/x/a", store.getFilePath("a"));
        assertTrue(store.isCached("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, store.getStatus("a"));
        assertFalse(store.isCached("b"));
        assertEquals(CacheItem.Status.ERROR, store.getStatus("b"));

        heard.clear();
        // The reloaded service still reports changes both to the listener set by bind and by
        // broadcast.
        store.setStatus("b", CacheItem.Status.READY);
        host.runUntilIdle();
        assertEquals(Arrays.asList("STATUS_CHANGE READY"), events());
        assertEquals(Arrays.asList("READY b"), heard);
    }

    @Test
    public void cacheFilesDefaultAndMissingOnesFailToLoad() {
        // With no FILENAME the save uses a default name, which comes back in the broadcast.
        host.start(action("SAVE_CACHE"));
        events();
        assertEquals("com.pelvolin.love.song_cache.dat", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));

        // A file that was never saved fails in the loader and is reported as ERROR.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "never.dat"));
        assertEquals(Arrays.asList("ERROR"), events());
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() {
        store.setStatus("a", CacheItem.Status.DOWNLOADED);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.saveCache("c.dat");
        service.loadCache("c.dat");
        // Both calls run before any idling, yet only one service start is recorded, so the load is
        // held back until the save ends.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());

        host.runUntilIdle();
        // LOADED is expected after SAVED, so the load reads the file the save has just written.
        assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADED", "SAVED", "LOADED"), events());
    }

    @Test
    public void destroyingTheServiceSavesTheLoadedCacheBack() {
        store.setStatus("a", CacheItem.Status.DOWNLOADED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c.dat"));
        restartAndLoad("c.dat");
        store.setStatus("a", CacheItem.Status.READY);

        // READY was set after the first reload with no explicit save, so finding it after the
        // second reload shows that destroying the service wrote the cache back to c.dat.
        restartAndLoad("c.dat");
        assertEquals(CacheItem.Status.READY, store.getStatus("a"));
    }
}

/*
 * Drives the app's services under Robolectric from a script file, one command per line. Each line
 * is split into words and turned into an Intent or a playlist, which goes to start, stop or
 * setPlaylist. runUntilIdle then loops until no work is left. In each pass it idles every
 * IntentService worker looper, runs queued AsyncTasks, idles the main looper, destroys services
 * that stopped themselves, and delivers the next recorded startService intent. Each broadcast is
 * printed as its action followed by its extras, sorted by key.
 */
package com.pelvolin.love.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start of the app here: plays Android's part, which Robolectric only records, and no more.
 * Run with -Dtest=AppHost -Dintents=FILE, a file of am-style lines:
 *   startservice -n .Service -a ACTION [--es|--ei|--el|--ez KEY VALUE]...  (VALUE @array/name: its id)
 *   stopservice -n .Service
 *   setplaylist ID NAME
 * After each line it hands every intent that the services started to the service it names, runs
 * their workers and the main looper until nothing is left, and prints each broadcast sent meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Matches either a double-quoted run, captured without the quotes in group 1, or a run of
     * non-space characters in group 2. For example, setplaylist p1 "My list" gives three words. A
     * quote cannot appear inside a quoted word.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, kept in creation order; that order decides which worker
     * runUntilIdle idles first.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Incremented before each delivery, so start ids begin at 1 and never repeat.
     */
    private int startId;
    /**
     * How many of the recorded broadcasts newBroadcasts has already returned.
     */
    private int broadcastsSeen;
    // AsyncTasks run here, off the main thread, when the host lets them.
    private final PausedExecutorService tasks = new PausedExecutorService();

    public AppHost() {
        // Set in the constructor, so every AsyncTask queues on tasks until runUntilIdle calls
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Test
    public void run() throws Exception {
        // The device's storage, kept after the run so that the cache folder can be looked at.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        // The intents system property must name the script; if it is unset, Paths.get fails here.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            List<String> words = new ArrayList<>();
            Matcher matcher = WORD.matcher(line);
            while (matcher.find())
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            // Blank lines and lines whose first word starts with # are skipped and print nothing.
            if (words.isEmpty() || words.get(0).startsWith("#"))
                continue;

            System.out.println("> " + line.trim());
            // start and stop both drain all follow-on work before the broadcasts below are
            // printed.
            if ("startservice".equals(words.get(0)))
                start(intent(words));
            else if ("stopservice".equals(words.get(0)))
                stop(intent(words).getComponent().getClassName());
            else if ("setplaylist".equals(words.get(0)))
                Audio278356_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(words.get(1), words.get(2)).build());
            else
                throw new IllegalArgumentException("Unknown command: " + line);

            for (Intent broadcast : newBroadcasts()) {
                StringBuilder text = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                if (extras != null)
                    for (String key : new TreeSet<>(extras.keySet()))
                        text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                System.out.println(text);
            }
        }
    }

    private Intent intent(List<String> words) {
        Intent intent = new Intent();
        // Words after the command are read as option and value pairs. An extra option also takes a
        // third word, hence the i++ below, and a missing word throws IndexOutOfBoundsException.
        for (int i = 1; i < words.size(); i += 2) {
            String option = words.get(i);
            String value = words.get(i + 1);
            if ("-n".equals(option)) {
                // Accepts both package/.Class and a bare class name. A leading dot gets the app's
                // package in front, so with package p, .FileDownloader becomes p.FileDownloader.
                String name = value.substring(value.indexOf('/') + 1);
                intent.setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
            }
            else if ("-a".equals(option)) {
                intent.setAction(value);
            }
            else {
                String extra = words.get(i + 2);
                // A value such as @array/name resolves to its resource id, or to 0 when there is
                // no such resource; other values are parsed as numbers. For --es the @ text is
                // kept as the string.
                long number = extra.startsWith("@") ? app.getResources().getIdentifier(extra.substring(1), null, app.getPackageName()) : 0;
                if ("--es".equals(option))
                    intent.putExtra(value, extra);
                else if ("--ei".equals(option))
                    intent.putExtra(value, extra.startsWith("@") ? (int) number : Integer.parseInt(extra));
                else if ("--el".equals(option))
                    intent.putExtra(value, extra.startsWith("@") ? number : Long.parseLong(extra));
                else if ("--ez".equals(option))
                    intent.putExtra(value, Boolean.parseBoolean(extra));
                else
                    throw new IllegalArgumentException("Unknown option: " + option);
                // Skips the extra's value word.
                i++;
            }
        }
        return intent;
    }

    /** The live instance of the service, created the first time it is asked for. */
    <T extends Service> T service(Class<T> serviceClass) {
        // onCreate runs only when the controller is first built; later calls return the same
        // instance until stop or a self-stop removes it.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    private Class<? extends Service> serviceClass(String className) {
        try {
            // asSubclass throws ClassCastException for a class that is not a Service.
            return Class.forName(className).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No service " + className, e);
        }
    }

    /** Hands the intent to its service's onStartCommand, then runs all that follows. */
    void start(Intent intent) {
        deliver(intent);
        runUntilIdle();
    }

    private void deliver(Intent intent) {
        // Calls onStartCommand directly instead of startService, so this start is not recorded and
        // runUntilIdle never delivers it a second time.
        service(serviceClass(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
    }

    void stop(String className) {
        // Removing the controller first means the next service call builds a fresh instance; a
        // class never started is simply skipped.
        ServiceController<? extends Service> controller = services.remove(serviceClass(className));
        if (controller != null)
            controller.destroy();
        runUntilIdle();
    }

    void runUntilIdle() {
        Intent started;
        do {
            // mServiceLooper is IntentService's private worker looper, read by reflection. Idling
            // it runs the queued onHandleIntent calls in place.
            for (ServiceController<? extends Service> controller : services.values())
                if (controller.get() instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            // Then the AsyncTask bodies, then the main looper, so onPostExecute callbacks and
            // anything they post run in the same pass.
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();

            // A service that stopped itself is destroyed, as Android does once its work is done.
            for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> controller = i.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    i.remove();
                    controller.destroy();
                }
            }

            // Starts requested by the services are taken one per pass, so a new worker runs in the
            // next pass. The loop continues while a start was found or tasks are still queued.
            started = shadowOf(app).getNextStartedService();
            if (started != null)
                deliver(started);
        } while (started != null || tasks.hasQueuedTasks());
    }

    /** The broadcasts sent since the last call. */
    List<Intent> newBroadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Copied because the shadow's list keeps growing; broadcastsSeen then marks where the next
        // call begins.
        List<Intent> fresh = new ArrayList<>(all.subList(broadcastsSeen, all.size()));
        broadcastsSeen = all.size();
        return fresh;
    }
}

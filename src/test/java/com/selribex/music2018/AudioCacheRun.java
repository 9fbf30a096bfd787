/*
 * Drives AudioCacheService under Robolectric from semicolon-separated commands and does the
 * system's work: it starts each service the app asks for, runs the paused AsyncTasks, idles the
 * main looper and prints each broadcast. After each command, settle steps until everything started
 * has stopped, except running downloads; the final settle waits for those too. The tests reuse
 * bind, command, settle, until and sent on the same host.
 */
package com.selribex.music2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs AudioCacheService in Robolectric, its host here, and plays Android's part.
 * mvn -q test -Dtest=AudioCacheRun -Dcommands="START; DOWNLOAD uri; STATUS uri; ..." (see README)
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
    /**
     * AsyncTasks wait here instead of running, so step decides when they run and settle can see
     * whether any are left.
     */
    final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Every helper service built by step, kept so settle can check which have stopped themselves.
     */
    final List<Service> started = new ArrayList<Service>();
    AudioCacheService service;
    /**
     * How many broadcasts have been printed, so step prints each one once.
     */
    int printed;

    @Test
    public void commands() {
        bind();
        for (String command : System.getProperty("commands", "").split(";")) {
            if (command.trim().length() > 0) {
                command(command.trim().split("\\s+"));
            }
        }
        settle(true);
    }

    /**
     * Creates the service and binds to it through its CacheBinder
     */
    AudioCacheService bind() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // onBind is called directly on the created service, and its binder is cast to CacheBinder
        // to reach the service object.
        service = ((CacheBinder) controller.create().get().onBind(new Intent())).getService();
        return service;
    }

    void command(String... words) {
        // A missing argument becomes the empty string, e.g. "START" alone gives FILENAME "".
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "START": case "SAVE_CACHE": case "LOAD_CACHE":
                start(intent(words[0]).putExtra("com.selribex.music2018.extra.FILENAME", arg));
                break;
            case "SET_ITEM":
                start(intent(words[0]).putExtra("com.selribex.music2018.extra.FROM_URI", arg)
                        .putExtra("com.selribex.music2018.extra.PROGRESS", Integer.parseInt(words[2]))
                        .putExtra("com.selribex.music2018.extra.STATUS", words[3]));
                break;
            case "DOWNLOAD": case "DELETE":
                start(intent(words[0]).putExtra("com.selribex.music2018.extra.FROM_URI", arg)
                        .putExtra("com.selribex.music2018.extra.OVERWRITE", words.length > 2 && Boolean.parseBoolean(words[2])));
                break;
            case "QUEUE":
                service.queueItem(arg);
                break;
            case "CANCEL":
                service.cancelDownload(arg);
                break;
            case "STATUS":
                System.out.println(arg + " " + service.getStatus(arg) + " cached=" + service.isCached(arg) + " path=" + service.getPath(arg));
                break;
            case "STOP":
                controller.destroy();
                break;
            default:
                System.out.println("unknown command: " + String.join(" ", words));
        }
        // Downloads are not waited for here, so a later CANCEL can still reach one that is
        // running.
        settle(false);
    }

    static Intent intent(String action) {
        return new Intent("com.selribex.music2018.AudioCache.action." + action);
    }

    /**
     * Hands the service one of its intents, as startService does
     */
    void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 0);
    }

    /**
     * Plays Android's part once: builds and starts each service that was asked for, runs the
     * AsyncTasks and delivers the broadcasts, printing each that the app sent
     */
    void step() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each requested service is built from its component's class name and started with
                // start id 1.
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        for (List<Intent> sent = shadowOf(app).getBroadcastIntents(); printed < sent.size(); printed++) {
            System.out.println(sent.get(printed).getAction() + " " + sent.get(printed).getExtras());
        }
    }

    /**
     * Steps until all that was started has ended, running downloads aside unless downloads is set
     */
    void settle(boolean downloads) {
        until(() -> {
            for (Service service : started) {
                // Downloads run on their own threads and stop only when the thread ends, so
                // leaving them out lets a command return while a slow download goes on.
                if (!shadowOf(service).isStoppedBySelf() && (downloads || !(service instanceof FileDownloader))) {
                    return false;
                }
            }
            // Besides that, the looper must be idle, no task queued and no service start waiting,
            // since any of these can lead to more broadcasts.
            return shadowOf(Looper.getMainLooper()).isIdle() && !tasks.hasQueuedTasks()
                    && shadowOf(app).peekNextStartedService() == null;
        });
    }

    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // step runs once before the first check, so even an already met condition gets one round
        // of delivery; polling is every 10 ms, for at most 20 seconds.
        for (step(); !done.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * @return Intent the last broadcast sent with the action (the package name left out), or null
     */
    Intent sent(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            // Searching from the end gives the newest match, e.g. the second DOWNLOADED after two
            // downloads.
            if (sent.get(i).getAction().equals("com.selribex.music2018." + action)) {
                return sent.get(i);
            }
        }
        return null;
    }
}

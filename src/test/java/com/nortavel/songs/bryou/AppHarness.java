package com.nortavel.songs.bryou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would under Robolectric: the screen, the services it binds, and every
 * service the app starts (Robolectric only records startService). Each media source plays 3 s.
 * serve() answers for the sample's remote files on localhost:8765.
 */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    ActivityController<Audio614647> controller;
    Audio614647 activity;
    HttpServer server;

    AppHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindable(new Intent("com.nortavel.songs.bryou.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.nortavel.songs.bryou.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private Service service(String className) {
        try {
            return service(Class.forName(className).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen as the launcher does and lets it settle. */
    Audio614647 start() {
        controller = Robolectric.buildActivity(Audio614647.class).setup();
        activity = controller.get();
        drain();
        return activity;
    }

    /** Delivers one start intent to its service; an IntentService's work is waited for. */
    void deliver(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    void drain() {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    /** Drains until the condition holds, for work on background threads; fails after 10 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            drain();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves the sample's remote files and the stream's status page on localhost:8765. */
    HttpServer serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        byte[] audio = new byte[4096];
        handle("/song.mp3", 200, "audio/mpeg", audio);
        handle("/song2.mp3", 200, "audio/mpeg", audio);
        handle("/stream", 200, "audio/mpeg", audio);
        handle("/7.html", 200, "text/html",
                "<html><body>5,1,9,100,4,128,Tune, live</body></html>".getBytes());
        server.start();
        return server;
    }

    /** Answers a path of the server with a fixed response. */
    void handle(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Ends the screen, the services and the server, and forgets the app's static state. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        if (server != null) {
            server.stop(0);
        }
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio614647_PlaylistManager.setCurrentPlaylist(null);
    }
}

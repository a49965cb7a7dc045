package com.nortavel.songs.bryou;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than AudioCacheService's current one.
 * SET_DOWNLOADED takes the map registered under AUDIO_CACHE_FILENAME, or reads it from that app
 * file (a new map when there is none), marks KEY downloaded and kept at PATH, writes the file and
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started
 * with startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.nortavel.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nortavel.songs.bryou.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.nortavel.songs.bryou.extra.KEY";
    private static final String EXTRA_PATH = "com.nortavel.songs.bryou.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.nortavel.songs.bryou.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts empty.
                }
            }
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)))) {
                map.write(out);
            }
            broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Each load request is handled on the IntentService's worker thread, one at a time. The outcome
 * returns only as a local broadcast whose action is BROADCAST_PREFIX plus the result, so callers
 * must register their receiver before starting the service.
 */
package com.nortavel.songs.bryou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map, registers it with
 * AudioCacheService.registerMap under that name and broadcasts LOADED; FILE_NOT_FOUND when there
 * is no such file, ERROR when it cannot be read. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.nortavel.songs.bryou.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nortavel.songs.bryou.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.nortavel.songs.bryou.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, since AudioCacheMap.getDirectory takes its context
        // from ConnectivityChecker.getContext().
        ConnectivityChecker.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            // Registered only after read returns, so a file with an unknown format version or
            // state ends as ERROR with no map registered.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed back as false when the request did not carry the flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Saves one registered cache map to a private app file on the IntentService's worker thread and
 * reports only by local broadcast. AudioCacheUpdater reuses buildNotification for its own
 * foreground notice. AudioCacheMap.write is synchronized, so receivers that change the map on the
 * main thread wait until the whole map is written.
 */
package com.nortavel.songs.bryou;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerMap) to the app file
 * of that name and broadcasts SAVED or ERROR with the FILENAME. It is started with
 * startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.nortavel.songs.bryou.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.nortavel.songs.bryou.AudioCacheSaver.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        // Called in onCreate, before any intent is handled, because a service started with
        // startForegroundService must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    /**
     * Builds the quiet notification of the cache services on the "audio_cache" channel, creating
     * the channel when it is missing.
     */
    static Notification buildNotification(Service service) {
        // Notification channels exist only from Android O on; on older versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once and is then shared by the saver and the updater.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when nothing is registered under the name; result then stays ERROR and no file is
        // opened.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier file of that name. Try-with-resources closes the
            // stream even when write throws.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)))) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

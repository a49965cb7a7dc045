/*
 * Runs download requests one at a time on the IntentService worker thread, while cancel requests
 * act at once from the main thread. onStartCommand records each cancel's time in the shared
 * cancels map and disconnects the running connection. The same cancel intent is then queued like a
 * download, and when the worker reaches it, it clears its own entry. download checks isCancelled
 * before connecting, after every read, when a read fails and before renaming, so a cancelled
 * download deletes its temp file and reports CANCELLED rather than ERROR.
 */
package com.nortavel.songs.bryou;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, through a temporary file beside the
 * target, and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts. The CANCEL action is handled in onStartCommand, so it reaches a running download:
 * it cancels the downloads of that uri requested before it, running or still queued.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.nortavel.songs.bryou.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.nortavel.songs.bryou.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.nortavel.songs.bryou.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.nortavel.songs.bryou.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.nortavel.songs.bryou.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.nortavel.songs.bryou.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.nortavel.songs.bryou.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.nortavel.songs.bryou.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.nortavel.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.nortavel.songs.bryou.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.nortavel.songs.bryou.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.nortavel.songs.bryou.extra.ERROR_MESSAGE";

    /**
     * Minimum gap between PROGRESS broadcasts while bytes are arriving.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Cancel requests: uri -> time of the request; downloads of the uri asked for before it end. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Written by the worker thread for the download in progress and read by onStartCommand on the
     * main thread, hence volatile; both are null between downloads.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel is seen even while
        // the worker is blocked inside a download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A newer cancel for the same uri overwrites the older time; without a TIMESTAMP
                // extra the current time is used.
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                // A stalled read of the running download ends when its connection is closed.
                HttpURLConnection connection = runningConnection;
                if (uri.equals(runningUri) && connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The superclass queues every intent, cancels included, so onHandleIntent later sees the
        // cancel in its place among the downloads.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download requested before this cancel has been handled by now.
            if (fromUri != null) {
                // Removes the entry only while it still holds this cancel's time, so a newer
                // cancel stays in force: after cancels at 100 and then 200 the map holds 200,
                // handling the 100 cancel removes nothing, and handling the 200 cancel removes it.
                cancels.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
            return;
        }
        download(intent, fromUri);
    }

    private void download(Intent intent, String fromUri) {
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // A request already covered by a recorded cancel ends here without connecting.
        if (isCancelled(fromUri, requestTime)) {
            broadcastCancelled(fromUri, cacheFilename);
            return;
        }

        Intent downloading = newBroadcast("DOWNLOADING", fromUri, cacheFilename);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        send(downloading);

        File target = new File(toPath);
        // The target path only appears once the data is complete, through the rename below.
        File temp = new File(toPath + ".part");
        // runningUri is set before the connection exists; a cancel that arrives before
        // runningConnection is set finds no connection to close and is caught by the isCancelled
        // checks instead.
        runningUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            runningConnection = connection;
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            int code = connection.getResponseCode();
            // Only 2xx is accepted; a 404, for example, becomes an ERROR whose message is "HTTP
            // 404" followed by the server's reason phrase.
            if (code < 200 || code >= 300) {
                broadcastError(fromUri, cacheFilename, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = getMimeType(connection.getContentType());
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The header has already been lower-cased and stripped of parameters, so "Audio/MPEG;
            // charset=x" is compared as "audio/mpeg"; list entries must be lower case to match.
            if (refused != null && mimeType != null && refused.contains(mimeType)) {
                broadcastError(fromUri, cacheFilename, "Unacceptable content type " + mimeType);
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // The first chunk is reported at once, later ones at most every PROGRESS_INTERVAL_MILLIS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read returns, so once data is flowing a cancel takes
                    // effect within one chunk, and the chunk just read is not written.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(fromUri, toPath, cacheFilename, bytes, total);
                        lastProgressTime = now;
                    }
                }
            } catch (IOException e) {
                // A cancel disconnects the connection, which makes a blocked read throw; such a
                // failure is treated as a cancellation, while any other failure goes on to the
                // outer catch.
                if (!isCancelled(fromUri, requestTime)) {
                    throw e;
                }
                cancelled = true;
            }

            // Checks again to catch a cancel recorded after the final read.
            if (cancelled || isCancelled(fromUri, requestTime)) {
                temp.delete();
                broadcastCancelled(fromUri, cacheFilename);
                return;
            }
            // Sent unconditionally so receivers see the final byte count, even when the last chunk
            // fell inside the throttle interval.
            broadcastProgress(fromUri, toPath, cacheFilename, bytes, total);

            // A failed rename becomes an IOException, so the catch below deletes the temp file and
            // reports ERROR.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }

            Intent done = newBroadcast("DOWNLOADED", fromUri, cacheFilename);
            done.putExtra(EXTRA_TO_PATH, toPath);
            done.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                done.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            send(done);
        } catch (IOException | RuntimeException e) {
            // Every failure after the DOWNLOADING broadcast removes the partial file; if a cancel
            // was recorded meanwhile, the failure is reported as CANCELLED instead.
            temp.delete();
            if (isCancelled(fromUri, requestTime)) {
                broadcastCancelled(fromUri, cacheFilename);
            } else {
                broadcastError(fromUri, cacheFilename, e.toString());
            }
        } finally {
            // Cleared before the connection is closed, so a cancel arriving later no longer
            // reaches this finished download.
            runningUri = null;
            runningConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = uri != null ? cancels.get(uri) : null;
        // A cancel at the same time as the request also covers it: a request at 100 is cancelled
        // by a cancel at 100 or later, but not by one at 99.
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Returns the lower-case media type of a Content-Type header without its parameters.
     */
    private static String getMimeType(String contentType) {
        // With no Content-Type header the result is null, and the refused-type check is skipped.
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    private Intent newBroadcast(String name, String fromUri, String cacheFilename) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        return intent;
    }

    private void broadcastProgress(String fromUri, String toPath, String cacheFilename, long bytes, long total) {
        Intent intent = newBroadcast("PROGRESS", fromUri, cacheFilename);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent);
    }

    private void broadcastCancelled(String fromUri, String cacheFilename) {
        send(newBroadcast("CANCELLED", fromUri, cacheFilename));
    }

    private void broadcastError(String fromUri, String cacheFilename, String message) {
        Intent intent = newBroadcast("ERROR", fromUri, cacheFilename);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

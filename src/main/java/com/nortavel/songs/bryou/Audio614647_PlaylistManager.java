/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current playlist to a private
 * file. CANCEL is acted on at once in onStartCommand on the main thread. The volatile fields
 * cancelled, playlistFile and expander carry that cancellation to the running work. Each step
 * stores its progress as a PlaylistStatus in a field and in private SharedPreferences under
 * "STATUS", so the static query methods work without an instance. Results leave as local
 * broadcasts under the action prefix. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come first.
 */
package com.nortavel.songs.bryou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614647_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance within the process; replaced on a successful
     * LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned during EXPAND so onStartCommand and onDestroy, on the main thread, can cancel it.
     */
    private volatile Playlist.Expander expander;

    /**
     * The file of the current LOAD or SAVE, kept in a field so cancellation can mark its state.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.LOAD",
                    null, context, Audio614647_PlaylistManager.class);

        intent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", filename);

        // Zero turns off the age check in loadPlaylist; a LOAD intent without this extra gets 24
        // hours instead.
        long maxAgeMillisecs = 0L;   // means any age
        intent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, ends in FAILED, is stale, or throws. A cancelled or
     * FAILED file leaves the status at the caller's LOADING; the other outcomes set FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {

            // Taken before loading, so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);
            if (playlistFile.isCancelled())
                return null;

            boolean isErrorFileState = playlistFile.state == Playlist.PlaylistFile.FileState.FAILED;
            if (isErrorFileState) {
                return null;
            }

            long ageMillisecs = now - playlistFile.timestampMillis;

            // A timestamp in the future (negative age) is also stale. Example: max 86400000 and a
            // file 25 hours old gives 90000000 > max, so STALE.
            if (maxAgeMillisecs > 0L && (ageMillisecs < 0  || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing was ever stored; Enum.valueOf throws IllegalArgumentException if
     * the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.nortavel.songs.bryou.Audio614647.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public Audio614647_PlaylistManager() {
        super("Audio614647_PlaylistManager");
    }

    /**
     * Every broadcast action is this prefix plus "broadcast." and a name, such as broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.nortavel.songs.bryou.Audio614647.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist or a null or empty name fails at once. Otherwise the file is written in
     * app-private mode, replacing any old one, and ends in SAVED with a PLAYLIST_SAVED broadcast,
     * or ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) {
            return;
        }

        try {

            // RUNNING lets a CANCEL from onStartCommand see an active write; onDestroy leaves it
            // alone while the status is SAVING.
            playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;

            DataOutputStream dataOutputStream = null;

            try {

                dataOutputStream = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));

                playlistFile.write(dataOutputStream);

                playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
            } catch (IOException ioEx) {
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;

                // Rethrown so the outer catch routes to the ERROR_SAVING path below, after the
                // finally block runs.
                throw  ioEx;
            }
            finally {
                if (dataOutputStream != null) {
                    // Nested finally closes the stream even if flush throws; an exception from
                    // either also reaches the outer catch.
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio614647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcastIntent);
            // Skips the shared error tail below, which only the catch path reaches.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from elsewhere sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.nortavel.songs.bryou.Audio614647.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which step failed; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(Audio614647_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
        // Created here, before any onHandleIntent call, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running file is marked CANCELLED on shutdown, except while the status is
        // SAVING, so a write in progress keeps its state.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if ((expander != null) && ((expander.expandState == Playlist.Expander.ExpandState.PENDING)
                || (expander.expandState == Playlist.Expander.ExpandState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.LOAD".equals(action)) {

            // Stored before the filename check, so an empty name moves LOADING straight to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            long twentyFourHoursAsMillisecs = 86400000L;
            String filename = intent.getStringExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("com.nortavel.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS", twentyFourHoursAsMillisecs);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any of the three cancel signals wins over a loaded result: the playlist is dropped
            // and CANCELLED_LOADING reported.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null) {
                    // announce the newly loaded playlist as the current one
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio614647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a
            // FAILED file reports the unchanged LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio614647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // An absent extra gives id 0, which Resources.getStringArray rejects with
            // Resources.NotFoundException.
            int fileResId = intent.getIntExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILES_RES_ID", 0);
            int titleResId = intent.getIntExtra("com.nortavel.songs.bryou.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionResId = intent.getIntExtra("com.nortavel.songs.bryou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int streamTypeResId = intent.getIntExtra("com.nortavel.songs.bryou.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null one keeps the flag, and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false :
                    intent.getBooleanExtra("com.nortavel.songs.bryou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist  = null;

            // A CANCEL earlier on this instance ends the step here, with one ERROR broadcast.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building, so a CANCEL arriving during addTracks
                    // or build can reach it.
                    expander = new Playlist.Expander(playlist.id, playlist.title);
                    if (expander != null) {

                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descriptionResId);
                        String[] streamTypes = resources.getStringArray(streamTypeResId);

                        // Metadata the expander is not given in its constructor is copied from the
                        // source playlist.
                        expander.source = playlist.source;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        expander.notes = playlist.notes;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, streamTypes).build();
                    }
                }
            }

            // A cancel during the build discards any playlist it produced and reports
            // CANCELLED_EXPANDING.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; currentPlaylist and the EXPANDED broadcast follow.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio614647_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                // to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING and an ERROR broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
     * instead of waiting behind it. The CANCEL intent itself is still queued and is a no-op in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                "com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

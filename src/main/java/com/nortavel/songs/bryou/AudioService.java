package com.nortavel.songs.bryou;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist it holds with a MediaPlayer: an asset item from the
 * app's assets, a remote item from its cached local file when the cache holds it complete, else
 * from its URL. It is driven by the action intents returned by {@link #getPlayAction()} and its
 * siblings, and reports every change as a local broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). At the end of a track it moves on by the playlist's
 * repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.nortavel.songs.bryou.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.nortavel.songs.bryou.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.nortavel.songs.bryou.audio.action.STOP";
    private static final String ACTION_NEXT = "com.nortavel.songs.bryou.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.nortavel.songs.bryou.audio.action.PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.nortavel.songs.bryou.broadcast.";
    private static final String EXTRA_PREFIX = "com.nortavel.songs.bryou.extra.";

    /** The shared cache map that downloaded tracks are recorded in. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls; null when none runs. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms, when a resume is requested. */
    int startPosition;
    private boolean resumeRequested;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The item in the player and its index in the playlist. */
    private AudioItem currentItem;
    private int playerIndex = -1;

    /** The playlist and track a PLAY waits for while the manager loads the playlist. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Handles the actions; START only starts the service. A PLAY that comes with a playlist load
     * intent while no playlist is held first has the manager load it, and the track is played
     * once {@link #onPlaylistLoaded(Playlist)} hands the playlist over.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (playlist == null && loadIntent != null) {
                pendingPlaylistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Called by the playlist manager when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist manager when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** The manager calls from its worker thread; the playlist is taken on the main thread. */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Plays the track a PLAY waits for when this is its playlist; otherwise a new instance of the
     * held playlist replaces it, keeping the current track.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingTrackIndex);
        } else if (playlist != null && playlist.isSameAs(newPlaylist)) {
            newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
            setPlaylist(newPlaylist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the item in the player is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.mediaType.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the item in the player, or no_track when there is none. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track and reports the new position. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise makes the index current
     * and plays it. With no valid index it starts at the first track in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == State.Paused && index == playerIndex) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        if (!playlist.isValidIndex(index)) {
            playlist.next(Playlist.Trigger.MANUAL);
        }
        playCurrent();
    }

    /** Loads the playlist's current item into the player and starts preparing it. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        currentItem = item;
        playerIndex = playlist.getCurrentIndex();

        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            String cachedPath = getCachedPath(item.uri);
            player.setDataSource(cachedPath != null ? cachedPath : item.uri);
        }
    }

    /** The local file of the uri when the shared cache holds it complete and it exists. */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Starts the prepared track, at startPosition when a resume was requested. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeRequested && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        resumeRequested = false;
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's modes, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops and reports that the item in the player cannot be played. */
    private void fail() {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        playerIndex = -1;
    }

    /** Sets the state, in the playlist too, and broadcasts it. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

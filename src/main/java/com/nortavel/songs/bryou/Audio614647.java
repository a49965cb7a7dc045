/*
 * Shows one playlist with playback controls, drives playback through a bound AudioService, and
 * handles downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or, when Playlist.isExpandable holds, asks Audio614647_PlaylistManager to load
 * or expand it. PlaylistManagerReceiver later installs that result, hands it to the playback
 * service and refreshes the list. Playback buttons and many context menu entries become service
 * intents, and AudioServiceReceiver turns the service's broadcasts back into title, time, seek bar
 * and play/pause changes. onStart binds both services and registers three local receivers, onStop
 * undoes each step, and shuffle and repeat choices persist in shared preferences.
 */
package com.nortavel.songs.bryou;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click, track click and track context menu listener, so the control
 * buttons and the AudioListAdapter call straight back into onClick, onTrackClick and
 * onCreateTrackContextMenu on this instance.
 */
public class Audio614647 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Playlist file name sent with every load, save and expand request to the playlist manager,
     * and passed to createLoadIntent when building the download-and-play intent.
     */
    public static final String FILENAME = "Audio614647_playlist.json";
    /**
     * Returned as the analytics activity type, and lowercased with "_event" appended by
     * getAnalyticsEventName.
     */
    public static final String ANALYTICS_PREFIX = "Audio";

    private static boolean initialized = true;
    /**
     * Static, so one ParentNavigation instance serves every instance of this screen;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigation helper = new AndromoActivity.ParentNavigation();

    /**
     * Fallback repeat mode; getSavedRepeatMode passes its name as the preference default, so a
     * fresh install reads OFF.
     */
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    /**
     * Fallback shuffle mode, used as the preference default by getSavedShuffleMode and applied by
     * the shuffle_mode_off menu entry.
     */
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * When true, the next service connection or playlist refresh starts playback at track 0 and
     * then clears this; autoPlayTrack takes priority over it in both places.
     */
    private boolean refreshPending;
    private boolean retained;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried across recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while a refresh animation is wanted but the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean progressRunning;
    private boolean shareButtonShown = true;

    /**
     * True while track info dialog 2 is up; it is saved across recreation, and onCreate then loads
     * the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The info fields are filled by showTrackInfo, read by updateInfoViews when dialog 2 is
     * prepared, and saved and restored with the instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved only while the dialog shows, so it
     * restores as 0 otherwise.
     */
    int trackInfoScrollY;
    /**
     * Track whose info dialog 3 is fetching; onPrepareDialog(3) reads it, and it is cleared on
     * result, cancel, load failure and onDestroy. A restored non-null value also counts as
     * restoring the info dialog in onCreate.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastHtml; an equal uri skips the network
     * fetch and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once by
     * onServiceConnected or refreshPlaylistView and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist comes from the playlist manager rather than being built statically; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The screen's playlist. onServiceConnected and the manager broadcasts may replace it with
     * another instance, including the service's own when isSameAs matches, so the adapter and
     * service can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Dark toolbar color from onToolbarSwatchReady, painted onto the music controls panel.
     */
    private int toolbarColor;
    /**
     * ARGB white at alpha 0xDF (223 of 255) until applyThemeColors replaces it; used for play,
     * pause, time and title, and for active shuffle or repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation so the title survives a rotation.
     */
    private String statusText;

    /**
     * The refresh menu item, or null when the menu has not been created or has no refresh entry;
     * start and stop of the refresh animation act on it.
     */
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast so repeated feedback replaces the text instead of queuing
     * messages.
     */
    private Toast toast;
    /**
     * Cache reconciliation started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * These four flags gate both the context menu entries and their handlers.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Position of this class in R.array.activity_000_classes, -1 until found or when absent;
     * ActivityTitles.getTitle uses it for the default share text.
     */
    int activityIndex = -1;
    /**
     * These two carry a pending "set as sound" request across the settings screen and the
     * permission dialogs; -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    /**
     * Codes 1 to 3 serve both as permission request codes and as the value of
     * permissionRequestCode, so one switch maps each to its RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the write settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Local broadcasts from the services arrive through this manager; the three receivers are
     * registered and unregistered on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding is set before bindService and serviceBound on connection, so onStart does not
     * bind twice and onStop unbinds even before the connection completes.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Connects the playback service and reconciles its playlist with this screen's one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The service is reached through the binder's serviceReference rather than the binder
            // itself; audioService is null-checked afterwards.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Called before the playlist is reconciled, so the controls reflect whatever the
            // service is already playing.
            updatePlaybackUi();

            // Resume the blinking time display if this playlist is paused.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A paused service playing this playlist restarts the blinking time that onStop
                // stopped.
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
            }

            // Pick up the playlist the service may already have, or hand it
            // ours if it has none yet.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist gets ours; a non-empty one that isSameAs
                // ours replaces our reference; any other playlist is left untouched, so another
                // screen's playback continues.
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // The playback service has not yet loaded a playlist, so
                    // start it with ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);

                } else if (playlist.isSameAs(loadedPlaylist)) {
                    // Taking the service's instance means both sides share one current index and
                    // state from here on.
                    playlist = loadedPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);

                    // Notify the adapter or the list will not be correct.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }

                // The intent's track is played first; both autoPlayTrack and refreshPending are
                // cleared afterwards so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    // Auto-play the track specified on the Intent.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;

                } else if (refreshPending) {
                    // Start playback of the first track of our list.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators follow the saved preferences, not the modes carried by the service's
            // playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheController pendingSession;
    /**
     * Connects the cache service, points it at the shared cache file, merges this screen's own
     * cache file and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // cacheBound is also set by onStart before the connection exists; this assignment
            // confirms it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving any other
            // cache that is currently loaded.
            AudioCacheService service = cacheService;
            // Switching rules: with a map loaded under a non-empty other name, that cache is saved
            // and unregistered and the switch passes false; with a map under no name the switch
            // passes true; with no map it passes false. Nothing changes if "audio_cache.dat" is
            // already current.
            if (service.cacheMap != null) {
                if (!"audio_cache.dat".equals(service.currentFile)) {
                    if (service.currentFile == null || service.currentFile.length() <= 0) {
                        service.setCurrentFile("audio_cache.dat", true);
                    } else {
                        service.saveCache(service.currentFile);
                        AudioCacheService.registerMap(service.currentFile, null);
                        service.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                service.setCurrentFile("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one.
            if (!AudioCacheService.wasNotFound(service, "Audio614647_cache.dat")
                    && !"Audio614647_cache.dat".equals(service.currentFile)) {
                // Runs only when this screen's own cache file was not recorded as missing and is
                // not itself the current file; AudioCacheLoader is asked to merge it and delete
                // it.
                Intent loaderIntent = new Intent(service, AudioCacheLoader.class);
                loaderIntent.putExtra("com.nortavel.songs.bryou.extra.FILENAME", "Audio614647_cache.dat");
                loaderIntent.putExtra("com.nortavel.songs.bryou.extra.MERGE_AND_DELETE", true);
                service.startService(loaderIntent);
            }

            // Reconcile the cache records with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task reaches the activity through this field; it is set after cacheService so
            // doInBackground does not return early for lack of a cache service.
            cacheTask.activity = Audio614647.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // pendingSession is dropped together with the binding.
            cacheBound = false;
            pendingSession = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * For example, "Audio" becomes "audio" and then "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_PREFIX.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Playback and cache services are not bound here; onStart does that, so audioService is
        // still null for everything onCreate calls.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614647_activity_title);

        // A recreated screen no longer has the stub, so the inflate runs once; with NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the playback controls.
        if (playButton == null) {
            // Looked up lazily, as updatePlayPauseButtons does too, since the fields start null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes skip a full relayout of
        // the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the list of activity classes.
        if (activityIndex == -1) {
            // Entries are class names relative to the package: a class named "p.Audio614647" in
            // package "p" matches the entry "Audio614647", because "p" + "." + "Audio614647"
            // equals the class name.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            int position = -1;

            String classNamePrefix = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int n = classNames.length;

            for (int i = 0; i < n; ++i) {
                String className = classNames[i];
                if (classNamePrefix.equals(packagePrefix + className)) {
                    position = i;
                    break;
                }
            }

            activityIndex = position;
        }

        // Restore the track info dialog state, if any.
        boolean restoringTrackInfo;
        // A restored bundle brings back the info dialog state, the title and the refresh flags;
        // restoringTrackInfo also becomes true when an info fetch was pending.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title into the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The "fromNotification" extra is read but its value is not kept.
        Intent intent = getIntent();
        // A recreated screen does not auto-play its track again.
        if (intent != null && savedInstanceState == null) {
            // Only a fresh launch reads this extra, so a rotation does not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or build this activity's playlist unless the playlist manager
        // is already working on it.
        refreshPending = false;
        // While the manager is already loading or expanding, its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the playlist, so no second request is made.
        if (!Audio614647_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while the info
                // dialog is being restored 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // The static path builds the playlist synchronously from the four track resource
                // arrays without the playlist manager.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.resourceName = "Audio614647/playlist_1057394_833090_614647";
                expander.expandState = Playlist.Expander.ExpandState.CREATE;
        
                // Build the static playlist from the resource arrays.
                Resources res = getResources();
                // The four arrays are passed side by side: files, titles, descriptions and types.
                expander.addTracks(res.getStringArray(R.array.Audio614647_track_files),
                        res.getStringArray(R.array.Audio614647_track_titles),
                        res.getStringArray(R.array.Audio614647_track_descriptions),
                        res.getStringArray(R.array.Audio614647_track_types));
                expander.startMode = Playlist.StartMode.AUTOMATIC;

                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
        
                // The saved shuffle and repeat modes are baked into the new playlist before the
                // adapter sees it.
                playlist = expander.build();
        
                refreshPlaylistView();
            }

        } else {
            // A recreated screen already restored playlistExpandable and refreshNeeded from its
            // bundle, so only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                // Determine if the playlist can be expanded.
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            // Start the progress indicator on the refresh menu item since
            // the playlist may take a little while to expand.
            if (Audio614647_PlaylistManager.isExpanding(this)) {
                // refreshItem does not exist yet, so this only sets progressRunning and the
                // animation starts in onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Use the STREAM volume control as the default in this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The hardware volume keys act on the music stream in this screen.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is remembered in the rotation field.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors take the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * This binds to the playback and cache services and registers the three local receivers. Each
     * step is guarded so that a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed playback preference takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // The guard also covers a binding started by playTrackAt that has not connected yet.
        if (!serviceBound && !serviceBinding) {
            // Start and bind to the playback service.
            serviceBinding = true;
            // PLAYER_TYPE 0 is sent with every play request in this class.
            Intent serviceIntent = new Intent("com.nortavel.songs.bryou.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.nortavel.songs.bryou.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the download cache service, so a download outlives the screen.
        if (!cacheBound) {
            // The same intent starts and binds the cache service.
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // Marking the binding as made immediately stops a second onStart from binding again
            // before the connection arrives.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            // Set at once, so onStop also unbinds a binding that has not connected yet.
            cacheBound = true;
        }

        // Register for playback service events.
        if (audioServiceReceiver == null) {
            // One receiver handles all five playback actions; AudioServiceReceiver ignores them
            // unless the service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.nortavel.songs.bryou.broadcast.STATE_CHANGED");
            filter.addAction("com.nortavel.songs.bryou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.nortavel.songs.bryou.broadcast.POSITION_CHANGED");
            filter.addAction("com.nortavel.songs.bryou.broadcast.TRACK_CHANGED");
            filter.addAction("com.nortavel.songs.bryou.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for ringtone set event.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nortavel.songs.bryou.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.nortavel.songs.bryou.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist loaded and saved events.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop does not clear audioService, so on a restart this can already show the state of
        // the previously connected service before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * This mirrors onStart: it saves an expandable playlist, cancels the cache sync, unbinds both, and
     * unregisters the receivers. The receiver fields are nulled so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        // Every step here undoes one made in onStart, so the pairs must stay in step.
        super.onStop();

        // Save the playlist if it can be expanded dynamically.
        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding.
            if (!Audio614647_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The task reads activity fields in the background and is cancelled before the services
        // are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a binding still in progress, and both flags are cleared so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups after a restart; a null titleView also makes
        // updatePlaybackUi take the title from the service again.
        titleView = null;
        progressBar = null;
 
        // Both stop here so no animation or blink runs while the screen is not visible.
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and its item dropped before the screen goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again whenever the menu is invalidated, so share and refresh are decided from the
        // flags each time.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share button.
        if (shareButtonShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Hide the share button.
            menu.removeItem(R.id.share);
        }

        // Refresh is only offered for expandable playlists; the item is stored so the refresh
        // animation can expand and collapse it.
        if (refreshNeeded) {
            // Set up the refresh menu item for animation.
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before the menu existed.
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            // Hide the refresh button that is not used with a static
            // playlist.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are taken from the saved preferences each time the menu opens; for example a
        // stored "SHUFFLE" checks shuffle_mode_on.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other mode check
                // repeat_mode_off.
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items left unhandled fall through to the superclass at the end.
        switch (item.getItemId()) {
        // Always answers with the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            // Stop the playback service.
            if (audioService != null) {
                // The stop action is taken from the connected service; with no connection nothing
                // is sent.
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;

        // The shuffle entries leave handled false, so the superclass also receives them after the
        // mode is applied.
        case R.id.shuffle_mode_off:
            setPlaylistMode(DEFAULT_SHUFFLE_MODE, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat entries are applied only with a playlist; without one the item goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // The list scroll is stored before the reload so refreshPlaylistView can restore it;
        // loadExpandedPlaylist also starts the refresh animation.
        case R.id.refresh:
            // Reload the playlist from its source.
            savePlaybackState();
            loadExpandedPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        // The share text comes from the service when it is prepared, else from the current item of
        // an unplayed playlist, else from the activity title.
        case R.id.share: {
            String msg = "";

            // An unprepared service falls through to the local playlist branch.
            if (audioService != null && audioService.isPrepared()) {
                // Use the service's current track info.
                String progressText = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (progressText != null && progressText.length() > 0 &&
                        !progressText.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, progressText);
                }

                // The track's uri is appended after a space only when the item reports a shareable
                // uri.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Get info for the current item that has not yet been played
                // by the service.
                msg = buildNowPlayingText(playlist.getCurrentItem());
            }
                
            // Neither branch produced text, so the listening_to message is filled with the
            // screen's title.
            if (msg.length() == 0) {
                // Use a default message with the activity title.
                msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }
                
            // A plain text ACTION_SEND lets any sharing app receive the message.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(sendIntent);
            handled = true;
            break;
        }

        default:
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the playlist position and the group id carries the action.
     * onCreateTrackContextMenu adds groups 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share, 6 track info, 11 download and play, 12 download, 13 cancel download and 19 delete
     * download (for cacheable tracks that are not live streams), 14 play, 16 pause, 17 stop and 18
     * reset progress. Group 15 plays like 14 and has no entry of its own.
     * An id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stores the playlist position as the item id.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        Intent sendIntent;
        boolean handled = true;

        // Each group runs only its own action; unknown groups set handled false and go to the
        // superclass.
        switch (item.getGroupId()) {
        // Setting a sound needs WRITE_SETTINGS first and then storage access. The request code
        // passed along selects the sound type.
        case 1:
            // Set the sound as the device's ringtone.
            if (ringtoneEnabled) {
                // The write settings check comes first; requestStoragePermissionAndSet then checks
                // storage and calls setRingtone, directly or after a permission result.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, index);
                } else {
                    // Request special WRITE_SETTINGS permission.
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
            }
            break;

        case 2:
            // Set the sound as the device's notification sound.
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, index);
                } else {
                    // Request special WRITE_SETTINGS permission.
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                }
            }
            break;

        case 3:
            // Set the sound as the device's alarm sound.
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, index);
                } else {
                    // Request special WRITE_SETTINGS permission.
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                }
            }
            break;

        // With no playlist or no item at the position, a toast is shown and no share intent is
        // sent.
        case 4:
            // Share the selected track.
            sendIntent = null;
            // Built from buildNowPlayingText, so the text matches the menu share format for that
            // track.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String msg = buildNowPlayingText(track);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;

        // Group 6 only records the track and shows dialog 3; onPrepareDialog(3) then starts the
        // background fetch.
        case 6:
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    // Show a progress dialog and get track info in the background.
                    track.mediaType.isLiveStream();
                    // onPrepareDialog(3) reads the track from pendingItem.
                    pendingItem = track;
                    showDialog(3);
                }
            }
            break;

        // Group 11 checks the same conditions as the menu: a cacheable track that is not a live
        // stream.
        case 11:
            // Download the track and play it once the download completes.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isCacheable() && !track.mediaType.isLiveStream()) {
                    // Each PendingIntent gets its own request code; PendingIntents that differ
                    // only in extras would otherwise match an existing one, and flag 0 would reuse
                    // its old extras.
                    int requestCode = RequestCodes.next();
                    String title = track.title;
                    Intent playIntent = new Intent("com.nortavel.songs.bryou.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.nortavel.songs.bryou.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.nortavel.songs.bryou.extra.PLAYER_TYPE", 0);
                    // The play intent carries the track index, playlist id, manager action prefix,
                    // optional title and a PendingIntent that starts the manager's load of
                    // FILENAME.
                    playIntent.putExtra("com.nortavel.songs.bryou.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.nortavel.songs.bryou.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio614647_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.nortavel.songs.bryou.extra.TITLE", title);
                    }
                    // The load intent is wrapped in a PendingIntent so whoever fires the play
                    // intent can also start the playlist load.
                    Intent loadIntent = Audio614647_PlaylistManager.createLoadIntent(this, FILENAME);
                    playIntent.putExtra("com.nortavel.songs.bryou.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // autoplayIntent goes to the cache service, either directly when bound or as
                    // an extra on the DOWNLOAD intent.
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A bound cache service is called directly; otherwise the DOWNLOAD action
                    // starts it with the same uri and autoplay data.
                    if (cacheService != null) {
                        cacheService.startDownload(track.uri, false, true, autoplayIntent);
                    } else {
                        // The application context is used, so the started service is not tied to
                        // this activity.
                        Intent serviceIntent = new Intent("com.nortavel.songs.bryou.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.nortavel.songs.bryou.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.nortavel.songs.bryou.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(serviceIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case 12:
            // Download the track without playing it.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isCacheable() && !track.mediaType.isLiveStream()) {
                    // Plain download: a bound service gets download(uri); otherwise a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if (cacheService != null) {
                        cacheService.download(track.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.nortavel.songs.bryou.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.nortavel.songs.bryou.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.nortavel.songs.bryou.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;

        case 13:
            // Cancel a queued or running download.
            if (playlist != null && cacheService != null) {
                // Cancel needs a bound cache service, since the download state is read from its
                // cacheMap.
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    AudioCacheService service = cacheService;
                    String uri = track.uri;
                    // A null or empty uri, or no loaded map, makes the cancel a no-op.
                    if (service.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.State state = service.cacheMap.getState(uri);
                        // Only a queued or running download is cancelled; any other state is left
                        // alone.
                        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                            // The cancel goes to FileDownloader with the uri, the current time and
                            // the cache file name of the loaded map.
                            Intent cancelIntent = new Intent("com.nortavel.songs.bryou.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.nortavel.songs.bryou.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.nortavel.songs.bryou.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            cancelIntent.putExtra("com.nortavel.songs.bryou.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFile);
                            service.startService(cancelIntent);
                        }
                    }
                }
            }
            break;

        // Group 15 shares the play branch with group 14.
        case 14:
        case 15:
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause the item if it is the one currently being played.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                // Pause runs only when the service plays this playlist and the chosen row is its
                // current track; otherwise nothing is sent.
                audioService.startPosition = 0;
                audioService.setResumeRequested(false);
                sendIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(sendIntent);
            }
            break;

        case 17:
            // Stop the item if it is the one currently being played.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setResumeRequested(false);
                sendIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(sendIntent);
            }
            break;

        // Reset needs the playback service even when only the cache progress is reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean reset = false;
                // For the current track the service seeks to 0 and the cache progress is reset;
                // for another track only the cache progress is reset, which needs a bound cache
                // service.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Reset the service to the beginning of the current track.
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    reset = true;
                }
                
                // The list is redrawn only when something was reset, so progress displays update.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            // Delete the track from the cache.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    // Delete goes straight to a bound cache service, otherwise through the DELETE
                    // action.
                    if (cacheService != null) {
                        cacheService.delete(track.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.nortavel.songs.bryou.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.nortavel.songs.bryou.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                    }
                }
            }
            break;

        default:
            handled = false;
            break;
        }

        return handled ? true : super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int darkRgb, int lightRgb) {
        // -1 means no dark color, so the panel keeps its background; the light color goes on to
        // applyThemeColors, where -1 again means use the theme.
        if (darkRgb != -1) {
            toolbarColor = darkRgb;

            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightRgb);
    }

    /**
     * Applies the given control color, or the toolbar theme's color if it is
     * -1, to the playback controls.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        // The muted color starts equal to the active one and is replaced only when the toolbar
        // theme attribute resolves.
        inactiveColor = activeColor;
        // The muted color derives from the active color within the toolbar theme's context.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next, title and both times take the active color; the shuffle and
        // repeat indicators start muted until their update methods repaint them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is requested again on a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Without a playlist or with an invalid position no entries are added.
        if (playlist == null) {
            return;
        }

        // Make sure the index is valid.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Track info is offered only when the item exists; otherwise a generic header is shown.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // Display a generic title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag; notification and alarm entries
        // need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Downloads are offered for cacheable tracks that are not live streams.
        if (item != null && item.isCacheable() && !item.mediaType.isLiveStream()) {
            // The four download entries appear together, matching the conditions checked by groups
            // 11 and 12.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }

        // Play, pause, stop and reset appear for every track; their handlers decide whether the
        // track is the one playing.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_PREFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614647_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change retains state and cleared again in onPause.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // The scroll position, player state and current track are saved on every pause, not just
        // when leaving.
        super.onPause();

        // Remember the position of the playlist display.
        savePlaybackState();

        retained = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reloads on restart.
        if (playlistExpandable) {
            AdManager.refresh();
            // The ad is refreshed, then the manager's recorded status picks the reload path.
            PlaylistStatus status = Audio614647_PlaylistManager.readStatus(this);
            // An EXPANDED status expands from resources again and skips the saved-file load.
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            // A SAVED status loads the saved file if it is at most one day old; any other status
            // triggers nothing.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(savedState);

        // We might be in the middle of showing the track info dialog.
        if (pendingItem != null) {
            // A fetch in progress is kept, so onCreate treats it as restoring the info dialog.
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read live from the dialog only while it shows; otherwise no value is saved
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Info fields are saved even when empty so a restored dialog 2 shows the same text.
        savedState.putString("TrackInfoTitle", infoTitle);
        savedState.putString("TrackInfoAlbum", infoAlbum);
        savedState.putString("TrackInfoArtist", infoArtist);
        savedState.putString("TrackInfoYear", infoYear);
        savedState.putString("TrackInfoShoutcast", infoShoutcast);
        savedState.putString("TrackInfoDescription", infoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other screens' playlists are dropped by the check below.
            String action = intent.getAction();

            // We're only interested in state changes that apply to the
            // playlist associated with this activity.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED adjusts the title, buttons, blinking and seek bar for the new state,
            // then redraws the list so the highlighted row follows.
            if ("com.nortavel.songs.bryou.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold an exact AudioService.State name, because valueOf below
                // accepts nothing else.
                String stateName = intent.getStringExtra("com.nortavel.songs.bryou.extra.STATE");
                intent.getIntExtra("com.nortavel.songs.bryou.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateName)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // onStop nulls progressBar, so it is looked up again here.
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Clear the track title.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // A real title is cleared on stop; the no_track placeholder stays.
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and blinks the current time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Update the highlighted track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row is how the highlight moves to the new current track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.nortavel.songs.bryou.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Position updates are applied only when the seek bar has been looked up.
                    int seekPosition = intent.getIntExtra("com.nortavel.songs.bryou.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                }

            } else if ("com.nortavel.songs.bryou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a real text is blanked while the
                // service is stopped and a real title is showing.
                String str = intent.getStringExtra("com.nortavel.songs.bryou.extra.NOW_PLAYING_TEXT");
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The current track title does not apply.
                    str = "";
                }

                setTrackTitle(str);

            } else if ("com.nortavel.songs.bryou.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.nortavel.songs.bryou.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title when it carries a message.
                String errorMsg = intent.getStringExtra("com.nortavel.songs.bryou.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nortavel.songs.bryou.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.nortavel.songs.bryou.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true unless the service plays a different playlist; it then decides whether
            // the service gets the loaded playlist.
            boolean reloadedCurrentPlaylist = true;

            // Grouping is a || (b && c): true stays when the service has no playlist or the same
            // one, false when it is disconnected or on another list.
            if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service is using this activity's playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    reloadedCurrentPlaylist = false;
                }

                // The modes are read before the playlist is replaced, so the user's saved choices
                // override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio614647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Every later step uses the manager's playlist instance.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Both call sites pass the field itself, so syncServicePlaylist's comparison
                    // of the field and the service's playlist covers the new one too.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the playlist for the next time we're in front.
                    savePlaylist();

                    // reloadedCurrentPlaylist true implies audioService is non-null here.
                    if (reloadedCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restores blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                loadExpandedPlaylist();

            } else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as for PLAYLIST_LOADED; unlike that branch, the expanded
                // playlist is not saved here because the expand request asks the manager to save
                // it.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    reloadedCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio614647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (reloadedCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops even when the manager delivered no playlist.
                stopRefreshAnimation();

            } else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.nortavel.songs.bryou.Audio614647.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the refresh animation; load and save errors
                // change nothing.
                String statusName = intent.getStringExtra("com.nortavel.songs.bryou.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must hold an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        // Hide the loading animation.
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the playback service, keeping the service's
     * current track selected in it if the playlists differ.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // A service without a playlist simply receives the new one at the end.
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            // Playlist.ensureLoaded is called before any fields are compared.
            Playlist.ensureLoaded();
            // playlistChanged stays false when the field playlist is the service's own instance or
            // matches it in all ten listed fields.
            boolean playlistChanged = false;
            if (playlist != audioPlaylist) {
                playlistChanged = true;

                // Do a field by field comparison if the playlist reference changed.
                if (playlist instanceof Playlist) {
                    Playlist apl = (Playlist) playlist;
                    // ObjectUtils.equal compares each field in turn, from resource name and id
                    // through mode, index and items to shuffle order.
                    if (ObjectUtils.equal(audioPlaylist.resourceName, apl.resourceName) &&
                            ObjectUtils.equal(audioPlaylist.id, apl.id) &&
                            ObjectUtils.equal(audioPlaylist.ownerClassName, apl.ownerClassName) &&
                            ObjectUtils.equal(audioPlaylist.folder, apl.folder) &&
                            ObjectUtils.equal(audioPlaylist.shuffleMode, apl.shuffleMode) &&
                            ObjectUtils.equal(audioPlaylist.startMode, apl.startMode) &&
                            ObjectUtils.equal(audioPlaylist.repeatMode, apl.repeatMode) &&
                            ObjectUtils.equal(audioPlaylist.currentIndex, apl.currentIndex) &&
                            ObjectUtils.equal(audioPlaylist.items, apl.items) &&
                            ObjectUtils.equal(audioPlaylist.shuffleOrder, apl.shuffleOrder)) {
                        playlistChanged = false;
                    }
                }
            }

            if (playlistChanged) {
                // A service playlist that is not isSameAs the new one ends the method, so another
                // screen's playback is not replaced.
                if (!audioPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Find the service's current track in the new playlist.
                int position = audioPlaylist.getCurrentIndex();
                // The index is searched again when the service's index is -1 or its item there is
                // not the service's current item.
                if (position == -1 ||
                        !AudioItem.same(audioPlaylist.getItem(position), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    position = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            // First pass uses AudioItem.equals; the second compares uris ignoring
                            // case, so a current uri "Track.MP3" finds "track.mp3" at, say, index
                            // 2.
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    position = i;
                                    break;
                                }
                            }
                        }

                        if (position == -1) {
                            // The uri fallback needs a non-null uri on the current item.
                            String uri = currentItem.uri;
                            if (newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        position = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A position of -1 or out of range leaves the new playlist's current index as it
                // was.
                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }

            // The playlist records the service's state, which savePlaybackState later stores under
            // "playerState".
            newPlaylist.playerState = audioService.getState();
        }

        // Refresh the service with the current playlist contents.
        audioService.setPlaylist(newPlaylist);
        // The playlist is handed over even when the service had none, and startPosition is reset.
        audioService.startPosition = 0;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission needed to set the
     * track at the given position as a sound.
     */
    private void requestWriteSettingsPermission(int permissionCode, int position) {
        // The request is recorded before the dialog, so onActivityResult can resume it after the
        // settings screen.
        permissionRequestCode = permissionCode;
        permissionRequestPosition = position;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri opens the write settings
                    // page for one app package.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.nortavel.songs.bryou"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel shares this listener, so declining clears the pending request like
                    // dismissing does.
                    permissionRequestCode = -1;
                    permissionRequestPosition = -1;
                    break;
                }
            }
        };

        // Back or an outside tap also clears the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Sets the track at the given position as a sound once the storage
     * permission is granted, requesting it first if needed.
     */
    private void requestStoragePermissionAndSet(int permissionCode, int position) {
        // The fields are set first, because the granted branch and the rationale button read them
        // rather than the parameters.
        permissionRequestCode = permissionCode;
        permissionRequestPosition = position;

        // On devices that grant storage at install the check passes and the sound is set at once.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

            // With a rationale due, the request waits for the user's OK; otherwise it is made
            // directly, and the result comes to onRequestPermissionsResult under the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The positive branch passes permissionRequestCode, which still equals the code
                // given to this method.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission after the user has seen
                            // the explanation.
                            ActivityCompat.requestPermissions(Audio614647.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestPosition = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }

        } else {
            // Permission has already been granted.
            switch (permissionRequestCode) {
            // Each stored code maps to its RingtoneManager type; any other code sets nothing.
            case REQUEST_SET_RINGTONE:
                setRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The request is finished, so both fields return to -1.
            permissionRequestCode = -1;
            permissionRequestPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound code sets its sound only when the first result is granted; grantResults is
        // empty when the request was interrupted.
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after any result, granted or not, so a stale position cannot be reused.
        permissionRequestCode = -1;
        permissionRequestPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's resultCode is not used; permission is checked again instead.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues with the storage step only when a request is still pending.
                if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionRequestPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (M) WRITE_SETTINGS is granted at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; removeDialog discards one so the
        // next showDialog creates it again.
        switch (id) {
        case 2:
            // The inflated view is kept so updateInfoViews can fill it and onSaveInstanceState can
            // read its scroll.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later rotation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case 3: {
            // Progress dialog shown while the track info is retrieved.
            ProgressDialog dialog = new ProgressDialog(this);
            // Indeterminate, since the fetch reports no progress.
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    // Cancelling acts only while a task is running: it stops it, drops the item
                    // and discards the dialog.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }

        default:
            break;
        }

        // Let the base class create a dialog for us.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Called on every showDialog, so dialog 3 starts a new fetch each time it is shown.
        super.onPrepareDialog(id, dlg);
        
        // Set the dialog content.
        switch (id) {
        case 2:
            // Views are filled only while the flag is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                updateInfoViews();
            }
            break;

        case 3: {
            // Retrieve the track info in the background.
            final AudioItem track = pendingItem;
            // With no pending item the progress dialog is removed on the next message.
            if (track != null) {
                // Live streams get their info from ShoutcastInfoTask; other tracks from an asset
                // or a remote metadata task.
                if (track.mediaType.isLiveStream()) {
                    // Get the Shoutcast info of a live stream.
                    if (isDifferentFromLastHtml(track.uri)) {
                        // A uri equal to lastBadHtml skips the fetch and falls through to empty
                        // info below.
                        pendingItem = track;
                        MetadataTask.Callback listener = new MetadataTask.Callback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }
                        };
                        // The task is stored before it runs so cancel and onDestroy can stop it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { track.uri });
                        break;
                    }

                    // Show an empty track info object.
                    showTrackInfo(track, ShoutcastInfo.empty());
                    // Empty info still opens dialog 2 with the track title and description.
                    break;
                }

                pendingItem = track;
                MetadataTask.Callback listener = new MetadataTask.Callback() {
                    @Override
                    public void onResult(ShoutcastInfo info) {
                        showTrackInfo(track, info);
                    }
                };
                // Assets are read through a file descriptor from the APK; anything else goes to
                // the remote task by uri.
                if (track.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;

                    try {
                        // Local resource in the APK assets folder.
                        String assetPath = track.uri;
                        // A non-empty playlist folder prefixes the asset name: folder "music" and
                        // uri "a.mp3" give "music/a.mp3".
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        // openFd throws IOException when the asset is missing.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[] { afd });

                    } catch (IOException ioe) {
                        ioe.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;

                        // The failure path is posted so dialog 3 is removed after this prepare
                        // call has returned, then dialog 2 shows empty info.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(track, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Retrieve remote resource using an online task.
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    metadataTask = task;
                    task.execute(new String[] { track.uri });
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }

        default:
            break;
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once, so a cancel arriving after the result has nothing left to cancel.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // handler was created on the main thread with the activity, so the dialog work runs
            // there whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the track info progress dialog.
                    removeDialog(3);

                    String status = null;
                    // Null or empty info gives just the item title and a blank status, which hides
                    // that section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        status = "";
                    } else {
                        // The song is put under the title after a blank line: title "Radio" and
                        // song "Tune" give "Radio", an empty line, then "Tune".
                        String separator = System.getProperty("line.separator");

                        // Title and current song.
                        infoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator +
                                        info.getSongTitle() : item.title;

                        // Shoutcast information.
                        status = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Status lines follow online or offline, joined by the line separator:
                        // listeners, peak, maximum and bitrate, each from its string resource.
                        status = status + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                        status = status + separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        status = status + separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        status = status + separator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }

                    // Set the info fields; the dialog reads them when it is
                    // prepared.
                    infoShoutcast = status;
                    // Artist, album and year are blanked, so their sections stay hidden in dialog
                    // 2.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, since onPrepareDialog(2) fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // A null uri counts as not different, so such a track takes the empty info path.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Takes the item an AudioItemResolver found for {@code item} and fetches the track info of
     * that one, as the context menu's "Track info" does: it becomes pendingItem and dialog 3 is
     * shown afresh, whose prepare starts the fetch. It keeps the original's title and description.
     */
    static void handleResolvedItem(Audio614647 activity, AudioItem item, HashedAudioItem resolved) {
        AudioItem track = new AudioItem(resolved.item.uri, item.title, item.description,
                resolved.item.mediaType);
        activity.removeDialog(3);
        activity.pendingItem = track;
        activity.showDialog(3);
    }

    /**
     * Clears the track info fields and the saved scroll position, as showTrackInfo does before it
     * fills them.
     */
    void resetTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoShoutcast = "";
        infoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Fills the views of dialog 2 from the info fields. Does nothing before dialog 2 has been
     * created.
     */
    void updateInfoViews() {
        if (trackInfoView == null) {
            return;
        }

        // Set the track title.
        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or missing title falls back to track_has_no_title.
        if (view != null) {
            view.setText(infoTitle != null && infoTitle.length() > 0
                    ? infoTitle : getString(R.string.track_has_no_title));
        }

        // Set the artist name.
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // The four optional sections follow one pattern: heading, divider line and text are shown
        // together for a non-empty value and all hidden otherwise.
        if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (view != null) {
                view.setText(infoArtist);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // Set the album name.
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        view = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (view != null) {
                view.setText(infoAlbum);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // Set the year.
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        view = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (view != null) {
                view.setText(infoYear);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // Set the Shoutcast status.
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (view != null) {
                view.setText(infoShoutcast);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // Set the track description.
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        // The description section also restores the saved scroll, so the scroll is applied only
        // when a description exists.
        if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
                descriptionView.setText(infoDescription);
                descriptionView.setVisibility(View.VISIBLE);

                // Scroll to the saved position once the layout is done.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Readies the track info panel (the view of dialog 2) to be shown: visible, and scrolled to
     * the saved position (the top after resetTrackInfo). Showing dialog 2 itself, and removing
     * dialog 3, are left to the caller. Does nothing before dialog 2 has been created.
     */
    void showTrackInfoPanel() {
        if (trackInfoView == null) {
            return;
        }
        trackInfoView.setVisibility(View.VISIBLE);
        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            scrollView.scrollTo(0, trackInfoScrollY);
        }
    }

    /**
     * Shows a confirmation prompt whose cancel button uses the same listener
     * as its positive button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, positiveListener);
        // The negative button reuses the positive listener, which sees BUTTON_NEGATIVE and clears
        // the pending request.
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps a RingtoneManager type to its label; setRingtone passes only the three types
        // handled here.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            // Any other type throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Starts the set ringtone service for the item at the specified position.
     * 
     * @param position the position of the item in the playlist
     */
    private void setRingtone(int position, int ringtoneType) {
        // Make sure we can write to external storage.
        String state = Environment.getExternalStorageState();
        // Checks run in order: mounted storage, playlist, valid item, not a live stream, then
        // telephony for ringtones; the first failure shows a toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid position is turned into a null item and reported rather than passed to
        // getItem.
        AudioItem item = playlist.isValidIndex(position) ?
                                playlist.getItem(position) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do not allow live streams to be set as sounds.
        if (item.mediaType.isLiveStream()) {
            // Live streams cannot become any of the three sounds.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without telephony cannot set a ringtone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the sound type.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.nortavel.songs.bryou.SetRingtoneService.AUDIO_ITEM", item);
        // The folder is sent with the item, matching how asset paths are built for track info.
        serviceIntent.putExtra("com.nortavel.songs.bryou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.nortavel.songs.bryou.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the specified feedback message, reusing a single Toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Null or empty messages show nothing; the Toast is made once and its text replaced
            // afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist. This method does
     * not start the playlist for playback.
     * 
     * @param maxAgeInMilliseconds the maximum age of the saved file
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.LOAD", null,
                this, Audio614647_PlaylistManager.class);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", FILENAME);
        // The max age is sent in milliseconds.
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource
     * arrays and save it afterwards.
     */
    private void loadExpandedPlaylist() {
        // Uses the application context, so the manager is not tied to this activity.
        Intent serviceIntent = new Intent("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio614647_PlaylistManager.class);
        // The manager's current playlist is seeded with identity and modes only; the tracks come
        // from the resource ids sent below.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.resourceName = "Audio614647/playlist_1057394_833090_614647";
        expander.startMode = Playlist.StartMode.AUTOMATIC;

        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must be set before startService, so the manager finds the seeded playlist when it
        // expands.
        Audio614647_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array ids match the ones onCreate uses for the static playlist.
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio614647_track_files);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio614647_track_titles);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio614647_track_descriptions);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio614647_track_types);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", FILENAME);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The animation stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view and starts any pending playback.
     */
    private void refreshPlaylistView() {
        // Make sure we have a valid adapter.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later refreshes hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            // Refresh the current adapter.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The scroll position stored by savePlaybackState in this activity's own preferences is
        // restored.
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Without a playlist or a connected service nothing is started; onServiceConnected handles
        // a pending start later.
        if (playlist == null || audioService == null) {
            return;
        }
        // The intent's track wins over refreshPending, and autoPlayTrack is cleared even when
        // nothing was started.
        if (autoPlayTrack >= 0) {
            boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Starts only when the service is stopped or paused on another list, so current
            // playback is never interrupted.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameAsServicePlaylist))
            {
                // Start playback at the specified position.
                playTrackAt(autoPlayTrack);
            }

            // Cleared so a later refresh does not repeat the start.
            autoPlayTrack = -1;

        } else if (refreshPending) {
            boolean isSameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameAsServicePlaylist))
            {
                // Start playback at the first track.
                playTrackAt(0);
            }
        } else {
            return;
        }

        // refreshPending is cleared only after one of the two branches ran.
        refreshPending = false;
    }

    /**
     * Returns the preferences shared by the audio activities.
     */
    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this file, shared by the audio activities, while
        // the scroll position uses the per-activity getPreferences.
        return getSharedPreferences("com.nortavel.songs.bryou.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the playlist's shuffle mode and remembers the preference.
     * 
     * @param mode the shuffle mode
     * @param feedback the feedback text to show, or null or zero-length if
     *     none should be shown
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        // Both the local and the service's playlist get the mode; shuffling only happens when
        // switching to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the same object as ours, after onServiceConnected adopted
        // it.
        Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the local shuffle order if it fits the service's
                // playlist.
                boolean shuffled = false;
                // The local order is copied when the service list is empty or the sizes match: ten
                // and ten copy, ten and twelve make the service shuffle on its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (playbackPlaylist.items == null
                        || playbackPlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == playbackPlaylist.items.size())) {
                    playbackPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }

                if (!shuffled) {
                    playbackPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode called straight after sees
                // the new value.
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Updates the shuffle state indicator image for the specified mode.
     * 
     * @param mode the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int strokeColor;

        // SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and anything else
        // reset the shuffle drawable and mute it.
        switch (mode) {
        case SHUFFLE:
            strokeColor = activeColor;
            break;

        case SEQUENTIAL:
        default:
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            strokeColor = inactiveColor;
            break;
        }

        // SRC_IN repaints the icon's visible pixels in the chosen color.
        shuffleIndicator.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the playlist's repeat mode and remembers the preference.
     * 
     * @param mode the repeat mode
     * @param feedback the feedback text to show, or null or zero-length if
     *     none should be shown
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        // The service applies the mode itself and the local playlist is updated too, for the next
        // hand-over.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, the form getSavedRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Updates the repeat state indicator image for the specified mode.
     * 
     * @param mode the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int imageId;
        int strokeColor;

        // ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon in the active color, and
        // OFF the repeat icon muted.
        switch (mode) {
        case ALL_TRACKS:
            imageId = R.drawable.ic_repeat_black_24dp;
            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            strokeColor = activeColor;
            break;

        case ONE_TRACK:
            imageId = R.drawable.ic_repeat_one_black_24dp;
            strokeColor = activeColor;
            break;

        case OFF:
            imageId = R.drawable.ic_repeat_black_24dp;
            strokeColor = inactiveColor;
            break;

        default:
            imageId = R.drawable.ic_repeat_black_24dp;
            strokeColor = inactiveColor;
            break;
        }

        // The drawable and the final color filter are applied once after the switch.
        repeatIndicator.setImageDrawable(getResources().getDrawable(imageId));
        repeatIndicator.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Created during construction on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate from the display rotation.
     */
    private int rotation = -1;

    /**
     * One second between progress updates.
     */
    private static final long UPDATE_PERIOD = 1000L;
    /**
     * Flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * This blinks the current time while paused by flipping its visibility on each tick. It is
     * started and stopped through startBlinking and stopBlinking.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Toggle the time display.
            if (currentTimeView != null) {
                // Each tick applies the stored state and then flips it, so the time alternates
                // visible and hidden; ticks are skipped while the time view is missing.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time, then reschedules itself only while the service is playing, so
     * it stops when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the chain ends.
            if (audioService == null) {
                return;
            }

            // Update the current position and schedule another update while
            // the service is playing.
            if (progressBar != null) {
                // -1 means no position and shows "0:00".
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeUtils.formatTime(progress));
                } else {
                    progressBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // Reposted on the seek bar, so it stops rescheduling when the service is no longer
                // playing.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, UPDATE_PERIOD);
                }
            }
        }
    };

    @Override
    public void onClick(View controlView) {
        // Each id gets its own branch; the play, pause and stop branches need a connected service.
        if (controlView == null) {
            return;
        }

        int id = controlView.getId();
        // Play hands our playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.nortavel.songs.bryou.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.nortavel.songs.bryou.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause the playback service.
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the playback service.
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local current track and list highlight move.
            if (isPlayingCurrentPlaylist()) {
                // Send an intent to the Service.
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);

            } else {
                // Moving the local index without the service changes what play starts next.
                if (playlist != null) {
                    // Move the highlight to the previous track.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Send an intent to the Service.
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);

            } else {
                if (playlist != null) {
                    // Move the highlight to the next track.
                    playlist.next(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved mode,
            // showing feedback.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            switch (mode) {
            case SEQUENTIAL:
                // Turn shuffle on.
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                break;

            case SHUFFLE:
            default:
                // Turn shuffle off.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                break;
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
            case OFF:
                // Set the current mode to repeat single item.
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                // Set the repeat mode to repeat whole playlist.
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                // Set the current mode to repeat off.
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Returns true if the playlist handled by the audio service is the one
     * associated with this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while the service is disconnected, so the receivers ignore broadcasts until it
        // connects.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The preference holds the enum name, defaulting to DEFAULT_REPEAT_MODE's name when unset.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Get the saved mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                        DEFAULT_REPEAT_MODE.name());
            // valueOf accepts only exact RepeatMode names.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The playlist and service fallbacks apply only when preferences are null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Get the saved mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                        DEFAULT_SHUFFLE_MODE.name());
            // valueOf accepts only exact ShuffleMode names; the fallbacks apply only without
            // preferences.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = DEFAULT_SHUFFLE_MODE;
            }
        }

        return mode;
    }

    /** Starts blinking the current time display. */
    private void startBlinking() {
        // The running flag stops a second post, which would double the blink rate.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /** Stops blinking the current time display and shows it. */
    private void stopBlinking() {
        // Stopping needs the time view; without it the timer keeps running.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tick);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a "listening to" message describing the given track.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, year, status)" from the parts present: title "T", album "A" and
        // year "Y" give "T (A, Y)"; only year "Y" gives "T (Y)".
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String shoutcastStatus = item.shoutcastStatus;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                boolean showShoutcastStatus = shoutcastStatus != null && shoutcastStatus.length() > 0;
                // Without album, year or status the title stands alone.
                if (showAlbum || showYear || showShoutcastStatus) {
                    msg = title + " (";
                    if (showAlbum) {
                        msg += album;
                        if (showYear) {
                            msg += ", " + year;
                        }
                        if (showShoutcastStatus) {
                            msg += ", " + shoutcastStatus;
                        }
                    } else if (showYear) {
                        msg += year;
                        if (showShoutcastStatus) {
                            msg += ", " + shoutcastStatus;
                        }
                    } else if (showShoutcastStatus) {
                        msg += shoutcastStatus;
                    }
                    msg += ")";
                } else {
                    msg = title;
                }

                // A shareable uri is appended after a space.
                if (item.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }

        // A track without a title uses its uri; either text is then put into the listening_to
        // string.
        return getString(R.string.listening_to, msg);
    }

    private void playTrackAt(int index) {
        // The local index changes even when nothing can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter's playlist, which refreshPlaylistView keeps in step with
        // ours.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        }

        // A missing item or service leaves playback unchanged.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.nortavel.songs.bryou.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Nulling the title view makes updatePlaybackUi take the title from the service again.
            titleView = null;

            // An unbound service is bound with the same play intent; onServiceConnected then
            // updates the controls.
            if (!serviceBound) {
                // Bind to the service and update the controls once it is
                // connected.
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        // Store the playlist for the next time we're in front.
        Intent serviceIntent = new Intent("com.nortavel.songs.bryou.Audio614647.PlaylistManager.action.SAVE", null,
                this, Audio614647_PlaylistManager.class);
        serviceIntent.putExtra("com.nortavel.songs.bryou.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager saves its current playlist, so this one is set before the save request.
        Audio614647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Writes to this activity's own preferences, the file refreshPlaylistView reads "listIndex"
     * from.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved, and 0 when none is fully visible.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    // The player state and current track are stored only with a playlist.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void startRefreshAnimation() {
        // With the refresh item present the action view expands at once and no request is left;
        // without it, progressRunning stays true until onCreateOptionsMenu.
        progressRunning = refreshItem != null;
        if (progressRunning) {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            // Start it once the refresh menu item exists.
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view when present and clears any waiting request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    private void updatePlaybackUi() {
        // Looked up fresh each call, since onStop nulls the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        // Controls are live only when the service plays this playlist; otherwise everything shows
        // the idle state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            progressBar.setEnabled(true);

            // Duration, position and title need a prepared player; until then the bar only resets
            // to 0.
            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was reset or shows nothing or the
                // placeholder, so a title from a broadcast is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
    
                int progress = audioService.getCurrentPosition();
                String progressText;
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    progressText = TimeUtils.formatTime(progress);
                } else {
                    progressBar.setProgress(0);
                    progressText = "0:00";
                }

                setCurrentTimeText(progressText);

                // -1 duration shows "0:00".
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeUtils.formatTime(duration) : "0:00");

                // Start the progress tracker if the player is active.
                if (audioService.isPlaying()) {
                    // Starts the self-repeating progress updates.
                    progressBar.postDelayed(progressUpdater, UPDATE_PERIOD);
                }
            } else {
                progressBar.setProgress(0);
            }

            // Setting a new listener replaces the previous one, so repeated calls do not stack
            // listeners.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code is ignored here.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the state of the play/pause controls.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // The idle state disables the bar, zeroes the times, shows no_track and redraws the
            // list to drop the highlight.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Clear any previous track highlight.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist; otherwise play shows, so exactly one of
        // the two buttons is visible when both exist.
        boolean showAsPlaying = isPlaying &&
                isPlayingCurrentPlaylist();

        // Update the play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found lazily and kept; a missing view drops the text.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and
     * updatePlaybackUi see it.
     */
    private void setTrackTitle(String title) {
        // Keep a copy of the last title in case the view is not available.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reconciles the cache service's records with files on storage and with the playback state,
     * off the main thread, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task has no constructor argument.
         */
        Audio614647 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The result is the boxed updated flag, which onPostExecute reads as a Boolean.
            boolean updated = false;

            // Without a playlist or cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.cacheService == null) {
                return updated;
            }

            boolean hasStorage = false;
            // Read-only storage still counts, since existing files only need to be read.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                hasStorage = true;
            }
            // Queued downloads are restarted only when online.
            boolean isOnline = ConnectivityChecker.isOnline();

            if (activity.audioService != null) {
                // For another screen's playlist the current item is AudioItem.empty(), so no row
                // counts as current.
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                // Both loops check isCancelled before each item so onStop's cancel ends the work
                // early.
                int n = activity.playlist.size();
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()){
                        return updated;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    // Uris are compared after normalizeUri and ignoring case.
                    boolean isCurrentItem = currentItem != null &&
                            item.uri != null && currentItem.uri != null &&
                            AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));
                    // Tracks missing from the cache skip the file checks but can still take the
                    // playback state below.
                    if (activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A complete entry whose file is gone loses its keep mark.
                        if (cacheItem.complete) {
                            boolean localResourceAvailable =
                                    hasStorage &&
                                    activity.cacheService != null &&
                                    cacheItem.localFilename != null &&
                                    cacheItem.localFilename.length() > 0 &&
                                    new File(activity.cacheService.getLocalPath(
                                            cacheItem.localFilename)).exists();

                            if (!localResourceAvailable) {
                                // The cached file is gone.
                                activity.cacheService.setKeep(uri, false);

                                updated = true;
                            }

                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            // A downloaded entry is kept when its file exists and otherwise reset
                            // to NONE; both count as a change.
                            boolean localResourceAvailable =
                                    hasStorage && activity.cacheService != null && cacheItem.localFilename !=
                                    null && cacheItem.localFilename.length() > 0 && new File(activity.cacheService.getLocalPath(
                                            cacheItem.localFilename)).
                                    exists();

                            if (localResourceAvailable) {
                                activity.cacheService.setKeep(uri, true);
                            } else {
                                // Remove it from the list.
                                activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                            }

                            updated = true;
                        }

                        // The state is read from the item fetched before the updates above.
                        CacheItem.State cacheState = cacheItem.state;
                        // Queued tracks are started only when online and still cacheable and not
                        // live streams.
                        if (isOnline && cacheState == CacheItem.State.QUEUED) {
                            if (item.isCacheable() && !item.mediaType.isLiveStream()) {
                                // Start the queued download.
                                activity.cacheService.download(item.uri);
                            }

                        } else if (cacheState == CacheItem.State.PLAYING ||
                                cacheState == CacheItem.State.STREAMING) {
                            // Mark tracks that are no longer playing as stopped.
                            if (!isCurrentPlaylist || !isCurrentItem) {
                                // A track marked playing or streaming that is not the service's
                                // current one becomes STOPPED.
                                activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);

                                updated = true;
                            }
                        }
                    }

                    if (isCurrentPlaylist && isCurrentItem) {
                        // Mirror the service's playback state on the current track.
                        CacheItem.State playbackState;
                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                playbackState = CacheItem.State.STREAMING;
                            } else {
                                playbackState = CacheItem.State.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            playbackState = CacheItem.State.PAUSED;
                        } else {
                            // Any other service state leaves the record unchanged.
                            continue;
                        }
                        
                        activity.cacheService.setItemState(uri, playbackState);
                        updated = true;
                    }
                }
            } else {
                // With no playback service only the file checks run; no playback states change.
                int n = activity.playlist.size();
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()){
                        return updated;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.complete) {
                            boolean localResourceAvailable =
                                    hasStorage &&
                                    activity.cacheService != null &&
                                    cacheItem.localFilename != null &&
                                    cacheItem.localFilename.length() > 0 &&
                                    new File(activity.cacheService.getLocalPath(
                                            cacheItem.localFilename)).exists();

                            if (!localResourceAvailable) {
                                // The cached file is gone.
                                activity.cacheService.setKeep(uri, false);

                                updated = true;
                            }

                        } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                            boolean localResourceAvailable =
                                    hasStorage && activity.cacheService != null && cacheItem.localFilename !=
                                    null && cacheItem.localFilename.length() > 0 && new File(activity.cacheService.getLocalPath(
                                            cacheItem.localFilename)).
                                    exists();

                            if (localResourceAvailable) {
                                activity.cacheService.setKeep(uri, true);
                            } else {
                                // Remove it from the list.
                                activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                            }

                            updated = true;
                        }
                    }
                }
            }

            // True when any record changed.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw; otherwise any change redraws the list so cache
            // marks show.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}

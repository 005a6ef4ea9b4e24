/*
 * Drives one audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a seek bar, time
 * labels, a title and play/pause buttons. The playlist is either built at once from resource
 * arrays or loaded and expanded through the playlist manager service, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Playback changes arrive through
 * AudioServiceReceiver, which ignores them while the service holds another playlist, and through a
 * once-per-second progress poll. Bindings and receivers are set up in onStart and torn down in
 * onStop; a per-track context menu sets sounds, shares, shows track info and manages the cache.
 */
package com.ixlerel.dev5820.app754579;

import android.Manifest;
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
import android.graphics.PorterDuff;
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

/**
 * Audio player screen with a track list, playback controls and a track context menu.
 */
public class Audioplayer_1590366270_abf8fd935a extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    /* Preference key of the first visible list position. */
    private static final String EXTRA_SCROLL_POS = "listIndex";
    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3,
     * which the storage permission request takes from the sound type.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids for showDialog: the finished track info dialog, and the progress dialog
     * shown while metadata is fetched.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev5820.app754579.extra.TRACK_INDEX";
    private static final String ACTION_NAME = "Audio";
    /**
     * File name under which the playlist manager loads and saves this screen's playlist, passed
     * with every load, expand and save request.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1590366270_abf8fd935a_playlist.json";
    /**
     * Named preferences file holding the shuffle and repeat mode names. The list scroll position
     * goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app754579.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * When the cache service connects, it is switched to INITIAL_CACHE_NAME, and the file named
     * AUDIO_CACHE_NAME is merged into it and deleted.
     */
    private static final String INITIAL_CACHE_NAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_NAME = "Audioplayer_1590366270_abf8fd935a_cache.dat";
    private static boolean firstResume = true;
    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled. It
     * is saved across recreation, and onCreate uses it to choose the max age for the playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Broadcast manager which does not deliver to external apps.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on first use and reused, so a new message replaces the one still on screen.
     */
    private Toast toast = null;
    /**
     * Both colors start with this value and are set by applyThemeColors. accentColor tints play,
     * pause, prev, next and the title and time texts; iconColor tints the shuffle and repeat
     * indicators in their off state.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Root of the inflated info dialog layout. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    private int toolbarColor;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * This screen's playlist. After onServiceConnected it can be the very object the service
     * holds, so changes made through either reference are seen by both.
     */
    private Playlist playlist;
    /**
     * The instance of the {@link AudioService}, while it is running.
     **/
    private AudioService audioService;
    /**
     * Indicates whether the service is currently bound to this activity.
     **/
    private boolean serviceBound = false;
    /**
     * Whether a bind to the audio service has already been requested.
     */
    private boolean bindRequested = false;
    /**
     * Gates for the context menu entries and the share action; nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Stays -1 until onCreate fills it from AppColors; its color name is the fallback share text.
     */
    int defaultColor = -1;
    // blink state of the current time view
    private boolean titleVisible = false;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; track 0 is then
     * played once, and the flag is cleared after the first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It takes precedence over
     * autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the resource track list has to be expanded by the playlist manager. It decides
     * between loading through the manager and building the playlist directly, and whether onStop
     * and onRestart save or reload it.
     */
    private boolean playlistIsExpandable;
    private boolean retainingInstance;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed, so onCreateOptionsMenu starts it
     * later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is set from playlistIsExpandable, or
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    private AudioCacheApi cacheApi;
    private Audioplayer_1590366270_abf8fd935a.CacheSyncTask cacheTask;
    /**
     * The setters cache their view lookups in these fields. onStop clears titleView and seekBar,
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    // seek bar
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Receives the AudioService binder. The service is taken from ServiceBinder.service with get,
     * and the following code checks audioService for null before each use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Runs before the playlist handover below, so the UI first reflects whatever the
            // service already holds.
            refreshPlaybackUi();

            // A paused service on this playlist is shown by blinking the current time.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; take over its state if it is ours.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object means current index and order changes made
                        // through either reference are shared. The adapter is pointed at the same
                        // object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist is replaced by ours. Resetting
                    // startPosition and turning off play-on-load keeps the handover from starting
                    // playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack from the launch intent wins over the plain start of track 0. Both
                // flags are cleared here and in refreshPlaylistView, so auto-play runs at most
                // once per launch, whichever path gets there first. As there, it plays only when
                // the service is stopped, or paused on another queue.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying();
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are redrawn once the service is available, whether or not a playlist
            // was handed over.
            updateModeIndicators();
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binder, switches caches, then starts the background
     * reconciliation of cache records against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The current cache is set before the screen's cache file is merged into it and
            // deleted.
            audioCacheService.setCurrentCache(INITIAL_CACHE_NAME);
            audioCacheService.mergeAndDeleteCache(AUDIO_CACHE_NAME);
            // A new CacheSyncTask is made for each connection, and onStop cancels it. It reads the
            // playlist and both services through the activity reference set here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1590366270_abf8fd935a.this;
            cacheTask.execute();
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The service is dropped along with the connection.
            audioCacheService = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible, which makes the paused time
     * blink. Nothing happens until the view has been looked up.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself on the seek bar every 1000 ms while the
     * service plays. The chain ends once playback stops, the seek bar is gone or audioService is
     * null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no position is known; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    int delay = 1000;
                    seekBar.postDelayed(progressUpdater, delay);
                }
            }
        }
    };
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission, -1
     * when none. Each outcome of the dialogs and permission callbacks clears them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Texts shown by the info dialog. They are filled before showDialog, read in onPrepareDialog
     * and carried through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the screen
     * can stop it.
     */
    AsyncTaskBase trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved in the instance state, and onCreate treats its
     * presence as a pending info request.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream that returned no metadata. A later info request for the same uri
     * skips the network fetch.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Builds the share text for an item: the title, then a parenthesized list of the non-empty
     * artist, album and year, then the uri for remote items, all wrapped in the listening_to
     * string. For title Song, artist A and album B with no year, the inner text is Song (A, B).
     * With an empty title the uri alone is used; with neither, or with a null item, the inner text
     * is empty.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                    }
                    if (hasAlbum) {
                        // A comma goes in only when an earlier part is present, so album alone
                        // gives Song (B).
                        name += (hasArtist ? ", " : "");
                        name += album;
                    }
                    if (hasYear) {
                        name += (hasArtist || hasAlbum ? ", " : "");
                        name += year;
                    }
                    name += ")";
                }
                // Only remote items get their uri appended, separated from the title by one space.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                title = name;
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is granted.
     *
     * @param type 1 ringtone, 2 notification sound, 3 alarm sound.
     */
    private void setAsSoundWithPermission(int type, int position) {
        // The request is remembered before any check, so the dialog, permission and
        // activity-result callbacks can finish or drop it.
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: the sound is set at once, and nothing stays pending.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        } else {
            // A rationale dialog asks first. On OK the request code is the pending sound type,
            // which onRequestPermissionsResult maps back to a RingtoneManager type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1590366270_abf8fd935a.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick,
                        onCancel);
            } else {
                // No rationale is needed: the request goes out directly, with the sound type as
                // request code, for example 2 for a notification sound.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the track index and its
     * group id picks the action in onContextItemSelected. Nothing is added for an invalid index,
     * and the info entry, group 6, appears only when the item exists.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasTelephony also answers true when no
            // TelephonyManager is available.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache entries are added by CacheMenu from the playlist and both services, either
            // of which may still be null before binding.
            CacheMenu.add(menu, index, playlist, audioCacheService, audioService);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMs as the maximum
     * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent serviceIntent = new Intent(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1590366270_abf8fd935a_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra(
                "com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(serviceIntent);
    }

    /**
     * Fills the info fields from stream metadata and opens the info dialog. It is the target of
     * the StreamMetadataTask listener, so the task and pending item are dropped first and the
     * dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String statusText;
                    // DownloadResult.empty() is compared by identity and treated like null: only
                    // the title and description are shown, with no status section.
                    if (metadata != null && metadata != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The stream description, when present, goes below the title after a blank
                        // line.
                        trackInfoTitle = metadata.getDescription().length() > 0 ?
                                (item.title + newLine + newLine + metadata.getDescription()) :
                                item.title;
                        // Builds a multi-line status with the system line separator: online or
                        // offline, current and unique listeners, peak, max, then bitrate, each on
                        // its own line.
                        statusText =
                                getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                        newLine + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        statusText = "";
                    }
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // A live stream that gave no metadata is recorded, so isNewHtml skips it next time.
                    if (item.type.isLive() && (metadata == null || metadata == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, reshuffling when turning
     * shuffle on. It then updates the indicator, stores the mode name under PLAYLIST_MODE and
     * shows message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // After onServiceConnected both fields can hold the same object. The service's
                // copy is reshuffled only when hasSameOrder says it differs from ours.
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the accent color; every other mode resets the
     * shuffle drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's playlist, redraws the indicator and
     * stores the mode name under REPEAT_MODE, from where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK get their own drawables tinted with the accent color. OFF and any
     * other value get the plain repeat drawable tinted with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a confirm dialog box.
     *
     * @param message The message to dispay.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by its which argument. Back or a
        // touch outside goes to onCancel instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller reports playing and
     * the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates whether the value differs from the last one whose metadata could not be read.
     */
    private boolean isNewHtml(String value) {
        // A null uri counts as not new, so the caller shows the info without a fetch.
        return value != null && !value.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Used when the app may not write system settings. The sound request is remembered, and on OK
     * the system write-settings screen for this package opens; onActivityResult then resumes with
     * setAsSoundWithPermission.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.ixlerel.dev5820.app754579");
                        intent.setData(uri);
                        startActivityForResult(
                                intent,
                                PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick,
                onCancel);
    }

    /**
     * Carries the service's current track and playback state over to a freshly loaded playlist,
     * then hands it to the service. When the service holds a different object that does not match
     * incoming, it returns without touching the service. Example: the service index is 3, but its
     * current item is another track; that item is looked up in incoming first as an item and then
     * by uri, say at 5, and incoming's current index becomes 5.
     */
    private void setCurrentTrackIndexFromService(Playlist incoming) {
        if (audioService != null && incoming != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's current object, no index mapping is
                // needed; only the state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(incoming)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it points at the item the service
                    // reports as current.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = incoming.indexOf(item);
                            if (index == -1) {
                                index = incoming.indexOfUri(item.uri);
                            }
                        }
                    }
                    // A failed lookup leaves -1, and incoming keeps its own index.
                    if (incoming.isValidIndex(index)) {
                        incoming.setCurrentIndex(index);
                    }
                }
                incoming.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, so incoming is installed
            // either way, with startPosition reset to 0.
            audioService.setPlaylist(incoming);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // -1 takes the text color of the toolbar theme. With no toolbar theme, accentColor keeps
        // its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // iconColor defaults to the accent. With a toolbar theme it becomes that theme's secondary
        // text color from ThemeUtils, with the accent passed as the second argument.
        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme),
                    this.accentColor);
        }

        // Player controls and texts get the accent, and the two mode indicators get iconColor
        // until updateModeIndicators redraws them for their modes.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and a ringtone has a phone radio. The first failed
     * check shows a long toast; otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes index current, hands the playlist to the service with startPosition 0 and play-on-load
     * off, then starts the play action with the index. Nothing is sent when the adapter has no
     * item at index or no service is connected, though the local current index still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        AudioService svc = audioService;
        if (item != null && svc != null) {
            svc.setPlaylist(playlist);
            svc.startPosition = 0;
            svc.setAutoPlay(false);
            Intent intent =
                    new Intent(svc.getPlayAction(), null, this, svc.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi treat the title as unset and write the
            // new track's text.
            titleView = null;
            // The play intent doubles as the bind intent when no binding exists; refreshPlaybackUi
            // then runs from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return ACTION_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers in this class pass only the alarm, notification and
     * ringtone types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the instance state
     * still carries it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stores a template playlist with id, type, current modes and owner class in the manager
     * through setLoadedPlaylist, then starts the EXPAND request with the four resource array ids,
     * the file name and SAVE_AFTER_EXPANDING. The refresh spinner runs until a PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1590366270_abf8fd935a_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1590366270_abf8fd935a/playlist_13";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1590366270_abf8fd935a_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590366270_abf8fd935a_track_files);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590366270_abf8fd935a_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590366270_abf8fd935a_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590366270_abf8fd935a_track_types);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, then runs the launch auto-play once. Play starts only when the
     * service is stopped, or paused on a playlist that does not match this one.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590366270_abf8fd935a));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameQueue) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameQueue) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatMode defaults to OFF, the playlist, service
     * and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    /**
     * Same order as getRepeatMode: the preference defaults to SEQUENTIAL, so the fallbacks apply
     * only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity-private preferences written by saveListPosition; the position is 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(EXTRA_SCROLL_POS, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. The playlist's
     * playback state name and current index are written along with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_SCROLL_POS, position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Whether the service is playing this screen's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist matches this one, in any playback state. Callers
        // check isPlaying, isPaused or getState themselves.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts the blinking of the current time text.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Reads the modes through the getters, so both indicators show the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Dispatches the control buttons by view id. Play hands this playlist to the service and
     * starts at its current index. Prev and next go to the service only when it holds this
     * playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Falls back to index 0 when there is no playlist.
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ACTION_NAME, "Play", "Audioplayer_1590366270_abf8fd935a");
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever playlist it holds.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index set by onCreateTrackMenu and the group id carries the
     * action; id -1 and unknown groups go to the superclass. Handled items return true, and the
     * play analytics event fires only for the play and download-then-play actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackPlayEvent = false;
        switch (item.getGroupId()) {
            // Sound entries need permission to write system settings first, then storage
            // permission; both steps remember the type and index.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2: // notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3: // alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 4:  // Share
                if (shareMenuEnabled) {
                    String text;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(index);
                        if (shareItem != null) {
                            text = buildTrackTitle(shareItem);
                            // A zero-length text falls back to the listening_to string with the
                            // default color's name.
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppColors
                                                .getColorName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: {
                // Open information dialog
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(index);
                    if (infoItem != null) {
                        // Showing the progress dialog starts the fetch, since onPrepareDialog
                        // reads pendingTrackItem.
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: { // download to cache, then play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Both PendingIntents get fresh request codes from RequestCodes, so they
                        // are not merged with earlier PendingIntents for an equal intent.
                        int localIntentId = RequestCodes.next();
                        Playlist filePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY", null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                        if (filePlaylist != null) {
                            // The play intent carries everything needed to rebuild the queue
                            // later: track index, player type, playlist id, manager action prefix,
                            // the title when known, and a PendingIntent that loads this screen's
                            // playlist file.
                            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID",
                                    filePlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590366270_abf8fd935a_PlaylistManager
                                        .getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audioplayer_1590366270_abf8fd935a_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistIntent, 0));

                        PendingIntent localIntent =
                                PendingIntent.getService(this, localIntentId,
                                        playIntent, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent with auto-play and the play PendingIntent
                        // starts the service.
                        if (localIntent != null) {
                            if (audioCacheService != null) {
                                // download the file with intent for playing
                                audioCacheService
                                        .downloadFile(audioItem.uri, false, true, localIntent);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT",
                                        localIntent);

                                startService(intent);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // add to download queue
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Queueing uses the same split: a direct call when bound, or a DOWNLOAD
                        // intent with AUTOPLAY false when not.
                        if (audioCacheService == null) {
                            Intent intent =
                                    new Intent(
                                            "com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            // download the file to cache
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // remove from download queue
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the track, like a row tap.
            case 14:
            case 15: {
                playTrack(index);
                trackPlayEvent = true;
                break;
            }
            case 16: { // pause
                // Pause and stop act only on the row that is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // restart from the beginning
                // On the service's current track, the service seeks to 0 and the stored progress
                // is reset. On other tracks only the stored progress is reset, which needs the
                // bound cache service. The list redraws when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes through the bound service, or through a DELETE intent when it is not
            // bound.
            case 19: { // remove from cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent =
                                    new Intent(
                                            "com.ixlerel.dev5820.app754579.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            // delete the file from cache
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (trackPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent(ACTION_NAME, "Play", "Audioplayer_1590366270_abf8fd935a");
        }
        return true;
    }

    /**
     * A row tap plays the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ACTION_NAME, "Play", "Audioplayer_1590366270_abf8fd935a");
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with the playback
     * service in the background, then redraws the list if any record changed. It reaches the
     * activity's fields through activity, set just before execute, and its loops stop once onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audioplayer_1590366270_abf8fd935a activity;


        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean hasChanged = false;
            boolean canUseCache;
            boolean isCacheable;
            // With no playlist or no cache service there is nothing to reconcile, and hasChanged
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A downloaded flag survives only while connected and while the cached file
                // exists.
                canUseCache = NetworkState.isConnected();
                // isCacheable says whether downloading is allowed, so queued downloads are re-queued only
                // while it is.
                isCacheable = NetworkState.isDownloadAllowed();
                // With the playback service bound, playing and streaming states are reconciled as
                // well; the else branch only checks downloads.
                if (activity.audioService != null) {
                    boolean matchesQueue =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and because matchesQueue is false, no row gets a playback
                    // state from the service.
                    AudioItem currentItem =
                            matchesQueue ? activity.audioService.getCurrentItem() : AudioItem
                                    .empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean matchesCurrent = item.matches(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                            // Example: a set flag while offline or with the file gone is cleared.
                            // A DOWNLOADED state without the flag gets the flag when the file is
                            // there, and NONE otherwise.
                            if (cache.downloaded) {
                                if (!(canUseCache && activity.cachedFileExists(cache.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    hasChanged = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && activity.cachedFileExists(cache.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                            CacheItem.CacheState state = cache.state;
                            // Queued items are queued again only while downloads are allowed, and
                            // only if the item is cacheable and not live.
                            if (isCacheable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!matchesQueue || !matchesCurrent)) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track in this playlist becomes STOPPED.
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                hasChanged = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing, and
                        // PAUSED while paused. A stopped service leaves its record as it is.
                        if (matchesQueue && matchesCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                hasChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded flag and the DOWNLOADED
                    // state are checked, with the same rules.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                            if (cache.downloaded) {
                                if (canUseCache && activity.cachedFileExists(cache.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canUseCache && activity.cachedFileExists(cache.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            hasChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return hasChanged;
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // Runs on the main thread; the adapter is redrawn only for a run that was not
            // cancelled and changed something.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * On return from the write-settings screen, a granted permission with a pending request moves
     * on to the storage step; otherwise the pending request is dropped. Other codes go only to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings check, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; otherwise any phone type except NONE
        // does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu yet,
     * startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or with the service on another playlist, the controls are reset
            // to idle and the list is redrawn to drop any play state.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(
                        getString(R.string.no_track));
                resetBlink();
                // Update UI play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the duration, and progress is set from getPosition and
                    // passed back to seekTo, so progress and positions share one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been shown yet: titleView not looked up, statusText null, or still no_track.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second poll while playing; progressUpdater keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener on every call. Only user drags seek, and only when the service
                // holds this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist object is handed to the manager through setLoadedPlaylist before the SAVE
     * intent starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1590366270_abf8fd935a_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audioplayer_1590366270_abf8fd935a_PlaylistManager.setLoadedPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Stops the blinking of the current time text.
     */
    private void resetBlink() {
        // Stops blinking only once the time view has been looked up, and leaves the view visible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTION_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590366270_abf8fd935a_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls, restores the dialog, title and menu state from bundle, and reads the
     * launch extras. It then gets the playlist through the manager when it must be expanded, or
     * straight from the resource arrays when not, and applies theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590366270_abf8fd935a_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub; -1, View.NO_ID, keeps the id from
            // that layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was open or a fetch was running when the
        // state was saved.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Stays -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch that did not come from a notification auto-plays; a recreation keeps
        // the current playback.
        autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is already loading, no new request is made. Only the expandable flags
        // are recomputed for a fresh launch, and the spinner restarts if the manager is expanding.
        if (!Audioplayer_1590366270_abf8fd935a_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590366270_abf8fd935a_track_types,
                    R.array.Audioplayer_1590366270_abf8fd935a_track_files);
            // Expandable track lists go through the manager and get a refresh action; an open or
            // pending info dialog changes the max age to 0.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // a saved playlist up to one day old is reused
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Otherwise the playlist is built synchronously from the four resource arrays with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1590366270_abf8fd935a/playlist_13";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1590366270_abf8fd935a_track_files,
                        R.array.Audioplayer_1590366270_abf8fd935a_track_titles,
                        R.array.Audioplayer_1590366270_abf8fd935a_track_descriptions,
                        R.array.Audioplayer_1590366270_abf8fd935a_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is still null in onCreate, so the auto-play part of this call waits
                // for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590366270_abf8fd935a_track_types,
                        R.array.Audioplayer_1590366270_abf8fd935a_track_files);
            }
            if (Audioplayer_1590366270_abf8fd935a_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a foreground
        // color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels a running metadata task and removes the dialog, so it
     * is rebuilt on the next showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-shown icon or removes it. The refresh item stays only when
     * needRefreshAction is set, and a deferred spinner is started there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries act only with a playlist; otherwise they go to the superclass. The shuffle
     * entries change the mode but leave handled false, so the superclass receives them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ACTION_NAME, "Refresh", "Audioplayer_1590366270_abf8fd935a");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text and, for a remote item, its
                // uri. Without a track it uses the playlist's current item, and an empty result
                // falls back to the default color's name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + playerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackTitle(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getColorName(this, defaultColor))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so restoreListPosition finds it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time showDialog opens a managed dialog. For the info dialog it fills the sections
     * from the trackInfo fields; for the progress dialog it starts the metadata fetch suited to
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each of the artist, album, year, status and description sections is shown only when
            // its text is non-empty, with its heading and divider line.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamMetadataTask unless their uri last gave no metadata. Assets
            // are read from the app's assets, and everything else goes to CacheMetadataTask. Each
            // result is posted back through the handler.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamMetadataTask metadataTask = new StreamMetadataTask(
                                new StreamMetadataTask.Listener() {

                                    @Override
                                    public void onMetadata(DownloadResult metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A repeat request for a stream that gave nothing before skips the fetch and
                    // shows the plain info.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                // Shared listener for the asset and cache tasks; without info, only the item's own
                // title is shown, with empty artist, album and year.
                TrackInfoListener listener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(final AudioItem info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (info != null) {
                                        trackInfoTitle = info.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // After a rotation the playlist can still be loading; its folder is then this
                        // screen's own, the first part of the playlist id.
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1590366270_abf8fd935a";
                        // Example: folder F and uri a.mp3 open F/a.mp3; a null or empty folder
                        // opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                CacheMetadataTask remoteTask = new CacheMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the removal is posted, so it runs after showDialog has finished.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Before each display, checks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is checked for any mode not listed below.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in setAsSoundWithPermission; for example, 3 sets
     * an alarm sound once granted. The pending state is cleared on every outcome, and unknown
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, the playlist is re-read according
     * to the manager's status: expanded again when EXPANDED, reloaded with a one-day max age when
     * SAVED, and left alone otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1590366270_abf8fd935a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog texts, the fetch in progress, the spinner and refresh flags, and the
     * title, so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no offset is
        // saved, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so
     * repeated starts do not bind or register twice, and the UI is then synced.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is pending; onStop clears
        // both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app754579.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the new binding connects; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audioplayer_1590366270_abf8fd935a_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind was only requested, since bindService has already been
        // called.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground color becomes
     * the accent through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
            int foregroundColor) {
        if (backgroundColor != -1 /* no color */) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receiver that handles broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results. LOADED and EXPANDED install the incoming playlist with
         * the stored modes; NOT_LOADED falls back to expanding; an ERROR with status
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated against the old playlist before it is replaced: true when the service
                // has no playlist or holds one matching this screen's.
                boolean needAutoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .matches(playlist));
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist incoming = Audioplayer_1590366270_abf8fd935a_PlaylistManager
                        .getLoadedPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called before the list refresh, so the row of the service's current track is
                    // marked current.
                    setCurrentTrackIndexFromService(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The adopted playlist is written back through the manager.
                    savePlaylist();
                    if (needAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist: it is built by expanding the resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needAutoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist incoming = Audioplayer_1590366270_abf8fd935a_PlaylistManager
                        .getLoadedPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentTrackIndexFromService(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (needAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when no playlist arrived.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366270_abf8fd935a.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for {@link AudioCacheService} broadcasts; it ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver that handles broadcasts from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Only broadcasts sent while the service holds this playlist are handled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                // STATE must be an AudioService.PlaybackState name; valueOf throws on null or unknown
                // values.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause and a zeroed time; Playing refreshes the whole UI;
                    // Paused shows play and starts the blink; Stopped clears the seek bar and
                    // blanks any real title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText shadows the field, which is reached through the outer
                // instance below.
                String statusText = intent.getStringExtra(
                        "com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service is stopped and a real title is shown;
                // missing text becomes no_track.
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audioplayer_1590366270_abf8fd935a.this.statusText != null &&
                            !Audioplayer_1590366270_abf8fd935a.this.statusText
                                    .equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = getString(R.string.no_track);
                }
                setTrackTitle(statusText);
            } else if ("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Opens the info dialog for an item with only its title and description. It first removes the
     * progress dialog and drops the task and pending item, the same steps as the failure paths in
     * onPrepareDialog.
     */
    static final class ShowTrackInfoRunnable
        implements Runnable
    {
        final Audioplayer_1590366270_abf8fd935a player;
        final AudioItem item;

        ShowTrackInfoRunnable(Audioplayer_1590366270_abf8fd935a player, AudioItem item)
        {
            super();

            this.player = player;
            this.item = item;
        }

        @Override
        public final void run()
        {
            player.removeDialog(DIALOG_GETTING_TRACK_INFO);
            player.trackInfoTask = null;
            player.pendingTrackItem = null;
            player.trackInfoTitle = item.title;
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
            player.trackInfoShoutcast = "";
            player.trackInfoDescription = item.description;
            player.trackInfoScrollY = 0;
            player.showingTrackInfo = true;
            player.showDialog(DIALOG_SHOW_TRACK_INFO);
        }
    }
}

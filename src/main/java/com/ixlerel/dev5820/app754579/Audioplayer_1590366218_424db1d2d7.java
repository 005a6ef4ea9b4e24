/*
 * Drives an audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * steers a bound AudioService for playback and uses an AudioCacheService for downloads. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes each of
 * these steps. In between, service connections, playlist manager broadcasts and menu callbacks
 * keep three things in step: the activity's playlist field, the service's playlist and the
 * on-screen controls. Playback commands reach the service as started intents, while shuffle and
 * repeat choices are written to shared preferences and read back as the effective modes. Per-track
 * context menu actions cover sounds behind permission checks, sharing, a track info dialog filled
 * by background metadata tasks, and cache operations.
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

/**
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's track click and
 * track menu listener. Most state here is filled in asynchronously by service connections and
 * broadcasts, so nearly every method checks audioService, playlist or a view for null before using
 * it.
 */
public class Audioplayer_1590366218_424db1d2d7 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection and cleared in onStop, so onStart can tell whether a new bind to the
     * cache service is needed.
     */
    private boolean cacheServiceBound;
    /**
     * Started each time the cache service connects and cancelled in onStop, which also ends its
     * per-item loop through isCancelled.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * -1 marks the color as not yet read; onCreate fills it from AppColors, and the share actions
     * use its name as fallback text.
     */
    int defaultColor = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission
     * answer; -1 in either means nothing is pending. Every finished, refused or cancelled request
     * resets both.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private AudioCacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The text last given to setTrackTitle, even when the title view was missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * True when the track list must go through the playlist manager (load, expand, save) instead
     * of being built straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    private Toast toast = null;

    private MenuItem refreshItem;
    private static boolean firstLaunch = true;
    /**
     * Plays track 0 once the service and playlist are both ready; only set on a fresh launch that
     * did not come from a notification.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it takes priority
     * over autoPlayFirst and is cleared after its first use.
     */
    private int autoPlayTrack = -1;

    private int tintColor = -536870913;
    private int inactiveTint = -536870913;
    private int rotation = -1;

    /**
     * serviceBound is true between onServiceConnected and unbind; bindPending covers the gap after
     * bindService so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate the per-track menu entries and their handlers; with a flag false, the entry
     * is not added and the matching group is ignored.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * Contents and scroll offset of the track info dialog. They are saved in onSaveInstanceState
     * so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched; onPrepareDialog for dialog 3 reads it to start the
     * fetch, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    AsyncTaskBase trackInfoTask;

    private View trackInfoView;
    /**
     * Set when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * URI of the last live stream that returned no metadata, so the info dialog does not query it
     * again.
     */
    volatile String lastBadHtml;

    /**
     * Toggled by each blinker tick to flip the current time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being built, so runnables posted to it run on that thread; the
     * metadata callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Binding finishes asynchronously. When the service connects, the UI is refreshed and the
     * service's playlist is reconciled with this screen's playlist before any auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service is already doing.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time blink to show the pause.
            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks is handed this screen's playlist, with start position 0
                // and no auto-play, so later play commands have a list to index into.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over auto-play-first. Both are
                // cleared so a later reconnect after onStop does not start playback again. As in
                // refreshAdapter, either plays only if the service is stopped or paused on another
                // list, so a track already playing is not cut off.
                boolean mayPlay = audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Indicators use the effective modes, which prefer the saved preferences over either
            // playlist.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is pointed at the shared cache file before the playlist's
     * cache states are synced in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            // This screen's own cache file name is passed to mergeAndDeleteCache after
            // audio_cache.dat is made current.
            audioCacheService.mergeAndDeleteCache("Audioplayer_1590366218_424db1d2d7_cache.dat");
            // The task gets the activity itself because it reads playlist and both services
            // directly from its background loop.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1590366218_424db1d2d7.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current time text's visibility, producing a blink while playback is
     * paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, so the chain ends on pause or stop and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            } else if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // A position of -1 means the service has none to report; the time text then shows
            // 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions from the adapter mean no row was resolved; they are ignored before
        // any playback or analytics.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366218_424db1d2d7");
    }

    /**
     * Each entry's group id is its action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info,
     * 11-19 cache, see CacheMenu) and its item id is the track position. Ringtone is offered only with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid index, so no menu appears for it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio; hasTelephony returns false only when the device
            // reports PHONE_TYPE_NONE.
            if (showRingtone && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // CacheMenu adds the cache groups 11 to 19; either service may still be null here.
            CacheMenu.add(menu, position, playlist, audioCacheService, audioService);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items handled here set result to true; any that leave it false are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // result is set back to false after the mode change, so the base class also sees the
            // shuffle items.
            case R.id.shuffle_mode_on: {
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            // Repeat changes need a playlist; without one the item goes to the base class
            // untouched.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.refresh: {
                saveScrollState();
                enqueuePlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1590366218_424db1d2d7");

                break;
            }
            // The share text prefers the service's now-playing text. Otherwise it is built from
            // the playlist's current item, and last from the default color name.
            case R.id.share: {
                String textToShare = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }

                    AudioItem playerItem = audioService.getCurrentItem();

                    // Remote items add their URI after a space, e.g. a title T and uri U give the
                    // listening_to text for T followed by " U".
                    if (playerItem != null && playerItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }

                        textToShare += playerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    textToShare = getListeningText(currentItem);
                }

                // Empty text falls back to listening_to with AppColors.getColorName for defaultColor.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(sendIntent);
                break;
            }
            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The stop action goes to the service as a started intent using the action string the
            // service supplies.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                result = false;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the current effective shuffle and repeat modes before
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId;

                // Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem modeItem = repeatSubMenu.findItem(itemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        // Items without a track position (id -1) did not come from the track menu and go to the
        // base class.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Only starting a track counts as a play event
        boolean trackPlayEvent = false;
        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 need the system write-settings permission first; without it, a
            // rationale dialog stores the request and resumes it through onActivityResult.
            case 1: {
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setAsSound(1, menuItemId);
                    } else {
                        showWriteSettingsRationale(1, menuItemId);
                    }
                }

                break;
            }
            case 2: {
                if (showNotification) {
                    if (canWriteSettings()) {
                        setAsSound(2, menuItemId);
                    } else {
                        showWriteSettingsRationale(2, menuItemId);
                    }
                }

                break;
            }
            case 3: {
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setAsSound(3, menuItemId);
                    } else {
                        showWriteSettingsRationale(3, menuItemId);
                    }
                }

                break;
            }
            // Shares the chosen track; a missing item or playlist gives an error message instead
            // of an intent.
            case 4: {
                if (showShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            String textToShare = getListeningText(audioItem);

                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null) {
                        // gettingTrackInfo must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the metadata fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            // Download then play: only cacheable, non-live items qualify. A PLAY PendingIntent
            // carrying the track index, playlist id, manager prefix and title is handed to the
            // download as the action for when it completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Fresh request codes keep each PendingIntent from being matched to an
                        // earlier one that differs only in extras.
                        final int uniqueId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent playIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1590366218_424db1d2d7_PlaylistManager.getPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", audioTitle);
                        }

                        // A nested PendingIntent that starts the manager's load of this screen's
                        // playlist file is attached to the play intent.
                        Intent intent = Audioplayer_1590366218_424db1d2d7_PlaylistManager.createLoadIntent(this,
                            "Audioplayer_1590366218_424db1d2d7_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download is asked for directly;
                            // otherwise the cache service is started with a DOWNLOAD intent that
                            // carries the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Queues a download without playing; the unbound fallback sends AUTOPLAY false and no
            // PendingIntent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            // Both play groups start the track at the given position through playTrack.
            case 14:
            case 15: {
                playTrack(menuItemId);
                trackPlayEvent = true;
                break;
            }
            case 16: {
                // Pause, stop and restart act only when the service is on this playlist and the
                // index is its current track.
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the service is on this playlist and
                    // the index is its current track.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }
            // Restart: for the current track it seeks to 0 and resets the stored progress; for any
            // other track it resets only the stored progress, which needs the bound cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                    boolean changed = false;

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                        changed = true;
                    }

                    // Rows show cached progress, so the whole list is redrawn after a reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent to the cache service
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Only the play actions (groups 11, 14, 15) record an analytics play event.
        if (trackPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366218_424db1d2d7");
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        switch (id) {
            // Play hands the service this screen's playlist and starts its current index, or index
            // 0 when there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366218_424db1d2d7");
                }

                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case R.id.prev: {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the local playlist's current index moves and the rows are
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }
            // Toggles between the two shuffle modes, e.g. SEQUENTIAL becomes SHUFFLE and shows the
            // shuffle-on message.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                switch (getEffectiveShuffleMode()) {
                    case SEQUENTIAL:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    case SHUFFLE:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }

                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    setShuffle(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // message.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, restores saved state, reads the launch extras and then gets the playlist.
        // The playlist is either built from resources at once or requested from the playlist
        // manager, whose broadcast later supplies it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590366218_424db1d2d7_activity_title);

        // NO_ID as the inflated id lets the music_controls layout keep its own id, which
        // onToolbarSwatchReady looks up later.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by an earlier lazy lookup; each listener is
        // attached only when the view exists.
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

        ImageButton button;

        button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required; the lines below use it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audioplayer_1590366218_424db1d2d7.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppColors.getDefaultColor(this);
        }

        boolean showingInfo;

        // Restores the track info dialog state, status title, refresh flags and whether the
        // playlist goes through the manager.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // A metadata fetch still in progress counts as showing info for the load below.
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track applies only to a fresh launch not started from a
        // notification, so recreation or a notification tap does not restart playback.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist is either loaded through it or
        // built from the resource arrays here.
        if (!Audioplayer_1590366218_424db1d2d7_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590366218_424db1d2d7_track_types, R.array.Audioplayer_1590366218_424db1d2d7_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The load is given a maximum age of 86,400,000 ms (one day), or 0 while track
                // info is shown or being fetched.
                startPlaylistLoad(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // given the effective modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1590366218_424db1d2d7/playlist_12";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audioplayer_1590366218_424db1d2d7_track_files,
                    R.array.Audioplayer_1590366218_424db1d2d7_track_titles,
                    R.array.Audioplayer_1590366218_424db1d2d7_track_descriptions,
                    R.array.Audioplayer_1590366218_424db1d2d7_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // A load already running will answer by broadcast; on a fresh start, whether the list
            // goes through the manager is still worked out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590366218_424db1d2d7_track_types, R.array.Audioplayer_1590366218_424db1d2d7_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audioplayer_1590366218_424db1d2d7_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's color for the controls' tint.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set; a pending animation request is
        // started now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its callback does not touch this activity after it
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an EXPANDED playlist is expanded again and a SAVED one is
        // reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1590366218_424db1d2d7_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                enqueuePlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playlist state each time the screen leaves the foreground.
        saveScrollState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the first fully visible row (0 when none), the playlist's playback state name and
     * current index to this activity's own preferences; restoreScroll reads back only the row
     * index.
     */
    private void saveScrollState() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", position);

        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three local receivers and refreshes the controls;
        // onStop reverses each step, so onStart can run again after every onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so a bind already in progress is not repeated.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when onStop has cleared it, so it is never registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audioplayer_1590366218_424db1d2d7_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is included because a bind that has not connected yet must still be unbound.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped so the next lookups find them again.
        trackTitleText = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audioplayer_1590366218_424db1d2d7));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Auto-play needs both a playlist and a service; when either is missing, the flags stay
        // set for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.matches(servicePlaylist);

                // Auto-play starts only if the service is stopped or paused on another list, so
                // a track already playing is not cut off.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.matches(servicePlaylist);

                if (audioService.isStopped()
                    || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so a played or skipped explicit track also
            // cancels auto-play of the first track.
            autoPlayFirst = false;
        }
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        int index = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Marks the position as current, sends the service a play intent for it and binds if needed.
     * The current index is set even when the item or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; a null item or a missing service ends the
        // call without playing.
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (item == null) {
            return;
        } else if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Clearing the cached title view makes refreshPlaybackUi take the title from the service.
        trackTitleText = null;

        // When not yet bound, the same play intent is used to bind; onServiceConnected then
        // refreshes the UI.
        if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, playerConnection, 1);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service's state, or shows the idle
     * no_track state when the service is not on this playlist.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        boolean hasPlayer = audioService != null && isPlayingThisPlaylist();

        if (!hasPlayer) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            startBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        boolean hasTrack = audioService.hasTrack();

        if (hasTrack) {
            seekBar.setMax(audioService.getDuration());

            // The service's title is used only when no title view is cached yet or the status is
            // empty or no_track, so a title set by a broadcast is kept.
            if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String playTime;

            if (position != -1) {
                seekBar.setProgress(position);
                playTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                playTime = "0:00";
            }

            setCurrentTimeText(playTime);

            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00 as the total time.
            String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(totalTime);

            // Starts the once-a-second progress updates while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call. A user drag seeks only when the service is on
        // this playlist, but the elapsed text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    String playTime = TimeFormatter.format(progress);
                    setCurrentTimeText(playTime);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The final button state comes from the service's playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void resetProgress() {
        // onStop clears seekBar, so it may need to be found again here.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The pause button shows only while playing on this playlist; when both views exist, exactly
     * one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the title view cannot be found, so the text survives
        // until the view exists.
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Finds the time view lazily and ignores the call when the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Sequential shows the inactive tint and shuffle the active tint; any other mode falls back to
     * the plain icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    color = tintColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist, to the service's playlist and to the saved
     * preference, then shows the optional message.
     */
    private void setShuffle(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is reshuffled only when its order differs from this playlist's,
            // e.g. not when both are the instance adopted on connection.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && !(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                final String PLAYLIST_MODE = "PLAYLIST_MODE";
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showMessage(toastText);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS both end tinted with tintColor and differ by icon; OFF and any
     * other mode use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);

                    repeatIndicator.setColorFilter(accentColor);
                    color = tintColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service, to this playlist and to the saved preference, so the
     * three agree.
     */
    private void setRepeat(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                final String REPEAT_MODE = "REPEAT_MODE";
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showMessage(toastText);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the toast already shown instead
     * of stacking another.
     */
    private void showMessage(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Audioplayer_1590366218_424db1d2d7.this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes; it is separate from the
     * activity preferences used for scroll state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result;

        result = getSharedPreferences("com.ixlerel.dev5820.app754579.AudioActivity", MODE_PRIVATE);

        return result;
    }

    /**
     * Defaults to OFF when nothing is saved; a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final String REPEAT_MODE = "REPEAT_MODE";
            String repeatName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final String PLAYLIST_MODE = "PLAYLIST_MODE";
            String shuffleName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    /**
     * The same fallback order as for repeat: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * False when either side is missing; otherwise it is the playlist's match against the
     * service's current list, which may itself be null.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        return playlist.matches(servicePlaylist);
    }

    /**
     * Treated as a phone when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Builds the listening_to text. E.g. title Song, album A and year 1999 give "Song (A, 1999)";
     * a remote item adds " " and its URI; an empty title falls back to the URI alone.
     */
    private String getListeningText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                result = title;

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the
     * service's cached path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sound files need mounted external storage; setRingtone checks this first.
     */
    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // soundType is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void setAsSound(int soundType, int position) {
        pendingType = soundType;
        pendingItemId = position;

        // The soundType doubles as the permission request code, so onRequestPermissionsResult maps
        // 1, 2 and 3 back to the same sound types. pendingType and pendingItemId stay set until
        // that answer arrives.
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission(soundType);
        } else {
            switch (soundType) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * When a rationale should be shown, a dialog comes first and only OK makes the real request;
     * cancel or dismiss clears the pending request.
     */
    private void requestStoragePermission(final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1590366218_424db1d2d7.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button value it
     * receives.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener callback,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener);

        final Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 come from setAsSound. The pending track is used only when the first
        // result is a grant, and the pending values are cleared in every case afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Before Android M, writing system settings needs no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the request and, after OK, opens the system write-settings screen for this package
     * with request code 0x32, which onActivityResult checks for.
     */
    private void showWriteSettingsRationale(final int type,
        final int position) {
        pendingType = type;
        pendingItemId = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlerel.dev5820.app754579"));

                            startActivityForResult(intent, 0x32);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the stored sound request resumes through setAsSound
        // if permission is now granted; otherwise it is dropped.
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    setAsSound(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and a phone
     * for ringtones. Only then is SetRingtoneService started with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int position, int settingType) {
        if (!isExternalStorageReady()) {
            String soundType = getRingtoneTypeName(settingType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item == null) {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (item.type.isLive()) {
                String soundType = getRingtoneTypeName(settingType);
                String message = getString(R.string.unable_to_set_live_stream, soundType);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE) {
                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", settingType);

                startService(intent);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590366218_424db1d2d7_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared navigation helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts by installing the new
     * playlist and keeping the service and refresh animation in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service counts as on this list when
                // it has none or its list matches the old one.
                final boolean playingThisPlaylist =
                    audioService != null
                        && (
                        audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist)
                    );
                // The effective modes are reapplied, so the saved preferences win over whatever
                // the loaded list carries.
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1590366218_424db1d2d7_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A loaded list is saved back at once, which records it with the current
                    // modes.
                    savePlaylistState();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are redrawn and the blinker started when the service is paused
                    // on this list.
                    refreshPlaybackUi();

                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the track list is expanded afresh.
                enqueuePlaylistExpand();
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingThisPlaylist =
                    audioService != null
                        && (
                        audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist)
                    );
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audioplayer_1590366218_424db1d2d7_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion has ended, so the refresh animation stops whether or not a list came
                // back.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track when handing it a reloaded copy of the same playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // The receivers assign playlist to newPlaylist before calling this, so the comparison
        // below is between the service's list and the new one.
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // A service list that is not the same as this one, nor a match for the new one, is
            // left alone, and the method returns without handing over the new list.
            if (!servicePlaylist.isSameAs(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();

                // The service's index is kept if it still points at the item it plays; otherwise
                // the item is searched in the new list, first as an item and then by URI, and -1
                // means not found.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes over the service's playback state so rows show the right playing
            // or paused marks.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Makes the playlist the manager's current one, then starts the SAVE action to write it to
     * this screen's playlist file.
     */
    private void savePlaylistState() {
        Intent managerIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.action.SAVE", null, this, Audioplayer_1590366218_424db1d2d7_PlaylistManager.class);
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366218_424db1d2d7_playlist.json");
        Audioplayer_1590366218_424db1d2d7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Sets up an empty playlist with this screen's id and modes, then asks the manager to expand
     * it from the four resource arrays and save the result. The refresh animation runs until the
     * EXPANDED or error broadcast.
     */
    private void enqueuePlaylistExpand() {
        Intent managerIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590366218_424db1d2d7_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1590366218_424db1d2d7/playlist_12";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1590366218_424db1d2d7_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590366218_424db1d2d7_track_files);
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590366218_424db1d2d7_track_titles);
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590366218_424db1d2d7_track_descriptions);
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590366218_424db1d2d7_track_types);
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366218_424db1d2d7_playlist.json");
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load this screen's playlist file; the answer comes back as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366218_424db1d2d7.PlaylistManager.action.LOAD", null, this, Audioplayer_1590366218_424db1d2d7_PlaylistManager.class);
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366218_424db1d2d7_playlist.json");
        managerIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(managerIntent);
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts it later; with one, it runs now and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean started;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            started = false;
        } else {
            started = true;
        }

        startProgressWhenReady = started;
    }

    /**
     * Collapsing the item and clearing the flag also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but ignores every broadcast while the service
     * is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");

                intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; Playing redraws everything
                // from the service and stops the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused keeps the position shown and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped clears progress and blanks a real title, keeping the no_track
                    // placeholder as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button, with progress reset
                    // to 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows show each track's state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String playTime = TimeFormatter.format(position);
                    setCurrentTimeText(playTime);
                }
            } else if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped, a real title is blanked instead of
                // replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");

                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; it does nothing when the blinker or
     * the time view is missing.
     */
    private void startBlinking() {
        if (blinker == null || currentTimeText == null) {
            return;
        }

        blinker.stop();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the track info dialog state, the refresh flags, whether
        // the list goes through the manager, and the status title.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while it is showing, so a closed dialog keeps
        // the last saved value.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the gathered track info; dialog 3 is the indeterminate wait shown while
        // the metadata task runs.
        Dialog result = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Closing the info dialog either way clears showingTrackInfo, so it is
                            // not rebuilt after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait ends a running fetch and removes the dialog; without a task,
                // nothing else happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 this fills the views from the saved fields; for dialog 3 it starts the
        // metadata fetch for gettingTrackInfo.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty title shows the track_has_no_title text.
                String safeTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle
                    : getString(R.string.track_has_no_title);

                titleText.setText(safeTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);

            // Artist, album, year, stream and description each show their heading, divider and
            // text only when non-empty and are hidden otherwise.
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

                    // Scrolling is posted so it runs after layout, restoring the saved offset.
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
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
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                // Live streams use the stream metadata task, except a URI that already failed,
                // which shows the item without stream data.
                if (item.type.isLive()) {
                    // A live URI equal to lastBadHtml is not queried again and shows the item
                    // without stream data.
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfo = item;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadata(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                        @Override
                        public void onMetadata(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Packaged assets are read through a file descriptor; other items go through
                    // the cache metadata task by URI.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            // After a rotation the playlist can still be loading; its folder is then this
                            // screen's own, the first part of the playlist id.
                            String folder = playlist != null ? playlist.folder : "Audioplayer_1590366218_424db1d2d7";
                            // The asset path is the folder plus "/" plus the URI, or the URI alone
                            // when the folder is null or empty.
                            String assetName = folder != null && !"".equals(folder)
                                ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String localMessage = getString(R.string.metadata_cannot_retrieve_local, item.uri);
                                        showMessage(localMessage);
                                    }
                                });
                            }
                        }
                    } else {
                        CacheMetadataTask cacheTask = new CacheMetadataTask(callback);
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, only the metadata_problem message is shown.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        String metadataProblem = getString(R.string.metadata_problem);
                        showMessage(metadataProblem);
                    }
                });
            }
        }
    }

    /**
     * Called by the metadata tasks when a fetch ends. It clears the fetch state, then on the
     * handler swaps the wait dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // DownloadResult.empty() is compared by reference; for null or that instance,
                    // only the item's own title is used.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A stream description is appended after a blank line, e.g. a title T with
                        // description D gives T, two line separators, then D.
                        trackInfoTitle = result.getDescription().length() > 0 ? item.title + newLine + newLine + result.getDescription()
                            : item.title;
                        // The stream block lists online status, current and unique listeners,
                        // peak, max and bitrate, one per line.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are always blank here; the description comes from the
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // A live stream that gave no metadata is recorded, so isDifferentFromLastBad skips it
                    // next time.
                    if (item.type.isLive() && (result == null || result == DownloadResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A null URI counts as not different, so no query is made for it.
     */
    private boolean isDifferentFromLastBad(String message) {
        if (message == null) {
            return false;
        }

        return lastBadHtml == null || !message.equals(lastBadHtml);
    }

    /**
     * backgroundColor -1 leaves the controls background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A real background color also fills the music controls bar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    /**
     * With color -1, the primary color of the toolbar theme is used. If that attribute is missing,
     * tintColor keeps its previous value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // The inactive tint starts equal to the active one and changes only when a toolbar theme
        // gives a secondary text color.
        inactiveTint = tintColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), tintColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; their update methods switch to the
        // active tint when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setRingtone; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int settingType) {
        String soundType;
        switch (settingType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }

        return soundType;
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute, because the task reads playlist and both services
         * from this activity.
         */
        Audioplayer_1590366218_424db1d2d7 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A cached mark survives only while there is a connection and the file exists.
                final boolean connected = NetworkState.isConnected();
                final boolean cacheEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service is not on this playlist, AudioItem.empty() is used as its
                    // current item.
                    boolean matchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem servicePlaying = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;
                        boolean servicePlayingEqual = playlistItem.matches(servicePlaying);

                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            // A downloaded flag is cleared unless connected with the file present;
                            // a DOWNLOADED state without the flag becomes downloaded if connected
                            // with the file present, otherwise NONE.
                            if (cacheItem.downloaded) {
                                if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are re-queued only when downloads are allowed and the
                            // item is cacheable and not live; PLAYING or STREAMING marks on items
                            // the service is not playing become STOPPED.
                            if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!matchesPlaylist || !servicePlayingEqual)) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; when stopped, its record is left as is.
                        if (matchesPlaylist && servicePlayingEqual) {
                            CacheItem.CacheState playingState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playingState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(fromUri, playingState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags and DOWNLOADED states
                    // are checked against connection and file.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;

                        if (activity.audioCacheService.containsItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.downloaded) {
                                if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

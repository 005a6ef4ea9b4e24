/*
 * Runs a screen that lists the tracks of one playlist and lets the user play them, seek, skip,
 * shuffle, repeat, share them, fetch their details, cache them, or set them as a ringtone,
 * notification or alarm sound. Playback goes through a bound AudioService and caching through a
 * bound AudioCacheService; both are bound in onStart and unbound in onStop, and they may connect
 * in either order, so most methods check audioService and audioCacheService for null. The playlist
 * is either built at once from resource arrays or, when expandable, requested from the
 * PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver and replace the
 * playlist. AudioServiceReceiver turns the service's state, position, text and error broadcasts
 * into updates of the control bar. Shuffle and repeat modes are saved in shared preferences and
 * read back first, and a set-as-sound request crosses the write-settings screen and the storage
 * permission prompt through pendingRequestType and pendingTrackIndex.
 */
package com.ixlerel.dev5820.app754579;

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
 * A single activity acts as click listener for every control button and as the playlist adapter's
 * row-click and row-menu listener, so these callbacks all dispatch on view id, row position or
 * menu group.
 */
public class Audioplayer_1590366123_b78ff108ae
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean sShowControls = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    /**
     * Vertical scroll offset of the track-info dialog; onSaveInstanceState reads it from the
     * scroll view, and onPrepareDialog scrolls back to it after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows; fetchTrackMetadata or the asset error
     * path fill them, and they travel in the saved bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line listener and bitrate report built from stream metadata, or an empty
     * string when there is none.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched while progress dialog 3 is up. It is set before
     * showDialog(3), cleared when the fetch ends, fails or is cancelled, and saved as a parcelable
     * so a recreated screen restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelling dialog 3 or destroying the screen cancels it and
     * drops the reference.
     */
    AsyncTaskBase metadataTask;
    /**
     * Uri of the last live stream that returned no metadata; isNewHtml compares against it so that
     * stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel both reset it so a
     * recreated screen does not reopen the dialog.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * previous one.
     */
    private Toast toast = null;
    private View trackInfoView;
    private String statusText;
    /**
     * Initial value only; applyThemeColors in onCreate and onToolbarSwatchReady overwrites both
     * colours before the indicators are tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These five flags gate the ringtone, notification, alarm and share entries of the row menu
     * and the share action of the options menu; all start true and nothing shown here changes
     * them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Blink phase for the current-time view: the blink runnable shows or hides that view from this
     * flag, then flips it.
     */
    private boolean timeTotalVisible = false;
    /**
     * Each receiver field is registered in onStart when null and unregistered and set back to null
     * in onStop, so null means not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * This screen's playlist. It stays null until loaded when the playlist is expandable, and may
     * be swapped for the service's matching instance on connect or for a newly loaded or expanded
     * one from the manager.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * setupAdapter or onServiceConnected runs with both a playlist and a service consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * play once, under the same rule as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains state for a configuration change and cleared again in onPause.
     */
    private boolean resumingFromConfig;
    private int displayRotation = -1;
    /**
     * Whether the playlist must come through the PlaylistManager service; kept in the saved bundle
     * because onCreate skips recomputing it when the manager is already busy.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate fills in the default colour; the share text passes it to
     * AppColors.getColorName when the description is empty.
     */
    int themeColor = -1;
    /**
     * The set-as-sound request carried across the write-settings screen and the storage permission
     * prompt. Type 1, 2 or 3 means ringtone, notification or alarm and doubles as the permission
     * request code; -1 in both fields means no request.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item, or null when the menu is not built yet or refresh was removed; the spinner
     * methods check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the player connection arrives and cleared in onDestroy; nearly every playback path
     * checks it for null first.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries the service through a reference whose get() may yield null, which
            // the checks below allow for.
            Audioplayer_1590366123_b78ff108ae.this.audioService = (AudioService)((ServiceBinder)iBinder).service.get();
            Audioplayer_1590366123_b78ff108ae.this.serviceBound = true;
            // The controls are refreshed before the playlist hand-over, from whatever playlist the
            // service holds at this moment.
            Audioplayer_1590366123_b78ff108ae.this.updateControls();
            // A service paused on this playlist makes the current time blink as soon as the screen
            // connects.
            if (Audioplayer_1590366123_b78ff108ae.this.audioService != null && Audioplayer_1590366123_b78ff108ae.this.isCurrentPlaylistPlaying() && Audioplayer_1590366123_b78ff108ae.this.audioService.getState() == AudioService.PlaybackState.Paused && Audioplayer_1590366123_b78ff108ae.this.blinkTimer != null) {
                Audioplayer_1590366123_b78ff108ae.this.blinkTimer.start();
            }
            // When the service already holds a non-empty playlist that matches this one, this
            // screen adopts the service's instance so its current index follows what is playing.
            // An empty service playlist is replaced by this one; a non-empty playlist that does
            // not match is left alone, so another screen's playback continues.
            if (Audioplayer_1590366123_b78ff108ae.this.playlist != null && Audioplayer_1590366123_b78ff108ae.this.audioService != null) {
                Playlist servicePlaylist = Audioplayer_1590366123_b78ff108ae.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audioplayer_1590366123_b78ff108ae.this.playlist.matches(servicePlaylist)) {
                        Audioplayer_1590366123_b78ff108ae.this.playlist = servicePlaylist;
                        // Each hand-over in this class resets the service's start position to 0
                        // and turns its auto-play off.
                        Audioplayer_1590366123_b78ff108ae.this.audioService.startPosition = 0;
                        Audioplayer_1590366123_b78ff108ae.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audioplayer_1590366123_b78ff108ae.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audioplayer_1590366123_b78ff108ae.this.audioService.setPlaylist(Audioplayer_1590366123_b78ff108ae.this.playlist);
                    Audioplayer_1590366123_b78ff108ae.this.audioService.startPosition = 0;
                    Audioplayer_1590366123_b78ff108ae.this.audioService.setAutoPlay(false);
                }
                // A requested track takes precedence over the generic auto-play of track 0. Both
                // flags are cleared so that auto-play happens only once. As in setupAdapter, it
                // plays only when the service is stopped, or paused on another playlist.
                boolean mayPlay = Audioplayer_1590366123_b78ff108ae.this.audioService.isStopped() || Audioplayer_1590366123_b78ff108ae.this.audioService.isPaused() && !Audioplayer_1590366123_b78ff108ae.this.isCurrentPlaylistPlaying();
                if (Audioplayer_1590366123_b78ff108ae.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Audioplayer_1590366123_b78ff108ae.this.playTrack(Audioplayer_1590366123_b78ff108ae.this.autoPlayTrack);
                    }
                    Audioplayer_1590366123_b78ff108ae.this.autoPlayTrack = -1;
                    Audioplayer_1590366123_b78ff108ae.this.autoPlayPending = false;
                } else if (Audioplayer_1590366123_b78ff108ae.this.autoPlayPending) {
                    if (mayPlay) {
                        Audioplayer_1590366123_b78ff108ae.this.playTrack(0);
                    }
                    Audioplayer_1590366123_b78ff108ae.this.autoPlayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode try the saved preference first, then this playlist,
            // then the service, so the indicators are redrawn from that order now that a service
            // exists.
            Audioplayer_1590366123_b78ff108ae.this.updateShuffleIndicator(Audioplayer_1590366123_b78ff108ae.this.getShuffleMode());
            Audioplayer_1590366123_b78ff108ae.this.updateRepeatIndicator(Audioplayer_1590366123_b78ff108ae.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; onStart binds again only while both serviceBound
            // and bindingInProgress are false.
            Audioplayer_1590366123_b78ff108ae.this.serviceBound = false;
        }
    };
    /**
     * Set when a bind is requested and cleared in onStop; together with serviceBound it keeps
     * onStart from binding a second time.
     */
    private boolean bindingInProgress = false;
    private boolean serviceBound = false;
    /**
     * True between the cache connection arriving and onStop or a disconnect.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheApi;
    private AudioCacheService audioCacheService;
    /**
     * Started once the cache service connects, because it reads the service on every track; onStop
     * cancels it.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * The view fields are looked up lazily; onStop sets titleView and seekBar back to null so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            Audioplayer_1590366123_b78ff108ae.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).service.get();
            Audioplayer_1590366123_b78ff108ae.this.cacheBound = true;
            // The shared cache file is set before this screen's own cache file name is passed to
            // mergeAndDeleteCache.
            Audioplayer_1590366123_b78ff108ae.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Audioplayer_1590366123_b78ff108ae.this.audioCacheService.mergeAndDeleteCache("Audioplayer_1590366123_b78ff108ae_cache.dat");
            // The sync task reconciles every track's cache entry with the files and the player, so
            // it can only start once the cache service is available.
            Audioplayer_1590366123_b78ff108ae.this.cacheSyncTask = new AudioCacheSyncTask();
            Audioplayer_1590366123_b78ff108ae.this.cacheSyncTask.activity = Audioplayer_1590366123_b78ff108ae.this;
            Audioplayer_1590366123_b78ff108ae.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1590366123_b78ff108ae.this.cacheBound = false;
            Audioplayer_1590366123_b78ff108ae.this.audioCacheService = null;
        }
    };
    /**
     * Created during construction on the main thread, so work posted to it from metadata callbacks
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    // Toggles the current time view on each tick so that it blinks.
    private Blinker blinkTimer = new Blinker(new Runnable(){

        @Override
        public final void run() {
            if (Audioplayer_1590366123_b78ff108ae.this.currentTimeView != null) {
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the view's
                // space so the control bar does not shift while blinking.
                Audioplayer_1590366123_b78ff108ae.this.currentTimeView.setVisibility(Audioplayer_1590366123_b78ff108ae.this.timeTotalVisible ? 0 : 4);
                Audioplayer_1590366123_b78ff108ae.this.timeTotalVisible = !Audioplayer_1590366123_b78ff108ae.this.timeTotalVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time, then reposts itself every 1000 ms while the service
     * is playing. It stops rescheduling once playback ends or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audioplayer_1590366123_b78ff108ae.this.audioService != null) {
                if (Audioplayer_1590366123_b78ff108ae.this.seekBar != null) {
                    int position = Audioplayer_1590366123_b78ff108ae.this.audioService.getPosition();
                    // getPosition returns -1 when it has no position; the bar then gets -1, which
                    // SeekBar clamps to its minimum, and the time reads 0:00.
                    if (position != -1) {
                        Audioplayer_1590366123_b78ff108ae.this.seekBar.setProgress(position);
                        Audioplayer_1590366123_b78ff108ae.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audioplayer_1590366123_b78ff108ae.this.seekBar.setProgress(position);
                        Audioplayer_1590366123_b78ff108ae.this.setCurrentTimeText("0:00");
                    }
                    if (Audioplayer_1590366123_b78ff108ae.this.audioService.isPlaying()) {
                        Audioplayer_1590366123_b78ff108ae.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1590366123_b78ff108ae_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. The result code is not consulted: canWriteSettings reads the current
     * grant directly, and a grant moves the saved request on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermissionAndSet(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                // Without the grant the saved request is dropped so a later permission result does
                // not act on it.
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatch is by view id; the same listener serves the transport buttons and both mode
            // indicators.
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or 0 without a playlist, so play resumes from whatever prev or next
                    // last selected.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366123_b78ff108ae");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying implies audioService is non-null. Without the service
                // on this playlist, prev only moves this playlist's current index and redraws the
                // list, playing nothing.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service skips when it holds this playlist; otherwise
                // next advances the local index with MANUAL as the reason.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so one tap switches it to
                // SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; a null item leaves the
                // generic menu title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony radio as well as its enabled flag.
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // CacheMenu adds the cache and playback entries, groups 11 to 19, from the playlist
            // and both services.
            CacheMenu.add(contextMenu, position, this.playlist, this.audioCacheService, this.audioService);
        }
    }

    /**
     * Dispatches on group id, with the item id as the track index. Groups 11 to 19 are the cache
     * entries onCreateTrackMenu adds through CacheMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track index and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows progress dialog 3; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Set by the cases that start playback so that one analytics event is sent after the
        // switch.
        boolean logPlay = false;
        switch (groupId) {
            // The three sound cases share one path: the group id doubles as the request type,
            // write-settings access is checked first, and only with it does the storage permission
            // step run.
            case 1: {
                if (!this.ringtoneMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.ensureStoragePermissionAndSet(1, position);
                    break;
                }
                this.requestWriteSettingsPermission(1, position);
                break;
            }
            case 2: {
                if (!this.notificationMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.ensureStoragePermissionAndSet(2, position);
                    break;
                }
                this.requestWriteSettingsPermission(2, position);
                break;
            }
            case 3: {
                if (!this.alarmMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.ensureStoragePermissionAndSet(3, position);
                    break;
                }
                this.requestWriteSettingsPermission(3, position);
                break;
            }
            case 4: {
                if (!this.shareMenuEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String description = this.describeTrack(audioItem);
                        // If the description comes out empty, the share text names the app through
                        // AppColors.getColorName instead.
                        String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.themeColor)) : description;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            // Download-and-play: a PLAY intent for AudioService is wrapped in a PendingIntent that
            // the cache side fires when the download completes. Live items and items that are not
            // cacheable are skipped.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) break;
                // Under flags 0, PendingIntents matching in action, data, component and request
                // code are shared with the first one's extras, so each one here takes its request
                // code from RequestCodes.next() to keep its own track index.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590366123_b78ff108ae_PlaylistManager.getKeyPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", title);
                }
                // A second PendingIntent wraps the PlaylistManager load intent for this screen's
                // JSON file and travels as an extra of the play intent.
                Intent loadIntent = Audioplayer_1590366123_b78ff108ae_PlaylistManager.createLoadIntent(this, "Audioplayer_1590366123_b78ff108ae_playlist.json");
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                // the same uri, auto-play flag and PendingIntent to a started service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                logPlay = true;
                break;
            }
            // Download only: the item is queued with no play request, through the bound service or
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.queueDownload(audioItem.uri);
                break;
            }
            // Cancelling needs the bound cache service; without it this case does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row's track and count as a play for analytics.
            case 14:
            case 15: {
                this.playTrack(position);
                logPlay = true;
                break;
            }
            // Pause and stop act only when position is the service's current track on this
            // playlist, so a row menu cannot pause or stop a different track.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewind: for the service's current track on this playlist the service seeks to 0 and
            // the stored progress is reset; for any other track only the stored progress is reset,
            // which needs the cache service. The list is redrawn only when one of these happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a started service with
            // a DELETE intent when unbound.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteCachedFile(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Only groups 11, 14 and 15 set logPlay, so only they send the play event.
        if (logPlay) {
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366123_b78ff108ae");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The superclass onCreate runs first; it calls setContentView, so the views looked up
        // below already exist.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1590366123_b78ff108ae_activity_title);
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated layout root with the id its own layout
            // gives it.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each transport and indicator button routes to onClick; a button missing from the layout
        // is skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when the adapter's content
        // changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppColors.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info and menu state saved by onSaveInstanceState; keys that are
        // absent give null, false or 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as track info being shown, which changes
            // the age limit passed to loadPlaylist below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is shown at once so the control bar keeps its text across rotation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: opened from the launcher, autoPlayPending is true; recreated after rotation or
        // opened from a notification, it is false.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, this screen decides how to get its playlist; when it is
        // already loading or expanding, the result arrives later as a broadcast to
        // PlaylistManagerReceiver.
        if (!Audioplayer_1590366123_b78ff108ae_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590366123_b78ff108ae_track_types, R.array.Audioplayer_1590366123_b78ff108ae_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86,400,000 ms, 24 hours, normally, and 0 while track info is
                // shown or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the files, titles, descriptions
                // and types arrays with this screen's fixed id and the saved modes, and the
                // adapter is attached right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1590366123_b78ff108ae/playlist_10";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audioplayer_1590366123_b78ff108ae_track_files, R.array.Audioplayer_1590366123_b78ff108ae_track_titles, R.array.Audioplayer_1590366123_b78ff108ae_track_descriptions, R.array.Audioplayer_1590366123_b78ff108ae_track_types);
                loadedExpander.type = Playlist.PlaylistType.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.setupAdapter();
            }
        } else {
            // With a restored bundle the saved flags are kept; on a fresh start they are
            // recomputed, and a running expansion shows the spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590366123_b78ff108ae_track_types, R.array.Audioplayer_1590366123_b78ff108ae_track_files);
            }
            if (Audioplayer_1590366123_b78ff108ae_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in displayRotation.
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's text colour; onToolbarSwatchReady may
        // recolour later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // These are managed dialogs: onCreateDialog builds each id once and onPrepareDialog fills
        // it on every showDialog, until removeDialog drops it.
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1590366123_b78ff108ae.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1590366123_b78ff108ae.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and drops the dialog so the next request
                        // builds a fresh one.
                        if (Audioplayer_1590366123_b78ff108ae.this.metadataTask != null) {
                            Audioplayer_1590366123_b78ff108ae.this.metadataTask.cancel(true);
                            Audioplayer_1590366123_b78ff108ae.this.metadataTask = null;
                            Audioplayer_1590366123_b78ff108ae.this.pendingItem = null;
                            Audioplayer_1590366123_b78ff108ae.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // On a configuration change onSaveInstanceState has already stored pendingItem, so
        // clearing it here does not lose the fetch for the recreated screen.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366123_b78ff108ae");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding because the new playlist passes
                // through setupAdapter, which scrolls back to the saved listIndex.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1590366123_b78ff108ae");
                handled = true;
                break;
            }
            // Each repeat item acts only with a playlist; without one it is left unhandled and
            // passes to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a track loaded in the service, the text names its now-playing text, skipping an
            // empty text or the no_track placeholder, and appends the uri of a remote item.
            // Example: text "Song" with a remote uri u gives listening_to("Song") followed by a
            // space and u. Otherwise this playlist's current item is described.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.themeColor)) : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items set the mode but leave handled false, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause so restoreListPosition can
        // return to them.
        this.saveListPosition();
        this.resumingFromConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 gets every field filled; dialog 3 starts the metadata fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below follows one rule: with a non-empty value its heading, divider
            // line and text are shown, otherwise all three are hidden.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; before
                        // layout the scroll view has no content height to scroll within.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audioplayer_1590366123_b78ff108ae.this.trackInfoScrollY);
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
                return;
            }
        } else if (id == 3) {
            // Live items use StreamMetadataTask unless their uri is the last bad one, which goes
            // straight to an empty result. Assets use AssetMetadataTask, and every other item uses
            // CacheMetadataTask.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // Example: a live uri that failed last time, or a null uri, makes isNewHtml
                    // false, so the dialog opens with no stream report and no network request.
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // Success passes the task's result and failure passes null;
                        // fetchTrackMetadata treats null like the empty result.
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener(){

                            @Override
                            public final void onMetadata(DownloadResult streamMetadata) {
                                Audioplayer_1590366123_b78ff108ae.this.fetchTrackMetadata(audioItem, streamMetadata);
                            }

                            
                            public final void onMetadataFailed(AudioItem item, Exception exception) {
                                Audioplayer_1590366123_b78ff108ae.this.fetchTrackMetadata(audioItem, null);
                            }
                        };
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(streamListener);
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.fetchTrackMetadata(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                StreamMetadataTask.Listener fetchTrackMetadataListener = new StreamMetadataTask.Listener(){

                    @Override
                    public final void onMetadata(DownloadResult streamMetadata) {
                        Audioplayer_1590366123_b78ff108ae.this.fetchTrackMetadata(audioItem, streamMetadata);
                    }

                    
                    public final void onMetadataFailed(AudioItem item, Exception exception) {
                        Audioplayer_1590366123_b78ff108ae.this.fetchTrackMetadata(audioItem, null);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetInfoTask = new AssetMetadataTask(fetchTrackMetadataListener);
                    this.metadataTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // After a rotation the playlist can still be loading; its folder is then this
                        // screen's own, the first part of the playlist id.
                        String folder = this.playlist != null ? this.playlist.folder : "Audioplayer_1590366123_b78ff108ae";
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            // The dialog work is posted so dialog 3 is removed after showDialog(3)
                            // has finished, not from inside its own prepare step.
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audioplayer_1590366123_b78ff108ae.this.removeDialog(3);
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoTitle = audioItem.title;
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoShoutcast = "";
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoArtist = "";
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoAlbum = "";
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoYear = "";
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoDescription = audioItem.description;
                                    Audioplayer_1590366123_b78ff108ae.this.trackInfoScrollY = 0;
                                    Audioplayer_1590366123_b78ff108ae.this.showingTrackInfo = true;
                                    Audioplayer_1590366123_b78ff108ae.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                CacheMetadataTask httpInfoTask = new CacheMetadataTask(fetchTrackMetadataListener);
                this.metadataTask = httpInfoTask;
                httpInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is just removed, again after showing
            // completes.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audioplayer_1590366123_b78ff108ae.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The submenu entry that matches the current shuffle mode is checked; any mode but
                // SEQUENTIAL checks shuffle on.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks off.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the request types passed by ensureStoragePermissionAndSet
        // and map to RingtoneManager's ringtone, notification and alarm types. A denial or empty
        // result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The saved request is cleared after every result, granted or not.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to a stopped screen, an expandable playlist is refreshed: EXPANDED
        // expands again, SAVED loads with a 24-hour age limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audioplayer_1590366123_b78ff108ae_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumingFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is in progress; onCreate treats its presence as
        // track info being shown.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action and player type 0; flag 1 is Context.BIND_AUTO_CREATE,
        // which creates the service if needed.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // app's process.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist manager's actions are prefixed with this screen's name, so this
            // receiver hears only its own playlist's results.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Until the player connects this shows the idle controls, unless audioService still holds
        // a service from before.
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audioplayer_1590366123_b78ff108ae_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are reset so the next
        // onStart binds again.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing seekBar stops progressUpdater from rescheduling, and both views are looked up
        // again after a restart.
        this.titleView = null;
        this.seekBar = null;
        // The spinner is collapsed so it does not stay expanded when the screen returns.
        this.stopRefreshSpinner();
    }

    /**
     * backgroundColor is the toolbar colour, or -1 when there is none. foregroundColor goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            // The control bar takes the toolbar's background colour.
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private String describeTrack(AudioItem audioItem) {
        // Example: title "T", artist "A" and year "Y" give "T (A, Y)"; album "B" alone gives "T
        // (B)"; no artist, album or year leaves "T". With no title the uri is used, and with
        // neither the text wraps an empty string.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a remote item gives the title, a
                // space, then its uri.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // Every result passes through the listening_to string resource.
        return this.getString(R.string.listening_to, description);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, because other code compares it
        // with the no_track placeholder and it is saved in the bundle.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void ensureStoragePermissionAndSet(int requestType, int trackIndex) {
        // The request is stored first because the permission result and the confirm dialog read it
        // later.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first: OK (which is -1,
            // DialogInterface.BUTTON_POSITIVE) asks for the permission with the request type as
            // code, while Cancel or dismissing clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audioplayer_1590366123_b78ff108ae.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audioplayer_1590366123_b78ff108ae.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audioplayer_1590366123_b78ff108ae.this.pendingRequestType = -1;
                                Audioplayer_1590366123_b78ff108ae.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1590366123_b78ff108ae.this.pendingRequestType = -1;
                        Audioplayer_1590366123_b78ff108ae.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is asked for directly; onRequestPermissionsResult
            // continues.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // With storage access already granted, the sound is set at once; request type 3 maps to
        // RingtoneManager.TYPE_ALARM, whose value is 4.
        switch (requestType) {
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current
            // icon and takes the active colour; any other mode falls back to the inactive look.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // This playlist takes the mode and reorders itself when shuffle is switched on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // When both references are the same object, as after onServiceConnected adopts the
            // service's playlist, the shuffle above has already reordered it.
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist keeps its order when hasSameOrder finds it equal to this
            // playlist's. Otherwise it shuffles on its own, so the two orders can differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE, which loadShuffleModePref
                // reads; commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, this playlist, the indicator and the REPEAT_MODE preference all get the new
        // mode; a toast follows only for a non-empty message.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, so callers tell them apart by the which argument; back
        // or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily with empty text and reused for each later message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours for the control bar. A color of -1 takes the text colour of the toolbar theme; any
     * other is used as is. The inactive colour is the theme's secondary text colour derived from
     * the active one, or the active colour itself when the theme attribute does not resolve. Play,
     * pause, skip, title and times take the active colour. The shuffle and repeat indicators start
     * inactive until their update methods recolour them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve and no colour is given,
            // activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as sound type soundType (1 ringtone, 2 notification, 4 alarm).
     * A toast refuses the request when external storage is not mounted, there is no playlist or
     * item, the item is a live stream, or a ringtone is asked for on a device without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An out-of-range index is handled like a missing item and ends in the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's folder and the sound type;
                    // its outcome comes back as a local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Example: "Audio" lowercased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and setAsSound passes only those three.
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        return this.getString(resId);
    }

    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so a live item without a uri skips the network fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a file name; otherwise the cache service's path
        // for the name is checked on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after this.playlist has been replaced by newPlaylist. When the service holds a
        // different playlist that matches the new one, the service's current track is carried over
        // to the new playlist before it is handed to the service.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    // A service playlist that does not match is left alone, and the service is not
                    // given the new playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index 3 no longer holds the item the service
                    // plays; that item is looked up in the new playlist, first as an item and then
                    // by uri, and found at 5, so 5 becomes current. An index still not found
                    // leaves the new playlist's current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new playlist also takes the service's playback state, so rows can show what
                // the service is doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // A service with no playlist gets the new one directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void expandPlaylist() {
        // The request goes out as an EXPAND intent; the answer arrives as PLAYLIST_EXPANDED or
        // ERROR.
        Intent intent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1590366123_b78ff108ae_PlaylistManager.class);
        // The manager receives a template playlist with this screen's id, type, modes and owner
        // class through the static setLastPlaylist, because the intent carries only resource ids
        // and a file name.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1590366123_b78ff108ae/playlist_10";
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audioplayer_1590366123_b78ff108ae_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590366123_b78ff108ae_track_files);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590366123_b78ff108ae_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590366123_b78ff108ae_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590366123_b78ff108ae_track_types);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366123_b78ff108ae_playlist.json");
        // The manager is asked to save the playlist after expanding it, to the same JSON file
        // loadPlaylist reads.
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private void setupAdapter() {
        // Before onCreate sets up the recycler there is nothing to attach.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and both row
            // listeners; later calls only swap in the new playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1590366123_b78ff108ae));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Auto-play needs both a playlist and a service; whichever of this method and
        // onServiceConnected finds both first plays once, following the same
        // stopped-or-paused-elsewhere rule.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The playlist index moves first so the adapter's row and the play intent agree.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Play starts only when the adapter has an item at the position and a service exists.
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing titleView makes updateControls refresh the title from the service's
            // now-playing text.
            this.titleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateControls();
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; this playlist and then the service are asked only when no
        // preferences object is available, with OFF as the last default.
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // A fixed, private preferences file holds the shuffle and repeat modes under one name.
        return this.getSharedPreferences("com.ixlerel.dev5820.app754579.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences sharedPreferences = this.getPrefs();
        // The stored string comes from RepeatMode.name() in setRepeatMode, and a missing key
        // defaults to OFF.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences sharedPreferences = this.getPrefs();
        // The stored string comes from ShuffleMode.name() in setShuffleMode, and a missing key
        // defaults to SEQUENTIAL.
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences gives this activity's own preferences file, separate from the shared mode
        // file above.
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Playback state and current index are saved alongside the scroll position
                        // when a playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAge is the maximum age, in milliseconds, of saved JSON the manager may load. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.action.LOAD", null, this, Audioplayer_1590366123_b78ff108ae_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366123_b78ff108ae_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.action.SAVE", null, this, Audioplayer_1590366123_b78ff108ae_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366123_b78ff108ae_playlist.json");
        // The playlist is handed over through the static setLastPlaylist before the service
        // starts, because the intent carries only the file name.
        Audioplayer_1590366123_b78ff108ae_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    void fetchTrackMetadata(final AudioItem audioItem, final DownloadResult streamMetadata) {
        // The task and item references are cleared before posting, and the dialog work is posted
        // to the handler so it runs on the thread the activity created it on.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audioplayer_1590366123_b78ff108ae.this.removeDialog(3);
                    String shoutcastInfo;
                    // The empty instance is compared by identity, so only the object returned by
                    // DownloadResult.empty() counts as empty.
                    if (streamMetadata != null && streamMetadata != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: title "Radio" with description "Live" gives "Radio", two line
                        // separators, then "Live"; an empty description leaves just "Radio".
                        Audioplayer_1590366123_b78ff108ae.this.trackInfoTitle = streamMetadata.getDescription().length() > 0 ? audioItem.title + newLine + newLine + streamMetadata.getDescription() : audioItem.title;
                        // The stream report is five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, taken from the
                        // result's fields.
                        shoutcastInfo = Audioplayer_1590366123_b78ff108ae.this.getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audioplayer_1590366123_b78ff108ae.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + newLine + Audioplayer_1590366123_b78ff108ae.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + newLine + Audioplayer_1590366123_b78ff108ae.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + newLine + Audioplayer_1590366123_b78ff108ae.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    } else {
                        Audioplayer_1590366123_b78ff108ae.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    Audioplayer_1590366123_b78ff108ae.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    Audioplayer_1590366123_b78ff108ae.this.trackInfoArtist = "";
                    Audioplayer_1590366123_b78ff108ae.this.trackInfoAlbum = "";
                    Audioplayer_1590366123_b78ff108ae.this.trackInfoYear = "";
                    Audioplayer_1590366123_b78ff108ae.this.trackInfoDescription = audioItem.description;
                    Audioplayer_1590366123_b78ff108ae.this.trackInfoScrollY = 0;
                    Audioplayer_1590366123_b78ff108ae.this.showingTrackInfo = true;
                    Audioplayer_1590366123_b78ff108ae.this.showDialog(2);
                    // A live stream that gave no metadata is recorded, so isNewHtml skips it next time.
                    if (audioItem.type.isLive() && (streamMetadata == null || streamMetadata == DownloadResult.empty())) {
                        Audioplayer_1590366123_b78ff108ae.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 the write-settings permission is granted at install, so only newer systems
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        // OK opens the system's manage-write-settings screen for this app's
                        // package; the result returns to onActivityResult with code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app754579"));
                        Audioplayer_1590366123_b78ff108ae.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audioplayer_1590366123_b78ff108ae.this.pendingRequestType = -1;
                        Audioplayer_1590366123_b78ff108ae.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audioplayer_1590366123_b78ff108ae.this.pendingRequestType = -1;
                Audioplayer_1590366123_b78ff108ae.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a device without a telephony manager
        // still counts as having a phone service.
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read
        // and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; without the item yet, the
        // request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void startTimeBlink() {
        // Stops the blinker and leaves the current time showing, which is the steady look used
        // while playing, preparing or stopped.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateControls() {
        // seekBar is looked up again on each call, and nothing below runs when the layout has no
        // seek bar.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Only a service that holds this playlist drives the bar; otherwise everything is
            // reset to the idle look.
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when none is shown yet or it is the placeholder,
                    // so other text already shown, such as an error message, stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // The progress updater is started only while playing; it stops itself once
                        // playback ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's own setProgress calls report
                        // fromUser false, so they do not loop back into seekTo.
                        if (fromUser && Audioplayer_1590366123_b78ff108ae.this.audioService != null) {
                            if (Audioplayer_1590366123_b78ff108ae.this.isCurrentPlaylistPlaying()) {
                                Audioplayer_1590366123_b78ff108ae.this.audioService.seekTo(progress);
                            }
                            Audioplayer_1590366123_b78ff108ae.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startTimeBlink();
                // The list is redrawn so rows drop any playing marks.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing on this playlist; otherwise play shows, and exactly one of
        // the two buttons is visible.
        boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that matches this one, in any playback state.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Runs on a background thread after the cache service connects, reconciling each track's cache
     * entry with the files on disk and with the player's state, and reports through its result
     * whether any entry changed.
     */
    final class AudioCacheSyncTask
    extends AsyncTask {
        Audioplayer_1590366123_b78ff108ae activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // A downloaded entry stays downloaded only while cacheEnabled is true and its file
                // exists; auto-queued downloads are re-queued only when autoDownload is true.
                boolean cacheEnabled = NetworkState.isConnected();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and isCurrent is
                    // acted on only together with samePlaylist.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel ends it early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: an entry marked downloaded whose file is gone is
                                    // marked not downloaded; an entry in state DOWNLOADED without
                                    // the flag gets the flag when its file exists, and state NONE
                                    // otherwise.
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player writes no state.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are checked against the
                    // files.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task ran to completion and changed an entry.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not move these controls.
            if (!Audioplayer_1590366123_b78ff108ae.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                // Playing refreshes everything; Preparing shows the new title at 0:00; Paused
                // shows play and blinks the time; Stopped resets to 0:00 and blanks the title
                // unless it is the placeholder.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        Audioplayer_1590366123_b78ff108ae.this.updateControls();
                        Audioplayer_1590366123_b78ff108ae.this.updatePlayPauseButtons(true);
                        Audioplayer_1590366123_b78ff108ae.this.startTimeBlink();
                        break;
                    }
                    case Preparing: {
                        if (Audioplayer_1590366123_b78ff108ae.this.audioService != null) {
                            Audioplayer_1590366123_b78ff108ae.this.setTrackTitle(Audioplayer_1590366123_b78ff108ae.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1590366123_b78ff108ae.this.updatePlayPauseButtons(true);
                        Audioplayer_1590366123_b78ff108ae.this.startTimeBlink();
                        if (Audioplayer_1590366123_b78ff108ae.this.seekBar != null) {
                            Audioplayer_1590366123_b78ff108ae.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1590366123_b78ff108ae.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        Audioplayer_1590366123_b78ff108ae.this.updatePlayPauseButtons(false);
                        if (Audioplayer_1590366123_b78ff108ae.this.blinkTimer != null) {
                            Audioplayer_1590366123_b78ff108ae.this.blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audioplayer_1590366123_b78ff108ae.this.seekBar == null) {
                            Audioplayer_1590366123_b78ff108ae.this.seekBar = (SeekBar)Audioplayer_1590366123_b78ff108ae.this.findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1590366123_b78ff108ae.this.seekBar != null) {
                            Audioplayer_1590366123_b78ff108ae.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1590366123_b78ff108ae.this.setCurrentTimeText("0:00");
                        Audioplayer_1590366123_b78ff108ae.this.updatePlayPauseButtons(false);
                        Audioplayer_1590366123_b78ff108ae.this.startTimeBlink();
                        if (Audioplayer_1590366123_b78ff108ae.this.statusText != null && !Audioplayer_1590366123_b78ff108ae.this.statusText.equals(Audioplayer_1590366123_b78ff108ae.this.getString(R.string.no_track))) {
                            Audioplayer_1590366123_b78ff108ae.this.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = Audioplayer_1590366123_b78ff108ae.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1590366123_b78ff108ae.this.seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
                    Audioplayer_1590366123_b78ff108ae.this.seekBar.setProgress(position);
                    Audioplayer_1590366123_b78ff108ae.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; while the service is
                // stopped and the title is not the placeholder, any new text is shown blank.
                if (text != null && text.length() != 0) {
                    if (Audioplayer_1590366123_b78ff108ae.this.audioService != null && Audioplayer_1590366123_b78ff108ae.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audioplayer_1590366123_b78ff108ae.this.statusText != null && !Audioplayer_1590366123_b78ff108ae.this.statusText.equals(Audioplayer_1590366123_b78ff108ae.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audioplayer_1590366123_b78ff108ae.this.getString(R.string.no_track);
                }
                Audioplayer_1590366123_b78ff108ae.this.setTrackTitle(text);
                return;
            }
            if (!"com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED".equals(action) && "com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audioplayer_1590366123_b78ff108ae.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. Example: no service gives false; a
                // service with no playlist gives true; a service whose playlist matches the old
                // one gives true; any other service playlist gives false.
                boolean attachToService = !(Audioplayer_1590366123_b78ff108ae.this.audioService == null || Audioplayer_1590366123_b78ff108ae.this.audioService.getPlaylist() != null && !Audioplayer_1590366123_b78ff108ae.this.audioService.getPlaylist().matches(Audioplayer_1590366123_b78ff108ae.this.playlist));
                Playlist.RepeatMode repeatMode = Audioplayer_1590366123_b78ff108ae.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1590366123_b78ff108ae.this.getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1590366123_b78ff108ae_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Audioplayer_1590366123_b78ff108ae.this.playlist = loadedPlaylist;
                    // The loaded playlist takes the modes read before it arrived, so saved
                    // preferences override whatever the file held.
                    Audioplayer_1590366123_b78ff108ae.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1590366123_b78ff108ae.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1590366123_b78ff108ae.this.syncServicePlaylist(Audioplayer_1590366123_b78ff108ae.this.playlist);
                    Audioplayer_1590366123_b78ff108ae.this.setupAdapter();
                    Audioplayer_1590366123_b78ff108ae.this.updateShuffleIndicator(Audioplayer_1590366123_b78ff108ae.this.getShuffleMode());
                    Audioplayer_1590366123_b78ff108ae.this.updateRepeatIndicator(Audioplayer_1590366123_b78ff108ae.this.getRepeatMode());
                    // The loaded playlist is saved back right away through the manager.
                    Audioplayer_1590366123_b78ff108ae.this.savePlaylist();
                    if (attachToService) {
                        Audioplayer_1590366123_b78ff108ae.this.audioService.setPlaylist(Audioplayer_1590366123_b78ff108ae.this.playlist);
                        Audioplayer_1590366123_b78ff108ae.this.audioService.startPosition = 0;
                    }
                    Audioplayer_1590366123_b78ff108ae.this.updateControls();
                    // The same paused-playback check as on connect starts the blink.
                    if (Audioplayer_1590366123_b78ff108ae.this.audioService != null && Audioplayer_1590366123_b78ff108ae.this.isCurrentPlaylistPlaying() && Audioplayer_1590366123_b78ff108ae.this.audioService.getState() == AudioService.PlaybackState.Paused && Audioplayer_1590366123_b78ff108ae.this.blinkTimer != null) {
                        Audioplayer_1590366123_b78ff108ae.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that failed or was too old falls back to expanding from resources.
                Audioplayer_1590366123_b78ff108ae.this.expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load path, without the save step and the control refresh,
                // and the spinner stops even when no playlist was produced.
                boolean attachToService = !(Audioplayer_1590366123_b78ff108ae.this.audioService == null || Audioplayer_1590366123_b78ff108ae.this.audioService.getPlaylist() != null && !Audioplayer_1590366123_b78ff108ae.this.audioService.getPlaylist().matches(Audioplayer_1590366123_b78ff108ae.this.playlist));
                Playlist.RepeatMode repeatMode = Audioplayer_1590366123_b78ff108ae.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1590366123_b78ff108ae.this.getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1590366123_b78ff108ae_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audioplayer_1590366123_b78ff108ae.this.playlist = expandedPlaylist;
                    Audioplayer_1590366123_b78ff108ae.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1590366123_b78ff108ae.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1590366123_b78ff108ae.this.syncServicePlaylist(Audioplayer_1590366123_b78ff108ae.this.playlist);
                    Audioplayer_1590366123_b78ff108ae.this.setupAdapter();
                    Audioplayer_1590366123_b78ff108ae.this.updateShuffleIndicator(Audioplayer_1590366123_b78ff108ae.this.getShuffleMode());
                    Audioplayer_1590366123_b78ff108ae.this.updateRepeatIndicator(Audioplayer_1590366123_b78ff108ae.this.getRepeatMode());
                    if (attachToService) {
                        Audioplayer_1590366123_b78ff108ae.this.audioService.setPlaylist(Audioplayer_1590366123_b78ff108ae.this.playlist);
                        Audioplayer_1590366123_b78ff108ae.this.audioService.startPosition = 0;
                    }
                }
                Audioplayer_1590366123_b78ff108ae.this.stopRefreshSpinner();
                return;
            }
            if (!"com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlerel.dev5820.app754579.Audioplayer_1590366123_b78ff108ae.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING acts here, by stopping the spinner; other statuses are
                    // ignored.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audioplayer_1590366123_b78ff108ae.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

}

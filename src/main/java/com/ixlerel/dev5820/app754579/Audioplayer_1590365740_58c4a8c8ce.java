/*
 * Drives one audio playlist screen: a RecyclerView of tracks, a controls bar with play, pause,
 * previous, next, seek, shuffle and repeat, and per-track context menus for track info, system
 * sounds, sharing and cache actions. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters, so
 * service-dependent paths check audioService or cacheService for null first. The playlist is
 * either built at once from resource arrays or, when expandable, loaded from KEY_FILENAME or
 * expanded by the playlist manager service, whose broadcasts then feed syncServicePlaylist and
 * refreshList. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * local and the service playlist. Track info and set-as-sound requests run through managed
 * dialogs, background tasks and permission callbacks that share the trackInfo* and pending*
 * fields.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audioplayer_1590365740_58c4a8c8ce extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * File name handed to the playlist manager for saving, loading and expanding the playlist; the
     * same name goes into the load intent built for download-and-play, so all of these refer to
     * one saved list.
     */
    private static final String KEY_FILENAME = "Audioplayer_1590365740_58c4a8c8ce_playlist.json";
    /**
     * Id given to every Playlist this screen builds, both the resource-built list in onCreate and
     * the builder in expandPlaylist, so lists from either path carry the same id.
     */
    private static final String PLAYLIST_KEY = "Audioplayer_1590365740_58c4a8c8ce/playlist_5";
    /**
     * Maximum age passed to loadPlaylist: 1000 * 86400 = 86,400,000 milliseconds, i.e. 24 hours.
     * The product fits in an int, so nothing overflows before it widens to long. onCreate passes 0
     * instead while a track info dialog is showing or pending.
     */
    private static final long MAX_AGE = 1000 * 86400;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It stays apart from codes 1 to 3, which requestPermissions
     * uses for the sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: TRACK_INFO_DIALOG
     * shows the gathered info, GETTING_TRACK_INFO_DIALOG is the progress dialog whose preparation
     * starts the fetch.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static boolean firstLaunch = true;

    /**
     * Static, so all instances of this screen share one helper; isParentReachable asks it with the
     * fixed style name "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last background color other than -1 received in onToolbarSwatchReady; it is applied to the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * The next overrides give fixed answers to the base activity: toolbar on, not a detail screen,
     * no custom window color handling, and analytics type "Audio".
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Parent class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590365740_58c4a8c8ce_activity_title);
    }

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item. With a title, artist, album and year follow in parentheses,
     * comma separated, skipping empty parts; a remote item then gets a space and its uri. Example:
     * title Song, artist Band, no album, year 1999 gives "Song (Band, 1999)"; with only album Live
     * it gives "Song (Live)". Without a title the uri alone is used. The text is always passed
     * through the listening_to format, even when it stays empty for a null item or one with
     * neither title nor uri.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            final boolean hasElements = title != null && title.length() > 0;
            if (hasElements) {
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole text, so it never appears twice.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemDescription = title;
            } else {
                final boolean hasPath = item.uri != null && item.uri.length() > 0;
                if (hasPath) {
                    title = item.uri;
                    itemDescription = title;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once the audio service is bound. It refreshes the controls, starts the blinker for
        // a paused list, then reconciles playlists: an empty service list receives this screen's
        // list, while a matching one is adopted so both share one instance and current index. A
        // service holding some other list keeps it unless a pending auto-play starts below. The
        // shuffle and repeat indicators are redrawn last, now that the service can serve as a
        // fallback source for the modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() result is checked for
            // null in the steps below.
            audioService = (AudioService) ((ServiceBinder) service).service.get();

            audioServiceBound = true;
            // updatePlaybackUi runs before the playlist reconcile, so the seek bar, title and
            // buttons first reflect whatever the service already has.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                // A paused list starts the blinker, as the Paused broadcast does.
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play is switched off and startPosition reset in both branches, so handing
                // over or adopting a list does not start playback by itself; only the playTrack
                // calls below do.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service instance keeps its current index and playback state;
                    // the adapter gets the same instance so its rows show that list and not the
                    // older one.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Make sure the adapter gets the correct playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track number from the launching intent takes priority over the pending
                // auto-play of track 0. Both markers are cleared afterwards so that a later
                // reconnect does not start playback again. As in refreshList, either
                // starts only while the service is stopped, or paused on another list.
                final boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // Example: a launch intent with AutoPlayTrack 4 while the service is stopped plays
                // track 4 and clears both markers; if the service is playing, the markers are
                // cleared without starting anything.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Modes are read again here because getShuffleMode and getRepeatMode can fall back to
            // the service only once it is bound.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy, so
        // calls made through it still reach the old object.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once the cache service is bound, it is pointed at the shared cache file, the per-screen
        // cache file is merged into it and deleted, and a fresh CacheSyncTask is started. Both
        // calls return before the task executes, so the task reads the cache after the merge. The
        // task is kept in cacheTask so onStop can cancel it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audioplayer_1590365740_58c4a8c8ce_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the activity through this field rather than a constructor argument;
            // it is set before execute because doInBackground dereferences it at once.
            cacheTask.activity = Audioplayer_1590365740_58c4a8c8ce.this;
            cacheTask.execute();
        }

        // Unlike the audio connection, this clears the service reference too, so the download and
        // delete actions fall back to startService intents.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Records the requested sound type (1 ringtone, 2 notification, 3 alarm) and row, then makes
     * sure external storage may be written. Without the permission it either shows a rationale
     * dialog or asks directly, using the type as request code so onRequestPermissionsResult can
     * map the answer back. With the permission it sets the sound at once. The pending pair is
     * cleared on decline or cancel, after a direct dispatch, or in onRequestPermissionsResult
     * after a permission request.
     */
    private void setAsSoundWithPermission(int type, int itemPosition) {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs after this method has returned, so it reads
                                // the stored pending type as the request code.
                                ActivityCompat.requestPermissions(Audioplayer_1590365740_58c4a8c8ce.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // A Cancel press and any other button both clear the pending pair,
                                // so a later permission result cannot act on an old row.
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (type) {
                case 1:
                    setAsSystemSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after dispatch so onActivityResult finds nothing pending and does not run
            // the request again.
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible, tracked in blinkVisible. The
     * Blinker decides when runs happen; this screen starts it when the list is paused and stops it
     * through resetBlink. Until setCurrentTime has looked the view up, runs do nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles playback broadcasts from the audio service. Every action is dropped unless the
     * service plays a list matching this screen's, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore if we're not playing our playlist
            boolean shouldIgnore = !isPlayingCurrentPlaylist();
            if (shouldIgnore) {
                return;
            }
            // The state name is parsed with PlaybackState.valueOf; a missing extra makes valueOf
            // throw NullPointerException and an unknown name IllegalArgumentException.
            if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
                final String strState = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    case Preparing: {
                        // Preparing shows the pause button and zeroes the seek bar and elapsed
                        // time before any position broadcast arrives.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped clears the title unless it already reads no_track, so that text
                        // stays while any other text is wiped.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs the full updatePlaybackUi, which also sets the seek bar
                        // maximum and starts the progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and blinks the elapsed time; resetBlink in
                        // the other states ends the blinking and leaves the time visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can reflect the new
                // state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, so the bar and the time label
                    // fall back to the start.
                    final int position = intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Track title
                String title = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");
                // Example: an empty or missing text shows no_track; a non-empty text while the
                // service is Stopped becomes an empty title, unless the title already reads
                // no_track, in which case the incoming text is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                final String message = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL and any other value reset the shuffle drawable with
     * secondaryColor, SHUFFLE keeps the current drawable and uses primaryColor. The view is looked
     * up on each call, and nothing happens when the layout lacks it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat mode: OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one
     * icon in primaryColor, ALL_TRACKS the repeat icon in primaryColor. In the ALL_TRACKS case the
     * second setColorFilter call replaces the first, so the final tint is primaryColor with
     * SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing is done for either result
            if (!"com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both replace the screen's list
     * with the manager's current playlist, reapply the saved modes, hand it to the service and
     * redraw; LOADED also saves and refreshes the playback controls, while EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING
     * only ends the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Handles broadcasts from PlaylistManager
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the list to the service if it plays the same one
                final boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Keep any saved shuffle and repeat modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are captured before the swap and then overwrite the modes stored with the
                // loaded list, so the user's saved choice wins.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get saved playlist instance
                Playlist savedList = Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over into the new
                    // instance before the list is shown and saved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back right away, now carrying the reapplied
                    // modes.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable loaded, the list is rebuilt from the resource arrays through
                // the manager, which later answers with EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the list to the service if it plays the same one
                final boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Keep any saved shuffle and repeat modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get saved playlist instance
                Playlist savedList = Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager had no current playlist, so the
                // refresh action does not stay expanded.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra(
                        "com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // The status name is parsed with valueOf, so an unknown name throws; statuses
                    // other than ERROR_EXPANDING are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds a list that is a different instance from this screen's and does not match newPlaylist,
     * the method returns and the service keeps its list. Otherwise the service's current index is
     * reused when its item is still the service's current item, else that item is searched in
     * newPlaylist by item, then by uri. Example: the service plays index 3 of an older copy and
     * the item is still there, so the new list selects 3; if expansion moved it to 5, indexOf
     * finds 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The check is against the playlist field; the broadcast handlers assign
                // newPlaylist to that field first, so both names refer to the same list there.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Same list matched, but not the same instance.
                    // If tracks also match, then use saved index.
                    // Otherwise use current track index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            // A failed item lookup falls back to uri equality; an index that
                            // isValidIndex rejects is not applied, and the new list keeps its own
                            // current index.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, then without any index or state copying.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called from the metadata listener and the asset error path. It clears the pending fetch and
     * posts the dialog work to handler, whose runnables run on the main thread because it was
     * created with the activity. With real stream metadata the title gets the stream description
     * under a blank line, and the statistics text lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared on this path.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult streamMetadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String trackTitle;
                    String shoutcastInfo;
                    // Stream metadata is compared by identity with DownloadResult.empty(). Any
                    // other instance counts as real data, even if its fields are empty.
                    if (streamMetadata != null && streamMetadata != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (streamMetadata.getDescription().length() > 0) {
                            trackTitle = item.title + newLine + newLine + streamMetadata.getDescription();
                        } else {
                            trackTitle = item.title;
                        }
                        shoutcastInfo = getString(streamMetadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(streamMetadata.currentListeners),
                                        Integer.valueOf(streamMetadata.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(streamMetadata.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(streamMetadata.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }

                    // A null item title is stored as is; onPrepareDialog then shows
                    // track_has_no_title instead.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog once created and onPrepareDialog fills
                    // it from the fields set just above, so they must be assigned first.
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item on a background thread. For
     * known items it matches the downloaded flag to the file on disk, requeues queued downloads
     * when allowed and stops playing or streaming states on rows that are not current; for the
     * service's current item it writes PLAYING, STREAMING or PAUSED. The result is true when
     * anything was written, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1590365740_58c4a8c8ce activity;

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean wantsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // isCacheEnabled is taken from NetworkState.isConnected(); while it is false each
                // exists check below fails, so downloaded flags are cleared and DOWNLOADED states
                // reset to NONE. isAutoDownloadEnabled gates requeuing of QUEUED items.
                final Playlist playlist = activity.playlist;
                // Check if user has cache enabled
                boolean isCacheEnabled = NetworkState.isConnected();
                // Check if user has auto-download enabled
                boolean isAutoDownloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Check if service is playing our list
                    boolean isPlayingThisList = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty();
                    // isCurrentItem is always combined with isPlayingThisList where it decides
                    // anything, so no row counts as current then.
                    AudioItem currentItem;
                    if (isPlayingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = playlist.size();

                    // isCancelled is rechecked per item so cancel(true) from onStop ends the walk
                    // early; null items are skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackPath = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);

                        // Only items the cache service already knows are reconciled; a flagged
                        // item whose file name is empty, whose file is gone, or that is checked
                        // while not connected loses its downloaded flag.
                        if (activity.cacheService.containsItem(trackPath)) {
                            final CacheItem probe = activity.cacheService.getCacheItem(trackPath);
                            final boolean isSaved = probe.downloaded;

                            if (isSaved) {
                                String savedFilePath = probe.fileName;
                                boolean exists = isCacheEnabled && activity.cacheService != null &&
                                        savedFilePath != null && savedFilePath.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(savedFilePath)).exists();
                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(trackPath, false);
                                    wantsUpdate = true;
                                }
                            } else {
                                // An unflagged item in DOWNLOADED state gets its flag set when the
                                // file exists, otherwise its state falls back to NONE; either way
                                // wantsUpdate is set.
                                if (probe.state == CacheItem.CacheState.DOWNLOADED) {
                                    String trackFilePath = probe.fileName;
                                    boolean exists = isCacheEnabled && activity.cacheService != null &&
                                            trackFilePath != null && trackFilePath.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(trackFilePath)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(trackPath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                trackPath, CacheItem.CacheState.NONE);
                                    }
                                    wantsUpdate = true;
                                }
                            }

                            // The state comes from the probe fetched before the updates above. A
                            // QUEUED item is requeued only when auto-download is allowed and it is
                            // cacheable and not live; a PLAYING or STREAMING item that is not the
                            // service's current item on this list is set to STOPPED.
                            final CacheItem.CacheState state = probe.state;
                            if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisList || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
                                wantsUpdate = true;
                            }
                        }

                        // Runs whether or not the cache already knows the item. Example: the
                        // service is streaming this list's current item, so it is written as
                        // STREAMING; paused gives PAUSED; any other service state leaves NONE and
                        // writes nothing.
                        if (isPlayingThisList && isCurrentItem) {
                            CacheItem.CacheState shouldBeState = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    shouldBeState = CacheItem.CacheState.STREAMING;
                                } else {
                                    shouldBeState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                shouldBeState = CacheItem.CacheState.PAUSED;
                            }
                            if (shouldBeState != CacheItem.CacheState.NONE) {
                                activity.cacheService.setItemStatus(trackPath, shouldBeState);
                                wantsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Make sure every item has the status it deserves

                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackPath = item.uri;

                        // Without a bound audio service only the file checks run; queued, playing
                        // and streaming states are left as they are.
                        if (activity.cacheService.containsItem(trackPath)) {
                            final CacheItem probe = activity.cacheService.getCacheItem(trackPath);
                            final boolean isSaved = probe.downloaded;

                            if (isSaved) {
                                String savedFilePath = probe.fileName;
                                boolean exists = isCacheEnabled && activity.cacheService != null &&
                                        savedFilePath != null && savedFilePath.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(savedFilePath)).exists();
                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(trackPath, false);
                                    wantsUpdate = true;
                                }
                            } else {
                                // Unflagged items outside DOWNLOADED need no file check and are
                                // skipped.
                                if (probe.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                String trackFilePath = probe.fileName;
                                boolean exists = isCacheEnabled && activity.cacheService != null &&
                                        trackFilePath != null && trackFilePath.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(trackFilePath)).exists();
                                if (exists) {
                                    activity.cacheService.setItemDownloaded(trackPath, true);
                                } else {
                                    activity.cacheService.setItemStatus(
                                            trackPath, CacheItem.CacheState.NONE);
                                }
                                wantsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Return result object
            return wantsUpdate;
        }

        /**
         * Runs on the main thread. doInBackground always returns a Boolean, so the cast and
         * unboxing hold; a cancelled task changes nothing on screen.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean wantsUpdate = (Boolean) result;
            if (!isCancelled() && wantsUpdate) {
                if (activity.recyclerView != null) {
                    // Refresh RecyclerView adapter
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }


    /**
     * Set in onCreate; layoutManager also serves saveListPosition and restoreListPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;

    /**
     * refreshItem is the refresh menu entry, null before the menu exists or after
     * needRefreshAction removed it. startProgressWhenReady records a refresh animation requested
     * while refreshItem was null; onCreateOptionsMenu starts it, and it is saved across
     * recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Builds the screen and chooses how the playlist arrives. After inflating the controls and
     * wiring clicks, it restores dialog and status state, reads auto-play requests from the
     * intent, then loads, expands or builds the playlist, or, while the playlist manager is busy,
     * waits for its broadcasts. Services are not bound here; onStart does that, and
     * onServiceConnected completes what refreshList cannot do without a service.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // broadcastManager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590365740_58c4a8c8ce_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of taking
            // one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other controls only need click listeners, which all lead to onClick.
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

        // Move to prev track in playlist
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        // Move to next track in playlist
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Toggle shuffle mode
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Toggle repeat mode
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup RecyclerView views
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // App/page color
        if (appColor == -1) {
            appColor = AppColors.getDefaultColor(this);
        }

        // Restore saved state
        boolean trackInfoPending;
        // A saved open dialog or a saved fetch item counts as pending track info, which makes the
        // playlist load below pass maxAge 0. statusText is restored and shown at once so the title
        // survives recreation.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Autoplay track from current playlist

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no requested track. autoPlayPending is true
            // only on a fresh start not opened from a notification. Example: a launcher start
            // gives true, so track 0 plays once the service is bound and stopped; a rotation
            // restores a bundle and gives false, so nothing restarts.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (bundle == null && !fromNotification);

        // First load

        final boolean validState = Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.isLoading(this);
        if (!validState) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590365740_58c4a8c8ce_track_types,
                    R.array.Audioplayer_1590365740_58c4a8c8ce_track_files);
            // An expandable list is first loaded from the saved file; the manager answers with
            // LOADED or NOT_LOADED, and NOT_LOADED leads to expansion. A fixed list is built
            // synchronously from the four resource arrays and shown at once.
            if (playlistExpandable) {
                // Allow manual refresh
                needRefreshAction = true;
                // Load playlist from previous session
                long maxAge = ((!showingTrackInfo && !trackInfoPending) ? MAX_AGE : 0);
                loadPlaylist(maxAge);
            } else {
                // Convert to playlist and set the list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1590365740_58c4a8c8ce_track_files,
                        R.array.Audioplayer_1590365740_58c4a8c8ce_track_titles,
                        R.array.Audioplayer_1590365740_58c4a8c8ce_track_descriptions,
                        R.array.Audioplayer_1590365740_58c4a8c8ce_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is recomputed here; after recreation it and
            // needRefreshAction come from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590365740_58c4a8c8ce_track_types,
                        R.array.Audioplayer_1590365740_58c4a8c8ce_track_files);
                // Allow manual refresh
                needRefreshAction = playlistExpandable;
            }
            // Services should be running; resume processing for UI
            if (Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, in which case startRefreshAnimation only sets
                // startProgressWhenReady for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Volume control

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads

        LinearLayout mLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.showBanner(this, mLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // App/page color

        applyThemeColors(-1);
    }


    /**
     * Inflates the list options. Share stays as an always-shown action with its icon when
     * shareActionEnabled, else it is removed. The refresh entry is kept only when
     * needRefreshAction is set; an animation requested earlier, marked by startProgressWhenReady,
     * starts here now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

    /**
     * After the base class handles a delayed ad load, the banner is shown again in the same
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, mLayout);
    }


    /**
     * Handles the control bar. Play, pause and stop are sent as intents through startService,
     * using the action names the bound service reports, and do nothing while audioService is null.
     * Previous and next go to the service only when it plays this list; otherwise they just move
     * the local selection and redraw rows without starting playback. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Start playing the selected track
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button first hands this screen's list to the service, then sends the
                // list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startService = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                startService.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", index);
                startService.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                startService(startService);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365740_58c4a8c8ce");
            }
            return;
        }
        // Pause the current track
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseService = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseService);
            }
            return;
        }
        // Stop the current track
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopService = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopService);
            }
            return;
        }
        // Move to the previous track
        if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees audioService is not null inside this
            // branch.
            if (isPlayingCurrentPlaylist()) {
                Intent prevService = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevService);
            } else {
                // Make sure there's a playlist
                if (playlist != null) {
                    // Update selection
                    playlist.previous();
                    // Refresh the UI
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Move to the next track
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextService = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextService);
            } else {
                // Make sure there's a playlist
                if (playlist != null) {
                    // Update selection
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Refresh the UI
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Toggle shuffle mode
        if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode curShuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Toggle repeat mode
        if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode curRepeatMode = getRepeatMode();
            // Example: from ONE_TRACK a tap sets ALL_TRACKS and shows repeating_all_songs; the
            // next tap turns repeat off.
            switch (curRepeatMode) {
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
     * Saves dialog and status state under keys that onCreate reads back by the same names. The
     * info dialog's scroll offset is taken only while it is showing and its view exists; otherwise
     * the key is not written and onCreate reads 0. trackInfoItem is stored as a Parcelable so
     * onCreate can still treat its fetch as pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the two managed dialogs. The info dialog's content view is kept in trackInfoView for
     * onPrepareDialog and for saving its scroll offset; OK and cancel both clear showingTrackInfo.
     * Managed dialogs are created once and reused, which is why removeDialog is called wherever
     * the progress dialog must be built anew. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(Audioplayer_1590365740_58c4a8c8ce.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audioplayer_1590365740_58c4a8c8ce.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog creates a new one and onPrepareDialog starts a new fetch;
                // with no running task the dialog is only dismissed.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Fills a dialog right before it appears. For the info dialog, each section (artist, album,
     * year, stream statistics, description) shows its heading, line and text only when its field
     * is non-empty and hides all three otherwise; the title falls back to track_has_no_title. For
     * the progress dialog it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fields are applied only while showingTrackInfo is set and the content view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                        // Restore the previous scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's pending layout
                            // pass.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                return;
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Starts the fetch for trackInfoItem. A live stream is queried for metadata unless its
            // uri equals lastBadHtml, the last stream that returned none; then the plain info is
            // shown at once. Other items read tags with AssetMetadataTask for assets or
            // CacheMetadataTask otherwise. With no pending item the dialog is removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadata(DownloadResult metadata) {
                                // An empty or null answer records the stream as lastBadHtml, so
                                // the next request for the same uri skips the network;
                                // showTrackInfo still shows the plain title and description.
                                if (metadata == null || metadata == DownloadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(AudioItem info) {
                        // A null answer becomes AudioItem.empty(), so the title falls back to the
                        // playlist item's; artist, album and year are copied as they come and the
                        // statistics section is cleared.
                        if (info == null) info = AudioItem.empty();
                        String title = info.title, artist = info.artist, album = info.album, year = info.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        // After a rotation the playlist can still be loading; its folder is then this
                        // screen's own, the first part of the playlist id.
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1590365740_58c4a8c8ce";
                        // Example: folder Audioplayer_1590365740_58c4a8c8ce and uri track1.mp3
                        // open the asset Audioplayer_1590365740_58c4a8c8ce/track1.mp3; a null or
                        // empty folder opens track1.mp3 directly.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is dropped and showTrackInfo
                        // runs with null metadata, showing only title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                CacheMetadataTask httpTask = new CacheMetadataTask(infoListener);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted to the handler, so it runs after this onPrepareDialog call has
            // returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes, read through getShuffleMode and
     * getRepeatMode so the saved preference decides. Any shuffle mode other than SEQUENTIAL checks
     * shuffle_mode_on; a repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu modeSubMenu = shuffleModeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSubItem = modeSubMenu.findItem(menuId);
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu modeSubMenu = repeatModeItem.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeSubItem = modeSubMenu.findItem(menuId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles option items. Shuffle entries change the mode but leave handled false, so their
     * return value comes from the base class; repeat entries count as handled only with a
     * playlist. Share builds text from the service's track when it has one, else from the list's
     * current item, else from the app color name. Refresh saves the scroll position and starts an
     * expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int i = item.getItemId();
        if (i == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (i == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent stopService = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopService);
            }
            handled = true;
        } else if (i == R.id.share) {
            handled = true;

            String description = "";
            // Example: the service plays a remote track titled Song, so the text is listening_to
            // with Song followed by a space and the track uri. A now-playing text equal to
            // no_track adds no title part, leaving only the uri for a remote track.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem playerItem = audioService.getCurrentItem();
                if (playerItem != null && playerItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += playerItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                description = describeItem(currentItem);
            }
            // An empty description falls back to listening_to with the name of appColor.
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppColors.getColorName(this, appColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(sendIntent);

        } else if (i == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (i == R.id.refresh) {
            handled = true;
            saveListPosition();
            expandPlaylist();
            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1590365740_58c4a8c8ce");
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setAsSoundWithPermission; a granted
     * answer sets the sound for pendingItemPosition. The pending pair is cleared after every
     * result, granted or not and for any code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Returns from the system write-settings screen. If writing is now allowed and a request is
     * pending, it re-enters setAsSoundWithPermission, which next checks storage permission;
     * otherwise the pending pair is dropped. The base class always receives the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid position, not a live
     * stream, and phone service for ringtones; each failure shows a toast and stops. On success
     * SetRingtoneService is started with the item, the list's folder and the RingtoneManager type,
     * and its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSystemSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {

                if (item.type.isLive()) {
                    final String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start a new service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id carries the row position and the group id carries the action. Groups 1 to 4 and
     * 6 match those added in onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The row position travels as the item id; an id of -1 is not a row and goes to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) { // Get track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                // Groups 1 to 3 first need permission to write system settings; without it the
                // system screen is requested and onActivityResult resumes the request.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4: { // Share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppColors.getColorName(this, appColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Download-and-play builds the play intent the service should receive after the
            // download: track index, list id, manager action prefix, optional title and a
            // PendingIntent wrapping the manager's load intent for KEY_FILENAME. Each
            // PendingIntent gets its own code from RequestCodes.next(), since PendingIntents
            // differing only in extras would otherwise match one another. A bound cache service
            // gets a direct call; otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
            case 11: { // Download and play afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        final int streamId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent contentIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY", null,
                                this, AudioService.class);
                        contentIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
                        contentIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            contentIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        contentIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            contentIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", title);
                        }
                        Intent doneIntent = Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.createLoadIntent(this, KEY_FILENAME);
                        contentIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), doneIntent, 0));
                        // Actual intent for streaming after download completes
                        PendingIntent streamIntent = PendingIntent.getService(this,
                                streamId, contentIntent, 0);
                        if (streamIntent != null) {
                            if (cacheService != null) {
                                // Start download and play afterwards
                                cacheService.downloadFile(
                                        audioItem.uri, false, true, streamIntent);
                            } else {
                                Intent service = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
                                service.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT", streamIntent);
                                startService(service);
                            }
                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365740_58c4a8c8ce");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only queues the uri on a bound cache service, or sends DOWNLOAD with
            // AUTOPLAY false; live and non-cacheable items are ignored.
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent service = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            }

            // Cancelling a download is sent only to a bound cache service.
            case 13: { // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: { // Play track
                playTrack(position);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365740_58c4a8c8ce");
                break;
            }

            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this list and the position
                    // is its current track.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        // startPosition is set to 0 and auto-play turned off before the pause
                        // intent is sent, as with the other direct controls.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseService = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseService);
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopService = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopService);
                    }
                }
                break;
            }

            // When the cache service is bound, rewind resets the row's saved progress; it also
            // seeks to 0 when the row is the service's current track on this list. Rows are
            // redrawn if either applies.
            case 18: { // Rewind to start
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean needsRefresh = isCurrentTrack || cacheService != null;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    }
                    // Refresh if needed
                    if (needsRefresh) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: { // Delete saved file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent service = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class, whose answer becomes the result.
            default: {
                handled = super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * A tap plays the row; negative positions are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365740_58c4a8c8ce");
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the action as group id and the
     * row position as item id, which onContextItemSelected decodes. Track info appears only when
     * the row has an item and the ringtone entry only on devices with phone service; CacheMenu.add
     * then receives the list and both services.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            CacheMenu.add(contextMenu, position, playlist, cacheService, audioService);
        }
    }

    /**
     * Receivers are non-null exactly while registered: onStart creates and registers them, onStop
     * unregisters and clears them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Binds both services and registers the receivers. The audio bind is skipped while a bind is
     * bound or in progress; audioServiceBinding stays true until onStop, which therefore unbinds
     * once for either flag. The cache bind is guarded only by cacheBound, set on connect.
     * updatePlaybackUi runs at the end, usually before the service connects, so the controls start
     * idle.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Setup the audio player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to audio service, if not bound already
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive audio service messages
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
            // Register to receive set-ringtone service messages
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * When the screen comes back with an expandable list, ads are reset and the manager's status
     * decides: EXPANDED runs the expansion again, SAVED reloads with MAX_AGE, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * saveListPosition runs on every pause, storing the scroll row and the list's playback state
     * before the screen can be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up. An expandable list is saved unless the manager is already
     * saving. Unbinding happens only after a bind was made, since unbinding an unknown connection
     * throws IllegalArgumentException. Clearing seekBar makes progressUpdater stop reposting on
     * its next run, and clearing trackTitleView makes the next updatePlaybackUi take its title
     * from the service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if expandable
        boolean isSaving = Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.isSaving(this);
        if (playlistExpandable && !isSaving) {
            savePlaylist();
        }
        // Stop the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class destroys
     * the activity; the service itself was unbound in onStop.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground color is passed on,
     * where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Content of the info dialog: set right before showDialog, read in onPrepareDialog, and saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the item whose info is being fetched, non-null only while a fetch is
     * pending. trackInfoTask is the running fetch, cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    AudioItem trackInfoItem;
    AsyncTaskBase trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty or null. It is volatile, so a
     * write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 after a fresh start; refreshList or onServiceConnected
     * clears it on the first try with both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The list shown by this screen. After onServiceConnected or syncServicePlaylist it may be the
     * same instance the service plays.
     */
    private Playlist playlist;

    private AudioCacheApi cacheApi;
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    int appColor = -1;

    /**
     * -1 means no set-as-sound request is waiting; type and position are set and cleared together.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints until applyThemeColors replaces them; secondaryColor marks inactive shuffle
     * and repeat states, primaryColor the active ones and the other controls.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * audioServiceBound is set on connect and cleared on disconnect or in onStop;
     * audioServiceBinding marks a bindService call made by onStart or playTrack.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Gate the set-as-sound and share entries in the context menu and their handling;
     * shareActionEnabled gates the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private View trackInfoView;
    /**
     * needRefreshAction keeps the refresh entry in the options menu. statusText mirrors the title
     * line and is compared with no_track to decide when the service's text may replace it.
     */
    private boolean needRefreshAction;
    private String statusText;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run where views may be changed.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track number from the launching intent, -1 when none; consumed once by refreshList or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run copies the service position into the seek bar and elapsed time, and reposts itself
     * on the seek bar after 1000 ms while the service plays. A position of -1 shows 0:00. The loop
     * ends when playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Come back in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scrolls to the row index saved by saveListPosition, default 0; refreshList calls it each
     * time the adapter receives a list.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
     * playback state name and current index. commit writes synchronously, so the values are stored
     * when onPause returns. Nothing is saved before layoutManager exists.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. A color of -1 takes the text
     * color of the toolbar theme attribute; if that attribute is 0 the previous primaryColor
     * stays. secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
     * text color when a theme is present. Shuffle and repeat get secondaryColor here, whatever
     * their mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }


    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar but not the
     * time labels.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the mode on the local list and the service's list and saves it as PLAYLIST_MODE.
     * Turning shuffle on reshuffles the local list, and reshuffles the service list only when its
     * order differs from the local one, so a shared or identically ordered list is shuffled once.
     * A message is shown only when non-empty; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Avoid shuffling if same sequence
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Visual feedback
        updateShuffleIndicator(shuffleMode);
        // Save preference
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, default SEQUENTIAL; a stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins. The playlist, service and SEQUENTIAL fallbacks apply only when
     * loadSavedShuffleMode returns null, which happens only if getAudioPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Writes the mode to the service, then to the local list, redraws the indicator and saves it
     * as REPEAT_MODE. No list order changes, unlike shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Visual feedback
        updateRepeatIndicator(repeatMode);
        // Save preference
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, default OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: preference first, then list, service, OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    /**
     * Fixed preferences file name, so any code opening the same name shares these mode settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlerel.dev5820.app754579.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shows one of the two buttons found: pause only when the caller reports playing and the
     * service plays this list. Example: the service plays another screen's list, so the play
     * button shows even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlayingThisList) {
        isPlayingThisList = isPlayingThisList && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the controls with the service. It looks seekBar up on every call, restoring it after
     * onStop cleared it. When the service plays this list the bar is enabled and, with a track,
     * gets its maximum from the duration, plus position, total time and a title if none is shown;
     * the progress loop starts while playing. A new change listener seeks only while this list
     * still plays. Otherwise the controls go idle with no_track and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the view was not looked up
                    // yet, no text was set, or it reads no_track, so a status such as an error
                    // message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String current = TimeFormatter.format(position);
                        setCurrentTime(current);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String total = TimeFormatter.format(duration);
                        setTotalTime(total);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stopping the blinker keeps the time visible in the idle state.
                resetBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives the adapter the current list, creating it on first use with this activity as both
     * click and menu listener, restores the scroll row, then consumes a pending auto-play. Nothing
     * is consumed while the list or the service is null, so onServiceConnected gets its turn
     * later. With neither request pending the method returns before clearing anything.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590365740_58c4a8c8ce);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay a track if either requested or in loading state
        if (playlist != null && audioService != null) {
            // A requested track is started only while the service is stopped, or paused on
            // another list. The request is dropped either way.
            if (autoPlayTrack >= 0) {
                final boolean isPlaying = playlist.matches(audioService.getPlaylist());
                // The pending auto-play is also started only while the service is stopped, or
                // paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects the row on the local list even without a service, then, with an adapter item and a
     * service, hands over the list and sends a play intent with the index. trackTitleView is
     * cleared so updatePlaybackUi takes the new title from the service. If the service is not
     * bound yet, the same intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Make sure the right list is playing
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Start explicitly or resume playing
            Intent startService = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startService.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
            startService(startService);
            // Reset title so we refresh
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Compares with matches rather than identity, so a separately built instance of the same list
     * still counts as playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts a background expansion of the resource tracks. A Playlist with this screen's id,
     * type, modes and owner, built without the resource arrays, is set as the manager's current
     * list; the intent passes the four array ids and KEY_FILENAME and asks for a save after
     * expanding. The answer comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both
     * of which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // Expand the built-in resource tracks in the background
        Intent expand = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590365740_58c4a8c8ce_track_files);
        expand.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590365740_58c4a8c8ce_track_titles);
        expand.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590365740_58c4a8c8ce_track_descriptions);
        expand.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590365740_58c4a8c8ce_track_types);
        // Save playlist for later
        expand.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", KEY_FILENAME);
        expand.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * PlaylistManagerReceiver handles the answer as LOADED or NOT_LOADED; onCreate and onRestart
     * are the callers.
     */
    private void loadPlaylist(long maxAge) {
        // Try to load whatever was saved previously
        Intent load = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.class);
        // Specify the file to load
        load.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", KEY_FILENAME);
        // Fail if file is older than max age
        load.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * The list to save is published as the manager's current playlist before the SAVE intent goes
     * out.
     */
    private void savePlaylist() {
        // Save expanded playlist
        Intent save = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590365740_58c4a8c8ce.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.class);
        save.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", KEY_FILENAME);
        // Pass the instance to be saved
        Audioplayer_1590365740_58c4a8c8ce_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which; back or an outside
     * touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audioplayer_1590365740_58c4a8c8ce.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; the result returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION, and declining or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemPosition) {
        pendingRingtoneType = type;
        pendingItemPosition = itemPosition;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent ringtoneSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        ringtoneSettings.setData(Uri.parse("package:com.ixlerel.dev5820.app754579"));
                        startActivityForResult(ringtoneSettings, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * One Toast is reused, so rapid mode toggles replace its text instead of queueing new toasts;
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE means none, which
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null uri never counts as different, so a live item without a uri skips the metadata fetch.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only fully mounted storage passes; storage mounted read-only reports a different state and
     * fails.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Names one of the three RingtoneManager types for toasts; any other value throws
     * IllegalArgumentException, and setAsSystemSound only receives those three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(stringId);
    }

    /**
     * Does nothing until currentTimeView has been looked up, since the blinker only affects that
     * view.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when it exists and always clears the deferred start, so a later
     * menu build does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows dialog 2 with only title and description. Artist, album, year and shoutcast are always
     * empty, and the pending item is cleared before the fields are set.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Audioplayer_1590365740_58c4a8c8ce owner;
        final AudioItem item;

        TrackInfoRunnable(Audioplayer_1590365740_58c4a8c8ce owner,
                AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }
        @Override
        public final void run() {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Removes the progress dialog and shows unable_to_get_track_info as a long toast; being a
     * static class, it reaches the activity through its own field.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1590365740_58c4a8c8ce outer;

        TrackInfoErrorRunnable(Audioplayer_1590365740_58c4a8c8ce outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

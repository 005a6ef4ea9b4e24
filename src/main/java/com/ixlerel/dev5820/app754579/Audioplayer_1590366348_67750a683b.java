/*
 * An audio playlist screen that binds to a playback service and a cache service, lists the tracks
 * in a RecyclerView, and mirrors the playback state into a seek bar, time labels, a title line and
 * play/pause buttons. In onCreate the playlist is either built at once from resource arrays or
 * loaded and expanded by the playlist manager service, whose local broadcasts replace the playlist
 * field, sync it with the service and rebuild the adapter. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters, so the two must stay paired. Most UI updates check
 * isPlaybackForThisPlaylist so that playback of another list does not drive these controls. Track
 * context-menu items set a track as ringtone, notification or alarm sound behind settings-write
 * and storage permission steps, share text, show a track info dialog and manage cached downloads.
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
 * Acts as the click listener for the transport and mode buttons, and as both the row-tap and the
 * context-menu listener handed to PlaylistAdapter in setupAdapter.
 */
public class Audioplayer_1590366348_67750a683b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so every instance shares it; only isParentReachable uses it.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  /**
   * Toolbar background colour received in onToolbarSwatchReady and applied to the music controls.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
   * recreation and compared with the no_track string to decide whether a title may be replaced.
   */
  private String statusText;
  /**
   * Set in onServiceConnected from a weak reference and cleared in onDestroy, so it can be null at
   * any call; onServiceDisconnected does not clear it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A new task is started on every cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * True when the resource arrays need expanding by the playlist manager; it gates the load in
   * onCreate, the reload in onRestart and the save in onStop.
   */
  private boolean playlistIsExpandable;
  /**
   * True only on a fresh launch not started from a notification; it is consumed once both the
   * playlist and the service exist, in setupAdapter or onServiceConnected.
   */
  private boolean autoPlayPending;
  /**
   * Set when a configuration change retains the instance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the options menu existed;
   * onCreateOptionsMenu replays it once refreshMenuItem is found.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
   */
  private boolean needRefreshAction;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * serviceBound is set once the connection reports in; serviceBinding is set as soon as
   * bindService is called, so onStart and playTrack do not bind twice, and onStop unbinds when
   * either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean blinkVisible = false;
  /**
   * Created with the thread that builds the activity and used to post dialog changes from metadata
   * task callbacks.
   */
  private final Handler handler = new Handler();

  // Toggles the current-time label on and off
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // currentTimeView is looked up lazily by setCurrentTime, so it may still be null; the flag
      // flips after each tick, giving visible, hidden, visible and so on.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second; it stops re-posting as soon as the service reports
   * it is not playing, and updateSeekBar or a Playing broadcast starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      /*
       * Update the seekbar progress.
       */
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // The service returns -1 when it has no position; setProgress(-1) is clamped to 0 by
          // ProgressBar and the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // Re-queue ourselves if we're still playing...
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Type codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and alarm, and
   * the same code is the permission request code, so onRequestPermissionsResult can map the answer
   * back; the pending fields carry the track index across the permission round trip.
   */
  private void setSoundWithPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // With no rationale to show the system dialog is requested directly; otherwise the app's own
      // explanation dialog comes first and only its OK button requests the permission.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      } else {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
              switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audioplayer_1590366348_67750a683b.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                  break;
                // Cancel and any other button clear the pending request, as does dismissing the
                // dialog below.
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      }
    } else {
      // Permission is already held, so the sound is set now; a code outside 1 to 3 does nothing
      // but the pending fields are still cleared.
      switch (type) {
        case 1:
          setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * -1 in these fields means nothing pending; autoPlayTrack comes from the launching intent's
   * AutoPlayTrack extra.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private int autoPlayTrack = -1;

  /**
   * Returns true when no TelephonyManager is available, and false only when the device reports
   * PHONE_TYPE_NONE; ringtone options depend on it.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Below API 23 the write-settings permission is granted at install time, so only newer versions
   * need the runtime check.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Yields "audio_event"; callers discard the value.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The seek bar is looked up again on every call because onStop nulls the field; one branch
   * resets all controls when there is no service or it plays another list, the other syncs max,
   * position, total time, title and polling from the service.
   */
  private void updateSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlaybackForThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseVisibility(false);

        setCurrentTime("0:00");
        setCurrentTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        // Redraws the rows so they reflect that this list is not being played.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when the view has not been looked up yet, nothing was
          // shown, or it shows no_track, so an error message or other status already set stays
          // put.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();
          String currentPositionText;
          // A position of -1 from the service is shown as 0 and 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentPositionText = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            currentPositionText = "0:00";
          }
          setCurrentTime(currentPositionText);

          int duration = audioService.getDuration();
          // Duration -1 likewise becomes 0:00 rather than a formatted negative time.
          setCurrentTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          // Restarts the once-a-second poll; progressRunnable keeps re-posting itself while the
          // service plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Installed again on each call; only user drags act, and seeking happens only while the
        // service still plays this list, though the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlaybackForThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayPauseVisibility(audioService.isPlaying());
      }
    }
  }

  /**
   * Playlist.matches decides identity, so a separately loaded copy of the same list still counts.
   */
  private boolean isPlaybackForThisPlaylist() {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Stopping also forces the label visible so it does not stay hidden mid-blink; nothing happens
    // while the view is not yet looked up.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Used on Stopped; leaves the total time and the seek bar's max untouched.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Both modes come from getShuffleMode and getRepeatMode, which prefer the saved preferences over
   * the playlist and the service.
   */
  private void updateIndicators() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer bound, are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366348_67750a683b");
  }

  /**
   * Creates the adapter on the first call and only swaps the playlist in afterwards, then restores
   * the saved scroll position and runs any pending autoplay once both playlist and service exist.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590366348_67750a683b));
    } else {
      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      // An explicit AutoPlayTrack from the intent wins over the general autoplay and is consumed
      // even when the service state prevents playing; playback starts only if the service is
      // stopped, or paused on another list, so a session on this list is not restarted.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // Without playlist or service the flags are left set, so onServiceConnected can still run
        // the autoplay later.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Builds title plus a bracket of the parts present, e.g. title Song, no album, artist Band, year
   * 1999 gives "Song (Band, 1999)"; remote items get their URI appended, a missing title falls
   * back to the bare URI, and the result is wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;
      String part = "";

      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      if (hasAlbum || hasArtist || hasYear) {
        part += " (";
        if (hasAlbum) {
          part += album;
          if (hasArtist) {
            part += ", " + artist;
          }
          if (hasYear) {
            part += ", " + year;
          }
        } else if (hasArtist) {
          part += artist;
          if (hasYear) {
            part += ", " + year;
          }
        } else if (hasYear) {
          part += year;
        }
        part += ")";
      }
      part = audioItem.title + part;
      if (audioItem.isRemote()) {
        // part starts with a non-empty title here, so the space before the URI is always added.
        nowPlayingText = part + (part.length() > 0 ? " " : "") + audioItem.uri;
      } else {
        nowPlayingText = part;
      }
    } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
      nowPlayingText = audioItem.uri;
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds the service in a weak reference, and get may return null. Every later use
      // checks audioService.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      // Marked bound even when the weak reference was already empty.
      serviceBound = true;
      updateSeekBar();

      // A service paused on this list makes the time label blink, as the Paused broadcast would.
      if (audioService != null && isPlaybackForThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        // An empty service is handed this playlist; a service already on a matching list keeps its
        // own instance, which this screen and the adapter then adopt so both share the current
        // index and playback state.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(servicePlaylist);
          }
        }
        // As in setupAdapter, a pending autoplay starts only when the service is stopped, or paused
        // on another playlist.
        boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackForThisPlaylist());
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
      // Refreshes the icons now that the service is a possible source of the modes.
      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Points the cache service at the shared cache file, calls mergeAndDeleteCache with this
   * screen's own cache file name, then starts CacheSyncTask to reconcile cache entries with the
   * playlist; the cast assumes the weak reference still holds the service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
      cacheServiceBound = true;
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Audioplayer_1590366348_67750a683b_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audioplayer_1590366348_67750a683b.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheService = null;
    }
  };

  /**
   * The playlist travels through the manager's static setCurrentPlaylist, not the intent, which
   * carries only the file name; the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent loadIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.action.SAVE", null, this, Audioplayer_1590366348_67750a683b_PlaylistManager.class);
    loadIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366348_67750a683b_playlist.json");
    Audioplayer_1590366348_67750a683b_PlaylistManager.setCurrentPlaylist(playlist);
    startService(loadIntent);
  }

  /**
   * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
   * PlaylistManagerReceiver expand the resources instead; maxAgeMillis is passed through
   * unchanged.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.action.LOAD", null, this, Audioplayer_1590366348_67750a683b_PlaylistManager.class);
    loadIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366348_67750a683b_playlist.json");
    loadIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * When the service holds a different instance of a matching list, its current track is carried
   * into the new list before the service is switched to it; a service on an unrelated list is left
   * alone.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameAs(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is kept only if it still points at the service's current item;
          // otherwise that item is looked up in the new list by indexOf, then by URI, e.g. a track
          // that moved from 4 to 2 yields 2, and no current item yields -1.
          int index = servicePlaylist.getCurrentIndex();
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
          // An index of -1 or out of range leaves the new list's own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Runs also when the service list is this very instance; with no service list the new list
        // is handed over without a state copy.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Walks the playlist in the background and reconciles each cache entry's downloaded flag and
   * state with the files on disk and with what the player is doing, returning whether anything
   * changed; the caller must set activity before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audioplayer_1590366348_67750a683b activity;

    @Override
    protected Object doInBackground(Object[] params) {
      if (activity.playlist == null || activity.cacheService == null) {
        return false;
      }

      boolean modified = false;

      // Files are only confirmed while connected; when not, the check is skipped and a downloaded
      // entry is marked not downloaded.
      boolean validate = NetworkState.isConnected();
      boolean resume = NetworkState.isDownloadAllowed();

      if (activity.audioService != null) {
        boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
        // Outside this list the player item is AudioItem.empty(), so inPlayer compares against
        // that instead of a real track.
        AudioItem playerItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int countPlaylist = activity.playlist.size();
        for (int i = 0; i < countPlaylist && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) continue;

          String fromUri = audioItem.uri;
          boolean inPlayer = audioItem.matches(playerItem);
          // A downloaded flag survives only with a confirmed file; a DOWNLOADED state without the
          // flag is either promoted to the flag or reset to NONE.
          if (activity.cacheService.containsItem(fromUri)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
            if (cacheItem.downloaded) {
              if (!(validate && cachedFileExists(activity, cacheItem.fileName))) {
                activity.cacheService.setItemDownloaded(fromUri, false);
                modified = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (validate && cachedFileExists(activity, cacheItem.fileName)) {
                activity.cacheService.setItemDownloaded(fromUri, true);
              } else {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
              }
              modified = true;
            }
            // Uses the state of the cache item fetched above, not any value set in the lines just
            // before.
            CacheItem.CacheState itemState = cacheItem.state;
            // Queued entries are re-queued only when downloads are allowed and the item is
            // cacheable and not live.
            if (resume && itemState == CacheItem.CacheState.QUEUED) {
              if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                activity.cacheService.queueDownload(audioItem.uri);
              }
            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
              if (!(samePlaylist && inPlayer)) {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                modified = true;
              }
            }
          }

          // The item under the player gets STREAMING, PLAYING or PAUSED whether or not it had a
          // cache entry; a stopped player changes nothing here.
          if (samePlaylist && inPlayer) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
              } else {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
              }
              modified = true;
            } else if (activity.audioService.isPaused()) {
              activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
              modified = true;
            }
          }
        }
      } else {
        // Without a service only the flag and file checks run; the continue statements skip
        // marking the result modified.
        int countPlaylist = activity.playlist.size();
        for (int i = 0; i < countPlaylist && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) continue;

          String fromUri = audioItem.uri;
          if (activity.cacheService.containsItem(fromUri)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
            if (cacheItem.downloaded) {
              if (validate && cachedFileExists(activity, cacheItem.fileName)) {
                continue;
              }
              activity.cacheService.setItemDownloaded(fromUri, false);
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (validate && cachedFileExists(activity, cacheItem.fileName)) {
                activity.cacheService.setItemDownloaded(fromUri, true);
              } else {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
              }
            } else {
              continue;
            }
            modified = true;
          }
        }
      }
      return modified;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The early exits return Boolean false, so this unboxing always has a value.
      boolean modified = (Boolean) result;
      if (!isCancelled() && modified && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() { }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is dropped unless the service plays this screen's list.
      if (!isPlaybackForThisPlaylist()) {
        return;
      }

      if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or is not a constant name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
        switch (playbackState) {
          case Playing:
            // updateSeekBar sets the new max and restarts the progress poll.
            updateSeekBar();
            updatePlayPauseVisibility(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseVisibility(false);
            startBlinking();
            break;

          case Stopped:
            resetProgress();

            updatePlayPauseVisibility(false);

            stopBlinking();

            // The title is blanked only when it shows something other than no_track, so the
            // no_track text stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // The pause button shows already while preparing, and progress restarts from 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseVisibility(true);

            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
        }

        // Every state change redraws the rows so their status follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a non-empty one is blanked while the service is stopped
        // and the title is not no_track, matching the Stopped case above.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service had no list or was
        // following the old one.
        boolean samePlaylist = (audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist)));
        // The modes are read first so the loaded list carries the user's current shuffle and
        // repeat choice rather than those stored in the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1590366348_67750a683b_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncWithServicePlaylist(playlist);
          setupAdapter();
          updateIndicators();
          // Writes the loaded list back with the modes just applied.
          savePlaylist();

          // Keeps a service that followed the old list on the new one.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlaybackForThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list was usable, so the resource arrays are expanded into a new one.
        expandPlaylist();
      } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as a load, except that there is no explicit save (the expand intent asks the
        // manager to save) and the refresh progress is hidden whether or not a list arrived.
        boolean samePlaylist = (audioService != null &&
          (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1590366348_67750a683b_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncWithServicePlaylist(playlist);
          setupAdapter();
          updateIndicators();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // Only ERROR_EXPANDING has an effect, ending the refresh progress; valueOf throws on an
          // unknown status.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1590366348_67750a683b_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A named file separate from getPreferences, which holds the scroll position; the shuffle and
   * repeat modes live here.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixlerel.dev5820.app754579.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Defaults to SEQUENTIAL; a stored value that is not a constant name makes valueOf throw.
      return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  /**
   * Order of precedence: saved preference, then the playlist, then the service, then SEQUENTIAL;
   * the fallbacks apply only when the saved lookup returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode currentMode = getSavedShuffleMode();
    if (currentMode == null) {
      if (playlist != null) {
        currentMode = playlist.shuffleMode;
      } else if (audioService != null) {
        currentMode = audioService.getShuffleMode();
      } else {
        currentMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return currentMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Defaults to OFF; same valueOf rule as the shuffle mode.
      return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * Same precedence as getShuffleMode, ending with OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode currentMode = getSavedRepeatMode();
    if (currentMode == null) {
      if (playlist != null) {
        currentMode = playlist.repeatMode;
      } else if (audioService != null) {
        currentMode = audioService.getRepeatMode();
      } else {
        currentMode = Playlist.RepeatMode.OFF;
      }
    }
    return currentMode;
  }

  /**
   * Reads listIndex from this activity's own preferences, defaulting to the top row.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // NO_POSITION, e.g. for an empty list or one whose rows are all partly visible, is stored as
      // 0; the playback state and current index are also stored here but are not read back in this
      // class.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Sets the playlist index first, then reads the adapter item to check the position; nothing is
   * started without a service, and recyclerView must already be set up.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // get the AudioItem at position
    AudioItem audioItem = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      // Create service intent
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);

      startService(intent);

      // Nulling the view lets updateSeekBar's title rule show the new track's text.
      trackTitleView = null;

      // An unbound service is bound here; onServiceConnected then updates the seek bar.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int typeName;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(typeName);
  }

  /**
   * Checks in order: external storage mounted, a playlist, an item at pos, not a live stream, and
   * telephony for ringtones; then SetRingtoneService receives the item, the playlist folder and
   * the type; pos -1 fails isValidIndex and shows the selection error.
   */
  private void setSoundFromItem(int pos, int soundType) {
    if (!isStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(pos)) {
        item = playlist.getItem(pos);
      }
      if (item != null) {
        if (item.type.isLive()) {
          Toast.makeText(Audioplayer_1590366348_67750a683b.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(Audioplayer_1590366348_67750a683b.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * These three setters find their view on first use because onStop nulls some of the fields.
   */
  private void setCurrentTime(String duration) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(duration);
    }
  }

  private void setCurrentTimeTotal(String duration) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(duration);
    }
  }

  private void setTrackTitle(String title) {
    // Recorded even when the view is missing, so the status survives in instance state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * color -1 means use the toolbar theme's text colour; if the theme attribute is absent,
   * primaryColor keeps its previous value; secondaryColor is derived from the theme or else equals
   * primaryColor.
   */
  private void applyColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), primaryColor);
    }

    // Play, pause, previous, next, title and both times take primaryColor; shuffle and repeat take
    // secondaryColor until the icon updaters tint an active mode.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * One reused Toast, so repeated taps replace the text instead of queueing messages.
   */
  private Toast toast = null;

  private void showToast(String message) {
    // null or empty messages show nothing.
    if (message == null || message.length() <= 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Applies the mode to the service, the playlist, the icon and the preferences file; menu paths
   * pass a null message and so show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      // OFF uses the secondary colour; ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS
      // ends with primaryColor on the plain repeat drawable.
      switch (repeatMode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE keeps whatever drawable is shown and only changes the tint.
        case SHUFFLE:
          shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shuffles the local list, then the service's list only when there is no local list or
   * hasSameOrder reports a different order; SEQUENTIAL only sets the mode field on both.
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
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updatePlayPauseVisibility(boolean isPlaying) {
    // A service playing another list counts as not playing, so this screen shows play; exactly one
    // of the two buttons is visible.
    isPlaying = isPlaying && isPlaybackForThisPlaylist();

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
   * Before the options menu is built the request is only remembered, and onCreateOptionsMenu
   * expands the item later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Always clears the deferred request, menu or not.
    startProgressWhenActionReady = false;
  }

  /**
   * Builds an empty list shell with id, type, modes and owner class, passes it through the
   * manager's static slot, and sends the resource ids the manager fills it from; the manager saves
   * the result and answers PLAYLIST_EXPANDED or an ERROR status.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590366348_67750a683b_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audioplayer_1590366348_67750a683b/playlist_14";
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1590366348_67750a683b_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590366348_67750a683b_track_files);
    expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590366348_67750a683b_track_titles);
    expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590366348_67750a683b_track_descriptions);
    expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590366348_67750a683b_track_types);
    expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590366348_67750a683b_playlist.json");
    expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
    showRefreshAction();
  }

  private int displayRotation = -1;

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * -1 means not yet loaded; onCreate fills it, and the share paths use its colour name when no
   * track text exists.
   */
  int defaultColor = -1;

  /**
   * All true here; each gates its context-menu entry and handler, and showShareAction gates the
   * toolbar share action.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      CacheMenu.add(menu, position, playlist, cacheService, audioService);
    }
  }

  /**
   * Content of the track info dialog, kept in fields so onPrepareDialog can redraw it and
   * onSaveInstanceState can carry it across recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  /**
   * The running metadata task; cancelling the progress dialog and onDestroy cancel it.
   */
  AsyncTaskBase trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch returned null; saved in instance state so the
   * fetch is not repeated for it.
   */
  volatile String lastBadHtml;
  private View trackInfoView;

  /**
   * Static and given the activity because CacheSyncTask calls it; false when the cache service is
   * gone or the file name is null or empty.
   */
  private static boolean cachedFileExists(Audioplayer_1590366348_67750a683b activity, String fileName) {
    return (activity.cacheService != null &&
           (fileName != null && fileName.length() > 0) &&
           (new File(activity.cacheService.getCachedFilePath(fileName)).exists()));
  }

  /**
   * False for a null URI and for the last failed stream URI.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Clears the task state at once, then on the handler drops the progress dialog, fills the fields
   * and shows dialog 2; the artist, album and year fields are always emptied for stream results.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String newLine = System.getProperty("line.separator");

          // Counts as metadata only when non-null and not the object returned by
          // DownloadResult.empty(), compared by reference; then the title gains the description
          // and the status section gets status, listener, peak, max and bitrate lines.
          if (result != null && result != DownloadResult.empty()) {
            if (result.getDescription().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + result.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
              getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            // Could not get metadata
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel and tells them apart by the button code.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the list position from onCreateTrackMenu; -1 is not one of these items.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    Intent intent;
    // The group id selects the action and the item id is the position from onCreateTrackMenu.
    switch (menuItem.getGroupId()) {
      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            pendingTrackItem = item;
            // onPrepareDialog for id 3 starts the metadata fetch for pendingTrackItem.
            showDialog(3);
          }
        }
        break;

      case 1:
        if (showRingtoneOption) {
          // Settings-write comes first, on API 23 and above through the system screen; then
          // setSoundWithPermission handles storage permission.
          if (canWriteSettings()) {
            setSoundWithPermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        break;

      case 2:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        break;

      case 3:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        break;

      case 4:
        if (showShareOption) {
          intent = null;

          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // The text is built like the share action's playlist fallback, with the colour name
              // used if it came back empty.
              String nowPlayingText = getNowPlayingText(item);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          // Only cacheable, non-live items can be downloaded.
          if (item != null && item.isCacheable() && !item.type.isLive()) {
            // Every PendingIntent gets a fresh code from RequestCodes.next so they do not replace
            // one another; the play intent carries position, playlist id, manager prefix, title
            // and a nested intent to reload the playlist file, to be fired after download.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590366348_67750a683b_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1590366348_67750a683b_PlaylistManager.createLoadIntent(this, "Audioplayer_1590366348_67750a683b_playlist.json");
            playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // A bound cache service is called directly; otherwise AudioCacheService is started
              // with the same request as intent extras.
              if (cacheService != null) {
                cacheService.downloadFile(item.uri, false, true, autoplayIntent);
              } else {
                intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", item.uri);
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
                intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366348_67750a683b");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isCacheable() && !item.type.isLive()) {
            if (cacheService != null) {
              cacheService.queueDownload(item.uri);
            } else {
              intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", item.uri);
              intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:
        // Cancelling needs the bound service; there is no intent fallback.
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366348_67750a683b");
        break;

      case 16:
        if (audioService != null && playlist != null) {
          // Pause and stop apply only when the chosen row is the current track of the list the
          // service plays.
          boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 17:
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 18: {
        if (audioService != null && playlist != null) {
          boolean resetCache = false;
          // The current track is sought to 0 and its stored progress cleared; any other track only
          // has its stored progress cleared, and only with a bound cache service; the rows redraw
          // when either happened.
          boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (isCurrentTrack) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(position), 0);
            }
            resetCache = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            resetCache = true;
          }
          if (resetCache) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            if (cacheService != null) {
              // A bound cache service deletes directly; otherwise AudioCacheService is started
              // with the DELETE action.
              cacheService.deleteCachedFile(item.uri);
            } else {
              intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Id 3 is the indeterminate wait shown while metadata loads; cancelling it cancels the task
      // and removes the dialog so the next request builds a fresh one.
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancel 'Loading'
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }

      // Id 2 is the track info dialog; the view is inflated anew for each creation and its content
      // is filled in onPrepareDialog; OK and cancel both clear showingTrackInfo.
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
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
      default:
        dialog = super.onCreateDialog(id);
      }
    return dialog;
  }

  /**
   * Opens the system write-settings screen for this package with request code 50, which
   * onActivityResult checks before replaying the pending request.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
          switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.ixlerel.dev5820.app754579"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  private ImageButton playButton, pauseButton;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;
    switch (itemId) {
      case R.id.share: {
        String nowPlayingText = "";
        // With a track in the service the text is its now-playing title, unless empty or no_track,
        // followed by the URI for remote items; otherwise the playlist's current item is
        // described.
        if (audioService != null && audioService.hasTrack()) {
          String currentTitle = audioService.getNowPlayingText();
          boolean hasStreamTitle = currentTitle != null && currentTitle.length() > 0;
          if (hasStreamTitle && !currentTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, currentTitle);
          }
          AudioItem playerItem = audioService.getCurrentItem();
          if (playerItem != null && playerItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += playerItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlayingText = getNowPlayingText(currentItem);
          }
        }
        // A fallback keeps the share text from ever being empty.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // Repeat changes from the menu are ignored without a playlist.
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

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first because the rebuilt adapter restores it.
        saveScrollPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1590366348_67750a683b");
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each section's heading, divider and text are hidden together when its field is empty;
        // the title falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView sectionText = trackInfoView.findViewById(R.id.title_text);
          if (sectionText != null) {
            sectionText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          sectionText = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (sectionText != null) {
              sectionText.setText(trackInfoArtist);
              sectionText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (sectionText != null) {
              sectionText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          sectionText = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (sectionText != null) {
              sectionText.setText(trackInfoAlbum);
              sectionText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (sectionText != null) {
              sectionText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          sectionText = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (sectionText != null) {
              sectionText.setText(trackInfoYear);
              sectionText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (sectionText != null) {
              sectionText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          sectionText = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (sectionText != null) {
              sectionText.setText(trackInfoShoutcast);
              sectionText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (sectionText != null) {
              sectionText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          sectionText = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (sectionText != null) {
              sectionText.setText(trackInfoDescription);
              sectionText.setVisibility(View.VISIBLE);
              final ScrollView a = trackInfoView.findViewById(R.id.scrollview);
              if (a != null) {
                // Posted so the saved scroll offset is applied after the dialog lays out.
                a.post(new Runnable() {
                  @Override
                  public void run() {
                    a.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (sectionText != null) {
              sectionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case 3:
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;
          // Live streams fetch stream metadata unless the last fetch for this URI failed; a null
          // result is recorded in lastBadHtml and shown as title only.
          if (item.type.isLive()) {
            if (isNewHtml(item.uri)) {
              pendingTrackItem = item;
              StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                @Override
                public void onMetadata(DownloadResult data) {
                  if (data == null) {
                    data = DownloadResult.empty();
                    if (item != null && item.uri != null) {
                      lastBadHtml = item.uri;
                    }
                  }
                  showTrackInfo(item, data);
                }
              };
              StreamMetadataTask task = new StreamMetadataTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, DownloadResult.empty());
            }
          } else {
            // Other tracks read their tags: bundled assets through an opened file descriptor,
            // everything else through CacheMetadataTask by URI; a null result is shown as an empty
            // item.
            pendingTrackItem = item;
            TrackInfoListener cacheListener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(AudioItem result) {
                if (result == null) {
                  result = AudioItem.empty();
                }
                trackInfoTitle = result.title;
                trackInfoArtist = result.artist;
                trackInfoAlbum = result.album;
                trackInfoYear = result.year;
                trackInfoShoutcast = "";
                trackInfoDescription = result.description;
                trackInfoScrollY = 0;

                pendingTrackItem = null;
                trackInfoTask = null;
                removeDialog(3);
                showingTrackInfo = true;
                showDialog(2);
              }
            };

            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(cacheListener);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                // After a rotation the playlist can still be loading; its folder is then this
                // screen's own, the first part of the playlist id.
                String folder = playlist != null ? playlist.folder : "Audioplayer_1590366348_67750a683b";
                // A folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder uses
                // the URI alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                // If the asset cannot be opened, the dialog falls back to the title-only info.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      showTrackInfo(item, DownloadResult.empty());
                    }
                  });
                }
              }
            } else {
              CacheMetadataTask task = new CacheMetadataTask(cacheListener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, such as after recreation without one, only the progress dialog
          // is removed.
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
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry for the current mode; any mode other than SEQUENTIAL checks shuffle
    // on.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        MenuItem currentShuffleModeItem = null;
        int currentShuffleMode = R.id.shuffle_mode_on;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          currentShuffleMode = R.id.shuffle_mode_off;
        }
        currentShuffleModeItem = shuffleSubMenu.findItem(currentShuffleMode);
        if (currentShuffleModeItem != null) {
          currentShuffleModeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        MenuItem currentRepeatModeItem = null;
        int currentRepeatMode = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case OFF:
            currentRepeatMode = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            currentRepeatMode = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            currentRepeatMode = R.id.repeat_mode_all;
            break;
        }
        currentRepeatModeItem = repeatSubMenu.findItem(currentRepeatMode);
        if (currentRepeatModeItem != null) {
          currentRepeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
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
    // The refresh item is kept only for expandable lists, and a progress request made before the
    // menu existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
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
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1590366348_67750a683b_activity_title);

    // NO_ID keeps the inflated layout's own root id instead of overriding it.
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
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

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The list layout is set up before any path below calls setupAdapter.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppColors.getDefaultColor(this);
    }

    boolean restoring = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored info dialog or pending fetch makes the load below pass a max age of 0.
      restoring = showingTrackInfo || pendingTrackItem != null;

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

      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Recreation and notification launches do not autoplay.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager is already loading or expanding, no new load starts; its broadcast will
    // deliver the list, and progress shows while it expands.
    boolean refreshing = Audioplayer_1590366348_67750a683b_PlaylistManager.isLoadingOrExpanding(this);

    if (!refreshing) {
      playlistIsExpandable = Playlist.isExpandable(
          this,
          R.array.Audioplayer_1590366348_67750a683b_track_types,
          R.array.Audioplayer_1590366348_67750a683b_track_files);

      if (playlistIsExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoring ? 86400000L : 0L); // 1000 * 60 * 60 * 24 = 86400000 millisecs = 24 hrs
      } else {
        // Non-expandable lists are built synchronously from the resource arrays; any autoplay
        // waits in setupAdapter or onServiceConnected until the service is bound.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1590366348_67750a683b/playlist_14";

        Playlist.PlaylistExpander resourceExpander = expander.fromResources(
            this,
            R.array.Audioplayer_1590366348_67750a683b_track_files,
            R.array.Audioplayer_1590366348_67750a683b_track_titles,
            R.array.Audioplayer_1590366348_67750a683b_track_descriptions,
            R.array.Audioplayer_1590366348_67750a683b_track_types);
        resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();

        setupAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
          this,
          R.array.Audioplayer_1590366348_67750a683b_track_types,
          R.array.Audioplayer_1590366348_67750a683b_track_files);
      }
      if (Audioplayer_1590366348_67750a683b_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Theme colours apply until onToolbarSwatchReady supplies a foreground colour.
    applyColors(-1);
  }

  /**
   * Replaced by applyColors when the toolbar theme attribute or a swatch colour is available.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 is ignored; a foreground of -1 makes applyColors use the theme colour.
    if (backgroundColor != -1) {
      swatchColor = backgroundColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(swatchColor);
      }
    }
    applyColors(foregroundColor);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from requestWriteSettings; once writing is allowed the pending request moves
    // on to the storage permission step, otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // The metadata task is cancelled so its callback does not post dialogs after destruction.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys must match those read in onCreate; the scroll offset is stored only while the info
    // dialog is showing.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause so restoreScrollPosition can return to it.
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound type from setSoundWithPermission; the pending track index
    // supplies the position, and both pending fields are cleared whatever the answer.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED one
    // reloads the file with the 24-hour max age.
    if (playlistIsExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audioplayer_1590366348_67750a683b_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service and create it if necessary
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start; its connection starts a new CacheSyncTask.
    if (!cacheServiceBound) {
      bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop nulls the fields, so a
    // start without a stop does not register twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app754579.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590366348_67750a683b.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The list is saved unless the manager is already saving or expanding.
    if (playlistIsExpandable && !Audioplayer_1590366348_67750a683b_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind still in progress, so the connection is not leaked.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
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
    // Views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onClick(View src) {
    if (src == null) return;

    switch (src.getId()) {
      case R.id.play: {
        // Plays the playlist's current index, or 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audioplayer_1590366348_67750a683b");
        }
        break;
      }

      case R.id.pause: {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      case R.id.prev: {
        // While the service plays this list it moves tracks; otherwise only the local current
        // index moves and the rows redraw.
        if (isPlaybackForThisPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(previousIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }

      case R.id.next: {
        if (isPlaybackForThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }

      // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
      case R.id.indicator_shuffle: {
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }

      case R.id.indicator_repeat: {
        Playlist.RepeatMode mode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
      }
    }
  }
}

/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService, while a second
 * bound AudioCacheService tracks downloaded files. A playlist comes either straight from resource
 * arrays or, when expandable, from the PlaylistManager service, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver and a once-a-second progress
 * runnable keep the seek bar, times, title and play/pause buttons in step with the service, but
 * only while the service holds a playlist matching this one. Both services are bound in onStart
 * and unbound in onStop, so either reference can be null while the activity runs.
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
 * Handles the transport buttons as the click listener and the two PlaylistAdapter callbacks, so
 * row taps arrive in onTrackClick and row context menus are built in onCreateTrackMenu.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1590364594_5113888cba extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean isFirstRun = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * True when the track resources must be expanded by the PlaylistManager service. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;

	private int toolbarColor;
	/**
	 * -1 means no colour chosen yet; onCreate replaces it with the app default. The share
	 * fallbacks name this colour through AppColors.getColorName.
	 */
	int accentColor = -1;

	/**
	 * Both are -1 while no sound request is pending. They carry the request code and playlist row
	 * across the write-settings screen and the runtime permission dialog, because those answers
	 * come back through other callbacks.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created on first use and then reused, so a new help text replaces the text of
	 * the same toast instead of building another.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control icons. applyThemeColors overwrites both, and onCreate calls it at the
	 * end; updateRepeatIcon and updateShuffleIcon read them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound becomes true only when onServiceConnected runs. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a bind is pending, and onStop
	 * releases the connection in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean configChanging;
	/**
	 * True only for a fresh start that did not come from the notification. Whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service consumes it,
	 * possibly playing row 0.
	 */
	private boolean shouldAutoPlay;

	/**
	 * shareVisible makes the share item an always-shown action; blinkVisible holds the visibility
	 * the next blinker tick will apply.
	 */
	private boolean shareVisible = true;
	private boolean blinkVisible = false;

	/**
	 * The no-argument Handler binds to the looper of the thread building the activity, the main
	 * thread. Metadata callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Stops the blinker and leaves the elapsed time visible. The Preparing, Playing and Stopped
	 * handlers call it, so a blink started on pause ends once playback moves on.
	 */
	private void startTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only then.
	 */
	private boolean needsRefresh;
	/**
	 * Set when startRefreshSpinner runs before the menu exists, so onCreateOptionsMenu can start
	 * the spinner once the refresh item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh menu item, or null when the menu is not built yet or has no refresh item; both
	 * spinner methods check it.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Row to auto-play, taken from the AutoPlayTrack extra, with -1 for none. onServiceConnected
	 * or refreshList consumes it once and sets it back to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Set when the audio service connects and nulled in onDestroy; onServiceDisconnected leaves it
	 * as it was.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's service field is read with get(), and audioService is checked for null
			// below before the playlist work.
			ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
			audioService = binder.service.get();
			serviceBound = true;

			// update the title bar and buttons
			refreshPlaybackUi();

			// A paused service on this playlist makes the elapsed time blink, just as the Paused
			// broadcast does.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}

			// Reconciles the two playlists. A service with no tracks receives this one. A service
			// holding a matching list keeps its own instance, and this activity and the adapter
			// adopt that instance, so the current index and state are shared rather than copied.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// load the playlist into the service
					audioService.setPlaylist(playlist);
					// Loading a playlist must not start playback; playing is left to the auto-play
					// checks below.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// The adapter exists only after refreshList has run, so a connection that
						// arrives first skips this step.
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// autoPlayIndex is reset to -1 once used, and shouldAutoPlay is cleared. A later
				// rebind then does not restart a track. As in refreshList, auto-play fires only if
				// the service is stopped, or is paused on another playlist.
				boolean mayPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist());
				// Example: opened with AutoPlayTrack 3 while the service is stopped, row 3 plays,
				// autoPlayIndex becomes -1 and shouldAutoPlay is cleared, so row 0 is not played
				// as well.
				if (autoPlayIndex >= 0) {
					if (mayPlay) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (mayPlay) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}

			// Icons are redrawn after binding so they show the stored modes, or the playlist or
			// service modes when no preferences are available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. bindRequested stays set, so onStart does not bind again
			// until onStop has released the connection.
			serviceBound = false;
		}
	};

	/**
	 * Prefers the stored mode. getSavedShuffleMode returns SEQUENTIAL when nothing is stored and
	 * null only when no preferences object comes back, so the playlist, service and SEQUENTIAL
	 * fallbacks apply only in that last case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			// get the default shuffle mode
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: the stored mode, which defaults to OFF when unset, then the
	 * playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			// get the default repeat mode
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant.
	 * setRepeatMode is the writer here, and it stores name().
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPlayerPreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * The stored text must be a ShuffleMode constant name, as written by setShuffleMode; any other
	 * text makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getPlayerPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * The last text given to setTrackTitle, saved across recreation. Comparing it with the
	 * no_track string decides whether a stopped player blanks the title.
	 */
	private String statusText;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheApi;

	/**
	 * Connects to the cache service. The cache file is chosen and mergeAndDeleteCache is called on
	 * this screen's own cache file before CacheSyncTask starts, so the task runs after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) iBinder;
			cacheService = binder.service.get();
			cacheBound = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audioplayer_1590364594_5113888cba_cache.dat");
			// A new sync task starts on every connect; onStop cancels the running one and drops
			// the reference.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1590364594_5113888cba.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With cacheService null, the download, queue and delete menu actions fall back to
			// sending intents to AudioCacheService.
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each receiver is non-null only while registered: onStart registers it when the field is
	 * null, and onStop unregisters it and nulls the field.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * View references are looked up lazily with findViewById. onStop nulls seekBar and
	 * trackTitleView so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, and blinkVisible
	 * remembers which way the next tick goes.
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
	 * True while the track info dialog should be on screen; it is saved so the dialog contents can
	 * be rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Holds the uri of the last live stream whose metadata fetch gave nothing; isNewHtml compares
	 * against it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose metadata is being fetched and the task fetching it. Both are nulled when
	 * showTrackInfo runs or when the progress dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	AsyncTaskBase trackInfoTask;
	/**
	 * Texts shown in the info dialog. showTrackInfo fills them, and they are saved and restored
	 * with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * trackIndex is the playlist row position, which setRingtoneForItem takes as its position
	 * argument. Both values are kept in fields so the dialog buttons and
	 * onRequestPermissionsResult can finish the request. They are reset to -1 on every path that
	 * ends it.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		// Without the storage permission the request goes to the system, first through a rationale
		// dialog when the platform asks for one; the answer comes back to
		// onRequestPermissionsResult under the same request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// explain to the user why the external storage is needed

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// The stored request code is passed so that
										// onRequestPermissionsResult picks the matching sound
										// type.
										ActivityCompat.requestPermissions(
												Audioplayer_1590364594_5113888cba.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingPermissionRequest);
										break;
									// Cancel, and any button other than OK, ends the request and
									// resets both pending fields.
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// permission already granted
			switch (requestCode) {
				// Example: with storage access already granted and request code 2, row trackIndex
				// is set as the notification sound at once, and both pending fields go back to -1.
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sends a LOAD request to the PlaylistManager service for the cached playlist file, with a
	 * maximum age in milliseconds. The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches
	 * handle the replies; NOT_LOADED starts an expansion.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		String filename = PLAYLIST_CACHE_FILENAME;
		Intent serviceIntent = new Intent(
				"com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1590364594_5113888cba_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Chooses the repeat or repeat-one drawable and tints it with inactiveColor for OFF, or
	 * activeColor for ONE_TRACK and ALL_TRACKS. Layouts without the indicator are skipped.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches the tint to activeColor; SEQUENTIAL
	 * resets the drawable and uses inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and then to the service's playlist, stores it in
	 * preferences and shows helpText. The menu passes null as helpText, so no toast appears for
	 * menu choices.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String helpText) {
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

		// When there is a local list, the service list is reshuffled only if hasSameOrder reports
		// that it differs from the local one. Without a local list it is reshuffled whenever
		// SHUFFLE is chosen.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (helpText != null && helpText.length() > 0) {
			showToast(helpText);
		}
	}

	/**
	 * Unlike setShuffleMode, this tells the service through its own setRepeatMode rather than
	 * writing to the service's playlist. The local playlist, the icon and the stored preference
	 * then follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String helpText) {
		// update the audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// update the icon
		updateRepeatIcon(repeatMode);

		// save the mode for later
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (helpText != null && helpText.length() > 0) {
			showToast(helpText);
		}
	}

	/**
	 * A color of -1 means no palette colour: activeColor then comes from the toolbar theme's text
	 * color, or stays unchanged when no toolbar theme is set. inactiveColor starts equal to
	 * activeColor and becomes the theme's secondary text color derived from it. Transport buttons,
	 * title and times take activeColor; the shuffle and repeat indicators take inactiveColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themeContext = ThemeUtils.wrap(this, toolbarTheme);
				color = ThemeUtils.getTextColor(themeContext);
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context context = ThemeUtils.wrap(this, toolbarTheme);
			inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		view = findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Settings.System.canWrite exists only from API 23; earlier releases grant settings writes at
	 * install time, so true is returned there.
	 */
	private boolean canWriteSettings() {
		return android.os.Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the request, then on OK opens the system screen that manages this package's
	 * settings-write access. onActivityResult, with PERMISSIONS_REQUEST_WRITE_SETTINGS, resumes
	 * the request once access is granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.ixlerel.dev5820.app754579"));
								startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Handles the PlaylistManager broadcasts. LOADED and EXPANDED both take the manager's current
	 * playlist, keep the user's repeat and shuffle modes, sync it with the service and redraw.
	 * LOADED also saves it and refreshes the play controls; EXPANDED stops the refresh spinner.
	 * NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Measured before playlist is replaced. Afterwards matches would compare
				// the new list with the service's and lose whether the service was playing the old
				// one. A service with no playlist counts as playing this one.
				final boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist()
										.matches(playlist));
				// The modes are read before playlist is replaced, because getRepeatMode and
				// getShuffleMode can fall back to the current playlist's modes.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result leaves the current playlist and the list untouched.
				Playlist manager = Audioplayer_1590364594_5113888cba_PlaylistManager.getCurrentPlaylist();
				if (manager != null) {
					playlist = manager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// ensure the playlists and status are in sync
					syncCurrentStatus(playlist);

					// refreshList runs after the sync, so a pending auto-play sees the service's
					// updated playlist.
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// save the playlist
					savePlaylist();

					// Only a service that was on the old list, or had none, is switched to the new
					// one. startPosition 0 and no play intent leave playback idle.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						// do not auto-play the track
					}

					// update the title bar and buttons
					refreshPlaybackUi();

					// As in onServiceConnected, a paused service on this playlist restarts the
					// time blink.
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}

			} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// expand the playlist
				expandPlaylist();

			} else {
				if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
					// check if the playlist in the playlist manager differs from the
					// current playlist
					final boolean wasPlaying = audioService != null
							&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist()
											.matches(playlist));
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist otherPlaylist = Audioplayer_1590364594_5113888cba_PlaylistManager.getCurrentPlaylist();
					if (otherPlaylist != null) {
						playlist = otherPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						// ensure the playlists and status are in sync
						syncCurrentStatus(playlist);

						refreshList();

						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());

						if (wasPlaying) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;

							// do not auto-play the track
						}
					}
					// The spinner stops even when the manager returned no playlist, so a refresh
					// never leaves it running.
					stopRefreshSpinner();

				} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					// do nothing

				} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING changes anything here, by stopping the spinner started
					// by expandPlaylist.
					String status = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");
					if (status != null) {
						PlaylistStatus code = PlaylistStatus.valueOf(status);
						switch (code) {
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
	}

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both branches take no
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// do nothing

			} else if ("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR".equals(action)) {
				// do nothing
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the audio service's broadcasts into UI updates for the seek bar, times, title and
	 * buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Because of this check, playback of a playlist that does not match this one never
			// moves this screen's seek bar or title.
			if (!isPlayingPlaylist()) {
				// only handle updates that involve the current playlist
				return;
			}

			if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; a missing extra makes valueOf throw
				// NullPointerException, and an unknown name makes it throw
				// IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is loading: show its title, switch to the pause button, stop the
					// blink, and zero the seek bar and elapsed time.
					case Preparing:
						// get the current title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						// show the pause button and hide the play button
						updatePlayPauseButtons(true);

						startTimeBlink();

						// reset the seek bar and times
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					// refreshPlaybackUi sets the duration, time and title and starts the progress
					// runnable. The buttons are then forced to the playing state.
					case Playing:
						refreshPlaybackUi();

						// force the correct buttons to display
						updatePlayPauseButtons(true);

						startTimeBlink();
						break;

					// Paused is the only state that starts the blink; the other states stop it
					// through startTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;

					// seekBar may have been nulled by onStop, so it is looked up again before
					// being zeroed.
					case Stopped:
						// reset the seek bar and times
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						// show the play button and hide the pause button
						updatePlayPauseButtons(false);

						startTimeBlink();

						// The title is blanked unless it already shows the no_track text, so a
						// stopped player keeps that text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break; // do nothing
				}

				// Every row is redrawn after any state change, so rows bound from the playlist
				// show its new state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
				// The same value goes to the seek bar and to TimeFormatter; the seek bar's max was
				// set from getDuration in refreshPlaybackUi.
				if (seekBar != null) {
					// update the seek bar
					int position = intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// update the time
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. When the service is stopped, any other text becomes
				// empty unless the title already shows no_track, which matches the Stopped
				// handler.
				String text = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);

			} else if ("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
				// The error message replaces the title and, through setTrackTitle, is also stored
				// in statusText.
				String text = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590364594_5113888cba_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Name of the file the PlaylistManager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_CACHE_FILENAME =
			"Audioplayer_1590364594_5113888cba_playlist.json";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Codes 1 to 3 serve as the runtime-permission request codes and select the ringtone,
	 * notification or alarm type; 50 marks the return from the write-settings screen.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs: the info dialog and the progress dialog shown while metadata is
	 * fetched.
	 */
	static final int DIALOG_INFO_TRACK = 2;
	static final int DIALOG_REFRESH_TRACK_INFO = 3;

	/**
	 * Builds the controls and restores the dialog and title state, reads the auto-play extras,
	 * then obtains the playlist. An expandable playlist is requested from PlaylistManager unless
	 * that service is already loading or expanding; a fixed one is built straight from the
	 * resource arrays. Binding the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set the toolbar title
		setToolbarTitle(R.string.Audioplayer_1590364594_5113888cba_activity_title);

		// inflate music control buttons
		ViewStub stub = findViewById(R.id.music_controls);
		// NO_ID keeps the inflated root's own id rather than giving it a new one; if inflation
		// yields nothing, the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// get the play and pause buttons
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// set the previous and next button listeners
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// set the shuffle and repeat button listeners
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler: onServiceConnected, playTrack and the receivers
		// use recyclerView without a null check.
		recyclerView = findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only while still -1, so a value set before this point is kept.
		if (accentColor == -1) {
			accentColor = AppColors.getDefaultColor(this);
		}

		// initialize the dialog state
		boolean hasTrackInfo = false;

		// configure the screen based on the saved state
		if (savedInstanceState != null) {
			// Keys match onSaveInstanceState; a key spelled differently in either method silently
			// restores null or false.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores statusText again and shows it, once the title view is found.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check if this activity was started to play a given track
		Intent intent = getIntent();
		boolean callerIsNotificationListener = false;
		if (intent != null) {
			// AutoPlayTrack is a row index and defaults to -1. fromNotification blocks only the
			// plain auto-play of row 0, so reopening from the notification does not restart
			// playback.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			callerIsNotificationListener = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a recreation after rotation passes a saved state, so shouldAutoPlay stays false
		// and nothing restarts; a fresh launch from the launcher sets it true.
		shouldAutoPlay = savedInstanceState == null && !callerIsNotificationListener;

		// load the playlist
		if (!Audioplayer_1590364594_5113888cba_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590364594_5113888cba_track_types,
					R.array.Audioplayer_1590364594_5113888cba_track_files);
			if (playlistExpandable) {
				needsRefresh = true;

				// The maximum age is 0 when track info is pending or showing, otherwise 86400000
				// ms, which is 24 hours.
				long maxAgeMillis = showingTrackInfo || hasTrackInfo ? 0L : 86400000L;
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				// A non-expandable list is built at once from the four resource arrays with the
				// stored modes, so refreshList can fill the list immediately. The id is the same
				// one expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1590364594_5113888cba/playlist_2";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audioplayer_1590364594_5113888cba_track_files,
						R.array.Audioplayer_1590364594_5113888cba_track_titles,
						R.array.Audioplayer_1590364594_5113888cba_track_descriptions,
						R.array.Audioplayer_1590364594_5113888cba_track_types);
				resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				refreshList();

			}
		} else {
			// The manager is already busy, and the receiver handles its later broadcast. On a
			// fresh start only the expandable flag is recomputed, and the spinner starts when an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590364594_5113888cba_track_types,
						R.array.Audioplayer_1590364594_5113888cba_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audioplayer_1590364594_5113888cba_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// set the stream to be used (must be done for adjusting volume with
		// media buttons)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color; onToolbarSwatchReady calls this again with a
		// palette color.
		applyThemeColors(-1);
	}

	/**
	 * Group ids encode the action and item ids carry the row position, which onContextItemSelected
	 * reads back. Group 6 is track info, and groups 1 to 4 are ringtone, notification sound, alarm
	 * sound and share. CacheMenu.add receives both services, either of which may be null.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// offer to set the ringtone
			if (ringtoneMenuEnabled && isNonPhoneDevice()) {
				// Shown only when isNonPhoneDevice returns true, that is when no TelephonyManager
				// is available or it reports a phone type other than PHONE_TYPE_NONE.
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			// offer to set the notification sound
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			// offer to set the alarm sound
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			// offer to share the audio
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			// Invalid rows get no menu entries at all, since everything above sits inside the
			// isValidIndex check.
			CacheMenu.add(menu, position, playlist, cacheService, audioService);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist row; an id of -1 is left to the superclass.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);

		// Group ids select the action. Groups 1 to 4 and 6 match the ones added in
		// onCreateTrackMenu.
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Ringtone: when settings-write access is missing, the system screen comes first, and
			// its return resumes this request through onActivityResult with the stored row.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(
								PERMISSIONS_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case 2:
				// set the notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
								position);
					} else {
						requestWriteSettingsPermission(
								PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				// set the alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				// share this item
				if (shareMenuEnabled) {
					// Shares the formatNowPlaying text as plain text. Without a playlist or item a
					// toast explains why, and no chooser opens.
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String shareText = formatNowPlaying(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Download then play, for cacheable, non-live rows only. A PLAY intent for
			// AudioService, carrying the row, the playlist id, the manager prefix, the title and a
			// pending load request for the playlist, is wrapped in a PendingIntent and handed to
			// the download, either directly or through a DOWNLOAD intent with AUTOPLAY true.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						// Each PendingIntent gets its own RequestCodes.next() code. The platform
						// treats intents that differ only in extras as equal, so a shared code
						// could reuse another track's pending intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = item.title;
						Intent autoplayIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY",
								null, this, AudioService.class);
						autoplayIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						autoplayIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1590364594_5113888cba_PlaylistManager.getPackagePrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							autoplayIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", itemTitle);
						}
						Intent managerIntent = Audioplayer_1590364594_5113888cba_PlaylistManager.createLoadIntent(this,
								PLAYLIST_CACHE_FILENAME);
						autoplayIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));

						PendingIntent activatedIntent = PendingIntent.getService(
								this, requestCode, autoplayIntent, 0);

						// getService with flags 0 returns a PendingIntent here; the null branch
						// only reports that the audio service could not be started.
						if (activatedIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri, false, true, activatedIntent);
							} else {
								Intent intent = new Intent(
										"com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", item.uri);
								intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT",
										activatedIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audioplayer_1590364594_5113888cba");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download without playing. Without a bound cache service, a DOWNLOAD intent
			// with AUTOPLAY false goes to AudioCacheService instead.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.queueDownload(item.uri);
						} else {
							Intent intent = new Intent(
									"com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", item.uri);
							intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback, so the choice
			// is ignored while it is unbound.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Both play groups start the row through playTrack, the same path as tapping it.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audioplayer_1590364594_5113888cba");
				break;

			// Pause and stop act only when the service is playing this same playlist and the row
			// is its current track. Otherwise the request is dropped.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			// Restarts from the beginning. For the current track of the service's matching
			// playlist it seeks to 0 and clears the stored progress; for any other row only the
			// stored progress is cleared, which needs the cache service. Rows are redrawn only
			// when something was done.
			case 18: {
				boolean processed = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						processed = true;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(position), 0);
					} else {
						if (cacheService != null) {
							processed = true;
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
					}
					if (processed) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file for the row, through the bound service or a DELETE intent
			// when unbound.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent(
									"com.ixlerel.dev5820.app754579.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			// Group 6, track info, arrives here. It stores the item and shows the progress dialog,
			// and onPrepareDialog then starts the metadata fetch.
			default: // show the track information
				if (groupId == 6) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							trackInfoItem = item;
							showDialog(DIALOG_REFRESH_TRACK_INFO);
						}
					}
				} else {
					return super.onContextItemSelected(menuItem);
				}
				break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while the info dialog shows; otherwise
	 * no TrackInfoScrollY is written, and the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action and BIND_AUTO_CREATE unless it is bound or a
	 * bind is pending, binds the cache service, and registers three local receivers. Each receiver
	 * is registered only while its field is null, so a repeated onStart does not register it
	 * twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// There is no pending flag for the cache bind; cacheBound turns true only on connection.
		if (!cacheBound) {
			bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register broadcast receivers
		if (audioServiceReceiver == null) {
			// Only these five actions reach AudioServiceReceiver; TRACK_CHANGED is accepted but
			// needs no work.
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app754579.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows what is known before the connection; onServiceConnected calls refreshPlaybackUi
		// again once the service arrives.
		refreshPlaybackUi();
	}

	private CacheSyncTask cacheSyncTask;

	// keeps the current track and playback state of the given playlist in line
	// with the playlist held by the audio service, then hands it to the service
	private void syncCurrentStatus(Playlist newPlaylist) {
		// The only caller, PlaylistManagerReceiver, has already assigned newPlaylist to the
		// playlist field before calling, so isSameAs below compares the service list with the new
		// list itself.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list differs from the new instance and does not match it
				// either, the method returns without touching the service; a matching list has its
				// current row carried over.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's current index is trusted only if its item is the one the
					// service is playing. Otherwise the playing item is looked up in the new list
					// with indexOf and then with indexOfUri. Example: an item found at row 4 by
					// uri makes row 4 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service state is copied so that rows drawn from this playlist show whether
				// it is playing, paused or stopped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views; onStart
	 * redoes all of this.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audioplayer_1590364594_5113888cba_PlaylistManager.isSavingOrExpanding(this)) {
				// save the playlist
				savePlaylist();
			}
		}

		// stop the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind the audio service
		if (serviceBound || bindRequested) {
			// A bind still pending, or one whose service disconnected, is released too.
			// bindRequested is cleared as well, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// unregister the broadcast receivers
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

		// Forces fresh lookups in setTrackTitle and refreshPlaybackUi after the activity comes
		// back.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * The scroll row is stored on every pause, so restoreScrollPosition finds it even after the
	 * process ends.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}

	/**
	 * Cancels a running metadata fetch and drops the item and service references before the
	 * superclass tears down.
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
	 * On return from a stop, an expandable playlist is refreshed: an EXPANDED status runs
	 * expandPlaylist again, and a SAVED status reloads the saved file when it is older than
	 * 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audioplayer_1590364594_5113888cba_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share is either forced into the toolbar with its icon or removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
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
		// The refresh item exists only for expandable playlists. It is kept so startRefreshSpinner
		// can expand its action view, and a spinner requested before the menu existed starts now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for the items handled here; the others, including the two shuffle choices, also
	 * go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			// Prefers the service's now-playing text, plus the uri of a remote item. Otherwise it
			// uses the local playlist's current item, and finally a listening_to line naming the
			// accent color.
			case R.id.share:
				// generate the message to display
				String shareText = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem playerItem = audioService.getCurrentItem();
					if (playerItem != null && playerItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + playerItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;

			// This menu choice only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle choices apply the mode without a toast, since helpText is null.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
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

			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1590364594_5113888cba");
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the title plus any non-empty album, artist and year in parentheses, adds the uri for
	 * remote items, and falls back to the bare uri when there is no title. Example: title "Song",
	 * album "Live", artist "Band" gives "Song (Live, Band)", which is then wrapped by
	 * listening_to. A null item wraps an empty string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String title = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				title = itemTitle;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				// For remote items the uri is appended after a space, so the shared text carries
				// the link.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Looks up the seek bar again. When the service is on this playlist, it enables seeking, sets
	 * the max to the duration, shows position, times and title, installs the seek listener and
	 * starts the progress runnable while playing. Otherwise it shows the idle state with no_track
	 * and zeroed times. A layout without a seek bar skips everything.
	 */
	private void refreshPlaybackUi() {
		// update the seek bar
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// With no track loaded, the bar stays enabled but at zero, and the times and title
				// keep their last values.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// update the title
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 means none is known, and the bar and elapsed time then show
					// zero.
					int position = audioService.getPosition();
					String formattedTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						formattedTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}

					// update the elapsed time and total time values
					setCurrentTime(formattedTime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Starts the once-a-second updates; progressUpdater reposts itself while the
					// service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service is on this playlist.
				// setProgress calls from the updater report fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// seek when the user drags the seek bar and update the time display
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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

				// force the correct buttons to display
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Seeking is disabled, because drags would otherwise move a track from another
				// playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// show the play button and hide the pause button
				updatePlayPauseButtons(false);

				// clear the times and show that there is no track
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				startTimeBlink();

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when both exist and the local playlist matches the service's; the receivers, the
	 * seek bar and the buttons use it as their gate.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when no title view is found, so the text survives recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Runs on the UI thread through the seek bar's postDelayed. Each run updates the position and
	 * time, and it stops once the service stops playing or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// run again in a second while the audio is still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * A named preferences file that holds the shuffle and repeat modes, separate from
	 * getPreferences, which the scroll position uses.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlerel.dev5820.app754579.AudioActivity", MODE_PRIVATE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshSpinner() {
		boolean delayStart = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delayStart = false;
		}
		startProgressWhenReady = delayStart;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, that the track is not a
	 * live stream and, for ringtones, isNonPhoneDevice; each failure shows a toast and returns.
	 * Then SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneForItem(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The ringtone type is refused when isNonPhoneDevice returns false, that is when the
		// TelephonyManager reports PHONE_TYPE_NONE.
		if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(Audioplayer_1590364594_5113888cba.this, SetRingtoneService.class);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra(
				"com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resource;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resource);
	}

	/**
	 * Asks the PlaylistManager service to save the playlist to the cache file. setCurrentPlaylist
	 * runs before startService, so the playlist is in place when the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1590364594_5113888cba_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);

		// hand the playlist to the manager before saving
		Audioplayer_1590364594_5113888cba_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go to the service only when it is on this playlist; otherwise
	 * they just move the local current index and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		int id;

		if (view != null) {
			id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audioplayer_1590364594_5113888cba");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.prev) {
				// Example: while another screen's playlist plays, previous here only moves this
				// list's highlight, and the service keeps its track.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// ensure the list reflects the change
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// ensure the list reflects the change
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the effective mode, so with nothing stored it flips from the
				// playlist's own mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
				// back to OFF, each with a toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break; // do nothing
				}
			}
		}
	}

	/**
	 * Pause is shown only when isPlaying is true and the service is on this playlist; otherwise
	 * play is shown. Example: while the service plays another screen's list, play stays visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = false;
		// show the pause button while playing the current playlist, else the
		// play button
		if (isPlaying) {
			if (isPlayingPlaylist()) {
				isPlayingPlaylist = true;
			}
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist, then
	 * restores the scroll row. The auto-play rules match onServiceConnected; before the service is
	 * bound they are left for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		// set the list adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1590364594_5113888cba));
		} else {
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
				listAdapter.setPlaylist(playlist);
			}
		}

		// restore the scroll position
		restoreScrollPosition();

		// autoPlayIndex is always consumed here, and shouldAutoPlay is cleared on both auto-play
		// paths, so neither fires twice.
		if (playlist != null && audioService != null) {
			// Auto-play fires only if the service is stopped, or is paused on another playlist.
			// Either way autoPlayIndex is consumed.
			if (autoPlayIndex >= 0) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (shouldAutoPlay) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			shouldAutoPlay = false;
		}
	}

	/**
	 * Gives the manager a playlist built from an expander that carries only the id, type, current
	 * modes and owner, then asks it to expand the four resource arrays and save the result to the
	 * cache file. PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the spinner started here.
	 */
	private void expandPlaylist() {
		// start the playlist expander
		Intent serviceIntent = new Intent(
				"com.ixlerel.dev5820.app754579.Audioplayer_1590364594_5113888cba.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1590364594_5113888cba_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1590364594_5113888cba/playlist_2";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The playlist is set before startService, so it is in place when the EXPAND request is
		// sent.
		Audioplayer_1590364594_5113888cba_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1590364594_5113888cba_track_files);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1590364594_5113888cba_track_titles);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1590364594_5113888cba_track_descriptions);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1590364594_5113888cba_track_types);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		serviceIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshSpinner();
	}

	/**
	 * Uses the activity's private preferences. Index 0 is the default when nothing has been saved
	 * yet.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstItem);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index; restoreScrollPosition reads back listIndex.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Marks the row current, then plays it only when the adapter returns an item for it. The
	 * service receives the playlist and a PLAY intent with the index; if it is not bound yet, the
	 * same intent is used to bind, and onServiceConnected then refreshes the UI. Without a service
	 * nothing plays, though the current index has already moved.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		boolean playable = true;
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item == null)
			playable = false;

		if (playable) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
				startService(intent);

				// Clears the cached title view so the next title update looks it up again.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(
							intent,
							audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					// update the title bar and buttons
					refreshPlaybackUi();

				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row goes through playTrack and is logged as a play
	 * event.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audioplayer_1590364594_5113888cba");
	}

	/**
	 * On return from the write-settings screen with access now granted, the pending request
	 * restarts through setSoundWithPermission, which may still ask for storage access. Without
	 * access the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// set the sound here
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults, as from an interrupted request, counts as denied. Both pending fields
	 * are reset on every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(
							pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(
							pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a back-press or
	 * outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(
			String text,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A background of -1 means no palette color and leaves the control bar as it is; the
	 * foreground is passed on, where -1 likewise selects the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteBackgroundColor, int paletteForegroundColor) {
		if (paletteBackgroundColor != -1) {
			toolbarColor = paletteBackgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
			    layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(paletteForegroundColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Empty or null text is ignored, so callers can pass optional help text directly.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ticks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int index = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 0 : 1;
				MenuItem subitem = submenu
						.findItem(index == 0 ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		Playlist.RepeatMode repeatMode = getRepeatMode();
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs. DIALOG_INFO_TRACK inflates trackInfoView for each created dialog and clears
	 * showingTrackInfo on OK or cancel. DIALOG_REFRESH_TRACK_INFO is an indeterminate progress
	 * dialog; cancelling it stops the fetch and removes it, so it is built anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_INFO_TRACK:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			case DIALOG_REFRESH_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_REFRESH_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. The info dialog fills each section from the
	 * trackInfo fields; the progress dialog starts the metadata fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_INFO_TRACK) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = null;
				TextView sectionText = null;
				View headingView = null;
				View lineView = null;
				boolean visible = true;

				titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist, album, year, stream status and description follow one pattern: heading,
				// divider line and text are shown together only when the text is non-empty, and
				// are hidden together otherwise.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				sectionText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					visible = true;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				} else {
					visible = false;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				sectionText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					visible = true;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				} else {
					visible = false;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				sectionText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					visible = true;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				} else {
					visible = false;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					visible = true;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				} else {
					visible = false;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				sectionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					visible = true;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
						// The scroll is posted, so it runs after the new text has been laid out,
						// and restores the offset saved in onSaveInstanceState.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
							);
						}
					}
				} else {
					visible = false;
					if (headingView != null) {
						headingView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
					if (sectionText != null) {
						sectionText.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			}
		} else if (id == DIALOG_REFRESH_TRACK_INFO) {
			// With no item there is nothing to fetch; the removal is posted to the handler, so it
			// runs after this prepare call returns.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_REFRESH_TRACK_INFO);
						}
					});
				}
				return;
			}

			// A live stream whose uri equals lastBadHtml is not fetched again, and the info shows
			// with an empty result straight away.
			if (item.type.isLive()) {
				if (!isNewHtml(item.uri)) {
					showTrackInfo(item, DownloadResult.empty());
					return;
				}

				this.trackInfoItem = item;

				StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
					@Override
					public void onMetadata(DownloadResult info) {
						showTrackInfo(item, info);
					}
				};

				StreamMetadataTask task = new StreamMetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});

			} else {

				this.trackInfoItem = item;

				StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
					@Override
					public void onMetadata(DownloadResult info) {
						showTrackInfo(item, info);
					}
				};

				// Assets are read through a file descriptor of the asset, and AssetMetadataTask
				// works on that descriptor.
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;

					try {
						String assetUri = item.uri;
						// After a rotation the playlist can still be loading; its folder is then this
						// screen's own, the first part of the playlist id.
						String folder = playlist != null ? playlist.folder : "Audioplayer_1590364594_5113888cba";
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens the uri alone.
						String uri = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;

						// the file is an asset
						AssetFileDescriptor fileDescriptor =
								getAssets().openFd(uri);
						task.execute(new AssetFileDescriptor[]{fileDescriptor});
					} catch (IOException e) {
						// On a missing asset the task fields are cleared, and the info is shown
						// with an empty result, posted to the handler.
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;

						// no information available
						final AudioItem audioItem = item;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, DownloadResult.empty());
								}
							});
						}
					}
				} else {
					// Items that are neither live nor assets are read by CacheMetadataTask from
					// their uri.
					CacheMetadataTask task = new CacheMetadataTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last live stream that returned no metadata.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks whether the file exists
	 * at the path the service gives.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachedFilePath(filename)).exists();
	}

	/**
	 * Clears the task fields at once, then on the handler's thread removes the progress dialog,
	 * builds the title and status text from the result, empties artist, album and year, takes the
	 * item's description and shows the info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// dismiss the progress bar
					removeDialog(DIALOG_REFRESH_TRACK_INFO);

					// Any result other than DownloadResult.empty() counts as metadata. Example:
					// title "News" with stream description "Radio" becomes "News", two line
					// separators, then "Radio"; an empty description leaves the title as it is.
					if (info != null && info != DownloadResult.empty()) {
						String newLine = System.getProperty("line.separator");
						String streamName = info.getDescription();
						trackInfoTitle = (streamName.length() > 0) ? (item.title + newLine + newLine
								+ streamName) : item.title;

						// The status text puts online or offline, current and unique listeners,
						// peak, maximum and bitrate on separate lines.
						trackInfoShoutcast = getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_INFO_TRACK);

					// A live stream that gave no metadata is recorded, so isNewHtml skips it next time.
					if (item.type.isLive() && (info == null || info == DownloadResult.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// updates the cache states of the playlist items to match the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
		 * services from the worker thread.
		 */
		Audioplayer_1590364594_5113888cba activity;

		/**
		 * For each row known to the cache, clears the downloaded flag when there is no connection
		 * or the file is missing, and turns a DOWNLOADED state into the flag when the file exists,
		 * or into NONE otherwise. With the audio service bound it also queues QUEUED rows again
		 * when downloads are allowed, marks other PLAYING or STREAMING rows STOPPED, and gives the
		 * current row PLAYING, STREAMING or PAUSED. The returned flag tells onPostExecute whether
		 * to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both network flags are read once per run and apply to every row.
				boolean cacheEnabled = NetworkState.isConnected();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in as the
					// current one, so the rows are checked against it.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each row, so the cancel in onStop ends the
					// work early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							// Rows the cache has never seen are skipped here; only the current-row
							// step below can still touch them.
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows are sent again only when downloads are allowed and
								// the item is cacheable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current row's state as set
									// above and skips to the next row.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flags and DOWNLOADED states
					// are reconciled; rows that need no change skip the changed flag through
					// continue.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the rows only when the task reported a change and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

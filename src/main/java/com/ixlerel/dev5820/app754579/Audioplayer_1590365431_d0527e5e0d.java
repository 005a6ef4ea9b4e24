/*
 * Runs one playlist screen of the audio player: a RecyclerView of tracks, a control bar inflated
 * from a ViewStub, and a track-info dialog. Its Playlist is built directly from resource arrays,
 * or, when those arrays need expanding, loaded from or expanded into a saved JSON file by the
 * playlist manager service, with results arriving as local broadcasts. Playback runs in a bound
 * AudioService that is handed the playlist and driven by action intents sent with startService;
 * its state, position and title come back as broadcasts that update the seek bar, title and
 * buttons. A bound AudioCacheService supplies download state, which CacheSyncTask reconciles with
 * each row in the background. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them. Autoplay runs only after both the playlist and
 * the service exist, so it happens in refreshList or in onServiceConnected, whichever comes
 * second.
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
import android.content.SharedPreferences.Editor;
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

import com.ixlerel.dev5820.app754579.AudioService.PlaybackState;
import com.ixlerel.dev5820.app754579.Playlist.RepeatMode;
import com.ixlerel.dev5820.app754579.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control bar and, through PlaylistAdapter, for row clicks and row
 * context menus. Every playback request goes to the service as an intent, so the activity only
 * mirrors the service's state and never plays audio itself.
 */
public class Audioplayer_1590365431_d0527e5e0d extends AndromoActivity
									implements View.OnClickListener,
									PlaylistAdapter.OnTrackClickListener,
									PlaylistAdapter.OnTrackMenuListener {
	//***** BEGIN OPTIONS SECTION *****
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Together with ringtoneMenuEnabled above, these flags gate both the entries that
	 * onCreateTrackMenu adds and the handling of those groups in onContextItemSelected, so a
	 * disabled entry is neither shown nor acted on even if a stale menu delivers it.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * When true, the toolbar share item is forced to show as an action with a share icon; when
	 * false, onCreateOptionsMenu removes the item entirely.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Replaced in onStart with the value from PodcastPreferences. The intents built here always
	 * put 0 in PLAYER_TYPE, whatever this field holds.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	//**** END OPTIONS SECTION ****

	int accentColor = -1;
	/**
	 * Holds the last toolbar background colour from onToolbarSwatchReady; -1 from the swatch
	 * leaves it unchanged, so the control bar keeps its previous background.
	 */
	private int toolbarColor;
	private static boolean initialFlag = true;
	/**
	 * Holds the ringtone request while the user is sent to the write-settings screen or the
	 * storage prompt; -1 means none. The value is the menu group (1 ringtone, 2 notification, 3
	 * alarm), and every exit path resets it to -1.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * The playlist row the pending request applies to, set together with pendingPermissionRequest
	 * and always cleared together with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string, so a status message is not shown both in the title and by a later
	 * now-playing update.
	 */
	private String statusText;
	/**
	 * A single reused Toast, so quick mode toggles replace the visible text rather than queueing a
	 * line of toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Tint colours for the control icons and times, recomputed by applyThemeColor; the initial
	 * value is only used until that first runs at the end of onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Every use null-checks it,
	 * because the service connects asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and cleared when it disconnects. Menu actions fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true only in onServiceConnected, and serviceBinding is set just before
	 * bindService. Together they stop onStart or playTrack from binding a second time while a
	 * connection is still pending; onStop unbinds if either is set and clears both.
	 */
	private boolean serviceBound = false;
	/**
	 * See serviceBound; playTrack also sets this when it binds with a play intent because the
	 * service was not yet bound.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * The content view of managed dialog 2, inflated once in onCreateDialog. onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved and restored so a rotated dialog reopens at
	 * the same place; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel. While true, onSaveInstanceState
	 * records the scroll offset and onPrepareDialog fills the fields.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so after recreation the restored showDialog can prepare dialog 3 again and
	 * restart the fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata task now running, whether stream, asset or cache. It is cancelled when the
	 * progress dialog is cancelled and in onDestroy, and showTrackInfo clears it when results
	 * arrive.
	 */
	AsyncTaskBase infoTask;
	/**
	 * URI of the last live stream whose metadata request returned nothing. isNewHtml compares
	 * against it so the same stream is not asked again; it is saved in the instance state.
	 */
	volatile String lastBadHtml;	
	/**
	 * The playlist shown in the list. It may be replaced by the service's own matching instance in
	 * onServiceConnected, or by a newly loaded or expanded playlist from the manager.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays need expanding through the playlist manager. The playlist then
	 * loads asynchronously, a refresh action is offered, and onStop saves the playlist to its JSON
	 * file.
	 */
	private boolean playlistIsExpandable;
	private AudioCacheApi cacheApi;
	/**
	 * Background reconciliation of cache state, started each time the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True only for a fresh launch that did not come from the notification. It asks for track 0 to
	 * start once both the playlist and the service are ready, and is cleared after that attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is about to be recreated for a configuration change and cleared again
	 * in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created with the activity, so runnables posted here run on the main thread. Task callbacks
	 * use it to defer dialog changes until the current dialog call has finished.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	private static NavigationHelper navigationHelper = new NavigationHelper();
	/**
	 * The refresh action from the inflated options menu, or null before inflation or when the
	 * playlist is not expandable. showRefreshSpinner and hideRefreshSpinner expand or collapse its
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it; it is also saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action. It becomes true when the playlist turns
	 * out to be expandable, and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
	 * over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
 	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control-bar buttons by view id. Play, pause and stop need a bound service;
	 * prev and next fall back to moving only the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
 		int id = view.getId();
		if (id == R.id.play) {
			// The playlist is handed to the service on every press, so Play always plays this
			// screen's list, even if the service was last on another player. TRACK_INDEX carries
			// the list's current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				// Send an analytics event
				Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365431_d0527e5e0d");
			}
 		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves tracks itself and broadcasts the
			// change. Otherwise only the local current index moves and the list redraws to show
			// the new row, without starting playback.
			if (isCurrentPlaylistPlaying()) {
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
 		} else if (id == R.id.next) {
			// Same split as prev: the service advances when it holds this playlist; otherwise
			// Playlist.next moves the local selection with reason MANUAL.
			if (isCurrentPlaylistPlaying()) {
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
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes. setShuffleMode persists the choice, re-tints
			// the indicator and shows the toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
 			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
			// updates the service and the playlist, persists the mode and shows a toast naming the
			// new mode.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
 	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in this order: controls, list, restored state, intent extras, then the
		// playlist. The services bind in onStart, so audioService is still null here and any
		// autoplay waits for onServiceConnected.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1590365431_d0527e5e0d_activity_title);

		// We're not a detailActivity. We will use a ViewStub
		// to include controls.
 		ViewStub stub = findViewById(R.id.music_controls);
		// The control bar comes from a ViewStub because this is not a detail activity. -1 is
		// View.NO_ID, so the inflated root keeps the id from its own layout; the stub is hidden
		// when inflation yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
	    	View view = stub.inflate();
	    	if (view == null)  stub.setVisibility(View.GONE);
		}
 		
		// Each button may be missing from a layout, so it is looked up, null-checked and only then
		// given this activity as listener. Play and pause stay cached for updatePlayPauseButtons.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		
 		// The recycler view is used without a null check, so the layout from setContentView must
 		// contain R.id.recycler.
 		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means no accent colour has been chosen yet. The app default is used, and its colour
		// name fills the share text when there is nothing else to say.
		if(accentColor == -1){
			accentColor = AppColors.getDefaultColor(this);
		}
		
		// True when the restored state had the track-info dialog open or a fetch still pending. In
		// that case the saved playlist is loaded with max age 0 instead of the day (86400000 ms)
		// used otherwise.
		boolean mightHavePreservedTrackInfo = false;

		// If we have a previously-saved state, restore it.
		if (savedInstanceState != null) {
    		// Restores the dialog state, the last failed stream URI, the pending item and the menu
    		// flags saved in onSaveInstanceState, using the same keys.
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		mightHavePreservedTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				mightHavePreservedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	// Re-shows the saved status text; setTrackTitle also stores it back into statusText.
	    	if (statusText != null) setTrackTitle(statusText);
	    	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
 		}
		
		//Get intent
		boolean fromNotify = false;
		Intent intent = getIntent();
		if(intent != null){
			// AutoPlayTrack picks a track to start; fromNotification marks a launch from the
			// player notification, where playback is already running and must not restart.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotify = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of track 0 is wanted only on a true first creation. A rotation (saved state
		// present) or a notification launch leaves it false.
		this.autoPlayPending = savedInstanceState == null && !fromNotify;

 		// When the manager is idle, the resource arrays decide the path. An expandable list is
 		// loaded from the saved JSON in the background, and the answer arrives as PLAYLIST_LOADED
 		// or PLAYLIST_NOT_LOADED; a plain list is built here synchronously from the arrays.
 		if (!Audioplayer_1590365431_d0527e5e0d_PlaylistManager.isLoadingOrExpanding(this)) {
  			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590365431_d0527e5e0d_track_types, R.array.Audioplayer_1590365431_d0527e5e0d_track_files);
   			if (playlistIsExpandable) { 
				needRefreshAction = true;
  				loadPlaylistFile(showingTrackInfo || mightHavePreservedTrackInfo ? 0 : 86400000);
  			} else {
 		    	// Uses the same id string as expandPlaylist, and the saved repeat and shuffle
 		    	// modes, so both paths produce equivalent playlists.
 		    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
 		    	builder.id = "Audioplayer_1590365431_d0527e5e0d/playlist_4";
 		    	Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this,
 						R.array.Audioplayer_1590365431_d0527e5e0d_track_files,
 						R.array.Audioplayer_1590365431_d0527e5e0d_track_titles,
 						R.array.Audioplayer_1590365431_d0527e5e0d_track_descriptions,
 						R.array.Audioplayer_1590365431_d0527e5e0d_track_types);
 		    	loadedBuilder.type = Playlist.PlaylistType.AUTOMATIC;
 		    	loadedBuilder.shuffleMode = getShuffleMode();
 		    	loadedBuilder.repeatMode = getRepeatMode();
 		    	loadedBuilder.ownerClassName = this.getClass().getName();
 		    	playlist = loadedBuilder.build();
   		    	// Attaches the adapter at once. Autoplay inside refreshList needs audioService,
   		    	// which is still null here, so onServiceConnected performs it later.
   		    	refreshList();
  			}
		} else {
 			// The manager is still working from an earlier instance. Its result is picked up by
 			// the receivers registered in onStart, and on a fresh start the expandable flags are
 			// recomputed because there is no saved state to restore them.
 			if (savedInstanceState == null) {
 				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590365431_d0527e5e0d_track_types, R.array.Audioplayer_1590365431_d0527e5e0d_track_files);
			}
 			// Shows the refresh spinner while an expansion is in progress; if the menu is not
 			// inflated yet, showRefreshSpinner defers it.
 			if (Audioplayer_1590365431_d0527e5e0d_PlaylistManager.isExpanding(this)) {
 				showRefreshSpinner();
  			} 
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Banner
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
		
		//Get the current display rotation
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColor take the toolbar theme's text colour; onToolbarSwatchReady
		// later calls it again with the swatch foreground.
		this.applyThemeColor(-1);
 	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row, but only for a valid index. Each entry's group
		// encodes the action and its item id is the row position, which onContextItemSelected
		// reads back with getItemId.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info flow, offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// The ringtone entry appears only on devices with a phone radio; notification and
				// alarm sounds do not need one.
				if (hasCellRadio()) {
    	    		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
    	   	}
        	if (notificationMenuEnabled) {
        		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmMenuEnabled) {
        		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        	}
    		if (shareMenuEnabled) {
	    		menu.add(4, position, 0, R.string.audio_context_menu_share);
	    	}
			// CacheMenu contributes the cache and playback entries for the row, given the playlist
			// and the two services, which may still be null.
			CacheMenu.add(menu, position, playlist, cacheService, audioService);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590365431_d0527e5e0d_activity_title);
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses to open the system
		// write-settings screen. The permission is checked again directly, because that screen's
		// result code does not say whether it was granted.
		switch (requestCode) {
		case 50:
			if (this.canWriteSettings()) {
				// The user has granted us permission, so continue whatever we were doing.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				// Permission was not granted, so drop the pending request.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		// Managed dialogs: 2 is the track-info view and 3 is the progress shown while info loads.
		// Each is created once and reused, and onPrepareDialog refreshes it every time it is
		// shown.
		switch (id) {
		case 2:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        d = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK and on cancel stops onSaveInstanceState from
							// reopening the dialog after a rotation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
	        break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			d = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and drops the pending item.
			// removeDialog(3) discards the dialog, so the next showDialog(3) creates it anew and
			// its prepare step starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share may be shown as a permanent action or removed, following shareActionEnabled.
        if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }}
		} else {
        	menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. If a spinner was requested
        // before the menu existed, progressWhenReady starts it now that the item can be found.
        if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) showRefreshSpinner();
        } else {
        	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		// Passes the inflater and menu on to the base class's own overload.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels any metadata fetch so its callback does not open dialogs for a destroyed
		// activity. Unbinding has already happened in onStop, so the service reference is only
		// dropped here.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		this.pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    int id = item.getItemId();
		// Repeat items count as handled only when a playlist exists. The shuffle items leave
		// handled false, so after changing the mode the call also reaches super.
		switch (id) {
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
 		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
 		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
 		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// The share text is built by priority. First comes the service's now-playing text
		// (skipping the generic no_track text) plus the URI of a remote item; failing that, a
		// description of this playlist's current item; failing both, the generic listening text
		// with the accent colour's name.
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				// Add any message of the moment, but don't add
				// the generic message about "No track."
				String mediaTitle = audioService.getNowPlayingText();
		    	if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, mediaTitle);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null) {
					if (trackItem.isRemote()) {
						if (message.length() > 0) message += " ";
						message += trackItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// describeTrack wraps its result in the listening_to format.
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
			}
			
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sharingIntent);
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Stores the first visible row so refreshList can scroll back to it once the rebuilt
			// playlist arrives.
			saveScrollPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1590365431_d0527e5e0d");
			handled = true;
			break;
 		}
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
 		}
		}
		return handled? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
 		// Saves the list position and player state each time the screen leaves the foreground, so
 		// they survive a reload of the playlist.
 		saveScrollPosition();
 		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the trackInfo fields on every show. Dialog 3 starts the
		// metadata fetch for pendingItem.
		switch (id) {
		case 2: {
			// Each section (artist, album, year, stream details, description) follows one pattern:
			// a non-empty value shows its heading, divider and text, and an empty or null value
			// hides all three.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Artist section; the album, year, stream-details and description sections below
				// repeat the same show-or-hide logic.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			tv = trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}	
    				if (tv != null) {
    					tv.setText(trackInfoArtist);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}	
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}			
    			
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			tv = trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}	
    				if (tv != null) {
    					tv.setText(trackInfoAlbum);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}	
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			tv = trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}	
    				if (tv != null) {
    					tv.setText(trackInfoYear);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}	
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			tv = trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}	
    				if (tv != null) {
    					tv.setText(trackInfoShoutcast);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}	
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			tv = trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}	
    				if (tv != null) {
    					tv.setText(trackInfoDescription);
    					tv.setVisibility(View.VISIBLE);
    					// The scroll is posted because the new description has not been laid out
    					// yet; scrolling immediately would clamp against the old content height.
    					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						scrollView.post(new Runnable() {
    							public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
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
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}				
			}
	        break;        
		}
		case 3: {
			// Picks a fetch for the item. A live stream is queried only when its URI is not the
			// last one that failed, and otherwise goes straight to showTrackInfo with an empty
			// result. An asset opens a file descriptor; anything else uses CacheMetadataTask with
			// its URI. Each task calls showTrackInfo when done.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Every branch reassigns pendingItem to the same item, so it survives
				// onSaveInstanceState until results arrive.
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						StreamMetadataTask.Listener infoListener = new StreamMetadataTask.Listener() {
		            		@Override
		            		public void onMetadata(final DownloadResult result) {
					   			showTrackInfo(item, result);
							}
		    			};

			            StreamMetadataTask infoTask = new StreamMetadataTask(infoListener);
			            this.infoTask = infoTask;
			            infoTask.execute(item.uri);
					} else {
			   			showTrackInfo(item, DownloadResult.empty());
			        }
				} else {
					this.pendingItem = item;
					final StreamMetadataTask.Listener infoListener = new StreamMetadataTask.Listener() {
		            	@Override
		            	public void onMetadata(final DownloadResult result) {
		                	showTrackInfo(item, result);
		                }
		    		};
		    		// The asset branch needs a file descriptor from the AssetManager, so the path
		    		// is built relative to the playlist folder before opening.
		    		if (item.isAsset()) {
		    			AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
		    			infoTask = assetTask;
		    			try {
		    				String filename = item.uri;
		    				// Asset paths are relative to the playlist folder. For example, folder
		    				// "music" and URI "a.mp3" open "music/a.mp3".
		    				// After a rotation the playlist can still be loading; its folder is then this
		    				// screen's own, the first part of the playlist id.
		    				final String baseFolder = playlist != null ? playlist.folder : "Audioplayer_1590365431_d0527e5e0d";
		    				if (baseFolder != null && !"".equals(baseFolder)) {
		    					filename = baseFolder + "/" + filename;
		    				}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);		    			
		    			} catch (IOException e) {
							// When the asset cannot be opened, the dialog still ends with whatever
							// the item itself holds. The call is posted, so showTrackInfo's
							// removeDialog(3) runs after this prepare step returns, not during it.
							e.printStackTrace();
					   		infoTask = null;
		 					pendingItem = null;
		    				if (handler != null) {
					   	   		handler.post(new Runnable() {
					   	   			public void run() {
		        						showTrackInfo(item, null);
					   	   			}
					   	   		});
		    				}
		    			}
		    		} else {
		    			CacheMetadataTask cacheTask = new CacheMetadataTask(infoListener);
		    			infoTask = cacheTask;
		            	cacheTask.execute(item.uri);
		    		}
				}
	        } else {
	    		// No item to fetch, for example after the pending item was cleared, so the
	    		// progress dialog is dismissed on the next main-loop turn.
	    		if (handler != null) {
		   	   		handler.post(new Runnable() {
		   	   			public void run() {
		   	   				// Dismiss the "Getting track info..." progress dialog
							removeDialog(3);
						}    			
		   	   		});    			
	            }
			}
		}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the items in the "Shuffle" submenu to reflect the actual mode
		MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu item that matches the current shuffle mode, so the radio-style group
		// shows the real state each time the menu opens.
		if (shuffleSubMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
	    		ShuffleMode shuffleMode = this.getShuffleMode();

	    		MenuItem modeItem = shuffleSubMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
    					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	    		if (modeItem != null) modeItem.setChecked(true);
	    	}
 		}
		
		// Set the items in the "Repeat" submenu to reflect the actual mode
		MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
		// Same for repeat: the mode maps to its item id, and OFF is the fallback id.
		if (repeatSubMenuItem != null) {
			SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
	    		RepeatMode repeatMode = this.getRepeatMode();


	    		int modeId = R.id.repeat_mode_off;
	    		switch (repeatMode) {
				case OFF:
		    		modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
		    		modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
		    		modeId = R.id.repeat_mode_all;
					break;
				default:
					break;
	    		}
	    		MenuItem modeItem = repeatSubMenu.findItem(modeId);
	    		if (modeItem != null) {
	    			modeItem.setChecked(true);
	    		}
	    	}
 		}
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the menu group passed by setRingtoneWithPermission: 1 sets a
		// ringtone, 2 a notification sound, 3 an alarm. A denial or an empty result array does
		// nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
 			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared after every result, granted or not, including codes this class
		// does not own.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
  	protected void onRestart() {
		super.onRestart();
 		// Only expandable playlists re-sync on return. If the manager's status is EXPANDED the
 		// arrays are expanded again; if it is SAVED the file is reloaded with a one-day (86400000
 		// ms) max age. Other statuses leave the current list alone.
 		if (playlistIsExpandable) {
 	  		AdManager.reset();
			PlaylistStatus status = Audioplayer_1590365431_d0527e5e0d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
           		expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the activity is being recreated.
		retainingInstance = true;
		// The flag is set just before a configuration change and cleared again in onPause.
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending item only when present, because onCreate treats a non-null restored
		// item as a fetch to resume.
		AudioItem item = pendingItem;
		if(item!=null){
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read live from the dialog's scroll view, so the saved value matches
		// what the user sees, not the last restored one.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
  	public void onStart() {
  		super.onStart();
   		
   		// Refreshes the player type from preferences each time the screen becomes visible.
   		this.playerType = PodcastPreferences.getPlayerType(this);
  		
 		// Binds with a START action intent and BIND_AUTO_CREATE. serviceBinding marks the request
 		// as pending, so a repeat onStart or playTrack does not bind again before
 		// onServiceConnected.
 		if (!serviceBound && !serviceBinding) {
 			serviceBinding = true;
			Intent startIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
 		}
		// cacheBound becomes true only inside cacheConnection's callback, which also starts the
		// cache sync.
		if (!cacheBound) {
			bindService(new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired with unregistrations across start and stop
		// cycles. All use LocalBroadcastManager, so only this app's broadcasts reach them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Receives the ringtone service's success and error broadcasts while the screen is
		// visible.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Receives the manager's load, save, expand and error results for this screen's playlist.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
  		// The service has usually not connected yet, so this shows the disabled state;
  		// onServiceConnected calls it again once audioService is set.
  		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
  	   		
  		// Save the playlist if necessary...
  		if (this.playlistIsExpandable && !Audioplayer_1590365431_d0527e5e0d_PlaylistManager.isSavingOrExpanding(this)) {
  			// Saves before unbinding, and skips when the manager is already saving or expanding so
  			// two writes to the JSON file do not overlap.
  			savePlaylist();
  		}
  		
		// The sync task reads this activity's fields from a background thread; cancelling it here
		// stops the loop at the next item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		 		
   		// ...then unbind the service
  		if (serviceBound || serviceBinding) {
			// Unbinds even when the connection is still pending, so an in-flight bind is released
			// instead of connecting after the stop.
			unbindService(audioConnection);
			// Reset the binding flag.
			serviceBound = false;
			serviceBinding = false;
   		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
  		
		// Release broadcast receivers
		if (audioReceiver != null) {
			// Unregistering and nulling lets onStart register a fresh receiver next time.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next refresh look them up again; the null seekBar
		// also ends the progressUpdater loop.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 keeps the previous control-bar colour; the foreground colour always
		// goes through applyThemeColor.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout llMusicBar = findViewById(R.id.music_controls);
			if (llMusicBar != null) {
				llMusicBar.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
  	}
	
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) return;
		this.playTrack(position);
		// Send an analytics event
		Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365431_d0527e5e0d");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateTrackMenu; -1 means an item not
		// added by that method, so the base class handles it.
		final int audioItemId = item.getItemId();
		if (audioItemId == -1) {
			return super.onContextItemSelected(item);
		}
	    switch (item.getGroupId()) {
	    // Groups 1 to 3 need write-settings access first. With it, the request continues to the
	    // storage-permission step; without it, the group and row are stored and the user is sent
	    // to the settings screen.
	    case 1:           
	       	if (ringtoneMenuEnabled ) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, audioItemId);
				} else {
					requestWriteSettingsPermission(1, audioItemId);
				}	    	       		
	    	}
	    	break;
	    case 2:
	       	if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, audioItemId);
				} else {
					requestWriteSettingsPermission(2, audioItemId);
				}
	    	}
	    	break;
	    case 3:
	       	if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, audioItemId);
				} else {
					requestWriteSettingsPermission(3, audioItemId);
				}
	    	}
	    	break;
	    case 4:
	    	// Shares one row. The text comes from describeTrack, a missing item or playlist shows
	    	// an error toast instead, and an empty description falls back to the accent-colour
	    	// text.
	    	if (shareMenuEnabled) {
	    		Intent sendIntent = null;
	    		int errorId = -1;
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(audioItemId);
		    		if (audioItem != null) {
	    				String message = describeTrack(audioItem);
	    				
	    				// If we don't have anything to say about this item...
	    				if (message.length() == 0) {
	    					message = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
	    				}
			    		
		 				sendIntent = new Intent(Intent.ACTION_SEND);
		    			sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		    		} else {
		    			errorId = R.string.error_could_not_get_selected_item;
		    		}
		    	} else {
		    		errorId = R.string.error_no_playlist;
		    	}
	    		if (sendIntent != null) {
					startActivity(sendIntent);
			    } else {
			    	Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();					
			    }
	    	}
	    	break;
	    // Stores the item and shows progress dialog 3, whose prepare step starts the metadata
	    // fetch.
	    case 6:
	    	if (playlist != null) {
	    		final AudioItem audioItem = playlist.getItem(audioItemId);
	    		if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
	    		}
	    	}
	    	break;
	    case 11:
	    	if (playlist != null) {
	    		final AudioItem audioItem = playlist.getItem(audioItemId);
				if (audioItem != null) {
					if (audioItem.isCacheable()) {
						if (audioItem.type.isLive()) {
							// Live streams can't be cached.
							break;
						}
						// The play request is wrapped in a PendingIntent and handed to the cache
						// service, along with a load intent for the saved playlist file. Each
						// PendingIntent gets its own request code from RequestCodes, so equal
						// intents do not share one.
						int intentId = RequestCodes.next();
			    		final Playlist myPlaylist = playlist;
						final String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlerel.dev5820.app754579.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", audioItemId);
						playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
						if (myPlaylist != null) {
							playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_ID", myPlaylist.id);
						}
						playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590365431_d0527e5e0d_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TITLE", title);
						}
						// The play request also carries a pending intent that loads this screen's
						// saved playlist file through the manager.
						Intent loadIntent = Audioplayer_1590365431_d0527e5e0d_PlaylistManager.createLoadIntent(this, "Audioplayer_1590365431_d0527e5e0d_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
						if (pendingIntent != null) {

							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same pending play intent to
							// the cache service.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365431_d0527e5e0d");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();								
						}
					}
				}				
    		}
	    	break;
	    // Queues a download without autoplay, either on the bound cache service or through a
	    // DOWNLOAD intent with AUTOPLAY false.
	    case 12:
	    	if (playlist != null) {
	    		final AudioItem audioItem = playlist.getItem(audioItemId);
				if (audioItem != null) {
					if (audioItem.isCacheable()) {
						if (audioItem.type.isLive()) {
							// Live streams can't be cached.
							break;
						}
			    		// Live items exit through the break above, so only a downloadable URI
			    		// reaches here.
			    		final String url = audioItem.uri;
	  		    		if (cacheService == null) {
							final Intent intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", url);
							intent.putExtra("com.ixlerel.dev5820.app754579.extra.AUTOPLAY", false);
			    			startService(intent);    		    										
			    		} else {
			    			cacheService.queueDownload(url);
			    		}	    												
					}
				}
			}
	    	break;
	    // Cancelling needs the bound cache service; without it the choice does nothing.
	    case 13:
	    	if (playlist != null) {
	    		if (cacheService != null) {
					final AudioItem audioItem = playlist.getItem(audioItemId);
					if (audioItem != null) {
				  		final String url = audioItem.uri;
			    		cacheService.cancelDownload(url);
					}
				}
			}
	    	break;
	    // Both groups play the row, exactly like a row click.
	    case 14:
	    case 15:
	    	playTrack(audioItemId);
	    	Analytics.trackEvent("Audio", "Play", "Audioplayer_1590365431_d0527e5e0d");
	    	break;
	    // Pauses only when the row is the service's current track on this same playlist;
	    // startPosition and autoplay are reset first.
	    case 16:
	    	if (audioService != null && playlist != null) {
		    	boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(audioItemId);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
	    		}
		    }
	    	break;
	    case 17:
	    	if (audioService != null && playlist != null) {
		    	boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(audioItemId);
				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
	    		}
		    }
	    	break;
	    // Resets saved progress. For the service's current track it also seeks to 0; for other
	    // rows only the cached progress is zeroed. The list redraws when anything changed.
	    case 18:
	    	if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(audioItemId);
		    	if (isCurrentTrack) {
		    		audioService.startPosition = 0;
		    		audioService.setAutoPlay(false);
		    		audioService.seekTo(0);
		    		if (cacheService != null) {
		    			cacheService.setItemProgress(playlist.getUri(audioItemId), 0);
		    		}
		    		changed = true;
		    	} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(audioItemId), 0);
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
	    // Deletes the cached copy of the row's file, directly on the bound cache service or
	    // through a DELETE intent.
	    case 19:
	    	if (playlist != null) {
	    		final AudioItem audioItem = playlist.getItem(audioItemId);
				if (audioItem != null) {
					if (cacheService == null) {
						final Intent intent = new Intent("com.ixlerel.dev5820.app754579.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev5820.app754579.extra.FROM_URI", audioItem.uri);
		    			startService(intent);
										
		    		} else {
		    			cacheService.deleteCachedFile(audioItem.uri);
		    		}
				}
	    	}
	    	break;
	    default:
			return super.onContextItemSelected(item);
	    }
		// Every handled group reports true, even when a null check meant nothing was done.
		return true;
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	private void applyThemeColor(int color) {
		// -1 asks for the toolbar theme's text colour; if the theme attribute is missing,
		// primaryColor keeps its previous value. Any other value is used as given.
		if(color==-1){
			//Get default
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0){
				color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
				this.primaryColor = color;
			}
		}else{
			this.primaryColor = color;
		}
		
		//Secondary color
		this.secondaryColor = this.primaryColor;
		
		// The secondary colour is derived from the same theme with the primary as input, and
		// equals the primary when there is no toolbar theme.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0){
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), this.primaryColor);
		}
		
  		// Buttons, title and times take the primary tint. Shuffle and repeat take the secondary as
  		// a baseline that the indicator updates can switch to primary.
  		ImageView ivPlay = findViewById(R.id.play);
		if (ivPlay != null) {
			ivPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivPause = findViewById(R.id.pause);
		if (ivPause != null) {
			ivPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		ImageView ivPrev = findViewById(R.id.prev);
		if (ivPrev != null) {
			ivPrev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivNext = findViewById(R.id.next);
		if (ivNext != null) {
			ivNext.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
 		ImageView ivShuffle = findViewById(R.id.indicator_shuffle);
		if(ivShuffle!=null){
			ivShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
 		ImageView ivRepeat = findViewById(R.id.indicator_repeat);
		if(ivRepeat!=null){
			ivRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
	}
	
	/**
	 * Asks the manager service to read this screen's JSON file. Only a file younger than maxAge
	 * milliseconds is accepted, and the outcome comes back to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1590365431_d0527e5e0d_PlaylistManager.class);
		loadIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590365431_d0527e5e0d_playlist.json");
		loadIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);		
	}

	private void refreshList() {
		// Attaches a PlaylistAdapter on first use, otherwise swaps the adapter's playlist. It then
		// restores the scroll and tries any pending autoplay.
		if (recyclerView == null) return; 
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590365431_d0527e5e0d));
		} else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Returns to the row saved by saveScrollPosition; 0 when nothing was saved.
		restoreScrollPosition();

		// If we were set to play something, play it now (autoplay).
		if (this.playlist != null && this.audioService != null) {
			// An explicit track wins. It plays only if the service is stopped, or paused on
			// another playlist, so an existing session is never interrupted. For example,
			// AutoPlayTrack 3 with the service stopped plays row 3 and resets the field to -1
			// either way.
			if (this.autoPlayTrack >= 0) {
				boolean playing = this.playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without an explicit track or a pending first-launch autoplay there is nothing to
				// do.
				if (!autoPlayPending) {
					return;
				}
				boolean playing = this.playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					this.playTrack(0);
				}
			}
			// Reached only when the playlist and the service were both present, so autoplay is
			// tried at most once.
			autoPlayPending = false;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone broadcasts are received while the screen is visible and take no
			// further action.
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    	
			} else if ("com.ixlerel.dev5820.app754579.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches the manager's broadcasts. Loaded and expanded results replace the
			// playlist, not-loaded triggers an expansion, and an expansion error hides the
			// spinner.
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service only if the service has
				// no playlist yet or already holds this one.
				boolean playing = false;
				// Decided before the playlist is replaced: the service gets the new list only if
				// it had no playlist or held one matching the old list.
				AudioService service = audioService;
				if (service != null) {
					Playlist servicePlaylist = service.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						playing = true;
					}					
				}

				// The modes are read before the swap, so the loaded playlist keeps the modes
				// currently in effect rather than the ones stored in the file.
				RepeatMode savedRepeatMode = getRepeatMode();
 				ShuffleMode savedShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audioplayer_1590365431_d0527e5e0d_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Aligns the new playlist's current index with the track the service is on. It
					// then rebinds the list, re-tints the indicators and writes the list back to
					// the file.
					attachPlaylistToService(playlist);
	 				refreshList();
 					updateShuffleIndicator(getShuffleMode());
 					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// The re-set also covers a service that had no playlist before.
					if (playing) {
						audioService.setPlaylist(playlist);
	      				audioService.startPosition = 0;
	    			}
	    			refreshPlayerUi();	
	    			// A paused session on this playlist starts the time display blinking, as the
	    			// Paused broadcast would.
	    			if (audioService != null && isCurrentPlaylistPlaying() &&
	    					audioService.getState() == PlaybackState.Paused) {
	    				if (blinkController != null) {
	    					blinkController.start();
	    				}
	    			}
				}
			} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create the playlist and save it.
				expandPlaylist();
			} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as PLAYLIST_LOADED, except the list is not saved again, because the
				// expand request already asked the manager to save.
				AudioService service = audioService;
 	    		boolean playing = false;
 	    		if (service != null) {
	    			Playlist servicePlaylist = service.getPlaylist();
	    			if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
	    				playing = true;
	    			}
	    		}
 	    			
 	    		RepeatMode savedRepeatMode = getRepeatMode();
 				ShuffleMode savedShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audioplayer_1590365431_d0527e5e0d_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					attachPlaylistToService(playlist);
	 				refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
	      				audioService.startPosition = 0;
 	    			}
				}
				// The spinner is hidden whether or not a playlist came back.
				hideRefreshSpinner();
			} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; valueOf throws for a name PlaylistStatus
				// does not define. Only ERROR_EXPANDING changes anything here.
				String message = intent.getStringExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
 		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts for the playlist shown here are handled.
			final String action = intent.getAction();
			// Broadcasts from a service playing another playlist would otherwise overwrite this
			// screen's controls.
			boolean thisPlaylistIsPlaying = isCurrentPlaylistPlaying();
	    	if (!thisPlaylistIsPlaying) {
         		return;
	    	}
	    		    		
			if ("com.ixlerel.dev5820.app754579.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.PLAYER_TYPE", 0);
				// Playing fully refreshes the UI. Preparing shows the service title and zeroes the
				// time. Stopped zeroes the bar and shows the play button. Paused starts the time
				// display blinking. The state extra must be a PlaybackState name.
				switch (PlaybackState.valueOf(state)) {
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
				case Preparing:
					// While preparing, the title comes from the service directly, before any
					// NOW_PLAYING_TEXT broadcast.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());				
					}
					updatePlayPauseButtons(true);
					startTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// The seek bar may have been dropped in onStop, so it is looked up again
					// before being zeroed.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startTitleBlink();
					// Don't display the status text in two spots.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				}
					

				// Rows reflect playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.ixlerel.dev5820.app754579.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates only reach the bar once refreshPlayerUi has found it; the extra
	        	// holds the position used for both the bar and the formatted time.
	        	if (seekBar != null) {
	    			int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app754579.extra.SEEK_POSITION", 0);
	    		    seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
	        	}
	            return;
	        }
			if ("com.ixlerel.dev5820.app754579.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.NOW_PLAYING_TEXT");
 				// An empty now-playing text becomes the no_track text. While the service is
 				// stopped and a real status is already shown, the title is blanked instead, so the
 				// message does not appear twice.
 				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);					
				} else {
					if (audioService != null &&
 							audioService.getState() == PlaybackState.Stopped 
 							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";					
					}
				}
				setTrackTitle(nowPlaying);
	        	return;
	        }
			if ("com.ixlerel.dev5820.app754579.broadcast.TRACK_CHANGED".equals(action)) {
	        	return;
 	        }
			if ("com.ixlerel.dev5820.app754579.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title area, and only when the broadcast carries
				// a message.
				String message = intent.getStringExtra("com.ixlerel.dev5820.app754579.extra.ERROR_MESSAGE");
				if(message!=null){
					setTrackTitle(message);
				}
 	        }		    	
		}
	}

	private SharedPreferences getPrefs() {
		// A preferences file shared by the audio player screens, holding the repeat and shuffle
		// modes chosen by the user.
		return this.getSharedPreferences("com.ixlerel.dev5820.app754579.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	private RepeatMode getRepeatMode() {
		// The stored preference comes first; the playlist's and then the service's mode are used
		// only if no preferences object is available. Stored modes therefore win over whatever a
		// freshly loaded playlist contains.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			repeatMode = this.playlist != null ? this.playlist.repeatMode
					: this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = this.playlist != null ? this.playlist.shuffleMode
					: this.audioService != null ? this.audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private RepeatMode loadSavedRepeatMode() {
		// The stored value must be a RepeatMode name; valueOf throws on anything else. With
		// nothing stored, OFF is returned.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Off is the default
			return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return null;
	}

	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Sequential is the default
			return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	
	private void restoreScrollPosition() {
		// Uses this activity's own preferences, separate from the shared mode file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {	
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
    private void saveScrollPosition() {
		if (this.layoutManager != null) {
			// -1 means no row is completely visible, for example on an empty list, and is stored
			// as 0.
			int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) firstVisibleItemIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						// The playback state and current index are stored with the scroll position
						// under the same per-activity preferences.
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex()); 
					}
					e.commit();
				}
			}
		}
	}
	
	private boolean isCurrentPlaylistPlaying() {
   		// True when the service holds a playlist matching this one, whatever its play state;
   		// callers check the state separately.
   		return audioService != null &&
				playlist != null && playlist.matches(audioService.getPlaylist());
	}	

	private void attachPlaylistToService(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the service on its current track. A
		// service playlist that does not match makes the method return without touching the
		// service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// Callers have already stored newPlaylist in the playlist field, so when the service
			// holds that very instance the index step is skipped.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if that row still holds the item the
					// service is playing. Otherwise the item is looked up in the new list, first
					// by item and then by URI. For example, a track moved from row 2 to row 5 is
					// found at 5.
					int oldCurrent = servicePlaylist.getCurrentIndex();
					if (oldCurrent == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(oldCurrent), audioService.getCurrentItem())) {
						// Find the track the service is on in the new playlist
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							oldCurrent = newPlaylist.indexOf(nowPlaying);
							if (oldCurrent == -1) {
								oldCurrent = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							oldCurrent = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(oldCurrent)) {
						newPlaylist.setCurrentIndex(oldCurrent);
					}
				}
				// Copies the service's state so the rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			// Always ends by giving the service the new list with startPosition reset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
    private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the service.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			refreshPlayerUi();				
    		// Refreshes the controls now that the service is known, and starts the blink for a
    		// session of this playlist that is paused.
    		if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
    		if (playlist != null && audioService != null) {
	   	    	Playlist service = audioService.getPlaylist();
	    		// An empty service playlist counts as none, so this screen's list is given to the
	    		// service.
	    		final boolean previousPlaylistExists = service != null
	   	    			&& service.size() != 0;
	   	    	if (!previousPlaylistExists) {
	   	    		// The service has no playlist yet, so give it ours.
	   	  	   	    audioService.setPlaylist(playlist);	    					
	    			audioService.startPosition = 0;
	   				audioService.setAutoPlay(false);
	   	    	} else {
	  	    		// Only a playlist that matches ours is adopted, and the adapter is switched
	  	    		// to it so the rows show the service's state.
	  	    		if (playlist.matches(service)) {
	  	    			// Use the service's instance of the same playlist.
	   	    			playlist = service;	 
	   	    			audioService.startPosition = 0;
	     				audioService.setAutoPlay(false);
	   		        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	   		        	if (adapter != null) {
	   		        		adapter.setPlaylist(service);
	   		 	    	}
	   	    		}
	   	       	}
			   	// An explicit track from the launching intent wins over the default autoplay of
			   	// track 0. Both flags are cleared so the play happens once. As in refreshList, it
			   	// starts only when the service is stopped, or paused on a different playlist.
			   	boolean mayPlay = audioService.isStopped()
			   			|| (audioService.isPaused() && !isCurrentPlaylistPlaying());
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
    		
    		// The tints are refreshed here because the modes can fall back to values the service
    		// reports.
    		updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        @Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the stale audioService reference stays until
			// onDestroy.
			serviceBound = false;
		}
    };
	private final ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
        	// Points the cache service at the shared cache file and merges this screen's own cache
        	// file into it before deleting that file; the sync task then runs against the merged
        	// data.
        	cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        	cacheBound = true;
        	cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audioplayer_1590365431_d0527e5e0d_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audioplayer_1590365431_d0527e5e0d.this;
			cacheTask.execute();
    	}
 
    	@Override
		public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
			cacheService = null;
    	}
    };

    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
    	/**
    	 * Set before execute. doInBackground reads the owner's playlist and services from a worker
    	 * thread, and onPostExecute redraws the owner's list.
    	 */
    	Audioplayer_1590365431_d0527e5e0d owner;
    	
		@Override
		protected Boolean doInBackground(Object... params) {
			// Becomes true whenever a cache entry is rewritten; onPostExecute redraws only in that
			// case.
			boolean changed = false;
			Playlist myPlaylist = owner.playlist;
			if (myPlaylist != null && owner.cacheService != null) {
				// A download counts as valid only when checkNetwork is true and the cached file
				// exists. autoFetch decides whether QUEUED entries are queued again.
				boolean checkNetwork = NetworkState.isConnected();
				boolean autoFetch = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					// When the service plays another playlist, nowPlaying is an empty item, so no
					// row matches it.
					final boolean playlistIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem nowPlaying = null;
					if (playlistIsPlaying) {
						nowPlaying = owner.audioService.getCurrentItem();
					} else {
						nowPlaying = AudioItem.empty();
					}
					final int length = owner.playlist.size();
					for (int i = 0; i < length && !this.isCancelled(); i++) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						final String playlistUri = playlistItem.uri;
						final boolean thisItemIsNowPlaying = playlistItem.matches(nowPlaying);
						// Each row is reconciled in order. The downloaded flag and the DOWNLOADED
						// state are checked against the file. QUEUED entries are requeued when
						// allowed. Stale PLAYING or STREAMING rows become STOPPED. The row now
						// playing then gets STREAMING, PLAYING or PAUSED from the service.
						if (owner.cacheService.containsItem(playlistUri)) {
							CacheItem item = owner.cacheService.getCacheItem(playlistUri);
							if (item.downloaded) {
								boolean valid = false;
								if (checkNetwork) {
									if (owner.cacheService != null
											&& item.fileName != null
											&& item.fileName.length() > 0) {
										File cachedFile = new File(owner.cacheService.getCachedFilePath(item.fileName));
										if (cachedFile.exists()) {
											valid = true;
										}
									}
								}
								// A downloaded entry whose file check fails loses its downloaded
								// flag.
								if (!valid) {
									owner.cacheService.setItemDownloaded(playlistUri, false);
									changed = true;
								}
							} else {
								// An entry marked DOWNLOADED without the flag either gains the
								// flag or drops back to NONE, and both cases count as a change.
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = false;
									if (checkNetwork) {
										if (owner.cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0) {
											File cachedFile = new File(owner.cacheService.getCachedFilePath(item.fileName));
											if (cachedFile.exists()) {
												valid = true;
											}
										}
									}
									if (valid) {
										owner.cacheService.setItemDownloaded(playlistUri, true);
									} else {
										owner.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheState status = item.state;
							// Live streams are never queued, even when the entry says QUEUED.
							if (autoFetch && status == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isCacheable()) {
									if (!playlistItem.type.isLive()) {
										// Live streams can't be cached.
							    		owner.cacheService.queueDownload(playlistItem.uri);
									}
		    			    	}
							} else if (status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING) {
								// Example: the service moved from row 2 to row 3, so row 2 still
								// says PLAYING; it becomes STOPPED and changed turns true.
								if (!playlistIsPlaying
										|| !thisItemIsNowPlaying) {
									owner.cacheService.setItemStatus(
											playlistUri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current row's state follows the service: streaming, playing from a
						// file, or paused. A stopped service leaves it as it is.
						if (playlistIsPlaying && thisItemIsNowPlaying) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemStatus(playlistUri,
											CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setItemStatus(playlistUri,
											CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemStatus(playlistUri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no row is marked
					// playing or stopped.
					final int length = owner.playlist.size();
					for (int i = 0; i < length && !this.isCancelled(); i++) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						final String playlistUri = playlistItem.uri;
						if (owner.cacheService.containsItem(playlistUri)) {
							CacheItem item = owner.cacheService.getCacheItem(playlistUri);
							if (item.downloaded) {
								boolean valid = false;
								if (checkNetwork) {
									if (owner.cacheService != null
											&& item.fileName != null
											&& item.fileName.length() > 0) {
										File cachedFile = new File(owner.cacheService.getCachedFilePath(item.fileName));
										if (cachedFile.exists()) {
											valid = true;
										}
									}
								}
								if (!valid) {
									owner.cacheService.setItemDownloaded(playlistUri, false);
									changed = true;
								}
							} else {
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = false;
									if (checkNetwork) {
										if (owner.cacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0) {
											File cachedFile = new File(owner.cacheService.getCachedFilePath(item.fileName));
											if (cachedFile.exists()) {
												valid = true;
											}
										}
									}
									if (valid) {
										owner.cacheService.setItemDownloaded(playlistUri, true);
									} else {
										owner.cacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return changed;
		}
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list alone; a finished one redraws only if something
			// changed.
			if (this.isCancelled()) {
				// Nothing to update
			} else if (changed) {
				if (owner.recyclerView != null) {
	  				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    
	private String getRingtoneTypeName(int ringtoneType) {
		int textId = -1;
		// Maps a RingtoneManager type to its display name for error toasts.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			textId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			textId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			textId = R.string.ringtone;
			break;
		default:
			// Any other type is a caller error and throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(textId);
	}
	
	/**
	 * Seeds the manager with an empty playlist that carries the playlist id, modes and parent,
	 * then passes the resource arrays to expand. SAVE_AFTER_EXPANDING makes the result land in the
	 * same JSON file that loadPlaylistFile reads. The id must match the one used in onCreate.
	 */
	private void expandPlaylist() {
		// The expand request is sent to the manager bound to the application context rather than
		// this activity.
		Intent expandIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audioplayer_1590365431_d0527e5e0d_PlaylistManager.class);
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.id = "Audioplayer_1590365431_d0527e5e0d/playlist_4";
    	builder.type = Playlist.PlaylistType.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = this.getClass().getName();
    	// Must happen before startService, because the manager takes the seed playlist from its
    	// static current-playlist slot.
    	Audioplayer_1590365431_d0527e5e0d_PlaylistManager.setCurrentPlaylist(builder.build());
    	int filesResId = R.array.Audioplayer_1590365431_d0527e5e0d_track_files;
		expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILES_RES_ID", filesResId);
		int titlesResId = R.array.Audioplayer_1590365431_d0527e5e0d_track_titles;
		expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		int descriptionsResId = R.array.Audioplayer_1590365431_d0527e5e0d_track_descriptions;
		expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		int trackTypesResId = R.array.Audioplayer_1590365431_d0527e5e0d_track_types;
		expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590365431_d0527e5e0d_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshSpinner();
 	}
	
	
	private void hideRefreshSpinner() {
		// Collapsing the action view stops the spinner. Clearing progressWhenReady keeps a later
		// menu inflation from starting it again.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}
	
	private boolean canWriteSettings() {
		// From API 23 writing system settings needs the user's explicit grant; earlier releases
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		    if (Settings.System.canWrite(this)) {
		         return true;
		    }
			return false;
		}
		return true;
	}
 	
	private boolean hasCellRadio() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE rules it out.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private boolean isNewHtml(String uri) {
 		// Don't send multiple requests for the same item.
 		String prevUri = lastBadHtml;
 		// Example: with lastBadHtml null, any non-null URI is new; a null URI is never new.
 		if (uri != null && !uri.equals(prevUri)) {
 			return true;
 		}
 		return false;
 	}
	
	private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private void savePlaylist() {
		// Sends the playlist held in the field to the manager, which writes it to this screen's
		// JSON file.
		Intent saveIntent = new Intent("com.ixlerel.dev5820.app754579.Audioplayer_1590365431_d0527e5e0d.PlaylistManager.action.SAVE", null,
				this, Audioplayer_1590365431_d0527e5e0d_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev5820.app754579.PlaylistManager.extra.FILENAME", "Audioplayer_1590365431_d0527e5e0d_playlist.json");
		// Set before startService, because the manager reads the list from this static slot.
		Audioplayer_1590365431_d0527e5e0d_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);		
	}
	
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
		// and a phone radio unless the type is not a ringtone. Each failure shows its own toast;
		// success hands the item, folder and type to SetRingtoneService.
		if (Audioplayer_1590365431_d0527e5e0d.isExternalStorageMounted()) {
			if (playlist != null) {
		    	AudioItem selectedItem = null;
		    	if (playlist.isValidIndex(trackIndex)) {
		    		selectedItem = playlist.getItem(trackIndex);
		    	}
		    	if (selectedItem != null) {
	    			if (selectedItem.type.isLive()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
		    	    			Toast.LENGTH_LONG).show();
		    			return;
		    		}
		    		// Notification and alarm sounds work without a radio; a ringtone does not.
		    		if (hasCellRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
    		    		// The folder travels with the item, so the service can resolve asset paths
    		    		// relative to it.
    		    		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		    			ringtoneIntent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_ITEM", selectedItem);
		    			ringtoneIntent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    			ringtoneIntent.putExtra("com.ixlerel.dev5820.app754579.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    			startService(ringtoneIntent);		    				
		    		} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		    	    			Toast.LENGTH_LONG).show();
		    		}		    		
		    	} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
	    					Toast.LENGTH_LONG).show();
		    	}
			} else {
	    		Toast.makeText(this, R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();	    		
	    	}		    	
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
    				Toast.LENGTH_LONG).show();
		}
	}
	
	
	private void setCurrentTime(String text) {
		// Looked up lazily because the controls come from a ViewStub and may be missing.
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// compared later.
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Empty or null messages show nothing; otherwise the single toast is created once and
			// its text replaced.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void showRefreshSpinner() {
		boolean startAfterMenuInflate = false;
		// When the menu is not inflated yet, the request is remembered and onCreateOptionsMenu
		// starts the spinner after inflating.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			startAfterMenuInflate = true;
		}
		// False once the spinner is running, so it is not started twice.
		this.progressWhenReady = startAfterMenuInflate;
	}
		
	private void updatePlayPauseButtons(boolean playing) {
		
		// Pause shows only while playing this screen's playlist; otherwise Play shows. Exactly one
		// of the two buttons is visible.
		boolean showPause = playing && this.isCurrentPlaylistPlaying();
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

 	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Stored before the dialog, because the user's choice arrives later in onActivityResult
		// with request code 50.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {	
	                @Override 
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which){
	                    case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this app's write-settings access.
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev5820.app754579"));
							startActivityForResult(intent, 50);
							break;

	                    case DialogInterface.BUTTON_NEGATIVE: 
	                    	pendingPermissionRequest = -1;
	                		pendingTrackIndex = -1;
	               			break;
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
	
	private void setRingtoneWithPermission(
			int permissionRequestCode, int trackIndex) {
		// Second step after write-settings: the file must be saved to external storage, which
		// needs this runtime permission.
		String permissionType = "android.permission.WRITE_EXTERNAL_STORAGE";
		pendingPermissionRequest = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		// Without the permission, a rationale dialog or the system prompt asks for it, using the
		// menu group as request code; onRequestPermissionsResult continues from there.
		if (ContextCompat.checkSelfPermission(this,
				permissionType) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks the system using pendingPermissionRequest; cancel or
            // dismiss clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
	        					@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            			switch (which) {
	            			case DialogInterface.BUTTON_POSITIVE:
	            				ActivityCompat.requestPermissions(Audioplayer_1590365431_d0527e5e0d.this,
	            						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
	                    			pendingPermissionRequest);
			            		break;
			            	
	            			case DialogInterface.BUTTON_NEGATIVE:
								// fall through to default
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
                // Show the system's request dialog
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
        	// Already permitted: the group maps to its RingtoneManager type (1 ringtone, 2
        	// notification, 3 alarm) and is applied at once. Any other group is ignored, and the
        	// pending state is cleared in both cases.
        	int type = -1;
        	switch (permissionRequestCode) {
        	case 1:
        		type = RingtoneManager.TYPE_RINGTONE;
        		break;
        	case 2:
        		type = RingtoneManager.TYPE_NOTIFICATION;
        		break;
        	case 3:
        		type = RingtoneManager.TYPE_ALARM;
        		break;
        	}
        	if (type != -1) {
        		setAsRingtone(trackIndex, type);
        	}
        	pendingPermissionRequest = -1;
        	pendingTrackIndex = -1;
        }
		
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
		
	}
	
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Reset the temporary items
		infoTask = null;
		// The task references are cleared at once, so a late cancel or onSaveInstanceState no
		// longer sees a fetch in progress. The dialog work is posted to the main thread because
		// task callbacks may not run there.
		pendingItem = null;
		
		// Inside the posted runnable the progress dialog is removed before the track-info dialog
		// is shown.
		if (handler  != null) {
	   		handler.post(new Runnable() {
	   			public void run() {
	   				//Dismiss the "Getting track info..." progress dialog
    				removeDialog(3);
	       			// Every field is rebuilt from scratch. Artist, album and year are blanked, so
	       			// those sections stay hidden.
	       			trackInfoTitle = "";
	    			trackInfoShoutcast = "";
	    			// A null or empty result means no metadata: only the item title and its
	    			// description are shown.
	    			if (result == null || result == DownloadResult.empty()) {
	    				trackInfoTitle = item.title;
	    			} else {
	    				String newLine = System.getProperty("line.separator");
	    				
	    				//Title
	    				trackInfoTitle = item.title;
	    				// Metadata text is appended after a blank line, two separators below the
	    				// item title, and only when it is non-empty.
	    				String trackTitle = result.getDescription();
	    				if (trackTitle.length() > 0) trackInfoTitle += newLine + newLine + trackTitle;
	    				
	    				//Shoutcast details
	    				trackInfoShoutcast = getString(result.online != 0 ?
	    						R.string.metadata_status_online : R.string.metadata_status_offline);
	    				// Stream details are built as lines for status, current and unique
	    				// listeners, peak and maximum listeners, then bitrate.
	    				trackInfoShoutcast += newLine
	    						+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
	    						+ newLine
	    						+ getString(R.string.metadata_peak_listeners, result.peakListeners)
	    						+ newLine
	    						+ getString(R.string.metadata_max_listeners, result.maxListeners)
	    						+ newLine
	    						+ getString(R.string.metadata_bitrate, result.bitrate);
	    			}
	       			// Artist, album and year are cleared on every show.
	       			trackInfoArtist = "";
	       			trackInfoAlbum = "";
	       			trackInfoYear = "";
	    			trackInfoDescription = item.description;
	    			trackInfoScrollY = 0;
	    			// Set before showDialog, because onPrepareDialog fills the fields only while
	    			// this is true.
	    			showingTrackInfo = true;
					showDialog(2);
					// A live stream that gave no metadata is recorded, so isNewHtml skips it next time.
					if (item.type.isLive() && (result == null || result == DownloadResult.empty())) {
						lastBadHtml = item.uri;
					}
	   			}
	   		});
		}
	}
 
 		
	private void startTitleBlink() {
		// Stops the blinker and leaves the time visible; with either the blinker or the time view
		// missing, nothing changes.
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void playTrack(int position) {
		// Moves the local selection first; the adapter is then asked for the row's item, and only
		// an existing item is played.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Assumes the adapter is a PlaylistAdapter, as set in refreshList.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
			if (audioAdapter != null) {
				item = (AudioItem) audioAdapter.getItem(position);
			}
		}
		// Hands the whole playlist to the service and sends PLAY with the row index, after
		// resetting startPosition and turning autoplay off.
		if (item != null) {
		 	if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixlerel.dev5820.app754579.extra.TRACK_INDEX", position);
    			startService(playIntent);
    			// Forgetting the title view makes refreshPlayerUi look it up again and replace the
    			// title.
    			titleView = null;
    			// If the service was not bound yet, binding with the same play intent lets
    			// onServiceConnected refresh the UI; otherwise the UI refreshes now.
    			if (!serviceBound) {
    				serviceBinding = true;
    				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    			} else {
    				refreshPlayerUi();				
    			}
	    	}
		}
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
 		
 		// Shuffles the local list immediately; switching to SEQUENTIAL only records the mode.
 		if (playlist != null) {
 			playlist.shuffleMode = shuffleMode;
 			if (shuffleMode == ShuffleMode.SHUFFLE) {
 		    	playlist.shuffle();
 			}
 		}
 		// The service's playlist is shuffled too, but only when there is no local playlist or the
 		// two orders differ. The same list in the same order is therefore not shuffled a second
 		// time.
 		Playlist service = audioService != null ? audioService.getPlaylist() : null;
 		if (service != null) {
 			service.shuffleMode = shuffleMode;
 			boolean localPlaylistPlaying = playlist == null
 					|| !service.hasSameOrder(playlist);
 			if (shuffleMode == ShuffleMode.SHUFFLE && localPlaylistPlaying) {
 				service.shuffle();
 			}
		}
 		updateShuffleIndicator(shuffleMode);
  		
		// Remember the mode for all playlists of this player
		SharedPreferences prefs = this.getPrefs(); 
		// The mode is stored in the shared preferences file, so getShuffleMode returns it for
		// every playlist of this player.
		if (prefs != null) {                           
			Editor e = prefs.edit();       
			if (e != null) {
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}
		
		// Show a toast that informs the user of the change
		if (message != null && message.length() > 0) {
			this.showToast(message);                          
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message) {
 		// The service, the local playlist, the indicator and the stored preference all get the new
 		// mode, so they stay in agreement.
 		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}  		
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
  		
		// Persists the mode for getRepeatMode, which prefers the stored value.
		SharedPreferences prefs = this.getPrefs(); 
		if (prefs != null) {                           
			Editor e = prefs.edit();       
			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		
		// Show a toast that informs the user of the change
		if (message != null && message.length() > 0) {
			this.showToast(message);                          
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		// Only ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS take the primary tint;
		// OFF and any other value take the secondary.
		ImageView ivRepeat = findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			// Switches on the enum directly, so a null mode would throw.
			switch (mode) {
			case OFF:
				ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				ivRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				ivRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ivRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateShuffleIndicator(ShuffleMode mode) {
		// Shuffle keeps its current icon and only gains the primary tint; sequential restores the
		// plain icon with the secondary tint.
		ImageButton ibShuffle = findViewById(R.id.indicator_shuffle);
		if(ibShuffle!=null){
			switch (mode) {
			case SEQUENTIAL:
				ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ibShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				ibShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ibShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}
	
	private String describeTrack(AudioItem audioItem) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
		// remote item then appends its URI after a space; without a title the URI alone is used.
		// The result is always wrapped in the listening_to format, even when empty.
		String message = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
	    		String artist = audioItem.artist;
	    		String album = audioItem.album;
	    		String year = audioItem.year;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		// The parentheses are added only when at least one of artist, album or year is
	    		// present.
	    		if (hasArtist || hasAlbum || hasYear) {
	    			message = trackTitle + " (";
		    		if (hasArtist) {
		    			message += artist;
		    			if (hasAlbum) {
		    				message += ", " + album;
		    			}
		    			if (hasYear) {
		    				message += ", " + year;
		    			}
		    		} else if (hasAlbum) {
		    			message += album;
		    			if (hasYear) {
		    				message += ", " + year;
		    			}
		    		} else if (hasYear) {
		    			message += year;
		    		}
		    		message += ")";
	    		} else {
	    			message = trackTitle;
	    		}
	    		// Only remote items expose their URI in the shared text.
	    		if (audioItem.isRemote()) {
	    			if (message.length() > 0) message += " ";
	    			message += audioItem.uri;
	    		}
			} else {
				// With no title, a non-empty URI is used alone.
				final String mediaUri = audioItem.uri;
				if (mediaUri != null) {
					if (mediaUri.length() > 0) {
						message = audioItem.uri;
					}
				}
			}
		}   
		// Even an empty description is passed through the format.
		message = getString(R.string.listening_to, message);
		return message;
	}
	
	private void refreshPlayerUi() {
		// Re-finds the seek bar each time, because onStop drops the cached reference.
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
	    	// Live controls are shown only when the service holds this playlist; otherwise
	    	// everything is reset to the idle, no-track state.
	    	if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
	  	    	this.seekBar.setEnabled(true);
	    		if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is overwritten only when it has not been set yet or shows the
					// no_track text, so an error or status message already shown survives.
					if (this.titleView == null
							|| this.statusText == null
							|| this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}						
				
			        // -1 from the service means no position yet, and the bar and time are shown as
			        // zero.
			        int currentPosition = this.audioService.getPosition();
					String timestamp = "0:00";
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						timestamp = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);						
					}				
					this.setCurrentTime(timestamp);

					int totalDuration = this.audioService.getDuration();
					if (totalDuration != -1) {
						timestamp = TimeFormatter.format(totalDuration);	
					} else {
						timestamp = "0:00";
					}
					this.setTotalTime(timestamp);
 					
					// While playing, progressUpdater starts a loop that repeats every 1000 ms.
					if (this.audioService.isPlaying()) {
		    	        this.seekBar.postDelayed(this.progressUpdater, 1000);
			        }
				} else {
					this.seekBar.setProgress(0);						
				}
		    	// User drags seek the service only for this playlist. The time label follows the
		    	// drag whenever the service is bound.
		    	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				if (fromUser) {
	    					if (audioService != null) {
	    						if (isCurrentPlaylistPlaying()) {
	    							audioService.seekTo(progress);
	    						}
								setCurrentTime(TimeFormatter.format(progress));
	    					}
	    				}
	    			}
	
	    			@Override
	    			public void onStartTrackingTouch(SeekBar seekBar) {
	    				// Do nothing
	    			}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing				
					}
	    		};	    		
				this.seekBar.setOnSeekBarChangeListener(seekBarListener);

				// Shows the pause button while playing, the play button otherwise.
				final boolean playing = this.audioService.isPlaying();
				this.updatePlayPauseButtons(playing);
	    	} else {
				// Disabled and zeroed while the service plays another playlist or is not yet
				// bound.
				this.seekBar.setEnabled(false);						
				this.seekBar.setProgress(0);						
				this.updatePlayPauseButtons(false);						
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.startTitleBlink();
				
				// In case we reloaded the playlist and
	 		    // reset its state, update all the track
	 		    // lines.
	 		    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				// Redraws all rows, because a reloaded playlist may have reset their state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}					
		}				
	}
	
	/**
	 * The Blinker runs this runnable to alternate the time view between visible and invisible.
	 * Pause broadcasts start it and startTitleBlink stops it.
	 */
	private final Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing when the time view was never found.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Toggled on each blink, so the view alternates between states.
	 */
	private boolean titleBlinkVisible = false;
	
    /**
     * Posted on the seek bar, so it runs on the main thread. It reposts itself every 1000 ms while
     * the service plays; a pause, a stop, or a null seekBar after onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 is written to the bar as-is while the time label shows
					// zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						final String text = TimeFormatter.format(currentPosition);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					// Only a playing service keeps the loop alive; refreshPlayerUi restarts it
					// when playback resumes.
					if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
					}
		    	}
    		}
        }
    };	

}

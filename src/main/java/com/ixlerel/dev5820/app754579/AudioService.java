/*
 * Started, bound service that owns the single MediaPlayer. onStartCommand turns actions into
 * play(), playCurrent() or stop(). playCurrent() builds a new player and prepares it
 * asynchronously, and the MediaPlayer callbacks then start it, advance the playlist or fail. Every
 * state change goes through setState(), which mirrors it into the playlist, broadcasts it locally
 * and refreshes the foreground notification. When PLAY arrives without the right playlist, the
 * service sends the given load intent and stays in autoPlay until onPlaylistLoaded() delivers the
 * playlist through the static instance.
 */
package com.ixlerel.dev5820.app754579;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The player: plays the tracks of a Playlist with android.media.MediaPlayer (asset files through
 * their file descriptor, remote files and streams by URL), moves on at the end of a track by the
 * playlist's repeat and shuffle modes, tells the screens what happens through local broadcasts and
 * shows the playing track in a foreground notification. Screens bind it (action START) and start
 * it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped is the state at creation and after stop(); Preparing lasts from prepareAsync until
	 * onPrepared.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.ixlerel.dev5820.app754579.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** The boolean extra of the intent that reopens the playing screen from the notification. */
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";

	/** The running service, which the PlaylistManagers hand their playlists to. */
	private static AudioService instance;

	/** Where (ms) the next track starts. */
	public int startPosition;

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private int playerType;
	/** Started with PLAY before it had the playlist: plays pendingIndex once that playlist arrives. */
	private boolean autoPlay;
	/**
	 * The id the awaited playlist must have; null accepts any loaded playlist.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// From API 26 a notification needs a channel, so it is created before the first
		// startForeground; LOW importance keeps it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means no restart with a null intent, but a null intent is still treated
		// as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// A PLAY without the extra keeps the previous player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Example: with playlist "a" loaded, a PLAY for id "b" that has a load intent waits
			// for "b". A PLAY with a null id, or with no load intent, plays from the playlist
			// already held.
			if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
				autoPlay = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				// Shown as the notification title, and returned by getNowPlayingText, while the
				// playlist loads.
				nowPlayingText = intent.getStringExtra(EXTRA_TITLE);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// If the load intent can no longer be sent, nothing will arrive, so the wait
					// is dropped and nothing plays.
					autoPlay = false;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A track that is still preparing cannot be paused; the request is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at index, or resumes the paused track when it is that one (or index is -1). */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Example: paused on index 2, a PLAY for 2 that still holds the same item resumes in
		// place, while a PLAY for 3 starts a fresh player. The areSame check stops a resume when
		// the list changed under the same index.
		boolean resume = state == PlaybackState.Paused
				&& (index == -1 || (playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))));
		if (resume) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (index != -1) {
			playlist.setCurrentIndex(index);
		}
		playCurrent();
	}

	private void playCurrent() {
		// A playlist with no current item ends playback and the service instead of playing
		// nothing.
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		// The old player is released first, so at most one MediaPlayer exists.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Example: folder "music" and uri "a.mp3" open assets/music/a.mp3; an empty folder
				// opens the uri at the assets root.
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor is closed right after setDataSource; if setDataSource throws, the
				// catch below still reports the failure.
				fd.close();
			} else {
				// a remote file downloaded into the screens' shared cache plays from its cached file
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				// "audio_cache.dat" is the index shared with the screens. A file marked downloaded
				// plays from disk; otherwise the address is streamed.
				player.setDataSource(cache != null && cache.hasFile(item.uri) ? cache.getFilePath(item.uri) : item.uri);
			}
		} catch (IOException e) {
			fail(item.uri);
			return;
		}
		// Screens hear of the new track and its text before the state turns Preparing.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlaybackState.Preparing);
		// Returns at once; playback starts in onPrepared, or onError reports the failure.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// next() returns false when the playlist has nothing left for this reason, and then the
		// service stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(currentItem != null ? currentItem.uri : "");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String uri) {
		// Stopping first means the error broadcast arrives after the Stopped state broadcast.
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, uri)));
	}

	private void stop() {
		// Clearing autoPlay drops any playlist still being waited for.
		autoPlay = false;
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The notification is removed and the started service ends; clients still bound keep the
		// object alive.
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps its own copy of the state, so anyone holding the playlist can
			// read it without the service.
			playlist.playbackState = newState;
		}
		// Receivers get the player type with every state, so a screen can tell whether the state
		// is meant for it.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
		if (newState != PlaybackState.Stopped) {
			// Each non-stopped state reposts the notification so its icon and title follow the
			// state.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void broadcast(Intent intent) {
		// An intent that carries a category only matches filters that list it, so receivers must
		// add CATEGORY_DEFAULT to their IntentFilter.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Shows the track; a tap reopens the screen of the playlist. */
	private Notification buildNotification() {
		// A playlist rebuilt by a PlaylistManager has no owner: its folder is the screen's name.
		String screen = playlist.ownerClassName != null ? playlist.ownerClassName : getPackageName() + "." + playlist.folder;
		// SINGLE_TOP delivers the intent to the screen already on top instead of stacking a second
		// copy.
		Intent open = new Intent().setClassName(this, screen).putExtra(EXTRA_FROM_NOTIFICATION, true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	/** A PlaylistManager loaded this playlist: plays it if the service waits for it (PLAY without a playlist). */
	public static void onPlaylistLoaded(final Playlist list) {
		// Posted to the main looper, so the check runs on the thread that handles the service's
		// other callbacks, and reads instance as it is at that moment.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Nothing happens unless the service is waiting, the list holds pendingIndex and
				// the id matches; a list that fails any check is ignored and the wait goes on.
				if (service != null && service.autoPlay && list != null && list.isValidIndex(service.pendingIndex)
						&& (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(list.id))) {
					service.autoPlay = false;
					service.playlist = list;
					list.setCurrentIndex(service.pendingIndex);
					service.playCurrent();
				}
			}
		});
	}

	/** A PlaylistManager expanded this playlist: handled as a loaded one. */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** false: a playlist that arrives later is not played on its own (the screen took over). */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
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

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void seekTo(int ms) {
		// Playing or paused: the player seeks and screens are told. Preparing: the seek is kept
		// for onPrepared. Stopped: ignored.
		if (hasTrack()) {
			player.seekTo(ms);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		} else if (state == PlaybackState.Preparing) {
			startPosition = ms;
		}
	}

	/** A track is prepared (playing or paused). */
	public boolean hasTrack() {
		// Guards the player calls below, which are only valid once a track is prepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** ms, or -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** ms, or -1 when unknown. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** The track is played from the network (a remote file or a live stream). */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
	}
}

/*
 * Runs one MediaPlayer at a time for the playlist it holds. playTrack releases the old player,
 * chooses the data source and prepares it asynchronously. onPrepared then either resumes or leaves
 * the track in Paused, and onCompletion asks the playlist for the next index. Every command checks
 * playbackState, and setPlaybackState mirrors it into the playlist and broadcasts it. While the
 * state is Playing, positionUpdater reposts itself every second on the main handler. Focus is
 * requested when the player starts and released on pause and stop, and FocusHelper ducks, pauses
 * or resumes as other apps take the focus.
 */
package com.mivorio.dev476632.app481809;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset, a local file, the downloaded
 * copy when the cache has one, else the stream. Clients bind to it and send it intents; it tells
 * them what happens through local broadcasts, and keeps a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as a
     * loaded track.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum FocusState { NoFocus, Focused }

    private static final String ACTION_PREFIX = "com.mivorio.dev476632.app481809.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app481809.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app481809.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /** Set by the client that hands over the playlist; sent back in STATE_CHANGED. */
    int playerType;
    /** Index in the playlist of the track the player holds, or -1. */
    int trackIndex = -1;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** Set while a track is loaded. */
    PlaybackCommands playbackCommands;
    FocusHelper focusHelper;
    FocusState focusState = FocusState.NoFocus;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentTrack = AudioItem.empty();
    /**
     * Set only in playTrack, and only for tracks that are neither assets, local files nor CACHED
     * items. cached is true when the playlist's cache holds a download, streaming otherwise, and
     * both are false for other tracks.
     */
    private boolean streaming;
    private boolean cached;
    /**
     * A position in ms that startPlayer applies once and then clears. 0 means starting from the
     * beginning.
     */
    private int pendingSeek;
    private boolean autoPlay = true;
    private boolean clientAttached;
    /**
     * Set only when a transient focus loss paused a playing track, so a later gain resumes in that
     * case alone.
     */
    private boolean resumeOnFocusGain;
    /**
     * Whether startForeground has been called. The first notification goes through startForeground
     * and later ones through notify, until stop resets this.
     */
    private boolean foreground;
    /**
     * Built once and reused, so release abandons the same request that was granted.
     */
    private AudioFocusRequest audioFocusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Bound to the looper of the thread that creates the service, so position updates run on that
     * thread.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while the state is Playing, so leaving that state
            // ends the loop. removeCallbacks elsewhere also drops a run that is already queued.
            if (isPlaying()) {
                int position = getPosition();
                sendPosition(position);
                onTrackProgress(TimeFormatter.formatPosition(position), trackIndex);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        focusHelper = new FocusHelper();
        // Notification channels exist only from Android O on. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The repeating update is removed before the player is released.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        releaseAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                // When stopped, a PAUSE with IGNORE_PAUSE_IF_STOPPED set to true does nothing. Any
                // other PAUSE calls pause(true), which releases focus and runs onPauseCleanup even
                // when nothing plays.
                if (!isStopped() || !intent.getBooleanExtra(EXTRA_PREFIX + "IGNORE_PAUSE_IF_STOPPED", false)) {
                    pause(true);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * These are instance methods, so a subclass may override them to answer other action names.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** 0 for this service; a subclass names its own, which keeps their notifications apart. */
    int getServiceType() {
        return 0;
    }

    /**
     * Passed to startForeground only on Android Q and above.
     */
    int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    /** Called every second while playing, with the position as shown and the track's index. */
    protected void onTrackProgress(String position, long id) {
    }

    /** Called when the player takes another track, with its url. */
    protected void onTrackChanged(String entryId) {
    }

    /**
     * Hooks for subclasses, run at the end of pause, stop, skip and rewind. pause and skip call
     * theirs even when the state did not change.
     */
    protected void onPauseCleanup() {
    }

    protected void onStopCleanup() {
    }

    protected void onSkipCleanup() {
    }

    protected void onRewindCleanup() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The state is copied into the playlist now, and setPlaybackState keeps copying it, so the
        // playlist carries the player's state.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = playbackState;
        }
    }

    /** The track the player holds, or AudioItem.empty(). */
    public AudioItem getCurrentTrack() {
        return currentTrack;
    }

    /** Position in ms of the loaded track, or -1 when none is loaded. */
    public int getPosition() {
        // MediaPlayer is asked only in Playing or Paused, never while it prepares.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : 0;
    }

    /** Seeks the loaded track; while it prepares, the position is kept for when it starts. */
    public void seekTo(int positionMillis) {
        // If playbackCommands is missing or does not support SEEK_TO, the seek is kept only while
        // Preparing and dropped in any other state. The position broadcast is sent only for a seek
        // that was carried out.
        if (playbackCommands != null && playbackCommands.supports(PlaybackCommands.PlaybackAction.SEEK_TO)) {
            playbackCommands.seekTo(positionMillis);
            sendPosition(positionMillis);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = positionMillis;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The loaded track comes from the network. */
    public boolean isStreaming() {
        return isActive() && streaming;
    }

    /** The loaded track is a downloaded copy. */
    public boolean isCached() {
        return isActive() && cached;
    }

    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Broadcasts even when the state did not change. The extras carry the state name, the player
     * type and the current track as a Parcelable.
     */
    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentTrack);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** While no client is attached, stopping also stops the service. */
    public void setClientAttached(boolean attached) {
        clientAttached = attached;
    }

    /** Whether a prepared track starts at once or waits paused. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The player type of the client that picked the playing track. */
    public int getPickPlayType() {
        return playerType;
    }

    /**
     * Falls back from the no-track text to the title, then to the url.
     */
    public String getNowPlayingText() {
        if (currentTrack.url.length() == 0) {
            return getString(R.string.no_track);
        }
        String title = getCurrentTitle();
        return title.length() > 0 ? title : currentTrack.url;
    }

    public String getCurrentTitle() {
        return currentTrack.title != null ? currentTrack.title : "";
    }

    public void updateNotificationText(String text) {
        // A tap opens the playlist's detail activity at this track when the playlist names one,
        // otherwise the app's launch activity.
        Intent open = new Intent();
        if (playlist != null && playlist.detailActivity != null) {
            open.setClassName(this, playlist.detailActivity);
            open.putExtra("TRACK_INDEX", trackIndex);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras the latest call replaces. The notification is ongoing only while playing,
        // so a paused one can be dismissed.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(isPlaying())
                .setShowWhen(false)
                .build();
        // The id is offset by getServiceType, so each service keeps its own notification.
        int id = R.id.audio_notification + getServiceType();
        // The first call promotes the service to the foreground, and later calls only replace the
        // notification. Android Q and above also need the foreground type.
        if (!foreground) {
            foreground = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(id, notification, getForegroundType());
            } else {
                startForeground(id, notification);
            }
        } else {
            notificationManager.notify(id, notification);
        }
    }

    /** Starts the prepared player where it should start, and reports the position from then on. */
    public void startPlayer() {
        // Without a player, for example after playTrack failed, nothing starts.
        if (player == null) {
            return;
        }
        requestAudioFocus();
        // A new PlaybackCommands is built on every start. Its second argument is false only for
        // LIVE_STREAM tracks.
        playbackCommands = new PlaybackCommands(player, !currentTrack.type.isLiveStream());
        // pendingSeek is applied before start and then cleared, so it is used once. A value of 0
        // never seeks.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        player.start();
        // Removing any queued run first keeps a single update loop when startPlayer runs twice.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    public AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Plays the intent's TRACK_INDEX (the current track when absent, the first when none is
     * current) from its SEEK_TO position. The track already loaded is resumed, not reloaded.
     */
    void startPlayback(Intent intent) {
        // A PLAY that starts a playlist load returns here. It runs again from the receiver once
        // the load answers.
        if (loadPlaylistFirst(intent)) {
            return;
        }
        if (intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
        // TRACK_INDEX defaults to the playlist's current index. A -1 from either source becomes 0,
        // so a playlist with no current track starts at its first track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        if (index == -1) {
            index = 0;
        }
        int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", -1);
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // If the same index and url are already loaded, the track is only sought and resumed, not
        // restarted.
        if (index == trackIndex && playlist.getTrack(index).isSameTrack(currentTrack) && isTrackLoaded()) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (isPaused()) {
                resume();
            }
            return;
        }
        // A second PLAY for the same index while it prepares is ignored, including its SEEK_TO.
        // onPrepared will start the track.
        if (index == trackIndex && playbackState == PlaybackState.Preparing) {
            return;
        }
        playTrack(index, seekTo);
    }

    /**
     * A PLAY for a playlist this service does not hold (it was started anew, say, when a download
     * it should play ended) first has the playlist loaded: the intent's PLAYLIST_LOAD_INTENT asks
     * the playlist manager named by PLAYLIST_MANAGER_PREFIX for it, and the PLAY is carried out
     * once the manager has loaded it.
     */
    private boolean loadPlaylistFirst(final Intent intent) {
        final String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // Skipped when no manager prefix or load intent is given, or when the held playlist
        // already has the requested id. Returns true only when a load was sent and the PLAY is
        // deferred.
        if (prefix == null || load == null || (playlist != null && playlist.id.equals(id))) {
            return false;
        }
        // With prefix P, the receiver listens for the package name followed by
        // ".P.PlaylistManager.broadcast.PLAYLIST_LOADED" and for the matching PLAYLIST_NOT_LOADED.
        final String broadcastPrefix = getPackageName() + "." + prefix + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The receiver handles one answer and unregisters on the first one, whichever it
                // is.
                broadcastManager.unregisterReceiver(this);
                if ((broadcastPrefix + "PLAYLIST_LOADED").equals(result.getAction())) {
                    try {
                        // The manager hands the playlist over through its static getCurrentPlaylist.
                        setPlaylist((Playlist) Class.forName(getPackageName() + "." + prefix + "_PlaylistManager")
                                .getMethod("getCurrentPlaylist").invoke(null));
                    } catch (ReflectiveOperationException e) {
                        sendError(getString(R.string.error_no_playlist));
                        return;
                    }
                }
                // On PLAYLIST_NOT_LOADED the PLAY still goes ahead with the playlist already held.
                // The load intent is removed from the copy, so the retried PLAY cannot start
                // another load.
                Intent play = new Intent(intent);
                play.removeExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                startPlayback(play);
            }
        };
        broadcastManager.registerReceiver(receiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // If the load intent was cancelled, the receiver is dropped and the caller goes on
            // with the PLAY at once.
            broadcastManager.unregisterReceiver(receiver);
            return false;
        }
        return true;
    }

    /** Pauses; a pause for a moment's loss of focus keeps the focus, to get it back. */
    public void pause(boolean releaseFocus) {
        // player.pause is called only from Playing. A pause during Preparing only moves the state
        // to Paused, and onPrepared then leaves the track paused because the state is no longer
        // Preparing.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
        }
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            updateNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
        if (releaseFocus) {
            releaseAudioFocus();
        }
        onPauseCleanup();
    }

    public void stop() {
        handler.removeCallbacks(positionUpdater);
        // The player is released before the state change, so STATE_CHANGED listeners see no track
        // loaded.
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        releaseAudioFocus();
        // stopForeground(true) also removes the notification. foreground is reset so the next
        // notification promotes the service again.
        stopForeground(true);
        foreground = false;
        onStopCleanup();
        if (!clientAttached) {
            stopSelf();
        }
    }

    /** Next track, as the user asks for it; at the end of the playlist, stops. */
    public void skip() {
        // With no playlist, or -1 from it, skip stops playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.MANUAL) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index, 0);
        }
        onSkipCleanup();
    }

    private void previous() {
        // At the start of the playlist nothing happens and the current track keeps playing. No
        // cleanup hook runs.
        int index = playlist != null ? playlist.previous() : -1;
        if (index != -1) {
            playTrack(index, 0);
        }
    }

    public void rewind() {
        seekTo(0);
        onRewindCleanup();
    }

    /** Plays the intent's data url, with its TITLE, as a playlist of its own. */
    public void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem.Builder track = new AudioItem.Builder();
        track.url = uri.toString();
        // Without a TITLE extra, the last path segment names the track, so a url ending in
        // /feed/episode.mp3 gets the title episode.mp3.
        track.title = intent.hasExtra(EXTRA_PREFIX + "TITLE") ? intent.getStringExtra(EXTRA_PREFIX + "TITLE") : uri.getLastPathSegment();
        // file urls become FILE tracks holding the bare path, which playTrack passes to
        // setDataSource. Every other scheme is REMOTE.
        track.type = "file".equals(uri.getScheme()) ? AudioItem.Type.FILE : AudioItem.Type.REMOTE;
        if (track.type == AudioItem.Type.FILE) {
            track.url = uri.getPath();
        }
        Playlist.Builder builder = new Playlist.Builder(this);
        // The name is the url, so getCachedPath looks up the cache named by the text before the
        // first slash. For an http url that text is "http:", which gives "http:_cache.dat".
        builder.name = track.url;
        builder.tracks = new ArrayList<>();
        builder.tracks.add(track.build());
        builder.createdMillis = System.currentTimeMillis();
        builder.status = Playlist.Builder.Status.DONE;
        setPlaylist(builder.build());
        playTrack(0, 0);
    }

    public void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    public void playIfPaused(Intent intent) {
        // A paused service with no player is started anew from the intent, not resumed.
        if (isPaused()) {
            if (isTrackLoaded()) {
                resume();
            } else {
                startPlayback(intent);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The track starts only when auto-play is on and nothing paused it during preparation.
        // Otherwise it waits in Paused, with no PlaybackCommands until it is resumed.
        if (autoPlay && playbackState == PlaybackState.Preparing) {
            resume();
        } else {
            setPlaybackState(PlaybackState.Paused);
        }
    }

    /** At the end of a track, the playlist's repeat and shuffle modes pick the next one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 ends playback and, when no client is attached, stops the service as well.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTO) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError(getString(R.string.error_unable_to_play, getCurrentTitle()));
        stop();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && focusHelper != null) {
            // Android O and above pass the request object. Older versions use the stream-type call
            // with FocusHelper as the listener.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.requestFocus(buildAudioFocusRequest())
                    : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            // If focus is refused, the state stays NoFocus and startPlayer still starts the
            // player.
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void releaseAudioFocus() {
        if (focusState == FocusState.Focused && focusHelper != null) {
            boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusHelper.abandonFocus(buildAudioFocusRequest())
                    : focusHelper.abandonFocus();
            // If abandoning fails, the state stays Focused, so a later release tries again.
            if (released) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    private void resume() {
        // The state is set first so the notification built next is ongoing. The player starts
        // after that.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getNowPlayingText());
        startPlayer();
    }

    private void playTrack(int index, int seekTo) {
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        AudioItem item = playlist.getTrack(index);
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentTrack = item;
        // Negative values, such as the -1 that startPlayback uses for no seek, become 0.
        pendingSeek = Math.max(seekTo, 0);
        streaming = false;
        cached = false;
        // The hook and TRACK_CHANGED go out before the data source is set, so they are sent even
        // when loading then fails.
        onTrackChanged(item.url);
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(changed);
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // When the playlist has a folder, assets are found under it, so folder a and url
                // b.mp3 give a/b.mp3.
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                // The descriptor is closed once setDataSource has taken it.
                try (AssetFileDescriptor afd = getAssets().openFd(name)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (item.isLocal() || item.isCached()) {
                player.setDataSource(item.url);
            } else {
                // Other tracks prefer the downloaded copy and stream from the url without one.
                String path = getCachedPath(item);
                cached = path != null;
                streaming = !cached;
                player.setDataSource(cached ? path : item.url);
            }
            // Preparing is set before prepareAsync, so a pause or a repeated PLAY that arrives
            // meanwhile sees it.
            setPlaybackState(PlaybackState.Preparing);
            updateNotificationText(getNowPlayingText());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            sendError(getString(R.string.error_unable_to_play, getCurrentTitle()));
            stop();
        }
    }

    /** The downloaded copy of the track in the cache of the playlist's screen, or null. */
    private String getCachedPath(AudioItem item) {
        if (playlist.name == null) {
            return null;
        }
        // The cache file is named after the playlist name up to its first slash, so "news/today"
        // looks in "news_cache.dat". A name with no slash, or one starting with a slash, is used
        // whole.
        int slash = playlist.name.indexOf('/');
        String prefix = slash > 0 ? playlist.name.substring(0, slash) : playlist.name;
        AudioCacheMap map = AudioCacheService.getCache(prefix + "_cache.dat");
        // Only a download that finished and whose file still exists counts, as hasFile decides.
        return map != null && map.hasFile(item.url) ? map.getPath(item.url) : null;
    }

    private void releasePlayer() {
        // playbackCommands is cleared first, so no command reaches the released player.
        playbackCommands = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendPosition(int positionMillis) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", positionMillis);
        intent.putExtra(EXTRA_PREFIX + "FILE", currentTrack.url);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Answers the audio focus requests and follows the focus as other apps take it. */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when onCreate builds the helper, at which point the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Regaining focus restores full volume after ducking. It resumes only a pause
                    // that a transient loss caused.
                    focusState = FocusState.Focused;
                    if (player != null) {
                        player.setVolume(1f, 1f);
                    }
                    if (resumeOnFocusGain && isPaused() && isTrackLoaded()) {
                        resume();
                    }
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        // pause(false) keeps the focus request alive, so the GAIN that ends the
                        // loss can still arrive.
                        resumeOnFocusGain = true;
                        pause(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (player != null) {
                        // Ducks to 20 percent volume and keeps playing.
                        player.setVolume(0.2f, 0.2f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // focusState is cleared first, so the pause that follows does not abandon
                    // focus again, and the next startPlayer asks for it anew.
                    focusState = FocusState.NoFocus;
                    resumeOnFocusGain = false;
                    pauseIfPlaying();
                    break;
                default:
                    break;
            }
        }
    }
}

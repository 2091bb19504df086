package com.mivorio.dev476632.app481809;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the click listener for its own transport buttons and as PlaylistAdapter's callback for
 * both row taps and row context menus, which is why refreshAdapter passes this activity to the
 * adapter three times.
 */
public class Podcast13121 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  /**
   * Its adapter is always a PlaylistAdapter created in refreshAdapter; several methods cast
   * getAdapter() to that type and must handle a null adapter before the first playlist is shown.
   */
  protected RecyclerView recyclerView;

  /**
   * Used by savePlaybackState to record the first fully visible row and by restoreListPosition to
   * scroll back to it, both through the "listIndex" preference.
   */
  protected LinearLayoutManager listLayoutManager;
  
  /**
   * Set when startRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
   * checks it and starts the spinner once the item is available, and it is carried across
   * recreation in the saved state.
   */
  private boolean refreshSpinnerWhenReady;

  /**
   * True from the moment showTrackInfo posts the info dialog until the user presses OK or cancels
   * it; onPrepareDialog fills the dialog only while it is true, and it is saved so a recreated
   * activity can tell a dialog was open.
   */
  boolean showingTrackInfo;
  /**
   * The six trackInfo strings hold the text the info dialog displays; they live in fields rather
   * than in the dialog so onSaveInstanceState and onCreate can carry them across recreation, and
   * an empty or null value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched: set before the progress dialog is shown, captured by
   * the task callback, and cleared when the result arrives, the fetch fails or the progress dialog
   * is cancelled. A non-null value restored in onCreate counts as an interrupted fetch.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The fetch currently running for the info dialog; kept so cancelling the progress dialog or
   * destroying the activity can cancel it with interruption.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a track URL by isNewBadHtml before a remote metadata fetch and written to the
   * saved state under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Inflated once when the info dialog is created and reused afterwards by onPrepareDialog to fill
   * its sections and by onSaveInstanceState to read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's scroll view; captured on save, reset to 0 for each
   * new result, and reapplied after layout by a posted runnable.
   */
  int trackInfoScrollY;

  /**
   * The playlist shown in the list; receivers replace it when the manager loads or expands one,
   * and onServiceConnected may swap in the service's own instance so both sides share one object
   * and its current index.
   */
  private Playlist playlist;
  /**
   * Whether the playlist comes from the manager's expand/load path; it decides whether onStop
   * saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both a playlist and the audio service are available; consumed by
   * onServiceConnected or refreshAdapter, whichever sees both first.
   */
  private boolean startPlaybackPending;

  /**
   * Null while the menu has not been built or when the refresh action was removed; the spinner
   * methods check it before attaching or clearing the progress action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * Keeps the refresh action in the options menu; set when the playlist can be expanded, and saved
   * across recreation.
   */
  private boolean needRefresh;
  private boolean configChanging;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be navigated to.
   */
  private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

  /**
   * -1 means not computed yet; onCreate fills it from ColorUtils, and its colour name is the
   * fallback share text.
   */
  int swatchColor = -1;
  private int toolbarSwatch;

  /**
   * Views are looked up lazily with findViewById and cached; onStop nulls titleView and seekBar so
   * the next use looks them up again.
   */
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private TextView titleView;
  /**
   * Last text written to the title view, often an error from the audio service; saved and restored
   * so it survives recreation.
   */
  private String statusText;

  /**
   * Set when the audio service binds and cleared only in onDestroy; callers check it for null
   * because broadcasts and clicks can arrive before binding completes.
   */
  private AudioService audioService;
  /**
   * audioStarted marks that a bind was requested but may not have connected yet, so onStart and
   * playTrack do not bind twice; onStop clears both flags when it unbinds.
   */
  private boolean audioBound = false;
  private boolean audioStarted = false;

  /**
   * Same pair of flags as for the audio service, applied to the cache service; onStop also nulls
   * the cache service reference after unbinding.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  private AudioCacheService audioCacheService;

  /**
   * Carry a pending sound request across permission dialogs and their results: the code is 1 for
   * ringtone, 2 for notification, 3 for alarm, and the index names the track. -1 in either means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * Local broadcasts connect the services and the playlist manager to this screen; receivers are
   * registered in onStart and unregistered in onStop.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * One Toast reused for repeat-mode messages so rapid taps replace the text instead of queueing
   * several toasts.
   */
  private Toast statusToast = null;

  /**
   * Gates the download and download-and-play context menu entries.
   */
  private static boolean downloadEnabled = true;

  private int unsetMarkerA = ~0x20000000;
  private int unsetMarkerB = ~0x20000000;

  /**
   * Feature switches for the context menu: with the first three false, groups 1, 2 and 3 return
   * without doing anything, and shareEnabled controls both the share entry and its handler.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  private CacheSource cacheSource;

  /**
   * Only the most recently started sync task is kept, so onStop can cancel that one when the
   * services go away.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
   */
  private boolean showShareAction = true;

  /**
   * Flipped on every blink tick; the tick applies the current value before flipping it.
   */
  private boolean blinkVisible;

  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display, recorded once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Track to start automatically, taken from the "AutoPlayTrack" extra of the launching intent; -1
   * means none, and it is reset to -1 once playback is attempted.
   */
  private int pendingAutoPlayTrack = -1;

  /**
   * Each tick shows or hides the current-time text based on blinkVisible and then flips the flag,
   * so consecutive ticks alternate the view between visible and invisible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
            : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the audio service for the playback position and updates the seek bar and time text; it
   * reposts itself every 1000 ms only while the service reports playing, so the loop ends by
   * itself when playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // -1 means the service has no position; the time text then reads "0:00" instead of a
        // formatted position.
        if (position != -1) {
          seekBar.setProgress(position);
          if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.formatPosition(position));
          }
        } else {
          seekBar.setProgress(position);
          if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText("0:00");
          }
        }
        boolean playing = audioService.isPlaying();
        if (playing) {
          // Timeout for re-posting
          long timeoutMillis = 1000;
          seekBar.postDelayed(progressUpdater, timeoutMillis);
        }
      }
    }
  };

  /**
   * requestCode must come from PendingRequestCodes.next(): with flags 0 an existing PendingIntent
   * with the same code and an equal intent would be returned unchanged, so a repeated code could
   * reuse an older track's extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNum, String statusText, int requestCode) {
    Intent intent = createPlayIntent(context, playlist, trackNum, statusText);
    return PendingIntent.getService(context, requestCode,
        intent, 0);
  }

  /**
   * Builds the PLAY command for AudioService with the track index, player type, playlist id when a
   * playlist is given, the manager prefix and a non-empty title. It also nests a PendingIntent
   * that, when sent, asks the playlist manager to load "Podcast13121_playlist.json".
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackNum, String statusText) {
    Intent intent = new Intent("com.mivorio.dev476632.app481809.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", trackNum);
    intent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast13121_PlaylistManager.getPrefix());
    if (statusText != null && !statusText.isEmpty()) {
      intent.putExtra("com.mivorio.dev476632.app481809.extra.TITLE", statusText);
    }
    Intent loadIntent = Podcast13121_PlaylistManager.createLoadIntent(context, "Podcast13121_playlist.json");
    PendingIntent playlistLoadIntent = PendingIntent.getService(context, PendingRequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
    return intent;
  }

  /**
   * Builds "title (album, artist, date) url" using only the parts that are non-empty, then wraps
   * it in the listening_to string. For example title "Ep", no album, artist "Ann" and no date
   * gives "Ep (Ann) " followed by the URL. With no title the text is just the URL, and with
   * neither the wrapped text is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title; 
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean didAlbum = album != null && album.length() > 0;
        boolean didArtist = artist != null && artist.length() > 0;
        boolean didYear = year != null && year.length() > 0;
        if (didAlbum || didArtist || didYear) {
          title = title + " (";
          if (didAlbum) {
            title = title + album;
            if (didArtist) {
              title = title + ", " + artist;
            }
            if (didYear) {
              // The stored date string is parsed by DateParser and shown as an abbreviated date in
              // the device locale.
              Date date = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (didArtist) {
            title = title + artist;
            if (didYear) {
              Date date = DateParser.parse(year);
              title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (didYear) {
            Date date = DateParser.parse(year);
            title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = title + ")";
        }
        if (title.length() > 0) {
          title += " ";
        }
        String url = item.url;
        text = title + url;
      } else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Binding callback for AudioService; it reconciles this screen's playlist with the one the
   * service already holds and then runs any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      audioBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioService = (AudioService)((AudioServiceBinder)iBinder).serviceRef.get();
      audioBound = true;

      // If the service already holds a non-empty playlist that is the same one, the service's
      // instance is adopted so index and state are shared; if the service holds nothing, this
      // playlist is handed over; a different non-empty playlist in the service is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (samePlaylist) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setClientAttached(true);
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setClientAttached(true);
        }
        
        // After binding, cache entries are reconciled with the service's current track, since
        // playing/streaming states depend on it.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute(new Void[0]);
        }

        // An explicit auto-play track takes priority over the start-at-track-0 request, and both
        // requests are cleared once either runs.
        if (pendingAutoPlayTrack >= 0) {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }

      // Rebuilds the options menu so the go-to-current-track item reflects the newly known service
      // playlist.
      supportInvalidateOptionsMenu();
    }
  };

  /**
   * Binding callback for AudioCacheService; the cache becomes the adapter's cache source while
   * bound and is removed again on disconnect so rows stop reading a dead service.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      cacheSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(null);
      }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
      audioCacheService = (AudioCacheService)((AudioServiceBinder)iBinder).serviceRef.get();
      audioCacheBound = true;

      // The shared cache file is loaded first and the podcast-specific one is then selected;
      // onStart repeats the same pair when the service is already bound.
      audioCacheService.loadCache("audio_cache.dat");
      audioCacheService.selectCache("Podcast13121_cache.dat");

      // Re-marks the audio service's client as attached when both sides still hold the same
      // playlist.
      if (audioService != null && playlist != null) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (playlistsMatch) {
          audioService.setClientAttached(true);
        }
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheSource(audioCacheService);
      }

      // A fresh sync task runs with the cache now available, since earlier tasks skip their work
      // while the cache service is null.
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute(new Void[0]);
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app481809.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev476632.app481809.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
   * is pushed to the service and the list, a missing saved playlist triggers an expansion from
   * resources, and errors only stop the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean shouldRestartPlayback = false;
      if ("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before the playlist field is replaced, because it compares the service's
        // playlist with the old one: playback is redirected only when the service has no playlist
        // or was playing this one.
        shouldRestartPlayback = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist restored = Podcast13121_PlaylistManager.getCurrentPlaylist();

        if (restored != null) {
          playlist = restored;

          // always mirror UI shuffle/repeat
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service receives the restored playlist with its current track located by
          // syncServicePlaylist before the list is redrawn.
          syncServicePlaylist(playlist);

          refreshAdapter();
          // A playlist restored from the file is written back through the manager right away; the
          // expanded branch below does not, because the expand request already asks for a save.
          savePlaylist();
          if (shouldRestartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the track resources, which
        // later produces PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        shouldRestartPlayback = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist restored = Podcast13121_PlaylistManager.getCurrentPlaylist();

        if (restored != null) {
          playlist = restored;

          // always mirror UI shuffle/repeat
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshAdapter();
          if (shouldRestartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
        // The spinner started by expandPlaylist is stopped whether or not a playlist was obtained.
        stopRefreshSpinner();
      } else if ("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatus = intent
            .getStringExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // valueOf throws IllegalArgumentException if the status string does not name a
          // PlaylistStatus constant.
          PlaylistStatus ps = PlaylistStatus
              .valueOf(playlistStatus);
          switch (ps) {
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

  /** Hands the given playlist to the audio service, keeping its current track in sync. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a bound service or a playlist there is nothing to hand over.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    // When the service holds no playlist the new one is set directly; otherwise the activity's
    // current playlist is compared with the service's, first by identity and then field by field.
    Playlist oldPlaylist = audioService.getPlaylist();
    if (oldPlaylist != null) {
      Playlist.checkState();
      Playlist current = playlist;
      boolean isEqual = true;
      if (current != oldPlaylist) {
        if (current != null) {
          isEqual = EqualityUtils.equal(oldPlaylist.name, current.name)
              && EqualityUtils.equal(oldPlaylist.id, current.id)
              && EqualityUtils.equal(oldPlaylist.ordering, current.ordering)
              && EqualityUtils.equal(oldPlaylist.folder, current.folder)
              && EqualityUtils.equal(oldPlaylist.shuffleMode, current.shuffleMode)
              && EqualityUtils.equal(oldPlaylist.sourceType, current.sourceType)
              && EqualityUtils.equal(oldPlaylist.repeatMode, current.repeatMode)
              && EqualityUtils.equal(oldPlaylist.detailActivity, current.detailActivity)
              && EqualityUtils.equal(oldPlaylist.tracks, current.tracks)
              && EqualityUtils.equal(oldPlaylist.timestamp, current.timestamp);
        } else {
          isEqual = false;
        }
      }
      // If the two differ, the new playlist is handed over only when it is the same playlist as
      // the service's; otherwise the method returns and the service keeps what it is playing.
      if (!isEqual) {
        if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The old current index is kept when it still points at the service's current track;
        // otherwise the new list is searched for that track by equality and then by URL. For
        // example, if the service plays the item now at position 5 while the old index said 3, the
        // search finds 5 and setCurrentIndex(5) is applied.
        int trackIndex = oldPlaylist.getCurrentIndex();
        if (trackIndex == -1
            || !AudioItem.same(oldPlaylist.getTrack(trackIndex),
                audioService.getCurrentTrack())) {
          AudioItem ai = audioService.getCurrentTrack();
          if (ai != null) {
            int oldTrackIndex = -1;
            if (newPlaylist.tracks != null) {
              int count = newPlaylist.tracks.size();
              for (int i = 0; i < count; ++i) {
                AudioItem item = newPlaylist.tracks.get(i);
                if (ai.equals(item)) {
                  oldTrackIndex = i;
                  break;
                }
              }
            }
            trackIndex = oldTrackIndex;
            if (trackIndex == -1) {
              trackIndex = newPlaylist.indexOf(ai.url);
            }
          } else {
            trackIndex = -1;
          }
        }
        // An index of -1 or one out of range leaves the new playlist's current index unchanged.
        if (newPlaylist.isValidIndex(trackIndex)) {
          newPlaylist.setCurrentIndex(trackIndex);
        }
      }
      // Copies the service's playback state so the list shows the right play/pause state.
      newPlaylist.playerState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }

  /**
   * Reacts to AudioService broadcasts only while the service holds this screen's playlist, so
   * events for another playlist do not move this seek bar or redraw this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev476632.app481809.broadcast.STATE_CHANGED".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev476632.app481809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev476632.app481809.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev476632.app481809.extra.SEEK_POSITION", 0);
          // The maximum is updated before the progress because SeekBar clamps progress to its
          // current max.
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(position);
          if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
          }
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.formatPosition(position));
          }
        }
      } else if ("com.mivorio.dev476632.app481809.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev476632.app481809.broadcast.ERROR".equals(action)) {
        String errorMessage = intent
            .getStringExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Playback errors are shown in the title view and saved as statusText.
          setStatusText(errorMessage);
        }
      }
    }
  }

  private View.OnClickListener toggleShuffle = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
        String toastText = getString(R.string.audio_shuffle_is_on);
      } else {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        String toastText = getString(R.string.audio_shuffle_is_off);
      }
    }
  };

  /**
   * Cycles repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
   * starts from OFF, so the first tap selects ONE_TRACK.
   */
  private View.OnClickListener toggleRepeat = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeat) {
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
          break;
      }
    }
  };

  /**
   * Transport buttons: play, pause and stop go to the service as start-service commands, while
   * previous and next either command the service or, when it is not playing this playlist, only
   * move the local selection.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
    case R.id.play:
      if (audioService != null) {
        // The service is given this playlist before play so the track index refers to it; the
        // index is the playlist's current index, or 0 with no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackNum = 0;
        if (playlist != null) {
          trackNum = playlist.getCurrentIndex();
        }
        intent.putExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", trackNum);
        intent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 2);
        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
      break;
    case R.id.pause:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.prev:
      // When the service is not playing this playlist, previous/next move only the playlist's
      // current index and redraw the list without starting audio.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          // Toast error
        }
      }
      break;
    case R.id.next:
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          // Toast error
        }
      }
      break;
    case R.id.indicator_shuffle:
      toggleShuffle.onClick(v);
      break;
    case R.id.indicator_repeat:
      toggleRepeat.onClick(v);
      break;
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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
   * Applies the repeat mode to the service and the playlist, stores its name under "REPEAT_MODE"
   * in a named preferences file with a synchronous commit, and shows the toast only for non-empty
   * text, so the menu paths that pass null stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev476632.app481809.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(toastText);
        statusToast.show();
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Pins share to the toolbar or removes it, and keeps the refresh action only when needRefresh is
   * set, remembering the item so the spinner can later be attached to it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before this menu existed starts now that the refresh item is
      // available.
      if (refreshSpinnerWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Menu creation continues in MivorioActivity's three-argument overload rather than the
    // framework default.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to-current-track item is visible only when the service holds this playlist and the
    // playlist has a current index other than -1.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      boolean enableMenu = false;
      if (playlist != null && audioService != null) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        if (playlistsMatch && currentTrack != -1) {
          enableMenu = true;
        }
      }
      gotoItem.setVisible(enableMenu);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items that are handled return true; any item left unhandled, including ids this activity does
   * not know, falls through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.refresh:
      // The list position is saved before expanding, so the scroll position can be restored once
      // the rebuilt playlist is shown.
      savePlaybackState();
      expandPlaylist();
      handled = true;
      buildEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.preferences: {
      Intent prefIntent = new Intent(this, PodcastPreferences.class);
      startActivity(prefIntent);
      handled = true;
      break;
    }

    case R.id.goto_current_track: {
      boolean opened = false;
      if (playlist != null && audioService != null) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        if (playlistsMatch && currentTrack != -1) {
          Intent intent = new Intent(this, Podcast13121_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);
          // store playlist for detail view
          Podcast13121_PlaylistManager.setPlaylist(playlist);
          startActivity(intent);
          opened = true;
        }
      }
      if (!opened) {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    }

    case R.id.share: {
      String shareText = "";
      // While the service is active the share text is its now-playing text, skipped when it equals
      // the no_track string, followed by the current track URL; otherwise the playlist's current
      // track is formatted by buildNowPlayingText.
      if (audioService != null && audioService.isActive()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem ai = audioService.getCurrentTrack();
        if (ai != null) {
          String url = ai.url;
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += url;
        }
      } else {
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            AudioItem ai = playlist.getCurrentTrack();
            shareText = buildNowPlayingText(ai);
          }
        }
      }
      // When nothing could be built, the share text names the screen's swatch colour instead.
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to,
            ColorUtils.getColorName(this, swatchColor));
      }
      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    }

    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
      break;
    }

    case R.id.shuffle_mode_off: {
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    }

    // Repeat menu items need a playlist; without one they stay unhandled and go to the superclass.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeat, null);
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
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    } else {
      return true;
    }
  }

  /**
   * Receives a fetch result and, via the main-thread handler, replaces the progress dialog with
   * the info dialog. Task references are cleared immediately so a later cancel or destroy does not
   * touch a finished task.
   */
  private void showTrackInfo(final AudioItem item,
      final ShoutcastMetadata result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    final Handler handler = this.handler;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DLG_GETTING_TRACK_INFO);

          String newline = System.getProperty("line.separator");

          String shoutcast = "";
          // Comparing by identity with ShoutcastMetadata.empty() separates a real metadata result
          // from the empty one used for non-fetched live streams.
          if (result != null && result != ShoutcastMetadata.empty()) {
            if (result.getTitle().length() > 0) {
              trackInfoTitle = item.title + newline
                  + newline + result.getTitle();
            } else {
              trackInfoTitle = item.title;
            }
            int status = result.status;
            // A status of 0 is shown as offline and any other value as online; the listener, peak,
            // max and bitrate lines follow, separated by the platform line separator.
            if (status != 0) {
              shoutcast += getString(R.string.metadata_status_online);
            } else {
              shoutcast += getString(R.string.metadata_status_offline);
            }
            shoutcast += newline;

            shoutcast += getString(R.string.metadata_current_listeners,
                result.currentListeners,
                result.uniqueListeners);
            shoutcast += newline;

            shoutcast += getString(R.string.metadata_peak_listeners,
                result.peakListeners);
            shoutcast += newline;

            shoutcast += getString(R.string.metadata_max_listeners,
                result.maxListeners);
            shoutcast += newline;

            shoutcast += getString(R.string.metadata_bitrate,
                result.bitrate);

          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = shoutcast;

          // Artist, album and year are blanked here, so onPrepareDialog hides those three
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new result always opens scrolled to the top.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DLG_TRACK_INFO);

          isNewBadHtml(item.url);
        }
      });
    }
  }

  private static final int DLG_TRACK_INFO = 2;
  private static final int DLG_GETTING_TRACK_INFO = 3;

  /**
   * Managed dialogs are created once per id and then cached, so the info dialog's view is inflated
   * once and later refilled by onPrepareDialog; both OK and cancel clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    switch (id) {
      case DLG_TRACK_INFO:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          trackInfoView = factory.inflate(R.layout.audio_track_info,
              null);
          android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(
              this);
          ab.setTitle(ab.getContext()
              .getText(R.string.track_info_dialog_title));
          return ab.setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              }).create();
        }

      case DLG_GETTING_TRACK_INFO:
        {
          ProgressDialog pd = new ProgressDialog(this);
          pd.setMessage(getString(R.string.getting_track_info));
          pd.setIndeterminate(true);
          // Cancelling the progress dialog cancels the running fetch with interruption and removes
          // the dialog, so the next showDialog creates and prepares a fresh one that starts a new
          // fetch.
          pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(DLG_GETTING_TRACK_INFO);
              }
            }
          });
          return pd;
        }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Called on every showDialog, which makes it the place where the info dialog is refilled and
   * where the progress dialog starts each fetch.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DLG_TRACK_INFO:
        {
          if (!showingTrackInfo || trackInfoView == null) {
            break;
          }
          String title = trackInfoTitle;

          String artist = trackInfoArtist;
          String album = trackInfoAlbum;
          String date = trackInfoYear;
          String shoutcast = trackInfoShoutcast;
          String desc = trackInfoDescription;
          TextView titleTv = trackInfoView
              .findViewById(R.id.title_text);
          if (titleTv != null) {
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            titleTv.setText(title);
          }

          View artistHeader = trackInfoView
              .findViewById(R.id.artist_heading);
          View artistLine = trackInfoView
              .findViewById(R.id.artist_line);
          TextView artistTv = trackInfoView
              .findViewById(R.id.artist_text);
          // Each section's heading, divider line and text are shown only when its value is
          // non-empty and hidden with GONE otherwise, so empty sections take no space.
          if (artist != null && artist.length() > 0) {
            if (artistHeader != null) {
              artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTv != null) {
              artistTv.setText(artist);
              artistTv.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeader != null) {
              artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTv != null) {
              artistTv.setVisibility(View.GONE);
            }
          }

          View albumHeader = trackInfoView
              .findViewById(R.id.album_heading);
          View albumLine = trackInfoView
              .findViewById(R.id.album_line);
          TextView albumTv = trackInfoView
              .findViewById(R.id.album_text);
          if (album != null && album.length() > 0) {
            if (albumHeader != null) {
              albumHeader.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTv != null) {
              albumTv.setText(album);
              albumTv.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeader != null) {
              albumHeader.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTv != null) {
              albumTv.setVisibility(View.GONE);
            }
          }

          View yearHeader = trackInfoView
              .findViewById(R.id.year_heading);
          View yearLine = trackInfoView
              .findViewById(R.id.year_line);
          TextView yearTv = trackInfoView
              .findViewById(R.id.year_text);
          if (date != null && date.length() > 0) {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTv != null) {
              yearTv.setText(date);
              yearTv.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeader != null) {
              yearHeader.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTv != null) {
              yearTv.setVisibility(View.GONE);
            }
          }

          View shoutcastHeader = trackInfoView
              .findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView
              .findViewById(R.id.shoutcast_line);
          TextView shoutcastTv = trackInfoView
              .findViewById(R.id.shoutcast_text);
          if (shoutcast != null && shoutcast.length() > 0) {
            if (shoutcastHeader != null) {
              shoutcastHeader.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTv != null) {
              shoutcastTv.setText(shoutcast);
              shoutcastTv.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeader != null) {
              shoutcastHeader.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTv != null) {
              shoutcastTv.setVisibility(View.GONE);
            }
          }

          View descHeader = trackInfoView
              .findViewById(R.id.description_heading);
          View descLine = trackInfoView
              .findViewById(R.id.description_line);
          final TextView descTv = trackInfoView
              .findViewById(R.id.description_text);
          if (desc != null && desc.length() > 0) {
            if (descHeader != null) {
              descHeader.setVisibility(View.VISIBLE);
            }
            if (descLine != null) {
              descLine.setVisibility(View.VISIBLE);
            }
            if (descTv != null) {
              descTv.setText(desc);
              descTv.setVisibility(View.VISIBLE);
              // The scroll offset is applied in a posted runnable so it runs after the description
              // text has been laid out; scrolling earlier would be clamped to the old content
              // height.
              final ScrollView scrollView = trackInfoView
                  .findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0,
                        trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descHeader != null) {
              descHeader.setVisibility(View.GONE);
            }
            if (descLine != null) {
              descLine.setVisibility(View.GONE);
            }
            if (descTv != null) {
              descTv.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DLG_GETTING_TRACK_INFO:
        {
          AudioItem item = pendingTrackInfoItem;
          // Without an item, for example after a recreation that lost it, the user gets a toast
          // and no fetch starts.
          if (item == null) {
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(
                      Podcast13121.this,
                      R.string.could_not_display_track_info,
                      Toast.LENGTH_LONG)
                      .show();
                }
              });
            }
            return;
          }
          // Live streams get remote metadata only when their URL differs from lastBadHtml;
          // otherwise the dialog opens at once with empty metadata.
          if (item.type.isLiveStream()) {
            boolean isNew = isNewBadHtml(item.url);
            if (isNew) {
              pendingTrackInfoItem = item;
              RemoteTrackInfoTask.Callback cb = new RemoteTrackInfoTask.Callback() {
                // The item is copied in the instance initializer when the callback is created, so
                // later changes to pendingTrackInfoItem cannot change which item the result is
                // shown for.
                final AudioItem item;

                {
                  item = pendingTrackInfoItem;
                }

                @Override
                public void onTaskFinished(ShoutcastMetadata result) {
                  showTrackInfo(item, result);
                }
              };
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
              trackInfoTask = task;
              task.execute(new String[] { item.url });
            } else {
              showTrackInfo(item, ShoutcastMetadata.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TrackInfoTask.Callback cb = new TrackInfoTask.Callback() {
              AudioItem item;

              {
                item = pendingTrackInfoItem;
              }

              @Override
              public void onTaskFinished(
                  ShoutcastMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };
            // Asset tracks are read through an AssetFileDescriptor; the path is prefixed with the
            // playlist folder when it has one, so folder "podcasts" and URL "ep1.mp3" open
            // "podcasts/ep1.mp3".
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(
                  cb);
              trackInfoTask = task;
              try {
                String fullName = item.url;
                String segment = playlist.folder;
                if (segment != null && !"".equals(segment)) {
                  fullName = segment + "/" + fullName;
                }

                AssetFileDescriptor afd = getAssets()
                    .openFd(fullName);
                task.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(
                          Podcast13121.this,
                          R.string.could_not_display_track_info,
                          Toast.LENGTH_LONG)
                          .show();
                    }
                  });
                }
              }
            } else {
              // Other tracks are read from their URL by StreamTrackInfoTask.
              StreamTrackInfoTask task = new StreamTrackInfoTask(
                  cb);
              trackInfoTask = task;
              task.execute(new String[] { item.url });
            }
          }
        }
        break;
    }
  }

  /**
   * Returns false for a null URL; otherwise true whenever the URL differs from lastBadHtml,
   * including while lastBadHtml is still null.
   */
  private boolean isNewBadHtml(String url) {
    if (url == null) {
      return false;
    }
    return !url.equals(lastBadHtml);
  }

  /**
   * Writes the track-info and refresh state under the keys onCreate reads back; the dialog's
   * scroll offset is taken from the live view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView
          .findViewById(R.id.scrollview);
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

    outState.putBoolean("StartProgressWhenActionReady",
        refreshSpinnerWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);

  }

  /**
   * Restoring is done in onCreate from the same bundle; this override only defers to the
   * superclass.
   */
  @Override
  protected void onRestoreInstanceState(Bundle onRestoreInstanceState) {
    super.onRestoreInstanceState(onRestoreInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onPause() {
    super.onPause();

    // List position, player state and current track are saved on every pause so they survive the
    // process being stopped.
    savePlaybackState();

    configChanging = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the first completely visible row under "listIndex" in this activity's private
   * preferences, plus the player state name and current index when a playlist exists. NO_POSITION,
   * as with an empty list, is stored as 0.
   */
  private void savePlaybackState() {
    if (listLayoutManager == null) {
      return;
    }
    int firstVisiblePosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisiblePosition == RecyclerView.NO_POSITION) {
      firstVisiblePosition = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }

    editor.putInt("listIndex", firstVisiblePosition);

    if (playlist != null) {
      editor.putString("playerState", playlist.playerState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }

    // commit writes synchronously, so the values are on disk before the activity can be stopped.
    editor.commit();
  }

  /**
   * True when the service is bound and holds the same playlist as this screen, whether or not
   * audio is currently playing.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist
        .isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Negative indices are ignored; the playlist travels through the manager's static setter and the
   * detail activity is started only after the interstitial ad through DeferredIntentAction.
   */
  @Override
  public void onTrackClick(int trackNum) {
    if (trackNum < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast13121_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackNum);
    Podcast13121_PlaylistManager.setPlaylist(playlist);
    AdManager.showInterstitial(this, new DeferredIntentAction(this, intent));
  }

  /**
   * Builds the long-press menu: each entry's group id selects the action in onContextItemSelected
   * and its item id is the track index. Cache-dependent entries and track info appear only while
   * the cache service is bound; share depends only on shareEnabled.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, final int trackNum) {
    if (playlist == null || !playlist.isValidIndex(trackNum)) {
      return;
    }

    AudioItem ai = playlist.getTrack(trackNum);
    if (ai != null) {
      menu.setHeaderTitle(ai.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (audioCacheService != null) {
      // The first branch covers remote tracks that are not local files and have no cached file;
      // everything else falls into the branch that offers plain play and delete.
      boolean canDownload = ai != null && ai.isRemote() && !ai.isLocalFile()
          && !audioCacheService.hasFile(ai.url);
      if (canDownload) {
        if (downloadEnabled) {
          String trackUrl = ai.url;
          boolean needToDownload = false;
          if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService
                .getState(trackUrl);
            // Download entries are offered only when the track is not queued, downloading,
            // downloaded or playing; download-and-play is additionally hidden while it is
            // streaming.
            needToDownload = state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
          }

          if (needToDownload) {
            if (audioCacheService.getState(ai.url) != CacheItem.CacheState.STREAMING) {
              menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY,
                  trackNum,
                  0,
                  R.string.audio_context_menu_download_and_play);
            }
            menu.add(MENU_ITEM_DOWNLOAD, trackNum, 0,
                R.string.audio_context_menu_download);
          }
        }

        String trackUrl = ai.url;
        boolean isDownloading = false;
        if (audioCacheService != null) {
          isDownloading = audioCacheService
              .getState(trackUrl) == CacheItem.CacheState.DOWNLOADING;
        }

        if (isDownloading) {
          menu.add(MENU_ITEM_CANCEL_DOWNLOAD,
              trackNum,
              0,
              R.string.audio_context_menu_cancel_download);
        }

        String url = ai.url;
        boolean needToStream = false;
        if (audioCacheService != null) {
          CacheItem.CacheState state = audioCacheService.getState(url);
          // Streaming is offered unless the track is already streaming, downloading, downloaded or
          // playing.
          needToStream = state != CacheItem.CacheState.STREAMING
              && state != CacheItem.CacheState.DOWNLOADING
              && state != CacheItem.CacheState.DOWNLOADED
              && state != CacheItem.CacheState.PLAYING;
        }

        if (needToStream) {
          menu.add(MENU_ITEM_STREAM, trackNum, 0,
              R.string.audio_context_menu_stream);
        }

        // Pause, stop and rewind apply only to the service's current track of this same playlist.
        boolean isCurrentSong = audioService != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(trackNum);

        if (isCurrentSong) {
          if (audioService.isPlaying()) {
            menu.add(MENU_ITEM_PAUSE, trackNum, 0,
                R.string.audio_context_menu_pause);
          }
        }

        if (isCurrentSong && (audioService.isPlaying()
            || audioService.isPaused())) {
          menu.add(MENU_ITEM_STOP, trackNum, 0,
              R.string.audio_context_menu_stop);

          if (audioService != null
              && audioService.getPosition() > 0) {
            menu.add(MENU_ITEM_REWIND, trackNum, 0,
                R.string.audio_context_menu_rewind);
          }
        } else {
          // For any other track, rewind appears when the cache stores a resume position above 0.
          if (audioCacheService.getProgress(ai.url) > 0) {
            menu.add(MENU_ITEM_REWIND, trackNum, 0,
                R.string.audio_context_menu_rewind);
          }
        }

      } else {
        boolean isCurrentSong = audioService != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrent(trackNum);
        // This branch reads the playback state stored on the playlist rather than asking the
        // service.
        AudioService.PlaybackState state = playlist.playerState;

        if (!isCurrentSong || state != AudioService.PlaybackState.Playing) {
          menu.add(MENU_ITEM_PLAY, trackNum, 0,
              R.string.audio_context_menu_play);
        }

        if (isCurrentSong) {
          if (state == AudioService.PlaybackState.Playing
              || state == AudioService.PlaybackState.Preparing) {
            menu.add(MENU_ITEM_PAUSE, trackNum, 0,
                R.string.audio_context_menu_pause);
          }

          if (state != AudioService.PlaybackState.Stopped) {
            menu.add(MENU_ITEM_STOP, trackNum, 0,
                R.string.audio_context_menu_stop);
          }

          if (audioService != null
              && audioService.getPosition() > 0) {
            menu.add(MENU_ITEM_REWIND, trackNum, 0,
                R.string.audio_context_menu_rewind);
          }
        } else {
          if (audioCacheService.getProgress(ai.url) > 0) {
            menu.add(MENU_ITEM_REWIND, trackNum, 0,
                R.string.audio_context_menu_rewind);
          }
        }


        if (ai != null) {
          if (audioCacheService
              .hasFile(ai.url)) {
            menu.add(MENU_ITEM_DELETE_CACHE, trackNum, 0,
                R.string.audio_context_menu_delete);
          }
        }
      }

      // Group 6 is the track-info entry, matched by the literal case 6 in onContextItemSelected.
      menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
    }

    if (shareEnabled) {
      menu.add(MENU_ITEM_SHARE, trackNum, 0,
          R.string.audio_context_menu_share);
    }
  }

  /**
   * Group ids for context actions; they must stay distinct from the literal groups 1, 2, 3 and 6
   * handled in onContextItemSelected, and share uses 4, the same value as its case there.
   */
  private static final int MENU_ITEM_PLAY = 15;
  private static final int MENU_ITEM_STOP = 17;
  private static final int MENU_ITEM_PAUSE = 16;
  private static final int MENU_ITEM_REWIND = 18;
  private static final int MENU_ITEM_SHARE = 4;

  private static final int MENU_ITEM_STREAM = 14;

  private static final int MENU_ITEM_DOWNLOAD = 12;
  private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;

  private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ITEM_DELETE_CACHE = 19;

  /**
   * The item id is the track index and the group id the action; -1 cannot come from this menu, so
   * it goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackNum = item.getItemId();
    if (trackNum == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 6:
        if (playlist != null) {
          AudioItem ai = playlist.getTrack(trackNum);
          if (ai != null) {
            // The item is stashed before showDialog because onPrepareDialog reads
            // pendingTrackInfoItem to start the fetch.
            pendingTrackInfoItem = ai;
            showDialog(DLG_GETTING_TRACK_INFO);
            return true;
          }
        }
        return true;

      case 1:
        if (!ringtoneEnabled) {
          return true;
        }

        // Sounds need permission to write system settings first; without it the user is sent to
        // the system settings screen and the request resumes in onActivityResult.
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, trackNum);
        } else {
          requestWriteSettingsPermission(1, trackNum);
        }
        return true;

      case 2:
        if (!notificationEnabled) {
          return true;
        }

        if (canWriteSettings()) {
          setRingtoneWithPermission(2, trackNum);
        } else {
          requestWriteSettingsPermission(2, trackNum);
        }
        return true;

      case 3:
        if (!alarmEnabled) {
          return true;
        }

        if (canWriteSettings()) {
          setRingtoneWithPermission(3, trackNum);
        } else {
          requestWriteSettingsPermission(3, trackNum);
        }
        return true;

      case 4: {
        if (!shareEnabled) {
          return true;
        }

        Intent intent = null;
        if (playlist != null) {
          AudioItem ai = playlist.getTrack(trackNum);
          if (ai != null) {
            String shareText = buildNowPlayingText(ai);
            // Falls back to the swatch colour name when the built text is empty.
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to,
                  ColorUtils.getColorName(this, swatchColor));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG)
              .show();
        }

        if (intent != null) {
          startActivity(intent);
        }

        return true;
      }

      case MENU_ITEM_PLAY:
      case MENU_ITEM_STREAM:
      {
        playTrack(trackNum);
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
      }

      // Pause and stop act only when the selected row is the current track of the service's
      // playlist; otherwise the menu action does nothing.
      case MENU_ITEM_PAUSE: {
        boolean canModify = false;
        if (audioService != null && playlist != null) {
          boolean playlistsMatch = playlist
              .isSamePlaylist(audioService.getPlaylist());
          if (playlistsMatch && playlist.isCurrent(trackNum)) {
            canModify = true;
          }
        }

        if (canModify) {
          audioService.playerType = 2;
          audioService.setClientAttached(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }

      case MENU_ITEM_STOP: {
        boolean canModify = false;
        if (audioService != null && playlist != null) {
          boolean playlistsMatch = playlist
              .isSamePlaylist(audioService.getPlaylist());
          if (playlistsMatch && playlist.isCurrent(trackNum)) {
            canModify = true;
          }
        }
        if (canModify) {
          audioService.playerType = 2;
          audioService.setClientAttached(true);
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }

      // For the current track the service seeks to 0 and the cached resume position is cleared;
      // for other tracks only the cached position is reset, which needs the cache service.
      case MENU_ITEM_REWIND: {
        if (audioService != null && playlist != null) {
          boolean canModify = false;
          boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
          if (playlistsMatch && playlist.isCurrent(trackNum)) {
            canModify = true;
          }
          boolean didRewind = false;
          if (canModify) {
            audioService.playerType = 2;
            audioService.setClientAttached(true);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackUrl(trackNum), 0);
            }
            didRewind = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackUrl(trackNum), 0);
              didRewind = true;
            }
          }

          if (didRewind) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        return true;
      }

      case MENU_ITEM_DOWNLOAD_AND_PLAY:
      {
        if (playlist != null) {
          AudioItem ai = playlist.getTrack(trackNum);
          if (ai != null) {
            // Only remote, non-live tracks can be downloaded; live streams and local items are
            // ignored silently.
            if (ai.isRemote() && !ai.type.isLiveStream()) {
              // A fresh request code keeps this play PendingIntent distinct from earlier ones, and
              // the intent goes to the cache service with the download; when the cache service is
              // unbound the same request is sent as a DOWNLOAD command with the AUTOPLAY extras.
              int requestCode = PendingRequestCodes.next();
              PendingIntent intent = createPlayPendingIntent(Podcast13121.this, playlist, trackNum, ai.title, requestCode);
              if (intent == null) {
                // Toast error
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              if (audioCacheService != null) {
                audioCacheService.startDownload(ai.url, false, true, intent);
              } else {
                Intent downloaderIntent = new Intent(
                    "com.mivorio.dev476632.app481809.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                downloaderIntent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", ai.url);

                downloaderIntent.putExtra(
                    "com.mivorio.dev476632.app481809.extra.AUTOPLAY", true);
                downloaderIntent.putExtra("com.mivorio.dev476632.app481809.extra.AUTOPLAY_INTENT", intent);
                startService(downloaderIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        return true;
      }

      case MENU_ITEM_DOWNLOAD:
      {
        if (playlist != null) {
          AudioItem ai = playlist.getTrack(trackNum);
          if (ai != null) {
            if (ai.isRemote() && !ai.type.isLiveStream()) {
              // Without a bound cache service the download is requested by starting the service
              // with the DOWNLOAD action and AUTOPLAY false.
              if (audioCacheService != null) {
                audioCacheService.download(ai.url, false);
              } else {
                Intent downloaderIntent = new Intent(
                    "com.mivorio.dev476632.app481809.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                downloaderIntent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", ai.url);
                downloaderIntent.putExtra(
                    "com.mivorio.dev476632.app481809.extra.AUTOPLAY", false);
                startService(downloaderIntent);
              }
            }
          }
        }
        return true;
      }

      case MENU_ITEM_CANCEL_DOWNLOAD:
      {
        if (playlist != null && audioCacheService != null) {
          AudioItem ai = playlist.getTrack(trackNum);
          if (ai != null) {
            audioCacheService.cancelDownload(ai.url);
          }
        }
        return true;
      }

      case MENU_ITEM_DELETE_CACHE:
      {
        if (playlist != null) {
          AudioItem ai = playlist.getTrack(trackNum);
          if (ai != null) {
            // Without a bound cache service the deletion is requested with the DELETE action.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(ai.url);
            } else {
              Intent intent = new Intent(
                  "com.mivorio.dev476632.app481809.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", ai.url);
              startService(intent);
            }
          }
        }
        return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast13121_activity_title);
  }

  /**
   * A colour of -1 leaves the previous toolbar colour in place.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int pressedColor) {
    if (color != -1) {
      toolbarSwatch = color;
    }
  }

  /**
   * Selects the track, hands the playlist to the service and starts it with the track index plus
   * any saved resume offset; if the service is not bound yet it also binds, and audioStarted stops
   * onStart from binding a second time.
   */
  private void playTrack(int trackNum) {
    if (playlist != null) {
      // The index is set before the service receives the playlist so both agree on the current
      // track.
      playlist.setCurrentIndex(trackNum);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem ai = adapter != null ? (AudioItem)adapter.getItem(trackNum) : null;

    if (ai == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setClientAttached(true);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", trackNum);

      // A stored progress of 0 or more is passed as SEEK_TO; for example a stored 42000 resumes at
      // 42000 in whatever unit the cache records.
      boolean hasOffset = audioCacheService != null;
      if (hasOffset) {
        int offset = audioCacheService.getProgress(ai.url);
        if (offset >= 0) {
          intent.putExtra("com.mivorio.dev476632.app481809.extra.SEEK_TO", offset);
        }
      }
      startService(intent);

      // Dropping the cached title view makes the next status update look it up again.
      titleView = null;

      if (!audioBound) {
        audioStarted = true;
        bindService(intent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Below Build.VERSION_CODES.M the write-settings permission is granted at install time, so the
   * check only runs on newer systems.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Podcast13121.this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
    // device without a phone radio.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    String status = Environment.getExternalStorageState();
    // Only a read-write mount counts; a read-only card fails here even though the sync task
    // accepts it.
    return Environment.MEDIA_MOUNTED.equals(status);
  }

  /**
   * Second step of setting a sound: checks the storage permission and, if missing, requests it
   * with the sound code as request code so onRequestPermissionsResult can map the answer back.
   * With the permission present, the sound is set at once and the pending fields are cleared.
   */
  private void setRingtoneWithPermission(int type, int trackNum) {
    pendingRequestCode = type;
    pendingTrackIndex = trackNum;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String rationale = getString(
            R.string.file_save_permission_request);
        // The rationale dialog requests the permission only on the positive button; the negative
        // button, any other button and cancel clear the pending request.
        showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  ActivityCompat.requestPermissions(Podcast13121.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                }
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
                break;
              default:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            pendingRequestCode);
      }
      return;
    }

    // request codes 1, 2 and 3 map to sound types 1, 2 and 4
    switch (pendingRequestCode) {
      case 1:
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * One click listener handles both buttons and tells them apart by the which argument.
   */
  private void showPermissionRationale(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Explains the need and, on OK, opens the system page where the user can allow this package to
   * write settings; the answer returns through onActivityResult with REQ_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int type, int trackNum) {
    pendingRequestCode = type;
    pendingTrackIndex = trackNum;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev476632.app481809"));
            startActivityForResult(intent, REQ_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
   * telephony when a ringtone is requested; each failure shows a toast and stops. On success
   * SetRingtoneService receives the track, the playlist folder and the sound type.
   */
  private void setAsSound(int trackNum, int type) {
    boolean isMounted = isExternalStorageMounted();
    if (!isMounted) {
      String shortText = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type));
      Toast.makeText(this, shortText, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(trackNum)) {
      item = playlist.getTrack(trackNum);
    }

    if (item == null) {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      String shortText = getString(
          R.string.unable_to_set_live_stream,
          getSoundTypeName(type));
      Toast.makeText(this, shortText, Toast.LENGTH_LONG).show();
      return;
    }

    boolean hasTelephony = hasTelephony();
    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this,
          R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev476632.app481809.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev476632.app481809.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev476632.app481809.SetRingtoneService.RINGTONE_TYPE", type);

    startService(intent);
  }

  /**
   * Maps a RingtoneManager sound type to its display name; any other type throws
   * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
   */
  private String getSoundTypeName(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(id);
  }

  private static final int REQ_WRITE_SETTINGS = 50;

  /**
   * Replaces the refresh item's view with the progress layout; if the menu is not built yet it
   * only records the request for onCreateOptionsMenu.
   */
  private void startRefreshSpinner() {
    boolean startLater = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    } else {
      startLater = true;
    }
    refreshSpinnerWhenReady = startLater;
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinnerWhenReady = false;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the accepted age in
   * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.action.LOAD", null,
        this, Podcast13121_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.FILENAME",
        "Podcast13121_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void setStatusText(String text) {
    statusText = text;

    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private static String buildEventName() {
    String eventName = "Podcast".toLowerCase() + "_event";
    return eventName;
  }

  /**
   * Returning from the write-settings screen re-runs the pending sound request if permission is
   * now granted and both pending values are set; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQ_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(
                pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1, 2 and 3 are the pending sound types; a denial does nothing, and the pending
   * fields are cleared for every code afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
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
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  /**
   * Sets up the list, restores the saved dialog and refresh state, reads the auto-play extra, then
   * obtains the playlist either through the manager or from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager
        .getInstance(this);

    setToolbarTitle(R.string.Podcast13121_activity_title);

    recyclerView = findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip re-measuring itself when rows change.
    recyclerView.setHasFixedSize(true);

    listLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(listLayoutManager);

    boolean restoringTrackInfo = false;

    if (swatchColor == -1) {
      swatchColor = ColorUtils.getSwatchColor(this);
    }

    // Keys mirror those written in onSaveInstanceState; a restored pending fetch item counts as
    // restoring track info.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState
          .getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
          0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshSpinnerWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    startPlaybackPending = false;

    boolean savedPlaylistExists = Podcast13121_PlaylistManager.hasPlaylist(this);
    // With no saved playlist, an expandable podcast is loaded through the manager, and a
    // PLAYLIST_NOT_LOADED answer turns into an expansion.
    if (!savedPlaylistExists) {
      boolean expandable = Playlist.isExpandable(this);
      playlistExpandable = expandable;
      if (expandable) {
        needRefresh = true;
        // When a track-info dialog was showing or a request was pending, the load passes 0 instead
        // of the usual 24 h.
        long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0
            : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis);
      } else {
        // Builds the playlist directly from four parallel string arrays; if any is missing or the
        // lengths differ, tracks stays null.
        Playlist.Builder builder = new Playlist.Builder(
            this);
        builder.name = "Podcast13121/podcast_playlist_0";
        builder.status = Playlist.Builder.Status.BUILDING;

        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Podcast13121_track_files);
        String[] titles = resources.getStringArray(R.array.Podcast13121_track_titles);
        String[] descriptions = resources
            .getStringArray(R.array.Podcast13121_track_descriptions);
        String[] types = resources.getStringArray(R.array.Podcast13121_track_types);
        builder.tracks = null;
        builder.status = Playlist.Builder.Status.BUILDING;
        // The labelled block lets a cancelled build exit without setting createdMillis or the DONE
        // status.
        buildTracks: {
          if (files != null && titles != null
              && descriptions != null && types != null
              && files.length == titles.length
              && files.length == descriptions.length
              && files.length == types.length) {
            builder.tracks = new ArrayList<>(files.length);

            for (int i = 0, count = files.length; i < count; i++) {
              if (builder.status == Playlist.Builder.Status.CANCELLED) {
                break buildTracks;
              }

              String filename = files[i];
              // Each type string must name an AudioItem.Type constant exactly, or valueOf throws.
              AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
              AudioItem.Builder trBuilder = new AudioItem.Builder();
              trBuilder.url = filename;
              trBuilder.title = titles[i];
              trBuilder.description = descriptions[i];
              trBuilder.type = type;
              AudioItem builtTrack = trBuilder.build();

              builder.tracks.add(builtTrack);
            }
          }
          builder.createdMillis = System
              .currentTimeMillis();
          builder.status = Playlist.Builder.Status.DONE;
        }
        builder.ordering = Playlist.Ordering.MANUAL;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.mivorio.dev476632.app481809.Podcast13121_Episode";
        playlist = builder.build();

        refreshAdapter();
      }
    } else {
      // Expandability is recomputed only on a fresh start; after recreation the saved flags are
      // kept.
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this);
        playlistExpandable = expandable;
        needRefresh = expandable;
      }

      // A refresh still running in the manager gets its spinner back.
      if (Podcast13121_PlaylistManager.isRefreshing(this)) {
        startRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this activity has focus.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContainer);

    WindowManager windowManager
        = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Reloads the banner into the same container when the base class signals a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Creates the adapter on first use or gives the existing one the new playlist and cache source,
   * restores the scroll position, then consumes any pending auto-play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheSource(audioCacheService);
        }
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (pendingAutoPlayTrack >= 0) {
        boolean shouldRestart = playlist.isSamePlaylist(audioService
            .getPlaylist());
        // Pending playback starts only when the service is stopped, or paused on a different
        // playlist, so a pause on this same playlist is not overridden. For example, with the
        // service paused on this playlist the pending track is discarded without playing.
        if (audioService.isStopped() || (audioService.isPaused() && !shouldRestart)) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      } else if (startPlaybackPending) {
        boolean shouldRestart = playlist.isSamePlaylist(audioService
            .getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !shouldRestart)) {
          playTrack(0);
        }
      } else {
        return;
      }
      startPlaybackPending = false;
    }
  }

  /**
   * Scrolls to the row saved under "listIndex", defaulting to 0.
   */
  private void restoreListPosition() {
    int firstVisiblePosition = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (listLayoutManager != null) {
        listLayoutManager
            .scrollToPosition(firstVisiblePosition);
      }
    }
  }

  /**
   * Seeds the manager with an empty playlist carrying name, ordering, modes and detail activity,
   * then asks it to fill the tracks from the resource arrays and save the result; the spinner runs
   * until PLAYLIST_EXPANDED or an expansion error.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Podcast13121_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(
        this);
    builder.name = "Podcast13121/podcast_playlist_0";
    builder.ordering = Playlist.Ordering.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClass = "com.mivorio.dev476632.app481809.Podcast13121_Episode";
    Podcast13121_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13121_track_files);
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13121_track_titles);
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13121_track_descriptions);
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13121_track_types);
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.FILENAME",
        "Podcast13121_playlist.json");
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    startRefreshSpinner();
  }

  /**
   * The manager reads the playlist from its static setter, so it is set before the SAVE command is
   * sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.action.SAVE", null, this,
        Podcast13121_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev476632.app481809.PlaylistManager.extra.FILENAME",
        "Podcast13121_playlist.json");

    Podcast13121_PlaylistManager.setPlaylist(playlist);

    startService(intent);
  }

  /**
   * Cancels any running info fetch and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * On return to the screen an expandable playlist is refreshed: re-expanded if its status is
   * EXPANDED, or reloaded with a one-day age limit if SAVED.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resetState();

      PlaylistStatus status = Podcast13121_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  /**
   * Keeps the list in step with the cache service: status changes redraw rows, a reloaded cache
   * file triggers a new sync, errors show a toast, and deletions are reported only for URLs in
   * this playlist.
   */
  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev476632.app481809.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String url = intent
            .getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (playlist != null) {
            playlist.indexOf(url);
          }
        }
      } else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.LOADED".equals(action)) {
        String savedFilename = intent
            .getStringExtra("com.mivorio.dev476632.app481809.extra.FILENAME");
        // Only the two cache files this screen loads trigger a resync.
        if (savedFilename != null && (savedFilename.equals("audio_cache.dat")
            || savedFilename.equals("Podcast13121_cache.dat"))) {
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.CANCELLED".equals(action)) {
        
      } else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent
            .getStringExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast13121.this, errorMessage,
              Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.DELETED".equals(action)) {
        String url = intent
            .getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOf(url);
            if (index != -1) {
              Toast.makeText(Podcast13121.this,
                  R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

  /**
   * Binds the audio service and starts and binds the cache service unless a bind is already in
   * progress, then registers four local receivers; each receiver is created only when its field is
   * null, so it is never registered twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences
        .getPlayerMode(this);

    if (!audioBound && !audioStarted) {
      audioStarted = true;
      Intent startIntent = new Intent(
          "com.mivorio.dev476632.app481809.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE",
          2);
      bindService(startIntent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }

    if (!audioCacheBound && !audioCacheStarted) {
      audioCacheStarted = true;
      Intent startIntent = new Intent(
          "com.mivorio.dev476632.app481809.AudioCache.action.START", null, getApplicationContext(),
          AudioCacheService.class);

      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it; BIND_IMPORTANT raises its priority while bound.
      startService(startIntent);
      bindService(startIntent, audioCacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      // When already bound, the cache files are loaded and selected again in the same order as on
      // first connection.
      audioCacheService.loadCache("audio_cache.dat");
      audioCacheService.selectCache("Podcast13121_cache.dat");
    }

    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev476632.app481809.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev476632.app481809.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev476632.app481809.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev476632.app481809.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev476632.app481809.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev476632.app481809.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev476632.app481809.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev476632.app481809.Podcast13121.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Saves an expandable playlist the manager reports as unsaved, cancels the sync task, unbinds
   * both services and unregisters every receiver; the adapter loses its cache source before the
   * service is unbound.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      boolean isPlaylistSaved =
          Podcast13121_PlaylistManager.isSaved(this);
      if (!isPlaylistSaved) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioStarted = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheSource(null);
    }

    // The cache is saved while the service reference is still set, because it is nulled just
    // below.
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);

    if (audioCacheBound) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so a restarted activity looks them up again.
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Background pass that reconciles each track's cache entry with the files on disk and with what
   * the audio service is playing; it returns true when any entry changed so onPostExecute redraws
   * the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
    public CacheSyncTask() {}

    @Override
    protected Boolean doInBackground(Void... params) {
      // onStop and onDestroy clear the service fields on the main thread, so the task keeps the
      // services it started with.
      final AudioService audioService = Podcast13121.this.audioService;
      final AudioCacheService audioCacheService = Podcast13121.this.audioCacheService;
      boolean changedValues = false;

      if (playlist != null && audioCacheService != null) {
        boolean externalMounted = false;
        String storageState = Environment.getExternalStorageState();
        // A read-only mount is accepted because the pass only checks whether files exist.
        if (Environment.MEDIA_MOUNTED.equals(storageState)
            || Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(storageState)) {
          externalMounted = true;
        }

        // Queued downloads are started only while a connection is available.
        boolean connected = ConnectivityUtils.isConnected();
        if (audioService != null) {
          boolean playlistsMatch = playlist
              .isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is compared against each
          // track instead of the service's current track.
          AudioItem currentTrack = playlistsMatch ? audioService
              .getCurrentTrack() : AudioItem.empty();
          int trackCount = playlist.size();
          for (int i = 0, count = trackCount; i < count
              && !isCancelled(); i++) {

            AudioItem item = playlist.getTrack(i);
            if (item == null) {
              continue;
            }

            String url = item.url;
            boolean isCurrentTrack = item.isSameTrack(currentTrack);
            if (audioCacheService.contains(url)) {
              CacheItem cacheItem = audioCacheService
                  .getItem(url);
              // An entry flagged downloaded whose file is missing, or whose storage is not
              // mounted, loses the flag.
              if (cacheItem.downloaded) {
                boolean exists = false;
                if (externalMounted) {
                  boolean fileExists = false;
                  if (audioCacheService != null) {
                    String fileName = cacheItem.fileName;
                    if (fileName != null
                        && fileName.length() > 0) {
                      String fullPath = audioCacheService
                          .getFilePath(fileName);
                      fileExists = new File(fullPath)
                          .exists();
                    }
                  }
                  exists = fileExists;
                }

                if (!exists) {
                  audioCacheService.setDownloaded(url, false);
                  changedValues = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Downloaded file may have been
                // deleted
                // outside of our app, force a
                // refresh
                boolean exists = false;
                if (externalMounted) {
                  boolean fileExists = false;
                  if (audioCacheService != null) {
                    String fileName = cacheItem.fileName;
                    if (fileName != null
                        && fileName.length() > 0) {
                      String fullPath = audioCacheService
                          .getFilePath(fileName);
                      fileExists = new File(fullPath)
                          .exists();
                    }
                  }
                  exists = fileExists;
                }

                // The flag is restored when the file exists; otherwise the entry is reset to NONE.
                // Either way the pass counts a change.
                if (exists) {
                  audioCacheService.setDownloaded(url, true);
                } else {
                  audioCacheService.setState(url,
                      CacheItem.CacheState.NONE);
                }
                changedValues = true;
              }

              CacheItem.CacheState status = cacheItem.state;
              if (connected
                  && status == CacheItem.CacheState.QUEUED) {
                // Ensure queued item is downloaded,
                // if
                // appropriate
                if (item.isRemote()
                    && !item.type.isLiveStream()) {
                  audioCacheService
                      .download(item.url, false);
                }
              } else if (status == CacheItem.CacheState.PLAYING
                  || status == CacheItem.CacheState.STREAMING) {
                // Ensure only a single audio item has a
                // special state (playing, streaming)
                if (!playlistsMatch
                    || !isCurrentTrack) {
                  audioCacheService.setState(url,
                      CacheItem.CacheState.STOPPED);
                  changedValues = true;
                }
              }
            }

            // Force change state for current playing track
            if (playlistsMatch && isCurrentTrack) {
              CacheItem.CacheState newState = null;
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else if (audioService.isPaused()) {
                newState = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              audioCacheService.setState(url, newState);
              changedValues = true;
            }
          }
        } else {
          // Without a bound audio service only the file-existence checks run; playing and queued
          // states are left as they are.
          int trackCount = playlist.size();
          for (int i = 0, count = trackCount; i < count
              && !isCancelled(); i++) {

            AudioItem item = playlist.getTrack(i);
            if (item == null) {
              continue;
            }

            String url = item.url;

            if (audioCacheService.contains(url)) {
              CacheItem cacheItem = audioCacheService
                  .getItem(url);
              if (cacheItem.downloaded) {
                boolean exists = false;
                if (externalMounted) {
                  boolean fileExists = false;
                  if (audioCacheService != null) {
                    String fileName = cacheItem.fileName;
                    if (fileName != null
                        && fileName.length() > 0) {
                      String fullPath = audioCacheService
                          .getFilePath(fileName);
                      fileExists = new File(fullPath)
                          .exists();
                    }
                  }
                  exists = fileExists;
                }

                if (!exists) {
                  audioCacheService.setDownloaded(url, false);
                  changedValues = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Downloaded file may have been
                // deleted outside our app
                boolean exists = false;
                if (externalMounted) {
                  boolean fileExists = false;
                  if (audioCacheService != null) {
                    String fileName = cacheItem.fileName;
                    if (fileName != null
                        && fileName.length() > 0) {
                      String fullPath = audioCacheService
                          .getFilePath(fileName);
                      fileExists = new File(fullPath)
                          .exists();
                    }
                  }
                  exists = fileExists;
                }

                if (exists) {
                  audioCacheService.setDownloaded(url, true);
                } else {
                  audioCacheService.setState(url,
                      CacheItem.CacheState.NONE);
                }
                changedValues = true;
              }
            }
          }
        }
      }
      return changedValues;
    }

    /**
     * Skips the redraw when the task was cancelled, when nothing changed, or when the list is
     * gone.
     */
    @Override
    protected void onPostExecute(Boolean changedValues) {
      if (!isCancelled() && changedValues.booleanValue()
          && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

}

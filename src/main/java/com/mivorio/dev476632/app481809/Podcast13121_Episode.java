/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar,
 * status text and download, cancel and delete actions. In onStart it binds an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. trackIndex picks the shown item.
 * loadTrack sets it only when the playlist has an item at that index, then refreshes the labels,
 * cache status, seek bar, menus and play controls. Playback starts through intents to the audio
 * service that carry the track index, player type 2 and a seek position, while the cache service
 * keeps a state and a saved position for each URL. Many checks compare this playlist and
 * trackIndex with the service's, to tell whether the service is on this very episode.
 */
package com.mivorio.dev476632.app481809;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast13121_Episode extends MivorioActivity {
	
	/**
	 * Position of the Podcast13121 class name in the first of two class-name arrays that lists it.
	 * It stays -1 when neither array lists it, and loadTrack passes it to
	 * ColorUtils.getSwatchColor.
	 */
	int parentIndex = -1;

	/**
	 * Index of the shown item in playlist, or -1 while none is loaded. onSaveInstanceState stores
	 * it under "Track" so a recreated activity shows the same episode.
	 */
	private int trackIndex = -1;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * Mode the play button and the context-menu Play entry pass to startPlayback. onStart reloads
	 * it from PodcastPreferences, so STREAM holds only until the first onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Playlist shared with the audio service. When both hold the same playlist, onServiceConnected
	 * swaps in the service's instance, so current index and player state are read from one object.
	 */
	private Playlist playlist;

	/**
	 * audioServiceBindRequested is set before bindService returns, so a second onStart before the
	 * connection arrives does not bind twice. onStop unbinds when either flag is set and clears
	 * both; the cache flags below follow the same rule.
	 */
	private boolean audioServiceConnected;
	private boolean audioServiceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Visibility the next blink tick gives the current-time label. The tick flips it each time it
	 * runs.
	 */
	private boolean blinkVisible;
	/**
	 * Posts the delayed status refresh that follows a cache deletion.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	
	/**
	 * ARGB color for the play and pause icons and the header texts, with alpha 0xdf over white.
	 * applyControlColor replaces it with the toolbar theme's color or with a swatch color.
	 */
	private int controlColor = 0xdfffffff;

	/**
	 * Static switch for the download entries; with it false the options-menu download items stay
	 * hidden and the context menu offers no download.
	 */
	private static boolean downloadEnabled = true;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView timeTotalText;
	private TextView timeCurrentText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new NavigationHelper();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
		
	/**
	 * Options item that jumps to the track the service is on. updateGoToTrackItem and
	 * onPrepareOptionsMenu toggle it.
	 */
	private MenuItem goToTrackItem;

	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Podcast13121_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
	    return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;	
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
		}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
		}
	
	@Override
	public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13121_activity_title);
		// The control bar is a ViewStub; it is inflated with episode_controls before the buttons
		// below are looked up, or those lookups would find nothing.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the id set in the inflated layout instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
			}
		
		// Play, pause and the buttons container get click listeners and are registered for the
		// context menu, so a long press opens onCreateContextMenu with the download and playback
		// actions.
		if (playButton == null) 
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
			}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
			}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
			}
		
	    
		// Find the index of the parent podcast activity among the activity classes
	    if (parentIndex == -1)
	    {
	    	int[] classArrays = {R.array.activity_000_classes, R.array.hidden_activity_classes};
	    	for (int arrayId : classArrays)
	    	{
		        String[] classesArray = getResources().getStringArray(arrayId);
		        String packagePrefix = getPackageName() + ".";

		        parentIndex = -1;
		        int index = 0;
		        
		        for (String classString : classesArray)
		        {
		            String fullClassName = packagePrefix + classString;
		            if (Podcast13121.class.getName().equals(fullClassName)) {
		            	parentIndex = index;
		                break;
		            	}
		            index ++;
		        }
		        
		        if (parentIndex != -1)
		        	break;
			}
	    	
	    }

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
    		// Restores the index written by onSaveInstanceState. The track is drawn here only when
    		// a playlist is already set; otherwise onStart loads it once it has fetched the
    		// playlist.
    		trackIndex = savedInstanceState.getInt("Track");
    		if (playlist != null) {
    			if (trackIndex != -1)
    				loadTrack(trackIndex);
    		}
        }
        
		// With a playlist but no restored index, the launching intent's TRACK_INDEX picks the
		// track. loadTrack ignores -1 or any index with no item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// Set track index
				int index = intent.getIntExtra("TRACK_INDEX", -1);
	            playlist = Podcast13121_PlaylistManager.getCurrentPlaylist();
	            loadTrack(index);
	        	}
		}
		
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    	
		// Hardware volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyControlColor to take the color from the toolbar theme, since no swatch is
		// ready yet.
		applyControlColor(-1);
		}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		}
	
	/**
	 * -1 is a sentinel: the color is resolved from the toolbar_theme attribute, and if that theme
	 * id is 0 the previous controlColor is kept. Any other value is stored as is. The stored color
	 * tints both icon buttons with SRC_IN, so only their shapes keep the color, and it also colors
	 * the five text views. Note that opaque white, 0xffffffff, equals -1 as an int and so also
	 * takes the theme path.
	 */
	private void applyControlColor(int controlColor) {
		if (controlColor == -1) {
			int controlThemeId = ScreenUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (controlThemeId != 0) {
				controlColor = ScreenUtils.resolveColorResource(ScreenUtils.resolveThemeAttribute(this, controlThemeId));
				this.controlColor = controlColor;
				}
    		}
		else
			this.controlColor = controlColor;
		
        ImageView v;
		
		v = findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

        v = findViewById(R.id.pause);
    		if (v != null)
    			v.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    		
        TextView t;
        
        t = findViewById(R.id.time_current);
        		if (t != null) {
        			t.setTextColor(this.controlColor);
        			}

        t = findViewById(R.id.status_text);
    		if (t != null) {
    			t.setTextColor(this.controlColor);
    			}        		

        t = findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(this.controlColor);
			}        		

        t = findViewById(R.id.track_text);
		if (t != null) {
			t.setTextColor(this.controlColor);
			}        		

        t = findViewById(R.id.date_text);
		if (t != null) {
			t.setTextColor(this.controlColor);
			}        		
		}
	
	@Override
	protected void onToolbarSwatchReady(int color, int controlColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout header = findViewById(R.id.music_controls);
	    	if (header != null) {
	    		header.setBackgroundColor(toolbarColor);
	    		}
			header = findViewById(R.id.episode_header);
	    	if (header != null) {
	    		header.setBackgroundColor(toolbarColor);
	    		}
			}
		
		applyControlColor(controlColor);
		}
	
	/**
	 * startService comes before bindService so the service keeps running after this activity
	 * unbinds in onStop. When already connected, onServiceConnected will not fire again, so the
	 * seek bar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioServiceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		else {
			setupSeekBar();
			}
		}

	// Callbacks for service binding, passed to bindService()
	private ServiceConnection audioConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	AudioServiceBinder binder = (AudioServiceBinder)service;
	        audioService = (AudioService) binder.serviceRef.get();
	        if (audioService == null)
	        	return;
	        audioServiceConnected = true;
	        setupSeekBar();
	        if (playlist != null) {
	        	Playlist rawServicePlaylist = audioService.getPlaylist();
	        	if (rawServicePlaylist == null || rawServicePlaylist.size() == 0) {
	        		audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	        		}
	        	else if (playlist.isSamePlaylist(rawServicePlaylist)) {
	        		playlist = rawServicePlaylist;
					}
	        	else if (rawServicePlaylist.playerState != AudioService.PlaybackState.Preparing && rawServicePlaylist.playerState != AudioService.PlaybackState.Playing && rawServicePlaylist.playerState != AudioService.PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	        		}
	        	supportInvalidateOptionsMenu();
	        	if (audioService != null) {
	    			if (playlist.getCurrentIndex() == trackIndex) {
	    				if (audioService.playbackState == AudioService.PlaybackState.Paused) {
	    					AudioItem item = playlist.getCurrentTrack();
			    			if (item != null && item.isSameTrack(audioService.getCurrentTrack())) {
		    					stopBlinking();
			    				}
	    					}
	    				}
	    			}
	        	}
	        else {
	        	// Check if the audio service already has a playlist that we may want to display the current track from
	        	// (set this activity's playlist if the audio service's one is for the same parent activity as this)
	        	Playlist rawServicePlaylist = audioService.getPlaylist();
	        	// Example: with no playlist of its own, if the service holds a non-empty playlist
	        	// with pick play type 2 whose className equals this class name, that playlist is
	        	// adopted and its current track is shown.
	        	if (rawServicePlaylist != null && rawServicePlaylist.size() > 0 && audioService.getPickPlayType() == 2) {
	        		String classToDisplay = Podcast13121_Episode.this.getClass().getName();
	        		if (classToDisplay.equals(rawServicePlaylist.className) || classToDisplay.contains(rawServicePlaylist.shortClassName)) {
	        			playlist = rawServicePlaylist;
	        			loadTrack(playlist.getCurrentIndex());
		        		}
	        		}
	        	}
	        }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        audioServiceConnected = false;
	        audioService = null;
	    	}
		};
	    
	// Callbacks for service binding, passed to bindService()
	private ServiceConnection cacheConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	AudioServiceBinder binder = (AudioServiceBinder)service;
	    	audioCacheService = (AudioCacheService) binder.serviceRef.get();
	    	cacheBound = true;
        	if (audioCacheService != null) {
        		audioCacheService.preload("audio_cache.dat");
        		audioCacheService.selectCache("Podcast13121_cache.dat");

        		if (playlist != null) {
    		        AudioItem item = playlist.getTrack(trackIndex);
    		        if (item != null) {
    					updateCacheStatus(item.url);
    					boolean restoreProgress = true;
    					if (audioService != null) {
    						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
    							if (audioService.trackIndex == trackIndex) {
	    							restoreProgress = false;
    								}
		    					}
    					}
    					if (restoreProgress) {
    						restoreProgress(item.url);
    						}
        				}
    		        updateMenuItems();
        			}
        		}
	        }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        audioCacheService = null;
	    	}
		};	   
		
	/**
	 * Needs a playlist and a valid trackIndex. The service gets this playlist and player type 2
	 * first, so the TRACK_INDEX sent in the intent refers to it. Local or cached items play at
	 * once. Stream-only items return without an action. Downloadable items need the cache service:
	 * a cached file plays, STREAM mode streams, and any other mode queues a download with
	 * autoplay. The seek bar position is sent as SEEK_TO and also saved as the item's progress, so
	 * playback resumes where the bar stands.
	 */
	private void startPlayback(PlayerMode playerMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			}
		String uri = "";
		AudioItem item = playlist.getTrack(trackIndex);
		if (item != null) {
    		if (item.isLocal() || item.isCached()) {
    			Intent playIntent = new Intent("com.mivorio.dev476632.app481809.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	        playIntent.putExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", trackIndex);
    			playIntent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 2);
    			// Seek bar units are milliseconds, since loadTrack sets the maximum to duration
    			// times 1000. A bar at 90000 starts playback 90 seconds in.
    			int seekPosition = getSeekPosition();
    			playIntent.putExtra("com.mivorio.dev476632.app481809.extra.SEEK_TO", seekPosition);
    			if (audioCacheService != null)
    				audioCacheService.setProgress(item.url, seekPosition);
    	        showCacheStatus(CacheItem.CacheState.PLAYING);
    	        startAndBindService(playIntent);
    	        }
    		else if (item.isStreamOnly()) {
        		return;
        		}
    		else if (item.isDownloadable()) {
    	        if (audioCacheService != null) {
    	        	// Check if already in cache
    	        	if (audioCacheService.hasFile(item.url)) {
    	        		Intent playIntent = new Intent("com.mivorio.dev476632.app481809.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
    	    	        playIntent.putExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", trackIndex);
    	    			playIntent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 2);
    	    			int seekPosition = getSeekPosition();
    	    			playIntent.putExtra("com.mivorio.dev476632.app481809.extra.SEEK_TO", seekPosition);
    	    			audioCacheService.setProgress(item.url, seekPosition);
    	    			// The status starts as PLAYING and becomes STREAMING only when the service
    	    			// is already on this URL and reports that it is streaming.
    	    			CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
    	    			if (audioService != null) {
        		        	if (isCurrentFile(audioService.getCurrentTrack().url)) {
        		        		if (audioService.isStreaming())
        		        			newState = CacheItem.CacheState.STREAMING;
        		        		}
        		        	}
    	    	        showCacheStatus(newState);
    	    	        startAndBindService(playIntent);
    	    	        return;
    	    			}
    	        	else if (playerMode == PlayerMode.STREAM){
        	        	Intent playIntent = new Intent("com.mivorio.dev476632.app481809.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        	            playIntent.putExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", trackIndex);
        	    		playIntent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 2);
        	    		int seekPosition = getSeekPosition();
        	    		playIntent.putExtra("com.mivorio.dev476632.app481809.extra.SEEK_TO", seekPosition);
        	    		audioCacheService.setProgress(item.url, seekPosition);
        	            // The reverse default applies here: STREAMING, unless the service is
        	            // already on this URL and reports the file as cached.
        	            CacheItem.CacheState newState = CacheItem.CacheState.STREAMING;
        	    		if (audioService != null) {
        		        	if (isCurrentFile(audioService.getCurrentTrack().url)) {
        		        		if (audioService.isCached())
        		        			newState = CacheItem.CacheState.PLAYING;
        		        		else
        		        			newState = CacheItem.CacheState.STREAMING;
        		        		}
        		        	}
        	    		showCacheStatus(newState);
        	            startAndBindService(playIntent);
        	            return;
        	            }

					// Reached only when the file is not cached and the mode is not STREAM. The
					// download starts only if the item's cache state is not queued, downloading,
					// downloaded or playing. The current position is saved first, so the autoplay
					// that follows the download starts from it.
					if (isDownloadable(item.url)) {
						uri = item.url;
			    	    if (uri != null && uri.length() > 0) {
							// Check if external storage is available
							boolean isAvailable = ConnectivityUtils.isExternalStorageAvailable();
							if (isAvailable) {
								audioCacheService.setProgress(item.url, getSeekPosition());
								boolean result = audioCacheService.download(uri, true);
								if (!result) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				    	    }
						return;
						}
		    		}
        		else {
    	        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    				}
    			}
			}
		}
		

	/**
	 * Acts only when the service is on this playlist and this track; otherwise a pause request
	 * would stop another episode. The cache entry is marked PAUSED before the PAUSE intent is
	 * sent.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null)
			return;
		
    	boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    	if (isSameTrack) {
        	if (audioCacheService != null) {
        		audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
        		}
	        Intent pauseIntent = new Intent("com.mivorio.dev476632.app481809.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	    	startService(pauseIntent);
	        }
		}

	/**
	 * Exactly one of the two buttons is visible. The container's click action follows it, so a tap
	 * anywhere on the bar pauses while playing and plays while stopped.
	 */
	private void updatePlayControls(boolean isPlaying) {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
			}
		if (playButton != null)
	    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
	    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	
	/**
	 * Keeps the controls in step with the audio service's local broadcasts. A state change is
	 * applied in full only when it comes from player type 2, the playlist's current index equals
	 * trackIndex and the broadcast item is the playlist's current track. Any other state change
	 * means another track or player is active, so the bar falls back to a reset, idle view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app481809.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev476632.app481809.extra.CURRENT_ITEM");
				boolean updatePlayButton = true;
				if (playerType == 2) {
					if (playlist != null) {
						if (item != null) {
			        		int playlistTrackIndex = playlist.getCurrentIndex();
							if (playlistTrackIndex == trackIndex) {
				        		if (item.isSameTrack(playlist.getCurrentTrack())) {
									// Update play button
									AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
									updatePlayControls(newState == AudioService.PlaybackState.Playing);
					        		CacheItem.CacheState newCacheState = CacheItem.CacheState.NONE;
							    	if (newState == AudioService.PlaybackState.Playing) {
		        						setupSeekBar();
		            	        		startBlinking();
							        	newCacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
		            	        		}
	            	        		else if (newState == AudioService.PlaybackState.Paused) {
		        						stopBlinking();
		        						newCacheState = CacheItem.CacheState.PAUSED;
	            	        			}
					        		else if (newState == AudioService.PlaybackState.Stopped) {
							    		resetProgress();
	            	        			startBlinking();
						        		newCacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
							    		}
									else {
										// Preparing leaves the status text as it was, except that
										// an uncached downloadable item shows "buffering".
										// updatePlayButton is cleared so no cache status
										// overwrites it.
										if (newState == AudioService.PlaybackState.Preparing) {
											startBlinking();
											if (playlist != null) {
												AudioItem rawItem = playlist.getTrack(trackIndex);
							        			if (rawItem != null) {
						        					if (rawItem.isDownloadable()) {
						        						if (audioCacheService == null || !audioCacheService.hasFile(rawItem.url)) {
						        							setStatusText(getString(R.string.buffering));
						        							}
						        						}
						        					}
												}
											}
										updatePlayButton = false;
										}

									if (updatePlayButton)
										showCacheStatus(newCacheState);
					        		if (newState == AudioService.PlaybackState.Playing)
					            		updateGoToTrackItem();
					        		// Clearing the flag here stops the idle fallback below from
					        		// undoing the state just shown.
					        		updatePlayButton = false;
				        			}
								}
							}
						}
					}
				// Fallback for state changes that are not about this track: the position returns
				// to 0:00, the play button shows and the time label blinks.
				if (updatePlayButton) {
		    		resetProgress();
					updatePlayControls(false);
		    		startBlinking();
		        	}
				}
			else if ("com.mivorio.dev476632.app481809.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the shown file move the bar. Each position is also saved as
				// the file's progress, so leaving and returning resumes from it.
				String changedFileName = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FILE");
				if (isCurrentFile(changedFileName)) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app481809.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
						seekBar.setProgress(position);
			    		setCurrentTime(TimeFormatter.formatPosition(position));
			    		}
		    		if (audioCacheService != null)
		    			audioCacheService.setProgress(changedFileName, position);
					}
				}
			else if ("com.mivorio.dev476632.app481809.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now playing text
				}
			else if ("com.mivorio.dev476632.app481809.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev476632.app481809.extra.TRACK_INDEX", -1);
				// The service has moved to another track and the screen follows it, unless the
				// service is on another playlist. loadTrack leaves everything unchanged when the
				// playlist has no item at that index.
				if (index != trackIndex && (audioService == null || playlist == null || playlist.isSamePlaylist(audioService.getPlaylist()))) {
					loadTrack(index);
					}
	       		}
			else if ("com.mivorio.dev476632.app481809.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound, so a broadcast that arrives before the
				// connection leaves the status alone.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
					}
				}
			}
		}

	/**
	 * Follows the file downloader's broadcasts and ignores any whose FROM_URI is not the shown
	 * item's URL. A known total shows "x of y" text and a progress bar; an unknown total, sent as
	 * 0, shows only the bytes received.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long downloadedBytes = intent.getLongExtra("com.mivorio.dev476632.app481809.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app481809.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatDownloadProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts pass through toProgressUnits before they set the int
						// max and progress of the bar. The bar hides once the downloaded units
						// reach the total.
						int downloadedBytesInt = TimeFormatter.toProgressUnits(downloadedBytes);
						int totalBytesInt = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) 
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytesInt);
							downloadProgress.setProgress(downloadedBytesInt);
							downloadProgress.setVisibility(downloadedBytesInt < totalBytesInt ? View.VISIBLE : View.GONE);
							}
						}
					else
						setStatusText(TimeFormatter.formatDownloadedBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize))); 
					updateMenuItems();
					}
				}
			else if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
    				hideDownloadProgress();
			  		updateMenuItems();
					}
				}
			else if ("com.mivorio.dev476632.app481809.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
    				// A non-empty error message is shown in full; without one the generic ERROR
    				// label is used.
    				String message = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE");
    				if (message != null && message.length() > 0)
    					setStatusText(context.getString(R.string.error_message, message));
    				else
    					showCacheStatus(CacheItem.CacheState.ERROR);
    				hideDownloadProgress();
					updateMenuItems();
					}
				}
			}

		}

	/**
	 * Follows the cache service's broadcasts. Apart from LOADED, which names a cache file, each
	 * action is applied only when its URL or file matches the shown item.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FILENAME");
				if (filename != null) {
					// Either of the two cache files this screen selects can change what is cached,
					// so loading either one refreshes the menus.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast13121_cache.dat")) {
					 	updateMenuItems();
						}
					}
				}
			else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
	    			if (fromUri.equals(getCurrentFile())) {
						// Update context and options menus
				 		updateMenuItems();
	        			}
					}
				}
			else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app481809.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an already-cached file are handled alike: the progress
				// bar hides, the menus offer delete instead of download, and DOWNLOADED is stored
				// together with the playback position when the audio service is bound.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
	    			if (fromUri.equals(getCurrentFile())) {
		    			hideDownloadProgress();
						// Update context and options menus
				 		updateMenuItems();
				 		showCacheStatus(CacheItem.CacheState.DOWNLOADED);
				 		saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	        			}
					}
				}
			else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
	    			if (fromUri.equals(getCurrentFile())) {
						// "Deleted" shows for 4500 ms, then the status goes back to playing or
						// paused from the service, or else to the cache state of the file. The
						// menus refresh when the delay ends.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
				            handler.postDelayed(new Runnable() {
				        		
				            	@Override
				            	public void run() {
						        	if (audioService != null) {
							        	if (audioService.isPlaying()) {
							        		showCacheStatus(CacheItem.CacheState.PLAYING);
							        		}
							        	else if (audioService.isPaused())
							        		showCacheStatus(CacheItem.CacheState.PAUSED);
							        	else if (audioCacheService != null) {
							        		showCacheStatus(audioCacheService.getState(getCurrentFile()));
							        		}
							        	}
						        	else if (audioCacheService != null) {
						        		showCacheStatus(audioCacheService.getState(getCurrentFile()));
						        		}
								 		updateMenuItems();
				            		}
				            	}, 4500);
							}
						Toast.makeText(Podcast13121_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	    				}
					}
				}
			else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
	    			if (fromUri.equals(getCurrentFile())) {
	    				showCacheStatus(CacheItem.CacheState.CANCELLED);
						// Update context and options menus
				 		updateMenuItems();
	    				}
					}
				}
			else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
	    			if (fromUri.equals(getCurrentFile())) {
	    				String message = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.ERROR_MESSAGE");
	    				if (message != null && message.length() > 0)
	    					setStatusText(context.getString(R.string.error_message, message));
	    				else
	    					showCacheStatus(CacheItem.CacheState.ERROR);
						// Update context and options menus
				 		updateMenuItems();
	    				}
					}
				}
			else if ("com.mivorio.dev476632.app481809.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// status must name a CacheState constant, as Enum.valueOf throws on an unknown
				// name; a null status is skipped.
				String changedFileName = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.FILE");
				if (changedFileName != null && changedFileName.length() > 0) {
	    			if (changedFileName.equals(getCurrentFile())) {
	    				String status = intent.getStringExtra("com.mivorio.dev476632.app481809.extra.STATUS");
	    				if (status != null) {
		    				CacheItem.CacheState newState = CacheItem.CacheState.valueOf(status);
	    					showCacheStatus(newState);
							// Update context and options menus
					 		updateMenuItems();
	    					}
	    				}
					}
				}
			}

		}

	/**
	 * Each tick flips the current-time label between visible and invisible, making the time blink
	 * while playback is stopped, preparing or running. BlinkTimer decides when the ticks come.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (timeCurrentText != null) {
	        		timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); 
	        		blinkVisible = !blinkVisible;
		            }
		        }
		});

	/**
	 * Looks up the seek bar on every call, since onStop drops it, and does nothing until the audio
	 * service is bound. When the service has this playlist's track loaded, the bar shows the live
	 * duration and position and, while playing, starts progressUpdater after 1000 ms. Otherwise it
	 * shows the position saved in the cache for the shown item, or 0. Finally the play controls
	 * show pause only when the service is playing this track.
	 */
	private void setupSeekBar() {
    	// Setup and start the seek bar progress updates
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
        	boolean isTrackLoaded = false;
        	boolean isPlaylistLoaded = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        	if (isPlaylistLoaded)
        		isTrackLoaded = audioService.trackIndex == trackIndex;
        	if (audioService.isTrackLoaded() && isTrackLoaded) {
				seekBar.setMax(audioService.getDuration());
			    int position = audioService.getPosition();
			    if (position > 0) {
			    	seekBar.setProgress(position);
			    	setCurrentTime(TimeFormatter.formatPosition(position));
			    	}
			    else {
			    	seekBar.setProgress(0);
			    	setCurrentTime("0:00");
			    	}
			    int duration = audioService.getDuration();
			    String totalTimeStr;
			    if (duration > 0)
			    	totalTimeStr = TimeFormatter.formatPosition(duration);
			    else
			    	totalTimeStr = "0:00";
				setTotalTime(totalTimeStr);
			    if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
			    	}
	        	}
	        else {
		        AudioItem item = null; 
	        	if (playlist != null)
	        		item = playlist.getTrack(trackIndex);
			    if (audioCacheService != null && item != null) {
				    // Example: a saved progress of 125000 puts the bar at 125000 and shows the
				    // text TimeFormatter.formatPosition gives for it, while 0 shows "0:00".
				    int position = audioCacheService.getProgress(item.url);
				    if (position > 0) {
				    	seekBar.setProgress(position);
				    	setCurrentTime(TimeFormatter.formatPosition(position));
				    	}
				    else {
				    	seekBar.setProgress(0);
				    	setCurrentTime("0:00");
				    	}
			        }
			    else {
		        	seekBar.setProgress(0);
			        }
	        	}

	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        	
	        	@Override
	        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        		// User drags seek the service only when it is on this track. The time text and
	        		// saved progress update in any case, so a later play starts from the dragged
	        		// spot, because startPlayback reads the bar.
	        		if (fromUser && audioService != null) {
			        	boolean isPlaylistLoaded = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			        	boolean isTrackLoaded = false;
			        	if (isPlaylistLoaded)
			        		isTrackLoaded = audioService.trackIndex == trackIndex;
			        	if (isTrackLoaded)
			        		audioService.seekTo(progress);
		        		setCurrentTime(TimeFormatter.formatPosition(progress));
		        		if (audioCacheService != null)
		        			audioCacheService.setProgress(getCurrentFile(), progress);
	        			}
	                }

	        	@Override
	        	public void onStartTrackingTouch(SeekBar seekBar) {
	                }

	        	@Override
	        	public void onStopTrackingTouch(SeekBar seekBar) {
	         		}
		        });
        	boolean isPlaying = false;
        	if (audioService.isPlaying() && isTrackLoaded)
        		isPlaying = true;
			updatePlayControls(isPlaying);
        	}
        }

	/**
	 * Refreshes the bar once per second while the service is on this track. It reposts itself only
	 * while the service is playing, so a pause ends the chain and setupSeekBar must start it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
	        	boolean isPlaylistLoaded = false;
	        	if (playlist != null)
	        		isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
	        	boolean isTrackLoaded = false;
	        	if (isPlaylistLoaded)
	        		isTrackLoaded = audioService.trackIndex == trackIndex;
	        	if (isTrackLoaded) {
				    int position = audioService.getPosition();
				    if (position > 0) {
				    	seekBar.setProgress(position);
				    	setCurrentTime(TimeFormatter.formatPosition(position));
				    	}
				    else {
				    	seekBar.setProgress(0);
				    	setCurrentTime("0:00");
				    	}
	        		}
	        	
	     		if (audioService.isPlaying()) 
	     			seekBar.postDelayed(this, 1000);
				}
			}
	    };

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {

		    @Override
    		public void onClick(View v) {
		    	pausePlayback();
    			}
    		};
    		
	private View.OnClickListener playClickListener = new View.OnClickListener() {

		    @Override
    		public void onClick(View v) {
				startPlayback(playerMode);
	    		getActivityTitleForAnalytics();
    			}
    		};
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			// Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);

	    }

	/**
	 * "Track" is the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the current track index
		savedInstanceState.putInt("Track", trackIndex);
		}

		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	
        // References to these items are kept so that updateMenuItems and updateGoToTrackItem can
        // change their visibility later without searching the menu again.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
	    	
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			}
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		item.setIcon(R.drawable.ic_share_black_24dp);
        		}
	    	}
        else 
		    menu.removeItem(R.id.share);
	    		
		return super.onCreateOptionsMenu(inflater, menu, true);
	    	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track shows only when the service holds this playlist and its current index is a
		// different, valid track. Without a playlist or a bound service it is hidden.
		if (goToTrackItem != null) {
			boolean isSameTrack = true;
			if (playlist != null && audioService != null) {
				isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int newTrackIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isSameTrack && newTrackIndex != -1 && newTrackIndex != trackIndex);
				}
			else
				goToTrackItem.setVisible(false);
			}

	    // Download shows for a downloadable, uncached item whose state is not queued, downloading,
	    // downloaded or playing. Cancel shows for a downloadable, uncached item that is queued or
	    // downloading, and delete shows once the file is cached. Without the cache service or a
	    // playlist all three are hidden.
	    if (downloadEnabled && audioCacheService != null && playlist != null) {
			boolean isDownloadable = false;
		    String uri = getCurrentFile();
		    AudioItem item = playlist.getTrack(trackIndex);
	        if (item != null && item.isDownloadable() && !audioCacheService.hasFile(uri))
	        	isDownloadable = true;
	
	        // Download item is hidden if not isDownloadable or already queued or downloading or completed
		    if (downloadItem != null)
		    	downloadItem.setVisible(isDownloadable && isDownloadable(uri));
	    	if (cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
	    	if (deleteItem != null)
		    	deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.hasFile(getCurrentFile()));
	    	}
	    else {
	    	if (downloadItem != null)
		    	downloadItem.setVisible(false);
	    	if (cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(false);
	    	if (deleteItem != null)
		    	deleteItem.setVisible(false);
	    	}
	    
		return super.onPrepareOptionsMenu(menu);
	    }
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		
		switch (item.getItemId())
		{
		case R.id.share:
	    	// The shared text starts as the activity title, becomes the track summary when a track
	    	// exists and becomes empty when the playlist has no item at trackIndex. Example: title
	    	// T, artist A, album B and an unparseable date give "T (A, B) " plus the URL, because
	    	// a date that fails to parse is dropped.
	    	String text = getTitle().toString();
	    	if (playlist != null) {
	    		AudioItem track = playlist.getTrack(trackIndex); 
	        	if (track != null) {
	        		String songTitle = track.title;
					String songArtist = track.artist;
	        		String songAlbum = track.album;
	        		String songDate = track.date;
	        		boolean hasSongArtist = (songArtist != null && songArtist.length() > 0);
	        		boolean hasSongAlbum = (songAlbum != null && songAlbum.length() > 0);
	        		boolean hasSongDate = (songDate != null && songDate.length() > 0);
	        		text = songTitle;
	        		if (hasSongArtist || hasSongAlbum || hasSongDate) {
		        		text += " (";
		        		if (hasSongArtist) {
		        			text += songArtist;
		        			if (hasSongAlbum)
		        				text += ", " + songAlbum;
		        			if (hasSongDate) {
		        				Date date = DateParser.parse(songDate);
		        				if (date != null)
		        					text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}
		        		else if (hasSongAlbum) {
		        			text += songAlbum;
		        			if (hasSongDate) {
		        				Date date = DateParser.parse(songDate);
		        				if (date != null)
		        					text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}
		        		else if (hasSongDate) {
	        				Date date = DateParser.parse(songDate);
	        				if (date != null)
	        					text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        			}
		        		text += ")";
		        		}
		        	text += " ";
		        	text += track.url;
	        		}
	        	else {
	        		text = "";
	        		}
		    	}
	    	intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
	    	startActivity(intent);
			return true;
			
		case R.id.stop:
			// Stop and rewind act only when the service holds this playlist, so they cannot touch
			// another playlist's playback.
			if (isPlaylistActive()) {
		        intent = new Intent("com.mivorio.dev476632.app481809.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    	startService(intent);
		    	}
			return true;

		case R.id.rewind:
			if (isPlaylistActive()) {
		    	// The service and the playlist share the playlist, so its current track is the one
		    	// being rewound and that item's saved progress is cleared. The bar resets only
		    	// when the service is on the shown track, since it may be on another item of the
		    	// playlist.
		    	audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
		    		AudioItem currentItem = playlist.getCurrentTrack();
			        if (currentItem != null)
			        	audioCacheService.setProgress(currentItem.url, 0);
	        	}
		    	if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
		    		}
		    	}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Loads the playlist's current index, the track the service last selected, or
				// shows a toast when there is none.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
    				loadTrack(index);
					}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
    			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			return true;

		case R.id.download:
	        // A bound cache service downloads directly. Otherwise a DOWNLOAD intent starts the
	        // service, with AUTOPLAY false so the episode is only stored. Delete below falls back
	        // to an intent the same way; cancel needs the bound service.
	        if (audioCacheService != null) {
	        	audioCacheService.download(getCurrentFile(), false);
	    		}
	        else {
		        intent = new Intent("com.mivorio.dev476632.app481809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev476632.app481809.extra.AUTOPLAY", false);
				startService(intent);
		    	}

	        return true;
		    
		case R.id.cancel_download:
	        if (audioCacheService != null) {
	        	audioCacheService.cancelDownload(getCurrentFile());
	    		}
			return true;
		    
		case R.id.delete:
	        if (audioCacheService != null) {
	        	audioCacheService.deleteCachedFile(getCurrentFile());
	    		}
	        else {
		        intent = new Intent("com.mivorio.dev476632.app481809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", getCurrentFile());
				startService(intent);
		    	}
	    	return true;
		    
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
    		startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
	    	}
    	}	    
	
	/**
	 * True when the bound service holds the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}
	
	/**
	 * Because getCurrentFile returns "" when nothing is shown, broadcasts with an empty or missing
	 * URL never match.
	 */
	private boolean isCurrentFile(String fromUri) {
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
		}
	
	/**
	 * URL of the item at trackIndex, or "" when there is no playlist or no such item.
	 */
	private String getCurrentFile() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getTrack(trackIndex);
			if (item != null) {
				uri = item.url;
				}
			}
		return uri;
		}
	
	/**
	 * Returns NONE while the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String fromUri) {
		if (audioCacheService != null) {
	        return audioCacheService.getState(fromUri);
			}
		return CacheItem.CacheState.NONE;
		}
	
	/**
	 * The cache's own state wins unless it is NONE. Example: with PLAYING as the default, a cache
	 * state of DOWNLOADED gives DOWNLOADED, and a state of NONE gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState defaultState) {
    	CacheItem.CacheState newState = CacheItem.CacheState.NONE;
    	if (audioCacheService != null) {
    		newState = audioCacheService.getState(fromUri);
        	}
    	if (newState == CacheItem.CacheState.NONE)
    		newState = defaultState;
		return newState;
		}
	
	// Store the cache status, together with the playback position when it is known
	private void saveCacheStatus(String fromUri, CacheItem.CacheState status) {
		if (fromUri != null && audioCacheService != null && playlist != null) {
			int position;
			if (audioService != null)
				position = audioService.getPosition();
			else
				position = -1;
			if (position != -1) {
				audioCacheService.setProgress(fromUri, position, status);
				return;
				}
			audioCacheService.setState(fromUri, status);
			}
		}
	
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		}
	
	/**
	 * False while the cache service is unbound. Otherwise it is true for any state but queued,
	 * downloading, downloaded and playing.
	 */
	private boolean isDownloadable(String fromUri) {
		boolean isDownloadable = false;
        if (audioCacheService != null) {
		    CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
		    if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING)
		    	isDownloadable = true;
			}
		return isDownloadable;
		}
	
	private boolean isQueuedOrDownloading(String fromUri) {
		boolean isQueuedOrDownloading = false;
        if (audioCacheService != null) {
		    CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
		    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
		    	isQueuedOrDownloading = true;
			}
		return isQueuedOrDownloading;
		}
	
	/**
	 * Unlike isQueuedOrDownloading, a queued file does not count here; updateMenuItems uses this
	 * one for the cancel item.
	 */
	private boolean isDownloading(String fromUri) {
		boolean isDownloading = false;
        if (audioCacheService != null) {
		    CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
		    if (cacheState == CacheItem.CacheState.DOWNLOADING)
		    	isDownloading = true;
			}
		return isDownloading;
		}
	
	/**
	 * Changes an item's visibility only when it differs from the current one, and invalidates the
	 * options menu only then. Progress broadcasts that arrive many times a download therefore do
	 * not rebuild an unchanged menu.
	 */
	private void updateMenuItems() {
    	boolean supportInvalidate = false;
		if (audioCacheService != null && playlist != null) {
		    String uri = getCurrentFile();
	
		    AudioItem item = playlist.getTrack(trackIndex);
		    boolean isDownloadable = false;
	        if (item != null && item.isDownloadable() && !audioCacheService.hasFile(uri))
	        	isDownloadable = true;
	
	        boolean mustInvalidate = false;
		    if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloadable(uri);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					mustInvalidate = true;
					}
		    	}
		    
		    if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloading(uri);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					mustInvalidate = true;
					}
		    	}

		    if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isDownloadable() && audioCacheService.hasFile(getCurrentFile());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					mustInvalidate = true;
					}
		    	}
		    
		    supportInvalidate = mustInvalidate;
	        }
		else {
			boolean mustInvalidate = false;
			
		    if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				mustInvalidate = true;
		    	}
		    
		    if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				mustInvalidate = true;
		    	}

		    if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				mustInvalidate = true;
		    	}

		    supportInvalidate = mustInvalidate;
			}
		
		if (supportInvalidate)
 			supportInvalidateOptionsMenu();
		}
	    

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // Every entry below needs the cache service and a playlist; without them the menu has only
	    // its header.
	    if (menu == null) return;
	    
	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    
        // A downloadable item not yet cached gets download entries, cancel while queued or
        // downloading, and stream when its state is not streaming, downloading, downloaded,
        // playing or paused. Pause and stop appear only when the service is on this track.
        if (audioCacheService != null && playlist != null) {
    	    AudioItem item = playlist.getTrack(trackIndex);
		    if (item != null && item.isDownloadable() && !audioCacheService.hasFile(getCurrentFile())) {
		    	
		        if (downloadEnabled && isDownloadable(getCurrentFile())) {
		        	addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		        	addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
		    	    }
		        
		        if (isQueuedOrDownloading(getCurrentFile())) {
		        	addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		        	}
		    
			    CacheItem.CacheState cacheState = getCacheStatus(getCurrentFile());
			    boolean isLoadable = false;
		        if (audioCacheService != null) {
				    if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED)
				    	isLoadable = true;
			    	}

			    if (isLoadable) {
	        		addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			    	}
			    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
		     		addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
	            	}
		    	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    		addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
	            	}
		    	}
		    else if (audioService == null) {
	    	    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
		        	addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
	    	    	}
	    		}
	    	else {
	    	    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
		        	addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
	    	    	}
	        	if (isPlayingCurrentTrack() && audioService.isPlaying()) {
	        		addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
	            	}
	        	if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	        		addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
	            	}
	    		}
		    
		    // Rewind appears only once the bar has moved past 0, since at 0 there is nothing to
		    // rewind.
		    if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
		    		}
		    	}
	    
			if (audioCacheService.hasFile(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
				}

		    }
		}
	
	/**
	 * Skips an id already present, so an entry added by the superclass or by an earlier branch is
	 * not listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, textId);
		}
	
	/**
	 * Ids of the context entries added in onCreateContextMenu and matched in
	 * onContextItemSelected; any other id goes to the superclass.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_STREAM = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_REWIND = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE = 19;
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) 
	    {
		    case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY: {
		        if (playlist != null) {
		        	AudioItem item = playlist.getTrack(trackIndex);
		        	if (item != null) {
			        	// A fresh request code gives each download its own PendingIntent;
			        	// PendingIntents with the same request code and an equal intent are
			        	// reused. The cache service fires this intent to start playback after the
			        	// download.
			        	int requestCode = PendingRequestCodes.next();
			        	PendingIntent autoPlayIntent = Podcast13121.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
			        	if (audioCacheService != null) {
				        	audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
				    		}
				        else {
					        Intent intent = new Intent("com.mivorio.dev476632.app481809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev476632.app481809.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev476632.app481809.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
					    	}
				        getActivityTitleForAnalytics();
				        } 
		        	}
		        return true;
		        }
		    case CONTEXT_MENU_ITEM_DOWNLOAD: {
		        if (audioCacheService != null) {
		        	audioCacheService.download(getCurrentFile(), false);
		    		}
		        else {
			        Intent intent = new Intent("com.mivorio.dev476632.app481809.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev476632.app481809.extra.AUTOPLAY", false);
					startService(intent);
			    	}
		        return true;
		        }
		    case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
		        if (audioCacheService != null) {
		        	audioCacheService.cancelDownload(getCurrentFile());
		    		}
		        return true;
		        }
		    case CONTEXT_MENU_ITEM_DELETE: {
		        if (audioCacheService != null) {
		        	audioCacheService.deleteCachedFile(getCurrentFile());
		    		}
		        else {
			        Intent intent = new Intent("com.mivorio.dev476632.app481809.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev476632.app481809.extra.FROM_URI", getCurrentFile());
					startService(intent);
			    	}		        
				return true;
		        }
		    case CONTEXT_MENU_ITEM_STREAM: {
			    // Stream ignores the preferred mode and forces STREAM, so an uncached item plays
			    // without being downloaded first.
			    startPlayback(PlayerMode.STREAM);
	    		getActivityTitleForAnalytics();
			    return true;
		    	}
		    case CONTEXT_MENU_ITEM_PLAY: {
			    startPlayback(playerMode);
	    		getActivityTitleForAnalytics();
			    return true;
		    	}
		    case CONTEXT_MENU_ITEM_PAUSE: {
			    if (isPlayingCurrentTrack())
			    	pausePlayback();
			    return true;
		    	}
		    case CONTEXT_MENU_ITEM_STOP: {
		        if (audioService != null) {
		        	if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				        Intent intent = new Intent("com.mivorio.dev476632.app481809.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				    	startService(intent);
			           	}
		        	}
			    return true;
		    	}
		    case CONTEXT_MENU_ITEM_REWIND: {
		        if (audioService != null) {
		        	if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
		            	audioService.seekTo(0);
        				if (audioCacheService != null && playlist != null) {
				    		AudioItem item = playlist.getCurrentTrack();
					        if (item != null)
					        	audioCacheService.setProgress(item.url, 0);
			        	}
		            	if (getSeekBar() != null && isPlayingCurrentTrack()) {
	        				seekBar.setProgress(0);
		    				setCurrentTime("0:00");
			            	}
		           		}
		        	}
			    return true;
		    	}
	    	}
	    return super.onContextItemSelected(menuItem);
		}
		
	/**
	 * STOPPED and READY show an empty status line; every other state shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
    	if (statusText == null) {
    		statusText = findViewById(R.id.status_text);
    		}
    	if (statusText != null) {
    		if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
    			statusText.setText("");
    		else
    			statusText.setText(status.getLabel(this));
    		}
		}

	private void setStatusText(String text) {
    	if (statusText == null) {
    		statusText = findViewById(R.id.status_text);
    		}
    	if (statusText != null) {
    		statusText.setText(text);
    		}
		}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
	    	CacheItem.CacheState status = audioCacheService.getState(uri);
			showCacheStatus(status);
			}
		}
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
		}
	
	private void setCurrentTime(String currentTimeStr) {
		if (timeCurrentText == null)
			timeCurrentText = findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTimeStr);
			}
		}

	private void setTotalTime(String totalTimeStr) {
		if (timeTotalText == null)
			timeTotalText = findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setText(totalTimeStr);
			}
		}

	private void hideDownloadProgress() {
		if (downloadProgress == null) 
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null) {
		    downloadProgress.setVisibility(View.GONE);
			}
		}

	/**
	 * Only a positive saved position moves the bar; 0 or no entry leaves it as it is.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
		    int progress = audioCacheService.getProgress(uri);
		    if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatPosition(progress));
	    		}
	    	}
		}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
	    	}
		return 0;
		}
	
	private void resetProgress() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
			}
		setCurrentTime("0:00");
		}
	
	/**
	 * Does the same work as the STATE_CHANGED handler for the state the service reports now,
	 * without the track checks, for when a track has just been shown. Preparing returns early, so
	 * only the buffering text can replace the status.
	 */
	private void syncWithService() {
        if (audioService != null) {
			updatePlayControls(audioService.isPlaying());
        	AudioService.PlaybackState newState = audioService.getPlaybackState();
        	CacheItem.CacheState newCacheState = CacheItem.CacheState.NONE;
        	if (newState == AudioService.PlaybackState.Playing) {
        		setupSeekBar();
        		startBlinking();
	        	newCacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
        		}
        	else if (newState == AudioService.PlaybackState.Paused) {
        		stopBlinking();
        		newCacheState = CacheItem.CacheState.PAUSED;
        		}
    		else if (newState == AudioService.PlaybackState.Stopped) {
    			resetProgress();
        		startBlinking();
        		newCacheState = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
        		}
			else {
				if (newState == AudioService.PlaybackState.Preparing) {
	        		startBlinking();
	        		if (playlist != null) {
						AudioItem item = playlist.getTrack(trackIndex);
	        			if (item != null) {
	        					if (item.isDownloadable()) {
	        						if (audioCacheService == null || !audioCacheService.hasFile(item.url)) {
	        							setStatusText(getString(R.string.buffering));
	        							}
	        						}
	        					}
	        				}
					}
        		return;
				}
        	showCacheStatus(newCacheState);
        	}
		}

	/**
	 * Needs the time label to be looked up already; setCurrentTime does that, so blinking does not
	 * start before the first time is shown.
	 */
	private void startBlinking() {
		if (blinkTimer != null && timeCurrentText != null) {
    		blinkTimer.start();
    		timeCurrentText.setVisibility(View.VISIBLE);
    		}
		}
	
	private void stopBlinking() {
		if (blinkTimer != null)
    		blinkTimer.stop();
		}

	@Override
    public void onStart() {
        super.onStart();
        // The playlist comes from Podcast13121_PlaylistManager only when none is held, so one
        // adopted from the service survives a stop and start.
        if (playlist == null) {
        	playlist = Podcast13121_PlaylistManager.getCurrentPlaylist();
            }
        
        // Check whether we're being recreated or if the parent has requested a new track index for this activity
        if (playlist != null) {
        	int index = -1;
    		if (trackIndex != -1) {
    			index = trackIndex;
    			loadTrack(index);
    			}
    		else {
    			Intent intent = getIntent();
    			if (intent != null) {
        			// (Re)display track
    				index = intent.getIntExtra("TRACK_INDEX", -1);
    				if (index != -1) {
		    			loadTrack(index);
    					}
    				}
    			}
        	}
        
    	playerMode = PodcastPreferences.getPlayerMode(this);

    	// The audio service is only bound here, not started; BIND_AUTO_CREATE creates it. It is
    	// started once playback begins, through startAndBindService.
    	if (!audioServiceConnected && !audioServiceBindRequested) {
	        audioServiceBindRequested = true;
	    	Intent intent = new Intent("com.mivorio.dev476632.app481809.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app481809.extra.PLAYER_TYPE", 2);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    	}
    	
    	// The cache service is started and then bound, so it outlives this activity. When already
    	// bound, the shared and episode caches are selected again, since another screen may have
    	// selected a different cache meanwhile.
    	if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
	    	Intent intent = new Intent("com.mivorio.dev476632.app481809.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
	    	bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    	}
	    else if (cacheBound) {
	    	if (audioCacheService != null) {
	    		audioCacheService.preload("audio_cache.dat");
	    		audioCacheService.selectCache("Podcast13121_cache.dat");
	    		}
	    	}

        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so a start and stop cycle never registers one twice.
        if (audioServiceReceiver == null) {
        	IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev476632.app481809.broadcast.STATE_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev476632.app481809.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev476632.app481809.broadcast.POSITION_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev476632.app481809.broadcast.TRACK_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev476632.app481809.broadcast.ERROR");
	        audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
    	    if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
	    	}
        
        if (fileDownloaderReceiver == null) {
        	IntentFilter downloadIntentFilter = new IntentFilter("com.mivorio.dev476632.app481809.FileDownloader.broadcast.DOWNLOADED");
	        downloadIntentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.PROGRESS");
	        downloadIntentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.CANCELLED");
	        downloadIntentFilter.addAction("com.mivorio.dev476632.app481809.FileDownloader.broadcast.ERROR");
	        downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	fileDownloaderReceiver = new FileDownloaderReceiver();
    	    if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
	    	}
        
        if (audioCacheServiceReceiver == null) {
        	IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADED");
        	cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.LOADED");
        	cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.DOWNLOADING");
        	cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.STATUS_CHANGE");
 	        cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.DELETED");
	        cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.CANCELLED");
	        cacheIntentFilter.addAction("com.mivorio.dev476632.app481809.AudioCache.broadcast.ERROR");
	        cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioCacheServiceReceiver = new AudioCacheServiceReceiver();
    	    if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
	    	}

    	// Does nothing until the audio service connects, because it needs the bound service;
    	// onServiceConnected calls it again.
    	setupSeekBar();
		}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
        }
	
	@Override
    public void onStop() {
		super.onStop();

		// Must run before the cache reference is dropped below, or there would be no service to
		// save through.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		
        // Unbind from the service
        if (audioServiceConnected || audioServiceBindRequested) {
        	unbindService(audioConnection);
        	audioServiceConnected = false;
        	audioServiceBindRequested = false;
    	    audioService = null;
        	}

        if (cacheBound || cacheBindRequested) {
        	unbindService(cacheConnection);
        	cacheBound = false;	
        	cacheBindRequested = false;	
    	    audioCacheService = null;
        	}

        if (audioServiceReceiver != null) {
    	    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    	    audioServiceReceiver = null;
	    	}
        
        if (fileDownloaderReceiver != null) {
    	    localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
    	    fileDownloaderReceiver  = null;
	    	}
        
        if (audioCacheServiceReceiver != null) {
    	    localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    	    audioCacheServiceReceiver = null;
	    	}
        
        // These view references are dropped so the next use looks them up again from the layout.
        statusText = null;
        seekBar = null;
        }

	@Override
	public void onPause() {
		super.onPause();
		}

	@Override
	public void onResume() {
		super.onResume();
		}
	
	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces the stored one so later getIntent calls see it. The playlist is
		// replaced only when the manager has one, and -1 leaves the shown track unchanged.
		if (intent != null) {
			// Check if the parent has requested a new track index for this activity
			setIntent(intent);
			Playlist newPlaylist = Podcast13121_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
			}
		}
		
	@Override
	public void onBackPressed() {
        finish();
		super.onBackPressed();
		}
	
	/**
	 * An index with no item is ignored and leaves trackIndex as it was. Otherwise the title, the
	 * "x of y" position, the relative date, the description, cache status, saved position and
	 * duration are shown, then the menus and play controls catch up with the services.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getTrack(index);
			if (item != null) {
				// Update activity's track index
				trackIndex = index;
				
	        	String title = item.title;

	        	String date = item.date;
	        	String info;
	        	if (date != null && date.length() > 0) {
		        	Date d = DateParser.parse(date);
		        	if (d != null) {
				        Date now = new Date();
						// Parsed dates show relative to now with abbreviated units and months; a
						// date that fails to parse shows as stored, and an empty one hides the
						// date line.
						info = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		        		}
		        	else {
		        		info = item.date;
		        		}
		        	}
			    else {
			    	info = "";
			    	}
	        	
	        	String summary = item.description;
	        	TextView t = findViewById(R.id.title_text);
		        if (t != null) {
			        t.setText(title);
			        }
		        
			    t = findViewById(R.id.track_text);
			    if (trackIndex != -1 && playlist != null) {
	        		// The position is shown from 1. For example, index 0 in a playlist of 12 items
	        		// passes 1 and 12 to the x_of_y format.
	        		String xy = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (t != null) {
		    			t.setText(xy);
		    			t.setVisibility(View.VISIBLE);
						}
        			}
			    else {
			    	if (t != null) {
				    	t.setVisibility(View.GONE);
						}
			    	}

			    t = findViewById(R.id.date_text);
			    if (info != null && info.length() > 0) {
					if (t != null) {
				    	t.setText(info);
		    			t.setVisibility(View.VISIBLE);
						}
			    	}
			    else {
			    	if (t != null) {
			    		t.setVisibility(View.GONE);
						}
			    	}

			    t = findViewById(R.id.description_text);
		        if (t != null) {
		            if (summary == null)
		                summary = getString(R.string.no_description);
		    		t.setText(summary);
		        	}

			    TextView artistHeading = findViewById(R.id.artist_heading);
		        View line = findViewById(R.id.artist_line);
			    TextView artistText = findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (artistHeading != null)
				    	artistHeading.setVisibility(View.VISIBLE);
				    if (line != null)
					    line.setVisibility(View.VISIBLE);
				    if (artistText != null) {
				    	artistText.setText(artistName);
				    	artistText.setVisibility(View.VISIBLE);
				    	}
					}
				else {
					if (artistHeading != null)
				    	artistHeading.setVisibility(View.GONE);
				    if (line != null)
					    line.setVisibility(View.GONE);
				    if (artistText != null) {
				    	artistText.setVisibility(View.GONE);
				    	}
					}
		        
				String uri = item.url;
				updateCacheStatus(uri);
				
				// The download bar stays visible only while this item is downloading; switching to
				// a track that isn't downloading hides a bar left over from the previous one.
				boolean hideDownloadProgress = getCacheStatus(uri) != CacheItem.CacheState.DOWNLOADING;
			    if (hideDownloadProgress) {
			    	hideDownloadProgress();
			    	}

			    restoreProgress(uri);
		        
		        // Item durations are in seconds and the bar works in milliseconds. A duration of
		        // 1800 sets the bar maximum to 1800000; a duration of 0 or less leaves the maximum
		        // and total time unchanged.
		        int duration = item.duration;
		        if (duration > 0) {
			        String totalTimeString = TimeFormatter.formatDuration(duration);
					setTotalTime(totalTimeString);
					if (getSeekBar() != null) {
						seekBar.setMax(duration * 1000);
				    	}
			    	}
				
				updateGoToTrackItem();

				updateMenuItems();

				// Runs after updateCacheStatus, so while the service is bound its live state
				// replaces the stored cache status.
				syncWithService();
				
				getActivityTitleForAnalytics();
				String analyticsTitle = "Podcast (";
		    	analyticsTitle += ColorUtils.getSwatchColor(this, parentIndex);
		    	analyticsTitle += ")";
				}
			}
		}

	/**
	 * Visible when the bound service holds this playlist and its current index differs from the
	 * shown track. The menu is invalidated only when the visibility changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean oldVisible = goToTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (oldVisible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
				}
			}
		}
		
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
		}
	
	}

/*
 * Soundboard playback service built on AudioService that turns soundboard action intents into the
 * base class's play, pause, skip, stop, rewind, URL and conditional play or pause operations. A
 * receiver registered from onCreate to onDestroy turns the audio-becoming-noisy broadcast into a
 * pause routed through the same onStartCommand dispatch. Audio focus is requested and abandoned
 * through focusHelper, and focusState prevents repeated requests or releases. On Android O and
 * later, one cached AudioFocusRequest is used for both. The track-progress, track-change and
 * cleanup hooks do nothing here.
 */
package com.mivorio.dev476632.app481809;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    protected AudioFocusRequest focusRequest = null;
    /**
     * The noisy broadcast fires when audio output is about to switch to the device speaker, for
     * example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed directly to onStartCommand rather than sent through the
                // system, so it runs synchronously and its component class plays no part in
                // routing.
                Intent intentNoisy = new Intent("com.mivorio.dev476632.app481809.soundboard.action.PAUSE", null, context, AudioService.class);
                intentNoisy.putExtra("com.mivorio.dev476632.app481809.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(intentNoisy, 0, 0);
            }

        }
    };

    @Override
    final void startPlayback(Intent startIntent) {
        // Restart the current sound from the beginning when it is already playing
        if(this.playbackState == AudioService.PlaybackState.Playing && this.playbackCommands != null && this.playbackCommands.supports(PlaybackCommands.PlaybackAction.SEEK_TO)) {
            this.playbackCommands.seekTo(0);
        }
        super.startPlayback(startIntent);
    }



    @Override
    protected final void onTrackProgress(String position, long id) {
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getForegroundType() {
        // This declares the media-playback foreground service type, which recent Android versions
        // require a foreground playback service to specify.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }
    @Override
    protected final void onTrackChanged(String entryId) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev476632.app481809.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev476632.app481809.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev476632.app481809.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev476632.app481809.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev476632.app481809.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // The request is built once and reused, because abandoning focus on O and later must pass
        // the same request that gained it. It asks for transient focus that may duck others and
        // accepts delayed grants. Ducking events go to focusHelper's listener instead of the
        // system lowering the volume.
        if(this.focusRequest == null) {
            this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusHelper).build();
        }

        return this.focusRequest;
    }

    @Override
    final void releaseAudioFocus() {
        // focusState changes only when focusHelper reports success, so a refused abandon leaves
        // the service marked Focused.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(this.focusState == AudioService.FocusState.Focused && this.focusHelper != null && this.focusHelper.abandonFocus(this.buildAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.NoFocus;
            }
        } else if(this.focusState == AudioService.FocusState.Focused && this.focusHelper != null && this.focusHelper.abandonFocus()) {
            this.focusState = AudioService.FocusState.NoFocus;
        }

    }

    @Override
    final void requestAudioFocus() {
        // Before O there is no request object, so focus is requested on the music stream; a
        // refused request leaves focusState unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(this.focusState != AudioService.FocusState.Focused && this.focusHelper != null && this.focusHelper.requestFocus(this.buildAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.Focused;
            }
        } else if(this.focusState != AudioService.FocusState.Focused && this.focusHelper != null && this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = AudioService.FocusState.Focused;
        }

    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        try {
            // The receiver is registered on the application context and paired with the unregister
            // in onDestroy; exceptions from either call are swallowed so creation and teardown
            // carry on.
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }

    }

    @Override
    protected final void onPauseCleanup() {
    }

    @Override
    protected final void onStopCleanup() {
    }

    @Override
    protected final void onSkipCleanup() {
    }

    @Override
    protected final void onRewindCleanup() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        // The notification shows the current title followed by the playing label in parentheses,
        // and the state is set to Playing before the player starts.
        String notificationText = this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")";
        this.updateNotificationText(notificationText);
        this.startPlayer();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent, which the system can deliver when it restarts a service, is ignored, and
        // so are unknown actions. START_NOT_STICKY stops the system from recreating the service
        // after it is killed unless intents are pending.
        if(startIntent != null) {
            String action = startIntent.getAction();
            if("com.mivorio.dev476632.app481809.soundboard.action.PLAY".equals(action)) {
                this.startPlayback(startIntent);
            } else if("com.mivorio.dev476632.app481809.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if("com.mivorio.dev476632.app481809.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if("com.mivorio.dev476632.app481809.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if("com.mivorio.dev476632.app481809.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if("com.mivorio.dev476632.app481809.soundboard.action.URL".equals(action)) {
                this.handleUrl(startIntent);
            } else if("com.mivorio.dev476632.app481809.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if("com.mivorio.dev476632.app481809.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(startIntent);
            }
        }

        return START_NOT_STICKY;
    }

}

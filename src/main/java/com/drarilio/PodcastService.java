/*
 * Keeps podcast and live-radio audio playing in a service that is both bound and started. It uses
 * an Android MediaPlayer for podcast streams and a TritonPlayer for the radio station, chosen by
 * radioMode. Clients bind through PodcastBinder and call setRadioMode, playSong, start, pause and
 * stop directly. Notification buttons come back through onStartCommand as intents carrying the
 * play, pause or dismiss action. Each of start, pause and stop reposts the one foreground
 * notification with a button that matches the new state. Audio focus and phone call changes pause
 * and resume through the same methods, using focusLossPaused and ongoingCall to resume only what
 * they paused.
 */
package com.drarilio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tritondigital.player.TritonPlayer;

public class PodcastService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    // media player
    private MediaPlayer player;

    /**
     * Created in playSong while in radio mode, and replaced each time playSong runs in that mode.
     */
    private TritonPlayer tritonPlayer;

    /**
     * Tracks radio playback by hand, so isPlaying and isRadioPlaying report this flag instead of
     * asking the TritonPlayer. Set in start and cleared in pause and stop.
     */
    private boolean tritonPlayerIsPlaying;

    /**
     * Station settings passed in the options bundle of each new TritonPlayer built by playSong.
     */
    private static final String DEFAULT_MOUNT = "BLZE_1";
    private static final String BROADCASTER = "DrariLio";
    private static final String STATION_NAME = "DrariLio";

    /**
     * Every startForeground call uses this id, so each call replaces the single notification
     * instead of adding another.
     */
    private static final int SERVICE_ID = 197001;

    private final IBinder podcastBind = new PodcastBinder();

    /**
     * Intent actions carried by the notification buttons and matched in handleIntent.
     */
    public static final String ACTION_DISMISS = "action_dismiss";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";

    /**
     * Decoded in onCreate, and again in buildNotification only if it is still null there.
     */
    private Bitmap largeIconBitmap;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when a call paused playback that was running, so the end of the call resumes just
     * that playback.
     */
    private boolean ongoingCall = false;

    /**
     * Chooses which player every control method acts on. It is false (podcast) until setRadioMode
     * changes it.
     */
    private boolean radioMode;

    /**
     * True while a transient loss of audio focus holds back playback that was playing.
     */
    private boolean focusLossPaused;

    /**
     * False from prepareAsync until the player's onPrepared. getDuration before that puts the
     * player in its error state.
     */
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whose getService hands out this instance.
        return podcastBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system will not call onRebind when clients bind again later.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent( intent );
        // START_STICKY has the system recreate the service after it is killed. That restart may
        // deliver a null intent, which handleIntent ignores.
        return START_STICKY;
    }

    private void handleIntent( Intent intent ) {
        if( intent == null || intent.getAction() == null  ) {
                return;
        }

        String action = intent.getAction();

        // Play is acted on only when nothing plays, and Pause only while playing. A stale or
        // repeated tap from an older notification therefore changes nothing.
        if( ACTION_DISMISS.equals(action) ) {
            pause();
            // true also removes the notification, so Dismiss leaves no controls behind.
            stopForeground(true);
        } else if( ACTION_PLAY.equals(action) && !isPlaying() ) {
            start();
            startForeground(SERVICE_ID, buildNotification(ACTION_PAUSE));
        } else if( ACTION_PAUSE.equals(action) && isPlaying()  ) {
            pause();
            startForeground(SERVICE_ID, buildNotification(ACTION_PLAY));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drarilio_icon);

        // initialize
        player = new MediaPlayer();
        initPodcastPlayer();

        // Registers the call state listener that onDestroy unregisters.
        callStateListener();
    }

    private void activateLockScreenControls() {
        // Shows the Pause button, matching the playing state that start has just entered.
        startForeground(SERVICE_ID, buildNotification(ACTION_PAUSE));
    }

    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent( getApplicationContext(), PodcastService.class );
        intent.setAction( intentAction );
        // All buttons share request code 1 and flags 0. Their differing intent actions keep the
        // PendingIntents distinct, so each button reaches onStartCommand with its own action.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder( icon, title, pendingIntent ).build();
    }

    private Notification buildNotification( String action ) {

        Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.setClass(this, DrariLioActivity.class);

        // Single-top reuses the activity when it is already on top instead of stacking another
        // copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        android.support.v7.app.NotificationCompat.MediaStyle style = new android.support.v7.app.NotificationCompat.MediaStyle();
        // Show both the play/pause and the dismiss buttons in the compact view
        style.setShowActionsInCompactView(0, 1);

        PendingIntent intent = PendingIntent.getActivity(this,
                0,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        if (largeIconBitmap == null )
            largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drarilio_icon);

        NotificationCompat.Builder playback = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIconBitmap)
                .setStyle(style)
                .setContentTitle("DrariLio")
                .setContentText(radioMode ? "Radio" : "Podcast")
                .setContentIntent(intent);

        // The argument names the button to show, so ACTION_PLAY gives a Play button for a paused
        // state. Added first, it is index 0 in setShowActionsInCompactView(0, 1).
        NotificationCompat.Action playPauseAction = generateAction(ACTION_PLAY.equals(action) ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                ACTION_PLAY.equals(action) ? "Play" : "Pause", action);
        playback.addAction(playPauseAction);
        playback.setStyle(style);

        // Added second, so it is index 1 in the compact view.
        NotificationCompat.Action dismissAction = generateAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", ACTION_DISMISS);
        playback.addAction(dismissAction);

        return playback.build();
    }

    public void initPodcastPlayer() {

        // The partial wake lock keeps the CPU running during playback with the screen off.
        // STREAM_MUSIC ties podcast volume to the media volume.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void setRadioMode( boolean radioMode ) {
        // stop() runs before radioMode is updated, so it stops the podcast MediaPlayer on entering
        // radio mode and the radio stream on leaving it.
        if( radioMode != this.radioMode ) {
            stop();
        }
        this.radioMode = radioMode;
    }

    /**
     * In radio mode this builds a new TritonPlayer without playing it. In podcast mode it releases
     * and replaces the MediaPlayer only when idle and prepares the new one asynchronously. The
     * prepared listener only records that it is ready, so sound starts only on a later start(). A
     * null stream leaves the old player in place.
     */
    public void playSong() {
        if( radioMode ) {
            Bundle playerOptions = new Bundle();
            playerOptions.putBoolean("targeting_location_tracking_enabled", true);
            playerOptions.putString("station_mount", DEFAULT_MOUNT);
            playerOptions.putString("station_broadcaster", BROADCASTER);
            playerOptions.putString("station_name", STATION_NAME);
            tritonPlayer = new TritonPlayer(getApplicationContext(), playerOptions);
        } else {
            if (AudioControlsData.getData().dataSourceStream != null) {
                try {
                    // A playing podcast keeps its player, so calling playSong during playback
                    // changes nothing. Only an idle player is released and replaced.
                    if (!isPlaying()) {
                        player.release();
                        player = new MediaPlayer();
                        initPodcastPlayer();
                        // Cleared before prepareAsync, so getDuration returns 0 until this new
                        // player reports ready.
                        prepared = false;
                        player.setOnPreparedListener(this);
                        player.setDataSource(getApplicationContext(), Uri.parse(AudioControlsData.getData().dataSourceStream));
                        player.prepareAsync();
                    }

                } catch (Exception ignore) {
                }
            }
        }
    }

    public void pause() {
        // Reposts the notification with Play before halting the active player. Radio is halted
        // with TritonPlayer.stop.
        startForeground(SERVICE_ID, buildNotification(ACTION_PLAY));
        tritonPlayerIsPlaying = false;
        if( radioMode ) {
            if(tritonPlayer != null) {
                tritonPlayer.stop();
            }
        } else if (player != null)
            try{ player.pause(); }
            catch (Exception ignore){}
    }

    public void start() {
        if( radioMode ) {
            UtilitiesAnalytics.logAnalytics(this, "PlayAudioLiveRadio", AudioControlsData.getData().currentRadioShow);
            // In radio mode a missing TritonPlayer is first built through playSong, so start alone
            // is enough to begin radio.
            if( tritonPlayer == null) {
                playSong();
            }
            tritonPlayer.play();
            tritonPlayerIsPlaying = true;
        } else {
            UtilitiesAnalytics.logAnalytics(this, "PlayAudioPodcast", AudioControlsData.getData().streamTitle);
        }
        if (player != null) {
            // Exceptions from player.start, such as an IllegalStateException from an unprepared or
            // released player, are swallowed.
            try {
                player.start();
            } catch (Exception ignore) {
            }
        }
        activateLockScreenControls();
    }

    /**
     * A stopped MediaPlayer cannot restart without preparing again. playSong(), which the audio
     * controls call after their stop, builds a new instance for that.
     */
    public void stop() {
        startForeground(SERVICE_ID, buildNotification(ACTION_PLAY));
        tritonPlayerIsPlaying = false;
        if( radioMode ) {
            if(tritonPlayer != null) {
                tritonPlayer.stop();
            }
        } else if (player != null)
            try {
                player.stop();
            } catch (Exception ignore) {
            }
    }

    /**
     * msec is a position in milliseconds from the start of the podcast stream.
     */
    public void seekTo(int msec) {
        if (player != null)
            player.seekTo(msec);
    }

    /**
     * Returns 0 when there is no player, no stream source, the player is not prepared, or the
     * player's state makes getDuration throw.
     */
    public int getDuration() {
        if (player != null)
            if (AudioControlsData.getData().dataSourceStream != null && prepared)
                try {
                    return player.getDuration();
                } catch (Exception e) {
                    return 0;
                }
            else
                return 0;
        else
            return 0;
    }

    /**
     * Milliseconds. Returns 0 when there is no player or its state makes the call throw.
     */
    public int getCurrentPosition() {
        if (player != null)
            try {
                return player.getCurrentPosition();
            } catch (Exception e) {
                return 0;
            }
        else
            return 0;
    }

    public boolean isPlaying() {
        // In radio mode with a TritonPlayer, the tracked flag is the answer. Otherwise the
        // MediaPlayer is asked, including in radio mode before any TritonPlayer exists.
        if( radioMode && tritonPlayer != null ) {
            return tritonPlayerIsPlaying;
        } else if (player != null)
            try {
                return player.isPlaying();
            } catch (Exception e) {
                return false;
            }
        else
            return false;
    }

    public boolean isRadioPlaying() {
        // Reports the radio flag whatever radioMode is.
        return tritonPlayerIsPlaying;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Compares against the current player, so a prepare callback from an older, replaced
        // player cannot mark the new one ready.
        prepared = mediaPlayer == player;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        //Handle audio focus change event
        //Defining a behavior to the change in audio-focus.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                // Full volume again after ducking; only playback that a transient loss paused
                // starts again.
                if (radioMode) {
                    if (tritonPlayer != null) {
                        tritonPlayer.setVolume(1f);
                    }
                } else {
                    player.setVolume(1f, 1f);
                }
                if (focusLossPaused) {
                    focusLossPaused = false;
                    start();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                // A permanent loss stops playback and does not set focusLossPaused, so a later
                // gain does not restart on its account.
                stop();

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // Read before pause(), because pause clears tritonPlayerIsPlaying. In radio mode,
                // isPlaying would then always be false.
                focusLossPaused = isPlaying();
                pause();

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                // Ducks to a tenth of full volume, and only while something plays. The next focus
                // gain restores 1.
                if( radioMode ) {
                    if (tritonPlayerIsPlaying) {
                        tritonPlayer.setVolume(.1f);
                    }
                } else {
                    if (player.isPlaying())
                        player.setVolume(0.1f, 0.1f);
                }
                break;

            default:
                break;
        }
    }

    public class PodcastBinder extends Binder {
        /**
         * getService is package-private, so only classes in this package can reach the service
         * through the binder.
         */
        PodcastService getService(){
            return PodcastService.this;
        }

    }

    @SuppressWarnings("deprecation")
    private void callStateListener() {
        // get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // if at least one call exists or the phone is ringing
                    // pause the MediaPlayer
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Offhook and ringing both pause. The flag is set only if playback was
                        // running, so going idle resumes only playback that a call interrupted.
                        if (isPlaying()) {
                            pause();
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // phone idle, start playing
                        if (ongoingCall) {
                            ongoingCall = false;
                            start();
                        }
                        break;
                }
            }
        };
        // register the listener with the telephony manager
        // listen for changes to the device call state
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        // Stops the call state callbacks, so the listener no longer calls into the destroyed
        // service.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
}

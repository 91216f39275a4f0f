/*
 * Drives a playback bar for a bound PodcastService. onStart binds and starts the service, and once
 * it connects a 100 ms loop calls updateTime to copy position and duration into the seekbar and
 * time labels. The buttons call the service's start, pause, stop and seekTo. Streams and titles
 * live in the shared AudioControlsData, where a stream that cannot play yet waits in backup fields
 * until stop or binding promotes it. setRadioScreen switches the controls between a seekable
 * podcast view and a live radio view, and is reapplied after stop, pause and binding.
 */
package com.drarilio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class AudioControlsFragment extends Fragment {

    private View view;
    private RelativeLayout progress_bar_layout;
    private RelativeLayout controls_layout, controls_layout_bottom;
    public ImageView expand_button_left;
    private ImageView expand_button_right;
    private ImageButton jump_forward_button, jump_back_button;
    public ImageButton play_button;
    private TextView elapsed_time, remaining_time, now_playing_title;
    private SeekBar seekbar;

    /**
     * Null until onServiceConnected assigns it; the methods that can run before binding check for
     * null first.
     */
    private PodcastService podcastService;
    /**
     * Set once in onStart; while it is non-null, later onStart calls do not bind or start the
     * service again.
     */
    private Intent playIntent;

    /**
     * Playback position and duration in milliseconds, as last read by updateTime; the jump buttons
     * also read and move startTime directly.
     */
    private double startTime = 0.0;
    private double finalTime = 0.0;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler updateHandler = new Handler();
    /**
     * Jump sizes in milliseconds: each press moves 30 s.
     */
    private int forwardTime = 30000;
    private int backwardTime = 30000;
    /**
     * Number of 100 ms update ticks for which updateTime leaves the seekbar position alone. 20
     * ticks is about 2 seconds. While the thumb is held it is left alone as well.
     */
    private int skipUpdateProgress = 0;
    private TextView podcast_radio_label;
    /**
     * Last value passed to setRadioScreen; playButtonPressed and updateTime read it, and it is
     * reapplied after binding and after stop.
     */
    private boolean radioScreen;
    private ImageButton stop_button;
    /**
     * True when the queued stream was handed over before the service was bound.
     */
    private boolean streamQueuedBeforeBinding;

    public static AudioControlsFragment newInstance(AudioControlsFragment existing) {
        return new AudioControlsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_audio_controls, container, false);

        progress_bar_layout = (RelativeLayout) view.findViewById(R.id.progress_bar_layout);

        controls_layout = (RelativeLayout) view.findViewById(R.id.controls_layout);
        controls_layout_bottom= (RelativeLayout) view.findViewById(R.id.controls_layout_bottom);

        expand_button_left  = (ImageView) view.findViewById(R.id.expand_button_left);
        expand_button_right = (ImageView) view.findViewById(R.id.expand_button_right);

        jump_forward_button = (ImageButton) view.findViewById(R.id.jump_forward_button);
        play_button = (ImageButton) view.findViewById(R.id.play_button);
        stop_button = (ImageButton) view.findViewById(R.id.stop_button);
        jump_back_button = (ImageButton) view.findViewById(R.id.jump_backward_button);

        elapsed_time = (TextView) view.findViewById(R.id.elapsed_time);
        remaining_time = (TextView) view.findViewById(R.id.remaining_time);
        now_playing_title = (TextView) view.findViewById(R.id.now_playing_title);
        podcast_radio_label = (TextView) view.findViewById(R.id.podcast_radio_label);
        seekbar = (SeekBar) view.findViewById(R.id.seekBar);
        seekbar.setClickable(false);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last progress reported for any reason, a user drag or setProgress; it is in
            // milliseconds because setMax is given the duration.
            int progress = 0;
            // When Progress value changed.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                progress = progressValue;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // When Swipe/drag the SeekBar progress.
                // update
                skipUpdateProgress = 20;

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When stop Swipe/drag.
                // update progress bar
                podcastService.seekTo(progress);
                // Keeps the 100 ms loop from moving the thumb for 20 ticks after release, so it
                // stays where the user let go.
                skipUpdateProgress = 20;

            }
        });

        // Until the service state is known the play button shows the pause drawable and the stop
        // button gets false; onResume and onServiceConnected set both from the service.
        enablePlayButton(false);
        enableStopButton(false);

        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonPressed();
            }
        });
        stop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopButtonPressed();
            }
        });
        jump_forward_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Seeks only if the jump stays within the duration: at 100000 ms of 120000 the sum
                // 130000 is too far and nothing happens. startTime moves at once, so repeated
                // presses add up before the next tick rereads it.
                if ((int) startTime + forwardTime <= finalTime) {
                    startTime = startTime + forwardTime;
                    podcastService.seekTo((int) startTime);
                }
            }
        });
        jump_back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs more than 30 s played: at 20000 ms the result -10000 is not above 0, and
                // at exactly 30000 the result 0 is refused too.
                if ((int) startTime - backwardTime > 0) {
                    startTime = startTime - backwardTime;
                    podcastService.seekTo((int) startTime);
                }
            }
        });
        expand_button_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();

                // Other host activities ignore the tap.
                if (activity instanceof AudioControlsBaseActivity) {
                    AudioControlsBaseActivity audioControlsActivity = (AudioControlsBaseActivity) activity;
                    audioControlsActivity.performTransitionCompact();
                }
            }
        });
        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before binding there is nothing to read; onServiceConnected sets the buttons instead.
        if (podcastService != null) {
            enableStopButton(podcastService.isPlaying());
            enablePlayButton(!podcastService.isPlaying());
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    protected void playButtonPressed() {

        // The button toggles: while playing it pauses, otherwise it sets radio mode from the
        // current screen, starts, refreshes the labels at once rather than waiting for the next
        // tick, and shows the pause icon.
        if(isPlaying()) {
            pauseButtonPressed();
        }  else if (podcastService != null) {
            podcastService.setRadioMode(radioScreen);
            podcastService.start();
            updateTime();
            enableStopButton(true);
            enablePlayButton(false);
        }
    }

    protected void stopButtonPressed() {

        // After stopping, and only when not on the radio screen, a stream queued by
        // setDataSourceStream during playback is promoted and prepared. Without one, a stopped
        // podcast is prepared anew, since a stopped MediaPlayer cannot start again.
        if (podcastService != null) {

            // Read before stop() so the branch below sees whether radio was playing before
            // stopping.
            boolean radioPlaying = podcastService.isRadioPlaying();
            podcastService.stop();
            enablePlayButton(true);

            AudioControlsData data = AudioControlsData.getData();
            if (radioScreen) {
                // On the radio screen nothing is prepared; the controls are only reapplied.
                setRadioScreen(radioScreen);

            } else {

                if (data.backupDataSourceStream != null) {
                    data.dataSourceStream = data.backupDataSourceStream;
                    data.streamTitle = data.backupStreamTitle;

                    now_playing_title.setText(data.streamTitle);
                    elapsed_time.setText("0:00");
                    remaining_time.setText("");
                    seekbar.setProgress(0);

                    data.backupDataSourceStream = null;
                    data.backupStreamTitle  = null;

                    // The promoted stream is played as a podcast, so radio mode is cleared before
                    // the screen is reapplied and the song prepared.
                    podcastService.setRadioMode(false);
                    setRadioScreen(radioScreen);
                    podcastService.playSong();

                } else if (!radioPlaying) {
                    podcastService.playSong();
                }

            }

            // The host's own radio flag is passed back unchanged, with false as the second
            // argument.
            if (getActivity() instanceof DrariLioActivity) {
                DrariLioActivity drariLioActivity = (DrariLioActivity) getActivity();
                drariLioActivity.setRadio(drariLioActivity.isRadio(), false);
            }
        }
    }

    protected void pauseButtonPressed() {

        // Reached only while isPlaying is true, which requires a bound service. Radio is not
        // paused here; it is stopped through stopButtonPressed, which may also prepare a queued
        // stream.
        if(podcastService.isRadioPlaying()) {

            stopButtonPressed();
        } else {
            podcastService.pause();
        }

        if (getActivity() instanceof AudioControlsBaseActivity) {
            AudioControlsBaseActivity audioControlsActivity = (AudioControlsBaseActivity) getActivity();
            // Re-reads the radio flag from the host so the controls match its screen after
            // pausing.
            setRadioScreen(audioControlsActivity.isRadio());
        }

        enablePlayButton(true);

    }

    public void pauseFromExternal() {

        // Does nothing unless something plays; unlike pauseButtonPressed it pauses radio as well
        // and leaves the screen mode alone.
        if (podcastService != null && podcastService.isPlaying()) {

            podcastService.pause();

            enablePlayButton(true);

        }
    }

    public boolean isPlaying() {
        // False while the service is unbound.
        return (podcastService != null ? podcastService.isPlaying() : false);

    }
    public void setDataSourceStream(String stream, String title) {

        AudioControlsData data = AudioControlsData.getData();
        // A stream that arrives while something plays, or before the service is bound, is only
        // queued as the backup. stopButtonPressed promotes it later, or onServiceConnected when
        // it was queued before binding and nothing plays then.
        if (podcastService != null && !podcastService.isPlaying()) {

            data.dataSourceStream = stream;
            data.streamTitle = title;
            podcastService.playSong();

            // The stream may be set before onCreateView; the title is then shown later by
            // setRadioScreen in podcast mode.
            if (now_playing_title != null) {
                now_playing_title.setText(title);
            }

        } else {
            data.backupDataSourceStream = stream;
            data.backupStreamTitle = title;
            // Records whether the stream was queued before binding; a stream queued during
            // playback clears the flag, so onServiceConnected leaves it for stopButtonPressed.
            streamQueuedBeforeBinding = podcastService == null;
        }
    }

    public void setRadioScreen(boolean radio) {

        this.radioScreen = radio;

        boolean needToEnableStreamSeekbar = false ;

        // A non-radio stream that is playing keeps the seek controls even on the radio screen.
        if (podcastService != null && !podcastService.isRadioPlaying() && podcastService.isPlaying()) {
            needToEnableStreamSeekbar = true;
        }

        boolean radioPlaying = false;

        if (podcastService != null && podcastService.isRadioPlaying()) {
            radioPlaying = true;
        }

        // seekbar is null until onCreateView, so the labels and layout are touched only once the
        // views exist.
        if (seekbar != null)
        {
            // Radio playing always disables the seekbar; otherwise it is enabled off the radio
            // screen, or on it only while a podcast plays. Example: radio screen with a podcast
            // paused gives false.
            seekbar.setEnabled(!radioPlaying && (!radio || needToEnableStreamSeekbar));
            enableFastForwardRewindButtons(!radio || needToEnableStreamSeekbar);

            if (!radioPlaying && (!radio || needToEnableStreamSeekbar)) {
                podcast_radio_label.setText("Podcast");

                AudioControlsData data = AudioControlsData.getData();
                now_playing_title.setText(data.streamTitle);
                progress_bar_layout.setVisibility(View.VISIBLE);

            } else {
                podcast_radio_label.setText("Live Radio");
                progress_bar_layout.setVisibility(View.GONE);
                now_playing_title.setText("Live Radio");
                seekbar.setProgress(0);

            }
        }

        // Jump and stop buttons hide whenever radio plays or the radio screen is shown, even if a
        // podcast plays there, unlike the seekbar.
        int visibility = (radioPlaying || radio) ? View.GONE : View.VISIBLE;
        if (jump_back_button != null) {
            jump_back_button.setVisibility(visibility);
        }
        if (jump_forward_button != null) {
            jump_forward_button.setVisibility(visibility);
        }
        if (stop_button != null) {
            stop_button.setVisibility(visibility);
        }


    }

    @Override
    public void onStart(){
        super.onStart();
        // Binds and starts only once per fragment instance; because the service is also started,
        // it keeps running after unbindService in onDestroy.
        if(playIntent==null){
            playIntent = new Intent(getActivity(), PodcastService.class);
            getActivity().bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(playIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop before unbinding so no further tick runs for this fragment.
        updateHandler.removeCallbacks(UpdateSongTime);
        try {
            // Exceptions from unbinding, such as when the connection is not registered, are
            // ignored.
            getActivity().unbindService(musicConnection);
        } catch(Exception e) {

        }
    }

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            AudioControlsData data = AudioControlsData.getData();

            // The cast requires the service's binder to be a PodcastBinder.
            PodcastService.PodcastBinder binder = (PodcastService.PodcastBinder)service;
            //get service
            podcastService = binder.getService();

            if (podcastService.isPlaying()) {

                // While something plays, any queued stream is left in the backup fields.
                enableStopButton(true);

            } else {

                // When nothing plays, the stream queued before binding becomes current and is
                // prepared. Otherwise a paused stream keeps its player and its place.
                if (streamQueuedBeforeBinding && data.backupDataSourceStream != null) {
                    data.dataSourceStream = data.backupDataSourceStream;
                    data.streamTitle = data.backupStreamTitle;
                    data.backupDataSourceStream = null;
                    data.backupStreamTitle  = null;
                    podcastService.playSong();
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        updateTime();
                        enablePlayButton(true);
                    }
                }, 200);

            }
            // Starts the 100 ms refresh loop, UpdateSongTime, which reposts itself until onDestroy.
            updateHandler.postDelayed(UpdateSongTime,100);
            // Applies the stored screen mode now that the service's playing state can be read.
            setRadioScreen(radioScreen);

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Each tick calls updateTime, which skips reading the position while radio is shown.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {

            updateTime();
            updateHandler.postDelayed(this, 100);

        }
    };

    private void updateTime() {

        if (seekbar != null) {
            boolean needToEnableStreamSeekbar = false ;

            if (podcastService != null && !podcastService.isRadioPlaying() && podcastService.isPlaying()) {
                needToEnableStreamSeekbar = true;
            }

            boolean radioPlaying = false;

            if (podcastService != null && podcastService.isRadioPlaying()) {
                radioPlaying = true;
            }

            // Radio, or a radio screen without a playing podcast, shows 0:00 and a blank remainder
            // and skips reading the position.
            if (radioPlaying || (radioScreen && !needToEnableStreamSeekbar)) {

                elapsed_time.setText("0:00");
                remaining_time.setText("");
                return;
            }


            finalTime = podcastService.getDuration();
            startTime = podcastService.getCurrentPosition();

            // Seekbar units are milliseconds, so its progress and seekTo share one scale.
            seekbar.setMax((int) finalTime);

            // Durations above 100000000 ms leave the label blank; the others show the whole
            // duration, not the time left, as m:ss.
            if (finalTime > 100000000) {
                remaining_time.setText("");
            } else {
                remaining_time.setText(String.format("%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))
                ));
            }

            // Minutes, then seconds minus whole minutes: 125400 ms gives 2 and 125 - 120 = 5,
            // shown as 2:05.
            elapsed_time.setText(String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))
            ));

            // Updating progress bar, unless the user holds its thumb
            if (skipUpdateProgress == 0) {
                // Still checked after the 20 ticks run out, for a thumb that is held longer.
                if (!seekbar.isPressed()) {
                    seekbar.setProgress((int) startTime);
                }
            } else {
                // Counts down once per tick until the position is shown again.
                skipUpdateProgress--;
            }
        }

    }

    private void enableStopButton(boolean enable) {
        if (stop_button != null) {
            // The flag goes to Utilities with the drawable; the button is set enabled afterwards
            // in either case, so it always takes clicks.
            Utilities.setImageButtonEnabled(getActivity(), enable, stop_button, R.drawable.ic_stop_black_36dp);
            stop_button.setEnabled(true);
        }
    }

    protected void enablePlayButton(boolean enable) {

        // true shows the play drawable, false the pause drawable; the button stays enabled both
        // ways, so the flag picks an icon, not a state.
        if (enable) {
            Utilities.setImageButtonEnabled(getActivity(), true, play_button, R.drawable.ic_play_circle_outline_black_36dp);
        } else {
            Utilities.setImageButtonEnabled(getActivity(), true, play_button, R.drawable.ic_pause_circle_outline_black_36dp);
        }

        play_button.setEnabled(true);

    }

    private void enableFastForwardRewindButtons(boolean enable) {

        // Same pattern: the flag goes to Utilities while both buttons stay clickable, and their
        // listeners still check the range.
        Utilities.setImageButtonEnabled(getActivity(), enable, jump_forward_button, R.drawable.ic_forward_30_black_36dp);
        jump_forward_button.setEnabled(true);
        Utilities.setImageButtonEnabled(getActivity(), enable, jump_back_button, R.drawable.ic_replay_30_black_36dp);
        jump_back_button.setEnabled(true);
    }
}

/*
 * Compact form of the audio controls, inheriting the full controls' behaviour but inflating a
 * smaller layout with a play button and an expand control. Tapping play goes to the inherited
 * handler. Tapping expand asks the hosting activity to swap the full controls back in through
 * performTransitionFull.
 */
package com.drarilio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class AudioControlsCompactFragment extends AudioControlsFragment {

    public static AudioControlsCompactFragment newInstance(AudioControlsFragment fragment) {
        return new AudioControlsCompactFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AudioControlsCompactFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_audio_controls_compact, container, false);

        expand_button_left = (ImageView)rootView.findViewById(R.id.expand_button_left);

        play_button = (ImageButton)rootView.findViewById(R.id.play_button);
        enablePlayButton(false);
        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping play uses the same inherited handler as the full controls.
                playButtonPressed();
            }
        });

        expand_button_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // Only an AudioControlsBaseActivity host can swap the forms; in any other activity
                // the expand tap does nothing.
                if (activity instanceof AudioControlsBaseActivity) {
                    AudioControlsBaseActivity audioControlsActivity = (AudioControlsBaseActivity) activity;
                    audioControlsActivity.performTransitionFull();
                }
            }
        });

        return rootView;
    }
}

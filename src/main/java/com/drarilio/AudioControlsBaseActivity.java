/*
 * Base for activities that host the audio controls in the container R.id.audio_controls_fragment
 * and switch them between a full and a compact form. onCreate places a hidden full controls
 * fragment there. setRadio then shows or hides whichever controls the container currently holds
 * and tells them whether the radio screen is active. performTransitionCompact and
 * performTransitionFull each replace the container's fragment with a newly built one of the other
 * form, animating the play button as a shared element on KitKat and above. The two fields hold the
 * latest instance of each form; the compact one stays null until the first compact transition.
 */
package com.drarilio;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;

public class AudioControlsBaseActivity extends BaseActivity {

    /**
     * Most recent full controls; replaced by a new instance on each performTransitionFull.
     */
    protected AudioControlsFragment audio_controls_fragment;
    protected AudioControlsCompactFragment audio_controls_fragment_compact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added hidden, so no controls appear until setRadio asks for them.
        audio_controls_fragment = new AudioControlsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.audio_controls_fragment, audio_controls_fragment)
                .hide(audio_controls_fragment)
                .commit();
    }

    /**
     * Hides the controls only when the screen is not radio and nothing is playing. For example,
     * radio true with isPlaying false still shows them.
     */
    public void setRadio(boolean radio, boolean isPlaying)
    {
        // Acts on the controls in the container, the compact ones after performTransitionCompact.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.audio_controls_fragment);
        // The compact form extends the full one, so this check matches either form; the field is
        // used only when the container holds no controls fragment.
        AudioControlsFragment controls = shown instanceof AudioControlsFragment ? (AudioControlsFragment) shown : audio_controls_fragment;
        controls.setRadioScreen(radio);

        if (!radio && !isPlaying) {
            getSupportFragmentManager().beginTransaction().hide(controls).commit();
        }
        else {
            getSupportFragmentManager().beginTransaction().show(controls).commit();
        }
    }

    /**
     * True only when this activity's layout has a bottom bar and its radio tab is selected.
     */
    public boolean isRadio () {
        boolean isRadio = false;
        BottomNavigationView bottomBar = (BottomNavigationView) findViewById(R.id.bottomBar);

        if (bottomBar != null) {
            isRadio = (bottomBar.getSelectedItemId() == R.id.tab_radio);
        }

        return isRadio;
    }

    public void performTransitionCompact()
    {
        // Skips the transaction once the activity is destroyed; isDestroyed needs an API level
        // above Jelly Bean, hence the version check.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN &&
                isDestroyed())
        {
            return;
        }

        // The full controls being replaced; its play button is where the shared-element animation
        // starts.
        AudioControlsFragment previous_fragment = audio_controls_fragment;
        this.audio_controls_fragment_compact =
                AudioControlsCompactFragment.newInstance(previous_fragment);
        // The new fragment takes its radio mode from the bottom bar, not from the controls it
        // replaces.
        audio_controls_fragment_compact.setRadioScreen(isRadio());

        Fragment next_fragment = audio_controls_fragment_compact;

        long FADE_DEFAULT_TIME = 500;
        long MOVE_DEFAULT_TIME = 500;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        try {
            // Transitions and the shared element are set up only on KitKat and above, while the
            // replace below runs on every version. Any exception during setup is swallowed, so the
            // swap still happens without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Fade exit_fade = new Fade();
                exit_fade.setDuration(FADE_DEFAULT_TIME);
                previous_fragment.setExitTransition(new AutoTransition());

                TransitionSet enter_transition_set = new TransitionSet();
                enter_transition_set.addTransition(
                        TransitionInflater.from(this).inflateTransition(
                                android.R.transition.move));
                enter_transition_set.setDuration(MOVE_DEFAULT_TIME);
                next_fragment.setSharedElementEnterTransition(enter_transition_set);

                Fade enter_fade = new Fade();
                enter_fade.setDuration(FADE_DEFAULT_TIME);
                next_fragment.setEnterTransition(new AutoTransition());

                // The play button in the incoming fragment must carry the transition name
                // "play_button_shared" for this pairing to animate.
                fragmentTransaction.addSharedElement(previous_fragment.play_button,
                        "play_button_shared");
            }
        }
        catch (Exception e){}

        fragmentTransaction.replace(R.id.audio_controls_fragment, next_fragment);
        // commitAllowingStateLoss lets the swap go through even after the activity's state has
        // been saved, although the change may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void performTransitionFull()
    {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN &&
                isDestroyed())
        {
            return;
        }

        // Relies on performTransitionCompact having run first, since this field is set only there.
        AudioControlsFragment previous_fragment = audio_controls_fragment_compact;
        this.audio_controls_fragment = AudioControlsFragment.newInstance(previous_fragment);
        audio_controls_fragment.setRadioScreen(isRadio());

        AudioControlsFragment next_fragment = audio_controls_fragment;

        long FADE_DEFAULT_TIME = 500;
        long MOVE_DEFAULT_TIME = 500;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Fade exit_fade = new Fade();
                exit_fade.setDuration(FADE_DEFAULT_TIME);
                previous_fragment.setExitTransition(new AutoTransition());

                TransitionSet enter_transition_set = new TransitionSet();
                enter_transition_set.addTransition(
                        TransitionInflater.from(this).inflateTransition(
                                android.R.transition.move));
                enter_transition_set.setDuration(MOVE_DEFAULT_TIME);
                next_fragment.setSharedElementEnterTransition(enter_transition_set);

                Fade enter_fade = new Fade();
                enter_fade.setDuration(FADE_DEFAULT_TIME);
                next_fragment.setEnterTransition(new AutoTransition());

                fragmentTransaction.addSharedElement(previous_fragment.play_button,
                        "play_button_shared");
            }
        }
        catch (Exception e){}

        // Mirrors the compact transition: the new full controls take over the same container.
        fragmentTransaction.replace(R.id.audio_controls_fragment, next_fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }
}

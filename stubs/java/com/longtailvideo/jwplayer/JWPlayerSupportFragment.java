/*
 * Stand-in for JW Player's support fragment, which is not served here: a Fragment whose view is a
 * JWPlayerView on the configured file. The player exists once the fragment is attached, before its
 * view is made, as the callers read getPlayer() right after adding it.
 */
package com.longtailvideo.jwplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

public class JWPlayerSupportFragment extends Fragment {

    private static final String ARG_FILE = "file";

    private JWPlayerView player;
    private boolean fullscreenOnDeviceRotate = true;

    public static JWPlayerSupportFragment newInstance(PlayerConfig config) {
        Bundle args = new Bundle();
        args.putString(ARG_FILE, config.getFile());
        JWPlayerSupportFragment fragment = new JWPlayerSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public JWPlayerView getPlayer() {
        if (player == null && getActivity() != null) {
            String file = getArguments() == null ? null : getArguments().getString(ARG_FILE);
            player = new JWPlayerView(getActivity(), new PlayerConfig.Builder().file(file).build());
        }
        return player;
    }

    /** Kept only: the stand-in does not follow the device's rotation. */
    public void setFullscreenOnDeviceRotate(boolean fullscreenOnDeviceRotate) {
        this.fullscreenOnDeviceRotate = fullscreenOnDeviceRotate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getPlayer();
    }
}

package com.drarilio;

/**
 * The settings tab. It has no settings yet, so it shows nothing.
 */
public class SettingsFragment extends BaseFragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
}

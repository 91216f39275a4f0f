/*
 * Shows one TV show as a card with its image, name and description, plus either its schedule text
 * or a live marker. newInstance copies the show's fields into the argument bundle, onCreate reads
 * them back into fields, and onCreateView binds them to the layout. A tap passes the card's
 * position to a parent fragment implementing PickListener.
 */
package com.drarilio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.TvShowItem;

public class TvShowCardFragment extends Fragment {
    static final String ARG_IMAGE_URL = "ARG_IMAGE_URL";
    static final String ARG_SHOW_NAME = "ARG_SHOW_NAME";
    static final String ARG_DESCRIPTION = "ARG_DESCRIPTION";
    static final String ARG_SCHEDULE = "ARG_SCHEDULE";
    static final String ARG_POSITION = "ARG_POSITION";
    static final String ARG_IS_NOW = "ARG_IS_NOW";
    private String imageURL;
    private String showName;
    private String description;
    private String schedule;
    private int position;
    private boolean isNow;

    /**
     * Use this rather than the constructor, because onCreate reads getArguments() and needs the
     * bundle set here. Keeping the data in arguments lets the framework recreate the fragment with
     * the same values.
     */
    public static TvShowCardFragment newInstance(TvShowItem tvShow, int position) {
        TvShowCardFragment tvShowCardFragment = new TvShowCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, tvShow.imageURL());
        args.putString(ARG_SHOW_NAME, tvShow.show_name);
        args.putString(ARG_DESCRIPTION, tvShow.description);
        args.putString(ARG_SCHEDULE, tvShow.schedule_text);
        // The position is whatever index the caller supplies; it is handed back unchanged on a
        // tap.
        args.putInt(ARG_POSITION, position);
        // isNow is evaluated once at creation, so the card does not follow later changes in the
        // show's live state.
        args.putBoolean(ARG_IS_NOW, tvShow.isNow());
        tvShowCardFragment.setArguments(args);
        return tvShowCardFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageURL = getArguments().getString(ARG_IMAGE_URL);
        showName = getArguments().getString(ARG_SHOW_NAME);
        description = getArguments().getString(ARG_DESCRIPTION);
        schedule = getArguments().getString(ARG_SCHEDULE);
        position = getArguments().getInt(ARG_POSITION);
        isNow = getArguments().getBoolean(ARG_IS_NOW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tv_show_card, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // getParentFragment returns null when the card sits directly in an activity;
                // instanceof is then false and the tap is ignored.
                Fragment parent = getParentFragment();
                if (parent instanceof PickListener) {
                    PickListener parentPickListener = (PickListener) parent;
                    parentPickListener.onFragmentClicked(position);
                }
            }
        });

        SimpleDraweeView image_view = (SimpleDraweeView) rootView.findViewById(R.id.image_view);
        image_view.setImageURI(imageURL);

        TextView schedule_text_view = (TextView) rootView.findViewById(R.id.schedule_text_view);
        schedule_text_view.setText(schedule);
        // Live cards hide the schedule, show the live label and use the red background. Other
        // cards show the schedule, hide the label and stay white.
        schedule_text_view.setVisibility(isNow ? View.GONE : View.VISIBLE);

        TextView show_name_text_view = (TextView) rootView.findViewById(R.id.show_name_text_view);
        show_name_text_view.setText(showName);

        TextView description_text_view = (TextView) rootView.findViewById(R.id.description_text_view);
        description_text_view.setText(description);

        TextView live_text_view = (TextView) rootView.findViewById(R.id.live_text_view);
        live_text_view.setVisibility(isNow ? View.VISIBLE : View.GONE);

        RelativeLayout live_relative_layout = (RelativeLayout) rootView.findViewById(R.id.live_relative_layout);
        live_relative_layout.setBackgroundColor(ContextCompat.getColor(getActivity(), isNow ? R.color.blazeRed : android.R.color.white));

        return rootView;
    }

    /**
     * Implemented by the fragment that hosts the cards; it receives the position given to
     * newInstance.
     */
    public interface PickListener {
        void onFragmentClicked(int position);
    }
}

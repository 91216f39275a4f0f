/*
 * Builds the radio screen: three day-schedule strips, an on-demand grid, and a cover area for the
 * show on air now. Creating the view clears the shared cached schedule and fetches it again. The
 * premium show list comes first, and the simple Monday, Saturday and Sunday schedules follow once
 * it answers or fails. Each successful response merges shows into APICachedData's schedule and
 * calls updateCurrentShow. That method refreshes all four child lists from the cache and redraws
 * the cover area.
 */
package com.drarilio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;
import com.drarilio.blazeandroidlib.networking.SimpleRadioShowSchedule;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumRadioShowList;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RadioFragment extends BaseFragment {

    private RadioShowsHorizontalFragment radioShowsWeekdayFragment;
    private RadioShowsHorizontalFragment radioShowsSaturdayFragment;
    private RadioShowsHorizontalFragment radioShowsSundayFragment;
    private RadioOnDemandFragment radioOnDemandFragment;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private ImageView mCoverArt;
    private AQuery mAquery;
    private ProgressBar mLoading;

    public static RadioFragment newInstance() {
        return new RadioFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_radio, container, false);

        // Each child gets its day label before it is attached. replace swaps out any fragment
        // already in the container, so a recreated view does not stack children.
        radioShowsWeekdayFragment = new RadioShowsHorizontalFragment();
        radioShowsWeekdayFragment.showDay = "Mon - Fri";
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_weekday_shows, radioShowsWeekdayFragment).commit();

        radioShowsSaturdayFragment = new RadioShowsHorizontalFragment();
        radioShowsSaturdayFragment.showDay = "Saturday";
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_saturday_shows, radioShowsSaturdayFragment).commit();

        radioShowsSundayFragment = new RadioShowsHorizontalFragment();
        radioShowsSundayFragment.showDay = "Sunday";
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_sunday_shows, radioShowsSundayFragment).commit();

        radioOnDemandFragment = new RadioOnDemandFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_ondemand_shows, radioOnDemandFragment).commit();

        mTitleView = (TextView) rootView.findViewById(R.id.cover_art_title);
        mSubtitleView = (TextView) rootView.findViewById(R.id.cover_art_subtitle);
        mLoading = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        mAquery = new AQuery(getContext());
        mCoverArt = (ImageView) rootView.findViewById(R.id.cover_art);
        mCoverArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TODO: add click of cover art
            }
        });

        // Emptied before the requests, so shows cached before this fetch do not stay in the lists.
        APICachedData.getData().radioShowSchedule.clear();

        startRadioShowsRequest();

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); // Always call the superclass so it can save the view hierarchy state
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache may have changed while the fragment was paused, so the lists and cover refresh
        // on every resume.
        updateCurrentShow();
    }

    /**
     * Needs the child fragments created in onCreateView. The current show is read once and
     * captured for the UI-thread runnable.
     */
    private void updateCurrentShow() {
        final RadioShowItem show = APICachedData.getData().radioShowSchedule.getCurrentShow();
        final String url = show == null ? null : show.imageURL();
        radioShowsWeekdayFragment.updateItems();
        radioShowsSaturdayFragment.updateItems();
        radioShowsSundayFragment.updateItems();
        radioOnDemandFragment.updateItems();
        Activity activity = getActivity();
        // Skipped when the fragment has no activity, since runOnUiThread needs one.
        if(activity != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cover, title and time change only for a show with a non-empty image URL.
                    // Otherwise the previous values stay on screen.
                    if (url != null && !"".equals(url)) {
                        mAquery.id(mCoverArt).image(url);
                        mTitleView.setText(show.show_name);
                        mSubtitleView.setText(show.getDisplayTime());
                    }
                }
            });
        }
    }

    private void startRadioShowsRequest() {
        final Call<PremiumRadioShowList> radioShowsCall = APIFactoryPremium.getAPI(getActivity()).listAllRadioShows();
        final Callback<PremiumRadioShowList> radioShowsCallback = new Callback<PremiumRadioShowList>() {
            @Override
            public void onResponse(Call<PremiumRadioShowList> call, Response<PremiumRadioShowList> response) {
                final PremiumRadioShowList radioShowList = response.body();
                // A null body, as Retrofit gives for a non-2xx response, adds nothing, and so does
                // success false. The day requests below still run in both cases.
                if( (radioShowList != null) && (radioShowList.success) ) {
                    // Premium entries go in with overwrite true, while the simple day schedules
                    // below use false.
                    final boolean overwrite = true;
                    APICachedData.getData().radioShowSchedule.addShows(radioShowList.radio_shows, overwrite);
                    updateCurrentShow();
                }
                // Day requests start only after the premium call completes, so the premium shows
                // reach the cache first.
                startSimpleRadioShowsRequest(APIFactory.ApiDayOfWeek.MONDAY);
                startSimpleRadioShowsRequest(APIFactory.ApiDayOfWeek.SATURDAY);
                startSimpleRadioShowsRequest(APIFactory.ApiDayOfWeek.SUNDAY);
            }

            @Override
            public void onFailure(Call<PremiumRadioShowList> call, Throwable t) {
                // A failed premium call still loads the simple day schedules.
                startSimpleRadioShowsRequest(APIFactory.ApiDayOfWeek.MONDAY);
                startSimpleRadioShowsRequest(APIFactory.ApiDayOfWeek.SATURDAY);
                startSimpleRadioShowsRequest(APIFactory.ApiDayOfWeek.SUNDAY);
            }
        };
        radioShowsCall.enqueue(radioShowsCallback);
    }

    private void startSimpleRadioShowsRequest(final APIFactory.ApiDayOfWeek dayOfWeek) {
        // Fetches one day's schedule as a string map. The map is parsed and converted into full
        // RadioShowItems for that day before merging.
        final Call<Map<String,String>> radioShowsCall = APIFactory.getAPI(getActivity()).radioSchedule(dayOfWeek.getStringValue());
        final Callback<Map<String,String>> radioShowsCallback = new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                final Map<String,String> radioShowMap = response.body();
                if( (radioShowMap != null)) {
                    SimpleRadioShowSchedule simpleRadioShows = new SimpleRadioShowSchedule();
                    simpleRadioShows.shows = radioShowMap;
                    simpleRadioShows.parseResponse();
                    final boolean overwrite = false;
                    List<RadioShowItem> fullRadioShows = simpleRadioShows.convertToFull(dayOfWeek);
                    APICachedData.getData().radioShowSchedule.addShows(fullRadioShows, overwrite);
                    updateCurrentShow();
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {

            }
        };
        radioShowsCall.enqueue(radioShowsCallback);
    }
}

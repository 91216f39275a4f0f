/*
 * Form for editing name, city, state and zip. onCreateView binds the fields, prefills them from
 * the stored PremiumProfile and wires the save button. Each tap logs analytics and sends an
 * asynchronous updateContactInfo with all five meta fields. The result is shown only as an alert,
 * and no local account data is changed on success.
 */
package com.drarilio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.drarilio.account.Account;
import com.drarilio.account.BlazeSpinner;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.UserMeta;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountInfoFragment extends Fragment {

    private EditText first_name_edit_text;
    private EditText last_name_edit_text;
    private EditText  city_edit_text;
    private BlazeSpinner state_spinner;
    private  EditText zip_edit_text;

    public static AccountInfoFragment newInstance() {
        return new AccountInfoFragment();
    }

    public AccountInfoFragment(){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_info, container, false);

        first_name_edit_text = (EditText)view.findViewById(R.id.first_name_edit_text);
        last_name_edit_text = (EditText)view.findViewById(R.id.last_name_edit_text);
        city_edit_text = (EditText)view.findViewById(R.id.city_edit_text);
        state_spinner = (BlazeSpinner)view.findViewById(R.id.state_spinner);
        zip_edit_text = (EditText)view.findViewById(R.id.zip_edit_text);

        Button save_button = (Button)view.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilitiesAnalytics.logAnalytics(getContext(), "AccountInfoChanged", "Saved");
                startUpdateUserRequest();
            }
        });

        // Runs after every field is bound, since it writes into them.
        updateDisplayedUser();

        return view;
    }

    /**
     * Sets each field only when the profile value is non-null, so a null value leaves the layout's
     * own text in place.
     */
    private void updateDisplayedUser() {
        PremiumProfile profile = Account.getInstance().getPremiumProfile(getActivity());

        if(profile != null) {

            if(profile.first_name != null) {
                first_name_edit_text.setText(profile.first_name);
            }
            if(profile.last_name != null) {
                last_name_edit_text.setText(profile.last_name);
            }
            if(profile.city != null) {
                city_edit_text.setText(profile.city);
            }
            if(profile.state != null) {
                // The state is chosen on the spinner by its string value, not by position.
                state_spinner.select(profile.state);
            }

            if(profile.zip != null) {
                zip_edit_text.setText(profile.zip);
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void startUpdateUserRequest() {

        PremiumProfile profile = Account.getInstance().getPremiumProfile(getActivity());
        PremiumSession session = Account.getInstance().getPremiumSession(getActivity());

        // Returns without an alert when either is missing; the session supplies the user_id sent
        // below.
        if(profile == null || session == null) {
            return;
        }

        String first_name = first_name_edit_text.getText().toString();
        String last_name = last_name_edit_text.getText().toString();
        String city = city_edit_text.getText().toString();
        // Null when nothing is selected, and the state is then sent as an empty string.
        Object objState = state_spinner.getSelectedItem();
        String state = "";

        if(objState != null) {
            // The cast assumes the spinner's items are Strings; any other type throws
            // ClassCastException.
            state = (String)objState;

        }

        String zip = zip_edit_text.getText().toString();

        // All five fields are always sent, so a cleared field sends "" rather than being left out.
        UserMeta userMeta = new UserMeta();
        userMeta.meta_fields.first_name = first_name;
        userMeta.meta_fields.last_name = last_name;
        userMeta.meta_fields.city = city;
        userMeta.meta_fields.state = state;
        userMeta.meta_fields.zip = zip;

        Call<Boolean> updateCall = APIFactory.getAPI(getActivity()).updateContactInfo(session.user_id, userMeta);

        Callback<Boolean> updateCallback = new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                Boolean success = response.body();
                // A null body, as with a non-2xx reply, counts as failure just like false.
                if(Boolean.TRUE.equals(success)) {
                    // Only an alert; the stored profile used for prefilling is not updated here.
                    Utilities.showAlert(getActivity(), "Update Completed", "Changes were successfully saved");
                } else {
                    Utilities.showAlert(getActivity(), "Save Failed", "Unable to save changes");
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Transport or parsing failures get the same message as a rejected save.
                Utilities.showAlert(getActivity(), "Save Failed", "Unable to save changes");
            }
        };

        updateCall.enqueue(updateCallback);
    }



}

/*
 * Screen for changing the account email. onCreateView binds an email field, a password field and a
 * save button, and each tap logs analytics and then runs startUpdateUserRequest. That method needs
 * a stored profile and session, a valid email, and a typed password equal to the stored one. It
 * then sends an asynchronous updateContactInfo carrying only the new email, and changes the
 * locally stored email only when the server body is TRUE.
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
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.UserMeta;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountEmailFragment extends Fragment {

    private EditText new_email_edit_text;
    private EditText password_edit_text;

    public static AccountEmailFragment newInstance() {
        return new AccountEmailFragment();
    }

    public AccountEmailFragment(){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_email, container, false);

        // Kept in fields because startUpdateUserRequest reads them later, on each save tap.
        new_email_edit_text = (EditText)view.findViewById(R.id.new_email_edit_text);
        password_edit_text = (EditText)view.findViewById(R.id.password_edit_text);


        Button save_button = (Button)view.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before any validation, so taps that are later rejected are counted too.
                UtilitiesAnalytics.logAnalytics(getContext(), "AccountEmailChanged", "Saved");
                startUpdateUserRequest();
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
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void startUpdateUserRequest() {

        PremiumProfile profile = Account.getInstance().getPremiumProfile(getActivity());
        PremiumSession session = Account.getInstance().getPremiumSession(getActivity());

        // Returns silently, with no alert; the session is needed for its user_id.
        if(profile == null || session == null) {
            return;
        }

        // validateEmailField gets the EditText itself and decides whether the save goes on.
        if(!Account.validateEmailField(getActivity(), new_email_edit_text)) {
            return;
        }

        String password = password_edit_text.getText().toString();

        // An exact, case-sensitive match: typed "Secret" against stored "secret" shows the error.
        if(!(password != null && password.equals(Account.getInstance().getPassword(getActivity())))) {
            Utilities.showAlert(getActivity(), "Error", "Password doesn't match");
            return;
        }


        // Final so the callback can store this same value after success.
        final String email = new_email_edit_text.getText().toString();

        UserMeta userMeta = new UserMeta();
        // Only user_fields.user_email is set; the rest of UserMeta keeps its defaults.
        userMeta.user_fields.user_email = email;

        Call<Boolean> updateCall = APIFactory.getAPI(getActivity()).updateContactInfo(session.user_id, userMeta);

        Callback<Boolean> updateCallback = new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // Retrofit gives a null body for unsuccessful responses, so null and false both
                // take the failure branch.
                Boolean success = response.body();

                if(Boolean.TRUE.equals(success)) {
                    Utilities.showAlert(getActivity(), "Update Completed", "Changes were successfully saved");
                    // Local email changes only after the server confirms, so the stored account
                    // follows the server.
                    Account.getInstance().changeEmail(getActivity(), email);
                } else {
                    Utilities.showAlert(getActivity(), "Save Failed", "Unable to save changes");

                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Network or conversion errors show the same message as a false reply.
                Utilities.showAlert(getActivity(), "Save Failed", "Unable to save changes");
            }
        };

        updateCall.enqueue(updateCallback);
    }



}

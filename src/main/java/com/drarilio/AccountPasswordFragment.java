/*
 * Screen for changing the account password. A save tap logs analytics, then startUpdateUserRequest
 * checks the current password against the stored one and the new password against its
 * confirmation. It then shows a spinner dialog and sends an asynchronous resetPassword. The
 * progressDialog field links showProgress and hideProgress, and the dialog is dismissed on
 * response, on failure and when the view is destroyed. The new password is stored locally only
 * when the server returns the expected success message.
 */
package com.drarilio;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountPasswordFragment extends Fragment {

    private EditText current_password_edit_text;
    private EditText new_password_edit_text;
    private EditText confirm_password_edit_text;
    /**
     * Holds the one spinner dialog shared by showProgress and hideProgress.
     */
    private ProgressDialog progressDialog;

    public static AccountPasswordFragment newInstance() {
        return new AccountPasswordFragment();
    }

    public AccountPasswordFragment(){
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_password, container, false);

        current_password_edit_text = (EditText)view.findViewById(R.id.current_password_edit_text);
        new_password_edit_text = (EditText)view.findViewById(R.id.new_password_edit_text);
        confirm_password_edit_text = (EditText)view.findViewById(R.id.confirm_password_edit_text);

        Button save_button = (Button)view.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilitiesAnalytics.logAnalytics(getContext(), "AccountPasswordChanged", "Saved");
                startUpdateUserRequest();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A spinner still up for a pending save goes with the view.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    private void showProgress() {

        // A new dialog is made only when none is showing, so repeated saves don't stack spinners.
        if(progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(getContext(), null, null);
            // The title-less dialog's content becomes a bare ProgressBar on a transparent window,
            // so only the spinner is visible.
            progressDialog.setContentView(new ProgressBar(getContext()));
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    private void hideProgress() {
        // Dismisses but keeps the reference; showProgress then sees isShowing false and builds a
        // fresh dialog.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    private void startUpdateUserRequest() {

        PremiumProfile profile = Account.getInstance().getPremiumProfile(getActivity());
        PremiumSession session = Account.getInstance().getPremiumSession(getActivity());

        if(profile == null || session == null) {
            return;
        }

        String current_password = current_password_edit_text.getText().toString();
        String old_password = Account.getInstance().getPassword(getActivity());
        // An exact, case-sensitive comparison with the password stored in Account.
        if(!(current_password != null && current_password.equals(old_password))) {
            Utilities.showAlert(getActivity(), "Error", "Current password doesn't match");

            return;
        }

        final String new_password = new_password_edit_text.getText().toString();
        String confirm_password = confirm_password_edit_text.getText().toString();

        // Only equality is checked, so an empty new password with an empty confirmation passes.
        if(!(new_password != null && new_password.equals(confirm_password))) {
            Utilities.showAlert(getActivity(), "Error", "New password doesn't match confirm password");
            return;
        }

        // Shown only after both checks pass, so the error alerts above never sit behind a spinner.
        showProgress();

        // Sends the current password along with the new one for the user_id from the session.
        Call<Map<String,String>> updateCall = APIFactory.getAPI(getActivity()).resetPassword(session.user_id, current_password, new_password);
        Callback<Map<String,String>> updateCallback = new Callback<Map<String,String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                // The spinner is hidden first in both callbacks, whatever the outcome.
                hideProgress();
                String msg = "Unable to save changes";

                Map<String, String> dict = response.body();
                // Success is judged by the exact message text, e.g. {"message":"Password
                // successfully changed"}, not by HTTP status alone.
                if(dict != null && "Password successfully changed".equals(dict.get("message"))) {
                    Utilities.showAlert(getActivity(), "Update Completed", "Changes were successfully saved");
                    // Later current-password checks here and on the email screen compare against
                    // this stored value.
                    Account.getInstance().changePassword(getActivity(), new_password);
                } else {
                    // The server's own message is shown when present; a null body, as on a non-2xx
                    // reply, falls back to the default text.
                    if(dict != null && dict.get("message") != null){
                        msg = dict.get("message");
                    }
                    Utilities.showAlert(getActivity(), "Save Failed", msg);
                }

            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                hideProgress();
                // Transport or parsing failures show only the default message.
                Utilities.showAlert(getActivity(), "Save Failed", "Unable to save changes");
            }
        };

        updateCall.enqueue(updateCallback);
    }



}

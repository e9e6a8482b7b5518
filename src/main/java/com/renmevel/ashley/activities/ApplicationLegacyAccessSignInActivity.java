/*
 * Signs the user in to an existing legacy access account with a username and a password. The
 * activity only hosts SignInFragment. The fragment's button sends the trimmed username and the
 * untrimmed password through InAppPurchaseHelper. The completion either shows the error through
 * setError and leaves the screen open, or sets RESULT_OK on the host and finishes it.
 */
package com.renmevel.ashley.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renmevel.ashley.R;
import com.renmevel.ashley.fragment.general.BaseFragment;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;

/**
 * Signs in to an existing legacy access account. Ends with RESULT_OK once the access is stored.
 */
public class ApplicationLegacyAccessSignInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_legacy_access_sign_in_title);

        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SignInFragment())
                .commit();
        }
    }

    /**
     * Its two fields are filled in onViewCreated, before the button they serve can be clicked.
     */
    public static class SignInFragment extends BaseFragment {
        private EditText usernameField;
        private EditText passwordField;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_legacy_access_sign_in, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            usernameField = view.findViewById(R.id.legacy_access_username);
            passwordField = view.findViewById(R.id.legacy_access_password);
            view.findViewById(R.id.legacy_access_sign_in).setOnClickListener(this::onSignInClicked);
        }

        private void onSignInClicked(View v) {
            // Only the username is trimmed; the password is sent exactly as typed, spaces
            // included.
            String username = usernameField.getText().toString().trim();
            String password = passwordField.getText().toString();
            InAppPurchaseHelper.requestApplicationLegacyAccessSignIn(requireContext(), username, password, this::onSignInComplete);
        }

        /**
         * The returned access itself is not used here; success is judged only by a null error.
         */
        private void onSignInComplete(ApplicationLegacyAccess applicationLegacyAccess, Exception error) {
            if (error != null) {
                setError(error);
                return;
            }
            Activity activity = getActivity();
            // getActivity is null if the fragment was detached before the request returned, and
            // then nothing is finished.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }
}

/*
 * Shows the email of the legacy access passed in the launching Intent and sends it, with the typed
 * password, to InAppPurchaseHelper for deletion. The activity only hosts DeletionFragment and
 * hands it the Intent's extras as arguments. The fragment's delete button starts the request. On
 * failure, onDeletionComplete reports through setError and the screen stays open; on success it
 * sets the result on the host and finishes it.
 */
package com.renmevel.ashley.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renmevel.ashley.Const;
import com.renmevel.ashley.R;
import com.renmevel.ashley.fragment.general.BaseFragment;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.inapppurchasemanager.data.ApplicationLegacyAccess;

/**
 * Deletes the stored legacy access account after asking for its password. Ends with RESULT_OK
 * once the access is deleted and cleared.
 */
public class ApplicationLegacyAccessDeletionActivity extends BaseActivity {

    /**
     * Despite its name, returns the Intent that opens this screen for the given access.
     */
    public static Intent newFragment(@NonNull Context context, ApplicationLegacyAccess applicationLegacyAccess) {
        return new Intent(context, ApplicationLegacyAccessDeletionActivity.class)
            .putExtra(Const.IntentKey.LEGACY_ACCESS, applicationLegacyAccess);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_legacy_access_deletion_title);

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, arguments included.
        if (savedInstanceState == null) {
            DeletionFragment fragment = new DeletionFragment();
            // The extras carry the access that newFragment put there, which onViewCreated reads
            // back.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
        }
    }

    public static class DeletionFragment extends BaseFragment {
        private String email;
        private EditText passwordField;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_legacy_access_deletion, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Precondition: the arguments hold the access under LEGACY_ACCESS, as newFragment puts
            // it; without it, getEmail is called on null.
            ApplicationLegacyAccess applicationLegacyAccess =
                (ApplicationLegacyAccess) requireArguments().getSerializable(Const.IntentKey.LEGACY_ACCESS);
            // Kept in a field because the deletion request needs the email, which this screen
            // shows but gives no field to edit.
            email = applicationLegacyAccess.getEmail();
            ((TextView) view.findViewById(R.id.legacy_access_email)).setText(email);
            passwordField = view.findViewById(R.id.legacy_access_password);
            view.findViewById(R.id.legacy_access_delete).setOnClickListener(this::onDeleteClicked);
        }

        private void onDeleteClicked(View v) {
            String password = passwordField.getText().toString();
            // The password is sent exactly as typed, untrimmed; the answer arrives in
            // onDeletionComplete.
            InAppPurchaseHelper.requestApplicationLegacyAccessDeletion(requireContext(), email, password, this::onDeletionComplete);
        }

        private void onDeletionComplete(Exception error) {
            if (error != null) {
                setError(error);
                return;
            }
            Activity activity = getActivity();
            // getActivity is null once the fragment is detached, for instance if the user left
            // before the request returned; then there is nothing to finish.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }
}

/*
 * Routes any error raised in a fragment to one alert dialog shown on the main thread. setError
 * stores the exception in a LiveData, moving to the UI thread first when it is called from another
 * thread. onViewCreated subscribes onErrorChanged with the view's lifecycle, so errors are handled
 * only while the view exists. Each handled error is reset to null so that a new view does not show
 * it again.
 */
package com.renmevel.ashley.fragment.general;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.renmevel.ashley.utility.AppException;
import com.renmevel.ashley.utility.Helper;
import com.zenvavo.util.Util;

public class BaseFragment extends Fragment {

    private final MutableLiveData<Exception> errorData = new MutableLiveData<>(null);

    private void onErrorChanged(Exception error) {
        if (error == null)
            return;
        handleError(error);

        errorData.setValue(null);
    }

    private void dispatchError(Exception error) {
        setError(error);
    }

    protected void setError(@NonNull Exception error) {
        if (!Util.isMainThread()) {
            // dispatchError calls setError again on the UI thread, where the main-thread check
            // then passes.
            requireActivity().runOnUiThread(() -> dispatchError(error));
            return;
        }

        errorData.setValue(error);
    }

    protected void setError(@NonNull String message) {
        setError(new Exception(message));
    }

    protected void handleError(@NonNull Exception error) {
        Context context = requireContext();
        AppException finalException = Helper.getAppException(context, error);
        Helper.showAlert(context, finalException.getTitle(), finalException.getMessage());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorData.observe(getViewLifecycleOwner(), this::onErrorChanged);
    }
}

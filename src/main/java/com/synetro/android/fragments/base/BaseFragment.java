package com.synetro.android.fragments.base;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * The support Fragment the app's screens extend.
 */
public class BaseFragment extends Fragment {

    /**
     * Shows a short toast; nothing when the fragment is no longer attached.
     */
    protected void toast(String message) {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void toast(@StringRes int messageResource) {
        if (getContext() != null) {
            toast(getString(messageResource));
        }
    }
}

/*
 * Builds a titled alert whose message is the policy text resource. Its close button has a null
 * listener, so tapping it only dismisses the dialog. The dialog keeps no state, so each showing
 * rebuilds the same content.
 */
package com.drariren.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drariren.R;

/**
 * Shows the privacy policy from the login screen.
 */
public class DialogPrivacyPolicy extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.privacy_policy)
                .setMessage(R.string.privacy_policy_text)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}

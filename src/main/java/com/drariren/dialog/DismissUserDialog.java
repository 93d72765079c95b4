package com.drariren.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drariren.R;

/**
 * Asked when Back is pressed in the contact form: yes leaves the form without saving, no stays.
 */
public class DismissUserDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.dismiss_user)
                .setPositiveButton(R.string.yes, (dialog, which) -> requireActivity().finish())
                .setNegativeButton(R.string.no, null)
                .create();
    }
}

/*
 * Builds a one-button alert showing the export message; the OK button has a null listener, so
 * tapping it only dismisses the dialog. As a DialogFragment, it is restored by the fragment
 * manager after a configuration change.
 */
package com.drariren.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.drariren.R;

/**
 * Tells that the contacts were exported to export.csv.
 */
public class DialogExport extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.export_done)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}

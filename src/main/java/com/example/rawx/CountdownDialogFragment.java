/*
 * Builds the settings dialog that both session types share. onCreateDialog passes mode 0 with the
 * countdown labels, and StaticSettingsDialogFragment passes mode 1 with its own labels. The layout
 * is the same for both, and only the title and the hints differ. The layout's OK button gets a
 * CountdownClickListener that reads the three inputs and the two checkboxes and checks them
 * according to the mode.
 */
package com.example.rawx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.device.CountdownClickListener;
import app.device.CountdownListener;

/** Asks for a countdown session: start point, seconds and instrument height. */
public class CountdownDialogFragment extends DialogFragment {
    public CountdownListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return settingsDialog(this, "Countdown", "Start point", "Countdown (s)", 0);
    }

    /** The settings dialog of both sessions; CountdownClickListener checks it in the given mode. */
    static Dialog settingsDialog(DialogFragment fragment, String title, String nameLabel, String timeLabel, int mode) {
        // Inflated without a parent because AlertDialog supplies the container through setView.
        View view = fragment.requireActivity().getLayoutInflater().inflate(R.layout.dialog_settings, null);
        EditText name = view.findViewById(R.id.name_input);
        EditText time = view.findViewById(R.id.time_input);
        EditText height = view.findViewById(R.id.height_input);
        name.setHint(nameLabel);
        time.setHint(timeLabel);
        height.setHint("Instrument height (m)");
        view.findViewById(R.id.ok_button).setOnClickListener(new CountdownClickListener(fragment, name, time, height,
                view.findViewById(R.id.auto_save), view.findViewById(R.id.vertical_staking), mode));
        // No dialog buttons are added, so the layout's OK button and its listener are the only way
        // to submit.
        return new AlertDialog.Builder(fragment.requireContext()).setTitle(title).setView(view).create();
    }
}

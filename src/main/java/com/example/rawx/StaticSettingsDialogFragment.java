package com.example.rawx;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.device.StaticSettingsListener;

/** Asks for a static session: point or track name, duration and instrument height. */
public class StaticSettingsDialogFragment extends DialogFragment {
    public StaticSettingsListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return CountdownDialogFragment.settingsDialog(this, "Static", "Name point/track", "Duration (s)", 1);
    }
}

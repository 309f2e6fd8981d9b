/*
 * Checks a dialog's three text inputs and two checkboxes when its button is clicked, then hands
 * the parsed values to the dialog's listener. The mode picks the dialog: 0 casts the fragment to
 * CountdownDialogFragment and any other value to StaticSettingsDialogFragment. The fragment passed
 * must therefore match the mode, or the cast throws ClassCastException. Both branches trim the
 * inputs, reject blanks, and parse an int and a double that must both be positive. On failure they
 * show a Toast and leave the dialog open.
 */
package app.device;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.rawx.CountdownDialogFragment;
import com.example.rawx.StaticSettingsDialogFragment;

public final class CountdownClickListener implements View.OnClickListener {
    public final DialogFragment fragment;
    public final EditText nameInput;
    public final EditText timeInput;
    public final EditText heightInput;
    public final CheckBox autoSave;
    public final CheckBox verticalStaking;
    public final int mode;

    public CountdownClickListener( // mode 0: CountdownDialogFragment, otherwise StaticSettingsDialogFragment
        DialogFragment fragment, EditText nameInput,
        EditText timeInput, EditText heightInput, 
        CheckBox autoSave, CheckBox verticalStaking, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.timeInput = timeInput;
        this.heightInput = heightInput;
        this.autoSave = autoSave;
        this.verticalStaking = verticalStaking;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0 -> {
                CountdownDialogFragment dialogFragment = (CountdownDialogFragment) fragment;
        String siteName = nameInput.getText().toString().trim();
        String timeText = timeInput.getText().toString().trim();
        String heightText = heightInput.getText().toString().trim();
        // Blank fields are checked before parsing, so the Toast names the missing fields rather
        // than the number rule.
        if (TextUtils.isEmpty(siteName) || TextUtils.isEmpty(timeText) || TextUtils.isEmpty(heightText)) {
            Toast.makeText(dialogFragment.requireContext(), "Fill all fields: Start point, Countdown, Instrument height",
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        int countdownSec;
        double instrumentHeight;
        try {
            countdownSec = Integer.parseInt(timeText);
            instrumentHeight = Double.parseDouble(heightText);
            // Zero and negative values reuse the NumberFormatException path, so "0", "-5" and
            // "abc" all get the same Toast, while a countdown of "30" with a height of "1.5"
            // passes.
            if (countdownSec <= 0 || instrumentHeight <= 0)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            Toast.makeText(dialogFragment.requireContext(),
                    "Enter valid positive numbers (countdown > 0 s, height > 0 m)",
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // A missing listener is tolerated: the dialog still dismisses and the values are dropped.
        CountdownListener listener = dialogFragment.listener;
        if (listener != null) {
            listener.onCountdownSet(countdownSec, siteName,
                    autoSave.isChecked(),
                    verticalStaking.isChecked(),
                    instrumentHeight);
        }
        dialogFragment.dismiss();
            }

            default -> {
                StaticSettingsDialogFragment dialogFragment = (StaticSettingsDialogFragment) fragment;
        String pointName = nameInput.getText().toString().trim();
        String durationText = timeInput.getText().toString().trim();
        String heightText = heightInput.getText().toString().trim();
        if (TextUtils.isEmpty(pointName) || TextUtils.isEmpty(durationText) || TextUtils.isEmpty(heightText)) {
            // Mirrors the countdown branch, but the listener takes the point name before the
            // duration.
            Toast.makeText(dialogFragment.requireContext(), "Completa tutti i campi (Name point/track, Duration, Instrument height)", Toast.LENGTH_SHORT).show();
            return;
        }
        int duration;
        double height;
        try {
            duration = Integer.parseInt(durationText);
            height = Double.parseDouble(heightText);
            // Same rule as the countdown branch: a zero or negative duration or height goes to the
            // catch and its Toast.
            if (duration <= 0 || height <= 0)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            Toast.makeText(dialogFragment.requireContext(),
                    "Inserisci numeri positivi (altezza > 0 m)",
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        StaticSettingsListener listener = dialogFragment.listener;
        if (listener != null) {
            listener.onStaticSettingsSet(
                    pointName,
                    duration,
                    autoSave.isChecked(),
                    verticalStaking.isChecked(),
                    height);
        }
        // Dismissal happens only after both checks pass, whether or not a listener was set.
        dialogFragment.dismiss();
            }
        }
    }
}

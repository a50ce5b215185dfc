/*
 * Builds a single switch whose state is read from the default Paper book and written back as soon
 * as it changes.
 */
package de.lorvenix.gba.component.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import de.lorvenix.R;

import io.paperdb.Paper;

/**
 * Switches push messages on and off; MyFcmListenerService drops pushes while they are off.
 */
public class NotificationSettings extends Fragment {

    public static final String PUSH_MESSAGES_ACCEPTED = "push_messages_accepted";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SwitchCompat pushSwitch = new SwitchCompat(getActivity());
        // 16 dp in pixels; on a screen of density 2.0 this gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        pushSwitch.setPadding(padding, padding, padding, padding);
        pushSwitch.setText(R.string.notification_settings_push);
        // Push messages count as accepted while no value is stored, including after a reset, which
        // destroys the default book.
        pushSwitch.setChecked(Paper.book().read(PUSH_MESSAGES_ACCEPTED, true));
        pushSwitch.setOnCheckedChangeListener((button, checked) -> Paper.book().write(PUSH_MESSAGES_ACCEPTED, checked));
        return pushSwitch;
    }
}

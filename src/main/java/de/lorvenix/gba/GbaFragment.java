package de.lorvenix.gba;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the component screens: the application, the component's ref from the arguments, and
 * the fragment on the event bus while it lives.
 */
public class GbaFragment extends Fragment {

    public static final String ARG_COMPONENT_REF = "componentRef";

    protected GbaApplication application;
    protected String componentRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is set by the time onCreate runs.
        application = (GbaApplication) getActivity().getApplication();
        if (getArguments() != null) {
            componentRef = getArguments().getString(ARG_COMPONENT_REF);
        }
        // Registered here and unregistered in onDestroy. EventBus 2 rejects a subscriber that has
        // no onEvent methods, so subclasses need at least one.
        application.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        application.getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * @return true when the fragment used the back press itself
     */
    public boolean handleBackPressed() {
        // False leaves the back press to the activity.
        return false;
    }
}

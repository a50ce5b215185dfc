package de.lorvenix.gba.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.lorvenix.gba.navigation.MainActivity4;

/**
 * The launcher: hands its extras (componentId, beaconId from notifications) on to the main
 * activity.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity4.class);
        // Extras are copied only when there are any.
        if (getIntent().getExtras() != null) {
            main.putExtras(getIntent().getExtras());
        }
        startActivity(main);
        // Finishing means back from the main activity does not return here.
        finish();
    }
}

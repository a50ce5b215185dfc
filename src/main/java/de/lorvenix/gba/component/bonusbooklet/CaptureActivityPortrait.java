package de.lorvenix.gba.component.bonusbooklet;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The code scanner, held in portrait by the manifest.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}

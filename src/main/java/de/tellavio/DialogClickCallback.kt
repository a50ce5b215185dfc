package de.tellavio

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Gets a click on a dialog's button.
 */
interface DialogClickCallback {

    /**
     * Receives the dialog whose button was clicked.
     */
    fun click(dialog: MaterialDialog)

}

package de.tellavio

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Gets the user's choice from a single-choice list dialog.
 */
interface SingleSelectCallback {

    /**
     * @param dialog MaterialDialog object.
     * @param index Index of selected radio button.
     * @param text Text of selected radio button.
     */
    fun selected(dialog: MaterialDialog, index: Int, text: String)

}

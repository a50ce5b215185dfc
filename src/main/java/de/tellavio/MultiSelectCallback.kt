package de.tellavio

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Gets the user's choices from a multi-choice list dialog.
 */
interface MultiSelectCallback {

    /**
     * @param indices Indices of the checked items.
     * @param items Texts of the checked items.
     */
    fun selected(dialog: MaterialDialog, indices: IntArray, items: List<CharSequence>)

}

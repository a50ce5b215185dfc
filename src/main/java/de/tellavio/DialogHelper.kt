/*
 * Builds and shows styled MaterialDialog popups for an Android Context, and each function also
 * applies an optional icon resource, 16dp-style rounded corners, a title and an optional message.
 * Each function then adds its own content (buttons, a single- or multi-choice list, a custom view
 * or a masked text field). The user's action is forwarded to a callback object whose method
 * receives the dialog or the entered value. Each call creates a new dialog, so repeated calls
 * stack separate popups.
 */
package de.tellavio

import android.content.Context
import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.checkAllItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.afollestad.materialdialogs.list.uncheckAllItems

/**
 * One-button notice; auto-dismiss stays on, so pressing the button both runs the callback with the
 * dialog and closes it.
 */
fun showSingle(ctx: Context, title: String, iconRes: Int? = null, message: String?, positiveText: String, positiveCallback: DialogClickCallback) {
    MaterialDialog(ctx).show {
        iconRes?.let { icon(res = it) }
        cornerRadius(16f)
        title(text = title)
        message?.let { message(text = it) }
        positiveButton(text = positiveText) { dialog -> positiveCallback.click(dialog) }
    }
}

/**
 * No action buttons are added; the chosen index and its label, converted to String, are handed to
 * the callback.
 */
fun showSingleChoiceDialog(ctx: Context, title: String, iconRes: Int? = null, message: String?, items: List<CharSequence>, singleSelectCallback: SingleSelectCallback) {
    MaterialDialog(ctx).show {
        iconRes?.let { icon(res = it) }
        cornerRadius(16f)
        title(text = title)
        message?.let { message(text = it) }
        listItemsSingleChoice(items = items) { dialog, index, text ->
            singleSelectCallback.selected(dialog, index, text.toString())
        }
    }
}

fun showMultiChoiceDialog(ctx: Context, title: String, iconRes: Int? = null, message: String?, items: List<CharSequence>, initialSelection: List<Int>, buttonText: String, multiSelectCallback: MultiSelectCallback) {
    // The list API takes the preselected positions as an IntArray, so the index list is copied
    // into one; indices must lie within items.
    val selectedIndices = initialSelection.toIntArray()
    MaterialDialog(ctx).show {
        iconRes?.let { icon(res = it) }
        cornerRadius(16f)
        // Without this, the "Alle" and "Keine" buttons would close the dialog, so users could not
        // check or uncheck everything first and then review the list before confirming.
        // The positive button therefore closes it itself.
        noAutoDismiss()
        title(text = title)
        message?.let { message(text = it) }
        // The callback receives the dialog, the chosen indices and their items.
        listItemsMultiChoice(items = items, initialSelection = selectedIndices) { dialog, indices, selected ->
            multiSelectCallback.selected(dialog, indices, selected)
        }
        neutralButton(text = "Alle") { dialog -> dialog.checkAllItems() }
        negativeButton(text = "Keine") { dialog -> dialog.uncheckAllItems() }
        // With auto-dismiss off, this explicit dismiss is the only button path that closes the
        // dialog.
        positiveButton(text = buttonText) { dialog -> dialog.dismiss() }
    }
}

/**
 * Two-button confirmation; each button forwards the dialog to its own callback.
 */
fun showYesNoDialog(ctx: Context, title: String, iconRes: Int? = null, message: String?, positiveText: String, negativeText: String, positiveCallback: DialogClickCallback, negativeCallback: DialogClickCallback) {
    MaterialDialog(ctx).show {
        iconRes?.let { icon(res = it) }
        cornerRadius(16f)
        title(text = title)
        message?.let { message(text = it) }
        positiveButton(text = positiveText) { dialog -> positiveCallback.click(dialog) }
        negativeButton(text = negativeText) { dialog -> negativeCallback.click(dialog) }
    }
}

/**
 * Same two-button layout as the yes/no dialog, with a caller-supplied view placed in the body.
 */
fun showCustomViewDialog(ctx: Context, title: String, iconRes: Int? = null, message: String?, view: View? = null, positiveText: String, negativeText: String, positiveCallback: DialogClickCallback, negativeCallback: DialogClickCallback) {
    MaterialDialog(ctx).show {
        iconRes?.let { icon(res = it) }
        cornerRadius(16f)
        title(text = title)
        message?.let { message(text = it) }
        // Like the icon and message, a null view is skipped.
        view?.let { customView(view = it) }
        positiveButton(text = positiveText) { dialog -> positiveCallback.click(dialog) }
        negativeButton(text = negativeText) { dialog -> negativeCallback.click(dialog) }
    }
}

/**
 * The entered text goes to the callback as a String; the dialog object itself is not passed on.
 */
fun showPinDialog(ctx: Context, title: String, iconRes: Int? = null, message: String?, inputCallback: InputCallback) {
    MaterialDialog(ctx).show {
        iconRes?.let { icon(res = it) }
        cornerRadius(16f)
        title(text = title)
        message?.let { message(text = it) }
        // Text input with the password variation, so the typed PIN is masked.
        input(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { dialog, input -> inputCallback.input(input.toString()) }
    }
}

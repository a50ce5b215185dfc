package de.tellavio

/**
 * Gets the text that the user typed into an input dialog.
 */
interface InputCallback {

    /**
     * Receives the entered text as given; nothing here trims or checks it.
     */
    fun input(text: String)

}

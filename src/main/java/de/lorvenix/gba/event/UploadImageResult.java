package de.lorvenix.gba.event;

/**
 * An image upload has finished.
 */
public class UploadImageResult {
}

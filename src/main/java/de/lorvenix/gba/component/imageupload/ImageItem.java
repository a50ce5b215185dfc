package de.lorvenix.gba.component.imageupload;

import java.io.File;

/**
 * One page of the image slider; a null file is the placeholder page.
 */
public class ImageItem {
    private final File localImageFile;

    /**
     * Null is allowed and marks the placeholder page.
     */
    public ImageItem(File localImageFile) {
        this.localImageFile = localImageFile;
    }

    public File getLocalImageFile() {
        return localImageFile;
    }
}

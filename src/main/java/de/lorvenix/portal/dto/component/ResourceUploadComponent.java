/*
 * Holds an image upload form's settings: screen labels and colours, the recipients to choose from,
 * the profile's name and mail, picture size and compression limits, geo tracking and a
 * confirmation text. It exposes getters only; no field is set in this class.
 */
package de.lorvenix.portal.dto.component;

import java.util.List;

/**
 * Configuration of an image upload form.
 */
public class ResourceUploadComponent {
    private String id;
    private String componentRef;
    /**
     * Null when the configuration has none; each Recipient carries only a label.
     */
    private List<Recipient> recipients;
    private String recipientChooserText;
    private String htmlHelpUrl;
    private String backgroundColor;
    private String buttonTextColor;
    private String backgroundImageUrl;
    private String chooseCameraLabel;
    private String chooseLibraryLabel;
    private String uploadLabel;
    private String titleLabel;
    private String contactLabel;
    private String commentLabel;
    private String profileName;
    private String profileEMail;
    /**
     * These three are boxed, so a value the configuration omits reads as null, whereas the
     * primitive maxImages and geoTracking below read 0 and false. Unboxing a null one into an int
     * throws NullPointerException.
     */
    private Integer imageScaleHeight;
    private Integer imageScaleWidth;
    private Integer imageCompression;
    private boolean geoTracking;
    private String confirmtext;
    private int maxImages;

    public String getId() {
        return id;
    }

    public String getComponentRef() {
        return componentRef;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public String getRecipientChooserText() {
        return recipientChooserText;
    }

    public String getHtmlHelpUrl() {
        return htmlHelpUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getChooseCameraLabel() {
        return chooseCameraLabel;
    }

    public String getChooseLibraryLabel() {
        return chooseLibraryLabel;
    }

    public String getUploadLabel() {
        return uploadLabel;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public String getContactLabel() {
        return contactLabel;
    }

    public String getCommentLabel() {
        return commentLabel;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileEMail() {
        return profileEMail;
    }

    public Integer getImageScaleHeight() {
        return imageScaleHeight;
    }

    public Integer getImageScaleWidth() {
        return imageScaleWidth;
    }

    public Integer getImageCompression() {
        return imageCompression;
    }

    public boolean isGeoTracking() {
        return geoTracking;
    }

    public String getConfirmtext() {
        return confirmtext;
    }

    public int getMaxImages() {
        return maxImages;
    }

    public static class Recipient {
        public String label;
    }
}

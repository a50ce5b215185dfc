package de.lorvenix.portal.dto;

/**
 * The colours that the project specification sets for the app.
 */
public class AppColorDTO {
    /**
     * Null when the specification sets no menu text colour.
     */
    private String aos_menuTextColor;

    public String getAos_menuTextColor() {
        return aos_menuTextColor;
    }
}

package de.tellavio.api;

/**
 * A web component: the URL that its frame shows.
 */
public class ApplicationComponent {
    /**
     * No setter exists, so this stays null unless filled reflectively, e.g. by a JSON reader.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}

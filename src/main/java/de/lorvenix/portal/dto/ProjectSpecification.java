package de.lorvenix.portal.dto;

import java.util.List;

/**
 * The app's specification: its name and the components that the main screen offers.
 */
public class ProjectSpecification {
    private String name;
    private AppColorDTO appColor;
    /**
     * The order counts: with no componentId in the intent the first one opens, and the menu
     * follows the list.
     */
    private List<Component> components;

    public String getName() {
        return name;
    }

    public AppColorDTO getAppColor() {
        return appColor;
    }

    public List<Component> getComponents() {
        return components;
    }

    /**
     * One entry of the main screen; type is one of profile, web, upload, multiupload and help.
     */
    public static class Component {
        /**
         * Compared with the intent's componentId to choose the starting component.
         */
        private String id;
        private String type;
        private String title;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }
    }
}

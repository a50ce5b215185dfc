package de.lorvenix.gba.event;

/**
 * Asks for a component's data; a cached copy is posted unless reload is set.
 */
public class LoadComponentEvent {
    /**
     * Null when the data is not tied to one instance of the component.
     */
    public final Class<?> componentClass;
    public final String componentRef;
    public final boolean reload;

    /**
     * No ref and no reload, so a cached copy answers where one exists.
     */
    public LoadComponentEvent(Class<?> componentClass) {
        this(componentClass, null, false);
    }

    public LoadComponentEvent(Class<?> componentClass, String componentRef, boolean reload) {
        this.componentClass = componentClass;
        this.componentRef = componentRef;
        this.reload = reload;
    }
}

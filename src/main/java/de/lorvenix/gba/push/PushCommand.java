package de.lorvenix.gba.push;

/**
 * A push that carries a command for the app instead of a message for the user.
 */
public class PushCommand {
    /**
     * The command and the component it concerns; either may stay null.
     */
    private String command;
    private String componentId;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }
}

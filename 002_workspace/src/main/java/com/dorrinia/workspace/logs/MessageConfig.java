package com.dorrinia.workspace.logs;

/**
 * Whether one log message of a group is written, with the description shown for it in the admin
 * log settings.
 */
public class MessageConfig {

    private final String description;
    private final boolean enabled;

    /**
     * Immutable; a changed setting needs a new MessageConfig.
     */
    public MessageConfig(String description, boolean enabled) {
        this.description = description;
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

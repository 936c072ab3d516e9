package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.events.AbstractEvent;

/**
 * Event to notify that license was changed.
 */
public class LicenseChangedEvent extends AbstractEvent {
}

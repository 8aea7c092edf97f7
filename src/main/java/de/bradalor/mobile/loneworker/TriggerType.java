package de.bradalor.mobile.loneworker;

/**
 * Trigger kinds, parsed by name from the trigger_event intent extra.
 */
public enum TriggerType {
    MAN_DOWN,
    NO_MOVEMENT,
    CABLE_PULL,
    FALL
}

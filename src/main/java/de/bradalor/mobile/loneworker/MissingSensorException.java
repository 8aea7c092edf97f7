package de.bradalor.mobile.loneworker;

/**
 * Checked exception that the service turns into a missing-sensor broadcast.
 */
public class MissingSensorException extends Exception {
    public MissingSensorException(String message) {
        super(message);
    }
}

/*
 * Rejection reason for detection checks whose event never came before the timeout.
 */
package de.bradalor.mobile.loneworker;

public class EventNotDetectedException extends Exception {
    public EventNotDetectedException(String message) {
        super(message);
    }
}

/*
 * Callback through which detectors report a lone-worker event to their owner.
 */
package de.bradalor.mobile.loneworker;

public interface LoneWorkerListener {
    void handleEvent(LoneWorkerEvent event);
}

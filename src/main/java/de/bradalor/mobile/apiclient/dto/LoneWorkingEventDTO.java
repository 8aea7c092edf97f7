/*
 * Gson sends the fields as the JSON keys uuid and loneWorkerEvent, so renaming a field changes
 * what the server receives.
 */
package de.bradalor.mobile.apiclient.dto;

/**
 * An event of the lone-working session with the given uuid, e.g. "SHUT_DOWN".
 */
public class LoneWorkingEventDTO {
    private String uuid;
    private String loneWorkerEvent;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setLoneWorkerEvent(String loneWorkerEvent) {
        this.loneWorkerEvent = loneWorkerEvent;
    }
}

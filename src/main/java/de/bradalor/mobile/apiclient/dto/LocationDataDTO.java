/*
 * Gson writes these private fields under their own names, so renaming locationType or
 * locationValue changes the JSON keys the server receives.
 */
package de.bradalor.mobile.apiclient.dto;

/**
 * A location update as the server takes it, e.g. type "GPS" with value "52.520000 13.405000".
 */
public class LocationDataDTO {
    private String locationType;
    private String locationValue;

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setLocationValue(String locationValue) {
        this.locationValue = locationValue;
    }
}

/*
 * Unchecked error thrown when orientation cannot be computed from current sensor data.
 */
package de.bradalor.mobile.loneworker.mandown;

public class InvalidSensorDataException extends RuntimeException {
}

/*
 * Renaming a constant changes the string JS receives as missingSensor.
 */
package de.bradalor.mobile.loneworker;

/**
 * The sensor a detection lacks; the name reaches JS as missingSensor.
 */
public enum SensorType {
    MAN_DOWN,
    NO_MOVEMENT
}

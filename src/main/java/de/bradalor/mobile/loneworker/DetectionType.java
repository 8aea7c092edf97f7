/*
 * Lists the two lone-worker detection kinds: man down and no movement.
 */
package de.bradalor.mobile.loneworker;

public enum DetectionType {
  MAN_DOWN,
  NO_MOVEMENT
}

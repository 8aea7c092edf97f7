/*
 * Names the three location events sent to the JavaScript side.
 */
package de.bradalor.mobile.location;

public enum LocationEvent {
   RegionDidEnter,
   BeaconsDidRange,
   GpsDidUpdate
}

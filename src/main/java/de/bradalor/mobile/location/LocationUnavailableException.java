/*
 * Reason given when a current-location request fails.
 */
package de.bradalor.mobile.location;

class LocationUnavailableException extends RuntimeException {
}

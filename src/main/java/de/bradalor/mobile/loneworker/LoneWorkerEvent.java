/*
 * Lone-worker event names, passed between services as intent actions and extras via name().
 */
package de.bradalor.mobile.loneworker;

public enum LoneWorkerEvent {
    MAN_DOWN_DETECTED,
    CANCEL_MAN_DOWN,
    PAUSE,
    TRIGGER_MAN_DOWN,
    EARPHONE_PLUG_OUT_DETECTED,
    NO_MOVEMENT_DETECTED,
    TRIGGER_NO_MOVEMENT,
    LOW_BATTERY_LEVEL,
    STOP,
    PING_FAILED,
    TRIGGER_FALL,
    FALL_DETECTED
}

/*
 * Lists the four buttons that a press can be mapped to: sos, ptt, custom1 and custom2.
 */
package de.bradalor.mobile.multifunction.button;

public enum ButtonType {
    sos, ptt, custom1, custom2
}

/*
 * Stand-in for the phone's backlight API (com.nokia.mid.ui.DeviceControl), which the emulator
 * does not have. It does nothing; it is on the classpath to compile and run, not in the MIDlet jar.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}

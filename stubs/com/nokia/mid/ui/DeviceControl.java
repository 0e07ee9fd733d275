/*
 * Stand-in for the Nokia UI API's vibration: a device, so it only prints what it was asked.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int strength, long duration) {
        System.out.println("DeviceControl: vibrate, strength " + strength + ", " + duration + " ms");
    }
}

/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The
 * backlight belongs to the device, so setting it has no effect here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}

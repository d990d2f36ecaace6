/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The backlight
 * is the phone's own device, so setLights only reports which light was set to which level.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights: light " + num + " level " + level);
    }
}

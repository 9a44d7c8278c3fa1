/*
 * Stand-in for the Nokia UI API's DeviceControl, the device's own library, which no registry
 * serves. It would drive the phone's backlight; the emulator has none, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * Empty here; Nokia's setLights sets the light's level.
	 */
	public static void setLights(int num, int level) {
	}
}

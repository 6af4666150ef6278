package com.siemens.mp.game;

/**
 * Stand-in for the Siemens device API that switches the display backlight. The host has no
 * backlight to drive, so it only records the request.
 */
public class Light {
    public static boolean on;

    public static void setLightOn() {
        on = true;
    }
}

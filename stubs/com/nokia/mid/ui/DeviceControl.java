package com.nokia.mid.ui;

/**
 * Plain stand-in for the Nokia UI DeviceControl. This machine has no vibrator and no lights, so
 * the calls are taken and nothing happens.
 */
public class DeviceControl
{
    /**
     * This stub checks no arguments, while Nokia's startVibra rejects a frequency outside 0 to 100
     * or a negative duration with IllegalArgumentException.
     */
    public static void startVibra(int frequency, long duration)
    {
    }

    public static void flashLights(long duration)
    {
    }
}

package com.android;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Sets the red and green LEDs through the Linux LED class files red/brightness and
 * green/brightness, under /sys/class/leds or the folder that system property led.dir names.
 */
public class LedControll {
    private final String mDir;

    public LedControll(Context context) {
        mDir = SystemProperties.get("led.dir", "/sys/class/leds");
    }

    public void SetRedLed(boolean on) {
        SetLed("red", on);
    }

    public void SetGreenLed(boolean on) {
        SetLed("green", on);
    }

    private void SetLed(String name, boolean on) {
        try (FileWriter w = new FileWriter(mDir + "/" + name + "/brightness")) {
            w.write(on ? "1" : "0");
        } catch (IOException e) {
            Log.d("012", "led " + name + ": " + e);
        }
    }
}

/*
 * Stand-in for the BLE library that ElectricSDK is written on (no registry here serves it):
 * its log, which prints only while Ble's options turn logging on.
 */
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public class BleLog {

    static boolean enabled;

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}

/*
 * Receives a battery reading from the device as an int.
 */
package com.smart.electric.callback;

public interface DeviceCallback {

    void onBattery(int battery);
}

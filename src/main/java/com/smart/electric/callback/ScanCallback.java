/*
 * Receives scan start and stop events and devices found while scanning.
 */
package com.smart.electric.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public interface ScanCallback {

    void onStart();

    void onStop();

    void onScan(BleDevice device);
}

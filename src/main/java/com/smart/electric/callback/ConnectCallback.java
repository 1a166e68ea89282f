/*
 * Receives connect, disconnect and failure events, each with the BLE device.
 */
package com.smart.electric.callback;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public interface ConnectCallback {

    void onConnected(BleDevice device);

    void onDisconnected(BleDevice device);

    void onFailed(BleDevice device);
}

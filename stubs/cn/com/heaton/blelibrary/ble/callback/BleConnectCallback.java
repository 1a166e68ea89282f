/*
 * Stand-in for the BLE library that ElectricSDK is written on (no registry here serves it):
 * what Ble.connect reports about one link.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {

    /**
     * Each change of the link's state; the device's isConnecting / isConnected / isDisconnected
     * tell which.
     */
    public abstract void onConnectionChanged(T device);

    public void onConnectTimeOut(T device) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /**
     * The configured service is there: the link can be used.
     */
    public void onReady(T device) {
    }

    /**
     * The link could not be made; errorCode is the GATT status.
     */
    public void onConnectException(T device, int errorCode) {
    }
}

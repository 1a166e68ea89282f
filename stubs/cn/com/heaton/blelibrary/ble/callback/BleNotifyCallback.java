/*
 * Stand-in for the BLE library that ElectricSDK is written on (no registry here serves it):
 * what Ble.enableNotify reports.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {

    /**
     * One notification; the characteristic's value holds its bytes.
     */
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    public void onNotifySuccess(T device) {
    }
}

/*
 * Stand-in for the BLE library that ElectricSDK is written on (no registry here serves it):
 * a device found by a scan or linked by Ble, and the state of its link.
 */
package cn.com.heaton.blelibrary.ble.model;

import android.bluetooth.BluetoothProfile;

public class BleDevice {

    private final String bleAddress;
    private final String bleName;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    /**
     * One of BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isDisconnected() {
        return connectionState == BluetoothProfile.STATE_DISCONNECTED;
    }
}

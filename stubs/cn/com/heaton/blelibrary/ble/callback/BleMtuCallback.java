/*
 * Stand-in for the BLE library that ElectricSDK is written on (no registry here serves it):
 * the answer to Ble.setMTU.
 */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleMtuCallback<T> {

    public void onMtuChanged(T device, int mtu, int status) {
    }
}

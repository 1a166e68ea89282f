/*
 * Stand-in for the BLE library that ElectricSDK is written on (no registry here serves it):
 * the members that ElectricSDK calls, doing the work through Android's own Bluetooth API.
 * GATT events are handed to the main thread, where the app's own calls run; notifications are
 * delivered at once, since their bytes are read from the characteristic.
 */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Ble<T extends BleDevice> {

    /** Failure codes of this stand-in; a GATT failure is reported with its own status. */
    public static final int BLUETOOTH_NOT_SUPPORTED = 1;
    public static final int BLUETOOTH_OFF = 2;
    public static final int MAX_CONNECT_NUM_REACHED = 3;
    public static final int NOT_CONNECTED = 4;

    private static final String TAG = "Ble";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface InitCallback {

        void success();

        void failed(int failedCode);
    }

    public static Options options() {
        return new Options();
    }

    public static class Options {

        private boolean logBleEnable;
        private boolean autoConnect;
        private boolean ignoreRepeat;
        private long connectTimeout = 10000;
        private long scanPeriod = 10000;
        private int maxConnectNum = 1;
        private UUID uuidService;
        private UUID uuidWriteCha;
        private UUID uuidNotifyCha;

        public Options setLogBleEnable(boolean logBleEnable) {
            this.logBleEnable = logBleEnable;
            return this;
        }

        /** This stand-in throws nothing of its own: every failure goes to a callback. */
        public Options setThrowBleException(boolean throwBleException) {
            return this;
        }

        public Options setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /** Report each device once a scan. */
        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        public Options setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Options setMaxConnectNum(int maxConnectNum) {
            this.maxConnectNum = maxConnectNum;
            return this;
        }

        public Options setScanPeriod(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Options setUuidService(UUID uuidService) {
            this.uuidService = uuidService;
            return this;
        }

        public Options setUuidWriteCha(UUID uuidWriteCha) {
            this.uuidWriteCha = uuidWriteCha;
            return this;
        }

        /** This stand-in has no read: every answer of the device comes as a notification. */
        public Options setUuidReadCha(UUID uuidReadCha) {
            return this;
        }

        public Options setUuidNotifyCha(UUID uuidNotifyCha) {
            this.uuidNotifyCha = uuidNotifyCha;
            return this;
        }

        public <T extends BleDevice> Ble<T> create(Context context, InitCallback callback) {
            BleLog.enabled = logBleEnable;
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) {
                callback.failed(BLUETOOTH_NOT_SUPPORTED);
            } else {
                callback.success();
            }
            return new Ble<>(context, adapter, this);
        }
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Options options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private final Set<String> found = new HashSet<>();
    private final Runnable scanTimeout = this::stopScan;
    private BluetoothLeScanner scanner;
    private BleScanCallback<T> scanCallback;
    private boolean scanning;

    private final BleConnectCallback<T> cancelled = new BleConnectCallback<T>() {
        @Override
        public void onConnectionChanged(T device) {
        }
    };

    private Ble(Context context, BluetoothAdapter adapter, Options options) {
        this.context = context;
        this.adapter = adapter;
        this.options = options;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScan(BleScanCallback<T> callback) {
        if (adapter == null || !adapter.isEnabled()) {
            callback.onScanFailed(BLUETOOTH_OFF);
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        scanCallback = callback;
        found.clear();
        scanning = true;
        callback.onStart();
        scanner.startScan(null, new ScanSettings.Builder().build(), leScanCallback);
        handler.postDelayed(scanTimeout, options.scanPeriod);
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(scanTimeout);
        scanner.stopScan(leScanCallback);
        scanCallback.onStop();
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (options.ignoreRepeat && !found.add(device.getAddress())) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            scanCallback.onLeScan(newDevice(device), result.getRssi(), record == null ? null : record.getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            handler.removeCallbacks(scanTimeout);
            scanCallback.onScanFailed(errorCode);
        }
    };

    public void connect(String address, BleConnectCallback<T> callback) {
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        T device = newDevice(remote);
        if (links.size() >= options.maxConnectNum) {
            callback.onConnectException(device, MAX_CONNECT_NUM_REACHED);
            return;
        }
        Link link = new Link(device, callback);
        links.put(address, link);
        device.setConnectionState(BluetoothProfile.STATE_CONNECTING);
        callback.onConnectionChanged(device);
        handler.postDelayed(link.timeout, options.connectTimeout);
        link.gatt = remote.connectGatt(context, options.autoConnect, link, BluetoothDevice.TRANSPORT_LE);
    }

    public void cancelConnecting(T device) {
        Link link = links.get(device.getBleAddress());
        if (link != null) {
            close(link);
            link.connectCallback.onConnectCancel(link.device);
        }
    }

    /** The link's callback reports the disconnection once the device has taken it down. */
    public void disconnect(T device) {
        Link link = links.get(device.getBleAddress());
        if (link != null) {
            link.gatt.disconnect();
        }
    }

    public void disconnectAll() {
        for (Link link : new ArrayList<>(links.values())) {
            close(link);
        }
    }

    /** Events still to come for the links of this callback are no longer reported. */
    public void cancelCallback(BleConnectCallback<T> callback) {
        for (Link link : links.values()) {
            if (link.connectCallback == callback) {
                link.connectCallback = cancelled;
            }
        }
    }

    public void released() {
        if (scanning) {
            scanning = false;
            scanner.stopScan(leScanCallback);
        }
        disconnectAll();
        handler.removeCallbacksAndMessages(null);
    }

    public void write(T device, byte[] data, BleWriteCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(options.uuidWriteCha);
        if (characteristic == null) {
            callback.onWriteFailed(device, NOT_CONNECTED);
            return;
        }
        link.writeCallback = callback;
        characteristic.setValue(data);
        if (!link.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
        }
    }

    public void setMTU(String address, int mtu, BleMtuCallback<T> callback) {
        Link link = links.get(address);
        if (link != null) {
            link.mtuCallback = callback;
            link.gatt.requestMtu(mtu);
        }
    }

    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(options.uuidNotifyCha);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !link.gatt.setCharacteristicNotification(characteristic, enable)) {
            BleLog.e(TAG, "enableNotify failed: " + device.getBleAddress());
            return;
        }
        link.notifyCallback = enable ? callback : null;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        link.gatt.writeDescriptor(descriptor);
    }

    @SuppressWarnings("unchecked")
    private T newDevice(BluetoothDevice device) {
        return (T) new BleDevice(device.getAddress(), device.getName());
    }

    private void close(Link link) {
        handler.removeCallbacks(link.timeout);
        links.remove(link.device.getBleAddress(), link);
        link.device.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        link.gatt.disconnect();
        link.gatt.close();
    }

    /** One GATT link and the callbacks waiting on it. */
    private class Link extends BluetoothGattCallback {

        final T device;
        BleConnectCallback<T> connectCallback;
        BluetoothGatt gatt;
        BleMtuCallback<T> mtuCallback;
        BleWriteCallback<T> writeCallback;
        volatile BleNotifyCallback<T> notifyCallback;

        final Runnable timeout;

        Link(T device, BleConnectCallback<T> connectCallback) {
            this.device = device;
            this.connectCallback = connectCallback;
            timeout = () -> {
                close(this);
                this.connectCallback.onConnectTimeOut(device);
            };
        }

        BluetoothGattCharacteristic characteristic(UUID uuid) {
            BluetoothGattService service = gatt.getService(options.uuidService);
            return service == null ? null : service.getCharacteristic(uuid);
        }

        /** Runs an event on the main thread, unless the link has been closed by then. */
        private void onMain(Runnable event) {
            handler.post(() -> {
                if (links.get(device.getBleAddress()) == this) {
                    event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            onMain(() -> {
                handler.removeCallbacks(timeout);
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    device.setConnectionState(BluetoothProfile.STATE_CONNECTED);
                    connectCallback.onConnectionChanged(device);
                    gatt.discoverServices();
                    return;
                }
                boolean wasConnected = device.isConnected();
                close(this);
                if (wasConnected) {
                    connectCallback.onConnectionChanged(device);
                } else {
                    connectCallback.onConnectException(device, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onMain(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectCallback.onServicesDiscovered(device, gatt);
                    if (gatt.getService(options.uuidService) != null) {
                        connectCallback.onReady(device);
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            onMain(() -> {
                if (mtuCallback != null) {
                    mtuCallback.onMtuChanged(device, mtu, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onMain(() -> {
                BleWriteCallback<T> callback = writeCallback;
                writeCallback = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess(device, characteristic);
                } else {
                    callback.onWriteFailed(device, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onMain(() -> {
                BleNotifyCallback<T> callback = notifyCallback;
                if (callback != null && status == BluetoothGatt.GATT_SUCCESS && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                    callback.onNotifySuccess(device);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback<T> callback = notifyCallback;
            if (callback != null && characteristic.getUuid().equals(options.uuidNotifyCha)) {
                callback.onChanged(device, characteristic);
            }
        }
    }
}

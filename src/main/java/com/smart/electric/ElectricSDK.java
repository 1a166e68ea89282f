/*
 * A singleton that drives a Bluetooth LE electrical tester: it configures one service and
 * characteristic, scans, holds a single connected device, writes command frames and rebuilds
 * notification bytes into complete frames. Connection events from the shared connectCallback
 * update currentDevice and are posted to every registered ConnectCallback on the main thread. Once
 * a link is ready, the MTU is requested, notifications are enabled, and each finished frame is
 * posted to forwardData. forwardData dispatches on byte 3 to detection results, spoken prompts or
 * replies. LineDetection and RcdDetection choose which callback receives the next result and arm a
 * 15 s timeout on the same main-thread handler.
 */
package com.smart.electric;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.smart.electric.callback.CommandCallback;
import com.smart.electric.callback.ConnectCallback;
import com.smart.electric.callback.DeviceCallback;
import com.smart.electric.callback.LineDetectionCallback;
import com.smart.electric.callback.PowerSupplyCallback;
import com.smart.electric.callback.ScanCallback;
import com.smart.electric.model.DetectionResult;
import com.smart.electric.model.PowerSupplyResult;
import com.smart.electric.util.TranUtils;
import com.smart.electric.util.VoiceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ElectricSDK {

    private final String TAG = ElectricSDK.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a partly built instance.
     */
    private static volatile ElectricSDK sInstance = null;
    /**
     * Listeners for connection state; registration skips duplicates. onConnectionChanged posts to
     * them on the main thread, but connectDevice and disconnectDevice call them directly on the
     * caller's thread.
     */
    private List<ConnectCallback> connectCallbacks = new ArrayList<>();
    private List<DeviceCallback> deviceCallbacks = new ArrayList<>();
    /**
     * Built once in initBle during construction and released in release().
     */
    private Ble<BleDevice> ble;
    /**
     * Replaced by every connection-state event and set to null by disconnectDevice; sendData
     * refuses to write while it is null or not connected.
     */
    private BleDevice currentDevice;
    /**
     * Bytes of the frame being rebuilt from notifications; cleared when a frame completes, when a
     * header byte is wrong and on each new connection.
     */
    private List<Byte> recvs = new ArrayList<>();
    /**
     * Bound to the main looper, so listener callbacks, forwardData and the detection timeout all
     * run on the main thread, and removing callbacks here cancels the pending timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Payload length of the current frame, or -1 before any length byte is seen. It is not reset
     * after a frame completes, but it is only compared once recvs holds at least 5 bytes, and byte
     * 4 has refreshed it by then, so an old value never ends a new frame early.
     */
    private int len = -1;
    private VoiceUtils mVoiceUtils;

    //key为数字或小数点，value为对应音频文件的文件名
    private Map<String, String> mMap = new HashMap<>();
    //格式化小数点后面的位数
    private DecimalFormat df = new DecimalFormat("0.000");
    /**
     * Receives 0x14 results; set by LineDetection, cleared by RcdDetection and by the timeout.
     */
    private LineDetectionCallback lineDetectionCallback;


    /**
     * Milliseconds, as passed to postDelayed.
     */
    private static final int TIMEOUT = 15 * 1000;
    /**
     * Receives 0x15 results; set by RcdDetection, cleared by LineDetection and by the timeout.
     */
    private PowerSupplyCallback powerSupplyCallback;
    /**
     * Gauge from the latest detection call, echoed into PowerSupplyResult rather than measured.
     */
    private float wireSize;
    /**
     * Set only by LineDetection and copied into each DetectionResult.
     */
    private String name = "";
    /**
     * Fires 15 s after a successful detection command unless a result frame cancels it first.
     * Each detection clears the other kind's callback, and the timeout clears both, so it reports
     * only to the current test and a late result reaches no one.
     */
    private Runnable detectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (lineDetectionCallback != null) {
                lineDetectionCallback.onFailed("操作超时");
            }

            if (powerSupplyCallback != null) {
                powerSupplyCallback.onFailed("操作超时");
            }
            lineDetectionCallback = null;
            powerSupplyCallback = null;
        }
    };

    /**
     * Fills the digit-to-audio map used by getNumVoice and then sets up BLE. The Context comes
     * from ContextProvider both here and in initBle.
     */
    private ElectricSDK() {
        mVoiceUtils = VoiceUtils.getVoiceUtils(getContext());

        // Tenths keys, for example i = 3 maps "0.3" to "0.3.mp3".
        for (int i = 1; i <= 9; i++) {
            mMap.put("0." + i, "0." + i + ".mp3");
        }

        for (int i = 0; i <= 9; i++) {
            mMap.put(String.valueOf(i), i + ".mp3");
        }

        // Tens keys "10" to "90"; combined with the unit keys they let getNumVoice speak any whole
        // part from 0 to 99.
        for (int i = 10; i <= 90; i += 10) {
            mMap.put(String.valueOf(i), i + ".mp3");
        }
        mMap.put(".", "dot.mp3");

        initBle();
    }

    /**
     * After release() sets sInstance to null, the next call builds a fresh instance, which runs
     * initBle again.
     */
    public static ElectricSDK getInstance() {
        if (sInstance == null) {
            synchronized (ElectricSDK.class) {
                if (sInstance == null) {
                    sInstance = new ElectricSDK();
                }
            }
        }
        return sInstance;
    }

    private static Context getContext() {
        return ContextProvider.get().getContext();
    }

    /**
     * One device at a time, a 5 s connect timeout and a 10 s scan period. Writes, reads and
     * notifications all use the same characteristic ffe1 under service ffe0. The init result is
     * only logged, so callers get no signal if it fails.
     */
    private void initBle() {
        // 默认配置
        ble = Ble.options()
                .setLogBleEnable(false)
                .setThrowBleException(true)
                .setAutoConnect(false)
                .setIgnoreRepeat(true)
                .setConnectTimeout(5000)
                .setMaxConnectNum(1)
                .setScanPeriod(10000)
                .setUuidService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                .setUuidWriteCha(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))
                .setUuidReadCha(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))
                .setUuidNotifyCha(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))
                .create(getContext(), new Ble.InitCallback() {
                    @Override
                    public void success() {
                        BleLog.e(TAG, "初始化成功");
                    }

                    @Override
                    public void failed(int failedCode) {
                        BleLog.e(TAG, "初始化失败：" + failedCode);
                    }

                });
    }

    /**
     * A scan that is already running is stopped first, so the new scan reports to this callback.
     * Each library event is reposted to the main thread. A null callback still starts the scan but
     * reports nothing.
     */
    public void startScan(ScanCallback callback) {


        if (ble.isScanning()) {
            stopScan();
        }
        ble.startScan(new BleScanCallback<BleDevice>() {
            @Override
            public void onLeScan(final BleDevice device, int rssi, byte[] scanRecord) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScan(device);
                        }
                    });
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStop();
                        }
                    });
                }
            }

            // A failed scan is reported as onStop, so callers see no separate failure event.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                BleLog.e(TAG, "onScanFailed: " + errorCode);

                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStop();
                        }
                    });
                }
            }
        });

    }

    public boolean isScanning() {
        return ble.isScanning();
    }

    public void stopScan() {
        ble.stopScan();
    }

    /**
     * An empty or null address reports onFailed(null) to every listener synchronously and starts
     * nothing. Otherwise the current link is torn down first, which sends onDisconnected for any
     * existing device, and then the shared connectCallback is attached to the new connection.
     */
    public void connectDevice(String address) {
        if (TextUtils.isEmpty(address)) {
            for (ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
            return;
        }

        // Required because the library allows only one connection (setMaxConnectNum(1)).
        disconnectDevice();
        ble.connect(address, connectCallback);
    }

    /**
     * A pending attempt is cancelled and an established link is dropped. The shared
     * connectCallback is then detached and every link is closed. Listeners are told onDisconnected
     * directly, only when there was a device, and before currentDevice is cleared, since the
     * notification needs that device.
     */
    public void disconnectDevice() {
        //取消连接或连接成功断开连接
        if (currentDevice != null) {
            if (currentDevice.isConnecting()) {
                ble.cancelConnecting(currentDevice);
            } else if (currentDevice.isConnected()) {
                ble.disconnect(currentDevice);
            }
        }
        ble.cancelCallback(connectCallback);
        ble.disconnectAll();
        for (ConnectCallback callback : connectCallbacks) {
            if (callback != null) {
                if (currentDevice != null)
                    callback.onDisconnected(currentDevice);
            }
        }
        // From here isConnected() returns false and sendData refuses to write until a new
        // connection event sets the device.
        currentDevice = null;
    }

    /**
     * Pending posts are removed first, including the detection timeout and any queued frames or
     * callbacks. Connect listeners are cleared before disconnectDevice, so they are not told about
     * this disconnect. The singleton is then dropped, so the next getInstance starts over.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);

        mVoiceUtils.end();
        connectCallbacks.clear();
        disconnectDevice();
        ble.released();
        sInstance = null;
    }

    /**
     * Both precondition failures call the callback synchronously on the caller's thread, while the
     * write outcome is posted to the main thread. Frames sent as replies pass a null callback, so
     * their failures go unreported.
     */
    private void sendData(byte[] data, final CommandCallback callback) {
        if (currentDevice == null || !isConnected()) {
            if (callback != null) {
                callback.onSendFailed("设备未连接");
            }
            return;
        }
        if (data == null) {
            if (callback != null) {
                callback.onSendFailed("数据不能为空");
            }
            return;
        }
        BleLog.d(TAG, "send:" + TranUtils.bytes2hex(data) + " -> length:" + data.length);
        ble.write(currentDevice, data, new BleWriteCallback<BleDevice>() {
            @Override
            public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                BleLog.d(TAG, "onWriteSuccess");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSendSucceed();
                        }
                    }
                });
            }

            @Override
            public void onWriteFailed(BleDevice device, int failedCode) {
                super.onWriteFailed(device, failedCode);
                BleLog.d(TAG, "onWriteFailed");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSendFailed("failedCode:" + failedCode);
                        }
                    }
                });
            }
        });
    }

    public boolean isConnected() {
        if (currentDevice == null) return false;
        return currentDevice.isConnected();
    }

    public BleDevice getConnectedDevice() {
        return currentDevice;
    }

    /**
     * Shared across connections, so disconnectDevice can detach it by reference. Each event posts
     * per-listener work to the main handler.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(final BleDevice device) {
            // Set even on a disconnect event, so isConnected() then reads that device's own state
            // instead of staying true.
            currentDevice = device;
            for (final ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    if (device.isConnected()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onConnected(device);
                            }
                        });
                    } else if (device.isDisconnected()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDisconnected(device);
                            }
                        });
                    }
                }
            }
            // A new link drops any partial frame left from the previous one, and the prompt plays
            // once, after the listeners are told.
            if (device.isConnected()) {
                len = -1;
                recvs.clear();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mVoiceUtils.playVoice("蓝牙连接成功.mp3");
                    }
                });
            }
        }

        // A timeout or connect exception is reported as onFailed with the device. A user cancel is
        // only logged.
        @Override
        public void onConnectTimeOut(final BleDevice device) {
            super.onConnectTimeOut(device);
            BleLog.e(TAG, "onConnectTimeOut: " + device.getBleAddress());

            for (final ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(device);
                        }
                    });
                }
            }
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            BleLog.e(TAG, "onConnectCancel: " + device.getBleName());
        }

        @Override
        public void onServicesDiscovered(final BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
        }

        // The MTU of 120 is requested first, and notifications are enabled only from inside the
        // MTU callback. Incoming frames therefore start flowing after the MTU exchange reports
        // back.
        @Override
        public void onReady(final BleDevice device) {
            super.onReady(device);
            ble.setMTU(device.getBleAddress(), 120, new BleMtuCallback<BleDevice>() {
                @Override
                public void onMtuChanged(BleDevice device, int mtu, int status) {
                    super.onMtuChanged(device, mtu, status);
                    BleLog.d(TAG, "mtu:" + mtu + " -> status:" + status);

                    ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {
                        @Override
                        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                            // One notification may hold part of a frame, a whole frame or several
                            // frames. The loop below handles each byte on its own.
                            byte[] data = characteristic.getValue();
                            // Frames are rebuilt byte by byte across notifications: bytes 0-2 must
                            // be 0x97 0x90 0x97, byte 4 is the payload length, and a frame is
                            // complete at length + 5 bytes. For example, a length byte of 0x0E
                            // completes the frame at 19 bytes. A byte that breaks the header is
                            // dropped along with the partial frame, unless it is 0x97, which
                            // starts a new one.
                            for (final byte b : data) {

                                recvs.add(b);

                                if (recvs.size() == 1) {
                                    if (recvs.get(0) != (byte) 0x97) {
                                        recvs.clear();//帧头不对,舍弃
                                    }
                                } else if (recvs.size() == 2) {
                                    if (recvs.get(1) != (byte) 0x90) {
                                        recvs.clear();//帧头不对,舍弃
                                        // For example, 97 97 90 97: the second 0x97 fails the 0x90
                                        // check, the buffer restarts with it as byte 0, and the
                                        // following 90 97 complete the header.
                                        if (b == (byte) 0x97) {
                                            recvs.add(b);
                                        }
                                    }
                                } else if (recvs.size() == 3) {
                                    if (recvs.get(2) != (byte) 0x97) {
                                        recvs.clear();//帧头不对,舍弃
                                    }
                                } else if (recvs.size() == 5) {
                                    // The mask keeps lengths above 127 positive; 0x80 becomes 128,
                                    // not -128.
                                    len = recvs.get(4) & 0xff;
                                }


                                // The frame is copied and the buffer cleared before the post, so
                                // any later bytes in the same notification start a new frame while
                                // forwardData runs on the main thread.
                                if (len != -1 && recvs.size() == (len + 5)) {
                                    final byte[] result = TranUtils.toPrimitive(recvs);

                                    recvs.clear();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            forwardData(result);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onNotifySuccess(BleDevice device) {
                            super.onNotifySuccess(device);
                            BleLog.e(TAG, "onNotifySuccess: " + device.getBleName());
                        }
                    });

                }
            });

        }

        @Override
        public void onConnectException(final BleDevice device, int errorCode) {
            super.onConnectException(device, errorCode);
            for (final ConnectCallback callback : connectCallbacks) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(device);
                        }
                    });
                }
            }
        }
    };

    public void registerConnectCallback(ConnectCallback callback) {
        if (!connectCallbacks.contains(callback)) {
            connectCallbacks.add(callback);
        }
    }

    public void unregisterConnectCallback(ConnectCallback callback) {
        connectCallbacks.remove(callback);
    }

    public void registerDeviceCallback(DeviceCallback callback) {
        if (!deviceCallbacks.contains(callback)) {
            deviceCallbacks.add(callback);
        }
    }

    public void unregisterDeviceCallback(DeviceCallback callback) {
        deviceCallbacks.remove(callback);
    }

    /**
     * Every frame that reaches this method holds at least 5 bytes (length + 5), so byte 3 is
     * always present. Each branch checks the length it needs before reading fixed offsets. A short
     * frame is silently ignored.
     */
    private void forwardData(final byte[] datas) {
        if (datas[3] == 0x14) {
            //线路检测
            if (datas.length < 19) {
                return;
            }
            // The timeout is cancelled only after the length check, so a short 0x14 frame leaves
            // it armed. If the timeout has already fired, it has cleared the callback.
            handler.removeCallbacks(detectionRunnable);
            String sequenceTestResult = "";
            // Byte 14 is the wiring status code. An unlisted code leaves the text empty, which
            // fails the "检测合格" check in powerResult.
            if (datas[14] == 1) {
                sequenceTestResult = "缺火线";
            } else if (datas[14] == 2) {
                sequenceTestResult = "缺零线";
            } else if (datas[14] == 3) {
                sequenceTestResult = "缺地线";
            } else if (datas[14] == 0x11) {
                sequenceTestResult = "零火错乱";
            } else if (datas[14] == 0x12) {
                sequenceTestResult = "零地错乱";
            } else if (datas[14] == 0x13) {
                sequenceTestResult = "地火错乱";
            } else if (datas[14] == 0x22) {
                sequenceTestResult = "检测合格";
            }

            // Bytes 10-11 are joined through their hex text and parsed base 16, and the voltage is
            // kept in whole units for the check below (< 2).
            int zeroEarthVoltage = Integer.valueOf(TranUtils.bytes2hex(new byte[]{datas[10], datas[11]}), 16);
            byte[] fireOhmBytes = new byte[]{datas[15]};
            String fireOhmHex = TranUtils.bytes2hex(fireOhmBytes);
            int fireOhmValue = Integer.valueOf(fireOhmHex, 16);
            // Hundredths, for example a value of 150 gives 1.50, which passes the limit of fireOhm
            // < 2.
            float fireOhm = fireOhmValue / 100f;


            byte[] voltageDropBytes = new byte[]{datas[17], datas[18]};
            String voltageDropHex = TranUtils.bytes2hex(voltageDropBytes);
            int voltageDropValue = Integer.valueOf(voltageDropHex, 16);
            // Tenths, for example 48 gives 4.8 and passes, while 50 gives 5.0 and fails the
            // voltagedrop < 5 limit.
            float voltagedrop = voltageDropValue / 10f;

            // All four conditions must hold. The voice below plays whether or not a callback is
            // set.
            boolean powerResult = voltagedrop < 5 && fireOhm < 2 && zeroEarthVoltage < 2 && sequenceTestResult.equals("检测合格");

            if (powerResult) {
                mVoiceUtils.playVoice("测电测试合格.mp3");
            } else {
                mVoiceUtils.playVoice("测电测试异常.mp3");
            }


            // The callback is not cleared after success, so later 0x14 frames keep reaching it
            // until the next LineDetection or RcdDetection call.
            if (lineDetectionCallback != null) {
                lineDetectionCallback.onSucceed(new DetectionResult(System.currentTimeMillis(),
                        fireOhm,
                        zeroEarthVoltage,
                        sequenceTestResult,
                        voltagedrop,
                        powerResult,
                        name));
            }


        } else if (datas[3] == 0x15) {
            //剩余电流保护
            if (datas.length < 29) {
                return;
            }
            handler.removeCallbacks(detectionRunnable);

            // Voltage in whole units must lie strictly between 198 and 242. Frequency is in
            // tenths, so 500 gives 50.0, inside the open range 49.5-50.5.
            int zeroFireVoltage = Integer.valueOf(TranUtils.bytes2hex(new byte[]{datas[8], datas[9]}), 16);
            int frequency = Integer.valueOf(TranUtils.bytes2hex(new byte[]{datas[12], datas[13]}), 16);
            int switchSensitivityTime = Integer.valueOf(TranUtils.bytes2hex(new byte[]{datas[19], datas[20]}), 16);

            float switchSensitivityTime_double = (switchSensitivityTime / 1000.0f);
            String switchSensitivityStatus = "";
            boolean sensitivityPassed = true;
            // Byte 21 status: 0x1 (tripped) fails, 0x2 (not tripped) passes, and any other value
            // counts as untested and fails.
            if (datas[21] == 0x1) {
                switchSensitivityStatus = "跳脱";
                sensitivityPassed = false;//剩余电流保护器不跳脱,剩余电流保护器正常,否则不正常
            } else if (datas[21] == 0x2) {
                switchSensitivityStatus = "未跳脱";
                sensitivityPassed = true;
            } else {
                switchSensitivityStatus = "未测试";
                sensitivityPassed = false;
            }

            // Compared raw against 300 in rcdResult, without scaling.
            int switchOffTime = Integer.valueOf(TranUtils.bytes2hex(new byte[]{datas[22], datas[23]}), 16);
            String switchOffStatus = "";
            boolean switchOffPassed = true;
            // Byte 24 has the opposite sense to byte 21: tripped (0x1) passes, while 0x2 and any
            // other value fail.
            if (datas[24] == 0x1) {
                switchOffStatus = "跳脱";
                switchOffPassed = true;
            } else if (datas[24] == 0x2) {
                switchOffStatus = "未跳脱";
                switchOffPassed = false;
            } else {
                switchOffStatus = "未测试";
                switchOffPassed = false;
            }


            byte[] zeroFireOhmBytes = new byte[]{datas[25], datas[26]};
            String zeroFireOhmHex = TranUtils.bytes2hex(zeroFireOhmBytes);
            int zeroFireOhmValue = Integer.valueOf(zeroFireOhmHex, 16);
            // Tenths, for example 51 gives 5.1 and passes the limit of > 5, while 50 gives 5.0 and
            // fails.
            float zeroFireOhm = zeroFireOhmValue / 10f;

            byte[] earthFireOhmBytes = new byte[]{datas[27], datas[28]};
            String earthFireOhmHex = TranUtils.bytes2hex(earthFireOhmBytes);
            int earthFireOhmValue = Integer.valueOf(earthFireOhmHex, 16);
            float earthFireOhm = earthFireOhmValue / 10f;

            // Voltage, frequency and both resistances must all be in range. This result and
            // rcdResult are reported separately, while the voice below requires both.
            boolean notCoveredResult = zeroFireVoltage < 242 && zeroFireVoltage > 198 && frequency / 10f < 50.5 && frequency / 10f > 49.5 && zeroFireOhm > 5 && earthFireOhm > 5;
            // Time is in milliseconds: 6500 gives 6.5, the lowest passing value. sensitivityPassed
            // is true only for status 0x2 and switchOffPassed only for status 0x1, so both must be
            // reported as tested to pass.
            boolean rcdResult = switchSensitivityTime_double >= 6.5 && sensitivityPassed && switchOffTime <= 300 && switchOffPassed;

            if (notCoveredResult && rcdResult) {
                mVoiceUtils.playVoice("测电测试合格.mp3");
            } else {
                mVoiceUtils.playVoice("测电测试异常.mp3");
            }


            // As in the 0x14 branch, the callback stays set after it is called.
            if (powerSupplyCallback != null) {
                powerSupplyCallback.onSucceed(new PowerSupplyResult(System.currentTimeMillis(),
                        earthFireOhm,
                        frequency / 10f,
                        wireSize,
                        zeroFireOhm,
                        zeroFireVoltage,
                        rcdResult,
                        10,
                        switchSensitivityTime_double,
                        switchSensitivityStatus,
                        30,
                        switchOffTime,
                        switchOffStatus,
                        notCoveredResult));
            }
        } else if (datas[3] == 0x02) {
            //响应检测过程中的返回值
            if (datas.length < 6) {
                return;
            }
            // Byte 5 chooses a spoken prompt; any unlisted code plays nothing.
            switch (datas[5]) {
                case 0x01:
                    mVoiceUtils.playVoice("电源检测开始.mp3");
                    break;
                case 0x02:
                    mVoiceUtils.playVoice("电源检测结束.mp3");
                    break;
                case 0x03:
                    mVoiceUtils.playVoice("漏保检测开始.mp3");
                    break;
                case 0x04:
                    mVoiceUtils.playVoice("漏保检测结束.mp3");
                    break;
                case 0x05:
                    mVoiceUtils.playVoice("线路检测开始.mp3");
                    break;
                case 0x06:
                    mVoiceUtils.playVoice("线路检测结束.mp3");
                    break;
                case 0x30:
                    mVoiceUtils.playVoice("开始测试.mp3");
                    break;
                case 0x31:
                    mVoiceUtils.playVoice("测试结束.mp3");
                    break;
                case 0x32:
                    mVoiceUtils.playVoice("测电测试异常.mp3");
                    break;
                case 0x33:
                    mVoiceUtils.playVoice("测试继续.mp3");
                    break;
                case 0x34:
                    mVoiceUtils.playVoice("低电提示.mp3");
                    break;
            }
        } else if (datas[3] == 0x03) {
            //请求发送终端识别码
            byte[] cmd = {(byte) 0x81, (byte) 0x84, 0x12, 0x03, 0x01, 0x02, 0x03};
            sendData(cmd, null);
        } else if (datas[3] == 0x04) {
            //ACK回执
            byte[] cmd = {(byte) 0x81, (byte) 0x84, 0x12, 0x03, 0x01, 0x02, 0x03};
            sendData(cmd, null);
        } else if (datas[3] == 0x70) {
            //返回发送终端识别码
            if (datas.length < 6) {
                return;
            }
            // Copies bytes 5 through length - 2, leaving out the final byte; a 20-byte frame
            // yields the 14 bytes at indexes 5 to 18.
            byte[] deviceIds = new byte[datas.length - 6];
            System.arraycopy(datas, 5, deviceIds, 0, deviceIds.length);
            TranUtils.bytes2hex(deviceIds);
        } else if (datas[3] == 0x71) {
            //生产日期设置回执

        } else if (datas[3] == 0x72) {
            //生产日期
            if (datas.length < 8) {
                return;
            }
            // Masked to 0-255. A year outside 22-99 makes the app write today's date back to the
            // device.
            int year = datas[5] & 0xff;
            int month = datas[6] & 0xff;
            int day = datas[7] & 0xff;

            BleLog.d(TAG, "get:" + year + "-" + month + "-" + day);

            if (year < 22 || year > 99) {
                //年份不正确的话，设置下时间
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence + 1. The year is taken mod 100 to fit the
                // two-digit field checked above.
                setFactoryTime(calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    /**
     * Expects a whole part of 0-99, a ".", and at least three fraction digits. For example,
     * "23.450" adds 20, 3, dot, 4 and 5: "000" adds nothing after the whole part, trailing zeros
     * are skipped, and inner zeros are kept ("405" adds dot, 4, 0, 5). A map key with no entry is
     * skipped.
     */
    private void getNumVoice(List<String> voicePathList, String str) {
        String[] split = str.split("\\.");

        int start = Integer.parseInt(split[0]);
        if (start < 10) {
            String start1 = mMap.get(String.valueOf(start));
            if (!TextUtils.isEmpty(start1)) {
                voicePathList.add(start1);
            }
        } else {
            // Two-digit whole parts either use one tens file ("40" adds "40.mp3") or a tens file
            // plus a units file ("23" adds "20.mp3" then "3.mp3").
            if (split[0].endsWith("0")) {
                String start1 = mMap.get(split[0]);
                if (!TextUtils.isEmpty(start1)) {
                    voicePathList.add(start1);
                }
            } else {
                String start1 = mMap.get(split[0].substring(0, 1) + "0");
                if (!TextUtils.isEmpty(start1)) {
                    voicePathList.add(start1);
                }

                String start2 = mMap.get(split[0].substring(1, 2));
                if (!TextUtils.isEmpty(start2)) {
                    voicePathList.add(start2);
                }
            }
        }

        if (!split[1].equals("000")) {
            String start3 = mMap.get(".");
            if (!TextUtils.isEmpty(start3)) {
                voicePathList.add(start3);
            }

            String start2 = mMap.get(split[1].substring(0, 1));
            if (!TextUtils.isEmpty(start2)) {
                voicePathList.add(start2);
            }


            // Ending in "00" means only the first fraction digit is spoken. The check below drops
            // a trailing third digit that is 0.
            if (!split[1].endsWith("00")) {
                start2 = mMap.get(split[1].substring(1, 2));
                if (!TextUtils.isEmpty(start2)) {
                    voicePathList.add(start2);
                }
            }

            if (!split[1].endsWith("0")) {
                start2 = mMap.get(split[1].substring(2, 3));
                if (!TextUtils.isEmpty(start2)) {
                    voicePathList.add(start2);
                }
            }
        }
    }

    private void playResultVoice(boolean result) {
        mVoiceUtils.playVoice((result ? "测电检测合格.mp3" : "测电检测不合格.mp3"));
    }

    /**
     * Stops audio only; the BLE state and the singleton are left as they are.
     */
    public void releaseVoice() {
        mVoiceUtils.end();
    }

    /**
     * Cancelling the old timeout and clearing the RCD callback ensures that only this test's
     * result or timeout is reported. The timeout is armed only after the write succeeds. A send
     * failure goes straight to the callback, synchronously when the device is not connected.
     */
    public void LineDetection(final boolean screenTrough, final float gauge, String name, final LineDetectionCallback callback) {
        this.lineDetectionCallback = callback;
        handler.removeCallbacks(detectionRunnable);
        this.powerSupplyCallback = null;
        this.wireSize = gauge;
        this.name = name;


        byte gaugeb = 0x03;
        // Exact float matches on 0.75, 1.5, 2.5, 4 and 6 map to codes 1-5. Any other gauge falls
        // back to 0x03, the same code as 2.5.
        if (gauge == 0.75f) {
            gaugeb = 0x01;
        } else if (gauge == 1.5f) {
            gaugeb = 0x02;
        } else if (gauge == 2.5f) {
            gaugeb = 0x03;
        } else if (gauge == 4f) {
            gaugeb = 0x04;
        } else if (gauge == 6f) {
            gaugeb = 0x05;
        }

        byte screenTroughb = (byte) (screenTrough ? 1 : 0);

        // Byte 3 equals the number of parameter bytes that follow it (2 here, 6 in RcdDetection).
        byte[] cmd = {(byte) 0x81, (byte) 0x84, 0x24, 0x02, screenTroughb, gaugeb};
        sendData(cmd, new CommandCallback() {
            @Override
            public void onSendSucceed() {
                handler.postDelayed(detectionRunnable, TIMEOUT);
            }

            @Override
            public void onSendFailed(String errorMsg) {
                if (callback != null) {
                    callback.onFailed(errorMsg);
                }
            }
        });
    }

    /**
     * Mirrors LineDetection, but clears the line callback and keeps the previous name. The timeout
     * is armed only after a successful write.
     */
    public void RcdDetection(final boolean screenTrough, float gauge, int tcurrent, int ttime, int jtime, int grade, PowerSupplyCallback callback) {
        this.powerSupplyCallback = callback;
        handler.removeCallbacks(detectionRunnable);
        this.lineDetectionCallback = null;
        this.wireSize = gauge;

        byte gaugeb = 0x03;
        if (gauge == 0.75f) {
            gaugeb = 0x01;
        } else if (gauge == 1.5f) {
            gaugeb = 0x02;
        } else if (gauge == 2.5f) {
            gaugeb = 0x03;
        } else if (gauge == 4f) {
            gaugeb = 0x04;
        } else if (gauge == 6f) {
            gaugeb = 0x05;
        }

        byte screenTroughb = (byte) (screenTrough ? 1 : 0);

        // Each parameter is cast to one byte, so larger values wrap: tcurrent 300 is sent as 44.
        // ttime is sent in hundreds, for example 300 becomes 3 and 250 becomes 2.
        byte[] cmd = {(byte) 0x81, (byte) 0x84, 0x25, 0x06, screenTroughb, gaugeb, (byte) tcurrent, (byte) (ttime / 100), (byte) jtime, (byte) grade};
        sendData(cmd, new CommandCallback() {
            @Override
            public void onSendSucceed() {
                handler.postDelayed(detectionRunnable, TIMEOUT);
            }

            @Override
            public void onSendFailed(String errorMsg) {
                if (callback != null) {
                    callback.onFailed(errorMsg);
                }
            }
        });
    }

    /**
     * Sent without a callback, so the caller cannot tell whether it was written.
     */
    public void clear() {
        byte[] cmd = {(byte) 0x81, (byte) 0x84, 0x13, 0x00};
        sendData(cmd, null);
    }

    public void readBatteryTemperature() {
        //读电池温度
        byte[] cmd = {0x1a, (byte) 0xa1, 0x03, 0x00, 0x00};
        // The last byte is overwritten with TranUtils.getCalc, computed over the whole array while
        // that byte still holds its initial value. The same pattern is used in every 0x1a 0xa1
        // command below.
        cmd[cmd.length - 1] = TranUtils.getCalc(cmd);
        sendData(cmd, null);
    }

    public void readDeviceId() {
        //读设备id
        byte[] cmd = {0x1a, (byte) 0xa1, 0x70, 0x00, 0x2b};
        cmd[cmd.length - 1] = TranUtils.getCalc(cmd);
        sendData(cmd, null);
    }

    /**
     * forwardData handles frames whose byte 3 is 0x72, the same code this command carries, and may
     * write the date back through setFactoryTime.
     */
    private void readFactoryTime() {
        //读出厂日期
        byte[] cmd = {0x1a, (byte) 0xa1, 0x72, 0x00, 0x2d};
        cmd[cmd.length - 1] = TranUtils.getCalc(cmd);
        sendData(cmd, null);
    }

    /**
     * Each field is cast to one byte. From forwardData, the year arrives mod 100, the month as
     * 1-12 and the day as the day of the month.
     */
    private void setFactoryTime(int year, int month, int day) {
        //设置出厂日期
        BleLog.d(TAG, "set:" + year + "-" + month + "-" + day);
        byte[] cmd = {0x1a, (byte) 0xa1, 0x71, 0x03, (byte) year, (byte) month, (byte) day, 0x00};
        cmd[cmd.length - 1] = TranUtils.getCalc(cmd);
        sendData(cmd, null);
    }

}

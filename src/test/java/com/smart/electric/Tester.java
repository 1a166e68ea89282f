/*
 * Sets up the host side and plays the tester device for the tests and the example. startHost must
 * come first: it resets the voice singleton, creates ContextProvider and maps each asset clip to
 * its name, so every MediaPlayer source lands in played. Each Tester then registers its device for
 * scanning and connection. link, send and idle drive the SDK by firing GATT callbacks and running
 * the main looper, and idle also answers the last written command from replies, once per write.
 */
package com.smart.electric;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.smart.electric.util.VoiceUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The host's part and the device's part for the tests and the example: Robolectric starts the app
 * as Android would, and one tester (service ffe0, characteristic ffe1) is played through the
 * Bluetooth shadows, answering each detection command with the frame given for it.
 */
public class Tester {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client configuration descriptor; the SDK writes 01 00 to it to turn
     * notifications on.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The asset clips that MediaPlayer was given, in order. */
    public static final List<String> played = new ArrayList<>();

    final BluetoothDevice device;
    final BluetoothGattCharacteristic characteristic =
            new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
    /** Command code (byte 2 of a command) to the frame that answers it. */
    final Map<Byte, byte[]> replies = new HashMap<>();
    /**
     * The last written array that was answered. It is compared by reference, so one write is never
     * answered twice.
     */
    private byte[] answered;

    /**
     * Creates ContextProvider as Android does when the app starts, turns Bluetooth on and tells
     * MediaPlayer about every asset clip.
     */
    public static Context startHost() throws IOException {
        // Cleared so each test builds its voice instance on the new context.
        VoiceUtils.sVoiceUtils = null;
        Context context = Robolectric.setupContentProvider(ContextProvider.class).getContext();
        BluetoothAdapter adapter = adapter(context);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);

        played.clear();
        // Sources become keyed by their asset's start offset, so a clip the SDK opens again
        // matches the key stored here.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        Map<DataSource, String> clips = new HashMap<>();
        for (String name : context.getAssets().list("")) {
            if (name.endsWith(".mp3")) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
                    clips.put(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), name);
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A source that is not among the assets is recorded as null.
            played.add(clips.get(source));
            // Each clip lasts 1000 ms and prepares with no delay.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return context;
    }

    static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    Tester(Context context, String address, String name) {
        device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The descriptor lets the SDK enable notifications on ffe1 once connected.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // Runs for each connection the SDK opens, so the service is discoverable and notifications
        // are allowed on that GATT.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        });
        // Queued on the shared scanner, so every later scan reports this device.
        shadowOf(adapter(context).getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The tester takes up (or drops) the link that the app asked for. */
    void link(int status, int state) {
        // Fires the connection change on the device's GATT, then idles so the SDK's reactions, up
        // to the descriptor write, run before returning.
        shadowOf(device).simulateGattConnectionChange(status, state);
        idle();
    }

    void linkUp() {
        link(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Sends notifications, each of the given bytes. */
    void send(byte[]... notifications) {
        for (byte[] bytes : notifications) {
            characteristic.setValue(bytes);
            // Delivers straight to the GATT callback the SDK registered, the path a notification
            // takes.
            shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic);
        }
        // Idling here also lets a reply to any command the SDK writes in response go out.
        idle();
    }

    byte[] written() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    /** Runs what the app has posted; a command that has a reply is answered once. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // No GATT exists before the first connect, so there is nothing written to read.
        byte[] command = shadowOf(device).getBluetoothGatts().isEmpty() ? null : written();
        // Byte 2 is the command code in both 81 84 and 1A A1 commands. The length check skips
        // short writes such as the descriptor's 01 00.
        if (command != null && command != answered && command.length > 2 && replies.containsKey(command[2])) {
            answered = command;
            // send idles again, which comes back here and stops because answered now matches.
            send(replies.get(command[2]));
        }
    }

    void idleFor(long millis) {
        // Only advances the looper clock; unlike idle it answers no command, which lets timeouts
        // be reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The latest connection, since every connect adds one.
        return gatts.get(gatts.size() - 1);
    }

    /** A frame as the tester sends it: 97 90 97, command, payload length, payload. */
    static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0x97;
        frame[1] = (byte) 0x90;
        frame[2] = (byte) 0x97;
        frame[3] = (byte) command;
        // The payload length is one byte, so longer payloads wrap.
        frame[4] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 5] = (byte) payload[i];
        }
        return frame;
    }

    /** A line test result (0x14): zero-earth volts, sequence code, fire ohm and voltage drop as sent. */
    static byte[] lineFrame(int zeroEarthVoltage, int sequence, int fireOhm, int voltageDrop) {
        // Payload of 14 bytes, all big-endian: zero-earth at 5–6, sequence at 9, fire ohm as a
        // single byte at 10, and voltage drop at 12–13.
        return frame(0x14, 0, 0, 0, 0, 0, zeroEarthVoltage >> 8, zeroEarthVoltage & 0xff, 0, 0, sequence,
                fireOhm, 0, voltageDrop >> 8, voltageDrop & 0xff);
    }

    /** A residual-current test result (0x15), each value as sent. */
    static byte[] rcdFrame(int voltage, int frequency, int sensitivityTime, int sensitivityStatus,
                           int offTime, int offStatus, int zeroFireOhm, int earthFireOhm) {
        // Payload of 24 bytes, big-endian: voltage at 3–4, frequency at 7–8, sensitivity time at
        // 14–15 with status at 16, switch-off time at 17–18 with status at 19, and the ohm values
        // at 20–21 and 22–23.
        return frame(0x15, 0, 0, 0, voltage >> 8, voltage & 0xff, 0, 0, frequency >> 8, frequency & 0xff,
                0, 0, 0, 0, 0, sensitivityTime >> 8, sensitivityTime & 0xff, sensitivityStatus,
                offTime >> 8, offTime & 0xff, offStatus, zeroFireOhm >> 8, zeroFireOhm & 0xff,
                earthFireOhm >> 8, earthFireOhm & 0xff);
    }

    /** "81 84 13 00" as bytes. */
    static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Values above 7F wrap to negative bytes through the byte cast.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}

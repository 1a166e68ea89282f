/*
 * Runs the whole app flow once against a played tester, printing every result. It starts the host,
 * registers connection callbacks, scans and keeps the device found, and connects to it. It then
 * runs a line test and a residual-current test, whose answers come from the tester's reply table.
 * Each step is followed by an idle call, because the SDK posts its work to the main looper and the
 * tester answers a command only while idling.
 */
package com.smart.electric;

import android.content.Context;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.smart.electric.callback.ConnectCallback;
import com.smart.electric.callback.LineDetectionCallback;
import com.smart.electric.callback.PowerSupplyCallback;
import com.smart.electric.callback.ScanCallback;
import com.smart.electric.model.DetectionResult;
import com.smart.electric.model.PowerSupplyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library used the way an app uses it, against one tester played through Robolectric's
 * Bluetooth shadows. Run it with: mvn -B -q test -Dtest=ElectricSDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class ElectricSDKExample {

    /**
     * Set by the scan callback and read by connectDevice below, so the scan must have reported a
     * device before connecting.
     */
    private BleDevice found;

    @Test
    public void run() throws Exception {
        Context context = Tester.startHost();
        Tester tester = new Tester(context, "00:11:22:33:44:55", "Electric Tester");
        // The tester's answers: fire resistance 0x96, voltage drop 0x00 0x32, zero-earth 1 V, sequence OK;
        // 221 V, 50.0 Hz, trip after 6.5 s not tripped, off in 0x00C8 ms tripped, 5.5 and 0.8 ohm.
        tester.replies.put((byte) 0x24, Tester.lineFrame(1, 0x22, 0x96, 0x32));
        // The table is keyed by the command code the SDK writes in byte 2: 0x24 for the line test
        // and 0x25 for the residual-current test.
        tester.replies.put((byte) 0x25, Tester.rcdFrame(221, 500, 6500, 2, 200, 1, 55, 8));

        ElectricSDK sdk = ElectricSDK.getInstance();
        sdk.registerConnectCallback(new ConnectCallback() {
            @Override
            public void onConnected(BleDevice device) {
                System.out.println("connected: " + device.getBleName() + " " + device.getBleAddress());
            }

            @Override
            public void onDisconnected(BleDevice device) {
                System.out.println("disconnected: " + device.getBleAddress());
            }

            @Override
            public void onFailed(BleDevice device) {
                System.out.println("connection failed: " + (device == null ? null : device.getBleAddress()));
            }
        });

        sdk.startScan(new ScanCallback() {
            @Override
            public void onStart() {
                System.out.println("scan started");
            }

            @Override
            public void onStop() {
                System.out.println("scan stopped");
            }

            @Override
            public void onScan(BleDevice device) {
                System.out.println("found: " + device.getBleName() + " " + device.getBleAddress());
                found = device;
            }
        });
        // Lets the scan start and deliver the tester's queued scan result to onScan before it is
        // stopped.
        tester.idle();
        sdk.stopScan();
        tester.idle();

        // connectDevice only asks for the link; linkUp plays the device accepting it, which drives
        // onConnected and the notification set-up.
        sdk.connectDevice(found.getBleAddress());
        tester.linkUp();

        // The arguments are a flag sent as the first payload byte, the conductor gauge sent as its
        // code (2.5 gives 3), and a name copied into the result.
        sdk.LineDetection(true, 2.5f, "kitchen", new LineDetectionCallback() {
            @Override
            public void onSucceed(DetectionResult r) {
                System.out.println("line test: name=" + r.getName() + " fireOhm=" + r.getFireOhm()
                        + " zeroEarthVoltage=" + r.getZeroEarthVoltage() + " sequence=" + r.getSequenceTestResult()
                        + " voltageDrop=" + r.getVoltagedrop() + " time=" + r.getDetectionTime()
                        + " result=" + (r.isResult() ? "pass" : "fail"));
            }

            @Override
            public void onFailed(String reason) {
                System.out.println("line test failed: " + reason);
            }
        });
        // Runs the posted write, after which the tester sees command 0x24 and sends its 0x14
        // result frame through the notification path.
        tester.idle();

        // The four numbers after the gauge each go out as one byte: 30 as 0x1E, 300 as 0x03, 10 as
        // 0x0A and 1 as 0x01.
        sdk.RcdDetection(true, 2.5f, 30, 300, 10, 1, new PowerSupplyCallback() {
            @Override
            public void onSucceed(PowerSupplyResult r) {
                System.out.println("rcd test: zeroFireVoltage=" + r.getZeroFireVoltage() + " frequency=" + r.getFrequency()
                        + " sectionalArea=" + r.getSectionalArea() + " zeroFireOhm=" + r.getZeroFireOhm()
                        + " earthFireOhm=" + r.getEarthFireOhm() + " switchSensitivity=" + r.getSwitchSensitivityElectric()
                        + "mA/" + r.getSwitchSensitivityTime() + "s " + r.getSwitchSensitivityStatus()
                        + " switchOff=" + r.getSwitchOffElectric() + "mA/" + r.getSwitchOffTime() + "ms "
                        + r.getSwitchOffStatus() + " time=" + r.getDetectionTime()
                        + " supply=" + (r.isNotCoveredResult() ? "pass" : "fail")
                        + " rcd=" + (r.isRcdResult() ? "pass" : "fail"));
            }

            @Override
            public void onFailed(String reason) {
                System.out.println("rcd test failed: " + reason);
            }
        });
        tester.idle();
        // Lists the prompt clips in the order MediaPlayer was handed them since startHost cleared
        // the list.
        System.out.println("prompts played: " + Tester.played);

        // release takes down the link, the scan and the voice player, and the next getInstance
        // builds a fresh SDK.
        sdk.disconnectDevice();
        sdk.release();
    }
}

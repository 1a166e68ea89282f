/*
 * Checks the SDK's observable behaviour against one played tester. It covers scanning, connecting
 * and disconnecting, rebuilding the device's 97 90 97 frames from notifications, the command bytes
 * each call writes, how result frames are scaled and judged, which prompt clips play, and the
 * timeouts. Each test gets a fresh host and SDK from setUp and releases it in tearDown. Callbacks
 * record into events or into line and rcd, and assertions read those together with the tester's
 * last written bytes and the played clip list.
 */
package com.smart.electric;

import static com.smart.electric.Tester.bytes;
import static com.smart.electric.Tester.frame;
import static com.smart.electric.Tester.lineFrame;
import static com.smart.electric.Tester.rcdFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.smart.electric.callback.ConnectCallback;
import com.smart.electric.callback.LineDetectionCallback;
import com.smart.electric.callback.PowerSupplyCallback;
import com.smart.electric.callback.ScanCallback;
import com.smart.electric.model.DetectionResult;
import com.smart.electric.model.PowerSupplyResult;
import com.smart.electric.util.VoiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElectricSDKTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Callback traces in arrival order; connect() empties it so tests see only what follows the
     * link.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private Tester tester;
    private ElectricSDK sdk;
    /**
     * Last results delivered to onSucceed; each new result frame replaces them.
     */
    private DetectionResult line;
    private PowerSupplyResult rcd;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onStop() {
            events.add("stop");
        }

        @Override
        public void onScan(BleDevice device) {
            events.add("scan " + device.getBleName());
        }
    };

    private final ConnectCallback connectCallback = new ConnectCallback() {
        @Override
        public void onConnected(BleDevice device) {
            events.add("connected " + device.getBleAddress());
        }

        @Override
        public void onDisconnected(BleDevice device) {
            events.add("disconnected " + device.getBleAddress());
        }

        @Override
        public void onFailed(BleDevice device) {
            events.add("failed " + (device == null ? null : device.getBleAddress()));
        }
    };

    private final LineDetectionCallback lineCallback = new LineDetectionCallback() {
        @Override
        public void onSucceed(DetectionResult result) {
            line = result;
        }

        @Override
        public void onFailed(String reason) {
            events.add("line failed " + reason);
        }
    };

    private final PowerSupplyCallback rcdCallback = new PowerSupplyCallback() {
        @Override
        public void onSucceed(PowerSupplyResult result) {
            rcd = result;
        }

        @Override
        public void onFailed(String reason) {
            events.add("rcd failed " + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = Tester.startHost();
        tester = new Tester(context, ADDRESS, "Tester A");
        sdk = ElectricSDK.getInstance();
        // Registered before every test, so connection events land in events from the start.
        sdk.registerConnectCallback(connectCallback);
    }

    @After
    public void tearDown() {
        sdk.release();
    }

    /**
     * Brings the link up, then clears events and the clip list so the connect report and its
     * prompt stay out of the test's own assertions.
     */
    private void connect() {
        sdk.connectDevice(ADDRESS);
        tester.linkUp();
        events.clear();
        Tester.played.clear();
    }

    @Test
    public void startBuildsOneSdkOnTheAppContext() {
        // startHost cleared the voice instance, so getVoiceUtils(null) finding one that plays
        // shows the SDK built it on the app context.
        assertSame(sdk, ElectricSDK.getInstance());
        VoiceUtils.getVoiceUtils(null).playVoice("开始测试.mp3");
        assertTrue(VoiceUtils.getVoiceUtils(null).isVoicePlaying());
    }

    @Test
    public void scanReportsEachDeviceOnceAndStopsAtTheEndOfThePeriod() {
        new Tester(context, "00:11:22:33:44:66", "Tester B");
        // Tester A is offered a second time with a stronger signal, so exactly three events prove
        // each device is reported once.
        shadowOf(Tester.adapter(context).getBluetoothLeScanner())
                .addScanResult(new android.bluetooth.le.ScanResult(tester.device, null, -40, 1));
        sdk.startScan(scanCallback);
        tester.idle();
        assertTrue(sdk.isScanning());
        assertEquals("start", events.get(0));
        // The two devices may arrive in either order, hence the sort.
        assertEquals(Arrays.asList("scan Tester A", "scan Tester B"), events.subList(1, 3).stream().sorted().toList());
        assertEquals(3, events.size());

        // Ten seconds covers the rest of the scan period, after which the scan ends by itself and
        // onStop fires.
        tester.idleFor(10000);
        assertFalse(sdk.isScanning());
        assertEquals("stop", events.get(3));
    }

    @Test
    public void scanStopsOnStopScanAndOnFailure() {
        sdk.startScan(scanCallback);
        // Stopping before idling still delivers the already queued result first, then onStop.
        sdk.stopScan();
        tester.idle();
        assertFalse(sdk.isScanning());
        assertEquals(Arrays.asList("start", "scan Tester A", "stop"), events);

        events.clear();
        // With the adapter off the scan cannot start, and the only report is onStop, without
        // onStart.
        shadowOf(Tester.adapter(context)).setEnabled(false);
        sdk.startScan(scanCallback);
        tester.idle();
        assertEquals(Arrays.asList("stop"), events);
    }

    @Test
    public void connectReportsConnectedAndPlaysThePrompt() {
        sdk.registerConnectCallback(connectCallback);
        sdk.connectDevice(ADDRESS);
        tester.linkUp();
        assertEquals(Arrays.asList("connected " + ADDRESS), events);
        assertTrue(sdk.isConnected());
        assertEquals(ADDRESS, sdk.getConnectedDevice().getBleAddress());
        assertEquals(Arrays.asList("蓝牙连接成功.mp3"), Tester.played);

        sdk.unregisterConnectCallback(connectCallback);
        sdk.disconnectDevice();
        tester.idle();
        assertEquals(1, events.size());
    }

    @Test
    public void connectFailsOnEmptyAddressTimeoutAndFailedLink() {
        // An empty address fails at once, reporting a null device.
        sdk.connectDevice("");
        assertEquals(Arrays.asList("failed null"), events);

        events.clear();
        sdk.connectDevice(ADDRESS);
        // The connect timeout is five seconds: there is nothing at 4.9 s and a failure at exactly
        // 5 s.
        tester.idleFor(4900);
        assertTrue(events.isEmpty());
        tester.idleFor(100);
        assertEquals(Arrays.asList("failed " + ADDRESS), events);
        assertFalse(sdk.isConnected());

        sdk.connectDevice(ADDRESS);
        events.clear();
        // Status 133 with a disconnected state is a failed link, reported through onFailed rather
        // than onDisconnected.
        tester.link(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("failed " + ADDRESS), events);
    }

    @Test
    public void disconnectReportsOnceWhetherAskedOrLostByTheDevice() {
        connect();
        sdk.disconnectDevice();
        tester.idle();
        assertEquals(Arrays.asList("disconnected " + ADDRESS), events);
        assertFalse(sdk.isConnected());

        connect();
        // A drop by the device itself, with success status, is reported the same way as a
        // requested disconnect.
        tester.link(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("disconnected " + ADDRESS), events);
        assertFalse(sdk.isConnected());
    }

    @Test
    public void framesAreRebuiltAcrossNotifications() {
        connect();
        // Notifications are turned on through the 0x2902 descriptor once the MTU is answered.
        assertArrayEquals(bytes("01 00"), tester.written());
        // A stray byte, a frame split over two notifications, and two frames in one.
        tester.send(bytes("00 97 90 97 02"), bytes("01 01 97 90 97 02 01 05 97 90 97 02 01 06"));
        // After the stray 00, the bytes form three progress frames 97 90 97 02 01 xx with codes
        // 01, 05 and 06, the first split across both notifications. Those codes give the first,
        // fifth and sixth clips of the table checked in progressFramesPlayTheirPrompts.
        assertEquals(Arrays.asList("电源检测开始.mp3", "线路检测开始.mp3", "线路检测结束.mp3"), Tester.played);
    }

    @Test
    public void lineTestSendsItsCommandAndReportsTheResult() {
        connect();
        // Raw values: fire ohm 0x96 = 150 reads as 1.5, zero-earth 1 as 1 V, voltage drop 0x31 =
        // 49 as 4.9, and sequence 0x22 is the passing code.
        tester.replies.put((byte) 0x24, lineFrame(1, 0x22, 0x96, 0x31));
        sdk.LineDetection(true, 4f, "kitchen", lineCallback);
        tester.idle();
        // The command is the 81 84 header, command 0x24 and payload length 2, then 01 for true and
        // gauge code 04 for 4f. This header carries no check byte.
        assertArrayEquals(bytes("81 84 24 02 01 04"), tester.written());
        assertEquals(1.5f, line.getFireOhm(), 0);
        assertEquals(1f, line.getZeroEarthVoltage(), 0);
        assertEquals(4.9f, line.getVoltagedrop(), 0.001);
        assertEquals("检测合格", line.getSequenceTestResult());
        assertEquals("kitchen", line.getName());
        assertTrue(line.isResult());
        assertEquals(Arrays.asList("测电测试合格.mp3"), Tester.played);

        // The timeout was cancelled by the result.
        tester.idleFor(15000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void lineTestGaugeCodes() {
        connect();
        float[] gauges = {0.75f, 1.5f, 2.5f, 4f, 6f, 10f};
        // Gauges 0.75 to 6 map to codes 1 to 5, and 10 gets 3, the same code as 2.5.
        byte[] codes = {1, 2, 3, 4, 5, 3};
        for (int i = 0; i < gauges.length; i++) {
            sdk.LineDetection(false, gauges[i], "", lineCallback);
            tester.idle();
            assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0x84, 0x24, 0x02, 0, codes[i]}, tester.written());
        }
    }

    @Test
    public void lineTestVerdictNeedsAllFourLimits() {
        connect();
        sdk.LineDetection(true, 2.5f, "", lineCallback);
        tester.idle();
        // A pass needs all four limits. Zero-earth must be under 2 (1 passes; 2 and 0x100 fail, so
        // the high byte counts). The sequence must be 0x22, fire ohm raw under 200 and voltage
        // drop raw under 50. Other sequence codes give their own text, and an unknown code gives
        // the empty string.
        Object[][] cases = {
                {lineFrame(1, 0x22, 199, 49), true, "检测合格"},
                {lineFrame(1, 0x22, 199, 50), false, "检测合格"},
                {lineFrame(1, 0x22, 200, 49), false, "检测合格"},
                {lineFrame(2, 0x22, 199, 49), false, "检测合格"},
                {lineFrame(0x100, 0x22, 0, 0), false, "检测合格"},
                {lineFrame(1, 1, 0, 0), false, "缺火线"},
                {lineFrame(1, 2, 0, 0), false, "缺零线"},
                {lineFrame(1, 3, 0, 0), false, "缺地线"},
                {lineFrame(1, 0x11, 0, 0), false, "零火错乱"},
                {lineFrame(1, 0x12, 0, 0), false, "零地错乱"},
                {lineFrame(1, 0x13, 0, 0), false, "地火错乱"},
                {lineFrame(1, 0x7f, 0, 0), false, ""},
        };
        for (Object[] c : cases) {
            Tester.played.clear();
            tester.send((byte[]) c[0]);
            assertEquals(c[1], line.isResult());
            assertEquals(c[2], line.getSequenceTestResult());
            // Every verdict plays exactly one clip, the pass one or the fail one.
            assertEquals(Arrays.asList((boolean) c[1] ? "测电测试合格.mp3" : "测电测试异常.mp3"), Tester.played);
        }
        // A short 0x14 frame is ignored.
        line = null;
        tester.send(frame(0x14, 1, 2, 3));
        assertEquals(null, line);
    }

    @Test
    public void detectionsFailWhenUnlinkedAndAfterFifteenSeconds() {
        sdk.LineDetection(true, 2.5f, "", lineCallback);
        sdk.RcdDetection(true, 2.5f, 30, 300, 10, 1, rcdCallback);
        // Without a link both calls fail at once with the not-connected reason.
        assertEquals(Arrays.asList("line failed 设备未连接", "rcd failed 设备未连接"), events);

        connect();
        sdk.LineDetection(true, 2.5f, "", lineCallback);
        // idleFor runs timers but not the tester's replies, and no reply is set for 0x24 in this
        // test, so only the 15 s timeout can end the call.
        tester.idleFor(14900);
        assertTrue(events.isEmpty());
        tester.idleFor(100);
        assertEquals("line failed 操作超时", events.get(0));

        events.clear();
        sdk.RcdDetection(true, 2.5f, 30, 300, 10, 1, rcdCallback);
        tester.idleFor(15000);
        assertTrue(events.contains("rcd failed 操作超时"));
    }

    @Test
    public void rcdTestSendsItsCommandAndReportsTheResult() {
        connect();
        // Raw values: 220 V; frequency 500 reads as 50.0; sensitivity time 6500 as 6.5; off time
        // 300 is kept as it is; ohms 51 and 52 read as 5.1 and 5.2. Statuses 2 and 1 give the two
        // texts asserted below.
        tester.replies.put((byte) 0x25, rcdFrame(220, 500, 6500, 2, 300, 1, 51, 52));
        sdk.RcdDetection(false, 1.5f, 30, 300, 10, 1, rcdCallback);
        tester.idle();
        // Payload length 6: 00 for false, gauge code 02 for 1.5, then 30, 300, 10 and 1 as 1E, 03,
        // 0A and 01.
        assertArrayEquals(bytes("81 84 25 06 00 02 1E 03 0A 01"), tester.written());
        assertEquals(220, rcd.getZeroFireVoltage());
        assertEquals(50f, rcd.getFrequency(), 0);
        // The sectional area comes from the request's gauge; the result frame has no field for it.
        assertEquals(1.5f, rcd.getSectionalArea(), 0);
        assertEquals(5.1f, rcd.getZeroFireOhm(), 0.001);
        assertEquals(5.2f, rcd.getEarthFireOhm(), 0.001);
        assertEquals(6.5f, rcd.getSwitchSensitivityTime(), 0.001);
        assertEquals("未跳脱", rcd.getSwitchSensitivityStatus());
        assertEquals(300f, rcd.getSwitchOffTime(), 0);
        assertEquals("跳脱", rcd.getSwitchOffStatus());
        assertTrue(rcd.isNotCoveredResult());
        assertTrue(rcd.isRcdResult());
        assertEquals(Arrays.asList("测电测试合格.mp3"), Tester.played);
        tester.idleFor(15000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void rcdVerdictWindows() {
        connect();
        sdk.RcdDetection(true, 2.5f, 30, 300, 10, 1, rcdCallback);
        tester.idle();
        // voltage, frequency, zero-fire and earth-fire ohms: the supply verdict.
        int[][] supply = {{199, 496, 51, 51, 1}, {198, 500, 60, 60, 0}, {242, 500, 60, 60, 0},
                {241, 504, 60, 60, 1}, {220, 495, 60, 60, 0}, {220, 505, 60, 60, 0},
                {220, 500, 50, 60, 0}, {220, 500, 60, 50, 0}};
        // The supply passes for voltage 199 to 241, raw frequency 496 to 504, and both ohm values
        // above 50. Each row moves one value just across an edge.
        for (int[] c : supply) {
            tester.send(rcdFrame(c[0], c[1], 6500, 2, 300, 1, c[2], c[3]));
            assertEquals(Arrays.toString(c), c[4] == 1, rcd.isNotCoveredResult());
        }
        // sensitivity time and status, switch-off time and status: the RCD verdict.
        int[][] trips = {{6500, 2, 300, 1, 1}, {6499, 2, 300, 1, 0}, {6500, 1, 300, 1, 0},
                {6500, 0, 300, 1, 0}, {6500, 2, 301, 1, 0}, {6500, 2, 300, 2, 0}, {6500, 2, 300, 0, 0}};
        String[] statuses = {"", "跳脱", "未跳脱"};
        // With the request's 30, 300, 10, 1, the RCD verdict passes only with sensitivity time of
        // at least 6500, sensitivity status 2, switch-off time of at most 300 and switch-off
        // status 1. Status 0 reads as the not-tested text, and 1 and 2 read as statuses[1] and
        // statuses[2].
        for (int[] c : trips) {
            Tester.played.clear();
            tester.send(rcdFrame(220, 500, c[0], c[1], c[2], c[3], 60, 60));
            assertEquals(Arrays.toString(c), c[4] == 1, rcd.isRcdResult());
            assertEquals(c[1] == 0 ? "未测试" : statuses[c[1]], rcd.getSwitchSensitivityStatus());
            assertEquals(c[3] == 0 ? "未测试" : statuses[c[3]], rcd.getSwitchOffStatus());
            assertEquals(Arrays.asList(c[4] == 1 ? "测电测试合格.mp3" : "测电测试异常.mp3"), Tester.played);
        }
    }

    @Test
    public void progressFramesPlayTheirPrompts() {
        connect();
        // Twelve codes give eleven clips, so one of these codes plays nothing; 0x32 plays the same
        // fail clip as a failed verdict.
        int[] codes = {1, 2, 3, 4, 5, 6, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35};
        for (int code : codes) {
            tester.send(frame(0x02, code));
        }
        assertEquals(Arrays.asList("电源检测开始.mp3", "电源检测结束.mp3", "漏保检测开始.mp3", "漏保检测结束.mp3",
                "线路检测开始.mp3", "线路检测结束.mp3", "开始测试.mp3", "测试结束.mp3", "测电测试异常.mp3",
                "测试继续.mp3", "低电提示.mp3"), Tester.played);
        assertTrue(VoiceUtils.getVoiceUtils(null).isVoicePlaying());
    }

    @Test
    public void handshakeFramesAreAnswered() {
        connect();
        tester.send(frame(0x03));
        // Frame 0x03 is answered with 81 84 12, payload length 3, then bytes 01 02 03.
        assertArrayEquals(bytes("81 84 12 03 01 02 03"), tester.written());
        // clear writes 81 84 13 00, so the next assertion sees a fresh answer to 0x04 and not the
        // one left from 0x03.
        sdk.clear();
        tester.send(frame(0x04));
        assertArrayEquals(bytes("81 84 12 03 01 02 03"), tester.written());
    }

    @Test
    public void factoryDateOutsideTheYearsIsSetToToday() {
        connect();
        tester.send(frame(0x72, 22, 1, 1));
        tester.send(frame(0x72, 99, 12, 31));
        // Years 22 and 99 are accepted as they are. Nothing is written, so the last write is still
        // the notification descriptor's 01 00.
        assertArrayEquals(bytes("01 00"), tester.written());

        // Year 21 is below the window and is answered with a set-date command: 1A A1 71, length 3,
        // today's two-digit year, month and day, then the check byte.
        tester.send(frame(0x72, 21, 1, 1));
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR) % 100;
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // This is the same additive check as TranUtils.getCalc: the low byte of the sum of all
        // earlier bytes.
        byte check = (byte) (0x1a + 0xa1 + 0x71 + 0x03 + year + month + day);
        assertArrayEquals(new byte[]{0x1a, (byte) 0xa1, 0x71, 0x03, (byte) year, (byte) month, (byte) day, check},
                tester.written());
        sdk.clear();
        // Year 100 is above the window and gets the same command; the clear before it makes sure
        // this is a new write.
        tester.send(frame(0x72, 100, 1, 1));
        assertArrayEquals(new byte[]{0x1a, (byte) 0xa1, 0x71, 0x03, (byte) year, (byte) month, (byte) day, check},
                tester.written());
    }

    @Test
    public void commandsCarryTheirCheckByte() {
        connect();
        sdk.clear();
        // 81 84 commands end without a check byte, while 1A A1 commands carry one.
        assertArrayEquals(bytes("81 84 13 00"), tester.written());
        sdk.readBatteryTemperature();
        // 0x1A + 0xA1 + 0x03 + 0x00 = 0xBE.
        assertArrayEquals(bytes("1A A1 03 00 BE"), tester.written());
        sdk.readDeviceId();
        // 0x1A + 0xA1 + 0x70 = 0x12B, of which the low byte 0x2B is kept.
        assertArrayEquals(bytes("1A A1 70 00 2B"), tester.written());
    }

    @Test
    public void releaseTakesEverythingDown() {
        connect();
        sdk.startScan(scanCallback);
        tester.idle();
        VoiceUtils.getVoiceUtils(null).playVoice("测试结束.mp3");
        sdk.release();
        tester.idleFor(10000);
        assertFalse(VoiceUtils.getVoiceUtils(null).isVoicePlaying());
        // The GATT the link opened is closed, not only disconnected.
        assertTrue(shadowOf(shadowOf(tester.device).getBluetoothGatts().get(0)).isClosed());
        assertFalse(sdk.isScanning());
        // release stops the scan without calling onStop and drops the link without onDisconnected.
        assertEquals(Arrays.asList("start", "scan Tester A"), events);

        ElectricSDK next = ElectricSDK.getInstance();
        // After release getInstance builds a new SDK; it is stored in sdk so tearDown releases the
        // new one too.
        assertNotSame(sdk, next);
        sdk = next;
        sdk.releaseVoice();
    }
}

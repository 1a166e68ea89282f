/*
 * Static helpers that turn command bytes into hex text, unbox byte lists into arrays and compute
 * the additive check byte that ends a command.
 */
package com.smart.electric.util;

import java.util.List;

/**
 * Byte conversions for the frames exchanged with the device.
 */
public class TranUtils {

    /**
     * Upper-case hex, two digits a byte: {0x01, 0x2C} gives "012C".
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] toPrimitive(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes.get(i);
        }
        return result;
    }

    /**
     * Check byte for the last slot of a command: the low byte of the sum of every byte before it.
     */
    public static byte getCalc(byte[] cmd) {
        int sum = 0;
        // The loop stops before the last index, which is the slot the result fills. For 1A A1 03
        // 00 followed by an empty slot, the sum is 0xBE.
        for (int i = 0; i < cmd.length - 1; i++) {
            sum += cmd[i] & 0xff;
        }
        return (byte) sum;
    }
}

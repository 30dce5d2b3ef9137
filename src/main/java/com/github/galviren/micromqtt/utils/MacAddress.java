/*
 * Picks a hardware address that identifies this host and formats it as uppercase hex pairs joined
 * by hyphens. It returns an empty string when no interface qualifies or when enumerating
 * interfaces fails.
 */
package com.github.galviren.micromqtt.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.StringJoiner;

/**
 * @Description: 本机MAC地址
 */
public class MacAddress {

    /**
     *
     * @Description: 第一个已启用、非回环网卡的MAC地址，形如 02-FC-00-00-00-01
     * @param []
     * @return: java.lang.String
     */
    public static String mac() {
        try {
            // Interfaces are tried in the order the platform lists them, and the first one that
            // qualifies wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Can be null for interfaces without a hardware address, which the null check
                // below skips.
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (networkInterface.isUp() && !networkInterface.isLoopback() && hardwareAddress != null) {
                    StringJoiner joiner = new StringJoiner("-");
                    for (byte b : hardwareAddress) {
                        // A negative byte still prints as two unsigned digits, because %X adds
                        // 256; the byte -2 becomes FE.
                        joiner.add(String.format("%02X", b));
                    }
                    return joiner.toString();
                }
            }
        } catch (SocketException e) {
            // The error is only printed, so control falls through to the empty-string result.
            e.printStackTrace();
        }
        return "";
    }
}

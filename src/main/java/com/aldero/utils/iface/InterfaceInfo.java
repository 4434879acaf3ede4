/*
 * Looks up an interface's IPv4 and hardware address, and the hci0 Bluetooth address, and returns a
 * caller-given default on failure. IPv4 and MAC come first from the Java NetworkInterface API. If
 * that throws, they fall back to parsing ip command output with the patterns below. execCmd yields
 * an empty string on I/O failure, so a failed run gives a non-matching parse and the default.
 */
package com.aldero.utils.iface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterfaceInfo {

    /**
     * Each pattern has one capture group that holds the value to return. The MAC and Bluetooth
     * ones accept any six colon-separated character pairs.
     */
    private static Pattern ipv4Pattern = Pattern.compile("inet (\\d+\\.\\d+\\.\\d+\\.\\d+)");
    private static Pattern macPattern = Pattern.compile("link/ether (..:..:..:..:..:..)");
    private static Pattern btAddressPattern = Pattern.compile("BD Address: (..:..:..:..:..:..)");

    private InterfaceInfo() {}

    public static String getBluetooth0DeviceAddress(String defVal) {
        String output = execCmd("hciconfig", "hci0");
        try {
            Matcher matcher = btAddressPattern.matcher(output);
            // If find fails, group(1) throws and the catch returns defVal.
            matcher.find();
            if (matcher.groupCount() != 1) {
                return defVal;
            }
            return matcher.group(1);
        } catch (Exception e) {
            return defVal;
        }
    }

    public static String getIpv4Address(String ifc, String defVal) {
        try {
            // getByName yields null for an unknown name, so the dereference below throws and the
            // ip fallback runs.
            NetworkInterface nwkIfc = NetworkInterface.getByName(ifc);
            Enumeration<InetAddress> inetAddresses = nwkIfc.getInetAddresses();
            // The first IPv4 address in enumeration order wins. An interface with only IPv6
            // addresses returns defVal without the fallback.
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (inetAddress instanceof Inet4Address) {
                    //inetAddress.toString prepend IP address string with / (slash), cut it off
                    return inetAddress.toString().substring(1);
                }
            }
            return defVal;
        } catch (Exception e) {
            String output = execCmd("ip", "addr", "show", "dev", ifc);
            try {
                Matcher matcher = ipv4Pattern.matcher(output);
                matcher.find();
                if (matcher.groupCount() != 1) {
                    return defVal;
                }
                return matcher.group(1);
            } catch (Exception e2) {
                return defVal;
            }
        }
    }

    public static String getMac(String ifc, String defVal) {
        try {
            NetworkInterface nwkIfc = NetworkInterface.getByName(ifc);
            byte[] mac = nwkIfc.getHardwareAddress();

            StringBuilder sb = new StringBuilder(20);
            // Example: bytes 0x0A,0x1B give "0A:1B:", and the last colon is cut. A null or empty
            // address throws here or in the substring, which sends control to the ip fallback.
            for (int i = 0; i < mac.length; ++i) {
                sb.append(String.format("%02X:", mac[i]));
            }
            String res = sb.toString();
            return res.substring(0, res.length() - 1);
        } catch (Exception e) {
            String output = execCmd("ip", "addr", "show", "dev", ifc);
            try {
                Matcher matcher = macPattern.matcher(output);
                matcher.find();
                if (matcher.groupCount() != 1) {
                    return defVal;
                }
                // Upper-cased to match the format of the primary path.
                return matcher.group(1).toUpperCase();
            } catch (Exception e2) {
                return defVal;
            }
        }
    }

    // Runs the command directly (no shell), so arguments are never interpreted by a shell
    private static String execCmd(String... fullCmd) {
        String output = "";
        Process p;
        try {
            p = Runtime.getRuntime().exec(fullCmd);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Each line gets its newline back, so the text mirrors the command's standard output.
            while ((line = input.readLine()) != null) {
                output = output.concat(line + '\n');
            }
            input.close();
        } catch (IOException e) {
            output = "";
        }

        return output;
    }
}

package mp3tag.userAnalyzer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Identifies this machine towards the web services by its network hardware address.
 */
public abstract class AbstractMacAnalyzer {

    /**
     * Reads the hardware address of the first network interface that has one.
     *
     * @return the address as text like {@code 00-1A-2B-3C-4D-5E}, or an empty text if no interface has one
     * @throws SocketException if the network interfaces cannot be read
     */
    public static String getMacAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            final byte[] hardwareAddress = networkInterface.getHardwareAddress();
            if (hardwareAddress != null && hardwareAddress.length > 0) {
                final StringBuilder macAddress = new StringBuilder();
                for (int i = 0; i < hardwareAddress.length; i++) {
                    macAddress.append(String.format("%02X%s", hardwareAddress[i], i < hardwareAddress.length - 1 ? "-" : ""));
                }
                return macAddress.toString();
            }
        }
        return "";
    }
}

package com.selribex.music2018;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return boolean true when a network interface other than loopback is up
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface could be read, so none is up
        }
        return false;
    }
}

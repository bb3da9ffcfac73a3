package com.alromex.newalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkGuard {

    private NetworkGuard() {
    }

    /** True when a network interface other than the loopback is up. */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interface list: not connected.
        }
        return false;
    }
}

package com.cyrevik.samir_albashiri;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class ConnectionUtils {
	private ConnectionUtils() {
	}

	public static boolean isAvailable() {
		// An empty prefix matches every name, so any interface that is up and not loopback counts.
		return hasInterface("");
	}

	public static boolean isWifiAvailable() {
		return hasInterface("wlan");
	}

	// Without a Context the machine's own network interfaces are read: a network is available when
	// an interface other than loopback is up, and it is Wi-Fi when such an interface is named "wlan*".
	private static boolean hasInterface(String namePrefix) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				for (NetworkInterface networkInterface : Collections.list(interfaces)) {
					if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getName().startsWith(namePrefix)) {
						return true;
					}
				}
			}
		} catch (SocketException e) {
			//no interfaces to read
		}
		// Also false when there are no interfaces or they cannot be read.
		return false;
	}
}

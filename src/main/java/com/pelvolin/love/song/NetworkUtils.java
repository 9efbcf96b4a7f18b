/*
 * Treats any interface that is up and not loopback as connectivity; it does not test that the
 * interface reaches the internet. A SocketException while listing interfaces is printed and
 * counted as no network.
 */
package com.pelvolin.love.song;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
	private NetworkUtils() {
	}
	
	/**
	 * True when a network interface other than the loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return(true);
				}
			}
		} catch (final SocketException e) {
			e.printStackTrace();
		}
		return(false);
	}
}

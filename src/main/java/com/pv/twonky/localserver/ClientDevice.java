package com.pv.twonky.localserver;

/**
 * Client devices of the local media server.
 *
 * @see LocalServer#getDiscoveredDevices()
 * @see LocalServer#getSupportedDevices()
 */
public interface ClientDevice {
	/** How blockDeviceAccess identifies a device. */
	public enum DeviceIdentifierType {
		FRIENDLY_NAME, IP_ADDRESS, MAC_ADDRESS
	}

	/** A device the server has seen on the network. */
	public interface DiscoveredDevice {
		String getDeviceKey();

		String getDeviceType();

		String getFriendlyName();

		String getIcon();

		String getIconMimeType();

		String getDeviceId();

		String getIpAddress();

		String getMacAddress();

		String getViewName();

		boolean hasDefaultView();

		boolean isAggregationServer();

		boolean isEnabled();

		String getDeviceCategory();
	}

	/** A device type the server has a profile for: its name and the server's value for it. */
	public interface SupportedDevice {
		/**
		 * The name and value of one supported device entry, kept exactly as the server's reply
		 * gave them.
		 */
		String getName();

		String getValue();
	}
}

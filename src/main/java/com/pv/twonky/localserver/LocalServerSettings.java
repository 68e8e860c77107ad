package com.pv.twonky.localserver;

import java.util.EnumMap;
import java.util.Map;

/**
 * Options of the local media server, handed to MediaControl.startWithServer. Options given here
 * are laid over the platform's defaults.
 */
public class LocalServerSettings {
	/**
	 * EnumMap keeps the keys in LocalServerOption declaration order and rejects null keys.
	 */
	private final Map<LocalServerOption, String> mOptions = new EnumMap<LocalServerOption, String>(LocalServerOption.class);

	/**
	 * @param friendlyName name the server announces (FRIENDLY_NAME), null for the default
	 * @param shareSettings folders the server shares (CONTENT_DIRECTORY), null for the default
	 * @param options further options, null for none
	 */
	public LocalServerSettings(String friendlyName, ShareSettings shareSettings, Map<LocalServerOption, String> options) {
		// The map is copied first, so friendlyName and shareSettings override any FRIENDLY_NAME or
		// CONTENT_DIRECTORY entry it holds.
		if (options != null) {
			mOptions.putAll(options);
		}
		if (friendlyName != null) {
			mOptions.put(LocalServerOption.FRIENDLY_NAME, friendlyName);
		}
		if (shareSettings != null) {
			// Stored as the text of shareSettings.toString().
			mOptions.put(LocalServerOption.CONTENT_DIRECTORY, shareSettings.toString());
		}
	}

	/** Sets an option; a null value removes it. */
	public void setOption(LocalServerOption option, String value) {
		if (value == null) {
			mOptions.remove(option);
		} else {
			mOptions.put(option, value);
		}
	}

	/** The option's value, null if it is not set. */
	public String getOption(LocalServerOption option) {
		return mOptions.get(option);
	}

	/** The options set, in LocalServerOption order. */
	public Map<LocalServerOption, String> getOptionMap() {
		// This is the live map, not a copy: changes made through it change these settings.
		return mOptions;
	}
}

// Stand-in for the ads consent SDK (com.google.ads.consent), which is not served here.
package com.google.ads.consent;

import android.content.Context;

/**
 * Consent information for a user. This stand-in answers as for a user who may be asked.
 */
public class ConsentInformation {
	private static ConsentInformation instance;

	public static synchronized ConsentInformation a(Context context) {
		if (instance == null)
			instance = new ConsentInformation();
		return instance;
	}

	/**
	 * Whether the form must not be shown to this user (tagged under the age of consent).
	 */
	public boolean b() {
		// This stub always gives false, unlike the SDK, which reads a stored tag.
		return false;
	}
}

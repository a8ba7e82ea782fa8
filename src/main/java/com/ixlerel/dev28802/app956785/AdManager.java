/*
 * Keeps the ads consent flag that AdConsent writes, and handles the screen's ad slot, which
 * loadContentAd empties and hides.
 */
package com.ixlerel.dev28802.app956785;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ad and leaves the ad
 * slot empty. It keeps the user's consent choice, which AdConsent hands it.
 */
public final class AdManager {
	/** Whether the user agreed to personalized ads. */
	static boolean personalizedAds;

	private AdManager() {
	}

	/**
	 * Fills the screen's ad slot. No ad network is here, so the slot stays empty and hidden.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		// A null layout is ignored, so screens without an ad slot can call this.
		if (adLayout != null) {
			adLayout.removeAllViews();
			// GONE rather than INVISIBLE, so the empty slot takes no room in the layout.
			adLayout.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Forgets the ads loaded so far, so the next load starts afresh.
	 */
	public static void resetAdState() {
	}
}

/*
 * Sets AdManager.personalizedAds from the user's ads choice: true for personalized ads, false
 * otherwise. The flag is a plain static, so the last call of either method wins.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Context;

/**
 * Hands the user's ads consent choice to AdManager.
 */
final class AdConsent {
	private AdConsent() {
	}

	/** Personalized ads. */
	static void usePersonalizedAds() {
		AdManager.personalizedAds = true;
	}

	/** Non-personalized ads. */
	static void useNonPersonalizedAds(Context context) {
		AdManager.personalizedAds = false;
	}
}

package com.ixlerel.dev28802.app956785;

import android.content.Context;

/**
 * Hands the user's ads consent choice to AdManager.
 */
final class u {
	private u() {
	}

	/** Personalized ads. */
	static void b() {
		AdManager.personalizedAds = true;
	}

	/** Non-personalized ads. */
	static void a(Context context) {
		AdManager.personalizedAds = false;
	}
}

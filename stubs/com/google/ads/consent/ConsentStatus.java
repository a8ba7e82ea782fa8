// Stand-in for the ads consent SDK (com.google.ads.consent), which is not served here.
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN,
	NON_PERSONALIZED,
	PERSONALIZED
}

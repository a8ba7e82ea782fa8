// Stand-in for the ads consent SDK (com.google.ads.consent), which is not served here.
package com.google.ads.consent;

/**
 * Callbacks of a consent form, under the names the app overrides: a(ConsentStatus) when the form
 * is closed with a choice, a() when it has loaded, b() on an error.
 */
public abstract class ConsentFormListener {
	public void a(ConsentStatus consentStatus) {
	}

	public void a() {
	}

	public void b() {
	}
}

/*
 * Handles consent form callbacks for AndromoApplication. a(ConsentStatus) stores whether the
 * status is PERSONALIZED and applies it, a() displays application.consentForm, which must already
 * be set, and b() falls back to non-personalized ads.
 */
package com.ixlerel.dev28802.app956785;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class AndromoConsentFormListener extends ConsentFormListener {
	final AndromoApplication application;

	AndromoConsentFormListener(AndromoApplication application) {
		this.application = application;
	}

	@Override
	public void a(ConsentStatus consentStatus) {
		application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
		AndromoApplication.applyAdConsent(application.personalizedAds);
	}

	// Shows the loaded consent form full screen; reports an error if it can't be shown.
	@Override
	public void a() {
		ConsentForm consentForm = application.consentForm;
		// A form that is not loaded, or a true result from ConsentInformation's b(), skips the
		// dialog and runs the form listener's b().
		if (consentForm.loadState != ConsentForm.LoadState.LOADED
				|| ConsentInformation.a(consentForm.context).b()) {
			consentForm.listener.b();
			return;
		}
		// -1 means match parent in both directions and ColorDrawable(0) is transparent, so the
		// dialog fills the window.
		consentForm.dialog.getWindow().setLayout(-1, -1);
		consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
		consentForm.dialog.show();
		if (!consentForm.dialog.isShowing()) {
			consentForm.listener.b();
		}
	}

	@Override
	public void b() {
		application.personalizedAds = false;
		AndromoApplication.applyAdConsent(false);
	}
}

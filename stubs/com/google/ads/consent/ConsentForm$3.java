// Stand-in for the ads consent SDK (com.google.ads.consent), which is not served here.
package com.google.ads.consent;

import android.content.DialogInterface;

/**
 * The consent dialog's show listener: once shown, the form must be answered with a choice.
 */
public class ConsentForm$3 implements DialogInterface.OnShowListener {
	private final ConsentForm form;

	public ConsentForm$3(ConsentForm form) {
		this.form = form;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		form.dialog.setCancelable(false);
	}
}

// Stand-in for the ads consent SDK (com.google.ads.consent), which is not served here.
// Its form is a plain dialog that offers personalized or non-personalized ads.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public class ConsentForm {
	public enum LoadState {
		NOT_READY,
		LOADING,
		LOADED
	}

	public LoadState loadState = LoadState.NOT_READY;
	public final Context context;
	public final ConsentFormListener listener;
	public Dialog dialog;

	public ConsentForm(Context context, ConsentFormListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Builds the dialog and reports it loaded; the listener shows it.
	 */
	public void load() {
		loadState = LoadState.LOADING;
		LinearLayout choices = new LinearLayout(context);
		choices.setOrientation(LinearLayout.VERTICAL);
		choices.addView(choice("Personalized ads", ConsentStatus.PERSONALIZED));
		choices.addView(choice("Non-personalized ads", ConsentStatus.NON_PERSONALIZED));
		// The SDK's form is a web page in a WebView that reports loading later. Here, plain
		// buttons are built and a() runs at once.
		dialog = new Dialog(context);
		dialog.setContentView(choices);
		loadState = LoadState.LOADED;
		listener.a();
	}

	private Button choice(String text, ConsentStatus status) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(v -> {
			dialog.dismiss();
			listener.a(status);
		});
		return button;
	}
}

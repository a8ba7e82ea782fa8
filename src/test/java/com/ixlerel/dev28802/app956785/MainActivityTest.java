/*
 * Checks the start screen in two ways. MainActivity must list the four player screens in this
 * order, and a tap must open the matching activity. Its start-up must also show the consent form,
 * whose first choice must switch personalized ads on in AdManager.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheFourScreensAndOpensTheOneTapped() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.screens);
		// The adapter's items are read only after the looper has run.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("Morning playlist", "Evening playlist", "Tone samples", "Sound check"),
				List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1),
						list.getAdapter().getItem(2), list.getAdapter().getItem(3)));
		// Position 2 is "Tone samples", which must open Audioplayer_1602167269_a7e4d31d22.
		shadowOf(list).performItemClick(2);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Audioplayer_1602167269_a7e4d31d22.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void atStartTheConsentFormShowsAndTheChoiceReachesAdManager() {
		// AdManager.personalizedAds is static, so it is set false first; the true asserted below
		// can then only come from the click.
		AdManager.personalizedAds = false;
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form.isShowing());
		// This is the same layout walk as in AppStartTest: the content root's first child holds
		// the choices, and its first child is the one expected to turn personalized ads on.
		ViewGroup choices = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		choices.getChildAt(0).performClick();
		assertFalse(form.isShowing());
		assertTrue(AdManager.personalizedAds);
	}
}

/*
 * Checks two parts of the application's start-up. The first is the foreground listener, which is
 * driven by how many activities are started. The second is the consent form, which carries the
 * user's ad choice into both AndromoApplication and AdManager. Each test builds real activities
 * through Robolectric, drives them through their lifecycle or through the form's listener, and
 * then reads the static and instance flags. The foreground listener is static, so it is cleared
 * after every test.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * This is the application instance the runner created for this test. Its consentForm,
	 * personalizedAds and startedActivityCount fields are read and written directly.
	 */
	private final AndromoApplication application =
			(AndromoApplication) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// foregroundListener is static and outlives the test instance, so a list-appending lambda
		// left in it would keep feeding reports into this test's list during later tests.
		AndromoApplication.foregroundListener = null;
	}

	@Test
	public void foregroundIsReportedOnlyWhenTheFirstStartsAndTheLastStops() {
		List<Boolean> reports = new ArrayList<>();
		// Reports are appended in order, so the list records the sequence. Two starts and two
		// stops must give exactly true then false, not one report per activity.
		AndromoApplication.foregroundListener = reports::add;
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		first.pause().stop();
		second.pause().stop();
		assertEquals(List.of(true, false), reports);
		// After both activities have stopped, the counter must be back at zero.
		assertEquals(0, application.startedActivityCount);
	}

	/**
	 * Builds a form bound to the given activity with the application's own listener and stores it
	 * in application.consentForm, so the application holds the same form the test drives.
	 */
	private ConsentForm form(Activity activity) {
		AndromoConsentFormListener listener = new AndromoConsentFormListener(application);
		application.consentForm = new ConsentForm(activity, listener);
		return application.consentForm;
	}

	@Test
	public void loadedFormIsShownFullScreenAndItsChoiceReachesAdManager() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConsentForm form = form(activity);
		form.load();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT,
				dialog.getWindow().getAttributes().width);

		// The content root's first child holds the choice buttons. Its first child is the choice
		// the assertions below treat as personalized ads.
		ViewGroup choices = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		choices.getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		// Pending main-looper tasks run before the flags are read, so a choice passed on by a
		// posted task is counted too.
		ShadowLooper.idleMainLooper();
		assertTrue(application.personalizedAds);
		assertTrue(AdManager.personalizedAds);

		// Calls the listener's a with a status directly, as a choice would. NON_PERSONALIZED must
		// turn both flags off again.
		form.listener.a(ConsentStatus.NON_PERSONALIZED);
		assertFalse(application.personalizedAds);
		assertFalse(AdManager.personalizedAds);
	}

	@Test
	public void formThatIsNotLoadedEndsInTheErrorPath() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConsentForm form = form(activity);
		// applyAdConsent(true) is called first, so the false flags asserted below come from the
		// error path and not from a default.
		AndromoApplication.applyAdConsent(true);
		// This test treats the no-argument a() as the load failure. Afterwards no dialog may
		// exist, and both flags must read false.
		form.listener.a();
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertFalse(application.personalizedAds);
		assertFalse(AdManager.personalizedAds);
	}
}

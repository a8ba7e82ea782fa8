/*
 * Tracks whether any activity of the app is started by counting onActivityStarted and
 * onActivityStopped calls. When the count goes from 0 to 1 it tells the static foregroundListener
 * the app is in the foreground, and when it drops back to 0 it reports the background. onCreate
 * also keeps the application context and resources in static fields, and applyAdConsent passes a
 * consent choice on to AdConsent.
 */
package com.ixlerel.dev28802.app956785;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class AndromoApplication extends AirBopApplication {
	private final String defaultValue = "null";

	private static Context appContext;
	private static Resources resources;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Moving from activity A to B goes A started (1, true), then B started (2), then A stopped
	 * (1), so no background event fires between screens.
	 */
	public int startedActivityCount = 0;

	ConsentForm consentForm;
	boolean personalizedAds;

	public interface ForegroundListener {
		void onForegroundChanged(boolean foreground);
	}

	public static ForegroundListener foregroundListener;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files as soon as the base context exists, before onCreate
		// loads other classes.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(
				new Application.ActivityLifecycleCallbacks() {
					@Override
					public void onActivityCreated(Activity activity, Bundle bundle) { }

					@Override
					public void onActivityStarted(Activity activity) {
						startedActivityCount++;

						if (startedActivityCount == 1) {
							if (foregroundListener != null)
								foregroundListener.onForegroundChanged(true);
						}
					}

					@Override
					public void onActivityResumed(Activity activity) { }

					@Override
					public void onActivityPaused(Activity activity) { }

					@Override
					public void onActivityStopped(Activity activity) {
						startedActivityCount--;

						if (startedActivityCount == 0) {
							if (foregroundListener != null)
								foregroundListener.onForegroundChanged(false);
						}
					}

					@Override
					public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

					}

					@Override
					public void onActivityDestroyed(Activity activity) { }
				});

		resources = getResources();
		appContext = getApplicationContext();

		j.a();
		g.a();
	}

	/**
	 * The non-personalized path uses appContext, which stays null until onCreate has run.
	 */
	static void applyAdConsent(boolean personalized) {
		if (personalized)
			AdConsent.usePersonalizedAds();
		else
			AdConsent.useNonPersonalizedAds(appContext);
	}
}

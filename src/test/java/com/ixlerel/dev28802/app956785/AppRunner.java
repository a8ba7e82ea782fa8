/*
 * run drives the app in order and prints the screen after each step: a fixed media decoder, the
 * bound audio service, the launcher activity and its consent dialog, then, for each entry of the
 * screens list, the started activity, its last row and the pause button. system.deliver() is
 * called after every action that opens a screen or touches playback, before anything is printed or
 * clicked next.
 */
package com.ixlerel.dev28802.app956785;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app from its launcher under Robolectric, opens each player screen, starts a track and
 * prints the texts on screen. Not part of the test run: mvn -B test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	private final TestSystem system = new TestSystem();

	private static void print(String heading, View root) {
		System.out.println("== " + heading);
		print(root, "  ");
	}

	/**
	 * An invisible or gone view is skipped with all its children; the indent is passed on
	 * unchanged, so the output is flat.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews and print their text; an ImageButton is not one, so its content
		// description is printed in brackets instead.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ImageButton && view.getContentDescription() != null) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	@Test
	public void run() throws Exception {
		// the device's decoder: every track lasts a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		system.bind(AudioService.class, "com.ixlerel.dev28802.app956785.audio.action.START");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs what the main looper has queued before the latest dialog is fetched; with no dialog
		// shown, consent is null and the run fails.
		ShadowLooper.idleMainLooper();
		Dialog consent = ShadowDialog.getLatestDialog();
		// The dialog is printed before the click, which hits the second child of the content
		// view's first child.
		print("Ads consent", consent.getWindow().getDecorView());
		((ViewGroup) ((ViewGroup) consent.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(1).performClick();
		System.out.println("   chose non-personalized ads; AdManager personalized: " + AdManager.personalizedAds);
		print("Main screen", main.getWindow().getDecorView());

		ListView screens = (ListView) main.findViewById(R.id.screens);
		for (int i = 0; i < screens.getAdapter().getCount(); i++) {
			shadowOf(screens).performItemClick(i);
			// The click only records the intent, so the screen is built from its class name with
			// that same intent.
			Intent open = shadowOf(main).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(
					Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
					.setup().get();
			system.deliver();
			print(screen.getTitle() + ", opened", screen.getWindow().getDecorView());
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// getChildCount counts attached rows only, so this is the last row on screen, not
			// always the adapter's last item.
			rows.getChildAt(rows.getChildCount() - 1).performClick();
			system.deliver();
			print(screen.getTitle() + ", last track started", screen.findViewById(R.id.music_controls));
			screen.findViewById(R.id.pause).performClick();
			system.deliver();
		}
	}
}

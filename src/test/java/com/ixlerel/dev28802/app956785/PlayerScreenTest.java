/*
 * Runs every player-screen test against each of the four Audioplayer_1602167269_ activities,
 * chosen by the suffix in screens(). The constructor builds the asset folder from that suffix and
 * the playlist name. setUp gives every media source a one-second length, runs AsyncTasks inline,
 * binds AudioService through TestSystem, builds the screen by reflection and then delivers. The
 * helpers click, menu and contextMenu all end with system.deliver(), so the bound service has
 * acted before the assertions, and player() reads that same service back from TestSystem. Each
 * bundled playlist is expected to hold two tracks, "First tone" and "Second tone".
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each player screen, through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

	/**
	 * The name "{0}" labels each run by its class suffix, so a failure report shows which screen
	 * failed.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row gives the class suffix, the asset folder under it, and the title the toolbar
		// must show. Any new screen needs a row here.
		return Arrays.asList(new Object[][] {
				{"c7b6709392", "playlist_1", "Sound check"},
				{"a7e4d31d22", "playlist_0", "Tone samples"},
				{"a668bdb44c", "playlist_3", "Evening playlist"},
				{"21e9f2a9fa", "playlist_2", "Morning playlist"}});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final TestSystem system = new TestSystem();
	private final String id;
	private final String folder;
	private final String title;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public PlayerScreenTest(String id, String playlist, String title) {
		this.id = id;
		// For example, "c7b6709392" with "playlist_1" gives
		// "Audioplayer_1602167269_c7b6709392/playlist_1". That is the asset folder whose
		// track_2.wav the track-info test opens.
		this.folder = "Audioplayer_1602167269_" + id + "/" + playlist;
		this.title = title;
	}

	@Before
	public void setUp() throws Exception {
		// the device's decoder: each track lasts a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The service is bound before the screen is built, under the same START action
		// AudioServiceTest uses.
		system.bind(AudioService.class, "com.ixlerel.dev28802.app956785.audio.action.START");
		// The class is looked up by name so that one test body serves all four screens. A wrong
		// suffix fails in setUp with ClassNotFoundException.
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName()
				+ ".Audioplayer_1602167269_" + id).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		system.deliver();
	}

	private View view(int viewId) {
		return screen.findViewById(viewId);
	}

	private String text(int viewId) {
		return ((TextView) view(viewId)).getText().toString();
	}

	private AudioService player() {
		return system.service(AudioService.class);
	}

	private void click(int viewId) {
		view(viewId).performClick();
		system.deliver();
	}

	private void menu(int itemId) {
		screen.onOptionsItemSelected(new RoboMenuItem(itemId));
		system.deliver();
	}

	private View row(int position) {
		// getChildAt counts laid-out children, so it matches the adapter position only while every
		// row is on screen, as it is with the two-track lists here.
		return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
	}

	/** Long-presses the row and picks the context-menu entry with this title. */
	private void contextMenu(int position, String entry) {
		row(position).performLongClick();
		ShadowLooper.idleMainLooper();
		// The long press must show a framework AlertDialog with a list. Entries are matched by the
		// toString text of each adapter item.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (entry.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(list).performItemClick(i);
				system.deliver();
				return;
			}
		}
		// A missing entry fails the test instead of silently clicking nothing.
		throw new AssertionError("no entry " + entry);
	}

	@Test
	public void showsThePlaylistAndPlaysATappedRow() {
		RecyclerView recycler = (RecyclerView) view(R.id.recycler);
		assertEquals(2, recycler.getAdapter().getItemCount());
		assertEquals("First tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		row(1).performClick();
		system.deliver();
		assertEquals("Second tone", text(R.id.track_title));
		assertTrue(player().isPlaying());
		// After the tap, the second row must be marked activated.
		assertTrue(row(1).isActivated());
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStop() {
		click(R.id.play);
		assertEquals("First tone", text(R.id.track_title));
		// A length of 1000 ms must be shown as "0:01".
		assertEquals("0:01", text(R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// the time blinks while paused
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		int shown = view(R.id.time_current).getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// The visibility must change between the two half-second steps, so the time view must be
		// toggled on a timer while paused.
		assertTrue(shown != view(R.id.time_current).getVisibility());

		click(R.id.next);
		assertEquals("Second tone", text(R.id.track_title));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		// The listener is called by hand, as a drag to 500 and a release would call it. The
		// position can reach 500 or more afterwards only if the release seeks.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		system.deliver();
		assertTrue(player().getCurrentPosition() >= 500);

		// Stop is reached through the options menu here, not through a button.
		menu(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuSetTheModes() {
		click(R.id.play);
		// Each toggle must be confirmed by a toast naming the new mode.
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		// The repeat mode chosen from the menu must be saved as its enum name under REPEAT_MODE,
		// in the preferences file named after AudioActivity.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences(
				"com.ixlerel.dev28802.app956785.AudioActivity", 0).getString("REPEAT_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
	}

	@Test
	public void trackInfoShowsTheTagsAndSurvivesRecreation() throws Exception {
		// the decoder reads the tags of the bundled file
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd(folder + "/track_2.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		// The tags are registered for track_2.wav, the second row's file, which is why the context
		// menu is opened on row 1.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

		contextMenu(1, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Sine", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// The album tag has no value, so its view must be hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		// the screen is built anew, as after a rotation
		Bundle state = new Bundle();
		// The state is saved first, then the whole lifecycle is run down, and a new controller is
		// set up with that bundle.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(screen.getClass()).setup(state);
		screen = controller.get();
		system.deliver();
		// the system shows a managed dialog again; Robolectric leaves that to the test
		screen.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		// The dialog must be a new object that is showing, not the one from before the rebuild.
		assertTrue(restored != info && restored.isShowing());
		assertEquals("Sine", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() {
		// no executor runs the lookup, so it is still running when the user cancels
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
		contextMenu(0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelling must close the progress dialog at once.
		progress.cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A second later the progress dialog is still the latest one, so the cancelled lookup must
		// not open a result dialog.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void setsATrackAsNotificationSoundThroughThePermissions() {
		// SetRingtoneServiceTest.MediaProvider is registered under the MediaStore authority, so
		// MediaStore requests from the screen reach it.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted and the write permission is granted, so this path must finish without
		// asking the user.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, "Set as notification sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// The notification default must point at id 1 in the external audio table.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void withoutTheSettingsGrantItAsksForItFirst() {
		// The app's WRITE_SETTINGS operation is denied, so setting an alarm sound has to ask for
		// the grant before anything else.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as alarm sound");
		// This is a support-library AlertDialog, unlike the framework dialog that holds the
		// context menu.
		android.support.v7.app.AlertDialog dialog =
				(android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button must open the system screen whose action is MANAGE_WRITE_SETTINGS.
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS",
				shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() {
		contextMenu(0, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing a row must send ACTION_SEND whose text contains that row's title.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("First tone"));

		click(R.id.play);
		menu(R.id.share);
		Intent playing = shadowOf(screen).getNextStartedActivity();
		// With a track playing, the share menu must send the listening_to text filled in with its
		// title.
		assertEquals(app.getString(R.string.listening_to, "First tone"), playing.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackTellsThereIsNone() {
		// With nothing played yet, goto_current_track may only show the no_current_track toast.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextHandlersPlayPauseAndStopATrack() {
		// Three items with id 1 are used, in groups 14, 16 and 17. The assertions tie the first to
		// playing "Second tone", the second to pausing and the third to stopping.
		RoboMenuItem play = new RoboMenuItem(1);
		play.setGroupId(14);
		screen.onContextItemSelected(play);
		system.deliver();
		assertEquals("Second tone", player().getNowPlayingText());
		RoboMenuItem pause = new RoboMenuItem(1);
		pause.setGroupId(16);
		screen.onContextItemSelected(pause);
		system.deliver();
		assertTrue(player().isPaused());
		RoboMenuItem stop = new RoboMenuItem(1);
		stop.setGroupId(17);
		screen.onContextItemSelected(stop);
		system.deliver();
		assertTrue(player().isStopped());
	}

	@Test
	public void upGoesToTheMainScreen() {
		// The support action bar must show the up arrow.
		assertTrue((((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getDisplayOptions()
				& android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up must start MainActivity and finish this screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void toolbarShowsTheTitleAndTheThemeColoursAndTheAdSlotStaysEmpty() {
		assertEquals(title, screen.getTitle().toString());
		int primary = app.getResources().getColor(R.color.primary);
		// The controls bar must be painted with the theme's primary colour.
		assertEquals(primary, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
		// The ad slot must be hidden and hold no children.
		assertEquals(View.GONE, view(R.id.contentAdLayout).getVisibility());
		assertEquals(0, ((android.view.ViewGroup) view(R.id.contentAdLayout)).getChildCount());
		// getActionBar must be null, because the screen uses the support action bar and not the
		// framework one.
		assertNull(screen.getActionBar());
	}
}

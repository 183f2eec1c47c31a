package com.almelia.bobdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaRecorder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightEffectsTest {

	/** The microphone: its peak level is whatever the test sets. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Volatile so a value the test sets is seen by whichever thread calls getMaxAmplitude.
		 */
		static volatile int peak;

		@Implementation
		protected int getMaxAmplitude() {
			return peak;
		}
	}

	@Rule
	public final AppHost host = new AppHost();
	private ViewPager pager;

	/**
	 * Connects first so the colours each page sets reach the server; after any drawer switch the
	 * pager must be looked up again, because the tests reassign it there.
	 */
	private void openEffects() throws Exception {
		host.start();
		host.connect();
		host.drawer(4);
		pager = (ViewPager) host.find(R.id.pager);
	}

	/**
	 * setCurrentItem fires onPageSelected, which tells the page it became visible; instantiateItem
	 * then hands back the fragment the adapter already created rather than a new one.
	 */
	private View page(int position) throws InterruptedException {
		pager.setCurrentItem(position);
		AppHost.idle(100);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/**
	 * The failure message is built once, before waiting, so it shows the mode as it was when the
	 * wait began, not the last one seen.
	 */
	private void modeIs(final int mode) throws Exception {
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				return host.service.mode == mode;
			}
		}, "mode " + host.service.mode);
	}

	/**
	 * Idles after checking the rows so the checks take effect before the deleteColor view in the
	 * window's decor is clicked.
	 */
	private void deleteChecked(ListView list, int... rows) throws InterruptedException {
		for (int row : rows) {
			list.setItemChecked(row, true);
		}
		AppHost.idle(100);
		host.main.getWindow().getDecorView().findViewById(R.id.deleteColor).performClick();
		AppHost.idle(100);
	}

	@Test
	public void selectingAPageSwitchesTheMode() throws Exception {
		openEffects();
		String[] titles = {"Mood", "Flags", "Rainbow", "Music", "Wake light"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		// No onPageSelected fires for the first page, so this 3 comes from Mood setting its own
		// mode.
		modeIs(3);
		page(1);
		modeIs(4);
		// With no flag chosen yet, the flags page paints the left edge one colour and the right
		// edge white.
		host.lightsShow("left", 0x006600);
		host.lightsShow("right", Color.WHITE);
		page(2);
		modeIs(6);
		page(3);
		modeIs(7);
		// Page 4 gets no mode check; the return to page 0 must bring mode 3 back.
		page(4);
		page(0);
		modeIs(3);
	}

	/**
	 * A radio of 0 keeps the dialog's default choice; otherwise that radio button is clicked
	 * before OK.
	 */
	private void addPreset(View mood, String name, int radio) throws InterruptedException {
		mood.findViewById(R.id.add_card).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.preset_name_edit)).setText(name);
		if (radio != 0) {
			dialog.findViewById(radio).performClick();
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(50);
	}

	/** Where the command was first received after the given position, or -1. */
	private int sent(String command, int from) {
		List<String> received = new ArrayList<String>(host.server.received);
		int at = received.subList(from, received.size()).indexOf(command);
		return at < 0 ? -1 : from + at;
	}

	@Test
	public void moodPresetsFadeAndAreKept() throws Exception {
		openEffects();
		View mood = page(0);
		addPreset(mood, "Dusk", 0);
		// With an empty name, the rainbow and random choices take their names from the choice
		// itself.
		addPreset(mood, "", R.id.radio_rainbow);
		addPreset(mood, "", R.id.radio_random);
		// A fourth preset with an empty name and no radio is not added, which is why the count
		// below is 3.
		addPreset(mood, "", 0);
		ListView list = (ListView) mood.findViewById(R.id.mood_color_list);
		assertEquals(3, list.getCount());
		assertEquals("Rainbow", ((MoodColorItem) list.getItemAtPosition(1)).getColorName());
		assertEquals("Random", ((MoodColorItem) list.getItemAtPosition(2)).getColorName());

		int[] picks = {Color.BLUE, Color.GREEN, Color.RED};
		int[] buttons = {R.id.mood_color1, R.id.mood_color2, R.id.mood_color3};
		// Each picked colour must show on its own button, read back as the drawn centre pixel.
		for (int i = 0; i < 3; i++) {
			list.getChildAt(0).findViewById(buttons[i]).performClick();
			AppHost.pick(picks[i]);
			assertEquals(picks[i], AppHost.drawn(list.getChildAt(0).findViewById(buttons[i])));
		}
		LayerDrawable button = (LayerDrawable) list.getChildAt(0).findViewById(R.id.mood_color1).getBackground();
		GradientDrawable fill = (GradientDrawable) button.findDrawableByLayerId(R.id.selectable_round_button);
		// Button 1's fill layer must still hold blue after buttons 2 and 3 were set, so the
		// buttons do not share one drawable.
		assertEquals("each button keeps its own fill", Color.BLUE, fill.getColor().getDefaultColor());
		((SeekBar) mood.findViewById(R.id.mood_delay)).setProgress(200);
		// The seek bar value goes straight to the service's delay.
		assertEquals(200, host.service.mood_delay);
		((SeekBar) mood.findViewById(R.id.mood_delay)).setProgress(250);

		// The log length taken before the click limits the searches below to commands sent after
		// it.
		final int start = host.server.received.size();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// sent returns an absolute index and start already counts the connect commands, so any
		// match after the click is greater than 0.
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				return sent("set light top1 rgb 0.0 0.0 1.0", start) > 0;
			}
		});
		// Blue, green, red and blue again must arrive in that order, cycling through the three
		// button colours picked above.
		int green = sent("set light top1 rgb 0.0 1.0 0.0", start), red = sent("set light top1 rgb 1.0 0.0 0.0", start);
		assertTrue("fades blue -> green -> red -> blue", green > 0 && red > green && sent("set light top1 rgb 0.0 0.0 1.0", start) > red);

		MoodColorItem random = (MoodColorItem) list.getItemAtPosition(2);
		list.performItemClick(list.getChildAt(2), 2, 2);
		// The XOR of the three colours is a quick fingerprint: a second click on Random must
		// change it, and both clicks leave the service in mode 3.
		int first = random.getColor1() ^ random.getColor2() ^ random.getColor3();
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertNotEquals(first, random.getColor1() ^ random.getColor2() ^ random.getColor3());
		assertEquals(3, host.service.mode);

		// the list hands Dusk's row view on to the Random row: its buttons no longer pick
		View recycled = list.getAdapter().getView(2, list.getChildAt(0), list);
		// Remembers the latest dialog; if the recycled button still opened a picker, a newer
		// dialog would replace it.
		Dialog shown = ShadowDialog.getLatestDialog();
		recycled.findViewById(R.id.mood_color1).performClick();
		assertSame(shown, ShadowDialog.getLatestDialog());

		// Deletes the Rainbow and Random rows, leaving only Dusk.
		deleteChecked(list, 1, 2);
		assertEquals(1, list.getCount());
		// Switching to row 1 and back rebuilds the pager, so the pager and the list are looked up
		// again and must show what was kept.
		host.drawer(1);
		host.drawer(4);
		pager = (ViewPager) host.find(R.id.pager);
		list = (ListView) page(0).findViewById(R.id.mood_color_list);
		assertEquals(1, list.getCount());
		MoodColorItem dusk = (MoodColorItem) list.getItemAtPosition(0);
		assertEquals("Dusk", dusk.getColorName());
		// Dusk keeps the red picked for its third button.
		assertEquals(Color.RED, dusk.getColor3());
	}

	@Test
	public void flagsPaintTheLightsByPosition() throws Exception {
		openEffects();
		View flags = page(1);
		// France puts one colour on the left edge and top1 and red on the right edge and top4, so
		// the flag is laid out by light position.
		flags.findViewById(R.id.france).performClick();
		host.lightsShow("left", 0x0009B5);
		host.lightsShow("top1", 0x0009B5);
		host.lightsShow("right", Color.RED);
		host.lightsShow("top4", Color.RED);
		// Germany switches to horizontal bands, checked on the top and bottom edges.
		flags.findViewById(R.id.germany).performClick();
		host.lightsShow("top", Color.BLACK);
		host.lightsShow("bottom", 0xFFD800);
	}

	/** Counts neighbouring lights whose hue rises minus those whose hue falls, round the screen. */
	private int hueTurn() {
		List<Integer> colors = new ArrayList<Integer>(host.server.lights.values());
		int turn = 0;
		float[] a = new float[3], b = new float[3];
		for (int i = 1; i < colors.size(); i++) {
			Color.colorToHSV(colors.get(i - 1), a);
			Color.colorToHSV(colors.get(i), b);
			float step = (b[0] - a[0] + 360) % 360;
			turn += step > 0 && step < 180 ? 1 : step > 180 ? -1 : 0;
		}
		return turn;
	}

	@Test
	public void rainbowMovesInTheChosenDirection() throws Exception {
		openEffects();
		View rainbow = page(2);
		// Unlike the next test, slow_device is not set to false here, and both the saturation and
		// value bars are hidden.
		assertEquals(View.GONE, rainbow.findViewById(R.id.sat_layout).getVisibility());
		assertEquals(View.GONE, rainbow.findViewById(R.id.val_layout).getVisibility());
		AppHost.idle(500);
		// A clockwise rainbow gives mostly falling hue steps; a net count below -8 leaves a margin
		// for noise.
		assertTrue("clockwise", hueTurn() < -8);
		((Spinner) rainbow.findViewById(R.id.rainbow_clock)).setSelection(1);
		AppHost.idle(1000);
		assertTrue("counterclockwise", hueTurn() > 8);
		// The chosen spinner index is saved to the app preferences.
		assertEquals(1, AppHost.appPrefs().getInt("rainbow_clock", 0));

		SeekBar speed = (SeekBar) rainbow.findViewById(R.id.rainbow_speed);
		// Counts commands received in one second at speed 0, then at 400 after half a second for
		// the new speed to apply; the fast count must be more than three times the slow one.
		speed.setProgress(0);
		int before = host.server.received.size();
		AppHost.idle(1000);
		int slow = host.server.received.size() - before;
		speed.setProgress(400);
		AppHost.idle(500);
		before = host.server.received.size();
		AppHost.idle(1000);
		assertTrue("faster", host.server.received.size() - before > 3 * slow);
	}

	@Test
	public void rainbowSaturationAndValueWithoutSlowDevice() throws Exception {
		AppHost.prefs().edit().putBoolean("slow_device", false).commit();
		openEffects();
		View rainbow = page(2);
		assertEquals(View.VISIBLE, rainbow.findViewById(R.id.val_layout).getVisibility());
		((SeekBar) rainbow.findViewById(R.id.rainbow_val)).setProgress(0);
		host.lightsShow("", Color.BLACK);
		((SeekBar) rainbow.findViewById(R.id.rainbow_val)).setProgress(255);
		((SeekBar) rainbow.findViewById(R.id.rainbow_sat)).setProgress(100);
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				int top = host.server.lights.get("top1");
				return Color.red(top) + Color.green(top) + Color.blue(top) > 255 && Math.min(Color.red(top), Math.min(Color.green(top), Color.blue(top))) == 0;
			}
		}, host.server.lights);
	}

	@Test
	@Config(shadows = Mic.class)
	public void musicFlashesAboveTheThreshold() throws Exception {
		// Reset before the app starts, since the static field keeps its value from earlier tests.
		Mic.peak = 0;
		openEffects();
		View music = page(3);
		// Before any sound, the music page shows the same grey on every light.
		host.lightsShow("", 0x999999);
		music.findViewById(R.id.music_bg_color1).performClick();
		AppHost.pick(Color.BLUE);
		music.findViewById(R.id.music_flash_color1).performClick();
		AppHost.pick(Color.RED);

		SeekBar master = (SeekBar) music.findViewById(R.id.music_master);
		// Touching the middle of the master bar sets the threshold saved as music_mic_vol, which
		// must fall strictly between 12000 and 20000.
		AppHost.touch(master, master.getWidth() / 2f, master.getHeight() / 2f);
		int threshold = AppHost.appPrefs().getInt("music_mic_vol", 0);
		assertTrue(threshold > 12000 && threshold < 20000);
		// 12000 is below the threshold, so after 300 ms the grey must remain even though blue was
		// picked as the background; 30000 must flash red, and 0 must then bring back the blue
		// background.
		Mic.peak = 12000;
		AppHost.idle(300);
		host.lightsShow("", 0x999999);
		Mic.peak = 30000;
		host.lightsShow("", Color.RED);
		Mic.peak = 0;
		host.lightsShow("", Color.BLUE);

		// Clicking random and then rainbow leaves random off and rainbow on; after a flash, top1
		// and bottom1 must then show different background colours.
		music.findViewById(R.id.music_random_bg).performClick();
		music.findViewById(R.id.music_rainbow_bg).performClick();
		assertFalse(AppHost.appPrefs().getBoolean("music_bg_random", true));
		assertTrue(AppHost.appPrefs().getBoolean("music_bg_rainbow", false));
		Mic.peak = 30000;
		host.lightsShow("", Color.RED);
		Mic.peak = 0;
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				return host.server.lights.get("top1") != host.server.lights.get("bottom1");
			}
		}, host.server.lights);
	}

	/**
	 * Finds the time picker with the empty tag in the wake light page's fragment manager, sets its
	 * radial layout directly and presses done.
	 */
	private void addWakeLight(View wake, int hours, int minutes) throws InterruptedException {
		wake.findViewById(R.id.add_card).performClick();
		AppHost.idle(100);
		Fragment picker = ((Fragment) pager.getAdapter().instantiateItem(pager, 4)).getFragmentManager().findFragmentByTag("");
		AppHost.first(picker.getView(), RadialPickerLayout.class).setTime(hours, minutes);
		picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		AppHost.idle(100);
	}

	@Test
	public void wakeLightsAreSortedEditedDeletedAndKept() throws Exception {
		openEffects();
		View wake = page(4);
		// Added out of order to show that the list sorts by time: 7:30 first, then 8:05, then
		// 21:00.
		addWakeLight(wake, 8, 5);
		addWakeLight(wake, 7, 30);
		addWakeLight(wake, 21, 0);
		ListView list = (ListView) wake.findViewById(R.id.mood_color_list);
		assertEquals(3, list.getCount());
		assertEquals(7, ((WakeLightItem) list.getItemAtPosition(0)).getHours());
		assertEquals(8, ((WakeLightItem) list.getItemAtPosition(1)).getHours());

		// Row 1 is 8:05: its switch is clicked off, repeat is turned on (which shows the day row),
		// Monday is cleared and the colour is set to green.
		View row = list.getChildAt(1);
		row.findViewById(R.id.wake_light_switch).performClick();
		row.findViewById(R.id.repeat).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.days).getVisibility());
		row.findViewById(R.id.monday).performClick();
		row.findViewById(R.id.wake_light_color).performClick();
		AppHost.pick(Color.GREEN);

		// Deletes 7:30 and 21:00, keeping 8:05.
		deleteChecked(list, 0, 2);
		assertEquals(1, list.getCount());
		host.drawer(1);
		// The count must already be saved once the drawer has left the effects page.
		assertEquals(1, AppHost.appPrefs().getInt("wake_light_count", 0));
		host.drawer(4);
		pager = (ViewPager) host.find(R.id.pager);
		WakeLightItem kept = (WakeLightItem) ((ListView) page(4).findViewById(R.id.mood_color_list)).getItemAtPosition(0);
		assertEquals(8, kept.getHours());
		assertEquals(5, kept.getMinutes());
		assertFalse(kept.getSwitch());
		assertTrue(kept.getRepeat());
		assertFalse(kept.getMonday());
		assertTrue(kept.getTuesday());
		assertEquals(Color.GREEN, kept.getColor());
	}
}

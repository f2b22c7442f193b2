/*
 * Drives MainActivity under Robolectric, with no device. Each test can seed the "KIDSMATH"
 * preferences, builds and resumes the activity, types into a.et and clicks buttons. It then checks
 * the labels, the action bar title, toasts and the shadow media players. Delayed behaviour, such
 * as the title reset, hint throttling and hiding the smile, is advanced by idling the main looper.
 * saveProgress must come before start, because the tests expect the activity to show the stored
 * level and counts as soon as setup finishes.
 */
package de.dalritor.kidsmath.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Holds every media player shadow in creation order, filled by the create listener; the
	 * rotation test relies on the first two being the players of the activity it recreates.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Replaced by each start(), so pause, stop and recreate always act on the most recently built
	 * activity.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * MediaInfo(100, 0) gives each sound a 100 ms duration and no preparation delay; without a
	 * registered source the shadow player would not start that sound.
	 */
	@Before
	public void registerSounds() {
		// The phone's media player is Robolectric's shadow: it plays only the sounds it is told of.
		for (int sound : new int[] {R.raw.beep, R.raw.level})
			ShadowMediaPlayer.addMediaInfo(source(sound), new MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void startShowsProblemLabelsAndTitle() {
		MainActivity a = start();
		// Level 1 problems are expected to be additions of two whole numbers.
		assertTrue(text(a, R.id.tv_problem).matches("\\d+ \\+ \\d+ = \\?"));
		assertEquals("Level 1", text(a, R.id.tv_level));
		assertEquals("Today: 0", text(a, R.id.tv_today));
		assertEquals("Completed: 0", text(a, R.id.tv_completed));
		assertEquals("KidsMath", title(a));
	}

	@Test
	public void rightAnswerBeepsLogsCountsAndGivesANewProblem() {
		MainActivity a = start();
		// The problem and answer are captured first, because a right answer replaces them with a
		// new problem.
		String problem = a.m.getProblem(), answer = a.m.getAnswer();
		answer(a, answer);
		assertTrue(playing(R.raw.beep));
		assertEquals(problem + " = " + answer + "\n", text(a, R.id.tv_log));
		assertEquals("Completed: 1", text(a, R.id.tv_completed));
		assertEquals("Today: 1", text(a, R.id.tv_today));
		assertEquals(problem + " = " + answer + " is right", title(a));
		assertNotEquals(answer, a.m.getAnswer());
		assertEquals(a.m.getProblem() + " = ?", text(a, R.id.tv_problem));
		// idle(3) advances 3.1 s, after which the title falls back to the app name.
		idle(3);
		assertEquals("KidsMath", title(a));
	}

	@Test
	public void wrongAnswersGiveOneHintPer3SecondsAndAreLoggedOnce() {
		saveProgress(2, 2, 0);
		MainActivity a = start();
		answer(a, "");
		assertEquals("Please enter a number", title(a));
		int right = a.m.getAnswerInt();
		String wrong = String.valueOf(right + 1);
		// Wrong-number hints are limited to one per three seconds, so the test idles before each
		// hint it wants to see.
		idle(3);
		answer(a, wrong);
		assertEquals("Try again", title(a));
		// This is less than three seconds after the previous hint, so the title still reads "Try
		// again" instead of a new too-small hint.
		answer(a, String.valueOf(right - 1));
		assertEquals("Try again", title(a));
		idle(3);
		answer(a, "-");
		assertEquals("Please enter a number", title(a));
		// 99999999999 is larger than Integer.MAX_VALUE (2147483647), yet it gets a "too big" hint
		// rather than "Please enter a number".
		answer(a, "99999999999");
		assertEquals("99999999999 was too big", title(a));
		// A missed problem is logged with its correct answer, and only once however many wrong
		// tries follow.
		String logged = a.m.getProblem() + " = " + right + "\n";
		assertEquals(logged, text(a, R.id.tv_log_wrong));
		for (int i = 0; i < 3; i++)
			answer(a, wrong);
		assertEquals("Level 2", text(a, R.id.tv_level));
		idle(3);
		// After this many wrong tries, the next hint reveals the right answer in the title.
		answer(a, wrong);
		assertEquals(right + " is right", title(a));
		assertEquals(logged, text(a, R.id.tv_log_wrong));

		// Solving the problem gives a fresh one, whose smaller-than-right guess should get the
		// "too small" hint once the throttle has passed.
		answer(a, String.valueOf(right));
		right = a.m.getAnswerInt();
		idle(3);
		answer(a, "-1");
		idle(3);
		answer(a, String.valueOf(right - 1));
		assertEquals((right - 1) + " was too small", title(a));
	}

	@Test
	public void skipsLogTheSkippedProblemAndFourLowerTheLevel() {
		saveProgress(2, 2, 0);
		MainActivity a = start();
		for (int i = 0; i < 4; i++) {
			String skipped = a.m.getProblem() + " = " + a.m.getAnswer();
			// Skipping puts the skipped problem with its answer at the top of the wrong-answer
			// log.
			a.findViewById(R.id.new_button).performClick();
			assertTrue(text(a, R.id.tv_log_wrong).startsWith(skipped + "\n"));
			assertNotEquals(skipped + " = ?", text(a, R.id.tv_problem));
		}
		// Four skips take the level from 2 down to 1.
		assertEquals("Level 1", text(a, R.id.tv_level));
		assertEquals("Level down", title(a));
	}

	@Test
	public void tenRightAnswersRaiseLevel1() {
		MainActivity a = start();
		for (int i = 0; i < 10; i++)
			answer(a, a.m.getAnswer());
		assertEquals("Level 2", text(a, R.id.tv_level));
		assertEquals("Level up!", title(a));
		// The smile image and the level sound mark a level-up, and the smile hides again within
		// four seconds.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_smile).getVisibility());
		assertTrue(playing(R.raw.level));
		idle(4);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_smile).getVisibility());
	}

	@Test
	public void freeVersionStopsAtLevel15() {
		// From level 15, nineteen right answers never move past 15, and the capped level is what
		// pause saves.
		saveProgress(15, 15, 0);
		MainActivity a = start();
		for (int i = 0; i < 19; i++)
			answer(a, a.m.getAnswer());
		assertEquals("Highest level reached", title(a));
		assertEquals("The free version ends at level 15.", ShadowToast.getTextOfLatestToast());
		controller.pause();
		assertEquals(15, prefs().getInt("level", 0));
		assertEquals(15, prefs().getInt("levelAllTimeMax", 0));
		assertEquals("Level 15", text(a, R.id.tv_level));
	}

	@Test
	public void longPressOnLevelPicksALevelUpToTheHighestReached() {
		saveProgress(3, 7, 0);
		MainActivity a = start();
		AlertDialog dialog = openLevelChooser(a);
		SeekBar bar = dialog.findViewById(R.id.seekBar);
		// The bar is zero-based, so with levelAllTimeMax 7 it runs 0–6, and level 3 sits at
		// progress 2; progress 5 shows as "6".
		assertEquals(6, bar.getMax());
		assertEquals(2, bar.getProgress());
		bar.setProgress(5);
		assertEquals("6", ((TextView) dialog.findViewById(R.id.tv_level_dlg)).getText().toString());
		String before = text(a, R.id.tv_problem);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) still advances 100 ms, which lets tasks posted by the dialog click run.
		idle(0);
		assertEquals("Level 6", text(a, R.id.tv_level));
		assertNotEquals(before, text(a, R.id.tv_problem));

		dialog = openLevelChooser(a);
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(0);
		// The negative button throws away the bar change, so the level stays 6.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals("Level 6", text(a, R.id.tv_level));
	}

	@Test
	public void pauseSavesProgressAndANewStartLoadsIt() {
		saveProgress(4, 6, 9);
		MainActivity a = start();
		answer(a, a.m.getAnswer());
		controller.pause();
		assertEquals(4, prefs().getInt("level", 0));
		assertEquals(6, prefs().getInt("levelAllTimeMax", 0));
		// The saved total was 9, and one right answer makes it 10 before pause writes it back.
		assertEquals(10, prefs().getInt("completedTotal", 0));
		controller.stop().destroy();
		MainActivity again = start();
		assertEquals("Level 4", text(again, R.id.tv_level));
		assertEquals("Completed: 10", text(again, R.id.tv_completed));
	}

	@Test
	public void rotationKeepsInputLogsCountsAndLevel() {
		saveProgress(3, 3, 0);
		MainActivity a = start();
		answer(a, a.m.getAnswer());
		a.findViewById(R.id.new_button).performClick();
		a.et.setText("12");
		String right = text(a, R.id.tv_log), wrong = text(a, R.id.tv_log_wrong);
		// Recreating must release both players of the old activity (state END) and carry over the
		// typed input, logs, counts and level.
		MainActivity b = controller.recreate().get();
		for (ShadowMediaPlayer p : players.subList(0, 2))
			assertEquals(ShadowMediaPlayer.State.END, p.getState());
		assertEquals("12", b.et.getText().toString());
		assertEquals(right, text(b, R.id.tv_log));
		assertEquals(wrong, text(b, R.id.tv_log_wrong));
		assertEquals("Completed: 1", text(b, R.id.tv_completed));
		assertEquals("Today: 1", text(b, R.id.tv_today));
		assertEquals("Level 3", text(b, R.id.tv_level));
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static void answer(MainActivity a, String typed) {
		a.et.setText(typed);
		a.findViewById(R.id.ok_button).performClick();
	}

	private static AlertDialog openLevelChooser(MainActivity a) {
		a.findViewById(R.id.tv_level).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(MainActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The extra 100 ms makes sure tasks due exactly at the whole-second mark have run.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 100));
	}

	private static DataSource source(int sound) {
		// The URI is built from the package and resource id; it must equal the data source the
		// activity gives its players, or addMediaInfo and playing() will not match it.
		return DataSource.toDataSource("android.resource://de.dalritor.kidsmath.app/" + sound);
	}

	/**
	 * Returns true when any recorded player for this sound is in the STARTED state.
	 */
	private boolean playing(int sound) {
		for (ShadowMediaPlayer p : players)
			if (source(sound).equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		return false;
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the name must match the one the activity reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("KIDSMATH", 0);
	}

	private static void saveProgress(int level, int levelAllTimeMax, int completedTotal) {
		// commit() writes synchronously, so the values are stored before the activity is built.
		prefs().edit().putInt("level", level).putInt("levelAllTimeMax", levelAllTimeMax)
				.putInt("completedTotal", completedTotal).commit();
	}
}

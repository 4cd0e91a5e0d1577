/*
 * A key-only bot plays rounds. Each frame, keys reads GameScene's fields by reflection and returns
 * at most one key, and play releases the previous frame's keys, presses the new ones and steps one
 * frame. A Fault makes keys break exactly one rule where it applies, so each failing test checks
 * the messageIndex the game over screen shows for that fault.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rounds played with keys only. The player reads the scene's state as the status bar, meter and
 * winch show it, and presses keys on the frames a person would.
 */
public class RoundTest {
	/**
	 * Every value but NONE makes keys break one rule of the round.
	 */
	enum Fault { NONE, EARLY, LATE, CLOSE, METER_HIGH, METER_LOW, WINCH_BAND, WINCH_TIME }

	static final int[] NONE = {};

	final Handset h;
	final GameScene scene;
	/**
	 * Keys pressed on the previous frame: play releases them before the next press, and tap reads
	 * them.
	 */
	int[] last = NONE;

	public RoundTest() throws Exception {
		h = new Handset().startRound();
		scene = h.game.stage;
	}

	/** Plays until the round leaves play: the game over screen, or the end screen in menu mode. */
	void play(Fault fault) {
		// The 20000-frame cap ends a round that stalls, and the loop also stops once mode leaves 3
		// or gameOver is set.
		for (int i = 0; i < 20000 && h.game.mode == 3 && !scene.gameOver; i++) {
			int[] keys = keys(fault);
			for (int k : last) {
				h.game.screen.keyReleased(k);
			}
			for (int k : keys) {
				h.game.screen.keyPressed(k);
			}
			h.frame();
			last = keys;
		}
		for (int k : last) {
			h.game.screen.keyReleased(k);
		}
		last = NONE;
	}

	int[] keys(Fault fault) {
		// State is read before the frame runs, so the window test compares the counter that the
		// coming update will see.
		int frame = scene.frameCounter + 1;
		if (get("winchActive") == 1) {
			int volume = get("volume");
			if (fault == Fault.WINCH_TIME) {
				return NONE;
			}
			// In volumeMode 1 a key is tapped every other frame, DOWN at or below 128 and UP above
			// it. WINCH_TIME returns before this and keys nothing, and the test expects volume to
			// stay at 128.
			if (get("volumeMode") == 1) {
				return tap(volume <= 128 ? Handset.DOWN : Handset.UP);
			}
			if (fault == Fault.WINCH_BAND) {
				return NONE;
			}
			// In volumeMode 2, volume 224 or more gets UP and 32 or less gets DOWN. WINCH_BAND
			// skips this step, and the test expects volume 232.
			if (get("volumeMode") == 2 && volume >= 224) {
				return tap(Handset.UP);
			}
			return volume <= 32 ? tap(Handset.DOWN) : NONE;
		}
		int sequence = get("currentSequence");
		if (sequence == -1 || get("gameMode") != 0) {
			return NONE;
		}
		if (get("meterRunning") == 1) {
			int step = get("meterStep");
			// Predicts the meter after the next update: value ± step, clamped to 0..100. With
			// value 60, step 5 and direction 1 it gives 65. SELECT is tapped when that lies in
			// (min, max], or once it passes max for METER_HIGH or falls below min for METER_LOW.
			int next = Math.max(0, Math.min(100, get("meterValue") + (get("meterDirection") == 1 ? step : -step)));
			int min = Handset.call(scene, "meterMin");
			int max = Handset.call(scene, "meterMax");
			boolean stop = fault == Fault.METER_HIGH ? next > max : fault == Fault.METER_LOW ? next < min : next > min && next <= max;
			return stop ? tap(Handset.SELECT) : NONE;
		}
		int[][] actors = (int[][]) Handset.field(scene, "actorStates");
		int selected = get("selectedActor");
		if (actors[selected][2] == 3) {
			return NONE;
		}
		int needed = ((int[][][]) Handset.field(scene, "sequenceTable"))[sequence][get("sequenceIndex")][0];
		if (selected != needed) {
			// (needed - selected + 3) % 3 is 1 when needed is one past selected modulo 3, which
			// picks POUND, otherwise STAR. For example, selected 2 and needed 0 give 1.
			return tap((needed - selected + 3) % 3 == 1 ? Handset.POUND : Handset.STAR);
		}
		boolean inWindow = frame >= Handset.call(scene, "nextStopTick") && get("activeRow") == sequence;
		if (get("bombArmed") == 0) {
			// Positions are 8.8 fixed point, so >> 8 compares whole pixels. RIGHT is returned
			// rather than tapped, so it stays down until the actor reaches 8 pixels short of
			// trackLength.
			if (actors[selected][5] >> 8 != get("trackLength") - 2048 >> 8) {
				return new int[] {Handset.RIGHT};
			}
			// The bomb may be laid before its window; the detonation may not.
			boolean act = needed == 2 || fault == Fault.EARLY || inWindow && fault != Fault.LATE;
			return act ? tap(Handset.SELECT) : NONE;
		}
		// Fixed-point gap from the actor to the row. Under 32 pixels the bot taps LEFT to back
		// off, unless the fault is CLOSE.
		int distance = (((int[][]) Handset.field(scene, "rowPositions"))[sequence][0] << 8) - actors[selected][5];
		if (distance < 32 << 8 && fault != Fault.CLOSE) {
			return tap(Handset.LEFT);
		}
		return inWindow ? tap(Handset.SELECT) : NONE;
	}

	/** A key pressed for this frame only: never on two frames in a row. */
	int[] tap(int key) {
		return last.length == 1 && last[0] == key ? NONE : new int[] {key};
	}

	int get(String name) {
		return Handset.get(scene, name);
	}

	void assertFails(Fault fault, int message) {
		play(fault);
		assertTrue(scene.gameOver);
		assertEquals(message, get("messageIndex"));
	}

	@Test
	public void aRoundPlayedThroughEndsOnTheCongratulationsScreenThenTheMenu() {
		play(Fault.NONE);
		assertEquals(-1, get("currentSequence"));
		// The finished round's track is 1408 pixels in fixed point, and play leaves it on end
		// screen 20.
		assertEquals(1408 << 8, get("trackLength"));
		assertEquals(2, h.game.mode);
		assertEquals(20, h.game.menu.screen);
		assertFalse(h.game.roundUnderway);
		h.press(Handset.SELECT);
		assertEquals(1, h.game.menu.screen);
	}

	@Test
	public void aFailedRoundShowsItsReasonThenRetriesOrReturnsToTheMenu() {
		// SOFT_RIGHT on game over retries, restarting the frame counter, and SOFT_LEFT goes back
		// to the main menu.
		assertFails(Fault.LATE, 5);
		h.press(Handset.SOFT_RIGHT);
		assertFalse(scene.gameOver);
		assertEquals(3, h.game.mode);
		assertTrue(scene.frameCounter < 5);
		assertFails(Fault.LATE, 5);
		h.press(Handset.SOFT_LEFT);
		assertEquals(2, h.game.mode);
		assertEquals(1, h.game.menu.screen);
	}

	@Test
	public void anActionBeforeItsWindowFailsTooEarly() {
		assertFails(Fault.EARLY, 4);
	}

	@Test
	public void aDetonationNearerThan32PixelsFailsTooClose() {
		assertFails(Fault.CLOSE, 6);
	}

	@Test
	public void theMeterStoppedAboveItsBandFails() {
		assertFails(Fault.METER_HIGH, 7);
		assertTrue(get("meterValue") > Handset.call(scene, "meterMax"));
	}

	@Test
	public void theMeterStoppedBelowItsBandFails() {
		assertFails(Fault.METER_LOW, 8);
		assertTrue(get("meterValue") < Handset.call(scene, "meterMin"));
	}

	@Test
	public void aWinchTakenOutOfItsBandFails() {
		assertFails(Fault.WINCH_BAND, 7);
		assertEquals(232, get("volume"));
	}

	@Test
	public void aWinchNotDoneInTimeFailsTooLate() {
		assertFails(Fault.WINCH_TIME, 5);
		assertEquals(-1, get("currentSequence"));
		assertEquals(128, get("volume"));
	}
}

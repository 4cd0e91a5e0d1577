/*
 * Tests drive VaseScreen's menus through Handset, which launches the MIDlet headless, stops the
 * canvas thread and then steps update and render by hand, so each key press lands on a known
 * frame. Only the first test leaves the real canvas thread running and polls it instead. Every
 * other test starts from a fresh Handset already at the main menu (mode 2, screen 1). press waits
 * out the menu's slide animation before and after the key, so the fields read right after it
 * belong to a settled screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The screens VaseScreen drives, and the keys GameCanvas latches for them. */
public class MenuTest {

	@Test
	public void theGameStartsThroughSplashAndLoadingToTheMainMenu() throws Exception {
		// System.out is swapped for a buffer, and restored in finally, because the last assertion
		// looks for a line the game prints while it loads.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		OlsenBanden game;
		try {
			game = Handset.launch();
			// Straight after launch the game is still in mode 1, the splash and loading phase,
			// before any menu exists.
			assertEquals(1, game.mode);
			// Polls for up to 1500 × 20 ms, about 30 seconds, while the canvas thread itself runs
			// the game to the main menu.
			for (int i = 0; i < 1500 && !(game.mode == 2 && game.menu.screen == 1); i++) {
				Thread.sleep(20);
			}
			game.screen.stop();
		} finally {
			System.setOut(out);
		}
		assertEquals(2, game.mode);
		assertEquals(1, game.menu.screen);
		// Every sprite must already be loaded by the time the main menu is up.
		for (Image sprite : game.stage.sprites) {
			assertNotNull(sprite);
		}
		// (?s) lets .* span line breaks and \R matches any line break, so any line of the form
		// U:12/F:30/T:5 anywhere in the output passes.
		assertTrue(printed.toString().matches("(?s).*U:\\d+/F:\\d+/T:\\d+\\R.*"));
	}

	@Test
	public void theMainMenuMovesLeftAndRightWrappingWithTheTitleSliding() throws Exception {
		Handset h = new Handset();
		VaseScreen menu = h.game.menu;
		// One frame of LEFT starts the title sliding. After it settles, LEFT from the first entry
		// has wrapped to index 3, and RIGHT from 3 wraps back to 0.
		h.hold(Handset.LEFT, 1);
		assertTrue(menu.animOffset > 0);
		h.settle();
		assertEquals(3, menu.selected);
		h.press(Handset.RIGHT);
		assertEquals(0, menu.selected);
		h.press(Handset.RIGHT);
		assertEquals(1, menu.selected);
	}

	@Test
	public void helpScrollsWithUpAndDownAndGoesBackToTheMenu() throws Exception {
		Handset h = new Handset();
		VaseScreen menu = h.game.menu;
		// RIGHT selects entry 1, and SELECT on it opens help, screen 3.
		h.press(Handset.RIGHT);
		h.press(Handset.SELECT);
		assertEquals(3, menu.screen);
		h.game.screen.keyPressed(Handset.DOWN);
		h.frames(4);
		int scrolled = menu.scrollY;
		assertTrue(scrolled > 0);
		// UP pressed while DOWN is still held replaces it.
		h.game.screen.keyPressed(Handset.UP);
		h.frame();
		// Of the two bits kept by mask 12, only 4 stays set once UP has replaced the held DOWN.
		assertEquals(4, h.game.keysDown & 12);
		assertTrue(menu.scrollY < scrolled);
		h.game.screen.keyReleased(Handset.UP);
		h.game.screen.keyReleased(Handset.DOWN);
		// Leaving help returns to the menu with entry 1, the one that opened it, still selected.
		h.press(Handset.SOFT_LEFT);
		assertEquals(1, menu.screen);
		assertEquals(1, menu.selected);
	}

	@Test
	public void aboutScrollsAndGoesBackToTheMenuOnAbout() throws Exception {
		Handset h = new Handset();
		VaseScreen menu = h.game.menu;
		// Two LEFTs from entry 0 go 0→3→2, and entry 2 opens about, screen 4.
		h.press(Handset.LEFT);
		h.press(Handset.LEFT);
		h.press(Handset.SELECT);
		assertEquals(4, menu.screen);
		h.hold(Handset.DOWN, 3);
		assertTrue(menu.scrollY > 0);
		h.press(Handset.SOFT_LEFT);
		assertEquals(1, menu.screen);
		assertEquals(2, menu.selected);
	}

	@Test
	public void textIsCutAtBackslashMarkersAndAtSpacesPastTheWidth() throws Exception {
		VaseScreen menu = new Handset().game.menu;
		// In Java source the literal is ab\\cd ef. Each backslash marker ends a line, so the
		// second one yields the empty middle line, and width 106 is wide enough to leave "cd ef"
		// whole.
		assertArrayEquals(new String[] {"ab", "", "cd ef"}, menu.wrapText("ab\\\\cd ef", menu.boldFont, 106));
		String text = "one two three four five six seven eight nine ten";
		String[] lines = menu.wrapText(text, menu.boldFont, 106);
		assertTrue(lines.length > 1);
		// Joining with single spaces gives back the exact text, so lines are cut only at spaces
		// and only the space at each cut is dropped.
		assertEquals(text, String.join(" ", lines));
		for (String line : lines) {
			assertTrue(menu.boldFont.stringWidth(line) <= 106);
		}
	}

	@Test
	public void difficultyClampsAtItsEndsAndSetsTheLevelBeforeTheBriefing() throws Exception {
		Handset h = new Handset();
		VaseScreen menu = h.game.menu;
		h.press(Handset.SELECT);
		assertEquals(9, menu.screen);
		assertEquals(1, menu.selected);
		h.press(Handset.SOFT_LEFT);
		assertEquals(1, menu.screen);
		h.press(Handset.SELECT);
		// Unlike the main menu, difficulty clamps: two LEFTs from 1 stop at 0, and three RIGHTs
		// stop at 2.
		h.press(Handset.LEFT);
		h.press(Handset.LEFT);
		assertEquals(0, menu.selected);
		h.press(Handset.RIGHT);
		h.press(Handset.RIGHT);
		h.press(Handset.RIGHT);
		assertEquals(2, menu.selected);
		h.press(Handset.SELECT);
		assertEquals(14, menu.screen);
		// Choosing difficulty 2 sets the stage's meterStep to 5 and winchLength to 345 before the
		// briefing, screen 14, opens.
		assertEquals(5, Handset.get(h.game.stage, "meterStep"));
		assertEquals(345, Handset.get(h.game.stage, "winchLength"));
	}

	@Test
	public void theBriefingStepsThroughNineLinesThenTheRoundStarts() throws Exception {
		Handset h = new Handset();
		VaseScreen menu = h.game.menu;
		h.press(Handset.SELECT);
		h.press(Handset.SELECT);
		for (int line = 0; line < 9; line++) {
			assertEquals(14, menu.screen);
			assertEquals(line, menu.step);
			if (line == 4) {
				// The fifth line is long: it scrolls.
				h.hold(Handset.DOWN, 3);
				assertTrue(menu.scrollY > 0);
			}
			h.press(Handset.SELECT);
		}
		assertEquals(3, h.game.mode);
		assertTrue(h.game.roundUnderway);
	}

	@Test
	public void pauseContinuesShowsHelpAndAbandonsTheRoundOnlyWhenConfirmed() throws Exception {
		Handset h = new Handset().startRound();
		VaseScreen menu = h.game.menu;
		// SOFT_RIGHT during a round opens pause, screen 7, in menu mode 2, and SOFT_LEFT there
		// continues the round in mode 3.
		h.press(Handset.SOFT_RIGHT);
		assertEquals(2, h.game.mode);
		assertEquals(7, menu.screen);
		h.press(Handset.SOFT_LEFT);
		assertEquals(3, h.game.mode);
		// After hideNotify the pause screen is up, and SELECT on it resumes play.
		h.game.screen.hideNotify();
		assertEquals(7, menu.screen);
		h.press(Handset.SELECT);
		assertEquals(3, h.game.mode);
		h.press(Handset.SOFT_RIGHT);
		h.press(Handset.RIGHT);
		h.press(Handset.SELECT);
		assertEquals(3, menu.screen);
		h.press(Handset.SOFT_LEFT);
		assertEquals(7, menu.screen);
		// The entry after help opens screen 12, which SOFT_LEFT declines back to pause. Selecting
		// it again and confirming ends the round at the main menu.
		h.press(Handset.RIGHT);
		h.press(Handset.SELECT);
		assertEquals(12, menu.screen);
		h.press(Handset.SOFT_LEFT);
		assertEquals(7, menu.screen);
		h.press(Handset.SELECT);
		h.press(Handset.SELECT);
		assertEquals(1, menu.screen);
		assertFalse(h.game.roundUnderway);
	}
}

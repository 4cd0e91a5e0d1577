/*
 * Checks what survives between launches. One test relaunches in the same JVM on a file-backed
 * record store, and the other starts child JVMs that share one home directory, so the trial's
 * launch count carries from one to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

/** What lasts from one launch to the next: the record "ob2" and the trial's launch count. */
public class StoreTest {

	@Test
	public void quitSavesTheRecordThatTheNextLoadReadsBack() throws Exception {
		Handset first = new Handset("--rms", "file");
		// LEFT from entry 0 wraps to the last main-menu entry, and SELECT on it quits, saving the
		// record and stopping the canvas.
		first.game.settings[0] = 3;
		first.press(Handset.LEFT);
		first.press(Handset.SELECT);
		assertFalse(first.game.screen.running);
		Handset next = new Handset("--rms", "file");
		assertEquals(3, next.game.settings[0]);
		assertFalse(next.game.musicListener.ready);
	}

	@Test
	public void onceTheTrialsLaunchesAreUsedUpTheGameDoesNotStart() throws Exception {
		File home = Files.createTempDirectory("trial").toFile();
		// Each child launch counts once: the first LAUNCHES of them make the canvas, and the next,
		// counting LAUNCHES + 1, does not.
		for (int i = 0; i < TrialOnLaunches.LAUNCHES; i++) {
			assertTrue(Handset.launchInChild(home).contains("canvas true"));
		}
		assertTrue(Handset.launchInChild(home).contains("canvas false"));
	}
}

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (MicroEmulator's Headless, the handset stand-in), then
 * stops the canvas thread and steps frames itself: update, then render on an off-screen image.
 */
class Handset {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	static final int POUND = '#', STAR = '*';

	static {
		// MicroEmulator keeps persistent record stores under user.home: a fresh one for each run.
		try {
			System.setProperty("java.awt.headless", "true");
			String home = System.getProperty("handset.home");
			System.setProperty("user.home", home != null ? home : Files.createTempDirectory("handset").toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	final OlsenBanden game;
	final Graphics graphics;

	/** A fresh launch on an in-memory record store, stepped to the main menu. */
	Handset() throws Exception {
		this(new String[0]);
	}

	Handset(String... rms) throws Exception {
		game = launch(rms);
		game.screen.stop();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
					t.join(10000);
				}
			}
		}
		graphics = Image.createImage(176, 204).getGraphics();
		for (int i = 0; i < 1000 && !(game.mode == 2 && game.menu.screen == 1); i++) {
			frame();
		}
		settle();
	}

	static OlsenBanden launch(String... rms) {
		List<String> args = new ArrayList<>(Arrays.asList(rms));
		args.addAll(Arrays.asList("--appclassloader", "system", "--device", "org/microemu/device/default/handset.xml", "OlsenBanden"));
		Headless.main(args.toArray(new String[0]));
		return (OlsenBanden) MIDletBridge.getCurrentMIDlet();
	}

	/** One tick of the canvas loop. */
	void frame() {
		game.update();
		game.render(graphics);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Lets a menu transition finish, presses a key for one frame and releases it for the next. */
	void press(int key) {
		settle();
		hold(key, 1);
		frame();
		settle();
	}

	void hold(int key, int frames) {
		game.screen.keyPressed(key);
		frames(frames);
		game.screen.keyReleased(key);
	}

	void settle() {
		for (int i = 0; i < 40 && game.mode == 2 && game.menu.animOffset != 0; i++) {
			frame();
		}
	}

	/** Main menu -> New game -> difficulty (normal) -> briefing skipped -> a round under way. */
	Handset startRound() {
		press(SELECT);
		press(SELECT);
		press(SOFT_LEFT);
		return this;
	}

	static int get(Object o, String name) {
		Object v = field(o, name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	/** Reads a field of the game's state, as a player reads the screen. */
	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls one of the scene's side-effect-free readings, such as nextStopTick. */
	static int call(Object o, String name) {
		try {
			Method m = o.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			return (Integer) m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A child JVM's launch on the persistent store in handset.home: prints whether the canvas was made. */
	public static void main(String[] args) {
		System.err.println("canvas " + (launch("--rms", "file").screen != null));
		System.exit(0);
	}

	static String launchInChild(File home) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dhandset.home=" + home, "-cp", System.getProperty("java.class.path"), "Handset")
				.redirectErrorStream(true).start();
		java.util.Scanner out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A");
		return out.hasNext() ? out.next() : "";
	}
}

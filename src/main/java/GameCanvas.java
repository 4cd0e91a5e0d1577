/*
 * Runs the game loop on its own thread and turns key events into a bit mask for the game. Key
 * callbacks set or clear bits in keyState, then notify lock so a waiting loop wakes early. Each
 * pass calls game.update, which pulls the keys in through applyKeys, then repaints and waits out
 * the rest of a 50 ms slot. paint hands drawing to game.render. hideNotify pauses a round when the
 * screen is hidden during play, and stop ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * The loop in run continues while this is true; only stop sets it false.
	 */
	public boolean running = true;
	public int keyState = 0;
	public int digitDirection = -1;
	public boolean paused = false;
	/**
	 * Key events notify this monitor to cut short the loop's wait, so input is handled before the
	 * 50 ms slot ends.
	 */
	public Object lock = new Object();
	/**
	 * Maps digit keys to a walking direction. Only 4 and 6 map, to 6 (left) and 2 (right); every
	 * other digit gives -1.
	 */
	public int digitDirections[] = new int[] {-1,-1,-1,-1,6,-1,2,-1,-1,-1};
	public OlsenBanden game;
	
	public GameCanvas(OlsenBanden game) {
		this.game = game;
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g) {		
		game.render(g);
		printMemory();
	}
	
	/**
	 * keysPressed keeps only the bits that are new since the last call, e.g. prevKeys 4 and
	 * keyState 6 give 2. Each call overwrites prevKeys, so it must run once per frame.
	 */
	public void applyKeys() {
		game.keysDown = keyState;
		game.keysPressed = keyState&(~game.prevKeys);
		game.prevKeys = keyState;
		game.digitDirection = digitDirection;
	}
	public void reset() {
		keyState = 0;
		digitDirection = -1;
	}
	public void keyPressed(int key) {
		// Negative key codes are made positive so that both forms match the same cases.
		if(key < 0) {
			key = -key;
		}
		if(key >= '0' && key <= '9') {
			// Digit d sets bit 12+d, so '0' is bit 12 and '9' is bit 21; '4' sets 1<<16.
			keyState |= 1 << (12 + (key-Canvas.KEY_NUM0));
			digitDirection = digitDirections[key-Canvas.KEY_NUM0];
		}
		else {
			switch(key) {
				case Canvas.UP :
					// Bits are 1 left, 2 right, 4 up, 8 down. Pressing a direction clears its
					// opposite.
					keyState &= ~8;
					keyState |= 4;
					break;
				case Canvas.RIGHT :
					keyState &= ~1;
					keyState |= 2;
					break;
				case Canvas.DOWN :
					keyState &= ~4;
					keyState |= 8;
					break;
				case Canvas.LEFT :
					keyState &= ~2;
					keyState |= 1;
					break;
				// Codes 20, 21 and 22 set bits 11, 9 and 10 respectively.
				case 20 :
					keyState |= 1 << 11;
					break;
				case 21 :
					keyState |= 1 << 9;
					break;
				case 22 :
					keyState |= 1 << 10;
					break;
				case Canvas.KEY_POUND :
					keyState |= 1 << 22;
					break;
				case Canvas.KEY_STAR :
					keyState |= 1 << 23;
					break;
			}
		}
		synchronized(lock){
			lock.notifyAll();
		}
	}
	
	public void keyReleased(int key) {
		if(key <	0) {
			key = -key;
		}
		if(key >= '0' && key <= '9') {
			keyState &= ~(1 << (12 + (key-Canvas.KEY_NUM0)));
			// Releasing any digit clears the direction, even if another digit is still held.
			digitDirection = -1;
		}
		else {
			switch(key) {
				case Canvas.UP:
					keyState &= ~4;
					break;
				case Canvas.RIGHT:
					keyState &= ~2;
					break;
				case Canvas.DOWN:
					keyState &= ~8;
					break;
				case Canvas.LEFT:
					keyState &= ~1;
					break;
				case 20 :
					keyState &= ~(1 << 11);
					break;
				case 21 :
					keyState &= ~(1 << 9);
					break;
				case 22 :
					keyState &= ~(1 << 10);
					break;
				case Canvas.KEY_POUND :
					keyState &= ~(1 << 22);
					break;
				case Canvas.KEY_STAR :
					keyState &= ~(1 << 23);
					break;
			}
		}
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	public void shutdown() {
		stop();
		System.gc();
	}
	
	public void hideNotify() {
		// Pausing only happens during play, and paused is set even when the round is already over.
		if(game.mode == 3) {
			if(!game.stage.gameOver) {
				game.pauseRound();
			}
			paused = true;
		}
	}
	
	public void showNotify() {
		if(paused) { // Resumed from pause mode
			paused = false;
		}
		if(game.mode == 1) {
			game.updateLoading();
		}
	}

	public synchronized void stop() {
		running = false;
	}

	/**
	 * With update and paint taking 30 ms, the wait is 20 ms; at 50 ms or more there is no wait. A
	 * key notification can end the wait early, and exceptions from wait are ignored.
	 */
	public void run() {
		long start;
		long diff;
		while(running) {
			start = System.currentTimeMillis();
			game.update();
			repaint();
			serviceRepaints();
			diff = System.currentTimeMillis() - start;
			if(diff < 50) {
				try {
					synchronized(lock) {
						lock.wait(50-diff);
					}
				} catch(Exception ex1) {
				}
			}
		}// while
	}// run
	
	
	public static void printMemory() {
		System.gc();
		// Sizes are shown in kilobytes through >>10, and a garbage collection runs before each
		// reading on every paint.
		int freeSize = (int)Runtime.getRuntime().freeMemory();
		int totalSize = (int)Runtime.getRuntime().totalMemory();
		System.out.println(new StringBuffer().append("U:").append((totalSize-freeSize)>>10).append("/F:").append((freeSize)>>10).append("/T:").append(totalSize>>10).toString());
	}

}

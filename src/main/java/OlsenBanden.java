/*
 * MIDlet that runs a trial check once, then creates the canvas and its loop thread and moves
 * through the modes. Loading runs one step per frame from update: splash images first, then menu
 * images filling progress 0 to 128, then stage sprites filling 128 to 256. When loading finishes,
 * the level is set up and the menu shows. render and update pass each frame to the loading code,
 * the menu or the stage according to mode. quit saves the record before destroying the app.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class OlsenBanden extends MIDlet {

	public boolean firstStart = true;
	public GameCanvas screen;
	public GameScene stage;
	public VaseScreen menu;
	public String text = "";
	public int loadStep = 0;
	public int[] settings = new int[1];
	// 0 = init, 1 = loading, 2 = menu, 3 = playing
	public int mode = 0;
	public boolean roundUnderway = false;
	public String errorMessage = "No Errors";
	public int loadState = 0;
	public Image currentImage = null;
	public int frameIndex;
	public int progress;
	public int keysDown;
	public int prevKeys;
	public int digitDirection;
	public int keysPressed;
	public int playerX;
	public int xOffset;
	public int playerDirection;
	public int yOffset;
	public int counter;
	public int cameraX;
	public int cameraY;
	public MusicListener musicListener;
	public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Being static, the trial check runs at most once per process, even if startApp is called
	 * again.
	 */
	private static boolean isMasTrialStarted = false;


	protected void startApp() throws MIDletStateChangeException {
		if (!isMasTrialStarted) {// start the trial mode before loading the game
			// When the check returns true, no canvas is made and the game does not start.
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				// expiration trial mode
				return;
			}
			
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		startMainScreen();
	}

	/**
	 * Returns progress in 256ths: with spriteCount 40, the 20th image gives 20*256/40 = 128. A
	 * failed load throws IllegalStateException.
	 */
	public int loadNextFrame() {
		try {
			this.stage.sprites[this.frameIndex] = Image.createImage("/pics" + this.stage.spriteNames[this.frameIndex]);
		} catch (Exception ex){
			throw new IllegalStateException(ex.toString());
		}
		return (++this.frameIndex << 8)/this.stage.spriteCount;
	}

	public int loadNextSprite() {
		try {
			menu.images[frameIndex] = Image.createImage("/pics" + VaseScreen.imageNames[frameIndex]);
		} catch (Exception ex) {
			throw new IllegalStateException(ex.toString());
		}
		return (++frameIndex << 8)/VaseScreen.iconLast;
	}

	/**
	 * Draws in a 176 by 204 area. The progress bar is 172 px at most; progress 128 fills 86 px.
	 */
	public void drawLoading(Graphics g) {
		if (loadState == 1) {
			if (currentImage != null) {
				g.setClip(0, 0, 176, 204);
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, 176, 204);
				g.drawImage(currentImage, 88, 102, Graphics.HCENTER|Graphics.VCENTER);
			}
		}
		else {			
			if (currentImage != null) {
				g.drawImage(currentImage, 88, 102, Graphics.HCENTER|Graphics.VCENTER);
			}
			g.setColor(0x8844);
			g.fillRect(2, 196, 172, 6);
			g.setColor(0x00fff8a4);
			g.fillRect(2, 196, (172*progress) >> 8, 6);
			g.setColor(0x6b4a);
			g.drawRect(2, 196, 171, 5);
		}
	}
	
	public void updateLoading() {
		switch(loadState) {
		case 1 :
			try {
				// Step 0 shows the first splash and sleeps 2 s. Step 1 shows the next one and
				// builds the menu, stage, listener and image arrays. Errors in this state are
				// ignored.
				currentImage = Image.createImage("/pics/s" + loadStep + ".png");
				screen.repaint();
				screen.serviceRepaints();
				if(loadStep++ < 1){
					Thread.sleep(2000);
				}
				else {
					menu = new VaseScreen(this);
					stage = new GameScene(this);
					musicListener = new MusicListener(this);
					menu.images = new Image[VaseScreen.iconLast];
					stage.sprites = new Image[GameScene.spriteCount];
					progress = 0;
					loadState = 2;
				}
				
			}
			catch(Exception e) {
			}
			break;
		case 2 :
			// Halving maps the menu images onto 0 to 128; after the last one,
			// iconLast*256/iconLast is 256, giving exactly 128.
			progress = loadNextSprite() >> 1;
			menu.images[VaseScreen.iconFilm] = null;
			menu.images[VaseScreen.iconSoundOff] = null;
			menu.images[VaseScreen.iconSoundOn] = null;
			if(progress == 128) {
				loadState = 3;
				frameIndex = 0;
				System.gc();
				stage.loadSegmentImages();
				menu.loadRecord();
				System.gc();
				menu.setScreen(1, 0);
			}
			break;
		case 3 :
			// Stage sprites add their halved share on top of 128, so the last sprite gives exactly
			// 256.
			progress = 128 + (loadNextFrame() >> 1);
			if(progress == 256) {
				stage.initLevel();
				mode = 2;
			}
			break;
		default :
			break;
		}
	}
	
	public void pauseRound() {
		if(mode == 3) {
			menu.setScreen(7, 0);
			mode = 2;
			// The pause start time is kept on the stage when play switches to menu screen 7.
			stage.pauseStart = System.currentTimeMillis();
		}
	}
	
	public void render(Graphics g) {
		switch (mode) {
		case 1 :
			drawLoading(g);
			break;
		case 2 :
			menu.paint(g);
			break;
		case 3 :
			stage.paint(g);
			break;
		}
	}

	public void update() {
		// Keys are applied first so the mode's update sees this frame's input.
		screen.applyKeys();
		switch (mode) {
		case 1 :
			updateLoading();
			break;
		case 2 :
			// No case in updateLoading handles 4, so it does nothing once the menu is reached, and
			// the splash image is released.
			loadState = 4;
			currentImage = null;
			menu.update();
			break;
		case 3 :
			stage.updateFrame();
			break;
		}
	}
	
	public void pauseApp() {}
	
	public void quit() { // shutdown the system
		// destroyApp stops the loop before the platform is told the app is gone.
		menu.saveRecord();
		destroyApp(false);
		notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
		// A launch past the trial made no canvas, so there is no loop to stop.
		if(screen != null) {
			screen.shutdown();
		}
	}
	
	/**
	 * Only the first call acts. In mode 0 it builds the canvas, enters loading mode and starts the
	 * loop thread.
	 */
	public void startMainScreen()throws MIDletStateChangeException {
		if (firstStart) {
			if (mode == 0) {
				screen = new GameCanvas(this);
				loadState = 1;
				frameIndex = 0;
				mode = 1;
				Display.getDisplay(this).setCurrent(screen);
				new Thread(screen).start();
			}
			else {
				Display.getDisplay(this).setCurrent(screen);
			}
			firstStart = false;
		}
	}
}

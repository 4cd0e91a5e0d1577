/*
 * Runs one level of a side-scrolling game on a 176 by 204 screen. The caller invokes updateFrame
 * once per frame to advance state and paint to draw it, and both read the same fields. Actor
 * positions are 8.8 fixed point, so 256 units are one pixel, and every timing value is a frame
 * number compared with frameCounter. Play moves through timed actions against four wall rows, a
 * bouncing meter after the bomb is placed, a scripted walk to an elevator, and a winch whose speed
 * depends on a volume level the player must keep in range; a failure calls endRound, which starts
 * a fade into a retry screen. initLevel must run once, after sprites holds the images, to allocate
 * the arrays that resetGame resets for each attempt.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScene {
	private OlsenBanden game;
	private Graphics graphics;
	private Random random;
	/**
	 * Pool of 256 random bytes refilled by resetGame. Readers take randomBytes[randomIndex++ &
	 * 255], so the index wraps and never needs resetting mid-round.
	 */
	private byte[] randomBytes;
	private int randomIndex;
	/**
	 * Frame count since the last reset. lastStepTick, windowEndTick and winchStartTick are frame
	 * numbers compared against it, and resetGame and resetScene both zero it.
	 */
	public int frameCounter;
	public boolean needsRedraw;
	public boolean running;
	/**
	 * Set while a scene balloon shows. While it is true, updateFrame counts messageTimer to 21
	 * frames and then acts on stageIndex instead of running normal play.
	 */
	private boolean sceneChangePending;
	private int messageTimer;
	/**
	 * Selects the row of sceneTable and the balloon text 9 + stageIndex. In updateFrame it also
	 * decides what happens when the balloon closes.
	 */
	private int stageIndex;
	/**
	 * 0 is the only mode in which updateSequence reads movement keys. 3 makes every actor follow a
	 * scripted walk, 4 runs updateOpening and 5 runs the elevator updates. endRound sets 1, and
	 * stage 3 sets 2 before leaving play.
	 */
	public int gameMode;
	private boolean dropped;
	private boolean onTime;
	public long startTime;
	public long elapsedTime;
	public long pauseTime;
	public long lastTime;
	public long pauseStart;
	public long unusedTime;
	public boolean finishing;
	/**
	 * Chooses the finishing delay before endRound: 1 waits 12 frames, and any other value waits
	 * 20.
	 */
	private int finishType;
	/**
	 * Counts frames while finishing. drawActor also stops actor 2's spark overlay once it reaches
	 * 12.
	 */
	private int finishTimer;
	/**
	 * 0 means no fade. endRound raises it to 1, and updateFrame counts it past 30, after which the
	 * retry screen shows.
	 */
	private int fadeTimer;
	/**
	 * Index of the first wall row overlapping the view, or -1 when none does. findVisibleRow
	 * recomputes it every updateGame.
	 */
	private int activeRow;
	/**
	 * The action the selected actor performs and the tool frame the top bar shows. updatePhase
	 * copies selectedActor, or uses 3 for actor 2 while the bomb is armed. It also indexes
	 * actionTicks.
	 */
	private int phase;
	/**
	 * Direction-indexed sine samples scaled by 256 at 45-degree steps. Direction 2 gives +256 and
	 * direction 6 gives -256, the two directions actors use to move toward larger and smaller x.
	 */
	private int[] sineTable;
	public boolean gameOver;
	private String[] messages;
	/**
	 * Picks the headline of the retry screen. Failure paths store 4 to 8 here before calling
	 * endRound.
	 */
	private int messageIndex;
	/**
	 * Frames updateOpening waits at the far end before turning back. It is reset to 0 when stage 1
	 * starts mode 4.
	 */
	private int sequenceCounter;
	public static int[] knobTransforms;
	/**
	 * Shown in the top bar. addHit decrements it and reloads it when a row breaks.
	 */
	private int remainingChances;
	private int sceneStep;
	private int sceneSubStep;
	private int chanceReload;
	/**
	 * -1 when no dust effect plays. boyActionFrame starts it at 0, and drawActor advances it
	 * through 0, 1 and 2 and then back to -1.
	 */
	private int flashFrame;
	// Indices into sprites, in the order of spriteNames.
	private static final int spriteGuard;
	private static final int spriteWinchYoke;
	private static final int spriteMessageBalloon;
	private static final int spritePanelTop;
	private static final int spritePanelBottom;
	private static final int spriteNotes;
	/**
	 * Each body-part group is three consecutive sheets, one per actor. Base + actorIndex therefore
	 * picks an actor's legs, and the same holds for body and head.
	 */
	private static final int spriteLegsBase;
	private static final int spriteBoyLegs;
	private static final int spriteBennyLegs;
	private static final int spriteKeldLegs;
	private static final int spriteBodyBase;
	private static final int spriteBoyBody;
	private static final int spriteBennyBody;
	private static final int spriteKeldBody;
	private static final int spriteHeadBase;
	private static final int spriteBoyHead;
	private static final int spriteBennyHead;
	private static final int spriteKeldHead;
	private static final int spriteTable31;
	private static final int spritePosters;
	private static final int spriteCoatrack;
	private static final int spriteSparks;
	private static final int spritePiano;
	private static final int spriteExplosion;
	private static final int spriteWallRight;
	private static final int spriteWinch;
	private static final int spriteTools;
	private static final int spriteDrilling;
	private static final int spriteEgonHand;
	private static final int spriteClown;
	private static final int spriteTable30;
	private static final int spriteLamp1;
	private static final int spriteCandle;
	private static final int spriteLamp0;
	private static final int spriteLamp3;
	private static final int spriteWallLeft;
	private static final int spriteElevatorDoorRight;
	private static final int spriteKeldHeadStunned;
	private static final int spriteWinchSlider;
	private static final int spriteEgonHead;
	private static final int spriteElevatorDoorLeft;
	private static final int spriteDust;
	private static final int spriteElevatorFloor;
	private static final int spriteElevatorShaftPanel;
	private static final int spritePicture;
	private static final int spriteSign;
	private static final int spriteEgonBook;
	private static final int spriteElevatorShaftTile;
	private static final int spriteLamp2;
	/**
	 * sceneTable column 1 is added to this base: 0 picks the vertical tail and 1 the horizontal
	 * one.
	 */
	private static final int spriteBalloonTailBase;
	private static final int spriteBalloonTailV;
	private static final int spriteBalloonTailH;
	private static final int spriteBomb;
	private static final int spriteBombSliderKnob;
	private static final int spriteBombSliderTips;
	private static final int spriteKeldEyes;
	private static final int spriteWinchSliderKnob;
	private static final int spriteGuardMouth;
	/**
	 * Equals the length of spriteNames.
	 */
	public static final int spriteCount;
	public Image[] sprites;
	/**
	 * Wall segment images indexed [lane][frame], filled by loadSegmentImages. Only frames 0 and 1
	 * exist, which is why drawRowSegments maps state 2 to frame 1.
	 */
	private Image[][] segmentImages;
	public static final String[] spriteNames;
	/**
	 * Static background props as {sprite, count, x, bottom y, x step}. buildTileLayout expands
	 * each row into count copies, so the first row puts three lamps at x 63, 127 and 191.
	 */
	private static final int[][] sceneLayout;
	/**
	 * One entry per placed prop as {x, bottom y, sprite, width}. The width is cached so
	 * drawBackground can cull props without querying the image.
	 */
	private int[][] tileLayout;
	/**
	 * Per actor and frame: {x offset into the sheet, distance from the frame's left edge to the
	 * actor's x, frame width}. The offsets are running sums of the widths, as drawSpriteFrame
	 * expects.
	 */
	private static final int[][][] legFrames;
	private static final int[][][] bodyFrames;
	private static final int[][][] headFrames;
	/**
	 * Tile indices into wallTiles, 9 rows by 45 columns of 32-pixel tiles, filled by readMap.
	 */
	private int[][] levelMap;
	/**
	 * Left edge of the view in world pixels. setCameraTarget eases it toward a goal and
	 * updateShake jitters it.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * trackStart and trackLength bound actor x in fixed point. trackLength starts at 256 pixels
	 * and grows by 288 pixels whenever a row is broken, the same spacing resetRows gives the rows.
	 */
	private int trackStart;
	private int trackLength;
	/**
	 * 40 tile images: slots 0 to 23 come from the wall sheet and slots 24 to 39 from the floor
	 * sheet.
	 */
	private Image[] wallTiles;

	static {
		knobTransforms = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
		spriteGuard = 0;
		spriteWinchYoke = 1;
		spriteMessageBalloon = 2;
		spritePanelTop = 3;
		spritePanelBottom = 4;
		spriteNotes = 5;
		spriteLegsBase = 6;
		spriteBoyLegs = 6;
		spriteBennyLegs = 7;
		spriteKeldLegs = 8;
		spriteBodyBase = 9;
		spriteBoyBody = 9;
		spriteBennyBody = 10;
		spriteKeldBody = 11;
		spriteHeadBase = 12;
		spriteBoyHead = 12;
		spriteBennyHead = 13;
		spriteKeldHead = 14;
		spriteTable31 = 15;
		spritePosters = 16;
		spriteCoatrack = 17;
		spriteSparks = 18;
		spritePiano = 19;
		spriteExplosion = 20;
		spriteWallRight = 21;
		spriteWinch = 22;
		spriteTools = 23;
		spriteDrilling = 24;
		spriteEgonHand = 25;
		spriteClown = 26;
		spriteTable30 = 27;
		spriteLamp1 = 28;
		spriteCandle = 29;
		spriteLamp0 = 30;
		spriteLamp3 = 31;
		spriteWallLeft = 32;
		spriteElevatorDoorRight = 33;
		spriteKeldHeadStunned = 34;
		spriteWinchSlider = 35;
		spriteEgonHead = 36;
		spriteElevatorDoorLeft = 37;
		spriteDust = 38;
		spriteElevatorFloor = 39;
		spriteElevatorShaftPanel = 40;
		spritePicture = 41;
		spriteSign = 42;
		spriteEgonBook = 43;
		spriteElevatorShaftTile = 44;
		spriteLamp2 = 45;
		spriteBalloonTailBase = 46;
		spriteBalloonTailV = 46;
		spriteBalloonTailH = 47;
		spriteBomb = 48;
		spriteBombSliderKnob = 49;
		spriteBombSliderTips = 50;
		spriteKeldEyes = 51;
		spriteWinchSliderKnob = 52;
		spriteGuardMouth = 53;
		spriteCount = 54;
		// Resource paths in the same order as the index constants, so spriteNames[i] is the image
		// for index i.
		spriteNames = new String[]{"/guard.png", "/winch_yoke.png", "/game_message_balloon.png", "/panel_top.png", "/panel_bottom.png", "/notes.png", "/boy_legs.png", "/benny_legs.png", "/keld_legs.png", "/boy_body.png", "/benny_body.png", "/keld_body.png", "/boy_head.png", "/benny_head.png", "/keld_head.png", "/table_3_1.png", "/posters.png", "/coatrack.png", "/sparks.png", "/piano.png", "/explosion.png", "/wall_right.png", "/winch.png", "/tools.png", "/drilling.png", "/egon_hand.png", "/clown.png", "/table_3_0.png", "/lamp1.png", "/candle.png", "/lamp0.png", "/lamp3.png", "/wall_left.png", "/elevator_door_right.png", "/keld_head_stunned.png", "/winch_slider.png", "/egon_head.png", "/elevator_door_left.png", "/dust.png", "/elevator_floor.png", "/elevator_shaft_panel.png", "/picture.png", "/sign.png", "/egon_book.png", "/elevator_shaft_tile.png", "/lamp2.png", "/message_balloon_tail_v.png", "/message_balloon_tail_h.png", "/bomb.png", "/bomb_slider_knob.png", "/bomb_slider_tips.png", "/keld_eyes.png", "/winch_slider_knob.png", "/guard_mouth.png"};
		sceneLayout = new int[][]{{GameScene.spriteLamp0, 3, 63, 80, 64}, {GameScene.spritePicture, 2, 66, 120, 128}, {GameScene.spriteClown, 1, 116, 152, 0}, {GameScene.spriteCandle, 3, 312, 84, 93}, {GameScene.spriteLamp1, 2, 327, 152, 160}, {GameScene.spriteLamp2, 3, 597, 80, 96}, {GameScene.spriteLamp3, 3, 890, 74, 91}, {GameScene.spritePiano, 1, 390, 154, 0}, {GameScene.spriteCoatrack, 1, 764, 155, 0}, {GameScene.spritePosters, 1, 969, 128, 0}, {GameScene.spriteTable30, 1, 904, 154, 0}, {GameScene.spriteTable31, 1, 1048, 154, 0}, {GameScene.spriteSign, 1, 1352, 96, 0}};
		legFrames = new int[][][]{{{0, 7, 14}, {14, 11, 23}, {37, 8, 15}, {52, 8, 15}, {67, 11, 21}, {88, 8, 16}, {104, 8, 16}, {120, 10, 21}, {141, 7, 15}, {156, 7, 15}, {171, 12, 23}, {194, 7, 14}, {208, 5, 10}, {218, 5, 13}, {231, 5, 10}}, {{0, 12, 18}, {18, 14, 26}, {44, 12, 19}, {63, 16, 22}, {85, 16, 29}, {114, 11, 19}, {133, 8, 19}, {152, 14, 29}, {181, 6, 22}, {203, 7, 19}, {222, 13, 26}, {248, 6, 18}, {266, 8, 17}, {283, 4, 11}, {294, 9, 17}}, {{0, 13, 19}, {19, 14, 21}, {40, 12, 18}, {58, 15, 21}, {79, 16, 26}, {105, 11, 18}, {123, 7, 18}, {141, 10, 26}, {167, 6, 21}, {188, 6, 18}, {206, 7, 21}, {227, 6, 19}, {246, 4, 14}, {260, 7, 14}, {274, 10, 14}}};
		// bodyFrames and headFrames use the same {offset, anchor, width} triple as legFrames; only
		// the frame counts differ per actor.
		bodyFrames = new int[][][]{{{0, 12, 18}, {18, 9, 17}, {35, 7, 18}, {53, 8, 13}, {66, 6, 20}}, {{0, 15, 24}, {24, 9, 22}, {46, 9, 24}, {70, 13, 24}, {94, 12, 28}, {122, 9, 12}}, {{0, 14, 28}, {28, 9, 24}, {52, 14, 28}, {80, 14, 30}, {110, 14, 28}, {138, 10, 20}, {158, 14, 28}, {186, 14, 29}, {215, 4, 18}, {233, 12, 24}, {257, 14, 18}, {275, 4, 18}}};
		headFrames = new int[][][]{{{0, 9, 15}, {15, 7, 14}, {29, 6, 15}, {44, 15, 23}, {67, 6, 22}}, {{0, 8, 17}, {17, 8, 15}, {32, 9, 17}, {49, 12, 19}, {68, 14, 20}}, {{0, 8, 16}, {16, 8, 15}, {31, 8, 16}, {47, 8, 15}}};
	}

	/**
	 * Indexed by the low four bits of keysDown. Value 1 maps to direction 6 and value 2 to
	 * direction 2; every other combination, including both bits together, yields -1 and no
	 * movement.
	 */
	private int[] keyDirections = {-1, 6, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private int sequenceIndex;
	private int lastStepTick;
	/**
	 * Four sequences of steps {required phase, lane, frames after the previous step}.
	 * requiredPhase reads column 0, advanceSequence column 1 and nextStopTick column 2.
	 */
	private static final int[][][] sequenceTable;
	private boolean meterRunning;
	private int meterValue;
	private int meterStep;
	private int meterDirection;
	private boolean bombArmed;
	private int meterIndex;
	/**
	 * {min, max} percentage pairs, one per meterIndex. Pair 0 accepts meter values 10 to 90, and
	 * the minimum never drops from one pair to the next.
	 */
	private static final int[] meterTable;
	private int shakeCounter;
	private boolean tooClose;
	private boolean lateFlag;
	private boolean playerInPlace;
	private int elevatorState;
	private int elevatorTimer;
	/**
	 * Drawn side by side at the elevator's edge, 2 + 1 + 5 = 8 pixels wide.
	 */
	private static final int[] stripeColors;
	private static final int[] stripeWidths;
	private int winchLength;
	private int guardState;
	private int guardTimer;
	private boolean elevatorMoving;
	private boolean winchActive;
	/**
	 * Level from 0 to 256 that updateWinch moves by 8 per frame. It starts at 128, and
	 * updateEnding fails the round below 32 or above 224.
	 */
	private int volume;
	/**
	 * 0 lowers volume, 2 raises it and 1 holds it. winchStepSize returns 0 while holding.
	 */
	private int volumeMode;
	private static final int[][] colorTable;
	private int swayCounter;
	/**
	 * Per stageIndex: {balloon bottom y, tail kind, tail right x, tail bottom y}, used by
	 * drawSceneMessage.
	 */
	private static final int[][] sceneTable;
	/**
	 * 19 ints per actor. Column 2 is the animation state (0 idle, 1 walk, 2 turn, 3 action, 4 set
	 * while the elevator moves), 3 the follow mode, 5 x in fixed point, 7 direction, 11 speed, 13
	 * walk cycle, 14 flags with bit 8 for moving, 15 action tick, 16 idle frames, 17 blink flag
	 * and 18 lane order.
	 */
	private int[][] actorStates;
	private int selectedActor;
	/**
	 * Per row: {x in pixels, 1 once broken through}. resetRows spaces the rows 288 pixels apart,
	 * starting at x 256.
	 */
	private int[][] rowPositions;
	private int currentSequence;
	/**
	 * Hits taken per row and lane. States 1 and 2 draw the damaged segment frame and 3 hides the
	 * segment; reaching 3 through a hit calls addHit.
	 */
	private int[][] rowStates;
	/**
	 * Lane order for drawing segments, back to front.
	 */
	public static final int[] drawOrder;
	private static final int[] headHeight;
	private static final int[] topBarHeadY;
	private static final int[] legsHeight;
	private static final int[] bodyHeight;
	private static final int[] actionTicks;
	public int wallRightOffsetX = 13;
	public int wallRightOffsetY = 12;
	private static final int[][] legOffsets;
	private static final int[] headOverlap;
	/**
	 * Climb progress from 0 to 256. winchOffset turns it into up to 103 pixels of lift.
	 */
	private int winchProgress;
	/**
	 * Frame at which the winch timer started, or -1 when none runs. drawEndMeter and updateEnding
	 * skip their work while it is -1.
	 */
	private int winchStartTick;
	/**
	 * 0 raises winchProgress and 1 lowers it.
	 */
	private int winchDirection;
	public static final int[] fadeColors;

	static {
		sequenceTable = new int[][][]{{{0, 0, 80}, {1, 0, 80}, {2, 0, 150}}, {{0, 1, 120}, {0, 0, 50}, {1, 1, 80}, {2, 1, 150}, {1, 0, 80}, {2, 0, 150}}, {{0, 1, 120}, {1, 1, 80}, {0, 3, 80}, {2, 1, 150}, {1, 3, 80}, {0, 0, 80}, {2, 3, 150}, {1, 0, 80}, {2, 0, 150}}, {{0, 1, 120}, {1, 1, 80}, {2, 1, 150}, {0, 3, 80}, {0, 2, 50}, {1, 3, 80}, {2, 3, 150}, {0, 0, 80}, {1, 2, 80}, {2, 2, 150}, {1, 0, 80}, {2, 0, 150}}};
		meterTable = new int[]{10, 90, 20, 90, 20, 80, 30, 90, 30, 80, 30, 70, 40, 90, 40, 80, 40, 85, 40, 70};
		stripeColors = new int[]{11167300, 4460800, 5574912};
		stripeWidths = new int[]{2, 1, 5};
		colorTable = new int[][]{{16711680, 32}, {65280, 64}, {16763904, 96}, {16777215, 128}, {16777215, 160}, {16763904, 192}, {65280, 224}, {16711680, 256}};
		sceneTable = new int[][]{{84, 0, 94, 108}, {95, 1, 140, 51}, {95, 1, 140, 51}, {84, 0, 130, 108}};
		drawOrder = new int[]{1, 2, 0, 3};
		headHeight = new int[]{14, 17, 18};
		topBarHeadY = new int[]{5, 3, -1};
		legsHeight = new int[]{15, 17, 11};
		bodyHeight = new int[]{14, 26, 21};
		// Ticks an action lasts, indexed by phase. Plus 10, it also sets the width of the timing
		// window in windowEnd.
		actionTicks = new int[]{12, 20, 4, 6};
		legOffsets = new int[][]{{11, -6}, {3, -15}, {7, 8}, {6, -31}};
		headOverlap = new int[]{0, 8, 0};
		fadeColors = new int[]{34884, 5356399, 16775332, 16775332, 5356399, 34884};
	}

	/**
	 * Only fields used before initLevel are set here. messages holds texts chosen by index: 0 to 3
	 * for the fade and retry screen, 4 to 8 for failure headlines, and 9 + stageIndex for scene
	 * balloons.
	 */
	public GameScene(OlsenBanden game) {
		this.sineTable = new int[]{0, 181, 256, 181, 0, -181, -256, -181, 0, 181};
		this.gameOver = false;
		this.messages = new String[]{"\u6e38\u620f\u7ed3\u675f", "\u518d\u6765\u4e00\u6b21\uff1f", "\u662f", "\u5426", "\u592a\u65e9\u4e86\uff01", "\u592a\u665a\u4e86\uff01", "\u592a\u8fd1\u4e86\uff01", "\u592a\u5435\u4e86\uff01", "\u5931\u8d25\uff01", "\u8b66\u62a5\uff01\u8b66\u62a5\uff01", "\u7a0d\u7b49\uff01", "\u884c\u4e86\uff01\u8ba9\u6211\u4e0b\u6765\uff01", "\u6210\u529f\u4e86\uff01"};
		this.messageIndex = 8;
		this.running = true;
		this.game = game;
	}

	/**
	 * Allocates the per-level arrays, then loads tiles and expands the prop layout.
	 * buildTileLayout reads sprite widths, so sprites must already hold the images. Call it once,
	 * before resetGame, which only refills these arrays.
	 */
	public void initLevel() {
		this.random = new Random();
		this.randomBytes = new byte[256];
		this.actorStates = new int[3][19];
		this.rowPositions = new int[4][2];
		this.rowStates = new int[4][4];
		this.levelMap = new int[9][45];
		this.loadTiles();
		this.buildTileLayout();
	}

	/**
	 * Puts every round variable back to its starting value for a new attempt, then reloads the map
	 * through resetScene. It assumes initLevel has already run.
	 */
	public void resetGame() {
		this.startTime = 0L;
		this.gameMode = 0;
		// A fresh byte pool per attempt, so blink timing and meter starts differ between attempts.
		for (int i = 0; i < 256; ++i) {
			this.randomBytes[i] = (byte) this.random.nextInt();
		}
		this.randomIndex = 0;
		this.resetRows();
		this.resetActors();
		this.resetCamera();
		this.sequenceIndex = 0;
		this.meterRunning = false;
		this.bombArmed = false;
		this.shaking = false;
		this.shakeCounter = 0;
		this.meterIndex = 0;
		this.lastStepTick = 0;
		this.frameCounter = 0;
		this.elevatorMoving = false;
		this.winchActive = false;
		this.volume = 128;
		this.volumeMode = 1;
		this.winchProgress = 0;
		// -1 marks that no winch timer is running.
		this.winchStartTick = -1;
		this.guardState = 0;
		this.finishing = false;
		this.messageIndex = 7;
		this.elevatorState = 0;
		this.elevatorTimer = 0;
		this.playerInPlace = false;
		this.dropped = false;
		this.onTime = true;
		// -1 never equals frameCounter, so no window end fires until updateFrame stores one.
		this.windowEndTick = -1;
		this.remainingChances = 1;
		this.sceneStep = 0;
		this.tooClose = false;
		this.lateFlag = false;
		this.flashFrame = -1;
		this.resetScene();
	}

	/**
	 * Places the four rows 288 pixels apart. pos becomes 8, 17, 26 and 35 tiles, so x is 256, 544,
	 * 832 and 1120 pixels. All lanes start undamaged, and the first sequence is selected.
	 */
	private void resetRows() {
		int pos = 0;
		for (int i = 0; i < 4; ++i) {
			pos += 8;
			if (i > 0) ++pos;
			this.rowPositions[i][0] = pos << 5;
			this.rowPositions[i][1] = 0;
			for (int j = 0; j < 4; ++j) {
				this.rowStates[i][j] = 0;
			}
		}
		this.currentSequence = 0;
	}

	/**
	 * Lines the actors up at 96, 64 and 32 pixels (24576, 16384 and 8192 in fixed point), idle and
	 * facing direction 2, with lane order equal to actor index. Only the non-selected actors get
	 * follow mode 0.
	 */
	private void resetActors() {
		this.selectedActor = 0;
		this.phase = 0;
		int x = 24576;
		for (int i = 0; i < 3; ++i) {
			this.actorStates[i][0] = 0;
			this.actorStates[i][5] = x;
			if (i != this.selectedActor) {
				this.actorStates[i][3] = 0;
			}
			x -= 8192;
			this.actorStates[i][7] = 2;
			this.actorStates[i][1] = i;
			this.actorStates[i][2] = 0;
			this.actorStates[i][18] = i;
		}
	}

	/**
	 * Restarts timing and screen state for a scene: the pause clock restarts from now, the map is
	 * reloaded and the top bar is marked for redraw.
	 */
	private void resetScene() {
		this.pauseTime = 0L;
		this.lastTime = System.currentTimeMillis();
		this.unusedTime = 0L;
		this.loadMap();
		this.sceneChangePending = false;
		this.stageIndex = 0;
		this.frameCounter = 0;
		this.needsRedraw = true;
		this.game.screen.reset();
		this.running = true;
	}

	/**
	 * One game tick, and the order matters. The fade and retry screen come first, then the
	 * timing-window checks, mode-specific scripts, the meter, shake, winch and ending updates.
	 * Player input through updateGame runs only when nothing else holds control.
	 */
	public void updateFrame() {
		++this.frameCounter;
		if (this.fadeTimer > 0) {
			// The fade lasts until fadeTimer passes 30 and then hands over to the retry screen. No
			// other update runs meanwhile.
			if (this.fadeTimer++ > 30) {
				this.finishing = false;
				this.finishTimer = 0;
				this.fadeTimer = 0;
				this.gameOver = true;
				this.running = false;
			}
			return;
		}
		if (this.gameOver) {
			this.running = false;
			// Key bit 1024 starts a new attempt directly, and bit 512 returns to the menu.
			if ((this.game.keysPressed & 1024) != 0) {
				this.gameOver = false;
				this.running = true;
				this.needsRedraw = true;
				this.game.screen.reset();
				this.game.roundUnderway = true;
				this.resetGame();
				return;
			}
			if ((this.game.keysPressed & 512) != 0) {
				this.gameOver = false;
				this.game.menu.restart();
				return;
			}
			return;
		}
		// When the next step falls due and the last press was on time, the end of its timing window
		// is stored. At that frame the status icons restart, or the round fails if the meter is
		// still running.
		if (this.currentSequence != -1 && this.frameCounter == this.nextStopTick() && this.onTime) {
			this.windowEndTick = this.windowEnd();
		}
		if (this.frameCounter == this.windowEndTick) {
			if (this.meterRunning) {
				this.messageIndex = 5;
				this.meterRunning = false;
				this.endRound();
				return;
			}
			this.sceneStep = 5;
			this.sceneSubStep = 0;
		}
		// Mode 4 runs only the opening walk until that walk raises sceneChangePending. Mode 5 runs
		// the elevator only while no balloon is up.
		if (this.gameMode == 4) {
			this.updateOpening();
			if (!this.sceneChangePending) return;
		} else if (this.gameMode == 5 && !this.sceneChangePending) {
			this.updateElevator();
			this.updateElevatorTimer();
		}
		if (this.meterRunning) { this.updateMeter(); }
		if (this.shaking) { this.updateShake(); }
		if (this.winchActive) { this.updateWinch(); }
		if (this.elevatorMoving) {
			this.updateGuard();
			if (!this.finishing) { this.updateEnding(); }
		}
		// finishing delays endRound so the failure animation can play: 12 frames for type 1,
		// otherwise 20.
		if (this.finishing) {
			int finishTimeout = 20;
			switch (this.finishType) {
				case 1:
					finishTimeout = 12;
					break;
			}
			if (this.finishTimer++ >= finishTimeout) {
				this.sceneChangePending = false;
				this.endRound();
			}
			return;
		}
		// A balloon stays 21 frames, and its close acts on stageIndex. Stage 1 starts the opening
		// walk, stage 2 restarts the winch in direction 1, and stage 3 leaves play for menu screen
		// 20. Every stage except 3 then advances stageIndex.
		if (this.sceneChangePending) {
			++this.messageTimer;
			if (this.messageTimer > 20) {
				this.messageTimer = 0;
				this.sceneChangePending = false;
				if (this.stageIndex == 1) {
					this.gameMode = 4;
					this.sequenceCounter = 0;
				}
				if (this.stageIndex == 2) {
					this.winchActive = true;
					this.winchDirection = 1;
					this.volumeMode = 1;
					this.winchStartTick = this.frameCounter;
					this.gameMode = 0;
				}
				if (this.stageIndex == 3) {
					this.gameMode = 2;
					this.game.roundUnderway = false;
					this.game.menu.setScreen(20, 0);
					this.game.mode = 2;
					this.running = false;
					return;
				}
				++this.stageIndex;
			}
			return;
		}
		// Normal play. Afterwards, key bit 1024 records pauseStart and hands control to menu
		// screen 7.
		this.updateGame();
		if ((this.game.keysPressed & 1024) != 0) {
			this.pauseStart = System.currentTimeMillis();
			this.game.menu.setScreen(7, 0);
			this.game.mode = 2;
		}
	}

	/**
	 * An action is allowed only in the right spot. Phase 2 needs the current step to want phase 2,
	 * and phase 3 needs the bomb armed and actor 2 within 48 pixels of the row. Otherwise the
	 * actor must stand at the track end: with trackLength 65536, that is pixel (65536 - 2048) >> 8
	 * = 248.
	 */
	private boolean canAct(int actorIndex) {
		if (this.phase == 2 && this.requiredPhase() != 2) return false;
		if (this.phase == 3) return this.bombArmed && this.isCloseToBomb();
		return this.activeRow != -1 && (this.actorStates[actorIndex][5] >> 8 == this.trackLength + this.actorDistance(actorIndex) >> 8);
	}

	private int requiredPhase() {
		return sequenceTable[this.currentSequence][this.sequenceIndex][0];
	}

	/**
	 * State 3 is the action. Counter 15 times it, and 16 and 17 restart the idle blink. isInWindow
	 * also sets messageIndex as a side effect.
	 */
	public void tryAct() {
		if (this.canAct(this.selectedActor)) { this.actorStates[this.selectedActor][2] = 3;
			this.actorStates[this.selectedActor][15] = 0;
			this.actorStates[this.selectedActor][17] = 0;
			this.actorStates[this.selectedActor][16] = 0;
			// A phase 2 press counts as on time whatever the frame.
			this.onTime = this.isInWindow() || this.phase == 2; }
	}

	/**
	 * Draws the retry screen or the fade alone when either is active. Otherwise it draws back to
	 * front: tiles, props, the row wall and segments, far-end objects, actors, then the overlays
	 * and both bars.
	 */
	public void paint(Graphics g) {
		this.graphics = g;
		this.game.menu.graphics = g;
		if (this.gameOver) { g.setClip(0, 0, 176, 204);
			g.setColor(0);
			g.fillRect(0, 0, 176, 204);
			g.setFont(this.game.boldFont);
			g.setColor(16775332);
			g.drawString(this.messages[this.messageIndex], 88, 98, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(this.messages[1], 88, 106, Graphics.TOP | Graphics.HCENTER);
			g.drawString(this.messages[3], 2, 200, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(this.messages[2], 174, 200, Graphics.BOTTOM | Graphics.RIGHT);
			return; }
		if (this.fadeTimer > 0) { g.setColor(0, 0, 0);
			g.setClip(0, 0, 176, 204);
			// Two black bars close in from top and bottom, each 102 * fadeTimer / 30 pixels high.
			// At fadeTimer 15 each bar is 51 pixels, and at 30 they meet in the middle.
			g.fillRect(0, 0, 176, 102 * this.fadeTimer / 30);
			g.fillRect(0, 204 - 102 * this.fadeTimer / 30, 176, 102);
			g.setFont(this.game.boldFont);
			g.setColor(0);
			g.drawString(this.messages[0], 89, 103, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(16775332);
			g.drawString(this.messages[0], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
			return; }
		this.drawLevel();
		this.drawBackground();
		if (this.activeRow != -1) { this.drawWallLeft();
			if (this.rowPositions[this.activeRow][1] != 1) { this.drawWallRight();
				this.drawRowSegments();
				if (this.bombArmed && this.activeRow == this.currentSequence) { this.drawBomb(); }
			}
		}
		// Each far-end object is skipped until the view's right edge, cameraX + 176, passes that
		// object's threshold.
		if (1355 < this.cameraX + 176) { this.drawGuard(); }
		if (1302 < this.cameraX + 176) { this.drawWinch(); }
		boolean elevatorShown = 1408 < this.cameraX + 176;
		if (elevatorShown) { this.drawElevatorFloor();
			if (this.elevatorState == 1) { this.drawElevatorDoorLeft(); } }
		boolean winchShown = 1286 < this.cameraX + 176;
		// The winch yoke moves in front of the actors while the elevator moves, and the left door
		// moves behind them while elevatorState is 1.
		if (winchShown && !this.elevatorMoving) { this.drawWinchYoke(); }
		this.drawActorsLayer();
		if (elevatorShown) { if (this.elevatorState != 1) { this.drawElevatorDoorLeft(); }
			this.drawElevatorShaft(); }
		if (winchShown && this.elevatorMoving) { this.drawWinchYoke(); }
		// Once the row is broken, the right wall is drawn after the actors so they pass behind it.
		if (this.activeRow != -1 && this.rowPositions[this.activeRow][1] == 1) { this.drawWallRight(); }
		if (this.meterRunning) { this.drawBombSlider(); }
		if (this.shaking) { this.drawExplosion(); }
		if (this.winchActive) { this.drawWinchSlider(); }
		// The top bar is repainted only while needsRedraw is set, and drawTopBar clears the flag.
		if (this.needsRedraw) { this.drawTopBar(); }
		if (this.sceneChangePending) { this.drawSceneMessage(); }
		this.drawStatusBar();
	}

	/**
	 * Works in two passes. The first sums the counts to size tileLayout; the second expands each
	 * sceneLayout row into count entries spaced step pixels apart.
	 */
	private void buildTileLayout() {
		int total = 0;
		for (int idx = 0; idx < sceneLayout.length; ++idx) { total += sceneLayout[idx][1]; }
		this.tileLayout = new int[total][4];
		int tileIndex = 0;
		for (int idx = 0; idx < sceneLayout.length; ++idx) {
			int spriteIdx = sceneLayout[idx][0];
			int count = sceneLayout[idx][1];
			int x = sceneLayout[idx][2];
			int y = sceneLayout[idx][3];
			int step = sceneLayout[idx][4];
			for (int j = 0; j < count; ++j) {
				this.tileLayout[tileIndex][2] = spriteIdx;
				this.tileLayout[tileIndex][0] = x;
				this.tileLayout[tileIndex][1] = y;
				this.tileLayout[tileIndex][3] = this.sprites[spriteIdx].getWidth();
				x += step;
				++tileIndex;
			}
		}
	}

	/**
	 * Draws each prop relative to cameraX, skipping any whose x to x + width range misses the
	 * 176-pixel view.
	 */
	private void drawBackground() {
		for (int i = 0; i < this.tileLayout.length; ++i) {
			int spriteIdx = this.tileLayout[i][2];
			int x = this.tileLayout[i][0] - this.cameraX;
			int y = this.tileLayout[i][1];
			if (x + this.tileLayout[i][3] <= 0 || x >= 176) continue;
			// Hanging lamps get their cord drawn down from the ceiling.
			if (spriteIdx == spriteLamp2) { int top = y - 32;
				this.graphics.setColor(10914428);
				// The cord runs from y 32 for y - 32 pixels, down to the lamp's bottom anchor. The
				// lamp is drawn afterwards and covers the lower part.
				this.graphics.fillRect(x + 9, 32, 4, top);
				this.graphics.setColor(9547244);
				this.graphics.fillRect(x + 11, 32, 1, top); }
			if (spriteIdx == spriteLamp3) { int top = y - 32;
				this.graphics.setColor(11237970);
				this.graphics.fillRect(x + 9, 32, 4, top);
				this.graphics.setColor(4653056);
				this.graphics.fillRect(x + 10, 32, 2, top); }
			this.graphics.drawImage(this.sprites[spriteIdx], x, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * The balloon image, its text 11 pixels above the balloon's bottom, and the tail are all
	 * placed from sceneTable[stageIndex].
	 */
	private void drawSceneMessage() {
		this.graphics.setClip(0, 0, 176, 204);
		this.graphics.drawImage(this.sprites[spriteMessageBalloon], 10, sceneTable[this.stageIndex][0], Graphics.BOTTOM | Graphics.LEFT);
		this.graphics.setColor(0);
		this.graphics.setFont(this.game.menu.messageFont);
		this.graphics.drawString(this.messages[9 + this.stageIndex], 88, sceneTable[this.stageIndex][0] - 11, Graphics.BOTTOM | Graphics.HCENTER);
		int spriteIdx = spriteBalloonTailBase + sceneTable[this.stageIndex][1];
		this.graphics.drawImage(this.sprites[spriteIdx], sceneTable[this.stageIndex][2], sceneTable[this.stageIndex][3], Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void drawWallLeft() {
		this.graphics.drawImage(this.sprites[spriteWallLeft], this.rowPositions[this.activeRow][0] - this.cameraX, 155, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void drawWallRight() {
		this.graphics.drawImage(this.sprites[spriteWallRight], this.rowPositions[this.activeRow][0] - this.cameraX + this.wallRightOffsetX, 160 + this.wallRightOffsetY, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draws the lane segments of the visible row in drawOrder. State 2 reuses the damaged frame
	 * because only two frames exist, and state 3 means the segment is gone.
	 */
	private void drawRowSegments() {
		for (int i = 0; i < 4; ++i) {
			int laneIdx = drawOrder[i];
			int f = this.rowStates[this.activeRow][laneIdx];
			if (f == 2) f = 1;
			if (f == 3) continue;
			this.graphics.drawImage(this.segmentImages[laneIdx][f], this.rowPositions[this.activeRow][0] - this.cameraX + legOffsets[laneIdx][0], 160 + legOffsets[laneIdx][1], Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * When the meter is stopped and actor 2 is near, a 2-pixel spark steps diagonally through a
	 * 4-frame cycle, starting 5 pixels right of and 1 pixel below the bomb's corner.
	 */
	private void drawBomb() { int x = this.rowPositions[this.activeRow][0] - this.cameraX + 3;
		int y = 122;
		this.graphics.drawImage(this.sprites[spriteBomb], x, y, Graphics.TOP | Graphics.LEFT);
		if (!this.meterRunning && this.isCloseToBomb()) { int sx = x + 5 + (this.frameCounter & 3);
			int sy = y + 1 + (this.frameCounter & 3);
			this.graphics.setColor(2293504);
			this.graphics.fillRect(sx, sy, 2, 2); }
	}

	/**
	 * The frame index is shakeCounter, so the explosion plays in step with the 8-frame shake.
	 */
	private void drawExplosion() {
		this.drawStrip(spriteExplosion, this.rowPositions[this.activeRow][0] - this.cameraX + 3 + 6, 122, 16, 16, this.shakeCounter);
	}

	private boolean isCloseToBomb() {
		if (this.activeRow == -1) { return false; }
		// The row x is shifted into fixed point. 12288 is 48 pixels, while isTooCloseToBomb uses 32
		// pixels and needs activeRow to be set.
		return (this.rowPositions[this.activeRow][0] << 8) - this.actorStates[2][5] < 12288;
	}

	private boolean isTooCloseToBomb() {
		return (this.rowPositions[this.activeRow][0] << 8) - this.actorStates[2][5] < 8192;
	}

	/**
	 * Guard frames come from guardFrame. The mouth overlay animates only in state 4, cycling
	 * through four frames.
	 */
	private void drawGuard() {
		int f = this.guardFrame();
		this.drawStrip(spriteGuard, 1368 - this.cameraX, 103, 27, 51, f);
		if (this.guardState == 4) { this.drawStrip(spriteGuardMouth, 1369 - this.cameraX, 114, 4, 3, this.frameCounter & 3); }
	}

	/**
	 * The idle state (0) and state 2 toggle between two frames every 16 frames, using bit 4 of
	 * frameCounter.
	 */
	private int guardFrame() {
		switch (this.guardState) {
			case 1:
				// guardTimer 0 to 3 gives frames 2 and 3. updateGuard switches to state 2
				// once guardTimer >> 1 reaches 2.
				return 2 + (this.guardTimer >> 1);
			case 2:
				return 4 + ((this.frameCounter & 16) >> 4);
			case 3:
				return 6;
			case 4:
				return 7;
			default:
				return 0 + ((this.frameCounter & 16) >> 4);
		}
	}

	/**
	 * swayCounter may be negative, and Java's % keeps the sign, so -4 % 3 = -1 becomes frame 1.
	 */
	private void drawWinch() {
		int f = this.swayCounter % 3;
		if (f < 0) { f = -f; }
		this.drawStrip(spriteWinch, 1312 - this.cameraX, 132, 20, 28, f);
	}

	/**
	 * While the elevator moves, the frame follows volume: 128 gives 128 * 7 / 256 + 1 = 4, and
	 * values that give 7 or 8 are capped at frame 6.
	 */
	private void drawWinchYoke() {
		int f;
		if (!this.elevatorMoving) { f = 0; } else { f = this.volume * 7 / 256 + 1;
			if (f >= 7) { f = 6; } }
		this.drawStrip(spriteWinchYoke, 1313 - this.cameraX, 124, 54, 22, f);
	}

	/**
	 * Shaft tiles stack upward from y 98 in 16-pixel steps while y stays above 16: six tiles, at
	 * 98, 82, 66, 50, 34 and 18. The right door slides one pixel right and down per elevatorTimer
	 * step, plus 2 when fully open.
	 */
	private void drawElevatorShaft() {
		this.graphics.drawImage(this.sprites[spriteElevatorShaftPanel], 1409 - this.cameraX, 98, Graphics.TOP | Graphics.LEFT);
		int x = 1408 - this.cameraX;
		int y2 = 16;
		for (int y = 98; y > y2; y -= 16) { this.graphics.drawImage(this.sprites[spriteElevatorShaftTile], x, y, Graphics.BOTTOM | Graphics.LEFT); }
		this.clipToPlayArea();
		int o = 0;
		if (this.elevatorState == 1) { o = 2; }
		this.graphics.drawImage(this.sprites[spriteElevatorDoorRight], 1419 - this.cameraX + this.elevatorTimer + o, 171 + this.elevatorTimer + o, Graphics.BOTTOM | Graphics.LEFT);
		int sx = 1432 - this.cameraX;
		for (int i = 0; i < 3; ++i) { int w = stripeWidths[i];
			this.graphics.setColor(stripeColors[i]);
			this.graphics.fillRect(sx, 32, w, 140);
			sx += w; }
		this.graphics.setColor(0);
		this.graphics.drawLine(x, 42, x + 24 - 1, 65);
	}

	private void drawElevatorDoorLeft() {
		this.clipToPlayArea();
		this.graphics.drawImage(this.sprites[spriteElevatorDoorLeft], 1408 - this.cameraX - this.elevatorTimer, 158 - this.elevatorTimer, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * While the elevator is in any state other than 0, doors are clipped to start at the
	 * elevator's left edge, so they vanish as they slide.
	 */
	private void clipToPlayArea() {
		if (this.elevatorState != 0) { int sx = 1408 - this.cameraX;
			this.graphics.setClip(sx, 32, 176 - sx, 140); }
	}

	/**
	 * The floor rises with the winch: winchOffset is 0 at progress 0 and 103 pixels at progress
	 * 256.
	 */
	private void drawElevatorFloor() {
		this.graphics.drawImage(this.sprites[spriteElevatorFloor], 1432 - this.cameraX, 171 - this.winchOffset(), Graphics.BOTTOM | Graphics.RIGHT);
	}

	private int winchOffset() {
		return (this.winchProgress * 103) / 256;
	}

	/**
	 * A 105-pixel bar that grows from the right edge. In direction 1 it shows what is left to
	 * lower: progress 128 gives 52 pixels, shown as 105 - 52 = 53.
	 */
	private void drawWinchFill() {
		int fillWidth = this.winchProgress * 105 / 256;
		if (this.winchDirection == 1) { fillWidth = 105 - fillWidth; }
		int x = 176 - fillWidth;
		this.graphics.setColor(39168);
		this.graphics.fillRect(x, 180, fillWidth, 9);
	}

	/**
	 * Elapsed winch frames scaled to 105 pixels over winchLength. With winchLength 384, the bar is
	 * 52 pixels after 192 frames.
	 */
	private void drawEndMeter() {
		if (this.winchStartTick == -1) return;
		int w = (this.frameCounter - this.winchStartTick) * 105 / this.winchLength;
		int x = 176 - w;
		this.graphics.setColor(13369344);
		this.graphics.fillRect(x, 189, w, 10);
	}

	/**
	 * Outside mode 3, the loop skips the selected actor, and the extra call draws it last so it
	 * sits on top. In mode 3, all three are drawn from 2 down to 0. The play-area clip is restored
	 * at the end.
	 */
	private void drawActorsLayer() {
		for (int layer = 2; layer >= 0; --layer) { if (layer != this.selectedActor || this.gameMode == 3) { this.drawActor(layer); } }
		if (this.gameMode != 3) { this.drawActor(this.selectedActor); }
		this.clipPlayArea();
	}

	private void clipPlayArea() {
		this.graphics.setClip(0, 32, 176, 140);
	}

	private void drawActor(int actorIndex) {
		this.drawClipped = actorIndex == 0 && this.playerInPlace;
		int x = (this.actorStates[actorIndex][5] >> 8) - this.cameraX;
		int legsTopY = 160 - legsHeight[actorIndex];
		if (actorIndex == 0 && this.playerInPlace) { legsTopY -= this.winchOffset(); }
		this.drawSpriteFrame(spriteLegsBase + actorIndex, x, legsTopY, legFrames[actorIndex][this.legFrame(actorIndex)]);
		int bodyTopY = legsTopY - bodyHeight[actorIndex];
		this.drawSpriteFrame(spriteBodyBase + actorIndex, x, bodyTopY, bodyFrames[actorIndex][this.bodyFrame(actorIndex)]);
		int headTopY = bodyTopY - (headHeight[actorIndex] - headOverlap[actorIndex]);
		this.drawSpriteFrame(spriteHeadBase + actorIndex, x, headTopY, headFrames[actorIndex][this.headFrame(actorIndex)]);
		// Actor 2's spark and eye overlays show while tooClose is set, until finishTimer reaches
		// 12, the finishing time of type 1.
		if (actorIndex == 2 && this.tooClose && this.finishTimer < 12) { int sparkDepth = this.frameCounter % 5;
			this.drawOffsetStrip(spriteSparks, x, headTopY + 4, 25, sparkDepth);
			int sparkDepth2 = (this.frameCounter >> 1) % 5;
			this.drawOffsetStrip(spriteKeldEyes, x, headTopY + 11, 8, sparkDepth2); }
		this.drawClipped = false;
		if (this.actorStates[actorIndex][2] == 3 && this.phase == 1) { this.drawDrilling(); }
		// Once boyActionFrame starts it, the dust plays frames 0, 1 and 2, advancing on each
		// drawActor call.
		if (this.flashFrame >= 0) { int cx = (this.trackLength >> 8) - this.cameraX + 12 - 6 - 6;
			int cy = 160 - legsHeight[0] - bodyHeight[0] - 14;
			this.drawPlainStrip(spriteDust, cx, cy, 13, this.flashFrame);
			++this.flashFrame;
			if (this.flashFrame == 3) { this.flashFrame = -1; } }
	}

	/**
	 * Idle and state 4 use frame 12, or 14 when facing direction 2. Action uses 14 and turning 13.
	 * Walking takes (walk cycle >> 8) % 6, giving frames 0 to 5, or 12 down to 7 for direction 6.
	 */
	private int legFrame(int actorIndex) {
		int f = 0;
		switch (this.actorStates[actorIndex][2]) { case 0:
			case 4: { f = 12;
				if (this.actorStates[actorIndex][7] == 2) { f += 2; }
				break; }
			case 3: { f = 14;
				break; }
			case 2: { f = 13;
				break; }
			case 1: { f = (this.actorStates[actorIndex][13] >> 8) % 6;
				if (this.actorStates[actorIndex][7] == 6) { f = 12 - f; } } }
		return f;
	}

	/**
	 * Actor 2 has its own rules. Idle and walking pick frame 0 for direction 6 and 2 otherwise;
	 * turning uses 1 and state 4 uses 5. During an action, actor 0 uses boyActionFrame and actor 1
	 * alternates 3 and 4 on each action tick.
	 */
	private int bodyFrame(int actorIndex) {
		if (actorIndex == 2) { return this.keldBodyFrame(); }
		int f = 0;
		switch (this.actorStates[actorIndex][2]) { case 0:
			case 1: { if (this.actorStates[actorIndex][7] == 6) { f = 0; } else { f = 2; }
				break; }
			case 2: { f = 1;
				break; }
			case 3: { if (actorIndex == 0) { f = this.boyActionFrame(); } else { f = 3 + (this.actorStates[actorIndex][15] & 1); }
				break; }
			case 4: { f = 5;
				break; } }
		return f;
	}

	/**
	 * On action ticks whose low two bits are 3 (3, 7, 11), frame 4 shows and the dust effect
	 * starts if it is idle. Body and head both call this, but the second call finds flashFrame
	 * already at 0.
	 */
	private int boyActionFrame() { if ((this.actorStates[0][15] & 3) == 3) {
			if (this.flashFrame == -1) { ++this.flashFrame; }
			return 4; }
		return 3; }

	/**
	 * Adds 4 to select the second frame set while the bomb is not armed and sequences remain. In a
	 * phase 2 action, tick 2 onward (half of actionTicks[2] = 4) shows frame 10. In phase 3, ticks
	 * 0-1 show 3, ticks 2-3 show 2, and ticks 4-5 show 10, or 2 if too close.
	 */
	private int keldBodyFrame() {
		int f = 0;
		if (!this.bombArmed && this.currentSequence != -1) { f += 4; }
		switch (this.actorStates[2][2]) { case 0:
			case 1: { if (this.actorStates[2][7] == 2) { f += 2; }
				break; }
			case 2: { ++f;
				break; }
			case 3: { if (this.phase == 2) { if (this.actorStates[2][15] >= actionTicks[this.phase] / 2) { f = 10; } else { f += 3; } }
				if (this.phase == 3) { switch (this.actorStates[2][15]) { case 0:
					case 1: { f = 3;
						break; }
					case 2:
					case 3: { f = 2;
						break; }
					case 4:
					case 5: { if (this.tooClose) { f = 2; } else { f = 10; } } } }
				break; }
			case 4: { f = 11;
				break; } }
		return f;
	}

	/**
	 * Frame 3 shows only on action tick 3 while the bomb is armed, the same tick that starts the
	 * shake in updateSequence.
	 */
	private int keldHeadFrame() {
		if (this.bombArmed && this.actorStates[2][15] == 3) { return 3; }
		return 2;
	}

	/**
	 * Idle actors also blink. Below 20 idle frames the current blink state is kept. After that,
	 * each call on an even count has a 1-in-8 chance from the byte pool to reset the count and
	 * toggle the blink, which shows as frame 1.
	 */
	private int headFrame(int actorIndex) { if (actorIndex == 2 && this.tooClose) { return 1; }
		int f = 0;
		switch (this.actorStates[actorIndex][2]) { case 0:
			case 1:
			case 4: { if (this.actorStates[actorIndex][7] == 6) { f = 0; } else { f = 2; }
				break; }
			case 2: { f = 1;
				break; }
			case 3: { if (actorIndex == 0) { f = this.boyActionFrame(); } else { if (actorIndex == 2) { f = this.keldHeadFrame(); } else { f = 3 + (this.actorStates[actorIndex][15] & 1); } }
				break; } }
		if (this.actorStates[actorIndex][2] == 0) { if (this.actorStates[actorIndex][16] < 20) { if (this.actorStates[actorIndex][17] == 0) { return f; }
				if (this.actorStates[actorIndex][17] == 1) { return 1; } }
			if ((this.randomBytes[this.randomIndex++ & 255] & 7) == 0 && (this.actorStates[actorIndex][16] & 1) == 0) { this.actorStates[actorIndex][16] = 0;
				if (this.actorStates[actorIndex][17] == 0) { this.actorStates[actorIndex][17] = 1;
					return 1; }
				this.actorStates[actorIndex][17] = 0; } }
		return f;
	}

	/**
	 * Drawn at the track end, where canAct requires the actor to stand, with frameCounter % 3
	 * giving a three-frame loop.
	 */
	private void drawDrilling() {
		int x = (this.trackLength >> 8) + 12 - this.cameraX - 9 - 1;
		int y = 160 - legsHeight[this.selectedActor] - bodyHeight[this.selectedActor] + 7;
		this.drawStrip(spriteDrilling, x, y, 18, 25, this.frameCounter % 3);
	}

	private boolean drawClipped;

	/**
	 * Draws frame frameIndex of a horizontal strip centred on centerX, by clipping to one frame
	 * and shifting the sheet left by frameIndex * frameWidth; with width 18, frame 2 shifts the
	 * sheet 36 pixels. It returns early when off screen, and with drawClipped it also drops frames
	 * that end above y 32. The clip is left as the play area.
	 */
	private void drawStrip(int spriteIdx, int centerX, int y, int frameWidth, int frameHeight, int frameIndex) { int left = centerX - (frameWidth >> 1);
		if (left < 0 - frameWidth || left > 176) return;
		int frameOffset = frameIndex * frameWidth;
		this.graphics.setClip(left, y, frameWidth, frameHeight);
		if (this.drawClipped) { if (y + frameHeight < 32) return;
			this.graphics.clipRect(0, 32, 176, 140); }
		this.graphics.drawImage(this.sprites[spriteIdx], left - frameOffset, y, Graphics.TOP | Graphics.LEFT);
		this.graphics.setClip(0, 32, 176, 140); }

	/**
	 * Same clipping approach, but for variable-width frames described by an {offset, anchor,
	 * width} triple. The clip spans the full screen height because the parts are placed by y.
	 */
	private void drawSpriteFrame(int spriteIdx, int centerX, int y, int[] frameData) {
		int w = frameData[2];
		int x = centerX - frameData[1];
		if (x < 0 - w || x > 176) return;
		this.graphics.setClip(x, 0, w, 204);
		if (this.drawClipped) this.graphics.clipRect(0, 32, 176, 140);
		this.graphics.drawImage(this.sprites[spriteIdx], x - frameData[0], y, Graphics.TOP | Graphics.LEFT);
		this.graphics.setClip(0, 32, 176, 140);
	}

	/**
	 * An 88-pixel bar at x 44. The left zone covers meterMin * 88 / 100 pixels and the right zone
	 * (100 - meterMax) * 88 / 100, so pair 0 (10, 90) gives 8 pixels at each end. The knob sits at
	 * meterValue * 88 / 100.
	 */
	private void drawBombSlider() {
		int barY = 64;
		int left = 44;
		int barW = 88;
		this.graphics.setColor(3346688);
		this.graphics.fillRect(left, barY, barW, 5);
		this.graphics.setColor(14540253);
		this.graphics.fillRect(left + 1, barY + 1, barW - 2, 3);
		int minW = this.meterMin() * 88 / 100;
		this.graphics.setColor(39168);
		this.graphics.fillRect(left + 1, barY + 1, minW, 3);
		int maxW = (100 - this.meterMax()) * 88 / 100;
		this.graphics.setColor(16711680);
		this.graphics.fillRect(left + barW - maxW - 1, barY + 1, maxW, 3);
		this.graphics.setColor(16777198);
		this.graphics.fillRect(left + 2, barY + 2, barW - 4, 1);
		this.drawPlainStrip(spriteBombSliderTips, 38, barY - 2, 12, 0);
		this.drawPlainStrip(spriteBombSliderTips, 126, barY - 2, 12, 1);
		this.clipPlayArea();
		int markerX = left + this.meterValue * barW / 100;
		this.graphics.drawImage(this.sprites[spriteBombSliderKnob], markerX, barY + 4, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * meterIndex selects a pair: entry 2i is the minimum and entry 2i + 1 the maximum.
	 */
	private int meterMax() { return meterTable[(this.meterIndex << 1) + 1]; }

	private int meterMin() { return meterTable[this.meterIndex << 1]; }

	/**
	 * The 116-pixel area from x 60 is a timeline. While sequences remain, it shows the current
	 * step's window and the upcoming tool icons; afterwards it shows the winch bars.
	 */
	private void drawStatusBar() {
		this.graphics.setClip(0, 172, 176, 32);
		this.graphics.setColor(13412915);
		this.graphics.fillRect(60, 180, 116, 19);
		if (this.currentSequence != -1) { this.drawFillBar();
		} else { this.drawEmptyBar();
			if (this.winchActive) { this.drawWinchBar(); } }
		this.graphics.drawImage(this.sprites[spritePanelBottom], 0, 172, Graphics.TOP | Graphics.LEFT);
		this.drawStatusIcons();
		// The notes image is drawn at the same x with anchors TOP|LEFT and TOP|RIGHT, so the two
		// copies meet and scroll as a seamless loop every 256 frames.
		int dx = 256 - (this.frameCounter & 255);
		this.graphics.setClip(47, 172, 129, 32);
		this.graphics.drawImage(this.sprites[spriteNotes], dx, 182, Graphics.TOP | Graphics.LEFT);
		this.graphics.drawImage(this.sprites[spriteNotes], dx, 182, Graphics.TOP | Graphics.RIGHT);
		if (this.currentSequence != -1) { this.drawSequenceStrip(); }
	}

	/**
	 * The timeline scale is 200 frames over 116 pixels. Here the first 10 + actionTicks frames are
	 * filled, for example 22 frames gives 12 pixels.
	 */
	private void drawFillBar() { int fillWidth = (10 + actionTicks[this.requiredPhase()]) * 116 / 200;
		this.graphics.setColor(10079232);
		this.graphics.fillRect(60, 180, fillWidth, 19); }

	private void drawEmptyBar() {
		this.graphics.setColor(10079232);
		this.graphics.fillRect(60, 180, 11, 19);
	}

	private void drawWinchBar() { this.drawWinchFill();
		this.drawEndMeter(); }

	/**
	 * Walks forward from the next due step, placing each step's tool icon at the end of its
	 * window, until a step lies 200 frames or more ahead. At the end of a sequence it continues
	 * with the next one and stops after the fourth. A window ending 50 frames ahead lands at 60 +
	 * 29 pixels.
	 */
	private void drawSequenceStrip() {
		int tick = this.nextStopTick();
		int si = this.sequenceIndex;
		int seqIdx = this.currentSequence;
		while (tick - this.frameCounter < 200) { int stepPhase = sequenceTable[seqIdx][si][0];
			int x = 60 + this.tickToX(tick + 10 + actionTicks[stepPhase]);
			this.drawStrip(spriteTools, x, 180, 18, 18, sequenceTable[seqIdx][si][0]);
			this.graphics.setClip(0, 172, 176, 32);
			++si;
			if (si == sequenceTable[seqIdx].length) { si = 0;
				++seqIdx;
				if (seqIdx == 4) return; }
			tick += sequenceTable[seqIdx][si][2]; }
	}

	/**
	 * Maps sceneStep to the head, hand and book icons. Step 1 flips the book on each sub-step,
	 * step 4 alternates hand frames 2 and 1, steps 2 and 5 show hand 0, and step 3 shows hand 1.
	 */
	private void drawStatusIcons() { int head = -1, hand = -1, book = -1;
		switch (this.sceneStep) { case 0: { head = 1;
				break; }
			case 1: { head = 0;
				book = this.sceneSubStep & 1;
				break; }
			case 2:
			case 5: { head = 1;
				hand = 0;
				break; }
			case 3: { head = 1;
				hand = 1;
				break; }
			case 4: { head = 1;
				hand = 2 - (this.sceneSubStep & 1); } }
		if (head != -1) { this.drawPlainStrip(spriteEgonHead, 9, 180, 17, head); }
		if (hand != -1) { this.drawPlainStrip(spriteEgonHand, 27, 175, 15, hand); }
		if (book != -1) { this.drawPlainStrip(spriteEgonBook, 0, 180, 12, book); } }

	/**
	 * 116 pixels per 200 frames, so 100 frames ahead is 58 pixels.
	 */
	private int tickToX(int tick) {
		return (tick - this.frameCounter) * 116 / 200;
	}

	/**
	 * The knob's y is 48 + volume * 48 / 256: 48 at volume 0, 72 at 128 and 96 at 256.
	 */
	private void drawWinchSlider() {
		int x = 1307 - this.cameraX;
		this.graphics.drawImage(this.sprites[spriteWinchSlider], x, 40, Graphics.TOP | Graphics.LEFT);
		int markerY = 40 + 8 + (this.volume * 48 / 256);
		this.graphics.drawImage(this.sprites[spriteWinchSliderKnob], x + 3, markerY, Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * Shows the chance count only while sequences remain, plus the tool for the current phase and
	 * head frame 1 of the selected actor, then clears needsRedraw.
	 */
	private void drawTopBar() {
		this.graphics.setClip(0, 0, 176, 32);
		this.graphics.drawImage(this.sprites[spritePanelTop], 0, 0, Graphics.TOP | Graphics.LEFT);
		if (this.currentSequence != -1)
			{ this.graphics.setFont(this.game.menu.numberFont);
			this.graphics.setColor(15649945);
			this.graphics.drawString(Integer.toString(this.remainingChances), 104, 0, Graphics.TOP | Graphics.HCENTER); }
		this.drawPlainStrip(spriteTools, 62, 0, 18, this.phase);
		this.drawSpriteFrame(spriteHeadBase + this.selectedActor, 28, topBarHeadY[this.selectedActor], headFrames[this.selectedActor][1]);
		this.needsRedraw = false;
	}

	/**
	 * Returns the first row whose 32-pixel wall overlaps the view. With cameraX 300, row 0 at 256
	 * ends at 288, and row 1 starts at 544, past the view's right edge at 476, so the result is
	 * -1.
	 */
	private int findVisibleRow() {
		for (int row = 0; row < 4; ++row) {
			int x = this.rowPositions[row][0];
			if (x + 32 > this.cameraX && x < this.cameraX + 176) return row;
		}
		return -1;
	}

	/**
	 * activeRow is recomputed last, so the player and follower updates in this frame still see the
	 * previous frame's row.
	 */
	public void updateGame() { this.updateSequence();
		this.updateActors();
		this.activeRow = this.findVisibleRow(); }

	/**
	 * Raising fadeTimer from 0 to 1 is what starts the fade in updateFrame. Callers set
	 * messageIndex before calling.
	 */
	private void endRound() {
		this.game.roundUnderway = false;
		this.gameMode = 1;
		++this.fadeTimer;
		this.running = false;
	}

	/**
	 * Moves only the followers, or all three actors in mode 3, then updates the status icon state.
	 */
	private void updateActors() { for (int i = 0; i < 3; ++i) { if (this.gameMode == 3 || i != this.selectedActor) { this.updateActor(i); } }
		this.updateSceneStep(); }

	/**
	 * Icon state machine driven by frame timing. Step 0 switches to step 2 three frames before the
	 * next step is due, or, every 32 frames, to the 5-frame step 1 when at least 9 frames remain.
	 * Step 2 lasts 2 frames and step 3 three; step 4 holds until updateFrame sets step 5 at the
	 * window end, and step 5 lasts 2 frames before returning to 0.
	 */
	private void updateSceneStep() {
		switch (this.sceneStep) { case 0: { if (this.currentSequence == -1) break;
				if (this.frameCounter + 3 == this.nextStopTick()) { this.sceneStep = 2;
					this.sceneSubStep = 0;
					break; }
				if ((this.frameCounter & 31) == 0 && this.frameCounter + 3 + 4 + 1 < this.nextStopTick()) { this.sceneStep = 1;
					this.sceneSubStep = 0; }
				break; }
			case 1: { if (this.sceneSubStep++ == 4) { this.sceneStep = 0; }
				break; }
			case 2: { if (this.sceneSubStep++ == 1) { this.sceneStep = 3;
					this.sceneSubStep = 0; }
				break; }
			case 3: { if (this.sceneSubStep++ == 2) { this.sceneStep = 4;
					this.sceneSubStep = 0; }
				break; }
			case 4: { ++this.sceneSubStep;
				break; }
			case 5: { if (this.sceneSubStep++ == 1) { this.sceneStep = 0;
					this.sceneSubStep = 0; }
				break; } }
	}

	/**
	 * Updates one follower. A turn started last frame flips direction between 6 and 2 and returns
	 * to idle. In mode 3 the scripted walks take over. Otherwise the actor turns if it faces away
	 * from its target, then acts on its follow mode: 0 waits and picks a mode, 1 follows the
	 * selected actor, and 2 heads to its gap near the track end.
	 */
	private void updateActor(int actorIndex) {
		if (this.gameMode != 3 && actorIndex == 0 && this.playerInPlace) return;
		if (this.actorStates[actorIndex][2] == 2) {
			if (this.actorStates[actorIndex][7] == 6) {
				this.actorStates[actorIndex][7] = 2;
			} else {
				this.actorStates[actorIndex][7] = 6;
			}
			this.actorStates[actorIndex][2] = 0;
			return;
		}
		if (this.gameMode == 3) {
			switch (actorIndex) {
				case 0:
					this.walkPlayerIn();
					break;
				case 1:
					this.walkSecondActor();
					break;
				case 2:
					this.walkThirdActor();
					break;
			}
			return;
		}
		++this.actorStates[actorIndex][16];
		if (this.actorFacesAway(actorIndex)) { this.actorStates[actorIndex][2] = 2; return; }
		// Mode 2 is chosen when the selected actor is within 64 pixels of the track end and this
		// actor is outside its gap. Mode 1 is chosen when the selected actor is farther back and
		// this actor trails it, facing the same way, by more than its lane spacing.
		switch (this.actorStates[actorIndex][3]) { case 0: { if (this.actorAhead(this.selectedActor) && !this.actorInGap(actorIndex)) { this.actorStates[actorIndex][3] = 2; break; }
				if (!this.actorAhead(this.selectedActor) && this.actorBehindOthers(actorIndex)) { this.actorStates[actorIndex][3] = 1; }
				break; }
			case 1: { if (this.actorNearPlayer(actorIndex)) { this.actorStates[actorIndex][3] = 0;
					this.actorStates[actorIndex][2] = 0; break; }
				this.actorStates[actorIndex][2] = 1;
				this.moveActorTo(actorIndex, 2560); break; }
			case 2: { if (this.actorInGap(actorIndex)) { this.actorStates[actorIndex][2] = 0;
					this.actorStates[actorIndex][3] = 0; break; }
				this.actorStates[actorIndex][2] = 1;
				this.moveActorTo(actorIndex, 2560); break; } }
	}

	/**
	 * Lane spacing of 32 pixels per lane, so lane 0 gets 0.
	 */
	private int trackOffset(int actorIndex) {
		return this.actorStates[actorIndex][18] * 8192;
	}

	private boolean actorBehindOthers(int actorIndex) { int sel = this.actorStates[this.selectedActor][7];
		int dist = this.actorStates[this.selectedActor][5] - this.actorStates[actorIndex][5];
		if (this.actorStates[actorIndex][7] == sel) { if (dist < 0) { dist = -dist; }
			if (dist > this.trackOffset(actorIndex)) { return true; } }
		return false; }

	private boolean actorNearPlayer(int actorIndex) { int sel = this.actorStates[this.selectedActor][7];
		int dist = this.actorStates[this.selectedActor][5] - this.actorStates[actorIndex][5];
		if (this.actorStates[actorIndex][7] == sel) { if (dist < 0) { dist = -dist; }
			if (dist < this.trackOffset(actorIndex)) { return true; } }
		return this.actorInGap(actorIndex) && this.actorAhead(this.selectedActor); }

	/**
	 * Direction 6 moves toward smaller x. An actor whose target lies to the right while it faces
	 * 6, or to the left while it faces 2, must turn. The target is the selected actor in modes 0
	 * and 1 and the gap's right edge in mode 2.
	 */
	private boolean actorFacesAway(int actorIndex) { switch (this.actorStates[actorIndex][3]) { case 0:
			case 1: { if (this.actorStates[this.selectedActor][5] - this.actorStates[actorIndex][5] > 0) { return this.actorStates[actorIndex][7] == 6; }
				return this.actorStates[actorIndex][7] == 2; }
			case 2: { if (this.gapRight(actorIndex) - this.actorStates[actorIndex][5] > 0) { return this.actorStates[actorIndex][7] == 6; }
				return this.actorStates[actorIndex][7] == 2; } }
		return false; }

	/**
	 * True within 64 pixels (16384) of the track end.
	 */
	private boolean actorAhead(int actorIndex) {
		return this.actorStates[actorIndex][5] > this.trackLength - 16384;
	}

	private boolean actorInGap(int actorIndex) { int pos = this.actorStates[actorIndex][5];
		int left = this.gapLeft(actorIndex);
		int right = this.gapRight(actorIndex);
		return pos > left && pos < right; }

	/**
	 * Lane 1 waits 64 pixels before the track end, and each further lane waits 32 pixels farther
	 * back. With trackLength 65536, lane 1's gap spans 176 to 192 pixels and lane 2's spans 144 to
	 * 160.
	 */
	private int gapRight(int actorIndex) {
		return this.trackLength - 16384 - (this.actorStates[actorIndex][18] - 1) * 8192;
	}

	private int gapLeft(int actorIndex) {
		return this.gapRight(actorIndex) - 4096;
	}

	/**
	 * Mode 5. With the player in place, a closed elevator starts opening (state 3). Once it is
	 * open (state 1), actor 0 walks at half speed until its x is no longer above 1408 pixels, then
	 * stops and raises the balloon.
	 */
	private void updateElevator() { if (this.playerInPlace) { if (this.elevatorState == 0) { this.elevatorState = 3;
			} else if (this.elevatorState == 1) { if (this.actorStates[0][5] >> 8 > 1408) { this.actorStates[0][2] = 1;
					this.moveActorTo(0, 1280); } else { this.actorStates[0][2] = 0;
					this.sceneChangePending = true; } } } }

	/**
	 * Mode 4 walk. Actor 0 walks at half speed until 1472 pixels, waits 21 frames and turns to
	 * direction 6. It then walks back until 1432, is snapped to exactly 1432 pixels (366592 = 1432
	 * * 256), and the balloon is raised.
	 */
	private void updateOpening() { if (!this.dropped) { if (this.actorStates[0][5] >> 8 < 1472) { this.actorStates[0][2] = 1;
				this.moveActorTo(0, 1280); } else { if (this.sequenceCounter++ == 20) { this.dropped = true;
					this.actorStates[0][7] = 6; } }
		} else { if (this.actorStates[0][5] >> 8 > 1432) { this.actorStates[0][2] = 1;
				this.moveActorTo(0, 1280); } else { this.actorStates[0][5] = 366592;
				this.actorStates[0][2] = 0;
				this.sceneChangePending = true; } } }

	/**
	 * Scripted walk of actor 0 in mode 3; facing anything but direction 2 first turns it. It walks
	 * at full speed to 1392 pixels with the camera following. The elevator then goes from 0 to 3
	 * (opening) and 1 (open), where the actor steps in to 1424, then to 2 (closing) and back to 0.
	 * With the player in place, the guard then reacts, the winch timer starts and control returns
	 * to mode 0.
	 */
	private void walkPlayerIn() { if (this.actorStates[0][7] != 2) { this.actorStates[0][2] = 2; return; }
		if (this.actorStates[0][5] >> 8 < 1392) { this.actorStates[0][2] = 1;
			this.moveActorTo(0, 2560);
			this.setCameraTarget(this.actorStates[0][5] >> 8, 2); }
		else if (this.elevatorState == 0) { if (this.playerInPlace) { this.guardState = 1;
				this.guardTimer = 0;
				this.sceneStep = 2;
				this.sceneSubStep = 0;
				this.winchActive = true;
				this.winchStartTick = this.frameCounter;
				this.gameMode = 0; }
			else { this.elevatorState = 3;
				this.actorStates[0][2] = 0; } }
		else if (this.elevatorState == 1) { if (this.actorStates[0][5] >> 8 < 1424) { this.actorStates[0][2] = 1;
				this.moveActorTo(0, 1280); } else { this.elevatorState = 2;
				this.actorStates[0][2] = 0;
				this.playerInPlace = true; } } }

	/**
	 * Actor 1 waits until actor 0 is 64 pixels ahead, then walks to 1293 pixels and is pinned
	 * there (331008 = 1293 * 256). It goes idle unless the elevator is moving.
	 */
	private void walkSecondActor() { if (this.actorStates[0][5] - this.actorStates[1][5] < 16384) return;
		if (this.actorStates[1][7] != 2) { this.actorStates[1][2] = 2; return; }
		if (this.actorStates[1][5] >> 8 < 1293) { this.actorStates[1][2] = 1;
			this.moveActorTo(1, 2560);
			this.setCameraTarget(this.actorStates[1][5] >> 8, 2); }
		else { this.actorStates[1][5] = 331008;
			if (!this.elevatorMoving) { this.actorStates[1][2] = 0; }
		} }

	/**
	 * Actor 2 starts once actor 0 is 16 pixels ahead, walks to 1332 pixels and is pinned there
	 * facing direction 6. It then starts the elevator ride: winch direction 0, actors 1 and 2 in
	 * state 4, and phase 4.
	 */
	private void walkThirdActor() { if (this.actorStates[0][5] - this.actorStates[2][5] < 4096) return;
		if (this.actorStates[2][5] >> 8 < 1332) { if (this.actorStates[2][7] != 2) { this.actorStates[2][2] = 2; return; }
			this.actorStates[2][2] = 1;
			this.moveActorTo(2, 2560);
			this.setCameraTarget(this.actorStates[2][5] >> 8, 2); }
		else { if (this.actorStates[2][7] != 6) { this.actorStates[2][5] = 340992;
				this.actorStates[2][2] = 2; }
			else if (!this.elevatorMoving) { this.elevatorMoving = true;
					this.winchDirection = 0;
					this.actorStates[2][2] = 4;
					this.actorStates[1][2] = 4;
					this.phase = 4;
					this.needsRedraw = true; } } }

	/**
	 * Levels 0 to 2 set the meter speed per frame, the winch time limit in frames, and
	 * chanceReload. Any other value leaves them unchanged.
	 */
	public void setDifficulty(int level) { switch (level) { case 0: { this.meterStep = 10;
				this.winchLength = 384;
				this.chanceReload = 10;
				break; }
			case 1: { this.meterStep = 7;
				this.winchLength = 364;
				this.chanceReload = 6;
				break; }
			case 2: { this.meterStep = 5;
				this.winchLength = 345;
				this.chanceReload = 3; } } }

	/**
	 * Bounces meterValue between 0 and 100 by meterStep per frame. With step 7, 95 goes to 102, is
	 * clamped to 100 and turns back.
	 */
	private void updateMeter() { if (this.meterDirection == 1) { this.meterValue += this.meterStep;
			if (this.meterValue > 100) { this.meterValue = 100;
				this.meterDirection = 0; } }
		else { this.meterValue -= this.meterStep;
			if (this.meterValue < 0) { this.meterValue = 0;
				this.meterDirection = 1; } } }

	private boolean shaking;

	/**
	 * Jitters the camera by +1 and -1 on alternate frames for 8 frames, a net change of zero. Then
	 * a deferred late failure, or a meter value outside the current pair, ends the round with the
	 * matching message. Otherwise the next meter pair is used, and once all sequences are done the
	 * walk to the elevator starts in mode 3.
	 */
	private void updateShake() {
		int flick = (this.shakeCounter & 1) == 0 ? 1 : (-1);
		this.cameraX += flick;
		this.cameraY += flick;
		if (this.shakeCounter++ <= 6)
			return;
		this.shaking = false;
		if (this.lateFlag && !this.finishing) { this.endRound();
			return; }
		boolean tooHigh = this.meterValue > this.meterMax();
		boolean tooLow = this.meterValue < this.meterMin();
		if ((tooHigh || tooLow) && !this.finishing) { if (tooHigh) { this.messageIndex = 7; }
			if (tooLow) { this.messageIndex = 8; }
			this.endRound();
			return; }
		++this.meterIndex;
		if (this.currentSequence == -1) { this.gameMode = 3; }
	}

	/**
	 * Key groups pick the volume mode. One group holds, one lowers only from 128 or above, and one
	 * raises only from 128 or below. Volume moves 8 per frame and reverses at 0 and 256, so it
	 * keeps moving unless held. swayCounter follows on every other frame.
	 */
	private void updateWinch() { if ((this.game.keysPressed & 133120) != 0) { this.volumeMode = 1; }
		if ((this.game.keysPressed & 16388) != 0) { if (this.volume >= 128) { this.volumeMode = 0; } }
		if ((this.game.keysPressed & 1048584) != 0) { if (this.volume <= 128) { this.volumeMode = 2; } }
		switch (this.volumeMode) { case 2: { this.volume += 8;
				if (this.volume > 256) { this.volume = 256;
					this.volumeMode = 0; }
				if ((this.frameCounter & 1) == 0) { ++this.swayCounter; }
				break; }
			case 0: { this.volume -= 8;
				if (this.volume < 0) { this.volume = 0;
					this.volumeMode = 2; }
				if ((this.frameCounter & 1) == 0) { --this.swayCounter; } } }
	}

	/**
	 * Decides the winch outcome each frame. Volume outside 32 to 224 sets off the guard and a
	 * finishing failure, and running past winchLength frames fails as late. Otherwise progress
	 * moves by winchStepSize: in direction 0, reaching 256 raises the balloon for the next stage;
	 * in direction 1, reaching 0 ends the ride and hands control to mode 5 with actor 0 selected.
	 */
	private void updateEnding() { if (this.gameMode == 3) { this.updateElevatorTimer(); }
		if (this.winchStartTick == -1) return;
		if (this.volume < 32 || this.volume > 224) { this.winchActive = false;
			this.finishing = true;
			this.finishType = 0;
			this.messageIndex = 7;
			this.guardState = 3;
			this.guardTimer = 0;
			this.stageIndex = 0;
			return; }
		if (this.winchActive && this.frameCounter - this.winchStartTick > this.winchLength) { this.winchActive = false;
			this.messageIndex = 5;
			this.endRound();
			return; }
		// At volume 200 the step is 2, so 256 of progress takes 128 frames.
		if (this.winchDirection == 0) { this.winchProgress += this.winchStepSize(); }
		else if (this.winchDirection == 1) { this.winchProgress -= this.winchStepSize(); }
		if (this.winchDirection == 0 && this.winchProgress >= 256) { this.sceneChangePending = true;
			++this.stageIndex;
			this.winchStartTick = -1;
			this.winchActive = false; }
		if (this.winchDirection == 1 && this.winchProgress <= 0) { this.winchStartTick = -1;
			this.winchActive = false;
			this.elevatorMoving = false;
			this.selectedActor = 0;
			this.refreshActors();
			this.sceneStep = 5;
			this.sceneSubStep = 0;
			this.gameMode = 5; } }

	/**
	 * State 3 opens over 10 frames into state 1, and state 2 counts back to 0 and closes into
	 * state 0. The timer doubles as the door offset in pixels.
	 */
	private void updateElevatorTimer() {
		switch (this.elevatorState) { case 3: { if (++this.elevatorTimer == 10) { this.elevatorState = 1; }
				break; }
			case 2: { if (--this.elevatorTimer == 0) { this.elevatorState = 0; } } }
	}

	/**
	 * Speed grows as volume leaves the middle: 0 inside 96 to 160, 1 in 64 to 95 and 161 to 192,
	 * and 2 below 64 or above 192. Holding always gives 0.
	 */
	private int winchStepSize() { if (this.volumeMode == 1) return 0;
		if (this.volume < 64 || this.volume > 192) return 2;
		if (this.volume < 96 || this.volume > 160) return 1;
		return 0; }

	/**
	 * State 1 advances to state 2 once guardTimer reaches 4. State 3 moves to state 4 once
	 * guardTimer reaches 2, and then raises the balloon.
	 */
	private void updateGuard() { switch (this.guardState) { case 1: { ++this.guardTimer;
				if (this.guardTimer >> 1 >= 2) { this.guardState = 2; }
				break; }
			case 3: { if (this.guardTimer >> 1 >= 1) { this.guardState = 4;
					this.sceneChangePending = true; }
				++this.guardTimer; } }
	}

	private int windowEndTick;

	/**
	 * Player update, in order. A running meter only waits for the action key bits, which stop it.
	 * An ongoing action counts ticks, and a missed window fails. In mode 0 it then reads movement,
	 * may change the lane order, may start an action, publishes the position to game, and eases
	 * the camera with a 48-pixel look-ahead while moving.
	 */
	private void updateSequence() { if (this.winchActive) return;
		if (this.meterRunning) { if ((this.game.keysPressed & 133120) != 0) { this.meterRunning = false; }
			return; }
		// Counts the action up to actionTicks[phase]. For actor 2 with the bomb armed, tick 3
		// starts the shake and decides tooClose by distance.
		if (this.actorStates[this.selectedActor][2] == 3) { if (++this.actorStates[this.selectedActor][15] >= actionTicks[this.phase]) { this.advanceSequence(); }
			if (this.selectedActor == 2 && this.bombArmed && this.actorStates[this.selectedActor][15] == 3) { this.shaking = true;
				this.shakeCounter = 0;
				this.tooClose = this.isTooCloseToBomb(); }
			return; }
		// Missing the window fails the round. While a shake runs, lateFlag defers the failure to
		// updateShake.
		if (this.currentSequence != -1 && this.frameCounter > this.windowEnd() && !this.lateFlag) { this.messageIndex = 5;
			if (!this.shaking) { this.endRound();
				return; }
			this.lateFlag = true; }
		if (this.gameMode != 0) return;
		int speed = 0;
		int prevDirection = this.actorStates[this.selectedActor][7];
		++this.actorStates[this.selectedActor][16];
		if ((this.game.keysDown & 15) != 0) { int direction = this.keyDirections[this.game.keysDown & 15];
			if (direction != -1) { this.actorStates[this.selectedActor][7] = direction;
				speed = 2560; } }
		if (this.game.digitDirection != -1) { this.actorStates[this.selectedActor][7] = this.game.digitDirection;
			speed = 2560; }
		if (this.actorStates[this.selectedActor][2] == 2) { this.actorStates[this.selectedActor][2] = 0; }
		// A direction change costs one frame of turning at zero speed.
		if (prevDirection != this.actorStates[this.selectedActor][7]) { this.actorStates[this.selectedActor][2] = 2;
			speed = 0; }
		this.approachSpeed(this.selectedActor, speed, 512);
		this.advanceActor(this.selectedActor, this.actorStates[this.selectedActor][11]);
		// The walk cycle advances by speed / 8 and wraps within 0 to 1536, six frames of 256.
		this.actorStates[this.selectedActor][13] += this.actorStates[this.selectedActor][11] >> 3;
		if (this.actorStates[this.selectedActor][13] >= 1536) { this.actorStates[this.selectedActor][13] -= 1536; }
		if (this.actorStates[this.selectedActor][13] <= 0) { this.actorStates[this.selectedActor][13] += 1536; }
		if (speed == 0) { this.actorStates[this.selectedActor][14] &= (~8);
			if (this.actorStates[this.selectedActor][2] == 1) { this.actorStates[this.selectedActor][2] = 0; } }
		else { this.actorStates[this.selectedActor][14] |= 8;
			this.actorStates[this.selectedActor][2] = 1;
			this.actorStates[this.selectedActor][16] = 0;
			this.actorStates[this.selectedActor][17] = 0; }
		this.updateSelectedActor();
		if ((this.game.keysPressed & 133120) != 0) { this.tryAct(); }
		this.game.playerX = this.actorStates[this.selectedActor][5] >> 8;
		this.game.xOffset = this.actorStates[this.selectedActor][6] >> 8;
		this.game.playerDirection = this.actorStates[this.selectedActor][7];
		this.game.cameraX = this.cameraX;
		this.game.cameraY = this.cameraY;
		int dir = 1;
		if ((this.actorStates[this.selectedActor][14] & 8) != 0) { switch (this.actorStates[this.selectedActor][7]) { case 6: { dir = 0; break; }
				case 2: { dir = 2; } } }
		this.setCameraTarget(this.actorStates[this.selectedActor][5] >> 8, dir); }

	/**
	 * Finishes an action. A wrong tool fails the round, and a phase 2 action starts the meter and
	 * arms the bomb. Otherwise a qualifying hit damages the step's lane in the active row.
	 * lastStepTick moves to the tick the step was due rather than the press frame, so later steps
	 * keep the table's rhythm.
	 */
	private void advanceSequence() { this.actorStates[this.selectedActor][2] = 0;
		this.actorStates[this.selectedActor][7] = 2;
		if (!this.onTime && !this.tooClose) { if (!this.shaking) { this.endRound();
				return; }
			this.lateFlag = true; }
		if (this.phase != 3 && this.phase != this.requiredPhase()) { this.endRound();
			return; }
		// The meter starts at a random byte reduced to a multiple of 10. Byte -57 gives -57 % 100
		// = -57; subtracting -7 gives -50, which is made positive as 50.
		if (this.phase == 2) { this.meterValue = this.randomBytes[this.randomIndex++ & 255] % 100;
			this.meterValue -= this.meterValue % 10;
			if (this.meterValue < 0) { this.meterValue = -this.meterValue; }
			this.meterDirection = this.randomBytes[this.randomIndex++ & 255] & 1;
			this.meterRunning = true;
			this.bombArmed = true;
			this.phase = 3;
			this.needsRedraw = true;
			return; }
		boolean inWindow = this.isInWindow();
		// A bomb hit counts only if the meter stopped above the pair's minimum.
		if (this.phase != 3 || this.meterValue > this.meterMin()) { int lane = sequenceTable[this.activeRow][this.sequenceIndex][1];
			++this.rowStates[this.activeRow][lane];
			if (this.rowStates[this.activeRow][lane] == 3) { this.addHit(lane); }
			this.lastStepTick = this.nextStopTick();
			++this.sequenceIndex; }
		if (this.phase == 3) { this.bombArmed = false;
			if (!this.tooClose && !this.lateFlag) { this.phase = 2;
				this.needsRedraw = true; } }
		if (!inWindow && !this.tooClose && !this.lateFlag) { if (!this.shaking) { this.endRound();
				return; }
			this.lateFlag = true; }
		if (this.tooClose) { this.finishing = true;
			this.finishType = 1;
			this.messageIndex = 6; }
		// A broken row extends the track by 288 pixels to the next row and moves on to the next
		// sequence. After the fourth, currentSequence becomes -1 and phase becomes 3.
		if (this.rowPositions[this.activeRow][1] == 1) { this.trackLength += 73728;
			this.sequenceIndex = 0;
			++this.currentSequence;
			if (this.currentSequence == 4) { this.currentSequence = -1;
				this.phase = 3; } }
	}

	/**
	 * The window is nextStopTick to windowEnd inclusive. An early press sets messageIndex 4 and
	 * a late one sets 5.
	 */
	private boolean isInWindow() { boolean early = this.nextStopTick() > this.frameCounter;
		if (early) { this.messageIndex = 4; }
		boolean late = this.frameCounter > this.windowEnd();
		if (late) { this.messageIndex = 5; }
		return !early && !late; }

	/**
	 * Adds the step's gap to the previous step's due tick. Sequence 0 starts with gap 80, so the
	 * first step is due at frame 80 and its window ends at 80 + 12 + 10 = 102.
	 */
	private int nextStopTick() {
		return this.lastStepTick + sequenceTable[this.currentSequence][this.sequenceIndex][2];
	}

	private int windowEnd() { return this.nextStopTick() + actionTicks[this.requiredPhase()] + 10; }

	/**
	 * A lane reaching 3 hits costs a chance, and each row breaks differently. Row 0 breaks on any
	 * lane, hiding the rest and setting 2 chances. Row 1 breaks on lane 0 with 3 chances, and a
	 * lane 1 hit there also hides lane 3. Row 2 breaks on lane 0 with 4 chances, and row 3 on lane
	 * 0 with no reload.
	 */
	private void addHit(int lane) { --this.remainingChances;
		switch (this.activeRow) { case 0: { for (int j = 1; j < 4; ++j) { this.rowStates[this.activeRow][j] = 3; }
				this.rowPositions[this.activeRow][1] = 1;
				this.remainingChances = 2;
				break; }
			case 1: { if (lane == 1) { this.rowStates[this.activeRow][3] = 3; }
				if (lane == 0) { this.rowStates[this.activeRow][2] = 3;
					this.rowPositions[this.activeRow][1] = 1;
					this.remainingChances = 3; }
				break; }
			case 2: { if (lane == 0) { this.rowStates[this.activeRow][2] = 3;
					this.rowPositions[this.activeRow][1] = 1;
					this.remainingChances = 4; }
				break; }
			case 3: { if (lane == 0) { this.rowPositions[this.activeRow][1] = 1; }
				break; } }
	}

	/**
	 * Eases the actor to the given speed, advances its walk cycle and moves it in its facing
	 * direction. 1280 is half of the 2560 walking speed.
	 */
	private void moveActorTo(int actorIndex, int speed) { this.approachSpeed(actorIndex, speed, 512);
		int move = this.actorStates[actorIndex][11];
		this.actorStates[actorIndex][13] += move >> 3;
		if (this.actorStates[actorIndex][13] >= 1536) { this.actorStates[actorIndex][13] -= 1536; }
		if (this.actorStates[actorIndex][13] <= 0) { this.actorStates[actorIndex][13] += 1536; }
		this.actorStates[actorIndex][14] |= 8;
		this.advanceActor(actorIndex, move); }

	/**
	 * Speeds up by accel per call but slows by four times accel, never overshooting the target or
	 * crossing zero. Going from 0 to 2560 with accel 512 takes 5 calls; going from 2560 to 0 takes
	 * 2 (512, then 0).
	 */
	public void approachSpeed(int actorIndex, int target, int accel) { if (this.actorStates[actorIndex][11] == target) return;
		if (target >= 0) { if (this.actorStates[actorIndex][11] > target) { this.actorStates[actorIndex][11] -= (accel << 2);
				if (this.actorStates[actorIndex][11] < 0) { this.actorStates[actorIndex][11] = 0; } }
			else { this.actorStates[actorIndex][11] += accel;
				if (this.actorStates[actorIndex][11] > target) { this.actorStates[actorIndex][11] = target; } } }
		else { if (this.actorStates[actorIndex][11] < target) { this.actorStates[actorIndex][11] += (accel << 2);
				if (this.actorStates[actorIndex][11] > 0) { this.actorStates[actorIndex][11] = 0; } }
			else { this.actorStates[actorIndex][11] -= accel;
				if (this.actorStates[actorIndex][11] < target) { this.actorStates[actorIndex][11] = target; } } } }

	/**
	 * Returns -2048 for every actor, so stops are 8 pixels before trackLength.
	 */
	private int actorDistance(int actorIndex) {
		return -2048;
	}

	/**
	 * x moves by sine * speed >> 8: direction 2 at speed 2560 adds 2560, which is 10 pixels. x is
	 * always clamped at trackStart, but at trackLength - 8 pixels only in mode 0, so scripted
	 * walks can pass the end.
	 */
	private void advanceActor(int actorIndex, int speed) { if (speed == 0) return;
		int x = this.actorStates[actorIndex][5];
		int dir = this.actorStates[actorIndex][7];
		int nx = x + (this.sineTable[dir] * speed >> 8);
		if (nx < this.trackStart) { nx = this.trackStart; }
		int max = this.trackLength + this.actorDistance(actorIndex);
		if (nx > max && this.gameMode == 0) { nx = max; }
		this.actorStates[actorIndex][5] = nx;
	}

	/**
	 * Left-anchored variant of drawStrip. It leaves the clip set to the frame's column, so callers
	 * that draw more afterwards reset it.
	 */
	private void drawPlainStrip(int spriteIdx, int x, int y, int width, int frameIndex) {
		int off = frameIndex * width;
		this.graphics.setClip(x, 0, width, 204);
		this.graphics.drawImage(this.sprites[spriteIdx], x - off, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Like drawPlainStrip, but centred on x.
	 */
	private void drawOffsetStrip(int spriteIdx, int x, int y, int width, int frameIndex) {
		int left = x - (width >> 1);
		this.graphics.setClip(left, 0, width, 204);
		this.graphics.drawImage(this.sprites[spriteIdx], left - frameIndex * width, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loads /pics/segment_<lane>_<frame>.png for 4 lanes and 2 frames. Any load failure becomes an
	 * IllegalStateException carrying the path.
	 */
	public void loadSegmentImages() {
		this.segmentImages = new Image[4][2];
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 2; ++j) {
				String path = (new StringBuffer()).append("/pics/segment_").append(i).append("_").append(j).append(".png").toString();
				try { this.segmentImages[i][j] = Image.createImage(path);
				} catch (Exception e) { throw new IllegalStateException(path); }
			}
		}
	}

	/**
	 * Skips a header of one byte, one int and one byte, then reads the 9 by 45 map. Any failure is
	 * rethrown as IllegalStateException, and errors on close are ignored.
	 */
	public void loadMap() { DataInputStream in = null;
		try { in = new DataInputStream(this.getClass().getResourceAsStream("/data/map.dat"));
			in.readByte();
			in.readInt();
			in.readByte();
			this.readMap(in);
		} catch (Exception exception)
			{ throw new IllegalStateException(exception.toString());
		} finally { try { in.close();
			} catch (Exception exception) {} }
		in = null;
	}

	/**
	 * Two key bits cycle the selected actor backward and forward with wraparound. Any change
	 * reassigns the lanes.
	 */
	private void updateSelectedActor() { boolean changed = false;
		if ((this.game.keysPressed & 8388608) != 0) { if (this.selectedActor > 0) { --this.selectedActor;
			} else { this.selectedActor = 2; }
			changed = true; }
		if ((this.game.keysPressed & 4194304) != 0) { if (this.selectedActor < 2) { ++this.selectedActor;
			} else { this.selectedActor = 0; }
			changed = true; }
		if (changed) { this.refreshActors(); } }

	/**
	 * The selected actor gets lane 0, and the next actors in index order, wrapping, get lanes 1
	 * and 2; selecting actor 2 gives actor 0 lane 1 and actor 1 lane 2. The phase follows, and the
	 * top bar is redrawn.
	 */
	private void refreshActors() {
		int slot = this.selectedActor;
		for (int lane = 0; lane < 3; ++lane, ++slot) { if (slot == 3) { slot = 0; }
			this.actorStates[slot][18] = lane; }
		this.updatePhase();
		this.needsRedraw = true;
	}

	private void updatePhase() { this.phase = this.selectedActor;
		if (this.selectedActor == 2 && this.bombArmed) { this.phase = 3; } }

	/**
	 * The track runs from 16 pixels (4096) to 256 pixels (65536). cameraY 140 puts tile row 4 at
	 * the top of the view.
	 */
	private void resetCamera() { this.trackStart = 4096;
		this.trackLength = 65536;
		this.cameraX = 0;
		this.cameraY = 140; }

	/**
	 * Wall tiles are 32 by 32 and fill slots 0 to 23; floor tiles are 32 by 24 and fill slots 24
	 * to 39.
	 */
	private void loadTiles() { this.wallTiles = new Image[40];
		this.loadTileSheet("/pics/wall_tiles.png", 0, 24, 32, 32);
		this.loadTileSheet("/pics/floor_tiles.png", 24, 16, 32, 24); }

	/**
	 * Cuts count tiles row by row from a sheet: tile t comes from column t % cols and row t /
	 * cols, where cols is the sheet width divided by tileWidth. With a 256-pixel sheet of 32-pixel
	 * tiles, tile 9 is column 1 of row 1.
	 */
	private void loadTileSheet(String path, int offset, int count, int tileWidth, int tileHeight) { Image loaded = null;
		try { loaded = Image.createImage(path);
		} catch (Exception e) { throw new IllegalStateException(path); }
		int cols = loaded.getWidth() / tileWidth;
		int max = offset + count;
		int idx;
		int t;
		for (idx = offset, t = 0; idx < max; ++idx, ++t) { this.wallTiles[idx] = Image.createImage(tileWidth, tileHeight);
			this.wallTiles[idx].getGraphics().drawImage(loaded, -(t % cols * tileWidth), -(t / cols * tileHeight), Graphics.TOP | Graphics.LEFT); }
		loaded = null;
		System.gc();
	}

	/**
	 * Fills levelMap row by row, 405 signed bytes in all.
	 */
	public void readMap(DataInputStream in) throws IOException { int row = 0;
		int col = 0;
		while (row < 9) { this.levelMap[row][col] = in.readByte();
			++col;
			if (col < 45) continue;
			col = 0;
			++row; }
	}

	/**
	 * Moves cameraX a quarter of the way toward a goal that puts targetX at screen x 88. The goal
	 * shifts 48 pixels ahead for dir 2 or behind for dir 0, since (256 >> 3) + (256 >> 4) = 48.
	 * From cameraX 0 with target 96 and dir 1, the goal is 8 and cameraX becomes 2. The result is
	 * clamped to 0 through trackLength pixels + 32 - 176, which is 112 at the start.
	 */
	public void setCameraTarget(int targetX, int dir) { int off = 0;
		switch (dir) { case 0: { off = -256;
				break; }
			case 2: { off = 256; } }
		this.cameraX -= this.cameraX - (targetX + (off >> 3) + (off >> 4) - 88) >> 2;
		if (this.cameraX < 0) { this.cameraX = 0; }
		if (this.cameraX > (this.trackLength >> 8) + 32 - 176) { this.cameraX = (this.trackLength >> 8) + 32 - 176; }
	}

	/**
	 * Draws a 7 by 5 block of 32-pixel tiles, starting at the tile under the camera and offset by
	 * the camera's position within that tile. At cameraY 140, rows 4 to 8 are drawn, starting at y
	 * 32 - 12 = 20. Column 45 lies past the map and is skipped.
	 */
	public void drawLevel() { this.graphics.setClip(0, 32, 176, 140);
		int colStart = this.cameraX >> 5;
		int colEnd = colStart + 7;
		int rowStart = this.cameraY >> 5;
		int rowEnd = rowStart + 5;
		int offX = 0 - (this.cameraX & 31);
		int offY = 32 - (this.cameraY & 31);
		int y = offY;
		for (int row = rowStart; row < rowEnd; ++row) { int x = offX;
			for (int col = colStart; col < colEnd; ++col) { if (col == 45) continue;
				int tile = this.levelMap[row][col];
				this.graphics.drawImage(this.wallTiles[tile], x, y, Graphics.TOP | Graphics.LEFT);
				x += 32; }
			y += 32; }
	}
}

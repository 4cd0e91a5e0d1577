/*
 * Runs the game's menu screens. setScreen builds a screen from its number: the item list, the
 * soft-key icons and the wrapped text lines. update reads the game's key masks once per tick, and
 * paint draws whatever those two left in the shared fields. A screen change is animated through
 * animOffset: it counts from 1 up to 8 after startTransition, setScreen then applies the pending
 * screen, and it counts from -8 back to 0; keys are acted on only at 0. Scroll limits are computed
 * in paint and read by updateScroll on the next update, while loadRecord and saveRecord keep
 * settings[0] and a long in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class VaseScreen {
   // Indices into texts
   public static final byte textCongratulations = 0;

   public static final byte textNewGame = 1;

   public static final byte textOptions = 2;

   public static final byte textHelp = 3;

   public static final byte textAbout = 4;

   public static final byte textContinue = 5;

   public static final byte textQuit = 6;

   public static final byte textDifficulty = 7;

   public static final byte textSound = 8;

   public static final byte textHelpBody = 9;

   public static final byte textAboutBody = 10;

   public static final byte textMainMenu = 11;

   public static final byte textEasy = 12;

   public static final byte textNormal = 13;

   public static final byte textHard = 14;

   public static final byte textSoundOn = 15;

   public static final byte textSoundOff = 16;

   public static final byte textQuitConfirm = 17;

   public static final byte textBriefing = 18;

   // Pairs of (head frame, text index) for the briefing dialogue
   public static final byte[] briefingSteps = {1,19,0,20,2,18,1,21,1,22,0,23,1,24,2,18,1,25};

   /**
    * Equals the number of entries in texts (26), as does constantCount.
    */
   public static byte nextTextIndex = 26;

   public static int constantCount = 26;

   /**
    * Class-initialisation counter: each icon constant below takes its current value and then
    * increments it, in textual order. The icons run from iconForward = 0 to iconBalloonTail = 17,
    * and the counter ends at 18. Reordering these declarations renumbers the icons, which must
    * stay aligned with imageNames.
    */
   public static int constantIndex = 0;

   public static final int iconForward = constantIndex++;

   public static final int iconUp = constantIndex++;

   public static final int iconDown = constantIndex++;

   public static final int iconBack = constantIndex++;

   public static final int iconSkip = constantIndex++;

   public static final int iconScroll = constantIndex++;

   public static final int iconHeads = constantIndex++;

   public static final int iconBackground = constantIndex++;

   public static final int iconDifficultyPanel = constantIndex++;

   public static final int iconDifficultyNormal = constantIndex++;

   public static final int iconSoundPanel = constantIndex++;

   public static final int iconSoundOff = constantIndex++;

   public static final int iconSoundOn = constantIndex++;

   public static final int iconKnob = constantIndex++;

   public static final int iconLeft = constantIndex++;

   public static final int iconRight = constantIndex++;

   public static final int iconFilm = constantIndex++;

   public static final int iconBalloonTail = constantIndex++;

   /**
    * Equals 18, the length of imageNames and images.
    */
   public static final int iconLast = constantIndex;

   /**
    * One colour per concentric ring drawn by drawGradientRect, outermost first.
    */
   public static final int[] gradientColors = {5356399,16775332,16775332,5356399,27466};

   /**
    * Items of the current list screen, in a seven-slot array allocated by clearItems.
    */
   public String[] items;

   /**
    * Wrapped text for the current screen, drawn by drawLines. It is not cleared by setScreen, so a
    * screen that sets no lines keeps the previous array.
    */
   public String[] lines;

  public OlsenBanden game;

  public Graphics graphics;

  public int itemCount;

  /**
   * Index into items on list screens. Whatever param setScreen receives lands here, so returning
   * from help with param 1 highlights the help entry of the main menu.
   */
  public int selected;

  /**
   * Index into images for the soft-key icon drawn at the bottom left, or -1 for none; rightIcon
   * works the same way at the bottom right.
   */
  public int leftIcon;

  /**
   * Held with nextScreen until the outgoing slide reaches 8, then passed to setScreen.
   */
  public int nextParam;

  public int rightIcon;

  /**
   * scrollY and scrollAdjust always move together, by one smallFont line per step. scrollY is
   * tested against maxScroll, and scrollAdjust shifts the text upward when drawn.
   */
  public int scrollY;

  /**
   * Recomputed on every paint from the line count, so it reflects the previous frame when
   * updateScroll reads it.
   */
  public int maxScroll;

  public int scrollAdjust;

  /**
   * Negative values, from -8 up to -1, slide a screen in. Zero means idle and accepting keys.
   * Positive values, from 1 up to 7, slide it out, and reaching 8 calls setScreen, which restarts
   * at -8. Each change therefore takes eight updates out and eight in.
   */
  public int animOffset;

  public int screen;

  public int nextScreen;

  /**
   * Message that setScreen wraps for screen 21.
   */
  public String pendingText;

  /**
   * Index of the current (head frame, text) pair in briefingSteps; the pair sits at step * 2 and
   * step * 2 + 1.
   */
  public int step;

  /**
   * A backslash in these strings (written as two in source) is the line-break marker that wrapText
   * honours, and two in a row yield an empty line.
   */
  public String[] texts = {"恭喜！","新游戏","选项","帮助","关于","继续","退出","难度","音效","在菜单操作中\\右软键确定,\\左软键返回,\\\\游戏开始前对\\话时按左软键\\跳过对话\\\\在游戏中方向\\键和数字键的\\2/8/4/6\\键分别控制上\\下左右,\\5键/中间键-\\行动,\\*键/#键-换人,\\右软键返回菜\\单","天盗纵横\\v1.0.0\\\\示例公司--中国\\地区发行商\\\\网址：www.\\publisher.example\\\\电子邮箱:\\help@publisher\\.example\\\\电话：\\000-00000000","主菜单","简单","普通","困难","音效 开","音效 关","确定要退出吗?","大家出发！","我有个计划！","会有危险吗？","一点都不危险\\你只需掌握\\好行动的节奏\\感…","这件事有关沃\\德家族世代相\\传的一个珍贵\\的古代中国瓷\\瓶，听说今晚\\会和买家在剧\\院交易。","能卖到几百万\\吧？","是无价之宝","我们行动吧，\\带着工具和炸\\药..."};

   /**
    * Order must match the icon constants, since images[iconX] is loaded from imageNames[iconX].
    */
   public static final String[] imageNames = {"/forward.png","/up.png","/down.png","/back.png","/skip.png","/scroll.png","/heads.png","/safe_closed.png","/safe_panel_difficulty.png","/difficulty_normal.png","/safe_panel_sound.png","/sound_off.png","/sound_on.png","/knob.png","/left.png","/right.png","/nordisk_film.png","/menu_message_balloon_tail.png"};

   /**
    * Must hold one loaded Image per imageNames entry before paint, which indexes it by the icon
    * constants.
    */
   public Image[] images;

   public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

   public Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

   public Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   public Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public Font numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

   /**
    * Font for the briefing balloon, set to boldFont by the constructor.
    */
   public Font textFont;

  public VaseScreen(OlsenBanden g) {
      textFont = this.boldFont;
      this.game = g;
   }

  /**
   * Resets the items, icons and scroll, stores param as selected, and sets animOffset to -8 so the
   * new screen slides in. It then fills in what the numbered screen needs. Screen numbers without
   * a case get only that reset.
   */
  public void setScreen(int s, int param) {
      this.clearItems();
      this.screen = s;
      this.selected = param;
      this.leftIcon = -1;
      this.rightIcon = -1;
      this.animOffset = -8;
      this.resetScroll();
      switch(this.screen) {
      case 1:
         this.addItem(this.texts[textNewGame]);
         this.addItem(this.texts[textHelp]);
         this.addItem(this.texts[textAbout]);
         this.addItem(this.texts[textQuit]);
         this.rightIcon = iconForward;
         break;
      case 2:
         this.rightIcon = iconForward;
         this.leftIcon = iconBack;
         break;
      case 3:
         this.leftIcon = iconBack;
         // Width 106 matches the text clip width used by drawScreenText.
         this.lines = this.wrapText(this.texts[textHelpBody], this.boldFont, 106);
         break;
      case 4:
         this.leftIcon = iconBack;
         this.lines = this.wrapText(this.texts[textAboutBody], this.boldFont, 106);
         break;
      case 5:
      case 6:
      case 10:
      case 11:
      case 13:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         break;
      case 7:
         this.addItem(this.texts[textContinue]);
         this.addItem(this.texts[textHelp]);
         this.addItem(this.texts[textMainMenu]);
         this.rightIcon = iconForward;
         this.leftIcon = iconBack;
         break;
      case 8:
         // Wider wrap width for the game's error message; paint draws nothing of its own for
         // screen 8.
         this.lines = this.wrapText(this.game.errorMessage, this.boldFont, 166);
         break;
      case 9:
         this.addItem(this.texts[textEasy]);
         this.addItem(this.texts[textNormal]);
         this.addItem(this.texts[textHard]);
         this.rightIcon = iconForward;
         this.leftIcon = iconBack;
         break;
      case 12:
         this.rightIcon = iconForward;
         this.leftIcon = iconBack;
         this.lines = this.wrapText(this.texts[textQuitConfirm], this.boldFont, 106);
         break;
      case 14:
         this.rightIcon = iconForward;
         this.leftIcon = iconSkip;
         // loadStepText reads briefingSteps at step, so step must already be set; the confirm
         // handler on screen 9 sets it to 0 before calling this.
         this.loadStepText();
         break;
      case 20:
         this.rightIcon = iconForward;
         this.lines = this.wrapText(this.texts[textCongratulations], this.boldFont, 106);
         break;
      case 21:
         this.rightIcon = iconForward;
         this.lines = this.wrapText(this.pendingText, this.boldFont, 106);
      }

   }

  /**
   * Does one tick. While animOffset is non-zero it only advances the slide, so keys are ignored
   * during transitions. When idle, the first switch handles up/down movement and may return early,
   * and the second handles confirm and back.
   */
  public void update() {
      if(this.animOffset < 0) {
        ++this.animOffset;
      } else if(this.animOffset > 0) {
        ++this.animOffset;
         if(this.animOffset == 8) {
            this.setScreen(this.nextScreen, this.nextParam);
         }
      } else {
         // Navigation between menu entries
         switch(this.screen) {
         case 1:
         case 7:
            // Up moves the highlight with wrap-around: at index 0 it goes to itemCount - 1. The
            // change goes through startTransition, so the old entry slides out and the new index
            // arrives as setScreen's param. The return skips the confirm checks for this tick.
            if((this.game.keysPressed & 65537) != 0) {
               if(this.selected > 0) {
                  this.startTransition(this.screen, this.selected - 1);
               } else {
                  this.startTransition(this.screen, this.itemCount - 1);
               }
               return;
            }

            if((this.game.keysPressed & 262146) != 0) {
               if(this.selected < this.itemCount - 1) {
                  this.startTransition(this.screen, this.selected + 1);
               } else {
                  this.startTransition(this.screen, 0);
               }
               return;
            }
         // Screens 1 and 7 fall through here when no up/down key was pressed, so they reach the
         // confirm switch below.
         case 2:
         case 4:
         case 5:
         case 6:
         case 8:
         case 10:
         case 11:
         case 13:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         default:
            break;
         // The difficulty screen changes selected directly, with no slide, and clamps at both ends
         // instead of wrapping.
         case 9:
            if((this.game.keysPressed & 65537) != 0) {
               if(this.selected > 0) {
                  --this.selected;
               }
               return;
            }

            if((this.game.keysPressed & 262146) != 0) {
               if(this.selected < this.itemCount - 1) {
                  ++this.selected;
               }
               return;
            }
         }

         // Confirm (134144) and back (512) keys
         switch(this.screen) {
         case 1:
            if((this.game.keysPressed & 134144) != 0) {
               switch(this.selected) {
               case 0:
                  // New game opens the difficulty screen with param 1, preselecting the middle
                  // entry (textNormal).
                  this.startTransition(9, 1);
                  break;
               case 1:
                  this.startTransition(3, 0);
                  break;
               case 2:
                  this.startTransition(4, 0);
                  break;
               case 3:
                  // Quit is called at once, without a slide-out.
                  this.game.quit();
               }
            }
            break;
         case 3:
            this.updateScroll();
            if((this.game.keysPressed & 512) != 0) {
               // roundUnderway is set by startRound() and cleared by confirming screen 12. While it
               // is set, back from help returns to screen 7 rather than screen 1.
               if(this.game.roundUnderway) {
                  this.startTransition(7, 1);
               } else {
                  this.startTransition(1, 1);
               }
            }
            break;
         case 4:
            this.updateScroll();
            if((this.game.keysPressed & 512) != 0) {
               // Param 2 reselects the About entry when back on the main menu.
               this.startTransition(1, 2);
            }
            break;
         case 7:
            if((this.game.keysPressed & 134144) != 0) {
               switch(this.selected) {
               case 0:
                  // Resuming play sets mode 3 and marks the stage for redraw. The back-key branch
                  // below repeats the same four steps.
                  this.game.mode = 3;
                  this.game.stage.needsRedraw = true;
                  this.game.screen.reset();
                  // Adds the milliseconds spent paused to unusedTime; for example, a pause that
                  // started 4000 ms ago adds 4000.
                  this.game.stage.unusedTime = this.game.stage.unusedTime + (System.currentTimeMillis() - this.game.stage.pauseStart);
                  break;
               case 1:
                  this.startTransition(3, 0);
                  break;
               case 2:
                  // Asks for quit confirmation, and back from there returns to this menu with
                  // entry 2 selected.
                  this.startTransition(12, 0);
               }
            }

            if((this.game.keysPressed & 512) != 0) {
               this.game.mode = 3;
               this.game.stage.needsRedraw = true;
               this.game.screen.reset();
               this.game.stage.unusedTime = this.game.stage.unusedTime + (System.currentTimeMillis() - this.game.stage.pauseStart);
            }
            break;
         case 9:
            if((this.game.keysPressed & 134144) != 0) {
               // Passes the chosen index (0 to 2) to the stage. The briefing then starts at its
               // first pair with no slide, because setScreen is called directly.
               this.game.stage.setDifficulty(this.selected);
               this.step = 0;
               this.setScreen(14, 0);
               this.game.mode = 2;
            }

            if((this.game.keysPressed & 512) != 0) {
               this.startTransition(1, 0);
            }
            break;
         case 12:
            this.updateScroll();
            if((this.game.keysPressed & 134144) != 0) {
               // Clearing roundUnderway makes the next startRound() call stage.resetGame().
               this.game.roundUnderway = false;
               this.startTransition(1, 0);
            }

            if((this.game.keysPressed & 512) != 0) {
               this.startTransition(7, 2);
            }
            break;
         case 14:
            this.updateScroll();
            if((this.game.keysPressed & 134144) != 0) {
               this.resetScroll();
               ++this.step;
               // Each step uses two bytes, so 18 bytes hold 9 pairs. After the ninth confirm step
               // becomes 9, 9 << 1 equals 18, and play starts instead of loading a tenth pair.
               if(this.step << 1 == briefingSteps.length) {
                  this.startRound();
               } else {
                  this.loadStepText();
               }
            }

            // The back key skips the rest of the briefing.
            if((this.game.keysPressed & 512) != 0) {
               this.startRound();
            }
            break;
         case 20:
         case 21:
            this.updateScroll();
            // Confirm returns straight to the main menu without a slide; the case then falls
            // through into the empty cases.
            if((this.game.keysPressed & 134144) != 0) {
               this.setScreen(1, 0);
            }
         case 2:
         case 5:
         case 6:
         case 8:
         case 10:
         case 11:
         case 13:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         default:
         }
      }

   }

  /**
   * Leaves the briefing for play. step is reset so the next briefing starts at its first pair, and
   * mode, redraw flag and screen reset are set the same way as when resuming from the pause menu.
   */
  private void startRound() {
      this.step = 0;
      // The stage is reset only when no round is under way, as tracked by roundUnderway.
      if(!this.game.roundUnderway) {
         this.game.stage.resetGame();
         this.game.roundUnderway = true;
      }

      this.game.mode = 3;
      this.game.stage.needsRedraw = true;
      this.game.screen.reset();
   }

  /**
   * Keeps g in graphics for the helper methods, then draws the screen. Several cases narrow the
   * clip, so it is reset to the full 176x204 area before the soft-key icons are drawn.
   */
  public void paint(Graphics g) {
      this.graphics = g;
      switch(this.screen) {
      case 2:
         this.drawBackdrop();
         this.drawSoundPanel();
         break;
      case 3:
         this.drawScreenText(textHelpBody);
         break;
      case 4:
         this.drawScreenText(textAboutBody);
         break;
      case 8:
         break;
      // The main and pause menus land here with the other unlisted screens: a backdrop with the
      // gradient strip and knob, plus the selected item sliding in the title strip.
      case 5:
      case 6:
      case 10:
      case 11:
      case 13:
      default:
         this.drawBackdrop();
         this.drawTextLine();
         break;
      case 9:
         this.drawBackdrop();
         // Each difficulty index has its own position and rotation for the 19x43 region. Index 0
         // uses TRANS_ROT270, 1 uses no transform, and any other index uses TRANS_ROT90.
         int panelY = 0;
         int panelX = 0;
         int transform = Sprite.TRANS_NONE;
         switch(this.selected) {
         case 0:
            panelX = 53;
            panelY = 109;
            transform = Sprite.TRANS_ROT270;
            break;
         case 1:
            panelX = 80;
            panelY = 84;
            transform = Sprite.TRANS_NONE;
            break;
         default:
            panelX = 81;
            panelY = 110;
            transform = Sprite.TRANS_ROT90;
         }

         this.graphics.drawRegion(this.images[iconDifficultyNormal], 0, 0, 19, 43, transform, panelX, panelY, Graphics.TOP | Graphics.LEFT);
         this.drawTitle(this.items[this.selected], 138);
         break;
      case 12:
         this.drawScreenText(textQuitConfirm);
         break;
      case 14:
         this.drawBackdrop();
         // The outer rounded rectangle is 2 px larger on every side than the inner one, which
         // leaves a border around the speech balloon.
         this.graphics.setColor(16777215);
         this.graphics.fillRoundRect(30, 76, 116, 76, 24, 24);
         this.graphics.setColor(33611);
         this.graphics.fillRoundRect(32, 78, 112, 72, 24, 24);
         this.graphics.drawImage(this.images[iconBalloonTail], 81, 60, Graphics.TOP | Graphics.LEFT);
         // The heads image is a strip of 42-px cells. The clip shows one cell, and the image is
         // shifted left by frame * 42 so the wanted cell lands at x 32; frame 2, for example,
         // draws the image at 32 - 84 = -52.
         byte frame = briefingSteps[this.step << 1];
         this.graphics.setClip(32, 28, 42, 42);
         this.graphics.drawImage(this.images[iconHeads], 32 - frame * 42, 28, Graphics.TOP | Graphics.LEFT);
         this.graphics.setColor(16777215);
         this.graphics.setClip(40, 84, 96, 60);
         this.drawLines(this.textFont, 40, 84 - this.scrollAdjust, 96, this.textFont.getHeight(), 0);
         this.maxScroll = this.lines.length * this.textFont.getHeight() - 204 + 146;
         if(this.maxScroll > 0) {
            this.graphics.setClip(0, 0, 176, 204);
            this.graphics.drawImage(this.images[iconScroll], 88, 152, Graphics.TOP | Graphics.HCENTER);
         }
         break;
      case 20:
      case 21:
         this.drawScreenText(textCongratulations);
      }

      this.graphics.setClip(0, 0, 176, 204);
      if(this.leftIcon != -1) {
         this.graphics.drawImage(this.images[this.leftIcon], 23, 178, Graphics.TOP | Graphics.LEFT);
      }

      if(this.rightIcon != -1) {
         this.graphics.drawImage(this.images[this.rightIcon], 141, 177, Graphics.TOP | Graphics.LEFT);
      }

   }

  /**
   * A settings[0] of 0 shows the on text and icon, and any other value shows off; loadRecord uses
   * the same test.
   */
  private void drawSoundPanel() {
      this.graphics.drawImage(this.images[iconSoundPanel], 35, 54, Graphics.TOP | Graphics.LEFT);
      byte textIdx;
      int iconIdx;
      if(this.game.settings[0] == 0) {
         textIdx = textSoundOn;
         iconIdx = iconSoundOn;
      } else {
         textIdx = textSoundOff;
         iconIdx = iconSoundOff;
      }

      this.graphics.drawImage(this.images[iconIdx], 61, 65, Graphics.TOP | Graphics.LEFT);
      this.drawTitle(this.texts[textIdx], 32);
   }

  public void drawKnob() {
      // The magnitude of animOffset is used, so the knob turns during both slide-in and slide-out
      // and rests on frame 0 when idle. For example, -5 gives frame 5, which is odd, so u = 26 and
      // transform index 2.
      int dial = animOffset;
      if(dial < 0) {
         dial = -dial;
      }

      // Eight dial frames: odd frames use the second 26 px cell, and frame / 2 (0..3) picks the
      // drawRegion transform from GameScene.knobTransforms.
      int frame = dial & 7;
      int u = 0;
      if((frame & 1) != 0) {
         u = 26;
      }

      int transform = GameScene.knobTransforms[frame >> 1];
      this.graphics.drawRegion(this.images[iconKnob], u, 0, 26, 26, transform, 74, 70, Graphics.TOP | Graphics.LEFT);
      // Arrow icons on either side of the knob.
      this.graphics.drawImage(this.images[iconLeft], 66, 79, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.images[iconRight], 103, 79, Graphics.TOP | Graphics.LEFT);
   }

  /**
   * Draws the text twice: first 2 px right and 2 px down in the shadow colour, then centred on x
   * 88 in the foreground colour.
   */
  public void drawTitle(String title, int y) {
      this.graphics.setFont(this.titleFont);
      this.graphics.setColor(11438404);
      this.graphics.drawString(title, 90, y + 2, Graphics.TOP | Graphics.HCENTER);
      this.graphics.setColor(16704773);
      this.graphics.drawString(title, 88, y, Graphics.TOP | Graphics.HCENTER);
   }

  /**
   * Only records the target. Screen, items and selected stay as they are until update counts
   * animOffset up to 8.
   */
  public void startTransition(int target, int param) {
      this.animOffset = 1;
      this.nextScreen = target;
      this.nextParam = param;
   }

  /**
   * Room for seven items; addItem does no bounds check, so an eighth call would throw
   * ArrayIndexOutOfBoundsException.
   */
  public void clearItems() {
      this.items = new String[7];
      this.itemCount = 0;
   }

  public void addItem(String item) {
      this.items[this.itemCount] = item;
      ++this.itemCount;
   }

  public void resetScroll() {
      this.scrollAdjust = 0;
      this.scrollY = 0;
      this.maxScroll = 0;
   }

  /**
   * Reads keysDown rather than keysPressed, so holding a key scrolls one smallFont line per
   * update. The limit is checked before adding, so scrollY can pass maxScroll by less than a line.
   * With maxScroll 14 and 12-px lines it goes 0, 12, 24 and then stops.
   */
  public void updateScroll() {
      if((this.game.keysDown & 16388) != 0 && this.scrollY > 0) {
         this.scrollY -= this.smallFont.getHeight();
         this.scrollAdjust -= this.smallFont.getHeight();
      }

      if((this.game.keysDown & 1048584) != 0 && this.scrollY < this.maxScroll) {
         this.scrollY += this.smallFont.getHeight();
         this.scrollAdjust += this.smallFont.getHeight();
      }

   }

  /**
   * Two fills in the panel colour: a main block and a narrower strip below it.
   */
  public void drawFrame() {
      this.graphics.setColor(33611);
      this.graphics.fillRect(42, 56, 90, 92);
      this.graphics.fillRect(52, 148, 70, 14);
   }

  /**
   * Each pass moves the rectangle 1 px inward on every side, so the five colours form nested
   * rings. For (27, 27, 122, 31) the last fill is at (31, 31, 114, 23).
   */
  public void drawGradientRect(int x, int y, int w, int h) {
      for(int i = 0; i < gradientColors.length; ++i) {
         this.graphics.setColor(gradientColors[i]);
         this.graphics.fillRect(x, y, w, h);
         ++x;
         ++y;
         w -= 2;
         h -= 2;
      }

   }

  /**
   * Every branch draws the full background image. The text screens add the frame, the difficulty
   * screen also adds its panel and title, and all other screens get the gradient strip and the
   * turning knob.
   */
  public void drawBackdrop() {
      switch(this.screen) {
      case 2:
         this.graphics.drawImage(this.images[iconBackground], 0, 0, Graphics.TOP | Graphics.LEFT);
         this.drawFrame();
         break;
      case 3:
      case 4:
      case 12:
      case 14:
      case 20:
      case 21:
         this.graphics.drawImage(this.images[iconBackground], 0, 0, Graphics.TOP | Graphics.LEFT);
         this.drawFrame();
         break;
      case 9:
         this.graphics.drawImage(this.images[iconBackground], 0, 0, Graphics.TOP | Graphics.LEFT);
         this.drawFrame();
         this.graphics.drawImage(this.images[iconDifficultyPanel], 31, 64, Graphics.TOP | Graphics.LEFT);
         this.drawTitle(this.texts[textDifficulty], 31);
         break;
      default:
         this.graphics.drawImage(this.images[iconBackground], 0, 0, Graphics.TOP | Graphics.LEFT);
         this.drawGradientRect(27, 27, 122, 31);
         this.drawKnob();
      }

   }

  public void drawTextLine() {
      // The offset grows with the square of animOffset: x is 88 at rest, 52 at -3, and 88 - 256 at
      // ±8, which is far off the left edge.
      int x = 88 - (animOffset * animOffset << 2);
      this.graphics.setClip(32, 31, 112, 19);
      this.graphics.setFont(this.titleFont);
      int y = 31;
      this.graphics.setColor(11438404);
      this.graphics.drawString(this.items[this.selected], x + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
      this.graphics.setColor(16704773);
      this.graphics.drawString(this.items[this.selected], x, y, Graphics.TOP | Graphics.HCENTER);
   }

  /**
   * Mirrors drawTextLine by sliding right: x is 30 at rest and 30 + 4 * animOffset². The returned
   * x is used to place the text on the panel.
   */
  public int drawSlidingPanel() {
      int panelX = (animOffset * animOffset << 2) + 30;
      this.graphics.setColor(33611);
      this.graphics.fillRect(panelX, 30, 116, 128);
      this.graphics.setColor(16775332);
      this.graphics.drawRect(panelX + 1, 31, 113, 130);
      this.graphics.setColor(9490561);
      this.graphics.drawRect(panelX + 2, 32, 111, 128);
      return panelX;
   }

  public void drawScreenText(int textIndex) {
      this.drawBackdrop();
      // The arrows appear only while there is content above the top or below the bottom.
      if(this.scrollY > 0) {
         this.graphics.drawImage(this.images[iconUp], 161, 38, Graphics.TOP | Graphics.LEFT);
      }

      if(this.scrollY < this.maxScroll) {
         this.graphics.drawImage(this.images[iconDown], 160, 150, Graphics.BOTTOM | Graphics.LEFT);
      }

      int panelX = this.drawSlidingPanel();

      this.graphics.setClip(panelX + 5, 38, 106, 112 + 6);
      this.graphics.setColor(16704773);
      this.drawLines(this.smallFont, panelX + 5, 38 - this.scrollAdjust, 106, this.smallFont.getHeight(), 1);
      // Computed after drawing, so updateScroll on the next update works with this value; it is
      // the total text height minus 104.
      this.maxScroll = this.lines.length * this.smallFont.getHeight() - 112 + 8;
   }

  /**
   * Draws every line, one lineHeight apart; the caller's clip hides the lines outside the visible
   * area.
   */
  public void drawLines(Font font, int x, int y, int w, int lineHeight, int align) {
      this.graphics.setFont(font);
      int anchor = 0;
      // 0 is TOP|LEFT, 1 is centred on the width with TOP|HCENTER, and 2 is right-aligned with
      // TOP|RIGHT.
      switch(align) {
      case 0:
         anchor = Graphics.TOP | Graphics.LEFT;
         break;
      case 1:
         x = x + (w >> 1);
         anchor = Graphics.TOP | Graphics.HCENTER;
         break;
      case 2:
         x += w;
         anchor = Graphics.TOP | Graphics.RIGHT;
      }

      int count = this.lines.length;
      int i = 0;

      while(i < count) {
         this.graphics.drawString(this.lines[i], x, y, anchor);
         ++i;
         y += lineHeight;
      }

   }

  // Splits text into lines at '\' markers, or at a space when the width is exceeded
  public String[] wrapText(String text, Font font, int maxWidth) {
      Vector lines = new Vector();
      // Keeps one 'A' width of slack, so a line may end up slightly narrower than maxWidth.
      maxWidth -= font.charWidth('A');

      while(text.length() > 0) {
         int i = 0;
         int len = text.length();
         int totalW = 0;

         // Advances i until the width is used up, the text ends or a backslash marker is reached.
         while(totalW < maxWidth && i < len && text.charAt(i) != '\\') {
            totalW += font.charWidth(text.charAt(i));
            ++i;
         }

         // The rest of the text fits on one line, so it is returned as the last line. Text ending
         // in a marker is handled by the loop instead.
         if(i == len) {
            lines.addElement(text);
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }

         int end = i;
         int skip = 1;
         char c;
         // Scans back from where the forward scan stopped, which may itself be the marker, to find
         // the nearest space or backslash. For "ab\cd", i stops at 2 on the marker, the break is
         // immediate, and the lines become "ab" and "cd".
         for(; i > 0; --i) {
            c = text.charAt(i);
            if(c == ' ' || c == '\\') {
               break;
            }
         }

         // With no space or '\' to break at, the line breaks where the width ran out and no
         // character is skipped.
         if(i == 0 && text.charAt(0) != '\\') {
            i = end;
            skip = 0;
         }

         // Otherwise character i is the space or '\' found by the backward scan. substring(i + 1)
         // skips it, so it appears in neither line.
         lines.addElement(text.substring(0, i));
         // For a leading marker, as in "\cd", the backward loop does not run and skip stays 1.
         // This emits an empty line and continues with "cd", so a doubled marker produces a blank
         // line.
         text = text.substring(i + skip);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

  public void loadStepText() {
      // The text index is the odd member of the current pair; the head frame, the even member, is
      // read by paint.
      byte textIdx = briefingSteps[(this.step << 1) + 1];
      this.lines = this.wrapText(this.texts[textIdx], this.boldFont, 96);
   }

  /**
   * Opens or creates store "ob2". If it is empty, it is closed and settings stay unchanged. A
   * failure from getNumRecords is ignored and reading still goes ahead.
   */
  public void loadRecord() {
      RecordStore store;

      try {
         store = RecordStore.openRecordStore("ob2", true);
      } catch (Exception e) {
         return;
      }

      try {
         if(store.getNumRecords() == 0) {
            store.closeRecordStore();
            store = null;
            return;
         }
      } catch (RecordStoreException e) {
         ;
      }

      try {
         // Record 1 holds one int for settings[0] followed by a long, in the same order as
         // saveRecord() writes them. A read failure leaves whatever was read before it.
         byte[] data = store.getRecord(1);
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);

         for(int i = 0; i < 1; ++i) {
            this.game.settings[i] = dis.readInt();
         }

         this.game.stage.elapsedTime = dis.readLong();
      } catch (Exception e) {
         ;
      }

      try {
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      }

      // settings[0] of 0 sets ready. This is the same test drawSoundPanel uses to pick
      // textSoundOn over textSoundOff.
      if(this.game.settings[0] == 0) {
         this.game.musicListener.ready = true;
      } else {
         this.game.musicListener.ready = false;
      }

   }

  /**
   * Writes settings[0] as an int and stage.startTime as a long, 12 bytes in all. If the store has
   * any record, record 1 is overwritten; otherwise the data is added, and the first record added
   * to a new store gets ID 1, the ID loadRecord reads.
   */
  public void saveRecord() {
      RecordStore store;

      try {
         store = RecordStore.openRecordStore("ob2", true);
      } catch (Exception e) {
         return;
      }

      ByteArrayOutputStream boas = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(boas);

      try {
         for(int i = 0; i < 1; ++i) {
            dos.writeInt(this.game.settings[i]);
         }

         dos.writeLong(this.game.stage.startTime);
      } catch (IOException e) {
         return;
      }

      byte[] data = boas.toByteArray();

      try {
         if(store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreException e) {
         ;
      }

      try {
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      }

   }

  /**
   * Shows the main menu at once, with the first entry selected, and sets mode 2, the same mode set
   * when the briefing starts.
   */
  public void restart() {
      this.setScreen(1, 0);
      this.game.mode = 2;
   }
}

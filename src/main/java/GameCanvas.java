/*
 * Draws the game's screens on a full-screen MIDP Canvas and runs the frame loop behind them. A
 * background thread calls GameWorld.update, then repaints and waits for the paint, then sleeps so
 * each frame lasts at least 70 ms, or 150 ms while the world reports slow frames. paint stores the
 * Graphics in a field and hands drawing to GameWorld.draw. The draw* methods here paint through
 * that stored Graphics and read their state from the world. Key events are mapped to small action
 * codes before they reach the world. Images load from packed resource blocks into a table indexed
 * by set number, and sprites are drawn by walking five-value part records in GameData tables.
 */
import app.engine.ByteStream;
import app.engine.GameData;
import app.engine.GameWorld;
import app.engine.Renderable;
import app.engine.Unit;
import app.engine.Widget;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements ByteStream, Runnable
{
  /**
   * Game state read by every draw method. It is created in the constructor for a 240 by 320
   * screen, and its size and centre are copied into the fields below.
   */
  GameWorld world;
  GameMIDlet midlet;
  /**
   * Minimum frame length in milliseconds. run resets it to 70 at the top of every iteration and
   * raises it to 150 while world.slowFrames is positive, so the initial 150 only lasts until the
   * loop starts.
   */
  public int frameDelay = 150;

  public int screenWidth;

  public int screenHeight;

  public int centerX;

  public int centerY;

  /**
   * Negative raw key codes that the device reports for the soft keys and the navigation pad.
   * mapKeyCode folds them into the same action codes as the digit keys.
   */
  final int keyLeftSoft = -6;

  final int keyRightSoft = -7;

  final int keyCodeM10 = -10;

  final int keyFire = -5;

  final int keyLeft = -3;

  final int keyRight = -4;

  final int keyDown = -2;

  final int keyUp = -1;

  Graphics graphics;

  Font font;

  /**
   * Images by set number, 49 slots. A set is either one sheet cut into regions through frameRects,
   * or a list of whole images addressed by index; loadFrames decides which. A null slot means the
   * set is not loaded.
   */
  Image[][] frames =  null;

  final byte frameId0 = 0;

  final byte frameId1 = 1;

  final byte frameId2 = 2;

  final byte frameId3 = 3;

  final byte frameId4 = 4;

  final byte frameId5 = 5;

  final byte frameId6 = 6;

  final byte frameId7 = 7;

  final byte frameId8 = 8;

  final byte frameId9 = 9;

  final byte frameId12 = 12;

  final byte frameId13 = 13;

  final byte frameId14 = 14;

  final byte frameId15 = 15;

  final byte frameId16 = 16;

  final byte frameId17 = 17;

  final byte frameId18 = 18;

  final byte frameId20 = 20;

  final byte frameId21 = 21;

  final byte frameId22 = 22;

  final byte frameId23 = 23;

  final byte frameId25 = 25;

  final byte frameId26 = 26;

  final byte frameId27 = 27;

  final byte frameId28 = 28;

  final byte frameId29 = 29;

  final byte frameId30 = 30;

  final byte frameId31 = 31;

  final byte frameId32 = 32;

  final byte frameId33 = 33;

  final byte frameId34 = 34;

  final byte frameId35 = 35;

  final byte frameId36 = 36;

  final byte frameId37 = 37;

  final byte frameId39 = 39;

  final byte frameId42 = 42;

  final byte frameId43 = 43;

  final byte frameId44 = 44;

  final byte frameId45 = 45;

  final byte frameId46 = 46;

  final byte frameId47 = 47;

  final byte frameId48 = 48;

  final byte frameId49 = 49;

  /**
   * The constructor hands this same array to the world. Its length of 23 is also the divisor for
   * the startup loading percentage in drawStartupLoading.
   */
  public int[] menuIndexes = { 35, 43, 36, 7, 14, 42, 44, 33, 45, 18, 
    20, 22, 23, 26, 34, 25, 15, 16, 17, 21, 
    46, 47, 48 };

  private final int offsetA = 20;

  private final int offsetB = 24;

  private final int offsetC = 36;

  private final int offsetD = 40;

  private final int offsetE = 33;

  private final int offsetF = 17;

  private final int offsetG = 3;

  private final int offsetH = 10;
  private final int offsetI = 6;
  /**
   * One row per facing, indexed by the flip value of a sprite. Column 0 is XORed into a part's
   * transform (2 is Sprite.TRANS_MIRROR). Column 1 holds a top-left (20) or top-right (24) anchor
   * value. Column 2 is the sign applied to a part's x offset, so facing 0 adds the offset and
   * facing 1 subtracts it.
   */
  private short[][] flipTable = { { 0, 20, -1 }, { 2, 24, 1 } };

  /**
   * Identity map from a part's slot to its base transform, so a slot value from 0 to 7 is used
   * directly as a Sprite transform constant.
   */
  int[] rowOrder =  { 0, 1, 2, 3, 4, 5, 6, 7 };

  /**
   * Anchor for each part slot, one row per facing. The second row swaps left and right anchors (20
   * top-left with 24 top-right, 36 bottom-left with 40 bottom-right), so a mirrored part is pinned
   * by its opposite edge and stays in place as it flips.
   */
  private int[][] slotOffsets =  { { 20, 36, 24, 40, 20, 36, 24, 40 }, 
    { 24, 40, 20, 36, 24, 40, 20, 36 } };

  /**
   * Set by exitGame. The frame loop tests it once per iteration and then calls GameMIDlet.exitApp.
   */
  public boolean stopped = false;

  /**
   * Colour for ordinary labels and body text; 0 is black in the 0xRRGGBB values that
   * Graphics.setColor takes.
   */
  private int textColor = 0;

  private int colorBlue = 13745819;

  private int colorLight = 13745819;

  private int colorGray = 8947848;

  private int colorDark = 1189162;

  private int colorShadow = 1580065;

  private int colorRed = 16711680;

  byte[] shakeTable =  { -2, 2, 0, 0 };

  /**
   * Optional backdrop for the current map, set by loadBackground. A positive bgTileWidth turns on
   * tiling in drawGameScreen; loadBackground stores -1 when the map has none.
   */
  public Image bgImage = null;

  public short bgTileWidth = 0;

  public int bgColor = 0;

  /**
   * Loaded in the constructor and scrolled horizontally by drawBackground behind the menu screens.
   */
  public Image mapImage = null;

  public Image loadingImage = null;

  /**
   * Region rectangles {x, y, width, height} for each frame of a single-sheet set, filled from the
   * world by loadFrames. drawFrame, drawRegionFrame and the digit and row helpers index into them.
   */
  public short[][][] frameRects = new short[49][][];

  Image yesImage = null;

  Image noImage = null;

  /**
   * Flat fill colour chosen per frame by drawGameScreen; -1 means the full tiled map is drawn
   * instead of the simplified scene.
   */
  private int tint = -1;

  /**
   * Bar colours read in pairs by drawPairBar, the given entry and the one after it. Any palette
   * index passed there must therefore be at most 24.
   */
  private int[] fillPalette = { 10485784, 11796489, 11993088, 14944007, 
    14686208, 15745024, 14690304, 16277504, 
    15224832, 16287744, 15230976, 16291840, 
    15759360, 16295936, 15769600, 16306176, 
    16304128, 16312320, 16308224, 16314368, 
    16308224, 16314368, 5288176, 61680, 2146304, 
    5830680 };

  /**
   * One row per badge flag in the world: a frame in set 26, then x and y on screen. drawBuffShop
   * reuses column 0 as the icon of the selected buff.
   */
  private int[][] badgeDefs = { { 97, 167, 11 }, { 98, 194, 11 }, 
    { 99, 176, 37 }, { 100, 218, 8 } };

  /**
   * Tutorial texts indexed by world.tutorialStep. Entry 0 is the yes/no question drawn as one
   * line. The others go through drawWrapped, so '$' marks a red span and '|' a line break.
   */
  private String[] hintTexts = { 
    "是否开启教学", 
    "按5+5+5+5键攻击$草人$。", 
    "找头顶有$卷轴$的李靖接受任务。", 
    "按$0键$可查看小地图。", 
    "按$7键$发动特殊攻击", 
    "内力已满！|按$9键$发动必杀吧！", 
    "与头顶有$问号$的李靖交任务吧。" };

  /**
   * Scratch state shared by the sprite-walking methods: the current part's transform here and the
   * position in the part table below. Being fields, they are overwritten by each such call.
   */
  int flipFlag = 0;

  int scanIndex = 0;

  /**
   * Maps the status marker index of a unit to a frame in set 48; drawUnitMarker skips units whose
   * marker is negative.
   */
  public byte[] markerFrames =  { 8, 5, 12, 6, 9, 0, 2, 7, 
    3, 4 };

  /**
   * Scratch bounds of the tile being tested in drawTileBatch, kept as fields and overwritten for
   * every tile.
   */
  private int tileStart = 0;

  private int tileEnd = 0;

  private int tileBase = 0;

  private int tileX = 0;

  private int tileY = 0;

  private int tileRight = 0;

  private int tileBottom = 0;

  /**
   * Colour ramps of eight entries. drawRoundFrame and drawBox read entries 0 to 5, and
   * drawFilledBox reads all eight. They are chosen by the palette argument of the box, panel and
   * button helpers.
   */
  private int[][] palettes = { { 149055, 3192437, 2071665, 14286564, 
    7926720, 11861209, 0, 16777215 }, 
    { 149055, 3192437, 2071665, 11861244, 
    974828, 5831163, 0, 16777215 }, 
    { 149055, 2336938, 490894, 5699048, 
    2077103, 3854018, 0, 16777215 }, 
    { 149055, 2336938, 490894, 11598072, 
    3854018, 4127710, 0, 16777215 }, 
    { 3942657, 9525763, 8080386, 16710567, 
    15124739, 16314368, 0, 16777215 }, 
    { 149055, 3192437, 2071665, 11861244, 
    573901, 7798014, 3206896, 5831163 }, 
    { 3942657, 9525763, 8080386, 16710567, 
    12690435, 16773731, 16309760, 16314368 }, 
    { 11034648, 12566437, 11513741, 16316624, 
    15395527, 16316624, 0, 16777215 }, 
    { 149055, 3192437, 2071665, 15268087, 
    10153196, 11598072, 0, 16777215 }, 
    { 10514194, 13475102, 11699729, 16433724, 
    14524198, 16433724, 14524198, 16433724 }, 
    { 6439687, 12690435, 11372812, 16316624, 
    16314368, 16316624, 16313600, 16316624 } };

  private final byte kind0 = 0;

  private final byte kind1 = 1;

  private final byte kind2 = 2;

  private final byte kind3 = 3;

  private final byte kind4 = 4;

  private final byte kind5 = 5;

  private final byte kind6 = 6;

  private final byte kind7 = 7;

  private final byte kind8 = 8;

  /**
   * Pixel bob used by the arrow helpers, stepped every two ticks, so an arrow moves out 1, 2, 3, 2
   * px over an eight-tick cycle.
   */
  private byte[] arrowOffsets =  { 1, 2, 3, 2 };

  /**
   * Offsets for the exit markers, stepped every four ticks, so a marker slides 7, 3, 0 px toward
   * its edge and repeats.
   */
  private byte[] waveTable =  { 7, 3, 0 };

  /**
   * Cursor animation in set 34, one entry per tick, so it plays 0, 1, 2, 1 and repeats.
   */
  public byte[] cursorFrames =  { 0, 1, 2, 1 };

  /**
   * The frame in set 35 that drawChapterMap shows under the map cursor, indexed by chapter.
   */
  public byte[] chapterNameFrames =  { 4, 3, 8, 2, 5, 3, 2, 1, 6, 7 };

  private final byte frameIdAlt20 = 20;

  private final byte frameId30Alt = 30;

  private final byte frameId37Alt = 37;

  public byte[] rowStarts = { 0, 5, 11, 13, 16, 19, 22, 25, 28 };

  /**
   * Zone picture loaded by loadZoneImage and drawn by drawCutscene while world.zoneImageShown is
   * positive.
   */
  public Image scrollImage = null;
  public GameCanvas(GameMIDlet midlet)
  {
    // Both tables have 49 slots, one per image set number passed to frames and frameRects.
    this.frames = new Image[49][];
    super.setFullScreenMode(true);
    this.midlet = midlet;
    // The world is built for a fixed 240 by 320 screen, and the canvas copies its size back.
    // Layout here follows those values and the hard-coded positions, not the real device size.
    this.world = new GameWorld(this, 240, 320);

    this.screenWidth = this.world.screenWidth;
    this.screenHeight = this.world.screenHeight;
    this.centerX = this.world.centerX;
    this.centerY = this.world.centerY;

    // The world gets the same array object, not a copy, so a change on either side is seen by
    // both.
    this.world.menuIndexes = this.menuIndexes;
    // The frame thread starts here. An image below that fails to load is only reported, and its
    // field stays null.
    new Thread(this).start();
    try
    {
      this.mapImage = Image.createImage("/data/pic/b.png");
      this.loadingImage = Image.createImage("/data/pic/100.png");
    }
    catch (Exception e)
    {
      System.out.println("image create error ");
    }
  }

  public void run()
  {
    try
    {
      long lastTime = 0L;

      while (!this.stopped)
      {
        // The delay is recomputed every frame, so it drops back to 70 ms as soon as slowFrames
        // reaches zero.
        this.frameDelay = 70;
        long currentTime = System.currentTimeMillis();
        if (this.world.slowFrames > 0)
        {
          this.frameDelay = 150;
        }

        // serviceRepaints blocks until the requested paint has returned, so the next update does
        // not overlap the drawing of the previous state.
        this.world.update();
        super.repaint();
        super.serviceRepaints();

        // Only the rest of the frame is slept away. If update and paint took 30 ms of a 70 ms
        // frame, the thread sleeps 40 ms, and a frame that overran is not made up.
        long sleepTime = System.currentTimeMillis() - currentTime;
        if (sleepTime < this.frameDelay)
        {
          Thread.sleep(this.frameDelay - sleepTime);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached both when exitGame sets stopped and when anything in the loop throws.
    GameMIDlet.exitApp();
  }

  public void paint(Graphics g)
  {
    // Saved for every draw helper. The clip is reset each frame because helpers narrow it, and the
    // font is set because later helpers measure text with this.font (system face, plain style,
    // small size).
    this.graphics = g;
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.font = Font.getFont(0, 0, 8);
    this.graphics.setFont(this.font);
    this.world.draw();
  }

  public void keyPressed(int keyCode)
  {
    this.world.handleKeyDown(mapKeyCode(keyCode));
  }

  public void keyReleased(int keyCode)
  {
    this.world.handleKeyUp(mapKeyCode(keyCode));
  }

  /**
   * Folds raw key codes into game actions: '2' or up gives 0, '8' or down 1, '4' or left 2, '6' or
   * right 3, '5' or fire 4, and the left and right soft keys 5 and 6. '1', '3', '7', '9', '0', '*'
   * and '#' give 10 to 16 in that order. For example, keyCode 55, the '7' key, returns 12. Any
   * unlisted code returns -1.
   */
  private int mapKeyCode(int keyCode)
  {
    int result = -1;
    switch (keyCode)
    {
    case 49:
      result = 10; break;
    case 51:
      result = 11; break;
    case 55:
      result = 12; break;
    case 57:
      result = 13; break;
    case 48:
      result = 14; break;
    case 42:
      result = 15; break;
    case 35:
      result = 16; break;
    case 50:
      result = 0; break;
    case 52:
    case keyLeft:
      result = 2; break;
    case 56:
    case keyDown:
      result = 1; break;
    case 54:
    case keyRight:
      result = 3; break;
    case 53:
    case keyFire:
      result = 4; break;
    case keyUp:
      result = 0; break;
    case keyLeftSoft:
      result = 5; break;
    case keyRightSoft:
      result = 6;
    }

    return result;
  }

  protected void hideNotify()
  {
    // MIDP calls hideNotify when the canvas leaves the display. Play is then paused and the pause
    // menu opened, except on the splash, loading and map-loading screens, or when the game is
    // already paused.
    byte state = this.world.state;
    if ((state != GameWorld.SPLASH) && (state != GameWorld.LOADING) && (state != GameWorld.MAP_LOADING) && (state != GameWorld.PAUSE))
    {
      // The current state is recorded before pauseGame and openPauseMenu run, so resumeState keeps
      // the state from before the pause.
      this.world.resumeState = this.world.state;
      this.world.pauseGame();
      this.world.openPauseMenu();
    }
  }

  protected void drawRegionFrame(int arrayIdx, int regionIdx, int destX, int destY, int anchor, int transform)
  {
    // Cuts region regionIdx out of the single sheet frames[arrayIdx][0] using its {x, y, width,
    // height} rectangle, then draws it with a Sprite transform and anchor. The set must have been
    // loaded as a sheet, with frameRects filled.
    this.graphics.drawRegion(this.frames[arrayIdx][0], this.frameRects[arrayIdx][regionIdx][0], this.frameRects[arrayIdx][regionIdx][1], this.frameRects[arrayIdx][regionIdx][2], this.frameRects[arrayIdx][regionIdx][3], transform, destX, destY, anchor);
  }

  protected void drawImageFrame(int arrayIdx, int imageIdx, int destX, int destY, int anchor, int transform)
  {
    // Draws the whole image frames[arrayIdx][imageIdx] with a transform, for sets that loadFrames
    // stored as separate images.
    this.graphics.drawRegion(this.frames[arrayIdx][imageIdx], 0, 0, this.frames[arrayIdx][imageIdx].getWidth(), this.frames[arrayIdx][imageIdx].getHeight(), transform, destX, destY, anchor);
  }

  public void drawFrame(int arrayIdx, int regionIdx, int destX, int destY, int anchor)
  {
    // Same region lookup as drawRegionFrame with no transform; nearly every icon, digit and
    // decoration in this class goes through here.
    this.graphics.drawRegion(this.frames[arrayIdx][0], this.frameRects[arrayIdx][regionIdx][0], this.frameRects[arrayIdx][regionIdx][1], this.frameRects[arrayIdx][regionIdx][2], this.frameRects[arrayIdx][regionIdx][3], 0, destX, destY, anchor);
  }

  protected void drawImage(Image image, int destX, int destY, int anchor, int transform)
  {
    this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, destX, destY, anchor);
  }

  public void drawSplash()
  {
    if (this.graphics == null)
    {
      return;
    }

    // Sets 0 and 27 are loaded on the first splash frame; set 27 is also used by the loading bar,
    // the HUD, the panels and the buttons.
    if (this.frames[0] == null)
    {
      loadFrames(0);
      loadFrames(27);
    }

    clearScreen();
    clearScreen();

    // Phases by world.tick: below 35 a white screen with the logo reveal, 35 to 49 the centred
    // loading picture, 50 to 79 image 3 of set 0, and from 80 on only the black clear.
    if (this.world.tick < 35)
    {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // The clip widens 8 px per tick, revealing frames[0][1] from the left. At tick 10 the first
      // 80 px are visible.
      this.graphics.setClip(61, 208, this.world.tick * 8, 20);
      this.graphics.drawImage(this.frames[0][1], 61, 208, 20);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.world.tick > 15)
      {
        this.graphics.drawImage(this.frames[0][0], 61, 108, 20);
      }

    }
    else if (this.world.tick < 50)
    {
      fillRect(0, 0, this.screenWidth, this.screenHeight, 16777215);
      this.graphics.drawImage(this.loadingImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
    }
    else if ((this.world.tick < 80) && (this.world.tick >= 50))
    {
      // Dropping the reference lets the loading picture be reclaimed once the splash has moved
      // past it.
      this.loadingImage = null;
      this.graphics.drawImage(this.frames[0][3], this.screenWidth >> 1, this.screenHeight >> 1, 3);
    }
  }

  public void drawStartupLoading()
  {
    int totalOrders = this.menuIndexes.length;
    if (this.graphics == null)
    {
      return;
    }

    // The text uses stage and the bar uses stage - 1. With 23 entries and stage 12, the text reads
    // 12 * 100 / 23 = 52% and the bar is percentOf(11, 23, 196) = 93 px of its 196 px track.
    // Nothing is drawn once stage - 1 exceeds the count.
    int stage = this.world.loadStep;
    if (stage - 1 > totalOrders)
    {
      return;
    }

    clearScreen();
    // The colour of the loading text cycles through these four entries as the stage advances.
    int[] cols = { 11793870, 16317364, 9368060, 365718 };
    drawWrapped(this.world.loadingText, 20, 60, this.screenWidth - 40, 100, cols[(stage % cols.length)]);

    drawText(new StringBuffer().append("数据载入中").append(stage * 100 / totalOrders).append("%").toString(), this.centerX, 277, 17, 16777215);
    fillRect(28, 239, percentOf(stage - 1, totalOrders, 196), 26, 16295936);
    drawFrame(27, 33, this.centerX, this.screenHeight - 90, 17);
  }

  public void drawSoundPrompt()
  {
    clearScreen();
    // Images 0 to 2 of set 0 are released once, tested through image 0, and collected. Images 3
    // and 4 stay because drawLogo still draws them.
    if (this.frames[0][0] != null)
    {
      this.frames[0][0] = null;
      this.frames[0][1] = null;
      this.frames[0][2] = null;
      collectGarbage();
    }
    drawBackground();
    this.graphics.setColor(16777215);
    this.graphics.drawString("是否开启声音?", this.centerX, this.centerY, 33);
    this.graphics.drawString("(关闭声音游戏更流畅)", this.centerX, this.centerY + 22, 33);
    drawButtons("y", "n");
    drawText("是", 44, this.screenHeight - 5, 33, this.textColor);
    drawText("否", this.screenWidth - 44, this.screenHeight - 5, 33, this.textColor);
  }

  public void drawTitle()
  {
    drawBackground();
    // The title animation row follows the tick: ticks up to 18 use their own row, ticks 19 to 21
    // hold row 18, and from 22 on row 19 stays. The white flash fires on ticks 18 and 21, when the
    // row is 18 but the tick is not 19 or 20.
    int idx = this.world.tick;
    if ((idx > 18) && (idx < 22))
    {
      idx = 18;
    }
    if (idx >= 22)
    {
      idx = 19;
    }
    if ((idx == 18) && (this.world.tick != 19) && (this.world.tick != 20))
    {
      fillScreen(16777215);
    }
    drawPartRow(idx, 0, 0, 0);
    if (this.world.tick > 22)
    {
      drawFrame(36, 7, this.centerX, this.screenHeight - 123, 17);
      drawOutlinedText("（示例）", this.centerX + 80, this.centerY + 105, 17, 149055, 16777215);
      drawContinuePrompt(5, this.centerX, this.screenHeight - 20);
    }
  }

  public void drawMainMenu()
  {
    // The two corner images are loaded lazily on the first menu frame. An IOException is ignored,
    // which leaves them null for drawImage.
    if (this.yesImage == null)
    {
      try
      {
        this.yesImage = Image.createImage("/data/pic/yes.png");
        this.noImage = Image.createImage("/data/pic/no.png");
      } catch (IOException e) {
      }
    }
    drawBackground();
    drawPartRow(19, 0, 0, 0);
    drawFrame(36, 7, this.centerX, this.screenHeight - 123, 17);
    drawOutlinedText("（示例）", this.centerX + 80, this.centerY + 105, 17, 149055, 16777215);
    drawLeftArrow(this.centerX - 50, this.centerY + 130, 1);
    drawRightArrow(this.centerX + 50, this.centerY + 130, 1);
    // One label row of set-43 frames per main menu entry, chosen by world.mainMenuIndex from 0 to
    // 5.
    int[][] labels =  { { 79, 80, 81, 82 }, { 89, 90, 77, 78 }, 
      { 77, 78, 83, 84 }, { 85, 86 }, { 87, 88 }, 
      { 91, 92 } };

    drawFrameRow(labels[this.world.mainMenuIndex], this.centerX, 282, 17, 20);
    this.graphics.drawImage(this.yesImage, 2, this.screenHeight - 8, 36);
    this.graphics.drawImage(this.noImage, this.screenWidth - 2, this.screenHeight - 8, 40);
  }

  public void drawNewGameConfirm()
  {
    drawBackground();
    this.graphics.setColor(this.textColor);
    this.graphics.drawString("重新开始，存档清空?", this.centerX, this.centerY, 33);
    drawButtons("yes", "no");
  }

  public void drawSettings()
  {
    drawBackground();
    drawFilledBox(this.centerX - 50, 8, 100, 30, 5);
    int[] spriteRow =  { 77, 78, 83, 84 };

    drawFrameRow(spriteRow, this.centerX, 12, 17, 20);
    // Ten volume cells. An unselected cell is 14 px wide; the selected one sits 5 px further right
    // and takes 24 px in all. With volume 3, cells 0 to 2 are at x 47, 61 and 75, cell 3 is at 94,
    // and cell 4 starts at 113.
    int y = 47;
    for (int i = 0; i < 10; i++)
    {
      if (i != this.world.volume)
      {
        drawFrame(26, 50 + i, y, 200, 3);
        y += 14;
      }
      else
      {
        y += 5;
        drawFrame(26, 60 + i, y, 200, 3);
        y += 19;
      }
    }
    drawFrame(26, 90, 112, 114, 20);
    drawFrame(26, 60 + this.world.volume, 148, 134, 3);
    drawText("当前音量:", 108, 146, 40, this.textColor);
    // Each arrow shows only while the volume can still move that way within 0 to 9.
    if (this.world.volume > 0)
    {
      drawLeftArrow(41, 202, 1);
    }
    if (this.world.volume < 9)
    {
      drawRightArrow(190, 202, 1);
    }
    drawButtons("", "cancel");
  }

  public void drawHelp()
  {
    // Index in helpLines where each page begins, with one extra entry closing the last page, so
    // helpPage must stay between 0 and 4.
    byte[] pageStarts =  { 0, 7, 15, 25, 34, 41 };

    byte page = this.world.helpPage;
    drawBackground();
    drawFilledBox(this.centerX - 70, 8, 140, 30, 5);
    drawLeftArrow(this.centerX - 75, 20, 1);
    drawRightArrow(this.centerX + 75, 20, 1);
    drawText(new StringBuffer().append(this.world.helpLines[pageStarts[page]]).append("(").append(this.world.helpPage + 1).append("/").append(this.world.helpPageCount).append(")").toString(), this.centerX, 12, 17, this.textColor);

    this.graphics.setColor(16777215);

    for (int j = 1; j < pageStarts[(page + 1)] - pageStarts[page]; j++)
    {
      this.graphics.drawString(this.world.helpLines[(pageStarts[page] + j)], 2, 50 + j * 20, 20);
    }
    drawButtons("", "cancel");
  }

  public void drawAbout()
  {
    drawBackground();
    drawFilledBox(this.centerX - 30, 8, 60, 30, 5);
    int[] labels =  { 87, 88 };

    drawFrameRow(labels, this.centerX, 12, 17, 20);
    String[] contents = { "EXAMPLE.COM", "示例网络集团", "示例在线欢迎您", 
      "010-00000000", "support@", "mail.example", 
      "内容提供:", "示例工作室" };

    this.graphics.setColor(16777215);
    for (int i = 0; i < contents.length; i++)
    {
      // Anchor 16 | 4 is Graphics.TOP | Graphics.LEFT; the lines are spaced 25 px apart from y 70.
      this.graphics.drawString(contents[i], 15, 70 + i * 25, 16 | 0x4);
    }
    drawButtons("", "cancel");
  }

  public void drawPortal()
  {
    drawBackground();
    // The back prompt is built from set-43 frames, so plain outlined text stands in while that set
    // is not loaded.
    if (this.frames[43] == null)
    {
      drawOutlinedText("按5键返回", this.centerX, this.centerY, 17, 0, 16777215);
    }
    else
      drawBackPrompt(5, this.centerX, this.centerY);
  }

  public void drawPauseMenu()
  {
    drawBackground();
    // Labels for the pause menu rows in set 43, indexed by firstRow plus the visible row. A -1
    // leaves a one-frame gap in drawFrameRow.
    int[][] frameIndexes = { { 93, 94, 77, 78 }, { 77, 78, 83, 84 }, { 85, -1, 86 }, { 93, 94, 97, 118 }, 
      { 93, 94, 95, 96 } };

    for (int i = 0; i < this.world.visibleRows; i++)
    {
      // Only the row at selectedRow - firstRow is highlighted, so the selection must lie within
      // the visible window.
      if (i == this.world.selectedRow - this.world.firstRow)
      {
        drawSelectedButton(20, 60 + 50 * i, this.screenWidth - 40);
      }
      else {
        drawSmallButton(20, 60 + 50 * i, this.screenWidth - 40);
      }
      drawFrameRow(frameIndexes[(this.world.firstRow + i)], this.centerX, 85 + 50 * i, 33, 20);
    }
    drawButtons("ok", "cancel");
    // The leave confirmation is drawn after the menu, so its panel and its yes/no buttons cover
    // the ok/cancel pair drawn just above.
    if (this.world.confirmLeave > 0)
    {
      drawPanel(16, 116, 208, 146, 4);
      drawText("返回将失去当前", this.centerX, 140, 17, this.textColor);
      drawText("未保存进度。", this.centerX, 170, 17, this.textColor);

      drawButtons("yes", "no");
    }
    drawUpArrow(this.centerX, 50, 1);
    drawDownArrow(this.centerX, 258, 1);
  }

  public void drawDeath()
  {
    // From 10 flash ticks on, the background stays red; below that it alternates red and white
    // each tick.
    if (this.world.flashTicks >= 10)
      fillScreen(this.colorRed);
    else {
      fillScreen(this.world.flashTicks % 2 == 0 ? this.colorRed : 16777215);
    }
    int x = this.world.viewX;
    int y = this.world.viewY;
    drawSprites(this.world.actorTypes, x, y);
    drawSprites(this.world.groundEffects, x, y);
    drawUnits(this.world.hero, this.world.units, x, y);
    drawSprites(this.world.actorEffects, x, y);
    drawSprites(this.world.overlayEffects, x, y);
    drawBossBar(12, 278, this.world.units[0]);
    drawScreenActors(this.world.actorTypes);

    drawDamageNumbers(this.world.damageNumbers, this.world.damageCount, 75, 5);
  }

  public void drawStory()
  {
    drawBackground();
    drawPanel(40, 2, this.screenWidth - 80, 32, 1);

    drawOutlinedText(GameData.chapterTitles[this.world.chapter], this.centerX, 10, 17, 5443076, 14944007);

    // The title is centred on centerX, so half its width back from the centre is its left edge.
    // Its first three characters are redrawn there in other colours, which needs a title of at
    // least three characters.
    int numberX = this.centerX - this.font.stringWidth(GameData.chapterTitles[this.world.chapter]) / 2;
    drawOutlinedText(GameData.chapterTitles[this.world.chapter].substring(0, 3), numberX, 10, 20, 149055, 16777215);
    // Typewriter effect at one character per two ticks. At tick 9 the first 4 characters show, and
    // the continue prompt replaces the next prompt once the whole text fits.
    int len = this.world.tick / 2;

    if (len < this.world.storyText.length())
    {
      if (len > 0)
        drawWrapped(this.world.storyText.substring(0, len), 10, 50, this.screenWidth - 20, this.screenHeight, 16777215);
      drawNextPrompt(0, this.centerX, this.screenHeight - 5);
    }
    else
    {
      drawWrapped(this.world.storyText, 10, 50, this.screenWidth - 20, this.screenHeight, 16777215);
      drawContinuePrompt(0, this.centerX, this.screenHeight - 5);
    }
  }

  private void drawContinuePrompt(int digit, int x, int y)
  {
    // Six slots 20 px apart, centred on x. The row starts at x - 50, so the two empty slots fall
    // at x - 30 and x - 10, and drawKeyDigit fills the gap at x - 20.
    int[] frameIds =  { 73, -1, -1, 74, 75, 76 };
    drawFrameRow(frameIds, x, y, 33, 20);
    drawKeyDigit(digit, x - 20, y - 10);
  }

  private void drawBackPrompt(int digit, int x, int y)
  {
    int[] frameIds = { 73, -1, -1, 74, 93, 94 };
    drawFrameRow(frameIds, x, y, 33, 20);
    drawKeyDigit(digit, x - 20, y - 10);
  }

  private void drawNextPrompt(int digit, int x, int y)
  {
    int[] frameIds = { 73, -1, -1, 74, 89, 90 };
    drawFrameRow(frameIds, x, y, 33, 20);
    drawKeyDigit(digit, x - 20, y - 10);
  }

  public void drawGameScreen()
  {
    clearScreen();
    int x = this.world.viewX;
    int y = this.world.viewY;
    int mapId = this.world.mapId;
    // The shake alternates with the parity of shakeTicks. An even count, such as 4, nudges the
    // view 1 px down-right and tints the frame white; an odd count, such as 3, nudges it 1 px left
    // and tints it red.
    this.tint = -1;
    if (this.world.shakeTicks > 0) {
      if (andMinusOne(this.world.shakeTicks, 2) == 0) {
        x++;
        y++;
        this.tint = 16777215;
      }
      else {
        x--;
        this.tint = this.colorRed;
      }
    }
    // While a map is still loading, only the hero is drawn over the black clear, and only while
    // more than one transition tick remains.
    if (!this.world.mapLoaded && this.world.transitionTicks > 0)
    {
      if (this.world.hero != null && this.world.transitionTicks > 1)
      {
        drawSpriteList(this.world.hero.frameData(x, y));
      }
      return;
    }

    fillRect(0, 0, this.screenWidth, this.screenHeight, this.bgColor);
    // Three copies of the backdrop, bgTileWidth apart, stand bottom-left anchored (36) on the
    // hero's base line plus the ground offset of the map.
    if (this.bgTileWidth > 0)
    {
      for (int i = 0; i < 3; i++) {
        this.graphics.drawImage(this.bgImage, i * this.bgTileWidth, this.world.hero.baseY + this.world.groundOffset, 36);
      }
    }
    // A running freeze timer forces a black flat scene unless the shake has already chosen a tint.
    if ((this.world.freezeTimer >= 0) && (this.tint < 0))
    {
      this.tint = 0;
    }
    // With a tint, the map tiles, exits, HUD and quest overlays are skipped and only actors and
    // numbers are drawn over the flat colour.
    if (this.tint >= 0)
    {
      fillScreen(this.tint);
      drawGroundActors(this.world.actorTypes, x, y);
      drawUnits(this.world.hero, this.world.units, x, y);
      drawSprites(this.world.actorEffects, x, y);
      drawSprites(this.world.actorTypes, x, y);
      drawScreenActors(this.world.actorTypes);
      drawPartyPanel();

      drawDamageNumbers(this.world.damageNumbers, this.world.damageCount, 75, 5);
    }
    else {
      // Draw order runs back to front: tile layers 0 to 2, ground actors and effects, exits,
      // units, effects, tile layers 3 and 4 above the units, then the HUD and overlays.
      drawTileBatch(this.world.tileSet, 0, mapId, x, y);
      drawTileBatch(this.world.tileSet, 1, mapId, x, y);
      drawTileBatch(this.world.tileSet, 2, mapId, x, y);
      drawGroundActors(this.world.actorTypes, x, y);
      drawSprites(this.world.groundEffects, x, y);
      drawExitMarkers(x, y);
      drawUnits(this.world.hero, this.world.units, x, y);
      drawSprites(this.world.actorEffects, x, y);
      drawSprites(this.world.overlayEffects, x, y);
      drawTileBatch(this.world.tileSet, 3, mapId, x, y);
      drawTileBatch(this.world.tileSet, 4, mapId, x, y);
      drawSprites(this.world.actorTypes, x, y);
      drawHud();
      drawPartyPanel();

      drawDamageNumbers(this.world.damageNumbers, this.world.damageCount, 75, 5);

      drawFloatTexts(this.world.floatTexts, this.world.floatTextCount, 75, 5);

      drawQuestStatus(this.world.questCounts, this.world.questState, this.world.questItemIndex, this.world.questGoal);
      drawActors(this.world.npcs, this.world.talkingNpc, x, y);
      drawScreenActors(this.world.actorTypes);
      drawUnitMarkers(this.world.hero, this.world.units, x, y);
      drawCombo(this.world.combo, this.world.comboTimer);
      drawReturnTimer(0, 50);

      if (!this.world.exitsOpen)
      {
        // The two key bubbles over the hero show only while exits are closed, when energy is full
        // or a special charge is held, and while key hints remain.
        if (((this.world.energy == 100) || (this.world.specialCharges > 0)) && (this.world.keyHintCount > 0))
        {
          drawBubble(41, this.world.hero.x + x - 20, this.world.hero.y + y - 60);
          drawBubble(48, this.world.hero.x + x + 20, this.world.hero.y + y - 60);
        }
      }

      // A tutorial hint bar shows while the tutorial runs and the current step has not been marked
      // as shown. Step 0 maps to the empty first entry.
      if ((!this.world.tutorialDone) && (this.world.tutorialStep >= 0) && (this.world.tutorialShown[this.world.tutorialStep] == 0)) {
        String[] hints =  { "", 
          "请攻击稻草人!", 
          "请到卷轴处接任务!", 
          "请按0键", 
          "7键发动特殊攻击", 
          "请拾取道具", 
          "9键发动必杀", 
          "请到问号处交任务!" };

        fillRect(0, 100, this.screenWidth, 30, 0);
        drawText(hints[this.world.tutorialStep], this.centerX, 102, 17, 16777215);
      }

      if (this.world.chapterEndTicks > 0)
      {
        fillRect(0, 100, this.screenWidth, 60, 0);
        // Chapters below 9 get a two-line ending and chapter 9 a single closing line; higher
        // chapters only get the black bar.
        if (this.world.chapter < 9)
        {
          drawText("欲知后事如何", this.centerX, 102, 17, 16777215);
          drawText("请听下回分解", this.centerX, 132, 17, 16777215);
        }
        else if (this.world.chapter == 9)
        {
          drawText("全剧终!", this.centerX, 122, 17, 16777215);
        }
      }

      // Soft-key labels are drawn only in soft-key mode 0.
      if (this.world.softKeyMode == 0)
      {
        drawDigits(95, 2, 0, this.screenHeight, 36, 20);
        drawDigits(109, 2, this.screenWidth - 40, this.screenHeight, 36, 20);
      }
    }
  }

  private void drawReturnTimer(int x, int y)
  {
    if (this.world.returnTimer > 0)
    {
      // 16 timer ticks count as one second in the text, rounded up by the + 1: a returnTimer of 40
      // shows 3 and any value from 1 to 15 shows 1.
      String str = new StringBuffer().append("还有").append(this.world.returnTimer / 16 + 1).append("秒返回大本营").toString();
      fillRect(0, y + 30, this.screenWidth, 26, 0);
      drawText(str, x + 6, y + 32, 20, this.colorRed);
    }
  }

  /**
   * NPC rows keep x at [1], y at [2] and an icon frame at [7]. The talking NPC gets a speech
   * bubble. Icons above 90 come from set 26 and icons 0 to 89 from set 48, so 90 or a negative
   * value draws no icon.
   */
  private void drawActors(short[][] npcs, int talking, int x, int y)
  {
    if (npcs == null) { return; }
    for (int i = 0; i < npcs.length; i++) {
      if (talking == i) {
        drawBubble(47, x + this.world.npcs[talking][1], y + this.world.npcs[talking][2] - 70);
      }
      else if (npcs[i][7] > 90) {
        // The quest NPC's icon on the quest map blinks while a quest is active: it is hidden for
        // four ticks out of every eight.
        if ((this.world.questState != 1) || (this.world.mapId != this.world.questMapId) || (i != this.world.questNpcIndex) || (this.world.tick / 4 % 2 != 0))
        {
          drawFrame(26, npcs[i][7], x + npcs[i][1], y + npcs[i][2] - 80, 3);
        }
      }
      else if ((npcs[i][7] < 90) && (npcs[i][7] >= 0)) {
        // Once the quest is done on map 0 and NPC 0 is not talking, frame 91 is drawn above NPC 0
        // in place of this NPC's icon.
        if ((this.world.questState == 2) && (this.world.mapId == 0) && (talking != 0))
        {
          drawFrame(26, 91, x + this.world.npcs[0][1], y + this.world.npcs[0][2] - 80, 3);
        }
        else if ((this.world.questState != 1) || (this.world.mapId != this.world.questMapId) || (i != this.world.questNpcIndex) || (this.world.tick / 4 % 2 != 0))
        {
          drawFrame(48, npcs[i][7], x + npcs[i][1], y + npcs[i][2] - 80, 3);
        }
      }
    }
  }

  private void drawHud()
  {
    drawFrame(27, 0, 7, 12, 20);
    // Portrait by hero grade, then the hp bar. Its palette pair is barStyle / 5, so a barStyle of
    // 10 uses entries 2 and 3 of fillPalette.
    drawFrame(42, this.world.hero.grade, 67, 49, 40);
    drawHpBar(68, 17, 95, 14, this.world.hero.hp, this.world.hero.maxHp, this.world.hero.barStyle);

    drawFrame(27, 1 + this.world.tick % 3, 69, 33, 20);

    drawEnergyBar(82, 32, 81, 7, this.world.energy, 100);
    drawPowerBar(34, 50, 124, 7, this.world.powers[this.world.heroIndex], this.world.maxPower);

    drawLevelNumber(17, 57, this.world.heroLevels[this.world.heroIndex]);
    drawChargePips(this.world.specialCharges, this.world.maxCharges);
    // Each badge whose world flag is positive is drawn at its fixed position from badgeDefs.
    for (int i = 0; i < this.badgeDefs.length; i++)
    {
      if (this.world.badgeFlags[i] > 0)
        drawFrame(26, this.badgeDefs[i][0], this.badgeDefs[i][1], this.badgeDefs[i][2], 20);
    }
  }

  private void drawPartyPanel()
  {
    // drawBossBar also returns the y of the partner card: 250 when the boss bar is shown and 270
    // otherwise, so the card moves up 20 px to clear the bar.
    int top = drawBossBar(12, 278, this.world.units[0]);
    if (this.world.partnerIndex >= 0) {
      drawPartnerCard(1, top, this.world.units[this.world.partnerIndex]);
    }
  }

  private void drawPartnerCard(int x, int y, Unit unit)
  {
    // Higher rank gives a shorter card. Rank 0 adds two 16 px middle pieces and a 74 px bar; rank
    // 1 adds one piece and a 58 px bar; rank 2 adds none and keeps 42 px.
    int segments = 2 - unit.rank;
    drawFrame(27, 37, x, y + 26, 36);
    for (int j = 0; j < segments; j++) {
      drawFrame(27, 36, x + (j + 1) * 16, y + 26, 36);
    }
    drawFrame(27, 35, x + (segments + 1) * 16, y + 26, 36);
    drawPairBar(x + 2, y + 17, 42 + segments * 16, 7, unit.hp, unit.maxHp, 20);
    drawOutlinedText(GameData.names[unit.nameId], x, y - 6, 20, 0, 16777215);
  }

  private int drawBossBar(int x, int y, Unit unit)
  {
    // The bar is drawn only for a unit of rank 0; the return value places the partner card.
    if (unit.rank != 0)
    {
      return 270;
    }
    drawFrame(27, 34, x, y, 20);
    drawPairBar(x + 10, y + 14, 192, 14, unit.hp, unit.maxHp, 20);
    return 250;
  }

  private void drawHpBar(int x, int y, int width, int height, int value, int max, int style)
  {
    // barStyle picks a palette pair in steps of five, so styles 0 to 4 share pair 0.
    drawPairBar(x, y, width, height, value, max, style / 5);
  }

  private void drawEnergyBar(int x, int y, int width, int height, int value, int max)
  {
    // A full bar flashes solid white for four ticks out of every eight; otherwise it uses palette
    // pair 22.
    if ((value == max) && (this.world.tick / 4 % 2 == 0))
      fillRect(x, y, width, height, 16777215);
    else
      drawPairBar(x, y, width, height, value, max, 22);
  }

  private void drawPowerBar(int x, int y, int width, int height, int value, int max)
  {
    drawPairBar(x, y, width, height, value, max, 24);
  }

  private void drawMoney(int value, int x, int y)
  {
    // The number is right-aligned, and drawNumber returns the x just left of its leftmost digit,
    // so the coin icon lands 2 px left of the number whatever its length.
    drawFrame(27, 14, drawNumber(10, value, x, y, 40) - 2, y + 1, 40);
  }

  private void drawMoneyAt(int value, int x, int y, int anchor)
  {
    // Only anchors 40 (right-aligned, coin on the left of the number) and 36 (coin first, digits
    // from x + 12) draw anything; other anchors draw nothing.
    if (anchor == 40)
    {
      drawMoney(value, x, y);
    }
    if (anchor == 36)
    {
      drawFrame(27, 14, x, y + 1, 36);
      drawNumber(10, value, x + 12, y, 36);
    }
  }

  private void drawLevelNumber(int x, int y, int value)
  {
    // Levels are stored from 0 and shown from 1. A stored 8 shows as 9, moved 4 px right so single
    // digits line up with two-digit levels.
    value++;
    if (value < 10)
    {
      drawNumber(10, value, x + 4, y, 36);
    }
    else {
      drawNumber(10, value, x, y, 36);
    }
  }

  private void drawChargePips(int count, int maxCount)
  {
    for (int i = 0; i < maxCount; i++) {
      drawFrame(27, 25, 85 + i * 8, 44, 3);
    }

    for (int i = 0; i < count; i++)
    {
      // Filled pips cycle through frames 31 down to 25, offset by pip index and tick. At tick 3,
      // pip 0 uses frame 28 and pip 1 uses frame 27.
      drawFrame(27, 31 - (i + this.world.tick) % 7, 85 + i * 8, 44, 3);
    }
  }

  private void drawPairBar(int x, int y, int width, int height, int value, int max, int paletteIndex)
  {
    // The filled width is capped at the bar width. A value of 30 of 120 in a 95 px bar fills 30 *
    // 100 * 95 / 120 / 100 = 23 px. The second fill is 2 px shorter, so only its top and bottom
    // edge rows keep the first colour.
    int filled = percentOf(value, max, width);
    fillRect(x, y, filled, height, this.fillPalette[paletteIndex]);

    fillRect(x, y + 1, filled, height - 2, this.fillPalette[(paletteIndex + 1)]);
  }

  public void drawStatusMenu()
  {
    drawBackground();
    byte tab = this.world.statusTab;

    int x = 14;
    int y = 39;
    // Four tabs with a 1 px gap: the selected one is 64 px wide and 34 tall, the others 48 by 28.
    // With tab 1 selected, tabs start at x 14, 63, 128 and 177.
    for (int i = 0; i < 4; i++) {
      if (tab == i) {
        drawFilledBox(x, y - 34, 64, 34, 6);
        drawDigits(109 + i * 2, 2, x + 32, y - 9, 33, 20);
        x += 64;
      } else {
        drawFilledBox(x, y - 28, 48, 28, 5);
        drawDigits(119 + i * 2, 2, x + 24, y - 6, 33, 20);
        x += 48;
      }

      x++;
    }

    drawLeftArrow(15, 24, 1);
    drawRightArrow(this.screenWidth - 15, 24, 1);
    switch (tab)
    {
    case 0:
      {
      drawFilledBox(16, 146, 96, 26, 5);

      drawPanel(16, 48, 96, 64, 2);
      drawPanel(16, 114, 96, 32, 3);
      drawPanel(16, 170, 208, 106, 0);
      drawPanel(114, 48, 110, 64, 1);
      drawPanel(114, 114, 110, 54, 2);

      // The clip crops the large hero portrait to the inside of its 96 by 64 panel and is reset
      // straight after.
      this.graphics.setClip(19, 51, 90, 56);
      drawFrame(42, 6 + this.world.hero.grade, 109, 113, 40);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      drawFrame(43, 2 + this.world.hero.grade, 60, 136, 33);

      short[] labels = { 133, 102, 138, 98, 142 };
      int[] values = { this.world.heroLevels[this.world.heroIndex] + 1, 
        this.world.hero.attack, this.world.hero.defense, this.world.agility, this.world.luck };

      // Entry 0 is the level and has its own layout. The others show the value, an arrow frame and
      // the weapon bonus. Entry 4 then redraws its label with three frames over the two-frame one.
      for (int i = 0; i < labels.length; i++) {
        if (i == 0)
        {
          drawDigits(labels[i], 2, 24, 167 + i * 20, 36, 20);
          drawNumber(10, values[i], 90, 162 + 20 * i, 40);
        }
        else {
          drawDigits(labels[i], 2, 24, 172 + i * 20, 36, 20);
          drawNumber(10, values[i], 120, 167 + 20 * i, 40);
          drawFrame(26, 95, 150, 168 + 20 * i, 33);
          drawNumber(0, this.world.weaponStats[i], 200, 167 + 20 * i, 40);
          if (i == 4) {
            drawDigits(labels[i], 3, 24, 172 + i * 20, 36, 20);
          }
        }
      }
      // Weapon art and names exist for grades 0 to 2 only: the frame and name index is weaponId +
      // 7 * grade with grade capped at 2.
      int grade = this.world.hero.grade;
      if (grade > 2)
        grade = 2;
      drawFrame(46, this.world.weaponIds[this.world.heroIndex] + 7 * grade, 220, 164, 40);
      this.graphics.setColor(0, 0, 0);
      this.graphics.drawString(GameData.weaponNames[(this.world.weaponIds[this.world.heroIndex] + 7 * grade)], 120, 116, 20);

      drawDigits(98, 2, 117, 50, 20, 20);
      drawDigits(130, 2, 117, 80, 20, 20);
      drawFrame(26, 96, 170, 80, 33);
      drawNumber(0, this.world.hero.hp, 165, 79, 40);
      drawNumber(10, this.world.hero.maxHp, 175, 79, 36);

      drawFrame(26, 96, 170, 106, 33);
      int power = this.world.powers[this.world.heroIndex];
      // The stored power is clamped into the world here too, so the value shown and the value kept
      // never exceed maxPower.
      if (power > this.world.maxPower) {
        power = this.world.maxPower;
        this.world.powers[this.world.heroIndex] = power;
      }
      drawNumber(0, power, 165, 105, 40);
      drawNumber(10, this.world.maxPower, 175, 105, 36);
      break;
      }
    case 1:
      {
      drawSelectedSlot(16, 65, this.world.heroTabIndex + 1);
      drawUpArrow(40, 63, 1);
      drawDownArrow(40, 115, 1);
      drawFrame(43, 3 + this.world.heroTabIndex, 40, 158, 33);
      drawSmallButton(16, 163, 208);
      drawFrame(44, 21 + this.world.heroTabIndex, 40, 194, 36);
      drawText(GameData.itemNames[(21 + this.world.heroTabIndex)], 80, 192, 36, this.textColor);
      drawFrame(26, 96, 190, 185, 33);
      // The token count is clamped to 5 in the world as well as on screen, matching the fixed "/5"
      // drawn next to it.
      if (this.world.tokenCounts[this.world.heroTabIndex] > 5) this.world.tokenCounts[this.world.heroTabIndex] = 5;
      drawNumber(0, this.world.tokenCounts[this.world.heroTabIndex], 185, 184, 40);
      drawNumber(10, 5, 195, 184, 36);
      drawPanel(76, 48, 148, 114, 1);
      int[] labels = { 98, 102, 100, 130 };
      for (int i = 0; i < labels.length; i++) {
        drawDigits(labels[i], 2, 80, 75 + i * 25, 36, 20);
      }

      // bonusTexts holds four lines per hero, so hero tab n shows entries 4n to 4n + 3.
      drawStringRange(this.world.bonusTexts, 130, 53, 25, 20, this.textColor, this.world.heroTabIndex * 4, this.world.heroTabIndex * 4 + 4);

      drawPanel(16, 200, 208, 76, 0);
      drawItemInfo(20, 205, this.world.heroTabIndex, "集齐【");
      break;
      }
    case 2:
      for (int i = 0; i < this.world.itemRows; i++) {
        if (i == this.world.selectedItem - this.world.firstItem) {
          drawSelectedButton(18, 49 + i * 38, 206);

          // The selected item's icon bobs 1 px every four ticks.
          drawFrame(44, this.world.selectedItem, 40, 80 + i * 38 - this.world.tick / 4 % 2, 36);

          drawOutlinedText(GameData.itemNames[this.world.selectedItem], 80, 78 + i * 38, 36, this.textColor, 16777215);
        }
        else {
          drawSmallButton(18, 49 + i * 38, 206);
          drawFrame(44, this.world.firstItem + i, 40, 80 + i * 38, 36);
          drawText(GameData.itemNames[(this.world.firstItem + i)], 80, 78 + i * 38, 36, this.textColor);
        }
        drawNumber(10, this.world.itemCounts[(this.world.firstItem + i)], 218, 72 + i * 38, 40);
      }
      drawPanel(18, 208, 206, 74, 0);
      drawWrapped(GameData.itemDescriptions[this.world.selectedItem], 22, 210, 206, 74, this.textColor);
      drawUpArrow(this.centerX, 53, 1);
      drawDownArrow(this.centerX, 194, 1);
      // The trade button is hidden while a finished quest waits to be handed in (questState 2).
      if (this.world.questState != 2) {
        drawGreenButton(2, this.screenHeight - 34, 78);
        drawText("买卖", 37, this.screenHeight - 5 - 5, 33, this.textColor);
      }
      // While the trade dialog is open, tradeStep is 0 or more, and the normal arrow helpers draw
      // nothing, leaving only the dialog's own arrows.
      if (this.world.tradeStep >= 0)
        drawTradeDialog(this.world.tradeStep);
      break;
    case 3:
      drawQuestPanel(6 + this.world.hero.grade);
      if (this.world.questState == 1) {
        drawGreenButton(2, this.screenHeight - 34, 78);
        drawText("放弃", 44, this.screenHeight - 5, 33, this.textColor);
      }
      break;
    default:
      break;
    }

    drawBox(83, 296, 72, 16, 8);
    drawMoneyAt(this.world.money, 153, 308, 40);
    drawButtons("", "cancel");
    // The abandon confirmation is drawn last, so its yes/no buttons cover the cancel button drawn
    // above.
    if (this.world.confirmAbandon > 0)
    {
      drawPanel(16, 116, 208, 146, 4);
      drawText("现在放弃将失去", this.centerX, 140, 17, this.textColor);
      drawText("当前任务进度", this.centerX, 170, 17, this.textColor);
      drawButtons("yes", "no");
    }
  }

  public void drawCredits()
  {
    drawBackground();
    // Credits start at centerY and rise 2 px per tick inside a band that leaves 30 px free at the
    // top and bottom.
    this.graphics.setClip(0, 30, this.screenWidth, this.screenHeight - 60);
    drawStringRange(this.world.creditLines, 10, this.centerY - this.world.tick * 2, 20, 20, 16777215, 0, this.world.creditLines.length);

    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    drawButtons("", "cancel");
  }

  public void drawMoreGames()
  {
    drawBackground();
    drawFrame(43, 64, this.centerX - 30, 82, 3);
    drawFrame(43, 65, this.centerX + 30, 82, 3);
    drawButtons("", "cancel");
  }

  public void drawLogo()
  {
    if (this.graphics == null) return;

    clearScreen();
    // Up to tick 30 image 3 of set 0 stays centred; after that image 4 is drawn bottom-centre
    // anchored (33) on a white screen.
    if (this.world.tick <= 30) {
      this.graphics.drawImage(this.frames[0][3], this.centerX, this.centerY, 3);
    }
    else {
      fillScreen(16777215);
      this.graphics.drawImage(this.frames[0][4], this.centerX, this.centerY, 33);
    }
  }

  public void drawDialog()
  {
    drawGameScreen();
    this.graphics.setColor(0);
    // One-pixel black columns every 2 px darken the game scene behind the dialog.
    for (int i = 0; i < this.screenWidth; i += 2) {
      this.graphics.fillRect(i, 0, 1, this.screenHeight);
    }
    drawPanel(16, 208, 208, 96, 0);
    int line = GameData.dialogIndex[this.world.dialogId][this.world.dialogLine];
    // The sign of a dialog entry picks the speaker: zero or below uses the left portrait and name,
    // and the value is negated to get the text index, so -12 shows text 12. A positive entry uses
    // the right portrait and indexes the text directly.
    if (line <= 0) {
      if (this.world.leftPortrait >= 0) {
        drawFrame(42, this.world.leftPortrait, 219, 208, 40);
        drawBox(20, 178, 100, 30, 8);
        drawText(GameData.names[this.world.leftName], 70, 205, 33, this.textColor);
      }
      line *= -1;
    }
    else if (this.world.rightPortrait >= 0) {
      drawFrame(42, this.world.rightPortrait, 19, 208, 36);
      drawBox(120, 178, 100, 30, 8);
      drawText(GameData.names[this.world.rightName], 170, 205, 33, this.textColor);
    }

    drawWrapped(GameData.dialogTexts[line], 20, 216, 200, 64, this.textColor);
    drawNextPrompt(5, this.centerX, this.screenHeight - 4);
  }

  public void drawTutorial()
  {
    drawGameScreen();
    drawSelectedButton((this.screenWidth - 102) / 2, 84, 102);
    drawText("教学", this.centerX, 114, 33, this.textColor);
    drawPanel(16, 116, 208, 146, 4);
    // Step 0 asks whether to start the tutorial; later steps show their wrapped hint and a next
    // prompt.
    if (this.world.tutorialStep == 0) {
      drawText(this.hintTexts[0], this.centerX, 140, 17, this.textColor);
      drawButtons("yes", "no");
    }
    else {
      drawWrapped(this.hintTexts[this.world.tutorialStep], 20, 140, this.screenWidth - 40, 100, this.textColor);
      drawNextPrompt(0, this.centerX, 252);
    }
  }

  public void drawQuestReward()
  {
    drawPanel(16, 48, 96, 64, 2);
    drawRoundFrame(114, 48, 110, 64, 8);
    drawPanel(16, 114, 208, 96, 0);
    drawPanel(16, 212, 208, 66, 1);
    this.graphics.setClip(19, 51, 90, 56);
    drawFrame(42, GameData.portraitIds[this.world.questGiver], 109, 113, 40);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    drawDigits(145, 4, 119, 56, 20, 20);
    drawText(GameData.questTexts[0], 120, 80, 20, this.textColor);
    drawDigits(149, 2, 24, 120, 20, 20);
    drawDigits(135, 2, 70, 140, 20, 20);
    drawDigits(130, 2, 70, 170, 20, 20);
    drawNumber(10, this.world.questRewards[3], 130, 147, 20);
    drawNumber(10, this.world.questRewards[2], 130, 177, 20);
    if (this.world.rewardItem >= 0) {
      drawDigits(113, 2, 24, 215, 20, 20);
      drawFrame(44, this.world.rewardItem, 60, 235, 20);
      drawText(GameData.itemNames[this.world.rewardItem], 111, 245, 20, this.textColor);
    }
    drawButtons("ok", "");
  }

  public void drawBlank()
  {
  }

  public void drawTitleBanner()
  {
    // With a bannerLength of 20, ticks 3 to 16 show the box and text, ticks 2 and 17 show nothing,
    // and every other tick draws a 2 px white line at y 69.
    if ((this.world.bannerTick >= 2) && (this.world.bannerTick <= this.world.bannerLength - 3))
    {
      if ((this.world.bannerTick != 2) && (this.world.bannerTick != this.world.bannerLength - 3)) {
        drawBox(10, 65, this.screenWidth - 20, 30, 8);
        drawText(GameData.bannerTexts[this.world.bannerTextIndex], this.centerX, 67, 17, this.textColor);
      }
    }
    else
    {
      fillRect(0, 69, this.screenWidth, 2, 16777215);
    }
  }

  public void loadFrames(int index)
  {
    this.frames[index] = null;
    // File names below 10 get a leading zero, so set 7 loads "/data/pic/07.png" and set 27 loads
    // "/data/pic/27.png".
    String str = new StringBuffer().append("").append(index).toString();
    if (index < 10) {
      str = new StringBuffer().append("0").append(index).toString();
    }
    Image[] images = loadFrameBlock(new StringBuffer().append("/data/pic/").append(str).append(".png").toString(), 7);
    // A block with one image becomes a sheet with region rectangles from the world. Set 45 is
    // always treated that way and keeps only image 0. Any other multi-image block is stored as
    // separate images for drawImageFrame and the tile and multi-image drawing paths.
    if ((images.length <= 1) && (index != 45)) {
      this.frameRects[index] = this.world.getFrameRects(index);
      this.frames[index] = new Image[1];
      this.frames[index][0] = images[0];
    }
    else if (index == 45) {
      this.frames[index] = new Image[1];
      this.frames[index][0] = images[0];
      this.frameRects[index] = this.world.getFrameRects(index);
    }
    else {
      this.frames[index] = images;
    }
  }

  // Block layout: 4-byte entry count, a 4-byte length per entry, then the entries with every byte shifted up by the key.
  private Image[] loadFrameBlock(String resourcePath, int key)
  {
    byte[] headerBuffer = new byte[4];
    int[] lengthArray;
    byte[] frameDataArray;

    try
    {
      InputStream inputStream = getClass().getResourceAsStream(resourcePath);

      // The header is read byte by byte with read(). The count and every entry length are
      // big-endian ints taken through bytesToInt.
      for (int i = 0; i < 4; i++) {
        headerBuffer[i] = (byte)inputStream.read();
      }
      int count = bytesToInt(headerBuffer);
      byte[] headerData = new byte[count * 4];
      lengthArray = new int[count];

      int headerLength = count * 4;
      for (int j = 0; j < headerLength; j++) {
        headerData[j] = (byte)inputStream.read();
      }

      int totalLength = 0;

      for (int j = 0; j < lengthArray.length; j++) {
        lengthArray[j] = bytesToInt(headerData[(j * 4)], headerData[(j * 4 + 1)], headerData[(j * 4 + 2)], headerData[(j * 4 + 3)]);

        totalLength += lengthArray[j];
      }

      frameDataArray = new byte[totalLength];

      // The key is subtracted from each payload byte before decoding; with key 7, a stored value
      // of 12 becomes 5.
      for (int j = 0; j < totalLength; j++) {
        frameDataArray[j] = (byte)(inputStream.read() - key);
      }

      inputStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // On any read failure the method prints the trace and returns null.
      return null;
    }

    Image[] imageArray = new Image[lengthArray.length];

    int offset = 0;
    try {
      for (int i = 0; i < lengthArray.length; i++) {
        // Entries sit back to back, so each image starts where the previous length ended.
        imageArray[i] = Image.createImage(frameDataArray, offset, lengthArray[i]);
        offset += lengthArray[i];
      }
      return imageArray;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void loadSingleFrame(int index, int picId)
  {
    this.frames[index] = null;
    // The frame slot number names the picture file, "/data/pic/" plus index with no zero padding,
    // and picId goes through as the palette id of loadPicBytes.
    byte[] data = loadPicBytes(picId, index);
    this.frames[index] = new Image[1];
    this.frames[index][0] = Image.createImage(data, 0, data.length);
  }

  public void freeFramesAndCollect(int index)
  {
    this.frames[index] = null;
    collectGarbage();
  }

  public void freeFrames(int index)
  {
    this.frames[index] = null;
  }

  public boolean framesMissing(int index)
  {
    return this.frames[index] == null;
  }

  public void collectGarbage()
  {
    // Asks for a collection and yields so the request can run before the next large allocation; it
    // is used straight after releasing image references.
    Runtime.getRuntime().gc();
    Thread.yield();
  }

  public void exitGame()
  {
    this.stopped = true;
  }

  public int bytesToInt(byte b1, byte b2, byte b3, byte b4)
  {
    // Big-endian, with each byte masked to stay unsigned: bytes 0, 0, 1, 2 give 1 * 256 + 2 = 258.
    return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | ((b3 & 0xFF) << 8 | b4 & 0xFF);
  }

  public int bytesToInt(byte[] bytes)
  {
    return bytesToInt(bytes[0], bytes[1], bytes[2], bytes[3]);
  }

  public void loadRecolouredFrames(int map)
  {
    // Four slots are reloaded with palettes from the world's current map assets, entries 4 to 7.
    loadSingleFrame(15, this.world.mapAssets[4]);
    loadSingleFrame(16, this.world.mapAssets[5]);
    loadSingleFrame(17, this.world.mapAssets[6]);
    loadSingleFrame(21, this.world.mapAssets[7]);
  }

  public void drawButtons(String left, String right) {
    drawButtonsWithOffset(left, right, 0);
  }

  public void drawButtonsWithOffset(String left, String right, int offset)
  {
    // Labels are compared with ==, so a label matches only when it is the same interned literal,
    // as every call here passes. The left button is drawn for any non-empty label, with text only
    // for "ok" and "yes".
    if ((left != "") && (left != null)) {
      drawGreenButton(2, this.screenHeight - 34, 78);
      if (left == "ok") {
        drawDigits(157, 2, 44, 312, 33, 20);
      }
      if (left == "yes") {
        drawFrame(43, 0, 44, 312, 33);
      }
    }
    if ((right != "") && (right != null)) {
      drawRightButton(this.screenWidth - 80, this.screenHeight - 34, 78);
      if (right == "cancel") {
        drawDigits(159, 2, this.screenWidth - 44, 312, 33, 20);
      }
      if (right == "no")
        drawFrame(43, 1, this.screenWidth - 44, 312, 33);
    }
  }

  public void fillScreen(int color)
  {
    fillRect(0, 0, this.screenWidth, this.screenHeight, color);
  }

  public void clearScreen()
  {
    fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
  }

  private void fillRect(int x, int y, int width, int height, int color)
  {
    this.graphics.setColor(color);
    this.graphics.fillRect(x, y, width, height);
  }

  public void drawText(String text, int x, int y, int anchor, int color)
  {
    this.graphics.setColor(color);
    this.graphics.drawString(text, x, y, anchor);
  }

  private int percentOf(int value, int total, int barWidth)
  {
    // Long arithmetic avoids overflow for large values, and the result is capped at the bar width.
    // Value 11 of 23 on a 196 px bar gives 11 * 100 * 196 / 23 / 100 = 93.
    long percent  = value * 100L * barWidth / total / 100L;
    return (int) (percent > barWidth ? barWidth : percent);
  }

  public int andMinusOne(int value, int mask)
  {
    // Precedence makes this value & (mask - 1); with mask 2 it is the low bit, so 4 gives 0 and 3
    // gives 1.
    return value & mask - 1;
  }

  public void drawSpriteList(int[] data)
  {
    // data holds the animation row in GameData.animFrames, the start and end indexes of the parts,
    // the screen x and y, and the facing. Each part is five values: frame set, region, x offset, y
    // offset and slot.
    this.scanIndex = data[1];

    while (this.scanIndex < data[2])
    {
      // XOR with 2 pairs each transform with its horizontal mirror (0 with 2, 1 with 3, 4 with 6,
      // 5 with 7). Facing 1 therefore mirrors every part, and slot 0 becomes transform 2.
      this.flipFlag = (this.rowOrder[GameData.animFrames[data[0]][(this.scanIndex + 4)]] ^ this.flipTable[data[5]][0]);
      if (this.flipFlag == 0) {
        // A zero transform takes the plain drawFrame path. For facing 0, slot 0 draws at data[3] +
        // dx anchored top-left (20); for facing 1, the same part draws at data[3] - dx anchored
        // top-right (24) and mirrored.
        drawFrame(GameData.animFrames[data[0]][this.scanIndex], GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]]);
      }
      else
      {
        drawRegionFrame(GameData.animFrames[data[0]][this.scanIndex], GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]], this.flipFlag);
      }

      this.scanIndex += 5;
    }
  }

  public void drawUnitMarkers(Unit unit, Unit[] units, int x, int y)
  {
    drawUnitMarker(unit, x, y);
    for (int i = 0; i < units.length; i++)
      drawUnitMarker(units[i], x, y);
  }

  public void drawUnitMarker(Unit unit, int x, int y)
  {
    if (!unit.visible) return;
    // A negative marker index means the unit has no status marker.
    if (unit.status.markers[0] < 0) return;
    // Markers sit 60 px above the unit's position, bottom-centre anchored (33).
    drawFrame(48, this.markerFrames[unit.status.markers[0]], unit.x + x, unit.y - 60 + y, 33);
  }

  public void drawUnits(Unit unit, Unit[] units, int x, int y)
  {
    drawUnit(unit, x, y);
    for (int i = 0; i < units.length; i++)
      drawUnit(units[i], x, y);
  }

  public void drawUnit(Unit unit, int x, int y)
  {
    if (unit.sprite != null)
      drawSpriteList(unit.sprite.frameData(x, y));
  }

  public void drawSpriteRow(int from, int to, int[] data)
  {
    this.scanIndex = data[1];

    while (this.scanIndex < data[2])
    {
      this.flipFlag = (this.rowOrder[GameData.animFrames[data[0]][(this.scanIndex + 4)]] ^ this.flipTable[data[5]][0]);
      int frameSet = GameData.animFrames[data[0]][this.scanIndex];
      // Parts from frame set from are drawn from set to instead, keeping the same regions and
      // offsets.
      if (frameSet == from) frameSet = to;

      if (this.flipFlag == 0) {
        drawFrame(frameSet, GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]]);
      }
      else
      {
        drawRegionFrame(frameSet, GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]], this.flipFlag);
      }

      this.scanIndex += 5;
    }
  }

  public void drawTileBatch(int frameSet, int layer, int mapId, int x, int y)
  {
    // tileRanges holds ten entries per map, a start and end pair for each of five layers. Map 2,
    // layer 1 reads entries 22 and 23. An empty range returns at once.
    int i = mapId * 10 + layer * 2;

    this.tileStart = GameData.tileRanges[(i++)];
    this.tileEnd = GameData.tileRanges[i];
    if (this.tileStart == this.tileEnd) return;

    for (int j = this.tileStart; j < this.tileEnd; j++) {
      // Each tile placement is four values: x, y and an image id whose width and height sit at
      // tileSizes[id * 2] and tileSizes[id * 2 + 1].
      this.tileBase = (j * 4);
      this.tileX = GameData.tilePlacements[this.tileBase] + x;
      this.tileY = GameData.tilePlacements[(this.tileBase + 1)] + y;

      this.tileRight = (this.tileX + GameData.tileSizes[(GameData.tilePlacements[(this.tileBase + 2)] << 1)]);

      this.tileBottom = (this.tileY + GameData.tileSizes[((GameData.tilePlacements[(this.tileBase + 2)] << 1) + 1)]);

      // Tiles that do not overlap the screen are skipped. The image id indexes straight into the
      // frame set, so the tile set must be loaded as separate images.
      if (this.world.intersects(0, 0, this.screenWidth, this.screenHeight, this.tileX, this.tileY, this.tileRight, this.tileBottom))
        this.graphics.drawImage(this.frames[frameSet][GameData.tilePlacements[(this.tileBase + 2)]], this.tileX, this.tileY, 20);
    }
  }

  public void drawSprites(Vector sprites, int x, int y)
  {
    int size = sprites.size();
    for (int j = 0; j < size; j++)
      drawSpriteList(((Renderable)sprites.elementAt(j)).frameData(x, y));
  }

  public void drawSprites(byte[] types, int x, int y)
  {
    int length = types.length;
    for (int j = 0; j < length; j++)
      if (types[j] == 1)
        drawSpriteList(this.world.actors[j].frameData(x, y));
  }

  public void drawGroundActors(byte[] types, int x, int y)
  {
    int length = types.length;
    for (int j = 0; j < length; j++)
      if (types[j] == 3)
        drawSpriteList(this.world.actors[j].frameData(x, y));
  }

  public void drawScreenActors(byte[] types)
  {
    // Type 0 actors and the overlay sprite ignore the camera: they are drawn with a 0, 0 offset,
    // so their coordinates are screen positions.
    if (!this.world.overlaySprite.hidden)
      drawSpriteList(this.world.overlaySprite.frameData(0, 0));
    int length = types.length;
    for (int j = 0; j < length; j++)
      if (types[j] == 0)
        drawSpriteList(this.world.actors[j].frameData(0, 0));
  }

  public void drawSpriteRowAlt(int[] data)
  {
    this.scanIndex = data[1];

    while (this.scanIndex < data[2])
    {
      this.flipFlag = (this.rowOrder[GameData.animFrames[data[0]][(this.scanIndex + 4)]] ^ this.flipTable[data[5]][0]);

      // A part whose set holds several images is drawn as a whole image, with the region value
      // used as the image index. Sheet sets go through the region path.
      if (this.frames[GameData.animFrames[data[0]][this.scanIndex]].length > 1) {
        drawImageFrame(GameData.animFrames[data[0]][this.scanIndex], GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]], this.flipFlag);
      }
      else if (this.flipFlag == 0) {
        drawFrame(GameData.animFrames[data[0]][this.scanIndex], GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]]);
      }
      else
      {
        drawRegionFrame(GameData.animFrames[data[0]][this.scanIndex], GameData.animFrames[data[0]][(this.scanIndex + 1)], data[3] - GameData.animFrames[data[0]][(this.scanIndex + 2)] * this.flipTable[data[5]][2], data[4] + GameData.animFrames[data[0]][(this.scanIndex + 3)], this.slotOffsets[data[5]][GameData.animFrames[data[0]][(this.scanIndex + 4)]], this.flipFlag);
      }

      this.scanIndex += 5;
    }
  }

  public void drawRedRect(int[] rect, int x, int y)
  {
    this.graphics.setColor(this.colorRed);
    // Width uses the absolute difference so a rectangle stored right to left still draws; height
    // is taken as stored.
    this.graphics.drawRect(rect[0] + x, rect[1] + y, GameWorld.absolute(rect[2] - rect[0]), rect[3] - rect[1]);
  }

  public void drawGreenRect(int[] rect, int x, int y)
  {
    this.graphics.setColor(65280);
    this.graphics.drawRect(rect[0] + x, rect[1] + y, GameWorld.absolute(rect[2] - rect[0]), rect[3] - rect[1]);
  }

  private void drawRoundFrame(int x, int y, int width, int height, int palette) {
    // Each colour is drawn as two overlapping rectangles, one inset 1 px horizontally and one
    // vertically, which leaves the corners cut. Colours 1 and 2 form the bottom band, and 3 to 5
    // the inner face.
    fillRect(x + 1, y, width - 2, height, this.palettes[palette][0]);
    fillRect(x, y + 1, width, height - 2, this.palettes[palette][0]);

    fillRect(x + 2, y + height - 8, width - 4, 7, this.palettes[palette][1]);
    fillRect(x + 1, y + height - 8, width - 2, 6, this.palettes[palette][1]);
    fillRect(x + 2, y + height - 9, width - 4, 7, this.palettes[palette][2]);
    fillRect(x + 1, y + height - 9, width - 2, 6, this.palettes[palette][2]);
    fillRect(x + 2, y + 1, width - 4, height - 4, this.palettes[palette][3]);
    fillRect(x + 1, y + 2, width - 2, height - 6, this.palettes[palette][3]);
    fillRect(x + 3, y + 2, width - 6, height - 6, this.palettes[palette][4]);
    fillRect(x + 2, y + 3, width - 4, height - 8, this.palettes[palette][4]);

    fillRect(x + 4, y + 3, width - 8, height - 8, this.palettes[palette][5]);
    fillRect(x + 3, y + 4, width - 6, height - 10, this.palettes[palette][5]);
  }

  private void drawBox(int x, int y, int width, int height, int palette)
  {
    // Nested fills. Colours 1 to 3 share the same top-left and lose 1 px of height each, so a 1 px
    // stripe of each remains along the bottom edge.
    fillRect(x, y, width, height, this.palettes[palette][0]);
    fillRect(x + 1, y + 1, width - 2, height - 2, this.palettes[palette][1]);
    fillRect(x + 1, y + 1, width - 2, height - 3, this.palettes[palette][2]);
    fillRect(x + 1, y + 1, width - 2, height - 4, this.palettes[palette][3]);
    fillRect(x + 2, y + 2, width - 4, height - 6, this.palettes[palette][4]);

    fillRect(x + 3, y + 3, width - 6, height - 8, this.palettes[palette][5]);
  }

  private void drawBoxFrom(int[] values, int offset)
  {
    drawBox(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], values[offset + 4]);
  }

  private void drawFilledBox(int x, int y, int width, int height, int palette)
  {
    // Eight layers of fillPlus, each inset further and using the next palette entry, give a
    // bevelled box with cut corners.
    fillPlus(x, y, width, height, this.palettes[palette][0]);
    fillPlus(x + 1, y + 1, width - 2, height - 2, this.palettes[palette][1]);
    fillPlus(x + 1, y + 1, width - 2, height - 3, this.palettes[palette][2]);
    fillPlus(x + 1, y + 1, width - 2, height - 4, this.palettes[palette][3]);
    fillPlus(x + 2, y + 2, width - 4, height - 6, this.palettes[palette][4]);

    fillPlus(x + 3, y + 3, width - 6, height - 8, this.palettes[palette][5]);

    fillPlus(x + 4, y + 4, width - 8, height - 10, this.palettes[palette][6]);

    fillPlus(x + 5, y + 5, width - 10, height - 12, this.palettes[palette][7]);
  }

  private void drawFilledBoxFrom(int[] values, int offset)
  {
    drawFilledBox(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], values[offset + 4]);
  }

  private void fillPlus(int x, int y, int width, int height, int color)
  {
    this.graphics.setColor(color);
    // Three rectangles whose union is the box with each corner trimmed diagonally by 2 px.
    this.graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    this.graphics.fillRect(x + 2, y, width - 4, height);
    this.graphics.fillRect(x, y + 2, width, height - 4);
  }

  private void fillPlusFrom(int[] values, int offset)
  {
    fillPlus(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], values[offset + 4]);
  }

  private void drawBackground() {
    fillScreen(365718);
    // Two strips of set-27 frame 32 scroll with a 96 px period and the map picture with a 240 px
    // period; two copies keep the picture seamless. At scrollOffset 250 the strips shift by 58 and
    // the pictures sit at x -10 and 230.
    int shift = this.world.scrollOffset % 96;

    for (int j = 0; j < 4; j++) {
      drawFrame(27, 32, -96 + shift + j * 96, 6, 20);
      drawFrame(27, 32, -96 + shift + j * 96, 294, 20);
    }

    int mapShift = this.world.scrollOffset % 240;
    for (int j = 0; j < 2; j++)
      this.graphics.drawImage(this.mapImage, -mapShift + 240 * j, 32, 20);
  }

  private void drawPanel(int x, int y, int width, int height, int palette)
  {
    // Panels are at least 54 by 40. Palette 3 then forces a height of 32, overriding the minimum,
    // and decides the corner frames in set 27, which are 15 + 2p and 16 + 2p.
    if (width < 54) width = 54;
    if (height < 40) height = 40;
    if (palette == 3) height = 32;
    drawRoundFrame(x, y, width, height, palette);

    drawFrame(27, 15 + palette * 2, x + 3, y + height - 5, 36);

    drawFrame(27, 16 + palette * 2, x + width - 3, y + 3, 24);
  }

  private void drawPanelFrom(int[] values, int offset)
  {
    drawPanel(values[offset + 0], values[offset + 1], values[offset + 2], values[offset + 3], values[offset + 4]);
  }

  private void drawSmallButton(int x, int y, int width)
  {
    // Buttons are 34 px tall filled boxes in palette 5, or 6 for the selected one, with an edge
    // frame from set 27 drawn just outside.
    drawFilledBox(x, y, width, 34, 5);
    drawFrame(27, 5, x - 2, y - 1, 20);
  }

  private void drawSelectedButton(int x, int y, int width)
  {
    drawFilledBox(x, y, width, 34, 6);
    drawFrame(27, 4, x - 2, y - 1, 20);
  }

  private void drawGreenButton(int x, int y, int width)
  {
    drawFilledBox(x, y, width, 34, 5);
    drawFrame(27, 6, x - 2, y - 1, 20);
  }

  private void drawRightButton(int x, int y, int width)
  {
    drawFilledBox(x, y, width, 34, 5);
    drawFrame(27, 7, x + width + 2, y - 1, 24);
  }

  private void drawLeftArrow(int x, int y, int step)
  {
    // The four plain arrow helpers draw nothing while a trade dialog is open (tradeStep of 0 or
    // more).
    if (this.world.tradeStep >= 0) return;
    x -= this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 10, x, y, 10);
    drawFrame(26, 14, x - 3, y, 10);
  }

  private void drawRightArrow(int x, int y, int step)
  {
    if (this.world.tradeStep >= 0) return;
    x += this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 12, x, y, 6);
    drawFrame(26, 16, x + 3, y, 6);
  }

  private void drawUpArrow(int x, int y, int step)
  {
    if (this.world.tradeStep >= 0) return;
    y -= this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 11, x, y, 33);
    drawFrame(26, 12, x, y - 3, 33);
  }

  private void drawDownArrow(int x, int y, int step)
  {
    if (this.world.tradeStep >= 0) return;
    y += this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 13, x, y, 17);
    drawFrame(26, 18, x, y + 3, 17);
  }

  private void drawLeftArrowAlt(int x, int y, int step)
  {
    // The Alt arrows ignore tradeStep, so drawTradeDialog can draw its own arrows while the plain
    // ones are hidden.
    x -= this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 10, x, y, 10);
    drawFrame(26, 14, x - 3, y, 10);
  }

  private void drawRightArrowAlt(int x, int y, int step) {
    x += this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 12, x, y, 6);
    drawFrame(26, 16, x + 3, y, 6);
  }

  private void drawUpArrowAlt(int x, int y, int step)
  {
    y -= this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 11, x, y, 33);
    drawFrame(26, 12, x, y - 3, 33);
  }

  private void drawDownArrowAlt(int x, int y, int step)
  {
    y += this.arrowOffsets[(this.world.tick / 2 % this.arrowOffsets.length)] * step;
    drawFrame(27, 13, x, y, 17);
    drawFrame(26, 18, x, y + 3, 17);
  }

  private int drawNumber(int firstDigitFrame, int value, int x, int y, int anchor)
  {
    // Negative values are shown as 0.
    if (value < 0) value = 0;
    return drawNumberString(firstDigitFrame, Integer.toString(value), x, y, anchor);
  }

  private int drawNumberString(int numberFrameIndex, String text, int startX, int y, int anchor)
  {
    int textLength = text.length();
    int currentX = startX;

    switch (anchor)
    {
    case 17:
    case 33:
      {
      // For centred anchors the row is centred using the width of the base digit frame. With three
      // digits 8 px wide at x 100, the digits are drawn centred at 92, 100 and 108, and the
      // returned value is the left edge, 88.
      int drawX = startX - (textLength - 1) * this.frameRects[26][numberFrameIndex][2] / 2;
      startX = drawX - this.frameRects[26][numberFrameIndex][2] / 2;
      for (int i = 0; i < textLength; i++)
      {
        // Digit frames are consecutive from the base, so the character '7' uses base + 7.
        int digitFrameIndex = numberFrameIndex + text.charAt(i) - 48;
        drawFrame(26, digitFrameIndex, drawX, y, anchor);
        drawX = advanceX(26, digitFrameIndex, drawX, anchor);
      }
      break;
      }
    case 20:
    case 36:
      for (int i = 0; i < textLength; i++)
      {
        int digitFrameIndex = numberFrameIndex + text.charAt(i) - 48;
        drawFrame(26, digitFrameIndex, currentX, y, anchor);
        currentX = advanceX(26, digitFrameIndex, currentX, anchor);
      }
      break;
    case 24:
    case 40:
      // Right anchors draw from the last digit leftward and return the left edge of the number.
      // For "25" with 8 px digits at x 153, '5' ends at 153, '2' ends at 145, and 137 is returned.
      for (int i = textLength - 1; i >= 0; i--)
      {
        int digitFrameIndex = numberFrameIndex + text.charAt(i) - 48;
        drawFrame(26, digitFrameIndex, currentX, y, anchor);
        currentX = advanceX(26, digitFrameIndex, currentX, anchor);
      }
      return currentX;
    default:
      break;
    }
    return startX;
  }

  public int advanceX(int frameSet, int frame, int x, int anchor)
  {
    // Steps by the width of the frame: rightward for left and centre anchors, leftward for right
    // anchors, and not at all for any other anchor.
    switch (anchor)
    {
    case 17:
    case 20:
    case 33:
    case 36:
      return x + this.frameRects[frameSet][frame][2];
    case 24:
    case 40:
      return x - this.frameRects[frameSet][frame][2];
    default:
      return x;
    }
  }

  private void drawPartRow(int row, int flip, int x, int y)
  {
    // Parts of a row run from partOffsets[row] to partOffsets[row + 1], five values each. The
    // transform comes from the slot alone; flip only reverses the x offset and swaps the anchor.
    short start = GameData.partOffsets[row];
    short end = GameData.partOffsets[(row + 1)];
    for (int i = start; i < end; i += 5) {
      drawRegionFrame(GameData.partData[i], GameData.partData[(i + 1)], x - GameData.partData[(i + 2)] * this.flipTable[flip][2], y + GameData.partData[(i + 3)], this.slotOffsets[flip][GameData.partData[(i + 4)]], this.rowOrder[GameData.partData[(i + 4)]]);
    }
  }

  private int drawPartSlot(int row, int slot)
  {
    // Draws one part at its stored absolute position and returns its index in partData, so callers
    // can read the stored x and y at index + 2 and + 3.
    int i = GameData.partOffsets[row] + slot * 5;
    drawFrame(GameData.partData[i], GameData.partData[i + 1], GameData.partData[i + 2], GameData.partData[i + 3], 20);
    return i;
  }

  private int drawPartOffset(int row, int slot, int dx, int dy)
  {
    int i = GameData.partOffsets[row] + slot * 5;
    drawFrame(GameData.partData[i], GameData.partData[i + 1], GameData.partData[i + 2] + dx, GameData.partData[i + 3] + dy, 20);
    return i;
  }

  private void drawExitMarkers(int x, int y)
  {
    if (!this.world.exitsOpen) return;
    for (int i = 0; i < GameData.exitMarkers[this.world.mapId].length; i++)
      drawExitMarker(GameData.exitMarkers[this.world.mapId][i], x, y);
  }

  private void drawExitMarker(short[] marker, int x, int y)
  {
    // marker holds the rectangle corners at [1] to [4] and a direction at [8]. Each direction uses
    // part row 31 + direction, animated every two ticks, placed on one edge of the rectangle and
    // offset by the wave value. Direction 0 sits at the right edge and moves left, and direction 3
    // sits at the top, centred, and moves down.
    int left = x + marker[1];
    int top = y + marker[2];
    switch (marker[8])
    {
    case 0:
      drawPartOffset(marker[8] + 31, this.world.tick / 2 % 2, left - this.waveTable[(this.world.tick / 4 % this.waveTable.length)] + (marker[3] - marker[1]), top + (marker[4] - marker[2] >> 1));
      break;
    case 1:
      drawPartOffset(marker[8] + 31, this.world.tick / 2 % 2, left + (marker[3] - marker[1] >> 1), top - this.waveTable[(this.world.tick / 4 % this.waveTable.length)]);
      break;
    case 2:
      drawPartOffset(marker[8] + 31, this.world.tick / 2 % 2, left + this.waveTable[(this.world.tick / 4 % this.waveTable.length)], top + (marker[4] - marker[2] >> 1));
      break;
    case 3:
      drawPartOffset(marker[8] + 31, this.world.tick / 2 % 2, left + (marker[3] - marker[1] >> 1), top + this.waveTable[(this.world.tick / 4 % this.waveTable.length)]);
      break;
    default:
      break;
    }
  }

  private void drawExitRect(short[] marker, int x, int y)
  {
    int[] rect = { marker[1], marker[2], marker[3], marker[4] };

    drawGreenRect(rect, x, y);
  }

  public void drawChapterSelect()
  {
    drawBackground();
    drawPanel(16, 48, 208, 159, 0);
    drawPanel(16, 210, 208, 68, 1);
    drawFrame(35, 0, 19, 51, 20);
    drawUpArrow(this.centerX, 230, 1);
    drawDownArrow(this.centerX, 256, 1);
    // A positive state draws the title gold with one set-44 icon, zero draws it in an open colour
    // with another icon, and a negative state draws it grey with no icon.
    if (this.world.chapterStates[this.world.chapter] > 0) {
      drawOutlinedText(GameData.chapterTitles[this.world.chapter], this.centerX, 232, 17, 5443076, 15767552);

      drawFrame(44, 36, 10, 225, 20);
    } else if (this.world.chapterStates[this.world.chapter] == 0) {
      drawOutlinedText(GameData.chapterTitles[this.world.chapter], this.centerX, 232, 17, 0, 2221063);

      drawFrame(44, 35, 10, 225, 20);
    } else {
      drawOutlinedText(GameData.chapterTitles[this.world.chapter], this.centerX, 232, 17, 0, 13158600);
    }

    // As in drawStory, the first three characters are redrawn at the left edge of the centred
    // title.
    int numberX = this.centerX - this.font.stringWidth(GameData.chapterTitles[this.world.chapter]) / 2;
    drawOutlinedText(GameData.chapterTitles[this.world.chapter].substring(0, 3), numberX, 232, 20, 149055, 16777215);
    drawChapterMap(this.world.chapter);
    drawButtons("ok", "cancel");
  }

  public void drawChapterMap(int chapter)
  {
    // Row 20 holds one part per chapter; its stored position anchors the cursor and the name
    // label.
    int slot = drawPartSlot(20, chapter);
    short sx = GameData.partData[(slot + 2)];
    short sy = GameData.partData[(slot + 3)];

    drawFrame(34, this.cursorFrames[(this.world.tick % this.cursorFrames.length)], sx + 2, sy + 6, 36);

    int cursor = GameData.partOffsets[20] + this.world.cursorNode * 5;
    drawFrame(34, 5, GameData.partData[(cursor + 2)] + 8, GameData.partData[(cursor + 3)] + 10, 33);
    // The label box opens over six ticks, 5 px each side per tick: 10 px wide at tick 0 and 60 at
    // tick 5. From tick 6 it stays 58 px wide and shows the chapter name frame.
    if (this.world.mapLabelTicks < 6) {
      int half = 5 * (this.world.mapLabelTicks + 1);
      drawBox(sx + 8 - half, sy + 18, half * 2, 24, 7);
    }
    else {
      drawBox(sx + 8 - 30, sy + 18, 58, 24, 7);
      drawFrame(35, this.chapterNameFrames[this.world.chapter], sx + 8, sy + 20, 17);
    }
  }

  public void drawMiniMap()
  {
    drawBackground();
    drawPanel(16, 48, 208, 159, 0);
    drawPanel(16, 210, 208, 68, 1);

    fillRect(19, 51, 202, 151, 15767552);
    fillRect(20, 52, 200, 149, 16306232);

    drawMiniMapView(this.world.chapter + 21, 155 + this.world.mapScrollX, 51 + this.world.mapScrollY);
    // Scroll arrows show only while the view can still move that way, judged against 0 and mapMaxX
    // or mapMaxY.
    if (this.world.mapScrollX < 0) {
      drawLeftArrow(20, 125, 1);
    }
    if (this.world.mapScrollY < 0)
      drawUpArrow(this.centerX, 52, 1);
    if (this.world.mapScrollX > this.world.mapMaxX) {
      drawRightArrow(221, 125, 1);
    }
    if (this.world.mapScrollY > this.world.mapMaxY) {
      drawDownArrow(this.centerX, 200, 1);
    }
    drawBox(this.centerX - 40, 5, 80, 24, 7);

    // The hint depends on the quest: active, none taken, or finished. The finished check comes
    // last and overrides the others.
    String hint = "";
    if (this.world.questState == 1)
      hint = GameData.questTexts[3];
    else if (this.world.questState < 0)
      hint = "请到$大本营$接受任务";
    if (this.world.questState == 2)
      hint = "任务已$完成$！|请$返回$大本营！";
    drawWrapped(hint, 20, 214, 200, 60, this.textColor);
    drawBackPrompt(0, this.centerX, this.screenHeight - 5);

    drawText(GameData.mapTitles[this.world.chapter], this.centerX, 30, 33, this.textColor);
  }

  private void drawMiniMapView(int row, int x, int y)
  {
    // The map and its marks are clipped to the 200 by 149 inner area, and the clip is reset before
    // returning.
    this.graphics.setClip(20, 52, 200, 149);
    drawPartRow(row, 0, x, y);

    drawMapNode(x, y, row, this.world.currentNode, 1, 4);
    drawNodeLabel(x, y, row, 0, "大本营");
    if (this.world.questMapId >= 0) {
      drawNodeMark(x, y, row, this.world.questMapId, 6 + this.world.tick / 4 % 2, 3);
    }

    drawNodeMark(x, y, row, this.world.currentNode, 5, 33);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  private void drawMapNode(int x, int y, int row, int node, int firstShift, int secondShift)
  {
    // Each map node uses two consecutive parts, ten values, in its row. A highlighted node shifts
    // the first part's region by firstShift and the second's by secondShift.
    int i = GameData.partOffsets[row] + node * 2 * 5;
    drawFrame(GameData.partData[i], GameData.partData[i + 1] + firstShift, x + GameData.partData[i + 2], y + GameData.partData[i + 3], 20);

    i += 5;
    drawFrame(GameData.partData[i], GameData.partData[i + 1] + secondShift, x + GameData.partData[i + 2], y + GameData.partData[i + 3], 20);
  }

  private void drawNodeMark(int x, int y, int row, int node, int frame, int anchor)
  {
    int i = GameData.partOffsets[row] + node * 2 * 5;

    drawFrame(34, frame, x + GameData.partData[i + 2] + 24, y + GameData.partData[i + 3] + 12, anchor);
  }

  private void drawNodeLabel(int x, int y, int row, int node, String label)
  {
    int i = GameData.partOffsets[row] + node * 2 * 5;

    int left = x + GameData.partData[i + 2];
    int top = y + GameData.partData[i + 3];
    // The node label box spans from 10 px left of the node, and the text is centred 24 px right of
    // it.
    drawFilledBox(left - 10, top, 68, 28, 10);

    drawText(label, left + 24, top, 17, this.textColor);
  }

  public void drawSprites(Widget[] widgets, int x, int y) {
    if (widgets == null) {
      return;
    }
    // A null array draws nothing; each widget must be visible and not hidden to be drawn.
    for (int i = 0; i < widgets.length; i++)
      if ((widgets[i].visible) && (!widgets[i].hidden))
        drawSpriteList(widgets[i].frameData(x, y));
  }

  public void drawHeroSelect() {
    // Pages 0 and 1 show the hero list, page 1 adding the hero's line; pages 2 and 3 play the
    // entrance.
    switch (this.world.heroPage) {
    case 0:
      drawHeroList();
      break;
    case 1:
      drawHeroList();
      drawHeroLine();
      break;
    case 2:
      drawHeroEntrance();
      break;
    case 3:
      drawHeroEntrance();
      break;
    default:
      break;
    }

    drawScreenActors(this.world.actorTypes);
  }

  private void drawHeroEntrance() {
    // For the first ten ticks the background flashes between white and a blue tone every four
    // ticks; after that the preview is drawn on black.
    if (this.world.tick < 10) {
      fillScreen(16777215);

      if (this.world.tick / 4 % 2 == 0) {
        fillScreen(5831163);
      }

      drawSpriteRow(this.world.heroPreviewIds[this.world.heroCursor], this.world.heroPreviewIds[this.world.heroCursor], this.world.heroPreview.frameData(0, 0));
    }
    else {
      clearScreen();
      drawSpriteList(this.world.heroPreview.frameData(0, 0));
    }
  }

  private void drawHeroLine() {
    drawPanel(20, this.screenHeight - 120, this.screenWidth - 40, 75, 0);

    this.graphics.setColor(0);

    String[] lines = { "当主角很辛苦！", "惩恶锄奸，义不容辞！", "靠山王，汝等之靠山！" };

    drawWrapped(lines[this.world.heroCursor], 25, this.screenHeight - 110, this.screenWidth - 50, 100, this.textColor);
  }

  private void drawHeroList()
  {
    byte hero = this.world.heroCursor;

    drawBackground();
    drawPanel(60, 41, 100, 64, 2);
    // Cursor 2 uses portrait and item index 3, so hero - 1 below reads token and bonus entry 2 for
    // that hero and entry 0 for cursor 1.
    if (hero == 2)
      hero = 3;
    drawFrame(42, hero + 6, 157, 100, 40);
    drawPanel(161, 73, 77, 32, 3);

    if (this.world.heroLocked[this.world.heroCursor] == 0)
    {
      drawFrame(43, 2 + hero, 200, 98, 33);
    } else {
      drawFrame(44, 20 + hero, 166, 70, 36);
      drawFrame(26, 96, 220, 70, 33);

      // The token count is clamped to 5 in the world as well, matching the fixed "/5".
      if (this.world.tokenCounts[hero - 1] > 5) this.world.tokenCounts[hero - 1] = 5;
      drawNumber(0, this.world.tokenCounts[(hero - 1)], 215, 69, 40);
      drawNumber(10, 5, 225, 69, 36);

      drawDigits(this.world.tick / 2 % 2 == 0 ? 111 : 121, 2, 200, 98, 33, 20);
    }

    drawPanel(60, 191, 164, 66, 0);
    if (hero > 0)
    {
      String[] lines = { 
        new StringBuffer().append("生命").append(this.world.bonusTexts[((hero - 1) * 4)]).toString(), 
        new StringBuffer().append("攻击").append(this.world.bonusTexts[((hero - 1) * 4 + 1)]).toString(), 
        new StringBuffer().append("内力").append(this.world.bonusTexts[((hero - 1) * 4 + 2)]).toString(), 
        new StringBuffer().append("经验").append(this.world.bonusTexts[((hero - 1) * 4 + 3)]).toString() };

      this.graphics.setClip(60, 193, 164, 60);
      // The four bonus lines rise 2 px per tick through a 60 px clip and restart every 80 ticks.
      drawStringRange(lines, 70, 257 - this.world.tick % 80 * 2, 25, 20, this.textColor, 0, 4);

      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    drawUpArrow(32, 57, 1);
    drawDownArrow(32, 214, 1);

    for (int i = 0; i < this.world.heroCount; i++) {
      if (i == this.world.heroCursor)
        drawSelectedSlot(8, 60 + i * 51, this.world.heroLocked[this.world.heroCursor] == 0 ? hero : 23);
      else {
        // Slots of locked heroes show portrait 23. Unlocked ones show their index, with hero 2
        // mapped to portrait 3.
        drawPortraitSlot(8, 60 + i * 51, this.world.heroLocked[i] == 0 ? i == 2 ? 3 : i : 23);
      }
    }

    drawPanel(60, 107, 164, 81, 1);
    if ((this.world.heroCursor > 0) && (this.world.heroLocked[this.world.heroCursor] == 1)) {
      drawItemInfo(65, 110, hero - 1, "【");
    } else
      drawSpriteRow(this.world.heroPreviewIds[this.world.heroCursor], this.world.heroPreviewIds[this.world.heroCursor], this.world.heroPreview.frameData(0, 0));
    drawButtons("ok", "cancel");
  }

  private void drawItemInfo(int x, int y, int item, String prefix)
  {
    // The whole string is drawn in red, then the prefix is redrawn in the text colour over it, so
    // only the item name stays red. The closing text is placed after the full measured width.
    String str1 = new StringBuffer().append(prefix).append(GameData.itemNames[(21 + item)]).toString();
    drawText(str1, x, y, 20, this.colorRed);
    drawText(prefix, x, y, 20, this.textColor);

    drawText("】5个,", x + this.font.stringWidth(str1), y, 20, this.textColor);

    String str2 = new StringBuffer().append("即可获得【").append(GameData.names[(2 + item)]).toString();
    drawText(str2, x, 20 + y, 20, this.colorRed);
    drawText("即可获得【", x, 20 + y, 20, this.textColor);
    drawText("】！", x + this.font.stringWidth(str2), 20 + y, 20, this.textColor);
    drawText("在任务中允许出战！", x, 40 + y, 20, this.textColor);
  }

  public void drawSelectedSlot(int x, int y, int portrait)
  {
    drawFrame(27, 8, x, y, 20);
    // The portrait is clipped to the 49 by 49 inside of the slot; a white 1 px border blinks every
    // four ticks.
    this.graphics.setClip(x + 1, y + 1, 49, 49);
    drawFrame(42, portrait, x + 47, y + 47, 40);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    if (this.world.tick / 4 % 2 == 0) {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(x, y, 1, 50);
      this.graphics.fillRect(x, y, 50, 1);
      this.graphics.fillRect(x + 49, y, 1, 50);
      this.graphics.fillRect(x, y + 49, 50, 1);
    }
  }

  public void drawPortraitSlot(int x, int y, int portrait)
  {
    drawFrame(27, 9, x, y, 20);
    this.graphics.setClip(x + 1, y + 1, 49, 49);
    drawFrame(42, portrait, x + 47, y + 47, 40);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  public void drawFrameRow(int[] frameIds, int x, int y, int anchor, int spacing)
  {
    // Right anchors lay frames right to left. Centred anchors start half the span left of x: six
    // frames 20 px apart start 50 px left. A negative id leaves an empty slot of the same width.
    if ((anchor == 24) || (anchor == 40) || (anchor == 10)) {
      spacing *= -1;
    }
    if ((anchor == 17) || (anchor == 33))
    {
      x -= spacing * (frameIds.length - 1) / 2;
    }
    for (int i = 0; i < frameIds.length; i++) {
      if (frameIds[i] >= 0)
        drawFrame(43, frameIds[i], x, y, anchor);
      x += spacing;
    }
  }

  public void drawDigits(int firstFrame, int count, int x, int y, int anchor, int spacing)
  {
    if ((anchor == 24) || (anchor == 40) || (anchor == 10)) {
      spacing *= -1;
    }
    if ((anchor == 17) || (anchor == 33))
    {
      x -= spacing * (count - 1) / 2;
    }
    // Draws count consecutive frames of set 43 starting at firstFrame, so a two-frame label 98
    // uses frames 98 and 99.
    for (int i = firstFrame; i < firstFrame + count; i++) {
      drawFrame(43, i, x, y, anchor);
      x += spacing;
    }
  }

  public void drawDamageNumbers(int[] rows, int count, int length, int stride)
  {
    // Rows are stride values apart, so length 75 with stride 5 gives 15 slots. A slot is live when
    // [0] is 0 or more and holds the value, x and y at [1] to [3]. A positive [4] switches the
    // digits to base 60 and, for the last two ids below count, adds an icon.
    for (int i = 0; i < length; i += stride) {
      if (rows[i] >= 0) {
        if (rows[(i + 4)] > 0) {
          if (rows[i] >= count - 2) drawFrame(26, 90, rows[(i + 2)] - 8, rows[(i + 3)] + 9, 36);
          drawNumber(60, rows[(i + 1)], rows[(i + 2)], rows[(i + 3)], 36);
        } else {
          drawNumber(0, rows[(i + 1)], rows[(i + 2)], rows[(i + 3)], 36);
        }
      }
    }
  }

  public void drawFloatTexts(int[] rows, int count, int length, int stride) {
    for (int i = 0; i < length; i += stride)
    {
      // Each live row supplies the outline colour at [1], the position at [2] and [3], and the
      // fill colour at [4]; the string is read from floatStrings at the same offset i.
      if (rows[i] >= 0)
        drawOutlinedText(this.world.floatStrings[i], rows[(i + 2)], rows[(i + 3)], 33, rows[(i + 1)], rows[(i + 4)]);
    }
  }

  public void drawCombo(int combo, int timer)
  {
    if (combo <= 0) return;
    // While the timer is above 1, the count uses digit base 80 and the label bobs 2 px with the
    // timer's parity. Afterwards the count is drawn with base 70 and blinks out on every third
    // fade tick below 20.
    if (timer > 1) {
      drawNumber(80, combo, 168, 87, 40);
      if (timer % 2 == 0)
      {
        drawFrame(43, 66, 172, 51, 20);
      }
      else
        drawFrame(43, 66, 172, 49, 20);
    }
    else
    {
      if ((this.world.comboFade >= 20) || (this.world.comboFade % 3 != 0))
      {
        drawNumber(70, combo, 168, 88, 40);
        drawFrame(43, 66, 172, 52, 20);
      }
    }
  }

  public void drawWeaponSmith() {
    drawBackground();
    drawPanel(16, 48, 96, 64, 2);
    drawRoundFrame(128, 48, 96, 64, 8);
    drawPanel(16, 114, 208, 96, 0);
    drawPanel(16, 212, 208, 66, 1);
    drawMoney(this.world.money, 220, 10);

    this.graphics.setColor(0);
    // weaponStats[0] selects the weapon picture, indexed as level plus 7 per hero, like the names.
    drawFrame(46, this.world.weaponStats[0] + 7 * this.world.heroIndex, 108, 106, 40);
    int i = this.world.weaponLevel + 7 * this.world.heroIndex;
    this.graphics.drawString(GameData.weaponNames[i], 20, 52, 20);
    drawFrame(27, 12, 113, 73, 20);
    if (this.world.nextWeaponLevel > 0) {
      drawFrame(46, this.world.nextWeaponStats[0] + 7 * this.world.heroIndex, 220, 106, 40);
      int next = this.world.nextWeaponLevel + 7 * this.world.heroIndex;
      this.graphics.drawString(GameData.weaponNames[next], 132, 52, 20);
    }

    short[] labels = { 102, 138, 98, 142 };
    for (int j = 0; j < labels.length; j++) {
      drawDigits(labels[j], 2, 24, 140 + j * 20, 36, 20);
      drawNumber(10, this.world.weaponStats[(j + 1)], 120, 135 + 20 * j, 40);
      if (this.world.nextWeaponLevel > 0) {
        drawFrame(26, 93, 150, 140 + 20 * j, 33);
        drawNumber(0, this.world.nextWeaponStats[(j + 1)], 200, 135 + 20 * j, 40);
      }
    }
    if (this.world.nextWeaponLevel > 0) {
      drawText("需求", 24, 212, 20, this.textColor);
      // A requirement the player lacks blinks, hidden on every other pair of ticks; one already
      // met stays steady.
      if ((this.world.weaponShortfall[0] <= 0) || (this.world.tick / 2 % 2 != 0)) {
        drawDigits(133, 2, 80, 220, 20, 20);
        drawNumber(10, this.world.nextWeaponStats[5], 128, 228, 20);
      }
      if ((this.world.weaponShortfall[1] <= 0) || (this.world.tick / 2 % 2 != 0)) {
        drawFrame(44, 17, 96, 234, 20);
        drawNumber(10, this.world.nextWeaponStats[6], 128, 246, 20);
      }
      if ((this.world.weaponShortfall[2] <= 0) || (this.world.tick / 2 % 2 != 0))
        drawMoneyAt(this.world.nextWeaponStats[7], 112, 270, 36);
    }
    else
    {
      drawText("已达到最高级!", this.centerX, this.screenHeight - 64, 33, this.textColor);
      drawButtons("", "cancel");
    }

    // Only a result of 7 from checkWeaponUpgrade brings up the ok button; otherwise the shortfall
    // notice blinks while an upgrade exists.
    if (this.world.checkWeaponUpgrade() == 7) {
      drawButtons("ok", "cancel");
    } else if (this.world.nextWeaponLevel > 0) {
      if (this.world.tick / 4 % 2 != 0)
        drawOutlinedText("不能满足需求", 2, this.screenHeight - 2, 36, 16777215, this.textColor);

      drawButtons("", "cancel");
    }
  }

  public void drawQuestBoard() {
    drawBackground();
    if (this.world.questView == 0) {
      String[] stateNames = { "(未开启)", "(已开启)", "(已完成)" };

      int[] stateColors = { 13158600, 2221063, 15767552 };

      int[] outlineColors = { 0, 0, 5443076 };

      drawPanel(16, 48, 96, 64, 2);
      drawRoundFrame(114, 48, 110, 64, 8);
      this.graphics.setClip(19, 51, 90, 56);
      drawFrame(42, GameData.portraitIds[this.world.questGiver], 109, 113, 40);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Titles are shown here from their third character on; the list below uses the full title
      // with a state suffix.
      drawText(this.world.questTitles[this.world.selectedQuest].substring(2), 120, 80, 20, this.textColor);
      drawDigits(145, 4, 119, 56, 20, 20);
      for (int i = 0; i < this.world.questRows; i++) {
        if (i == this.world.selectedQuest - this.world.firstQuest)
          drawSelectedButton(16, 125 + i * 38, 206);
        else
          drawSmallButton(16, 125 + i * 38, 206);
        // questStates 0 to 2 pick both the state suffix and the colour pair, so any other value
        // would fall outside these arrays.
        drawOutlinedText(new StringBuffer().append(this.world.questTitles[(this.world.firstQuest + i)]).append(stateNames[this.world.questStates[(this.world.firstQuest + i)]]).toString(), this.centerX, 156 + i * 38, 33, outlineColors[this.world.questStates[(this.world.firstQuest + i)]], stateColors[this.world.questStates[(this.world.firstQuest + i)]]);
      }

      drawUpArrow(this.centerX, 123, 1);
      drawDownArrow(this.centerX, 274, 1);
    } else {
      drawQuestPanel(GameData.portraitIds[this.world.questGiver]);
      if (this.world.tradeStep >= 0)
        drawTradeDialog(this.world.tradeStep);
    }
    drawButtons("ok", "cancel");
  }

  private void drawQuestPanel(int portrait)
  {
    drawPanel(16, 48, 96, 64, 2);
    drawRoundFrame(114, 48, 110, 64, 8);
    drawPanel(16, 114, 208, 96, 0);
    drawPanel(16, 212, 208, 66, 1);

    this.graphics.setClip(19, 51, 90, 56);
    drawFrame(42, portrait, 109, 113, 40);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    if ((this.world.activeQuest >= 0) && (this.world.questState > 0)) {
      drawDigits(145, 4, 119, 56, 20, 20);
      drawText(GameData.questTexts[0], 120, 80, 20, this.textColor);
      this.graphics.setClip(12, 120, this.screenWidth - 12, 80);
      int top = 125;
      // Texts longer than 24 characters scroll up 1 px per tick from y 200 inside an 80 px clip
      // and restart every 120 ticks.
      if (GameData.questTexts[2].length() > 24) {
        top = 200 - this.world.tick % 120;
      }
      drawWrapped(GameData.questTexts[2], 20, top, 200, 100, this.textColor);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

      drawDigits(145, 4, 119, 56, 20, 20);
      drawDigits(149, 2, 19, 215, 20, 20);
      drawDigits(135, 2, 60, 230, 20, 20);
      drawDigits(130, 2, 60, 250, 20, 20);
      drawNumber(10, this.world.questRewards[3], 110, 237, 20);
      drawNumber(10, this.world.questRewards[2], 110, 257, 20);
      if (this.world.rewardItem >= 0) {
        drawDigits(123, 2, 160, 215, 20, 20);
        drawFrame(44, this.world.rewardItem, 170, 235, 20);
      }
    } else {
      drawText("尚未接受任务!", 25, 125, 20, this.textColor);
    }
  }

  public void drawLabelNumber(String label, int value, int x, int y, int color)
  {
    drawText(label, x, y, 20, color);
    // The number starts 2 px after the measured width of the label.
    drawNumber(0, value, x + (this.font.stringWidth(label) + 2), y, 20);
  }

  public void drawOutlinedText(String text, int x, int y, int anchor, int outlineColor, int color) {
    // Four copies shifted 1 px left, right, up and down form the outline before the main text is
    // drawn over them.
    this.graphics.setColor(outlineColor);
    this.graphics.drawString(text, x - 1, y, anchor);
    this.graphics.drawString(text, x + 1, y, anchor);
    this.graphics.drawString(text, x, y - 1, anchor);
    this.graphics.drawString(text, x, y + 1, anchor);
    this.graphics.setColor(color);
    this.graphics.drawString(text, x, y, anchor);
  }

  public byte[] loadPicBytes(int paletteId, int picId)
  {
    // Takes entry 0 of the block with key 7, the same format and key as loadFrames, then copies
    // the palette bytes in from offset 41.
    byte[] image = readFrameBytes(new StringBuffer().append("/data/pic/").append(picId).append(".png").toString(), 7, 0);

    byte[] palette = loadPalette(paletteId);
    // the palette bytes replace the PNG's own palette data
    for (int i = 0; i < palette.length; i++) {
      image[(41 + i)] = palette[i];
    }
    return image;
  }

  private byte[] loadPalette(int paletteId) {
    byte[] data = null;
    try {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/data/ch/").append(this.world.paletteFileName(paletteId)).append(".data").toString()));

      byte[] sizeBytes = new byte[4];
      for (int i = 0; i < 4; i++) {
        sizeBytes[i] = stream.readByte();
      }

      // The leading big-endian size counts its own four bytes, so a size field of 52 reads 48
      // palette bytes. On failure a message is printed and null is returned.
      data = new byte[bytesToInt(sizeBytes) - 4];

      stream.readFully(data);
      stream.close();
    } catch (Exception e) {
      System.out.println("getColor ERROR!");
    }
    return data;
  }

  private byte[] readFrameBytes(String resourcePath, int key, int frameIndex)
  {
    byte[] headerBuffer = new byte[4];
    int[] lengthArray;
    byte[] frameDataArray;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream(resourcePath);

      for (int i = 0; i < 4; i++) {
        headerBuffer[i] = (byte)inputStream.read();
      }

      int count = bytesToInt(headerBuffer);

      byte[] headerData = new byte[count * 4];
      lengthArray = new int[count];

      int headerLength = count * 4;
      for (int j = 0; j < headerLength; j++) {
        headerData[j] = (byte)inputStream.read();
      }

      int totalLength = 0;

      for (int j = 0; j < lengthArray.length; j++) {
        lengthArray[j] = bytesToInt(headerData[(j * 4)], headerData[(j * 4 + 1)], headerData[(j * 4 + 2)], headerData[(j * 4 + 3)]);

        totalLength += lengthArray[j];
      }

      frameDataArray = new byte[totalLength];

      for (int j = 0; j < totalLength; j++) {
        frameDataArray[j] = (byte)(inputStream.read() - key);
      }

      inputStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }

    // Only the requested entry is kept. An index past the last entry returns null, as does a read
    // failure.
    if (frameIndex >= lengthArray.length) {
      return null;
    }

    int offset = 0;
    // The offset is the sum of the earlier lengths: with lengths 100, 50 and 30, entry 2 starts at
    // 150 and is 30 bytes long.
    for (int i = 0; i < frameIndex; i++) {
      offset += lengthArray[i];
    }

    byte[] extractedFrame = new byte[lengthArray[frameIndex]];

    for (int i = 0; i < extractedFrame.length; i++) {
      extractedFrame[i] = frameDataArray[(offset + i)];
    }
    return extractedFrame;
  }

  // '$' toggles red highlighting, '|' forces a line break
  void drawWrapped(String text, int x, int y, int width, int height, int color)
  {
    if ((text == null) || (text.length() == 0)) return;
    // Every character advances by the width of one CJK character, so text sits on a fixed grid and
    // narrow characters get the same cell.
    int charWidth = this.font.charWidth('国');
    int lineHeight = 20;
    // The leftover width after whole characters is split evenly, centring the text block. Example:
    // width 200, char width 12 gives indent 200 % 12 = 8, then 4.
    int indent = width % charWidth / 2;
    int cx = x + indent;
    int cy = y;
    int current = color;
    this.graphics.setColor(color);
    char[] chars = text.toCharArray();
    char c = chars[0];
    for (int i = 0; i < chars.length; i++) {
      c = chars[i];
      if (c == '$')
      {
        // The highlight state carries across line breaks until the next '$'.
        if (current == color) current = this.colorRed; else
          current = color;
        this.graphics.setColor(current);
      } else if (c == '|') {
        cx = x + indent;
        cy += lineHeight;
      } else {
        this.graphics.drawChar(c, cx, cy, 20);
        cx += charWidth;
        // A line wraps once the next cell would cross the right edge. With x 20, width 200 and 12
        // px cells, text starts at 24 and wraps after 16 characters. Lines are 20 px apart and are
        // not cut at any height.
        if (cx > x + width - charWidth) {
          cx = x + indent;
          cy += lineHeight;
        }
      }
    }
  }

  public void loadBackground(int index)
  {
    int[] colors = { 8958160, 2130064, 11900245, 13815984, 13616273 };

    // A negative background id clears the backdrop. The width of -1 makes drawGameScreen skip the
    // tiles.
    if (this.world.mapAssets[8] < 0) {
      this.bgImage = null;
      this.bgTileWidth = -1;
      this.bgColor = 0;
      collectGarbage();
      return;
    }
    try {
      this.bgImage = Image.createImage(new StringBuffer().append("/data/pic/b/").append(this.world.mapAssets[8]).append(".png").toString());
      this.bgTileWidth = (short)this.bgImage.getWidth();
      // The id also picks the fill colour from the five-entry table, and the map index picks the
      // ground offset from the earth table. An exception is only printed and can leave some of
      // these fields already updated.
      this.bgColor = colors[this.world.mapAssets[8]];
      this.world.groundOffset = this.world.loadTable("/data/dat/earth.data")[index];
    } catch (Exception e) {
      System.out.println("image create error ");
    }
  }

  public void drawUpgradePage()
  {
    drawBackground();

    drawPanel(16, 48, 96, 64, 2);
    drawRoundFrame(114, 48, 110, 64, 8);
    drawPanel(16, 114, 208, 96, 0);
    drawPanel(16, 212, 208, 66, 1);
    drawMoney(this.world.money, 220, 10);
    this.graphics.setClip(19, 51, 90, 56);
    drawFrame(42, GameData.portraitIds[this.world.masterIndex], 109, 113, 40);

    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

    // skillLevel + 2 is shown as the level reached after upgrading.
    if (this.world.skillUpgradesLeft > 0)
    {
      drawText("有进步了啊", 115, 75, 36, this.textColor);
      drawText("要提升功力吗", 115, 100, 36, this.textColor);

      drawText(new StringBuffer().append("提升功力:").append(this.world.skillLevel + 2).append("成").toString(), 24, 120, 20, this.textColor);

      drawText(new StringBuffer().append("必杀次数:").append(this.world.skillCosts[4]).append("次").toString(), 24, 150, 20, this.textColor);
    }
    else
    {
      drawText("已达到", 115, 75, 36, this.textColor);
      drawText("最高级!", 115, 100, 36, this.textColor);

      drawText("当前功力:10成", 24, 120, 20, this.textColor);

      drawText("当前必杀:10次", 24, 150, 20, this.textColor);
    }

    if (this.world.skillUpgradesLeft > 0) {
      drawText("需求", 24, 212, 20, this.textColor);
      // As in drawWeaponSmith, unmet requirements blink and met ones stay steady.
      if ((this.world.skillShortfall[0] <= 0) || (this.world.tick / 2 % 2 != 0)) {
        drawDigits(133, 2, 80, 220, 20, 20);
        drawNumber(10, this.world.skillCosts[1], 128, 228, 20);
      }
      if ((this.world.skillShortfall[1] <= 0) || (this.world.tick / 2 % 2 != 0)) {
        drawFrame(44, 17, 96, 234, 20);
        drawNumber(10, this.world.skillCosts[2], 128, 246, 20);
      }
      if ((this.world.skillShortfall[2] <= 0) || (this.world.tick / 2 % 2 != 0))
        drawMoneyAt(this.world.skillCosts[3], 112, 270, 36);
    }
    if (this.world.checkSkillUpgrade() == 7) {
      drawButtons("ok", "cancel");
    } else {
      if ((this.world.skillUpgradesLeft > 0) && (this.world.tick / 2 % 2 != 0))
        drawOutlinedText("不能满足需求", 2, this.screenHeight - 2, 36, 16777215, this.textColor);

      drawButtons("", "cancel");
    }
  }

  public void drawStringsByIndex(String[] strings, int x, int y, int lineHeight, int anchor, int color, byte[] indexes)
  {
    this.graphics.setColor(color);
    for (int i = 0; i < indexes.length; i++)
      this.graphics.drawString(strings[indexes[i]], x, y + i * lineHeight, anchor);
  }

  public void drawStringRange(String[] strings, int x, int y, int lineHeight, int anchor, int color, int from, int to)
  {
    this.graphics.setColor(color);

    for (int i = from; i < to; i++)
      this.graphics.drawString(strings[i], x, y + (i - from) * lineHeight, anchor);
  }

  public void drawPotionShop()
  {
    String[] descriptions = { 
      new StringBuffer().append("生命回复").append(this.world.potionTable[(this.world.potionStride * 0 + 4)]).append("%").toString(), 
      new StringBuffer().append("生命回复").append(this.world.potionTable[(this.world.potionStride * 1 + 4)]).append("%").toString(), 
      "内力全满", 
      "生命内力全满" };

    byte unlocked = this.world.potionsUnlocked;
    byte selected = this.world.selectedPotion;

    if (this.world.heroIndex > 0) descriptions[0] = "速度提升";

    drawBackground();

    this.graphics.setClip(22, 0, this.screenWidth - 22, 51);
    drawHud();
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

    drawMoney(this.world.money, 220, 10);
    drawPanel(16, 48, 96, 64, 2);
    drawRoundFrame(114, 48, 110, 64, 8);

    this.graphics.setClip(19, 51, 90, 56);
    drawFrame(42, GameData.portraitIds[this.world.shopkeeper], 109, 113, 40);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

    int k = 0;

    for (int m = 0; m < 4; m++) {
      // potionTable rows are potionStride values long: [3] is an item id offset by 25, [4] a
      // recovery percent and [5] a price.
      k = this.world.potionTable[(this.world.potionStride * m + 3)] - 25;
      if (m == selected) {
        drawSelectedButton(18, 125 + m * 38, 206);
        drawFrame(44, k, 40, 156 + m * 38 - this.world.tick / 4 % 2, 36);
        drawOutlinedText(GameData.itemNames[k], 80, 154 + m * 38, 36, this.textColor, 16777215);
      }
      else {
        drawSmallButton(18, 125 + m * 38, 206);
        drawFrame(44, k, 40, 156 + m * 38, 36);
        drawText(GameData.itemNames[k], 80, 154 + m * 38, 36, this.textColor);
      }
      // Only the first potionsUnlocked rows show a price; the rest show a three-frame label from
      // set 43.
      if (m < unlocked)
        drawMoney(this.world.potionTable[(this.world.potionStride * m + 5)], 218, 148 + m * 38);
      else {
        drawDigits(127, 3, 155, 152 + m * 38, 36, 20);
      }
    }

    drawUpArrow(this.centerX, 127, 1);
    drawDownArrow(this.centerX, 272, 1);
    k = this.world.potionTable[(this.world.potionStride * selected + 3)] - 25;
    drawText(GameData.itemNames[k], 115, 75, 36, this.textColor);

    drawText(descriptions[selected], 115, 100, 36, this.textColor);
    drawButtons("ok", "cancel");
  }

  public void drawBuffShop()
  {
    String[] descriptions = { 
      new StringBuffer().append("攻击").append(this.world.buffTable[(this.world.buffStride * 0 + 5)]).append("%").toString(), 
      new StringBuffer().append("生命").append(this.world.buffTable[(this.world.buffStride * 1 + 5)]).append("%").toString(), 
      new StringBuffer().append("经验").append(this.world.buffTable[(this.world.buffStride * 2 + 5)]).append("%").toString(), 
      "内力无限" };

    byte selected = this.world.selectedBuff;
    // All panels are shifted down by this 56 px offset to leave room for the clipped HUD above.
    int i = 56;
    drawBackground();

    this.graphics.setClip(0, 0, this.screenWidth, 31 + i);
    drawHud();
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    drawPanel(8, 32 + i, 112, 64, 2);
    drawRoundFrame(8, 98 + i, this.screenWidth - 16, 64, 8);

    this.graphics.setClip(11, 35 + i, 90, 56);
    // buffTable rows keep a price at [3], a percent at [5] and a character id at [6], which picks
    // both the portrait and the name.
    drawFrame(42, GameData.portraitIds[this.world.buffTable[(this.world.buffStride * selected + 6)]], 101, 97 + i, 40);
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

    drawFrame(26, this.badgeDefs[selected][0], 30, 118 + i, 3);

    int k = this.world.buffTable[(this.world.buffStride * selected + 6)];

    drawOutlinedText(GameData.names[k], 118, 36 + i, 24, this.textColor, 16777215);
    drawText("一次任务内", 52, 100 + i, 20, this.textColor);

    drawText(descriptions[selected], 52, 120 + i, 20, this.textColor);
    drawText("花费:", 20, 140 + i, 20, this.textColor);
    drawMoneyAt(this.world.buffTable[(this.world.buffStride * selected + 3)], 72, 156 + i, 36);
    drawMoneyAt(this.world.money, 10, 174 + i, 36);
    drawButtons("ok", "cancel");
  }

  public void drawLevelUp()
  {
    drawGameScreen();
    drawSelectedButton((this.screenWidth - 102) / 2, 84, 102);
    drawText("等级提升", this.centerX, 114, 33, this.textColor);

    drawPanel(16, 116, 208, 146, 4);
    // Each row shows a stat label, the old value, an arrow frame and the new value.
    short[] labels = { 133, 102, 138, 98, 142 };
    for (int i = 0; i < labels.length; i++) {
      drawDigits(labels[i], 2, 24, 140 + i * 20, 36, 20);
      drawNumber(10, this.world.oldStats[i], 120, 135 + 20 * i, 40);

      drawFrame(26, 93, 150, 140 + 20 * i, 33);

      drawNumber(0, this.world.newStats[i], 200, 135 + 20 * i, 40);
    }

    drawNextPrompt(0, this.centerX, 252);
  }

  private void drawQuestStatus(int[] counts, int state, int index, int goal) {
    // While a quest is active, the kill-all notice and the count toward the goal are both drawn at
    // y 60; a finished quest shows its own line instead.
    if (state == 1) {
      if (this.world.killAll > 0) {
        drawOutlinedText("杀死全部敌人！", 3, 60, 20, this.textColor, 16777215);
      }
      if (index >= 0)
        drawOutlinedText(new StringBuffer().append(GameData.questTexts[4]).append(counts[index]).append("/").append(goal).toString(), 3, 60, 20, this.textColor, 1048575);
    }
    else if (state == 2)
    {
      drawOutlinedText("任务已完成！", 3, 60, 20, this.textColor, 1048575);
    }
  }

  private void drawKeyDigit(int digit, int x, int y)
  {
    // The key digit alternates between frame bases 70 and 80 every four ticks, so digit 5 flips
    // between frames 75 and 85.
    drawFrame(26, (this.world.tick / 4 % 2 == 0 ? 70 : 80) + digit, x, y, 3);
  }

  private void drawTradeDialog(int step)
  {
    switch (step)
    {
    // Step 0 opens two boxes beside the selected item row, with the tradeMode box highlighted 30
    // px lower per mode. Step 1 sets the quantity, step 2 confirms, and step 3 asks about changing
    // hero.
    case 0:
      {
        int top = 52 + 38 * (this.world.selectedItem - this.world.firstItem);
        drawFilledBox(140, top, 48, 28, 5);
        drawFilledBox(140, top + 30, 48, 28, 5);
        drawFilledBox(140, top + this.world.tradeMode * 30, 48, 28, 6);
        drawUpArrowAlt(164, top, 1);
        drawDownArrowAlt(164, top + 58, 1);
        drawText("卖出", 145, top + 2, 20, this.textColor);
        drawText("买入", 145, top + 32, 20, this.textColor);
        break;
      }
    case 1:
      {
      drawPanel(16, 48, 208, 148, 0);
      this.graphics.setColor(this.textColor);
      this.graphics.drawString("道具名称:", 20, 50, 20);
      this.graphics.drawString("现有数量:", 20, 80, 20);
      this.graphics.drawString(new StringBuffer().append(this.world.tradeMode == 0 ? "卖出" : "买入").append("数量:").toString(), 20, 110, 20);
      this.graphics.drawString("交易金额:", 20, 140, 20);

      drawFrame(44, this.world.selectedItem, 90, 81, 36);
      this.graphics.drawString(GameData.itemNames[this.world.selectedItem], 130, 79, 36);
      drawNumber(10, this.world.itemCounts[this.world.selectedItem], 127, 96, 36);
      drawNumber(20, this.world.tradeCount, 150, 127, 40);
      // Buying costs double: three items at a price of 10 show 30 when selling and 60 when buying.
      int price = this.world.tradeCount * this.world.tradePrice;
      if (this.world.tradeMode > 0) price *= 2;
      drawMoneyAt(price, 120, 156, 36);

      drawLeftArrowAlt(118, 122, 1);
      drawRightArrowAlt(170, 122, 1);
      break;
      }
    case 2:
      drawPanel(16, 130, this.screenWidth - 32, 100, 4);
      drawWrapped(new StringBuffer().append(this.world.tradeMode == 0 ? "卖出" : "买入").append(GameData.itemNames[this.world.selectedItem]).append(this.world.tradeCount).append("个").toString(), 20, 134, this.screenWidth - 40, 100, this.textColor);

      drawNextPrompt(5, this.centerX, 232);
      break;
    case 3:
      {
      String[] heroNames = { "风云", "秦琼", "杨林" };

      drawPanel(16, 80, this.screenWidth - 32, 100, 4);
      drawText(new StringBuffer().append("当前主角为").append(heroNames[this.world.heroIndex]).toString(), this.centerX, 100, 17, this.textColor);

      drawText("是否更换!", this.centerX, 130, 17, this.textColor);
      drawButtons("yes", "no");
      break;
      }
    default:
      break;
    }
  }

  public void drawPlay()
  {
    drawGameScreen();
  }

  public void loadZoneImage(int zone)
  {
    try
    {
      this.scrollImage = Image.createImage(new StringBuffer().append("/data/pic/z/").append(zone).append(".png").toString());
    } catch (Exception e) {
      // A missing zone picture also clears zoneImageShown, so drawCutscene does not draw the null
      // image.
      this.scrollImage = null;
      this.world.zoneImageShown = 0;
    }
  }

  public void clearZoneImage()
  {
    this.scrollImage = null;
    collectGarbage();
  }

  private void drawCutsceneParts(int sprite, int flip, int x, int y) {
    // Same part walk as drawPartRow, reading the part offsets and records from the world's
    // cutscene tables.
    short start = this.world.cutsceneOffsets[sprite];
    short end = this.world.cutsceneOffsets[(sprite + 1)];
    for (int i = start; i < end; i += 5) {
      drawRegionFrame(this.world.cutsceneParts[i], this.world.cutsceneParts[(i + 1)], x - this.world.cutsceneParts[(i + 2)] * this.flipTable[flip][2], y + this.world.cutsceneParts[(i + 3)], this.slotOffsets[flip][this.world.cutsceneParts[(i + 4)]], this.rowOrder[this.world.cutsceneParts[(i + 4)]]);
    }
  }

  public void drawCutscene() {
    fillScreen(this.world.cutsceneColor);
    drawOutlinedText(this.world.cutsceneTitles[this.world.cutsceneIndex], this.centerX, this.centerY - 20, 33, 16777148, 11029248);

    // The zone picture covers the screen from 0, 0, and the sprite is drawn at the fixed point
    // 100, 100 over it.
    if (this.world.zoneImageShown > 0) {
      this.graphics.drawImage(this.scrollImage, 0, 0, 20);
    }

    if (this.world.spriteShown > 0) {
      drawCutsceneParts(this.world.cutsceneSprite, 0, 100, 100);
    }

    if (this.world.skippable)
      drawText("0键跳过", this.centerX, this.screenHeight - 2, 33, 255);
  }

  public void drawProgressPage()
  {
    clearScreen();
    int step = this.world.loadStep;
    int[] colors = { 11793870, 16317364, 9368060, 365718 };

    drawWrapped(this.world.loadingText, 20, 60, this.screenWidth - 40, 100, colors[(step % colors.length)]);

    // Unlike the startup screen, both the text and the bar use step + 1. With a list of 8, step 3
    // shows 50% and a bar of percentOf(4, 8, 196) = 98 px.
    drawText(new StringBuffer().append("数据载入中").append((step + 1) * 100 / this.world.loadLists[this.world.loadListIndex].length).append("%").toString(), this.centerX, 277, 17, 16777215);

    fillRect(28, 239, percentOf(step + 1, this.world.loadLists[this.world.loadListIndex].length, 196), 26, 16295936);

    drawFrame(27, 33, this.centerX, this.screenHeight - 90, 17);
  }

  public void drawBubble(int frame, int x, int y)
  {
    // The bubble alternates between two background frames every four ticks, and its icon moves
    // between 10 and 6 px above the anchor point.
    if (this.world.tick / 4 % 2 == 0) {
      drawFrame(44, 45, x, y, 33);
      drawFrame(44, frame, x, y - 10, 33);
    }
    else {
      drawFrame(44, 46, x, y, 33);
      drawFrame(44, frame, x, y - 6, 33);
    }
  }

  public void drawEventPage()
  {
    byte hero = this.world.rewardHero;
    byte page = this.world.rewardPage;
    int k = 50;
    // Page 0 shows the item icon from set 44 and page 1 the hero portrait from set 42, both offset
    // by two frames per hero.
    short[][] sprites = { { 44, (short)(21 + hero * 2), (short)this.centerX, 61 }, { 42, (short)(1 + hero * 2), (short)this.centerX, 61 } };

    String[] heroNames = { "秦琼", "杨林" };
    String[] chapterNumbers = { "二", "五" };
    String[] itemTitles = { "秦琼马鞍", "杨林虎符" };
    String[] pages = new String[2];
    pages[0] = new StringBuffer().append("恭喜您获得贵重道具！|只要集满").append(5).append("个，就能获得这位【英雄】！").append("|推荐在第").append(chapterNumbers[hero]).append("章最后一个任务反复获得").toString();

    pages[1] = new StringBuffer().append("恭喜您获得【$").append(heroNames[hero]).append("$】！|在任务中可以使用了！|全新的武器，全新的必杀技|再次体验升级的快感吧！").toString();

    drawGameScreen();
    drawPanel(16, 90, this.screenWidth - 32, 30, 4);
    if (page == 0)
      drawText(itemTitles[hero], 20, 50 + k, 20, this.textColor);
    drawPanel(16, 80 + k, this.screenWidth - 32, 146, 4);
    // On page 1 the drawing below is clipped to the title panel until the clip is reset before the
    // text.
    if (page == 1) {
      this.graphics.setClip(16, 90, this.screenWidth - 32, 30);
    }
    if (page == 0)
      drawFrame(sprites[page][0], sprites[page][1], sprites[page][2], sprites[page][3] + 42, 3);
    else if (page == 1) {
      drawFrame(sprites[page][0], sprites[page][1], sprites[page][2], sprites[page][3] + 42, 3);
    }
    drawFrame(26, 96, 160, 112, 33);
    // Token counts are read at hero * 2, so hero 1 reads entry 2.
    drawNumber(0, this.world.tokenCounts[(hero * 2)], 155, 110, 40);
    drawNumber(10, 5, 168, 110, 36);

    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    drawWrapped(pages[page], 20, 82 + k, this.screenWidth - 40, 100, this.textColor);

    drawNextPrompt(0, this.centerX, 216 + k);
  }

  public void drawBottomText()
  {
    clearScreen();
    drawSprites(this.world.sceneSprites, 0, 0);

    drawPanel(8, 182, this.screenWidth - 16, 80, 0);

    drawWrapped(this.world.sceneText, 10, 184, this.screenWidth - 20, 100, this.textColor);
    // The two frames from 159 are drawn bottom-left anchored 40 px from the right edge.
    drawDigits(159, 2, this.screenWidth - 40, this.screenHeight, 36, 20);
  }

  public void drawStatus(int kind, int amount, int shown, int x, int y, int anchor)
  {
    // Kind 0 shows gained experience and kind 1 a money-limit notice; nothing is drawn unless
    // shown is positive.
    if (shown > 0) {
      switch (kind) {
      case 0:
        drawText(new StringBuffer().append("经验+").append(amount).toString(), x, y, anchor, this.textColor);
        break;
      case 1:
        drawText("金钱上限不足！", x, y, anchor, this.textColor);
        break;
      default:
        break;
      }
    }
  }

  public void openWebsite()
  {
    try {
      // Asks the MIDlet to open a fixed web address through platformRequest; if the platform
      // cannot, the exception is only printed.
      this.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
    }
    catch (ConnectionNotFoundException e) {
      e.printStackTrace();
    }
  }

  public void voidAction()
  {
  }

  public void drawExitConfirm()
  {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    this.graphics.setColor(16777215);
    // Anchors 0x20 | 1 (bottom, centred), 4 | 0x20 (bottom-left) and 8 | 0x20 (bottom-right) place
    // the question and the two answers in the soft-key corners.
    this.graphics.drawString("确认退出？", this.centerX, this.centerY, 0x20 | 1);
    this.graphics.drawString("否", 2, this.screenHeight - 2, 4 | 0x20);
    this.graphics.drawString("是", this.screenWidth - 2, this.screenHeight - 2, 8 | 0x20);
  }
}

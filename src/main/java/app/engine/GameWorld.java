/*
 * GameWorld holds the whole game's state and advances it one tick at a time. GameCanvas calls
 * update, draw and the key handlers: update and handleKeyDown dispatch on the byte state, and draw
 * hands the current state to a matching ByteStream method. Every state change except resume goes
 * through setState, which zeroes tick, so the many tick thresholds count from entering the state.
 * Play runs through map loading, the hero and unit updates, hits, kills and quests, and reward
 * screens chain through afterReward. Progress lives in plain fields and arrays that save and load
 * write to and read from the record store in one fixed order.
 */
package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/** The game logic: one state machine ticked by GameCanvas, drawing through ByteStream. */
public class GameWorld
{
  // States. 0, 1, 10 and 37 are the ones GameCanvas.hideNotify does not pause.
  public static final byte SPLASH = 0;
  public static final byte LOADING = 1;
  public static final byte SOUND = 2;
  public static final byte LOGO = 3;
  public static final byte TITLE = 4;
  public static final byte MENU = 5;
  public static final byte CONFIRM_NEW = 6;
  public static final byte SETTINGS = 7;
  public static final byte HELP = 8;
  public static final byte ABOUT = 9;
  public static final byte MAP_LOADING = 10;
  public static final byte MORE_GAMES = 11;
  public static final byte PORTAL = 12;
  public static final byte EXIT_CONFIRM = 13;
  public static final byte STORY = 14;
  public static final byte CHAPTERS = 15;
  public static final byte HEROES = 16;
  public static final byte PLAY = 17;
  public static final byte DIALOG = 18;
  public static final byte TUTORIAL = 19;
  public static final byte DEATH = 20;
  public static final byte MINI_MAP = 21;
  public static final byte STATUS = 22;
  public static final byte QUESTS = 23;
  public static final byte SMITH = 24;
  public static final byte MASTER = 25;
  public static final byte POTIONS = 26;
  public static final byte BUFFS = 27;
  public static final byte REWARD = 28;
  public static final byte LEVEL_UP = 29;
  public static final byte TOKEN = 30;
  public static final byte CUTSCENE = 31;
  public static final byte SCENE = 32;
  public static final byte CREDITS = 33;
  /**
   * The numbers jump from 33 to 37; states are only compared by value in the switches, so the gap
   * needs no entries.
   */
  public static final byte PAUSE = 37;

  // Game codes from GameCanvas.mapKeyCode.
  static final int UP = 0;
  static final int DOWN = 1;
  static final int LEFT = 2;
  static final int RIGHT = 3;
  static final int FIRE = 4;
  static final int SOFT_LEFT = 5;
  static final int SOFT_RIGHT = 6;
  static final int KEY_SPECIAL = 12;
  static final int KEY_FINISH = 13;
  static final int KEY_MAP = 14;

  /**
   * MATERIAL indexes the upgrade material in itemCounts; TOKEN_ITEM is the lowest reward item that
   * handIn treats as a hero token instead of adding it to itemCounts.
   */
  static final int MATERIAL = 17;
  static final int TOKEN_ITEM = 21;
  /**
   * Only gains are capped at MONEY_MAX; spending subtracts with no lower clamp, so each purchase
   * checks the money first.
   */
  static final int MONEY_MAX = 99999;

  ByteStream canvas;
  Random random = new Random();

  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int centerY;
  /**
   * The LOADING state reads its length and entries, so it has to be assigned before LOGO moves on.
   */
  public int[] menuIndexes;
  /**
   * Zeroed by setState and raised once per update; STORY reveals tick / 2 characters of its text.
   */
  public int tick;
  public byte state = SPLASH;
  /**
   * The state that resume() returns to; playKey sets it to PLAY before opening the pause menu.
   */
  public byte resumeState;
  public int slowFrames;
  public int scrollOffset;
  /**
   * Bits 0-3 are set by handleKeyDown and cleared by handleKeyUp; it is zeroed wherever control is
   * taken away, so the hero does not keep walking afterwards.
   */
  int keysHeld;

  // Front end.
  public int loadStep;
  public String loadingText = "";
  public int mainMenuIndex;
  /**
   * Ranges 0-9; applyVolume scales it to the player's 0-100 level.
   */
  public int volume = 5;
  boolean soundOn;
  Player music;
  /**
   * MENU or PAUSE: the state that SETTINGS and HELP return to on the right soft key.
   */
  byte settingsReturn;
  public byte helpPage;
  public int helpPageCount = 5;
  public String[] helpLines = { "操作说明", "2键/上:向上走", "8键/下:向下走", "4键/左:向左走", "6键/右:向右走",
    "左软键:暂停  右软键:状态", "0键:小地图", "战斗", "5键:攻击，连按最多四连击", "7键:特殊攻击，消耗内力",
    "9键:必杀，能量满或有必杀次数", "连击越多能量涨得越快", "重击会让画面震动", "1、3、*、#键:使用药品",
    "击败敌人获得经验和金钱", "任务", "找头顶有卷轴的李靖接任务", "任务地点在小地图上闪烁", "完成后倒计时返回大本营",
    "回到大本营找李靖交任务", "头顶有问号表示可以交任务", "完成最后一个任务本章结束", "已完成的任务可以再接",
    "状态菜单中可以放弃任务", "任务奖励经验、金钱和道具", "大本营", "铁匠:升级武器", "师父:提升功力和必杀次数", "药铺:购买药品",
    "商人:购买一次任务内的增益", "升级需要等级、精铁和金钱", "状态菜单里可以买卖道具", "买入价格是卖出的两倍",
    "稻草人可以用来练习攻击", "英雄", "集齐5个信物获得英雄", "秦琼马鞍在第二章获得", "杨林虎符在第五章获得", "获得的英雄会在任务中助战",
    "也可以在任务前更换主角", "进度在交任务和章末保存" };
  /**
   * The startup steps go through these tips in order; a map load picks one at random.
   */
  String[] loadingTips = { "提示：连按5键可以打出四连击。", "提示：能量满时按9键发动必杀。",
    "提示：按0键查看小地图。", "提示：铁匠可以升级武器。", "提示：集齐信物可以获得新英雄。" };
  public String[] creditLines = { "全剧终", "", "策划", "示例工作室", "", "程序", "示例工作室", "", "美术",
    "示例工作室", "", "音乐", "示例工作室", "", "感谢您的支持！" };

  // Pause menu.
  public int visibleRows = 4;
  /**
   * With firstRow and visibleRows it scrolls the five pause rows (0-4) through a four-row window.
   */
  public int selectedRow;
  public int firstRow;
  /**
   * 0 means no question is open, 1 asks about going back to the base camp, 2 asks about going back
   * to the main menu.
   */
  public int confirmLeave;

  // Progress.
  public int chapter;
  /**
   * Per chapter: -1 locked, 0 open, 1 cleared; newGame opens only chapter 0 and handIn opens the
   * next chapter after a clear.
   */
  public int[] chapterStates = new int[10];
  /**
   * Per chapter, how many of its three quests have been handed in (0-3); loadQuests derives the
   * board from it.
   */
  int[] questDone = new int[10];
  public int heroIndex;
  /**
   * Zero-based; screens and upgrade checks use level + 1.
   */
  public int[] heroLevels = new int[3];
  int[] heroExp = new int[3];
  public int money;
  public int[] itemCounts = new int[24];
  public int[] tokenCounts = new int[3];
  /**
   * 0 means unlocked; hero 0 starts unlocked and handIn unlocks the others from their tokens.
   */
  public int[] heroLocked = { 0, 1, 1 };
  /**
   * Per hero, the weapon grade 0-6; weaponRow turns it into bonuses.
   */
  public int[] weaponIds = new int[3];
  public int skillLevel;
  public boolean tutorialDone;
  boolean tutorialAsked;
  boolean hasSave;

  // Story, chapter select, hero select, cut scenes.
  public String storyText = "";
  /**
   * The chapter highlighted on the chapter map; moving it also changes chapter.
   */
  public int cursorNode;
  public int mapLabelTicks;
  public int heroPage;
  public byte heroCursor;
  public int heroCount = 3;
  public int[] heroPreviewIds = { 7, 14, 18 };
  /**
   * The hero shown on the hero select screen, with its position set by openHeroes and by the
   * entrance.
   */
  public Widget heroPreview = new Widget(0, 120, 200);
  boolean heroChangeOnly;
  public String[] cutsceneTitles = GameData.chapterTitles;
  public int cutsceneIndex;
  public int cutsceneColor;
  public int zoneImageShown;
  public int spriteShown;
  public int cutsceneSprite;
  public short[] cutsceneOffsets = GameData.partOffsets;
  public short[] cutsceneParts = GameData.partData;
  public boolean skippable;
  public String sceneText = "";
  public Widget[] sceneSprites;
  public int chapterEndTicks;

  // Map loading.
  public int[][] loadLists = { { 0, 1, 2, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6 } };
  public int loadListIndex;
  /**
   * Filled at load step 0: 0 tile set, 1 enemy kind, 2 enemy count, 3 boss flag, 4-7 values cycled
   * from chapter and map, 8 background.
   */
  public int[] mapAssets = new int[9];
  public boolean mapLoaded;
  public int transitionTicks;
  /**
   * The map and spawn point that the next map load uses, set by startMapLoad and leaveMap.
   */
  int nextMap;
  int spawnX = 100;
  int spawnY = 240;

  // Play.
  public int mapId;
  /**
   * 1 for the base camp, 2 for the other maps; 0 before the first load, so nothing is freed then.
   */
  public int tileSet;
  public int groundOffset;
  public int viewX;
  public int viewY;
  public Unit hero;
  /**
   * Enemies come first and the partner, if any, last; on the base camp the only unit is the
   * scarecrow.
   */
  public Unit[] units = new Unit[0];
  public int partnerIndex = -1;
  public short[][] npcs;
  /**
   * Recomputed every tick of play; -1 means no NPC is close enough to talk to.
   */
  public int talkingNpc = -1;
  public boolean exitsOpen;
  /**
   * The number of enemies still alive on a map other than the base camp when no item quest runs,
   * otherwise 0.
   */
  public int killAll;
  /**
   * Effects in three layers, each list updated by updateEffects and emptied when a map loads.
   */
  public Vector groundEffects = new Vector();
  public Vector actorEffects = new Vector();
  public Vector overlayEffects = new Vector();
  /** NPCs' bodies, items on the ground (type 3, under the units) and waves (type 1, over them). */
  public Widget[] actors = new Widget[16];
  /**
   * -1 marks a free slot, 1 a wave and 3 an NPC or an item on the ground.
   */
  public byte[] actorTypes = new byte[16];
  /**
   * For a wave its remaining ticks, for a ground item its item index, and -1 for an NPC, which can
   * therefore never be picked up.
   */
  int[] actorItems = new int[16];
  public Widget overlaySprite = new Widget(31, 120, 200);
  /**
   * Fifteen rows of five ints: id (-1 when free), value, screen x, screen y, crit flag.
   */
  public int[] damageNumbers = new int[75];
  public byte damageCount;
  /**
   * Rows of id, 0, screen x, screen y, colour; floatStrings holds each row's text at the row's
   * first index.
   */
  public int[] floatTexts = new int[75];
  public byte floatTextCount;
  public String[] floatStrings = new String[75];
  /**
   * Ticks left per row: 0-14 for damageNumbers, 15-29 for floatTexts.
   */
  int[] rowLife = new int[30];
  /**
   * Hits in a row by the hero; comboTimer holds it for 20 ticks after a hit, then comboFade counts
   * 30 more before it resets.
   */
  public int combo;
  public int comboTimer;
  public int comboFade;
  /**
   * 0-100; at 100 the finishing move can be used for free.
   */
  public int energy;
  /**
   * Per hero, the power the special attack spends; maxPower is the current hero's cap.
   */
  public int[] powers = new int[3];
  public int maxPower;
  /**
   * Refilled to maxCharges (skillLevel + 1) whenever a quest is accepted.
   */
  public int specialCharges;
  public int maxCharges = 1;
  public int keyHintCount;
  public int shakeTicks;
  /**
   * Counts down while the finishing move's frozen screen lasts; -1 means no freeze.
   */
  public int freezeTimer = -1;
  public int flashTicks;
  public int softKeyMode;
  public int agility;
  public int luck;
  /**
   * The attack chain: attackTicks counts the current blow, attackStep is its place in the chain
   * (0-3), and attackQueued holds a press made during a blow.
   */
  int attackTicks;
  int attackStep;
  boolean attackQueued;
  /**
   * Ticks left of double walking speed from the speed potion.
   */
  int speedTicks;
  int levelUps;
  /**
   * Level (shown one-based), attack, defense, agility and luck, before and after a level up, for
   * the level up screen.
   */
  public int[] oldStats = new int[5];
  public int[] newStats = new int[5];

  // Tutorial: play steps 1-7; the tutorial screen shows hint 0 (the question) or a step's popup.
  public int tutorialStep = -1;
  public byte[] tutorialShown = new byte[8];
  /**
   * A positive value is the play step that showTutorial starts next; a negative value is the step
   * that waits for its popup to close.
   */
  int pendingTutorial;

  // Dialog.
  public int dialogId;
  public int dialogLine;
  public int leftPortrait;
  public int leftName;
  public int rightPortrait;
  public int rightName;
  /**
   * The index in npcs of the NPC being talked to; its service opens when the dialog ends.
   */
  int dialogNpc;

  // Quests.
  public int questState = -1;
  public int activeQuest = -1;
  /**
   * The map where the quest takes place: activeQuest + 1.
   */
  public int questMapId = -1;
  public int questNpcIndex = -1;
  public int questGoal;
  /**
   * 0 counts kills, 1 counts the quest item, -1 is the boss quest, whose goal is checked another
   * way.
   */
  public int questItemIndex = -1;
  public int[] questCounts = new int[2];
  /**
   * Ticks before a done quest takes the hero back to the base camp; 0 means off.
   */
  public int returnTimer;
  public int questView;
  public String[] questTitles = new String[3];
  public int[] questStates = new int[3];
  public int selectedQuest;
  public int firstQuest;
  public int questRows = 3;
  public int questGiver;
  /**
   * Quest index, goal, experience, money.
   */
  public int[] questRewards = new int[4];
  public int rewardItem = -1;
  int questItem;
  /**
   * While bannerTick is below bannerLength, play draws a title banner chosen by bannerTextIndex.
   */
  public int bannerTick;
  public int bannerLength;
  public int bannerTextIndex;
  public byte rewardHero;
  public byte rewardPage;
  boolean tokenPending;
  boolean tokenUnlocked;
  boolean chapterEndPending;

  // Status menu and trade.
  public byte statusTab;
  public int heroTabIndex;
  public String[] bonusTexts = new String[12];
  /**
   * Partner bonuses in rows of four (hp, attack, power, experience); partnerBonus reads row 0 or
   * row 2, and row 1 is zero.
   */
  int[] heroBonus = { 10, 5, 10, 5, 0, 0, 0, 0, 5, 10, 5, 10 };
  public int selectedItem;
  public int firstItem;
  public int itemRows = 4;
  public int tradeStep = -1;
  public int tradeMode;
  public int tradeCount;
  public int tradePrice;
  public int confirmAbandon;
  /**
   * Its 21 entries bound the status tab's item list, so the three tokens past index 20 can never
   * be selected for trade.
   */
  int[] itemPrices = { 25, 75, 60, 150, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 50, 40, 20, 15, 30 };

  // Base camp services.
  public int[] weaponStats = new int[8];
  public int[] nextWeaponStats = new int[8];
  public int weaponLevel;
  public int nextWeaponLevel;
  public int[] weaponShortfall = new int[3];
  public int masterIndex;
  public int skillUpgradesLeft;
  public int[] skillCosts = new int[5];
  public int[] skillShortfall = new int[3];
  public int shopkeeper;
  /** Per potion: its key, its effect, 0, its item + 25, its percent, its price. */
  public int[] potionTable = { 10, 0, 0, 25, 30, 50, 11, 1, 0, 26, 80, 150, 15, 2, 0, 27, 100, 120, 16, 3, 0, 28, 100,
    300 };
  public int potionStride = 6;
  /**
   * How many of the four potions, from the top, can be bought; startSession derives it from the
   * highest open chapter.
   */
  public byte potionsUnlocked = 2;
  public byte selectedPotion;
  /** Per buff: its badge, 0, 0, its price, 0, its percent, who sells it. */
  public int[] buffTable = { 0, 0, 0, 200, 0, 20, 9, 1, 0, 0, 200, 0, 30, 9, 2, 0, 0, 300, 0, 50, 9, 3, 0, 0, 500,
    0, 0, 7 };
  public int buffStride = 7;
  public byte selectedBuff;
  /**
   * 1 while a buff is bought; endQuest and startSession clear them, so each buff lasts one quest.
   */
  public int[] badgeFlags = new int[4];

  // Mini map.
  public int currentNode;
  public int mapScrollX;
  public int mapScrollY;
  /**
   * Negative scroll limits: the mini map's scroll stays between these and 0.
   */
  public int mapMaxX = -120;
  public int mapMaxY = -40;

  /**
   * Every actor slot starts as a widget on animation 29 and is marked free; load(false) only tells
   * whether a save exists.
   */
  public GameWorld(ByteStream canvas, int width, int height)
  {
    this.canvas = canvas;
    this.screenWidth = width;
    this.screenHeight = height;
    this.centerX = width / 2;
    this.centerY = height / 2;
    for (int i = 0; i < 16; i++)
    {
      this.actors[i] = new Widget(29, 0, 0);
      this.actorTypes[i] = -1;
    }
    this.overlaySprite.hidden = true;
    for (int i = 0; i < 12; i++)
    {
      // bonusTexts holds the partner bonuses as shown text, such as "+10%".
      this.bonusTexts[i] = new StringBuffer().append("+").append(this.heroBonus[i]).append("%").toString();
    }
    clearRows();
    this.hasSave = load(false);
  }

  /**
   * Zeroing tick restarts every threshold that counts from the start of a state.
   */
  void setState(byte state)
  {
    this.state = state;
    this.tick = 0;
  }

  /** One tick of the current state. */
  public void update()
  {
    this.tick++;
    this.scrollOffset++;
    // A boss's death sets 15 slow frames; they are counted down here whatever the state.
    if (this.slowFrames > 0)
    {
      this.slowFrames--;
    }
    switch (this.state)
    {
    case SPLASH:
      // The splash holds for 80 ticks and then asks about sound.
      if (this.tick >= 80)
      {
        setState(SOUND);
      }
      break;
    case LOGO:
      if (this.tick >= 45)
      {
        // The frames held so far are freed before the menu's frame sets are loaded one by one.
        this.canvas.freeFramesAndCollect(0);
        this.loadStep = 0;
        setState(LOADING);
      }
      break;
    case LOADING:
      // One frame set per tick, so the loading screen and its tip can redraw between steps.
      if (this.loadStep < this.menuIndexes.length)
      {
        this.loadingText = this.loadingTips[this.loadStep % this.loadingTips.length];
        this.canvas.loadFrames(this.menuIndexes[this.loadStep]);
        this.loadStep++;
      }
      else
      {
        setState(TITLE);
      }
      break;
    case CHAPTERS:
      this.mapLabelTicks++;
      break;
    case HEROES:
      this.heroPreview.update();
      // The walk-in plays for 12 ticks, then the attack animation; tick is not reset at page 3, so
      // the strike shows from tick 12 to tick 30 (18 ticks) before enterChapter.
      if ((this.heroPage == 2) && (this.tick >= 12))
      {
        this.heroPage = 3;
        this.heroPreview.play(this.heroIndex * 5 + 2, true);
      }
      else if ((this.heroPage == 3) && (this.tick >= 30))
      {
        enterChapter();
      }
      break;
    case CUTSCENE:
      // The cut scene can be skipped only after 10 ticks and gives way to the scene by itself at
      // 60.
      this.skippable = this.tick >= 10;
      this.spriteShown = this.tick >= 10 ? 1 : 0;
      if (this.tick >= 60)
      {
        startScene();
      }
      break;
    case MAP_LOADING:
      loadMapStep();
      break;
    case PLAY:
      updatePlay();
      break;
    case DEATH:
      // The death screen returns to the base camp by itself after 30 ticks; fire can cut this
      // short after 10.
      this.flashTicks++;
      if (this.flashTicks >= 30)
      {
        returnToBase();
      }
      break;
    default:
      break;
    }
  }

  /** Draws the current state through the canvas. */
  public void draw()
  {
    switch (this.state)
    {
    case SPLASH: this.canvas.drawSplash(); break;
    case LOADING: this.canvas.drawStartupLoading(); break;
    case SOUND: this.canvas.drawSoundPrompt(); break;
    case LOGO: this.canvas.drawLogo(); break;
    case TITLE: this.canvas.drawTitle(); break;
    case MENU: this.canvas.drawMainMenu(); break;
    case CONFIRM_NEW: this.canvas.drawNewGameConfirm(); break;
    case SETTINGS: this.canvas.drawSettings(); break;
    case HELP: this.canvas.drawHelp(); break;
    case ABOUT: this.canvas.drawAbout(); break;
    case MAP_LOADING: this.canvas.drawProgressPage(); break;
    case MORE_GAMES: this.canvas.drawMoreGames(); break;
    case PORTAL: this.canvas.drawPortal(); break;
    case EXIT_CONFIRM: this.canvas.drawExitConfirm(); break;
    case STORY: this.canvas.drawStory(); break;
    case CHAPTERS: this.canvas.drawChapterSelect(); break;
    case HEROES: this.canvas.drawHeroSelect(); break;
    case PLAY:
      this.canvas.drawPlay();
      // The map title or quest banner is drawn over play while bannerTick is below bannerLength.
      if (this.bannerTick < this.bannerLength)
      {
        this.canvas.drawTitleBanner();
      }
      break;
    case DIALOG: this.canvas.drawDialog(); break;
    case TUTORIAL: this.canvas.drawTutorial(); break;
    case DEATH: this.canvas.drawDeath(); break;
    case MINI_MAP: this.canvas.drawMiniMap(); break;
    case STATUS: this.canvas.drawStatusMenu(); break;
    case QUESTS: this.canvas.drawQuestBoard(); break;
    case SMITH: this.canvas.drawWeaponSmith(); break;
    case MASTER: this.canvas.drawUpgradePage(); break;
    case POTIONS: this.canvas.drawPotionShop(); break;
    case BUFFS: this.canvas.drawBuffShop(); break;
    case REWARD: this.canvas.drawQuestReward(); break;
    case LEVEL_UP: this.canvas.drawLevelUp(); break;
    case TOKEN: this.canvas.drawEventPage(); break;
    case CUTSCENE: this.canvas.drawCutscene(); break;
    case SCENE: this.canvas.drawBottomText(); break;
    case CREDITS: this.canvas.drawCredits(); break;
    case PAUSE: this.canvas.drawPauseMenu(); break;
    default: this.canvas.clearScreen(); break;
    }
  }

  public void handleKeyUp(int code)
  {
    if ((code >= 0) && (code <= 3))
    {
      // Only the four directions are tracked as held; every other key acts once, on its press.
      this.keysHeld &= ~(1 << code);
    }
  }

  /** Pauses what runs in the background: held keys are let go and the music stops. */
  public void pauseGame()
  {
    this.keysHeld = 0;
    try
    {
      if (this.music != null)
      {
        this.music.stop();
      }
    }
    catch (Exception e)
    {
    }
  }

  public void openPauseMenu()
  {
    this.selectedRow = 0;
    this.firstRow = 0;
    this.confirmLeave = 0;
    setState(PAUSE);
  }

  public void handleKeyDown(int code)
  {
    if ((code >= 0) && (code <= 3))
    {
      this.keysHeld |= 1 << code;
    }
    // Fire and the left soft key both confirm.
    boolean ok = (code == FIRE) || (code == SOFT_LEFT);
    switch (this.state)
    {
    case SOUND:
      if (ok || (code == SOFT_RIGHT))
      {
        // The right soft key turns sound off; playMusic then returns at once, and music stays
        // null.
        this.soundOn = ok;
        playMusic();
        setState(LOGO);
      }
      break;
    case TITLE:
      // For the first 22 ticks, fire is ignored on the title.
      if ((code == FIRE) && (this.tick > 22))
      {
        setState(MENU);
      }
      break;
    case MENU:
      menuKey(code, ok);
      break;
    case CONFIRM_NEW:
      if (ok)
      {
        // A new game over an existing save first deletes it, so hasSave is false afterwards.
        deleteSave();
        newGame();
      }
      else if (code == SOFT_RIGHT)
      {
        setState(MENU);
      }
      break;
    case SETTINGS:
      if ((code == LEFT) && (this.volume > 0))
      {
        this.volume--;
        applyVolume();
      }
      else if ((code == RIGHT) && (this.volume < 9))
      {
        this.volume++;
        applyVolume();
      }
      else if (code == SOFT_RIGHT)
      {
        setState(this.settingsReturn);
      }
      break;
    case HELP:
      if (code == LEFT)
      {
        // Adding count - 1 steps back with wrap-around: from page 0 of 5 it goes to page 4.
        this.helpPage = (byte)((this.helpPage + this.helpPageCount - 1) % this.helpPageCount);
      }
      else if (code == RIGHT)
      {
        this.helpPage = (byte)((this.helpPage + 1) % this.helpPageCount);
      }
      else if (code == SOFT_RIGHT)
      {
        setState(this.settingsReturn);
      }
      break;
    case ABOUT:
      if (code == SOFT_RIGHT)
      {
        setState(MENU);
      }
      break;
    case MORE_GAMES:
      if (code == FIRE)
      {
        this.canvas.openWebsite();
        setState(PORTAL);
      }
      else if (code == SOFT_RIGHT)
      {
        setState(MENU);
      }
      break;
    case PORTAL:
      if (code == FIRE)
      {
        setState(MENU);
      }
      break;
    case EXIT_CONFIRM:
      if (code == SOFT_LEFT)
      {
        setState(MENU);
      }
      else if (code == SOFT_RIGHT)
      {
        // The right soft key confirms leaving.
        this.canvas.exitGame();
      }
      break;
    case PAUSE:
      pauseKey(code, ok);
      break;
    case STORY:
      if ((code == FIRE) || (code == KEY_MAP))
      {
        // The first press shows the whole text at once by moving tick to length * 2; a press after
        // that goes on to the chapter map.
        if (this.tick / 2 < this.storyText.length())
        {
          this.tick = this.storyText.length() * 2;
        }
        else
        {
          openChapters();
        }
      }
      break;
    case CHAPTERS:
      chapterKey(code, ok);
      break;
    case HEROES:
      heroKey(code, ok);
      break;
    case CUTSCENE:
      // KEY_MAP skips the cut scene once skippable, after 10 ticks.
      if ((code == KEY_MAP) && this.skippable)
      {
        startScene();
      }
      break;
    case SCENE:
      if ((code == FIRE) || (code == SOFT_RIGHT))
      {
        this.canvas.clearZoneImage();
        startMapLoad(0, 100, 240);
      }
      break;
    case CREDITS:
      if (code == SOFT_RIGHT)
      {
        setState(MENU);
      }
      break;
    case PLAY:
      playKey(code);
      break;
    case DIALOG:
      if (code == FIRE)
      {
        nextDialogLine();
      }
      break;
    case TUTORIAL:
      tutorialKey(code, ok);
      break;
    case DEATH:
      if ((code == FIRE) && (this.flashTicks >= 10))
      {
        returnToBase();
      }
      break;
    case MINI_MAP:
      miniMapKey(code);
      break;
    case STATUS:
      statusKey(code, ok);
      break;
    case QUESTS:
      questKey(code, ok);
      break;
    case SMITH:
      // checkWeaponUpgrade refills nextWeaponStats before upgradeWeapon reads it, and only 7
      // (level, material and money all met) lets the upgrade go through.
      if (ok && (checkWeaponUpgrade() == 7))
      {
        upgradeWeapon();
      }
      else if (code == SOFT_RIGHT)
      {
        setState(PLAY);
      }
      break;
    case MASTER:
      if (ok && (checkSkillUpgrade() == 7))
      {
        upgradeSkill();
      }
      else if (code == SOFT_RIGHT)
      {
        setState(PLAY);
      }
      break;
    case POTIONS:
      potionKey(code, ok);
      break;
    case BUFFS:
      buffKey(code, ok);
      break;
    case REWARD:
      // The reward page needs a confirm key; the level up and token pages take fire or KEY_MAP.
      if (ok)
      {
        afterReward();
      }
      break;
    case LEVEL_UP:
      if ((code == FIRE) || (code == KEY_MAP))
      {
        afterReward();
      }
      break;
    case TOKEN:
      if ((code == FIRE) || (code == KEY_MAP))
      {
        tokenPageDone();
      }
      break;
    default:
      break;
    }
  }

  void menuKey(int code, boolean ok)
  {
    if (code == LEFT)
    {
      // Six entries wrap around: adding 5 modulo 6 steps one back, so 0 becomes 5.
      this.mainMenuIndex = (this.mainMenuIndex + 5) % 6;
    }
    else if (code == RIGHT)
    {
      this.mainMenuIndex = (this.mainMenuIndex + 1) % 6;
    }
    else if (code == SOFT_RIGHT)
    {
      setState(EXIT_CONFIRM);
    }
    else if (ok)
    {
      // Settings and help opened here return to the main menu.
      this.settingsReturn = MENU;
      switch (this.mainMenuIndex)
      {
      case 0:
        if (this.hasSave)
        {
          setState(CONFIRM_NEW);
        }
        else
        {
          newGame();
        }
        break;
      case 1:
        // Continue starts the story only when a save could be read and applied; otherwise the menu
        // stays.
        if (load(true))
        {
          openStory();
        }
        break;
      case 2: setState(SETTINGS); break;
      case 3:
        this.helpPage = 0;
        setState(HELP);
        break;
      case 4: setState(ABOUT); break;
      default: setState(MORE_GAMES); break;
      }
    }
  }

  void pauseKey(int code, boolean ok)
  {
    // While a question is open, only confirm and the right soft key count.
    if (this.confirmLeave > 0)
    {
      if (ok)
      {
        if (this.confirmLeave == 1)
        {
          resumeMusic();
          returnToBase();
        }
        else
        {
          // Going to the main menu reads the save back in, so progress since the last save is
          // dropped; a null hero makes pause row 3 resume instead of asking.
          this.hasSave = load(true);
          this.hero = null;
          resumeMusic();
          setState(MENU);
        }
        this.confirmLeave = 0;
      }
      else if (code == SOFT_RIGHT)
      {
        this.confirmLeave = 0;
      }
      return;
    }
    // Five rows, 0 to 4, with no wrap at either end.
    if ((code == UP) && (this.selectedRow > 0))
    {
      this.selectedRow--;
    }
    else if ((code == DOWN) && (this.selectedRow < 4))
    {
      this.selectedRow++;
    }
    else if (code == SOFT_RIGHT)
    {
      resume();
    }
    else if (ok)
    {
      this.settingsReturn = PAUSE;
      switch (this.selectedRow)
      {
      case 0: resume(); break;
      case 1: setState(SETTINGS); break;
      case 2:
        this.helpPage = 0;
        setState(HELP);
        break;
      case 3:
        // Back to the base camp needs a game under way; elsewhere the row resumes.
        if (this.hero != null)
        {
          this.confirmLeave = 1;
        }
        else
        {
          resume();
        }
        break;
      default: this.confirmLeave = 2; break;
      }
    }
    // The first visible row follows the selection.
    if (this.selectedRow < this.firstRow)
    {
      this.firstRow = this.selectedRow;
    }
    if (this.selectedRow >= this.firstRow + this.visibleRows)
    {
      this.firstRow = this.selectedRow - this.visibleRows + 1;
    }
  }

  void resume()
  {
    // The state is set directly, not through setState, so tick keeps its value.
    this.state = this.resumeState;
    resumeMusic();
  }

  void playMusic()
  {
    if (!this.soundOn)
    {
      return;
    }
    try
    {
      InputStream in = getClass().getResourceAsStream("/data/bg.mid");
      this.music = Manager.createPlayer(in, "audio/midi");
      // A loop count of -1 repeats the music endlessly.
      this.music.setLoopCount(-1);
      this.music.realize();
      // Volume is applied after realize, because a player has to be realized before its controls
      // can be fetched.
      applyVolume();
      this.music.start();
    }
    catch (Exception e)
    {
      // No sound device: the game goes on silent.
      this.music = null;
    }
  }

  void resumeMusic()
  {
    try
    {
      if (this.music != null)
      {
        this.music.start();
      }
    }
    catch (Exception e)
    {
    }
  }

  void applyVolume()
  {
    if (this.music == null)
    {
      return;
    }
    VolumeControl control = (VolumeControl)this.music.getControl("VolumeControl");
    if (control != null)
    {
      // Maps 0-9 to 0-100: 9 gives 100 and 5 gives 500 / 9 = 55.
      control.setLevel(this.volume * 100 / 9);
    }
  }

  /** Writes the progress to the record store "save". */
  void save()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The write order has to match load exactly: four ints, two booleans, then the 59 ints of
      // progress(), 254 bytes in all.
      out.writeInt(this.chapter);
      out.writeInt(this.heroIndex);
      out.writeInt(this.money);
      out.writeInt(this.skillLevel);
      out.writeBoolean(this.tutorialDone);
      out.writeBoolean(this.tutorialAsked);
      int[][] arrays = progress();
      for (int i = 0; i < arrays.length; i++)
      {
        for (int j = 0; j < arrays[i].length; j++)
        {
          out.writeInt(arrays[i][j]);
        }
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("save", true);
      // A new store's first added record gets id 1; later saves overwrite that same record.
      if (store.getNumRecords() == 0)
      {
        store.addRecord(data, 0, data.length);
      }
      else
      {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
      this.hasSave = true;
    }
    catch (Exception e)
    {
      // A failed save is only printed, and hasSave keeps its old value.
      e.printStackTrace();
    }
  }

  /** The progress kept in the save besides its single values. */
  int[][] progress()
  {
    // These are the live arrays, so load's reads land straight in the fields; their fixed lengths
    // (10, 10, 3, 3, 24, 3, 3, 3) fix the save's layout.
    int[][] arrays = { this.chapterStates, this.questDone, this.heroLevels, this.heroExp, this.itemCounts,
      this.tokenCounts, this.heroLocked, this.weaponIds };
    return arrays;
  }

  /** Reads the save; with apply false it only tells whether there is one. */
  boolean load(boolean apply)
  {
    try
    {
      // Opening without create fails when there is no save, which returns false.
      RecordStore store = RecordStore.openRecordStore("save", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      if (!apply)
      {
        return true;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.chapter = in.readInt();
      this.heroIndex = in.readInt();
      this.money = in.readInt();
      this.skillLevel = in.readInt();
      this.tutorialDone = in.readBoolean();
      this.tutorialAsked = in.readBoolean();
      int[][] arrays = progress();
      for (int i = 0; i < arrays.length; i++)
      {
        for (int j = 0; j < arrays[i].length; j++)
        {
          arrays[i][j] = in.readInt();
        }
      }
      // After a load the session is rebuilt, which also moves chapter to the highest open chapter.
      startSession();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  void deleteSave()
  {
    try
    {
      // A missing store throws; that is ignored, as the outcome is the same.
      RecordStore.deleteRecordStore("save");
    }
    catch (Exception e)
    {
    }
    this.hasSave = false;
  }

  void newGame()
  {
    this.chapter = 0;
    this.heroIndex = 0;
    this.money = 300;
    this.skillLevel = 0;
    this.tutorialDone = false;
    this.tutorialAsked = false;
    for (int i = 0; i < 10; i++)
    {
      // Only chapter 0 opens; the rest stay locked at -1.
      this.chapterStates[i] = i == 0 ? 0 : -1;
      this.questDone[i] = 0;
    }
    for (int i = 0; i < 3; i++)
    {
      this.heroLevels[i] = 0;
      this.heroExp[i] = 0;
      this.tokenCounts[i] = 0;
      this.heroLocked[i] = i == 0 ? 0 : 1;
      this.weaponIds[i] = 0;
    }
    for (int i = 0; i < this.itemCounts.length; i++)
    {
      this.itemCounts[i] = 0;
    }
    for (int i = 0; i < 8; i++)
    {
      this.tutorialShown[i] = 0;
    }
    // A new game starts with 300 money and three of item 0.
    this.itemCounts[0] = 3;
    startSession();
    openStory();
  }

  /** Resets what lasts one trip and sets what follows from the progress. */
  void startSession()
  {
    this.hero = null;
    this.questState = -1;
    this.activeQuest = -1;
    this.questMapId = -1;
    this.tutorialStep = -1;
    this.pendingTutorial = 0;
    for (int i = 0; i < 4; i++)
    {
      this.badgeFlags[i] = 0;
    }
    // open ends as the highest chapter whose state is 0 or 1: with states {1, 1, 0, -1, ...} it is
    // 2.
    int open = 0;
    for (int i = 0; i < 10; i++)
    {
      if (this.chapterStates[i] >= 0)
      {
        open = i;
      }
    }
    // One more potion every three chapters, capped at four: chapters 0-2 give 2, 3-5 give 3, and 6
    // or later give 4.
    this.potionsUnlocked = (byte)(open / 3 + 2 > 4 ? 4 : open / 3 + 2);
    this.chapter = open;
    this.maxCharges = this.skillLevel + 1;
    for (int i = 0; i < 3; i++)
    {
      // Every hero's power starts full: 50 plus 5 per level.
      this.powers[i] = 50 + this.heroLevels[i] * 5;
    }
  }

  void openStory()
  {
    this.storyText = GameData.storyTexts[this.chapter];
    setState(STORY);
  }

  void openChapters()
  {
    this.cursorNode = this.chapter;
    this.mapLabelTicks = 0;
    setState(CHAPTERS);
  }

  void chapterKey(int code, boolean ok)
  {
    // Left and up step back, right and down step forward; other keys give 0.
    int step = ((code == LEFT) || (code == UP)) ? -1 : ((code == RIGHT) || (code == DOWN)) ? 1 : 0;
    int next = this.cursorNode + step;
    if ((step != 0) && (next >= 0) && (next < 10))
    {
      this.cursorNode = next;
      // Moving also sets chapter, even onto a locked chapter; confirming still requires
      // chapterStates to be 0 or more.
      this.chapter = next;
      this.mapLabelTicks = 0;
    }
    else if (ok && (this.chapterStates[this.cursorNode] >= 0))
    {
      this.chapter = this.cursorNode;
      openHeroes(false);
    }
    else if (code == SOFT_RIGHT)
    {
      setState(MENU);
    }
  }

  void openHeroes(boolean changeOnly)
  {
    // With changeOnly, as from the quest board, backing out returns to play, and confirming
    // reloads the base camp at the hero's place.
    this.heroChangeOnly = changeOnly;
    this.heroPage = 0;
    this.heroCursor = (byte)this.heroIndex;
    previewHero(this.heroCursor, 0);
    this.heroPreview.x = 142;
    this.heroPreview.y = 182;
    setState(HEROES);
  }

  void previewHero(int hero, int anim)
  {
    this.heroPreview.play(hero * 5 + anim, true);
    this.heroPreview.flip = 0;
  }

  void heroKey(int code, boolean ok)
  {
    if (this.heroPage == 0)
    {
      if ((code == UP) || (code == DOWN))
      {
        // Three heroes wrap around; up adds 2 modulo 3, which steps one back.
        this.heroCursor = (byte)((this.heroCursor + (code == UP ? 2 : 1)) % 3);
        previewHero(this.heroCursor, 0);
      }
      else if (ok && (this.heroLocked[this.heroCursor] == 0))
      {
        this.heroPage = 1;
      }
      else if (code == SOFT_RIGHT)
      {
        if (this.heroChangeOnly)
        {
          setState(PLAY);
        }
        else
        {
          openChapters();
        }
      }
    }
    else if ((this.heroPage == 1) && (code == SOFT_RIGHT))
    {
      this.heroPage = 0;
    }
    else if ((this.heroPage == 1) && ok)
    {
      // The entrance: the hero walks in at the centre, then strikes.
      this.heroPage = 2;
      this.heroIndex = this.heroCursor;
      this.heroPreview.x = this.centerX;
      this.heroPreview.y = 220;
      previewHero(this.heroIndex, 1);
      // Re-entering HEROES zeroes tick, so the 12- and 30-tick steps in update count from here.
      setState(HEROES);
    }
  }

  /** After the hero's entrance: a first visit of the chapter shows its cut scene. */
  void enterChapter()
  {
    if (this.heroChangeOnly)
    {
      // A hero change keeps the hero's place: the base camp reloads where the hero stood.
      startMapLoad(0, this.hero.x, this.hero.y);
      return;
    }
    loadQuests();
    // A chapter with no quest handed in yet counts as a first visit and gets the cut scene.
    if (this.questDone[this.chapter] == 0)
    {
      this.cutsceneIndex = this.chapter;
      this.cutsceneSprite = 10 + this.chapter;
      // Each colour byte grows with the chapter and never carries: chapter 2 gives 0x381418, and
      // chapter 9 still stays within each byte.
      this.cutsceneColor = this.chapter * 0x0c0604 + 0x200810;
      this.zoneImageShown = 1;
      this.canvas.loadZoneImage(this.chapter);
      setState(CUTSCENE);
    }
    else
    {
      startMapLoad(0, 100, 240);
    }
  }

  void startScene()
  {
    this.sceneText = GameData.sceneTexts[this.chapter];
    // The hero in its standing animation faces an NPC on animation 27, which is flipped to face
    // back.
    this.sceneSprites = new Widget[] { new Widget(this.heroIndex * 5, 70, 170), new Widget(27, 170, 170) };
    this.sceneSprites[1].flip = 1;
    setState(SCENE);
  }

  void startMapLoad(int map, int x, int y)
  {
    this.nextMap = map;
    this.spawnX = x;
    this.spawnY = y;
    // The base camp loads with list 0, every other map with list 1.
    this.loadListIndex = map == 0 ? 0 : 1;
    this.loadStep = 0;
    this.mapLoaded = false;
    this.loadingText = this.loadingTips[this.random.nextInt(this.loadingTips.length)];
    setState(MAP_LOADING);
  }

  /** One step of the current load list: free, tiles, background, colours, NPCs, units, done. */
  void loadMapStep()
  {
    int c = this.chapter;
    int m = this.nextMap;
    // loadStep indexes the list, not the cases: on the base camp's list, step 3 runs case 4.
    switch (this.loadLists[this.loadListIndex][this.loadStep])
    {
    case 0:
      int oldTiles = this.tileSet;
      // Worked for chapter 2, map 1: tile set 2, enemy kind 3, five enemies, no boss, values 7, 0,
      // 1, 2, background 4; on map 3 it is three enemies with a boss.
      this.mapAssets[0] = m == 0 ? 1 : 2;
      this.mapAssets[1] = (c + m) % 4;
      this.mapAssets[2] = m == 0 ? 0 : m == 3 ? 3 : 6 - m;
      this.mapAssets[3] = m == 3 ? 1 : 0;
      for (int k = 4; k < 8; k++)
      {
        this.mapAssets[k] = (c + k + m) % 8;
      }
      this.mapAssets[8] = m == 0 ? 0 : 1 + (c + m) % 4;
      // The old tile set is freed only when the set changes; 0 means none was loaded yet.
      if ((oldTiles > 0) && (oldTiles != this.mapAssets[0]))
      {
        this.canvas.freeFrames(oldTiles);
      }
      this.mapId = m;
      this.tileSet = this.mapAssets[0];
      break;
    case 1:
      if (this.canvas.framesMissing(this.tileSet))
      {
        this.canvas.loadFrames(this.tileSet);
      }
      break;
    case 2:
      // Step 2 loads the background chosen by mapAssets[8]: 0 on the base camp, 1-4 elsewhere.
      this.canvas.loadBackground(this.mapAssets[8]);
      break;
    case 3:
      // This step runs only on list 1, so the base camp never reaches it.
      this.canvas.loadRecolouredFrames(m);
      break;
    case 4:
      loadNpcs();
      break;
    case 5:
      loadUnits();
      break;
    default:
      // Step code 6 ends the load: the map title banner starts, and play begins.
      this.mapLoaded = true;
      this.transitionTicks = 0;
      this.bannerTextIndex = m;
      this.bannerTick = 0;
      this.bannerLength = 30;
      this.keyHintCount = 40;
      setState(PLAY);
      // The first map ever loaded asks whether the tutorial is wanted; tutorialAsked is saved, so
      // it is asked once per game.
      if (!this.tutorialAsked)
      {
        this.tutorialAsked = true;
        this.tutorialStep = 0;
        setState(TUTORIAL);
      }
      return;
    }
    this.loadStep++;
  }

  void loadNpcs()
  {
    // Per NPC: name, x, y, service, dialog, animation, flip, marker (over 90 a frame of set 26,
    // else of set 48).
    if (this.mapId == 0)
    {
      // The base camp has five NPCs with services 1-5; the first, the quest giver, has its marker
      // set by updateGiverMarker.
      this.npcs = new short[][] { { 5, 80, 200, 1, 0, 27, 0, -1 }, { 6, 170, 180, 2, 2, 27, 0, 8 },
        { 7, 250, 200, 3, 3, 27, 1, 9 }, { 8, 330, 180, 4, 4, 27, 1, 10 }, { 9, 410, 200, 5, 5, 27, 1, 11 } };
    }
    else
    {
      // Every other map has one villager with no service, whose dialog is 8 on map 3 and 6
      // elsewhere.
      this.npcs = new short[][] { { 10, 120, 190, 0, (short)(this.mapId == 3 ? 8 : 6), 27, 0, -1 } };
    }
    updateGiverMarker();
  }

  void updateGiverMarker()
  {
    if (this.mapId == 0)
    {
      // The quest giver's scroll shows while a quest can be taken.
      this.npcs[0][7] = (short)(this.questState < 0 ? 92 : -1);
    }
  }

  void loadUnits()
  {
    int c = this.chapter;
    int count = this.mapAssets[2];
    int partner = -1;
    // The partner is the lowest unlocked hero other than the one played.
    for (int h = 1; h < 3; h++)
    {
      if ((this.heroLocked[h] == 0) && (h != this.heroIndex) && (partner < 0))
      {
        partner = h;
      }
    }
    // The partner follows only onto maps other than the base camp.
    boolean withPartner = (partner >= 0) && (this.mapId > 0);
    int total = (this.mapId == 0 ? 1 : count) + (withPartner ? 1 : 0);
    this.units = new Unit[total];
    if (this.mapId == 0)
    {
      Unit dummy = new Unit(11, 32, 300, 250);
      // Kind codes: -1 hero, -2 scarecrow, -3 partner, 0 and up enemy kinds; hit never lowers the
      // scarecrow's hp, so its 999 stays.
      dummy.kind = -2;
      dummy.maxHp = 999;
      dummy.setHp(999);
      dummy.rank = 2;
      this.units[0] = dummy;
    }
    else
    {
      for (int i = 0; i < count; i++)
      {
        // Only the first unit of a map with the boss flag (map 3) is a boss.
        boolean boss = (this.mapAssets[3] > 0) && (i == 0);
        int kind = this.mapAssets[1];
        // Enemies stand 80 px apart from x 260, with y 200 + (i * 37) % 90: the fourth (i = 3)
        // stands at y 221.
        Unit u = new Unit(boss ? 15 : 12 + kind % 3, 15 + kind * 3, 260 + i * 80, 200 + i * 37 % 90);
        u.kind = kind;
        u.rank = boss ? 0 : 2;
        // In chapter 2 a common enemy has 90 hp, attack 14 and defense 6; a boss has 540 hp and
        // attack 28.
        u.maxHp = (40 + 25 * c) * (boss ? 6 : 1);
        u.setHp(u.maxHp);
        u.attack = (6 + 4 * c) * (boss ? 2 : 1);
        u.defense = 2 + 2 * c;
        u.speed = boss ? 2 : 3;
        // Cooldowns are spread 7 ticks apart so the enemies do not all strike at once.
        u.cooldown = 20 + i * 7;
        u.sprite.flip = 1;
        if ((this.questState == 1) && (this.mapId == this.questMapId) && (this.questItemIndex == 0))
        {
          u.status.markers[0] = 0;
        }
        this.units[i] = u;
      }
    }
    this.partnerIndex = withPartner ? total - 1 : -1;
    if (withPartner)
    {
      // The partner starts 40 px behind the spawn point.
      Unit p = new Unit(partner * 2, partner * 5, this.spawnX - 40, this.spawnY);
      p.kind = -3;
      p.rank = 1;
      p.maxHp = heroStat(partner, 0);
      p.setHp(p.maxHp);
      p.attack = heroStat(partner, 1);
      p.defense = heroStat(partner, 2);
      p.speed = 4;
      this.units[this.partnerIndex] = p;
    }
    // The hero is built once per session (startSession nulls it), so its hp carries from map to
    // map.
    if (this.hero == null)
    {
      this.hero = new Unit(0, 0, 0, 0);
      this.hero.kind = -1;
    }
    this.hero.x = this.spawnX;
    this.hero.y = this.spawnY;
    this.hero.baseY = this.spawnY;
    this.hero.nameId = this.heroIndex * 2;
    this.hero.grade = this.heroIndex == 2 ? 3 : this.heroIndex;
    this.hero.sprite.play(this.heroIndex * 5, true);
    // A hero spawning on the right side (x over 300) faces left.
    this.hero.sprite.flip = this.spawnX > 300 ? 1 : 0;
    this.hero.hurtTicks = 0;
    this.hero.visible = true;
    computeStats(false);
    // An hp of 0, as after death or on a new hero, is refilled; any other hp is kept.
    if (this.hero.hp <= 0)
    {
      this.hero.setHp(this.hero.maxHp);
    }
    // Slots past the NPCs are freed, so items on the ground and waves do not outlive the map.
    for (int i = 0; i < 16; i++)
    {
      this.actorTypes[i] = -1;
      if (i < this.npcs.length)
      {
        this.actors[i].play(this.npcs[i][5], true);
        this.actors[i].x = this.npcs[i][1];
        this.actors[i].y = this.npcs[i][2];
        this.actors[i].flip = this.npcs[i][6];
        this.actorTypes[i] = 3;
        this.actorItems[i] = -1;
      }
    }
    this.groundEffects.removeAllElements();
    this.actorEffects.removeAllElements();
    this.overlayEffects.removeAllElements();
    this.overlaySprite.hidden = true;
    clearRows();
    this.combo = 0;
    this.talkingNpc = -1;
    this.attackTicks = 0;
    this.freezeTimer = -1;
    this.shakeTicks = 0;
    updateExits();
    updateCamera();
  }

  /** A hero's stat at its level: 0 max hp, 1 attack, 2 defense, 3 agility, 4 luck. */
  int heroStat(int h, int stat)
  {
    int[] base = { 100, 12, 5, 10, 5, 130, 15, 7, 6, 6, 110, 18, 4, 8, 8 };
    int[] growth = { 20, 3, 2, 1, 1 };
    int level = this.heroLevels[h];
    // Luck grows by half a point per level: hero 1 at level 4 has 6 + 4 / 2 = 8 luck; hero 0 at
    // level 3 has 100 + 60 = 160 hp.
    return base[h * 5 + stat] + level * growth[stat] / (stat == 4 ? 2 : 1);
  }

  /** Fills a weapon's row: level, attack, defense, agility, luck, needed level, material, money. */
  void weaponRow(int h, int level, int[] row)
  {
    row[0] = level;
    // Hero 1 at grade 3: attack 15, defense 6, agility 3, luck 3, needs level 16, 6 material and
    // 900 money.
    row[1] = level * (4 + h);
    row[2] = level * 2;
    row[3] = level;
    row[4] = level;
    row[5] = level * 5 + 1;
    row[6] = level * 2;
    row[7] = level * level * 100;
  }

  /** Sets the hero's stats from level, weapon, partner bonus and buffs; keepHp keeps the hp share. */
  void computeStats(boolean keepHp)
  {
    int h = this.heroIndex;
    weaponRow(h, this.weaponIds[h], this.weaponStats);
    int oldMax = this.hero.maxHp;
    // Hero 0 at level 0 with partner 1 (row 0) and the 20% attack buff: max hp 100 * 110 / 100 =
    // 110, attack 12 * 125 / 100 = 15.
    this.hero.maxHp = heroStat(h, 0) * (100 + partnerBonus(0) + badge(1)) / 100;
    this.hero.attack = (heroStat(h, 1) + this.weaponStats[1]) * (100 + partnerBonus(1) + badge(0)) / 100;
    this.hero.defense = heroStat(h, 2) + this.weaponStats[2];
    this.agility = heroStat(h, 3) + this.weaponStats[3];
    this.luck = heroStat(h, 4) + this.weaponStats[4];
    this.maxPower = (50 + this.heroLevels[h] * 5) * (100 + partnerBonus(2)) / 100;
    if (keepHp && (oldMax > 0))
    {
      // keepHp keeps the hp share: 50 of 100 becomes 60 when the maximum goes to 120.
      this.hero.setHp(this.hero.hp * this.hero.maxHp / oldMax);
    }
    else
    {
      this.hero.setHp(this.hero.hp);
    }
  }

  /** The partner's bonus in percent: 0 hp, 1 attack, 2 power, 3 experience. */
  int partnerBonus(int i)
  {
    if (this.partnerIndex < 0)
    {
      return 0;
    }
    // The partner with nameId 4 (hero 2) reads row 2 (5, 10, 5, 10); any other partner reads row 0
    // (10, 5, 10, 5).
    return this.heroBonus[(this.units[this.partnerIndex].nameId == 4 ? 2 : 0) * 4 + i];
  }

  /** A bought buff's percent while its badge is shown: 0 attack, 1 hp, 2 experience. */
  int badge(int i)
  {
    // Badges 0-2 give 20, 30 and 50 percent; badge 3 has no percent here and makes the special
    // attack free instead.
    return (i < 3) && (this.badgeFlags[i] > 0) ? this.buffTable[this.buffStride * i + 5] : 0;
  }

  void playKey(int code)
  {
    // Keys are ignored while the map changes, while the chapter ends and during the finishing
    // move's freeze.
    if (this.transitionTicks > 0 || this.chapterEndTicks > 0 || this.freezeTimer >= 0)
    {
      return;
    }
    switch (code)
    {
    case FIRE:
      if (this.talkingNpc >= 0)
      {
        // Fire talks when an NPC is in reach; otherwise it attacks, unless the hero is hurt.
        talkTo(this.talkingNpc);
      }
      else if (this.hero.hurtTicks == 0)
      {
        if (this.attackTicks == 0)
        {
          this.attackStep = 0;
          startAttack();
        }
        else if (this.attackStep < 3)
        {
          // A press during a blow queues the next one, up to the fourth blow (attackStep 3).
          this.attackQueued = true;
        }
      }
      break;
    case KEY_SPECIAL:
      special();
      break;
    case KEY_FINISH:
      finishingMove();
      break;
    case KEY_MAP:
      openMiniMap();
      break;
    case SOFT_LEFT:
      this.resumeState = PLAY;
      pauseGame();
      openPauseMenu();
      break;
    case SOFT_RIGHT:
      openStatus();
      break;
    default:
      // Any other code is tried as a potion key against potionTable.
      usePotion(code);
      break;
    }
  }

  void startAttack()
  {
    // The blow lasts 4 ticks; updateHero lands it when the countdown reaches 2.
    this.attackTicks = 4;
    this.attackQueued = false;
    this.hero.sprite.play(this.heroIndex * 5 + 2, false);
    this.hero.sprite.frame = 0;
  }

  /** The special attack: a wave that runs ahead and hits every enemy it reaches, paid with power. */
  void special()
  {
    int cost = 20;
    if ((this.badgeFlags[3] == 0) && (this.powers[this.heroIndex] < cost))
    {
      return;
    }
    // Without a free actor slot the special does nothing and costs no power.
    int slot = freeActor();
    if (slot < 0)
    {
      return;
    }
    if (this.badgeFlags[3] == 0)
    {
      this.powers[this.heroIndex] -= cost;
    }
    Widget wave = this.actors[slot];
    wave.play(30, true);
    wave.x = this.hero.x;
    wave.y = this.hero.y - 10;
    wave.flip = this.hero.sprite.flip;
    this.actorTypes[slot] = 1;
    // For a wave, actorItems is its lifetime: 20 ticks at 10 px a tick, 200 px.
    this.actorItems[slot] = 20;
    this.hero.sprite.play(this.heroIndex * 5 + 4, false);
    this.hero.sprite.frame = 0;
    // The special's 6 ticks play animation 4, so updateHero's strike check, which needs the attack
    // animation, never fires during it.
    this.attackTicks = 6;
    tutorialDid(4);
  }

  /** The finishing move: the screen freezes dark, then every enemy in view takes a heavy hit. */
  void finishingMove()
  {
    if (this.energy >= 100)
    {
      // Full energy is spent first; a charge is used only when energy is below 100.
      this.energy = 0;
    }
    else if (this.specialCharges > 0)
    {
      this.specialCharges--;
    }
    else
    {
      return;
    }
    this.freezeTimer = 8;
    this.overlaySprite.hidden = false;
    this.overlaySprite.play(31, false);
    this.overlaySprite.frame = 0;
    this.keyHintCount = 0;
    for (int i = 0; i < this.units.length; i++)
    {
      Unit u = this.units[i];
      // Each enemy's box, 40 px wide and 56 px tall above its feet and moved by the view, is
      // tested against the screen, so only enemies in view are hit.
      if (isEnemy(u) && intersects(0, 0, this.screenWidth, this.screenHeight, u.x + this.viewX - 20,
        u.y + this.viewY - 56, u.x + this.viewX + 20, u.y + this.viewY))
      {
        hit(this.hero, u, 400, true);
        this.overlayEffects.addElement(effect(28, u.x, u.y - 30));
      }
    }
    this.shakeTicks = 12;
    tutorialDid(6);
  }

  boolean isEnemy(Unit u)
  {
    // The scarecrow counts as an enemy, so it can be struck and targeted by hits; the hero and the
    // partner do not count.
    return (u.kind >= -2) && (u.hp > 0) && (u.kind != -1);
  }

  int freeActor()
  {
    // The first free of the 16 slots; NPCs hold the lowest ones from loadUnits.
    for (int i = 0; i < 16; i++)
    {
      if (this.actorTypes[i] < 0)
      {
        return i;
      }
    }
    return -1;
  }

  /** One hit: damage from attack against defense, a crit by luck, the number, effects and combo. */
  void hit(Unit from, Unit to, int percent, boolean byHero)
  {
    // At attack 15 against defense 6 and 130%: 15 * 130 / 100 - 6 / 2 = 19 - 3 = 16, and 32 on a
    // crit; only the hero's hits can crit.
    int damage = damage(from.attack, to.defense, percent);
    boolean crit = byHero && (this.random.nextInt(100) < this.luck);
    if (crit)
    {
      damage *= 2;
    }
    if (to.kind == -2)
    {
      // The scarecrow takes hits and stands again.
      tutorialDid(1);
    }
    else
    {
      to.setHp(to.hp - damage);
    }
    // A hurt unit staggers for 6 ticks; a fallen one gets 12, which updateUnit uses to remove it.
    to.hurtTicks = to.hp > 0 ? 6 : 12;
    to.actTicks = 0;
    if (to.kind != -2)
    {
      // The knockback pushes 6 px away from the attacker, staying 16 px inside the map; the
      // scarecrow does not move.
      to.x = clamp(to.x + (from.x < to.x ? 6 : -6), 16, GameData.mapWidths[this.mapId] - 16);
    }
    if (to.sprite != null)
    {
      // The hero and partner play their hurt animation (slot 3), the scarecrow animation 32, and
      // an enemy the hurt animation of its kind.
      to.sprite.play(to == this.hero || to.kind == -3 ? (to.nameId / 2) * 5 + 3 : to.kind == -2 ? 32
        : 17 + to.kind * 3, false);
    }
    // The number is placed in screen coordinates through the view offset and then rises 2 px a
    // tick in updateRows.
    addNumber(damage, to.x + this.viewX, to.y + this.viewY - 70, crit);
    this.actorEffects.addElement(effect(28, to.x, to.y - 30));
    if (to == this.hero)
    {
      // Being hit breaks the hero's attack chain.
      this.attackTicks = 0;
      if (to.hp == 0)
      {
        this.flashTicks = 0;
        this.keysHeld = 0;
        setState(DEATH);
      }
    }
    if (byHero)
    {
      this.combo++;
      this.comboTimer = 20;
      this.comboFade = 30;
      // More combo, more energy: at a combo of 12 a hit gives 4 + 12 / 5 = 6.
      gainEnergy(4 + this.combo / 5);
      // Waves (200%) and the finishing move (400%) shake the screen, and so does the fourth blow
      // of a chain, at 100 + 3 * 30 = 190%.
      if (percent >= 190)
      {
        this.shakeTicks = 6;
      }
    }
    if ((to.hp == 0) && (to != this.hero))
    {
      killed(to);
    }
  }

  static int damage(int attack, int defense, int percent)
  {
    // A hit never does less than 1, however high the defense.
    int d = attack * percent / 100 - defense / 2;
    return d < 1 ? 1 : d;
  }

  void gainEnergy(int amount)
  {
    // The key hint shows again only when energy first crosses into 100.
    if (this.energy < 100 && this.energy + amount >= 100)
    {
      this.keyHintCount = 40;
    }
    this.energy = this.energy + amount > 100 ? 100 : this.energy + amount;
  }

  /** An enemy dies: experience, money, maybe a drop, the quest's count. */
  void killed(Unit u)
  {
    // The partner's fall gives nothing.
    if (u.kind == -3)
    {
      return;
    }
    int c = this.chapter;
    // In chapter 3 an enemy gives 11 experience and 6 money; a boss (rank 0) gives 110 and 60.
    int exp = (5 + 2 * c) * (u.rank == 0 ? 10 : 1);
    int gold = (3 + c) * (u.rank == 0 ? 10 : 1);
    this.money = this.money + gold > MONEY_MAX ? MONEY_MAX : this.money + gold;
    this.groundEffects.addElement(effect(28, u.x, u.y));
    if (u.rank == 0)
    {
      this.slowFrames = 15;
    }
    boolean onQuestMap = (this.questState == 1) && (this.mapId == this.questMapId);
    // On the map of an item quest, every kill drops the quest item; otherwise 30% of kills drop
    // something, a quarter of those the material and the rest one of potions 0-2.
    int item = onQuestMap && (this.questItemIndex == 1) ? this.questItem
      : this.random.nextInt(100) < 30 ? (this.random.nextInt(4) == 0 ? MATERIAL : this.random.nextInt(3)) : -1;
    // A drop needs a free actor slot; without one it is lost.
    int slot = item >= 0 ? freeActor() : -1;
    if (slot >= 0)
    {
      this.actors[slot].play(29, true);
      this.actors[slot].x = u.x;
      this.actors[slot].y = u.y;
      this.actorTypes[slot] = 3;
      this.actorItems[slot] = item;
    }
    if (onQuestMap && (this.questItemIndex == 0))
    {
      this.questCounts[0]++;
    }
    // Bonuses add up: 11 experience with the 50% buff and a 5% partner gives 11 * 155 / 100 = 17.
    addExp(exp * (100 + badge(2) + partnerBonus(3)) / 100);
    checkQuest();
  }

  void addExp(int exp)
  {
    int h = this.heroIndex;
    addFloat(new StringBuffer().append("经验+").append(exp).toString(), this.hero.x + this.viewX,
      this.hero.y + this.viewY - 90, 0xffff00);
    this.heroExp[h] += exp;
    // The stats before any level up are kept for the level up screen, with the level shown
    // one-based.
    int[] before = { this.heroLevels[h] + 1, this.hero.attack, this.hero.defense, this.agility, this.luck };
    boolean up = false;
    // One gain can cross several levels: 100 experience at level 0 pays 30 and then 60 and ends at
    // level 2 with 10 left; levels stop at 98.
    while ((this.heroLevels[h] < 98) && (this.heroExp[h] >= expNeeded(this.heroLevels[h])))
    {
      this.heroExp[h] -= expNeeded(this.heroLevels[h]);
      this.heroLevels[h]++;
      up = true;
    }
    if (up)
    {
      computeStats(false);
      this.hero.setHp(this.hero.maxHp);
      this.powers[h] = this.maxPower;
      this.oldStats = before;
      this.newStats = new int[] { this.heroLevels[h] + 1, this.hero.attack, this.hero.defense, this.agility,
        this.luck };
      this.levelUps = 1;
      // In play the level up page shows at once; during handIn the state is already REWARD, so
      // afterReward shows it after the reward page.
      if (this.state == PLAY)
      {
        afterReward();
      }
    }
  }

  /** Experience from a zero-based level to the next. */
  static int expNeeded(int level)
  {
    // 30 at level 0, 60 at level 1, 110 at level 2.
    return 30 + level * level * 10 + level * 20;
  }

  static Widget effect(int anim, int x, int y)
  {
    Widget w = new Widget(anim, x, y);
    // A non-looping effect is removed by updateEffects once its update reports the end.
    w.loop = false;
    return w;
  }

  void updatePlay()
  {
    // Soft key mode 1 while the map changes or the chapter ends.
    this.softKeyMode = (this.transitionTicks > 0) || (this.chapterEndTicks > 0) ? 1 : 0;
    if (this.transitionTicks > 0)
    {
      this.transitionTicks--;
      if (this.transitionTicks == 0)
      {
        // The transition only counts down; when it ends, the next map starts loading.
        startMapLoad(this.nextMap, this.spawnX, this.spawnY);
      }
      return;
    }
    if (this.bannerTick < this.bannerLength)
    {
      this.bannerTick++;
    }
    if (this.chapterEndTicks > 0)
    {
      this.chapterEndTicks--;
      if (this.chapterEndTicks == 0)
      {
        endChapter();
      }
      return;
    }
    // Floating rows and effects move on during the freeze; everything after the freeze check
    // waits.
    updateRows();
    updateEffects();
    if (this.freezeTimer >= 0)
    {
      this.freezeTimer--;
      return;
    }
    if (this.shakeTicks > 0)
    {
      this.shakeTicks--;
    }
    if (this.keyHintCount > 0)
    {
      this.keyHintCount--;
    }
    // A tutorial step waiting to start takes the tick before the hero moves.
    if (this.pendingTutorial > 0)
    {
      showTutorial();
      return;
    }
    updateHero();
    for (int i = 0; i < this.units.length; i++)
    {
      updateUnit(this.units[i]);
    }
    updateActors();
    // comboTimer stops at 1; after that comboFade counts down and the combo resets when it runs
    // out.
    if (this.comboTimer > 1)
    {
      this.comboTimer--;
    }
    else if (this.combo > 0)
    {
      this.comboFade--;
      if (this.comboFade <= 0)
      {
        this.combo = 0;
      }
    }
    // Power comes back one point every 10 ticks of play: from 30 to 50 takes 200 ticks.
    if ((this.tick % 10 == 0) && (this.powers[this.heroIndex] < this.maxPower))
    {
      this.powers[this.heroIndex]++;
    }
    if (this.speedTicks > 0)
    {
      this.speedTicks--;
    }
    this.talkingNpc = -1;
    for (int i = 0; (this.npcs != null) && (i < this.npcs.length); i++)
    {
      // An NPC within 36 px across and 24 px up or down is in reach; when several are, the last
      // one in npcs wins.
      if ((absolute(this.npcs[i][1] - this.hero.x) < 36) && (absolute(this.npcs[i][2] - this.hero.y) < 24))
      {
        this.talkingNpc = i;
      }
    }
    updateExits();
    if (this.returnTimer > 0)
    {
      this.returnTimer--;
      // A done quest takes the hero to the base camp 80 ticks after checkQuest starts the timer.
      if (this.returnTimer == 0)
      {
        leaveMap(0, 100, 240);
      }
    }
    updateCamera();
  }

  void updateHero()
  {
    Unit h = this.hero;
    int stand = this.heroIndex * 5;
    // Being hurt comes first, then an attack under way, then walking.
    if (h.hurtTicks > 0)
    {
      h.hurtTicks--;
      if (h.hurtTicks == 0)
      {
        h.sprite.play(stand, true);
      }
    }
    else if (this.attackTicks > 0)
    {
      this.attackTicks--;
      // The blow lands only if the attack animation is still playing, which the special's
      // animation is not.
      if ((this.attackTicks == 2) && (h.sprite.anim == stand + 2))
      {
        strike();
      }
      if (this.attackTicks == 0)
      {
        if (this.attackQueued)
        {
          // A queued press starts the next, harder blow of the chain.
          this.attackStep++;
          startAttack();
        }
        else
        {
          h.sprite.play(stand, true);
        }
      }
    }
    else
    {
      // Holding left and right together cancels out to 0.
      int dx = ((this.keysHeld >> RIGHT) & 1) - ((this.keysHeld >> LEFT) & 1);
      int dy = ((this.keysHeld >> DOWN) & 1) - ((this.keysHeld >> UP) & 1);
      int speed = this.speedTicks > 0 ? 8 : 4;
      if ((dx != 0) || (dy != 0))
      {
        h.x = clamp(h.x + dx * speed, 16, GameData.mapWidths[this.mapId] - 16);
        // The hero walks between y 170 and 300, at half speed vertically: 4 px across becomes 2 px
        // up or down.
        h.y = clamp(h.y + dy * speed / 2, 170, 300);
        if (dx != 0)
        {
          h.sprite.flip = dx < 0 ? 1 : 0;
        }
        h.sprite.play(stand + 1, true);
      }
      else
      {
        h.sprite.play(stand, true);
      }
    }
    h.update();
  }

  /** The hero's blow lands on the enemies just ahead; each step of the chain hits harder. */
  void strike()
  {
    int dir = this.hero.sprite.flip == 0 ? 1 : -1;
    for (int i = 0; i < this.units.length; i++)
    {
      Unit u = this.units[i];
      // ahead is measured in the facing direction; only targets 0-56 px ahead and within 16 px
      // vertically are struck.
      int ahead = (u.x - this.hero.x) * dir;
      if (isEnemy(u) && (ahead >= 0) && (ahead <= 56) && (absolute(u.y - this.hero.y) <= 16))
      {
        hit(this.hero, u, 100 + this.attackStep * 30, true);
      }
    }
  }

  void updateUnit(Unit u)
  {
    // A null sprite marks a unit that is gone; it stays in units.
    if (u.sprite == null)
    {
      return;
    }
    if (u.hp == 0)
    {
      // A fallen unit lies in its hurt pose for its last ticks, then is gone.
      u.visible = false;
      // The check uses the value before the decrement: a fall with 12 hurt ticks takes 13 ticks
      // before the sprite is dropped.
      if (u.hurtTicks-- <= 0)
      {
        u.sprite = null;
      }
      return;
    }
    // The standing animation: 32 for the scarecrow, the hero's first slot for the partner, and the
    // first of the kind's three for enemies.
    int stand = u.kind == -2 ? 32 : u.kind == -3 ? (u.nameId / 2) * 5 : 15 + u.kind * 3;
    if (u.hurtTicks > 0)
    {
      if (--u.hurtTicks == 0)
      {
        u.sprite.play(stand, true);
      }
    }
    else if (u.actTicks > 0)
    {
      u.actTicks--;
      Unit target = target(u);
      // An attack of 8 ticks lands at tick 3 if the target is still within 48 px across and 16 px
      // vertically.
      if ((u.actTicks == 3) && (target != null) && (absolute(target.x - u.x) <= 48)
        && (absolute(target.y - u.y) <= 16))
      {
        hit(u, target, 100, false);
      }
      if (u.actTicks == 0)
      {
        u.sprite.play(stand, true);
      }
    }
    else if (u.kind != -2)
    {
      Unit target = target(u);
      if (target != null)
      {
        int dx = target.x - u.x;
        int dy = target.y - u.y;
        u.sprite.flip = dx < 0 ? 1 : 0;
        // In range (44 px across, 12 px vertically) a unit attacks when its cooldown is 0, then
        // waits 30-49 ticks.
        if ((absolute(dx) <= 44) && (absolute(dy) <= 12))
        {
          if (u.cooldown == 0)
          {
            u.actTicks = 8;
            u.cooldown = 30 + this.random.nextInt(20);
            // The partner plays its attack slot (2); an enemy's attack is slot 1 of its kind.
            u.sprite.play(u.kind == -3 ? stand + 2 : stand + 1, false);
          }
        }
        else
        {
          // Outside that range the unit closes in: by its speed across while more than 36 px away,
          // and 1 px vertically while more than 4 px off.
          u.x += absolute(dx) > 36 ? (dx > 0 ? u.speed : -u.speed) : 0;
          u.y += absolute(dy) > 4 ? (dy > 0 ? 1 : -1) : 0;
        }
      }
    }
    // The cooldown runs down in every living state, even while hurt or attacking.
    if (u.cooldown > 0)
    {
      u.cooldown--;
    }
    u.update();
  }

  /** Whom a unit goes for: enemies the nearer of hero and partner, the partner the nearest enemy. */
  Unit target(Unit u)
  {
    Unit best = null;
    int bestDistance = 0;
    // i = -1 stands for the hero; distance is the sum of the x and y gaps.
    for (int i = -1; i < this.units.length; i++)
    {
      Unit t = i < 0 ? this.hero : this.units[i];
      // The partner ignores the scarecrow; enemies go for the hero or a living partner.
      boolean wanted = u.kind == -3 ? isEnemy(t) && (t.kind != -2) : (t == this.hero) || ((t.kind == -3) && (t.hp > 0));
      int distance = absolute(t.x - u.x) + absolute(t.y - u.y);
      if (wanted && ((best == null) || (distance < bestDistance)))
      {
        best = t;
        bestDistance = distance;
      }
    }
    return best;
  }

  /** Effects run their animation once and go; the finishing flash hides when it ends. */
  void updateEffects()
  {
    Vector[] lists = { this.groundEffects, this.actorEffects, this.overlayEffects };
    for (int k = 0; k < 3; k++)
    {
      // Walking backwards keeps the removals from skipping an element.
      for (int i = lists[k].size() - 1; i >= 0; i--)
      {
        if (((Widget)lists[k].elementAt(i)).update())
        {
          lists[k].removeElementAt(i);
        }
      }
    }
    if (!this.overlaySprite.hidden && this.overlaySprite.update())
    {
      this.overlaySprite.hidden = true;
    }
  }

  /** Waves run ahead and hit what they pass; items on the ground are picked up when walked over. */
  void updateActors()
  {
    for (int i = 0; i < 16; i++)
    {
      Widget a = this.actors[i];
      if (this.actorTypes[i] == 1)
      {
        a.x += a.flip == 0 ? 10 : -10;
        a.update();
        for (int j = 0; j < this.units.length; j++)
        {
          Unit u = this.units[j];
          // A unit that is already hurt is not hit again, so a wave hits once and then waits until
          // the unit's hurt ticks are over before it can hit that unit again.
          if (isEnemy(u) && (u.hurtTicks == 0) && (absolute(u.x - a.x) <= 20) && (absolute(u.y - a.y - 10) <= 20))
          {
            hit(this.hero, u, 200, true);
          }
        }
        if (--this.actorItems[i] <= 0)
        {
          this.actorTypes[i] = -1;
        }
      }
      else if (this.actorTypes[i] == 3)
      {
        a.update();
        // An item is picked up within 20 px across and 16 px vertically; NPCs have -1 here and are
        // never picked up.
        if ((this.actorItems[i] >= 0) && (absolute(a.x - this.hero.x) <= 20) && (absolute(a.y - this.hero.y) <= 16))
        {
          pickUp(this.actorItems[i]);
          this.actorTypes[i] = -1;
        }
      }
    }
  }

  void pickUp(int item)
  {
    // At 99 the count stays, but the item still leaves the ground.
    if (this.itemCounts[item] < 99)
    {
      this.itemCounts[item]++;
    }
    addFloat(GameData.itemNames[item], this.hero.x + this.viewX, this.hero.y + this.viewY - 80, 0xffffff);
    if ((this.questState == 1) && (this.questItemIndex == 1) && (item == this.questItem))
    {
      this.questCounts[1]++;
      checkQuest();
    }
    tutorialDid(5);
  }

  void updateExits()
  {
    int alive = countEnemies();
    // The exits open only when no enemy of kind 0 or more is alive; the scarecrow does not count,
    // so the base camp's exits open.
    this.exitsOpen = alive == 0;
    this.killAll = (this.mapId > 0) && (this.questItemIndex < 0) ? alive : 0;
    if (!this.exitsOpen || (this.transitionTicks > 0))
    {
      return;
    }
    short[][] exits = GameData.exitMarkers[this.mapId];
    for (int i = 0; i < exits.length; i++)
    {
      short[] e = exits[i];
      // Standing inside an exit's rectangle leaves for its target map at its spawn x, keeping y:
      // on map 1, x 700-720 and y 180-300 lead to map 2 at x 40.
      if ((this.hero.x >= e[1]) && (this.hero.x <= e[3]) && (this.hero.y >= e[2]) && (this.hero.y <= e[4]))
      {
        leaveMap(e[0], e[5], this.hero.y);
      }
    }
  }

  /** The hero leaves the map: a few ticks of transition, then the next map loads. */
  void leaveMap(int map, int x, int y)
  {
    this.nextMap = map;
    this.spawnX = x;
    this.spawnY = y;
    this.mapLoaded = false;
    // 4 ticks of transition, with the return timer cancelled and the keys let go.
    this.transitionTicks = 4;
    this.returnTimer = 0;
    this.keysHeld = 0;
  }

  void updateCamera()
  {
    // The view keeps the hero centred but stays within the map: on a 240 px screen and a 720 px
    // map, the hero at x 600 gives 120 - 600 = -480, the lowest value allowed.
    this.viewX = clamp(this.centerX - this.hero.x, this.screenWidth - GameData.mapWidths[this.mapId], 0);
    // Maps are 320 px high in world coordinates.
    this.viewY = clamp(this.centerY - this.hero.y, this.screenHeight - 320, 0);
  }

  static int clamp(int value, int min, int max)
  {
    return value < min ? min : value > max ? max : value;
  }

  void clearRows()
  {
    for (int i = 0; i < 75; i += 5)
    {
      // -1 in a row's first int marks it free; only those ints are reset.
      this.damageNumbers[i] = -1;
      this.floatTexts[i] = -1;
    }
  }

  /** A damage number rises from where it was dealt; the newest crits carry the crit mark. */
  void addNumber(int value, int x, int y, boolean crit)
  {
    int i = freeRow(this.damageNumbers, 0);
    this.damageNumbers[i] = this.damageCount;
    this.damageNumbers[i + 1] = value;
    this.damageNumbers[i + 2] = x;
    this.damageNumbers[i + 3] = y;
    this.damageNumbers[i + 4] = crit ? 1 : 0;
    // The id wraps from 99 to 0, so it never turns negative, which would mark the row free.
    this.damageCount = (byte)((this.damageCount + 1) % 100);
  }

  void addFloat(String text, int x, int y, int color)
  {
    int i = freeRow(this.floatTexts, 15);
    this.floatTexts[i] = this.floatTextCount;
    this.floatTexts[i + 1] = 0;
    this.floatTexts[i + 2] = x;
    this.floatTexts[i + 3] = y;
    this.floatTexts[i + 4] = color;
    this.floatStrings[i] = text;
    this.floatTextCount = (byte)((this.floatTextCount + 1) % 100);
  }

  /** A free row of five ints, or the one nearest its end; its life starts again. */
  int freeRow(int[] rows, int lifeBase)
  {
    // The first free row wins; when none is free, the row with the least life left is reused.
    int best = 0;
    for (int i = 0; i < 75; i += 5)
    {
      if (rows[i] < 0)
      {
        best = i;
        break;
      }
      if (this.rowLife[lifeBase + i / 5] < this.rowLife[lifeBase + best / 5])
      {
        best = i;
      }
    }
    // A row lives 16 ticks, rising 2 px a tick: 32 px in all.
    this.rowLife[lifeBase + best / 5] = 16;
    return best;
  }

  void updateRows()
  {
    for (int i = 0; i < 30; i++)
    {
      int[] rows = i < 15 ? this.damageNumbers : this.floatTexts;
      // i 0-14 covers the damage rows and 15-29 the text rows, matching the lifeBase of 0 or 15
      // used in freeRow.
      int r = (i % 15) * 5;
      if (rows[r] >= 0)
      {
        rows[r + 3] -= 2;
        if (--this.rowLife[i] <= 0)
        {
          rows[r] = -1;
        }
      }
    }
  }

  /** A tutorial step the player has just done: the next one starts at the next tick of play. */
  void tutorialDid(int step)
  {
    // Only the step being taught counts, and only once: 1 hit the scarecrow, 2 accept a quest, 3
    // open the mini map, 4 special, 5 pick up, 6 finishing move, 7 hand in.
    if (this.tutorialDone || (this.tutorialStep != step) || (this.tutorialShown[step] != 0))
    {
      return;
    }
    this.tutorialShown[step] = 1;
    if (step == 7)
    {
      this.tutorialDone = true;
      return;
    }
    this.pendingTutorial = step + 1;
  }

  /** Starts a play step; steps with a popup (the hints ask for no popup at step 5) show it first. */
  void showTutorial()
  {
    int step = this.pendingTutorial;
    this.pendingTutorial = 0;
    // Steps 1-4 use popups 1-4, and steps 6 and 7 use popups 5 and 6.
    int popup = step < 5 ? step : step - 1;
    this.tutorialStep = step;
    if (step != 5)
    {
      this.tutorialStep = popup;
      // While the popup shows, tutorialStep holds the popup and the step waits here negated: step
      // 6 shows popup 5 and leaves -6.
      this.pendingTutorial = -step;
      this.keysHeld = 0;
      setState(TUTORIAL);
    }
  }

  void tutorialKey(int code, boolean ok)
  {
    if (this.tutorialStep == 0)
    {
      if (ok || (code == SOFT_RIGHT))
      {
        // Accepting leaves pendingTutorial at 1, so step 1 starts at the next tick of play;
        // declining marks the tutorial done.
        this.tutorialDone = !ok;
        this.tutorialStep = ok ? 0 : -1;
        this.pendingTutorial = ok ? 1 : 0;
        setState(PLAY);
      }
    }
    else if ((code == FIRE) || (code == KEY_MAP))
    {
      // Closing a popup makes the waiting step current, so tutorialDid can count it.
      this.tutorialStep = -this.pendingTutorial;
      this.pendingTutorial = 0;
      setState(PLAY);
    }
  }

  void talkTo(int i)
  {
    short[] npc = this.npcs[i];
    this.dialogNpc = i;
    this.dialogId = npc[4];
    if ((this.mapId == 0) && (npc[3] == 1))
    {
      // The quest giver's dialog follows the quest: 7 to hand in a done quest, 1 while one is
      // under way, 0 to offer quests.
      this.dialogId = this.questState == 2 ? 7 : this.questState == 1 ? 1 : 0;
    }
    this.dialogLine = 0;
    this.leftName = this.hero.nameId;
    this.leftPortrait = GameData.portraitIds[this.leftName];
    this.rightName = npc[0];
    this.rightPortrait = GameData.portraitIds[this.rightName];
    this.keysHeld = 0;
    // The attack chain is cut and the keys let go, so nothing goes on during the dialog.
    this.attackTicks = 0;
    this.hero.sprite.play(this.heroIndex * 5, true);
    setState(DIALOG);
  }

  /** Fire steps the dialog; at its end the NPC's service opens. */
  void nextDialogLine()
  {
    this.dialogLine++;
    if (this.dialogLine < GameData.dialogIndex[this.dialogId].length)
    {
      return;
    }
    setState(PLAY);
    // tradeStep is reset here because the quest board uses 3 in it for its hero question.
    this.tradeStep = -1;
    // Whoever runs the service shows in its portrait.
    short who = this.npcs[this.dialogNpc][0];
    switch (this.npcs[this.dialogNpc][3])
    {
    case 1:
      // Of the giver's dialogs only 7 and 0 lead on; dialog 1 just returns to play.
      if (this.dialogId == 7)
      {
        handIn();
      }
      else if (this.dialogId == 0)
      {
        loadQuests();
        this.questGiver = who;
        this.questView = 0;
        setState(QUESTS);
      }
      break;
    case 2:
      checkWeaponUpgrade();
      setState(SMITH);
      break;
    case 3:
      checkSkillUpgrade();
      this.masterIndex = who;
      setState(MASTER);
      break;
    case 4:
      this.selectedPotion = 0;
      this.shopkeeper = who;
      setState(POTIONS);
      break;
    case 5:
      this.selectedBuff = 0;
      setState(BUFFS);
      break;
    default:
      break;
    }
  }

  void openMiniMap()
  {
    this.currentNode = this.mapId;
    // The start scrolls 100 px per map, kept within the limit: map 2 gives -200, clamped to -120.
    this.mapScrollX = clamp(-this.currentNode * 100, this.mapMaxX, 0);
    this.mapScrollY = (this.currentNode + this.chapter) % 2 == 1 ? this.mapMaxY : 0;
    this.keysHeld = 0;
    setState(MINI_MAP);
    tutorialDid(3);
  }

  void miniMapKey(int code)
  {
    if (code == LEFT)
    {
      this.mapScrollX = clamp(this.mapScrollX + 10, this.mapMaxX, 0);
    }
    else if (code == RIGHT)
    {
      this.mapScrollX = clamp(this.mapScrollX - 10, this.mapMaxX, 0);
    }
    else if (code == UP)
    {
      this.mapScrollY = clamp(this.mapScrollY + 10, this.mapMaxY, 0);
    }
    else if (code == DOWN)
    {
      this.mapScrollY = clamp(this.mapScrollY - 10, this.mapMaxY, 0);
    }
    else if ((code == KEY_MAP) || (code == FIRE) || (code == SOFT_RIGHT))
    {
      this.keysHeld = 0;
      setState(PLAY);
    }
  }

  void openStatus()
  {
    this.statusTab = 0;
    this.tradeStep = -1;
    this.confirmAbandon = 0;
    this.keysHeld = 0;
    setState(STATUS);
  }

  void statusKey(int code, boolean ok)
  {
    if (this.confirmAbandon > 0)
    {
      if (ok)
      {
        this.confirmAbandon = 0;
        // On the base camp the quest is just given up; elsewhere returning to base gives it up
        // too.
        if (this.mapId == 0)
        {
          abandonQuest();
        }
        else
        {
          returnToBase();
        }
      }
      else if (code == SOFT_RIGHT)
      {
        this.confirmAbandon = 0;
      }
      return;
    }
    if (this.tradeStep >= 0)
    {
      tradeKey(code, ok);
      return;
    }
    if ((code == LEFT) || (code == RIGHT))
    {
      // Four tabs wrap around; left adds 3 modulo 4, one step back.
      this.statusTab = (byte)((this.statusTab + (code == LEFT ? 3 : 1)) % 4);
    }
    else if (code == SOFT_RIGHT)
    {
      setState(PLAY);
    }
    else if ((this.statusTab == 1) && ((code == UP) || (code == DOWN)))
    {
      // The hero tab switches between 0 and 2.
      this.heroTabIndex = 2 - this.heroTabIndex;
    }
    else if ((this.statusTab == 2) && ((code == UP) || (code == DOWN)))
    {
      this.selectedItem = clamp(this.selectedItem + (code == UP ? -1 : 1), 0, this.itemPrices.length - 1);
      // The window follows the selection: with item 6 chosen and four rows, the first row stays
      // between 3 and 6.
      this.firstItem = clamp(this.firstItem, this.selectedItem - this.itemRows + 1, this.selectedItem);
    }
    else if ((this.statusTab == 2) && (code == SOFT_LEFT) && (this.questState != 2))
    {
      this.tradeMode = 0;
      this.tradeStep = 0;
    }
    else if ((this.statusTab == 3) && (code == SOFT_LEFT) && (this.questState == 1))
    {
      this.confirmAbandon = 1;
    }
  }

  /** Trading: 0 sell or buy, 1 how many, 2 the result. Buying costs twice the selling price. */
  void tradeKey(int code, boolean ok)
  {
    // The limit is taken before the key is handled, in the mode in force at the time.
    int limit = tradeLimit();
    if ((code == SOFT_RIGHT) && (this.tradeStep < 2))
    {
      this.tradeStep = -1;
    }
    else if (this.tradeStep == 0)
    {
      if ((code == UP) || (code == DOWN))
      {
        this.tradeMode = 1 - this.tradeMode;
      }
      else if (ok)
      {
        this.tradePrice = this.itemPrices[this.selectedItem];
        this.tradeCount = tradeLimit() > 0 ? 1 : 0;
        this.tradeStep = 1;
      }
    }
    else if (this.tradeStep == 1)
    {
      if (code == LEFT)
      {
        // Counting down stops at 1 whenever any can be traded.
        this.tradeCount = clamp(this.tradeCount - 1, limit > 0 ? 1 : 0, limit);
      }
      else if (code == RIGHT)
      {
        this.tradeCount = clamp(this.tradeCount + 1, 0, limit);
      }
      else if (ok)
      {
        if (this.tradeCount > 0)
        {
          int price = this.tradeCount * this.tradePrice;
          if (this.tradeMode == 0)
          {
            this.itemCounts[this.selectedItem] -= this.tradeCount;
            this.money = this.money + price > MONEY_MAX ? MONEY_MAX : this.money + price;
          }
          else
          {
            this.itemCounts[this.selectedItem] += this.tradeCount;
            // Buying costs twice the price: three of an item at 25 cost 150.
            this.money -= price * 2;
          }
          this.tradeStep = 2;
        }
        else
        {
          this.tradeStep = -1;
        }
      }
    }
    else if (code == FIRE)
    {
      this.tradeStep = -1;
    }
  }

  /** How many of the selected item can be sold (those held) or bought (with the money, up to 99 held). */
  int tradeLimit()
  {
    int price = this.itemPrices[this.selectedItem];
    if (price == 0)
    {
      return 0;
    }
    if (this.tradeMode == 0)
    {
      return this.itemCounts[this.selectedItem];
    }
    // Money 200 at price 25 affords 200 / 50 = 4, but with 97 held there is room for 2, so 2.
    int affordable = this.money / (price * 2);
    int room = 99 - this.itemCounts[this.selectedItem];
    return affordable < room ? affordable : room;
  }

  /** The chapter's three quests: clear the road, take back its items, beat the chief. */
  void loadQuests()
  {
    String[] numbers = { "一、", "二、", "三、" };
    String[] names = { GameData.bannerTexts[1], GameData.itemNames[4 + this.chapter], GameData.names[15] };
    String[] verbs = { "清剿", "收集", "讨伐" };
    int done = this.questDone[this.chapter];
    for (int q = 0; q < 3; q++)
    {
      this.questTitles[q] = new StringBuffer().append(numbers[q]).append(verbs[q]).append(names[q]).toString();
      // Handed-in quests are 2, the next one 1, the rest locked at 0; once all three are in (done
      // = 3), all are 2 and can be taken again.
      this.questStates[q] = q < done ? 2 : q == done ? 1 : 0;
    }
    this.selectedQuest = done > 2 ? 2 : done;
    this.firstQuest = 0;
  }

  /** Sets the quest's texts, goal and rewards. */
  void describeQuest(int q)
  {
    int c = this.chapter;
    String place = GameData.bannerTexts[q + 1];
    String item = GameData.itemNames[4 + c];
    // Goals: 5 kills, 3 items, or none for the boss quest.
    int goal = q == 0 ? 5 : q == 1 ? 3 : 0;
    String[] tasks = { new StringBuffer().append("，消灭").append(goal).append("个敌人。").toString(),
      new StringBuffer().append("，从敌人身上夺回").append(goal).append("个").append(item).append("。").toString(),
      "，打败头目和他的手下。" };
    // The title loses its two-character number; the place is the title of map q + 1, where
    // acceptQuest sends the hero.
    GameData.questTexts = new String[] { this.questTitles[q].substring(2), GameData.names[5],
      new StringBuffer().append("前往").append(place).append(tasks[q]).toString(),
      new StringBuffer().append("前往$").append(place).append("$").append(tasks[q]).toString(),
      q == 0 ? "消灭敌人" : q == 1 ? item : "" };
    // Chapter 2, quest 1: (40 + 60) * 2 = 200 experience and (100 + 100) * 2 = 400 money.
    this.questRewards = new int[] { q, goal, (40 + 30 * c) * (q + 1), (100 + 50 * c) * (q + 1) };
    // The boss quest gives a token in chapters 1 and 4 and the material otherwise; quest 1 gives
    // item 1, and quest 0 the material.
    this.rewardItem = q == 2 ? (c == 1 ? TOKEN_ITEM : c == 4 ? TOKEN_ITEM + 2 : MATERIAL) : q == 1 ? 1 : MATERIAL;
    this.questItem = 4 + c;
  }

  /** The quest board: 0 the list, 1 the chosen quest; ok there asks about the hero, then accepts. */
  void questKey(int code, boolean ok)
  {
    // At the hero question both answers accept the quest; ok also opens hero select.
    if (this.tradeStep == 3)
    {
      if (ok || (code == SOFT_RIGHT))
      {
        acceptQuest();
        if (ok)
        {
          openHeroes(true);
        }
        else
        {
          setState(PLAY);
        }
      }
    }
    else if (this.questView == 0)
    {
      if ((code == UP) || (code == DOWN))
      {
        this.selectedQuest = clamp(this.selectedQuest + (code == UP ? -1 : 1), 0, 2);
      }
      else if (ok && (this.questStates[this.selectedQuest] > 0))
      {
        // Choosing a quest already marks it active; backing out of its page undoes this.
        describeQuest(this.selectedQuest);
        this.activeQuest = this.selectedQuest;
        this.questState = 1;
        this.questView = 1;
      }
      else if (code == SOFT_RIGHT)
      {
        setState(PLAY);
      }
    }
    else if (ok)
    {
      this.tradeStep = 3;
    }
    else if (code == SOFT_RIGHT)
    {
      this.activeQuest = -1;
      this.questState = -1;
      this.questView = 0;
    }
  }

  void acceptQuest()
  {
    this.tradeStep = -1;
    this.questState = 1;
    // Quest q takes place on map q + 1.
    this.questMapId = this.activeQuest + 1;
    this.questNpcIndex = 0;
    this.questGoal = this.questRewards[1];
    // The kill and item quests count in questCounts[0] and [1]; the boss quest gets -1.
    this.questItemIndex = this.activeQuest < 2 ? this.activeQuest : -1;
    this.questCounts[0] = 0;
    this.questCounts[1] = 0;
    // The finishing move's charges are refilled for each quest.
    this.specialCharges = this.maxCharges;
    updateGiverMarker();
    tutorialDid(2);
  }

  /** A goal reached: the quest is done and the hero is taken back to the base camp in a while. */
  void checkQuest()
  {
    if (this.questState != 1)
    {
      return;
    }
    // The boss quest is done when, on its map, the first unit (the boss) is down and no enemy is
    // left.
    boolean done = this.questItemIndex >= 0 ? this.questCounts[this.questItemIndex] >= this.questGoal
      : (this.mapId == this.questMapId) && (this.units[0].hp == 0) && (countEnemies() == 0);
    if (done)
    {
      this.questState = 2;
      this.bannerTextIndex = 4;
      this.bannerTick = 0;
      this.bannerLength = 30;
      this.returnTimer = 80;
    }
  }

  int countEnemies()
  {
    int alive = 0;
    for (int i = 0; i < this.units.length; i++)
    {
      // Only kinds 0 and up count, so the scarecrow and the partner never hold the exits shut.
      if (isEnemy(this.units[i]) && (this.units[i].kind >= 0))
      {
        alive++;
      }
    }
    return alive;
  }

  /** Handing in: money, experience and the item; the next quest opens; the last ends the chapter. */
  void handIn()
  {
    int c = this.chapter;
    int q = this.activeQuest;
    // The state changes before addExp, so a level up waits for afterReward instead of showing at
    // once.
    setState(REWARD);
    this.money = this.money + this.questRewards[3] > MONEY_MAX ? MONEY_MAX : this.money + this.questRewards[3];
    addExp(this.questRewards[2]);
    if (this.rewardItem >= TOKEN_ITEM)
    {
      // Token 21 is hero 0's token (slot 0 and unlocking hero 1), and 23 hero 1's (slot 2 and
      // unlocking hero 2).
      this.rewardHero = (byte)((this.rewardItem - TOKEN_ITEM) / 2);
      this.rewardPage = 0;
      int t = this.rewardHero * 2;
      this.tokenCounts[t]++;
      this.tokenPending = true;
      if ((this.tokenCounts[t] >= 5) && (this.heroLocked[this.rewardHero + 1] != 0))
      {
        this.heroLocked[this.rewardHero + 1] = 0;
        this.tokenUnlocked = true;
      }
    }
    else if (this.itemCounts[this.rewardItem] < 99)
    {
      this.itemCounts[this.rewardItem]++;
    }
    // Only the first clear of a chapter opens the next one and ends the chapter; later clears just
    // pay.
    if ((q == 2) && (this.chapterStates[c] == 0))
    {
      this.chapterStates[c] = 1;
      if (c < 9)
      {
        this.chapterStates[c + 1] = 0;
      }
      this.chapterEndPending = true;
    }
    if (this.questDone[c] <= q)
    {
      this.questDone[c] = q + 1;
    }
    endQuest();
    loadQuests();
    tutorialDid(7);
    // Saving after the reward keeps it even if the game is left at once.
    save();
  }

  /** After a reward screen: a level up, then a token, then the chapter's end, then play. */
  void afterReward()
  {
    if (this.levelUps > 0)
    {
      this.levelUps = 0;
      setState(LEVEL_UP);
      return;
    }
    if (this.tokenPending)
    {
      this.tokenPending = false;
      setState(TOKEN);
      return;
    }
    if (this.chapterEndPending)
    {
      this.chapterEndPending = false;
      // Play counts 60 ticks, then endChapter runs.
      this.chapterEndTicks = 60;
    }
    setState(PLAY);
  }

  /** The token page: 0 the token and the count; when the fifth unlocks the hero, page 1 follows. */
  void tokenPageDone()
  {
    if (this.tokenUnlocked && (this.rewardPage == 0))
    {
      this.rewardPage = 1;
      return;
    }
    this.tokenUnlocked = false;
    afterReward();
  }

  void endChapter()
  {
    int c = this.chapter;
    // startSession moves chapter to the highest open chapter and drops the hero; the last chapter
    // goes on to the credits.
    startSession();
    if (c == 9)
    {
      setState(CREDITS);
    }
    else
    {
      openStory();
    }
  }

  void abandonQuest()
  {
    if (this.questState == 1)
    {
      endQuest();
    }
  }

  /** A quest ends, handed in or lost: none is active and its one-quest buffs go. */
  void endQuest()
  {
    this.questState = -1;
    this.activeQuest = -1;
    this.questMapId = -1;
    this.questItemIndex = -1;
    this.returnTimer = 0;
    clearBuffs();
    updateGiverMarker();
  }

  void clearBuffs()
  {
    for (int i = 0; i < 4; i++)
    {
      this.badgeFlags[i] = 0;
    }
    // Keeping the hp share means that losing the hp buff lowers hp in step with the maximum.
    computeStats(true);
  }

  /** Death or leaving: the active quest is lost and the hero, healed, loads into the base camp. */
  void returnToBase()
  {
    abandonQuest();
    this.returnTimer = 0;
    // Full hp here is what loadUnits keeps on arrival.
    this.hero.setHp(this.hero.maxHp);
    startMapLoad(0, 100, 240);
  }

  /** Bit 1 the level, bit 2 the material, bit 4 the money; 7 when the next weapon can be made. */
  public int checkWeaponUpgrade()
  {
    int h = this.heroIndex;
    this.weaponLevel = this.weaponIds[h];
    // Weapons stop at grade 6; 0 means there is no next one.
    this.nextWeaponLevel = this.weaponLevel < 6 ? this.weaponLevel + 1 : 0;
    if (this.nextWeaponLevel == 0)
    {
      return 0;
    }
    weaponRow(h, this.nextWeaponLevel, this.nextWeaponStats);
    // Hero 0's grade 2 needs level 11, 4 material and 400 money; a positive shortfall is the
    // amount missing.
    return needs(this.weaponShortfall, this.nextWeaponStats[5], this.nextWeaponStats[6], this.nextWeaponStats[7]);
  }

  int needs(int[] shortfall, int level, int material, int price)
  {
    // Levels are compared one-based, as shown on screen.
    shortfall[0] = level - (this.heroLevels[this.heroIndex] + 1);
    shortfall[1] = material - this.itemCounts[MATERIAL];
    shortfall[2] = price - this.money;
    return (shortfall[0] <= 0 ? 1 : 0) | (shortfall[1] <= 0 ? 2 : 0) | (shortfall[2] <= 0 ? 4 : 0);
  }

  void upgradeWeapon()
  {
    // This spends the costs that checkWeaponUpgrade stored just before; the recheck afterwards
    // refreshes the page.
    this.itemCounts[MATERIAL] -= this.nextWeaponStats[6];
    this.money -= this.nextWeaponStats[7];
    this.weaponIds[this.heroIndex]++;
    computeStats(true);
    checkWeaponUpgrade();
  }

  /** As checkWeaponUpgrade, for the master's next grade of skill. */
  public int checkSkillUpgrade()
  {
    int next = this.skillLevel + 1;
    // Skill stops at 9; the next grade needs level next * 8, next material and next * 300 money,
    // so grade 3 needs level 24, 3 material and 900 money.
    this.skillUpgradesLeft = 9 - this.skillLevel;
    this.skillCosts[0] = next;
    this.skillCosts[1] = next * 8;
    this.skillCosts[2] = next;
    this.skillCosts[3] = next * 300;
    // Entry 0 holds the next grade and entry 4 the charges it gives; needs leaves them out.
    this.skillCosts[4] = next + 1;
    if (this.skillUpgradesLeft <= 0)
    {
      return 0;
    }
    return needs(this.skillShortfall, this.skillCosts[1], this.skillCosts[2], this.skillCosts[3]);
  }

  void upgradeSkill()
  {
    this.itemCounts[MATERIAL] -= this.skillCosts[2];
    this.money -= this.skillCosts[3];
    this.skillLevel++;
    // The extra charge is given at the next acceptQuest.
    this.maxCharges = this.skillLevel + 1;
    checkSkillUpgrade();
  }

  void potionKey(int code, boolean ok)
  {
    if ((code == UP) || (code == DOWN))
    {
      // Four potions wrap around; up adds 3 modulo 4.
      this.selectedPotion = (byte)((this.selectedPotion + (code == UP ? 3 : 1)) % 4);
    }
    else if (ok)
    {
      int row = this.potionStride * this.selectedPotion;
      int item = this.potionTable[row + 3] - 25;
      // Only the first potionsUnlocked potions are sold, only with enough money and with fewer
      // than 99 held.
      if ((this.selectedPotion < this.potionsUnlocked) && (this.money >= this.potionTable[row + 5])
        && (this.itemCounts[item] < 99))
      {
        this.money -= this.potionTable[row + 5];
        this.itemCounts[item]++;
      }
    }
    else if (code == SOFT_RIGHT)
    {
      setState(PLAY);
    }
  }

  /** Keys 1, 3, * and # each use one potion: heal (or, for heroes 1 and 2, speed), power, or both. */
  void usePotion(int code)
  {
    for (int m = 0; m < 4; m++)
    {
      int row = this.potionStride * m;
      int item = this.potionTable[row + 3] - 25;
      if ((this.potionTable[row] == code) && (this.itemCounts[item] > 0))
      {
        this.itemCounts[item]--;
        int effect = this.potionTable[row + 1];
        if ((effect == 0) && (this.heroIndex > 0))
        {
          this.speedTicks = 200;
        }
        else if (effect < 2)
        {
          // The heal is a percent of max hp: 80% of 160 adds 128.
          this.hero.setHp(this.hero.hp + this.hero.maxHp * this.potionTable[row + 4] / 100);
        }
        if (effect >= 2)
        {
          this.powers[this.heroIndex] = this.maxPower;
        }
        if (effect == 3)
        {
          this.hero.setHp(this.hero.maxHp);
        }
      }
    }
  }

  void buffKey(int code, boolean ok)
  {
    if ((code >= UP) && (code <= RIGHT))
    {
      // The four buffs wrap; up and left step back.
      this.selectedBuff = (byte)((this.selectedBuff + ((code == UP) || (code == LEFT) ? 3 : 1)) % 4);
    }
    else if (ok)
    {
      int price = this.buffTable[this.buffStride * this.selectedBuff + 3];
      // A buff can be bought once per quest; the stats are recomputed at once.
      if ((this.badgeFlags[this.selectedBuff] == 0) && (this.money >= price))
      {
        this.money -= price;
        this.badgeFlags[this.selectedBuff] = 1;
        computeStats(true);
      }
    }
    else if (code == SOFT_RIGHT)
    {
      setState(PLAY);
    }
  }

  /** A frame set's regions, {x, y, w, h} each, from its table /data/dat/rN.data. */
  public short[][] getFrameRects(int id)
  {
    int[] table = loadTable(new StringBuffer().append("/data/dat/r").append(id).append(".data").toString());
    // A table of 8 ints gives two rectangles; a missing table gives none.
    short[][] rects = new short[table.length / 4][4];
    for (int i = 0; i < table.length; i++)
    {
      rects[i / 4][i % 4] = (short)table[i];
    }
    return rects;
  }

  /** Whether the rectangles (left, top, right, bottom) overlap. */
  public boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
  {
    // The comparisons are strict, so rectangles that only touch do not count.
    return (left1 < right2) && (left2 < right1) && (top1 < bottom2) && (top2 < bottom1);
  }

  public static int absolute(int value)
  {
    return value < 0 ? -value : value;
  }

  /** A table of ints: a count, then that many big-endian ints. */
  public int[] loadTable(String path)
  {
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      int[] table = new int[in.readInt()];
      for (int i = 0; i < table.length; i++)
      {
        table[i] = in.readInt();
      }
      in.close();
      return table;
    }
    catch (Exception e)
    {
      // Any failure, a missing resource included, gives an empty table.
      return new int[0];
    }
  }

  public String paletteFileName(int id)
  {
    // Id 3 gives "c3".
    return new StringBuffer().append("c").append(id).toString();
  }
}

/*
 * Drives a new or saved game through its story: continuing a save and confirming a new game, the
 * typed story and the chapter map, hero choice, the cut scene and map loading, the chief's quest
 * that opens the next chapter, and the closing credits. Every test works on the static world and
 * canvas it shares with the others, sets fields of world directly to skip play it does not check,
 * then presses keys and waits on world.state. The static helpers toChapters, enemyColour and
 * takeChiefQuest set up the later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameData;
import app.engine.GameWorld;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ChapterFlowTest extends Game
{
  /** A new game's story, skipped, to the chapter select. */
  static void toChapters()
  {
    // The first FIRE finishes typing the story text at once and the second leaves it, as
    // storyTypesTwoTicks… shows.
    toStory();
    press(FIRE);
    press(FIRE);
    waitState(GameWorld.CHAPTERS);
  }

  @Test
  public void continueLoadsTheSaveAndNewGameAsksBeforeClearingIt()
  {
    camp();
    QuestTest.take(0);
    // Quest state 2 marks the taken quest as done, so talking to 0 opens the reward instead of the
    // fight.
    world.questState = 2;
    talkTo(0);
    waitState(GameWorld.REWARD);
    confirm(-1);
    // The values after the hand-in are kept, then zeroed in the world along with chapterStates[1],
    // so continuing (menu entry 1) must bring them back rather than keep what is in memory.
    int money = world.money;
    int level = world.heroLevels[0];
    toMenu();
    world.money = 0;
    world.heroLevels[0] = 0;
    world.chapterStates[1] = 0;
    openMenuEntry(1);
    waitState(GameWorld.STORY);
    assertEquals(money, world.money);
    assertEquals(level, world.heroLevels[0]);
    assertEquals(0, world.chapter);
    assertEquals(GameData.storyTexts[0], world.storyText);
    toMenu();
    // Entry 0 asks first: SOFT_RIGHT backs out to the menu with the cursor still on it, so FIRE
    // asks again, and SOFT_LEFT starts the game with 300 money.
    openMenuEntry(0);
    waitState(GameWorld.CONFIRM_NEW);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
    press(FIRE);
    waitState(GameWorld.CONFIRM_NEW);
    press(SOFT_LEFT);
    waitState(GameWorld.STORY);
    assertEquals(0, world.chapter);
    assertEquals(300, world.money);
    toMenu();
    // After a new game, continue stays on the menu over three ticks.
    openMenuEntry(1);
    ticks(3);
    assertEquals("no save is left to continue", GameWorld.MENU, world.state);
  }

  @Test
  public void storyTypesTwoTicksACharacterAndChapterSelectOpensOnlyOpenChapters()
  {
    toStory();
    // The story types one character every two ticks, so tick / 2 below the text length means
    // typing is unfinished; FIRE completes it.
    assertTrue(world.tick / 2 < world.storyText.length());
    press(FIRE);
    assertTrue(world.tick / 2 >= world.storyText.length());
    // Chapter 0 is marked done and chapter 1 open; index 2 is left as the new game set it and is
    // expected to stay locked.
    world.chapterStates[0] = 1;
    world.chapterStates[1] = 0;
    press(FIRE);
    waitState(GameWorld.CHAPTERS);
    assertEquals(0, world.cursorNode);
    // Moving the cursor drops mapLabelTicks below 6 again, so the label restarts on each node;
    // RIGHT and DOWN both step to the next node and set the chapter to it.
    waitFor("the label", () -> world.mapLabelTicks >= 6);
    press(RIGHT);
    assertEquals(1, world.cursorNode);
    assertEquals(1, world.chapter);
    assertTrue(world.mapLabelTicks < 6);
    press(DOWN);
    assertEquals(2, world.cursorNode);
    assertEquals(2, world.chapter);
    press(FIRE);
    ticks(2);
    assertEquals("chapter 3 is locked", GameWorld.CHAPTERS, world.state);
    // Three UP presses from node 2 end on node 0, so moving up stops at the first node instead of
    // wrapping.
    times(UP, 3);
    assertEquals(0, world.cursorNode);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }

  @Test
  public void heroSelectRefusesALockedHeroAndTheChoiceSetsTheHero()
  {
    toChapters();
    press(FIRE);
    waitState(GameWorld.HEROES);
    press(DOWN);
    assertEquals(1, world.heroCursor);
    press(FIRE);
    // heroLocked[1] nonzero keeps the page at 0 on FIRE; clearing it lets FIRE step to pages 1 and
    // 2, and page 3 follows without a key.
    assertEquals("hero 1 is locked", 0, world.heroPage);
    world.heroLocked[1] = 0;
    press(FIRE);
    assertEquals(1, world.heroPage);
    press(FIRE);
    assertEquals(2, world.heroPage);
    waitFor("the entrance", () -> world.heroPage == 3);
    skipCutScene();
    waitState(GameWorld.TUTORIAL);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    // Hero index 1 is expected to give name 2, grade 1 and attack 15.
    assertEquals(2, world.hero.nameId);
    assertEquals(1, world.hero.grade);
    assertEquals(15, world.hero.attack);
  }

  /** The middle pixel of the first enemy set's frame, loaded for a field map. */
  static int enemyColour(int map)
  {
    loadMap(map);
    Image frame = canvas.frames[15][0];
    int[] rgb = new int[1];
    // Reads the single centre pixel of frame set 15's first frame; maps 1 and 2 are compared below
    // to see it recoloured.
    frame.getRGB(rgb, 0, 1, frame.getWidth() / 2, frame.getHeight() / 2, 1, 1);
    return rgb[0];
  }

  @Test
  public void cutSceneSkipsWithZeroAndMapLoadingStepsIntoPlay()
  {
    toChapters();
    press(FIRE);
    waitState(GameWorld.HEROES);
    press(FIRE);
    press(FIRE);
    waitState(GameWorld.CUTSCENE);
    assertNotNull(canvas.scrollImage);
    // KEY0 does nothing until the scene is skippable and a sprite is shown; the scroll image is
    // released once map loading starts.
    assertTrue(!world.skippable);
    press(KEY0);
    assertEquals(GameWorld.CUTSCENE, world.state);
    waitFor("skippable", () -> world.skippable && world.spriteShown > 0);
    press(KEY0);
    waitState(GameWorld.SCENE);
    assertEquals(GameData.sceneTexts[0], world.sceneText);
    press(FIRE);
    waitFor("loading", () -> world.state == GameWorld.MAP_LOADING);
    assertNull(canvas.scrollImage);
    int step = world.loadStep;
    // A changed loadStep shows loading advancing over ticks rather than finishing in one.
    waitFor("a loading step", () -> world.loadStep != step);
    waitState(GameWorld.TUTORIAL);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    assertEquals(0, world.mapId);
    assertTrue(!canvas.framesMissing(world.tileSet));
    assertNotNull(canvas.bgImage);
    // The banner is expected partway through, with bannerTick in 1..bannerLength.
    assertTrue(world.bannerTick > 0 && world.bannerTick <= world.bannerLength);
    assertTrue("enemy frames recoloured for the map", enemyColour(1) != enemyColour(2));
  }

  /** A new game in the chapter, its first two quests done, the chief's quest taken at the board. */
  static void takeChiefQuest(int chapter)
  {
    newGame(false);
    world.chapter = chapter;
    world.chapterStates[chapter] = 0;
    ((int[])field("questDone"))[chapter] = 2;
    talkTo(0);
    waitState(GameWorld.QUESTS);
    press(FIRE);
    press(FIRE);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
  }

  @Test
  public void beatingTheChiefDoesTheLastQuestWhoseHandInOpensTheNextChapter()
  {
    takeChiefQuest(0);
    assertEquals(3, world.questMapId);
    // Map 3 lies past two fields: loaded directly.
    loadMap(3);
    // A hero with 100000 HP and 100 attack ends the fight quickly; questState 2 is reached with
    // the chief, units[0], at 0 HP.
    world.hero.maxHp = 100000;
    world.hero.setHp(100000);
    world.hero.attack = 100;
    QuestTest.fight(() -> world.questState == 2);
    assertEquals("the chief", 0, world.units[0].hp);
    confirm(-1);
    waitMap(0);
    talkTo(0);
    waitState(GameWorld.REWARD);
    confirm(GameWorld.STORY);
    waitState(GameWorld.STORY);
    // Handing in the chief's quest marks chapter 0 done (1), opens chapter 1 (0) and moves the
    // game to it.
    assertEquals(1, world.chapterStates[0]);
    assertEquals(0, world.chapterStates[1]);
    assertEquals(1, world.chapter);
  }

  @Test
  public void theLastChapterEndsInTheCredits()
  {
    // Chapter 9 is the last; questState 2 is set directly, so no fight is needed before the
    // hand-in leads to the credits.
    takeChiefQuest(9);
    world.questState = 2;
    talkTo(0);
    waitState(GameWorld.REWARD);
    confirm(GameWorld.CREDITS);
    waitState(GameWorld.CREDITS);
    assertTrue("the credits start from the first line", world.tick < 10);
    int[] shown = screen();
    ticks(3);
    // Two screens three ticks apart must differ for the credits to be scrolling.
    assertTrue("the credits scroll", !java.util.Arrays.equals(shown, screen()));
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }
}

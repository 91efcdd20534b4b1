import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
    toStory();
    press(FIRE);
    press(FIRE);
    waitState(GameWorld.CHAPTERS);
  }

  @Test
  public void continueLoadsTheSaveAndNewGameAsksBeforeClearingIt()
  {
    newGame(false);
    world.money = 1234;
    world.chapterStates[1] = 0;
    world.heroLevels[0] = 4;
    call("save");
    world.money = 0;
    world.heroLevels[0] = 0;
    toMenu();
    openMenuEntry(1);
    waitState(GameWorld.STORY);
    assertEquals(1234, world.money);
    assertEquals(4, world.heroLevels[0]);
    assertEquals(1, world.chapter);
    assertEquals(GameData.storyTexts[1], world.storyText);
    toMenu();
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
    openMenuEntry(1);
    ticks(3);
    assertEquals("no save is left to continue", GameWorld.MENU, world.state);
  }

  @Test
  public void storyTypesTwoTicksACharacterAndChapterSelectMovesOverOpenChapters()
  {
    toStory();
    assertTrue(world.tick / 2 < world.storyText.length());
    press(FIRE);
    assertTrue(world.tick / 2 >= world.storyText.length());
    world.chapterStates[0] = 1;
    world.chapterStates[1] = 0;
    press(FIRE);
    waitState(GameWorld.CHAPTERS);
    assertEquals(0, world.cursorNode);
    waitFor("the label", () -> world.mapLabelTicks >= 6);
    press(RIGHT);
    assertEquals(1, world.cursorNode);
    assertEquals(1, world.chapter);
    assertTrue(world.mapLabelTicks < 6);
    press(DOWN);
    assertEquals("chapter 3 is locked", 1, world.cursorNode);
    press(UP);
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
    assertEquals("hero 1 is locked", 0, world.heroPage);
    world.heroLocked[1] = 0;
    press(FIRE);
    assertEquals(1, world.heroPage);
    assertEquals(1, world.heroIndex);
    press(FIRE);
    assertEquals(2, world.heroPage);
    waitFor("the entrance", () -> world.heroPage == 3);
    skipCutScene();
    waitState(GameWorld.TUTORIAL);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    assertEquals(2, world.hero.nameId);
    assertEquals(1, world.hero.grade);
    assertEquals(15, world.hero.attack);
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
    assertEquals(1, world.zoneImageShown);
    assertNotNull(canvas.scrollImage);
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
    waitFor("a loading step", () -> world.loadStep != step);
    waitState(GameWorld.TUTORIAL);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    assertTrue(world.mapLoaded);
    assertEquals(0, world.mapId);
    assertTrue(!canvas.hasInt(world.tileSet));
    assertNotNull(canvas.bgImage);
    assertTrue(world.bannerTick > 0 && world.bannerTick <= world.bannerLength);
    Image enemies = canvas.frames[15][0];
    world.hero.maxHp = 100000;
    world.hero.setHp(100000);
    walkTo(470, 240);
    waitState(GameWorld.MAP_LOADING);
    assertEquals(1, world.loadListIndex);
    waitState(GameWorld.PLAY);
    assertEquals(1, world.mapId);
    assertNotSame("enemy frames recoloured for the map", enemies, canvas.frames[15][0]);
  }

  /** Hands in the chapter's last quest as if it were done. */
  static void handInLastQuest(int chapter)
  {
    newGame(false);
    world.chapter = chapter;
    world.chapterStates[chapter] = 0;
    walkTo(world.npcs[0][1], world.npcs[0][2]);
    press(FIRE);
    waitState(GameWorld.DIALOG);
    press(FIRE);
    press(FIRE);
    waitState(GameWorld.QUESTS);
    world.questStates[2] = 1;
    press(DOWN);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    assertEquals(3, world.tradeStep);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    world.questState = 2;
    press(FIRE);
    waitState(GameWorld.DIALOG);
    press(FIRE);
    waitState(GameWorld.REWARD);
    press(FIRE);
    if (world.state == GameWorld.LEVEL_UP)
    {
      press(FIRE);
    }
    waitFor("the chapter's end", () -> world.chapterEndTicks > 0);
  }

  @Test
  public void theLastQuestEndsTheChapterAndOpensTheNext()
  {
    handInLastQuest(0);
    waitState(GameWorld.STORY);
    assertEquals(1, world.chapterStates[0]);
    assertEquals(0, world.chapterStates[1]);
    assertEquals(1, world.chapter);
  }

  @Test
  public void theLastChapterEndsInTheCredits()
  {
    handInLastQuest(9);
    waitState(GameWorld.CREDITS);
    int tick = world.tick;
    ticks(3);
    assertTrue(world.tick > tick);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }
}

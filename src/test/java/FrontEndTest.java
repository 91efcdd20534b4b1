import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameWorld;

import org.junit.Test;

public class FrontEndTest extends Game
{
  @Test
  public void startsThroughSplashSoundLogoLoadingAndTitleToTheMenu()
  {
    if (canvas != null)
    {
      canvas.writeByte();
    }
    start();
    assertEquals(GameWorld.SPLASH, world.state);
    waitState(GameWorld.SOUND);
    press(SOFT_RIGHT);
    waitState(GameWorld.LOGO);
    waitState(GameWorld.LOADING);
    waitFor("loading", () -> world.loadStep > 3);
    assertTrue(world.loadingText.length() > 0);
    waitState(GameWorld.TITLE);
    for (int i = 0; i < canvas.menuIndexes.length; i++)
    {
      assertTrue("frame set " + canvas.menuIndexes[i], !canvas.hasInt(canvas.menuIndexes[i]));
    }
    waitFor("title", () -> world.tick > 22);
    press(FIRE);
    waitState(GameWorld.MENU);
  }

  @Test
  public void exitAsksFirstAndYesEndsTheApp()
  {
    toMenu();
    press(SOFT_RIGHT);
    waitState(GameWorld.EXIT_CONFIRM);
    press(SOFT_LEFT);
    waitState(GameWorld.MENU);
    press(SOFT_RIGHT);
    waitState(GameWorld.EXIT_CONFIRM);
    canvas.keyPressed(SOFT_RIGHT);
    assertTrue(canvas.stopped);
    start();
    toMenu();
  }

  @Test
  public void menuEntriesCycleWithLeftAndRight()
  {
    toMenu();
    int first = world.mainMenuIndex;
    press(LEFT);
    assertEquals((first + 5) % 6, world.mainMenuIndex);
    press(RIGHT);
    press(RIGHT);
    assertEquals((first + 1) % 6, world.mainMenuIndex);
  }

  static void openEntry(int index)
  {
    toMenu();
    openMenuEntry(index);
  }

  @Test
  public void settingsChangeTheVolumeWithinZeroToNine()
  {
    openEntry(2);
    waitState(GameWorld.SETTINGS);
    times(RIGHT, 12);
    assertEquals(9, world.volume);
    times(LEFT, 12);
    assertEquals(0, world.volume);
    press(RIGHT);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
    assertEquals(1, world.volume);
  }

  @Test
  public void helpPagesTurnThroughFivePagesOfFortyOneLines()
  {
    openEntry(3);
    waitState(GameWorld.HELP);
    assertEquals(41, world.helpLines.length);
    for (int page = 0; page < 5; page++)
    {
      assertEquals(page, world.helpPage);
      ticks(2);
      press(RIGHT);
    }
    assertEquals(0, world.helpPage);
    press(LEFT);
    assertEquals(4, world.helpPage);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }

  @Test
  public void aboutShowsAndGoesBack()
  {
    openEntry(4);
    waitState(GameWorld.ABOUT);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }

  @Test
  public void moreGamesOpensThePortalAndFiveReturns()
  {
    openEntry(5);
    waitState(GameWorld.MORE_GAMES);
    press(FIRE);
    waitState(GameWorld.PORTAL);
    press(FIRE);
    waitState(GameWorld.MENU);
  }

  @Test
  public void hidingTheScreenOpensThePauseMenuWhoseRowsComeBack()
  {
    toMenu();
    canvas.hideNotify();
    waitState(GameWorld.PAUSE);
    assertEquals(GameWorld.MENU, world.resumeState);
    press(DOWN);
    press(FIRE);
    waitState(GameWorld.SETTINGS);
    press(SOFT_RIGHT);
    waitState(GameWorld.PAUSE);
    press(DOWN);
    press(FIRE);
    waitState(GameWorld.HELP);
    press(SOFT_RIGHT);
    waitState(GameWorld.PAUSE);
    press(DOWN);
    press(DOWN);
    assertEquals(4, world.selectedRow);
    assertEquals(1, world.firstRow);
    press(FIRE);
    assertEquals(2, world.confirmLeave);
    press(SOFT_RIGHT);
    assertEquals(0, world.confirmLeave);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }
}

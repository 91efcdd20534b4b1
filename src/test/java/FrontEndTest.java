/*
 * Checks the front end through the emulator: the start-up sequence, the exit prompt that destroys
 * the MIDlet, cycling the six menu entries, the volume range, help paging, the about screen, the
 * portal request sent to the host, and the pause menu opened by hiding the screen. Tests share the
 * static canvas and world, and a test that ends the app starts it again so the next one finds a
 * running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameWorld;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class FrontEndTest extends Game
{
  @Test
  public void startsThroughSplashSoundLogoLoadingAndTitleToTheMenu()
  {
    if (canvas != null)
    {
      // A canvas left from an earlier test is ended first, so start() begins at SPLASH.
      canvas.exitGame();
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
      // By the title every frame set named in menuIndexes must be loaded.
      assertTrue("frame set " + canvas.menuIndexes[i], !canvas.framesMissing(canvas.menuIndexes[i]));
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
    GameMIDlet midlet = GameMIDlet.instance;
    // Yes is pressed on the display's event thread, then the MIDlet context is polled up to 300
    // times 10 ms for it to be destroyed.
    Display.getDisplay(midlet).callSerially(() -> canvas.keyPressed(SOFT_RIGHT));
    for (int i = 0; i < 300 && (MIDletBridge.getMIDletContext(midlet) != null); i++)
    {
      sleep(10);
    }
    assertTrue(canvas.stopped);
    assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
    start();
    toMenu();
  }

  @Test
  public void menuEntriesCycleWithLeftAndRight()
  {
    toMenu();
    int first = world.mainMenuIndex;
    press(LEFT);
    // Six entries wrap: from entry 0, LEFT gives (0 + 5) % 6 = 5 and two RIGHT presses then give
    // 1.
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
    // Twelve presses each way pass the ends, so the volume holds at 9 and then at 0; one RIGHT
    // leaves 1, kept after going back.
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
      // RIGHT from page 4 wraps to 0 and LEFT from 0 to 4.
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
    MicroEmulator host = MIDletBridge.getMicroEmulator();
    String[] asked = new String[1];
    MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
        if (method.getName().equals("platformRequest"))
        {
          asked[0] = (String)args[0];
        }
        return method.invoke(host, args);
      }));
    try
    {
      press(FIRE);
    }
    finally
    {
      MIDletBridge.setMicroEmulator(host);
    }
    assertTrue("the portal asked of the host", asked[0] != null && asked[0].startsWith("http://"));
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
    // Hiding the screen pauses and remembers the menu to resume.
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
    // The selected row survives each visit: rows 1 and 2 open settings and help, two more DOWN
    // presses reach row 4, and the list has scrolled by one.
    assertEquals(4, world.selectedRow);
    assertEquals(1, world.firstRow);
    press(FIRE);
    assertEquals(2, world.confirmLeave);
    // FIRE on row 4 asks before leaving (confirmLeave 2); the first SOFT_RIGHT cancels that and
    // the second returns to the menu.
    press(SOFT_RIGHT);
    assertEquals(0, world.confirmLeave);
    press(SOFT_RIGHT);
    waitState(GameWorld.MENU);
  }
}

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.engine.GameWorld;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs the real GameMIDlet once in MicroEmulator's Headless mode and drives it with keys. */
public class Game
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static GameCanvas canvas;
  static GameWorld world;

  static synchronized void start()
  {
    if ((canvas != null) && !canvas.stopped)
    {
      return;
    }
    GameMIDlet.instance = null;
    Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" });
    long end = System.currentTimeMillis() + 10000;
    while ((GameMIDlet.instance == null) || (GameMIDlet.instance.canvas == null))
    {
      if (System.currentTimeMillis() > end)
      {
        fail("the MIDlet did not start");
      }
      sleep(20);
    }
    canvas = GameMIDlet.instance.canvas;
    world = canvas.world;
  }

  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  interface Condition
  {
    boolean holds();
  }

  static void waitFor(String what, Condition c)
  {
    long end = System.currentTimeMillis() + 30000;
    int tick = world.tick;
    long ticked = System.currentTimeMillis();
    while (!c.holds())
    {
      if (world.tick != tick)
      {
        tick = world.tick;
        ticked = System.currentTimeMillis();
      }
      assertTrue("the game loop stopped while waiting for " + what,
        !canvas.stopped && System.currentTimeMillis() - ticked < 3000);
      if (System.currentTimeMillis() > end)
      {
        fail("timed out waiting for " + what + " (state " + world.state + ")");
      }
      sleep(10);
    }
  }

  static void waitState(int state)
  {
    waitFor("state " + state, () -> world.state == state);
  }

  /** A key as the phone sends it: pressed, a tick held, released. */
  static void press(int keyCode)
  {
    canvas.keyPressed(keyCode);
    sleep(80);
    canvas.keyReleased(keyCode);
    sleep(20);
  }

  static void hold(int keyCode, long ms)
  {
    canvas.keyPressed(keyCode);
    sleep(ms);
    canvas.keyReleased(keyCode);
  }

  /** Paints the current screen once into an image, as the phone would. */
  static void paint()
  {
    canvas.paint(Image.createImage(240, 320).getGraphics());
  }

  /** From wherever the game is, to the main menu: the pause menu's last row, confirmed. */
  static void toMenu()
  {
    start();
    waitFor("start-up", () -> world.state >= GameWorld.SOUND && world.state != GameWorld.LOGO
      && world.state != GameWorld.MAP_LOADING);
    if (world.state == GameWorld.SOUND)
    {
      press(SOFT_RIGHT);
      waitState(GameWorld.TITLE);
    }
    if (world.state == GameWorld.TITLE)
    {
      waitFor("title", () -> world.tick > 22);
      press(FIRE);
    }
    if (world.state != GameWorld.MENU)
    {
      if (world.state != GameWorld.PAUSE)
      {
        canvas.hideNotify();
      }
      world.confirmLeave = 0;
      for (int i = 0; i < 4; i++)
      {
        press(DOWN);
      }
      press(FIRE);
      press(FIRE);
    }
    waitState(GameWorld.MENU);
  }
}

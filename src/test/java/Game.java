import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.engine.GameWorld;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.app.Headless;

/** Runs the real GameMIDlet once in MicroEmulator's Headless mode and drives it with keys. */
public class Game
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static GameCanvas canvas;
  static GameWorld world;
  /** What the host prints to System.err, where it reports an exception thrown while painting. */
  static ByteArrayOutputStream errors = new ByteArrayOutputStream();

  static synchronized void start()
  {
    if ((canvas != null) && !canvas.stopped)
    {
      return;
    }
    GameMIDlet.instance = null;
    System.setErr(new PrintStream(errors, true));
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
      assertTrue(errors.toString(), errors.toString().indexOf("Exception") < 0);
      if (System.currentTimeMillis() > end)
      {
        fail("timed out waiting for " + what + " (state " + world.state + ")");
      }
      sleep(10);
    }
  }

  static void ticks(int n)
  {
    int tick = world.tick;
    waitFor(n + " ticks", () -> world.tick >= tick + n || world.tick < tick);
  }

  /** Waits for a state and for two of its ticks, so that its screen has been painted. */
  static void waitState(int state)
  {
    waitFor("state " + state, () -> world.state == state);
    int tick = world.tick;
    waitFor("a painted tick of state " + state, () -> world.state != state || world.tick >= tick + 2);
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

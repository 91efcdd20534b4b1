import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.engine.GameWorld;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the real GameMIDlet once in MicroEmulator's Headless mode and drives it with keys. */
public class Game
{
  /**
   * Direction, fire and soft keys arrive as negative codes; digits and the star and pound keys
   * arrive as their character codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int KEY0 = 48, KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57, STAR = 42, POUND = 35;

  static GameCanvas canvas;
  static GameWorld world;
  /** What the host prints to System.err, where it reports an exception thrown while painting. */
  static ByteArrayOutputStream errors = new ByteArrayOutputStream();

  /**
   * Synchronized, and a no-op while a canvas is running, so every test class shares one MIDlet and
   * whatever state the previous test left.
   */
  static synchronized void start()
  {
    if ((canvas != null) && !canvas.stopped)
    {
      return;
    }
    if (canvas != null)
    {
      // The host ends the old MIDlet and starts its launcher before a new one may start.
      sleep(1000);
    }
    // Cleared so the wait below sees the new MIDlet's instance, not the stopped one's.
    GameMIDlet.instance = null;
    // Redirected before the host starts, with autoflush, so an exception printed while painting is
    // in the buffer by the next waitFor poll.
    System.setErr(new PrintStream(errors, true));
    // The 240 by 320 device size must match the rectangle that screen() reads.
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

  /**
   * Fails on any of these: the canvas stops, the tick count stalls for 3 s, the captured error
   * text contains "Exception", or 30 s pass. The buffer is never cleared, so one printed exception
   * fails every later wait in the run.
   */
  static void waitFor(String what, Condition c)
  {
    long end = System.currentTimeMillis() + 30000;
    // A stall is measured from the last tick change, so a slow but running loop never counts as
    // stopped.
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

  /**
   * Returns true so it can sit in an && chain inside a condition. A tick count that falls below
   * the start also ends the wait, so a counter that restarts cannot hold it for the full 30 s.
   */
  static boolean ticks(int n)
  {
    int tick = world.tick;
    waitFor(n + " ticks", () -> world.tick >= tick + n || world.tick < tick);
    return true;
  }

  /** Waits for a state and for two of its ticks, so that its screen has been painted. */
  static void waitState(int state)
  {
    waitFor("state " + state, () -> world.state == state);
    int tick = world.tick;
    // Ends early if the state is left, so a screen that moves on by itself does not time out.
    waitFor("a painted tick of state " + state, () -> world.state != state || world.tick >= tick + 2);
  }

  /** Waits for play on the map, once it has loaded. */
  static void waitMap(int map)
  {
    waitFor("play on map " + map, () -> world.state == GameWorld.PLAY && world.mapId == map && world.mapLoaded);
  }

  /** Set-up: loads the map directly, the hero at its left side, and waits for play there. */
  static void loadMap(int map)
  {
    // The arguments are the map, then the hero's x 40 and y 240.
    call("startMapLoad", map, 40, 240);
    waitMap(map);
  }

  /** A key as the phone sends it: pressed, a tick held, released. */
  static void press(int keyCode)
  {
    // The 20 ms gap keeps back-to-back presses apart as separate key events.
    hold(keyCode, 80);
    sleep(20);
  }

  static void times(int keyCode, int n)
  {
    for (int i = 0; i < n; i++)
    {
      press(keyCode);
    }
  }

  static void hold(int keyCode, long ms)
  {
    serially(() -> canvas.keyPressed(keyCode));
    sleep(ms);
    serially(() -> canvas.keyReleased(keyCode));
  }

  /** Keys reach the canvas on the host's event thread, between paints, as on a phone. */
  static void serially(Runnable r)
  {
    AtomicBoolean done = new AtomicBoolean();
    // The key runs on the host's event thread; the wait for it to finish also fails if the game
    // loop stalls meanwhile.
    Display.getDisplay(GameMIDlet.instance).callSerially(() -> { r.run(); done.set(true); });
    waitFor("a key handled", done::get);
  }

  /** Play in the base camp with no quest; else a new game without the tutorial. */
  static void camp()
  {
    if ((world == null) || (world.hero == null) || (world.state != GameWorld.PLAY) || (world.mapId != 0)
      || (world.questState != -1))
    {
      newGame(false);
    }
  }

  /** From wherever the game is, to the main menu: the pause menu's last row, confirmed. */
  static void toMenu()
  {
    start();
    // Relies on every state after start-up being numbered at or above SOUND; the logo and map
    // loading are waited out.
    waitFor("start-up", () -> world.state >= GameWorld.SOUND && world.state != GameWorld.LOGO
      && world.state != GameWorld.MAP_LOADING);
    if (world.state == GameWorld.SOUND)
    {
      press(SOFT_RIGHT);
      waitState(GameWorld.TITLE);
    }
    if (world.state == GameWorld.TITLE)
    {
      // Fire is pressed on the title only after tick 22.
      waitFor("title", () -> world.tick > 22);
      press(FIRE);
    }
    if (world.state != GameWorld.MENU)
    {
      if (world.state != GameWorld.PAUSE)
      {
        // From play, hideNotify is what brings up the pause menu here.
        canvas.hideNotify();
      }
      // Reset so that the first FIRE on the last row asks and the second confirms.
      world.confirmLeave = 0;
      times(DOWN, 4);
      press(FIRE);
      press(FIRE);
    }
    waitState(GameWorld.MENU);
  }

  static void openMenuEntry(int index)
  {
    // step() always returns false, so RIGHT is pressed once per poll until the index matches,
    // bounded by waitFor's 30 s.
    waitFor("menu entry " + index, () -> world.mainMenuIndex == index || step(RIGHT));
    press(FIRE);
  }

  /** One press while a bounded wait goes on; never ends the wait itself. */
  static boolean step(int keyCode)
  {
    press(keyCode);
    return false;
  }

  /** Walks up to NPC i of the map and fires through its dialog. */
  static void talkTo(int i)
  {
    walkTo(world.npcs[i][1], world.npcs[i][2]);
    waitFor("NPC " + i + " in reach", () -> world.talkingNpc == i);
    press(FIRE);
    // Each poll waits a tick, then fires once, until the dialog closes.
    waitFor("the dialog's end", () -> world.state != GameWorld.DIALOG || (ticks(1) && step(FIRE)));
  }

  /** Confirms reward, level up and token pages until play or the given page. */
  static void confirm(int until)
  {
    // A reward page is left with SOFT_LEFT and every other page with FIRE. A page of -1 never
    // matches, so only play ends the wait.
    waitFor("play or page " + until, () -> world.state == GameWorld.PLAY || world.state == until
      || (ticks(2) && step(world.state == GameWorld.REWARD ? SOFT_LEFT : FIRE)));
  }

  /** The main menu's new game, clearing the save when asked, to its story. */
  static void toStory()
  {
    toMenu();
    openMenuEntry(0);
    waitFor("story or confirm", () -> world.state == GameWorld.STORY || world.state == GameWorld.CONFIRM_NEW);
    if (world.state == GameWorld.CONFIRM_NEW)
    {
      // SOFT_LEFT confirms the new game on the confirm page.
      press(SOFT_LEFT);
    }
    waitState(GameWorld.STORY);
  }

  /** A new game from the main menu, through story, chapter select, hero select and cut scene. */
  static void newGame(boolean tutorial)
  {
    toStory();
    press(FIRE);
    press(FIRE);
    waitState(GameWorld.CHAPTERS);
    press(FIRE);
    enterAsSelectedHero();
    waitState(GameWorld.TUTORIAL);
    // SOFT_LEFT takes the tutorial; SOFT_RIGHT skips it.
    press(tutorial ? SOFT_LEFT : SOFT_RIGHT);
    if (tutorial)
    {
      waitState(GameWorld.TUTORIAL);
      press(FIRE);
    }
    waitState(GameWorld.PLAY);
  }

  /** Hero select: ok, the hero's line, the entrance, then the cut scene (skipped) or loading. */
  static void enterAsSelectedHero()
  {
    waitState(GameWorld.HEROES);
    press(FIRE);
    press(FIRE);
    skipCutScene();
  }

  static void skipCutScene()
  {
    waitFor("cut scene or loading", () -> world.state == GameWorld.CUTSCENE || world.state == GameWorld.MAP_LOADING);
    if (world.state == GameWorld.CUTSCENE)
    {
      // KEY0 skips the cut scene only once it is skippable; the scene page after it still needs
      // FIRE.
      waitFor("skippable", () -> world.skippable);
      press(KEY0);
      waitState(GameWorld.SCENE);
      press(FIRE);
    }
  }

  /** Walks the hero with held direction keys until it stands near (x, y). */
  static void walkTo(int x, int y)
  {
    // x first, then y, with tolerances of 4 and 2 pixels.
    walk(x > world.hero.x ? RIGHT : LEFT, () -> Math.abs(world.hero.x - x) <= 4);
    walk(y > world.hero.y ? DOWN : UP, () -> Math.abs(world.hero.y - y) <= 2);
  }

  static void walk(int key, Condition until)
  {
    if (until.holds())
    {
      return;
    }
    serially(() -> canvas.keyPressed(key));
    try
    {
      // Leaving play, as at a map exit, also ends the walk.
      waitFor("walking", () -> until.holds() || world.state != GameWorld.PLAY);
    }
    finally
    {
      // Released in finally, so a failed wait does not leave the key held for the next test.
      serially(() -> canvas.keyReleased(key));
    }
  }

  /** Calls one of the world's own methods that no key reaches directly. */
  static Object call(String name, Object... args)
  {
    try
    {
      // Matches on name and parameter count only. getDeclaredMethods has no set order, so two
      // same-named methods of equal arity could match either one.
      for (java.lang.reflect.Method m : GameWorld.class.getDeclaredMethods())
      {
        if (m.getName().equals(name) && (m.getParameterTypes().length == args.length))
        {
          m.setAccessible(true);
          return m.invoke(world, args);
        }
      }
      throw new NoSuchMethodException(name);
    }
    catch (Exception e)
    {
      // Also wraps an exception thrown inside the invoked method, one level down as
      // InvocationTargetException.
      throw new RuntimeException(e);
    }
  }

  /** One of the world's own fields that the canvas does not read. */
  static Object field(String name)
  {
    try
    {
      java.lang.reflect.Field f = GameWorld.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(world);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** The pixels the host shows now. */
  static int[] screen()
  {
    // Assumes the J2SE device, whose display image is a BufferedImage.
    BufferedImage shown = (BufferedImage)((J2SEMutableImage)((J2SEDeviceDisplay)DeviceFactory.getDevice()
      .getDeviceDisplay()).getDisplayImage()).getImage();
    // Row-major with a scan length of 240, so pixel (x, y) is at y * 240 + x.
    return shown.getRGB(0, 0, 240, 320, null, 0, 240);
  }
}

/*
 * Plays the running game through the Game driver. Each test reaches a known place with base() or
 * field(), moves the hero or sets world fields directly, then presses keys on the host's event
 * thread and reads the world's public fields. The areas checked are movement and camera, map
 * exits, chained blows, enemy damage and death, the partner hero, experience, NPC dialogs, the
 * mini map, the tutorial and combos. The one game started by Game runs on from test to test, so
 * base() reuses play when it can.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.GameWorld;
import app.engine.Unit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends Game
{
  /** Play in the base camp, the hero at its spawn: a new game, or the pause menu's way back. */
  static void base()
  {
    // An earlier test may leave a map loading, a transition running or a freeze active; the pause
    // menu is only opened once none of these holds.
    if ((canvas != null) && !canvas.stopped)
    {
      waitFor("a steady screen", () -> world.state != GameWorld.MAP_LOADING && world.transitionTicks == 0
        && world.freezeTimer < 0);
    }
    // Without a running game, a hero or play, a new game without the tutorial starts; otherwise
    // the pause menu's fourth row, the way back, is asked and then confirmed by two FIRE presses.
    if ((canvas == null) || canvas.stopped || (world.hero == null) || (world.state != GameWorld.PLAY))
    {
      newGame(false);
    }
    else
    {
      press(SOFT_LEFT);
      times(DOWN, 3);
      press(FIRE);
      press(FIRE);
    }
    waitMap(0);
    ticks(2);
  }

  /** Through the base camp's exit into field map 1, with a sturdy hero. */
  static void field()
  {
    base();
    // Placed beside the camp's right exit; the key is released once transitionTicks turns
    // positive.
    world.hero.x = 440;
    walk(RIGHT, () -> world.transitionTicks > 0);
    waitMap(1);
    world.hero.maxHp = 5000;
    world.hero.setHp(5000);
  }

  /** Puts the hero in the enemies' way, facing them. */
  static void near()
  {
    world.hero.x = 210;
    world.hero.y = 200;
  }

  /** A living enemy just ahead of the hero, where a blow reaches. */
  static Unit ahead()
  {
    // Returns the first unit in array order that is alive, has a non-negative kind and stands 0 to
    // 50 pixels to the hero's right within 12 pixels vertically; callers wait until this is
    // non-null.
    for (Unit u : world.units)
    {
      int dx = u.x - world.hero.x;
      if (u.hp > 0 && u.kind >= 0 && dx >= 0 && dx <= 50 && Math.abs(u.y - world.hero.y) <= 12)
      {
        return u;
      }
    }
    return null;
  }

  /** Fire, one blow at a time, until the unit is dead. */
  static void strikeDown(Unit u)
  {
    // At most 12 blows, four ticks apart, so a unit no blow reaches ends in the assertion rather
    // than in an endless loop.
    for (int i = 0; i < 12 && u.hp > 0; i++)
    {
      press(FIRE);
      ticks(4);
    }
    assertEquals("no blow landed", 0, u.hp);
  }

  @Test
  public void heldDirectionsMoveTheHeroAndTheCameraWithinTheMap()
  {
    base();
    Unit h = world.hero;
    int x = h.x;
    int y = h.y;
    hold(RIGHT, 700);
    ticks(1);
    assertTrue(h.x > x + 20);
    assertEquals(0, h.sprite.flip);
    // viewX is centerX - hero.x clamped to -240..0; a difference of -300, for instance, gives
    // -240.
    assertEquals(Math.max(-240, Math.min(0, world.centerX - h.x)), world.viewX);
    x = h.x;
    hold(LEFT, 300);
    hold(DOWN, 300);
    ticks(1);
    assertTrue(h.x < x && h.y > y);
    assertEquals(1, h.sprite.flip);
    // The camp's walkable area ends at x 16 and y 170; keys held past that must leave the hero
    // there.
    walk(LEFT, () -> h.x == 16);
    walk(UP, () -> h.y == 170);
    hold(LEFT, 300);
    hold(UP, 300);
    assertEquals(16, h.x);
    assertEquals(170, h.y);
    assertEquals(0, world.viewX);
  }

  @Test
  public void exitsStayClosedWhileTheFieldsEnemiesLiveAndLoadTheNextMapOnceOpen()
  {
    field();
    // Map 1 puts an arriving hero at x 40, and killAll counts the living enemies, here every unit.
    assertEquals(40, world.hero.x);
    assertFalse(world.exitsOpen);
    assertEquals(world.units.length, world.killAll);
    walk(LEFT, () -> world.hero.x <= 20);
    hold(LEFT, 300);
    assertEquals(1, world.mapId);
    assertEquals(0, world.transitionTicks);
    for (int i = 1; i < world.units.length; i++)
    {
      world.units[i].setHp(0);
    }
    waitFor("one enemy left", () -> world.killAll == 1);
    ticks(2);
    assertFalse(world.exitsOpen);
    assertEquals(1, world.mapId);
    // The last death opens the exits, and the hero, still at the left edge, is taken to the base
    // camp, arriving at x 440 by its right exit.
    world.units[0].setHp(0);
    waitMap(0);
    assertEquals(440, world.hero.x);
    assertTrue(world.exitsOpen);
  }

  /** The damage shown for the hero's blow number id, or -1 while it is not shown. */
  static int blow(int id)
  {
    // damageNumbers holds 15 records of 5 ints: slot 0 is the blow's number modulo 100 and slot 1
    // its damage, so blow 123 is found under 23.
    for (int i = 0; i < 75; i += 5)
    {
      if (world.damageNumbers[i] == id % 100)
      {
        return world.damageNumbers[i + 1];
      }
    }
    return -1;
  }

  @Test
  public void fireQueuedInASwingChainsHarderBlowsAndKeysSevenAndNineSpendPowerAndEnergy()
  {
    base();
    world.hero.x = 260;
    world.hero.y = 250;
    world.luck = 0;
    world.energy = 0;
    int first = world.damageCount;
    press(FIRE);
    // Each FIRE pressed during a swing queues the next step, and step s deals attack * (100 + 30s)
    // / 100: an attack of 20 shows 20, 26, 32 and 38.
    for (int step = 0; step < 4; step++)
    {
      int s = step;
      if (step < 3)
      {
        press(FIRE);
      }
      waitFor("blow " + step, () -> blow(first + s) > 0);
      assertEquals("blow " + step, world.hero.attack * (100 + 30 * step) / 100, blow(first + step));
      if (step < 3)
      {
        waitFor("the queued blow " + (step + 1), () -> (Integer)field("attackStep") == s + 1);
      }
    }
    assertTrue(world.energy > 0 && world.comboTimer > 0 && world.combo >= 4);
    int h = world.heroIndex;
    world.powers[h] = 50;
    press(KEY7);
    assertTrue(world.powers[h] == 30 || world.powers[h] == 31);
    world.specialCharges = 0;
    world.energy = 60;
    // Key 9 needs a charge or enough energy. With no charge, 60 energy starts no freeze; 100
    // energy freezes, shakes and is spent; with zero energy, one charge is spent instead.
    press(KEY9);
    assertEquals(-1, world.freezeTimer);
    world.energy = 100;
    press(KEY9);
    assertTrue(world.freezeTimer >= 0 && world.shakeTicks > 0 && world.energy < 100);
    waitFor("the freeze's end", () -> world.freezeTimer < 0);
    world.energy = 0;
    world.specialCharges = 1;
    press(KEY9);
    assertEquals(0, world.specialCharges);
    assertTrue(world.freezeTimer >= 0);
    waitFor("the freeze's end", () -> world.freezeTimer < 0);
  }

  @Test
  public void enemiesHitBackAndDeathFlashesThenReturnsToTheBaseCamp()
  {
    field();
    near();
    world.hero.setHp(40);
    waitFor("an enemy's blow", () -> world.hero.hp < 40);
    // Each enemy blow takes max(1, attack - defense / 2), with units[0] standing for all enemies;
    // attack 12 and defense 10 give 7, so the hp lost must be a multiple of 7.
    int d = Math.max(1, world.units[0].attack - world.hero.defense / 2);
    assertEquals(0, (40 - world.hero.hp) % d);
    // At 1 hp the next blow kills; during DEATH, flashTicks rises tick by tick, and then the base
    // camp loads with hp full.
    world.hero.setHp(1);
    waitState(GameWorld.DEATH);
    int f = world.flashTicks;
    ticks(2);
    assertTrue(world.flashTicks > f);
    waitMap(0);
    assertEquals(world.hero.maxHp, world.hero.hp);
  }

  @Test
  public void anUnlockedHeroFightsBesideTheHeroAndLendsItsBonus()
  {
    base();
    // Unlocked hero 1 joins in the field as the last unit; the finally block locks it again
    // because the same game runs on into later tests.
    world.heroLocked[1] = 0;
    try
    {
      field();
      assertEquals(world.units.length - 1, world.partnerIndex);
      assertEquals(2, world.units[world.partnerIndex].nameId);
      // At hero level 2 this is (50 + 10) * 110 / 100 = 66.
      assertEquals("power +10% from the partner", (50 + world.heroLevels[0] * 5) * 110 / 100, world.maxPower);
      // The hero stays at the map's left side, so a wounded unit below the partner's index shows a
      // blow by the partner.
      waitFor("the partner's blow", () -> {
        for (int i = 0; i < world.partnerIndex; i++)
        {
          if (world.units[i].hp < world.units[i].maxHp)
          {
            return true;
          }
        }
        return false;
      });
    }
    finally
    {
      world.heroLocked[1] = 1;
    }
  }

  @Test
  public void killsGiveExperienceAndMoneyAndTheThresholdShowsTheLevelUp()
  {
    field();
    near();
    for (Unit u : world.units)
    {
      u.maxHp = 999;
      u.setHp(999);
    }
    int h = world.heroIndex;
    int lv = world.heroLevels[h];
    // A kill gives 5 + 2 * chapter experience and 3 + chapter money. At level 1 in chapter 0 the
    // threshold is 60, so the counter starts at 54 and the first kill leaves 59, one short.
    int need = 30 + lv * lv * 10 + lv * 20;
    int exp = 5 + 2 * world.chapter;
    ((int[])field("heroExp"))[h] = need - exp - 1;
    int money = world.money;
    waitFor("an enemy ahead", () -> ahead() != null);
    Unit u = ahead();
    u.setHp(1);
    strikeDown(u);
    assertEquals(money + 3 + world.chapter, world.money);
    assertEquals(need - 1, ((int[])field("heroExp"))[h]);
    assertEquals(GameWorld.PLAY, world.state);
    waitFor("another enemy ahead", () -> ahead() != null);
    Unit v = ahead();
    v.setHp(1);
    strikeDown(v);
    waitState(GameWorld.LEVEL_UP);
    assertEquals(lv + 1, world.heroLevels[h]);
    // The second kill crosses the threshold and carries the rest over: need - 1 + exp - need = exp
    // - 1.
    assertEquals(exp - 1, ((int[])field("heroExp"))[h]);
    assertEquals(lv + 1, world.oldStats[0]);
    assertEquals(lv + 2, world.newStats[0]);
    assertTrue(world.newStats[1] > world.oldStats[1]);
    press(FIRE);
    waitState(GameWorld.PLAY);
  }

  static int[] pixels(Image image)
  {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return rgb;
  }

  @Test
  public void walkingUpToAnNpcAndFireOpenItsDialogAndThenItsService()
  {
    base();
    assertEquals(-1, world.talkingNpc);
    walk(UP, () -> world.talkingNpc == 0);
    press(FIRE);
    waitState(GameWorld.DIALOG);
    assertEquals(0, world.dialogId);
    assertEquals(0, world.dialogLine);
    assertEquals(world.npcs[0][0], world.rightName);
    // The dialog's 200-pixel box leaves 200 % charWidth beside whole characters; half comes first.
    Image wrapped = Image.createImage(200, 20), expected = Image.createImage(200, 20);
    // Drawn on the event thread between paints, with the same font in both images; a charWidth of
    // 12 leaves 200 % 12 = 8, so the character starts at x 4.
    serially(() ->
    {
      canvas.graphics = wrapped.getGraphics();
      canvas.graphics.setFont(canvas.font);
      canvas.drawWrapped("国", 0, 0, 200, 20, 0);
      Graphics g = expected.getGraphics();
      g.setFont(canvas.font);
      g.drawChar('国', 200 % canvas.font.charWidth('国') / 2, 0, 20);
    });
    assertArrayEquals(pixels(expected), pixels(wrapped));
    press(FIRE);
    assertEquals(1, world.dialogLine);
    ticks(2);
    press(FIRE);
    waitState(GameWorld.QUESTS);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
  }

  @Test
  public void keyZeroOpensTheMiniMapWhichScrollsWithinItsBounds()
  {
    base();
    press(KEY0);
    waitState(GameWorld.MINI_MAP);
    assertEquals(world.mapId, world.currentNode);
    // LEFT raises mapScrollX by 10, so RIGHT lowers it toward mapMaxX, where 14 presses leave it;
    // mapScrollY likewise stays between 0 and mapMaxY.
    times(RIGHT, 14);
    assertEquals(world.mapMaxX, world.mapScrollX);
    press(LEFT);
    assertEquals(world.mapMaxX + 10, world.mapScrollX);
    times(DOWN, 6);
    assertEquals(world.mapMaxY, world.mapScrollY);
    times(UP, 6);
    assertEquals(0, world.mapScrollY);
    press(KEY0);
    waitState(GameWorld.PLAY);
  }

  @Test
  public void tutorialStepsOnAsThePlayerDoesEachThingInEveryNewGame()
  {
    // Each new game restarts the tutorial at step 1, and a blow at (260, 250) moves it to step 2.
    for (int game = 0; game < 2; game++)
    {
      newGame(true);
      assertEquals(1, world.tutorialStep);
      world.hero.x = 260;
      world.hero.y = 250;
      press(FIRE);
      waitState(GameWorld.TUTORIAL);
      assertEquals(2, world.tutorialStep);
      press(FIRE);
      waitState(GameWorld.PLAY);
    }
    // Taking a quest from the giver shows step 3, opening and closing the mini map shows step 4,
    // and key 7 shows step 5 without leaving play.
    world.hero.x = 100;
    world.hero.y = 210;
    waitFor("the quest giver", () -> world.talkingNpc == 0);
    press(FIRE);
    waitState(GameWorld.DIALOG);
    press(FIRE);
    press(FIRE);
    waitState(GameWorld.QUESTS);
    press(FIRE);
    press(FIRE);
    press(SOFT_RIGHT);
    waitState(GameWorld.TUTORIAL);
    assertEquals(3, world.tutorialStep);
    press(FIRE);
    waitState(GameWorld.PLAY);
    press(KEY0);
    waitState(GameWorld.MINI_MAP);
    press(KEY0);
    waitState(GameWorld.TUTORIAL);
    assertEquals(4, world.tutorialStep);
    press(FIRE);
    waitState(GameWorld.PLAY);
    press(KEY7);
    waitFor("step 5", () -> world.tutorialStep == 5);
    assertEquals(GameWorld.PLAY, world.state);
    for (int i = 1; i < 5; i++)
    {
      assertEquals(1, world.tutorialShown[i]);
    }
  }

  @Test
  public void comboRunsOutTwentyAndThirtyTicksAfterTheLastHit()
  {
    base();
    world.hero.x = 260;
    world.hero.y = 250;
    int c = world.combo;
    press(FIRE);
    waitFor("a blow on the scarecrow", () -> world.combo == c + 1);
    ticks(10);
    press(FIRE);
    waitFor("a second blow", () -> world.combo == c + 2);
    int t = world.tick;
    // The combo survives 40 ticks after the second blow and must end 45 to 52 ticks after it.
    ticks(40);
    assertEquals(c + 2, world.combo);
    waitFor("the combo's end", () -> world.combo == 0);
    int gone = world.tick - t;
    assertTrue("combo gone after " + gone, gone >= 45 && gone <= 52);
  }
}

/*
 * Visits the base camp's service NPCs in the running game: visit() talks to NPC i until its screen
 * opens, and back() returns to play with the right soft key. Each test first sets money, items,
 * levels or flags by hand, so the prices and limits it checks start from known values, then
 * presses keys and reads the world's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameWorld;

import org.junit.Test;

/** Status menu with trade, weapon smith, master, potion shop, buff shop. */
public class ServicesTest extends Game
{
  /** Walks up to base camp NPC i and fires through its dialog until its service opens. */
  static void visit(int i, int state)
  {
    camp();
    talkTo(i);
    waitState(state);
  }

  static void back()
  {
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
  }

  @Test
  public void statusMenuTabsAndItemTradeWithinLimits()
  {
    camp();
    world.money = 300;
    world.itemCounts[0] = 3;
    world.itemCounts[1] = 97;
    world.selectedItem = 0;
    world.firstItem = 0;
    press(SOFT_RIGHT);
    waitState(GameWorld.STATUS);
    assertEquals(0, world.statusTab);
    // RIGHT reaches tab 1, where one DOWN sets heroTabIndex to 2.
    press(RIGHT);
    press(DOWN);
    assertEquals(2, world.heroTabIndex);
    ticks(2);
    press(UP);
    assertEquals(0, world.heroTabIndex);
    press(RIGHT);
    assertEquals(2, world.statusTab);
    // Sell: at most the items held.
    press(SOFT_LEFT);
    assertEquals(0, world.tradeStep);
    assertEquals(0, world.tradeMode);
    // Item 0 sells at 25: RIGHT stops at the 3 held and LEFT stops at 1, so after one more RIGHT,
    // two sell for 300 + 2 * 25 = 350.
    press(FIRE);
    assertEquals(1, world.tradeStep);
    assertEquals(25, world.tradePrice);
    times(RIGHT, 4);
    assertEquals(3, world.tradeCount);
    times(LEFT, 4);
    assertEquals(1, world.tradeCount);
    press(RIGHT);
    waitState(GameWorld.STATUS);
    press(FIRE);
    assertEquals(2, world.tradeStep);
    assertEquals(1, world.itemCounts[0]);
    assertEquals(350, world.money);
    waitState(GameWorld.STATUS);
    press(FIRE);
    // Buy: twice the price, at most what the money pays for.
    press(SOFT_LEFT);
    press(DOWN);
    assertEquals(1, world.tradeMode);
    // At 50 each, 350 money buys at most 7, leaving 0 money and 8 held.
    press(FIRE);
    times(RIGHT, 10);
    assertEquals(7, world.tradeCount);
    waitState(GameWorld.STATUS);
    press(FIRE);
    assertEquals(8, world.itemCounts[0]);
    assertEquals(0, world.money);
    press(FIRE);
    // Buying stops at 99 held; the right soft key cancels.
    world.money = 1000;
    press(DOWN);
    assertEquals(1, world.selectedItem);
    press(SOFT_LEFT);
    press(DOWN);
    press(FIRE);
    times(RIGHT, 4);
    assertEquals(2, world.tradeCount);
    press(SOFT_RIGHT);
    assertEquals(-1, world.tradeStep);
    assertEquals(97, world.itemCounts[1]);
    assertEquals(1000, world.money);
    // Tab 3 is the last, and RIGHT wraps back to 0.
    press(RIGHT);
    assertEquals(3, world.statusTab);
    waitState(GameWorld.STATUS);
    press(RIGHT);
    assertEquals(0, world.statusTab);
    back();
  }

  @Test
  public void smithUpgradesOnlyWhenLevelMaterialAndMoneySuffice()
  {
    camp();
    world.weaponIds[0] = 0;
    world.heroLevels[0] = 5;
    world.itemCounts[17] = 2;
    world.money = 100;
    visit(1, GameWorld.SMITH);
    // The result has bits for level (1), material (2) and money (4); lowering each by one clears
    // its bit, so 7 - (1 << need) gives 6, 5 and 3, and FIRE leaves the weapon unchanged.
    assertEquals(7, world.checkWeaponUpgrade());
    assertEquals(1, world.nextWeaponLevel);
    int attack = world.hero.attack;
    for (int need = 0; need < 3; need++)
    {
      world.heroLevels[0] -= need == 0 ? 1 : 0;
      world.itemCounts[17] -= need == 1 ? 1 : 0;
      world.money -= need == 2 ? 1 : 0;
      assertEquals(7 - (1 << need), world.checkWeaponUpgrade());
      assertEquals(1, world.weaponShortfall[need]);
      ticks(2);
      press(FIRE);
      assertEquals(0, world.weaponIds[0]);
      world.heroLevels[0] = 5;
      world.itemCounts[17] = 2;
      world.money = 100;
    }
    // The upgrade spends both units of item 17 and all 100 money.
    press(FIRE);
    assertEquals(1, world.weaponIds[0]);
    assertEquals(0, world.itemCounts[17]);
    assertEquals(0, world.money);
    assertEquals(2, world.nextWeaponLevel);
    assertTrue(world.hero.attack > attack);
    // Weapon 6 has no next level, so FIRE changes nothing; weapon 1 is then put back.
    world.weaponIds[0] = 6;
    assertEquals(0, world.checkWeaponUpgrade());
    assertEquals(0, world.nextWeaponLevel);
    waitState(GameWorld.SMITH);
    press(FIRE);
    assertEquals("already the best weapon", 6, world.weaponIds[0]);
    world.weaponIds[0] = 1;
    back();
  }

  @Test
  public void masterRaisesTheSkillAndTheFinishingMoves()
  {
    camp();
    world.skillLevel = 0;
    world.heroLevels[0] = 7;
    world.itemCounts[17] = 1;
    world.money = 300;
    visit(2, GameWorld.MASTER);
    // The upgrade spends all the money and material, and the next one fails at once because the
    // level is short.
    assertEquals(7, world.checkSkillUpgrade());
    press(FIRE);
    assertEquals(1, world.skillLevel);
    assertEquals(2, world.maxCharges);
    assertEquals(0, world.money);
    assertEquals(0, world.itemCounts[17]);
    assertEquals(0, world.checkSkillUpgrade());
    assertTrue(world.skillShortfall[0] > 0);
    waitState(GameWorld.MASTER);
    press(FIRE);
    assertEquals(1, world.skillLevel);
    back();
  }

  @Test
  public void potionShopSellsTheUnlockedPotionsUsedWithOneThreeStarAndPound()
  {
    camp();
    world.money = 300;
    for (int i = 0; i < 4; i++)
    {
      world.itemCounts[i] = 0;
    }
    visit(3, GameWorld.POTIONS);
    // One of each unlocked potion costs 200 in total; the locked third row sells nothing.
    assertEquals(2, world.potionsUnlocked);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals(1, world.itemCounts[0]);
    assertEquals(1, world.itemCounts[1]);
    assertEquals(100, world.money);
    world.money = 1000;
    press(DOWN);
    waitState(GameWorld.POTIONS);
    press(FIRE);
    assertEquals("a locked potion", 0, world.itemCounts[2]);
    assertEquals(1000, world.money);
    back();
    int max = world.hero.maxHp;
    world.hero.setHp(10);
    // Key 1 heals 30% of maxHp (with a max of 200, 10 + 60 = 70) and does nothing when none is
    // left; key 3 heals fully.
    press(KEY1);
    assertEquals(10 + max * 30 / 100, world.hero.hp);
    press(KEY1);
    assertEquals(10 + max * 30 / 100, world.hero.hp);
    press(KEY3);
    assertEquals(max, world.hero.hp);
    assertEquals(0, world.itemCounts[0] + world.itemCounts[1]);
    world.itemCounts[2] = 1;
    world.itemCounts[3] = 1;
    world.powers[0] = 0;
    // Star fills power; pound fills power and hp.
    press(STAR);
    assertEquals(world.maxPower, world.powers[0]);
    world.powers[0] = 0;
    world.hero.setHp(10);
    press(POUND);
    assertEquals(world.maxPower, world.powers[0]);
    assertEquals(max, world.hero.hp);
    assertEquals(0, world.itemCounts[2] + world.itemCounts[3]);
  }

  @Test
  public void buffShopSetsABuffThatTheQuestsEndClears()
  {
    camp();
    world.money = 1000;
    int attack = world.hero.attack;
    int maxHp = world.hero.maxHp;
    visit(4, GameWorld.BUFFS);
    // Each badge costs 200 and is sold once.
    press(FIRE);
    assertEquals(1, world.badgeFlags[0]);
    assertEquals(800, world.money);
    assertTrue(world.hero.attack > attack);
    press(FIRE);
    assertEquals("bought once", 800, world.money);
    press(RIGHT);
    press(FIRE);
    assertEquals(1, world.badgeFlags[1]);
    assertEquals(600, world.money);
    assertTrue(world.hero.maxHp > maxHp);
    back();
    // Set-up: a quest under way, then abandoned.
    world.activeQuest = 0;
    world.questState = 1;
    // Abandoning in tab 3 clears both badges and restores attack and maxHp.
    press(SOFT_RIGHT);
    press(LEFT);
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    assertEquals(-1, world.questState);
    assertEquals(0, world.badgeFlags[0] + world.badgeFlags[1]);
    assertEquals(attack, world.hero.attack);
    assertEquals(maxHp, world.hero.maxHp);
    back();
  }
}

/*
 * Drives the quest flow in the running game. take() accepts a quest by calling the world's private
 * describeQuest and acceptQuest in that order, toField() and leaveToCamp() move between the base
 * camp and map 1, and fight() presses FIRE until a condition holds. The tests cover the board,
 * kill and item counts, the return timer, hand-in with rewards, saving, tokens and abandoning.
 * Since the game runs on between tests, each test ends with no quest under way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameWorld;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Quest board, progress, return, hand-in, hero tokens, abandon. */
public class QuestTest extends Game
{
  /** Set-up: quest q of the chapter taken, as the board leaves it. */
  static void take(int q)
  {
    world.activeQuest = q;
    call("describeQuest", q);
    call("acceptQuest");
  }

  /** Set-up: near the base camp's right edge, then through its exit into map 1. */
  static void toField()
  {
    world.hero.x = 440;
    // The walk ends once the state leaves PLAY as the transition begins.
    walk(RIGHT, () -> world.state != GameWorld.PLAY);
    waitMap(1);
  }

  /** The pause menu's return to the base camp: asked, refused, asked again and confirmed. */
  static void leaveToCamp()
  {
    press(SOFT_LEFT);
    waitState(GameWorld.PAUSE);
    times(DOWN, 3);
    press(FIRE);
    assertEquals(1, world.confirmLeave);
    press(SOFT_RIGHT);
    assertEquals(0, world.confirmLeave);
    press(FIRE);
    press(FIRE);
    waitMap(0);
  }

  static void fight(Condition until)
  {
    // Fails after 40 seconds or on the hero's death.
    long end = System.currentTimeMillis() + 40000;
    while (!until.holds())
    {
      assertTrue("fight", System.currentTimeMillis() < end && world.state != GameWorld.DEATH);
      press(FIRE);
    }
  }

  @Test
  public void theBoardListsTheQuestsAndAcceptsAfterAskingAboutTheHero() throws Exception
  {
    camp();
    ((int[])field("questDone"))[0] = 0;
    // With questDone[0] at 0, only quest 0 is open (1 is open, 0 is locked), and FIRE on the
    // locked second row keeps the list.
    talkTo(0);
    waitState(GameWorld.QUESTS);
    assertEquals(0, world.questView);
    assertArrayEquals(new int[] { 1, 0, 0 }, world.questStates);
    press(DOWN);
    press(FIRE);
    assertEquals("quest 1 is not open", 0, world.questView);
    press(UP);
    press(FIRE);
    waitState(GameWorld.QUESTS);
    assertEquals(1, world.questView);
    assertEquals(0, world.activeQuest);
    // The right soft key leaves the details untaken. Two FIREs accept and reach the hero question
    // (tradeStep 3); declining it still takes the quest on map 1 with goal 5 and sets npcs[0][7]
    // to -1.
    press(SOFT_RIGHT);
    assertEquals(0, world.questView);
    assertEquals(-1, world.questState);
    press(FIRE);
    press(FIRE);
    assertEquals(3, world.tradeStep);
    waitState(GameWorld.QUESTS);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    assertEquals(1, world.questState);
    assertEquals(1, world.questMapId);
    assertEquals(5, world.questGoal);
    assertEquals(0, world.questItemIndex);
    assertEquals(-1, world.npcs[0][7]);
    // Once more, and yes: hero select comes first, the quest taken all the same; backing out keeps the hero.
    world.questState = -1;
    world.heroLocked[1] = 0;
    talkTo(0);
    press(FIRE);
    press(FIRE);
    press(SOFT_LEFT);
    waitState(GameWorld.HEROES);
    assertEquals(1, world.questState);
    press(DOWN);
    press(FIRE);
    assertEquals(1, world.heroPage);
    press(SOFT_RIGHT);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    world.heroLocked[1] = 1;
    assertEquals(0, world.heroIndex);
    call("abandonQuest");
  }

  @Test
  public void killsCountToTheGoalAndTheTimerTakesTheHeroBack() throws Exception
  {
    camp();
    take(0);
    // From 3 of the goal of 5, one kill keeps questState 1 and the next completes it, with banner
    // 4 and a return timer above 60.
    world.questCounts[0] = 3;
    toField();
    fight(() -> world.questCounts[0] == 4);
    assertEquals(1, world.questState);
    fight(() -> world.questCounts[0] == 5);
    assertEquals(2, world.questState);
    assertEquals(4, world.bannerTextIndex);
    assertTrue(world.returnTimer > 60);
    // When the timer runs out, the camp loads with the hero at x 100 and the quest still complete
    // until handIn.
    confirm(-1);
    waitMap(0);
    assertEquals(0, world.returnTimer);
    assertEquals(100, world.hero.x);
    assertEquals(2, world.questState);
    call("handIn");
    confirm(-1);
  }

  @Test
  public void handingInPaysOpensTheNextQuestAndSaves() throws Exception
  {
    camp();
    ((int[])field("questDone"))[0] = 0;
    // From level 0, the reward raises the hero to level 1, pays questRewards[3] and one of item
    // 17, opens quest 1 (2 is done) and sets npcs[0][7] back to 92.
    world.heroLevels[0] = 0;
    ((int[])field("heroExp"))[0] = 0;
    take(0);
    world.questState = 2;
    int money = world.money;
    int material = world.itemCounts[17];
    talkTo(0);
    waitState(GameWorld.REWARD);
    assertEquals(money + world.questRewards[3], world.money);
    assertEquals(material + 1, world.itemCounts[17]);
    assertEquals(1, world.heroLevels[0]);
    assertArrayEquals(new int[] { 2, 1, 0 }, world.questStates);
    assertEquals(-1, world.questState);
    assertEquals(92, world.npcs[0][7]);
    // Record 1 starts with a long, which is skipped; the int after it is the money.
    RecordStore store = RecordStore.openRecordStore("save", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    in.readLong();
    assertEquals("saved money", world.money, in.readInt());
    press(SOFT_LEFT);
    waitState(GameWorld.LEVEL_UP);
    press(FIRE);
    waitState(GameWorld.PLAY);
  }

  @Test
  public void tokensShowTheEventPageAndTheFifthUnlocksTheHero() throws Exception
  {
    camp();
    // Starting from 3 tokens, two hand-ins of quest 2 show TOKEN pages at 4 and 5; only the fifth
    // unlocks hero 1 and adds a second page.
    world.chapter = 1;
    world.tokenCounts[0] = 3;
    world.heroLocked[1] = 1;
    for (int count = 4; count <= 5; count++)
    {
      take(2);
      world.questState = 2;
      talkTo(0);
      confirm(GameWorld.TOKEN);
      waitState(GameWorld.TOKEN);
      assertEquals(0, world.rewardHero);
      assertEquals(0, world.rewardPage);
      assertEquals(count, world.tokenCounts[0]);
      assertEquals(count < 5 ? 1 : 0, world.heroLocked[1]);
      press(FIRE);
      if (count == 5)
      {
        waitState(GameWorld.TOKEN);
        assertEquals("the hero's page", 1, world.rewardPage);
        press(FIRE);
      }
      waitState(GameWorld.PLAY);
    }
    world.chapter = 0;
    world.heroLocked[1] = 1;
  }

  @Test
  public void abandonInTheStatusMenuAndReturnFromThePauseMenu() throws Exception
  {
    camp();
    take(0);
    // LEFT wraps from tab 0 to tab 3; the left soft key asks, the right refuses, and two left
    // presses confirm.
    press(SOFT_RIGHT);
    waitState(GameWorld.STATUS);
    press(LEFT);
    assertEquals(3, world.statusTab);
    press(SOFT_LEFT);
    assertEquals(1, world.confirmAbandon);
    waitState(GameWorld.STATUS);
    press(SOFT_RIGHT);
    assertEquals(1, world.questState);
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    assertEquals(-1, world.questState);
    assertEquals(92, world.npcs[0][7]);
    press(SOFT_RIGHT);
    waitState(GameWorld.PLAY);
    take(0);
    toField();
    // Leaving a field through the pause menu abandons the quest and refills hp.
    world.hero.setHp(20);
    leaveToCamp();
    assertEquals(-1, world.questState);
    assertEquals(world.hero.maxHp, world.hero.hp);
  }

  @Test
  public void anItemQuestCountsPickedUpQuestItemsNotKills() throws Exception
  {
    camp();
    take(1);
    world.questCounts[1] = 2;
    // Map 2 lies past map 1's enemies: loaded directly.
    loadMap(2);
    // Kills here leave questCounts[0] at 0; confirm(-1) clears any pages they open.
    fight(() -> world.units[0].hp == 0 || world.units[1].hp == 0 || world.units[2].hp == 0);
    confirm(-1);
    assertEquals(0, world.questCounts[0]);
    // Walking onto an actor of type 3 picks it up, raising questCounts[1] from 2 to 3 and
    // completing the quest.
    for (int i = 1; i < 16; i++)
    {
      if (world.actorTypes[i] == 3)
      {
        walkTo(world.actors[i].x, world.actors[i].y);
        break;
      }
    }
    waitFor("the pick-up", () -> world.questCounts[1] == 3);
    assertEquals(2, world.questState);
    leaveToCamp();
    call("handIn");
    confirm(-1);
  }

  @Test
  public void theReturnTimerStopsOnceTheHeroIsBackAnotherWay() throws Exception
  {
    camp();
    take(0);
    toField();
    // A return by the pause menu stops the timer but keeps the quest complete.
    world.questState = 2;
    world.returnTimer = 80;
    leaveToCamp();
    assertEquals(0, world.returnTimer);
    assertEquals(2, world.questState);
    call("handIn");
    confirm(-1);
  }

  @Test
  public void questsOpenInOrderAndRedoingOneKeepsTheLaterOpen() throws Exception
  {
    camp();
    int[] done = ((int[])field("questDone"));
    done[0] = 0;
    // Handing in quests 0, 1 and 0 again opens quest 1, then quest 2, and the repeat keeps both
    // open; questDone[0] ends at 2, not 3.
    int[][] expected = { { 2, 1, 0 }, { 2, 2, 1 }, { 2, 2, 1 } };
    int[] order = { 0, 1, 0 };
    for (int i = 0; i < 3; i++)
    {
      take(order[i]);
      world.questState = 2;
      call("handIn");
      assertArrayEquals(expected[i], world.questStates);
      confirm(-1);
    }
    assertEquals(2, done[0]);
  }
}

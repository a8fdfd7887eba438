/*
 * Plays games to the result screen (scene 16) and checks what follows: the level record after a
 * win and a loss, the ranking order on a tie, and a computer player's bankruptcy. toResult
 * confirms any message, confirm or prompt shown in scene 9 and otherwise runs frames, for up to
 * 600 steps, then asserts that scene 16 was reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {
  /** Runs the game, confirming whatever it shows, until the result screen. */
  static void toResult() {
    for (int i = 0; i < 600 && GameScreen.scene != 16; i++) {
      if (GameScreen.scene == 9 && (GameEngine.messageActive || GameEngine.confirmActive || GameEngine.promptActive)) {
        GameHarness.press(-5);
      } else {
        GameHarness.frames(1);
      }
    }
    assertEquals(16, GameScreen.scene);
  }

  @Test
  public void winningTheFirstDistrictUnlocksTheSecondInTheLevelRecord() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    Faction me = GameEngine.players[0];
    // Gold is set to turnCount, which holds the goal, and the total is recomputed before the
    // player lands on node 3's tile.
    me.gold = GameEngine.turnCount; // the goal in total assets
    me.updateTotal();
    GameHarness.landOn(StockTest.node(3).tileId); // and the bank
    toResult();
    GameScreen screen = GameMIDlet.instance.gameView;
    assertEquals(1, screen.getStageCount());
    GameHarness.press(-5); // the verdict
    GameHarness.press(-5); // on
    assertEquals(14, GameScreen.scene);
    assertEquals(1, GameEngine.getInstance().currentDistrict);
    // saveLevel is cleared before accessLevelRecord(0) reloads it from the record, so reading 1
    // proves the record itself was written.
    GameEngine.saveLevel = 0;
    GameEngine.accessLevelRecord(0);
    assertEquals("LEVEL_RECORD holds district 1 open", 1, GameEngine.saveLevel);

    GameHarness.press(-5); // play district 1 and lose it at once
    assertTrue(GameHarness.until(9, 400));
    GameHarness.press(-7);
    me = GameEngine.players[0];
    // Negative gold followed by settle makes player 0 lose. The verdict text must appear only
    // after the first confirm, and the saved level must stay 1, so a loss does not lower it.
    me.gold = -1;
    me.updateTotal();
    me.settle();
    toResult();
    GameHarness.frames(1);
    assertTrue("no verdict before the first confirm", !GameHarness.shown.toString().contains("很遗憾"));
    GameHarness.press(-5);
    GameHarness.frames(1);
    assertTrue(GameHarness.shown.toString().contains("很遗憾"));
    GameHarness.press(-5);
    assertEquals(14, GameScreen.scene);
    GameEngine.accessLevelRecord(0);
    assertEquals(1, GameEngine.saveLevel);
  }

  @Test
  public void aTieForFirstKeepsTheFirstPlayerFirst() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    for (int i = 0; i < 4; i++) {
      // Players 0 and 2 both end with 5000 and are pinned, while the others hold 1000. showRanking
      // is private and static, so it is called by reflection with a null target.
      GameEngine.players[i].gold = i == 2 ? 5000 : 1000;
      GameEngine.players[i].updateTotal();
    }
    GameEngine.players[0].gold = 5000;
    GameEngine.players[0].pinned = true; // reached the goal
    GameEngine.players[2].pinned = true;
    GameEngine.players[0].updateTotal();
    java.lang.reflect.Method showRanking = GameEngine.class.getDeclaredMethod("showRanking");
    showRanking.setAccessible(true);
    showRanking.invoke(null);
    GameScreen screen = GameMIDlet.instance.gameView;
    // On the tie, player 0, the lower index, must be first and player 2 second.
    assertEquals(0, screen.stageSlots[0][0]);
    assertEquals(2, screen.stageSlots[1][0]);
    assertEquals(1, screen.getStageCount());
  }

  @Test
  public void aComputerPlayerGoingBankruptRetiresAndEndsAOneBankruptcyGame() throws Exception {
    GameHarness.newStoryGame(0);
    // Story district 0 allows one bankruptcy, so a single computer going bankrupt must end the
    // game, retire that player and leave four ranking entries.
    assertEquals(1, GameEngine.turnBonus);
    GameHarness.press(-7);
    Faction computer = GameEngine.players[1];
    GameEngine.getInstance().resetRound(); // player 1's turn
    computer.gold = -1;
    computer.updateTotal();
    computer.settle();
    toResult();
    assertTrue(computer.retired);
    assertEquals(4, GameMIDlet.instance.gameView.stageSlots.length);
  }
}

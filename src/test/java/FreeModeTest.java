/*
 * Walks the free-mode screens from the main menu, scenes 18 to 22, and checks that the chosen
 * characters, district, goal and bankruptcy count reach the running game. A second test checks
 * that resetting the goal screen restores the district's price and rent level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FreeModeTest {
  @Test
  public void theFreeModeChoicesReachTheRunningGameAndLeaveTheStoryOpponents() throws Exception {
    // Copies every diceTable row before starting; the copies are compared at the end to show that
    // free mode leaves these tables unchanged.
    byte[][] story = new byte[8][];
    for (int d = 0; d < 8; d++) {
      story[d] = GameEngine.diceTable[d].clone();
    }
    GameHarness.newStoryGame(2);
    GameHarness.toMainMenu();
    // The record is written through accessLevelRecord(2), so the continue item finds districts 0-2
    // cleared.
    GameEngine.saveLevel = 3; // districts 0-2 cleared
    GameScreen.unitIndex = 0;
    GameEngine.accessLevelRecord(2);
    GameMIDlet.instance.gameView.gameData.currentDistrict = 0;
    GameScreen.codeDigits = new int[7];
    GameScreen.menuIndex = 1; // continue: reads LEVEL_RECORD
    GameHarness.press(-5);
    assertEquals(18, GameScreen.scene);
    GameHarness.press(-4); // row 1, free mode
    GameHarness.press(-5);
    assertEquals(19, GameScreen.scene);
    GameHarness.frames(12); // the slide-in
    GameHarness.press(-5); // option 0, a new game
    assertEquals(20, GameScreen.scene);
    for (int i = 0; i < 3; i++) { // fill slots 1-3 with the next characters of the grid
      GameHarness.press(-4);
      GameHarness.press(-5);
    }
    // The selected characters are cloned before leaving the screen, and each is compared later, in
    // order, with player i's tier.
    int[] chosen = GameScreen.selectedUnits.clone();
    GameHarness.press(-6);
    assertEquals(21, GameScreen.scene);
    GameHarness.press(-4);
    GameHarness.press(-4); // district 2
    GameHarness.press(-6);
    assertEquals(22, GameScreen.scene);
    GameHarness.press(-1); // the goal's millions digit up: 1,000,000
    GameHarness.press(-5);
    GameHarness.press(-4); // bankruptcy row 1: two
    GameHarness.press(-5);
    GameHarness.press(-5); // start
    assertEquals(7, GameScreen.scene);
    GameHarness.until(9, 400);
    assertEquals(2, GameEngine.getInstance().currentDistrict);
    // Raising the millions digit gives a goal of 1,000,000, and bankruptcy row 1 gives turnBonus
    // 2.
    assertEquals(1000000, GameEngine.turnCount);
    assertEquals(2, GameEngine.turnBonus);
    int[] order = new int[4];
    for (int i = 0; i < 4; i++) {
      order[i] = GameEngine.players[i].tier;
    }
    assertArrayEquals(chosen, order);
    for (int d = 0; d < 8; d++) {
      assertArrayEquals(story[d], GameEngine.diceTable[d]);
    }
  }

  @Test
  public void resettingTheGoalGivesTheDistrictsPriceAndBankruptcies() throws Exception {
    GameHarness.toMainMenu();
    GameScreen screen = GameMIDlet.instance.gameView;
    screen.gameData.currentDistrict = 7;
    screen.setScene(22);
    GameScreen.codeDigits = new int[7];
    // With every digit zero the goal is 0, which is raised to priceTable[7]. After the reset and
    // the default confirms, the goal stays priceTable[7] and turnBonus becomes rentLevels[7].
    GameHarness.press(-5); // a goal of 0 is raised to the price
    assertEquals(GameEngine.priceTable[7], GameEngine.turnCount);
    GameHarness.press(-5);
    GameHarness.press(-4); // choice 1: reset
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.press(-5); // start with the defaults
    assertEquals(GameEngine.priceTable[7], GameEngine.turnCount);
    assertEquals(GameEngine.rentLevels[7], GameEngine.turnBonus);
  }
}

/*
 * Checks the chance board that opens when a player lands on the tile of node 5. A picked card is
 * applied on confirm and ends the turn, three picks in a row pay a run bonus before the card, and
 * the computer's choice and card 10 are checked. Each test writes tileStates and tileValues of the
 * TileBoard directly to set up the board before pressing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChanceTest {
  /** Lands the current player on a chance tile: the board opens. */
  static TileBoard openBoard() {
    GameHarness.landOn(StockTest.node(5).tileId);
    assertEquals(11, GameEngine.phase);
    return GameEngine.phaseController;
  }

  @Test
  public void aPickTurnsTheCardAndConfirmingAppliesItAndEndsTheTurn() throws Exception {
    GameHarness.newStoryGame(0);
    Faction me = GameEngine.players[0];
    TileBoard board = openBoard();
    board.tileValues[0] = 31; // +500 gold
    int gold = me.gold;
    GameHarness.press(-5);
    // confirmInfo returns 72 plus the card's value, so card 31 shows message 103. The picked cell
    // goes to state 4.
    assertEquals(72 + 31, GameHarness.confirmInfo());
    assertEquals(4, board.tileStates[0]);
    assertEquals(gold + 500, me.gold);
    // Waits up to 100 frames for the turn to pass from player 0 to player 1.
    for (int i = 0; i < 100 && GameEngine.currentPlayerIndex == 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals("the card's animation ends the turn", 1, GameEngine.currentPlayerIndex);
  }

  @Test
  public void threeInARowPayTheRunBonusFirst() throws Exception {
    GameHarness.newStoryGame(0);
    Faction me = GameEngine.players[0];
    TileBoard board = openBoard();
    // Cells 1 and 2 get state 4, the state of a picked card, so picking cell 0 completes three in
    // a row. Information box 36 with the bonus shows first, then the card, and gold rises by both
    // amounts.
    board.tileStates[1] = 4;
    board.tileStates[2] = 4;
    board.tileValues[0] = 31;
    int gold = me.gold;
    GameHarness.press(-5);
    assertEquals(36, GameHarness.confirmInfo());
    int bonus = board.bonusScore;
    assertTrue(bonus > 0);
    assertEquals(72 + 31, GameHarness.confirmInfo());
    assertEquals(gold + bonus + 500, me.gold);
  }

  @Test
  public void aComputerPlayerPicksTheOpenEndOfItsPair() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    GameEngine.getInstance().resetRound(); // player 1's turn
    TileBoard board = openBoard();
    // Cells 1 and 2 are set to state 5 and cell 3 to state 6. Once hintComputed is set, cell
    // [0][0] must score above [1][1], and the hint must point at cell 0.
    board.tileStates[1] = 5;
    board.tileStates[2] = 5;
    board.tileStates[3] = 6; // the other end is taken
    for (int i = 0; i < 50 && !board.hintComputed; i++) {
      GameHarness.frames(1);
    }
    assertTrue(board.cellScores[0][0] > board.cellScores[1][1]);
    assertEquals(0, board.hintIndex);
  }

  @Test
  public void aComputerPlayersCardTenRaisesItsBestTileAndEndsItsTurn() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    Faction computer = GameEngine.players[1];
    Bet tile = LandTest.land(2);
    LandTest.own(1, tile);
    int value = tile.value;
    GameEngine.getInstance().resetRound(); // player 1's turn
    assertEquals(computer, GameEngine.currentPlayer);
    computer.setOrders(0, 0, 0, true, true);
    GameEngine.hoverTile.stopped = true;
    // Card 10 is applied directly, with the walk marked stopped and the orders reset. It raises
    // the tile's value by half, with integer division: 300 becomes 450. The test then waits up to
    // 300 frames for the turn to reach player 2.
    GameEngine.phaseController.applyItem(10);
    assertEquals(value + value / 2, tile.value);
    for (int i = 0; i < 300 && GameEngine.currentPlayerIndex == 1; i++) {
      GameHarness.frames(1);
    }
    assertEquals(2, GameEngine.currentPlayerIndex);
  }
}

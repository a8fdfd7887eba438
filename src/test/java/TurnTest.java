/*
 * Plays a human roll from start to finish and checks a computer player's choice of opponent. The
 * roll test fixes the throw through seedBytes, steps the player one key at a time and then answers
 * each dialog until the turn passes to player 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnTest {
  @Test
  public void aRollMovesThePlayerByTheNumberThrownAndPassesTheTurn() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7); // the round summary
    assertEquals(1, GameEngine.phase);
    assertEquals(0, GameEngine.currentPlayerIndex);
    int thrown = GameEngine.seedBytes[0] = 4; // four steps either way round from the bank end on land
    GameHarness.press(-5); // command bar icon 0
    GameHarness.press(-5); // throw
    for (int i = 0; i < 50 && GameEngine.goldAmount == 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals(thrown, GameEngine.goldAmount);
    int start = GameEngine.players[0].getTile().tileId;
    for (int step = 0; step < thrown; step++) {
      // Each step waits until the player is idle and the engine accepts input, then presses the
      // arrow that points forward.
      for (int i = 0; i < 20 && (GameEngine.players[0].phase != 0 || !GameEngine.canEndTurn()); i++) {
        GameHarness.frames(1);
      }
      GameHarness.press(GameHarness.ARROWS[GameHarness.forward()]);
    }
    GameHarness.frames(10);
    int end = GameEngine.players[0].getTile().tileId;
    int along = Math.abs(end - start);
    // On a ring, the distance is the shorter of the two ways round. Four steps from tile 2 to tile
    // 6 on 20 tiles gives min(4, 16) = 4.
    assertEquals(thrown, Math.min(along, GameEngine.selectedTower - along));
    for (int i = 0; i < 200 && GameEngine.currentPlayerIndex == 0; i++) {
      // Any message, confirmation or prompt gets a few frames to appear and is then answered,
      // until play moves to player 1.
      if (GameEngine.messageActive || GameEngine.confirmActive || GameEngine.promptActive) {
        GameHarness.frames(3);
        GameEngine.messageYes = GameEngine.messageId == 50; // stay here, and decline to buy
        GameHarness.press(-5);
      } else {
        GameHarness.frames(1);
      }
    }
    assertEquals(1, GameEngine.currentPlayerIndex);
    // Declining every offer must leave player 0 on the tile where the roll ended.
    assertTrue(GameEngine.players[0].getTile().tileId == end);
  }

  @Test
  public void aTravellingComputerPlayerGoesToTheOpponentItScoresHighest() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    // Calling resetRound here hands the turn to player 1, a computer player.
    GameEngine.getInstance().resetRound(); // player 1's turn
    Faction computer = GameEngine.currentPlayer;
    Faction[] players = GameEngine.players;
    players[0].focus = StockTest.node(1); // nothing to gain there
    players[3].focus = StockTest.node(1);
    players[2].focus = LandTest.land(3); // land it can buy
    // findBestOpponent must pick the player whose focus tile scores highest, and player 2's is the
    // land it could buy.
    assertTrue(computer.scoreUnit(players[2].focus, true) > computer.scoreUnit(players[0].focus, true));
    assertEquals(2, computer.findBestOpponent());
  }
}

/*
 * Drives the headless game through GameHarness to check two board effects: passing the bank while
 * holding all four stamps, and a teleport tile moving the player. Each test starts a fresh story
 * game in district 0, dismisses the first screen, places or steps the current player, and then
 * runs frames until the effect shows in the engine's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BankTest {
  /**
   * Waits up to 30 frames until the current player is in phase 0 and may end its turn, then
   * presses the arrow whose neighbour slot holds tileId. It throws when no neighbour of the
   * current tile matches, so each call must name a tile next to the player.
   */
  static void stepTo(int tileId) {
    for (int i = 0; i < 30 && (GameEngine.currentPlayer.phase != 0 || !GameEngine.canEndTurn()); i++) {
      GameHarness.frames(1);
    }
    MapEntity tile = (MapEntity) GameEngine.currentPlayer.getTile();
    for (int d = 0; d < 4; d++) {
      if (tile.neighbors[d] == tileId) {
        GameHarness.press(GameHarness.ARROWS[d]);
        return;
      }
    }
    throw new IllegalStateException("not a neighbour: " + tileId);
  }

  @Test
  public void passingTheBankWithTheFourStampsPaysTheSalaryAndRaisesTheLevel() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    Faction me = GameEngine.players[0];
    MapEntity start = GameEngine.entities[1];
    me.column = me.startColumn = start.column;
    me.row = me.startRow = start.row;
    me.focus = start;
    me.snapToCell(-1);
    for (int i = 0; i < 4; i++) {
      me.markSlot(i, true, false);
    }
    int level = me.playerLevel;
    int gold = me.gold;
    // Level, gold and wage are read before the throw, so the assertions compare against the state
    // from before the bank was passed.
    int wage = me.wage();
    GameEngine.seedBytes[0] = 2;
    GameHarness.press(-5);
    for (int i = 0; i < 50 && !GameEngine.hoverTile.stopped; i++) {
      GameHarness.press(-5); // throw, once the camera has reached the player
    }
    for (int i = 0; i < 50 && GameEngine.goldAmount == 0; i++) {
      GameHarness.frames(1);
    }
    // Two single steps, first to tile 0 and then to tile 35, so the walk passes the bank; each
    // step waits for the player to be able to move first.
    stepTo(0);
    stepTo(35);
    GameHarness.frames(20);
    assertEquals(level + 1, me.playerLevel);
    assertEquals(gold + wage, me.gold);
    assertEquals(wage, me.lastGain);
    // Passing the bank must also clear all four stamp slots that markSlot filled above.
    for (int i = 0; i < 4; i++) {
      assertFalse("the stamps are handed in", me.usedSlots[i]);
    }
  }

  @Test
  public void aTeleportTakesThePlayerToItsTarget() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7);
    TaskNode teleport = StockTest.node(2);
    MapEntity target = GameEngine.entityAt(teleport.targetIndex);
    GameHarness.landOn(teleport.tileId);
    for (int i = 0; i < 200 && GameEngine.players[0].getTile() != target; i++) {
      GameHarness.frames(1);
    }
    assertEquals(target, GameEngine.players[0].getTile());
  }
}

/*
 * Starts story games and loads each board to check their starting state. One test checks where the
 * four players begin and what they hold after a new game; the other loads all eight boards and
 * checks the shape of the tile ring and how land is spread over the districts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void aNewStoryGamePlacesFourPlayersOnTheBankWithTheDistrictsGold() throws Exception {
    GameHarness.newStoryGame(0);
    assertEquals(0, GameEngine.getInstance().currentDistrict);
    assertEquals(4, GameEngine.players.length);
    for (int i = 0; i < 4; i++) {
      Actor tile = GameEngine.players[i].getTile();
      // Tile type 11 with action 3 is the bank tile, where every player starts.
      assertEquals("player " + i + " stands on the bank", 11, tile.type);
      assertEquals(3, tile.action);
      assertEquals(GameEngine.rewardTable[0], GameEngine.players[i].gold);
    }
    assertTrue("the level record is saved", GameEngine.hasLevelRecord());
  }

  @Test
  public void everyDistrictsBoardLoadsAsARingWithAllItsDistricts() throws Exception {
    GameEngine engine = GameEngine.getInstance();
    for (int d = 0; d < 8; d++) {
      engine.loadScene(d);
      GameEngine.refreshEntities();
      int[] land = new int[GameEngine.districtCount];
      // selectedTower serves as the count of tiles on the loaded board, and entities is indexed by
      // tile id.
      for (int i = 0; i < GameEngine.selectedTower; i++) {
        MapEntity e = GameEngine.entities[i];
        assertEquals(i, e.tileId);
        int links = 0;
        for (int n = 0; n < 4; n++) {
          links += e.neighbors[n] == -1 ? 0 : 1;
        }
        // Exactly two of the four neighbour slots are set (not -1), so each tile links to just one
        // tile before it and one after it.
        assertEquals("board " + d + " tile " + i, 2, links);
        if (e.type == 10) {
          // Type-10 tiles are land, and their slot tells which district they belong to.
          land[((Bet) e).slot]++;
        }
      }
      for (int k = 0; k < land.length; k++) {
        // Every district needs at least two land tiles on every board.
        assertTrue("board " + d + " district " + k, land[k] >= 2);
      }
    }
  }
}

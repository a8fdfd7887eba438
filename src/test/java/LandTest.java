/*
 * Checks land tiles: buying, tolls split with shareholders, toll growth with the owner's holdings
 * in a district, take-overs and investment. land finds a land tile of a district, and own makes a
 * player buy it directly through buyProperty. Each test lands the current player, player 0, on the
 * tile and compares gold before and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LandTest {
  /** The first unowned land tile of the board. */
  static Bet land(int district) {
    // Returns the first type-10 entity below selectedTower whose slot equals the district.
    // Ownership is not tested, so the result is unowned only on a fresh board or before own is
    // called. It throws when the district has no tile.
    for (int i = 0; i < GameEngine.selectedTower; i++) {
      if (GameEngine.entities[i].type == 10 && ((Bet) GameEngine.entities[i]).slot == district) {
        return (Bet) GameEngine.entities[i];
      }
    }
    throw new IllegalStateException();
  }

  static void own(int player, Bet tile) {
    GameEngine.players[player].mode = 0;
    // The purchase must succeed; mode is set to 0 before buyProperty.
    assertTrue(GameEngine.players[player].buyProperty(tile.tileId));
  }

  @Test
  public void buyingTakesThePriceAndMakesTheTileYours() throws Exception {
    GameHarness.newStoryGame(0);
    Faction me = GameEngine.players[0];
    Bet tile = land(1);
    int gold = me.gold;
    GameHarness.landOn(tile.tileId);
    assertEquals(51, GameHarness.answer(true));
    assertEquals(0, tile.owner);
    assertEquals(gold - tile.value, me.gold);
    assertEquals(1, me.propertyCount);
    assertEquals(1, me.districtPropertyCount[1]);
  }

  @Test
  public void aTollGoesToTheOwnerAndAFifthOfItToTheShareholders() throws Exception {
    GameHarness.newStoryGame(0);
    Bet tile = land(2);
    own(1, tile);
    // Player 2 holds 10 shares of stock 2, and computeTileValues recomputes the values before the
    // visit. The owner receives the whole toll and the shareholder a fifth of it on top, for
    // example 50 from a toll of 250.
    GameEngine.players[2].stock[2] = 10;
    GameEngine.computeTileValues();
    int me = GameEngine.players[0].gold;
    int owner = GameEngine.players[1].gold;
    int holder = GameEngine.players[2].gold;
    GameHarness.landOn(tile.tileId);
    int toll = tile.toll;
    assertTrue(toll > 0);
    assertEquals(me - toll, GameEngine.players[0].gold);
    assertEquals(owner + toll, GameEngine.players[1].gold);
    assertEquals(holder + toll / 5, GameEngine.players[2].gold);
  }

  @Test
  public void theTollGrowsWithTheTilesOfTheDistrictTheOwnerHolds() throws Exception {
    GameHarness.newStoryGame(0);
    Bet first = null;
    int[] tolls = new int[GameEngine.districtTiles[3].length];
    for (int k = 0; k < tolls.length; k++) {
      Bet tile = (Bet) GameEngine.entityAt(GameEngine.districtTiles[3][k]);
      // Player 1 is given each tile's value just before buying it, so no purchase fails for lack
      // of gold. The first tile's toll is recorded after each purchase and must rise strictly with
      // every tile added.
      GameEngine.players[1].gold += tile.value;
      own(1, tile);
      first = first == null ? tile : first;
      tolls[k] = first.toll;
    }
    for (int k = 1; k < tolls.length; k++) {
      assertTrue(tolls[k] > tolls[k - 1]);
    }
    // Once the whole district is owned, the multiplier index equals MULTIPLIERS.length.
    assertEquals(Bet.MULTIPLIERS.length, first.getMultiplierIndex());
  }

  @Test
  public void takingOverPaysFiveTimesThePriceAndTheOwnerGetsFourFifths() throws Exception {
    GameHarness.newStoryGame(0);
    Bet tile = land(0);
    own(1, tile);
    // Effect type 0, level 3 and ten times the tile's value in gold set player 0 up to take the
    // tile over. A tile worth 200 costs 1000, and its owner gets 800 and keeps no property.
    tile.effectType = 0; // an effect that lets the tile be taken over
    Faction me = GameEngine.players[0];
    me.playerLevel = 3;
    me.gold = 10 * tile.value;
    int owner = GameEngine.players[1].gold;
    GameHarness.landOn(tile.tileId);
    assertEquals(53, GameHarness.answer(true));
    assertEquals(0, tile.owner);
    assertEquals(5 * tile.value, 10 * tile.value - me.gold);
    assertEquals(owner + 5 * tile.value * 4 / 5, GameEngine.players[1].gold);
    assertEquals(0, GameEngine.players[1].propertyCount);
  }

  @Test
  public void investingRaisesTheValueOfYourTile() throws Exception {
    GameHarness.newStoryGame(0);
    Bet tile = land(1);
    own(0, tile);
    Faction me = GameEngine.players[0];
    int gold = me.gold;
    int value = tile.value;
    GameHarness.landOn(tile.tileId);
    // Answering question 56 enters phase 3. Picking the tile opens trade state 16, and after
    // settle an amount of 20 is confirmed with question 58, moving exactly 20 from gold into the
    // tile's value.
    assertEquals(56, GameHarness.answer(true));
    assertEquals(3, GameEngine.phase);
    GameEngine.cursorSprite.column = tile.column;
    GameEngine.cursorSprite.row = tile.row;
    GameHarness.press(-5);
    assertEquals(16, TradeScreen.state);
    GameHarness.settle();
    GameEngine.hud.amount = 20;
    GameHarness.press(-5);
    assertEquals(58, GameHarness.answer(true));
    assertEquals(value + 20, tile.value);
    assertEquals(gold - 20, me.gold);
  }
}

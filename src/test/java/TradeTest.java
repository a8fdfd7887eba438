/*
 * Covers the two deals under command bar icon 2: a trade between players and an auction of a
 * player's land. Tests pick tiles with the map cursor and answer the confirmations through the
 * harness. Then they check owners, gold, property counts and tolls. The last test drives the
 * auction round directly through setupRound and updatePortfolio to check that the highest bid
 * wins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TradeTest {
  /** From the start of the human's turn: command bar icon 2, item 1 (trade) or 2 (auction). */
  static void openIcon2(int item) {
    GameHarness.press(-7); // the round summary
    // Two presses of -4 move the command bar to icon 2. Each -2 then moves down one item.
    GameHarness.press(-4);
    GameHarness.press(-4);
    for (int i = 0; i < item; i++) {
      GameHarness.press(-2);
    }
    GameHarness.press(-5);
  }

  @Test
  public void aTradeSwapsTheTilesAndTheCash() throws Exception {
    GameHarness.newStoryGame(0);
    Bet mine = LandTest.land(0);
    LandTest.own(0, mine);
    Bet theirs = LandTest.land(4);
    LandTest.own(1, theirs);
    // A second tile in district 4 owned by player 0 shows that the trade updates district counts
    // and tolls, not only the two tiles swapped.
    Bet neighbour = (Bet) GameEngine.entityAt(GameEngine.districtTiles[4][1]);
    LandTest.own(0, neighbour);
    int me = GameEngine.players[0].gold;
    int them = GameEngine.players[1].gold;
    openIcon2(1);
    assertEquals(4, GameEngine.phase);
    assertEquals(32, GameHarness.confirmInfo());
    // In the pick phases (4 for a trade, 14 for an auction), picking an empty cell must leave the
    // phase unchanged.
    BuildingTest.pickEmptyCell();
    assertEquals("a cell with no tile picks nothing", 4, GameEngine.phase);
    BuildingTest.pickWithCursor(mine);
    assertEquals(33, GameHarness.confirmInfo());
    BuildingTest.pickWithCursor(theirs);
    assertEquals(9, TradeScreen.state);
    GameHarness.settle();
    // The amount set on the price screen, state 9, is the cash player 0 pays player 1 on top of
    // the swap.
    GameEngine.hud.amount = 500;
    GameHarness.press(-5);
    assertEquals(55, GameHarness.answer(true));
    assertEquals(34, GameHarness.confirmInfo());
    assertEquals(1, mine.owner);
    assertEquals(0, theirs.owner);
    assertEquals(me - 500, GameEngine.players[0].gold);
    assertEquals(them + 500, GameEngine.players[1].gold);
    assertEquals(2, GameEngine.players[0].districtPropertyCount[4]);
    assertEquals(0, GameEngine.players[0].districtPropertyCount[0]);
    // The traded-in tile takes the list slot that the traded-away tile held.
    assertEquals(theirs.tileId, GameEngine.players[0].properties[0]);
    assertEquals("the tolls follow the new holdings in the district", neighbour.toll, neighbour.computeToll());
  }

  @Test
  public void anAuctionGivesTheTileToTheHighestBidderForTheirBid() throws Exception {
    GameHarness.newStoryGame(0);
    Bet mine = LandTest.land(2);
    LandTest.own(0, mine);
    int me = GameEngine.players[0].gold;
    openIcon2(2);
    assertEquals(14, GameEngine.phase);
    BuildingTest.pickEmptyCell();
    assertEquals("a cell with no tile picks nothing", 14, GameEngine.phase);
    BuildingTest.pickWithCursor(mine);
    assertEquals(7, TradeScreen.state);
    assertEquals(38, GameHarness.confirmInfo());
    // Bidding runs for many frames. The loop waits up to 2000 frames for confirmation 39, which
    // announces the winner.
    for (int i = 0; i < 2000 && !(GameEngine.confirmActive && GameEngine.messageId == 39); i++) {
      GameHarness.frames(1);
    }
    Faction winner = GameEngine.players[GameEngine.hud.cityIndexes[GameEngine.hud.highlightIndex]];
    // Winner, price and gold are read before confirmInfo closes the sale, because closing it moves
    // the gold and the tile.
    int price = GameEngine.hud.amount;
    int gold = winner.gold;
    assertEquals(39, GameHarness.confirmInfo());
    assertEquals(winner.ownerId, mine.owner);
    assertEquals(gold - price, winner.gold);
    assertEquals(me + price, GameEngine.players[0].gold);
    assertEquals(0, GameEngine.players[0].propertyCount);
    assertEquals(1, winner.propertyCount);
  }

  @Test
  public void anAuctionNobodyBidsOnEndsWithoutASaleAndPlayGoesOn() throws Exception {
    GameHarness.newStoryGame(0);
    Bet mine = LandTest.land(2);
    LandTest.own(0, mine);
    for (int i = 1; i < 4; i++) {
      // With no gold and no stock value, no opponent can bid.
      GameEngine.players[i].gold = GameEngine.players[i].stockValue = 0;
    }
    int me = GameEngine.players[0].gold;
    openIcon2(2);
    BuildingTest.pickWithCursor(mine);
    assertEquals(38, GameHarness.confirmInfo());
    for (int i = 0; i < 2000 && TradeScreen.state == 7; i++) {
      GameHarness.frames(1);
    }
    GameHarness.frames(20);
    assertEquals(0, TradeScreen.state);
    // Once the auction screen closes with no sale, play goes back to the command bar (phase 1)
    // with the cursor still on icon 2.
    assertEquals(2, GameEngine.hud.cursor);
    assertEquals(1, GameEngine.phase);
    assertTrue(!GameEngine.confirmActive);
    assertEquals(0, mine.owner);
    assertEquals(me, GameEngine.players[0].gold);
    assertEquals(1, GameEngine.players[0].propertyCount);
  }

  @Test
  public void aRoundOfBidsGoesToTheHighestBid() throws Exception {
    GameHarness.newStoryGame(0);
    Bet mine = LandTest.land(2);
    LandTest.own(0, mine);
    GameEngine.currentPlayer.auctionTile = mine;
    TradeScreen hud = GameEngine.hud;
    for (int round = 0; round < 20; round++) {
      hud.setupRound();
      // Player 1 can afford only a little over the tile value, player 2 can afford far more, and
      // player 3 has nothing. Player 2 must therefore bid highest every round.
      GameEngine.players[1].gold = mine.value + 5; // bids 5 more
      GameEngine.players[2].gold = 100000;
      GameEngine.players[3].gold = 0; // bids nothing
      assertTrue(GameEngine.players[2].computeBid(mine) > GameEngine.players[1].computeBid(mine));
      hud.progress = 50;
      hud.updatePortfolio();
      // Running the round to targetTick settles it, and highlightIndex then points at the winning
      // player.
      hud.progress = hud.targetTick;
      hud.updatePortfolio();
      assertEquals(2, hud.cityIndexes[hud.highlightIndex]);
    }
  }
}

/*
 * Covers the share market. One test buys by landing on the stock tile, one sells from the command
 * bar, and one opens the holdings page. node() finds the action tile that a test needs to send a
 * player to. The tests check the trade screen's state numbers, message ids and the gold and share
 * counts that change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StockTest {
  /**
   * Scans the board for the first type-11 tile with the given action and throws if the board has
   * none.
   */
  static TaskNode node(int action) {
    for (int i = 0; i < GameEngine.selectedTower; i++) {
      if (GameEngine.entities[i].type == 11 && GameEngine.entities[i].action == action) {
        return (TaskNode) GameEngine.entities[i];
      }
    }
    throw new IllegalStateException();
  }

  @Test
  public void buyingAtTheStockTileTakesAllTheGoldItOffersAndTenSharesRaiseThePrice() throws Exception {
    GameHarness.newStoryGame(0);
    Faction me = GameEngine.players[0];
    int price = GameEngine.sharePrice[1];
    // With gold for exactly ten shares, asking for more must be cut back to ten and leave zero
    // gold.
    me.gold = 10 * price; // exactly ten shares' worth
    GameHarness.landOn(node(0).tileId);
    assertEquals(59, GameHarness.answer(true));
    // Answering yes at the stock tile opens the market screen, state 5. Key -2 moves to district
    // 1, and selecting opens the buy screen, state 11.
    assertEquals(5, TradeScreen.state);
    GameHarness.settle();
    GameHarness.press(-2); // the second district
    GameHarness.press(-5);
    assertEquals(11, TradeScreen.state);
    GameHarness.settle();
    GameEngine.hud.amount = 50; // more than the gold buys: the screen offers ten
    GameHarness.frames(1);
    // One frame is enough for the screen to clamp the amount to what the gold buys, 50 down to 10.
    assertEquals(10, GameEngine.hud.amount);
    GameHarness.press(-5);
    GameHarness.frames(3);
    assertEquals(24, GameEngine.messageId);
    GameHarness.press(-5);
    assertEquals(10, me.stock[1]);
    assertEquals(0, me.gold);
    assertEquals(10, GameEngine.shareTotals[1]);
    for (int i = 0; i < 100 && GameEngine.currentPlayerIndex == 0; i++) {
      GameHarness.frames(1); // the turn ends
    }
    // The price only rises once the turn is over. Ten shares bought add a tenth of the price, in
    // whole numbers: at a price of 105 it becomes 105 + 10 = 115.
    assertEquals(price + price / 10, GameEngine.sharePrice[1]);
  }

  @Test
  public void sellingFromTheCommandBarPaysThePriceAndTakesTheShares() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7); // the round summary
    Faction me = GameEngine.players[0];
    // Five shares in district 0 let the sell screen, state 12, take three and leave two.
    me.stock[0] = 5;
    GameEngine.computeTileValues();
    int gold = me.gold;
    int price = GameEngine.sharePrice[0];
    GameHarness.press(-4); // icon 1
    GameHarness.press(-5);
    assertEquals(5, TradeScreen.state);
    GameHarness.settle();
    GameHarness.press(-5);
    assertEquals(12, TradeScreen.state);
    GameHarness.settle();
    GameEngine.hud.amount = 3;
    GameHarness.press(-5);
    assertEquals(2, me.stock[0]);
    // Selling pays the price read before the sale for each share, with no change for the sale
    // itself.
    assertEquals(gold + 3 * price, me.gold);
    GameHarness.frames(3);
    assertEquals(23, GameEngine.messageId);
  }

  @Test
  public void rightInTheMarketShowsTheHoldingsPageAndCancelReturns() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7); // the round summary
    GameHarness.press(-4); // icon 1
    GameHarness.press(-5);
    GameHarness.settle();
    GameHarness.press(-2); // the second district
    // Key -4 (right) in the market opens the holdings page, sub-state 1. Its heading is checked in
    // the drawn text.
    GameHarness.press(-4);
    assertEquals(1, GameEngine.hud.subState);
    GameHarness.shown.setLength(0);
    GameHarness.frames(1);
    assertTrue(GameHarness.shown.toString().contains("\u6301\u80a1\u60c5\u51b5\n"));
    GameHarness.press(-2);
    // Down moves both the page row and the market row together.
    assertEquals(1, GameEngine.hud.subRow);
    assertEquals(1, GameEngine.hud.row);
    GameHarness.press(-7);
    assertEquals(0, GameEngine.hud.subState);
    assertEquals(5, TradeScreen.state);
    // Cancel steps back one level at a time: holdings page, then market (state 5), then closed
    // (state 0).
    GameHarness.press(-7);
    assertEquals(0, TradeScreen.state);
  }
}

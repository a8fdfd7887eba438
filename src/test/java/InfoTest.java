/*
 * Checks the info screens reached from the command bar (player status, ranking and help) and two
 * text helpers of Utils. The tests set figures on the players, open a screen with key presses, and
 * look for each figure among the strings the last frame drew. GameHarness.shown records these one
 * per line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InfoTest {
  /** Command bar icon 3, info menu item k. */
  static void openInfo(int k) {
    // Dismisses the round summary, presses right three times to reach icon 3, moves down k items,
    // confirms and waits until input is accepted.
    GameHarness.press(-7); // the round summary
    for (int i = 0; i < 3; i++) {
      GameHarness.press(-4);
    }
    for (int i = 0; i < k; i++) {
      GameHarness.press(-2);
    }
    GameHarness.press(-5);
    GameHarness.settle();
  }

  static void assertShown(String text) {
    // The text must end a drawn string; a longer string ending in the same characters would still
    // match.
    assertTrue(text + " in\n" + GameHarness.shown, GameHarness.shown.toString().contains(text + "\n"));
  }

  @Test
  public void playerStatusShowsEachPlayersFigures() throws Exception {
    GameHarness.newStoryGame(0);
    for (int i = 0; i < 4; i++) {
      // Gives each player different figures (gold 1111, 2222, 3333 and 4444, and 7 to 10 shares of
      // stock 1) and recomputes the stock value and total, so every figure can be told apart on
      // screen.
      GameEngine.players[i].gold = 1111 * (i + 1);
      GameEngine.players[i].stock[1] = (short) (7 + i);
      GameEngine.players[i].updateStockValue();
      GameEngine.players[i].updateTotal();
    }
    openInfo(3);
    assertEquals(4, TradeScreen.state);
    for (int i = 0; i < 4; i++) {
      Faction player = GameEngine.players[i];
      GameHarness.frames(1);
      assertShown(GameEngine.playerNames[player.tier]);
      assertShown(String.valueOf(player.gold));
      assertShown(String.valueOf(player.stockValue));
      assertShown(String.valueOf(player.totalValue));
      assertShown(String.valueOf(player.stock[1]));
      // Screen state 4 shows one player at a time, and the right key moves on to the next player.
      GameHarness.press(-4); // the next player
    }
  }

  @Test
  public void theRankingShowsEveryPlayersFigureUnderEachTab() throws Exception {
    GameHarness.newStoryGame(0);
    for (int i = 0; i < 4; i++) {
      GameEngine.players[i].gold = 1000 + 222 * i;
      GameEngine.players[i].stock[1] = (short) (3 * i);
      GameEngine.players[i].updateStockValue();
      GameEngine.players[i].updateTotal();
    }
    // Ranks are recomputed before the screen opens. The four tabs are checked in order, against
    // gold, stock value, property value and total.
    GameEngine.computeRanks();
    openInfo(4);
    assertEquals(14, TradeScreen.state);
    for (int tab = 0; tab < 4; tab++) {
      GameHarness.frames(1);
      for (int i = 0; i < 4; i++) {
        Faction player = GameEngine.players[i];
        int[] figures = { player.gold, player.stockValue, player.propertyValue, player.totalValue };
        assertShown(player.label);
        assertShown(String.valueOf(figures[tab]));
      }
      GameHarness.press(-4);
    }
  }

  @Test
  public void textBreaksOnlyWhereItsSeparatorsAndWidthSay() throws Exception {
    GameHarness.start();
    // The width fits "cd" by one pixel, so "cd|cd" breaks only at the separator and gives two
    // lines, and a trailing separator gives an empty second line.
    int width = Utils.font.stringWidth("cd") + 1;
    assertEquals(2, Utils.splitLines("cd|cd", width).length);
    assertEquals("", Utils.splitLines("cd|", width)[1]);
    Graphics g = Image.createImage(240, 320).getGraphics();
    assertTrue(Utils.drawWrapped(g, "A", 0, 1, 0, 0, 20, 0));
  }

  @Test
  public void helpPagesTurnAndReturnToTheCommandBar() throws Exception {
    GameHarness.newStoryGame(0);
    GameHarness.press(-7); // the round summary
    for (int i = 0; i < 4; i++) {
      GameHarness.press(-4);
    }
    GameHarness.press(-5); // icon 4
    // Icon 4 opens help in phase 15. The right key moves one page on, and two left presses reach
    // the last page. Going back returns to phase 1 with the command bar cursor still on icon 4.
    assertEquals(15, GameEngine.phase);
    GameHarness.frames(1);
    assertShown("游戏目标");
    GameHarness.press(-4);
    assertShown("操作");
    GameHarness.press(-3);
    GameHarness.press(-3);
    assertShown("存档"); // the last page
    GameHarness.press(-7);
    assertEquals(1, GameEngine.phase);
    assertEquals(0, TradeScreen.state);
    assertEquals(4, GameEngine.hud.cursor);
  }
}

/*
 * Checks that saving and loading bring a game back whole, and that hiding the canvas opens the
 * pause menu. state() turns the parts a save must restore into one string, so the game before
 * saving and after loading can be compared with a single assertEquals. The save test changes many
 * separate values and drives the real menus to save, go back to the main menu, continue and load.
 * The same order of key presses would have to change if the pause menu items were reordered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
  /** What a saved game must bring back: turn, players, board, shares, chance board. */
  static String state() {
    StringBuilder b = new StringBuilder("turn " + GameEngine.currentPlayerIndex + " district " + GameEngine.getInstance().currentDistrict);
    for (int i = 0; i < 4; i++) {
      Faction p = GameEngine.players[i];
      b.append("\\nplayer ").append(i).append(" tile ").append(p.getTile().tileId).append(" gold ").append(p.gold)
          .append(" level ").append(p.playerLevel).append(" items ").append(p.propertyCount)
          .append(" stock ").append(java.util.Arrays.toString(p.stock))
          .append(" stamps ").append(java.util.Arrays.toString(p.usedSlots));
    }
    for (int i = 0; i < GameEngine.selectedTower; i++) {
      // Type-11 tiles are action nodes with no owner. Every other tile is cast to Bet so its owner
      // and value can be recorded.
      if (GameEngine.entities[i].type != 11) {
        Bet tile = (Bet) GameEngine.entities[i];
        b.append("\\ntile ").append(i).append(" owner ").append(tile.owner).append(" value ").append(tile.value);
      }
    }
    b.append("\\nprices ").append(java.util.Arrays.toString(GameEngine.sharePrice));
    b.append("\\nboard ").append(java.util.Arrays.toString(GameEngine.phaseController.tileValues))
        .append(java.util.Arrays.toString(GameEngine.phaseController.tileStates));
    return b.toString();
  }

  @Test
  public void aSavedGameLoadsBackToTheSameState() throws Exception {
    GameHarness.newStoryGame(0);
    Faction me = GameEngine.players[0];
    // Each following step changes a different part of the state, so that a field the save left out
    // would make the two strings differ.
    GameHarness.landOn(LandTest.land(1).tileId);
    GameHarness.answer(true); // buys it
    LandTest.own(0, LandTest.land(0));
    LandTest.own(2, LandTest.land(3));
    GameEngine.players[1].stock[2] = 12;
    me.markSlot(1, true, false);
    me.playerLevel = 2;
    GameEngine.sharePrice[0] = 77;
    GameEngine.phaseController.tileStates[5] = 6;
    BuildingTest.built(1, 0, 2);
    GameEngine.getInstance().setPhase(1); // at the command bar, as the round summary leaves it
    GameEngine.hud.enterState(0, true);
    String saved = state();

    GameHarness.press(-6); // the pause menu
    assertTrue(GameEngine.menuOpen && GameEngine.menuEnabled);
    // Four presses of -2 move down to the save item. Its confirmation returns message 63.
    for (int i = 0; i < 4; i++) {
      GameHarness.press(-2);
    }
    GameHarness.press(-5); // 存档
    assertEquals(63, GameHarness.answer(true));

    GameHarness.press(-6);
    // Three presses down reach the return-to-main-menu item. Going back takes up to 400 frames to
    // reach scene 2.
    for (int i = 0; i < 3; i++) {
      GameHarness.press(-2);
    }
    GameHarness.press(-5); // 返回主菜单
    assertEquals(1000, GameHarness.answer(true));
    assertTrue(GameHarness.until(2, 400));

    GameScreen.menuIndex = 1; // continue
    GameHarness.press(-5);
    GameHarness.press(-5); // story mode
    assertEquals(19, GameScreen.scene);
    // The saved-games list in scene 19 needs a few frames before it takes input. Key -4 then picks
    // the saved slot, and scene 7 loads it into the game scene, 9.
    GameHarness.frames(12);
    GameHarness.press(-4); // option 1, the saved game
    GameHarness.press(-5);
    assertEquals(7, GameScreen.scene);
    assertTrue(GameHarness.until(9, 400));
    assertEquals(saved, state());
    Faction current = GameEngine.currentPlayer;
    MapEntity tile = current.getTile();
    // Position is compared as x,y text so a failure shows both points.
    assertEquals("the player stands on their tile", tile.x + "," + tile.y, current.x + "," + current.y);
    assertEquals(2, BuildingTest.lot(0).buildingType);
    assertEquals(1, BuildingTest.lot(0).owner);

    GameHarness.newStoryGame(0);
    // Starting a new game must wipe the save slot, not only the game in progress.
    assertTrue("a new game clears the saved games", !GameEngine.checkInterruptRecord(0));
  }

  @Test
  public void hidingTheCanvasOpensThePauseMenuAndItsItemsReturnToTheGame() throws Exception {
    GameHarness.newStoryGame(0);
    // Key -7 first closes the round summary, so the pause menu opens over the command bar.
    GameHarness.press(-7);
    GameScreen screen = GameMIDlet.instance.gameView;
    screen.hideNotify();
    assertTrue(GameEngine.menuOpen);
    GameHarness.press(-2);
    GameHarness.press(-5); // 声音设置
    assertEquals(1, GameScreen.scene);
    GameHarness.press(-7);
    assertEquals(9, GameScreen.scene);
    // Leaving the sound screen must go back to the game with the pause menu still open.
    assertTrue(GameEngine.menuOpen);
    GameEngine.menuCursor = 0;
    GameHarness.press(-5); // 返回游戏
    assertTrue(!GameEngine.menuOpen);
    assertEquals(1, GameEngine.phase);
  }
}

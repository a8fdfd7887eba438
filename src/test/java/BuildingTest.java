/*
 * Checks each building type placed on a lot: building it, tolls, renovation, the tax office, the
 * meeting hall, the UFO, the housing office, the tower and changes of type with their refunds. The
 * helpers find the k-th lot among the entities, build on it directly through Building.build, and
 * move the cursor onto a tile. The tests then land the current player on the lot with
 * GameHarness.landOn and check gold, toll, owner and the Building slot lists. Every test starts a
 * fresh story game, so the static engine state begins the same each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildingTest {
  /**
   * Scans the entities below GameEngine.selectedTower for type 12 and returns the k-th one,
   * counting from 0: k-- == 0 counts down on each match, so k = 1 skips the first lot. It throws
   * when there are fewer lots.
   */
  static Building lot(int k) {
    for (int i = 0; i < GameEngine.selectedTower; i++) {
      if (GameEngine.entities[i].type == 12 && k-- == 0) {
        return (Building) GameEngine.entities[i];
      }
    }
    throw new IllegalStateException();
  }

  /** The player builds the type on the lot, as message 64 + type - 1 does. */
  static Building built(int player, int k, int type) {
    Building lot = lot(k);
    GameEngine.players[player].mode = 0;
    lot.build(type, GameEngine.players[player]);
    // Resets the builder's orders after the build; the assertion then checks that the build took
    // effect.
    GameEngine.players[player].setOrders(0, 0, 0, true, true); // not the end of a turn here
    assertEquals(type, lot.buildingType);
    return lot;
  }

  /** Confirms with the cursor on a cell of the map that holds no tile, which must print no error. */
  static void pickEmptyCell() {
    for (int row = 0; row < GameEngine.tileGrid.length; row++) {
      for (int column = 0; column < GameEngine.tileGrid[row].length; column++) {
        if (GameEngine.tileGrid[row][column] == -1) {
          GameEngine.cursorSprite.column = column;
          GameEngine.cursorSprite.row = row;
          // System.err is swapped for a buffer around the key press and restored in finally, even
          // if the press throws, so later output prints normally. The assertion then requires that
          // nothing was printed. Only the first empty cell found, row by row, is tried; if no cell
          // holds -1 the method does nothing.
          java.io.PrintStream err = System.err;
          java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
          System.setErr(new java.io.PrintStream(printed));
          try {
            GameHarness.press(-5);
          } finally {
            System.setErr(err);
          }
          assertEquals("", printed.toString());
          return;
        }
      }
    }
  }

  static void pickWithCursor(MapEntity tile) {
    // Enables the cursor sprite and moves it onto the tile's cell, so the confirming press picks
    // that tile.
    GameEngine.cursorSprite.enabled = true;
    GameEngine.cursorSprite.column = tile.column;
    GameEngine.cursorSprite.row = tile.row;
    GameHarness.press(-5);
  }

  @Test
  public void buildingOnAnEmptyLotMakesItYoursWithTheChosenType() throws Exception {
    GameHarness.newStoryGame(0);
    Faction me = GameEngine.players[0];
    Building lot = lot(0);
    int gold = me.gold;
    GameHarness.landOn(lot.tileId);
    // answer(true) confirms the question with yes and returns its message id, which must be 52;
    // the build list then opens in phase 7.
    assertEquals(52, GameHarness.answer(true));
    assertEquals(7, GameEngine.phase);
    // Two down presses move from the first entry to the third, so type 3 is expected. The cost and
    // slot lists are indexed by type - 1, so typeCosts[2] and buildingSlots[2] belong to type 3.
    GameHarness.press(-2);
    GameHarness.press(-2); // third in the list: 税务局
    GameHarness.press(-5);
    assertEquals(66, GameHarness.answer(true));
    assertEquals(0, lot.owner);
    assertEquals(3, lot.buildingType);
    assertEquals(gold - Building.typeCosts[2], me.gold);
    assertEquals(1, Building.slotCounts[2]);
    assertEquals(lot.tileId, Building.buildingSlots[2][0]);
  }

  @Test
  public void aTollBoothChargesItsVisitorsAndGrows() throws Exception {
    GameHarness.newStoryGame(0);
    // Player 1 owns a toll booth (type 1) on the first lot and player 0 lands on it. The whole
    // toll moves from visitor to owner, and the toll then grows by 10, for example from 10 to 20;
    // the change-of-type test shows that a new booth starts at 10.
    Building booth = built(1, 0, 1);
    int toll = booth.toll;
    int me = GameEngine.players[0].gold;
    int owner = GameEngine.players[1].gold;
    GameHarness.landOn(booth.tileId);
    assertEquals(me - toll, GameEngine.players[0].gold);
    assertEquals(owner + toll, GameEngine.players[1].gold);
    assertEquals(toll + 10, booth.toll);
  }

  @Test
  public void theHutsOwnerRenovatesIt() throws Exception {
    GameHarness.newStoryGame(0);
    Building hut = built(0, 0, 2);
    int gold = GameEngine.players[0].gold;
    GameHarness.landOn(hut.tileId);
    assertEquals(57, GameHarness.answer(true));
    // The owner's visit adds 100 to the hut's value (its build cost, typeCosts[1], plus 100) and
    // takes 100 from the owner's gold.
    assertEquals(Building.typeCosts[1] + 100, hut.value);
    assertEquals(gold - 100, GameEngine.players[0].gold);
  }

  @Test
  public void theTaxOfficePaysItsOwnerFivePercentOfTheirTotal() throws Exception {
    GameHarness.newStoryGame(0);
    built(0, 0, 3);
    Faction me = GameEngine.players[0];
    int gold = me.gold;
    int total = me.totalValue;
    GameHarness.landOn(lot(0).tileId);
    // Integer arithmetic: with a total of 3000 the owner gains 3000 * 5 / 100 = 150, and any
    // remainder is dropped.
    assertEquals(gold + total * 5 / 100, me.gold);
  }

  @Test
  public void theMeetingHallCallsEveryPlayerToIt() throws Exception {
    GameHarness.newStoryGame(0);
    Building hall = built(0, 1, 4);
    GameHarness.landOn(hall.tileId);
    // Allows up to 400 frames for all four players to walk to the hall.
    for (int i = 0; i < 400 && !allOn(hall); i++) {
      GameHarness.frames(1);
    }
    assertTrue(allOn(hall));
  }

  /**
   * True only when each of the four players stands on the given tile.
   */
  static boolean allOn(MapEntity tile) {
    for (int i = 0; i < 4; i++) {
      if (GameEngine.players[i].getTile() != tile) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void theUfoTakesItsOwnerWhereTheyChoose() throws Exception {
    GameHarness.newStoryGame(0);
    Building ufo = built(0, 0, 5);
    GameHarness.landOn(ufo.tileId);
    GameHarness.frames(3);
    // After landing, message 31 shows. Confirming it enters phase 13, where the cursor picks the
    // destination, here entity 20.
    assertEquals(31, GameEngine.messageId);
    GameHarness.press(-5);
    assertEquals(13, GameEngine.phase);
    MapEntity target = GameEngine.entities[20];
    pickWithCursor(target);
    for (int i = 0; i < 200 && GameEngine.players[0].getTile() != target; i++) {
      GameHarness.frames(1);
    }
    assertEquals(target, GameEngine.players[0].getTile());
  }

  @Test
  public void theHousingOfficeLetsItsOwnerBuyLandAnywhere() throws Exception {
    GameHarness.newStoryGame(0);
    Building office = built(0, 0, 6);
    GameHarness.landOn(office.tileId);
    GameHarness.frames(3);
    assertEquals(18, GameEngine.messageId);
    GameHarness.press(-5);
    assertEquals(6, GameEngine.phase);
    // The first land tile of district 4 is picked with the cursor; the buy question 51, the same
    // one LandTest answers, then makes player 0 its owner.
    Bet far = LandTest.land(4);
    pickWithCursor(far);
    assertEquals(51, GameHarness.answer(true));
    assertEquals(0, far.owner);
  }

  @Test
  public void visitingAHousingOfficeFreesTheVisitorsOwnLandOfTolls() throws Exception {
    GameHarness.newStoryGame(0);
    Building office = built(1, 0, 6);
    Bet mine = LandTest.land(2);
    LandTest.own(0, mine);
    Bet theirs = LandTest.land(3);
    LandTest.own(1, theirs);
    GameHarness.landOn(office.tileId);
    // Only the visitor's own land is changed, to effect type 0; land of another player keeps -1.
    assertEquals(0, mine.effectType);
    assertEquals(-1, theirs.effectType);
  }

  @Test
  public void aTowerChargesItsVisitorsLikeLand() throws Exception {
    GameHarness.newStoryGame(0);
    GameEngine.players[1].gold = 5000;
    Building tower = built(1, 0, 7);
    int me = GameEngine.players[0].gold;
    GameHarness.landOn(tower.tileId);
    assertTrue(tower.toll > 0);
    assertEquals(me - tower.toll, GameEngine.players[0].gold);
  }

  @Test
  public void rebuildingRefundsThreeQuartersAndMovesTheBuildingToItsNewList() throws Exception {
    GameHarness.newStoryGame(0);
    GameEngine.players[0].gold = 5000;
    Building first = built(0, 0, 1);
    Building second = built(0, 1, 1);
    int gold = GameEngine.players[0].gold;
    // Rebuilding type 1 as type 7 refunds three quarters of typeCosts[0] and charges typeCosts[6];
    // for example, a cost of 200 would refund 150. The first lot leaves list 0, so the second lot
    // moves up to buildingSlots[0][0] and the count drops to 1. The later change of the second lot
    // to type 3 empties list 0.
    first.upgrade(7);
    assertEquals(gold + Building.typeCosts[0] * 3 / 4 - Building.typeCosts[6], GameEngine.players[0].gold);
    assertEquals(1, Building.slotCounts[0]);
    assertEquals(second.tileId, Building.buildingSlots[0][0]);
    assertEquals(first.tileId, Building.buildingSlots[6][0]);
    second.upgrade(3);
    assertEquals(0, Building.slotCounts[0]);
    assertEquals(second.tileId, Building.buildingSlots[2][0]);
  }

  /** Command bar icon 2, item 0 (改建), the lot, the first type in the list (收费站). */
  static void changeType(Building lot) {
    // Starts with the command bar cursor at 0, and two right presses reach icon 2. Confirming
    // enters phase 16 to pick a lot, picking enters phase 8, and the final confirm takes the first
    // type in the list.
    GameEngine.hud.cursor = 0;
    GameHarness.press(-4);
    GameHarness.press(-4);
    GameHarness.press(-5);
    assertEquals(16, GameEngine.phase);
    pickWithCursor(lot);
    assertEquals(8, GameEngine.phase);
    GameHarness.press(-5);
  }

  @Test
  public void aChangeOfTypeFromTheCommandBarRefundsChargesAndReturnsToIt() throws Exception {
    GameHarness.newStoryGame(3);
    GameHarness.press(-7); // the round summary
    Building hut = built(0, 0, 2);
    // Returns the engine to the command bar by hand: phase 1 and hud state 0. settle then waits
    // until the screen and map scrolling stop holding back input.
    GameEngine.getInstance().setPhase(1); // back at the command bar, before throwing
    GameEngine.hud.enterState(0, true);
    GameHarness.settle();
    int gold = GameEngine.players[0].gold;
    changeType(hut);
    assertEquals(64, GameHarness.answer(true));
    // The hut (type 2) becomes a toll booth (type 1) with a fresh toll of 10, refunding three
    // quarters of typeCosts[1] and charging typeCosts[0]. Afterwards the game is back at the
    // command bar, with the cursor on icon 2 and the cursor sprite off.
    assertEquals(1, hut.buildingType);
    assertEquals(10, hut.toll);
    assertEquals(gold + Building.typeCosts[1] * 3 / 4 - Building.typeCosts[0], GameEngine.players[0].gold);
    assertEquals(1, GameEngine.phase);
    assertEquals(0, TradeScreen.state);
    assertEquals(2, GameEngine.hud.cursor);
    assertTrue(!GameEngine.cursorSprite.enabled);
    GameHarness.settle();
    // Choosing the lot's current type again asks the same question, then shows information box 20,
    // and the type stays 1.
    changeType(hut);
    assertEquals(64, GameHarness.answer(true));
    assertEquals(20, GameHarness.confirmInfo());
    assertEquals(1, hut.buildingType);
  }
}

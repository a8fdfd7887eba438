/*
 * Selects the main menu's exit item and confirms it, then polls for up to 100 × 20 ms until
 * GameMIDlet.instance is null, and checks that the MIDlet's game view was cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
  @Test
  public void theMainMenusExitEndsTheMidletAndItsLoop() throws Exception {
    GameHarness.toMainMenu();
    GameMIDlet midlet = GameMIDlet.instance;
    GameScreen.menuIndex = 4;
    GameHarness.press(-4); // on to item 5, exit
    assertEquals(5, GameScreen.menuIndex);
    GameHarness.press(-5);
    for (int i = 0; i < 100 && GameMIDlet.instance != null; i++) {
      Thread.sleep(20);
    }
    assertNull("the loop ended and destroyed the MIDlet", GameMIDlet.instance);
    assertNull(midlet.gameView);
  }
}

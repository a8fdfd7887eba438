/*
 * Checks that starting the MIDlet through the harness ends on the main menu, scene 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void theMidletReachesTheMainMenu() throws Exception {
    GameHarness.toMainMenu();
    assertEquals(2, GameScreen.scene);
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void theMidletReachesTheMainMenu() throws Exception {
    GameHarness.start();
    assertTrue("loader reaches the sound prompt", GameHarness.until(0, 400));
    GameHarness.press(-7);
    GameHarness.press(-5);
    assertTrue("title", GameHarness.until(13, 400));
    GameHarness.press(-5);
    assertTrue(GameHarness.until(2, 50));
    assertEquals(0, GameScreen.menuIndex);
  }
}

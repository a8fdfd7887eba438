/*
 * Drives the main menu through the test harness: each test sets the static menu cursor, then feeds
 * key codes and checks which scene number the screen lands on. Key -5 selects an entry, and -7
 * leads back to the main menu, which is scene 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void helpPagesOnWrapsAndCancelReturns() throws Exception {
    GameHarness.toMainMenu();
    GameScreen screen = GameMIDlet.instance.gameView;
    GameScreen.menuIndex = 3;
    GameHarness.press(-5);
    assertEquals(4, GameScreen.scene);
    assertTrue(screen.storyText.startsWith("游戏帮助"));
    int pages = 0;
    // Key -6 turns the help pages. The cap of 20 presses keeps the loop from running forever if
    // the text never wraps back to the first page.
    do {
      GameHarness.press(-6);
      pages++;
    } while (screen.textScroll != 0 && pages < 20);
    assertTrue("pages on, then wraps to the first page", pages > 1 && screen.textScroll == 0);
    GameHarness.press(-7);
    assertEquals(2, GameScreen.scene);
    GameScreen.menuIndex = 4;
    GameHarness.press(-5);
    assertEquals(3, GameScreen.scene);
    assertTrue(screen.storyText.startsWith("关于"));
  }

  @Test
  public void theSoundItemTurnsMusicOnAndReturns() throws Exception {
    GameHarness.toMainMenu();
    GameScreen.soundOn = false;
    GameScreen.menuIndex = 2;
    GameHarness.press(-5);
    assertEquals(1, GameScreen.scene);
    // Selecting again while the sound prompt is up turns music on and starts track 0.
    GameHarness.press(-5); // yes
    assertTrue(GameScreen.soundOn);
    assertEquals(0, GameMIDlet.currentSoundIndex);
    assertEquals(2, GameScreen.scene);
  }

  @Test
  public void continueWithoutASaveSaysSoAndReturns() throws Exception {
    GameHarness.toMainMenu();
    GameScreen.menuIndex = 1;
    GameHarness.press(-5);
    assertEquals(26, GameScreen.scene);
    GameHarness.frames(1);
    assertTrue(GameHarness.shown.toString().contains("暂无存档"));
    // The notice closes on its own, so the test waits up to 20 frames for scene 2 to return.
    assertTrue(GameHarness.until(2, 20));
  }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device, as the emulator starts it, and then
 * runs its frames from the test thread: the game loop is held paused and each frame() is one paint.
 */
public class GameHarness {
  private static Graphics graphics;

  public static synchronized GameScreen start() throws Exception {
    if (graphics == null) {
      GameMIDlet.paused = true;
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
      for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.gameView == null); i++) {
        Thread.sleep(50);
      }
      // showNotify unpauses the loop once the canvas is shown: let that pass, then hold the loop.
      while (!GameMIDlet.instance.gameView.isShown()) {
        Thread.sleep(50);
      }
      Thread.sleep(300);
      GameMIDlet.paused = true;
      Thread.sleep(300);
      graphics = Image.createImage(240, 320).getGraphics();
    }
    return GameMIDlet.instance.gameView;
  }

  public static void frames(int n) {
    for (int i = 0; i < n; i++) {
      GameMIDlet.paused = true;
      GameMIDlet.instance.gameView.paint(graphics);
    }
  }

  public static void press(int key) {
    GameMIDlet.instance.gameView.keyPressed(key);
    frames(1);
    GameMIDlet.instance.gameView.keyReleased(key);
    frames(1);
  }

  /** Runs frames until the screen shows the scene, at most limit frames. */
  public static boolean until(int scene, int limit) {
    for (int i = 0; i < limit && GameScreen.scene != scene; i++) {
      frames(1);
    }
    return GameScreen.scene == scene;
  }
}

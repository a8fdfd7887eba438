import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device, as the emulator starts it, and then
 * runs its frames from the test thread: the game loop is held paused and each frame() is one paint.
 */
public class GameHarness {
  private static Graphics graphics;

  /** The strings the last frame drew, one a line. */
  public static StringBuffer shown = new StringBuffer();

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
      J2SEMutableImage screen = (J2SEMutableImage) Image.createImage(240, 320);
      Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
      awt.setClip(0, 0, 240, 320); // as the image's own getGraphics does
      graphics = new J2SEDisplayGraphics(awt, screen) {
        public void drawString(String text, int x, int y, int anchor) {
          shown.append(text).append('\n');
          super.drawString(text, x, y, anchor);
        }
      };
    }
    return GameMIDlet.instance.gameView;
  }

  public static void frames(int n) {
    for (int i = 0; i < n; i++) {
      GameMIDlet.paused = true;
      shown.setLength(0);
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

  /** From any screen, through the main menu's new game, story mode and the stage map, into the game. */
  public static void newStoryGame(int district) throws Exception {
    toMainMenu();
    GameScreen.menuIndex = 0;
    for (int i = 0; i < 200 && GameScreen.scene != 7 && GameScreen.scene != 9; i++) {
      if (GameScreen.scene == 14) {
        GameMIDlet.instance.gameView.gameData.currentDistrict = district;
      }
      press(-5);
    }
    if (!until(9, 400)) {
      throw new IllegalStateException("no game: scene " + GameScreen.scene);
    }
  }

  /** Runs the start-up to the main menu, or leaves a game for it the way the pause menu does. */
  public static void toMainMenu() throws Exception {
    GameScreen screen = start();
    if (GameScreen.scene == 11 || GameScreen.scene == 10 || GameScreen.scene == 0) {
      until(0, 400);
      press(-7);
    }
    if (GameScreen.scene == 25 || GameScreen.scene == 13) {
      press(-5);
      until(13, 400);
      press(-5);
    } else if (GameScreen.scene != 2) {
      screen.ready = true;
      screen.setScene(12);
    }
    if (!until(2, 400)) {
      throw new IllegalStateException("no main menu: scene " + GameScreen.scene);
    }
  }

  /** The neighbour direction (0-3) of the current player's tile that leads on along the ring. */
  public static int forward() {
    Faction player = GameEngine.currentPlayer;
    MapEntity tile = (MapEntity) player.getTile();
    Roamer route = GameEngine.hoverTile;
    int previous = route.recentCount >= 2 ? route.recentIds[route.recentCount - 2] : -2;
    for (int d = 0; d < 4; d++) {
      if (tile.neighbors[d] != -1 && tile.neighbors[d] != previous && player.hasAvailable(d)) {
        return d;
      }
    }
    return -1;
  }

  /** The arrow key codes for the directions 0-3: up-left, up-right, down-right, down-left. */
  public static final int[] ARROWS = { -1, -4, -2, -3 };

  /** Puts the current player on a tile, as if its walk ended there, and runs the tile's landing effect. */
  public static void landOn(int tileId) {
    Faction player = GameEngine.currentPlayer;
    MapEntity tile = GameEngine.entities[tileId];
    player.column = player.startColumn = tile.column;
    player.row = player.startRow = tile.row;
    player.focus = tile;
    player.snapToCell(-1);
    GameEngine.hoverTile.stopped = true; // as at the end of a walk
    player.interact();
  }

  /** Waits for the information box and confirms it. Returns its message id. */
  public static int confirmInfo() {
    for (int i = 0; i < 50 && !(GameEngine.confirmActive && GameEngine.fadeTimer == 0); i++) {
      frames(1);
    }
    if (!GameEngine.confirmActive) {
      throw new IllegalStateException("no information box");
    }
    int id = GameEngine.messageId;
    press(-5);
    return id;
  }

  /** Waits for the yes/no question and answers it with the keys. Returns its message id. */
  public static int answer(boolean yes) {
    for (int i = 0; i < 50 && !(GameEngine.messageActive && GameEngine.fadeTimer == 0); i++) {
      frames(1);
    }
    if (!GameEngine.messageActive) {
      throw new IllegalStateException("no question");
    }
    GameEngine.messageYes = yes;
    int id = GameEngine.messageId;
    press(-5);
    return id;
  }

  /** Runs frames while a screen opens or the map scrolls, which hold the input back. */
  public static void settle() {
    frames(6);
    for (int i = 0; i < 200 && (GameEngine.scrollDeltaX != 0 || GameEngine.scrollDeltaY != 0); i++) {
      frames(1);
    }
  }
}

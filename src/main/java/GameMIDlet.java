/*
 * Starts the application and drives it with a fixed-rate loop on its own thread. The constructor
 * records the static instance, detects the platform, builds the GameScreen and then starts the
 * thread. Each pass of run requests a repaint, optionally gathers timing statistics, and waits
 * until a 100 ms deadline has passed. Clearing running ends the loop and destroys the app. The
 * sound methods share the static AudioPlayer, which loadSound creates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
  public GameScreen gameView;
  public boolean isNokia;
  public Display display;
  public static GameMIDlet instance;
  public static boolean running;
  public static boolean paused;
  public static boolean timingEnabled;
  public static int fps;
  public static long frameElapsedMillis;
  public static int frameOverrunMillis;
  public static long frameCount;
  public static AudioPlayer sound;
  public static int pendingSoundIndex;
  public static int currentSoundIndex;
  public static int soundVolume;
  private static long frameStartMillis;
  private static long lastFrameMillis;

  static {
	  GameMIDlet.running = true;
	  GameMIDlet.paused = false;
	  GameMIDlet.timingEnabled = false;
	  GameMIDlet.fps = 0;
	  GameMIDlet.frameElapsedMillis = 0L;
	  GameMIDlet.frameOverrunMillis = 0;
	  GameMIDlet.frameCount = 0L;
	  GameMIDlet.pendingSoundIndex = 0;
	  // A currentSoundIndex of -1 means no sound has been started yet.
	  GameMIDlet.currentSoundIndex = -1;
	  GameMIDlet.soundVolume = 1;
	  GameMIDlet.frameStartMillis = 0L;
	  GameMIDlet.lastFrameMillis = 0L;
    
  }
  
  public GameMIDlet() {
    GameMIDlet.instance = this;
    this.detectPlatform();
    this.gameView = new GameScreen(this);
    this.display = Display.getDisplay((MIDlet)this);
    // The thread starts last, so run already sees gameView and display assigned.
    new Thread(this).start();
  }
  
  public void detectPlatform() {
    final String s = System.getProperty("microedition.platform");
    if (s != null) {
      // isNokia stays false when the property is null or matches neither model string; run uses it
      // to force serviceRepaints.
      this.isNokia = (s.indexOf("NokiaN70") >= 0 || s.indexOf("NokiaN72") >= 0);
    }
  }
  
  public void pauseApp() {
    this.gameView.hideNotify();
  }
  
  public void startApp() throws MIDletStateChangeException {
    this.display.setCurrent((Displayable)this.gameView);
  }
  
  public void destroyApp(final boolean unconditional) {
    this.display.setCurrent((Displayable)null);
    this.notifyDestroyed();
    this.gameView = null;
  }
  
  @Override
  public void run() {
    while (GameMIDlet.running) {
      if (GameMIDlet.paused) {
        Thread.yield();
      }
      else {
        // Each pass takes at least 100 ms, because the loop further down yields until this
        // deadline, which caps the rate near 10 frames per second.
        final long frameDeadline = System.currentTimeMillis() + 100L;
        // A repaint is requested only when isNotPainting returns true, so while a paint is still
        // running the pass just waits out its time.
        if (this.gameView != null && this.gameView.isNotPainting()) {
          ((Canvas)this.gameView).repaint();
          if (GameMIDlet.timingEnabled) {
            // This equals the time since the deadline was set; for example, a deadline set at 1000
            // (so 1100) with the clock now at 1003 gives 3.
            GameMIDlet.frameOverrunMillis = (int)(GameMIDlet.frameStartMillis = System.currentTimeMillis()) + 100 - (int)frameDeadline;
          }
          if (this.isNokia) ((Canvas)this.gameView).serviceRepaints();
          if (GameMIDlet.timingEnabled) {
            GameMIDlet.frameElapsedMillis = System.currentTimeMillis() - GameMIDlet.frameStartMillis;
            // rate is measured over every 16 frames
            if ((GameMIDlet.frameCount & 0xFL) == 0x0L) {
              // On the first sample lastFrameMillis is seeded with the current time, so the
              // interval is 0 and fps is left unchanged.
              if (GameMIDlet.lastFrameMillis == 0L) {
                GameMIDlet.lastFrameMillis = GameMIDlet.frameElapsedMillis + GameMIDlet.frameStartMillis;
              }
              final int interval = (int)(GameMIDlet.frameElapsedMillis + GameMIDlet.frameStartMillis - GameMIDlet.lastFrameMillis);
              if (interval != 0) {
                // Sixteen frames over interval ms; for example, 1600 ms gives 16000 / 1600 = 10.
                GameMIDlet.fps = 1000 * 16 / interval;
              }
              GameMIDlet.lastFrameMillis = GameMIDlet.frameElapsedMillis + GameMIDlet.frameStartMillis;
            }
          }
        }
        while (System.currentTimeMillis() < frameDeadline) {
          Thread.yield();
        }
        ++GameMIDlet.frameCount;
      }
    }
    // Runs only after running becomes false; instance is cleared after the display is released.
    this.destroyApp(true);
    GameMIDlet.instance = null;
  }
  
  public void loadSound() {
    try {
      // Any exception is printed and sound keeps its previous value.
      GameMIDlet.sound = AudioPlayer.createPlayer(1, "/sound.bin", 2);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * sound is assigned only in loadSound, so that call must have succeeded first.
   */
  public final void stopSound() {
    GameMIDlet.sound.stop();
  }
  
  public void playSound(final int currentSoundIndex, final int loopCount) {
    // With sound off the call returns before currentSoundIndex is updated.
    if (!GameScreen.soundOn) return;
    GameMIDlet.currentSoundIndex = currentSoundIndex;
    GameMIDlet.sound.play(currentSoundIndex, loopCount);
  }
}

/*
 * Runs every screen outside the gameplay itself (logo, intro, menus, party and stage pickers, the
 * code form, the result screen and the loading screens) on one full-screen canvas. paint polls the
 * keys, then switches on the static scene number to a method that both draws its screen and reads
 * input, and that method moves on by calling setScene. Key events only set bits in a static mask;
 * paint turns them into one-frame "just pressed" edges and clears late releases once the frame is
 * done. The loading scenes (10, 7 and 12) spread their work over frames by frameCount, draw a
 * progress bar on each frame and change scene at frame 100. Much of the state is static and shared
 * with GameEngine, such as saveLevel, currentDistrict and the record-store access, so this screen
 * code and the engine read and write each other's values.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends the platform's full-screen canvas, so paint covers the whole 240x320 area that every
 * hard-coded coordinate here assumes, and the soft keys arrive as the raw key codes -6 and -7 that
 * keyToMask maps.
 */
public class GameScreen extends FullCanvas
{
    /**
     * Bitmask of the keys counted as down, with one bit per key from keyToMask; keyPressed sets
     * bits, and keyReleased or clearReleasedKeys removes them.
     */
    private static int keyState = 0;
    /**
     * Bits that went from up to down between the previous paint and this one; updateKeyState
     * computes it once per frame, so every isPressedNow call in a frame sees the same edges.
     */
    private static int justPressed = 0;
    /**
     * Copy of keyState taken at the start of the previous paint, used both for edge detection and
     * to tell whether a released key was ever seen pressed.
     */
    private static int prevKeyState = 0;
    /**
     * Keys released before any paint saw them down; their bits stay in keyState for one frame so a
     * quick tap still registers, and clearReleasedKeys drops them at the end of that frame.
     */
    private static int releasedKeys = 0;
    /**
     * When true, confirm and cancel trade soft keys and drawTopBar, drawBottomBar and
     * drawCornerHud mirror their corners to match.
     */
    public static boolean softKeysSwapped = false;
    /**
     * True only while paint is running; other code can read it through isNotPainting.
     */
    private boolean painting;
    public GameMIDlet midlet;
    public static boolean soundOn;
    public Font font;
    public static DirectGraphics directGraphics;
    public GameEngine gameData;
    public Graphics graphics;
    /**
     * Counts frames since the current scene was entered: setScene resets it to 0 and paint adds
     * one after each frame, so the first frame drawn by a newly set scene sees 1. The loading
     * scenes time their steps by it, and some draw methods wrap it with %= 4 for cursor
     * animations.
     */
    public int frameCount = 0;
    /**
     * Play mode picked in the continue menu: 0 for the first option row, 1 for the second; it
     * chooses the interrupt-record slot in setScene and how processFrameAction builds the player
     * order.
     */
    public int mode;
    public Sprite smallImages;
    public Sprite bigImages;
    public SpriteSet animations;
    public SpriteSet cursorAnimations;
    public SpriteSet iconAnimations;
    /**
     * Ten actors indexed by unit id, created by loadUnit during loading frames 55 to 64; several
     * draw methods index it without a null check, so they rely on that loading having run.
     */
    public Faction[] units = new Faction[10];
    public static int previousScene;
    /**
     * The starting scene is 11, the logo, whose first frame loads the logo images.
     */
    public static int scene = 11;
    /**
     * Set from GameEngine.hasLevelRecord when a new game is chosen; while true, scene 17 shows the
     * overwrite prompt instead of starting at once.
     */
    public boolean overwritePending = false;
    /**
     * This flag and slot0Available receive the result of GameEngine.checkInterruptRecord in
     * setScene(19), one per play mode.
     */
    public boolean slot1Available = false;
    public boolean slot0Available = false;
    public boolean gameStarted = false;
    /**
     * Frame counter for the empty-archive notice; the notice closes itself once it passes 8.
     */
    public static int timeoutCounter;
    /**
     * Step counter of the intro animation; it rises on each intro frame and selects which layers
     * are placed.
     */
    public int introFrame;
    public int introOffset;
    /**
     * displayNumberA and displayNumberB are random picks set by prepareDisplayText: A chooses an
     * animation row in the loading panel, and B chooses which string from stringTable goes into
     * displayText.
     */
    public static byte displayNumberA;
    public static byte displayNumberB;
    public static StringBuffer displayText = new StringBuffer();
    /**
     * Current main-menu item, kept in 0..menuCount-1 by the wrap in handleMainMenuInput.
     */
    public static int menuIndex = 0;
    public static int menuCount = 6;
    /**
     * Id of the character the player picked; handleUnitInput wraps it to 0 or 1, and it is written
     * into slot 0 of the party and of playerOrder.
     */
    public static int unitIndex = 0;
    /**
     * battleActive is true while the chosen character slides to the centre after confirming;
     * battleTick counts the frames of that slide.
     */
    public boolean battleActive = false;
    public int battleTick = 0;
    /**
     * Index 0 asks whether to turn the sound on and index 1 whether to turn it off;
     * drawSoundToggle picks by whether a sound is playing now.
     */
    public static final String[] soundPrompts = { "是否开启声音？", "是否关闭声音？" };
    public static final String[] yesNoLabels = { "是", "否" };
    /**
     * Whether the yes side of the sound toggle is highlighted; left or right flips it.
     */
    public static boolean yesSelected = true;
    /**
     * Offset into storyText where the text screens start drawing; it advances by scrollStep per
     * page and returns to 0 after the last page.
     */
    public int textScroll;
    public String storyText;
    /**
     * textWidth through textAlign are read from the header of the text entry by loadText and
     * passed on to Utils.drawWrapped.
     */
    public int textWidth;
    public int scrollStep;
    public int textFlags;
    public int textStyle;
    public int textAlign;
    /**
     * Cycles 0 to 5 in the overwrite prompt; the question is shown while it is below 3, so it
     * blinks three frames on, three off.
     */
    public static byte blinkTimer;
    /**
     * Highlighted row of the continue menu, 0 or 1, wrapped by left and right.
     */
    public int optionRow = 0;
    /**
     * Copy of the play mode passed to drawOptionMenu; processFrameAction also uses it to pick
     * which interrupt slot to write.
     */
    public int modeChoice = 0;
    /**
     * Byte frame counter of the unlock tip; the tip shows while endTimer % 6 < 4 and closes when
     * it passes 21.
     */
    public byte endTimer;
    /**
     * Highlighted entry of the option menu, 0 or 1; entry 1 is skipped while the current mode's
     * slot is disabled.
     */
    public int subIndex = 0;
    /**
     * True while the option menu's panel is still sliding in; drawOptionMenu clears it after ten
     * frames.
     */
    public boolean slideIn = true;
    public boolean slot0Enabled = false;
    public boolean slot1Enabled = false;
    /**
     * Frame counter shared by the option-menu slide-in and the continue menu, which resets it.
     */
    public int animTick = 0;
    /**
     * Rows of {palette index, unit id} for the result screen: column 0 picks the frame colours in
     * drawStageList and is searched by getStageCount, and column 1 picks the unit shown by
     * drawPartyPortraits.
     */
    public byte[][] stageSlots = { { 0, 0 }, { 1, 1 }, { 2, 3 }, { 3, 4 } };
    /**
     * Score shown on each row of the result list, matched to stageSlots by index.
     */
    public int[] stageScores = { 5432, 4321, 3214, 2134 };
    /**
     * x,y for the three portraits on the result screen; row 1's y also places the character on the
     * character screen.
     */
    public static final int[][] slotPositions = { { 118, 240 }, { 40, 248 }, { 200, 258 } };
    private boolean stageClearShown = false;
    /**
     * Three x,y pairs for the badges under the portraits, read as slotOffsets[2*idx] and
     * slotOffsets[2*idx+1].
     */
    private short[] slotOffsets = new short[] { 120, 287, 35, 300, 204, 308 };
    /**
     * Cell under the cursor in the ten-cell unit grid, kept within 0..2+saveLevel by
     * drawUnitSelect.
     */
    public static int cursorIndex = 0;
    /**
     * Four party slots for the second play mode, holding unit ids or -1 for empty; slot 0 is
     * rewritten with unitIndex on every frame of drawUnitSelect.
     */
    public static int[] selectedUnits = new int[] { unitIndex, -1, -1, -1 };
    public static int saveSlot = 1;
    /**
     * Seven decimal digits of the code form, most significant first, turned into a number by
     * digitsToNumber.
     */
    public static int[] codeDigits = new int[7];
    /**
     * Digit under the cursor in step 0 of the code form, wrapping 0..6.
     */
    public static int digitCursor = 6;
    /**
     * Step of the code form: 0 edits digits, 1 picks one of three rows, 2 picks one of two final
     * choices.
     */
    public static int codeStep = 0;
    /**
     * Row picked in step 1 of the code form; it becomes turnBonus as codeRow + 1, so 0..2 gives
     * 1..3.
     */
    public static int codeRow = 0;
    /**
     * Final choice of the code form: 0 commits the values, 1 resets the form.
     */
    public static int codeChoice = 0;
    public int textColor = 353468;
    /**
     * Cycles 0..3 on each frame of the code form and drives its cursor animation and the blinking
     * hint.
     */
    private int blinkFrame;
    /**
     * Gates input in handleUnitInput; cleared while the slide-in runs and set again when it ends.
     */
    public boolean menuActive = true;
    public static Image logoA;
    public static Image logoB;
    public static Image logoC;
    public static Image logoD;
    /**
     * Six layers of the intro picture, loaded from entries 6 to 11 of /logo.bin; the array is
     * dropped once the intro finishes.
     */
    private Image[] introFrames = new Image[6];
    public Image background;
    public Image titleImage;
    /**
     * Chooses where processTitleAction leads at frame 100: the main menu when true, the result
     * screen when false.
     */
    public boolean ready = true;
    public static byte[][] nameTable = { 
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 19, 21, 26, 30 }, 
        { 10, 11, 12, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29, 31 } 
    };
    /**
     * Zero-length array handed to SpriteSet.releaseUnused during both level and title loading.
     */
    public static final byte[] emptyBytes = new byte[0];

    /**
     * Maps a raw key code to one bit so a keypad digit and the matching negative code share that
     * bit, for example KEY_NUM6 and -4 both give 1 << 2 = 4, which the menus read as "next". Codes
     * not listed give 0, so OR-ing them into keyState has no effect.
     */
    private static final int keyToMask(final int key)
    {
        switch (key)
        {
            case KEY_NUM2:
            case -1:
                return 1 << 0;
            case KEY_NUM8:
            case -2:
                return 1 << 4;
            case KEY_NUM6:
            case -4:
                return 1 << 2;
            case KEY_NUM4:
            case -3:
                return 1 << 6;
            case KEY_NUM5:
            case -5:
                return 1 << 8;
            case KEY_NUM0:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 9;
            case KEY_STAR:
                return 1 << 11;
            case KEY_NUM1:
                return 1 << 7;
            case KEY_NUM3:
                return 1 << 1;
            case KEY_NUM7:
                return 1 << 5;
            case KEY_NUM9:
                return 1 << 3;
            case -6:
                return 1 << 12;
            case -7:
                return 1 << 13;
            default:
                return 0;
        }
    }

    /**
     * Called once at the start of paint. Example: prevKeyState 0b0001 and keyState 0b0101 give
     * justPressed = ~0b0001 & 0b0101 = 0b0100, so only the newly pressed key counts; a key held
     * across frames drops out the frame after it was pressed.
     */
    private static final void updateKeyState()
    {
        justPressed = (~prevKeyState & keyState);
        prevKeyState = keyState;
    }

    /**
     * Called at the end of paint, after the scene has read justPressed, so a key pressed and
     * released between two frames counts as pressed for exactly one frame before its bit leaves
     * keyState.
     */
    private static final void clearReleasedKeys()
    {
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    @Override
    public final void keyPressed(final int key)
    {
        int mask = keyToMask(key);
        keyState |= mask;
    }

    @Override
    public final void keyReleased(final int key)
    {
        int mask = keyToMask(key);
        if ((prevKeyState & mask) != 0)
        {
            keyState &= ~mask;
        }
        else
        {
            releasedKeys |= mask;
        }
    }

    /**
     * Level test on keyState, true for as long as the key stays down, unlike isPressedNow which is
     * true for one frame.
     */
    public static final boolean isHeld(final int mask)
    {
        return (keyState & mask) != 0;
    }

    public static final boolean isPressedNow(final int mask)
    {
        return (justPressed & mask) != 0;
    }

    /**
     * Cancel is bit 13 (key -7) by default and bit 12 (key -6) when the soft keys are swapped, the
     * mirror of isConfirmPressed, so the two never test the same key.
     */
    public static final boolean isCancelPressed()
    {
        if (softKeysSwapped)
        {
            return isPressedNow(1 << 12);
        }
        return isPressedNow(1 << 13);
    }

    public static final boolean isConfirmPressed()
    {
        int code;
        if (softKeysSwapped)
        {
            code = 1 << 13;
        }
        else
        {
            code = 1 << 12;
        }
        return isPressedNow(code);
    }

/**
 * Saves the old scene so text screens and the sound toggle can return to it, and resets frameCount
 * and textScroll so loading timelines and text start from the beginning. The switch does the setup
 * a target scene needs before its first frame; scenes not listed need none.
 */
public void setScene(int newScene)
    {
        previousScene = scene;
        scene = newScene;
        frameCount = 0;
        textScroll = 0;
        switch (newScene) {
            case 2:
                menuIndex = 0;
                break;
            case 3:
                storyText = null;
                // Scene 3 reads entry 1 and scene 4 entry 0 of /text.bin; clearing storyText first
                // releases the old text before the new one is read.
                storyText = loadText("/text.bin", 1);
                break;
            case 4:
                storyText = null;
                storyText = loadText("/text.bin", 0);
                break;
            case 14:
                // Entering the stage map puts each created unit into action 3 and clears
                // pendingSave, so a level loaded from the map does not write the interrupt record
                // at loading frame 65.
                for (int index = 0; index < units.length; index++) {
                    if (units[index] != null) {
                        units[index].setAction(3, true);
                    }
                }
                GameEngine.pendingSave = false;
                break;
            case 15:
                // Party build resets all ten units to action 0 without a null check, so it needs
                // every unit created by loading frames 55 to 64.
                for (int index = 0; index < units.length; index++) {
                    units[index].setAction(0, true);
                }
                break;
            case 19:
                units[unitIndex].setAction(0, true);
                if (mode == 0) {
                    // The assignment inside the condition stores the record check in
                    // slotXAvailable, and the enabled flag is set to the same value; only the slot
                    // of the current mode is refreshed, the other keeps its old flags.
                    if (slot0Available = GameEngine.checkInterruptRecord(0)) {
                        slot0Enabled = true;
                    } else {
                        slot0Enabled = false;
                    }
                } else if (slot1Available = GameEngine.checkInterruptRecord(1)) {
                    slot1Enabled = true;
                } else {
                    slot1Enabled = false;
                }
                subIndex = 0;
                slideIn = true;
                break;
            case 22:
                // Code entry restarts at the digit step with the cursor on the leftmost digit; the
                // digits themselves are kept.
                codeStep = 0;
                digitCursor = 0;
                codeChoice = 0;
                codeRow = 0;
                break;
            case 24:
                for (int index = 0; index < units.length; index++) {
                    if (units[index] != null) {
                        units[index].setAction(0, true);
                    }
                }
        }
    }

    /**
     * Stores the shared engine and, in the same statement, gives the engine a reference back to
     * this screen through its findBuyable field.
     */
    public GameScreen(GameMIDlet midlet)
    {
        this.midlet = midlet;
        this.painting = false;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        (this.gameData = GameEngine.getInstance()).findBuyable = this;
    }

    @Override
    public final void hideNotify()
    {
        GameMIDlet.paused = true;
        if (this.scene == 9)
        {
            GameEngine.menuOpen = true;
        }
        this.midlet.stopSound();
    }

    @Override
    public final void showNotify()
    {
        if (GameEngine.currentPlayerIndex == 0)
        {
            GameEngine.menuEnabled = true;
        }
        else
        {
            GameEngine.menuEnabled = false;
        }
        GameMIDlet.paused = false;
        GameEngine.redrawPending = true;
    }

    @Override
    public final void paint(final Graphics graphics)
    {
        this.painting = true;
        (this.graphics = graphics).setFont(this.font);
        GameScreen.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        updateKeyState();
        try
        {
            switch (this.scene)
            {
                case 9:
                    {
                        // Gameplay: the engine advances one step and then draws itself.
                        this.gameData.update();
                        this.gameData.paint(graphics);
                        break;
                    }
                case 10:
                    {
                        this.runPendingAction();
                        break;
                    }
                case 14:
                    {
                        this.drawStageMap(graphics);
                        this.handleOptionsInput();
                        break;
                    }
                case 21:
                    {
                        this.drawStageGrid(graphics);
                        break;
                    }
                case 0:
                    {
                        this.drawSoundPrompt(graphics);
                        this.handleSoundInput();
                        break;
                    }
                case 16:
                    {
                        this.drawResultScreen(graphics);
                        break;
                    }
                case 3:
                    {
                        this.drawFinalText(graphics);
                        break;
                    }
                case 4:
                    {
                        this.drawTextScene(graphics);
                        break;
                    }
                case 13:
                    {
                        this.drawTitle(graphics);
                        break;
                    }
                case 11:
                    {
                        this.drawLogo(graphics);
                        break;
                    }
                case 25:
                    {
                        this.drawIntroAnimation(graphics);
                        break;
                    }
                case 1:
                    {
                        this.drawSoundToggle(graphics);
                        this.handleSoundPromptInput();
                        break;
                    }
                case 19:
                    {
                        this.drawOptionMenu(graphics, this.modeChoice);
                        break;
                    }
                case 2:
                    {
                        this.drawMainMenu(graphics);
                        this.handleMainMenuInput();
                        break;
                    }
                case 15:
                    {
                        this.drawPartyBuild(graphics);
                        this.handleUnitInput();
                        break;
                    }
                case 17:
                    {
                        // Scene 17 shows the overwrite prompt only while a saved level exists;
                        // otherwise it starts a new game at once by preparing the loading text and
                        // going to party build.
                        if (this.overwritePending)
                        {
                            this.drawOverwritePrompt(graphics);
                            break;
                        }
                        this.gameStarted = true;
                        this.prepareDisplayText();
                        this.setScene(15);
                        break;
                    }
                case 18:
                    {
                        this.drawContinueMenu(graphics);
                        break;
                    }
                case 23:
                    {
                        this.drawContinueMenu(graphics);
                        this.drawUnlockTip(graphics);
                        break;
                    }
                case 12:
                    {
                        // prepareDisplayText runs on every frame of this scene, so its random
                        // picks are drawn again each frame.
                        this.prepareDisplayText();
                        this.processTitleAction(graphics);
                        break;
                    }
                case 7:
                    {
                        this.processFrameAction(this.gameData.currentDistrict, graphics);
                        break;
                    }
                case 22:
                    {
                        this.drawCodeInput(graphics);
                        break;
                    }
                case 20:
                    {
                        this.drawUnitSelect(graphics);
                        break;
                    }
                case 26:
                    {
                        this.drawEmptyArchive(graphics);
                        break;
                    }
                case 24:
                    {
                        this.drawCharSelect(graphics);
                        break;
                    }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Debug overlay: with timing on, a white box in the top-left corner shows GameMIDlet.fps
        // on top of whatever the scene drew.
        if (GameMIDlet.timingEnabled)
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(10, 10, 50, 15);
            graphics.setColor(0);
            graphics.drawString(new StringBuffer().append("fps:").append(GameMIDlet.fps).toString(), 12, 12, 0);
        }
        clearReleasedKeys();
        ++this.frameCount;
        this.painting = false;
    }

    /**
     * Notice that no save exists; it closes after nine frames or on confirm or key 5, going back
     * to the main menu at its first item.
     */
    public void drawEmptyArchive(final Graphics graphics)
    {
        ++GameScreen.timeoutCounter;
        GameEngine.drawPanel(graphics, 75, 145, 90, 30);
        graphics.drawString("暂无存档", 120, 151, 17);
        graphics.setClip(0, 0, 240, 320);
        this.drawTopBar(graphics);
        if (GameScreen.timeoutCounter > 8 || isConfirmPressed() || isPressedNow(1 << 8))
        {
            GameScreen.menuIndex = 0;
            GameScreen.timeoutCounter = 0;
            this.setScene(2);
        }
    }
    
    /**
     * Builds the intro picture one layer per two frames, then goes to the title. In each branch
     * the newest layer is drawn at introOffset plus introFrame % 2 times a distance, so it jumps
     * between two heights, and in the next branch it is pinned in place. Example: introFrame 4
     * draws layer 3 at y -145, and introFrame 5 draws it at -145 + 110 = -35.
     */
    private void drawIntroAnimation(final Graphics g)
    {
        ++this.introFrame;
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.introFrames[0], 0, 0, 0);
        if (this.introFrame < 2)
        {
            this.introOffset = -45;
            g.drawImage(this.introFrames[1], 0, this.introOffset + this.introFrame % 2 * 45, 0);
        }
        else if (this.introFrame < 4)
        {
            this.introOffset = -70;
            g.drawImage(this.introFrames[1], 0, 45, 0);
            g.drawImage(this.introFrames[2], 15, this.introOffset + this.introFrame % 2 * 70, 0);
        }
        else if (this.introFrame < 6)
        {
            this.introOffset = -145;
            g.drawImage(this.introFrames[1], 0, 45, 0);
            g.drawImage(this.introFrames[2], 15, 70, 0);
            g.drawImage(this.introFrames[3], 0, this.introOffset + this.introFrame % 2 * 110, 0);
        }
        else if (this.introFrame < 8)
        {
            this.introOffset = -95;
            g.drawImage(this.introFrames[1], 0, 45, 0);
            g.drawImage(this.introFrames[2], 15, 70, 0);
            g.drawImage(this.introFrames[3], 0, 75, 0);
            g.drawImage(this.introFrames[4], 20, this.introOffset + this.introFrame % 2 * 127, 0);
        }
        else if (this.introFrame < 10)
        {
            this.introOffset = -128;
            g.drawImage(this.introFrames[1], 0, 45, 0);
            g.drawImage(this.introFrames[2], 15, 70, 0);
            g.drawImage(this.introFrames[3], 0, 75, 0);
            g.drawImage(this.introFrames[4], 20, 160, 0);
            g.drawImage(this.introFrames[5], 95, this.introOffset + this.introFrame % 2 * 137, 0);
        }
        else if (this.introFrame < 12)
        {
            this.introOffset = -95;
            g.drawImage(this.introFrames[1], 0, 45, 0);
            g.drawImage(this.introFrames[2], 15, 70, 0);
            g.drawImage(this.introFrames[3], 0, 75, 0);
            g.drawImage(this.introFrames[4], 20, 160, 0);
            g.drawImage(this.introFrames[5], 95, 147, 0);
            g.drawImage(this.titleImage, 35, this.introOffset + this.introFrame % 2 * 57, 0);
        }
        else
        {
            this.introOffset = -95;
            g.drawImage(this.introFrames[1], 0, 45, 0);
            g.drawImage(this.introFrames[2], 15, 70, 0);
            g.drawImage(this.introFrames[3], 0, 75, 0);
            g.drawImage(this.introFrames[4], 20, 160, 0);
            g.drawImage(this.introFrames[5], 95, 147, 0);
            g.drawImage(this.titleImage, 35, 20, 0);
            // After the last frame the layer images and the array are dropped, since the title
            // only needs titleImage.
            for (int index = 0; index < 6; index++)
            {
                this.introFrames[index] = null;
            }
            this.introFrames = null;
            this.setScene(13);
        }
    }

    /**
     * Logo sequence for the start scene 11. Frame 0 only loads the images, because scene 11 is the
     * start scene with frameCount still 0. Frames 1 to 14 show logoA centred, 15 to 29 show logoB
     * in a corner with logoC centred and a caption under it, 30 to 44 show logoD, and from 45 the
     * spinner's sprite set 19 is loaded and the first loading scene starts.
     */
    public final void drawLogo(final Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        if (this.frameCount == 0)
        {
            this.loadIntroImages();
            return;
        }
        // These locals shadow the static images of the same names and pick which image is drawn in
        // each time band.
        Image logoA;
        Image logoC;
        if (this.frameCount < 15)
        {
            logoA = GameScreen.logoA;
            logoC = GameScreen.logoC;
        }
        else if (this.frameCount < 30)
        {
            logoA = GameScreen.logoB;
            logoC = GameScreen.logoC;
        }
        else
        {
            logoA = GameScreen.logoD;
            logoC = GameScreen.logoC;
        }
        if (this.frameCount < 15)
        {
            graphics.drawImage(logoA, (240 - logoA.getWidth()) / 2, (320 - logoA.getHeight()) / 2, 4 | 0x10);
        }
        else if (this.frameCount < 30)
        {
            graphics.drawImage(logoA, 6, 6, 4 | 0x10);
            graphics.drawImage(logoC, (240 - logoC.getWidth()) / 2, (320 - logoC.getHeight()) / 2, 4 | 0x10);
            graphics.setColor(155, 166, 173);
            graphics.drawString("远帆无线代理发行", 120, (320 - logoC.getHeight()) / 2 + logoC.getHeight() + 2, 1 | 0x10);
        }
        else if (this.frameCount < 45)
        {
            graphics.drawImage(logoA, (240 - logoA.getWidth()) / 2, (320 - logoA.getHeight()) / 2, 4 | 0x10);
        }
        else
        {
            graphics.drawImage(logoA, (240 - logoA.getWidth()) / 2, (320 - logoA.getHeight()) / 2, 4 | 0x10);
            SpriteSet.load(19, 0);
            this.setScene(10);
        }
    }

    /**
     * Lets other code check whether a paint is in progress, using the flag paint sets and clears.
     */
    public final boolean isNotPainting()
    {
        return !this.painting;
    }

/**
 * Loading screen drawn on each frame of the three loading scenes: a radial backdrop, a spinner, an
 * optional message panel for stage 7, and a bar whose filled width equals frame. The total
 * argument is not read here; the bar is 100 pixels wide and the loading scenes change scene at
 * frame 100.
 */
public static final void drawProgressBar(final int stage, final int frame, final int total, final Graphics g) 
    {
        int startRed = 34, startGreen = 76, startBlue = 128;
        int step = -3;
        int cx = 120;
        int cy = 160;
        int maxRadius = 195;
        final int centerY = cy;
        // concentric discs shrinking towards the centre, each a little brighter
        for (int initialRadius = maxRadius; initialRadius > 0; initialRadius += step) {
            // Radii run 195, 192, ... 3, which is 65 discs; disc k has colour (34, 76 + k, 128 +
            // 2k) before the caps, so the last disc is (34, 140, 255) after blue 256 is capped at
            // 255. fillRoundRect with 360-degree arcs draws each one as a circle.
            final int drawR = Math.min(startRed, 34);
            final int drawG = Math.min(startGreen, 153);
            final int drawB = Math.min(startBlue, 255);
            final int drawRadius = Math.max(initialRadius, 0);
            g.setColor(drawR, drawG, drawB);
            g.fillRoundRect(cx - drawRadius, centerY - drawRadius, drawRadius * 2, drawRadius * 2, 360, 360);
            startRed += 0;
            startGreen += 1;
            startBlue += 2;
        }
        // Spinner from sprite set 19, loaded at the end of the logo; row 7's frame is frame modulo
        // that row's frame count, so it loops.
        SpriteSet anim = SpriteSet.getCached(19);
        anim.draw(g, 210, 270, false, false, 7, frame % anim.getFramePart(7), 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        int panelX = 57;
        int panelY = 110;
        // Only the level loading (stage 7) shows the panel: a portrait, an animation row chosen by
        // displayNumberA, and displayText wrapped inside the panel.
        if (stage == 7)
        {
            Sprite portrait = Sprite.load(19, 0);
            anim = SpriteSet.getCached(26);
            g.setColor(15066597);
            g.fillRoundRect(panelX, panelY, 133, 71, 8, 8);
            g.setColor(9294059);
            g.drawRoundRect(panelX, panelY, 133, 71, 8, 8);
            portrait.draw(g, panelX + 13, panelY + 71, 10);
            anim.draw(g, panelX + 5, panelY + 71 + 31, true, false, GameScreen.displayNumberA, 0, 0);
            g.setClip(0, 0, 240, 320);
            g.setColor(353468);
            Utils.drawWrappedSub(g, GameScreen.displayText.toString(), 0, 5, panelX + 2, panelY + 2, 126, 20, false, 16777215, 16777215);
        }
        g.setColor(11583438);
        g.drawRoundRect(125, 302, 100, 8, 4, 4);
        g.setColor(2047652);
        g.fillRoundRect(126, 303, 99, 7, 4, 4);
        g.setColor(4480981);
        g.fillRoundRect(126, 303, 98, 5, 4, 4);
        g.setColor(8623857);
        g.fillRect(127, 304, 97, 2);
        // the filled part of the bar is as wide as the current frame count
        final int fillW = frame;
        // Clipping to fillW pixels shows only the left part of the bright bar over the dark one;
        // frame 30 shows 30 of its 100 pixels.
        g.setClip(125, 302, fillW, 10);
        g.setColor(5418254);
        g.fillRoundRect(126, 303, 99, 7, 4, 4);
        g.setColor(7399211);
        g.fillRoundRect(126, 303, 98, 5, 4, 4);
        g.setColor(16777215);
        g.fillRect(127, 304, 97, 2);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
    }

    /**
     * Title: the prompt is outlined and blinks on for 3 of every 6 frames, and key 5 (bit 8) opens
     * the main menu.
     */
    public final void drawTitle(final Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        if (this.titleImage != null)
        {
            graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 10, 0);
        }
        if (this.frameCount % 6 < 3)
        {
            Utils.drawOutlined(graphics, 16777215, 16724991, "按5键游戏", 120, 305, 0x20 | 1);
        }
        if (isPressedNow(1 << 8))
        {
            this.setScene(2);
        }
    }

    /**
     * Shows the picked character: animation row 50 plays once and then holds its last frame, the
     * character stands at row 1's y of slotPositions, and confirm moves to the continue menu (18).
     * If that unit was never created, frame 0 of row unitIndex in sprite set 26 is drawn instead.
     */
    public final void drawCharSelect(final Graphics g)
    {
        final SpriteSet tempAnim = SpriteSet.getCached(26);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        if (this.frameCount < this.animations.getFramePart(50))
        {
            this.animations.draw(g, 120, 100, false, false, 50, this.frameCount % this.animations.getFramePart(50), 0);
        }
        else
        {
            this.animations.draw(g, 120, 100, false, false, 50, this.animations.getFramePart(50) - 1, 0);
        }
        this.animations.draw(g, 120, 320, false, false, 51, 0, 0);
        if (this.units[GameScreen.unitIndex] != null)
        {
            this.units[GameScreen.unitIndex].spriteSet.draw(g, 120, GameScreen.slotPositions[1][1], false, false, this.units[GameScreen.unitIndex].action, this.units[GameScreen.unitIndex].frame, 0);
            this.units[GameScreen.unitIndex].advanceFrame();
        }
        else
        {
            tempAnim.draw(g, 120, GameScreen.slotPositions[1][1], false, false, GameScreen.unitIndex, 0, 0);
        }
        this.drawTopBar(g);
        if (isConfirmPressed())
        {
            this.setScene(18);
        }
    }

    /**
     * Animation row menuIndex + 3 shows the label of the current item, so the six items use rows 3
     * to 8; the arrows hint that left and right change it.
     */
    public final void drawMainMenu(final Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 10, 0);
        this.animations.draw(g, 120, 265, false, false, 29, 0, 0);
        this.animations.draw(g, 120, 297, false, false, GameScreen.menuIndex + 3, 0, 0);
        this.drawLeftArrow(g, 43, 269);
        this.drawRightArrow(g, 196, 269);
    }

    /**
     * Party build with the two candidate characters at x 60 and 180. The side of unitIndex gets a
     * pedestal alternating between rows 41 and 44 every five frames and a marker bobbing 3 pixels
     * every four frames. While battleActive this static view is skipped and drawBattleIntro draws
     * the slide.
     */
    public final void drawPartyBuild(final Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        if (this.titleImage != null)
        {
            g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 10, 0);
        }
        if (!this.battleActive)
        {
            this.animations.draw(g, 120, 160, false, false, 13, 0, 0);
            if (GameScreen.unitIndex == 0)
            {
                if (this.frameCount % 10 < 5)
                {
                    this.animations.draw(g, 60, 280, false, false, 41, 0, 0);
                }
                else
                {
                    this.animations.draw(g, 60, 280, false, false, 44, 0, 0);
                }
                this.animations.draw(g, 180, 280, false, false, 44, 0, 0);
                this.animations.draw(g, 60, 220 - ((this.frameCount % 8 < 4) ? 3 : 0), false, false, 52, 0, 0);
            }
            else
            {
                if (this.frameCount % 10 < 5)
                {
                    this.animations.draw(g, 180, 280, false, false, 41, 0, 0);
                }
                else
                {
                    this.animations.draw(g, 180, 280, false, false, 44, 0, 0);
                }
                this.animations.draw(g, 60, 280, false, false, 44, 0, 0);
                this.animations.draw(g, 180, 220 - ((this.frameCount % 8 < 4) ? 3 : 0), false, false, 52, 0, 0);
            }
            this.units[0].spriteSet.draw(g, 60, 265, false, false, this.units[0].action, this.units[0].frame, 0);
            this.units[0].advanceFrame();
            this.units[1].spriteSet.draw(g, 180, 265, false, false, this.units[1].action, this.units[1].frame, 0);
            this.units[1].advanceFrame();
        }
        this.drawBattleIntro(g);
        this.drawTopBar(g);
        this.drawBottomBar(g);
    }

    /**
     * Slides the picked character 12 pixels per frame towards the centre: from the left, tick 4 is
     * at x 60 + 48 = 108. On the frame battleTick reaches 5 it resets progress (saveLevel 0, then
     * accessLevelRecord(2)), turns menu input back on and moves to the continue menu; that frame
     * still draws at x 120.
     */
    public final void drawBattleIntro(final Graphics g)
    {
        if (this.battleActive)
        {
            if (this.battleTick >= 5)
            {
                this.menuActive = true;
                this.battleActive = false;
                GameEngine.saveLevel = 0;
                GameEngine.accessLevelRecord(2);
                this.setScene(18);
                this.optionRow = 0;
            }
            if (GameScreen.unitIndex == 0)
            {
                this.animations.draw(g, 60 + 12 * this.battleTick, 280, false, false, 41, 0, 0);
                this.units[GameScreen.unitIndex].spriteSet.draw(g, 60 + 12 * this.battleTick, 265, false, false, this.units[GameScreen.unitIndex].action, this.units[GameScreen.unitIndex].frame, 0);
            }
            else
            {
                this.animations.draw(g, 180 - 12 * this.battleTick, 280, false, false, 41, 0, 0);
                this.units[GameScreen.unitIndex].spriteSet.draw(g, 180 - 12 * this.battleTick, 265, false, false, this.units[GameScreen.unitIndex].action, this.units[GameScreen.unitIndex].frame, 0);
            }
            this.units[GameScreen.unitIndex].advanceFrame();
            ++this.battleTick;
        }
    }

    /**
     * Stage map: eight district cells in 4 columns by 2 rows, 37 pixels apart; cell i is at column
     * i % 4 and row i / 4, so cell 5 sits at x 48 + 37 = 85, y 83 + 37 = 120. Cells up to
     * saveLevel are orange with their icon, later ones grey with row 21, and the current district
     * gets the animated cursor. The party line shows the player's unit in slot 0 and, in slots 1
     * to 3, units taken from the diceTable row of the current district.
     */
    public final void drawStageMap(final Graphics g)
    {
        final int leftMargin = 40;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        this.animations.draw(g, 120, 0, false, false, 12, 0, 0);
        GameEngine.drawFrame(g, 14219515, 16745231, 16633121, leftMargin, 75, 160, 86);
        GameEngine.drawFrame(g, 14219515, 16745231, 16633121, 79, 47, 82, 28);
        g.setColor(353468);
        g.drawString(GameEngine.districtLabels[this.gameData.currentDistrict], 120, 52, 0x10 | 1);
        for (int index = 0; index < 8; ++index)
        {
            g.setClip(0, 0, 240, 320);
            if (index <= GameEngine.saveLevel)
            {
                g.setColor(16750899);
                g.fillRoundRect(leftMargin + 10 - 2 + index % 4 * 37, 83 + index / 4 * 37 + 0, 33, 33, 4, 4);
            }
            else
            {
                g.setColor(13421511);
                g.fillRoundRect(leftMargin + 10 - 2 + index % 4 * 37, 83 + index / 4 * 37 + 0, 33, 33, 4, 4);
            }
            if (this.gameData.currentDistrict == index)
            {
                // Wrapping frameCount keeps the four-frame cursor animation in range; it also
                // keeps the scene's frame counter at 0..4 while this scene runs.
                this.frameCount %= 4;
                g.setClip(0, 0, 240, 320);
                int centerX = leftMargin + 10 - 2 + index % 4 * 37 + 16;
                int centerY = 83 + index / 4 * 37 + 0 + 16;
                this.animations.draw(g, centerX, centerY, false, false, 59, this.frameCount, 0);
                g.setClip(0, 0, 240, 320);
            }
            if (index <= GameEngine.saveLevel)
            {
                this.iconAnimations.draw(g, leftMargin + 10 + 14 + index % 4 * 37, 114 + index / 4 * 37 + 2 + 0, false, false, index, 0, 0);
            }
            else
            {
                this.animations.draw(g, leftMargin + 10 + 14 + index % 4 * 37, 114 + index / 4 * 37 - 5 + 0, false, false, 21, 0, 0);
            }
        }
        int avatarStartX = 36;
        for (int slot = 0; slot < 4; ++slot)
        {
            this.animations.draw(g, avatarStartX + 2 + 42 * slot + 22, 282, false, false, 41 + slot, 0, 0);
            if (slot == 0)
            {
                this.units[GameScreen.unitIndex].spriteSet.draw(g, avatarStartX + 21 + 42 * slot, 267, false, false, this.units[GameScreen.unitIndex].action, this.units[GameScreen.unitIndex].frame, 0);
                this.units[GameScreen.unitIndex].advanceFrame();
            }
            else
            {
                this.units[GameEngine.diceTable[this.gameData.currentDistrict][slot]].spriteSet.draw(g, avatarStartX + 21 + 42 * slot, 267, false, false, this.units[GameEngine.diceTable[this.gameData.currentDistrict][slot]].action, this.units[GameEngine.diceTable[this.gameData.currentDistrict][slot]].frame, 0);
                this.units[GameEngine.diceTable[this.gameData.currentDistrict][slot]].advanceFrame();
            }
        }
        this.drawTopBar(g);
        this.drawBottomBar(g);
    }

/**
 * First question after loading, drawn over the same radial backdrop as the progress bar: whether
 * to turn sound on, with yes and no over the soft keys; handleSoundInput reads the answer.
 */
public void drawSoundPrompt(Graphics g)
    {
        int startRed = 34, startGreen = 76, startBlue = 128, step = -3;
        int cx = 120;
        int cy = 160;
        int maxRadius = 195;
        for (int rad2 = maxRadius; rad2 > 0; rad2 += step) {
            final int drawR = Math.min(startRed, 34);
            final int drawG = Math.min(startGreen, 153);
            final int drawB = Math.min(startBlue, 255);
            final int drawRad = Math.max(rad2, 0);
            g.setColor(drawR, drawG, drawB);
            g.fillRoundRect(cx - drawRad, cy - drawRad, drawRad * 2, drawRad * 2, 360, 360);
            startRed += 0;
            startGreen += 1;
            startBlue += 2;
        }
        g.setColor(16776960);
        g.drawString(GameScreen.soundPrompts[0], 120, 160, 0x20 | 1);
        g.setColor(12582133);
        g.drawString(GameScreen.yesNoLabels[0], 5, 315, 4 | 0x20);
        g.drawString(GameScreen.yesNoLabels[1], 235, 315, 8 | 0x20);
    }

    /**
     * Sound toggle dialog opened from the main menu: the question asks to turn sound off if a
     * sound is playing and on otherwise, and frame 93 of sprite 18 marks the highlighted yes or
     * no.
     */
    public void drawSoundToggle(Graphics g)
    {
        final int panelX = 45;
        final int panelY = 130;
        GameEngine.drawPanel(g, panelX, panelY, 150, 60);
        g.setColor(16776960);
        if (GameMIDlet.sound.isPlaying())
        {
            g.drawString(GameScreen.soundPrompts[1], 120, panelY + 5, 0x10 | 1);
        }
        else
        {
            g.drawString(GameScreen.soundPrompts[0], 120, panelY + 5, 0x10 | 1);
        }
        if (GameScreen.yesSelected)
        {
            Sprite.load(18, 0);
            Sprite.getSprite(18).draw(g, panelX + 7, panelY + 60 - 30, 93);
        }
        else
        {
            Sprite.load(18, 0);
            Sprite.getSprite(18).draw(g, panelX + 150 - 13, panelY + 60 - 30, 93);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(12582133);
        g.drawString(GameScreen.yesNoLabels[0], panelX + 5, panelY + 60 - 5, 4 | 0x20);
        g.drawString(GameScreen.yesNoLabels[1], panelX + 150 - 5, panelY + 60 - 5, 8 | 0x20);
    }

    /**
     * Paged reader for scene 4: confirm moves on by scrollStep, or back to the start when
     * Utils.drawWrapped reports the end was shown, and cancel returns to the previous scene and
     * asks the engine to redraw.
     */
    public final void drawTextScene(final Graphics g)
    {
        GameEngine.drawPanel(g, 0, 0, 240, 320);
        g.setColor(16773058);
        final boolean textComplete = Utils.drawWrapped(g, this.storyText, this.textScroll, this.scrollStep, this.textFlags, this.textStyle, this.textAlign, 4 | 0x10);
        g.setClip(0, 0, 240, 320);
        this.drawCornerHud(g);
        this.drawBottomBar(g);
        if (isConfirmPressed())
        {
            if (textComplete)
            {
                this.textScroll = 0;
            }
            else
            {
                this.textScroll += this.scrollStep;
            }
        }
        else if (isCancelPressed())
        {
            this.setScene(GameScreen.previousScene);
            GameEngine.redrawPending = true;
        }
    }

    /**
     * Paged reader for scene 3, paging the same way as drawTextScene; cancel returns to the
     * previous scene without setting redrawPending.
     */
    public final void drawFinalText(final Graphics g)
    {
        GameEngine.drawPanel(g, 0, 0, 240, 320);
        g.setColor(16773058);
        final boolean completed = Utils.drawWrapped(g, this.storyText, this.textScroll, this.scrollStep, this.textFlags, this.textStyle, this.textAlign, 4 | 0x10);
        g.setClip(0, 0, 240, 320);
        this.drawCornerHud(g);
        this.drawBottomBar(g);
        if (isConfirmPressed())
        {
            if (completed)
            {
                this.textScroll = 0;
            }
            else
            {
                this.textScroll += this.scrollStep;
            }
        }
        else if (isCancelPressed())
        {
            this.setScene(GameScreen.previousScene);
        }
    }

    /**
     * Asks whether to overwrite the saved game, blinking three frames in six: confirm or key 5
     * starts the new game at party build, and cancel returns to the main menu; either way the
     * prompt flag is cleared.
     */
    public final void drawOverwritePrompt(final Graphics graphics)
    {
        this.drawBackdrop(graphics);
        ++GameScreen.blinkTimer;
        GameScreen.blinkTimer %= 6;
        this.animations.draw(graphics, 120, 120, false, false, 9, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        if (GameScreen.blinkTimer < 3)
        {
            Utils.drawOutlined(graphics, 16777215, 16724991, "是否覆盖已有存档？", 120, 163, 17);
        }
        this.drawTopBar(graphics);
        this.drawBottomBar(graphics);
        if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            this.setScene(15);
            this.overwritePending = false;
            this.gameStarted = true;
        }
        else if (this.isCancelPressed())
        {
            this.setScene(2);
            this.overwritePending = false;
            this.gameStarted = false;
        }
    }

    /**
     * Common menu backdrop: background, title, soft-key labels, and the picked character on a
     * pedestal, with its animation advanced one frame per call.
     */
    private void drawBackdrop(final Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        if (this.titleImage != null)
        {
            graphics.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, 10, 0);
        }
        this.drawTopBar(graphics);
        this.drawBottomBar(graphics);
        this.animations.draw(graphics, 120, 280, false, false, 41, 0, 0);
        this.units[GameScreen.unitIndex].spriteSet.draw(graphics, 120, 265, false, false, this.units[GameScreen.unitIndex].action, this.units[GameScreen.unitIndex].frame, 0);
        this.units[GameScreen.unitIndex].advanceFrame();
    }

    /**
     * Picks the random values for the loading panel. Example: displayNumberB 3 puts
     * stringTable[151] into displayText. The strings are loaded on first use, and displayText is
     * rebuilt rather than appended to, so old text never piles up.
     */
    public void prepareDisplayText()
    {
        GameScreen.displayNumberA = (byte)Math.abs(Utils.nextIndex(10));
        GameScreen.displayNumberB = (byte)Math.abs(Utils.nextIndex(8));
        GameScreen.displayText = null;
        GameScreen.displayText = new StringBuffer();
        if (GameEngine.stringTable == null)
        {
            GameEngine.loadStrings();
        }
        GameScreen.displayText.append(GameEngine.stringTable[148 + GameScreen.displayNumberB]);
    }

    /**
     * Continue menu with two rows. Input is read only in scene 18; scene 23 reuses this drawing
     * while drawUnlockTip handles keys. Row 0 sets mode 0 and goes to the stage map if a game was
     * just started, or to the option menu otherwise. Row 1 sets mode 1 and needs saveLevel above
     * 0, otherwise it shows the unlock tip (23). Cancel returns to the main menu.
     */
    public final void drawContinueMenu(Graphics g)
    {
        if (this.scene == 18)
        {
            if (isPressedNow(1 << 6))
            {
                --this.optionRow;
                if (this.optionRow < 0)
                {
                    this.optionRow = 1;
                }
            }
            else if (isPressedNow(1 << 2))
            {
                ++this.optionRow;
                if (this.optionRow > 1)
                {
                    this.optionRow = 0;
                }
            }
            else if (isConfirmPressed() || isPressedNow(1 << 8))
            {
                switch (this.optionRow)
                {
                    case 0:
                    {
                        this.mode = 0;
                        this.modeChoice = 0;
                        this.prepareDisplayText();
                        if (this.gameStarted)
                        {
                            this.setScene(14);
                        }
                        else
                        {
                            this.setScene(19);
                        }
                        this.animTick = 0;
                        break;
                    }
                    case 1:
                    {
                        this.mode = 1;
                        if (GameEngine.saveLevel > 0)
                        {
                            this.modeChoice = 1;
                            this.prepareDisplayText();
                            this.setScene(19);
                            break;
                        }
                        this.setScene(23);
                        break;
                    }
                }
            }
            else if (isCancelPressed())
            {
                this.setScene(2);
            }
        }
        final int rowY = 165;
        final int leftX = 43;
        final int rightX = 196;
        this.animations.draw(g, 120, 160, false, false, 29, 0, 0);
        g.setClip(0, 0, 240, 320);
        this.animations.draw(g, 120, rowY, false, false, 30 + this.optionRow, 0, 0);
        this.drawLeftArrow(g, leftX, 161);
        this.drawRightArrow(g, rightX, 161);
    }
    
    /**
     * The tip saying free mode opens after the first stage is won shows for 4 of every 6 frames
     * and goes back to row 0 of the continue menu on confirm, key 5, or when endTimer reaches 22.
     */
    public final void drawUnlockTip(final Graphics g)
    {
        ++this.endTimer;
        if (this.endTimer % 6 < 4)
        {
            g.setClip(0, 0, 240, 320);
            Utils.drawOutlined(g, 16777215, 16724991, "第一关胜利后可开启自由模式", 120, 195, 17);
        }
        if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            this.setScene(18);
            this.optionRow = 0;
            this.endTimer = 0;
        }
        if (this.endTimer > 21)
        {
            this.setScene(18);
            this.optionRow = 0;
            this.endTimer = 0;
        }
    }

    /**
     * Both arrows loop their animation by frameCount modulo the row's frame count, so they keep
     * moving while a menu is open.
     */
    public final void drawLeftArrow(final Graphics graphics, final int posX, final int posY)
    {
        this.animations.draw(graphics, posX, posY, false, false, 48, this.frameCount % this.animations.getFramePart(48), 0);
    }

    public final void drawRightArrow(final Graphics graphics, final int posX, final int posY)
    {
        this.animations.draw(graphics, posX, posY, false, false, 49, this.frameCount % this.animations.getFramePart(49), 0);
    }

    /**
     * Two-phase option menu: for ten frames the panel slides up 4 pixels per frame, from y 160
     * down to 124, then it stays at 120 and reads input. Entry 0 opens the stage map in mode 0, or
     * the unit picker with party slots 1 to 3 cleared in mode 1; entry 1 sets pendingSave and
     * starts level loading (scene 7), for a later interrupt-record write. Cancel goes back to the
     * continue menu.
     */
    public final void drawOptionMenu(final Graphics g, final int mode)
    {
        if (this.slideIn)
        {
            this.drawBackdrop(g);
            if (mode == 0)
            {
                this.animations.draw(g, 120, 160 - (this.animTick << 2), false, false, 15, 0, 0);
            }
            else if (mode == 1)
            {
                this.animations.draw(g, 120, 160 - (this.animTick << 2), false, false, 11, 0, 0);
            }
            ++this.animTick;
            if (this.animTick >= 10)
            {
                this.slideIn = false;
                this.animTick = 0;
            }
        }
        else
        {
            final int centerY = 150;
            this.drawBackdrop(g);
            if (mode == 0)
            {
                this.animations.draw(g, 120, centerY - 30, false, false, 15, 0, 0);
            }
            else if (mode == 1)
            {
                this.animations.draw(g, 120, centerY - 30, false, false, 11, 0, 0);
            }
            if (isPressedNow(1 << 6))
            {
                --this.subIndex;
                if (this.subIndex < 0)
                {
                    this.subIndex = 1;
                }
                if (mode == 0)
                {
                    // Skips entry 1 while its slot is disabled. Example: mode 0, slot0Enabled
                    // false, subIndex 1 and left gives 0, which is allowed, while subIndex 0 and
                    // right gives 1, skipped to 2, wrapped to 0, so the cursor stays on entry 0.
                    if (this.subIndex == 1 && !this.slot0Enabled)
                    {
                        --this.subIndex;
                        if (this.subIndex < 0)
                        {
                            this.subIndex = 1;
                        }
                    }
                }
                else if (mode == 1 && this.subIndex == 1 && !this.slot1Enabled)
                {
                    --this.subIndex;
                    if (this.subIndex < 0)
                    {
                        this.subIndex = 1;
                    }
                }
            }
            else if (isPressedNow(1 << 2))
            {
                ++this.subIndex;
                if (this.subIndex > 1)
                {
                    this.subIndex = 0;
                }
                if (mode == 0)
                {
                    if (this.subIndex == 1 && !this.slot0Enabled)
                    {
                        ++this.subIndex;
                        if (this.subIndex > 1)
                        {
                            this.subIndex = 0;
                        }
                    }
                }
                else if (mode == 1 && this.subIndex == 1 && !this.slot1Enabled)
                {
                    ++this.subIndex;
                    if (this.subIndex > 1)
                    {
                        this.subIndex = 0;
                    }
                }
            }
            else if (isConfirmPressed() || isPressedNow(1 << 8))
            {
                switch (this.subIndex)
                {
                    case 0:
                    {
                        if (mode == 0)
                        {
                            this.setScene(14);
                            break;
                        }
                        if (mode == 1)
                        {
                            this.setScene(20);
                            this.clearSelectedUnits();
                            break;
                        }
                        break;
                    }
                    case 1:
                    {
                        GameEngine.pendingSave = true;
                        this.setScene(7);
                        break;
                    }
                }
            }
            else if (isCancelPressed())
            {
                this.animTick = 0;
                this.setScene(18);
                this.optionRow = 0;
            }
            this.animations.draw(g, 120, centerY, false, false, 29, 0, 0);
            g.setClip(0, 0, 240, 320);
            this.animations.draw(g, 120, centerY + 6, false, false, 22 + this.subIndex, 0, 0);
            // The arrows are drawn only when the current mode's slot is enabled, that is when
            // there is a second entry to move to.
            if ((mode == 0 && this.slot0Enabled) || (mode == 1 && this.slot1Enabled))
            {
                this.drawLeftArrow(g, 43, centerY + 1);
                this.drawRightArrow(g, 196, centerY + 1);
            }
        }
    }

    /**
     * Stores the given arrays themselves, not copies, so later changes by the caller show on the
     * result screen.
     */
    public final void setStageData(final byte[][] slots, final int[] scores)
    {
        this.stageSlots = slots;
        this.stageScores = scores;
    }

    /**
     * Returns one more than the last row index whose palette column is 0. With the default rows
     * only row 0 matches, giving 1; if no row matches the result is also 1. drawResultScreen
     * compares it with GameEngine.rentMultipliers for the current district to decide whether the
     * stage was passed.
     */
    public int getStageCount()
    {
        int count = 0;
        for (int idx = 0; idx < this.stageSlots.length; ++idx)
        {
            if (this.stageSlots[idx][0] == 0)
            {
                count = idx;
            }
        }
        return count + 1;
    }

    /**
     * Result screen, confirmed in two presses: the first shows the verdict panel, and the second
     * acts on it. A pass on district 7 with saveLevel 7 ends with scene 24; any other pass moves
     * to the next district (capped at 7), raises saveLevel if the district passed it, saves
     * through accessLevelRecord(2) and returns to the stage map. A fail returns to the stage map
     * without saving. The background is reloaded here if loading released it.
     */
    public final void drawResultScreen(final Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        if (this.background == null)
        {
            this.loadMenuImages();
        }
        g.drawImage(this.background, 0, 0, 0);
        this.animations.draw(g, 120, 0, false, false, 14, 0, 0);
        this.animations.draw(g, 120, 320, false, false, 1, 0, 0);
        GameEngine.drawFrame(g, 14870761, 16745231, 16633121, 10, 40, 220, 150);
        this.drawPartyPortraits(g);
        this.drawStageList(g);
        this.drawTopBar(g);
        if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            if (!this.stageClearShown)
            {
                this.stageClearShown = true;
            }
            else if (this.getStageCount() <= GameEngine.rentMultipliers[this.gameData.currentDistrict])
            {
                this.stageClearShown = false;
                if (GameEngine.saveLevel == 7 && this.gameData.currentDistrict == 7)
                {
                    this.setScene(24);
                }
                else
                {
                    ++this.gameData.currentDistrict;
                    if (this.gameData.currentDistrict > 7)
                    {
                        this.gameData.currentDistrict = 7;
                    }
                    if (this.gameData.currentDistrict > GameEngine.saveLevel)
                    {
                        ++GameEngine.saveLevel;
                        if (GameEngine.saveLevel > 7)
                        {
                            GameEngine.saveLevel = 7;
                        }
                    }
                    GameEngine.accessLevelRecord(2);
                    this.setScene(14);
                }
            }
            else
            {
                this.setScene(14);
                this.stageClearShown = false;
            }
        }
        // The verdict panel is not drawn on district 7, though the two-press flow still runs
        // there.
        if (this.stageClearShown && this.gameData.currentDistrict != 7)
        {
            GameEngine.drawFrame(g, 14870761, 16745231, 16633121, 20, 228, 200, 46);
            g.setColor(353468);
            if (this.getStageCount() <= GameEngine.rentMultipliers[this.gameData.currentDistrict])
            {
                g.drawString("恭喜您顺利通过此关！", 120, 241, 0x10 | 1);
            }
            else
            {
                g.drawString("很遗憾，您没有过关!", 120, 233, 0x10 | 1);
                g.drawString("请继续努力！", 120, 252, 0x10 | 1);
            }
        }
    }

    /**
     * Draws the units of the first three result rows at slotPositions, each with a badge from
     * sprite set 21 chosen by the unit's type.
     */
    private final void drawPartyPortraits(final Graphics g)
    {
        final SpriteSet tempAnim = SpriteSet.getCached(21);
        for (int idx = 0; idx < 3; ++idx)
        {
            this.units[this.stageSlots[idx][1]].spriteSet.draw(g, GameScreen.slotPositions[idx][0], GameScreen.slotPositions[idx][1], false, false, this.units[this.stageSlots[idx][1]].action, this.units[this.stageSlots[idx][1]].frame, 0);
            tempAnim.draw(g, this.slotOffsets[idx << 1], this.slotOffsets[(idx << 1) + 1], false, false, this.units[this.stageSlots[idx][1]].type, 0, 0);
        }
    }

    /**
     * Four result rows, 35 pixels apart, each framed in the colorPalette entry picked by its
     * palette column, with icon row 15 + idx, a divider and the score in a large bold font. The
     * font is put back on this.graphics afterwards, the object paint stored before calling the
     * scene.
     */
    private final void drawStageList(final Graphics g)
    {
        for (int idx = 1; idx < 5; ++idx)
        {
            GameEngine.drawFrame(g, GameEngine.colorPalette[this.stageSlots[idx - 1][0]][0], GameEngine.colorPalette[this.stageSlots[idx - 1][0]][1], GameEngine.colorPalette[this.stageSlots[idx - 1][0]][2], 15, 48 + (idx - 1) * 35, 210, 27);
            this.animations.draw(g, 35, 50 + (idx - 1) * 35 + 2, false, false, 15 + idx, 0, 0); 
            g.setClip(0, 0, 240, 320);
            g.setColor(GameEngine.colorPalette[this.stageSlots[idx - 1][0]][1]);
            g.drawLine(55, 48 + (idx - 1) * 35 + 2, 55, 48 + (idx - 1) * 35 + 1 + 27 - 4);
            if(GameEngine.fontSheet == null){
                this.gameData.loadSprite(0);
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setClip(0, 0, 240, 320);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(this.stageScores[idx - 1]), 65, 49 + (idx - 1) * 35 + 1, 20);
            this.graphics.setFont(this.font);
        }
    }

    /**
     * Free-mode party picker: a grid of ten cells in 5 columns by 2 rows, 34 pixels apart (cell 7
     * is at column 2, row 1), of which cells 0 to 2 + saveLevel are open, and four party slots
     * along the bottom. Cells show units in GameEngine.randomShuffle order, and choosing a cell
     * adds or removes the unit it shows.
     */
    public final void drawUnitSelect(final Graphics g)
    {
        GameScreen.selectedUnits[0] = GameScreen.unitIndex;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        this.animations.draw(g, 120, 0, false, false, 13, 0, 0);
        GameEngine.drawFrame(g, 14219515, 16745231, 16633121, 29, 42, 181, 79);
        // The cell i shows unit randomShuffle[i] when open, and row 21 when it is past 2 +
        // saveLevel.
        for (int idx = 0; idx < 10; ++idx)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(16750899);
            g.fillRoundRect(37 + idx % 5 * 34, 50 + idx / 5 * 34, 29, 29, 4, 4);
            this.frameCount %= 4;
            if (GameScreen.cursorIndex == idx)
            {
                this.animations.draw(g, 51 + idx % 5 * 34, 64 + idx / 5 * 34, false, false, 59, this.frameCount, 0);
            }
            g.setClip(0, 0, 240, 320);
            if (idx <= 2 + GameEngine.saveLevel)
            {
                this.cursorAnimations.draw(g, 51 + idx % 5 * 34, 79 + idx / 5 * 34 - 2, false, false, GameEngine.randomShuffle[idx], 0, 0);
            }
            else
            {
                this.animations.draw(g, 51 + idx % 5 * 34, 79 + idx / 5 * 34 - 5, false, false, 21, 0, 0);
            }
        }
        for (int idx = 0; idx < 4; ++idx)
        {
            this.animations.draw(g, 57 + 42 * idx, 282, false, false, 41 + idx, 0, 0);
            if (GameScreen.selectedUnits[idx] != -1)
            {
                this.units[GameScreen.selectedUnits[idx]].spriteSet.draw(g, 57 + 42 * idx, 267, false, false, this.units[GameScreen.selectedUnits[idx]].action, this.units[GameScreen.selectedUnits[idx]].frame, 0);
                this.units[GameScreen.selectedUnits[idx]].advanceFrame();
            }
        }
        this.drawTopBar(g);
        this.drawBottomBar(g);
        // Left and right wrap over the open cells only: with saveLevel 0, cells 0 to 2.
        if (isPressedNow(1 << 6))
        {
            --GameScreen.cursorIndex;
            if (GameScreen.cursorIndex < 0)
            {
                GameScreen.cursorIndex = 2 + GameEngine.saveLevel;
                System.out.println(new StringBuffer().append("cursorIndex:").append(GameScreen.cursorIndex).toString());
            }
        }
        else if (isPressedNow(1 << 2))
        {
            ++GameScreen.cursorIndex;
            if (GameScreen.cursorIndex > 2 + GameEngine.saveLevel)
            {
                GameScreen.cursorIndex = 0;
                System.out.println(new StringBuffer().append("cursorIndex:").append(GameScreen.cursorIndex).toString());
            }
        }
        else if (isPressedNow(1))
        {
            if (GameScreen.cursorIndex > 4)
            {
                GameScreen.cursorIndex -= 5;
                if (GameScreen.cursorIndex > 2 + GameEngine.saveLevel)
                {
                    GameScreen.cursorIndex = 5;
                }
            }
        }
        else if (isPressedNow(1 << 4))
        {
            // Down needs open cells on the second row, which means 2 + saveLevel > 4; with
            // saveLevel 3 the open cells are 0 to 5, so down from cell 2 gives 7, which is clamped
            // to 5.
            if (GameScreen.cursorIndex < 5 && 2 + GameEngine.saveLevel > 4)
            {
                GameScreen.cursorIndex += 5;
                if (GameScreen.cursorIndex > 2 + GameEngine.saveLevel)
                {
                    GameScreen.cursorIndex = 5;
                }
            }
        }
        else if (isPressedNow(1 << 12))
        {
            if (!this.containsValue(-1, GameScreen.selectedUnits))
            {
                this.setScene(21);
                GameEngine.accessLevelRecord(0);
            }
        }
        else if (isPressedNow(1 << 13))
        {
            this.prepareDisplayText();
            this.setScene(19);
        }
        else if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            // Toggles the unit under the cursor: if it is already in the party its slot is
            // emptied, otherwise it goes into the first empty slot and the method returns at once
            // so only one slot is filled. Nothing happens when cursorIndex equals unitIndex.
            if (GameScreen.cursorIndex != GameScreen.unitIndex)
            {
                if (this.containsValue(GameEngine.randomShuffle[GameScreen.cursorIndex], GameScreen.selectedUnits))
                {
                    GameScreen.selectedUnits[this.indexOfValue(GameEngine.randomShuffle[GameScreen.cursorIndex], GameScreen.selectedUnits)] = -1;
                }
                else if (this.containsValue(-1, GameScreen.selectedUnits) && !this.containsValue(GameEngine.randomShuffle[GameScreen.cursorIndex], GameScreen.selectedUnits))
                {
                    for (int idx = 0; idx < GameScreen.selectedUnits.length; ++idx)
                    {
                        if (GameScreen.selectedUnits[idx] == -1)
                        {
                            GameScreen.selectedUnits[idx] = GameEngine.randomShuffle[GameScreen.cursorIndex];
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts at 1 so slot 0 keeps the player's own unit.
     */
    private void clearSelectedUnits()
    {
        for (int idx = 1; idx < GameScreen.selectedUnits.length; ++idx)
        {
            GameScreen.selectedUnits[idx] = -1;
        }
    }

    private boolean containsValue(final int value, final int[] array)
    {
        for (int idx = 0; idx < array.length; ++idx)
        {
            if (value == array[idx])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the value is absent; drawUnitSelect calls containsValue first, so it only
     * uses a real index.
     */
    private int indexOfValue(final int value, final int[] array)
    {
        for (int idx = 0; idx < array.length; ++idx)
        {
            if (value == array[idx])
            {
                return idx;
            }
        }
        return -1;
    }

    /**
     * District grid for free mode, laid out like the stage map but with the four selectedUnits as
     * the party; it is entered only from the unit picker once every slot is non -1, which the unit
     * lookups here need. Left and right move within districts 0..saveLevel; bit 12, confirm or key
     * 5 opens the code form, and bit 13 resets to district 0 and returns to the unit picker.
     */
    public final void drawStageGrid(final Graphics g)
    {
        final int leftMargin = 40;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        this.animations.draw(g, 120, 0, false, false, 12, 0, 0);
        GameEngine.drawFrame(g, 14219515, 16745231, 16633121, leftMargin, 75, 160, 86);
        GameEngine.drawFrame(g, 14219515, 16745231, 16633121, 79, 47, 82, 28);
        for (int idx = 0; idx < 8; ++idx)
        {
            g.setColor(353468);
            g.drawString(GameEngine.districtLabels[this.gameData.currentDistrict], 120, 52, 0x10 | 1);
            g.setClip(0, 0, 240, 320);
            if (idx <= GameEngine.saveLevel)
            {
                g.setColor(16750899);
                g.fillRoundRect(leftMargin + 10 - 2 + idx % 4 * 37, 83 + idx / 4 * 37, 33, 33, 4, 4);
            }
            else
            {
                g.setColor(13421511);
                g.fillRoundRect(leftMargin + 10 - 2 + idx % 4 * 37, 83 + idx / 4 * 37, 33, 33, 4, 4);
            }
            // The four-frame cursor animation needs frameCount wrapped to 0..3, and this also
            // keeps the scene counter small.
            this.frameCount %= 4;
            if (this.gameData.currentDistrict == idx)
            {
                this.animations.draw(g, leftMargin + 10 - 1 + idx % 4 * 37 + 14 + 2, 99 + idx / 4 * 37, false, false, 59, this.frameCount, 0);
            }
            if (idx <= GameEngine.saveLevel)
            {
                this.iconAnimations.draw(g, leftMargin + 10 + 14 + idx % 4 * 37, 114 + idx / 4 * 37 + 2, false, false, idx, 0, 0);
            }
            else
            {
                this.animations.draw(g, leftMargin + 10 + 14 + idx % 4 * 37, 114 + idx / 4 * 37 - 5, false, false, 21, 0, 0);
            }
        }
        final int startX = 36;
        for (int slot = 0; slot < 4; ++slot)
        {
            this.animations.draw(g, startX + 21 + 42 * slot, 282, false, false, 41 + slot, 0, 0);
            this.units[GameScreen.selectedUnits[slot]].spriteSet.draw(g, startX + 21 + 42 * slot, 267, false, false, this.units[GameScreen.selectedUnits[slot]].action, this.units[GameScreen.selectedUnits[slot]].frame, 0);
            this.units[GameScreen.selectedUnits[slot]].advanceFrame();
        }
        this.drawTopBar(g);
        this.drawBottomBar(g);
        if (isPressedNow(1 << 6))
        {
            --this.gameData.currentDistrict;
            if (this.gameData.currentDistrict < 0)
            {
                this.gameData.currentDistrict = 0;
            }
        }
        else if (isPressedNow(1 << 2))
        {
            ++this.gameData.currentDistrict;
            if (this.gameData.currentDistrict > GameEngine.saveLevel)
            {
                this.gameData.currentDistrict = GameEngine.saveLevel;
            }
        }
        else if (isPressedNow(1 << 12) || isConfirmPressed() || isPressedNow(1 << 8))
        {
            this.setScene(22);
        }
        else if (isPressedNow(1 << 13))
        {
            this.gameData.currentDistrict = 0;
            this.setScene(20);
        }
    }

    /**
     * Three-step form filled in before a free-mode level. Step 0 sets seven digits that become
     * GameEngine.turnCount, step 1 picks one of three rows that becomes turnBonus, and step 2
     * either commits and starts level loading or resets the form to the district defaults. Left
     * and right move within the current step, up and down change the highlighted digit in step 0,
     * and bit 13 leaves for the district grid.
     */
    public final void drawCodeInput(final Graphics g)
    {
        ++this.blinkFrame;
        this.blinkFrame %= 4;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.background, 0, 0, 0);
        this.animations.draw(g, 120, 0, false, false, 33, 0, 0);
        GameEngine.drawFrame(g, 14219483, 16745231, 16633121, 40, 40, 160, 220);
        g.setColor(13421511);
        g.drawLine(43, 118, 197, 118);
        g.drawLine(43, 198, 197, 198);
        g.setClip(0, 0, 240, 320);
        this.animations.draw(g, 120, 58, false, false, 34, 0, 0);
        final int boxX = 49;
        final int boxY = 40 + this.font.getHeight() + 12 - 1;
        final int boxW = 141;
        final int boxH = 21;
        final int pad = 2;
        g.setClip(0, 0, 240, 320);
        g.setColor(26265);
        g.fillRect(50, 40 + this.font.getHeight() + 12, 140, 20);
        g.setColor(2733345);
        g.drawRect(boxX, boxY, boxW, boxH);
        g.setClip(0, 0, 240, 320);
        g.setColor(2733345);
        g.drawRect(boxX + pad, boxY + pad, boxW - (pad << 1), boxH - (pad << 1));
        // Width of each digit cell: (141 - 4 - 2) / 7 - 2 = 19 - 2 = 17 pixels, so cell k starts
        // at x 49 + 4 + 19k, from 53 for the first digit to 167 for the last.
        final int seg = (boxW - (pad << 1) - pad) / 7 - pad;
        final Sprite digitSprite = Sprite.getSprite(17);
        for (int k = 0; k < 7; ++k)
        {
            g.drawRect(boxX + (pad << 1) + k * seg + k * pad, boxY + (pad << 1), seg, boxH - (pad << 2));
        }
        for (int k = 0; k < 7; ++k)
        {
            // Each digit's value plus 95 picks its frame in sprite 17.
            digitSprite.draw(g, boxX + (pad << 1) + k * seg + k * pad + (seg >> 1) - 2, boxY + (pad << 1) + (seg >> 1) - 4, GameScreen.codeDigits[k] + 95);
            g.setClip(0, 0, 240, 320);
        }
        // Both cursor y values are derived from the cell layout; n, one pixel above digitY, places
        // the digit cursor.
        final int digitY = boxY + (pad << 1) + seg / 2;
        final int n = digitY - 1;
        if (GameScreen.codeStep == 0)
        {
            this.animations.draw(g, boxX + (pad << 1) + GameScreen.digitCursor * seg + GameScreen.digitCursor * pad + seg / 2, n, false, false, 56, this.blinkFrame, 0);
            if (this.blinkFrame < 2)
            {
                g.setColor(this.textColor);
                g.setClip(0, 0, 240, 320);
                g.drawString("按5确定", 98, 95, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
        this.animations.draw(g, 120, 140, false, false, 35, 0, 0);
        for (int slot = 0; slot < 3; ++slot)
        {
            this.animations.draw(g, 80 + slot * 40, 180, false, false, 54, 0, 0);
            this.animations.draw(g, 83 + slot * 40, 170, false, false, 38 + slot, 0, 0);
        }
        if (GameScreen.codeStep == 1)
        {
            this.animations.draw(g, 80 + GameScreen.codeRow * 40, 166, false, false, 57, this.blinkFrame, 0);
            if (this.blinkFrame < 2)
            {
                g.setColor(this.textColor);
                g.setClip(0, 0, 240, 320);
                g.drawString("按5确定", 98, 180, 0);
            }
        }
        for (int slot = 0; slot < 2; ++slot)
        {
            this.animations.draw(g, 80 + slot * 80, 240, false, false, 55, 0, 0);
            this.animations.draw(g, 80 + slot * 80, 230, false, false, 36 + slot, 0, 0);
        }
        if (GameScreen.codeStep == 2)
        {
            this.animations.draw(g, 80 + GameScreen.codeChoice * 80, 226, false, false, 58, this.blinkFrame, 0);
        }
        this.drawTopBar(g);
        this.drawBottomBar(g);
        if (isPressedNow(1 << 6))
        {
            switch (GameScreen.codeStep)
            {
                case 0:
                {
                    --GameScreen.digitCursor;
                    if (GameScreen.digitCursor < 0)
                    {
                        GameScreen.digitCursor = 6;
                        break;
                    }
                    break;
                }
                case 1:
                {
                    --GameScreen.codeRow;
                    if (GameScreen.codeRow < 0)
                    {
                        GameScreen.codeRow = 2;
                        break;
                    }
                    break;
                }
                case 2:
                {
                    --GameScreen.codeChoice;
                    if (GameScreen.codeChoice < 0)
                    {
                        GameScreen.codeChoice = 1;
                        break;
                    }
                    break;
                }
            }
        }
        else if (isPressedNow(1 << 2))
        {
            switch (GameScreen.codeStep)
            {
                case 0:
                {
                    ++GameScreen.digitCursor;
                    if (GameScreen.digitCursor > 6)
                    {
                        GameScreen.digitCursor = 0;
                        break;
                    }
                    break;
                }
                case 1:
                {
                    ++GameScreen.codeRow;
                    if (GameScreen.codeRow > 2)
                    {
                        GameScreen.codeRow = 0;
                        break;
                    }
                    break;
                }
                case 2:
                {
                    ++GameScreen.codeChoice;
                    if (GameScreen.codeChoice > 1)
                    {
                        GameScreen.codeChoice = 0;
                        break;
                    }
                    break;
                }
            }
        }
        else if (isPressedNow(1))
        {
            switch (GameScreen.codeStep)
            {
                case 0:
                {
                    // Up and down change the digit under the cursor with wrap-around, 9 up gives 0
                    // and 0 down gives 9, so each digit stays 0..9.
                    ++GameScreen.codeDigits[GameScreen.digitCursor];
                    if (GameScreen.codeDigits[GameScreen.digitCursor] > 9)
                    {
                        GameScreen.codeDigits[GameScreen.digitCursor] = 0;
                        break;
                    }
                    break;
                }
            }
        }
        else if (isPressedNow(1 << 4))
        {
            switch (GameScreen.codeStep)
            {
                case 0:
                {
                    --GameScreen.codeDigits[GameScreen.digitCursor];
                    if (GameScreen.codeDigits[GameScreen.digitCursor] < 0)
                    {
                        GameScreen.codeDigits[GameScreen.digitCursor] = 9;
                        break;
                    }
                    break;
                }
            }
        }
        else if (isPressedNow(1 << 13))
        {
            this.setScene(21);
        }
        else if (isConfirmPressed() || isPressedNow(1 << 8) || isPressedNow(1 << 12))
        {
            switch (GameScreen.codeStep)
            {
                case 0:
                {
                    GameScreen.codeStep = 1;
                    // Reads the digits as a number and raises it to the current district's
                    // priceTable value if lower, rewriting the digits so the form shows the value
                    // actually used.
                    GameEngine.turnCount = digitsToNumber(GameScreen.codeDigits);
                    if (GameEngine.turnCount < GameEngine.priceTable[this.gameData.currentDistrict])
                    {
                        GameEngine.turnCount = GameEngine.priceTable[this.gameData.currentDistrict];
                        GameScreen.codeDigits = this.toDigitArray(GameEngine.priceTable[this.gameData.currentDistrict], 7, Integer.toString(GameEngine.priceTable[this.gameData.currentDistrict]).length());
                        break;
                    }
                    break;
                }
                case 1:
                {
                    GameScreen.codeStep = 2;
                    GameEngine.turnBonus = GameScreen.codeRow + 1;
                    break;
                }
                case 2:
                {
                    // Choice 1 resets all steps and fills in the district's defaults, the price as
                    // digits and rentLevels - 1 as the row, so that committing at once would give
                    // the defaults.
                    if (GameScreen.codeChoice == 1)
                    {
                        GameScreen.codeStep = 0;
                        GameScreen.codeRow = 0;
                        GameScreen.codeChoice = 0;
                        GameScreen.codeDigits = this.toDigitArray(GameEngine.priceTable[this.gameData.currentDistrict], 7, Integer.toString(GameEngine.priceTable[this.gameData.currentDistrict]).length());
                        GameScreen.codeRow = GameEngine.rentLevels[this.gameData.currentDistrict] - 1;
                        break;
                    }
                    // Choice 0 takes the values from the form again and starts the level load.
                    GameEngine.turnCount = digitsToNumber(GameScreen.codeDigits);
                    GameEngine.turnBonus = GameScreen.codeRow + 1;
                    this.setScene(7);
                    break;
                }
            }
        }
    }

    /**
     * Right-aligns value in maxDigits slots with leading zeros: 3500 with maxDigits 7 and
     * actualDigits 4 gives {0,0,0,3,5,0,0}. actualDigits must equal the decimal length of value,
     * as the callers pass it, and must not exceed maxDigits or the write index goes negative.
     */
    public final int[] toDigitArray(final int value, final int maxDigits, final int actualDigits)
    {
        final int[] result = new int[maxDigits];
        final String text = Integer.toString(value);
        for (int idx = 0; idx < actualDigits; ++idx)
        {
            result[maxDigits - actualDigits + idx] = Integer.parseInt(text.substring(idx, idx + 1));
        }
        return result;
    }

    /**
     * Weights each digit by power(10, length - idx), which is 10^(length - idx - 1). Example
     * {0,0,0,3,5,0,0}: 3 times power(10, 4) = 3000, 5 times power(10, 3) = 500, total 3500. Seven
     * digits reach at most 9,999,999, which fits an int.
     */
    public static final int digitsToNumber(final int[] digits)
    {
        final int[] result = new int[digits.length];
        int temp = 0;
        for (int idx = 0; idx < digits.length; ++idx)
        {
            result[idx] = digits[idx] * power(10, digits.length - idx);
            temp += result[idx];
        }
        return temp;
    }

    // yields n^(m-1) for m >= 1, which gives the place value of each digit above
    public static int power(final int n, final int m)
    {
        // m of 0 also gives 1, so power never recurses below m = 1.
        if (m == 0)
        {
            return 1;
        }
        if (m == 1)
        {
            return 1;
        }
        return n * power(n, m - 1);
    }

    /**
     * Reads one entry of a text resource. The header holds a 2-byte width at offset 0, one byte
     * each for scrollStep, flags, style and alignment at offsets 2 to 5, and at 6 a 2-byte byte
     * count of the text, halved into a char count because each char takes 2 bytes from offset 8.
     * Example: a count of 10 gives 5 chars read at offsets 8, 10, 12, 14 and 16. If the entry is
     * missing it returns null and the text fields keep their old values.
     */
    public final String loadText(final String filename, final int id)
    {
        final byte[] data = ResourceLoader.loadEntry(filename, id);
        String buffer = null;
        if (data != null)
        {
            this.textWidth = ResourceLoader.bytesToInt(data, 0, 2);
            this.scrollStep = ResourceLoader.bytesToInt(data, 2, 1);
            this.textFlags = ResourceLoader.bytesToInt(data, 3, 1);
            this.textStyle = ResourceLoader.bytesToInt(data, 4, 1);
            this.textAlign = ResourceLoader.bytesToInt(data, 5, 1);
            final int length = ResourceLoader.bytesToInt(data, 6, 2) / 2;
            final char[] chars = new char[length];
            for (int idx = 0; idx < length; ++idx)
            {
                chars[idx] = (char)ResourceLoader.bytesToInt(data, idx * 2 + 8, 2);
            }
            buffer = new String(chars);
        }
        return buffer;
    }

    /**
     * Region 0 of sprite 16 sits in the bottom corner on the default-confirm side, the same corner
     * drawCornerHud uses and opposite drawBottomBar; swapping soft keys mirrors all three, so the
     * labels follow isConfirmPressed and isCancelPressed.
     */
    public final void drawTopBar(final Graphics graphics)
    {
        final Sprite sprite = Sprite.getSprite(16);
        if (softKeysSwapped)
        {
            sprite.draw(graphics, 240 - sprite.getRegionW(0), 320 - sprite.getRegionH(0), 0);
        }
        else
        {
            sprite.draw(graphics, 0, 320 - sprite.getRegionH(0), 0);
        }
    }

    public final void drawBottomBar(final Graphics graphics)
    {
        final Sprite sprite = Sprite.getSprite(16);
        if (softKeysSwapped)
        {
            sprite.draw(graphics, 0, 320 - sprite.getRegionH(1), 1);
        }
        else
        {
            sprite.draw(graphics, 240 - sprite.getRegionW(1), 320 - sprite.getRegionH(1), 1);
        }
    }

    public final void drawCornerHud(final Graphics g)
    {
        final Sprite overlay = Sprite.getSprite(16);
        if (softKeysSwapped)
        {
            overlay.draw(g, 240 - overlay.getRegionW(2), 320 - overlay.getRegionH(2), 2);
        }
        else
        {
            overlay.draw(g, 0, 320 - overlay.getRegionH(2), 2);
        }
    }

/**
 * Main menu input. Left and right wrap through the items: index 0 minus 1 gives (-1 + 6) % 6 = 5.
 * Item 0 loads any saved level and goes to scene 17, which asks before overwriting. Item 1 loads
 * the saved level and opens the continue menu, or shows the no-save notice. Item 2 opens the sound
 * toggle with yes highlighted, items 3 and 4 open text entries 0 and 1, and item 5 stops sound and
 * clears GameMIDlet.running.
 */
public final void handleMainMenuInput()
    {
        if (isPressedNow(1 << 6))
        {
            GameScreen.menuIndex -= 1;
            GameScreen.menuIndex = (GameScreen.menuIndex + GameScreen.menuCount) % GameScreen.menuCount;
        }
        else if (isPressedNow(1 << 2))
        {
            GameScreen.menuIndex += 1;
            GameScreen.menuIndex = (GameScreen.menuIndex + GameScreen.menuCount) % GameScreen.menuCount;
        }
        else if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            switch (GameScreen.menuIndex)
            {
                case 0:
                {
                    GameEngine.pendingSave = false;
                    this.overwritePending = GameEngine.hasLevelRecord();
                    if (this.overwritePending)
                    {
                        GameEngine.accessLevelRecord(0);
                    }
                    this.setScene(17);
                    break;
                }
                case 1:
                {
                    GameEngine.pendingSave = false;
                    this.gameStarted = false;
                    this.overwritePending = GameEngine.hasLevelRecord();
                    if (this.overwritePending)
                    {
                        GameEngine.accessLevelRecord(0);
                        this.setScene(18);
                        this.optionRow = 0;
                        break;
                    }
                    this.setScene(26);
                    return;
                }
                case 2:
                {
                    this.setScene(1);
                    GameScreen.yesSelected = true;
                    break;
                }
                case 3:
                {
                    this.setScene(4);
                    break;
                }
                case 4:
                {
                    this.setScene(3);
                    break;
                }
                case 5:
                {
                    this.midlet.stopSound();
                    GameMIDlet.running = false;
                    break;
                }
            }
        }
    }

    /**
     * Character choice in party build, read only while menuActive. Confirm starts the slide-in and
     * resets progress: saveLevel and district go to 0, the level record is written, and both
     * interrupt slots are disabled and passed to accessInterruptRecord with 3. Cancel returns to
     * the main menu.
     */
    public final void handleUnitInput()
    {
        if (this.menuActive)
        {
            if (isPressedNow(1 << 6))
            {
                unitIndex--;
            }
            else if (isPressedNow(1 << 2))
            {
                unitIndex--;
            }
            else if (isConfirmPressed() || isPressedNow(1 << 8))
            {
                this.battleActive = true;
                this.battleTick = 0;
                this.menuActive = false;
                GameEngine.saveLevel = 0;
                this.gameData.currentDistrict = 0;
                GameEngine.accessLevelRecord(2);
                this.slot1Enabled = false;
                this.slot0Enabled = false;
                GameEngine.accessInterruptRecord(0, 3);
                GameEngine.accessInterruptRecord(1, 3);
            }
            else if (isCancelPressed())
            {
                this.setScene(2);
            }
            // Adding 2 before % 2 keeps the index non-negative: -1 gives (-1 + 2) % 2 = 1, and 0
            // gives 0.
            unitIndex = (unitIndex + 2) % 2;
        }
    }

    /**
     * Stage-map input: left and right move the district within 0..saveLevel, confirm or key 5
     * starts level loading, and cancel resets to district 0 and returns to the continue menu if a
     * game was just started, or to the option menu otherwise.
     */
    public final void handleOptionsInput()
    {
        if (isPressedNow(1 << 6))
        {
            --this.gameData.currentDistrict;
            if (this.gameData.currentDistrict < 0)
            {
                this.gameData.currentDistrict = 0;
            }
        }
        else if (isPressedNow(1 << 2))
        {
            ++this.gameData.currentDistrict;
            if (this.gameData.currentDistrict > GameEngine.saveLevel)
            {
                this.gameData.currentDistrict = GameEngine.saveLevel;
            }
        }
        else if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            this.setScene(7);
        }
        else if (isCancelPressed())
        {
            this.gameData.currentDistrict = 0;
            this.prepareDisplayText();
            if (this.gameStarted)
            {
                this.setScene(18);
            }
            else
            {
                this.setScene(19);
            }
        }
        
    }

    /**
     * Answers the first sound question: confirm turns sound on and starts track 0 with -1 as
     * second argument, cancel leaves it off, and both go on to the intro animation.
     */
    public void handleSoundInput()
    {
        if (isConfirmPressed())
        {
            GameScreen.soundOn = true;
            this.midlet.playSound(0, -1);
            this.setScene(25);
        }
        else if (isCancelPressed())
        {
            GameScreen.soundOn = false;
            this.setScene(25);
        }
    }

    /**
     * Sound toggle input: left or right flip the highlight, and confirm on yes flips soundOn. Then
     * sound is on, which resumes the current track or track 0 when none is set, or it is stopped.
     * Confirm and cancel both return to the previous scene with a full redraw.
     */
    public final void handleSoundPromptInput()
    {
        if (isPressedNow(1 << 6) || isPressedNow(1 << 2))
        {
            GameScreen.yesSelected = !GameScreen.yesSelected;
        }
        else if (isConfirmPressed() || isPressedNow(1 << 8))
        {
            if (GameScreen.yesSelected)
            {
                GameScreen.soundOn = !GameScreen.soundOn;
            }
            if (GameScreen.soundOn)
            {
                if (GameMIDlet.currentSoundIndex < 0)
                {
                    this.midlet.playSound(0, -1);
                }
                else
                {
                    this.midlet.playSound(GameMIDlet.currentSoundIndex, -1);
                }
            }
            else
            {
                this.midlet.stopSound();
            }
            GameEngine.redrawPending = true;
            this.setScene(GameScreen.previousScene);
        }
        else if (isCancelPressed())
        {
            GameEngine.redrawPending = true;
            this.setScene(GameScreen.previousScene);
        }
    }

    /**
     * Entries 0 to 3 of /logo.bin are the four logos and 6 to 11 the intro layers; entries 4 and 5
     * are loaded separately by loadMenuImages.
     */
    public final void loadIntroImages()
    {
        GameScreen.logoA = ResourceLoader.loadImage("/logo.bin", 0);
        GameScreen.logoB = ResourceLoader.loadImage("/logo.bin", 1);
        GameScreen.logoC = ResourceLoader.loadImage("/logo.bin", 2);
        GameScreen.logoD = ResourceLoader.loadImage("/logo.bin", 3);
        for (int index = 0; index < 6; ++index)
        {
            this.introFrames[index] = ResourceLoader.loadImage("/logo.bin", 6 + index);
        }
    }

    /**
     * Called at frame 1 of the first loading scene, once the logo sequence is over.
     */
    public final void releaseLogos()
    {
        GameScreen.logoA = null;
        GameScreen.logoB = null;
        GameScreen.logoC = null;
        GameScreen.logoD = null;
    }

    public final void loadMenuImages()
    {
        this.background = ResourceLoader.loadImage("/logo.bin", 4);
        this.titleImage = ResourceLoader.loadImage("/logo.bin", 5);
    }

    /**
     * Level loading calls this at its frame 2; the title loading and drawResultScreen load the
     * images back when needed.
     */
    public final void releaseMenuImages()
    {
        this.background = null;
        this.titleImage = null;
    }

    // loads resources step by step, one step per frame, while the progress bar fills
    public final void runPendingAction()
    {
        // First-run timeline: frame 1 drops the logos, 5 loads strings, 10 menu images, 15 to 46
        // sprite sets 0 to 31, 52 and 54 make sure both record stores exist, 55 to 64 create units
        // 0 to 9, 65 takes the shared sprite handles, 68 loads sound, 69 fills the code form
        // defaults, and 100 asks about sound. frameCount rises by one per paint, so each step runs
        // once; the other frames only draw the bar.
        try
        {
            drawProgressBar(10, this.frameCount, 100, this.graphics);
            if (this.frameCount == 1)
            {
                this.releaseLogos();
            }
            else if (this.frameCount == 5)
            {
                GameEngine.loadStrings();
            }
            else if (this.frameCount == 10)
            {
                this.loadMenuImages();
            }
            else if (this.frameCount == 14)
            {
            }
            else if (this.frameCount >= 15 && this.frameCount < 47)
            {
                this.playEffect(this.frameCount - 15);
            }
            else if (this.frameCount != 50)
            {
                if (this.frameCount == 52)
                {
                    this.createInterruptRecord();
                }
                else if (this.frameCount == 54)
                {
                    this.createLevelRecord();
                }
                else if (this.frameCount >= 55 && this.frameCount < 65)
                {
                    this.loadUnit(this.frameCount - 55);
                }
                else if (this.frameCount == 65)
                {
                    this.bigImages = Sprite.load(30, 0);
                    this.smallImages = Sprite.load(17, 0);
                    this.animations = SpriteSet.getCached(17);
                    this.cursorAnimations = SpriteSet.getCached(26);
                    this.iconAnimations = SpriteSet.getCached(30);
                }
                else if (this.frameCount == 68)
                {
                    this.midlet.loadSound();
                }
                else if (this.frameCount == 69)
                {
                    GameScreen.codeDigits = this.toDigitArray(GameEngine.priceTable[this.gameData.currentDistrict], 7, Integer.toString(GameEngine.priceTable[this.gameData.currentDistrict]).length());
                    GameScreen.codeRow = GameEngine.rentLevels[this.gameData.currentDistrict] - 1;
                }
                else if (this.frameCount == 100)
                {
                    this.setScene(0);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the old actor's path before replacing it, then creates the actor with the cached
     * sprite set of the same id, casts it to Faction and places it at 0, 0, 0.
     */
    public final void loadUnit(final int unitId)
    {
        if (this.units[unitId] != null)
        {
            this.units[unitId].clearPath();
        }
        this.units[unitId] = null;
        this.units[unitId] = (Faction)Actor.create(unitId, SpriteSet.getCached(unitId));
        this.units[unitId].spawnAt(0, 0, 0);
    }

    /**
     * Level loading timeline: frames 1 to 6 stop sound and release menu images, sprite sets and
     * the old level; frame 8 builds the player order; 10 to 41 load sprite sets; 50 to 63 load
     * engine sprites, sprite sets and template actors; 65 writes the interrupt record when
     * pendingSave is set; 70 onward adds players; 75 to 89 build the map, scene, districts and
     * grid and start the game; and 100 enters gameplay with phase 17 and track 1. Any exception's
     * text is drawn at the top left and loading carries on next frame.
     */
    public final void processFrameAction(final int action, final Graphics graphics)
    {
        try
        {
            drawProgressBar(7, this.frameCount, 100, this.graphics);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if (this.frameCount == 1)
            {
                this.midlet.stopSound();
            }
            else if (this.frameCount == 2)
            {
                this.releaseMenuImages();
            }
            else if (this.frameCount == 4)
            {
                SpriteSet.releaseUnused(emptyBytes);
            }
            else if (this.frameCount == 6)
            {
                this.gameData.releaseLevel();
            }
            else if (this.frameCount == 8)
            {
                if (this.mode == 1)
                {
                    for (int i = 0; i < 4; ++i)
                    {
                        // Free mode copies the chosen party into playerOrder in place, one byte
                        // per slot.
                        this.gameData.playerOrder[i] = (byte)GameScreen.selectedUnits[i];
                    }
                }
                else
                {
                    // playerOrder is a copy of the diceTable row, so neither element 0 here nor
                    // mode 1 above changes that row of the table.
                    this.gameData.playerOrder = new byte[4];
                    // The other mode takes the district's row from diceTable, puts the player's
                    // unit first and uses the district's default turn values.
                    System.arraycopy(GameEngine.diceTable[this.gameData.currentDistrict], 0, this.gameData.playerOrder, 0, 4);
                    this.gameData.playerOrder[0] = (byte)GameScreen.unitIndex;
                    GameEngine.turnBonus = GameEngine.rentLevels[this.gameData.currentDistrict];
                    GameEngine.turnCount = GameEngine.priceTable[this.gameData.currentDistrict];
                }
            }
            else if (this.frameCount == 9)
            {
            }
            else if (this.frameCount >= 10 && this.frameCount < 42)
            {
                this.playEffect(this.frameCount - 10);
            }
            else if (this.frameCount == 45)
            {
            }
            else if (this.frameCount >= 50 && this.frameCount < 53)
            {
                this.gameData.loadSprite(this.frameCount - 50);
            }
            else if (this.frameCount >= 53 && this.frameCount < 59)
            {
                this.gameData.loadSpriteSet(this.frameCount - 53);
            }
            else if (this.frameCount >= 59 && this.frameCount < 64)
            {
                this.gameData.loadTemplateActor(this.frameCount - 59);
            }
            else if (this.frameCount == 65)
            {
                if (GameEngine.pendingSave)
                {
                    if (this.modeChoice == 0)
                    {
                        GameEngine.accessInterruptRecord(0, 1);
                    }
                    else if (this.modeChoice == 1)
                    {
                        GameEngine.accessInterruptRecord(1, 1);
                    }
                }
            }
            else if (this.frameCount >= 70 && this.frameCount < 70 + GameEngine.playerCount)
            {
                // Adds player k on frame 70 + k, so there is one frame per player.
                this.gameData.addPlayer(this.frameCount - 70);
            }
            else if (this.frameCount == 75)
            {
                this.gameData.loadMap(action);
                // Setting 79 makes the next frame 80 once paint adds one, so the scene loads right
                // after the map and frames 76 to 79 are skipped; the jump to 84 below likewise
                // makes the next frame 85.
                this.frameCount = 79;
            }
            else if (this.frameCount == 80)
            {
                this.gameData.loadScene(action);
                this.frameCount = 84;
            }
            else if (this.frameCount == 85)
            {
                this.gameData.placePlayers();
            }
            else if (this.frameCount == 86)
            {
                this.gameData.setupDistricts();
            }
            else if (this.frameCount == 87)
            {
                this.gameData.buildTileGrid();
            }
            else if (this.frameCount == 88)
            {
                GameEngine.refreshEntities();
            }
            else if (this.frameCount == 89)
            {
                this.gameData.startGame();
            }
            else if (this.frameCount == 100)
            {
                GameScreen.displayText = null;
                this.setScene(9);
                this.gameData.setPhase(17);
                this.midlet.playSound(1, -1);
            }
        }
        catch (Exception e2)
        {
            graphics.drawString(e2.toString(), 0, 0, 0);
        }
    }

    /**
     * Title loading timeline: stops sound, releases sprite sets and the level, reloads menu images
     * (frame 10), sprite sets 0 to 31 (frames 15 to 46) and units 0 to 9 (frames 55 to 64), takes
     * the sprite handles at frame 65, and at frame 100 goes to the main menu with track 0, or to
     * the result screen when ready is false.
     */
    public void processTitleAction(final Graphics graphics)
    {
        try
        {
            drawProgressBar(12, this.frameCount, 100, this.graphics);
            if (this.frameCount == 1)
            {
                this.midlet.stopSound();
            }
            else if (this.frameCount == 5)
            {
                SpriteSet.releaseUnused(emptyBytes);
            }
            else if (this.frameCount == 7)
            {
                this.gameData.releaseLevel();
            }
            else if (this.frameCount == 10)
            {
                this.loadMenuImages();
            }
            else if (this.frameCount == 14)
            {
            }
            else if (this.frameCount >= 15 && this.frameCount < 47)
            {
                this.playEffect(this.frameCount - 15);
            }
            else if (this.frameCount != 50)
            {
                if (this.frameCount >= 55 && this.frameCount < 65)
                {
                    this.loadUnit(this.frameCount - 55);
                }
                else if (this.frameCount == 65)
                {
                    this.bigImages = Sprite.load(30, 0);
                    this.smallImages = Sprite.load(17, 0);
                    this.animations = SpriteSet.getCached(17);
                    this.cursorAnimations = SpriteSet.getCached(26);
                    this.iconAnimations = SpriteSet.getCached(30);
                }
                else if (this.frameCount == 100)
                {
                    if (this.ready)
                    {
                        this.setScene(2);
                        this.optionRow = 0;
                        this.midlet.playSound(0, -1);
                    }
                    else
                    {
                        this.setScene(16);
                    }
                }
            }
        }
        catch (Exception e)
        {
            graphics.drawString(e.toString(), 0, 0, 0);
        }
    }

    /**
     * Loads sprite set effectId with 0 as second argument; the loading scenes call it once per
     * frame over a range of ids.
     */
    public void playEffect(final int effectId)
    {
        SpriteSet.load(effectId, 0);
    }

    /**
     * Opens the level store, creating it if needed, and adds one zero-length record when the store
     * is empty, so later reads of the level record find one. Exceptions are ignored, and in that
     * case the enumeration and store are not closed here.
     */
    public final void createLevelRecord()
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore("LEVEL_RECORD", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement())
            {
                store.addRecord(null, 0, 0);
            }
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Same as createLevelRecord for the interrupt store, but an empty store gets three zero-length
     * records.
     */
    public final void createInterruptRecord()
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore("INTERRUPT_RECORD", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement())
            {
                for (int index = 0; index <= 2; ++index)
                {
                    store.addRecord(null, 0, 0);
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }
}

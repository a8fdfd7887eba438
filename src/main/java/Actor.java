/*
 * Holds the shared state of map entities: a fixed-point position (1024 units per pixel), a grid
 * cell, and the current animation taken from a SpriteSet. create picks the subclass from the type
 * code, and load must then run on that same object because it casts by those codes after reading
 * tileId, action, column and row. updatePosition moves by speed and recomputes onScreen, while
 * advanceFrame steps the animation and raises animationDone. handleEvent lets type-23 effect
 * actors react to that flag by spawning further effects and moving GameEngine's current player or
 * focused unit. snapToCell turns the grid cell back into a position and zeroes speed.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Actor - Base class for all game entities with sprites
 * Handles position, animation, movement
 */
public class Actor {

    public boolean enabled = true;
    /**
     * Recomputed by updatePosition; true only when the bounds derived from the sprite set lie
     * within the 240 by 270 pixel view.
     */
    public boolean onScreen;
    public int sequenceLength;
    public int action;            // Current animation state
    public int prevAction;        // Previous animation state
    public boolean animationDone; // Animation completed
    public boolean looping;       // Should loop animation
    public int frame;             // Current frame
    public short frameCount;      // Total frames in animation
    public int tileId;
    public int x, y;              // Fixed-point position (×1024)
    public int dx, dy;            // Delta movement
    public int speedX, speedY;
    public int column, row;       // Grid position
    public int startColumn, startRow;
    public int tick;
    public int type;

    public boolean flipX, flipY;
    public short[] path;
    public SpriteSet spriteSet;

    // Pixel offsets inside a cell, indexed by the corner passed to snapToCell
    public static final byte[] xOffsets = {0, -10, 10};
    /**
     * Corner 1 shifts ten pixels left, corner 2 ten pixels right and corner 0 six pixels lower;
     * any other corner passed to snapToCell uses no offset.
     */
    public static final byte[] yOffsets = {6, 0, 0};

    private static int instanceCount = 0;

    public Actor(int type, SpriteSet spriteSet) {
        this.type = type;
        this.spriteSet = spriteSet;
        // sequenceLength caches the set's frame count once, at construction.
        this.sequenceLength = spriteSet.getFrameCount();
        this.enabled = true;
    }

    /**
     * Factory method to create entities by type
     */
    public static final Actor create(int type, SpriteSet spriteSet) {
        // Each code must match the casts in load: 0 to 9 give a Faction, 10 a Bet, 11 a TaskNode,
        // 12 a Building, 19 a Roamer, and any other a plain Actor.
        switch (type) {
            case 19: // ROAMER
                return new Roamer(type, spriteSet);

            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8: case 9:
                return new Faction(type, spriteSet);

            case 10: // BET
                return new Bet(type, spriteSet);

            case 11: // TASK NODE
                return new TaskNode(type, spriteSet);

            case 12: // BUILDING
                return new Building(type, spriteSet);

            default:
                return new Actor(type, spriteSet);
        }
    }

    /**
     * Puts the actor at the plain cell position, clears motion and tick, and forces the pose with
     * skipCheck true so it restarts even when it is already the current action.
     */
    public void spawnAt(int pose, int col, int ro) {
        this.column = col;
        this.row = ro;
        this.snapToCell(-1);
        this.tick = this.dy = this.dx = this.speedY = this.speedX = 0;
        this.looping = true;
        this.setAction(pose, true);
    }

    public void load(DataInputStream is) throws IOException {
        // Stream order is fixed: short tileId, byte action, short column, short row, then the
        // subclass's extra fields; reading in another order would misalign every later field.
        this.tileId = is.readShort();
        this.action = is.readByte();

        int col = is.readShort();
        column = col;

        int ro = is.readShort();
        row = ro;

        // The casts succeed only for objects made by create with this same type.
        switch (type) {
            case 0: case 1: case 2: case 3: case 4:
            case 5: case 6: case 7: case 8: case 9:
                Faction faction = (Faction) this;
                faction.readExtra(is);
                break;
            case 10:
                Bet bet = (Bet) this;
                bet.readExtra(is);
                break;

            case 11:
                TaskNode taskNode = (TaskNode) this;
                // A task node saved in action 3 becomes the engine's selected index before its own
                // extra data is read.
                if (action == 3) {
                    GameEngine.selectedIndex = tileId;
                }
                taskNode.readExtra(is);
                break;

            case 12:
                Building building = (Building) this;
                building.readExtra(is);
                break;
            default:
                // Types outside 0 to 12 use whatever readExtra the object has; the base version
                // reads nothing.
                readExtra(is);
        }
    }

    public void readExtra(DataInputStream is) throws IOException {
    }

    public void clearPath() {
        this.path = null;
    }

    public final boolean setAction(int newAction, boolean skipCheck) {
        // prevAction is overwritten even when the change is refused below.
        prevAction = this.action;

        if (!skipCheck && action == newAction) {
            return false;
        }

        // The mask maps any int into 0..65535, so a request of -1 becomes 65535 and is then
        // refused by the upper bound unless the set reports that many frames.
        newAction = newAction & 65535;

        if (newAction < 0 || newAction > spriteSet.getFrameCount()) {
            return false;
        }

        // frameCount comes from the set's part for this action; the frame restarts at 0 and
        // animationDone is cleared so handleEvent waits for the new animation to finish.
        this.frameCount = spriteSet.getFramePart(newAction);
        this.frame = 0;
        this.animationDone = false;
        action = newAction;

        return true;
    }

    /**
     * animationDone is set on every pass beyond the last frame, looping animations included. With
     * frameCount 4, frame 3 becomes 4, then 0 when looping or back to 3 when not.
     */
    public final void advanceFrame() {
        ++this.frame;
        if (this.frame >= this.frameCount) {
            if (this.looping) {
                this.frame = 0;
            } else {
                --this.frame;
            }
            this.animationDone = true;
        }
    }

    public void updatePosition() {
        // A set flip flag makes the speed count as positive, otherwise it is subtracted; speedX
        // 512 with flipX false moves half a pixel left per call.
        dx = flipX ? speedX : -speedX;
        dy = flipY ? speedY : -speedY;
        x += dx;
        y += dy;

        // The camera is in the same fixed-point units here, so the difference is shifted down to
        // pixels; x 51200 with cameraX 0 gives screenX 50.
        int screenX = (x - GameEngine.cameraX) >> 10;
        int screenY = (y - GameEngine.cameraY) >> 10;

        int offsetRight, offsetUp, offsetLeft, offsetDown;

        // The four edge offsets come from the sprite set's origin and hit fields, negated when the
        // sprite is flipped.
        if (flipX) {
            offsetRight = -spriteSet.originY;
            offsetLeft = -spriteSet.originX;
        } else {
            offsetRight = spriteSet.originX;
            offsetLeft =  spriteSet.originY;
        }

        if (flipY) {
            offsetUp = -spriteSet.hitHeight;
            offsetDown = -spriteSet.hitWidth;
        } else {
            offsetUp = spriteSet.hitWidth;
            offsetDown = spriteSet.hitHeight;
        }

        this.onScreen = screenX + offsetLeft >= 0 && screenX + offsetRight <= 240 && screenY + offsetDown >= 0 && screenY + offsetUp <= 270;
    }

    /**
     * Only type-23 effect actors react; each case waits for animationDone, except 10 and 11, which
     * also hide or show the focused unit on every call.
     */
    public void handleEvent() {
        switch (type) {
            case 23: // Effect entity: each state disables itself once its animation is done
                switch (action) {
                    // States 16 to 19 move the current player: 16 hides it, 17 relocates it to
                    // pendingTarget, 18 shows it again and 19 makes it act on the new cell; each
                    // finished state spawns the next one.
                    case 16:
                        if (animationDone) {
                            enabled = false;
                            GameEngine.currentPlayer.enabled = false;
                            GameEngine.spawnActor(23, 17, GameEngine.currentPlayer.x, GameEngine.currentPlayer.y, 0, 0, false, false, false);
                        }
                        break;

                    case 17:
                        if (animationDone) {
                            enabled = false;
                            GameEngine.spawnActor(23, 18, GameEngine.currentPlayer.pendingTarget.x, GameEngine.currentPlayer.pendingTarget.y, 0, 0, false, false, false);
                            // Column and row must be set before snapToCell and the focus lookup,
                            // since both read the new cell; startColumn and startRow are moved
                            // along with them.
                            GameEngine.currentPlayer.startColumn = GameEngine.currentPlayer.column = GameEngine.currentPlayer.pendingTarget.column;
                            GameEngine.currentPlayer.startRow = GameEngine.currentPlayer.row = GameEngine.currentPlayer.pendingTarget.row;
                            GameEngine.currentPlayer.snapToCell(-1);
                            GameEngine.currentPlayer.focus = GameEngine.entities[GameEngine.tileGrid[GameEngine.currentPlayer.row][GameEngine.currentPlayer.column]];
                            GameEngine.currentPlayer.setState(3);
                        }
                        break;

                    case 18:
                        if (animationDone) {
                            enabled = false;
                            GameEngine.currentPlayer.enabled = true;
                            GameEngine.spawnActor(23, 19, GameEngine.currentPlayer.x, GameEngine.currentPlayer.y, 0, 0, false, false, false);
                        }
                        break;

                    case 19:
                        if (animationDone) {
                            enabled = false;
                            GameEngine.currentPlayer.excludedIndex = -1;
                            Actor target = GameEngine.currentPlayer.focus;
                            // A task node in action 7 ends the move with settle; any other focus
                            // gets interact.
                            if (target.type == 11 && ((TaskNode)target).action == 7) {
                                GameEngine.currentPlayer.settle();
                            } else {
                                GameEngine.currentPlayer.interact();
                            }
                        }
                        break;

                    case 10:
                        // States 10 and 11 repeat the move for GameEngine.focusedSprite, which
                        // must be a Faction or the cast fails.
                        Faction movingUnit = (Faction) GameEngine.focusedSprite;
                        movingUnit.enabled = false;
                        if (animationDone) {
                            enabled = false;
                            GameEngine.spawnActor(23, 11, movingUnit.pendingTarget.x, movingUnit.pendingTarget.y, 0, 0, false, false, false);
                            movingUnit.startColumn = movingUnit.column = movingUnit.pendingTarget.column;
                            movingUnit.startRow = movingUnit.row = movingUnit.pendingTarget.row;
                            movingUnit.focus = GameEngine.entities[GameEngine.tileGrid[movingUnit.row][movingUnit.column]];
                            movingUnit.setState(3);

                            // Only a task node in action 2 or 3 snaps the unit to its cell
                            // position; otherwise refreshActorPositions is called instead.
                            if (movingUnit.focus.type == 11 && (movingUnit.focus.action == 2 || movingUnit.focus.action == 3)) {
                                movingUnit.snapToCell(-1);
                            } else {
                                GameEngine.getInstance().refreshActorPositions();
                            }
                        }
                        break;

                    case 11:
                        Faction arrivingUnit = (Faction) GameEngine.focusedSprite;
                        arrivingUnit.enabled = true;
                        if (animationDone) {
                            enabled = false;
                            arrivingUnit.excludedIndex = -1;
                            // Action 2 settles the unit, action 3 sets state 2, shows tile icons
                            // and interacts, and any other focus settles the current player.
                            if (arrivingUnit.focus.type == 11 && arrivingUnit.focus.action == 2) {
                                arrivingUnit.settle();
                            } else if (arrivingUnit.focus.type == 11 && arrivingUnit.focus.action == 3) {
                                arrivingUnit.setState(2);
                                GameEngine.showTileIcons();
                                arrivingUnit.interact();
                            } else {
                                GameEngine.currentPlayer.settle();
                            }
                        }
                        break;

                    case 20:
                        if (animationDone) {
                            enabled = false;
                            // State 20 completes a purchase for the current player's selectedUnit;
                            // each successful path spawns effect 3 on it, sets orders, resets the
                            // sub-step and returns to phase 0.
                            Bet selected = GameEngine.currentPlayer.selectedUnit;
                            // For owner 4, type 10 is bought and type 12 is built, while other
                            // types do nothing; a build result of -1 enqueues command 48 instead.
                            if (selected.owner == 4) {
                                switch(selected.type) {
                                    case 10:
                                        if (GameEngine.currentPlayer.buyProperty(selected.tileId)) {
                                            GameEngine.spawnActor(23, 3, selected.x, selected.y, 0, 0, false, false, false);
                                            GameEngine.currentPlayer.setOrders(2, 0, 0, false, true);
                                            GameEngine.currentPlayer.setSubStep(0);
                                            GameEngine.getInstance().setPhase(0);
                                        }
                                        break;
                                    case 12:
                                        int itemIndex = GameEngine.currentPlayer.buildPreferredType();
                                        if (itemIndex == -1) {
                                            GameEngine.enqueueCommand(48, 1, 30, 160, 180);
                                        } else {
                                            GameEngine.currentPlayer.setOrders(2, 0, 0, false, true);
                                            GameEngine.currentPlayer.setSubStep(0);
                                            GameEngine.spawnActor(23, 3, selected.x, selected.y, 0, 0, false, false, false);
                                            GameEngine.getInstance().setPhase(0);
                                        }
                                        break;
                                }
                            } else if (GameEngine.currentPlayer.buyProperty(selected.tileId)) {
                                GameEngine.spawnActor(23, 3, selected.x, selected.y, 0, 0, false, false, false);
                                GameEngine.currentPlayer.setOrders(2, 0, 0, false, true);
                                GameEngine.currentPlayer.setSubStep(0);
                                GameEngine.getInstance().setPhase(0);
                            }
                        }
                        break;

                    case 9:
                    case 8:
                    case 7:
                    case 6:
                        if (animationDone) {
                            enabled = false;
                        }
                        break;

                    case 5:
                    case 4:
                        if (animationDone) {
                            enabled = false;
                            // The follow-up command is queued only when the effect sits exactly on
                            // the focused sprite's position.
                            if (x == GameEngine.focusedSprite.x && y == GameEngine.focusedSprite.y) {
                                GameEngine.enqueueCommand(0, 2, 30, 160, 180);
                            }
                        }
                        break;

                    case 3:
                        if (animationDone) {
                            enabled = false;
                        }
                        break;
                    case 2:
                        if (animationDone) {
                            enabled = false;
                            // Phase 0 and settle follow only when canBuyNow allows it.
                            if (GameEngine.currentPlayer.canBuyNow()) {
                                GameEngine.getInstance().setPhase(0);
                                GameEngine.currentPlayer.settle();
                            }
                        }
                        break;
                    case 1:
                        if (animationDone) {
                            enabled = false;
                        }
                        break;
                    default:
                        if (animationDone) {
                            enabled = false;
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g, int camX, int camY) {
        // x and y are shifted to pixels before the subtraction, so camX and camY are pixel values
        // here, unlike GameEngine.cameraX in updatePosition.
        int screenX = (this.x >> 10) - camX;
        int screenY = (this.y >> 10) - camY;
        spriteSet.draw(g, screenX, screenY, this.flipX, this.flipY, this.action, this.frame, this.tick);
    }

    /**
     * Stays in fixed-point units and subtracts half the argument: x 10240 with 2048 gives 9216.
     */
    public int screenX(int anthropometryX) {
        return this.x - anthropometryX / 2;
    }

    public int screenY(int anthropometryY) {
        return this.y - anthropometryY / 2;
    }

    /**
     * Odd rows are shifted half a tile right and rows lie half a tile height apart, giving a
     * staggered grid. With tileWidth 40, tileHeight 20 and zero map offsets, column 2 and row 3
     * give x (80+20)<<10 = 102400 and y 30<<10 = 30720.
     */
    public void snapToCell(int corner) {
        switch (corner) {
            case 1:
            case 0:
            case 2:
                this.x = (column * GameEngine.tileWidth +
                        GameEngine.mapOffsetX +
                        (row % 2 == 0 ? 0 : GameEngine.tileWidth / 2) +
                        xOffsets[corner]) << 10;
                this.y = (row * GameEngine.tileHeight / 2 +
                        GameEngine.mapOffsetY +
                        yOffsets[corner]) << 10;
                break;
            default: // Normal tile positioning
                this.x = (column * GameEngine.tileWidth +
                        GameEngine.mapOffsetX +
                        (row % 2 == 0 ? 0 : GameEngine.tileWidth / 2)) << 10;
                this.y = (row * GameEngine.tileHeight / 2 + GameEngine.mapOffsetY) << 10;
                break;
        }
        // Snapping also stops movement by clearing both speeds.
        this.speedY = this.speedX = 0;
    }

    public MapEntity getTile() {
        // tileGrid is indexed by row first; row and column must lie inside it.
        return GameEngine.entities[GameEngine.tileGrid[this.row][this.column]];
    }
}

/**
 * In action 7 this actor bounces inside the camera view until its animation ends, then takes a
 * stored per-player seed as goldAmount and as its next action, draws a new seed, and opens a route
 * one slot larger than that value. In actions 1 to 6 it glides to a fixed point near the top-left
 * of the view while timer counts down. recentIds and recentCount hold the route as a stack of tile
 * ids that pushRoute grows or unwinds when a move goes back.
 */
public class Roamer extends Actor {

    public boolean stopped;
    public int timer;

    public short[] recentIds = new short[6];
    public int recentCount = 0;

    public Roamer(int type, SpriteSet spriteSet) {
        super(type, spriteSet);
    }

    public void spawn(int action, int velX, int velY, boolean looping, boolean skipCheck) {
        this.speedX = velX;
        this.speedY = velY;
        this.looping = looping;
        this.setAction(action, skipCheck);
    }

    @Override
    public void handleEvent() {
        if (action == 7) {
            // Bounce off the edges of the visible area
            if (x <= GameEngine.cameraX + 25600) {
                x = GameEngine.cameraX + 25600;
                speedX = -speedX;
            } else if (x >= GameEngine.cameraX + GameEngine.zoomMinX - 25600) {
                x = GameEngine.cameraX + GameEngine.zoomMinX - 25600;
                speedX = -speedX;
            } else if (y <= GameEngine.cameraY + 35840) {
                y = GameEngine.cameraY + 35840;
                speedY = -speedY;
            } else if (y >= GameEngine.cameraY + 276480 - 35840) {
                y = GameEngine.cameraY + 276480 - 35840;
                speedY = -speedY;
            }
            if (animationDone) {
                timer = 5;
                GameEngine.goldAmount = GameEngine.seedBytes[GameEngine.currentPlayerIndex];
                GameEngine.seedBytes[GameEngine.currentPlayerIndex] = (byte)Utils.randomRange(1, 6);
                spawn(GameEngine.goldAmount, 0, 0, false, false);
                initRoute(GameEngine.goldAmount + 1);
                GameEngine.showTileIcons();
                if (GameEngine.currentPlayer.ownerId != 0) {
                    GameEngine.currentPlayer.refreshPlan();
                }
            }
        } else if (action > 0 && action < 7) {
            // Starting from timer 5, speed is set at 3 to a third of the distance to camera plus
            // 30 pixels; with flipX and flipY false, updatePosition subtracts it, so three steps
            // reach the point, and at 0 or below the actor is pinned there.
            if (timer == 3) {
                speedX = (x - GameEngine.cameraX - 30 * 1024) / 3;
                speedY = (y - GameEngine.cameraY - 30 * 1024) / 3;
            } else if (timer <= 0) {
                speedX = 0;
                speedY = 0;
                x = GameEngine.cameraX + 30 * 1024;
                y = GameEngine.cameraY + 30 * 1024;
                timer = 0;
            }
            timer--;
        }
    }

    public void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
        super.enabled = true;
        stopped = false;
        spawn(0, 0, 0, true, true);
    }

    /**
     * Capacity is size; unused slots hold -1 and the first holds the tile id under focusedSprite,
     * so size must be at least 1.
     */
    public void initRoute(int size) {
        recentIds = null;
        recentIds = new short[size];
        for (int i = 0; i < size; ++i) {
            recentIds[i] = -1;
        }
        recentIds[0] = (short)GameEngine.focusedSprite.getTile().tileId;
        recentCount = 1;
    }

    public boolean pushRoute(int newTileId) {
        if (recentCount < 2) {
            recentIds[recentCount] = (short)newTileId;
            recentCount++;
            return true;
        }
        // Stepping back to the tile two entries down pops the last one and returns false: [5, 8]
        // with 5 pushed leaves [5] and count 1.
        if (recentIds[recentCount - 2] == newTileId) {
            recentIds[recentCount - 1] = -1;
            recentCount--;
            recentCount = Math.max(0, recentCount);
            return false;
        }
        // Past a task node in action 16, moving to its targetIndex also counts as going back.
        if (GameEngine.entityAt((int)recentIds[recentCount - 2]).type != 11 || GameEngine.entityAt((int)recentIds[recentCount - 2]).action != 16) {
            recentIds[recentCount] = (short)newTileId;
            recentCount++;
            return true;
        }
        if (newTileId == ((TaskNode)GameEngine.entityAt((int)recentIds[recentCount - 2])).targetIndex) {
            recentIds[recentCount - 1] = -1;
            recentCount--;
            recentCount = Math.max(0, recentCount);
            return false;
        }
        recentIds[recentCount] = (short)newTileId;
        recentCount++;
        return true;
    }
}

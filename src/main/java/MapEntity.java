/*
 * Represents a map tile that records the other tiles it links to and its four diagonal neighbours.
 * Link data lives in the parent entity's links array, found through linkId, and tile ids index
 * GameEngine.entityAt. updatePosition moves the tile in fixed-point units and flags whether it is
 * near the 240 by 270 view.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class MapEntity extends Actor {

	public int linkId;

	public byte[] links;

	public MapEntity getParent() {
		return GameEngine.entityAt(linkId);
	}

	/**
	 * Finds this tile's id in the parent's links and returns the first later entry that is not -1.
	 * It returns null if there is no parent, no list, no match or no later entry.
	 */
	public MapEntity getNextLink() {
		if (linkId == -1)
			return null;
		MapEntity linkActor = GameEngine.entityAt(linkId);
		if (linkActor.links == null)
			return null;
		int nextI = Utils.indexOfByte((byte) tileId, linkActor.links);
		if (nextI == -1)
			return null;
		for (int i = 0; i < linkActor.links.length; i++) {
			if (i > nextI) {
				if (linkActor.links[i] == -1)
					continue;
				return GameEngine.entityAt(linkActor.links[i]);
			}
		}
		return null;
	}

	public MapEntity getFirstLink() {
		if (links == null)
			return null;
		if (links[0] == -1)
			return null;
		return GameEngine.entityAt(links[0]);
	}

	public short[] neighbors = new short[4];

	public MapEntity(int index, SpriteSet imageset) {
		super(index, imageset);
	}

	public void readExtra(DataInputStream r) throws IOException {
		short length = r.readShort();
		path = new short[length];
		for (int p = 0; p < path.length; p++)
			path[p] = r.readShort();
	}

	public void updatePosition() {
		// A set flip flag means the tile moves in the positive direction. A cleared flag means it
		// moves in the negative direction.
		dx = flipX ? speedX : -speedX;
		dy = flipY ? speedY : -speedY;
		x += dx;
		y += dy;
		int sx = (x - GameEngine.cameraX) >> 10;
		int sy = (y - GameEngine.cameraY) >> 10;
		int minX = GameEngine.tileWidth / 2;
		int minY = GameEngine.tileHeight / 2;
		// Half a tile of margin keeps a partly visible tile flagged on screen.
		onScreen = sx + minX >= 0 && sx - minX <= 240
				&& sy + minY >= 0
				&& sy - minY <= 270;
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		int screenX = (x >> 10) - cameraX;
		int screenY = (y >> 10) - cameraY;
		spriteSet.draw(g, screenX, screenY, flipX, flipY, action,
				frame, tick);
	}

	/**
	 * Rows are staggered. Even rows take their left neighbour from column - 1, and odd rows take
	 * their right neighbour from column + 1. e.g. row 2, column 5 checks columns 4 and 5 in rows 1
	 * and 3. Slots with no match stay -1.
	 */
	public void updateNeighbors() {
		int left = column;
		int right = column;
		if (row % 2 == 0) {
			left--;
		} else {
			right++;
		}
		int top = row - 1;
		int bottom = row + 1;

		for (byte i = 0; i < 4; i++) {
			neighbors[i] = -1;
		}

		for (int i = 0; i < GameEngine.selectedTower; i++) {
			Actor ent = GameEngine.entities[i];
			if (ent == this || ent == null) continue;
			if (ent.column == left && ent.row == top) { // 좌상
				neighbors[0] = (short) ent.tileId;
			} else {
				if (ent.column == right && ent.row == top) { // 우상
					neighbors[1] = (short) ent.tileId;
				} else {
					if (ent.column == right && ent.row == bottom) { // 우하
						neighbors[2] = (short) ent.tileId;
					} else {
						if (ent.column == left && ent.row == bottom) { // 좌하
							neighbors[3] = (short) ent.tileId;
						}
					}
				}
			}
		}
	}

	/**
	 * neighbors becomes null here, so updateNeighbors must not be called after this.
	 */
	public void clearPath() {
		path = null;
		neighbors = null;
		links = null;
	}

}

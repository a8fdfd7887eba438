/*
 * Runs a 6 by 6 board of numbered tiles that players claim one cell at a time. update either moves
 * a wrapping cursor from key presses (player index 0) or walks the computer's cursor toward a cell
 * picked by neighbour scoring. paint draws the board, then the cursor, then the claimed piece for
 * three frames before drawAnimation commits it as 4 + player index. countRuns then looks for lines
 * of three or more same-owner cells through that cell, adds to bonusScore and keeps red boxes
 * drawn around them. Sprite statics are shared by all instances, and applyItem dispatches an item
 * code to GameEngine.currentPlayer and re-enables input.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TileBoard {
	private int tickCount = 0;
	/**
	 * Counts placement-animation frames: it runs 0 to 3 while the piece is drawn, then
	 * drawAnimation commits the cell and sets it back to 0.
	 */
	private int animFrame = 0;
	private GameEngine game;
	/** Tile number stored in each board cell. */
	public byte[] tileValues = new byte[36];
	/** 4 + index of the player owning each cell, or 8 for an empty cell. */
	public byte[] tileStates = new byte[36];
	/** Board coordinates of the cursor. */
	private byte cursorRow = 0;
	private byte cursorCol = 0;
	/** Value of the selected tile. */
	public int selectedValue = 0;
	/** Bonus score accumulated from run lengths. */
	public int bonusScore = 0;
	/** Cached sprite resources. */
	public static Sprite resourceBank;
	/**
	 * These statics are shared by every TileBoard; loadSprites fills only the ones still null and
	 * releaseSprites nulls them all.
	 */
	public static SpriteSet tileSheet;
	public static Actor cursorSprite;
	public static Actor[] playerSprites = new Actor[4];
	/** Counter incremented whenever a move is applied. */
	public int moveCount = 0;
	/** Indicates whether the tile animation is currently running. */
	public boolean animating = false;
	/** Flag controlling whether player input is processed. */
	public boolean inputEnabled = true;
	/** AI hint cell coordinates. */
	public byte hintCol = 0;
	public byte hintRow = 0;
	/**
	 * boardX and boardY read this once at construction: (144 - 21) >> 1 = 61 leaves the 117-pixel
	 * grid (6 x 16 + 7 x 3) 61 and 62 pixels from the sides of the 240-wide clip, and (224 - 21)
	 * >> 1 = 101 does the same for 320 height; changing the gap later does not recentre.
	 */
	public int cellGap = 3;
	/** Left edge of the board. */
	public int boardX = (144 - cellGap * 7) >> 1;
	/** Top edge of the board. */
	public int boardY = (224 - cellGap * 7) >> 1;
	/**
	 * Set by computeScores and cleared by reset, so the computer scores the board once per turn
	 * rather than on every update.
	 */
	public boolean hintComputed = false;
	/**
	 * Counts updateHint calls; the computer's cursor steps only when this is 0 or 1 modulo 6.
	 */
	public int frameCounter = 0;
	/**
	 * Indexed [row][column], the same order as tileStates' row * 6 + column; scoreCell only adds
	 * to it, so reset must clear it first.
	 */
	public byte[][] cellScores = new byte[6][6];
	/**
	 * row * 6 + column of the cell findBestCell chose; drawAnimation writes the computer's state
	 * into this cell.
	 */
	public byte hintIndex = 0;
	/**
	 * Bounds of the runs countRuns found, rows in the cursor column and columns in the cursor row;
	 * run lengths count the claimed cell itself, hence they start at 1.
	 */
	public int matchTop = 0, matchBottom = 0, matchLeft = 0, matchRight = 0,
			verticalRun = 1, horizontalRun = 1;
	/**
	 * True once countRuns has scored the current placement, so later frames do not add to
	 * bonusScore again; drawAnimation, reset and applyItem clear it.
	 */
	public boolean matchChecked = false;

	public TileBoard(GameEngine game) {
		this.game = game;
	}

	// Load sprite resources for the board
	public void loadSprites() {
		// Load board tileset and cursor
		if (resourceBank == null) {
			resourceBank = Sprite.load(20, 0);
		}
		if (tileSheet == null) {
			tileSheet = SpriteSet.load(20, 0);
		}
		if (cursorSprite == null) {
			// The cursor actor is created once and spawned at the cursor position of that moment,
			// while the four player actors are recreated on every call, each spawned with its own
			// index as the first argument.
			cursorSprite = Actor.create(20, tileSheet);
			// cursor
			cursorSprite.spawnAt(9, cursorCol, cursorRow);
			cursorSprite.onScreen = true;
			cursorSprite.enabled = true;
		}
		// player pieces
		for (int i = 0; i < 4; i++) {
			playerSprites[i] = Actor.create(20, tileSheet);
			playerSprites[i].spawnAt(i, cursorCol, cursorRow);
			playerSprites[i].onScreen = true;
			playerSprites[i].enabled = true;
		}
	}

	/**
	 * After this, loadSprites must run again before paint, because drawCursor uses cursorSprite
	 * with no null check (drawBoard does check tileSheet).
	 */
	public void releaseSprites() {
		resourceBank = null;
		tileSheet = null;
		if (cursorSprite != null)
			cursorSprite.clearPath();
		cursorSprite = null;
		for (int i = 0; i < playerSprites.length; i++) {
			if (playerSprites[i] != null)
				playerSprites[i].clearPath();
			playerSprites[i] = null;
		}
	}

	/**
	 * Randomize all tiles on the board while ensuring there are no duplicates present.
	 */
	public void shuffleTiles() {
		// Every cell is emptied (state 8) and tileValues is rebuilt from a zeroed array; each
		// value is Utils.nextIndex(36) + 1, redrawn while containsValue finds it, so all 36 values
		// end distinct and the loop depends on the draw yielding 36 different results.
		int loop1 = 0, loop2 = 0, tile = 0, value;
		for (loop2 = 0; loop2 < this.tileStates.length; loop2++) {
			tileStates[loop2] = 8;
		}
		this.tileValues = null;
		this.tileValues = new byte[36]; // 6 x 6 board
		for (loop2 = 0, loop1 = 0; loop2 < this.tileValues.length; loop2++) {
			do {
				tile = Utils.nextIndex(36) + 1;
				value = (byte) (tile);
			} while (this.containsValue(value));
			this.tileValues[loop2] = (byte) value;
		}
	}

	/**
	 * Reshuffles the board once every cell has been played, then resets the
	 * match state.
	 */
	public void advanceTurn() {
		// moveCount rises by one per committed placement, so after 36 commits the whole board is
		// emptied and renumbered; reset runs every turn either way.
		if (this.moveCount >= 36) {
			this.shuffleTiles();
			this.moveCount = 0;
		}
		this.reset();
	}

	/**
	 * Determine whether the provided tile value exists anywhere on the board.
	 */
	public boolean containsValue(int value) {
		// Linear scan of all 36 cells; during shuffleTiles the unfilled cells still hold 0, so a
		// value of 0 would match them too.
		for (int loop = 0; loop < this.tileValues.length; loop++) {
			if (value == this.tileValues[loop])
				return true;
		}
		return false;
	}

	/**
	 * Process user input from the cursor controls.
	 */
	public void handleInput() {
		// inputEnabled is cleared when a cell is claimed and set again only by applyItem, so the
		// cursor is frozen from the claim until an item is applied.
		if (inputEnabled) {
			if (GameScreen.isPressedNow(256)
					|| GameScreen.isPressedNow(4096)) {
				// Only an empty cell (state 8) can be claimed; select on a taken cell does
				// nothing.
				if (this.tileStates[(cursorRow * 6) + cursorCol] == 8) {
					this.inputEnabled = false;
					if (this.tileStates[(cursorRow * 6) + cursorCol] == 8
							&& GameEngine.currentPlayerIndex == 0) {
						animating = true;
						this.animFrame = 0;
						// Captured now because the commit later queues command 73 + value - 1 from
						// it, e.g. tile 5 gives 76.
						this.selectedValue = this.tileValues[(cursorRow * 6)
								+ cursorCol];
					}
				}
			} else if (GameScreen.isPressedNow(1)) {
				// up
				if (cursorRow == 0) {
					cursorRow = 5;
				} else {
					cursorRow--;
				}
			} else if (GameScreen.isPressedNow(16)) {
				// down
				if (cursorRow == 5) {
					cursorRow = 0;
				} else {
					cursorRow++;
				}
			} else if (GameScreen.isPressedNow(64)) {
				// left
				if (cursorCol == 0) {
					cursorCol = 5;
				} else {
					cursorCol--;
				}
			} else if (GameScreen.isPressedNow(4)) {
				// right
				if (cursorCol == 5) {
					cursorCol = 0;
				} else {
					cursorCol++;
				}
			}
		}
	}

	/**
	 * Animate tile placement and evaluate runs.
	 */
	public void drawAnimation(Graphics g) {
		// Second stage: the drawing branch below leaves animFrame at 3 after three frames, and
		// this block then commits the cell; animFrame is bumped to 4 first, so the inner animFrame
		// >= 3 tests pass on this same call.
		if (this.animFrame >= 3) {
			this.animating = false;
			this.animFrame++;
			// player
			if (GameEngine.currentPlayerIndex == 0) {
				// The state must be written before countRuns, which compares neighbours against
				// the cell at cursorRow and cursorCol.
				tileStates[(cursorRow * 6) + cursorCol] = (byte) (4 + GameEngine.currentPlayerIndex);
				this.countRuns();
				if (this.hasRun()) {
					this.drawMatchBoxes(g);
					if (this.animFrame >= 3) {
						this.animFrame = 0;
						this.moveCount++;
					}
				} else {
					if (this.animFrame >= 3) {
						// With no run, the tile's command is queued and matchChecked cleared so
						// the next placement is counted; after a run matchChecked stays set and
						// the kept run fields keep the boxes drawn.
						this.moveCount++;
						GameEngine.enqueueCommand(73
								+ this.selectedValue - 1, 1,
								30, 160,
								180);
						this.animFrame = 0;
						this.matchChecked = false;
					}
				}
			} else {
				// computer
				tileStates[hintIndex] = (byte) (4 + GameEngine.currentPlayerIndex);
				this.countRuns();
				if (this.hasRun()) {
					this.drawMatchBoxes(g);
					if (this.animFrame >= 3) {
						this.animFrame = 0;
						this.moveCount++;
					}
				} else {
					if (this.animFrame >= 3) {
						this.moveCount++;
						GameEngine.enqueueCommand(73
								+ this.selectedValue - 1, 1,
								30, 160,
								180);
						this.animFrame = 0;
						this.matchChecked = false;
					}
				}
			}
		}
		if (animating) {
			// animFrame advances only inside this branch, so frames 0, 1 and 2 draw the piece and
			// the next call commits it.
			if (this.animFrame % 6 < 3) {
				// x is the cell centre boardX + col * 16 + (col + 1) * cellGap + 8, e.g. column 2
				// gives 61 + 32 + 9 + 8 = 110; y adds one more cellGap, so row 0 gives 3 + 101 + 0
				// + 3 + 8 = 115.
				playerSprites[GameEngine.currentPlayerIndex].spriteSet
						.draw(g,
								boardX
										+ ((cursorCol * 16) + (1 + cursorCol)
												* cellGap + 8),
								cellGap
										+ boardY
										+ ((cursorRow * 16) + (1 + cursorRow)
												* cellGap + 8), false, false,
								playerSprites[GameEngine.currentPlayerIndex].action,
								playerSprites[GameEngine.currentPlayerIndex].frame,
								0);
				playerSprites[GameEngine.currentPlayerIndex].advanceFrame();
				this.animFrame++;
			}
		}
		// Draw the match rectangles
		this.drawMatchBoxes(g);
	}

	/**
	 * Draw order matters: board, then cursor, then the animated piece and match boxes on top;
	 * loadSprites must have run first.
	 */
	public final void paint(Graphics g) {
		// Draw the board, the cursor and the placement animation
		this.tickCount++;
		drawBoard(g);
		drawCursor(g);
		drawAnimation(g);
	}

	/**
	 * Render the board grid and code numbers.
	 */
	public final void drawBoard(Graphics g) {
		// board x, y, width, height
		GameEngine.drawPanel(g, boardX - 5, 3 + boardY - 5, 96 + (7 * cellGap)
				+ 10, 96 + (7 * cellGap) + 10);
		// The panel above is 96 + 7 x 3 + 10 = 127 pixels square, 5 pixels outside the grid on
		// each side; the clip is then set to 240 by 320 from the origin.
		g.setClip(0, 0, 240, 320);
		int loop1 = 0, loop2 = 0;
		// With tileSheet null, as after releaseSprites, no tiles or numbers are drawn.
		if (tileSheet != null) {
			for (loop2 = 0; loop2 < 6; loop2++) {
				for (loop1 = 0; loop1 < 6; loop1++) {
					// tiles
					if (!animating) {
						// The cell state (8 or 4 + owner) goes in the argument slot where
						// drawAnimation passes an actor's action.
						tileSheet
								.draw(g,
										boardX
												+ ((loop1 * 16) + (1 + loop1)
														* cellGap + 8),
										cellGap
												+ boardY
												+ ((loop2 * 16) + (1 + loop2)
														* cellGap + 8), false,
										false,
										tileStates[(loop2 * 6) + loop1], 0, 0);
					} else if (loop1 != cursorCol || loop2 != cursorRow) {
						// While animating, the cursor cell is left out so the piece drawn by
						// drawAnimation is the only image there.
						tileSheet
								.draw(g,
										boardX
												+ ((loop1 * 16) + (1 + loop1)
														* cellGap + 8),
										cellGap
												+ boardY
												+ ((loop2 * 16) + (1 + loop2)
														* cellGap + 8), false,
										false,
										tileStates[(loop2 * 6) + loop1], 0, 0);
					}
					// numbers
					g.setFont(Font.getFont(
							Font.FACE_MONOSPACE,
							Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
					// Numbers appear only on claimed cells, 7 pixels right of and 5 pixels above
					// the tile centre.
					if (tileStates[(loop2 * 6) + loop1] != 8) {
						Utils.drawNumber(g, GameEngine.fontSheet, 28, 82,
								boardX
										+ ((loop1 * 16) + (1 + loop1)
												* cellGap + 15),
								cellGap
										+ boardY
										+ ((loop2 * 16) + (1 + loop2)
												* cellGap + 3),
								tileValues[(loop2 * 6) + loop1], 2, false, 1);
					}
				}
			}
		}
	}

	/**
	 * y uses + 11 where tiles use cellGap + 8; with cellGap 3 both give 115 for row 0, so the
	 * cursor lines up with tiles only at that gap.
	 */
	public final void drawCursor(Graphics g) {
		// cursor
		cursorSprite.spriteSet
				.draw(g,
						boardX
								+ ((cursorCol * 16) + cellGap
										* (1 + cursorCol) + 8),
						boardY
								+ ((cursorRow * 16) + cellGap
										* (1 + cursorRow) + 11), false, false,
						cursorSprite.action, cursorSprite.frame, 0);
		cursorSprite.advanceFrame();
	}

	// Updates the board state: human input or the computer's move.
	public final void update() {

		// Player index 0 reads keys; every other index runs the computer through updateHint, which
		// reads no keys.
		if (GameEngine.currentPlayerIndex == 0) {
			// Human player's turn.
			this.handleInput();
		} else {
			this.updateHint();
		}
	}

	// Choose a cell for the computer to move
	private void updateHint() {
		if (!this.hintComputed) {
			this.computeScores();
		}
		// The cursor steps on two of every six calls (frameCounter 0, 1, 6, 7, ...), so the
		// computer's cursor visibly walks to its target.
		if (frameCounter % 6 < 2) {
			// Move cursor to the hint
			this.moveCursorToHint();
		}
		this.frameCounter++;
		if (GameEngine.currentPlayerIndex != 0) {
			// Reaching the hint starts the animation; animFrame is not reset here, so this relies
			// on the last commit having left it at 0.
			if (this.cursorCol == this.hintCol && this.cursorRow == this.hintRow) {
				animating = true;
			}
		}
	}

	// Find the next move for the computer player
	private byte findBestCell() {
		// max starts at -1 and only empty cells may raise it; each taken cell scores exactly -100
		// and each empty cell at least 1, so a taken cell cannot tie with max while any empty cell
		// exists.
		byte max = -1;
		byte[] values = new byte[36];
		byte count = 0;
		int loop1 = 0, loop2 = 0;
		for (loop2 = 0; loop2 < 6; loop2++) {
			for (loop1 = 0; loop1 < 6; loop1++) {
				// values is reused: first filled with -10, then overwritten from index 0 with the
				// tied cells, so only the first count entries matter.
				values[(loop2 * 6) + loop1] = -10;// default is invalid
				if (this.cellScores[loop2][loop1] > max
						&& this.tileStates[(loop2 * 6) + loop1] == 8) {
					max = this.cellScores[loop2][loop1];
				}
			}
		}
		// Collect every cell with the best score and pick one at random
		for (loop2 = 0; loop2 < 6; loop2++) {
			for (loop1 = 0; loop1 < 6; loop1++) {
				if (this.cellScores[loop2][loop1] == max) {
					values[count++] = (byte) ((loop2 * 6) + loop1);
				}
			}
		}
		// A random tied cell is taken; its index decodes as column v % 6 and row v / 6, e.g. 20
		// gives row 3, column 2.
		loop2 = (byte) Utils.nextIndex(count);
		this.hintCol = (byte) (values[loop2] % 6);
		this.hintRow = (byte) (values[loop2] / 6);
		return values[loop2];
	}

	private void clearScores() {
		for (int loop1 = 0; loop1 < 6; loop1++) {
			for (int loop2 = 0; loop2 < 6; loop2++) {
				this.cellScores[loop1][loop2] = 0;
			}
		}
	}

	/**
	 * The first argument is used as the row (index first * 6 + second, the same order as cursorRow
	 * * 6 + cursorCol) and the second as the column, matching computeScores' loops.
	 */
	public void scoreCell(int col, int row) {
		// Favour empty neighbours of the current player's cells
		if (GameEngine.currentPlayerIndex == this.tileStates[col * 6 + row] - 4) {
			if (row > 0 && this.tileStates[col * 6 + row - 1] == 8)
				this.cellScores[col][row - 1]++;
			if (row < 5 && this.tileStates[col * 6 + row + 1] == 8)
				this.cellScores[col][row + 1]++;
			if (col > 0 && this.tileStates[(col - 1) * 6 + row] == 8)
				this.cellScores[col - 1][row]++;
			if (col < 5 && this.tileStates[(col + 1) * 6 + row] == 8)
				this.cellScores[col + 1][row]++;
		}
		// Score the cells at both ends of a pair
		if (GameEngine.currentPlayerIndex == this.tileStates[col * 6 + row] - 4) {
			// Example in (row, column): owning (2,2) and (2,3) in an otherwise empty area, each
			// owned cell adds 3 to both (2,1) and (2,4), so these ends reach 3 + 3 + 1 adjacency +
			// 1 for being empty = 8 while other empty neighbours get 2.
			if (row > 0
					&& this.tileStates[col * 6 + row - 1] == 4 + GameEngine.currentPlayerIndex) {
				if (row + 1 <= 5 && this.tileStates[col * 6 + row + 1] == 8)
					this.cellScores[col][row + 1] += 3;
				if (row - 2 >= 0 && this.tileStates[col * 6 + row - 2] == 8)
					this.cellScores[col][row - 2] += 3;
			}
			if (row < 5
					&& this.tileStates[col * 6 + row + 1] == 4 + GameEngine.currentPlayerIndex) {
				if (row - 1 >= 0
						&& this.tileStates[col * 6 + row - 1] == 8)
					this.cellScores[col][row - 1] += 3;
				if (row + 2 <= 5 && this.tileStates[col * 6 + row + 2] == 8)
					this.cellScores[col][row + 2] += 3;
			}
			if (col > 0
					&& this.tileStates[(col - 1) * 6 + row] == 4 + GameEngine.currentPlayerIndex) {
				if (col + 1 <= 5
						&& this.tileStates[(col + 1) * 6 + row] == 8)
					this.cellScores[col + 1][row] += 3;
				if (col - 2 >= 0 && this.tileStates[(col - 2) * 6 + row] == 8)
					this.cellScores[col - 2][row] += 3;
			}
			if (col < 5
					&& this.tileStates[(col + 1) * 6 + row] == 4 + GameEngine.currentPlayerIndex) {
				if (col - 1 >= 0
						&& this.tileStates[(col - 1) * 6 + row] == 8)
					this.cellScores[col - 1][row] += 3;
				if (col + 2 <= 5 && this.tileStates[(col + 2) * 6 + row] == 8)
					this.cellScores[col + 2][row] += 3;
			}
		}
		// empty cells are playable, taken cells are ruled out
		if (this.tileStates[col * 6 + row] == 8)
			this.cellScores[col][row]++;
		else if (this.tileStates[col * 6 + row] != 8)
			this.cellScores[col][row] -= 100;
	}

	/**
	 * hintComputed is set first, then scoreCell runs over all 36 cells with the outer loop as the
	 * row, and the chosen cell is stored.
	 */
	private void computeScores() {
		this.hintComputed = true;
		for (int loop1 = 0; loop1 < 6; loop1++)
			for (int loop2 = 0; loop2 < 6; loop2++) {
				this.scoreCell(loop1, loop2);
			}
		this.hintIndex = this.findBestCell();
	}

	//
	// AI Hint Tile Move
	//
	private void moveCursorToHint() {
		// Moves at most one step per axis per call, so both axes close in together; from row 0,
		// column 0 to a hint at row 1, column 3 takes three calls: (1,1), (1,2), (1,3).
		if (cursorCol != hintCol) {
			if (hintCol - cursorCol > 0)
				cursorCol++;
			else
				cursorCol--;
		} else
			cursorCol = hintCol;
		if (cursorRow != hintRow) {
			if (hintRow - cursorRow > 0)
				cursorRow++;
			else
				cursorRow--;
		} else
			cursorRow = hintRow;
		// Refreshed on each step so the command queued after the computer's commit uses the hint
		// tile's value.
		this.selectedValue = this.tileValues[(hintRow * 6) + hintCol];
	}

	//
	// Pattern Matching
	//
	private void countRuns() {
		// Four scans walk outward from the claimed cell while states match; each bound is the last
		// matching cell, or the cursor itself when the scan starts at an edge. Example: a column
		// reading 8,4,4,4,8,8 top to bottom with the cursor on row 2 gives matchTop 1, matchBottom
		// 3, verticalRun 3.
		if (!matchChecked) {
			verticalRun = 1;
			horizontalRun = 1;
			matchTop = 0;
			matchBottom = 0;
			matchLeft = 0;
			matchRight = 0;
			int loop1 = cursorRow;
			int loop2 = cursorCol;
			// Count matching cells above
			if (loop1 > 0) {
				while (loop1 > 0) {
					// The pre-decrement steps to the next row before comparing, so the cursor cell
					// is never compared with itself.
					if (this.tileStates[(cursorRow * 6) + cursorCol] == this.tileStates[(--loop1 * 6)
							+ cursorCol]) {
						verticalRun++;
						matchTop = loop1;
					} else {
						matchTop = loop1 + 1;
						break;
					}
				}
			} else
				matchTop = cursorRow;
			// Count matching cells below
			loop1 = cursorRow;
			if (loop1 < 5) {
				while (loop1 < 5) {
					if (this.tileStates[(cursorRow * 6) + cursorCol] == this.tileStates[(++loop1 * 6)
							+ cursorCol]) {
						verticalRun++;
						matchBottom = loop1;
					} else {
						matchBottom = loop1 - 1;
						break;
					}
				}
			} else
				matchBottom = cursorRow;
			loop1 = cursorRow;
			// Count matching cells to the left
			if (loop2 > 0) {
				while (loop2 > 0) {
					if (this.tileStates[(cursorRow * 6) + cursorCol] == this.tileStates[(cursorRow * 6) + --loop2]) {
						horizontalRun++;
						matchLeft = loop2;
					} else {
						matchLeft = loop2 + 1;
						break;
					}
				}
			} else
				matchLeft = cursorCol;
			loop2 = cursorCol;
			// Count matching cells to the right
			if (loop2 < 5) {
				while (loop2 < 5) {
					if (this.tileStates[(cursorRow * 6) + cursorCol] == this.tileStates[(cursorRow * 6) + ++loop2]) {
						horizontalRun++;
						matchRight = loop2;
					} else {
						matchRight = loop2 - 1;
						break;
					}
				}
			} else
				matchRight = cursorCol;
			loop2 = cursorCol;
			// 3 or longer
			if (verticalRun > 2) {
				// A vertical run assigns and a horizontal run adds, e.g. vertical 3 and horizontal
				// 4 give 50 + 100 = 150; a horizontal-only run adds to whatever bonusScore already
				// held.
				bonusScore = Math.abs(verticalRun - 2) * 50;
			}
			if (horizontalRun > 2) {
				bonusScore += Math.abs(horizontalRun - 2) * 50;
			}
			if (horizontalRun > 2 || verticalRun > 2) {
				GameEngine.enqueueCommand(36, 1, 30, 160, 180);
			}
			matchChecked = true;
		}
	}

	/**
	 * A run means at least three cells in a line, the claimed cell included; drawMatchBoxes
	 * applies the same test per direction.
	 */
	private boolean hasRun() {
		return verticalRun > 2 || horizontalRun > 2;
	}

	private void drawMatchBoxes(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFF0000);
		// Each run gets two red rectangles one pixel apart; for column 2, rows 1 to 3, the inner
		// one is at x = 61 + 9 + 32 = 102, y = 101 + 6 + 16 + 1 = 124, 16 wide and 2 x 3 + 3 x 16
		// = 54 tall, and the outer one is 18 by 56 at (101, 123).
		if (verticalRun > 2) {
			// board x, y, width, height
			g.drawRect(
					boardX
							+ ((1 + cursorCol) * cellGap + (cursorCol * 16)),
					boardY
							+ ((1 + (matchTop)) * cellGap
									+ ((matchTop) * 16) + 1),
					16,
					(matchBottom - matchTop) * cellGap
							+ (16 * (1 + matchBottom - matchTop)));
			g.drawRect(
					boardX
							+ ((1 + cursorCol) * cellGap + (cursorCol * 16)
									- 1),
					boardY
							+ ((1 + (matchTop)) * cellGap
									+ ((matchTop) * 16)),
					18,
					((matchBottom - matchTop) * cellGap)
							+ (16 * (1 + matchBottom - matchTop)) + 2);
		}
		// Same geometry as the vertical case with rows and columns swapped, spanning matchLeft to
		// matchRight in the cursor row.
		if (horizontalRun > 2) {
			g.drawRect(boardX + (matchLeft * 16) + (1 + matchLeft) * cellGap,
					boardY + (1 + cursorRow) * cellGap + (cursorRow * 16)
							+ 1, ((matchRight - matchLeft) * cellGap)
							+ (16 * (1 + matchRight - matchLeft)), 16);
			g.drawRect(boardX + (matchLeft * 16) + (1 + matchLeft) * cellGap
					- 1,
					boardY + (1 + cursorRow) * cellGap + (cursorRow * 16),
					((matchRight - matchLeft) * cellGap)
							+ (16 * (1 + matchRight - matchLeft)) + 2, 18);
		}
	}

	// Reset the match and AI state
	public void reset() {
		// Clears per-placement match state, the bonus and the computer's scores; tileStates,
		// tileValues, moveCount and frameCounter are left alone.
		verticalRun = 1;
		horizontalRun = 1;
		matchTop = 0;
		matchBottom = 0;
		matchLeft = 0;
		matchRight = 0;
		bonusScore = 0;
		matchChecked = false;
		hintComputed = false;
		clearScores();
		this.hintIndex = 0;
	}

	// Apply the selected item for the current player
	public void applyItem(int item) {
		// Input is re-enabled and the phase set to 0 before dispatch; cases 6, 10, 11 and 15
		// return early when the player has no property, which also skips clearing matchChecked at
		// the end.
		this.inputEnabled = true;
		GameEngine.getInstance().setPhase(0);
		switch (item) {
		case 1:
			for (int i = 0; i < 4; i++) {
				GameEngine.currentPlayer.markSlot(i, true, false);
			}
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 2:
			// Cases 2, 3, 4 and 14 differ only in effectType (3, 0, 1, 2): each entity below
			// selectedTower that is not type 11 is cast to Bet and tagged with the current
			// player's ownerId, then settle is called.
			for (int i = 0; i < GameEngine.selectedTower; i++) {
				if (GameEngine.entities[i].type != 11) {
					Bet bet = (Bet) (GameEngine.entities[i]);
					bet.effectType = 3;
					bet.effectOwner = GameEngine.currentPlayer.ownerId;
				}
			}
			GameEngine.currentPlayer.settle();
			break;
		case 3:
			for (int i = 0; i < GameEngine.selectedTower; i++) {
				if (GameEngine.entities[i].type != 11) {
					Bet bet = (Bet) (GameEngine.entities[i]);
					bet.effectType = 0;
					bet.effectOwner = GameEngine.currentPlayer.ownerId;
				}
			}
			GameEngine.currentPlayer.settle();
			break;
		case 4:
			for (int i = 0; i < GameEngine.selectedTower; i++) {
				if (GameEngine.entities[i].type != 11) {
					Bet bet = (Bet) (GameEngine.entities[i]);
					bet.effectType = 1;
					bet.effectOwner = GameEngine.currentPlayer.ownerId;
				}
			}
			GameEngine.currentPlayer.settle();
			break;
		case 5: {
			int index = 0;
			// Pays 150 per other active player, e.g. 4 non-retired players give 450.
			for (int i = 0; i < GameEngine.players.length; i++) {
				if (!GameEngine.players[i].retired)
					index++;
			}
			GameEngine.currentPlayer.gold += 150 * (index - 1);
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		}
		case 6:
			if (GameEngine.currentPlayer.propertyCount <= 0) {
				GameEngine.enqueueCommand(11,
						1, 30,
						160, 180);
				return;
			}
			GameEngine.enqueueCommand(56,
					0, 30,
					160, 180);
			break;
		case 7: {
			int count = 0;
			// Every active player, the current one included, gets 30, then the current one pays 30
			// per active player; with 4 active the current player nets 30 - 120 = -90.
			for (int i = 0; i < GameEngine.players.length; i++) {
				if (!GameEngine.players[i].retired) {
					count++;
					GameEngine.players[i].gold += 30;
					GameEngine.players[i].updateTotal();
				}
			}
			GameEngine.currentPlayer.gold -= 30 * count;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(4, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		}
		case 8:
			// The shift binds before +=, so this adds half the wage rounded down, e.g. 301 gives
			// 150.
			GameEngine.currentPlayer.gold += GameEngine.currentPlayer
					.wage() >> 1;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0,
					false, true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 9: {
			// Adds 10 shares in one random district, capped at 999, e.g. 995 becomes 999.
			int index = Utils.nextIndex(GameEngine.districtCount);
			GameEngine.currentPlayer.stock[index] += 10;
			GameEngine.currentPlayer.stock[index] = (short) Math
					.min(999, (GameEngine.currentPlayer.stock[index]));
			GameEngine.currentPlayer.updateStockValue();
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0,
					false, true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		}
		case 10:
			if (GameEngine.currentPlayer.propertyCount <= 0) {
				GameEngine.enqueueCommand(11,
						1, 30,
						160, 180);
				return;
			}
			// Owner 0 switches to phase 12, replacing the phase 0 set at entry; others get a
			// target from pickTarget(true), focus it and spawn actor 23 at its position.
			if (GameEngine.currentPlayer.ownerId == 0) {
				GameEngine.getInstance().setPhase(12);
				break;
			}
			GameEngine.getInstance().setPhase(0);
			GameEngine.focusedSprite = GameEngine
				.entityAt(GameEngine.currentPlayer.pickTarget(true));
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(0);
			GameEngine.spawnActor(23,
					2,
					GameEngine.focusedSprite.x, GameEngine.focusedSprite.y, 0,
					0, false, false, false);
			break;
		case 11:
			if (GameEngine.currentPlayer.propertyCount <= 0) {
				GameEngine.enqueueCommand(11,
						1, 30,
						160, 180);
				return;
			}
			GameEngine.currentPlayer.mode = 1;
			GameEngine.enqueueCommand(19,
					1, 30,
					160, 180);
			break;
		case 12:
			// 27 per property, e.g. 4 properties give 108.
			GameEngine.currentPlayer.gold += 27 * GameEngine.currentPlayer.propertyCount;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0,
					false, true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 13:
			GameEngine.enqueueCommand(30,
					1, 30,
					160, 180);
			break;
		case 14:
			for (int i = 0; i < GameEngine.selectedTower; i++) {
				if (GameEngine.entities[i].type != 11) {
					Bet bet = (Bet) (GameEngine.entities[i]);
					bet.effectType = 2;
					bet.effectOwner = GameEngine.currentPlayer.ownerId;
				}
			}
			GameEngine.currentPlayer.settle();
			break;
		case 15:
			if (GameEngine.currentPlayer.propertyCount <= 0) {
				GameEngine.enqueueCommand(11,
						1, 30,
						160, 180);
				return;
			}
			GameEngine.currentPlayer.mode = 2;
			GameEngine.enqueueCommand(19,
					1, 30,
					160, 180);
			break;
		case 16:
			// Unlike cases 2, 3, 4 and 14, only the current player's own bets are tagged, and
			// settle is not called.
			for (int i = 0; i < GameEngine.selectedTower; i++) {
				if (GameEngine.entities[i].type != 11) {
					Bet bet = (Bet) (GameEngine.entities[i]);
					if (bet.owner == GameEngine.currentPlayer.ownerId) {
						bet.effectType = 0;
						bet.effectOwner = GameEngine.currentPlayer.ownerId;
					}
				}
			}
			GameEngine.currentPlayer.setOrders(4, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 17: {
			int count = 0;
			for (int i = 0; i < GameEngine.districtCount; i++) {
				// Pays 2 per share held across all districts, e.g. 40 shares cost 80.
				count += GameEngine.currentPlayer.stock[i];
			}
			GameEngine.currentPlayer.gold -= count * 2;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(4, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		}
		case 18:
			// For owner 0 a random entity is drawn until one is not type 11; its value drops by
			// value * 2 / 5 in integer math (100 becomes 60, 7 becomes 5), the value-derived
			// figures are recomputed, and the orders differ by whether the bet is the player's
			// own.
			if (GameEngine.currentPlayer.ownerId == 0) {
				// Pick random bet
				int index2 = -1;
				Actor tmp;
				do {
					index2 = Utils.nextIndex(GameEngine.entities.length);
					tmp = GameEngine.entityAt(index2);
				} while ((index2 == -1 || tmp.type == 11));
				Bet bet = (Bet) (tmp);
				bet.value -= bet.value * 2 / 5;
				bet.getValue();
				bet.computeToll();
				bet.getRemaining();
				if (bet.owner == GameEngine.currentPlayer.ownerId) {
					GameEngine.currentPlayer
							.setOrders(4,
									0,
									0,
									false,
									true);
					GameEngine.currentPlayer
							.setSubStep(13);
				} else {
					GameEngine.currentPlayer
							.setOrders(2,
									0,
									0,
									false,
									true);
					GameEngine.currentPlayer
							.setSubStep(13);
				}
				GameEngine.focusedSprite = tmp;
				GameEngine.getInstance().setPhase(0);
				break;
			}
			GameEngine.getInstance().setPhase(0);
			GameEngine.focusedSprite = GameEngine
					.entityAt(GameEngine.currentPlayer.pickTarget(false));
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(0);
			break;
		case 19:
			GameEngine.currentPlayer.gold -= 20 * GameEngine.currentPlayer.propertyCount;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(4, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 20:
			GameEngine.currentPlayer.gold -= 150;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(4, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 21:
			GameEngine.currentPlayer.summonsPlayers = true;
			// The turn ends only if canBuyNow agrees after summonsPlayers is set.
			if (GameEngine.currentPlayer.canBuyNow()) {
				GameEngine.currentPlayer.settle();
			}
			break;
		case 22:
			GameEngine.getInstance().setPhase(0);
			GameEngine.currentPlayer.pendingTarget = GameEngine
					.entityAt(GameEngine.selectedIndex);
			GameEngine.spawnActor(23,
					10,
					GameEngine.currentPlayer.x, GameEngine.currentPlayer.y, 0,
					0, false, false, false);
			break;
		case 23:
			// Strictly more than 100 gold queues command 62; 100 or less queues 17.
			if (GameEngine.currentPlayer.gold > 100) {
				GameEngine.enqueueCommand(62,
						0, 30,
						160, 180);
				break;
			}
			GameEngine.enqueueCommand(17, 1,
					30, 160, 180);
			break;
		case 24:
			GameEngine.currentPlayer.canAcquireAny = true;
			GameEngine.enqueueCommand(28, 1, 30,
					160, 180);
			break;
		case 25:
			GameEngine.currentPlayer.updateStockValue();
			// updateStockValue runs first so the payout is one fifth of the current value, e.g.
			// 1234 gives 246.
			GameEngine.currentPlayer.gold += GameEngine.currentPlayer.stockValue / 5;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 26:
			GameEngine.currentPlayer.mode = 3;
			GameEngine.enqueueCommand(18, 1,
					30, 160, 180);
			break;
		case 27: {
			short best = 0;
			int index = -1;
			for (int i = 0; i < GameEngine.districtCount; i++) {
				// >= lets ties go to the later district; index stays -1 only when no price is at
				// least 0, as with districtCount 0.
				if ((GameEngine.sharePrice[i]) >= best) {
					best = GameEngine.sharePrice[i];
					index = i;
				}
			}
			if (index != -1) {
				GameEngine.currentPlayer.stock[index] += 10;
				GameEngine.currentPlayer.stock[index] = (short) Math
						.min(999, GameEngine.currentPlayer.stock[index]);
				GameEngine.currentPlayer.updateStockValue();
				GameEngine.currentPlayer.updateTotal();
			}
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		}
		case 28:
			GameEngine.currentPlayer.mode = 2;
			GameEngine.enqueueCommand(18, 1,
					30, 160, 180);
			break;
		case 29:
			GameEngine.currentPlayer.payWages();
			GameEngine.currentPlayer.setOrders(3, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(12);
			GameEngine.spawnActor(23,
					1,
					GameEngine.currentPlayer.x, GameEngine.currentPlayer.y, 0,
					0, false, false, false);
			break;
		case 30:
			if (!GameEngine.hasStoreOwned()) {
				GameEngine.enqueueCommand(29,
						1, 30,
						160, 180);
				break;
			}
			GameEngine.currentPlayer.mode = 0;
			GameEngine.enqueueCommand(18, 1,
					30, 160, 180);
			break;
		case 31:
			GameEngine.currentPlayer.gold += 500;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 32:
			for (int i = 0; i < GameEngine.districtCount; i++)
				GameEngine.currentPlayer.stock[i] += 5;
			GameEngine.currentPlayer.updateStockValue();
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		case 33:
			if (!GameEngine.hasStoreOwned()) {
				GameEngine.enqueueCommand(29,
						1, 30,
						160, 180);
				break;
			}
			GameEngine.currentPlayer.mode = 1;
			GameEngine.enqueueCommand(18, 1,
					30, 160, 180);
			break;
		case 34: {
			int count = 0;
			// Reverse of case 7: each active player pays 100 and the current player collects 100
			// per active player; with 3 active the current player nets 200 and each other loses
			// 100.
			for (int i = 0; i < GameEngine.players.length; i++) {
				if (!GameEngine.players[i].retired) {
					count++;
					GameEngine.players[i].gold -= 100;
					GameEngine.players[i].updateTotal();
				}
			}
			GameEngine.currentPlayer.gold += 100 * count;
			GameEngine.currentPlayer.updateTotal();
			GameEngine.currentPlayer.setOrders(2, 0, 0, false,
					true);
			GameEngine.currentPlayer.setSubStep(13);
			break;
		}
		case 35: {
			int index = Utils.nextIndex(GameEngine.districtCount);
			// Passes one fifth of a random district's price, e.g. 250 gives 50.
			GameEngine.changePrice(index, (GameEngine.sharePrice[index] / 5));
			GameEngine.currentPlayer.settle();
			break;
		}
		case 36:
			GameEngine.enqueueCommand(31, 1,
					30, 160, 180);
			break;
		default:
			// Invalid item code
			break;
		}
		// Clearing this lets countRuns score the next placement, even when the previous
		// placement's run boxes are still shown.
		this.matchChecked = false;
	}
}

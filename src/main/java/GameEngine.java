/*
 * Runs a turn-based board game on a map of staggered tile rows, keeping nearly all level, player
 * and dialog state in static fields. loadScene reads map sizes and entities, buildTileGrid maps
 * cells to entity indexes from those entities, addPlayer creates players, setupDistricts builds
 * the district and share arrays from entities and players and can load a save, and startGame needs
 * all of these plus the cursor and hover templates. Each frame update and paint branch on phase,
 * but an open pause menu or dialog takes over input and drawing first. Dialogs requested through
 * enqueueCommand wait in commandQueue until popCommand opens the next one. Camera and actor
 * positions are fixed-point values scaled by 1024, and games and progress are kept in MIDP record
 * stores through packGame, unpackGame and the level record methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Apart from savedX, savedY and cameraLocked every field is static, so the object from getInstance
 * mainly owns the camera lock and is the handle passed to the helpers built in the constructor.
 */
public class GameEngine {
	/**
	 * Created on the first getInstance call and kept for the rest of the run.
	 */
	private static GameEngine instance;
	/**
	 * Set outside this class; the code here uses it for scene changes, the ready flag, sound
	 * through its midlet, the save slot mode and the top and bottom bars.
	 */
	public static GameScreen findBuyable;
	public static TradeScreen hud;
	public static HudRenderer sceneRenderer;
	public static TileBoard phaseController;
	public static PageViewer miniGame;
	public static SpriteSet imageSetBuilding;
	public static SpriteSet imageSetSelect;
	public static SpriteSet imageSetTool;
	public static SpriteSet toolSprite;
	public static SpriteSet imageSetCursor;
	public static SpriteSet imageSetAux;
	public static SpriteSet imageSetIcon;
	public static SpriteSet imageSetMarker;
	public static Sprite fontSheet;
	public static Sprite saveSlot;
	public static Sprite hasEnemyOnTile;
	public static Roamer hoverTile;
	/**
	 * Filled with four values from 1 to 6 by setupDistricts and written and read as four bytes by
	 * packGame and unpackGame.
	 */
	public static byte[] seedBytes = new byte[4]; // dice values
	public static Actor dialogBox;
	public static Actor loadPauseCheck;
	public static Actor tradeDialog;
	/**
	 * Effect actors copied from the templates by addActor; only the first actorCount entries are
	 * valid, and disabled ones are reused by spawnActor.
	 */
	public static Actor[] actorPool;
	public static int actorCount;
	public static TileMap mapView;
	/**
	 * Map entities in load order; tileGrid cells hold indexes into this array.
	 */
	public static MapEntity[] entities;
	/**
	 * Number of entities read by loadEntities; every loop over entities runs to this count.
	 */
	public static int selectedTower;
	/**
	 * Rebuilt on every update by sortEntities with the enabled on-screen entities in row order;
	 * entityCount says how many entries are current.
	 */
	public static MapEntity[] sortedEntities;
	public static int entityCount;
	/**
	 * Created by the first addPlayer call with playerCount slots, filled in the order addPlayer is
	 * called.
	 */
	public static Faction[] players;
	public static int playerCount = 4;
	public static Faction[] sortedPlayers;
	/**
	 * Number of enabled players that sortPlayers placed in sortedPlayers, which paintActors draws.
	 */
	public static int loadLevelRecord;
	/**
	 * Indexed [row][column]; each cell holds an entity's tileId, or -1 when no entity stands
	 * there.
	 */
	public static byte[][] tileGrid;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int mapOffsetX;
	public static int mapOffsetY;
	/**
	 * Map size in pixels read from mapView; clampCamera keeps the scroll inside it.
	 */
	public static int mapWidthPx;
	public static int mapHeightPx;
	public static int currentPlayerIndex = 0; // player whose turn it is
	public static Actor focusedSprite;
	public static Faction currentPlayer;
	public static Actor cursorSprite;
	/**
	 * Entity index of a chosen tile, or -1; placePlayers starts everyone there and a yes to dialog
	 * 62 sends the player to it.
	 */
	public static int selectedIndex = -1;
	/**
	 * For each district, the tileIds of its tiles, filled by setupDistricts in entity order.
	 */
	public static byte[][] districtTiles;
	/**
	 * Per-district price set by computeShareTotals; changePrice collects pending changes in
	 * sharePriceDelta, and applyTileDeltas adds them when resetRound moves to the next player.
	 */
	public static short[] sharePrice;
	/**
	 * Per-district sum of all players' stock; payDividend divides by it.
	 */
	public static short[] shareTotals;
	public static short[] sharePriceDelta;
	public static String[] cityNames;
	/**
	 * Set by loadScene from the length of the scene's row in districtNames.
	 */
	public static int districtCount = 0;
	public static int currentDistrict;
	public static int saveLevel;
	public static int turnCount = 0;
	public static int turnBonus = 0;
	public static int lastActionId;
	/**
	 * Selects the branch taken by update and paint; setPhase is the only method here that assigns
	 * it, and it also records previousPhase and restarts phaseTimer.
	 */
	public static int phase = 1;
	public static int previousPhase;
	public static int phaseTimer;
	public static String[] stringTable;
	public static int startingGold = 10;
	public static byte[] playerOrder = new byte[4];
	public static boolean menuEnabled = true;
	/**
	 * When menuEnabled is false the last entry is drawn in a third colour and the cursor skips it.
	 */
	public static final String[] menuItems = { "\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e\u52a9",
			"\u8fd4\u56de\u4e3b\u83dc\u5355", "\u5b58\u6863" };
	public static boolean menuOpen = false;
	/**
	 * Five items at 20 pixels each plus 20 pixels of padding, 120 in total.
	 */
	public static final int menuHeight = menuItems.length * 20 + 20;
	public static int menuCursor = 0;
	public static boolean redrawPending = false; // clear screen
	/**
	 * update sets it before running a dialog or phase handler; it is cleared after a dialog
	 * handler returns and whenever enqueueCommand runs.
	 */
	public static boolean inputLocked;
	public static boolean menuFirstItem = true;
	/**
	 * cameraX and cameraY are the followed point in fixed point (pixels times 1024); targetX and
	 * targetY are half of that plus viewOffsetX and viewOffsetY, clamped to the map, and give the
	 * scroll passed to mapView.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int zoomMinX;
	public static int zoomMinY;
	/**
	 * Per-frame camera step chosen by followCamera, 0 on an axis where the camera has reached its
	 * goal.
	 */
	public static int scrollDeltaX;
	public static int scrollDeltaY;
	public static int targetX;
	public static int targetY;
	public static int viewOffsetX;
	public static int viewOffsetY;
	/**
	 * When cameraLocked is true, followCamera aims at savedX and savedY instead of the actor;
	 * centerCamera clears the lock.
	 */
	private int savedX;
	private int savedY;
	private boolean cameraLocked;
	public static boolean cameraMoving = false; // whether the camera is moving
	/**
	 * Counter stepped by stepRoamer and passed to hoverTile.spawn; startGame and resetRound set it
	 * back to 0.
	 */
	public static int goldAmount;
	/**
	 * The two tiles of a trade: pendingTileSource is the current player's own tile and tradeTarget
	 * the other player's; a yes to dialog 55 swaps their owners.
	 */
	public static Bet pendingTileSource;
	public static Bet tradeTarget;
	/**
	 * 0 while the trade cursor waits for the player's own tile and 1 once that tile is chosen;
	 * setPhase resets it for the map selection phases.
	 */
	public static int pageIndex = 0;
	public static int pageSize = 4;
	/**
	 * tileIndex is the selected row of the building list, visibleRows the rows that fit and
	 * menuRowCount the total; handleStoreList keeps scrollOffset <= tileIndex < scrollOffset +
	 * visibleRows.
	 */
	public static int tileIndex = 0;
	public static int scrollOffset = 0; // topmost line
	public static int visibleRows = pageSize;
	public static int menuRowCount = 7;
	/**
	 * Grows by 2 per paintBuildingList frame up to 60 and is reset on every list move; it drives
	 * the slide of the selected row.
	 */
	public static int scrollTimer = 0;
	public static boolean showSummary = false;
	/**
	 * Random value from 60 to 90, drawn again by startGame and at each resetRound.
	 */
	public static int roundTimer = 60;
	/**
	 * Text of the open dialog after Utils.splitLines; checkMessage, showInfo and checkPrompt each
	 * replace it, so only one dialog's text exists at a time.
	 */
	public static String[] wrappedLines;
	public static final String[] yesNoLabels = { "\u662f", "\u5426" };
	public static final String[] landLabels = { "\u80a1\u7968", "\u571f\u5730" };
	/**
	 * Dialog queue of 8 entries; column 0 holds the message id or -1 for a free entry, and
	 * enqueueCommand fills columns 0 to 4 with id, kind, x, y and width.
	 */
	public static short[][] commandQueue = new short[8][6];
	/**
	 * A dialog opens with fadeTimer at fadeMax and its handler counts it down once per frame
	 * before taking input; with fadeMax 1 the box is drawn at size 0 for one frame and at full
	 * size after.
	 */
	public static int fadeMax = 1;
	public static int fadeTimer;
	/**
	 * State of the single open dialog shared by the three kinds; messageYes is the highlighted
	 * choice of a yes/no box, and messageTimer counts frames before a computer player's answer.
	 */
	public static int messageId = 0;
	public static boolean messageActive = false;
	public static boolean messageYes = true;
	public static int messageX;
	public static int messageY;
	/**
	 * While true the pause menu cannot be opened; set when menu items 3 and 4 queue their dialog
	 * and cleared by that dialog's handler.
	 */
	public static boolean cameraPanning;
	public static boolean confirmActive = false;
	public static int messageTimer = -1;
	public static boolean promptActive = false;
	public static final short[] shadowSprite = { 28 };
	/**
	 * Per-district flag set by changePrice when a nonzero change is pending and cleared by
	 * checkDirtyTiles as it shows that change.
	 */
	public static boolean[] tileDirtyFlags;
	/**
	 * When true, setupDistricts loads the saved game after building its arrays.
	 */
	public static boolean pendingSave = false;
	/**
	 * Scratch bytes shared by the record store methods and the pack and unpack methods.
	 */
	public static byte[] recordBuffer;
	public static int messageWidth = 0;
	public static int messageHeight = 0;
	public static int messagePageCount = 0;
	public static int messagePage = 0;
	public static int linesPerPage = 4;
	/**
	 * Corner arrays filled by setPolygon and passed to fillPolygon.
	 */
	public static int[] polygonX = new int[4];
	public static int[] polygonY = new int[4];
	public static final int[][] colorPalette = { { 16768775, 13988617, 16776162 }, { 16732812, 11473215, 16771561 },
			{ 1151231, 597164, 2553087 }, { 2080792, 749329, 8847104 } };
	/**
	 * Colour per player index; index 4 fills the empty building slots in paintBuildingList.
	 */
	public static final int[] teamColors = { 16773120, 16732812, 54015, 6814269, 10257540 };
	public static final byte[] randomShuffle = { 0, 1, 3, 4, 9, 7, 2, 6, 8, 5 };
	public static final byte[][] diceTable = {
			{ 0, 3, 4, 7 },
			{ 0, 4, 8, 9 },
			{ 0, 9, 7, 3 },
			{ 0, 7, 2, 5 },
			{ 0, 2, 4, 6 },
			{ 0, 6, 9, 8 },
			{ 0, 8, 2, 5 },
			{ 0, 5, 3, 6 }
	};
	public static final short[] buyCosts = { 500, 500, 500, 500, 500, 500, 500, 500 };
	public static final short[] rentCosts = { 400, 400, 300, 300, 200, 200, 100, 100 };
	public static final short[] rewardTable = { 2000, 3000, 4000, 4000, 5000, 5000, 6000, 6000 };
	/**
	 * One row per scene; loadScene takes districtCount from the row's length and setupDistricts
	 * points cityNames at the row for currentDistrict.
	 */
	public static final String[][] districtNames = {
			{ "\u534e\u5c14\u8857", "\u94f6\u5ea7", "\u94dc\u9523\u6e7e", "\u738b\u5e9c\u4e95", "\u660e\u6d1e\u8857" },
			{ "\u725b\u6d25\u8857", "\u96c5\u5b9d\u8def", "\u4e4c\u8282\u8def", "\u65b0\u5bbf\u8857", "\u76ae\u7279\u8857" },
			{ "\u5357\u4eac\u8def", "\u94dc\u9523\u6e7e", "\u96c5\u5b9d\u8def", "\u738b\u5e9c\u4e95", "\u94f6\u5ea7",
					"\u4e4c\u8282\u8def", "\u65b0\u5bbf\u8857" },
			{ "\u60c5\u4eba\u8c37", "\u725b\u6d25\u8857", "\u534e\u5c14\u8857", "\u4e4c\u8282\u8def",
					"\u7ea2\u78e8\u574a", "\u65b0\u5bbf\u8857", "\u7231\u60c5\u6d77", "\u738b\u5e9c\u4e95" },
			{ "\u660e\u6d1e\u8857", "\u96c5\u5b9d\u8def", "\u590f\u5a01\u5937", "\u94dc\u9523\u6e7e",
					"\u725b\u6d25\u8857", "\u60c5\u4eba\u8c37", "\u4e0b\u9f99\u6e7e", "\u8377\u5170\u8857" },
			{ "\u5df4\u5398\u5c9b", "\u534e\u5c14\u8857", "\u5929\u4f7f\u8857", "\u65b0\u5bbf\u8857",
					"\u7231\u60c5\u6d77", "\u7ea2\u78e8\u574a", "\u5357\u4eac\u8def" },
			{ "\u8377\u5170\u8857", "\u725b\u6d25\u8857", "\u94dc\u9523\u6e7e", "\u767e\u8001\u6c47",
					"\u5510\u4eba\u8857", "\u60c5\u4eba\u8c37", "\u7ea2\u78e8\u574a", "\u4e0b\u9f99\u6e7e" },
			{ "\u590f\u5a01\u5937", "\u5929\u4f7f\u8857", "\u7231\u60c5\u6d77", "\u94f6\u5ea7", "\u5510\u4eba\u8857",
					"\u534e\u5c14\u8857", "\u5357\u4eac\u8def" }
	};
	/**
	 * Indexed by a player's tier, which addPlayer sets from playerOrder.
	 */
	public static final String[] playerNames = { "\u6653\u5b87", "\u5a1c\u5a1c", "\u5c0f\u9f9f", "\u5c0f\u7f8e",
			"\u706b\u821e", "\u5929\u67f1", "\u963f\u5b9d", "\u54c8\u91cc", "\u52b3\u62c9", "\u592a\u90ce" };
	public static final String[] districtLabels = { "\u6e21\u5047\u6751", "\u6b22\u4e50\u8c37", "\u91d1\u878d\u8857",
			"\u4e3b\u9898\u4e50\u56ed", "\u5192\u9669\u5c9b", "\u8d4c\u57ce", "\u79d1\u6280\u56ed", "\u5929\u7a7a\u57ce" };
	public static final int[] priceTable = { 8000, 10000, 12000, 15000, 18000, 20000, 25000, 30000 };
	public static final byte[] rentLevels = { 1, 1, 1, 2, 2, 2, 3, 3 };
	public static final byte[] rentMultipliers = { 3, 3, 3, 2, 2, 2, 1, 1 };

	private GameEngine() {
		// 245760 and 327680 are 240 and 320 shifted left by 10, the 240 by 320 screen size used
		// throughout, in the same fixed-point scale; they are passed to Actor.screenX and screenY.
		zoomMinX = 245760;
		zoomMinY = 327680;
		// The four helpers receive this engine and exist from the first getInstance call on.
		hud = new TradeScreen(this);
		sceneRenderer = new HudRenderer(this);
		phaseController = new TileBoard(this);
		miniGame = new PageViewer(this);
	}

	/**
	 * Creates the engine on the first call and returns the same object on every later one.
	 */
	public static GameEngine getInstance() {
		if (instance == null) {
			instance = new GameEngine();
		}
		return instance;
	}

	/**
	 * Needs players, entities, tileGrid, cursorSprite and hoverTile to exist; it resets the dialog
	 * and menu flags, the effect pool and the per-player values, then puts the camera on the
	 * player whose turn it is.
	 */
	public void startGame() {
		phaseController.reset();
		imageSetCursor = SpriteSet.getCached(10);
		imageSetIcon = SpriteSet.getCached(12);
		// Every entry, all six columns, becomes -1; column 0 at -1 is what enqueueCommand treats
		// as free and popCommand as an empty queue.
		for (int i = 0; i < commandQueue.length; i++) {
			for (int j = 0; j < commandQueue[0].length; j++) {
				commandQueue[i][j] = -1;
			}
		}
		confirmActive = false;
		messageActive = false;
		promptActive = false;
		menuOpen = false;
		cursorSprite.enabled = false;
		hoverTile.enabled = false;
		hoverTile.stopped = false;
		goldAmount = 0;
		actorPool = null;
		// A fresh pool of 10 forgets the effect actors of any previous game; addActor grows it
		// when needed.
		actorPool = new Actor[10];
		actorCount = 0;
		hideTileIcons();
		roundTimer = Utils.randomRange(60, 90);
		for (int i = 0; i < playerCount; i++) {
			// Each player's focus becomes the entity on its current cell; stock, property and
			// total values are then recomputed in that order.
			players[i].focus = entities[tileGrid[players[i].row][players[i].column]];
			players[i].updateStockValue();
			players[i].updatePropertyValue();
			players[i].updateTotal();
		}
		for (int i = 0; i < selectedTower; i++) {
			// Types 10 and 12 are the tiles read as Bet; type 11 entities are skipped here and in
			// the other district loops.
			if (entities[i].type == 10 || entities[i].type == 12) {
				Bet bet = (Bet) entities[i];
				bet.computeToll();
				bet.getRemaining();
			}
		}
		// The player at currentPlayerIndex becomes the camera target and is snapped with -1, while
		// refreshActorPositions snaps the others with their stacking counts.
		focusedSprite = players[currentPlayerIndex];
		currentPlayer = (Faction) focusedSprite;
		currentPlayer.snapToCell(-1);
		centerCamera(focusedSprite, mapWidthPx, mapHeightPx);
		refreshActorPositions();
	}

	/**
	 * The first pass counts tiles per district and the second fills districtTiles, reusing counts as
	 * write cursors. districtTiles must be filled before computeShareTotals, which divides by each
	 * district's tile count. A save is loaded only after every array it writes has been allocated.
	 * cityNames and the stock totals are taken afterwards, because loading can change
	 * currentDistrict and stock.
	 */
	public void setupDistricts() {
		// Counts per district, indexed by each tile's slot, which must lie in 0 to districtCount -
		// 1.
		byte[] counts = new byte[districtCount];
		for (int i = 0; i < selectedTower; i++) {
			if (entities[i].type == 10 || entities[i].type == 12) {
				counts[((Bet) entities[i]).slot]++;
			}
		}
		districtTiles = null;
		districtTiles = new byte[districtCount][];
		for (int i = 0; i < districtCount; i++) {
			districtTiles[i] = new byte[counts[i]];
			counts[i] = 0;
		}
		for (int i = 0; i < selectedTower; i++) {
			if (entities[i].type == 10 || entities[i].type == 12) {
				Bet bet = (Bet) entities[i];
				// counts[bet.slot] counts up again from 0 as the write position, so tiles keep
				// their entity order inside each district.
				districtTiles[bet.slot][counts[bet.slot]++] = (byte) bet.tileId;
			}
		}
		sharePrice = null;
		sharePrice = new short[districtCount];
		computeShareTotals();
		shareTotals = null;
		shareTotals = new short[districtCount];
		sharePriceDelta = null;
		sharePriceDelta = new short[districtCount];
		Building.slotCounts = null;
		// Seven building types, each with a count and three slot entries; paintBuildingList draws
		// them and packGame saves them.
		Building.slotCounts = new byte[7];
		for (int i = 0; i < 7; i++) {
			Building.buildingSlots[i] = null;
			Building.buildingSlots[i] = new byte[3];
		}
		tileDirtyFlags = null;
		tileDirtyFlags = new boolean[districtCount];
		currentPlayerIndex = 0;
		// Four fresh values from 1 to 6 on every call; a loaded save replaces them.
		for (int i = 0; i < 4; i++) {
			seedBytes[i] = (byte) Utils.randomRange(1, 6);
		}
		phaseController.shuffleTiles();
		phaseController.loadSprites();
		phaseController.moveCount = 0;
		if (pendingSave) {
			// findBuyable.mode picks the save slot, slot n being record n + 1.
			accessInterruptRecord(findBuyable.mode, 0);
		}
		cityNames = districtNames[currentDistrict];
		computeTileValues();
	}

	/**
	 * All players start on the tile at selectedIndex. Only the first passes true as the last
	 * reset argument.
	 */
	public void placePlayers() {
		// entityAt returns null for -1, so selectedIndex must name a tile before this call.
		Actor start = entityAt(selectedIndex);
		for (int i = 0; i < playerCount; i++) {
			players[i].ownerId = i;
			if (i == 0) {
				players[i].reset(0, start.column, start.row, true);
			} else {
				players[i].reset(0, start.column, start.row, false);
			}
		}
	}

	/**
	 * Every cell starts at -1 and each non-null entity then writes its tileId into its own cell,
	 * so tileAt(column, row) returns entities[tileId]; a later entity on the same cell overwrites
	 * an earlier one.
	 */
	public void buildTileGrid() {
		tileGrid = new byte[mapHeight][mapWidth];
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				tileGrid[i][j] = -1;
			}
		}
		for (int i = 0; i < selectedTower; i++) {
			if (entities[i] != null) {
				tileGrid[entities[i].row][entities[i].column] = (byte) entities[i].tileId;
			}
		}
	}

	/**
	 * Clears paths and drops every level array, pooled actor and template; update and paint read
	 * these arrays, so a new level has to be loaded before they run again.
	 */
	public void releaseLevel() {
		if (entities != null) {
			for (int i = 0; i < entities.length; i++) {
				if (entities[i] != null) {
					entities[i].clearPath();
				}
				entities[i] = null;
			}
			entities = null;
		}
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].clearPath();
				}
				players[i] = null;
			}
			players = null;
		}
		if (tileGrid != null) {
			for (int i = 0; i < tileGrid.length; i++) {
				tileGrid[i] = null;
			}
			tileGrid = null;
		}
		if (mapView != null) {
			mapView.release();
			mapView = null;
		}
		if (actorPool != null) {
			// Only the first actorCount entries of the pool are ever filled.
			for (int i = 0; i < actorCount; i++) {
				if (actorPool[i] != null) {
					actorPool[i].clearPath();
				}
				actorPool[i] = null;
			}
			actorPool = null;
		}
		if (districtTiles != null) {
			for (int i = 0; i < districtTiles.length; i++) {
				districtTiles[i] = null;
			}
			districtTiles = null;
		}
		// The helpers release their own sprites and arrays before the engine drops its sprite and
		// template fields.
		phaseController.releaseSprites();
		miniGame.releaseArrays();
		sharePrice = null;
		shareTotals = null;
		sharePriceDelta = null;
		releaseSprites();
		releaseSpriteSets();
		releaseTemplateActors();
	}

	/**
	 * Records previousPhase, restarts phaseTimer and does the entry work of the new phase; phases
	 * not listed only change the number.
	 */
	public void setPhase(int newPhase) {
		phaseTimer = 0;
		previousPhase = phase;
		phase = newPhase;
		switch (newPhase) {
			case 2:
			case 4:
			case 5:
			case 6:
			case 12:
			case 13:
			case 14:
			case 16:
				// Map selection phases: pageIndex 0 makes handleTradeSelection begin with the
				// player's own tile, and openCellMenu puts the cursor on the focused cell and
				// makes it the camera target.
				pageIndex = 0;
				hud.changeState(10);
				openCellMenu();
				break;
			case 3:
				hud.changeState(15);
				openCellMenu();
				break;
			// Phase 7 also restores visibleRows to pageSize, then runs phase 8's reset of the list
			// cursor, top row and slide timer.
			case 7:
				tileIndex = 0;
				scrollOffset = 0;
				visibleRows = pageSize;
				menuRowCount = 7;
				// falls through
			case 8:
				scrollTimer = 0;
				tileIndex = 0;
				scrollOffset = 0;
				menuRowCount = 7;
				break;
			case 11:
				// The turn advance is handed to phaseController, whose update then runs each frame
				// while phase is 11.
				phaseController.advanceTurn();
				break;
			case 15:
				// miniGame is loaded with currentDistrict and 0, then updated and painted each
				// frame while phase is 15.
				miniGame.load(currentDistrict, 0);
				break;
			case 17:
				hud.changeState(17);
				break;
			default:
				break;
		}
	}

	/**
	 * Loads one of six sprite sets by id 0 to 5; any other id loads nothing.
	 */
	public void loadSpriteSet(int id) {
		switch (id) {
			case 0:
				imageSetBuilding = SpriteSet.load(24, 0);
				break;
			case 1:
				imageSetSelect = SpriteSet.load(25, 0);
				break;
			case 2:
				imageSetTool = SpriteSet.load(18, 0);
				break;
			case 3:
				toolSprite = SpriteSet.load(26, 0);
				break;
			case 4:
				imageSetAux = SpriteSet.load(21, 0);
				break;
			case 5:
				imageSetMarker = SpriteSet.load(31, 0);
				break;
			default:
				break;
		}
	}

	public void releaseSpriteSets() {
		imageSetBuilding = null;
		imageSetSelect = null;
		imageSetTool = null;
		imageSetCursor = null;
		imageSetIcon = null;
		imageSetMarker = null;
		imageSetAux = null;
	}

	/**
	 * Creates the actors used as templates or single overlays; tradeDialog and loadPauseCheck are
	 * copied by addActor when spawnActor needs a type 23 or 27 actor.
	 */
	public void loadTemplateActor(int id) {
		switch (id) {
			case 0:
				hoverTile = (Roamer) Actor.create(19, SpriteSet.load(19, 0));
				break;
			case 1:
				cursorSprite = Actor.create(22, SpriteSet.load(22, 0));
				break;
			case 2:
				loadPauseCheck = Actor.create(27, SpriteSet.load(27, 0));
				break;
			case 3:
				tradeDialog = Actor.create(23, SpriteSet.load(23, 0));
				break;
			case 4:
				// dialogBox starts on action 13 with looping off.
				dialogBox = Actor.create(18, SpriteSet.load(18, 0));
				dialogBox.setAction(13, true);
				dialogBox.looping = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Clears each template's path before dropping it; a template that was never loaded is just
	 * left null.
	 */
	public void releaseTemplateActors() {
		if (hoverTile != null) {
			hoverTile.clearPath();
		}
		hoverTile = null;
		if (cursorSprite != null) {
			cursorSprite.clearPath();
		}
		cursorSprite = null;
		if (loadPauseCheck != null) {
			loadPauseCheck.clearPath();
		}
		loadPauseCheck = null;
		if (tradeDialog != null) {
			tradeDialog.clearPath();
		}
		tradeDialog = null;
		if (dialogBox != null) {
			dialogBox.clearPath();
		}
		dialogBox = null;
	}

	/**
	 * Loads one of three sprites by id 0 to 2; paintInfo and paintPriceChange also load fontSheet
	 * on demand when it is null.
	 */
	public void loadSprite(int id) {
		switch (id) {
			case 0:
				fontSheet = Sprite.load(18, 0);
				break;
			case 1:
				saveSlot = Sprite.load(26, 0);
				break;
			case 2:
				hasEnemyOnTile = Sprite.load(29, 0);
				break;
			default:
				break;
		}
	}

	public void releaseSprites() {
		fontSheet = null;
		hasEnemyOnTile = null;
	}

	/**
	 * Reads /strings.bin as a short count followed by that many strings in DataInputStream.readUTF
	 * format; dialog ids index this table. On any exception the stack trace is printed and
	 * stringTable keeps whatever had been assigned.
	 */
	public static void loadStrings() {
		try {
			// The leading slash makes the resource path absolute, so the class the lookup is made
			// on does not matter.
			DataInputStream stream = new DataInputStream("/strings.bin".getClass().getResourceAsStream("/strings.bin"));
			short count = stream.readShort();
			stringTable = new String[count];
			for (int i = 0; i < count; i++) {
				stringTable[i] = stream.readUTF();
			}
			stream.close();
			stream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a 240 by 270 map view for the map id and reads its pixel size, which the camera code
	 * clamps against.
	 */
	public void loadMap(int mapId) {
		mapView = new TileMap(240, 270);
		mapView.load(mapId);
		mapWidthPx = mapView.getWidth();
		mapHeightPx = mapView.getHeight();
	}

	/**
	 * The first call allocates both player arrays and zeroes the visible count; each call then
	 * creates one player in the first free slot, with playerOrder[slot] choosing its sprite set,
	 * tier and name. When all slots are taken nothing is added.
	 */
	public void addPlayer(int slot) {
		if (players == null) {
			players = new Faction[playerCount];
			sortedPlayers = new Faction[playerCount];
			loadLevelRecord = 0;
		}
		SpriteSet set = SpriteSet.load(0 + playerOrder[slot], 0);
		for (int i = 0; i < playerCount; i++) {
			if (players[i] == null) {
				players[i] = (Faction) Actor.create(0 + playerOrder[slot], set);
				players[i].tier = playerOrder[slot];
				players[i].label = playerNames[playerOrder[slot]];
				return;
			}
		}
	}

	/**
	 * Reads /scene.bin: a byte count, that many int offsets, then per scene a block that starts
	 * with a length byte and that many skipped bytes, followed by map size, tile size, map offset
	 * and the entity list. Offsets count from the end of the offset table, so scene 0 is read
	 * right away and scene 2 first skips offsets[1] bytes.
	 */
	public void loadScene(int sceneId) {
		try {
			DataInputStream stream = new DataInputStream("/scene.bin".getClass().getResourceAsStream("/scene.bin"));
			byte count = stream.readByte();
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = stream.readInt();
			}
			if (sceneId > 0) {
				stream.skip(offsets[sceneId - 1]);
			}
			stream.skipBytes(stream.readByte());
			mapWidth = stream.readShort();
			mapHeight = stream.readShort();
			tileWidth = stream.readByte();
			tileHeight = stream.readByte();
			mapOffsetX = stream.readShort();
			mapOffsetY = stream.readShort();
			// sceneId also indexes districtNames, so it must lie in 0 to 7.
			districtCount = districtNames[sceneId].length;
			loadEntities(stream);
			stream.close();
		} catch (IOException e) {
			// Only IOException is caught; the fields keep whatever was read before it.
			e.printStackTrace();
		}
	}

	/**
	 * Reads a short count, then for each entity a type byte plus 10 (a stored 0 gives type 10),
	 * creates it with the cached sprite set of that type, lets it read its own data and spawns it
	 * at the action and cell it read. sortedEntities is sized to match.
	 */
	public void loadEntities(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		selectedTower = count;
		entities = new MapEntity[count];
		sortedEntities = null;
		sortedEntities = new MapEntity[count];
		for (int i = 0; i < count; i++) {
			int type = stream.readByte() + 10;
			entities[i] = (MapEntity) Actor.create(type, SpriteSet.getCached(type));
			entities[i].load(stream);
			entities[i].spawnAt(entities[i].action, entities[i].column, entities[i].row);
		}
	}

	/**
	 * With the pause menu open, the scene is drawn once under a full-screen quad when
	 * redrawPending is set, and only the menu on later frames. Otherwise the phase picks the
	 * layers, and at most one dialog is drawn on top, in the same priority update uses.
	 */
	public void paint(Graphics g) {
		if (menuOpen) {
			if (redrawPending) {
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				g.setClip(0, 0, 240, 320);
				// Corners (0,0), (240,0), (240,320) and (0,320): the whole screen.
				setPolygon(0, 240, 240, 0, 0, 0, 320, 320);
				GameScreen.directGraphics.fillPolygon(polygonX, 0, polygonY, 0, 4, -1442840576);
				redrawPending = false;
			}
			paintPauseMenu(g);
			return;
		}
		switch (phase) {
			case 0:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				// In phase 0 the hud panel is drawn only while TradeScreen.state is 0.
				if (TradeScreen.state == 0) {
					hud.paint(g);
				}
				break;
			case 1:
				paintIdle(g);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 12:
			case 13:
			case 14:
			case 16:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				hud.paint(g);
				break;
			case 7:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				paintBuildingList(g);
				break;
			case 8:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				paintBuildingList(g);
				break;
			case 11:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				phaseController.paint(g);
				break;
			case 15:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				g.setClip(0, 0, 240, 320);
				setPolygon(0, 240, 240, 0, 0, 0, 320, 320);
				GameScreen.directGraphics.fillPolygon(polygonX, 0, polygonY, 0, 4, -1442840576);
				miniGame.paint(g);
				break;
			case 17:
				paintIdle(g);
				break;
			default:
				break;
		}
		// messageActive, confirmActive and promptActive mark yes/no, information and prompt boxes;
		// the first one set is the one drawn.
		if (messageActive) {
			paintConfirm(g);
		} else if (confirmActive) {
			paintInfo(g);
		} else if (promptActive) {
			paintPrompt(g);
		}
	}

	public void paintMap(Graphics g) {
		mapView.draw(g);
	}

	/**
	 * Draws in layers: sorted entities, the cursor, sorted players, pooled effects, then hoverTile
	 * on top. Shifting by 10 turns the fixed-point camera into pixels.
	 */
	public void paintActors(Graphics g) {
		int viewX = cameraX >> 10;
		int viewY = cameraY >> 10;
		for (int i = 0; i < entityCount; i++) {
			Actor actor = sortedEntities[i];
			if (actor != null && actor.enabled && actor.onScreen) {
				actor.paint(g, viewX, viewY);
				actor.advanceFrame();
			}
		}
		if (cursorSprite != null && cursorSprite.enabled) {
			cursorSprite.paint(g, viewX, viewY);
			cursorSprite.advanceFrame();
		}
		for (int i = 0; i < loadLevelRecord; i++) {
			Actor actor = sortedPlayers[i];
			if (actor != null && actor.enabled) {
				if (actor.onScreen) {
					actor.paint(g, viewX, viewY);
				}
				// Pinned players and players in phase 5 animate only when the camera is at rest or
				// the focused sprite is moving; other players animate every frame, even off
				// screen.
				if (!((Faction) actor).pinned && ((Faction) actor).phase != 5) {
					actor.advanceFrame();
				} else if (!cameraMoving || focusedSprite.speedX != 0 || focusedSprite.speedY != 0) {
					actor.advanceFrame();
				}
			}
		}
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actorPool[i];
			if (actor != null && actor.enabled) {
				// Type 23 effects with actions 6 to 9 always animate; every other pooled actor is
				// drawn and animated only on screen and when the camera is at rest or following a
				// moving sprite.
				if (actor.type == 23 && actor.action >= 6 && actor.action <= 9) {
					if (actor.onScreen) {
						actor.paint(g, viewX, viewY);
					}
					actor.advanceFrame();
				} else if ((!cameraMoving || focusedSprite.speedX != 0 || focusedSprite.speedY != 0) && actor.onScreen) {
					actor.paint(g, viewX, viewY);
					actor.advanceFrame();
				}
			}
		}
		if (hoverTile != null && hoverTile.enabled) {
			hoverTile.paint(g, viewX, viewY);
			hoverTile.advanceFrame();
		}
	}

	/**
	 * A panel 128 wide at x 56 sits centred on the 240-pixel screen; with menuHeight 120 its top
	 * is at (320 - 120) / 2 = 100, and rows sit 20 pixels apart from y + 10.
	 */
	public void paintPauseMenu(Graphics g) {
		int x = 56;
		int y = (320 - menuHeight) / 2;
		drawPanel(g, x, y, 128, menuHeight);
		for (int i = 0; i < menuItems.length; i++) {
			if (i == menuCursor) {
				g.setColor(16776960);
				g.drawString(menuItems[i], x + 64, y + 10 + i * 20, Graphics.TOP | Graphics.HCENTER);
			} else if (i == menuItems.length - 1 && !menuEnabled) {
				g.setColor(13421511);
				g.drawString(menuItems[i], x + 64, y + 10 + i * 20, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(12582133);
				g.drawString(menuItems[i], x + 64, y + 10 + i * 20, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The cursor is drawn 38 pixels right of the row centre and 9 below the row top.
		drawCursor(g, x + 64 + 38, y + 10 + menuCursor * 20 + 9);
	}

	/**
	 * Key 1 moves up and key 16 down, both wrapping; when menuEnabled is false the last item is
	 * out of reach, so up from 0 lands on index 3 and down from 3 wraps to 0.
	 */
	public void handlePauseMenu() {
		if (GameScreen.isPressedNow(1)) {
			if (--menuCursor < 0) {
				menuCursor = menuEnabled ? menuItems.length - 1 : menuItems.length - 2;
			}
		} else if (GameScreen.isPressedNow(16)) {
			if (++menuCursor >= menuItems.length - (menuEnabled ? 0 : 1)) {
				menuCursor = 0;
			}
		} else if (!GameScreen.isPressedNow(256) && !GameScreen.isConfirmPressed()) {
			if (GameScreen.isCancelPressed()) {
				menuOpen = false;
			}
		} else {
			switch (menuCursor) {
				case 0:
					menuOpen = false;
					redrawPending = true;
					// Item 0 resumes play, asks for a redraw and restarts sound currentSoundIndex.
					findBuyable.midlet.playSound(GameMIDlet.currentSoundIndex, -1);
					break;
				case 1:
					findBuyable.setScene(1);
					GameScreen.yesSelected = true;
					redrawPending = true;
					break;
				case 2:
					findBuyable.setScene(4);
					redrawPending = true;
					break;
				case 3:
					menuOpen = false;
					// Item 3 asks dialog 1000 and item 4 asks dialog 63; cameraPanning keeps the
					// menu from reopening until that dialog's handler clears it.
					enqueueCommand(1000, 0, 30, 160, 180);
					findBuyable.ready = true;
					cameraPanning = true;
					break;
				case 4:
					menuOpen = false;
					cameraPanning = true;
					enqueueCommand(63, 0, 30, 160, 180);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * With TradeScreen.state 0 the scene is drawn every frame; in any other state it is drawn once
	 * under a full-screen quad when redrawPending is set, and only the hud panel afterwards.
	 */
	public void paintIdle(Graphics g) {
		switch (TradeScreen.state) {
			case 0:
				paintMap(g);
				paintActors(g);
				sceneRenderer.paintHud(g);
				hud.paint(g);
				break;
			default:
				if (redrawPending) {
					paintMap(g);
					paintActors(g);
					sceneRenderer.paintHud(g);
					g.setClip(0, 0, 240, 320);
					setPolygon(0, 240, 240, 0, 0, 0, 320, 320);
					GameScreen.directGraphics.fillPolygon(polygonX, 0, polygonY, 0, 4, -1442840576);
					redrawPending = false;
				}
				hud.paint(g);
				break;
		}
	}

	/**
	 * phaseTimer counts frames and drives blinking text and the cursor animation. A frame then
	 * goes to the first of: opening the pause menu, the open menu, an open dialog, opening the
	 * next queued dialog, or the current phase.
	 */
	public void update() {
		phaseTimer++;
		pauseCheck: {
			// Key 4096 opens the menu unless a menu dialog is pending, the menu is already open,
			// phase 1 shows a hud state other than 0, or the phase is 15 or 17; those cases go on
			// to normal handling.
			if (!cameraPanning && GameScreen.isPressedNow(4096) && !menuOpen) {
				if (phase == 1 && TradeScreen.state != 0) {
					break pauseCheck;
				}
				if (phase != 17 && phase != 15) {
					menuOpen = true;
					redrawPending = true;
					menuCursor = 0;
					// The last menu item is offered only on player 0's turn in phase 1 with hud
					// state 0; the frame that opens the menu does nothing else.
					if (currentPlayerIndex == 0 && phase == 1 && TradeScreen.state == 0) {
						menuEnabled = true;
						return;
					}
					menuEnabled = false;
					return;
				}
			}
		}
		// Stays true through the phase handler unless enqueueCommand clears it.
		inputLocked = true;
		if (menuOpen) {
			handlePauseMenu();
			inputLocked = false;
			return;
		}
		if (messageActive) {
			handleConfirm();
			inputLocked = false;
			return;
		}
		if (confirmActive) {
			handleInfo();
			inputLocked = false;
			return;
		}
		if (promptActive) {
			handlePrompt();
			inputLocked = false;
			return;
		}
		// A dialog opened this frame ends the frame, so its first input comes on the next one.
		if (popCommand()) {
			return;
		}
		switch (phase) {
			case 0:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateWithPlayer();
				break;
			case 1:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateWithPlayer();
				hud.update();
				break;
			case 2:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleMoveSelection();
				break;
			case 3:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleBuildSelection();
				break;
			case 4:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleTradeSelection();
				break;
			case 5:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleAuctionSelection();
				break;
			case 6:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleUpgradeSelection();
				break;
			case 7:
				handleStoreList();
				break;
			case 8:
				handleStoreConfirm();
				break;
			case 11:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				phaseController.update();
				break;
			case 12:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleCardTargetSelection();
				break;
			case 13:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleMoveTargetSelection();
				break;
			case 14:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleInfoSelection();
				break;
			case 15:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				miniGame.update();
				break;
			case 16:
				followCamera(focusedSprite, mapWidthPx, mapHeightPx);
				updateActors();
				handleMortgageSelection();
				break;
			case 17:
				handleSummary();
				break;
			default:
				break;
		}
	}

	/**
	 * World update for the selection and other non-walking phases. While hoverTile is busy (action
	 * above 0 with time left, or action 7) nothing else moves this frame; entities only update
	 * their position, and of the pooled effects only type 23 with actions 6 to 9 runs.
	 */
	public void updateActors() {
		if (hoverTile.enabled) {
			hoverTile.updatePosition();
			hoverTile.handleEvent();
			if (hoverTile.action > 0 && hoverTile.timer > 0 || hoverTile.action == 7) {
				return;
			}
		}
		for (int i = 0; i < selectedTower; i++) {
			Actor actor = entities[i];
			if (actor != null && actor.enabled) {
				actor.updatePosition();
			}
		}
		sortEntities();
		for (int i = 0; i < playerCount; i++) {
			Actor actor = players[i];
			if (actor != null && actor.enabled && ((Faction) actor).ownerId == currentPlayerIndex) {
				actor.updatePosition();
			} else if (actor != null && actor.enabled) {
				actor.updatePosition();
			}
		}
		sortPlayers();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actorPool[i];
			if (actor != null && actor.enabled && actor.type == 23 && actor.action >= 6 && actor.action <= 9) {
				actor.updatePosition();
				actor.handleEvent();
			}
		}
	}

	/**
	 * Update for phases 0 and 1. While the camera is still panning toward a stationary target it
	 * falls back to updateActors, so entity events wait. canAct is 0 while canEndTurn is false,
	 * which holds every player but not entities or effects.
	 */
	public void updateWithPlayer() {
		if (cameraMoving && focusedSprite.speedX == 0 && focusedSprite.speedY == 0) {
			updateActors();
			return;
		}
		int canAct = 1;
		if (hoverTile.enabled) {
			hoverTile.updatePosition();
			hoverTile.handleEvent();
			if (!canEndTurn()) {
				canAct = 0;
			}
		}
		for (int i = 0; i < selectedTower; i++) {
			Actor actor = entities[i];
			if (actor != null && actor.enabled) {
				actor.updatePosition();
				actor.handleEvent();
			}
		}
		sortEntities();
		for (int i = 0; i < playerCount; i++) {
			Actor actor = players[i];
			// Slot 0 runs Faction.tick while every other slot runs handleEvent.
			if (actor != null && actor.enabled && i == 0 && canAct != 0) {
				actor.updatePosition();
				((Faction) actor).tick();
			} else if (actor != null && actor.enabled && i != 0 && canAct != 0) {
				actor.updatePosition();
				actor.handleEvent();
			}
		}
		sortPlayers();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actorPool[i];
			if (actor != null && actor.enabled) {
				actor.updatePosition();
				actor.handleEvent();
			}
		}
	}

	// insertion sort of visible entities by row
	public void sortEntities() {
		entityCount = 0;
		for (int i = 0; i < selectedTower; i++) {
			Actor actor = entities[i];
			if (actor != null && actor.enabled && actor.onScreen) {
				int pos;
				// The scan stops at the first entry whose row is not smaller, so a new entity with
				// an equal row goes before those already there: rows 3, 5 and a new 5 become 3,
				// new 5, old 5.
				for (pos = 0; pos < entityCount && sortedEntities[pos].row < actor.row; pos++) {
				}
				for (int k = entityCount; k > pos; k--) {
					sortedEntities[k] = sortedEntities[k - 1];
				}
				sortedEntities[pos] = (MapEntity) actor;
				entityCount++;
			}
		}
	}

	// insertion sort of players by vertical position
	public void sortPlayers() {
		// Same insertion as sortEntities keyed on y, over enabled players whether on screen or
		// not; the count goes to loadLevelRecord.
		loadLevelRecord = 0;
		for (int i = 0; i < playerCount; i++) {
			Actor actor = players[i];
			if (actor != null && actor.enabled) {
				int pos;
				for (pos = 0; pos < loadLevelRecord && sortedPlayers[pos].y < actor.y; pos++) {
				}
				for (int k = loadLevelRecord; k > pos; k--) {
					sortedPlayers[k] = sortedPlayers[k - 1];
				}
				sortedPlayers[pos] = (Faction) actor;
				loadLevelRecord++;
			}
		}
	}

	/**
	 * Jumps the camera to the actor without easing. mapWidthPx - 240 << 10 means (mapWidthPx -
	 * 240) << 10, so a 480-pixel map gives viewOffsetX 61440 (60 pixels); cameraX 204800 (200
	 * pixels) then gives targetX 102400 + 61440 = 163840, 160 pixels, inside the 0 to 239 clamp
	 * range. width and height are the map size used for clamping.
	 */
	public final void centerCamera(Actor actor, int width, int height) {
		viewOffsetX = (mapWidthPx - 240 << 10) / 4;
		viewOffsetY = (mapHeightPx - 320 << 10) / 4;
		cameraLocked = false;
		cameraX = actor.screenX(zoomMinX);
		targetX = cameraX / 2 + viewOffsetX;
		cameraY = actor.screenY(zoomMinY);
		targetY = cameraY / 2 + viewOffsetY;
		scrollDeltaY = 0;
		scrollDeltaX = 0;
		clampCamera(width, height);
	}

	/**
	 * Moves the camera toward the actor, or the saved point when locked, by at most 20 pixels
	 * across and 10 down per frame, snapping once closer. From cameraX 0 toward 50 pixels (51200)
	 * it steps to 20480, then 40960, then snaps to 51200. cameraMoving reports whether a step was
	 * taken this frame.
	 */
	public final void followCamera(Actor actor, int width, int height) {
		int goalX;
		int goalY;
		if (cameraLocked) {
			goalX = this.savedX;
			goalY = this.savedY;
		} else {
			goalX = actor.screenX(zoomMinX);
			goalY = actor.screenY(zoomMinY);
		}
		scrollDeltaY = 0;
		scrollDeltaX = 0;
		if (cameraX < goalX) {
			if (goalX - cameraX > 20480) {
				scrollDeltaX = 20480;
			} else {
				cameraX = goalX;
			}
		} else if (cameraX > goalX) {
			if (cameraX - goalX > 20480) {
				scrollDeltaX = -20480;
			} else {
				cameraX = goalX;
			}
		}
		if (cameraY < goalY) {
			if (goalY - cameraY > 10240) {
				scrollDeltaY = 10240;
			} else {
				cameraY = goalY;
			}
		} else if (cameraY > goalY) {
			if (cameraY - goalY > 10240) {
				scrollDeltaY = -10240;
			} else {
				cameraY = goalY;
			}
		}
		if (scrollDeltaX == 0 && scrollDeltaY == 0) {
			cameraMoving = false;
		} else {
			cameraMoving = true;
		}
		cameraX += scrollDeltaX;
		cameraY += scrollDeltaY;
		targetX = cameraX / 2 + viewOffsetX;
		targetY = cameraY / 2 + viewOffsetY;
		clampCamera(width, height);
	}

	/**
	 * Drops the fractional bits of cameraX and cameraY and clamps the scroll to 0 .. width - 241
	 * and 0 .. height - 321 pixels before passing it to mapView; a map no larger than the screen
	 * gives 0. For width 480 the largest scroll is 239.
	 */
	private final void clampCamera(int width, int height) {
		int camX = cameraX >> 10;
		int camY = cameraY >> 10;
		int viewX = targetX >> 10;
		int viewY = targetY >> 10;
		int clampedX = Math.max(Math.min(viewX, width - 240 - 1), 0);
		int clampedY = Math.max(Math.min(viewY, height - 320 - 1), 0);
		mapView.setCamera(clampedX, clampedY);
		cameraX = camX << 10;
		cameraY = camY << 10;
		targetX = clampedX << 10;
		targetY = clampedY << 10;
	}

	/**
	 * No bounds check: column and row must lie inside the grid.
	 */
	public static MapEntity tileAt(int column, int row) {
		if (tileGrid[row][column] == -1) {
			return null;
		}
		return entities[tileGrid[row][column]];
	}

	/**
	 * -1 means no entity and gives null.
	 */
	public static MapEntity entityAt(int index) {
		if (index != -1) {
			return entities[index];
		}
		return null;
	}

	public static void refreshEntities() {
		for (int i = 0; i < selectedTower; i++) {
			if (entities[i] != null) {
				entities[i].updateNeighbors();
			}
		}
	}

	/**
	 * Puts hoverTile 71680 (70 pixels) above the current player, enters phase 0 and shows hud
	 * state 0.
	 */
	public void startDiceRoll() {
		focusedSprite = currentPlayer;
		hoverTile.setPosition(currentPlayer.x, currentPlayer.y - 71680);
		setPhase(0);
		hud.enterState(0, false);
	}

	public static int getGold() {
		return goldAmount;
	}

	/**
	 * pushRoute decides the direction: true decrements goldAmount and clears reversed, false
	 * increments it and sets reversed. The count is passed to spawn, hoverTile is hidden when that
	 * leaves its action at 0, and it is placed 30 pixels (30720) right of and below the camera
	 * point.
	 */
	public void stepRoamer(int direction) {
		if (roamerStepsBack(direction)) {
			currentPlayer.reversed = false;
			goldAmount--;
			hoverTile.spawn(goldAmount, 0, 0, false, false);
		} else {
			currentPlayer.reversed = true;
			goldAmount++;
			hoverTile.spawn(goldAmount, 0, 0, false, false);
		}
		if (hoverTile.action == 0) {
			hoverTile.enabled = false;
		} else {
			hoverTile.enabled = true;
		}
		hoverTile.x = cameraX + 30720;
		hoverTile.y = cameraY + 30720;
	}

	public static boolean roamerStepsBack(int direction) {
		return hoverTile.pushRoute(direction);
	}

	/**
	 * False while hoverTile is mid-action (action above 0 with timer left) or in action 7;
	 * updateWithPlayer holds the players and updateActors the whole world in that case.
	 */
	public static boolean canEndTurn() {
		return (hoverTile.action <= 0 || hoverTile.timer <= 0) && hoverTile.action != 7;
	}

	/**
	 * Places the cursor on the focused sprite's cell with action 0 and makes it the camera target;
	 * the selection handlers move it from there.
	 */
	public void openCellMenu() {
		cursorSprite.enabled = true;
		cursorSprite.spawnAt(0, focusedSprite.column, focusedSprite.row);
		focusedSprite = cursorSprite;
	}

	/**
	 * Cursor movement shared by the selection phases, here limited to player 0. Odd rows sit half
	 * a tile right, so a diagonal step changes the column on one parity only: up-left from (3, 4)
	 * goes to (2, 3), up-left from (3, 3) goes to (3, 2). Cancel hides the cursor, restores a
	 * stopped hoverTile and returns to phase 1 with hud cursor 3.
	 */
	public void handleMoveSelection() {
		if (currentPlayerIndex != 0) {
			return;
		}
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isCancelPressed()) {
			cursorSprite.enabled = false;
			focusedSprite = currentPlayer;
			if (hoverTile.stopped) {
				hoverTile.enabled = true;
			}
			setPhase(1);
			hud.enterState(0, true);
			hud.cursor = 3;
			return;
		}
		// The cursor is clamped to the grid after each step so it never leaves the map.
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		// Pixel position in fixed point: (column * tileWidth + mapOffsetX + half a tile on odd
		// rows) << 10 and (row * tileHeight / 2 + mapOffsetY) << 10. With tileWidth 40, tileHeight
		// 20 and zero offsets, cell (2, 3) gives x 100 and y 30 pixels.
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Same cursor steps as handleMoveSelection, each one restarting TradeScreen.timer. Key 256 on
	 * the player's own type 10 tile, or own Building of buildingType 7, opens hud state 16 for it
	 * and makes it the camera target and cachedUnit. Cancel settles only if canBuyNow allows;
	 * otherwise the cursor stays.
	 */
	public void handleBuildSelection() {
		if (currentPlayerIndex != 0) {
			return;
		}
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
			TradeScreen.timer = 0;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
			TradeScreen.timer = 0;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
			TradeScreen.timer = 0;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
			TradeScreen.timer = 0;
		} else if (GameScreen.isPressedNow(256)) {
			Actor target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target != null) {
				if (target.type == 10) {
					Bet bet = (Bet) target;
					if (bet.owner == currentPlayer.ownerId) {
						setPhase(1);
						bet.getRemaining();
						hud.changeState(16);
						currentPlayer.cachedUnit = bet;
						focusedSprite = bet;
						cursorSprite.enabled = false;
					}
				} else if (target.type == 12) {
					Building building = (Building) target;
					if (building.owner == currentPlayer.ownerId && building.buildingType == 7) {
						setPhase(1);
						building.getRemaining();
						hud.changeState(16);
						currentPlayer.cachedUnit = building;
						focusedSprite = building;
						cursorSprite.enabled = false;
					}
				}
			}
		} else if (GameScreen.isCancelPressed()) {
			if (currentPlayer.canBuyNow()) {
				currentPlayer.settle();
			}
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Two-step pick driven by pageIndex: first the player's own tile, which becomes
	 * pendingTileSource and queues dialog 33, then a tile held by another player whose owner is
	 * not 4, which opens hud state 9 for the trade. Cancel returns to phase 1 with hud cursor 2.
	 */
	public void handleTradeSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			Actor target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			if (pageIndex == 0) {
				// pick own property first
				if ((target.type == 10 || target.type == 12) && ((Bet) target).owner == currentPlayer.ownerId) {
					pendingTileSource = (Bet) target;
					pageIndex = 1;
					enqueueCommand(33, 1, 30, 160, 180);
				}
			} else if ((target.type == 10 || target.type == 12) && ((Bet) target).owner != currentPlayer.ownerId
					&& ((Bet) target).owner != 4) {
				tradeTarget = (Bet) target;
				setPhase(1);
				hud.changeState(9);
			}
		} else if (GameScreen.isCancelPressed()) {
			cursorSprite.enabled = false;
			focusedSprite = currentPlayer;
			if (hoverTile.stopped) {
				hoverTile.enabled = true;
			}
			setPhase(1);
			hud.enterState(0, true);
			hud.cursor = 2;
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Accepts only the player's own type 12 tile: mode 0, the tile as selectedUnit, then phase 8
	 * shows the building list. Cancel returns to phase 1 with hud cursor 2.
	 */
	public void handleMortgageSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			Actor target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			if (target.type == 12 && ((Bet) target).owner == currentPlayer.ownerId) {
				currentPlayer.mode = 0;
				currentPlayer.selectedUnit = (Bet) target;
				getInstance().setPhase(8);
			}
		} else if (GameScreen.isCancelPressed()) {
			cursorSprite.enabled = false;
			focusedSprite = currentPlayer;
			if (hoverTile.stopped) {
				hoverTile.enabled = true;
			}
			setPhase(1);
			hud.enterState(0, true);
			hud.cursor = 2;
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Key 256 asks yes/no dialog 54 on the player's own tile and shows information 10 on any
	 * other; a yes to 54 sells the tile. Cancel leaves only when currentPlayer.waiting is set or
	 * selectedValue is 11; with 15 the cursor stays the camera target, otherwise the cursor stays
	 * visible while the camera returns to the player.
	 */
	public void handleAuctionSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			Actor target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			if (target.type != 10 && target.type != 12 || ((Bet) target).owner != currentPlayer.ownerId) {
				enqueueCommand(10, 1, 30, 160, 180);
			} else {
				enqueueCommand(54, 0, 30, 160, 180);
			}
		} else if (GameScreen.isCancelPressed()) {
			cursorSprite.enabled = false;
			focusedSprite = currentPlayer;
			if (currentPlayer.waiting) {
				currentPlayer.settle();
			} else if (phaseController.selectedValue == 11) {
				currentPlayer.settle();
			} else if (phaseController.selectedValue == 15) {
				cursorSprite.enabled = true;
				focusedSprite = cursorSprite;
			} else {
				cursorSprite.enabled = true;
			}
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Checks whether the player can pay for the tile under the cursor, with funds = gold +
	 * stockValue. Modes 0 and 1 need value and value + 200 and owner 4; modes 2 and 3 need 4 and 5
	 * times value, so value 1000 in mode 2 needs 4000. Type 10 asks 51 in modes 0 and 1 and 53 in
	 * 2 and 3, type 12 asks 52; a failed check shows 7 and returns before selectedUnit is set.
	 */
	public void handleUpgradeSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			Actor target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			if (target.type == 10) {
				int funds = currentPlayer.gold + currentPlayer.stockValue;
				switch (currentPlayer.mode) {
					case 0:
						if (funds >= ((Bet) target).value && ((Bet) target).owner == 4) {
							enqueueCommand(51, 0, 30, 160, 180);
							break;
						}
						enqueueCommand(7, 1, 30, 160, 180);
						return;
					case 1:
						if (funds >= ((Bet) target).value + 200 && ((Bet) target).owner == 4) {
							enqueueCommand(51, 0, 30, 160, 180);
							break;
						}
						enqueueCommand(7, 1, 30, 160, 180);
						return;
					case 2:
						if (funds < ((Bet) target).value * 4) {
							enqueueCommand(7, 1, 30, 160, 180);
							return;
						}
						enqueueCommand(53, 0, 30, 160, 180);
						break;
					case 3:
						if (funds < ((Bet) target).value * 5) {
							enqueueCommand(7, 1, 30, 160, 180);
							return;
						}
						enqueueCommand(53, 0, 30, 160, 180);
						break;
					default:
						enqueueCommand(7, 1, 30, 160, 180);
						break;
				}
				currentPlayer.selectedUnit = (Bet) target;
			} else if (target.type == 12) {
				int funds = currentPlayer.gold + currentPlayer.stockValue;
				switch (currentPlayer.mode) {
					case 0:
						if (funds >= ((Building) target).value && ((Building) target).owner == 4) {
							enqueueCommand(52, 0, 30, 160, 180);
							break;
						}
						enqueueCommand(7, 1, 30, 160, 180);
						return;
					case 1:
						if (funds >= ((Building) target).value + 200 && ((Building) target).owner == 4) {
							enqueueCommand(52, 0, 30, 160, 180);
							break;
						}
						enqueueCommand(7, 1, 30, 160, 180);
						return;
					case 2:
						if (funds < ((Building) target).value * 4) {
							enqueueCommand(7, 1, 30, 160, 180);
							return;
						}
						enqueueCommand(52, 0, 30, 160, 180);
						break;
					case 3:
						if (funds < ((Building) target).value * 5) {
							enqueueCommand(7, 1, 30, 160, 180);
							return;
						}
						enqueueCommand(52, 0, 30, 160, 180);
						break;
					default:
						enqueueCommand(7, 1, 30, 160, 180);
						break;
				}
				currentPlayer.selectedUnit = (Building) target;
			} else {
				enqueueCommand(7, 1, 30, 160, 180);
			}
		} else if (GameScreen.isCancelPressed()) {
			if (currentPlayer.canBuyNow()) {
				currentPlayer.settle();
			}
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * phaseController.selectedValue picks the effect on the chosen tile. 10 raises the player's
	 * own tile by half (1000 to 1500), 13 moves the player to a tile isOccupiedBy accepts, and 18
	 * cuts any non-type-11 tile by two fifths with integer division (1000 to 600, 1001 to 601).
	 * Tolls and appearance are recomputed and phase 0 plays the effect; cancel settles if
	 * canBuyNow allows.
	 */
	public void handleCardTargetSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			MapEntity target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			switch (phaseController.selectedValue) {
				case 10: {
					if (target.type == 11) {
						return;
					}
					Bet bet = (Bet) target;
					if (bet.owner == currentPlayer.ownerId) {
						bet.value += bet.value / 2;
						bet.getValue();
						bet.computeToll();
						bet.getRemaining();
						currentPlayer.setOrders(2, 0, 0, false, true);
						currentPlayer.setSubStep(13);
						// The raise is shown by a type 23 effect with action 2 on the tile.
						spawnActor(23, 2, bet.x, bet.y, 0, 0, false, false, false);
						getInstance().setPhase(0);
					}
					break;
				}
				case 13:
					if (currentPlayer.isOccupiedBy(target)) {
						getInstance().setPhase(0);
						currentPlayer.pendingTarget = target;
						spawnActor(23, 10, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
					}
					break;
				case 18: {
					if (target.type == 11) {
						return;
					}
					Bet bet = (Bet) target;
					bet.value -= bet.value * 2 / 5;
					bet.getValue();
					bet.computeToll();
					bet.getRemaining();
					if (bet.owner == currentPlayer.ownerId) {
						currentPlayer.setOrders(4, 0, 0, false, true);
						currentPlayer.setSubStep(13);
					} else {
						currentPlayer.setOrders(2, 0, 0, false, true);
						currentPlayer.setSubStep(13);
					}
					getInstance().setPhase(0);
					break;
				}
				default:
					break;
			}
		} else if (GameScreen.isCancelPressed()) {
			if (currentPlayer.canBuyNow()) {
				currentPlayer.settle();
			}
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Where the player may jump depends on its focus tile: on a type 11 tile with action 7, or
	 * with selectedValue 13, the target must pass isOccupiedBy; with selectedValue 36, or on a
	 * type 12 tile, any tile is taken. Each accepted choice sets pendingTarget, puts the camera
	 * back on the player and spawns effect action 16 in phase 0.
	 */
	public void handleMoveTargetSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			MapEntity target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			if (currentPlayer.focus.type == 11) {
				if (currentPlayer.focus.action == 7) {
					if (currentPlayer.isOccupiedBy(target)) {
						getInstance().setPhase(0);
						currentPlayer.pendingTarget = target;
						focusedSprite = currentPlayer;
						spawnActor(23, 16, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
					}
				} else {
					switch (phaseController.selectedValue) {
						case 13:
							if (currentPlayer.isOccupiedBy(target)) {
								getInstance().setPhase(0);
								currentPlayer.pendingTarget = target;
								focusedSprite = currentPlayer;
								spawnActor(23, 16, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
							}
							break;
						case 36:
							getInstance().setPhase(0);
							currentPlayer.pendingTarget = target;
							focusedSprite = currentPlayer;
							spawnActor(23, 16, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
							break;
						default:
							break;
					}
				}
			} else if (currentPlayer.focus.type == 12) {
				getInstance().setPhase(0);
				currentPlayer.pendingTarget = target;
				focusedSprite = currentPlayer;
				spawnActor(23, 16, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
			}
		} else if (GameScreen.isCancelPressed()) {
			if (currentPlayer.canBuyNow()) {
				currentPlayer.settle();
			}
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * scrollTimer rises by 2 a frame to 60; once above 10 the selected row slides left by
	 * scrollTimer - 10, at most 50 pixels, bringing three slot markers in from the right. Panel
	 * height is 18 * (visibleRows + 1) + 24, so 114 for 4 rows, with its top at (320 - 114) / 2 =
	 * 103.
	 */
	public void paintBuildingList(Graphics g) {
		scrollTimer = Math.min(scrollTimer += 2, 60);
		int h = 18 * (visibleRows + 1) + 24;
		int x = 56;
		int y = (320 - h) / 2;
		drawPanel(g, x, y, 128, h);
		g.setClip(x + 4, y + 4, 120, h - 8);
		g.setColor(16777215);
		g.drawString("\u5c06\u571f\u5730\u5efa\u9020\u6210\uff1a", 120, y + 6, Graphics.TOP | Graphics.HCENTER);
		for (int row = 0; row < visibleRows; row++) {
			if (tileIndex - scrollOffset == row) {
				g.setColor(0);
				g.fillRoundRect(x + 3, y + 12 + 18 * (row + 1) - 1, 122, 18, 4, 4);
				g.setColor(16777215);
				g.drawString(Building.typeNames[scrollOffset + row], x + 5 - Math.max(0, scrollTimer - 10),
						y + 12 + 18 * (row + 1), Graphics.TOP | Graphics.LEFT);
				int cost;
				// The shown cost follows the same mode rule as handleUpgradeSelection: base, base
				// + 200, 4 times or 5 times the type cost.
				switch (currentPlayer.mode) {
					case 0:
						cost = Building.typeCosts[scrollOffset + row];
						break;
					case 1:
						cost = Building.typeCosts[scrollOffset + row] + 200;
						break;
					case 2:
						cost = Building.typeCosts[scrollOffset + row] * 4;
						break;
					case 3:
						cost = Building.typeCosts[scrollOffset + row] * 5;
						break;
					default:
						cost = Building.typeCosts[scrollOffset + row];
						break;
				}
				g.drawString(String.valueOf(cost), x + 128 - 5 - Math.max(0, scrollTimer - 10), y + 12 + 18 * (row + 1),
						Graphics.TOP | Graphics.RIGHT);
				g.setColor(0);
				for (int slot = 0; slot < 3; slot++) {
					g.setColor(16777215);
					g.fillRoundRect(x + 128 + 15 * slot - Math.max(0, scrollTimer - 10), y + 12 + 18 * (row + 1) + 3, 12,
							12, 2, 2);
					// On the selected row tileIndex equals scrollOffset + row; the first
					// slotCounts entries are coloured by the owner of the building in that slot,
					// the rest with teamColors[4].
					if (slot < Building.slotCounts[tileIndex]) {
						g.setColor(teamColors[((Building) entityAt(Building.buildingSlots[tileIndex][slot])).owner]);
					} else {
						g.setColor(teamColors[4]);
					}
					g.fillRoundRect(x + 128 + 15 * slot + 2 - Math.max(0, scrollTimer - 10),
							y + 12 + 18 * (row + 1) + 3 + 2, 8, 8, 2, 2);
				}
			} else {
				g.setColor(16777215);
				g.drawString(Building.typeNames[scrollOffset + row], x + 5, y + 12 + 18 * (row + 1),
						Graphics.TOP | Graphics.LEFT);
				int cost;
				switch (currentPlayer.mode) {
					case 0:
						cost = Building.typeCosts[scrollOffset + row];
						break;
					case 1:
						cost = Building.typeCosts[scrollOffset + row] + 200;
						break;
					case 2:
						cost = Building.typeCosts[scrollOffset + row] * 4;
						break;
					case 3:
						cost = Building.typeCosts[scrollOffset + row] * 5;
						break;
					default:
						cost = Building.typeCosts[scrollOffset + row];
						break;
				}
				g.drawString(String.valueOf(cost), x + 128 - 5, y + 12 + 18 * (row + 1), Graphics.TOP | Graphics.RIGHT);
			}
		}
		// Region 92 appears while rows lie above the window and region 93 while rows lie below it.
		if (scrollOffset > 0) {
			fontSheet.draw(g, (240 - fontSheet.getRegionW(92)) / 2, y + 6 + 18, 92);
		}
		if (scrollOffset < menuRowCount - visibleRows) {
			fontSheet.draw(g, (240 - fontSheet.getRegionW(93)) / 2, y + h - 12 + 1, 93);
		}
		paintHudRight(g);
	}

	/**
	 * Up and down keep tileIndex in 0 .. menuRowCount - 1 and move scrollOffset so the selected
	 * row stays visible: with 4 visible rows and top 0, moving to row 4 sets the top to 1. Key 256
	 * asks confirm 64 + tileIndex, whose yes builds type tileIndex + 1.
	 */
	public void handleStoreList() {
		if (GameScreen.isPressedNow(1)) {
			scrollTimer = 0;
			if (--tileIndex < 0) {
				tileIndex = 0;
			}
			if (tileIndex < scrollOffset) {
				scrollOffset = tileIndex;
			}
		} else if (GameScreen.isPressedNow(16)) {
			scrollTimer = 0;
			if (++tileIndex >= menuRowCount) {
				tileIndex = menuRowCount - 1;
			}
			if (scrollOffset + visibleRows - 1 < tileIndex) {
				scrollOffset = tileIndex - visibleRows + 1;
			}
		} else if (GameScreen.isPressedNow(256)) {
			enqueueCommand(64 + tileIndex, 0, 30, 160, 180);
		} else if (GameScreen.isCancelPressed()) {
			// Cancel returns to phase 6 when the focus tile is type 11 or a Building of
			// buildingType 6; otherwise it settles if canBuyNow allows.
			if (currentPlayer.focus.type != 11
					&& (currentPlayer.focus.type != 12 || ((Building) currentPlayer.focus).buildingType != 6)) {
				if (currentPlayer.canBuyNow()) {
					currentPlayer.settle();
				}
			} else {
				getInstance().setPhase(6);
			}
		}
	}

	/**
	 * Same list handling as handleStoreList, used in phase 8; cancel hides the cursor and returns
	 * to phase 1 with hud cursor 2.
	 */
	public void handleStoreConfirm() {
		if (GameScreen.isPressedNow(1)) {
			scrollTimer = 0;
			if (--tileIndex < 0) {
				tileIndex = 0;
			}
			if (tileIndex < scrollOffset) {
				scrollOffset = tileIndex;
			}
		} else if (GameScreen.isPressedNow(16)) {
			scrollTimer = 0;
			if (++tileIndex >= menuRowCount) {
				tileIndex = menuRowCount - 1;
			}
			if (scrollOffset + visibleRows - 1 < tileIndex) {
				scrollOffset = tileIndex - visibleRows + 1;
			}
		} else if (GameScreen.isPressedNow(256)) {
			enqueueCommand(64 + tileIndex, 0, 30, 160, 180);
		} else if (GameScreen.isCancelPressed()) {
			cursorSprite.enabled = false;
			focusedSprite = currentPlayer;
			setPhase(1);
			hud.enterState(0, true);
			hud.cursor = 2;
		}
	}

	/**
	 * Key 256 on the player's own tile stores it as auctionTile and opens hud state 7; cancel
	 * returns to phase 1 with hud cursor 2.
	 */
	public void handleInfoSelection() {
		if (!cursorSprite.enabled) {
			return;
		}
		if (GameScreen.isPressedNow(128) || GameScreen.isPressedNow(1)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(2) || GameScreen.isPressedNow(4)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row--;
		} else if (GameScreen.isPressedNow(8) || GameScreen.isPressedNow(16)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? 0 : 1;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(32) || GameScreen.isPressedNow(64)) {
			cursorSprite.column += cursorSprite.row % 2 == 0 ? -1 : 0;
			cursorSprite.row++;
		} else if (GameScreen.isPressedNow(256)) {
			Actor target = tileAt(cursorSprite.column, cursorSprite.row);
			if (target == null) {
				return;
			}
			if ((target.type == 10 || target.type == 12) && ((Bet) target).owner == currentPlayer.ownerId) {
				currentPlayer.auctionTile = (Bet) target;
				setPhase(1);
				hud.changeState(7);
			}
		} else if (GameScreen.isCancelPressed()) {
			cursorSprite.enabled = false;
			focusedSprite = currentPlayer;
			if (hoverTile.stopped) {
				hoverTile.enabled = true;
			}
			setPhase(1);
			hud.enterState(0, true);
			hud.cursor = 2;
			return;
		}
		cursorSprite.column = Math.max(0, cursorSprite.column);
		cursorSprite.column = Math.min(mapWidth - 1, cursorSprite.column);
		cursorSprite.row = Math.max(0, cursorSprite.row);
		cursorSprite.row = Math.min(mapHeight - 1, cursorSprite.row);
		cursorSprite.x = cursorSprite.column * tileWidth + mapOffsetX + (cursorSprite.row % 2 == 0 ? 0 : tileWidth / 2) << 10;
		cursorSprite.y = cursorSprite.row * tileHeight / 2 + mapOffsetY << 10;
	}

	/**
	 * Phase 17 waits for cancel, then restarts the player and returns to phase 1 with hud state 0.
	 */
	public void handleSummary() {
		if (GameScreen.isCancelPressed()) {
			currentPlayer.restart();
			showSummary = false;
			setPhase(1);
			hud.enterState(0, true);
		}
	}

	/**
	 * Ends a turn. Pending price changes are added before stock values are recomputed, so the
	 * values use the new prices, and the deltas are then cleared. The index moves on, wrapping at
	 * playerCount and skipping retired players, so at least one player must be active; when it
	 * wraps to 0, showSummary is set.
	 */
	public void resetRound() {
		applyTileDeltas();
		for (int i = 0; i < playerCount; i++) {
			players[i].updateStockValue();
		}
		for (int i = 0; i < districtCount; i++) {
			sharePriceDelta[i] = 0;
		}
		hideTileIcons();
		cursorSprite.enabled = false;
		roundTimer = Utils.randomRange(60, 90);
		do {
			currentPlayerIndex++;
			currentPlayerIndex %= playerCount;
			// effects placed by the next player expire when their turn starts
			for (int i = 0; i < selectedTower; i++) {
				if (entities[i].type != 11) {
					Bet bet = (Bet) entities[i];
					if (bet.effectType != -1 && bet.effectOwner == currentPlayerIndex) {
						bet.effectType = -1;
						bet.effectOwner = -1;
					}
				}
			}
		} while (players[currentPlayerIndex].retired);
		focusedSprite = players[currentPlayerIndex];
		currentPlayer = (Faction) focusedSprite;
		currentPlayer.restart();
		if (currentPlayerIndex == 0) {
			showSummary = true;
		}
		hoverTile.enabled = false;
		hoverTile.stopped = false;
		goldAmount = 0;
		refreshActorPositions();
		setPhase(1);
		hud.enterState(0, true);
		HudRenderer.showHud = true;
	}

	/**
	 * Every player other than the current one gets orders 6 and is snapped with the number of
	 * earlier such players on the same cell, so three players waiting on one cell get 0, 1 and 2.
	 */
	public void refreshActorPositions() {
		for (int i = 0; i < playerCount; i++) {
			if (players[i] != currentPlayer) {
				players[i].setOrders(6, 0, 0, true, true);
				int stacked = 0;
				for (int j = 0; j < i; j++) {
					if (players[j] != currentPlayer && players[j].column == players[i].column
							&& players[j].row == players[i].row) {
						stacked++;
					}
				}
				players[i].snapToCell(stacked);
			}
		}
	}

	public static void computeRanks() {
		for (int i = 0; i < playerCount; i++) {
			players[i].computeRank();
		}
	}

	/**
	 * True when any tile has owner 4.
	 */
	public static boolean hasStoreOwned() {
		for (int i = 0; i < selectedTower; i++) {
			if ((entities[i].type == 10 || entities[i].type == 12) && ((Bet) entities[i]).owner == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pays each player amount * stock / shareTotals with integer division: 1000 with 30 of 120
	 * shares gives 250. Returns false without paying when the district has no shares.
	 */
	public static boolean payDividend(int district, int amount) {
		if (shareTotals[district] == 0) {
			return false;
		}
		for (int i = 0; i < playerCount; i++) {
			players[i].addGold(amount * players[i].stock[district] / shareTotals[district]);
		}
		return true;
	}

	/**
	 * Collects a pending change but keeps price + delta at least 1: with price 10, a change of -15
	 * becomes -9. Any nonzero pending change marks the district for checkDirtyTiles.
	 */
	public static void changePrice(int district, int delta) {
		sharePriceDelta[district] += delta;
		if (sharePriceDelta[district] + sharePrice[district] <= 0) {
			sharePriceDelta[district] = (short) (-sharePrice[district] + 1);
		}
		if (sharePriceDelta[district] != 0) {
			tileDirtyFlags[district] = true;
		}
	}

	/**
	 * Writes sharePrice for each district as (sum - sum / n * (n - 4)) / 100, where n is the
	 * district's tile count. Six tiles worth 6000 in total give 6000 - 1000 * 2 = 4000, so the
	 * value is 40. With 4 tiles the value is sum / 100. A district with no tiles would divide by
	 * zero.
	 */
	public static void computeShareTotals() {
		for (int district = 0; district < districtCount; district++) {
			int sum = 0;
			for (int i = 0; i < selectedTower; i++) {
				if (entities[i].type == 10 || entities[i].type == 12) {
					Bet bet = (Bet) entities[i];
					if (bet.slot == district) {
						sum += bet.baseValue;
					}
				}
			}
			sharePrice[district] = (short) ((sum - sum / districtTiles[district].length * (districtTiles[district].length - 4)) / 100);
		}
	}

	/**
	 * Commits the pending changes; resetRound clears them right after.
	 */
	public static void applyTileDeltas() {
		for (int i = 0; i < districtCount; i++) {
			sharePrice[i] += sharePriceDelta[i];
		}
	}

	/**
	 * Adjusts the share total and floors it at 0.
	 */
	public static void addTileTotal(int district, int delta) {
		shareTotals[district] += delta;
		shareTotals[district] = (short) Math.max(0, shareTotals[district]);
	}

	/**
	 * Writes shareTotals as the sum of all players' stock in each district. payDividend divides by
	 * it.
	 */
	public static void computeTileValues() {
		for (int district = 0; district < districtCount; district++) {
			shareTotals[district] = 0;
			for (int i = 0; i < playerCount; i++) {
				shareTotals[district] += players[i].stock[district];
			}
		}
	}

	/**
	 * This method and the next two run one Bet recomputation (computeToll, getRemaining or
	 * getValue) on each tile of one district.
	 */
	public static void updateDistrictLevels(int district) {
		for (int i = 0; i < selectedTower; i++) {
			if ((entities[i].type == 10 || entities[i].type == 12) && ((Bet) entities[i]).slot == district) {
				((Bet) entities[i]).computeToll();
			}
		}
	}

	public static void updateDistrictAppearance(int district) {
		for (int i = 0; i < selectedTower; i++) {
			if ((entities[i].type == 10 || entities[i].type == 12) && ((Bet) entities[i]).slot == district) {
				((Bet) entities[i]).getRemaining();
			}
		}
	}

	public static void updateDistrictRent(int district) {
		for (int i = 0; i < selectedTower; i++) {
			if ((entities[i].type == 10 || entities[i].type == 12) && ((Bet) entities[i]).slot == district) {
				((Bet) entities[i]).getValue();
			}
		}
	}

	/**
	 * Queues a dialog; kind 0 is a yes/no question, 1 an information box, 2 a prompt.
	 */
	public static void enqueueCommand(int id, int kind, int x, int y, int width) {
		// Takes the first free entry, so dialogs open in request order; when all 8 entries are in
		// use the request is dropped. Values are stored as shorts.
		for (int i = 0; i < commandQueue.length; i++) {
			if (commandQueue[i][0] != -1) {
				continue;
			}
			commandQueue[i][0] = (short) id;
			commandQueue[i][1] = (short) kind;
			commandQueue[i][2] = (short) x;
			commandQueue[i][3] = (short) y;
			commandQueue[i][4] = (short) width;
			break;
		}
		// inputLocked is cleared on every call, even when the queue was full.
		inputLocked = false;
	}

	/**
	 * Removes the head by copying each later entry one place forward until a free one has been
	 * copied, so [A, B, free] becomes [B, free], then opens the removed entry by its kind. Returns
	 * true when a dialog was opened, which ends update's frame.
	 */
	public static boolean popCommand() {
		if (commandQueue[0][0] == -1) {
			return false;
		}
		short id = commandQueue[0][0];
		short kind = commandQueue[0][1];
		short x = commandQueue[0][2];
		short y = commandQueue[0][3];
		short width = commandQueue[0][4];
		for (int i = 0; i < commandQueue.length - 1; i++) {
			commandQueue[i][0] = commandQueue[i + 1][0];
			commandQueue[i][1] = commandQueue[i + 1][1];
			commandQueue[i][2] = commandQueue[i + 1][2];
			commandQueue[i][3] = commandQueue[i + 1][3];
			commandQueue[i][4] = commandQueue[i + 1][4];
			if (commandQueue[i][0] == -1) {
				break;
			}
		}
		if (kind == 0) {
			checkMessage(id, x, y, width);
		} else if (kind == 1) {
			showInfo(id, x, y, width);
		} else if (kind == 2) {
			checkPrompt(id, x, y, width);
		}
		return true;
	}

	/**
	 * Opens a yes/no box. Dialog 53 builds its question from the price under the player's mode
	 * (value + 200, 4 or 5 times value) and starts on the second choice, 1000 keeps the previous
	 * choice, and every other id starts on the first. messageTimer 5 is how many frames a computer
	 * player waits.
	 */
	public static void checkMessage(int id, int x, int y, int width) {
		messageTimer = 5;
		messageX = x;
		messageY = y;
		messageWidth = width;
		fadeTimer = fadeMax;
		messageActive = true;
		messageId = id;
		StringBuffer buffer = new StringBuffer();
		switch (messageId) {
			case 53:
				messageYes = false;
				buffer.append("\u662f\u5426\u4ee5");
				switch (currentPlayer.mode) {
					case 1:
						buffer.append(String.valueOf(currentPlayer.selectedUnit.value + 200)).append(stringTable[messageId]);
						break;
					case 2:
						buffer.append(String.valueOf(currentPlayer.selectedUnit.value * 4)).append(stringTable[messageId]);
						break;
					case 3:
						buffer.append(String.valueOf(currentPlayer.selectedUnit.value * 5)).append(stringTable[messageId]);
						break;
					default:
						break;
				}
				break;
			case 1000:
				buffer.append("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f|\u5b58\u6863\u8bf7\u67e5\u8be2\u6559\u5b66\u3002");
				break;
			default:
				messageYes = true;
				buffer.append(stringTable[messageId]);
				break;
		}
		wrappedLines = null;
		wrappedLines = Utils.splitLines(buffer.toString(), messageWidth - 12);
		// The extra line leaves room for the choice row: 3 lines give 4 / 5 + 1 = 1 page and a
		// height of 18 * 4 + 24 = 96, while 4 lines give 2 pages of the fixed height 96.
		messagePageCount = (wrappedLines.length + 1) / (linesPerPage + 1) + 1;
		messagePage = 0;
		if (messagePageCount == 1) {
			messageHeight = 18 * (wrappedLines.length + 1) + 24;
		} else {
			messageHeight = 18 * linesPerPage + 24;
		}
	}

	public static void paintConfirm(Graphics g) {
		int h = messageHeight - messageHeight * fadeTimer / fadeMax;
		int w = messageWidth - messageWidth * fadeTimer / fadeMax;
		drawPanel(g, messageX + (messageWidth - w) / 2, messageY + (messageHeight - h) / 2, w, h);
		g.setClip(messageX + 6 + (messageWidth - w) / 2, messageY + 6 + (messageHeight - h) / 2, w - 12, h - 12);
		g.setColor(16776960);
		int textY = messageY + 12;
		int optionX = messageX + 6;
		int optionY = messageY + messageHeight - 12 + 3;
		String[] labels = yesNoLabels;
		int anchor;
		int textX;
		switch (messageId) {
			case 71:
				// Dialog 71 uses landLabels for its two choices.
				labels = landLabels;
				anchor = Graphics.TOP | Graphics.HCENTER;
				textX = messageX + messageWidth / 2;
				break;
			default:
				anchor = Graphics.TOP | Graphics.HCENTER;
				textX = messageX + messageWidth / 2;
				break;
		}
		for (int line = 0; line < linesPerPage; line++) {
			if (messagePage > 0) {
				int index = line + Math.min(wrappedLines.length - (linesPerPage - 1), messagePage * linesPerPage);
				if (index > wrappedLines.length - 1) {
					break;
				}
				if (wrappedLines[index] != null) {
					g.drawString(wrappedLines[index], textX, textY + 18 * line, anchor);
				}
			} else {
				if (line + messagePage * linesPerPage > wrappedLines.length - 1) {
					break;
				}
				g.drawString(wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line, anchor);
			}
		}
		if (messagePage == messagePageCount - 1) {
			if (messageYes) {
				g.setColor(12582133);
				g.drawString(labels[0], optionX, optionY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(labels[1], optionX + messageWidth - 12, optionY, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.setColor(12582133);
				g.drawString(labels[0], optionX, optionY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(labels[1], optionX + messageWidth - 12, optionY, Graphics.BOTTOM | Graphics.RIGHT);
			}
			fontSheet.draw(g, messageYes ? optionX + (18 - fontSheet.getRegionW(93)) / 2
					: optionX + messageWidth - 12 - 18 + (18 - fontSheet.getRegionW(93)) / 2, optionY - 18 - 6, 93);
		}
		if (messagePage > 0) {
			fontSheet.draw(g, (240 - fontSheet.getRegionW(92)) / 2, textY - 6, 92);
		}
		if (messagePage < messagePageCount - 1) {
			fontSheet.draw(g, (240 - fontSheet.getRegionW(93)) / 2, textY + h - 24 + 1, 93);
		}
	}

	/**
	 * Input for yes/no boxes once the grow-in is over. Dialog 1000 only toggles with keys 64 and 4
	 * and confirms with 256, going to scene 12 or back to the menu. On player 0's turn keys 1 and
	 * 16 turn pages, and only the last page accepts toggling and confirming; other turns are
	 * answered through messageTimer.
	 */
	public static void handleConfirm() {
		if (fadeTimer > 0) {
			fadeTimer--;
			return;
		}
		if (messageId == 1000) {
			if (!GameScreen.isPressedNow(64) && !GameScreen.isPressedNow(4)) {
				if (GameScreen.isPressedNow(256)) {
					redrawPending = true;
					messageActive = false;
					if (messageYes) {
						findBuyable.setScene(12);
						cameraPanning = false;
					} else {
						menuOpen = true;
						cameraPanning = false;
					}
				}
			} else {
				messageYes = !messageYes;
			}
			return;
		}
		if (currentPlayerIndex == 0) {
			if (GameScreen.isPressedNow(1)) {
				if (messagePage > 0) {
					messagePage--;
				}
			} else if (GameScreen.isPressedNow(16)) {
				if (messagePage < messagePageCount - 1) {
					messagePage++;
				}
			} else {
				if (messagePage != messagePageCount - 1) {
					return;
				}
				if (!GameScreen.isPressedNow(64) && !GameScreen.isPressedNow(4)) {
					if (GameScreen.isPressedNow(256)) {
						redrawPending = true;
						messageActive = false;
						// Each id has its own yes and no results; a no often settles when
						// canBuyNow allows, some ids also requiring phase other than 6.
						switch (messageId) {
							case 50:
								if (messageYes) {
									// A yes to 50 excludes the start tile from the next move,
									// unless the player stands on a type 11 tile in action 3.
									if (currentPlayer.getTile().type == 11 && currentPlayer.getTile().action == 3) {
										currentPlayer.excludedIndex = -1;
									} else {
										currentPlayer.excludedIndex = tileAt(currentPlayer.startColumn, currentPlayer.startRow).tileId;
									}
									currentPlayer.interact();
									break;
								}
								currentPlayer.followBack();
								break;
							case 51:
								if (messageYes) {
									if (currentPlayer.buyProperty(currentPlayer.selectedUnit.tileId)) {
										spawnActor(23, 3, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
												0, 0, false, false, false);
										currentPlayer.setOrders(2, 0, 0, false, true);
										currentPlayer.setSubStep(0);
										getInstance().setPhase(0);
									}
									break;
								}
								if (phase != 6 && currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 52:
								if (messageYes) {
									getInstance().setPhase(7);
									return;
								}
								if (phase != 6 && currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 53:
								if (messageYes) {
									if (currentPlayer.acquireProperty(currentPlayer.selectedUnit.tileId)) {
										getInstance().setPhase(0);
										currentPlayer.setOrders(2, 0, 0, false, true);
										currentPlayer.setSubStep(9);
										spawnActor(23, 3, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
												0, 0, false, false, false);
									}
									break;
								}
								if (phase != 6 && currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 54:
								if (messageYes) {
									Bet bet = (Bet) tileAt(cursorSprite.column, cursorSprite.row);
									currentPlayer.sellProperty(bet);
									enqueueCommand(16, 1, 30, 160, 180);
								}
								break;
							case 55:
								if (messageYes) {
									// Owners and tile ids are read before the swap below
									// overwrites the owners. The first player pays hud.amount to
									// the second, the tiles change hands, both district counts and
									// property lists are updated, tolls of both districts are
									// recomputed, and 34 or 35 reports the outcome.
									if (players[tradeTarget.owner].acceptsTrade(tradeTarget, pendingTileSource, hud.amount)) {
										int ownerA = pendingTileSource.owner;
										int ownerB = tradeTarget.owner;
										int indexA = pendingTileSource.tileId;
										int indexB = tradeTarget.tileId;
										players[ownerA].gold -= hud.amount;
										players[ownerB].gold += hud.amount;
										pendingTileSource.owner = ownerB;
										tradeTarget.owner = ownerA;
										players[ownerA].districtPropertyCount[pendingTileSource.slot]--;
										players[ownerA].districtPropertyCount[tradeTarget.slot]++;
										players[ownerB].districtPropertyCount[tradeTarget.slot]--;
										players[ownerB].districtPropertyCount[pendingTileSource.slot]++;
										for (int i = 0; i < players[ownerB].propertyCount; i++) {
											if (players[ownerB].properties[i] == indexB) {
												players[ownerB].properties[i] = (byte) indexA;
												break;
											}
										}
										for (int i = 0; i < players[ownerA].propertyCount; i++) {
											if (players[ownerA].properties[i] == indexA) {
												players[ownerA].properties[i] = (byte) indexB;
												break;
											}
										}
										updateDistrictLevels(pendingTileSource.slot);
										updateDistrictLevels(tradeTarget.slot);
										players[ownerA].updatePropertyValue();
										players[ownerB].updatePropertyValue();
										players[ownerA].updateTotal();
										players[ownerB].updateTotal();
										enqueueCommand(34, 1, 30, 160, 180);
										break;
									}
									enqueueCommand(35, 1, 30, 160, 180);
								}
								break;
							case 56:
								if (messageYes) {
									getInstance().setPhase(3);
									break;
								}
								if (currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 57:
								if (messageYes) {
									// The effect is shown only when addInvestment(100) returns
									// true.
									if (((Building) currentPlayer.cachedUnit).addInvestment(100)) {
										spawnActor(23, 2, currentPlayer.cachedUnit.x, currentPlayer.cachedUnit.y,
												0, 0, false, false, false);
									}
									break;
								}
								if (currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 58:
								if (messageYes) {
									// A successful investIn shows the larger effect (action 3,
									// with orders and sub-step 7) when the toll level rose and the
									// effect with action 2 otherwise.
									if (currentPlayer.investIn(currentPlayer.cachedUnit, lastActionId)) {
										getInstance().setPhase(0);
										if (currentPlayer.cachedUnit.tollLevelRose()) {
											currentPlayer.setOrders(2, 0, 0, false, true);
											currentPlayer.setSubStep(7);
											spawnActor(23, 3, currentPlayer.cachedUnit.x,
													currentPlayer.cachedUnit.y, 0, 0, false, false, false);
											break;
										}
										spawnActor(23, 2, currentPlayer.cachedUnit.x, currentPlayer.cachedUnit.y,
												0, 0, false, false, false);
									}
									break;
								}
								getInstance().setPhase(3);
								break;
							case 59:
								if (messageYes) {
									getInstance().setPhase(1);
									hud.sellMode = true;
									hud.changeState(5);
									break;
								}
								if (currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 62:
								if (messageYes) {
									getInstance().setPhase(0);
									currentPlayer.gold -= 100;
									currentPlayer.updateTotal();
									currentPlayer.pendingTarget = entityAt(selectedIndex);
									spawnActor(23, 10, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
									break;
								}
								if (currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							case 63:
								if (messageYes) {
									// Saves into slot 0 when findBuyable.mode is 0 and into slot 1
									// otherwise, through mode 2 of accessInterruptRecord.
									if (findBuyable.mode == 0) {
										accessInterruptRecord(0, 2);
										cameraPanning = false;
										break;
									}
									accessInterruptRecord(1, 2);
									cameraPanning = false;
									break;
								}
								cameraPanning = false;
								getInstance().setPhase(1);
								hud.enterState(0, true);
								hud.cursor = 0;
								break;
							case 64:
							case 65:
							case 66:
							case 67:
							case 68:
							case 69:
							case 70:
								if (messageYes) {
									// Ids 64 to 70 map to building types 1 to 7, so 66 builds type
									// 3.
									int buildingType = messageId - 64 + 1;
									if (currentPlayer.canBuyNow()) {
										((Building) currentPlayer.selectedUnit).build(buildingType, currentPlayer);
										break;
									}
									((Building) currentPlayer.selectedUnit).upgrade(buildingType);
									cursorSprite.enabled = false;
									focusedSprite = currentPlayer;
									getInstance().setPhase(1);
									hud.enterState(0, true);
									hud.cursor = 2;
								}
								break;
							case 71:
								if (messageYes) {
									// A yes needs stock to sell and a no needs property; the
									// missing case shows 12 or 13, whose handlers ask 71 again.
									if (currentPlayer.hasStock()) {
										getInstance().setPhase(1);
										hud.sellMode = false;
										hud.changeState(5);
										break;
									}
									enqueueCommand(12, 1, 30, 160, 180);
									break;
								}
								if (currentPlayer.hasProperty()) {
									currentPlayer.mode = 0;
									getInstance().setPhase(5);
									break;
								}
								enqueueCommand(13, 1, 30, 160, 180);
								break;
							default:
								break;
						}
					}
				} else {
					messageYes = !messageYes;
				}
			}
		} else if (--messageTimer < 0) {
			if (messagePage < messagePageCount - 1) {
				messagePage++;
				return;
			}
			switch (messageId) {
				case 50:
					messageActive = false;
					messageYes = true;
					if (messageYes) {
						if (currentPlayer.getTile().type == 11 && currentPlayer.getTile().action == 3) {
							currentPlayer.excludedIndex = -1;
						} else {
							currentPlayer.excludedIndex = tileAt(currentPlayer.startColumn, currentPlayer.startRow).tileId;
						}
						currentPlayer.interact();
						break;
					}
					currentPlayer.followBack();
					break;
				case 51: {
					boolean wants = currentPlayer.wantsToBuy(currentPlayer.selectedUnit);
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						if (currentPlayer.buyProperty(currentPlayer.selectedUnit.tileId)) {
							spawnActor(23, 3, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
									0, 0, false, false, false);
							currentPlayer.setOrders(2, 0, 0, false, true);
							currentPlayer.setSubStep(0);
							getInstance().setPhase(0);
						}
						break;
					}
					if (phase != 6 && currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				case 52: {
					boolean wants = currentPlayer.wantsToBuy(currentPlayer.selectedUnit);
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						if (currentPlayer.buildPreferredType() == -1) {
							enqueueCommand(48, 1, 30, 160, 180);
							break;
						}
						currentPlayer.setOrders(2, 0, 0, false, true);
						currentPlayer.setSubStep(0);
						spawnActor(23, 3, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
								0, 0, false, false, false);
						getInstance().setPhase(0);
						break;
					}
					if (phase != 6 && currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				case 53: {
					boolean wants = currentPlayer.wantsToAcquire(currentPlayer.selectedUnit);
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						if (currentPlayer.acquireProperty(currentPlayer.selectedUnit.tileId)) {
							getInstance().setPhase(0);
							currentPlayer.setOrders(2, 0, 0, false, true);
							currentPlayer.setSubStep(9);
							spawnActor(23, 3, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
									0, 0, false, false, false);
						}
						break;
					}
					if (phase != 6 && currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				case 56: {
					boolean wants = currentPlayer.wantsToInvest();
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						currentPlayer.invest();
						enqueueCommand(42, 1, 30, 160, 180);
						break;
					}
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				case 57: {
					boolean wants = currentPlayer.wantsToRenovate((Building) currentPlayer.cachedUnit);
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						if (((Building) currentPlayer.cachedUnit).addInvestment(100)) {
							spawnActor(23, 2, currentPlayer.cachedUnit.x, currentPlayer.cachedUnit.y,
									0, 0, false, false, false);
						}
						break;
					}
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				case 59: {
					boolean wants = currentPlayer.wantsToBuyStock();
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						currentPlayer.buyRandomStock();
						break;
					}
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				case 62: {
					boolean wants = currentPlayer.wantsToTravel();
					if (wants != messageYes) {
						messageYes = wants;
						messageTimer = 3;
						break;
					}
					messageActive = false;
					if (messageYes) {
						getInstance().setPhase(0);
						currentPlayer.gold -= 100;
						currentPlayer.updateTotal();
						currentPlayer.pendingTarget = entityAt(selectedIndex);
						spawnActor(23, 10, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
						break;
					}
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Opens an information box. Several ids wrap their table text with player names, district
	 * names or amounts; the rest use the table text alone. Pages are length / 5 + 1, so 4 lines
	 * fit one page of height 18 * 4 + 24 = 96 and 5 lines make two pages.
	 */
	public static void showInfo(int id, int x, int y, int width) {
		messageTimer = 5;
		messageX = x;
		messageY = y;
		messageWidth = width;
		fadeTimer = fadeMax;
		confirmActive = true;
		messageId = id;
		StringBuffer buffer = new StringBuffer();
		switch (messageId) {
			case 36:
				buffer.append(stringTable[messageId]);
				buffer.append(phaseController.bonusScore);
				buffer.append("\u91d1");
				break;
			case 37: {
				int owner = currentPlayer.chosenUnit.owner;
				buffer.append(playerNames[players[owner].tier]);
				buffer.append(stringTable[messageId]);
				int district = currentPlayer.chosenUnit.slot;
				buffer.append(districtNames[currentDistrict][district]);
				buffer.append("\u7684\u6240\u6709\u571f\u5730");
				break;
			}
			case 39:
				buffer.append(playerNames[players[hud.cityIndexes[hud.highlightIndex]].tier]);
				buffer.append("\u4ee5");
				buffer.append(hud.amount);
				buffer.append(stringTable[messageId]);
				break;
			case 42:
				buffer.append(playerNames[currentPlayer.tier]);
				buffer.append("\u5728");
				buffer.append(districtNames[currentDistrict][currentPlayer.investedDistrict]);
				buffer.append(stringTable[messageId]);
				buffer.append(currentPlayer.investedAmount);
				buffer.append("\u91d1");
				break;
			case 43:
			case 44:
				buffer.append(playerNames[currentPlayer.tier]);
				buffer.append(stringTable[messageId]);
				buffer.append(currentPlayer.stockAmount);
				buffer.append("\u80a1");
				buffer.append(districtNames[currentDistrict][currentPlayer.stockDistrict]);
				buffer.append("\u7684\u80a1\u7968");
				break;
			case 45:
				buffer.append(playerNames[currentPlayer.tier]);
				buffer.append(stringTable[messageId]);
				buffer.append(districtNames[currentDistrict][currentPlayer.soldDistrict]);
				buffer.append("\u7684\u4e00\u5904\u5e97\u94fa");
				break;
			case 46:
				buffer.append(playerNames[currentPlayer.tier]);
				buffer.append(stringTable[messageId]);
				buffer.append(Building.typeNames[((Building) currentPlayer.selectedUnit).buildingType - 1]);
				break;
			default:
				buffer.append(stringTable[messageId]);
				break;
		}
		wrappedLines = null;
		wrappedLines = Utils.splitLines(buffer.toString(), messageWidth - 12);
		messagePageCount = wrappedLines.length / (linesPerPage + 1) + 1;
		messagePage = 0;
		if (messagePageCount == 1) {
			messageHeight = 18 * wrappedLines.length + 24;
		} else {
			messageHeight = 18 * linesPerPage + 24;
		}
	}

	/**
	 * Same grow-in as paintConfirm. Dialogs 6 and 38 blink an extra line, 4 frames on and 4 off by
	 * phaseTimer % 8, and ids 73 to 108 draw their first line outlined. Later pages start at
	 * min(length - 4, page * 4).
	 */
	public static void paintInfo(Graphics g) {
		int h = messageHeight - messageHeight * fadeTimer / fadeMax;
		int w = messageWidth - messageWidth * fadeTimer / fadeMax;
		drawPanel(g, messageX + (messageWidth - w) / 2, messageY + (messageHeight - h) / 2, w, h);
		g.setClip(messageX + 6 + (messageWidth - w) / 2, messageY + 6 + (messageHeight - h) / 2, w - 12, h - 12);
		int textY = messageY + 12;
		int anchor;
		int textX;
		switch (messageId) {
			case 6:
				anchor = Graphics.TOP | Graphics.HCENTER;
				textX = messageX + messageWidth / 2;
				g.setColor(12582133);
				g.setClip(0, 0, 240, 320);
				if (phaseTimer % 8 < 4) {
					g.drawString("\u63095\u952e\u7ee7\u7eed", textX, textY + 18, anchor);
				}
				// fontSheet is loaded here when releaseSprites has left it null.
				if (fontSheet == null) {
					fontSheet = Sprite.load(18, 0);
				}
				fontSheet.drawFrame(g, 41, 172, 4, 0);
				g.setClip(0, 0, 240, 320);
				g.setColor(teamColors[0]);
				break;
			case 38:
				anchor = Graphics.TOP | Graphics.HCENTER;
				textX = messageX + messageWidth / 2;
				g.setColor(12582133);
				if (phaseTimer % 8 < 4) {
					g.drawString("\u63095\u952e\u5f00\u59cb", textX, textY + 18, anchor);
				}
				break;
			default:
				anchor = Graphics.TOP | Graphics.HCENTER;
				textX = messageX + messageWidth / 2;
				g.setColor(12582133);
				break;
		}
		if (73 <= messageId && messageId <= 108) {
			// event descriptions: the first line is the outlined title
			for (int line = 0; line < linesPerPage; line++) {
				if (messagePage > 0) {
					if (line + Math.min(wrappedLines.length - linesPerPage, messagePage * linesPerPage) > wrappedLines.length - 1) {
						break;
					}
					if (line + messagePage * linesPerPage == 0) {
						TradeScreen.drawOutlinedText(g, wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line,
								anchor, 16777215, 16750848);
					} else {
						g.setColor(12582133);
						g.drawString(wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line, anchor);
					}
				} else {
					if (line + messagePage * linesPerPage > wrappedLines.length - 1) {
						break;
					}
					if (line + messagePage * linesPerPage == 0) {
						TradeScreen.drawOutlinedText(g, wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line,
								anchor, 16777215, 16750848);
					} else {
						g.setColor(12582133);
						g.drawString(wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line, anchor);
					}
				}
			}
		} else {
			for (int line = 0; line < linesPerPage; line++) {
				if (messagePage > 0) {
					if (line + Math.min(wrappedLines.length - linesPerPage, messagePage * linesPerPage) > wrappedLines.length - 1) {
						break;
					}
					g.drawString(wrappedLines[line + Math.min(wrappedLines.length - linesPerPage, messagePage * linesPerPage)],
							textX, textY + 18 * line, anchor);
				} else {
					if (line + messagePage * linesPerPage > wrappedLines.length - 1) {
						break;
					}
					g.drawString(wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line, anchor);
				}
			}
		}
		if (messagePage > 0) {
			fontSheet.draw(g, (240 - fontSheet.getRegionW(92)) / 2, textY - 6, 92);
		}
		if (messagePage < messagePageCount - 1) {
			fontSheet.draw(g, (240 - fontSheet.getRegionW(93)) / 2, textY + h - 24 + 1, 93);
		}
	}

	/**
	 * Information boxes wait for the grow-in; on player 0's turn keys 1 and 16 turn pages and 256
	 * closes the last page, and on other turns messageTimer pages and closes them. Closing runs
	 * the id's follow-up, often a settle, a new phase or another dialog.
	 */
	public static void handleInfo() {
		if (fadeTimer > 0) {
			fadeTimer--;
			return;
		}
		if (currentPlayerIndex == 0) {
			if (GameScreen.isPressedNow(1)) {
				if (messagePage > 0) {
					messagePage--;
				}
			} else if (GameScreen.isPressedNow(16)) {
				if (messagePage < messagePageCount - 1) {
					messagePage++;
				}
			} else {
				if (messagePage != messagePageCount - 1) {
					return;
				}
				if (GameScreen.isPressedNow(256)) {
					redrawPending = true;
					confirmActive = false;
					switch (messageId) {
						case 11:
						case 16:
						case 17:
						case 29:
							if (currentPlayer.canBuyNow()) {
								currentPlayer.settle();
							}
							break;
						case 12:
						case 13:
							enqueueCommand(71, 0, 30, 160, 180);
							break;
						case 14: {
							// The player with the largest updateTotal wins; the strict comparison
							// keeps the lowest index on a tie, and player 0 when no total is above
							// 0. The winner is pinned and given orders 3 with sub-step 8.
							int winner = 0;
							int best = 0;
							currentPlayer.retired = true;
							currentPlayer.enabled = false;
							for (int i = 0; i < playerCount; i++) {
								int assets = players[i].updateTotal();
								if (assets > best) {
									winner = i;
									best = assets;
								}
							}
							focusedSprite = players[winner];
							players[winner].setOrders(3, 0, 0, false, true);
							players[winner].setSubStep(8);
							players[winner].pinned = true;
							break;
						}
						case 18:
							getInstance().setPhase(6);
							break;
						case 19:
							getInstance().setPhase(5);
							break;
						case 23:
							if (currentPlayer.waiting && currentPlayer.gold >= 0) {
								if (currentPlayer.canBuyNow()) {
									currentPlayer.settle();
								}
								break;
							}
							hud.changeState(5);
							break;
						case 24:
							currentPlayer.adjustStock(hud.stockIndex, hud.amount);
							if (currentPlayer.canBuyNow()) {
								currentPlayer.settle();
								break;
							}
							getInstance().setPhase(0);
							break;
						case 28:
							getInstance().startDiceRoll();
							TradeScreen.timer = TradeScreen.maxTimer;
							break;
						case 30:
						case 31:
							getInstance().setPhase(13);
							break;
						case 34:
						case 35:
							cursorSprite.enabled = false;
							focusedSprite = currentPlayer;
							getInstance().setPhase(1);
							hud.enterState(0, true);
							break;
						case 36:
							currentPlayer.gold += phaseController.bonusScore;
							currentPlayer.updateTotal();
							// The event text follows the bonus: selectedValue 5 queues 77, and
							// closing 77 reaches the default branch with applyItem(5).
							enqueueCommand(73 + phaseController.selectedValue - 1, 1, 30, 160, 180);
							break;
						case 39:
							// The buyer chosen in the hud pays hud.amount for auctionTile, which
							// moves from the current player's properties to the buyer's.
							players[hud.cityIndexes[hud.highlightIndex]].gold -= hud.amount;
							currentPlayer.gold += hud.amount;
							currentPlayer.removeProperty(currentPlayer.auctionTile);
							currentPlayer.updateTotal();
							players[hud.cityIndexes[hud.highlightIndex]].addProperty(currentPlayer.auctionTile);
							players[hud.cityIndexes[hud.highlightIndex]].updateTotal();
							cursorSprite.enabled = false;
							focusedSprite = currentPlayer.auctionTile;
							currentPlayer.setOrders(2, 0, 0, false, true);
							currentPlayer.setSubStep(14);
							spawnActor(23, 3, focusedSprite.x, focusedSprite.y, 0, 0, false, false, false);
							getInstance().setPhase(0);
							break;
						default:
							if (messageId >= 73) {
								phaseController.applyItem(messageId - 73 + 1);
							}
							break;
					}
				}
			}
		} else if (--messageTimer < 0) {
			if (messagePage < messagePageCount - 1) {
				messagePage++;
				return;
			}
			confirmActive = false;
			switch (messageId) {
				case 11:
				case 17:
				case 29:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 48:
				case 49:
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				case 12:
				case 13:
					enqueueCommand(71, 0, 30, 160, 180);
					break;
				case 15: {
					currentPlayer.retired = true;
					currentPlayer.enabled = false;
					int retiredCount = 0;
					for (int i = 0; i < playerCount; i++) {
						if (players[i].retired) {
							retiredCount++;
						}
					}
					// The game ends once the number of retired players reaches turnBonus;
					// otherwise the turn settles.
					if (retiredCount >= turnBonus) {
						int winner = 0;
						int best = 0;
						for (int i = 0; i < playerCount; i++) {
							int assets = players[i].updateTotal();
							if (assets > best) {
								winner = i;
								best = assets;
							}
						}
						focusedSprite = players[winner];
						players[winner].setOrders(3, 0, 0, false, true);
						players[winner].setSubStep(8);
						players[winner].pinned = true;
						break;
					}
					currentPlayer.settle();
					break;
				}
				case 18: {
					// -1 means nothing to acquire and shows 49; a found tile that wantsToAcquire
					// rejects only settles.
					int targetIndex = currentPlayer.chooseAcquisition();
					if (targetIndex != -1) {
						currentPlayer.selectedUnit = (Bet) entityAt(targetIndex);
						if (currentPlayer.wantsToAcquire(currentPlayer.selectedUnit)) {
							currentPlayer.selectedUnit = (Bet) entityAt(targetIndex);
							focusedSprite = currentPlayer.selectedUnit;
							spawnActor(23, 20, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
									0, 0, false, false, false);
							break;
						}
						currentPlayer.settle();
						break;
					}
					enqueueCommand(49, 1, 30, 160, 180);
					break;
				}
				case 19:
					currentPlayer.sellWeakestProperty();
					enqueueCommand(45, 1, 30, 160, 180);
					break;
				case 28:
					getInstance().startDiceRoll();
					currentPlayer.setState(1);
					TradeScreen.timer = TradeScreen.maxTimer;
					break;
				case 30: {
					getInstance().setPhase(0);
					int targetPlayer = currentPlayer.findBestOpponent();
					currentPlayer.pendingTarget = players[targetPlayer].focus;
					spawnActor(23, 16, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
					break;
				}
				case 31: {
					getInstance().setPhase(0);
					int targetTile = currentPlayer.chooseTravelTarget();
					currentPlayer.pendingTarget = entityAt(targetTile);
					spawnActor(23, 16, currentPlayer.x, currentPlayer.y, 0, 0, false, false, false);
					break;
				}
				case 36:
					currentPlayer.gold += phaseController.bonusScore;
					currentPlayer.updateTotal();
					enqueueCommand(73 + phaseController.selectedValue - 1, 1, 30, 160, 180);
					break;
				case 40:
				case 46:
					currentPlayer.setOrders(2, 0, 0, false, true);
					currentPlayer.setSubStep(0);
					spawnActor(23, 3, currentPlayer.selectedUnit.x, currentPlayer.selectedUnit.y,
							0, 0, false, false, false);
					break;
				default:
					if (messageId >= 73) {
						phaseController.applyItem(messageId - 73 + 1);
					}
					break;
			}
		}
	}

	/**
	 * Opens a timed prompt of 8 frames, 12 for ids 4 and 5. Id 0 writes the focused tile's
	 * district name, a | and its current and pending share price. Height is 18 per line plus 12,
	 * and the page count keeps its previous value.
	 */
	public static void checkPrompt(int id, int x, int y, int width) {
		messageTimer = 8;
		messageX = x;
		messageY = y;
		messageWidth = width;
		fadeTimer = fadeMax;
		promptActive = true;
		messageId = id;
		StringBuffer buffer = new StringBuffer();
		switch (messageId) {
			case 0: {
				int district = ((Bet) focusedSprite).slot;
				buffer.append(stringTable[messageId]);
				buffer.append(cityNames[district]);
				buffer.append("|");
				buffer.append(sharePrice[district]);
				buffer.append("     ");
				buffer.append(sharePrice[district] + sharePriceDelta[district]);
				break;
			}
			case 4:
			case 5:
				messageTimer = 12;
				// falls through
			default:
				buffer.append(stringTable[messageId]);
				break;
		}
		wrappedLines = null;
		wrappedLines = Utils.splitLines(buffer.toString(), messageWidth - 12);
		messageHeight = 18 * wrappedLines.length + 12;
		messagePage = 0;
	}

	/**
	 * Each prompt id from 0 to 5 has its own painter; other ids draw nothing.
	 */
	public static void paintPrompt(Graphics g) {
		switch (messageId) {
			case 0:
				paintPriceChange(g);
				break;
			case 1:
				paintRentPrompt(g);
				break;
			case 2:
			case 3:
				paintLevelUp(g);
				break;
			case 4:
				paintBankruptAnimation(g);
				break;
			case 5:
				paintGameOverAnimation(g);
				break;
			default:
				break;
		}
	}

	/**
	 * On player 0's turn the timer counts down every frame and 256 closes the prompt, but ids 4
	 * and 5 reopen at once until the timer has reached 0, so their animation plays out first. On
	 * other turns the prompt closes when the timer runs out, and id 4 then leads to 15 instead of
	 * 14.
	 */
	public static void handlePrompt() {
		if (currentPlayerIndex == 0) {
			messageTimer--;
			if (GameScreen.isPressedNow(256)) {
				redrawPending = true;
				promptActive = false;
				switch (messageId) {
					case 0:
					case 3:
						if (currentPlayer.canBuyNow()) {
							currentPlayer.settle();
						}
						break;
					case 1:
						// Prompt 1 offers acquisition in mode 3 when funds exceed 5 times the tile
						// value and playerLevel is at least 3, so value 1000 needs more than 5000.
						if (currentPlayer.gold + currentPlayer.stockValue > ((Bet) currentPlayer.focus).value * 5
								&& currentPlayer.playerLevel >= 3) {
							currentPlayer.selectedUnit = (Bet) currentPlayer.focus;
							currentPlayer.mode = 3;
							enqueueCommand(53, 0, 30, 160, 180);
							break;
						}
						if (currentPlayer.canBuyNow()) {
							currentPlayer.settle();
						}
						break;
					case 2:
						enqueueCommand(59, 0, 30, 160, 180);
						break;
					case 4:
						promptActive = true;
						if (messageTimer <= 0) {
							promptActive = false;
							enqueueCommand(14, 1, 30, 160, 180);
						}
						break;
					case 5:
						promptActive = true;
						if (messageTimer <= 0) {
							promptActive = false;
							findBuyable.ready = false;
							showRanking();
						}
						break;
					default:
						break;
				}
			}
		} else if (--messageTimer < 0) {
			promptActive = false;
			switch (messageId) {
				case 0:
				case 3:
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				case 1:
					if (currentPlayer.gold + currentPlayer.stockValue > ((Bet) currentPlayer.focus).value * 5
							&& currentPlayer.playerLevel >= 3) {
						currentPlayer.selectedUnit = (Bet) currentPlayer.focus;
						currentPlayer.mode = 3;
						enqueueCommand(53, 0, 30, 160, 180);
						break;
					}
					if (currentPlayer.canBuyNow()) {
						currentPlayer.settle();
					}
					break;
				case 2:
					enqueueCommand(59, 0, 30, 160, 180);
					break;
				case 4:
					enqueueCommand(15, 1, 30, 160, 180);
					break;
				case 5:
					findBuyable.ready = false;
					showRanking();
					break;
				default:
					break;
			}
		}
	}

	// orders players by rank and opens the result screen
	private static void showRanking() {
		int[] order = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			order[i] = -1;
		}
		// computeRank must return 1 to 4. Ranks 1, 1, 2, 3 for players 0 to 3 place them in slots
		// 0, 1, 2 and 3: player 1 moves to rank 2, player 2 to 3 and player 3 to 4.
		for (int i = 0; i < playerCount; i++) {
			int rank = players[i].computeRank();
			// A rank slot holding -1 counts as free. A clash moves to the next free rank, up to
			// rank 4.
			if (order[rank - 1] == -1) {
				order[rank - 1] = i;
			} else {
				rank++;
				for (; order[rank - 1] != -1 && rank < 4; rank++) {
				}
				order[rank - 1] = i;
			}
		}
		// Each row holds a player index and its tier in rank order, and assets the matching
		// totalValue; scene 12 receives them.
		byte[][] data = new byte[playerCount][2];
		int[] assets = new int[playerCount];
		for (int i = 0; i < playerCount; i++) {
			data[i][0] = (byte) order[i];
			data[i][1] = (byte) players[order[i]].tier;
			assets[i] = players[order[i]].totalValue;
		}
		findBuyable.setStageData(data, assets);
		findBuyable.setScene(12);
	}

	/**
	 * Shows the payer's and the owner's icons with tollCharged; when dividendPaid is set, a strip
	 * gives each player's dividendFor one fifth of the toll in the tile's district, 200 for a toll
	 * of 1000.
	 */
	public static void paintRentPrompt(Graphics g) {
		int x = 70;
		int y = 60;
		drawPanel(g, x, y, 100, 50);
		toolSprite.draw(g, x + 25, y + 30, false, false, currentPlayer.tier, 0, 0);
		Bet tile = (Bet) currentPlayer.focus;
		toolSprite.draw(g, x + 75, y + 30, false, false, players[tile.owner].tier, 0, 0);
		fontSheet.draw(g, x + 44, y + 20, 59);
		fontSheet.draw(g, x + 30, y + 35, 69);
		Utils.drawNumber(g, fontSheet, 28, 82, x + 70, y + 36, tile.tollCharged, 4, false, 4);
		if (currentPlayer.dividendPaid) {
			int px = 46;
			int py = 120;
			TradeScreen.drawPanel(g, px, py, 148, 43);
			TradeScreen.drawPanelLines(g, px, py, 148, 43, null, shadowSprite);
			fontSheet.draw(g, px + (20 - fontSheet.getRegionW(65)) / 2, py + 28 + (13 - fontSheet.getRegionH(65)) / 2, 65);
			for (int i = 0; i < playerCount; i++) {
				g.setClip(0, 0, 240, 320);
				g.setColor(teamColors[i]);
				g.fillRoundRect(px + 20 + 32 * i, py + 2, 32, 26, 4, 4);
				toolSprite.draw(g, px + 20 + 32 * i + 16, py + 28 - 1, false, false, players[i].tier, 0, 0);
				Utils.drawNumber(g, fontSheet, 28, 82, px + 20 + 32 * i + 32 - 1, py + 28 + 3,
						players[i].dividendFor(tile.tollCharged / 5, tile.slot), 4, false, 1);
			}
		}
	}

	/**
	 * Draws the price text, then a strip with each player's stock in the focused tile's district
	 * times the pending change: 20 shares at -3 give -60 and region 108, while 0 or more uses
	 * region 107. focusedSprite must be a tile here.
	 */
	public static void paintPriceChange(Graphics g) {
		drawPanel(g, messageX, messageY, messageWidth, messageHeight);
		g.setClip(messageX + 6, messageY + 6, messageWidth - 12, messageHeight - 12);
		int textX = messageX + messageWidth / 2;
		int textY = messageY + 6;
		int anchor = Graphics.TOP | Graphics.HCENTER;
		if (fontSheet == null) {
			fontSheet = Sprite.load(18, 0);
		}
		g.setColor(16777215);
		for (int line = 0; line < linesPerPage && line + messagePage * linesPerPage <= wrappedLines.length - 1; line++) {
			g.drawString(wrappedLines[line + messagePage * linesPerPage], textX, textY + 18 * line, anchor);
		}
		fontSheet.drawFrame(g, 114, textY + 18 + 3, 59, 0);
		int px = 46;
		int py = messageY + messageHeight + 7;
		TradeScreen.drawPanel(g, px - 18, py, 184, 43);
		TradeScreen.drawPanelLines(g, px - 18, py, 166, 43, null, shadowSprite);
		fontSheet.draw(g, px - 18 + (20 - fontSheet.getRegionW(24)) / 2, py + 28 + (13 - fontSheet.getRegionH(24)) / 2, 24);
		for (int i = 0; i < playerCount; i++) {
			g.setClip(0, 0, 240, 320);
			g.setColor(teamColors[i]);
			g.fillRoundRect(px + 41 * i, py + 2, 40, 26, 4, 4);
			toolSprite.draw(g, px + 4 + 41 * i + 16, py + 28 - 1, false, false, players[i].tier, 0, 0);
			Utils.drawNumber(g, fontSheet, 28, 82, px + 5 + 41 * i + 32 - 1, py + 28 + 3,
					players[i].stock[((Bet) focusedSprite).slot] * sharePriceDelta[((Bet) focusedSprite).slot], 4, false, 1);
			g.setClip(0, 0, 240, 320);
			if (players[i].stock[((Bet) focusedSprite).slot] * sharePriceDelta[((Bet) focusedSprite).slot] >= 0) {
				fontSheet.draw(g, px + 1 + 41 * i, py + 4 + 28, 107);
			} else {
				fontSheet.draw(g, px + 1 + 41 * i, py + 4 + 28, 108);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Title in the current player's colour, then playerLevel and lastGain.
	 */
	public static void paintLevelUp(Graphics g) {
		int x = 56;
		int y = 80;
		drawPanel(g, x, y, 128, 80);
		Utils.drawOutlined(g, teamColors[currentPlayer.ownerId], 0, "\u5347\u7ea7\uff01", x + 64, y + 9 + 1,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(12582133);
		g.drawString("\u7b49\u7ea7", x + 32, y + 40 - 5, Graphics.TOP | Graphics.HCENTER);
		g.drawString(String.valueOf(currentPlayer.playerLevel), x + 96, y + 40 - 5, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u8d4f\u91d1", x + 32, y + 60 - 5, Graphics.TOP | Graphics.HCENTER);
		g.drawString(String.valueOf(currentPlayer.lastGain), x + 96, y + 60 - 5, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The frame index is 12 - messageTimer, rising as the prompt timer falls from 12, so timer 9
	 * shows frame 3. Past the last frame of animation 14 that last frame is held.
	 */
	public static void paintBankruptAnimation(Graphics g) {
		if (12 - messageTimer < imageSetTool.getFramePart(14)) {
			imageSetTool.draw(g, 120, 160, false, false, 14, 12 - messageTimer, 0);
		} else {
			imageSetTool.draw(g, 120, 160, false, false, 14, imageSetTool.getFramePart(14) - 1, 0);
		}
	}

	/**
	 * Same frame rule as the previous painter, using animation 13.
	 */
	public static void paintGameOverAnimation(Graphics g) {
		if (12 - messageTimer < imageSetTool.getFramePart(13)) {
			imageSetTool.draw(g, 120, 160, false, false, 13, 12 - messageTimer, 0);
		} else {
			imageSetTool.draw(g, 120, 160, false, false, 13, imageSetTool.getFramePart(13) - 1, 0);
		}
	}

	/**
	 * Reuses a disabled pooled actor of the type, or copies the template for types 23 and 27; for
	 * any other type without an idle pooled actor, actor stays null. The actor then gets the given
	 * position, speed, flips and looping and starts the action.
	 */
	public static Actor spawnActor(int type, int action, int x, int y, int speedX, int speedY, boolean flipX,
			boolean flipY, boolean looping) {
		Actor actor = findPooledActor(type);
		if (findPooledActor(type) == null) {
			switch (type) {
				case 23:
					actor = addActor(tradeDialog);
					break;
				case 27:
					actor = addActor(loadPauseCheck);
					break;
				default:
					break;
			}
		}
		actor.x = x;
		actor.y = y;
		actor.speedX = speedX;
		actor.speedY = speedY;
		actor.flipX = flipX;
		actor.flipY = flipY;
		actor.enabled = true;
		actor.looping = looping;
		actor.setAction(action, true);
		return actor;
	}

	/**
	 * First disabled pooled actor of the type, or null.
	 */
	public static Actor findPooledActor(int type) {
		Actor result = null;
		for (int i = 0; i < actorCount; i++) {
			if (actorPool[i] != null && actorPool[i].type == type && !actorPool[i].enabled) {
				result = actorPool[i];
				break;
			}
		}
		return result;
	}

	/**
	 * The copy takes the template's type, sprite set and looping. The pool grows by 6 when full,
	 * 10 to 16 to 22, keeping existing entries.
	 */
	public static Actor addActor(Actor template) {
		Actor copy = new Actor(template.type, template.spriteSet);
		if (actorPool.length == actorCount) {
			Actor[] grown = new Actor[actorCount + 6];
			System.arraycopy(actorPool, 0, grown, 0, actorPool.length);
			actorPool = null;
			actorPool = grown;
		}
		copy.looping = template.looping;
		actorPool[actorCount++] = copy;
		return copy;
	}

	/**
	 * For each of the four neighbour slots canTakeSlot allows, a looping type 27 marker whose
	 * action is the slot index is spawned on that neighbour; a slot holding -1 gives no entity and
	 * is skipped.
	 */
	public static void showTileIcons() {
		for (int i = 0; i < 4; i++) {
			if (currentPlayer.canTakeSlot(i)) {
				Actor node = entityAt(currentPlayer.focus.neighbors[i]);
				if (node != null) {
					spawnActor(27, i, node.x, node.y, 0, 0, false, false, true);
				}
			}
		}
	}

	/**
	 * Markers are only disabled, so spawnActor can reuse them.
	 */
	public static void hideTileIcons() {
		for (int i = 0; i < actorCount; i++) {
			if (actorPool[i] != null && actorPool[i].enabled && actorPool[i].type == 27) {
				actorPool[i].enabled = false;
			}
		}
	}

	/**
	 * Handles one dirty district per call and returns true. Remaining dirty districts wait for
	 * later calls. Every tile of the district gets a type 23 effect, action 5 for a rise and 4 for
	 * a fall. The focus moves to the middle entry of districtTiles, which is index 2 for 5 tiles.
	 */
	public static boolean checkDirtyTiles() {
		for (int district = 0; district < districtCount; district++) {
			if (tileDirtyFlags[district]) {
				tileDirtyFlags[district] = false;
				for (int i = 0; i < selectedTower; i++) {
					if (entities[i] != null && entities[i].type != 11) {
						Bet bet = (Bet) entities[i];
						if (bet.slot == district) {
							spawnActor(23, sharePriceDelta[district] > 0 ? 5 : 4, bet.x, bet.y, 0, 0, false, false, false);
							// cameraMoving is set so this frame's painting and updating treat the
							// camera as moving until followCamera recomputes it.
							cameraMoving = true;
							if (bet.tileId == districtTiles[district][districtTiles[district].length / 2]) {
								focusedSprite = bet;
							}
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * mode 0 loads the game, 1 loads only the header, 2 saves, 3 clears the slot.
	 */
	public static void accessInterruptRecord(int slot, int mode) {
		// Only records that already exist are read or written, and nothing adds a record here.
		// Saving into a slot whose record was never created therefore does nothing. An exception's
		// stack trace is printed.
		try {
			// The store is created if missing; record ids match slot + 1, slot 0 being record 1.
			RecordStore store = RecordStore.openRecordStore("INTERRUPT_RECORD", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				if (recordId == slot + 1) {
					if (mode == 0) {
						recordBuffer = store.getRecord(recordId);
						if (recordBuffer != null) {
							unpackGame();
						}
						recordBuffer = null;
						continue;
					}
					if (mode == 1) {
						recordBuffer = store.getRecord(recordId);
						if (recordBuffer != null) {
							unpackHeader();
						}
						recordBuffer = null;
						continue;
					}
					if (mode == 2) {
						packGame();
						// packGame fills recordBuffer, which is written whole into the slot's
						// record.
						store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
						recordBuffer = null;
						continue;
					}
					if (mode == 3) {
						recordBuffer = null;
						// An empty record stands for a cleared slot; checkInterruptRecord reads it
						// back as false.
						store.setRecord(recordId, new byte[0], 0, 0);
					}
				}
			}
			enumeration.destroy();
			store.closeRecordStore();
			store = null;
			enumeration = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a game in this order: district, player characters, four seed bytes, turn index,
	 * turnCount, turnBonus, each district's price and pending change, each entity's cell and
	 * actions with tile data by type, the seven building slot counts and slot bytes, each player's
	 * state, then phaseController's two arrays and moveCount. unpackGame must read the same order
	 * with the same sizes.
	 */
	public static void packGame() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(currentDistrict);
			for (int i = 0; i < playerCount; i++) {
				dos.writeByte(playerOrder[i]);
			}
			for (int i = 0; i < 4; i++) {
				dos.writeByte(seedBytes[i]);
			}
			dos.writeByte(currentPlayerIndex);
			dos.writeInt(turnCount);
			dos.writeByte(turnBonus);
			for (int i = 0; i < districtCount; i++) {
				dos.writeShort(sharePrice[i]);
				dos.writeShort(sharePriceDelta[i]);
			}
			for (int i = 0; i < selectedTower; i++) {
				dos.writeByte(entities[i].column);
				dos.writeByte(entities[i].row);
				dos.writeByte(entities[i].prevAction);
				dos.writeByte(entities[i].action);
				// Type 10 adds owner, value, effectType and effectOwner; type 12 also stores
				// buildingType and toll; type 11 stores only the cell and actions.
				if (entities[i].type == 10) {
					Bet bet = (Bet) entities[i];
					dos.writeByte(bet.owner);
					dos.writeShort(bet.value);
					dos.writeByte(bet.effectType);
					dos.writeByte(bet.effectOwner);
				} else if (entities[i].type == 12) {
					Building building = (Building) entities[i];
					dos.writeByte(building.owner);
					dos.writeByte(building.buildingType);
					dos.writeShort(building.value);
					dos.writeShort(building.toll);
					dos.writeByte(building.effectType);
					dos.writeByte(building.effectOwner);
				}
			}
			for (int i = 0; i < 7; i++) {
				dos.writeByte(Building.slotCounts[i]);
			}
			for (int i = 0; i < 7; i++) {
				dos.write(Building.buildingSlots[i]);
			}
			for (int i = 0; i < playerCount; i++) {
				dos.writeByte(players[i].column);
				dos.writeByte(players[i].row);
				dos.writeByte(players[i].startColumn);
				dos.writeByte(players[i].startRow);
				dos.writeByte(players[i].action);
				dos.writeByte(players[i].playerLevel);
				dos.writeByte(players[i].excludedIndex);
				dos.writeBoolean(players[i].flipX);
				dos.writeBoolean(players[i].enabled);
				dos.writeBoolean(players[i].retired);
				dos.writeInt(players[i].gold);
				dos.writeByte(players[i].propertyCount);
				for (int j = 0; j < players[i].propertyCount; j++) {
					dos.writeByte(players[i].properties[j]);
				}
				for (int j = 0; j < players[i].usedSlots.length; j++) {
					dos.writeBoolean(players[i].usedSlots[j]);
				}
				for (int j = 0; j < districtCount; j++) {
					dos.writeShort(players[i].stock[j]);
					dos.writeByte(players[i].districtPropertyCount[j]);
				}
			}
			dos.write(phaseController.tileValues);
			dos.write(phaseController.tileStates);
			dos.writeByte(phaseController.moveCount);
			dos.flush();
			recordBuffer = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the packGame layout back into existing objects, so every array must already have the
	 * saved sizes; setupDistricts allocates them before loading.
	 */
	public static void unpackGame() {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
			DataInputStream dis = new DataInputStream(bais);
			currentDistrict = dis.readByte();
			for (int i = 0; i < playerCount; i++) {
				playerOrder[i] = dis.readByte();
			}
			for (int i = 0; i < 4; i++) {
				seedBytes[i] = dis.readByte();
			}
			currentPlayerIndex = dis.readByte();
			turnCount = dis.readInt();
			turnBonus = dis.readByte();
			for (int i = 0; i < districtCount; i++) {
				sharePrice[i] = dis.readShort();
				sharePriceDelta[i] = dis.readShort();
			}
			for (int i = 0; i < selectedTower; i++) {
				entities[i].column = dis.readByte();
				entities[i].row = dis.readByte();
				entities[i].prevAction = dis.readByte();
				entities[i].action = dis.readByte();
				if (entities[i].type == 10) {
					Bet bet = (Bet) entities[i];
					bet.owner = dis.readByte();
					bet.value = dis.readShort();
					bet.effectType = dis.readByte();
					bet.effectOwner = dis.readByte();
				} else if (entities[i].type == 12) {
					Building building = (Building) entities[i];
					building.owner = dis.readByte();
					building.buildingType = dis.readByte();
					building.value = dis.readShort();
					building.toll = dis.readShort();
					building.effectType = dis.readByte();
					building.effectOwner = dis.readByte();
					// A loaded Building of buildingType 7 also gets sprite set 10 and base values
					// from typeCosts, baseToll being (baseValue - 70) * 2 / 10 + 6, so a base of
					// 570 gives 106.
					if (building.buildingType == 7) {
						building.spriteSet = SpriteSet.getCached(10);
						building.baseValue = Building.typeCosts[building.buildingType - 1];
						building.baseToll = (building.baseValue - 70) * 2 / 10 + 6;
					}
				}
			}
			for (int i = 0; i < 7; i++) {
				Building.slotCounts[i] = dis.readByte();
			}
			for (int i = 0; i < 7; i++) {
				dis.read(Building.buildingSlots[i]);
			}
			for (int i = 0; i < playerCount; i++) {
				players[i].column = dis.readByte();
				players[i].row = dis.readByte();
				players[i].startColumn = dis.readByte();
				players[i].startRow = dis.readByte();
				players[i].action = dis.readByte();
				players[i].playerLevel = dis.readByte();
				players[i].excludedIndex = dis.readByte();
				players[i].flipX = dis.readBoolean();
				players[i].enabled = dis.readBoolean();
				players[i].retired = dis.readBoolean();
				players[i].gold = dis.readInt();
				players[i].propertyCount = dis.readByte();
				for (int j = 0; j < players[i].propertyCount; j++) {
					players[i].properties[j] = dis.readByte();
				}
				for (int j = 0; j < players[i].usedSlots.length; j++) {
					players[i].usedSlots[j] = dis.readBoolean();
				}
				for (int j = 0; j < districtCount; j++) {
					players[i].stock[j] = dis.readShort();
					players[i].districtPropertyCount[j] = dis.readByte();
				}
			}
			dis.read(phaseController.tileValues);
			dis.read(phaseController.tileStates);
			phaseController.moveCount = dis.readByte();
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the map index and the player characters.
	 */
	public static void unpackHeader() {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
			DataInputStream dis = new DataInputStream(bais);
			currentDistrict = dis.readByte();
			for (int i = 0; i < playerCount; i++) {
				playerOrder[i] = dis.readByte();
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the slot's record exists and getRecord gives null, which MIDP does
	 * for a record with no data, such as one cleared by mode 3. A missing record or an exception
	 * gives true.
	 */
	public static boolean checkInterruptRecord(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("INTERRUPT_RECORD", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				if (recordId == slot + 1) {
					recordBuffer = null;
					recordBuffer = store.getRecord(recordId);
					if (recordBuffer == null) {
						enumeration.destroy();
						store.closeRecordStore();
						return false;
					}
				}
			}
			enumeration.destroy();
			store.closeRecordStore();
			store = null;
			enumeration = null;
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * mode 0 loads, 2 saves, 3 clears.
	 */
	public static void accessLevelRecord(int mode) {
		// Unlike accessInterruptRecord, every record in the store is loaded, saved or cleared, not
		// one chosen slot.
		try {
			RecordStore store = RecordStore.openRecordStore("LEVEL_RECORD", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				if (mode == 0) {
					recordBuffer = store.getRecord(recordId);
					if (recordBuffer != null) {
						unpackLevel();
					}
					recordBuffer = null;
					continue;
				}
				if (mode == 2) {
					packLevel();
					store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
					recordBuffer = null;
					continue;
				}
				if (mode == 3) {
					recordBuffer = null;
					store.setRecord(recordId, new byte[0], 0, 0);
				}
			}
			enumeration.destroy();
			store.closeRecordStore();
			store = null;
			enumeration = null;
		} catch (Exception e) {
		}
	}

	/**
	 * The level record holds two bytes, saveLevel and GameScreen.unitIndex, in the order packLevel
	 * writes them.
	 */
	public static void unpackLevel() {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(recordBuffer);
			DataInputStream dis = new DataInputStream(bais);
			saveLevel = dis.readByte();
			GameScreen.unitIndex = dis.readByte();
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void packLevel() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(saveLevel);
			dos.writeByte(GameScreen.unitIndex);
			dos.flush();
			recordBuffer = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks only at record 1; as in checkInterruptRecord, only a record with no data gives false.
	 */
	public static boolean hasLevelRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("LEVEL_RECORD", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				if (recordId == 1) {
					recordBuffer = null;
					recordBuffer = store.getRecord(recordId);
					if (recordBuffer == null) {
						enumeration.destroy();
						store.closeRecordStore();
						return false;
					}
				}
			}
			enumeration.destroy();
			store.closeRecordStore();
			store = null;
			enumeration = null;
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		TradeScreen.drawPanel(g, x, y, w, h);
	}

	/**
	 * Fills a rounded box and draws three nested rounded borders: outerBorder at the edge and 2
	 * pixels in, innerBorder 1 pixel in between them.
	 */
	public static void drawFrame(Graphics g, int bgColor, int outerBorder, int innerBorder, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(bgColor);
		g.fillRoundRect(x, y, w, h, 8, 8);
		g.setColor(outerBorder);
		g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
		g.drawRoundRect(x + 2, y + 2, w - 5, h - 5, 4, 4);
		g.setColor(innerBorder);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 6, 6);
	}

	/**
	 * Cycles frames 0 to 3 of animation 6 with phaseTimer.
	 */
	public static void drawCursor(Graphics g, int x, int y) {
		imageSetTool.draw(g, x, y, false, false, 6, phaseTimer % 4, 0);
	}

	public static void paintOverlays(Graphics g, boolean top, boolean bottom) {
		if (top) {
			paintHudLeft(g);
		}
		if (bottom) {
			paintHudRight(g);
		}
	}

	public static void paintHudLeft(Graphics g) {
		findBuyable.drawTopBar(g);
	}

	public static void paintHudRight(Graphics g) {
		findBuyable.drawBottomBar(g);
	}

	/**
	 * Fills the shared corner arrays in point order, x values first, then y values.
	 */
	public static void setPolygon(int x0, int x1, int x2, int x3, int y0, int y1, int y2, int y3) {
		polygonX[0] = x0;
		polygonX[1] = x1;
		polygonX[2] = x2;
		polygonX[3] = x3;
		polygonY[0] = y0;
		polygonY[1] = y1;
		polygonY[2] = y2;
		polygonY[3] = y3;
	}
}

/*
 * Runs a trading screen whose behaviour is picked by the static state number. paint dispatches
 * each frame to one painter for that state, and update dispatches to one input handler, but only
 * for player index 0 and only while the map is not scrolling. enterState and changeState are the
 * only methods here that assign state. changeState also primes the data the new state reads, such
 * as stockIndex from row, the map origin, the bidder arrays or the wrapped help lines, and then
 * resets both list selections. The amount field is shared by the digit-entry handlers and the
 * painters of the same state, and each handler clamps it at the end of its call so the next paint
 * and the next confirm see a bounded value. The static helpers draw the common panels on a 240 by
 * 320 area; drawPanel leaves the clip set to the panel, so painters reset the clip before drawing
 * elsewhere.
 */
import javax.microedition.lcdui.Graphics;

public class TradeScreen {
    public GameEngine game;
    /**
     * Static, so every instance shares it; paint and update both switch on it, and a state with no
     * case there draws nothing or takes no input.
     */
    public static int state = 0;
    /**
     * Set from state by both enterState and changeState before they switch; updateRetry goes back
     * to it on cancel.
     */
    public int prevState = 0;
    /**
     * Upper bound of the slide timer in state 0; paintCities divides by it, so it must stay above
     * 0.
     */
    public static int maxTimer = 5;
    /**
     * Direction of the state 0 slide: true counts timer down to 0, which lets the drop-downs show,
     * and false counts it up to maxTimer.
     */
    public static boolean opening;
    /**
     * paintFlashingDetail also uses this as a free-running paint count, so on return to state 0 it
     * may start above maxTimer.
     */
    public static int timer;

    /**
     * Column picked in the five-entry row of state 0, kept in 0..4 by handleCityInput.
     */
    public int cursor;
    /**
     * Entry picked inside the current column; wrapped by optionCounts[cursor] and reset to 0
     * whenever cursor moves.
     */
    public int subCursor;
    /**
     * Number of entries per column of state 0; a count of 1 pins subCursor at 0. Example: column 3
     * has 5 entries, so subCursor runs 0..4.
     */
    public static final byte[] optionCounts = { 1, 1, 3, 5, 1 };

    /**
     * Counts loop passes of paintCities while the notice shows. It is bumped five times per paint,
     * so the notice is drawn for counts 1 to 29, about six paints, before both fields are reset.
     */
    public static byte blinkCounter;
    /**
     * Set by handleCityInput when column 2, entry 0 is refused; while true, update drops state 0
     * input until paintCities clears it.
     */
    public static boolean showNotice = false;

    /**
     * row and scrollTop are the selected line and first visible line of the main list; subRow and
     * subScrollTop do the same for the tile list of paintHolding. changeState sets all four to 0.
     */
    public int row;
    public int scrollTop;
    public int subRow;
    public int subScrollTop;

    /**
     * Player index on the page of state 4; in state 14 it is the metric column 0..3 shown by
     * paintRankList.
     */
    public int selectedTab;

    /**
     * Each of these short arrays holds pixel offsets from a panel corner for drawPanelLines. An
     * array passed as xs draws vertical rules, and one passed as ys draws horizontal rules.
     * Several painters also place text with them.
     */
    public static final short[] headerRules = { 28 };
    public static final short[] leftRules = { 32 };
    public static final short[] tabRules = { 66 };
    public static final short[] frameRules = { 64 };
    public static final short[] columnRules = { 58, 94 };
    public static final short[] columnHeights = { 22 };
    public static final short[] nameRules = { 40 };
    public static final short[] nameHeights = { 22 };
    public static final short[] levelRules = { 58 };
    public static final short[] levelHeights = { 22 };

    public int rowHeight;
    /**
     * Pixel height of the help panel, set by buildHelpText from the number of wrapped lines and
     * read by paintHelp.
     */
    public static int helpHeight = 0;

    public static final short[] menuRules = { 58, 98 };
    public static final short[] menuHeights = { 28 };
    public static final short[] holdingRules = { 50 };
    public static final short[] dividerRules = { 78 };
    public static final short[] marketRules = { 32, 86 };
    public static final short[] marketHeights = { 22 };

    /**
     * Chooses which confirm state updateHolding opens (11 when true, 12 when false), blocks the
     * subState toggle when true, and picks one of two labels in paintMarket.
     */
    public boolean sellMode;

    /**
     * Page within state 5: 0 shows the map and the share table, 1 shows the holdings and tile list
     * of the selected district row.
     */
    public int subState;

    /**
     * Cell being edited in the digit entries, 0 being the rightmost; updateBuy also allows 5, the
     * sign cell of drawSignedDigits.
     */
    public int optionIndex;

    /**
     * Row of the share table, copied by changeState on entry to states 11 and 12; indexes
     * sharePrice and the player's stock array.
     */
    public int stockIndex;
    public static final short[] priceRules = { 100 };
    public static final short[] priceHeights = { 44 };

    public int speed;

    /**
     * Quantity being entered: shares in states 11 and 12, development amount in 16, signed
     * difference in 9, and the current bid in 7.
     */
    public int amount;
    public int bidMode;

    /**
     * Top-left corner where paintMap draws the map shrunk to one fifth; set by changeState.
     */
    public int originX;
    public int originY;

    public static final short[] splitRules = { 56 };
    /**
     * Paints left for the bid bubble in paintPortfolio; set to 10 on each new bid and decremented
     * once per paint.
     */
    public int flashTimer;
    /**
     * Index into cityIndexes of the bidder holding the bid, or -1 when no bid has been made this
     * round.
     */
    public int highlightIndex;
    /**
     * Auction countdown from 50 to 0, one step per updatePortfolio call; also sets the width of
     * the bar at the bottom.
     */
    public int progress;
    /**
     * Progress value at which the other players' bids are computed, drawn anew each time progress
     * is back at 50.
     */
    public int targetTick;
    /**
     * Number of bidders, which is the length of both parallel arrays below.
     */
    public int ownedCount;
    /**
     * Parallel arrays filled by setupRound, holding each bidder's sprite set and player index in
     * the same slot.
     */
    public SpriteSet[] cityIcons;
    public byte[] cityIndexes;

    /**
     * Both arrays start empty because ownedCount is 0 here; setupRound rebuilds them before the
     * auction screen reads them.
     */
    public TradeScreen(GameEngine game) {
        this.rowHeight = 12;
        this.sellMode = false;
        this.stockIndex = 0;
        this.speed = 30;
        this.amount = 0;
        this.originX = 0;
        this.originY = 0;
        this.flashTimer = 0;
        this.progress = 0;
        this.highlightIndex = 0;
        this.targetTick = 0;
        this.ownedCount = 0;
        this.cityIcons = new SpriteSet[this.ownedCount];
        this.cityIndexes = new byte[this.ownedCount];
        this.game = game;
    }

    // \u72b6\u6001\u5207\u6362\u903b\u8f91
    public void enterState(int targetState, boolean immediate) {
        // Both paths record prevState. With immediate true, the cursors reset, state switches and
        // timer is set to maxTimer, so paintCities slides the row in. With false, state is left as
        // it is, and timer 0 makes paint in state 0 count back up to maxTimer.
        this.prevState = TradeScreen.state;
        opening = immediate;
        if (opening) {
            this.cursor = 0;
            this.subCursor = 0;
            TradeScreen.state = targetState;
            timer = maxTimer;
        } else {
            TradeScreen.timer = 0;
        }
    }

    /**
     * Switches state and prepares what the new state reads. row, scrollTop, subRow and
     * subScrollTop are cleared last, after cases 11 and 12 have copied row into stockIndex, so
     * this order must stay.
     */
    public void changeState(int newState) {
        this.prevState = TradeScreen.state;
        TradeScreen.state = newState;
        switch (newState) {
            // Auction entry: amount is cleared here, but setupRound then sets it to the tile value
            // and rebuilds the bidder list.
            case 7: {
                GameEngine.redrawPending = true;
                this.amount = 0;
                this.optionIndex = 0;
                this.setupRound();
                break;
            }
            case 4:
            case 5:
            case 14: {
                this.selectedTab = 0;
                GameEngine.redrawPending = true;
                this.subState = 0;
                // Centres the one-fifth map horizontally and in the band from y 140 to 320.
                // Example: mapWidthPx 600 gives a 120 wide map and originX (240 - 120) / 2 = 60;
                // mapHeightPx 500 gives originY 140 + (180 - 100) / 2 = 180.
                this.originX = (240 - GameEngine.mapWidthPx / 5) / 2;
                this.originY = 140
                        + (180 - GameEngine.mapHeightPx / 5) / 2;
                break;
            }
            case 9:
            case 16: {
                GameEngine.redrawPending = true;
                this.amount = 0;
                this.optionIndex = 0;
                break;
            }
            case 11: {
                GameEngine.redrawPending = true;
                // row is still the selected share-table line here, because the reset at the end of
                // the method runs after this copy.
                this.stockIndex = this.row;
                this.optionIndex = 0;
                // This starts at the most the player's gold buys. Integer division rounds down,
                // and sharePrice[stockIndex] must not be 0 or the division throws
                // ArithmeticException.
                this.amount = GameEngine.currentPlayer.gold / GameEngine.sharePrice[this.stockIndex];
                break;
            }
            case 12: {
                GameEngine.redrawPending = true;
                this.stockIndex = this.row;
                this.amount = 0;
                this.optionIndex = 0;
                break;
            }
            case 18: {
                GameEngine.redrawPending = true;
                this.originX = (240 - GameEngine.mapWidthPx / 5) / 2;
                // The full-screen map is centred in the whole 320 height instead of the lower
                // band. Example: mapHeightPx 500 gives (320 - 100) / 2 = 110.
                this.originY = (320 - GameEngine.mapHeightPx / 5) / 2;
                break;
            }
            case 17: {
                this.selectedTab = 0;
                GameEngine.redrawPending = true;
                // The help lines and helpHeight must exist before paintHelp runs in state 17.
                this.buildHelpText();
                break;
            }
        }
        this.row = 0;
        this.scrollTop = 0;
        this.subRow = 0;
        this.subScrollTop = 0;
    }

    public void paint(Graphics g) {
        // One painter per state; states 10 and 15 are painted here but have no case in update.
        switch (TradeScreen.state) {
            case 0: {
                // timer exceeds maxTimer only after paintFlashingDetail has counted it up. The row
                // is then skipped until the steps below bring timer back into range.
                if (TradeScreen.timer <= maxTimer) {
                    this.paintCities(g);
                }
                if (opening) {
                    // One step per paint, clamped at 0 or maxTimer. Example: with maxTimer 5,
                    // opening takes five paints to bring timer from 5 to 0.
                    TradeScreen.timer = Math.max(0, --TradeScreen.timer);
                } else {
                    TradeScreen.timer = Math.min(maxTimer, ++TradeScreen.timer);
                }
                break;
            }
            case 4: {
                this.paintRanking(g);
                break;
            }
            case 5: {
                this.paintMenu(g);
                break;
            }
            case 7: {
                this.paintPortfolio(g);
                break;
            }
            case 9: {
                this.paintCompare(g);
                break;
            }
            case 10: {
                this.paintDetail(g);
                break;
            }
            case 11: {
                this.paintBuyConfirm(g);
                break;
            }
            case 12: {
                this.paintSellConfirm(g);
                break;
            }
            case 14: {
                this.paintRankList(g);
                break;
            }
            case 15: {
                this.paintFlashingDetail(g);
                break;
            }
            case 16: {
                this.paintDevelop(g);
                break;
            }
            case 17: {
                this.paintHelp(g);
                break;
            }
            case 18: {
                this.paintMap(g);
                break;
            }
        }
    }

    public void update() {
        // Input waits while either map scroll delta is nonzero and is handled only when
        // currentPlayerIndex is 0.
        if ((GameEngine.scrollDeltaX != 0) || (GameEngine.scrollDeltaY != 0)) {
            return;
        }
        if (GameEngine.currentPlayerIndex != 0) {
            return;
        }
        switch (TradeScreen.state) {
            case 0: {
                // While the notice is up, state 0 input is dropped.
                if (!showNotice) {
                    this.handleCityInput();
                    break;
                }
                break;
            }
            case 4: {
                this.updatePlayerPage();
                break;
            }
            case 5: {
                this.updateHolding();
                break;
            }
            case 7: {
                this.updatePortfolio();
                break;
            }
            case 9: {
                this.updateBuy();
                break;
            }
            // State 11 is painted by paintBuyConfirm and handled by updateSell, which spends gold;
            // state 12 pairs paintSellConfirm with updateHoldingSell.
            case 11: {
                this.updateSell();
                break;
            }
            case 12: {
                this.updateHoldingSell();
                break;
            }
            case 14: {
                this.updateRanking();
                break;
            }
            case 16: {
                this.updateAmount();
                break;
            }
            case 17: {
                this.updateConfirm();
                break;
            }
            case 18: {
                this.updateRetry();
                break;
            }
        }
    }

    // 首页交易入口
    public void paintCities(Graphics g) {
        // Vertical slide of the icon row: -53 when timer equals maxTimer and 0 when timer is 0.
        // Example: timer 2 of 5 gives -106 / 5 = -21.
        int offsetY = -53 * TradeScreen.timer / maxTimer;
        SpriteSet spriteSet = GameEngine.imageSetTool;
        // Five 48 pixel columns fill the 240 pixel width, so the icon centres are 24, 72, 120, 168
        // and 216.
        int spanX = 48;
        for (int index = 0; index < 5; ++index) {
            // The chosen icon is drawn 8 pixels lower than the others, with the same frame index +
            // 1.
            if (index == this.cursor) {
                spriteSet.draw(g, spanX * index + spanX / 2, offsetY + 8, false, false, index + 1, 0, 0);
                // Drop-downs appear only once the slide has finished opening.
                if (opening && timer == 0) {
                    switch (index) {
                        case 2: {
                            // Column 2 gets a 64 by 58 frame under its icon and column 3 a 64 by
                            // 92 frame; both start 32 pixels left of the icon centre, so they are
                            // centred on it.
                            GameEngine.drawFrame(g, 1027032, 10012821, 16777215, spanX * index + spanX / 2 - 32,
                                    56, 64, 58);
                            spriteSet.draw(g, spanX * index + spanX / 2, offsetY + 8, false, false, 7, 0, 0);
                            spriteSet.draw(g, spanX * index + spanX / 2, 64, false, false, 8, 0, 0);
                            // Entries are 15 pixels apart, so subCursor 2 puts this marker at y 64
                            // + 30 + 5 = 99.
                            spriteSet.draw(g, spanX * index + spanX / 2 + 10 + 10, 64 + this.subCursor * 15 + 5,
                                    false, false, 6, 0, 0);
                            break;
                        }
                        case 3: {
                            GameEngine.drawFrame(g, 1027032, 10012821, 16777215, spanX * index + spanX / 2 - 32,
                                    56, 64, 92);
                            spriteSet.draw(g, spanX * index + spanX / 2, offsetY + 8, false, false, 7, 0, 0);
                            spriteSet.draw(g, spanX * index + spanX / 2, 64, false, false, 9, 0, 0);
                            break;
                        }
                    }
                }
            } else {
                spriteSet.draw(g, spanX * index + spanX / 2, offsetY, false, false, index + 1, 0, 0);
            }
            // Runs once per column, so the notice timing moves five ticks per paint; see
            // blinkCounter.
            ++TradeScreen.blinkCounter;
            if (TradeScreen.showNotice && TradeScreen.blinkCounter < 30) {
                // The notice box is redrawn in each pass of the loop while it shows; once it is
                // gone, every pass resets blinkCounter to 0.
                drawPanel(g, 30, 138, 180, 47);
                g.setColor(12582133);
                g.drawString("\u60a8\u5f53\u524d\u6ca1\u6709\u53ef\u4ee5", 120, 142, 1 | 0x10);
                g.drawString(" \u6539\u5efa\u7684\u571f\u5730", 120, 162, 1 | 0x10);
            } else {
                TradeScreen.showNotice = false;
                TradeScreen.blinkCounter = 0;
            }
        }
        // The cursor is drawn in a second pass so it lies over all five icons and the drop-down
        // frames.
        for (int index = 0; index < 5; ++index) {
            if (index == this.cursor && opening && timer == 0) {
                switch (index) {
                    case 2: {
                        // Cursor x sits 20 pixels right of the icon centre in column 2 and 22 in
                        // column 3, stepping 15 pixels per entry; the other columns put it under
                        // the icon.
                        GameEngine.drawCursor(g, spanX * index + spanX / 2 + 10 + 10, 64 + this.subCursor * 15 + 5);
                        break;
                    }
                    case 3: {
                        GameEngine.drawCursor(g, spanX * index + spanX / 2 + 10 + 12, 64 + this.subCursor * 15 + 5);
                        break;
                    }
                    default: {
                        GameEngine.drawCursor(g, spanX * index + spanX / 2 + 10, 35 + offsetY + 8);
                    }
                }
            }
        }
    }

    public void handleCityInput() {
        // Key codes 64 and 4 move cursor and reset subCursor, and codes 1 and 16 move subCursor.
        // The else-if chain takes at most one move per call.
        if (GameScreen.isPressedNow(64)) {
            --this.cursor;
            this.subCursor = 0;
        } else if (GameScreen.isPressedNow(4)) {
            ++this.cursor;
            this.subCursor = 0;
        } else if (GameScreen.isPressedNow(1)) {
            --this.subCursor;
        } else if (GameScreen.isPressedNow(16)) {
            ++this.subCursor;
        }
        // Adding 5 before the modulo wraps -1 to 4 and 5 to 0.
        this.cursor = (this.cursor + 5) % 5;
        // Wraps subCursor in the entry count of the new column. Example: column 3 with 5 entries
        // turns -1 into (-1 + 5) % 5 = 4.
        this.subCursor = (this.subCursor + optionCounts[this.cursor]) % optionCounts[this.cursor];
        if (GameScreen.isPressedNow(256)) {
            switch (this.cursor) {
                case 0: {
                    // Columns 0, 1 and 2 act only while hoverTile.stopped is false.
                    if (!GameEngine.hoverTile.stopped) {
                        this.game.startDiceRoll();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (!GameEngine.hoverTile.stopped) {
                        // Opens state 5 with sellMode false, so confirm there leads to state 12
                        // and the page toggle works.
                        this.sellMode = false;
                        this.changeState(5);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (GameEngine.hoverTile.stopped) {
                        return;
                    }
                    switch (this.subCursor) {
                        case 0: {
                            // Entry 0 needs currentDistrict above 2. When it is 2 or less the
                            // notice is shown; when it is above 2 but Building.slotCounts is null,
                            // nothing happens.
                            if (GameEngine.currentDistrict > 2) {
                                if (Building.slotCounts != null) {
                                    GameEngine.getInstance().setPhase(16);
                                }
                                break;
                            }
                            TradeScreen.showNotice = true;
                            break;
                        }
                        case 1: {
                            // Entries 1 and 2 need at least one property; without one, command 10
                            // is queued instead of the phase change.
                            if (GameEngine.currentPlayer.propertyCount > 0) {
                                GameEngine.getInstance().setPhase(4);
                                GameEngine.enqueueCommand(32, 1, 30, 160, 180);
                                break;
                            }
                            GameEngine.enqueueCommand(10, 1, 30, 160, 180);
                            break;
                        }
                        case 2: {
                            if (GameEngine.currentPlayer.propertyCount > 0) {
                                GameEngine.getInstance().setPhase(14);
                                break;
                            }
                            GameEngine.enqueueCommand(10, 1, 30, 160, 180);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (this.subCursor) {
                        case 0: {
                            this.changeState(18);
                            break;
                        }
                        case 1: {
                            this.game.setPhase(2);
                            break;
                        }
                        case 2: {
                            this.changeState(17);
                            break;
                        }
                        case 3: {
                            // Ranks are computed before the state switch so the ranking painters
                            // read fresh values.
                            GameEngine.computeRanks();
                            this.changeState(4);
                            break;
                        }
                        case 4: {
                            GameEngine.computeRanks();
                            this.changeState(14);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    // Column 4 acts even when hoverTile is stopped.
                    GameEngine.getInstance().setPhase(15);
                    break;
                }
            }
        } else if (GameScreen.isCancelPressed()) {
        }
    }

    /**
     * Shows the tile under cursorSprite in a card across the top 50 rows. Nothing is drawn for an
     * empty cell or a type 11 entity, but the HUD is painted first in every case.
     */
    public void paintDetail(Graphics g) {
        GameEngine.paintHudRight(g);
        Actor tile = GameEngine.tileAt(GameEngine.cursorSprite.column, GameEngine.cursorSprite.row);
        if (tile == null || tile.type == 11) {
            return;
        }
        GameEngine.drawPanel(g, 0, 0, 240, 50);
        Bet bet = (Bet) tile;
        // 绘制单元卡片内容
        SpriteSet sprite = null;
        // Type 10 tiles take their frame from imageSetCursor and other tiles from imageSetIcon;
        // the frame is the tile's action.
        if (bet.type == 10) {
            sprite = this.game.imageSetCursor;
        } else {
            sprite = this.game.imageSetIcon;
        }
        // The owner colour fills a 40 by 40 square. Labels sit left-aligned at x 80 and numbers
        // right-aligned at x 200, using the LEFT or RIGHT anchor with TOP or BOTTOM.
        g.setColor(GameEngine.teamColors[bet.owner]);
        g.fillRect(20, 5, 40, 40);
        g.setColor(12582133);
        g.drawRect(20, 5, 39, 39);
        g.drawString("\u5730\u4ef7\uff1a", 80, 7, 4 | 16);
        g.drawString("\u8fc7\u8def\u8d39\uff1a", 80, 43, 4 | 32);
        g.setColor(16777215);
        g.drawString(String.valueOf(bet.value), 200, 7, 8 | 16);
        g.drawString(String.valueOf(bet.toll), 200, 43, 8 | 32);
        sprite.draw(g, 40, 35, false, false, bet.action, 0, 0);
    }

    /**
     * Same guards as paintDetail, but here the HUD is painted last, over the card.
     */
    public void paintFlashingDetail(Graphics g) {
        Actor tile = GameEngine.tileAt(GameEngine.cursorSprite.column, GameEngine.cursorSprite.row);
        if (tile == null || tile.type == 11) {
            return;
        }
        Bet bet = (Bet) tile;
        SpriteSet spriteSet = null;
        // Alternates every 30 paints between the share view and the same tile card as paintDetail,
        // because timer is increased at the end of each call. Example: timer 0 to 29 shows the
        // card and 30 to 59 the share view.
        if (TradeScreen.timer % 60 >= 30) {
            int alertX = 40;
            spriteSet = GameEngine.toolSprite;
            drawPanel(g, alertX, 0, 160, 50);
            // The rule at headerRules[0] = 28 splits the labels above from the values, which are
            // drawn at 28 + 2.
            drawPanelLines(g, alertX, 0, 160, 50, null, headerRules);
            g.setColor(12582133);
            g.drawString("\u80a1\u4ef7", alertX + 16, 2, 1 | 0x10);
            g.setColor(16777215);
            g.drawString(String.valueOf(GameEngine.sharePrice[bet.slot]), alertX + 16, headerRules[0] + 2,
                    1 | 0x10);
            // Each player gets a 32 pixel column to the right of the price column, starting at
            // alertX + 32; four columns end at x 199, just inside the 160 wide panel.
            for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
                g.setClip(0, 0, 240, 320);
                g.setColor(GameEngine.teamColors[playerIndex]);
                g.drawRoundRect(alertX + 32 * (playerIndex + 1), 0, 31, 49, 8, 8);
                g.drawRoundRect(alertX + 32 * (playerIndex + 1) + 1, 1, 29, 47, 6, 6);
                g.setColor(16777215);
                g.drawString(String.valueOf(GameEngine.players[playerIndex].stock[bet.slot]),
                        alertX + 32 * (playerIndex + 1) + 16, headerRules[0] + 2, 1 | 0x10);
                spriteSet.draw(g, alertX + 32 * (playerIndex + 1) + 16, headerRules[0] - 1, false, false,
                        GameEngine.players[playerIndex].tier, 0, 0);
            }
        } else {
            drawPanel(g, 0, 0, 240, 50);
            if (bet.type == 10) {
                spriteSet = this.game.imageSetCursor;
            } else {
                spriteSet = this.game.imageSetIcon;
            }
            g.setColor(GameEngine.teamColors[bet.owner]);
            g.fillRect(20, 5, 40, 40);
            g.setColor(12582133);
            g.drawRect(20, 5, 39, 39);
            g.drawString("\u5730\u4ef7\uff1a", 80, 7, 4 | 16);
            g.drawString(String.valueOf(bet.value), 200, 7, 8 | 16);
            g.drawString("\u8fc7\u8def\u8d39\uff1a", 80, 43, 4 | 32);
            g.setColor(16777215);
            g.drawString(String.valueOf(bet.toll), 200, 43, 8 | 32);
            spriteSet.draw(g, 40, 35, false, false, bet.action, 0, 0);
        }
        ++TradeScreen.timer;
        GameEngine.paintHudRight(g);
    }

    /**
     * Previews developing the player's cachedUnit by amount: the value plus amount, the toll and
     * remaining figures the tile derives for that value, and the level frame for the new toll. The
     * lower panel shows the share price now and after.
     */
    public void paintDevelop(Graphics g) {
        Bet cached = GameEngine.currentPlayer.cachedUnit;
        int alertX = 40;
        drawPanel(g, alertX, 40, 160, 66);
        drawPanelLines(g, alertX, 40, 160, 66, leftRules, null);
        g.setColor(GameEngine.teamColors[cached.owner]);
        g.fillRoundRect(alertX + 2, 42, 30, 62, 6, 6);
        g.setColor(12582133);
        g.drawString("\u5730\u4ef7", alertX + 32 + 3, 42, 0);
        g.drawString("\u8fc7\u8def\u8d39", alertX + 32 + 3, 64, 0);
        g.drawString("\u53ef\u589e\u503c", alertX + 32 + 3, 86, 0);
        int afterDevelopValue = cached.value + this.amount;
        g.drawString(String.valueOf(afterDevelopValue), alertX + 160 - 5, 42, 8 | 0x10);
        int afterRentValue = cached.tollFor(afterDevelopValue);
        g.drawString(String.valueOf(afterRentValue), alertX + 160 - 5, 64, 8 | 0x10);
        g.drawString(String.valueOf(cached.remainingAfter(afterDevelopValue)), alertX + 160 - 5, 86,
                8 | 0x10);
        GameEngine.imageSetCursor.draw(g, alertX + 16, 84, false, false, cached.levelFor(afterRentValue), 0,
                0);
        int infoBoxX = 56;
        drawPanel(g, infoBoxX - 5, 150, 128, 65);
        g.setColor(12582133);
        g.drawString("\u80a1\u4ef7", infoBoxX + 8, 185, 0);
        g.setColor(16777215);
        g.drawString(String.valueOf(GameEngine.sharePrice[cached.slot]), infoBoxX + 70, 185, 8 | 0x10);
        Sprite arrowSprite = Sprite.load(18, 0);
        arrowSprite.drawFrame(g, infoBoxX + 75, 192, 59, 0);
        g.setClip(0, 0, 240, 320);
        // The preview price rises by amount divided by roundTimer, rounded down; roundTimer must
        // not be 0. Example: price 100, amount 300 and roundTimer 10 give 130.
        int nextValue = GameEngine.sharePrice[cached.slot] + this.amount / GameEngine.roundTimer;
        String nextValueText = String.valueOf(nextValue);
        g.drawString(nextValueText, infoBoxX + 95, 185, 0);
        // Three digit cells, edited by updateAmount through optionIndex.
        this.drawDigitInput(g, this.amount, 3, 162);
        GameEngine.paintHudLeft(g);
        GameEngine.paintHudRight(g);
    }

    /**
     * Digit entry for state 16: optionIndex 0..2 picks the cell, and codes 16 and 1 lower or raise
     * only that digit, wrapping between 0 and 9 without carrying.
     */
    public void updateAmount() {
        if (GameScreen.isPressedNow(64)) {
            if (this.optionIndex < 2) {
                ++this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(4)) {
            if (this.optionIndex > 0) {
                --this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(16)) {
            // Example: amount 305 with optionIndex 1 has digit 0 there, so code 16 adds 90 to give
            // 395; code 1 would give 315 instead.
            if (Utils.digitAt(this.amount, this.optionIndex) == 0) {
                this.amount += 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount -= Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isPressedNow(1)) {
            if (Utils.digitAt(this.amount, this.optionIndex) == 9) {
                this.amount -= 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount += Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isPressedNow(256) || GameScreen.isConfirmPressed()) {
            // Nothing at or below 0 is sent: command 25 is queued, and the return skips the clamp.
            if (this.amount <= 0) {
                GameEngine.enqueueCommand(25, 1, 30, 160, 180);
                return;
            }
            // The amount is stored in GameEngine.lastActionId before command 58 is queued.
            GameEngine.lastActionId = this.amount;
            GameEngine.enqueueCommand(58, 0, 30, 160, 180);
        } else if (GameScreen.isCancelPressed()) {
            GameEngine.getInstance().setPhase(3);
        }
        // This clamp runs at the end of every call, so amount is already in range when a later
        // call reads it on confirm. Example: remaining 400, gold 250 and stockValue 100 give a cap of
        // 350.
        if (this.amount > Math.min(GameEngine.currentPlayer.cachedUnit.remaining,
                GameEngine.currentPlayer.gold
                        + GameEngine.currentPlayer.stockValue)) {
            this.amount = Math.min(GameEngine.currentPlayer.cachedUnit.remaining,
                    GameEngine.currentPlayer.gold
                            + GameEngine.currentPlayer.stockValue);
        }
    }

    /**
     * Compares the two sides of a tile swap. The left card is GameEngine.tradeTarget and the right
     * is pendingTileSource, each showing tile value, an extra sum and the total. A positive amount
     * is added to the left side, and a negative one, as its absolute value, to the right.
     */
    public final void paintCompare(Graphics g) {
        SpriteSet toolSprite = GameEngine.toolSprite;
        SpriteSet iconSprite = GameEngine.imageSetCursor;
        SpriteSet bigSprite = GameEngine.imageSetIcon;
        SpriteSet animSprite = GameEngine.imageSetTool;

        drawPanel(g, 3, 30, 114, 100);
        drawPanelLines(g, 3, 30, 114, 100, null, dividerRules);
        // The card header colour comes from the owning player's ownerId, not from the owner index
        // itself.
        g.setColor(GameEngine.teamColors[GameEngine.players[GameEngine.tradeTarget.owner].ownerId]);
        g.fillRoundRect(6, 33, 108, 28, 6, 6);
        toolSprite.draw(g, 60, 58, false, false, GameEngine.players[GameEngine.tradeTarget.owner].tier, 0, 0);
        // Type 12 entities whose buildingType is not 7 use imageSetIcon frames; all others use
        // imageSetCursor.
        if (GameEngine.tradeTarget.type == 12 && ((Building) GameEngine.tradeTarget).buildingType != 7) {
            bigSprite.draw(g, 18, 84, false, false, GameEngine.tradeTarget.action, 0, 0);
        } else {
            iconSprite.draw(g, 18, 84, false, false, GameEngine.tradeTarget.action, 0, 0);
        }
        animSprite.draw(g, 18, 106, false, false, 26, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(String.valueOf(GameEngine.tradeTarget.value), 112, 84, 32 | 8);
        g.drawString(String.valueOf(Math.max(0, this.amount)), 112, 106, 32 | 8);
        g.drawString("\u5408\u8ba1", 8, 127, 32 | 4);
        // Example: value 500 and amount -120 show 0 extra and a total of 500 here, while the right
        // side shows 120 extra.
        g.drawString(String.valueOf(GameEngine.tradeTarget.value + Math.max(0, this.amount)), 112, 127, 32 | 8);

        drawPanel(g, 123, 30, 114, 100);
        drawPanelLines(g, 123, 30, 114, 100, null, dividerRules);
        g.setColor(GameEngine.teamColors[GameEngine.players[GameEngine.pendingTileSource.owner].ownerId]);
        g.fillRoundRect(126, 33, 108, 28, 6, 6);
        toolSprite.draw(g, 180, 58, false, false, GameEngine.players[GameEngine.pendingTileSource.owner].tier, 0, 0);
        if (GameEngine.pendingTileSource.type == 12 && ((Building) GameEngine.pendingTileSource).buildingType != 7) {
            bigSprite.draw(g, 138, 84, false, false, GameEngine.pendingTileSource.action, 0, 0);
        } else {
            iconSprite.draw(g, 138, 84, false, false, GameEngine.pendingTileSource.action, 0, 0);
        }
        animSprite.draw(g, 138, 106, false, false, 26, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(String.valueOf(GameEngine.pendingTileSource.value), 232, 84, 32 | 8);
        g.drawString(String.valueOf(Math.max(0, -this.amount)), 232, 106, 32 | 8);
        g.drawString("\u5408\u8ba1", 128, 127, 32 | 4);
        g.drawString(String.valueOf(GameEngine.pendingTileSource.value + Math.max(0, -this.amount)), 232, 127, 32 | 8);

        drawPanel(g, 70, 150, 100, 64);
        g.setColor(12582133);
        g.drawString("\u5dee\u989d\u8c03\u6574", 120, 153, 1 | 0x10);
        // Six cells, the leftmost holding the sign, which optionIndex 5 in updateBuy selects.
        this.drawSignedDigits(g, this.amount, 6, 174, true);
        Sprite.load(18, 0);
        GameEngine.paintHudRight(g);
        GameEngine.paintHudLeft(g);
    }

    /**
     * Signed digit entry for state 9: cells 0..4 are digits with the same wrap as updateAmount,
     * and cell 5 flips the sign with code 16 or 1.
     */
    public final void updateBuy() {
        if (GameScreen.isPressedNow(64)) {
            if (this.optionIndex < 5) {
                ++this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(4)) {
            if (this.optionIndex > 0) {
                --this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(16)) {
            // Negating keeps the digits, so 120 becomes -120 and back.
            if (this.optionIndex == 5) {
                this.amount = -this.amount;
            } else if (Utils.digitAt(this.amount, this.optionIndex) == 0) {
                this.amount += 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount -= Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isPressedNow(1)) {
            if (this.optionIndex == 5) {
                this.amount = -this.amount;
            } else if (Utils.digitAt(this.amount, this.optionIndex) == 9) {
                this.amount -= 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount += Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isConfirmPressed() || GameScreen.isPressedNow(256)) {
            // Confirm is allowed only while gold plus stockValue minus amount is at least 0. A
            // negative amount always passes this check.
            if (GameEngine.currentPlayer.gold + GameEngine.currentPlayer.stockValue
                    - this.amount >= 0) {
                // Command 55 is queued only when the check passes; otherwise the clamp below runs
                // and the screen stays.
                GameEngine.enqueueCommand(55, 0, 30, 160, 180);
                return;
            }
        } else if (GameScreen.isCancelPressed()) {
            // cursor is set after enterState, which resets it to 0, so state 0 reopens on column
            // 2.
            this.enterState(0, true);
            this.cursor = 2;
        }
        // Only the upper bound is clamped here, to gold plus stockValue. Negative amounts are not
        // bounded by this method.
        if (this.amount > GameEngine.currentPlayer.gold
                + GameEngine.currentPlayer.stockValue) {
            this.amount = GameEngine.currentPlayer.gold
                    + GameEngine.currentPlayer.stockValue;
        }
    }

    /**
     * Auction screen: the current player's auctionTile card with the current price, one icon per
     * bidder along y 216, a bubble over the latest bidder and a countdown bar.
     */
    public void paintPortfolio(Graphics g) {
        SpriteSet toolSprite = GameEngine.toolSprite;
        SpriteSet iconSprite;
        // Same icon-set choice as paintCompare: type 12 with a buildingType other than 7 uses
        // imageSetIcon.
        if (GameEngine.currentPlayer.auctionTile.type == 12
                && ((Building) GameEngine.currentPlayer.auctionTile).buildingType != 7) {
            iconSprite = this.game.imageSetIcon;
        } else {
            iconSprite = this.game.imageSetCursor;
        }
        int alertX = 70;
        drawPanel(g, alertX, 30, 100, 78);
        drawPanelLines(g, alertX, 30, 100, 78, null, splitRules);
        g.setColor(GameEngine.teamColors[GameEngine.currentPlayer.ownerId]);
        g.fillRoundRect(alertX + 3, 33, 94, 25, 6, 6);
        toolSprite.draw(g, alertX + 50, 58, false, false, GameEngine.currentPlayer.tier, 0, 0);
        iconSprite.draw(g, alertX + 15, 86, false, false, GameEngine.currentPlayer.auctionTile.action, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(String.valueOf(GameEngine.currentPlayer.auctionTile.value), alertX + 100 - 5, 86,
                32 | 8);
        g.setColor(12582133);
        g.drawString("\u5f53\u524d\u4ef7", alertX + 5, 105, 32 | 4);
        g.setColor(16777215);
        g.drawString(String.valueOf(this.amount), alertX + 100 - 5, 105, 32 | 8);
        // Bidders are spread evenly at x = 240 / (ownedCount + 1) * (index + 1). Example: 3
        // bidders sit at 60, 120 and 180.
        for (int indicatorIndex = 0; indicatorIndex < this.ownedCount; ++indicatorIndex) {
            SpriteSet indicator = this.cityIcons[indicatorIndex];
            indicator.draw(g, 240 / (this.ownedCount + 1) * (indicatorIndex + 1), 216, false, false, 0, 0,
                    0);
        }
        // flashTimer becomes positive in updatePortfolio at the same time highlightIndex is set to
        // a bidder, so the index into cityIndexes refers to that bidder here.
        if (this.flashTimer > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(GameEngine.teamColors[this.cityIndexes[this.highlightIndex]]);
            g.fillRoundRect(240 / (this.ownedCount + 1) * (this.highlightIndex + 1) - 30 + 1, 139, 59,
                    27, 6, 6);
            g.setColor(16777215);
            g.drawRoundRect(240 / (this.ownedCount + 1) * (this.highlightIndex + 1) - 30, 138, 59, 27, 6,
                    6);
            g.drawString(String.valueOf(this.amount),
                    240 / (this.ownedCount + 1) * (this.highlightIndex + 1), 141, 1 | 0x10);
            --this.flashTimer;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.fillRect(39, 225, 162, 10);
        g.setColor(16711680);
        // Bar width is 160 * progress / 50. Example: progress 25 gives 80 pixels, and at 0 the bar
        // is empty.
        g.fillRect(40, 226, 160 * this.progress / 50, 8);
    }

    public void updatePortfolio() {
        // progress drops by one per update. If it reaches 0 without a bid restarting it, the round
        // ends: command 39 sells to the last bidder, and with no bid play goes back to the command
        // bar as a cancel of the tile pick does.
        if (this.progress <= 0) {
            if (this.highlightIndex == -1) {
                GameEngine.cursorSprite.enabled = false;
                GameEngine.focusedSprite = GameEngine.currentPlayer;
                if (GameEngine.hoverTile.stopped) {
                    GameEngine.hoverTile.enabled = true;
                }
                this.enterState(0, true);
                this.cursor = 2;
                return;
            }
            GameEngine.enqueueCommand(39, 1, 30, 160, 180);
            return;
        }
        // Each countdown starts at 50, where a new bid tick in 25..45 is drawn from
        // Utils.randomRange.
        if (this.progress == 50) {
            this.targetTick = Utils.randomRange(25, 45);
        }
        // Post-decrement compares the old value, so the bids are computed on the call that moves
        // progress from targetTick to one less.
        if (this.progress-- == this.targetTick) {
            int bestValue = -1;
            byte[] winner = new byte[this.ownedCount];
            int winnerCount = 0;
            // Each bidder's computeBid for the tile is read. Only a strictly higher value replaces
            // the best, and each replacement resets winnerCount to 1, so ties keep the earlier
            // bidder.
            for (int playerSlot = 0; playerSlot < this.cityIndexes.length; ++playerSlot) {
                int candidate = GameEngine.players[this.cityIndexes[playerSlot]]
                        .computeBid(GameEngine.currentPlayer.auctionTile);
                if (candidate > bestValue) {
                    bestValue = candidate;
                    winnerCount = 0;
                    winner[winnerCount++] = (byte) playerSlot;
                }
            }
            // When every bid is -1 or less, nothing changes and the countdown goes on toward 0.
            if (bestValue == -1) {
                return;
            }
            this.amount = bestValue;
            this.highlightIndex = winner[Utils.nextIndex(winnerCount)];
            this.flashTimer = 10;
            // A bid restarts the countdown at 50, which also draws a new targetTick on the next
            // call, and shows the bubble for 10 paints.
            this.progress = 50;
            GameEngine.redrawPending = true;
        }
    }

    // 收集其他未出局的玩家作为竞拍者
    public void setupRound() {
        // Counts the eligible bidders first so both arrays can be sized exactly, then fills them
        // in a second pass with the same test, so slot k in both arrays refers to the same player.
        this.ownedCount = 0;
        for (int i = 0; i < GameEngine.playerCount; ++i) {
            if (GameEngine.currentPlayer != GameEngine.players[i] && !GameEngine.players[i].retired) {
                ++this.ownedCount;
            }
        }
        this.cityIndexes = null;
        this.cityIndexes = new byte[this.ownedCount];
        if (this.cityIcons != null) {
            for (int i = 0; i < this.cityIcons.length; ++i) {
                this.cityIcons[i] = null;
            }
            this.cityIcons = null;
        }
        this.cityIcons = new SpriteSet[this.ownedCount];
        int slot = 0;
        for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
            if (GameEngine.currentPlayer != GameEngine.players[playerIndex]
                    && !GameEngine.players[playerIndex].retired) {
                // The sprite set is chosen by the player's type, and the player index is stored as
                // a byte.
                this.cityIcons[slot] = SpriteSet.getCached(GameEngine.players[playerIndex].type);
                this.cityIndexes[slot] = (byte) playerIndex;
                ++slot;
            }
        }
        // Starts the round with a full countdown, no bidder yet and the asking amount equal to the
        // tile's value; command 38 is queued last.
        this.progress = 50;
        this.highlightIndex = -1;
        this.amount = GameEngine.currentPlayer.auctionTile.value;
        GameEngine.enqueueCommand(38, 1, 30, 160, 180);
    }

    // 绘制排行榜
    public void paintRanking(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        drawOutlinedText(g, "\u5de6\u7ffb", 1, 47, 0, 26265, 16777215);
        drawOutlinedText(g, "\u53f3\u7ffb", 238, 47, 24, 26265, 16777215);
        int alertX = 56;
        drawPanel(g, alertX, 15, 128, 24);
        drawPanelLines(g, alertX, 15, 128, 24, frameRules, null);
        g.setColor(GameEngine.teamColors[this.selectedTab]);
        g.setColor(16777215);
        // The name is looked up in playerNames by the player's tier.
        g.drawString(GameEngine.playerNames[GameEngine.players[this.selectedTab].tier], alertX + 32, 17,
                1 | 0x10);
        g.setColor(GameEngine.teamColors[this.selectedTab]);
        g.drawString("" + GameEngine.players[this.selectedTab].getScore(), 165, 17, 0);
        g.setColor(12582133);
        g.drawString("\u6392\u540d\uff1a", 122, 17, 4 | 0x10);
        alertX = 56;
        drawPanel(g, alertX, 57, 128, 88);
        drawPanelLines(g, alertX, 57, 128, 88, null, tabRules);
        g.setColor(12582133);
        g.drawString("\u91d1", alertX + 4, 59, 0);
        g.setColor(GameEngine.teamColors[this.selectedTab]);
        g.drawString(String.valueOf(GameEngine.players[this.selectedTab].gold), alertX + 128 - 4,
                59, 8 | 0x10);
        g.setColor(12582133);
        g.drawString("\u80a1", alertX + 4, 81, 0);
        g.setColor(GameEngine.teamColors[this.selectedTab]);
        g.drawString(String.valueOf(GameEngine.players[this.selectedTab].stockValue), alertX + 128 - 4,
                81, 8 | 0x10);
        g.setColor(12582133);
        g.drawString("\u5e97", alertX + 4, 103, 0);
        g.setColor(GameEngine.teamColors[this.selectedTab]);
        g.drawString(String.valueOf(GameEngine.players[this.selectedTab].propertyValue), alertX + 128 - 4,
                103, 8 | 0x10);
        g.setColor(12582133);
        g.drawString("\u603b\u8d44\u4ea7", alertX + 4, 125, 0);
        g.setColor(GameEngine.teamColors[this.selectedTab]);
        g.drawString(String.valueOf(GameEngine.players[this.selectedTab].totalValue), alertX + 128 - 4,
                125, 8 | 0x10);
        alertX = 53;
        drawPanel(g, alertX, 163, 126, 66);
        // The scroll bar divides by districtCount, which must not be 0.
        drawScrollBar(g, alertX + 126, 163, this.scrollTop, GameEngine.districtCount, 2, 66, true);
        drawPanelLines(g, alertX, 163, 126, 66, columnRules, columnHeights);
        g.setColor(12582133);
        g.drawString("\u8857\u533a", alertX + columnRules[0] / 2, 165, 1 | 0x10);
        g.drawString("\u5e97", alertX + columnRules[0] / 2 + columnRules[1] / 2, 165, 1 | 0x10);
        g.drawString("\u80a1", alertX + 63 + columnRules[1] / 2, 165, 1 | 0x10);
        // Shows two rows from scrollTop. updatePlayerPage keeps row inside this window, and the
        // selected row gets a double outline in the player's colour.
        for (int rowIndex = 0; rowIndex < 2; ++rowIndex) {
            if (rowIndex + this.scrollTop == this.row) {
                g.setColor(GameEngine.teamColors[this.selectedTab]);
                g.drawRoundRect(alertX, 163 + columnHeights[0] + rowIndex * 22, 125, 21, 8, 8);
                g.drawRoundRect(alertX + 1, 163 + columnHeights[0] + rowIndex * 22 + 1, 123, 19, 6,
                        6);
            }
            g.setColor(16777215);
            g.drawString(GameEngine.districtNames[GameEngine.currentDistrict][rowIndex + this.scrollTop],
                    alertX + 4, 187 + 22 * rowIndex, 4 | 0x10);
            g.setColor(GameEngine.teamColors[this.selectedTab]);
            // Shows the owned count in that district over the number of tiles listed for it in
            // districtTiles.
            g.drawString(
                    String.valueOf(GameEngine.players[this.selectedTab].districtPropertyCount[rowIndex + this.scrollTop])
                            + "/" + String.valueOf(GameEngine.districtTiles[rowIndex + this.scrollTop].length),
                    alertX + columnRules[0] + 4, 187 + 22 * rowIndex, 4 | 0x10);
            g.drawString(String.valueOf(GameEngine.players[this.selectedTab].stock[rowIndex + this.scrollTop]),
                    alertX + 126 - 4, 187 + 22 * rowIndex, 8 | 0x10);
        }
        paintLeftArrow(g);
        paintRightArrow(g);
        GameEngine.paintHudRight(g);
    }

    /**
     * row stays in 0..districtCount - 1, and scrollTop follows it so the two-row window holds row.
     * Example: with scrollTop 0, row moving from 1 to 2 makes scrollTop 1.
     */
    public void updatePlayerPage() {
        if (GameScreen.isPressedNow(1)) {
            if (this.row > 0) {
                --this.row;
                if (this.row < this.scrollTop) {
                    this.scrollTop = this.row;
                }
            }
        } else if (GameScreen.isPressedNow(16)) {
            if (this.row < GameEngine.districtCount - 1) {
                ++this.row;
                if (this.row > this.scrollTop + 2 - 1) {
                    ++this.scrollTop;
                }
            }
        } else if (GameScreen.isPressedNow(64)) {
            // Changing player resets the table to its top.
            if (this.selectedTab > 0) {
                --this.selectedTab;
                this.row = 0;
                this.scrollTop = 0;
            }
        } else if (GameScreen.isPressedNow(4)) {
            if (this.selectedTab < GameEngine.playerCount - 1) {
                ++this.selectedTab;
                this.row = 0;
                this.scrollTop = 0;
            }
        } else if (GameScreen.isCancelPressed()) {
            // changeState(0) leaves timer and opening as they were, unlike enterState.
            this.changeState(0);
        }
    }

    public void updateRanking() {
        // Unlike the else-if handlers, both checks run on each call; selectedTab stays in 0..3,
        // matching the four metric columns of paintRankList.
        if (GameScreen.isPressedNow(64) && this.selectedTab > 0) {
            --this.selectedTab;
        }
        if (GameScreen.isPressedNow(4) && this.selectedTab < 3) {
            ++this.selectedTab;
        }
        if (GameScreen.isCancelPressed()) {
            this.changeState(0);
        }
    }

    /**
     * The top panel has one 32 pixel column per player with rank, level and tier icon. The bottom
     * panel lists every player's name and the metric chosen by selectedTab, with a horizontal bar
     * showing which of the four metrics is shown.
     */
    public void paintRankList(Graphics g) {
        SpriteSet toolSprite = GameEngine.toolSprite;
        int alertX = 36;
        drawPanel(g, alertX, 40, 168, 72);
        drawPanelLines(g, alertX, 40, 168, 72, nameRules, nameHeights);
        g.setColor(12582133);
        g.drawString("\u6392\u540d", alertX + nameRules[0] / 2, 42, 1 | 0x10);
        g.drawString("\u540d\u5b57", alertX + nameRules[0] / 2, 67, 1 | 0x10);
        g.drawString("\u7b49\u7ea7", alertX + nameRules[0] / 2, 92, 1 | 0x10);
        for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
            g.setClip(0, 0, 240, 320);
            g.setColor(GameEngine.teamColors[playerIndex]);
            g.fillRect(alertX + nameRules[0] + 32 * playerIndex, 41, 31, 21);
            // The score value followed by a suffix character is drawn outlined through
            // Utils.drawOutlined.
            Utils.drawOutlined(g, 16777215, 0,
                    String.valueOf(GameEngine.players[playerIndex].score) + "\u4f4d",
                    alertX + nameRules[0] + 32 * playerIndex + 16, 42, 1 | 0x10);
            g.setColor(GameEngine.teamColors[playerIndex]);
            g.drawString(String.valueOf(GameEngine.players[playerIndex].playerLevel),
                    alertX + nameRules[0] + 32 * playerIndex + 16, 92, 1 | 0x10);
            toolSprite.draw(g, alertX + nameRules[0] + 32 * playerIndex + 16, 91, false, false,
                    GameEngine.players[playerIndex].tier, 0, 0);
        }
        alertX = 54;
        drawPanel(g, alertX, 122, 132, 110);
        drawPanelLines(g, alertX, 122, 132, 110, levelRules, levelHeights);
        // Placed just under the 110 high panel (122 + 110 = 232), with offset selectedTab, total 4
        // and visible 1.
        drawScrollBar(g, alertX, 232, this.selectedTab, 4, 1, 132, false);
        g.setColor(12582133);
        g.drawString("\u540d\u5b57", alertX + 29, 124, 1 | 0x10);
        // The four cases differ only in the header and the player field listed: gold, stockValue,
        // propertyValue or totalValue.
        switch (this.selectedTab) {
            case 0: {
                g.drawString("\u73b0\u91d1", alertX + 58 + 37, 124, 1 | 0x10);
                for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
                    g.setColor(16777215);
                    // Rows step 22 pixels, one per player, under the header row.
                    g.drawString(GameEngine.players[playerIndex].label, alertX + 29,
                            122 + (playerIndex + 1) * 22 + 2, 1 | 0x10);
                    g.setColor(GameEngine.teamColors[playerIndex]);
                    g.drawString(String.valueOf(GameEngine.players[playerIndex].gold),
                            alertX + 132 - 3, 122 + (playerIndex + 1) * 22 + 2, 8 | 0x10);
                }
                break;
            }
            case 1: {
                g.drawString("\u80a1\u7968", alertX + 58 + 37, 124, 1 | 0x10);
                for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
                    g.setColor(16777215);
                    g.drawString(GameEngine.players[playerIndex].label, alertX + 29,
                            122 + (playerIndex + 1) * 22 + 2, 1 | 0x10);
                    g.setColor(GameEngine.teamColors[playerIndex]);
                    g.drawString(String.valueOf(GameEngine.players[playerIndex].stockValue),
                            alertX + 132 - 3, 122 + (playerIndex + 1) * 22 + 2, 8 | 0x10);
                }
                break;
            }
            case 2: {
                g.drawString("\u623f\u4ea7", alertX + 58 + 37, 124, 1 | 0x10);
                for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
                    g.setColor(16777215);
                    g.drawString(GameEngine.players[playerIndex].label, alertX + 29,
                            122 + (playerIndex + 1) * 22 + 2, 1 | 0x10);
                    g.setColor(GameEngine.teamColors[playerIndex]);
                    g.drawString(String.valueOf(GameEngine.players[playerIndex].propertyValue),
                            alertX + 132 - 3, 122 + (playerIndex + 1) * 22 + 2, 8 | 0x10);
                }
                break;
            }
            case 3: {
                g.drawString("\u603b\u8d44\u4ea7", alertX + 58 + 37, 124, 1 | 0x10);
                for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
                    g.setColor(16777215);
                    g.drawString(GameEngine.players[playerIndex].label, alertX + 29,
                            122 + (playerIndex + 1) * 22 + 2, 1 | 0x10);
                    g.setColor(GameEngine.teamColors[playerIndex]);
                    g.drawString(String.valueOf(GameEngine.players[playerIndex].totalValue),
                            alertX + 132 - 3, 122 + (playerIndex + 1) * 22 + 2, 8 | 0x10);
                }
                break;
            }
        }
        GameEngine.paintHudRight(g);
    }

    /**
     * State 17 only waits for cancel.
     */
    public void updateConfirm() {
        if (GameScreen.isCancelPressed()) {
            this.changeState(0);
        }
    }

    /**
     * Builds the help text from fixed strings plus GameEngine.turnCount, turnBonus and 4 -
     * turnBonus, then wraps it to 118 pixels with Utils.splitLines.
     */
    public void buildHelpText() {
        StringBuffer message = new StringBuffer();
        message.append("\u76ee\u6807|");
        message.append("\u603b\u8d44\u4ea7\u6700\u5148\u8fbe\u5230 ").append(GameEngine.turnCount);
        message.append("\u5e76\u5230\u8fbe\u94f6\u884c\u7684\u4eba\u80dc\u5229 \u3002");
        message.append("\u6709\u4eba\u80dc\u5229\u6216\u6709").append(GameEngine.turnBonus);
        message.append("\u4eba\u7834\u4ea7\u65f6\uff0c\u603b\u8d44\u4ea7\u6392\u5728\u524d").append(4 - GameEngine.turnBonus).append("\u4f4d\u8005\u8fc7\u5173\u3002");
        GameEngine.wrappedLines = null;
        GameEngine.wrappedLines = Utils.splitLines(message.toString(), 118);
        // 18 pixels per line plus 10 of margin. Example: 5 lines give 100.
        helpHeight = 18 * GameEngine.wrappedLines.length + 10;
    }

    /**
     * Lines step 18 pixels from y 65, centred at the panel's middle, x + 64; only the first line
     * is outlined.
     */
    public void paintHelp(Graphics g) {
        int x = 56;
        int y = 60;
        drawPanel(g, x, y, 128, helpHeight);
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < GameEngine.wrappedLines.length; ++i) {
            if (i == 0) {
                Utils.drawOutlined(g, 15633666, 16777215, GameEngine.wrappedLines[i], x + 64, y + 18 * i + 5, 1 | 0x10);
                continue;
            }
            g.setColor(12582133);
            g.drawString(GameEngine.wrappedLines[i], x + 64, y + 18 * i + 5, 1 | 0x10);
        }
        GameEngine.paintHudRight(g);
    }

    // 交易大厅正文绘制
    public void paintMenu(Graphics g) {
        // subState 0 stacks the map with the share table, and 1 shows the holdings page.
        switch (this.subState) {
            case 0: {
                this.paintSub(g);
                this.paintMarket(g);
                break;
            }
            case 1: {
                this.paintHolding(g);
                break;
            }
        }
        GameEngine.paintHudRight(g);
    }

    /**
     * Share table with one line per district, giving its share price and each of four players'
     * holdings; four lines are visible from scrollTop.
     */
    public void paintMarket(Graphics g) {
        SpriteSet toolSprite = GameEngine.toolSprite;
        int alertX = 6;
        drawPanel(g, alertX, 15, 220, 116);
        // Rules are drawn for a 130 wide part only. The rule at 28 is then redrawn across the full
        // width at y 43 (15 + 28), and the player column lines are added at x 133, 163 and 193.
        drawPanelLines(g, alertX, 15, 130, 116, menuRules, menuHeights);
        g.drawLine(alertX + 1, 43, 240 - alertX - 4, 43);
        g.setClip(0, 0, 240, 320);
        for (int playerIndex = 1; playerIndex < 4; ++playerIndex) {
            g.drawLine(103 + playerIndex * 30, 17, 103 + playerIndex * 30, 127);
        }
        // The bar sits at the right edge, x 226, with 4 visible rows.
        drawScrollBar(g, alertX + 130 + 90, 15, this.scrollTop, GameEngine.districtCount, 4, 116,
                true);
        g.setClip(0, 0, 240, 320);
        g.setColor(12582133);
        g.drawString("\u8857 \u533a", alertX + 29, 20, 1 | 0x10);
        g.drawString("\u80a1\u4ef7", alertX + 58 + 20, 20, 1 | 0x10);
        for (int playerIndex = 0; playerIndex < 4; ++playerIndex) {
            toolSprite.draw(g, alertX + 130 - 16 + playerIndex * 30, 43, false, false,
                    GameEngine.players[playerIndex].tier, 0, 0);
        }
        g.setClip(0, 0, 240, 320);
        // Rows start under the 28 pixel header and step 22 pixels; the selected row is outlined in
        // the current player's colour.
        for (int rowIndex = 0; rowIndex < 4; ++rowIndex) {
            if (rowIndex + this.scrollTop == this.row) {
                g.setColor(GameEngine.teamColors[GameEngine.currentPlayer.ownerId]);
                g.drawRoundRect(alertX, 15 + menuHeights[0] + rowIndex * 22, 219, 21, 8, 8);
            }
            g.setColor(16777215);
            g.drawString(GameEngine.districtNames[GameEngine.currentDistrict][rowIndex + this.scrollTop],
                    alertX + 29, 17 + menuHeights[0] + 22 * rowIndex, 1 | 0x10);
            g.drawString(String.valueOf(GameEngine.sharePrice[rowIndex + this.scrollTop]),
                    alertX + 58 + 40 - 2, 17 + menuHeights[0] + 22 * rowIndex, 8 | 0x10);
            // Holdings are right-aligned in 30 pixel columns, one per player.
            for (int playerIndex = 0; playerIndex < 4; ++playerIndex) {
                g.drawString(
                        String.valueOf(GameEngine.players[playerIndex].stock[rowIndex + this.scrollTop]),
                        alertX + 130 - 3 + playerIndex * 30,
                        17 + menuHeights[0] + 22 * rowIndex, 8 | 0x10);
            }
        }
        // One of two one-character labels, chosen by sellMode, goes at the bottom left.
        if (!this.sellMode) {
            drawOutlinedText(g, "\u5356", 2, 302, 0, 16777215, 14484);
        } else {
            drawOutlinedText(g, "\u4e70", 2, 302, 0, 16777215, 14484);
        }
        GameEngine.paintHudRight(g);
    }

    /**
     * Holdings page for the district at row: each player's stock in it, then a three-line list of
     * that district's tiles with value and remaining, scrolled by subScrollTop.
     */
    public void paintHolding(Graphics g) {
        SpriteSet toolSprite = GameEngine.toolSprite;
        SpriteSet iconSprite = GameEngine.imageSetCursor;
        int alertX = 56;
        drawPanel(g, alertX, 15, 128, 72);
        drawPanelLines(g, alertX, 15, 128, 72, null, holdingRules);
        g.setColor(12582133);
        g.drawString("\u6301\u80a1\u60c5\u51b5", alertX + 64, 37, 32 | 1);
        for (int playerIndex = 0; playerIndex < GameEngine.playerCount; ++playerIndex) {
            g.setClip(0, 0, 240, 320);
            g.setColor(GameEngine.teamColors[playerIndex]);
            // The clip keeps each 32 pixel colour block inside the panel's inner 122 pixel area.
            g.setClip(alertX + 2, 37, 122, 28);
            g.fillRect(alertX + 32 * playerIndex, 37, 32, 28);
            toolSprite.draw(g, alertX + 16 + 32 * playerIndex, 65, false, false,
                    GameEngine.players[playerIndex].tier, 0, 0);
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString(String.valueOf(GameEngine.players[playerIndex].stock[this.row]),
                    alertX + 16 + 32 * playerIndex, 85, 32 | 1);
        }
        alertX = 50;
        drawPanel(g, alertX, 117, 140, 108);
        drawPanelLines(g, alertX, 117, 140, 106, marketRules, marketHeights);
        // The total is the district's tile count, and three lines are visible.
        drawScrollBar(g, alertX + 140, 117, this.subScrollTop, GameEngine.districtTiles[this.row].length,
                3, 106, true);
        g.setClip(0, 0, 240, 320);
        g.setColor(12582133);
        g.drawString("\u5e97\u4ef7", alertX + 32 + 27, 138, 32 | 1);
        g.drawString("\u53ef\u589e\u8d44", alertX + 32 + 54 + 27, 138, 32 | 1);
        g.setColor(16777215);
        for (int slotIndex = 0; slotIndex < 3; ++slotIndex) {
            // Each tile is looked up through entityAt with the id stored in districtTiles.
            Bet bet = (Bet) GameEngine.entityAt(GameEngine.districtTiles[this.row][this.subScrollTop + slotIndex]);
            // Owner 4 is drawn with icon frame 0 and white text instead of a player's tier sprite
            // and colour.
            if (bet.owner == 4) {
                iconSprite.draw(g, alertX + 16, 139 + 28 * (slotIndex + 1) - 1, false, false, 0, 0,
                        0);
            } else {
                toolSprite.draw(g, alertX + 16, 139 + 28 * (slotIndex + 1) - 1, false, false,
                        GameEngine.players[bet.owner].tier, 0, 0);
            }
            g.setClip(0, 0, 240, 320);
            if (bet.owner == 4) {
                g.setColor(16777215);
            } else {
                g.setColor(GameEngine.teamColors[bet.owner]);
            }
            g.drawString(String.valueOf(bet.value), alertX + 32 + 54 - 2,
                    139 + 28 * (slotIndex + 1) - 1, 32 | 8);
            g.drawString(String.valueOf(bet.remaining), alertX + 32 + 54 + 54 - 4,
                    139 + 28 * (slotIndex + 1) - 1, 32 | 8);
            // The selected tile line gets a double outline in the current player's colour.
            if (slotIndex + this.subScrollTop == this.subRow) {
                g.setColor(GameEngine.teamColors[GameEngine.currentPlayer.ownerId]);
                g.drawRoundRect(alertX, 139 + slotIndex * 28, 140, 28, 8, 8);
                g.drawRoundRect(alertX + 1, 139 + slotIndex * 28 + 1, 138, 27, 6, 6);
            }
        }
        GameEngine.paintHudLeft(g);
        GameEngine.paintHudRight(g);
    }

    /**
     * Draws only the map, where paintMap makes the tiles of the selected row blink.
     */
    public void paintSub(Graphics g) {
        this.paintMap(g);
    }

    /**
     * Codes 1 and 16 move row in subState 0 (four-line window) or subRow in subState 1 (three-line
     * window). Codes 64 and 4 flip subState when sellMode is false, and cancel and confirm are
     * handled last.
     */
    public void updateHolding() {
        if (GameScreen.isPressedNow(1)) {
            if (this.subState == 0) {
                if (this.row > 0) {
                    --this.row;
                    if (this.row < this.scrollTop) {
                        this.scrollTop = this.row;
                    }
                }
            } else if (this.subState == 1 && this.subRow > 0) {
                --this.subRow;
                if (this.subRow < this.subScrollTop) {
                    this.subScrollTop = this.subRow;
                }
            }
        } else if (GameScreen.isPressedNow(16)) {
            if (this.subState == 0) {
                if (this.row < GameEngine.districtCount - 1) {
                    ++this.row;
                    // Example: with scrollTop 0, row going from 3 to 4 makes scrollTop 1.
                    if (this.row > this.scrollTop + 4 - 1) {
                        ++this.scrollTop;
                    }
                }
            } else if (this.subState == 1
                    && this.subRow < GameEngine.districtTiles[this.row].length - 1) {
                ++this.subRow;
                if (this.subRow > this.subScrollTop + 3 - 1) {
                    ++this.subScrollTop;
                }
            }
        } else if (GameScreen.isPressedNow(64) || GameScreen.isPressedNow(4)) {
            if (!this.sellMode) {
                GameEngine.redrawPending = true;
                this.subState = (this.subState + 1) % 2;
                if (this.subState == 1) {
                    this.subScrollTop = 0;
                    this.subRow = 0;
                }
            }
        } else {
            if (GameScreen.isCancelPressed()) {
                if (this.subState == 1 && !this.sellMode) {
                    GameEngine.redrawPending = true;
                    // Stepping back from 1 with the wrap gives 0.
                    --this.subState;
                    this.subState = (this.subState + 2) % 2;
                    if (this.subState == 1) {
                        this.subScrollTop = 0;
                        this.subRow = 0;
                    }
                } else if (this.sellMode) {
                    // With sellMode set, cancel leaves through setPhase(0) and also calls settle
                    // when getGold returns 0.
                    if (GameEngine.getGold() == 0) {
                        this.game.setPhase(0);
                        GameEngine.currentPlayer.settle();
                    } else {
                        this.game.setPhase(0);
                    }
                } else if (GameEngine.currentPlayer.waiting) {
                    // Otherwise a waiting player is settled, and anyone else returns to state 0.
                    GameEngine.currentPlayer.settle();
                } else {
                    this.changeState(0);
                }
            } else if (GameScreen.isConfirmPressed() || GameScreen.isPressedNow(256)) {
                // Confirm works on both pages and uses row as the share index, since changeState
                // copies it to stockIndex.
                if (this.sellMode) {
                    this.changeState(11);
                } else {
                    this.changeState(12);
                }
            }
        }
    }

    /**
     * Purchase preview: gold now, the cost amount * price and the gold left, then the largest
     * affordable count, shown capped at 99, and the price after the purchase.
     */
    public void paintBuyConfirm(Graphics g) {
        Sprite fontSheet = GameEngine.fontSheet;
        g.setClip(0, 0, 240, 320);
        int alertX = 20;
        drawPanel(g, alertX, 40, 200, 76);
        drawPanelLines(g, alertX, 40, 200, 76, priceRules, priceHeights);
        g.setColor(12582133);
        g.drawString("\u73b0\u5728\u8d44\u91d1", alertX + 4, 42, 4 | 0x10);
        g.drawString("\u4e70\u4ef7", alertX + 4, 64, 4 | 0x10);
        g.drawString("\u4ea4\u6613\u540e\u8d44\u91d1", alertX + 4, 86, 4 | 0x10);
        g.drawString(String.valueOf(GameEngine.currentPlayer.gold), alertX + 200 - 4, 42,
                8 | 0x10);
        g.drawString(String.valueOf(this.amount * GameEngine.sharePrice[this.stockIndex]),
                alertX + 200 - 4, 64, 8 | 0x10);
        g.drawString(
                String.valueOf(GameEngine.currentPlayer.gold
                        - this.amount * GameEngine.sharePrice[this.stockIndex]),
                alertX + 200 - 4, 86, 8 | 0x10);
        // Glyph 27 is centred in the first and third 22 pixel rows at y = row top + (22 - glyph
        // height) / 2.
        fontSheet.draw(g, alertX + priceRules[0] + 2,
                40 + (22 - fontSheet.getRegionH(27)) / 2, 27);
        fontSheet.draw(g, alertX + priceRules[0] + 2,
                84 + (22 - fontSheet.getRegionH(27)) / 2, 27);
        int panelX = 56;
        g.setClip(0, 0, 240, 320);
        drawPanel(g, panelX, 131, 128, 85);
        g.setColor(12582133);
        g.drawString("\u6700\u5927\u80a1", panelX + 12, 136, 0);
        // Rounded down, and the price must not be 0. Example: gold 1000 at price 30 gives 33.
        int maxPurchase = GameEngine.currentPlayer.gold / GameEngine.sharePrice[this.stockIndex];
        g.drawString(String.valueOf((maxPurchase > 99) ? 99 : maxPurchase),
                panelX + 75, 136, 4 | 0x10);
        g.drawString("\u80a1\u4ef7", panelX + 8, 191, 0);
        g.drawString(String.valueOf(GameEngine.sharePrice[this.stockIndex]), panelX + 70, 191,
                8 | 0x10);
        fontSheet.draw(g, panelX + 75, 191, 59);
        g.setClip(0, 0, 240, 320);
        // Buying 10 or more shows the price raised by a tenth, at least 1. Example: price 30 and
        // amount 12 give 33; price 5 and amount 10 give 6.
        g.drawString(
                String.valueOf(GameEngine.sharePrice[this.stockIndex] + ((this.amount >= 10) ? 1 : 0)
                        * Math.max(1, GameEngine.sharePrice[this.stockIndex] / 10)),
                panelX + 90, 191, 0);
        this.drawDigitInput(g, this.amount, 3, 166);
        GameEngine.paintHudLeft(g);
        GameEngine.paintHudRight(g);
    }

    /**
     * Digit entry for state 11 with three cells and the same wrap rules as updateAmount.
     */
    public void updateSell() {
        if (GameScreen.isPressedNow(64)) {
            if (this.optionIndex < 2) {
                ++this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(4)) {
            if (this.optionIndex > 0) {
                --this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(16)) {
            if (Utils.digitAt(this.amount, this.optionIndex) == 0) {
                this.amount += 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount -= Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isPressedNow(1)) {
            if (Utils.digitAt(this.amount, this.optionIndex) == 9) {
                this.amount -= 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount += Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isConfirmPressed() || GameScreen.isPressedNow(256)) {
            if (this.amount <= 0) {
                GameEngine.enqueueCommand(26, 1, 30, 160, 180);
                return;
            }
            if (GameEngine.currentPlayer.gold
                    - this.amount * GameEngine.sharePrice[this.stockIndex] >= 0) {
                // stockIndex and amount are stored in the current player's waitTicks and stepCount
                // before command 24 is queued.
                GameEngine.currentPlayer.waitTicks = this.stockIndex;
                GameEngine.currentPlayer.stepCount = this.amount;
                GameEngine.enqueueCommand(24, 1, 30, 160, 180);
            }
        } else if (GameScreen.isCancelPressed()) {
            this.changeState(5);
        }
        // The else-if chain applies only one bound per call, and the next call applies the next.
        // Example: gold 500, price 20 and amount 150 become 99, then 500 / 20 = 25. The last bound
        // keeps holdings plus amount at most 999.
        if (this.amount > 99) {
            this.amount = 99;
        } else if (this.amount
                * GameEngine.sharePrice[this.stockIndex] > GameEngine.currentPlayer.gold) {
            this.amount = GameEngine.currentPlayer.gold
                    / GameEngine.sharePrice[this.stockIndex];
        } else if (this.amount + GameEngine.currentPlayer.stock[this.stockIndex] > 999) {
            this.amount = 999 - GameEngine.currentPlayer.stock[this.stockIndex];
        }
    }

    /**
     * Sale preview: gold now, the proceeds amount * price, the gold after, the player's holdings
     * as the maximum, and the price after the sale.
     */
    public void paintSellConfirm(Graphics g) {
        Sprite fontSheet = GameEngine.fontSheet;
        g.setClip(0, 0, 240, 320);
        int alertX = 20;
        drawPanel(g, alertX, 40, 200, 76);
        drawPanelLines(g, alertX, 40, 200, 76, priceRules, priceHeights);
        g.setColor(12582133);
        g.drawString("\u73b0\u5728\u8d44\u91d1", alertX + 4, 42, 4 | 0x10);
        g.drawString("\u5356\u4ef7", alertX + 4, 64, 4 | 0x10);
        g.drawString("\u4ea4\u6613\u540e\u8d44\u91d1", alertX + 4, 86, 4 | 0x10);
        g.setColor(16777215);
        g.drawString(String.valueOf(GameEngine.currentPlayer.gold), alertX + 200 - 4, 42,
                8 | 0x10);
        g.drawString(String.valueOf(this.amount * GameEngine.sharePrice[this.stockIndex]),
                alertX + 200 - 4, 64, 8 | 0x10);
        g.drawString(
                String.valueOf(GameEngine.currentPlayer.gold
                        + this.amount * GameEngine.sharePrice[this.stockIndex]),
                alertX + 200 - 4, 86, 8 | 0x10);
        fontSheet.draw(g, alertX + priceRules[0] + 2,
                40 + (22 - fontSheet.getRegionH(27)) / 2, 27);
        fontSheet.draw(g, alertX + priceRules[0] + 2,
                84 + (22 - fontSheet.getRegionH(27)) / 2, 27);
        int panelX = 56;
        g.setClip(0, 0, 240, 320);
        drawPanel(g, panelX, 131, 128, 85);
        g.setColor(12582133);
        g.drawString("\u6700\u5927\u80a1", panelX + 12, 136, 0);
        g.drawString(String.valueOf(GameEngine.currentPlayer.stock[this.stockIndex]),
                panelX + 75, 136, 4 | 0x10);
        g.drawString("\u80a1\u4ef7", panelX + 8, 191, 0);
        g.drawString(String.valueOf(GameEngine.sharePrice[this.stockIndex]), panelX + 70 + 4, 191,
                8 | 0x10);
        fontSheet.drawFrame(g, panelX + 75, 191, 59, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        // Selling 10 or more shows the price lowered by a tenth, at least 1. Example: price 30 and
        // amount 10 give 27.
        g.drawString(
                String.valueOf(GameEngine.sharePrice[this.stockIndex] + ((this.amount >= 10) ? -1 : 0)
                        * Math.max(1, GameEngine.sharePrice[this.stockIndex] / 10)),
                panelX + 90, 191, 0);
        this.drawDigitInput(g, this.amount, 3, 166);
        GameEngine.paintHudLeft(g);
        GameEngine.paintHudRight(g);
    }

    /**
     * Digit entry for state 12 with three cells. Confirm and cancel share one branch, split by
     * whether confirm or code 256 was pressed.
     */
    public void updateHoldingSell() {
        if (GameScreen.isPressedNow(64)) {
            if (this.optionIndex < 2) {
                ++this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(4)) {
            if (this.optionIndex > 0) {
                --this.optionIndex;
            }
        } else if (GameScreen.isPressedNow(16)) {
            if (Utils.digitAt(this.amount, this.optionIndex) == 0) {
                this.amount += 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount -= Utils.powInt(10, this.optionIndex);
            }
        } else if (GameScreen.isPressedNow(1)) {
            if (Utils.digitAt(this.amount, this.optionIndex) == 9) {
                this.amount -= 9 * Utils.powInt(10, this.optionIndex);
            } else {
                this.amount += Utils.powInt(10, this.optionIndex);
            }
        } else if (!GameScreen.isConfirmPressed() && !GameScreen.isPressedNow(256)) {
            if (GameScreen.isCancelPressed()) {
                this.changeState(5);
            }
        } else {
            if (this.amount <= 0) {
                GameEngine.enqueueCommand(27, 1, 30, 160, 180);
                return;
            }
            // Stock is removed at once through adjustStock before command 23 is queued, and only if
            // the player holds enough.
            if (this.amount <= GameEngine.currentPlayer.stock[this.stockIndex]) {
                GameEngine.currentPlayer.adjustStock(this.stockIndex, -this.amount);
                GameEngine.enqueueCommand(23, 1, 30, 160, 180);
            }
        }
        // This also runs after a sale, against the reduced holdings. Example: holding 40 and
        // selling 30 leaves stock 10, so amount 30 becomes 10.
        if (this.amount > GameEngine.currentPlayer.stock[this.stockIndex]) {
            this.amount = GameEngine.currentPlayer.stock[this.stockIndex];
        }
    }

    /**
     * Returns to the state recorded on entry; changeState then records 18 as the new prevState.
     */
    public void updateRetry() {
        if (GameScreen.isCancelPressed()) {
            this.changeState(this.prevState);
        }
    }

    /**
     * Leaves the clip set to the panel rectangle, so callers reset it before drawing outside the
     * panel. The outline is inset by 1 pixel inside a filled box with an 8 pixel corner arc.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(14484);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
        graphics.setColor(10864367);
        graphics.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 6, 6);
    }

    /**
     * Uses a full-screen clip. Each xs entry draws a vertical rule from y + 2 to y + height - 3,
     * each ys entry a horizontal rule from x + 2 to x + width - 3, and a null array is skipped.
     */
    public static void drawPanelLines(Graphics graphics, int x, int y, int width, int height, short[] xs, short[] ys) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(10002588);
        if (xs != null) {
            for (int i = 0; i < xs.length; ++i) {
                graphics.drawLine(x + xs[i], y + 2, x + xs[i], y + height - 3);
            }
        }
        if (ys != null) {
            for (int i = 0; i < ys.length; ++i) {
                graphics.drawLine(x + 2, y + ys[i], x + width - 3, y + ys[i]);
            }
        }
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int offset, int total, int visible, int length, boolean vertical) {
        graphics.setClip(0, 0, 240, 320);
        // Handle length and position scale by (length - 4) / total, so total must not be 0.
        // Example: total 10, visible 4 and length 116 give a 44 pixel handle, and offset 3 puts it
        // 33 pixels past the 2 pixel inset.
        int handle = visible * (length - 4) / total;
        // The vertical bar is 8 pixels wide; the horizontal case swaps the axes with the same
        // math.
        if (vertical) {
            graphics.setColor(1057098);
            graphics.fillRoundRect(x, y, 8, length, 6, 6);
            graphics.setColor(10864367);
            graphics.drawRoundRect(x, y, 7, length - 1, 6, 6);
            graphics.setColor(16711680);
            graphics.fillRoundRect(x + 2, y + 2 + offset * (length - 4) / total, 4, handle, 2, 2);
        } else {
            graphics.setColor(1057098);
            graphics.fillRoundRect(x, y, length, 8, 6, 6);
            graphics.setColor(10864367);
            graphics.drawRoundRect(x, y, length - 1, 7, 6, 6);
            graphics.setColor(16711680);
            graphics.fillRoundRect(x + 2 + offset * (length - 4) / total, y + 2, handle, 4, 2, 2);
        }
    }

    /**
     * Draws the lowest digits of value in boxes from right to left, so optionIndex 0 is the
     * rightmost cell. The width is 14 per cell plus 1 between cells. Example: 3 digits give 44
     * pixels starting at x 98.
     */
    public void drawDigitInput(Graphics graphics, int value, int digits, int y) {
        Sprite fontSheet = GameEngine.fontSheet;
        int width = 14 * digits + (digits - 1) * 1;
        int startX = (240 - width) / 2;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711680);
        graphics.drawRect(startX - 2, y - 2, width + 3, 17);
        for (int i = 0; i < digits; ++i) {
            // Digits above the cell count are not shown, so 1234 in three cells shows 234; each
            // digit uses glyph 28 + digit.
            int digit = value % 10;
            value /= 10;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRect(startX + (digits - 1 - i) * 15, y, 13, 13);
            fontSheet.draw(graphics, startX + (digits - 1 - i) * 15 + 2, y + 2, 28 + digit);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(65535);
        // Three nested boxes mark the edited cell, with glyph 92 above it and 93 below.
        graphics.drawRect(startX + 15 * (digits - 1 - this.optionIndex) - 2, y - 2, 17, 17);
        graphics.drawRect(startX + 15 * (digits - 1 - this.optionIndex) - 1, y - 1, 15, 15);
        graphics.drawRect(startX + 15 * (digits - 1 - this.optionIndex), y, 13, 13);
        fontSheet.draw(graphics, startX + 15 * (digits - 1 - this.optionIndex) + 3, y - 7, 92);
        fontSheet.draw(graphics, startX + 15 * (digits - 1 - this.optionIndex) + 3, y + 14 + 2, 93);
    }

    /**
     * Works like drawDigitInput but with a sign. With showSign, the rightmost digits - 1 cells
     * hold the absolute value and the leftmost cell a sign glyph, 107 for 0 or more and 108 for
     * negative; all boxes sit 10 pixels below y. Example: 6 cells give width 89 from x 75, and
     * optionIndex 5 marks the sign cell.
     */
    public void drawSignedDigits(Graphics g, int value, int digits, int y, boolean showSign) {
        Sprite fontSheet = GameEngine.fontSheet;
        int actualDigits = digits;
        if (showSign) {
            actualDigits = digits - 1;
        }
        int absValue = Math.abs(value);
        int totalWidth = 14 * digits + (digits - 1) * 1;
        int startX = (240 - totalWidth) / 2;
        g.setClip(0, 0, 240, 320);
        g.setColor(16711680);
        g.drawRect(startX - 2, y + 8, totalWidth + 3, 17);
        for (int i = 0; i < actualDigits; ++i) {
            int digit = absValue % 10;
            absValue /= 10;
            g.setClip(0, 0, 240, 320);
            g.drawRect(startX + (digits - 1 - i) * 15, y + 10, 13, 13);
            fontSheet.draw(g, startX + (digits - 1 - i) * 15 + 2, y + 12, 28 + digit);
        }
        if (showSign) {
            if (value >= 0) {
                g.setClip(0, 0, 240, 320);
                g.drawRect(startX, y + 10, 13, 13);
                fontSheet.draw(g, startX + 2, y + 12, 107);
            } else {
                g.setClip(0, 0, 240, 320);
                g.drawRect(startX, y + 10, 13, 13);
                fontSheet.draw(g, startX + 2, y + 12, 108);
            }
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(65535);
        g.drawRect(startX + 15 * (digits - 1 - this.optionIndex) - 2, y + 8, 17, 17);
        g.drawRect(startX + 15 * (digits - 1 - this.optionIndex) - 1, y + 9, 15, 15);
        g.drawRect(startX + 15 * (digits - 1 - this.optionIndex), y + 10, 13, 13);
        fontSheet.draw(g, startX + 15 * (digits - 1 - this.optionIndex) + 3, y + 3, 92);
        fontSheet.draw(g, startX + 15 * (digits - 1 - this.optionIndex) + 3, y + 14 + 12, 93);
    }

    /**
     * Draws frame 4 of cached sprite set 27 near the top left; paintRightArrow uses frame 5 at x
     * 225.
     */
    public static void paintLeftArrow(Graphics graphics) {
        SpriteSet arrowSprite = SpriteSet.getCached(27);
        arrowSprite.draw(graphics, 15, 25, false, false, 4, 0, 0);
    }

    public static void paintRightArrow(Graphics graphics) {
        SpriteSet arrowSprite = SpriteSet.getCached(27);
        arrowSprite.draw(graphics, 225, 25, false, false, 5, 0, 0);
    }

    /**
     * Draws tiles, type 11 nodes and players onto the map at one fifth scale from originX and
     * originY; the marker set is loaded on first use.
     */
    public void paintMap(Graphics graphics) {
        if (GameEngine.imageSetMarker == null) {
            GameEngine.imageSetMarker = SpriteSet.load(31, 0);
        }
        int seatIndex = 0;
        int rowIndex = 0;
        for (int i = 0; i < GameEngine.entities.length; ++i) {
            if (GameEngine.entities[i].type == 10 || GameEngine.entities[i].type == 12) {
                if (TradeScreen.state == 18) {
                    int owner = ((Bet) GameEngine.entities[i]).owner;
                    // Entity coordinates are divided by 5 and then shifted right 10 bits, a
                    // further division by 1024. Example: x 512000 maps to 100 pixels right of
                    // originX. The tile marker frame is 17 + owner.
                    GameEngine.imageSetMarker.draw(graphics, this.originX
                            + (GameEngine.entities[i].x / 5 >> 10),
                            this.originY
                                    + (GameEngine.entities[i].y / 5 >> 10),
                            false, false, 17 + owner, 0, 0);
                } else if (((Bet) GameEngine.entities[i]).slot == this.row) {
                    // Outside state 18, tiles in the selected share row blink: they are shown
                    // while phaseTimer % 6 is below 3, and redrawPending is set so the map keeps
                    // being repainted.
                    if (GameEngine.phaseTimer % 6 < 3) {
                        int owner = ((Bet) GameEngine.entities[i]).owner;
                        GameEngine.imageSetMarker.draw(graphics, this.originX
                                + (GameEngine.entities[i].x / 5 >> 10),
                                this.originY
                                        + (GameEngine.entities[i].y
                                                / 5 >> 10),
                                false, false, 17 + owner, 0, 0);
                    }
                    GameEngine.redrawPending = true;
                } else {
                    int owner = ((Bet) GameEngine.entities[i]).owner;
                    GameEngine.imageSetMarker.draw(graphics, this.originX
                            + (GameEngine.entities[i].x / 5 >> 10),
                            this.originY
                                    + (GameEngine.entities[i].y / 5 >> 10),
                            false, false, 17 + owner, 0, 0);
                    GameEngine.redrawPending = true;
                }
            } else if (GameEngine.entities[i].type == 11) {
                // Type 11 nodes use their own action as the frame.
                int frame = ((TaskNode) GameEngine.entities[i]).action;
                GameEngine.imageSetMarker.draw(graphics, this.originX
                        + (GameEngine.entities[i].x / 5 >> 10),
                        this.originY
                                + (GameEngine.entities[i].y / 5 >> 10),
                        false, false, frame, 0, 0);
            }
        }
        // Each non-retired player gets an icon in a row 15 pixels apart above the map and a line
        // in its colour down to its position on the map.
        for (int i = 0; i < GameEngine.players.length; ++i) {
            if (!GameEngine.players[i].retired) {
                int markerX = 90 + 15 * i - 6;
                int markerY = this.originY - 15;
                GameEngine.hasEnemyOnTile.draw(graphics, markerX, markerY, GameEngine.players[i].tier);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(GameEngine.teamColors[GameEngine.players[i].ownerId]);
                graphics.drawLine(markerX + 6, markerY + 13, this.originX
                        + (GameEngine.players[i].x / 5 >> 10),
                        this.originY
                                + (GameEngine.players[i].y / 5 >> 10));
            }
        }
        GameEngine.paintHudRight(graphics);
    }

    /**
     * Draws the string at the eight surrounding offsets in the outline colour, then once on top in
     * the text colour.
     */
    public static void drawOutlinedText(final Graphics g, final String s, final int x, final int y, final int anchor, final int outlineColor, final int textColor) {
        g.setColor(outlineColor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }
}

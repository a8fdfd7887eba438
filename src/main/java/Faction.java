/*
 * Tracks one player's money and holdings on a board of tile entities, and plays that player's
 * turns. Gold, per-district stock and a queue of up to 50 held items feed stockValue,
 * propertyValue and the cached totalValue, and the money methods end by calling updateTotal.
 * handleEvent plays a turn without input: it paces a dice roll, then walks the tile ids chosen by
 * planMoves. planMoves and searchValue search depth-first by writing linkId and links on the
 * shared GameEngine.entities, and score paths with scoreUnit and weightTable. tick runs the same
 * animation phases and turns key presses into moves, and both hand the end of a turn to settle.
 * reset must run before restart or any money method, since it allocates the district-sized arrays,
 * and focus must be set before restart.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The fields are public and are read across players: buyProperty pays another Faction's gold,
 * sellStock reads player 0's stock, and pickTarget and chooseAcquisition read player 0's item
 * queue.
 */
public class Faction extends Actor {

    /**
     * A retired player is skipped by findBestOpponent, isOccupiedBy and the summoning loop in
     * settle, and settle's defeat check runs only while this is false.
     */
    public boolean retired;
    /**
     * Makes the defeat check in handleEvent and tick run once per turn, on the first pass as
     * focused current player; restart clears it.
     */
    public boolean warned;
    /**
     * computeRank gives a pinned player rank 1 outright and counts every pinned rival as ranked
     * above any other player.
     */
    public boolean pinned;
    public boolean canAcquireAny;
    /**
     * Holds the result of GameEngine.payDividend from the last payTax; restart clears it.
     */
    public boolean dividendPaid;
    public boolean summonsPlayers;
    public int lastChoice;
    /**
     * settle writes the summoning player's focus here when it hands the turn to this player.
     */
    public MapEntity pendingTarget;
    /**
     * The map entity this player stands on. moveToward replaces it with the entity at the new grid
     * cell, planMoves starts its search from it, and indexOfItem looks up directions in its
     * neighbors.
     */
    public MapEntity focus;
    public Bet cachedUnit;
    /**
     * Item picked for a mode 3 purchase in the phase 4 handler; buildPreferredType casts it to
     * Building, so it must hold one when that method runs.
     */
    public Bet selectedUnit;
    public Bet auctionTile;
    public Bet chosenUnit;
    /**
     * Written into Bet.owner when this player takes an item, compared with owner fields to tell
     * our items from others, and used to index GameEngine.seedBytes and players.
     */
    public int ownerId;
    /**
     * Row of weightTable used by every weight lookup, so it must stay within 0 to 9.
     */
    public int tier;
    /**
     * hasAvailable and canTakeSlot refuse any neighbour whose id equals this; -1 excludes nothing
     * extra, because -1 entries already mean no neighbour.
     */
    public int excludedIndex;
    public boolean doneThisTurn;
    public int waitTicks;
    public int stepCount;
    /**
     * Price tier used by buying, selling and affordability checks: 0 is the plain value, 1 adds
     * 200, 2 multiplies by 4 (by 3 when selling), and 3 multiplies by 5. Other values are charged
     * like 0.
     */
    public int mode;
    public String label;
    /**
     * Starts at 1 on reset and rises by one in each payWages. wage scales the rent cost by it, and
     * scoreUnit requires 3 or more for the mode 3 purchase.
     */
    public int playerLevel;
    /**
     * Rank from computeRank, where 1 is first.
     */
    public int score;
    /**
     * Cached gold + stockValue + propertyValue, valid only right after updateTotal; reset sets it
     * straight to gold.
     */
    public int totalValue;
    /**
     * May go negative after purchases, tolls or stock buys; isSolvent and settle test it against
     * 0.
     */
    public int gold;
    /**
     * Sum of sharePrice times units over all districts, rebuilt by updateStockValue.
     */
    public int stockValue;
    /**
     * Sum of the value of every queued item, rebuilt by updatePropertyValue.
     */
    public int propertyValue;
    /**
     * The amount the most recent payWages added to gold.
     */
    public int lastGain;
    /**
     * Number of valid entries at the front of properties; at most 50.
     */
    public int propertyCount;
    /**
     * Mirrors the animation last started through setOrders; tick and handleEvent dispatch on it
     * once animationDone is set.
     */
    public int phase;
    /**
     * Selects what the phase 2, 3 and 4 handlers do when their animation ends.
     */
    public int subStep;
    /**
     * Counts idle updates since the last setState; handleEvent acts on every 10th in state 0 and
     * every 3rd in state 1.
     */
    public int tickCounter;
    /**
     * Turn state for handleEvent: 0 before the roll, 1 after startDiceRoll, and 2 once the phase 1
     * animation has ended and plan steps are taken.
     */
    public int state;
    /**
     * Tile ids from planMoves, stored from the last step back to the first, so handleEvent reads
     * the next step at GameEngine.getGold() - 1. State 2 does nothing while this is null.
     */
    public byte[] plan;
    /**
     * District and unit count of the last stock trade made by buyRandomStock or sellStock.
     */
    public int stockDistrict;
    public int stockAmount;
    /**
     * Set by every sellStock call, so canSellStock lets handleEvent start at most one sale between
     * restarts.
     */
    public boolean soldStock;
    public int investedDistrict;
    public int investedAmount;
    /**
     * District of the item that sellWeakestProperty gave back most recently.
     */
    public int soldDistrict;
    /**
     * Direction 0 to 3 last passed to moveToward.
     */
    public int lastAction;
    /**
     * When set, tryEnter runs the action of the cell stored in startColumn and startRow, which
     * moveToward sets to the cell just left, instead of the current tile.
     */
    public boolean reversed;
    /**
     * True while settle waits for player 0 to raise funds after queuing command 71; cleared once
     * settle gets past the solvency check.
     */
    public boolean waiting;
    /**
     * Indexed by district, like pendingDelta and districtPropertyCount.
     */
    public short[] stock; //count of each item
    /**
     * Net units bought minus sold per district since the last settle; settle turns a net change of
     * 10 or more into a price move and then zeroes it.
     */
    public short[] pendingDelta;
    /**
     * tileIds of held items. Only the first propertyCount entries are valid. Capacity is 50, set in the
     * constructor and again by reset.
     */
    public byte[] properties;
    /**
     * Four flags set by markSlot and cleared by clearUsed in payWages. Task node actions 8 to 11
     * and 12 to 15 map to index action - 8 and action - 12.
     */
    public boolean[] usedSlots;
    /**
     * Number of our queued items in each district. occupancy, acceptsTrade and computeBid read it,
     * and addProperty and removeProperty keep it in step with properties.
     */
    public byte[] districtPropertyCount;
    /**
     * Ten rows, one per tier, of 14 weights each; most reads divide by 10, so 10 leaves a quantity
     * unchanged and 20 doubles it. Column 0 scales wages, 1 stock buying and income, 2 investing,
     * 3 tolls and building charges, 4 type 10 items, 5 type 12 items (5 + buildingType in
     * wantsToAcquire), 6 to 12 the seven build options, and 13 the acquisition chance. Columns 9,
     * 10 and 11 are also read for building types 4 and 5 and for buying non-type-10 items.
     */
    public static final byte[][] weightTable =
        {
            {5, 1, 1, 1, 5, 1, 10, 15, 15, 5, 5, 10, 15, 1    },
            {5, 1, 1, 1, 5, 1, 10, 15, 15, 5, 5, 10, 15, 1    },
            {20, 14, 16, 10, 15, 10, 15, 15, 10, 5, 15, 5, 10, 5    },
            {15, 3, 4, 1, 10, 1, 15, 15, 15, 5, 10, 5, 10, 1    },
            {10, 4, 6, 7, 15, 5, 10, 10, 5, 5, 5, 15, 15, 3    },
            {20, 20, 20, 20, 20, 20, 5, 10, 5, 15, 15, 5, 15, 9    },
            {20, 19, 17, 14, 18, 15, 10, 5, 10, 5, 10, 15, 15, 7    },
            {3, 1, 1, 1, 2, 1, 15, 10, 15, 5, 15, 5, 10, 1    },
            {20, 20, 20, 20, 20, 20, 15, 10, 15, 5, 10, 5, 10, 9    },
            {10, 13, 6, 16, 15, 5, 10, 10, 15, 5, 5, 5, 10, 5    },
        };

    /**
     * Allocates only properties and usedSlots; stock, pendingDelta and districtPropertyCount stay
     * null until reset, so money methods cannot run before it.
     */
    public Faction(int index, SpriteSet sset) {
        super(index, sset);
        this.retired = false;
        this.warned = false;
        this.pinned = false;
        this.canAcquireAny = false;
        this.dividendPaid = false;
        this.summonsPlayers = false;
        this.lastChoice = -1;
        this.excludedIndex = -1;
        this.doneThisTurn = false;
        this.waitTicks = 0;
        this.stepCount = 0;
        this.mode = 0;
        this.tickCounter = 0;
        this.state = 0;
        this.soldStock = false;
        this.investedDistrict = 0;
        this.investedAmount = 0;
        this.soldDistrict = 0;
        this.lastAction = -1;
        this.reversed = false;
        this.waiting = false;
        this.properties = new byte[50];
        this.usedSlots = new boolean[4];
    }

    /**
     * Reads one big-endian short and allocates path with that many zero entries; no path contents
     * come from the stream, and a negative length makes the allocation throw.
     */
    public void readExtra(DataInputStream in) throws IOException {
        short pathLen = in.readShort();
        this.path = new short[pathLen];
    }

    /**
     * stock, pendingDelta and districtPropertyCount are sized by districtCount, so this must run after
     * districtCount is set.
     */
    public void reset(int anim, int col, int row, boolean playerReset) {
        // The cell becomes both the current and the start cell; restart teleports back to the
        // start cell and findSelf reads it.
        column = col;
        startColumn = col;
        this.row = row;
        startRow = row;
        snapToCell(-1);
        // Motion and the animation tick are cleared so the snapped sprite starts still.
        this.tick = 0;
        this.dy = 0;
        this.dx = 0;
        this.speedY = 0;
        this.speedX = 0;
        looping = true;
        // Every branch sets gold and totalValue to GameEngine.rewardTable for the current
        // district, so a reset player starts with only gold. stockValue and propertyValue are left
        // as they were until restart recomputes them.
        playerLevel = 1;
        if (playerReset) {
            if (GameEngine.currentDistrict == 0) {
                totalValue = gold = GameEngine.rewardTable[GameEngine.currentDistrict];
            } else {
                totalValue = gold = GameEngine.rewardTable[GameEngine.currentDistrict];
            }
        } else {
            totalValue = gold = GameEngine.rewardTable[GameEngine.currentDistrict];
        }
        // Fresh zeroed arrays sized by the current districtCount replace the old holdings; the
        // item queue is also rebuilt at 50 entries and emptied.
        this.stock = null;
        this.stock = new short[GameEngine.districtCount];
        this.pendingDelta = null;
        this.pendingDelta = new short[GameEngine.districtCount];
        this.properties = new byte[50];
        this.usedSlots = new boolean[4];
        this.propertyCount = 0;
        // -1 marks an empty queue entry.
        for (int i = 0; i < properties.length; i++) {
            properties[i] = -1;
        }
        this.districtPropertyCount = null;
        this.districtPropertyCount = new byte[GameEngine.districtCount];
        // Starts animation anim through Actor.setAction directly, leaving phase as it was.
        setAction(anim, true);
    }

    /**
     * Drops the arrays and entity references this player holds. Any method that reads stock,
     * properties, usedSlots or focus would then fail until reset and a new focus are supplied.
     */
    public void clearPath() {
        this.path = null;
        this.stock = null;
        this.pendingDelta = null;
        this.properties = null;
        this.usedSlots = null;
        this.districtPropertyCount = null;
        this.focus = null;
        this.plan = null;
        this.selectedUnit = null;
        this.auctionTile = null;
        this.cachedUnit = null;
        this.pendingTarget = null;
    }

    /**
     * Starts a new round for this player: clears the per-round flags, rebuilds the entity links
     * around its start cell, refreshes every derived value and puts it back in state 0, ready to
     * roll.
     */
    public void restart() {
        warned = false;
        soldStock = false;
        summonsPlayers = false;
        canAcquireAny = false;
        dividendPaid = false;
        pinned = false;
        lastChoice = -1;
        plan = null;
        // Clears every entity's linkId, the field that planMoves and searchValue set on each
        // neighbour to the id of the tile it was reached from.
        for (int i = 0; i < GameEngine.entityCount; i++) {
            GameEngine.entities[i].linkId = -1;
        }
        //teleport to start tile
        focus.linkId = GameEngine.tileAt(startColumn, startRow).tileId;
        // The start tile is then given a links list that holds only focus's tileId, so focus and
        // the start tile refer to each other.
        MapEntity lw = GameEngine.entityAt(focus.linkId);
        lw.links = null;
        lw.links = new byte[1];
        lw.links[0] = (byte) focus.tileId;
        snapToCell(-1);
        // propertyValue and stockValue are refreshed before updateTotal, which sums them with gold.
        updatePropertyValue();
        updateStockValue();
        updateTotal();
        // District levels are recomputed for every district before GameEngine.computeTileValues
        // runs on the refreshed board.
        for (int i = 0; i < GameEngine.districtCount; i++) {
            GameEngine.updateDistrictLevels(i);
        }
        //recently input items
        for (int i = 0; i < GameEngine.districtCount; i++) {
            pendingDelta[i] = 0;
        }
        GameEngine.computeTileValues();
        // Clears the turn counters and goes idle on animation 0, looping, with state 0, so
        // handleEvent waits ten updates and then rolls.
        stepCount = 0;
        waitTicks = 0;
        doneThisTurn = false;
        setOrders(0, 0, 0, true, true);
        setState(0);
    }

    /**
     * phase takes the animation id so tick and handleEvent can tell which animation has ended. col
     * and row become speedX and speedY, the per-update motion (moveToward passes fixed-point
     * values shifted left 10 bits).
     */
    public void setOrders(int anim, int col, int row, boolean loop, boolean accept) {
        phase = anim;
        speedX = col;
        speedY = row;
        looping = loop;
        setAction(anim, accept);
    }
    
    public void setSubStep(int step) {
        subStep = step;
    }

    /**
     * tickCounter restarts at zero so the pacing checks in handleEvent count from the new state.
     */
    public void setState(int state) {
        this.state = state;
        tickCounter = 0;
    }

    /**
     * One update of a player moved without input. It first finishes whatever animation phase has
     * ended, where a return skips the rest. Then, if this is the focused current player and not
     * index 0, it runs the defeat check and advances state 0 to 1 to 2 while the actor is idle.
     */
    public void handleEvent() {
        switch (phase) {
            // The roll animation has ended. The hover tile spawns at a random offset of 40 to 60
            // units on each axis, shifted left 10 bits (50 gives 51200) and mirrored on x when
            // flipX is set. State 2 then starts following the plan.
            case 1:
                if (animationDone) {
                    int cx = Utils.randomRange(40, 60) << 10;
                    cx *= (flipX) ? -1 : 1;
                    int cy = Utils.randomRange(40, 60) << 10;
                    setOrders(0, 0, 0, true, true);
                    setState(2);
                    GameEngine.hoverTile.spawn(7, cx, cy, false, true);
                }
                break;
            case 2:
                // When the listed subSteps end, settle runs only if canBuyNow holds. subStep 14
                // instead returns the game to phase 1 and the hud to state 0.
                if (animationDone) {
                    setOrders(0, 0, 0, true, true);
                    switch (subStep) {
                        case 0:
                        case 3:
                        case 7:
                        case 9:
                        case 11:
                        case 13:
                            if (canBuyNow()) {
                                settle();
                            }
                            break;
                        case 14:
                            GameEngine.getInstance().setPhase(1);
                            GameEngine.hud.enterState(0, true);
                            break;
                    }
                }
                break;
            case 3:
                // These subSteps queue a command and return, so the turn logic below is skipped
                // for this update.
                if (animationDone) {
                    setOrders(0, 0, 0, true, true);
                    switch (subStep) {
                        case 4:
                            GameEngine.enqueueCommand(2, 2, 30, 160, 180);
                            return;
                        case 8:
                            GameEngine.enqueueCommand(5, 2, 30, 160, 180);
                            return;
                        case 12:
                            GameEngine.enqueueCommand(3, 2, 30, 160, 180);
                            return;
                    }
                }
                break;
            case 4:
                if (animationDone) {
                    setOrders(0, 0, 0, true, true);
                    switch (subStep) {
                        case 5:
                        case 6:
                            // subSteps 5 and 6 queue command 1 with their own position arguments;
                            // the loop then continues to the turn logic below.
                            GameEngine.enqueueCommand(1, 2, 56, 200, 128);
                            break;
                        case 10:
                            if (canBuyNow()) {
                                // With more than five times the item's value available and playerLevel
                                // of at least 3, the item is selected and mode is set to 3, the
                                // times 5 price tier.
                                if (gold + stockValue > ((Bet) focus).value * 5 && playerLevel >= 3) {
                                    selectedUnit = (Bet) focus;
                                    mode = 3;
                                    GameEngine.enqueueCommand(53, 0, 30, 160, 180);
                                    return;
                                } else {
                                    settle();
                                }
                            }
                            break;
                        case 13:
                            if (canBuyNow()) {
                                settle();
                            }
                            break;
                    }
                }
                break;
            case 5:
                // Phase 5 is the animation that setOrders(5, ...) starts when totalValue is 0 or
                // less; when it ends, command 4 is queued.
                if (animationDone) {
                    GameEngine.enqueueCommand(4, 2, 30, 160, 180);
                    return;
                }
                break;
            case 6:
                // Phase 6 copies focus's velocity on every update, so the actor moves along with
                // the entity it stands on.
                speedX = focus.speedX;
                speedY = focus.speedY;
                break;
            case 7:
                // Phases 7 and 8 are the step animations moveToward starts. When one ends, the
                // sprite is snapped to its new cell. If GameEngine.goldAmount is 0, command 50 is
                // queued; otherwise tile icons are shown and the tile's pass-by action runs
                // through tryEnter, whose true result ends the update.
                if (animationDone) {
                    snapToCell(-1);
                    setOrders(0, 0, 0, true, true);
                    if (GameEngine.goldAmount == 0) {
                        GameEngine.enqueueCommand(50, 0, 30, 160, 180);
                        return;
                    }
                    GameEngine.showTileIcons();
                    if (tryEnter()) {
                        return;
                    }
                }
                break;
            case 8:
                if (animationDone) {
                    snapToCell(-1);
                    // Unlike phase 7, this leaves the actor on animation 9, which the idle checks
                    // accept along with 0.
                    setOrders(9, 0, 0, true, true);
                    if (GameEngine.goldAmount == 0) {
                        GameEngine.enqueueCommand(50, 0, 30, 160, 180);
                        return;
                    }
                    GameEngine.showTileIcons();
                    if (tryEnter()) {
                        return;
                    }
                }
                break;
        }
        // The turn logic below runs only for the focused current player and never when
        // currentPlayerIndex is 0.
        if (GameEngine.focusedSprite == this  && GameEngine.currentPlayer == this
            && GameEngine.currentPlayerIndex != 0) {
            // The defeat check runs once per turn, on the first pass after warned was cleared. A
            // total of 0 or less starts phase 5 and ends the update.
            if (!warned) {
                warned = true;
                if (totalValue <= 0) {
                    //died this round
                    GameEngine.currentPlayer.setOrders(5, 0, 0, false, true);
                    return;
                }
            }
            // The states act only while the actor is idle on animation 0 or 9, so no new step
            // starts in the middle of an animation.
            if (action == 0 || action == 9) {
                tickCounter++;
                switch (state) {
                    case 0:
                        // State 0 waits ten updates, then either sells stock (allowed once, since
                        // sellStock sets soldStock) or starts the dice roll and moves to state 1.
                        if (tickCounter % 10 != 0)
                            return;
                        if (canSellStock()) {
                            sellStock();
                            return;
                        }
                        GameEngine.getInstance().startDiceRoll();
                        setState(1);
                        return;
                    case 1:
                        // State 1 waits three updates, then stops the hover tile and starts the
                        // phase 1 animation; its end moves this player to state 2.
                        if (tickCounter % 3 != 0)
                            return;
                        GameEngine.hoverTile.stopped = true;
                        setOrders(1, 0, 0, false, true);
                        break;
                    case 2:
                        // State 2 moves toward the neighbour of focus whose id is the next plan
                        // entry. If no neighbour matches, indexOfItem gives -1 and moveToward does
                        // nothing.
                        if (plan != null) {
                            if (GameEngine.getGold() > 0) {
                                moveToward(indexOfItem(plan[GameEngine.getGold() - 1]));
                            }
                        }
                }
            }
            return;
        }
        return;
    }

    public final void refreshPlan() {
        // The search depth is GameEngine.getGold() and must be at least 1, because planMoves reads
        // best[0] at the end.
        int planSize = GameEngine.getGold();
        plan = null;
        plan = planMoves(planSize);
    }

    /**
     * Heuristic value of tile lw for this player, weighted by weightTable[tier]; positive is good.
     * scoreUnits passes self true only for the tile where a path ends, which counts purchases,
     * tolls and building charges. The tiles crossed on the way get self false, which counts only
     * task node slots and type 1 buildings.
     */
    public int scoreUnit(MapEntity lw, boolean self) {
        int score = 0;
        if (self) {
            if (lw.type == 11) {
                switch (lw.action) {
                    case 0:
                        score += estimateIncome();
                        break;
                    case 1:
                        // Example for action 1: a wage of 200 and a column 0 weight of 5 subtract
                        // 100.
                        score -= wage() * weightTable[tier][0] / 10;
                        break;
                    case 3:
                    case 16:
                        // Actions 3 and 16 add the full weighted wage only when all four usedSlots
                        // are set, plus the estimated stock income in every case.
                        if (allSlotsUsed()) {
                            score += wage() * weightTable[tier][0] / 10;
                        }
                        score += estimateIncome();
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Actions 8 to 11 and 12 to 15 each map to usedSlots index 0 to 3. An
                        // unset slot adds half the weighted wage; for example, a wage of 200 with
                        // weight 10 gives 100.
                        if (!usedSlots[lw.action - 8]) {
                            score += wage() * weightTable[tier][0] / 20;
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if (!usedSlots[lw.action - 12]) {
                            score += wage() * weightTable[tier][0] / 20;
                        }
                        break;
                }
            } else if (lw.type == 10 || lw.type == 12 && ((Building) lw).buildingType == 7) {
                Bet lt = (Bet) lw;
                if (lt.owner == ownerId) {
                    // Our own item scores its remaining amount weighted by column 2, divided by
                    // 100 in all; for example, remaining 500 with weight 10 gives 50.
                    score += lt.remaining * weightTable[tier][2] / 10 / 10;
                } else if (lt.owner == 4) {
                    if (gold + stockValue < lt.value) {
                        score += 0;
                    } else {
                        // temporarily take the item to measure the gain
                        int a = countItemsAt(lt.slot);
                        // The trial item is appended to properties, so properties needs a free slot
                        // (fewer than 50 queued). Each change is undone below, and owner is
                        // restored before updateTileOwner, so the board is left as it was found.
                        properties[propertyCount++] = (byte) lt.tileId;
                        districtPropertyCount[lt.slot]++;
                        lt.owner = ownerId;
                        GameEngine.updateDistrictLevels(lt.slot);
                        int b = countItemsAt(lt.slot);
                        propertyCount--;
                        districtPropertyCount[lt.slot]--;
                        lt.owner = 4;
                        GameEngine.updateDistrictLevels(lt.slot);
                        // The gain is the rise in our toll sum for that district across the trial
                        // take; for example, 300 rising to 420 with a column 4 weight of 15 adds
                        // 180.
                        score += (b - a) * weightTable[tier][4] / 10;
                    }
                } else if (lt.owner != ownerId) {
                    //another player
                    switch (lt.effectType) {
                        case 0:
                            break;
                        case 1:
                            // effectType 1 costs half the weighted toll, matching the half toll
                            // that payTax charges for it; 0 costs nothing and 2 a flat 100.
                            score -= lt.toll * weightTable[tier][3] / 10 / 2;
                            break;
                        case 2:
                            score -= 100;
                            break;
                        case 3:
                            // This is about 1.3 times toll, the same ratio payTax uses for
                            // effectType 3. Example: toll 200 with weight 10 gives 200 + 60 =
                            // 260.
                            score -= (lt.toll * weightTable[tier][3] / 10) + (lt.toll * weightTable[tier][3] * 3 / 10 / 10);
                            break;
                        default:
                            // Any other effectType, including -1, which addProperty writes, costs
                            // the full weighted toll.
                            score -= lt.toll * weightTable[tier][3] / 10;
                            break;
                    }
                }
            } else if (lw.type == 12) {
                // Other type 12 entries are scored by buildingType; types not listed add nothing.
                Building lu = (Building) lw;
                switch (lu.buildingType) {
                    case 1:
                        if (lu.owner == ownerId) {
                            // buildingType 1 adds 10 (times weight / 10) when ours, else subtracts
                            // the weighted toll.
                            score += 10 * weightTable[tier][3] / 10;
                        } else {
                            score -= lu.toll * weightTable[tier][3] / 10;
                        }
                        break;
                    case 2:
                        if (lu.owner == ownerId) {
                            // An owned buildingType 2 adds a flat 400 when at least 100 is
                            // available and its toll is below 1000, and nothing otherwise.
                            if (gold + stockValue < 100) {
                                score += 0;
                            } else if (lu.toll >= 1000) {
                                score += 0;
                            } else {
                                score += 400;
                            }
                        } else {
                            score -= lu.toll * weightTable[tier][3] / 10;
                        }
                        break;
                        
                    case 3:
                        if (lu.owner == ownerId) {
                            // buildingType 3 moves the score by 5% of our totalValue either way;
                            // for example, a total of 2000 with weight 10 gives 100.
                            score += totalValue * 5 / 100 * weightTable[tier][3] / 10;
                        } else {
                            score -= totalValue * 5 / 100 * weightTable[tier][3] / 10;
                        }
                        break;
                    case 4:
                        if (lu.owner == ownerId) {
                            score += 50 * weightTable[tier][9] / 10;
                        } else {
                            // An opposing buildingType 4 costs 30 per owner level, as payUnitCost
                            // charges; for example, level 3 with weight 10 subtracts 90.
                            score -= GameEngine.players[lu.owner].playerLevel * 30 * weightTable[tier][3] / 10;
                        }
                        break;
                    case 5:
                        if (lu.owner == ownerId) {
                            score += 50 * weightTable[tier][10] / 10;
                        } else {
                            // An opposing buildingType 5 costs our weighted wage; an owned one
                            // adds 50 weighted by column 10.
                            score -= wage() * weightTable[tier][3] / 10;
                        }
                        break;
                    case 6:
                        if (lu.owner == ownerId) {
                            // An owned buildingType 6 sums trial gains over every affordable
                            // non-type-11 entity with owner 4, using the same take and undo as
                            // above. Type 10 items are weighted by column 4 and others by column
                            // 5. With no store owned it adds nothing.
                            if (!GameEngine.hasStoreOwned()) {
                                score += 0;
                            } else {
                                int available = gold + stockValue;
                                for (int i = 0; i < GameEngine.entityCount; i++) {
                                    if (GameEngine.entities[i].type != 11) {
                                        Bet lt = (Bet) GameEngine.entities[i];
                                        if (lt.owner != 4) {
                                            continue;
                                        }
                                        if (!(available > lt.value)) {
                                            continue;
                                        }
                                        int a = countItemsAt(lt.slot);
                                        properties[propertyCount++] = (byte) lt.tileId;
                                        districtPropertyCount[lt.slot]++;
                                        lt.owner = ownerId;
                                        GameEngine.updateDistrictLevels(lt.slot);
                                        int b = countItemsAt(lt.slot);
                                        propertyCount--;
                                        districtPropertyCount[lt.slot]--;
                                        lt.owner = 4;
                                        GameEngine.updateDistrictLevels(lt.slot);
                                        if (lt.type == 10) {
                                            score += (b - a) * weightTable[tier][4] / 10;
                                        } else {
                                            score += (b - a) * weightTable[tier][5] / 10;
                                        }
                                    }
                                }
                            }
                        } else {
                            score -= wage() * weightTable[tier][3] / 10;
                        }
                        break;
                }
            }
        } else {
            // When passed over rather than landed on, only task node slots and type 1 buildings
            // count, with the same formulas as above.
            if (lw.type == 11) {
                switch (lw.action) {
                    case 3:
                    case 16:
                        if (allSlotsUsed()) {
                            score += wage() * weightTable[tier][0] / 10;
                        }
                        score += estimateIncome();
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        if (!usedSlots[lw.action - 8]) {
                            score += wage() * weightTable[tier][0] / 20;
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if (!usedSlots[lw.action - 12]) {
                            score += wage() * weightTable[tier][0] / 20;
                        }
                        break;
                }
            } else if (lw.type == 12) {
                Building lu = (Building) lw;
                switch (lu.buildingType) {
                    case 1:
                        if (lu.owner == ownerId) {
                            score += 10 * weightTable[tier][3] / 10;
                        } else {
                            score -= lu.toll * weightTable[tier][3] / 10;
                        }
                        break;
                }
            }
        }
        return score;
    }
    
    /**
     * Scores a path backwards from its end. lw is the final tile and getParent steps toward the
     * start, so the end tile gets scoreUnit with self true and the moves - 1 tiles before it get
     * self false. The parent chain must be at least moves - 1 long.
     */
    public int scoreUnits(MapEntity lw, int moves) {
        MapEntity cur = lw;
        int score = 0;
        for (int i = 0; i < moves; i++) {
            if (i == 0) {
                score += scoreUnit(cur, true);
            } else {
                score += scoreUnit(cur, false);
            }
            cur = cur.getParent();
        }
        return score;
    }
    
    /**
     * Same backward walk, but every tile, the end included, is scored as passed; searchValue uses
     * it when onTile is false.
     */
    public int scoreUnitsNoBonus(MapEntity lw, int moves) {
        MapEntity cur = lw;
        int score = 0;
        for (int i = 0; i < moves; i++) {
            score += scoreUnit(cur, false);
            cur = cur.getParent();
        }
        return score;
    }

    /**
     * Depth-first search for the best path of exactly depth steps from focus. Each expanded tile's
     * links hold its children, and each child's linkId holds the tile it was reached from, so the
     * entities themselves form the stack walked by getFirstLink, getNextLink and getParent. Each
     * leaf is scored with scoreUnits plus a lookahead from searchValue, and the best path is
     * returned.
     */
    public final byte[] planMoves(int depth) {
        int remaining = depth;
        MapEntity cur = focus;
        // Tile ids are held in byte arrays here, in plan and in properties, so they must fit in a
        // byte.
        byte[] neighbors = new byte[4];
        byte[] best = new byte[depth];
        byte[] move = new byte[depth];
        byte[] linkIds = new byte[GameEngine.entityCount];
        byte[][] links = new byte[GameEngine.entityCount][];
        int neighborCount = 0;
        boolean done = false;
        int bestScore = -10000000;
        GameEngine.entityAt(7);
        while (!done) {
            neighborCount = 0;
            // With steps remaining, cur's onward neighbours are collected. A type 16 task node not
            // yet reached from its target is expanded from its target's neighbours instead (see
            // bestOwner), but the children still point back to cur.
            if (remaining > 0) {
                // collect the neighbours that lead away from where we came from
                if ((byte) bestOwner(cur) != -1) {
                    MapEntity owner = GameEngine.entityAt(bestOwner(cur));
                    for (int i = 0; i < 4; i++) {
                        // unitGain gives -1 for the tile we came from and for missing neighbours,
                        // so only real moves are kept, packed at the front of neighbors.
                        if ((neighbors[neighborCount] = (byte) unitGain(owner, i)) != -1) {
                            GameEngine.entityAt(neighbors[neighborCount]).linkId = cur.tileId;
                            neighborCount++;
                        }
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        if ((neighbors[neighborCount] = (byte) unitGain(cur, i)) != -1) {
                            GameEngine.entityAt(neighbors[neighborCount]).linkId = cur.tileId;
                            neighborCount++;
                        }
                    }
                }
            } else {
                // leaf reached: record the path and score it
                int tid = cur.tileId;
                // The path is read backwards from the leaf, so move[0] is the leaf and move[depth
                // - 1] is the first step from focus.
                for (int i = 0; i < depth; i++) {
                    move[i] = (byte) cur.tileId;
                    cur = cur.getParent();
                }
                cur = GameEngine.entityAt(tid); //move cursor back to top of stack
                // linkId and links of every entity are saved, because searchValue expands from the
                // leaf and overwrites them on the same entities; they are restored once the leaf
                // is scored.
                for (int i = 0; i < GameEngine.entityCount; i++) {
                    linkIds[i] = (byte) GameEngine.entities[i].linkId;
                    links[i] = GameEngine.entities[i].links;
                }
                int score = scoreUnits(cur, depth);
                switch (cur.type) {
                    case 11:
                        TaskNode lab = (TaskNode) cur;
                        switch (cur.action) {
                            case 2:
                            case 16:
                                int a = lab.targetIndex;
                                // The lookahead runs a search of depth seedBytes[ownerId] scored
                                // as landing, plus a 6-step search scored as passing. For a type
                                // 11 leaf with action 2 or 16 both start from its targetIndex,
                                // otherwise from the leaf.
                                score += searchValue(a, GameEngine.seedBytes[ownerId], true) + searchValue(a, 6, false);
                                break;
                            default:
                                score += searchValue(tid, GameEngine.seedBytes[ownerId], true) + searchValue(tid, 6, false);
                                break;
                        }
                        break;
                    default:
                        score += searchValue(tid, GameEngine.seedBytes[ownerId], true) + searchValue(tid, 6, false);
                        break;
                }
                // The strict comparison keeps the earliest path found among equal scores.
                if (score > bestScore) {
                    bestScore = score;
                    //record a new path
                    for (int i = 0; i < depth; i++) {
                        best[i] = move[i];
                    }
                }
                //reset links 
                for (int i = 0; i < GameEngine.entityCount; i++) {
                    GameEngine.entities[i].linkId = linkIds[i];
                    GameEngine.entities[i].links = links[i];
                }
            }
            if (neighborCount > 0) {
                //add neighbors as links if we are going to move forward with them
                cur.links = null;
                cur.links = new byte[neighborCount];
                System.arraycopy(neighbors, 0, cur.links, 0, cur.links.length);
                // The walk descends into the first child with one step fewer left.
                cur = cur.getFirstLink();
                remaining--;
            } else {
                // With no children (a leaf or a dead end), the walk moves to the next sibling. If
                // there is none, it climbs through the parents, giving back one step per level,
                // until a parent has a next sibling. It stops at the root or when remaining
                // reaches depth.
                if (cur.getNextLink() != null) {
                    cur = cur.getNextLink();
                } else if (cur.getParent() == null) {
                    done = true;
                } else {
                    //jump back up right now.
                    while (cur.getParent().getNextLink() == null) {
                        remaining++;
                        cur = cur.getParent();
                        if (cur.getParent() == null) {
                            done = true;
                            break;
                        } else if (remaining >= depth) {
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        break;
                    }
                    if (cur.getParent() != null && cur.getParent().getNextLink() != null) {
                        // Moving to the parent's next sibling is a move up one level, so remaining
                        // is raised first. Reaching depth means the parent is focus, whose
                        // siblings lie outside the tree, and the search ends there.
                        if (++remaining >= depth) {
                            cur = cur.getParent();
                            done = true;
                            break;
                        }
                        cur = cur.getParent().getNextLink();
                    }
                }
            }
        }
        // Other branches may have overwritten linkId on the best path's tiles. Starting at the
        // best leaf, each tile's linkId is set back to the next tile toward focus.
        MapEntity lw = GameEngine.entityAt(best[0]);
        for (int i = 1; i < depth; i++) {
            lw.linkId = best[i];
            lw = lw.getParent();
        }
        return best;
    }
    
    /**
     * The same depth-first walk as planMoves, started from entity id, that keeps only the best
     * leaf score. It returns -10000000 when no leaf is reached. It leaves linkId and links changed
     * on the entities it visits, which is why planMoves saves and restores them.
     */
    public final int searchValue(int id, int depth, boolean onTile) {
        int remaining = depth;
        byte[] neighbors = new byte[4];
        MapEntity lw = GameEngine.entityAt(id);
        int neighborCount = 0;
        boolean done = false;
        int bestScore = -10000000;
        while (!done) {
            neighborCount = 0;
            if (remaining > 0) {
                if ((byte) bestOwner(lw) != -1) {
                    MapEntity owner = GameEngine.entityAt(bestOwner(lw));
                    for (int i = 0; i < 4; i++) {
                        if ((neighbors[neighborCount] = (byte) unitGain(owner, i)) != -1) {
                            GameEngine.entityAt(neighbors[neighborCount]).linkId = lw.tileId;
                            neighborCount++;
                        }
                    }
                } else {
                    for (int i = 0; i < 4; i++) {
                        if ((neighbors[neighborCount] = (byte) unitGain(lw, i)) != -1) {
                            GameEngine.entityAt(neighbors[neighborCount]).linkId = lw.tileId;
                            neighborCount++;
                        }
                    }
                }
            } else {
                int score = 0;
                //evaluate this leaf node
                if (onTile) {
                    score = scoreUnits(lw, depth);
                } else {
                    score = scoreUnitsNoBonus(lw, depth);
                }
                if (score > bestScore) {
                    bestScore = score;
                }
            }
            if (neighborCount > 0) {
                //add neighbors as links if we are going to move forward with them
                lw.links = null;
                lw.links = new byte[neighborCount];
                System.arraycopy(neighbors, 0, lw.links, 0, lw.links.length);
                lw = lw.getFirstLink();
                remaining--;
            } else {
                if (lw.getNextLink() != null) {
                    lw = lw.getNextLink();
                } else if (lw.getParent() == null) {
                    done = true;
                } else {
                    //jump back up right now.
                    while (lw.getParent().getNextLink() == null) {
                        remaining++;
                        lw = lw.getParent();
                        if (lw.getParent() == null) {
                            done = true;
                            break;
                        } else if (remaining >= depth) {
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        return bestScore;
                    }
                    if (lw.getParent() != null && lw.getParent().getNextLink() != null) {
                        if (++remaining >= depth) {
                            lw = lw.getParent();
                            done = true;
                            break;
                        }
                        lw = lw.getParent().getNextLink();
                    }
                }
            }
        }
        return bestScore;
    }

    /**
     * Returns the id of lw's neighbour in direction index, unless it is the tile lw was reached
     * from (its linkId). When lw was reached from a type 11 action 16 node, that node's
     * targetIndex is also refused. A null lw and missing neighbours give -1.
     */
    public int unitGain(MapEntity lw, int index) {
        if (lw != null) {
            if (lw.neighbors[index] == lw.linkId) {
                return -1;//got there before
            } else if (lw.linkId != -1 && GameEngine.entityAt(lw.linkId).type == 11 && GameEngine.entityAt(lw.linkId).action == 16) {
                // came from a type 16 task node: skip its target too
                TaskNode lab = (TaskNode) GameEngine.entityAt(lw.linkId);
                if (lw.neighbors[index] == lab.targetIndex) {
                    return -1;
                } else {
                    return lw.neighbors[index];
                }
            } else {
                return lw.neighbors[index];
            }
        }
        return -1;
    }

    /**
     * Gives the entity whose neighbours the searches expand in place of lw. For a type 11 action
     * 16 node that is its targetIndex, unless the node was reached from that target. Every other
     * case gives -1.
     */
    public int bestOwner(MapEntity lw) {
        if (lw != null && lw.type == 11 && lw.action == 16) {
            TaskNode lab = (TaskNode) lw;
            if (lab.targetIndex == lab.linkId) {
                return -1;//got there before
            } else {
                return lab.targetIndex;
            }
        }
        return -1;
    }

    /**
     * Direction 0 to 3 from focus whose neighbour id equals item, or -1 when none does; moveToward
     * and followBack take this direction.
     */
    public int indexOfItem(int item) {
        for (int i = 0; i < focus.neighbors.length; i++) {
            if (focus.neighbors[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the tolls of our queued items in that slot. scoreUnit calls it before and after a trial
     * take to measure the gain.
     */
    public int countItemsAt(int slot) {
        int total = 0;
        for (int i = 0; i < propertyCount; i++) {
            Bet item = (Bet) GameEngine.entityAt(properties[i]);
            if (item.slot == slot) {
                total += item.toll;
            }
        }
        return total;
    }

    /**
     * Estimated stock income: a tenth of the best capped per-district potential, where potential
     * is 100 times the sharePrice. It is 0 when there are no districts, and it feeds scoreUnit for
     * actions 0, 3 and 16.
     */
    public int estimateIncome() {
        int income = 0;
        // Caps the gain from any one district at a share of our worth. Example: gold + stockValue
        // 1000 and weight 4 give a cap of 120. A sharePrice of 2 gives potential 200, which is
        // capped to 120, so the income is 12.
        int maxShare = (stockValue + gold) * 3 * weightTable[tier][1] / 100;
        for (int i = 0; i < GameEngine.districtCount; i++) {
            int potential = GameEngine.sharePrice[i] * 100;
            if (potential > maxShare) {
                potential = maxShare;
            }
            if (potential / 10 > income) {
                income = potential / 10;
            }
        }
        return income;
    }

    /**
     * Next bid for item lt in the hud auction, or -1 to pass. It passes when we hold the
     * highlighted lead or when the current amount already reaches our limit.
     */
    public int computeBid(Bet lt) {
        if (GameEngine.getInstance().hud.highlightIndex != -1) {
            // we already lead the bidding
            if (ownerId == GameEngine.getInstance().hud.cityIndexes[GameEngine.getInstance().hud.highlightIndex]) {
                return -1;
            }
        }
        // districtPropertyCount / 5 is integer division, so fewer than 5 queued in the slot adds nothing.
        // Example: value 200 of type 10 with weight 5 gives limit 200 + 100 = 300.
        int limit = lt.value + districtPropertyCount[lt.slot] / 5;
        if (lt.type == 10) {
            limit += limit * weightTable[tier][4] / 10;
        } else if (lt.type == 12) {
            limit += limit * weightTable[tier][5] / 10;
        }
        // A bid never exceeds gold + stockValue or the weighted limit.
        int max = Math.min(limit, gold + stockValue);
        if (max <= GameEngine.getInstance().hud.amount) {
            return -1;
        }
        // bidMode 1 raises the current amount by exactly one.
        if (GameEngine.getInstance().hud.bidMode == 1) {
            return GameEngine.getInstance().hud.amount + 1;
        }
        int step;
        // The step shrinks with the gap. For example, a max of 900 over an amount of 500 leaves
        // 400, so the bid is 600; a gap of 12 bids exactly max.
        if (max - GameEngine.getInstance().hud.amount > 1500) {
            step = 1000;
        } else if (max - GameEngine.getInstance().hud.amount > 150) {
            step = 100;
        } else if (max - GameEngine.getInstance().hud.amount > 15) {
            step = 10;
        } else {
            step = max - GameEngine.getInstance().hud.amount;
        }
        return GameEngine.getInstance().hud.amount + step;
    }

    /**
     * Builds on selectedUnit, which must be a Building, choosing building types in order of the
     * tier's weights in columns 6 to 12. Equal weights keep the lower type first, since only a
     * strict less-than swaps. For tier 0 the order is types 1, 2, 6, then 0, 5, then 3, 4. Returns
     * the built type + 1, or -1 when none fits.
     */
    public int buildPreferredType() {
        int available = gold + stockValue;
        byte[] weights = new byte[7];
        byte[] order = new byte[7];
        for (int i = 0; i < 7; i++) {
            weights[i] = weightTable[tier][i + 6];
            order[i] = (byte) i;
        }
        // sort the options by descending weight
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7 - i - 1; j++) {
                if (weights[j] < weights[j + 1]) {
                    byte w = weights[j];
                    weights[j] = weights[j + 1];
                    weights[j + 1] = w;
                    byte o = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = o;
                }
            }
        }
        for (int i = 0; i < 7; i++) {
            int price = Building.typeCosts[order[i]];
            // Price by mode: mode 1 adds 200, mode 2 is times 4, mode 3 is times 5. These are the
            // same surcharges wantsToBuy and buyProperty apply.
            switch (mode) {
                case 1:
                    price += 200;
                    break;
                case 2:
                    price = 4 * price;
                    break;
                case 3:
                    price = 5 * price;
                    break;
                default:
                    break;
            }
            // A type needs fewer than 3 slots in use and more available money than its mode price;
            // ties in price do not qualify.
            if (Building.slotCounts[order[i]] < 3 && available > price) {
                ((Building) selectedUnit).build(order[i] + 1, this);
                return order[i] + 1;
            }
        }
        return -1;
    }

    /**
     * True only when all four usedSlots are set.
     */
    public boolean wantsToTravel() {
        if (allSlotsUsed()) {
            return true;
        }
        return false;
    }

    /**
     * Gives back the queued item with the lowest multiplier index; ties keep the earliest. mode is
     * set to 0 first so sellProperty pays the plain value.
     */
    public void sellWeakestProperty() {
        Bet lt = null;
        // The best rank starts at 1000 so any multiplier index below it qualifies; with an empty
        // queue selId stays -1 and nothing is sold.
        int scoreLowest = 1000;
        byte selId = -1;
        for (int i = 0; i < propertyCount; i++) {
            int rank = ((Bet) GameEngine.entityAt(properties[i])).getMultiplierIndex();
            if (rank < scoreLowest) {
                scoreLowest = rank;
                selId = properties[i];
            }
        }
        if (selId == -1) {
            return;
        }
        lt = (Bet) GameEngine.entityAt(selId);
        soldDistrict = lt.slot;
        mode = 0;
        sellProperty(lt); //get the weakest item out of our queue.
    }

    /**
     * Decides whether to swap our item mine for the opponent's enemy, with margin as slack added
     * to enemy's value. It refuses when mine would complete the opponent's district. A complete
     * district counts as MULTIPLIERS.length in the occupancy terms.
     */
    public boolean acceptsTrade(Bet mine, Bet enemy, int margin) {
        if (GameEngine.players[enemy.owner].districtPropertyCount[mine.slot] + 1 == GameEngine.districtTiles[mine.slot].length) {
            return false;
        }
        //our occupancy
        int a = occupancy(mine.slot);
        // b is our count in enemy's district after gaining it, raised to MULTIPLIERS.length when
        // that completes the district, the same rule occupancy applies.
        int b = districtPropertyCount[enemy.slot] + 1;
        if (b == GameEngine.districtTiles[enemy.slot].length) {
            b = Bet.MULTIPLIERS.length;
        }
        int c = GameEngine.players[enemy.owner].occupancy(enemy.slot);
        // Example: opponent count 2 in mine's district gives 3, c is 1, b is 1 and a is 2, so the
        // advantage is 3 - 1 - (1 - 2) = 3. Mine at 100 then needs 400 to be at most enemy's value
        // plus margin, so 350 + 50 accepts.
        int advantage = GameEngine.players[enemy.owner].districtPropertyCount[mine.slot] + 1 - c - (b - a);
        if (mine.value + mine.value * advantage <= enemy.value + margin) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Random decision to buy another player's item at the mode price, only if gold + stockValue
     * covers it. die is compared with weight times 10, so weight 5 accepts a die of 50 or less;
     * type 10 uses column 4 and others column 11.
     */
    public boolean wantsToBuy(Bet enemy) {
        int available = gold + stockValue;
        int die = Utils.nextIndex(100);
        int spend = 0;
        switch (mode) {
            case 1:
                spend = enemy.value + 200;
                break;
            case 2:
                spend = enemy.value * 4;
                break;
            case 3:
                spend = enemy.value * 5;
                break;
            default:
                spend = enemy.value;
                break;
        }

        if (available >= spend) {
            if (enemy.type == 10) {
                if (die <= weightTable[tier][4] * 100 / 10) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (die <= weightTable[tier][11] * 100 / 10) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Modes 0 and 1 pick the first non-type-11 entity with owner 4. Modes 2 and 3 pick a random
     * item held by player 0 when its propertyValue is positive, else the first entity not ours.
     * Returns -1 when nothing matches.
     */
    public int chooseAcquisition() {
        switch (mode) {
            case 0:
                for (int i = 0; i < GameEngine.entityCount; i++) {
                    if (GameEngine.entities[i].type != 11) {
                        Bet lt = (Bet) GameEngine.entities[i];
                        if (lt.owner == 4) {
                            return lt.tileId;
                        }
                    }
                }
                break;
            case 1:
                for (int i = 0; i < GameEngine.entityCount; i++) {
                    if (GameEngine.entities[i].type != 11) {
                        Bet lt = (Bet) GameEngine.entities[i];
                        if (lt.owner == 4) {
                            return lt.tileId;
                        }
                    }
                }
                break;
            case 2:
            case 3:
                if (GameEngine.players[0].propertyValue > 0) {
                    int iInd = Utils.nextIndex(GameEngine.players[0].propertyCount);
                    return GameEngine.players[0].properties[iInd];
                } else {
                    for (int i = 0; i < GameEngine.entityCount; i++) {
                        if (GameEngine.entities[i].type != 11) {
                            Bet lt = (Bet) GameEngine.entities[i];
                            if (lt.owner != ownerId) {
                                return lt.tileId;
                            }
                        }
                    }
                }
                break;
        }
        return -1;
    }

    /**
     * Random decision to take an owner 4 item at the mode price. The threshold is column 13 times
     * the item's column times 30 / 100; for example, tier 2 with 5 and 15 gives 22, so die must be
     * below 22.
     */
    public boolean wantsToAcquire(Bet neutral) {
        int available = gold + stockValue;
        int die = Utils.nextIndex(100);
        int spend = 0;
        switch (mode) {
            case 1:
                spend = neutral.value + 200;
                break;
            case 2:
                spend = neutral.value * 4;
                break;
            case 3:
                spend = neutral.value * 5;
                break;
            default:
                spend = neutral.value;
                break;
        }

        if (available >= spend) {
            if (neutral.type == 10) {
                if (die < weightTable[tier][13] * weightTable[tier][4] * 30 / 100) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (die < weightTable[tier][13] * weightTable[tier][5 + ((Building) neutral).buildingType] * 30 / 100) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Offensive raises the value of our most valuable item by half (300 becomes 450), so it
     * expects a non-empty queue. Otherwise it cuts a target's value: player 0's most valuable
     * item, else our cheapest item when every non-type-11 entity is ours, else a random entity not
     * ours. Value, toll and remaining are refreshed after each change.
     */
    public int pickTarget(boolean offensive) {
        Bet lt;
        int topValue = 0;
        int bestId = -1;
        Bet lt2;
        if (offensive) {
            // raise the price of our most valuable item
            for (int i = 0; i < propertyCount; i++) {
                lt = (Bet) GameEngine.entityAt(properties[i]);
                if (lt.value > topValue) {
                    topValue = lt.value;
                    bestId = lt.tileId;
                }
            }
            lt = (Bet) GameEngine.entityAt(bestId);
            lt.value += lt.value / 2;
            lt.getValue();
            lt.computeToll();
            lt.getRemaining();
        } else {
            if (GameEngine.players[0].propertyValue > 0) {
                Faction leader = GameEngine.players[0];
                for (int i = 0; i < leader.propertyCount; i++) {
                    lt = (Bet) GameEngine.entityAt(leader.properties[i]);
                    if (lt.value > topValue) {
                        topValue = lt.value;
                        bestId = lt.tileId;
                    }
                }
                lt = (Bet) GameEngine.entityAt(bestId);
            } else {
                boolean allTaken = true;
                for (int i = 0; i < GameEngine.entityCount; i++) {
                    if (GameEngine.entities[i].type != 11) {
                        if (((Bet) GameEngine.entities[i]).owner != ownerId) {
                            allTaken = false;
                            break;
                        }
                    }
                }
                if (allTaken) {
                    //target lowest first
                    int lowestValue = 1000000;
                    int lowestIndex = -1;
                    for (int i = 0; i < propertyCount; i++) {
                        lt2 = (Bet) GameEngine.entityAt(properties[i]);
                        if (lt2.value < lowestValue) {
                            lowestValue = lt2.value;
                            lowestIndex = lt2.tileId;
                        }
                    }
                    lt = (Bet) GameEngine.entityAt(lowestIndex);
                } else {
                    // Ids are drawn until one names a non-type-11 entity we do not own; allTaken
                    // being false shows such an entity exists.
                    do {
                        bestId = Utils.nextIndex(GameEngine.entityCount);
                        if (bestId == -1) {
                            continue;
                        } else if (GameEngine.entityAt(bestId).type == 11) {
                            continue;
                        } else if (((Bet) GameEngine.entityAt(bestId)).owner == ownerId) {
                            continue;
                        } else {
                            break;
                        }
                    } while (true);
                    lt = (Bet) GameEngine.entityAt(bestId);
                }
            }
            //penalty
            lt.value -= lt.value * 2 / 5;
            lt.value = Math.max(lt.baseValue, lt.value);
            lt.getValue();
            lt.computeToll();
            lt.getRemaining();
        }
        return lt.tileId;
    }

    /**
     * Buys when the die is below w1 times 5 and gold is over 200; for example, weight 4 needs a
     * die under 20.
     */
    public boolean wantsToBuyStock() {
        if (Utils.nextIndex(100) < weightTable[tier][1] * 50 / 10 && gold > 200) {
            return true;
        } else {
            return false;
        }
    }

    public void buyRandomStock() {
        stockDistrict = Utils.nextIndex(GameEngine.districtCount);
        // The amount is gold * w1 / 20, kept between 100 and gold, then converted to units at the
        // district price. Example: gold 1000 and w1 4 give 200, and a sharePrice of 20 gives 10
        // units. sharePrice must not be zero.
        stockAmount = Math.min(Math.max(gold * 50 * weightTable[tier][1] / 10 / 100, 100), gold) / GameEngine.sharePrice[stockDistrict];
        stockAmount = Math.min(stockAmount, 50);//cap per item
        // adjustStock deducts the cost from gold and records the units in pendingDelta before
        // command 43 is queued.
        adjustStock(stockDistrict, stockAmount);
        GameEngine.enqueueCommand(43, 1, 30, 160, 180);
    }

    /**
     * Allows a sale only with stock on hand, only when player 0's totalValue is at least
     * GameEngine.turnCount, and only once between restarts.
     */
    public boolean canSellStock() {
        if (stockValue <= 0) {
            return false;
        } else {
            if (GameEngine.players[0].totalValue < GameEngine.turnCount) {
                return false;
            }
        }
        if (!soldStock) {
            return true;
        } else {
            return false;
        }
    }

    public void sellStock() {
        // When solvent, sells where player 0 holds the most stock, among districts where we hold
        // at least 10. It sells the whole stack if under 20, else 10. soldStock is set even when
        // nothing qualifies.
        if (gold >= 0) {
            //try to sell items
            soldStock = true;
            short highest = 0;
            int bestId = -1;
            for (int i = 0; i < GameEngine.districtCount; i++) {
                if (GameEngine.players[0].stock[i] > 0) {
                    if (GameEngine.players[0].stock[i] > highest) {
                        if (stock[i] >= 10) {
                            highest = GameEngine.players[0].stock[i];
                            bestId = i;
                        }
                    }
                }
            }
            if (bestId == -1) {
                return;
            }
            if (stock[bestId] < 20) {
                stockDistrict = bestId;
                stockAmount = stock[bestId];
                adjustStock(bestId, -stock[bestId]);
            } else {
                stockDistrict = bestId;
                stockAmount = 10;
                adjustStock(bestId, -10);
            }
            GameEngine.enqueueCommand(44, 1, 30, 160, 180);
            return;
        } else {
            // With negative gold it sells from the smallest positive holding. It sells everything
            // when even that leaves gold + proceeds below 100, else just enough units to bring
            // gold to about 100, at least one.
            short lowest = 1000;
            int bestId = -1;
            for (int i = 0; i < GameEngine.districtCount; i++) {
                if (stock[i] > 0) {
                    if (stock[i] < lowest) {
                        lowest = stock[i];
                        bestId = i;
                    }
                }
            }
            if (bestId == -1) {
                return;
            }
            // Example: 3 units at 20 with gold -80 give -20, so all three are sold.
            if (stock[bestId] * GameEngine.sharePrice[bestId] + gold < 100) {
                stockDistrict = bestId;
                stockAmount = stock[bestId];
                adjustStock(bestId, -stock[bestId]);
            } else {
                // Example: gold -50 and sharePrice 30 give 150 / 30 = 5 units.
                int amount = Math.max(1, (100 - gold) / GameEngine.sharePrice[bestId]);
                stockDistrict = bestId;
                stockAmount = amount;
                adjustStock(bestId, -amount);
            }
            GameEngine.enqueueCommand(44, 1, 30, 160, 180);
            return;
        }
    }

    /**
     * Invests when the die is below w2 times 8, worth is over 1000 and some queued item still has
     * remaining above 0.
     */
    public boolean wantsToInvest() {
        int die = Utils.nextIndex(100);
        int reserveWorth = gold + stockValue;
        if (die < weightTable[tier][2] * 80 / 10 && reserveWorth > 1000 && hasRoomToInvest()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renovates only when 100 is available and the building's value is below 400.
     */
    public boolean wantsToRenovate(Building lu) {
        if (gold + stockValue >= 100 && lu.value < 400) {
            return true;
        }
        return false;
    }

    /**
     * True when any queued item still has remaining above 0, the room invest draws from.
     */
    public boolean hasRoomToInvest() {
        for (int i = 0; i < propertyCount; i++) {
            if (((Bet) GameEngine.entityAt(properties[i])).remaining > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cap is worth × 2 × w2 / 100; for example, 2000 with weight 10 gives 400. The chosen
     * district is the one where we hold the most items among those with an item that has remaining
     * above 0. Within it, the last such item in the queue receives min(cap, remaining). Ties keep
     * the earlier district.
     */
    public void invest() {
        int worth = gold + stockValue;
        int maxIn = worth * 20 * weightTable[tier][2] / 10 / 100;
        byte topValue = 0;
        int bestId = -1;
        for (int i = 0; i < GameEngine.districtCount; i++) {
            if (districtPropertyCount[i] > topValue) {
                int best = -1;
                for (int j = 0; j < propertyCount; j++) {
                    Bet lt = (Bet) GameEngine.entityAt(properties[j]);
                    if (lt.slot == i && lt.remaining > 0) {
                        best = lt.tileId;
                    }
                }
                if (best != -1) {
                    bestId = best;
                    topValue = districtPropertyCount[i];
                }
            }
        }
        if (bestId == -1) {
            return;
        }
        Bet lt = (Bet) GameEngine.entityAt(bestId);
        int outgoing = Math.min(maxIn, lt.remaining);
        investedDistrict = lt.slot;
        investedAmount = outgoing;
        investIn(lt, outgoing);
    }

    /**
     * Index of the enabled, unretired other player whose current tile scores highest by our own
     * scoreUnit with self true. Returns 0 when no other player qualifies.
     */
    public int findBestOpponent() {
        int best = 0;
        int bestId = -1000000;
        for (int i = 0; i < GameEngine.playerCount; i++) {
            if (GameEngine.players[i] != this) {
                if (GameEngine.players[i].enabled && !GameEngine.players[i].retired) {
                    int j = scoreUnit(GameEngine.players[i].focus, true);
                    if (j > bestId) {
                        bestId = j;
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    /**
     * With all slots used, the first type 11 entity with action 3. Otherwise, the first action 8 +
     * i node for the lowest unset slot i. If no such node exists, player 0's tile.
     */
    public int chooseTravelTarget() {
        if (allSlotsUsed()) {
            for (int i = 0; i < GameEngine.entityCount; i++) {
                if (GameEngine.entities[i].type == 11 && GameEngine.entities[i].action == 3) {
                    return GameEngine.entities[i].tileId;
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                if (!usedSlots[i]) {
                    for (int j = 0; j < GameEngine.entityCount; j++) {
                        if (GameEngine.entities[j].type == 11 && GameEngine.entities[j].action == 8 + i) {
                            return GameEngine.entities[j].tileId;
                        }
                    }
                }
            }
        }
        return GameEngine.players[0].focus.tileId;
    }

    /**
     * Sells stock first. With no stock, it gives back the weakest item and queues command 45. With
     * neither, it does nothing.
     */
    public void raiseFunds() {
        if (stockValue > 0) {
            sellStock();
        } else if (propertyValue > 0 && propertyCount > 0) {
            sellWeakestProperty();
            GameEngine.enqueueCommand(45, 1, 30, 160, 180);
        }
    }

    /**
     * Per-update driver that reads input. It finishes ended animation phases like handleEvent,
     * though phase 1 here does not change state. Then it shows a pending summary. For the focused
     * current player, while GameEngine.inputLocked is set and GameEngine.phase is 0, it turns key
     * presses into moves, a stop of the roll, or a step back.
     */
    public void tick() {

        switch (phase) {
            case 1:
                if (animationDone) {
                    int cx = Utils.randomRange(40, 60) << 10;
                    cx *= (flipX) ? -1 : 1;
                    int cy = Utils.randomRange(40, 60) << 10;
                    setOrders(0, 0, 0, true, true);
                    GameEngine.hoverTile.spawn(7, cx, cy, false, true);
                }
                break;
            case 2:
                if (animationDone) {
                    setOrders(0, 0, 0, true, true);
                    switch (subStep) {
                        case 0:
                        case 3:
                        case 7:
                        case 9:
                        case 11:
                        case 13:
                            if (canBuyNow()) {
                                settle();
                            }
                            break;
                        case 14:
                            GameEngine.getInstance().setPhase(1);
                            GameEngine.hud.enterState(0, true);
                            break;
                    }
                }
                break;
            case 3:
                if (animationDone) {
                    setOrders(0, 0, 0, true, true);
                    switch (subStep) {
                        case 4:
                            GameEngine.enqueueCommand(2, 2, 30, 160, 180);
                            return;
                        case 8:
                            GameEngine.enqueueCommand(5, 2, 30, 160, 180);
                            return;
                        case 12:
                            GameEngine.enqueueCommand(3, 2, 30, 160, 180);
                            return;
                    }
                }
                break;
            case 4:
                if (animationDone) {
                    setOrders(0, 0, 0, true, true);
                    switch (subStep) {
                        case 5:
                        case 6:
                            GameEngine.enqueueCommand(1, 2, 56, 200, 128);
                            break;
                        case 10:
                            if (canBuyNow()) {
                                if (gold + stockValue > ((Bet) focus).value * 5 && playerLevel >= 3) {
                                    selectedUnit = (Bet) focus;
                                    mode = 3;
                                    GameEngine.enqueueCommand(53, 0, 30, 160, 180);
                                    return;
                                } else {
                                    settle();
                                }
                            }
                            break;
                        case 13:
                            if (canBuyNow()) {
                                settle();
                            }
                            break;
                    }
                }
                break;
            case 5:
                if (animationDone) {
                    GameEngine.enqueueCommand(4, 2, 30, 160, 180);
                    return;
                }
                break;
            case 6:
                speedX = focus.speedX;
                speedY = focus.speedY;
                break;
            case 7:
                if (animationDone) {
                    snapToCell(-1);
                    setOrders(0, 0, 0, true, true);
                    if (GameEngine.goldAmount == 0) {
                        GameEngine.enqueueCommand(50, 0, 30, 160, 180);
                        return;
                    }

                    GameEngine.showTileIcons();

                    if (tryEnter()) {
                        return;
                    }
                }
                break;
            case 8:
                if (animationDone) {
                    snapToCell(-1);
                    setOrders(9, 0, 0, true, true);

                    if (GameEngine.goldAmount == 0) {
                        GameEngine.enqueueCommand(50, 0, 30, 160, 180);
                        return;
                    }

                    GameEngine.showTileIcons();

                    if (tryEnter()) {
                        return;
                    }
                }
                break;
        }
        // A pending summary is queued before any input is handled, and the flag is cleared so it
        // is shown once.
        if (GameEngine.showSummary) {
            GameEngine.showSummary = false;
            GameEngine.enqueueCommand(6, 1, 30, 160, 180);
            return;
        }
        // Key handling runs only for the focused current player while GameEngine.inputLocked is
        // set and GameEngine.phase is 0.
        if (GameEngine.focusedSprite == this && GameEngine.currentPlayer == this
            && GameEngine.inputLocked && GameEngine.phase == 0) {
            if (!warned) {
                warned = true;
                if (totalValue <= 0) {
                    //died this round
                    GameEngine.currentPlayer.setOrders(5, 0, 0, false, true);
                    return;
                }
            }
            // Input is read only while idle (phase 0 or action 9) and only while the hover tile is
            // enabled.
            if (phase == 0 || action == 9) {
                if (!GameEngine.hoverTile.enabled) {
                    return;
                }
                // Each pair of key masks maps to one direction 0 to 3. A move happens only when
                // canEndTurn holds, the hover tile has stopped and that neighbour exists.
                if (GameScreen.isPressedNow(128) || GameScreen.isHeld(128) || GameScreen.isPressedNow(1) || GameScreen.isHeld(1)) {
                    if (GameEngine.canEndTurn() && GameEngine.hoverTile.stopped) {
                        if (hasAvailable(0)) {
                            moveToward(0);
                            return;
                        }
                    }
                }
                if (GameScreen.isPressedNow(2) || GameScreen.isHeld(2) || GameScreen.isPressedNow(4) || GameScreen.isHeld(4)) {
                    if (GameEngine.canEndTurn() && GameEngine.hoverTile.stopped) {
                        if (hasAvailable(1)) {
                            moveToward(1);
                            return;
                        }
                    }
                }
                if (GameScreen.isPressedNow(8) || GameScreen.isHeld(8) || GameScreen.isPressedNow(16) || GameScreen.isHeld(16)) {
                    if (GameEngine.canEndTurn() && GameEngine.hoverTile.stopped) {
                        if (hasAvailable(2)) {
                            moveToward(2);
                            return;
                        }
                    }
                }
                if (GameScreen.isPressedNow(32) || GameScreen.isHeld(32) || GameScreen.isPressedNow(64) || GameScreen.isHeld(64)) {
                    if (GameEngine.canEndTurn() && GameEngine.hoverTile.stopped) {
                        if (hasAvailable(3)) {
                            moveToward(3);
                            return;
                        }
                    }
                }
                // Cancel after the roll has stopped steps back along the hover tile's history.
                if (GameEngine.canEndTurn() && GameEngine.hoverTile.stopped) {
                    if (GameScreen.isCancelPressed()) {
                        followBack();
                        return;
                    }
                }
                // Key 256 stops a running hover tile on action 0 and starts the phase 1 animation.
                if (GameScreen.isPressedNow(256)) {
                    if (!GameEngine.hoverTile.stopped && GameEngine.hoverTile.enabled && GameEngine.hoverTile.action == 0) {
                        GameEngine.hoverTile.stopped = true;
                        setOrders(1, 0, 0, false, true);
                    }
                }
                // Cancel while the hover tile is still running disables it and returns the game to
                // phase 1 and the hud to state 0.
                if (GameScreen.isCancelPressed()) {
                    if (GameEngine.hoverTile.enabled && !GameEngine.hoverTile.stopped && GameEngine.hoverTile.action == 0) {
                        GameEngine.hoverTile.enabled = false;
                        GameEngine.getInstance().setPhase(1);
                        GameEngine.hud.enterState(0, true);
                    }
                }
            }
            return;
        } else {
            return;
        }

    }

    /**
     * Rows are offset by parity: on even rows the left-hand neighbours are one column left, on odd
     * rows the right-hand ones are one column right. Example: from column 4, row 3, direction 1
     * lands on column 5, row 2. The cell being left is stored as startColumn and startRow, which
     * findSelf reads.
     */
    public void moveToward(int adj) {
        if (adj == -1) {
            return;
        }
        GameEngine.hideTileIcons();
        int mw = GameEngine.tileWidth / 2;
        int mh = GameEngine.tileHeight / 2;
        lastAction = adj;
        startColumn = column;
        startRow = row;
        switch (adj) {
            case 0: {//up-left
                column += row % 2 == 0 ? -1 : 0;
                row--;
                flipX = false;
                short scale = spriteSet.getFramePart(8);
                // Speed is half a tile shifted left 10 bits, divided by the animation's frame
                // part, so the sprite covers the offset over that animation; down moves use a
                // negative y speed.
                setOrders(8, (mw << 10) / scale, (mh << 10) / scale, false, false);
                break;
            }
            case 1: {//up-right
                column += row % 2 == 0 ? 0 : 1;
                row--;
                flipX = true;
                short scale = spriteSet.getFramePart(8);
                setOrders(8, (mw << 10) / scale, (mh << 10) / scale, false, false);
                break;
            }
            case 2: {//down-right
                column += row % 2 == 0 ? 0 : 1;
                row++;
                flipX = true;
                short scale = spriteSet.getFramePart(7);
                setOrders(7, (mw << 10) / scale, -(mh << 10) / scale, false, false);
                break;
            }
            case 3: {//down-left
                column += row % 2 == 0 ? -1 : 0;
                row++;
                flipX = false;
                short scale = spriteSet.getFramePart(7);
                setOrders(7, (mw << 10) / scale, -(mh << 10) / scale, false, false);
                break;
            }
        }
        // stepRoamer gets the destination id first, then focus moves to the destination entity so
        // planners and indexOfItem work from the new tile.
        GameEngine.getInstance().stepRoamer(GameEngine.tileGrid[row][column]);
        focus = GameEngine.entities[GameEngine.tileGrid[row][column]];
    }

    /**
     * Steps back to the tile before the current one in hoverTile.recentIds, so it needs at least
     * two entries. A type 16 task node there is replaced by its target. If focus has no neighbour
     * with that id, indexOfItem gives -1 and nothing moves.
     */
    public void followBack() {
        if (GameEngine.hoverTile.recentCount <= 1) {
            return;
        }
        int next = GameEngine.hoverTile.recentIds[GameEngine.hoverTile.recentCount - 2];
        if (GameEngine.entities[next].type == 11 && GameEngine.entities[next].action == 16) {
            // type 16 task node: step back to its target instead
            next = ((TaskNode) GameEngine.entities[next]).targetIndex;
        }
        moveToward(indexOfItem(next));
    }

    /**
     * Dispatches landing on the current tile by type: Bet.play for 10, TaskNode.update for 11 and
     * Building.play for 12; other types do nothing.
     */
    public void interact() {
        Actor lf = getTile();
        switch (lf.type) {
            case 10:
                Bet lt = (Bet) lf;
                lt.play(this);
                return;
            case 11:
                TaskNode lu = (TaskNode) lf;
                lu.update(this);
                return;
            case 12:
                Building lv = (Building) lf;
                lv.play(this);
                return;
        }
    }

    /**
     * Runs the pass-by action of the current tile, or of the cell just left when reversed is set.
     * Only types 11 and 12 have one, and true makes the phase 7 and 8 handlers end the update.
     */
    public boolean tryEnter() {
        if (!reversed) {
            Actor lf = getTile();
            switch (lf.type) {
                case 11:
                    TaskNode lu = (TaskNode) lf;
                    return lu.advance(this);
                case 12:
                    Building lv = (Building) lf;
                    return lv.passBy(this);
            }
        } else {
            Actor lf = findSelf();
            switch (lf.type) {
                case 11:
                    TaskNode wv = (TaskNode) lf;
                    return wv.advance(this);
                case 12:
                    Building lv = (Building) lf;
                    return lv.passBy(this);
            }
        }
        return false;
    }

    public boolean buyProperty(int itemId) {
        Bet lt = (Bet) GameEngine.entityAt(itemId);
        // Fails only when totalValue is below the plain value. The mode surcharge is not part of
        // the check, so gold can go negative, which settle later catches.
        if (totalValue >= lt.value) {
            if (lt.owner == 4) {
                switch (mode) {
                    case 0:
                        gold -= lt.value;
                        break;
                    case 1:
                        gold -= lt.value + 200;
                        break;
                    case 2:
                        gold -= lt.value * 4;
                        break;
                    case 3:
                        gold -= lt.value * 5;
                        break;
                    default:
                        gold -= lt.value;
                        break;
                }
                addProperty(lt);
                updateTotal();
            } else {
                // From another player, the seller gets four fifths of what we pay; for example,
                // mode 1 with value 300 costs 500 and pays the seller 400.
                switch (mode) {
                    case 0:
                        gold -= lt.value;
                        GameEngine.players[lt.owner].gold += lt.value * 4 / 5;
                        break;
                    case 1:
                        gold -= lt.value + 200;
                        GameEngine.players[lt.owner].gold += (lt.value + 200) * 4 / 5;
                        break;
                    case 2:
                        gold -= lt.value * 4;
                        GameEngine.players[lt.owner].gold += lt.value * 4 * 4 / 5;
                        break;
                    case 3:
                        gold -= lt.value * 5;
                        GameEngine.players[lt.owner].gold += (lt.value * 5) * 4 / 5;
                        break;
                    default:
                        gold -= lt.value;
                        GameEngine.players[lt.owner].gold += lt.value * 4 / 5;
                        break;
                }
                // The seller's id is saved first because removeProperty sets lt.owner to 4. The
                // seller must also drop the item before addProperty writes our ownerId; in the
                // other order the item would end up with owner 4.
                int pid = lt.owner;
                GameEngine.players[lt.owner].removeProperty(lt);
                GameEngine.players[pid].updateTotal();
                addProperty(lt);
                updateTotal();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes the same transfer as buyProperty without the totalValue check, so it returns true in
     * every case.
     */
    public boolean acquireProperty(int itemId) {
        Bet lt = (Bet) GameEngine.entityAt(itemId);
        if (lt.owner == 4) {
            switch (mode) {
                case 0:
                    gold -= lt.value;
                    break;
                case 1:
                    gold -= lt.value + 200;
                    break;
                case 2:
                    gold -= lt.value * 4;
                    break;
                case 3:
                    gold -= lt.value * 5;
                    break;
                default:
                    gold -= lt.value;
                    break;
            }
            addProperty(lt);
            updateTotal();
        } else {
            switch (mode) {
                case 0:
                    gold -= lt.value;
                    GameEngine.players[lt.owner].gold += lt.value * 4 / 5;
                    break;
                case 1:
                    gold -= lt.value + 200;
                    GameEngine.players[lt.owner].gold += (lt.value + 200) * 4 / 5;
                    break;
                case 2:
                    gold -= lt.value * 4;
                    GameEngine.players[lt.owner].gold += lt.value * 4 * 4 / 5;
                    break;
                case 3:
                    gold -= lt.value * 5;
                    GameEngine.players[lt.owner].gold += (lt.value * 5) * 4 / 5;
                    break;
                default:
                    gold -= lt.value;
                    GameEngine.players[lt.owner].gold += lt.value * 4 / 5;
                    break;
            }
            // Same order as in buyProperty: save the seller id, remove the item from the seller, then
            // add it to our queue.
            int pid = lt.owner;
            GameEngine.players[lt.owner].removeProperty(lt);
            GameEngine.players[pid].updateTotal();
            addProperty(lt);
            updateTotal();
        }
        return true;
    }

    /**
     * Returns false when all 50 queue entries are in use. Otherwise it takes ownership, clears any
     * bet and refreshes the tile and our propertyValue.
     */
    public boolean addProperty(Bet lt) {
        if (propertyCount > properties.length - 1) {
            return false;
        }
        properties[propertyCount++] = (byte) lt.tileId;
        districtPropertyCount[lt.slot]++;
        if (districtPropertyCount[lt.slot] == GameEngine.districtTiles[lt.slot].length) {
        }
        // effectType is reset to -1 on a new owner, which scoreUnit and payTax treat as the full
        // toll.
        lt.owner = ownerId;
        if (lt.effectType != -1) {
            lt.effectType = -1;
        }
        // District levels and rent are refreshed after the owner and counts change so they see the
        // new holding.
        GameEngine.updateDistrictLevels(lt.slot);
        GameEngine.updateDistrictRent(lt.slot);
        updatePropertyValue();
        return true;
    }

    /**
     * Refund by mode: plain value, +200, ×3 or ×5; for example, value 200 in mode 2 returns 600.
     * removeProperty then takes the item out of the queue before clearOwner runs on it.
     */
    public void sellProperty(Bet lt) {
        int pay = lt.value;
        switch (mode) {
            case 1:
                pay += 200;
                break;
            case 2:
                pay *= 3;
                break;
            case 3:
                pay *= 5;
                break;
            default:
                break;
        }
        gold += pay;
        removeProperty(lt);
        lt.clearOwner();
        updateTotal();
    }

    /**
     * Finds lt in the queue and shifts later ids left so the valid entries stay contiguous. It
     * sets owner 4 and refreshes the district and our propertyValue. An item not in the queue is
     * left untouched.
     */
    public void removeProperty(Bet lt) {
        if (propertyCount <= 0) {
            return;
        }
        for (int i = 0; i < propertyCount; i++) {
            if (properties[i] == lt.tileId) {
                for (int j = i + 1; j < propertyCount; j++) {
                    properties[j - 1] = properties[j];
                }
                propertyCount--;
                districtPropertyCount[lt.slot]--;
                lt.owner = 4;
                GameEngine.updateDistrictAppearance(lt.slot);
                GameEngine.updateDistrictLevels(lt.slot);
                GameEngine.updateDistrictRent(lt.slot);
                updatePropertyValue();
                return;
            }
        }
    }

    public boolean investIn(Bet lt, int amount) {
        // Returns whatever Bet.raiseValue reports for the amount.
        return lt.raiseValue(amount);
    }

    /**
     * Our item count in district slot, or MULTIPLIERS.length when we hold every tile of it;
     * acceptsTrade compares these values across players.
     */
    public int occupancy(int slot) {
        if (districtPropertyCount[slot] == GameEngine.districtTiles[slot].length) {
            return Bet.MULTIPLIERS.length;
        } else {
            return districtPropertyCount[slot];
        }
    }

    /**
     * Charge by effectType: half, a flat 100, 130%, or full toll. Example: a toll of 200 gives 100,
     * 100, 260 or 200.
     */
    public void payTax(int itemId) {
        Bet lt = (Bet) GameEngine.entityAt(itemId);
        switch (lt.effectType) {
            case 1:
                lt.tollCharged = lt.toll / 2;
                break;
            case 2:
                lt.tollCharged = 100;
                break;
            case 3:
                lt.tollCharged = lt.toll * 13 / 10;
                break;
            default:
                lt.tollCharged = lt.toll;
                break;
        }
        // The charge moves from us to the owner and both totals are refreshed; our gold may go
        // negative here.
        gold -= lt.tollCharged;
        GameEngine.players[lt.owner].gold += lt.tollCharged;
        updateTotal();
        GameEngine.players[lt.owner].updateTotal();
        // A fifth of the charge goes to the district's shareholders; dividendPaid takes the result.
        dividendPaid = GameEngine.payDividend(lt.slot, lt.tollCharged / 5);
    }

    /**
     * The base amount depends on the building type: a tenth of the owner's total, 30 per owner
     * level, or a tenth of the owner's wage at our next level. effectType then scales it the same
     * way payTax does.
     */
    public void payUnitCost(int itemId) {
        Building lu = (Building) GameEngine.entityAt(itemId);
        // The toll is the default base and building types 3 to 5 replace it. Example: type 4 with
        // owner level 3 charges 90, or 45 under effectType 1.
        int total = lu.toll;
        switch (lu.buildingType) {
            case 3:
                total = GameEngine.players[lu.owner].totalValue / 10;
                break;
            case 4:
                total = 30 * GameEngine.players[lu.owner].playerLevel;
                break;
            case 5:
                total = GameEngine.players[lu.owner].wageAt(playerLevel + 1) / 10;
                break;
        }
        switch (lu.effectType) {
            case 1:
                lu.tollCharged = total / 2;
                break;
            case 2:
                lu.tollCharged = 100;
                break;
            case 3:
                lu.tollCharged = total * 13 / 10;
                break;
            default:
                lu.tollCharged = total;
                break;
        }
        gold -= lu.tollCharged;
        GameEngine.players[lu.owner].gold += lu.tollCharged;
        updateTotal();
        GameEngine.players[lu.owner].updateTotal();
    }

    public void addGold(int amount) {
        gold += amount;
        updateTotal();
    }

    /**
     * Our share of value in proportion to our units over GameEngine.shareTotals; for example, 100
     * with 5 of 20 shares gives 25. Returns 0 when the district has no shares, which avoids a
     * division by zero.
     */
    public int dividendFor(int value, int slot) {
        if (GameEngine.shareTotals[slot] == 0) {
            return 0;
        }
        return value * stock[slot] / GameEngine.shareTotals[slot];
    }

    /**
     * Sets slot i. When set with send, it spawns actor 23 variant 6 + i above the sprite, where
     * 46080 is 45 shifted left 10 bits, the same fixed-point shift used elsewhere.
     */
    public void markSlot(int i, boolean v, boolean send) {
        usedSlots[i] = v;
        if (v && send) {
            GameEngine.spawnActor(23, 6 + i, super.x, super.y - 46080, 0, 0, false, false, false);
        }
    }

    public void clearUsed() {
        for (int i = 0; i < usedSlots.length; i++) {
            usedSlots[i] = false;
        }
    }

    public boolean allSlotsUsed() {
        for (int i = 0; i < usedSlots.length; i++) {
            if (!usedSlots[i]) {
                return false;
            }
        }
        return true;
    }

    public void payWages() {
        // All four slots are cleared before the payment is made.
        clearUsed();
        // The wage is taken before playerLevel is raised, so this payment still uses the old level.
        lastGain = wage();
        playerLevel++;
        gold += lastGain;
        updateTotal();
    }

    public int wage() {
        // Example: propertyValue 1000, a buy cost of 50, playerLevel 3 and a rent cost of 20 give 100 + 50
        // + 60 = 210.
        return propertyValue / 10 + GameEngine.buyCosts[GameEngine.currentDistrict] + playerLevel * GameEngine.rentCosts[GameEngine.currentDistrict];
    }

    /**
     * Same formula as wage with level in place of playerLevel; payUnitCost uses the owner's wageAt
     * our next level.
     */
    public int wageAt(int level) {
        return propertyValue / 10 + GameEngine.buyCosts[GameEngine.currentDistrict] + level * GameEngine.rentCosts[GameEngine.currentDistrict];
    }

    /**
     * True when another enabled, unretired player's focus is the same entity as wv, compared by
     * reference.
     */
    public boolean isOccupiedBy(MapEntity wv) {
        for (int i = 0; i < GameEngine.playerCount; i++) {
            if (GameEngine.players[i].enabled) {
                if (GameEngine.players[i] != this) {
                    if (!GameEngine.players[i].retired) {
                        if (GameEngine.players[i].focus == wv) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Must be called after any change to gold, stockValue or propertyValue, since totalValue is only a
     * cached sum.
     */
    public int updateTotal() {
        totalValue = gold + stockValue + propertyValue;
        HudRenderer.showHud = true;
        return totalValue;
    }

    /**
     * Callers must follow this with updateTotal, since totalValue is not touched here.
     */
    public int updateStockValue() {
        stockValue = 0;
        for (int i = 0; i < GameEngine.districtCount; i++) {
            stockValue += GameEngine.sharePrice[i] * stock[i];
        }
        return stockValue;
    }

    public int updatePropertyValue() {
        propertyValue = 0;
        // Stored ids index GameEngine.entities directly, so every queued id must be a valid entity
        // index.
        for (int i = 0; i < propertyCount; i++) {
            Bet lt = (Bet) GameEngine.entities[properties[i]];
            propertyValue += lt.value;
        }
        return propertyValue;
    }

    /**
     * Buying (lb > 0) costs gold and selling (lb < 0) refunds it. Example: sharePrice 30 and lb -5
     * add 150 gold. The change is also recorded in pendingDelta, which settle uses to move the
     * price.
     */
    public void adjustStock(int i, int lb) {
        gold -= GameEngine.sharePrice[i] * lb;
        pendingDelta[i] += lb;
        stock[i] += lb;
        updateStockValue();
        updateTotal();
        GameEngine.addTileTotal(i, lb);
    }

    /**
     * Rank 1 is best: one plus the number of other players with a higher total or a pinned flag. A
     * pinned player gets 1 outright. Equal totals share a rank; for example, totals 500, 800 and
     * 800 rank 3, 1 and 1. Every player's cached total is refreshed as a side effect.
     */
    public int computeRank() {
        score = 1;
        if (pinned) {
            return score;
        }
        for (int i = 0; i < GameEngine.playerCount; i++) {
            if (GameEngine.players[i] != this) {
                if (GameEngine.players[i].updateTotal() > updateTotal() || GameEngine.players[i].pinned) {
                    score++;
                }
            }
        }
        return score;
    }

    public int getScore() {
        return score;
    }

    public boolean isSolvent() {
        return gold >= 0;
    }

    public boolean hasStock() {
        return stockValue > 0;
    }

    public boolean hasProperty() {
        return propertyValue > 0;
    }

    /**
     * Ends this player's turn in order: stock deltas move prices, other players are summoned if
     * needed, a cash-short player raises funds, dirty tiles are handled, then defeat is checked.
     * Returns true only when it reaches resetRound; each earlier exit returns false without
     * resetting the round.
     */
    public boolean settle() {
        for (int i = 0; i < GameEngine.districtCount; i++) {
            if (pendingDelta[i] != 0) {
                // Only a net change of 10 or more units moves the price, by 10% of sharePrice and
                // at least 1. Example: sharePrice 45 with delta +12 rises by 4. pendingDelta is
                // cleared either way.
                if (Math.abs(pendingDelta[i]) >= 10) {
                    // Below 10 the price moves by 1, since a tenth of it would round down to 0.
                    if (GameEngine.sharePrice[i] < 10) {
                        GameEngine.changePrice(i, pendingDelta[i] > 0 ? 1 : -1);
                    } else {
                        int adj = GameEngine.sharePrice[i] / 10;
                        GameEngine.changePrice(i, pendingDelta[i] > 0 ? adj : -adj);
                    }
                }
                pendingDelta[i] = 0;
            }
        }

        // Gives the turn to the first other active player not on our cell. summonsPlayers is cleared
        // only once everyone is together.
        if (summonsPlayers) {
            for (int i = 0; i < GameEngine.playerCount; i++) {
                if (GameEngine.players[i] != this) {
                    if (GameEngine.players[i].enabled) {
                        if (!GameEngine.players[i].retired) {
                            if (GameEngine.players[i].column != column || GameEngine.players[i].row != row) {
                                GameEngine.players[i].pendingTarget = focus;
                                GameEngine.focusedSprite = GameEngine.players[i];
                                GameEngine.spawnActor(23, 10, GameEngine.players[i].x, GameEngine.players[i].y, 0, 0, false, false, false);
                                return false;
                            }
                        }
                    }
                }
            }
            summonsPlayers = false;
        }
        // A player that is negative but still holds items or stock must raise funds first. Index 0
        // waits on a command; others call raiseFunds.
        if (!isSolvent() && (propertyValue > 0 || stockValue > 0)) {
            if (GameEngine.currentPlayerIndex == 0) {
                GameEngine.enqueueCommand(71, 0, 30, 160, 180);
                waiting = true;
                return false;
            } else {
                raiseFunds();
                return false;
            }
        }
        waiting = false;
        updateTotal();
        // Dirty tiles send the game to phase 0 before the round can be reset.
        if (GameEngine.checkDirtyTiles()) {
            GameEngine.getInstance().setPhase(0);
            return false;
        }

        // A player not yet retired with a total of 0 or less starts the phase 5 animation on the
        // current player, which then becomes the focused sprite.
        if (!retired && totalValue <= 0) {
            if (ownerId == 0) {
                GameEngine.currentPlayer.setOrders(5, 0, 0, false, true);
            } else {
                GameEngine.currentPlayer.setOrders(5, 0, 0, false, true);
            }
            GameEngine.focusedSprite = GameEngine.currentPlayer;
            return false;
        }
        GameEngine.getInstance().resetRound();
        return true;
    }

    public boolean canBuyNow() {
        // settle is called from the phase handlers only when this holds: GameEngine.getGold() is
        // 0, the hover tile is stopped and disabled, and the actor is idle on animation 0 or 9.
        return GameEngine.getGold() == 0 && GameEngine.hoverTile.stopped && (action == 0 || action == 9) && !GameEngine.hoverTile.enabled;
    }

    public MapEntity findSelf() {
        // The cell in startColumn and startRow, which is the reset cell until moveToward replaces
        // it with the cell just left.
        return GameEngine.tileAt(startColumn, startRow);
    }

    /**
     * A direction is open when the current tile has a neighbour there, -1 meaning none, and that
     * neighbour is not excludedIndex.
     */
    public boolean hasAvailable(int index) {
        MapEntity lw = getTile();
        if (lw != null) {
            if (lw.neighbors[index] == excludedIndex) {
                return false;
            } else {
                return lw.neighbors[index] != -1;
            }
        }
        return false;
    }

    /**
     * Like hasAvailable, but it also refuses when GameEngine.getGold() is 0 and when the neighbour
     * is the previous tile in the hover tile's history.
     */
    public boolean canTakeSlot(int index) {
        MapEntity lw = getTile();
        if (lw != null) {
            if (GameEngine.getGold() == 0) {
                return false;
            }
            if (lw.neighbors[index] == excludedIndex) {
                return false;
            }
            if (GameEngine.hoverTile.recentCount > 1) {
                if (lw.neighbors[index]
                        == GameEngine.hoverTile.recentIds[GameEngine.hoverTile.recentCount - 2]) {
                    //back up
                    return false;
                }
            }
            return lw.neighbors[index] != -1;
        }
        return false;
    }
}

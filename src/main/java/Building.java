/*
 * Models a board building: an empty lot of type 0, or one of seven built types, each with a value,
 * a toll and an owner, where owner 4 means nobody. play dispatches a visiting Faction's landing by
 * buildingType. The outcome is to pay, to settle, or to queue a GameEngine command. build, upgrade
 * and clearOwner change the type. The static buildingSlots and slotCounts are shared by every
 * building and track which tiles hold each type, at most three per type. computeToll derives the
 * toll from the owner's state, and paint draws the building, its owner marker, its toll and any
 * effect icon.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Building extends Bet {

	/**
	 * Row type-1 lists the tileIds built as that type. Only the first slotCounts[type-1] entries
	 * are valid.
	 */
	public static byte[][] buildingSlots = new byte[7][3];

	public static byte[] slotCounts = new byte[7];

	public static final String[] typeNames = new String[]{
		"\u6536\u8d39\u7ad9", "\u5c0f\u5c4b", "\u7a0e\u52a1\u5c40",
		"\u96c6\u4f1a\u6240", "\u98de\u789f", "\u623f\u7ba1\u6240", "\u9ad8\u697c"
	};

	/**
	 * Indexed by type minus 1. The type 7 cost of 1000 also sets its baseToll: ((1000 - 70) * 2) / 10
	 * + 6 = 192.
	 */
	public static final short[] typeCosts = new short[]{
		200, 200, 200, 200,
		200, 200, 1000
	};

	public int buildingType;

	public Building(int index, SpriteSet imageset) {
		super(index, imageset);
	}

	/**
	 * The switch reads the existing buildingType, not type. A building still at type 0 gets value
	 * 200, and any other type keeps its value.
	 */
	public void spawnAt(int type, int c, int r) {
		column = c;
		row = r;
		snapToCell(-1);
		tick = 0;
		dy = dx = speedY = speedX = 0;
		looping = true;
		effectType = effectOwner = -1;
		switch (buildingType) {
			case 0:
				baseValue = value = 200;
				break;
		}
		// Owner 4 marks a building nobody owns. paint hides its numbers and computeToll gives
		// it base rates.
		owner = 4;
		action = 0;
		prevAction = 0;
		setAction(type, true);
	}

	/**
	 * Landing handler. In most foreign cases the visitor pays and is ordered away with step 10
	 * unless effectType is 0 or canAcquireAny is set. Otherwise checkUnlock runs. effectType
	 * starts at -1, so a fresh building counts as not 0.
	 */
	public void play(Faction player) {

		switch (buildingType) {
			case 0:
				// An empty lot costs 200, so a visitor with at least that much total value is
				// offered the purchase. Otherwise they only settle.
				if (player.totalValue >= 200) {
					player.selectedUnit = this;
					player.mode = 0;
					GameEngine.enqueueCommand(52, 0, 30, 160, 180);
					break;
				}
				if (!player.canBuyNow())
					break;
				player.settle();
				break;

			case 1:
				passBy(player);
				// 남의 건물
				if (owner != player.ownerId) {
					if (effectType != 0) {
						player.setOrders(4, 0, 0, false, true);
						player.setSubStep(10);
						break;
					}
					checkUnlock(player);
					break;
				}
				if (!player.canBuyNow())
					break;
				player.settle();
				break;

			case 2:
				int capital = player.gold + player.stockValue;
				// An owner may invest only while value is under 400 and gold plus stockValue
				// reaches 100. The queued command 57 works on cachedUnit.
				if (owner == player.ownerId && value < 400
					&& capital >= 100) {
					player.cachedUnit = this;
					GameEngine.enqueueCommand(57, 0, 30, 160, 180);
					break;
				}
				if (owner != player.ownerId) {
					if (effectType != 0 && !player.canAcquireAny) {
						player.payUnitCost(tileId);
						player.setOrders(4, 0, 0, false, true);
						player.setSubStep(10);
						GameEngine.spawnActor(
							23, 0, x,
							y, 0, 0, false, false, false);
						break;
					}
					checkUnlock(player);
					break;
				}
				if (!player.canBuyNow())
					break;
				player.settle();
				break;

			case 3:
				if (owner == player.ownerId) {
					// Owner bonus of 5% of total value, e.g. 2000 gives 100, using integer
					// division.
					player.gold += player.totalValue * 5 / 100; // $ 5%
					player.updateTotal();
					player.setOrders(2, 0, 0, false, true);
					player.setSubStep(11);
					break;
				}
				if (effectType != 0 && !player.canAcquireAny) {
					player.payUnitCost(tileId);
					player.setOrders(4, 0, 0, false, true);
					player.setSubStep(10);
					GameEngine.spawnActor(
						23, 0, x,
						y, 0, 0, false, false, false);
					break;
				}
				checkUnlock(player);
				break;

			case 4:
				if (owner == player.ownerId) {
					// summonsPlayers is set before settling, so the owner ends the visit with it
					// on.
					player.summonsPlayers = true;
					if (player.canBuyNow())
						player.settle();
					break;
				}
				if (effectType != 0 && !player.canAcquireAny) {
					player.payUnitCost(tileId);
					player.setOrders(4, 0, 0, false, true);
					player.setSubStep(10);
					GameEngine.spawnActor(
						23, 0, x,
						y, 0, 0, false, false, false);
					break;
				}
				checkUnlock(player);
				break;

			case 5:
				if (owner == player.ownerId) {
					GameEngine.enqueueCommand(31,
						1, 30, 160, 180);
					break;
				}
				if (effectType != 0 && !player.canAcquireAny) {
					player.payUnitCost(tileId);
					player.setOrders(4, 0, 0, false, true);
					player.setSubStep(10);
					GameEngine.spawnActor(
						23, 0, x,
						y, 0, 0, false, false, false);
					break;
				}
				checkUnlock(player);
				break;

			case 6:
				if (owner == player.ownerId) {
					// Which command is queued depends on whether GameEngine reports a store owned.
					if (!GameEngine.hasStoreOwned()) {
						GameEngine.enqueueCommand(29,
							1, 30, 160, 180);
						break;
					}
					player.mode = 0;
					GameEngine.enqueueCommand(18,
						1, 30, 160, 180);
					break;
				}
				// 해당 플레이어 소유의 모든 건물 베팅 초기화
				for (int i = 0; i < GameEngine.selectedTower; i++) {
					if (GameEngine.entities[i].type == 11)
						continue;
					Bet unit = (Bet) GameEngine.entities[i];
					if (unit.owner != player.ownerId)
						continue;
					unit.effectType = 0;
					unit.effectOwner = player.ownerId;
				}
				if (!player.canBuyNow())
					break;
				player.settle();
				break;

			case 7:
				if (owner == player.ownerId) {

					GameEngine.enqueueCommand(56,
						0, 30, 160, 180);

					break;
				}
				if (effectType != 0 && !player.canAcquireAny) {
					// Type 7 charges through payTax rather than payUnitCost, and moves on with
					// step 5 instead of 10.
					player.payTax(tileId);
					player.setOrders(4, 0, 0, false, true);
					player.setSubStep(5);
					GameEngine.spawnActor(
						23, 0, x,
						y, 0, 0, false, false, false);
					break;
				}
				checkUnlock(player);
				break;
		}
	}

	/**
	 * In normal play the toll rises by 10 per call. In reversed play, unless goldAmount is 1, a
	 * visitor takes the toll from the owner and it drops by 10. Always returns false.
	 */
	public boolean passBy(Faction player) {
		if (player.reversed == false) {
			switch (buildingType) {
				case 1:
					if (owner != player.ownerId
						&& effectType != 0 && !player.canAcquireAny) {
						player.payUnitCost(tileId);
						GameEngine.spawnActor(
							23, 0, x, y, 0, 0, false, false, false);
					}
					toll += 10;
					break;
			}
		} else {
			switch (buildingType) {
				case 1:
					// A goldAmount of 1 turns off both the transfer and the toll drop in reversed
					// play.
					if (GameEngine.goldAmount != 1) {
						if (owner != player.ownerId) {
							player.gold += toll;
							player.updateTotal();
							GameEngine.players[owner].gold -= toll;
							GameEngine.players[owner].updateTotal();
						}
						toll -= 10;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Turns an owned lot into the given type. A type that already fills its three slots is refused
	 * with command 22. Fields are set first and rolled back to an empty lot if buyProperty fails.
	 */
	public void build(int type, Faction player) {
		if (slotCounts[type - 1] >= 3) {
			GameEngine.enqueueCommand(22,
				1, 30, 160, 180);
			return;
		}
		switch (type) {
			case 1:
				baseValue = value = typeCosts[type - 1];
				toll = 10;
				baseToll = 10;
				break;
			case 2:
				baseValue = value = typeCosts[type - 1];
				toll = 100;
				baseToll = 100;

				break;
			case 3:
				baseValue = value = typeCosts[type - 1];

				break;
			case 4:
				baseValue = value = typeCosts[type - 1];

				break;
			case 5:
				baseValue = value = typeCosts[type - 1];

				break;
			case 6:
				baseValue = value = typeCosts[type - 1];

				break;
			case 7:
				// 플레이어 모드에 따라 필요 금액이 달라짐
				int requiredCost = typeCosts[type - 1];
				// Type 7 needs 1000 total value by default: 1200 in mode 1, 4000 in mode 2 and
				// 5000 in mode 3. checkUnlock sets mode 3.
				switch (player.mode) {
					case 1:
						requiredCost = typeCosts[type - 1] + 200;
						break;
					case 2:
						requiredCost = typeCosts[type - 1] * 4;
						break;
					case 3:
						requiredCost = typeCosts[type - 1] * 5;
						break;
				}

				if (player.totalValue < requiredCost) {
					GameEngine.enqueueCommand(
						8, 1, 30, 160, 180);
					// Returns before buildingType is assigned, so nothing about the building
					// changes.
					return;
				}
				baseValue = value = typeCosts[type - 1];
				// The same toll formula as upgrade: base 1000 gives 192.
				toll = baseToll = ((baseValue - 70) * 2) / 10 + 6;
				buildingType = type;
				spriteSet = SpriteSet.getCached(10);
				break;
		}
		buildingType = type;

		if (player.buyProperty(tileId)) {
			// Type 7 draws from the cached sprite set 10, so only types 1 to 6 switch action.
			if (buildingType < 7) {
				setAction(buildingType, true);
			}
			// Recorded only after buyProperty succeeds, so a failed purchase never takes a slot.
			buildingSlots[type - 1][slotCounts[type - 1]] = (byte) tileId;
			slotCounts[type - 1]++;
			GameEngine.spawnActor(23, 3, x, y, 0, 0, false, false, false);
			player.setOrders(2, 0, 0, false, true);
			player.setSubStep(0);
			GameEngine.getInstance().setPhase(0);
		} else {
			// The rollback mirrors clearOwner's empty-lot state, but leaves owner untouched.
			buildingType = 0;
			baseValue = 0;
			value = 0;
			toll = 0;
			baseToll = 0;
			spriteSet = SpriteSet.load(12, 0);

			setAction(0, true);
		}
	}

	/**
	 * Converts the current type (1 to 7) to another type, charged to the owner. The owner gets 3/4
	 * of the current value back and pays the new type's cost. e.g. value 200 to type 7 gives +150
	 * - 1000 = -850 gold.
	 */
	public void upgrade(int type) {
		if (slotCounts[type - 1] >= 3) {
			GameEngine.enqueueCommand(22,
				1, 30, 160, 180);
			return;
		}
		// 현재 가치의 3/4 환급
		int refundAmount = value * 3 / 4;

		if (buildingType == type) {
			GameEngine.enqueueCommand(20,
				1, 30, 160, 180);
			return;
		}
		if (buildingType == 7) {
			GameEngine.enqueueCommand(21,
				1, 30, 160, 180);
			return;
		}

		// Removes this tile from its old type's list by shifting later entries left. The count
		// drops by one whether or not the tile was found.
		for (int s = 0; s < slotCounts[buildingType - 1]; s++) {
			if (tileId == buildingSlots[buildingType - 1][s]) {
				for (int t = s; t < slotCounts[buildingType - 1] - 1; t++) {
					buildingSlots[buildingType - 1][t] = buildingSlots[buildingType
						- 1][t + 1];
				}
			}
		}
		slotCounts[buildingType - 1]--;
		// The type 7 path sets the sprite set and district levels itself, and skips setAction and
		// computeToll.
		if (type == 7) {

			GameEngine.players[owner].gold += refundAmount;
			baseValue = value = typeCosts[type - 1];
			toll = baseToll = ((baseValue - 70) * 2) / 10 + 6;

			GameEngine.players[owner].gold -= value;
			GameEngine.players[owner].updateTotal();
			buildingSlots[type - 1][slotCounts[type - 1]] = (byte) tileId;
			slotCounts[type - 1]++;

			buildingType = type;
			spriteSet = SpriteSet.getCached(10);
			GameEngine.updateDistrictLevels(slot);
			return;
		}
		GameEngine.players[owner].gold += refundAmount;
		baseValue = value = typeCosts[type - 1];
		// Types 3 to 6 start at 0 and get their toll from computeToll just below.
		switch (type) {
			case 1:

				toll = 10;
				baseToll = 10;
				break;
			case 2:

				toll = 100;
				baseToll = 100;
				break;
			default:
				toll = 0;
				baseToll = 0;
				break;
		}
		buildingSlots[type - 1][slotCounts[type - 1]] = (byte) tileId;
		slotCounts[type - 1]++;

		buildingType = type;
		setAction(buildingType, true);
		computeToll();

		// Charged after computeToll, so a type 3 toll is worked out from the owner's total before
		// the new cost is taken.
		GameEngine.players[owner].gold -= value;
		GameEngine.players[owner].updateTotal();
	}

	/**
	 * Moves investAmount from the owner's gold into value. The toll rises by 400 when the new value
	 * is 300 to 399, and by 500 otherwise.
	 */
	public boolean addInvestment(int investAmount) {
		Faction player = GameEngine.players[owner];
		player.gold -= investAmount;
		value += investAmount;
		// e.g. value 200 plus 150 gives 350, so 350 / 100 is 3 and the toll rises by 400. Value
		// 200 plus 300 gives 500 and a rise of 500.
		toll += value / 100 == 3 ? 400 : 500;
		// The price change is scaled down by roundTimer using integer division.
		GameEngine.changePrice(slot, investAmount
			/ GameEngine.roundTimer);
		player.updatePropertyValue();
		player.updateTotal();
		return true;
	}

	public int computeToll() {
		int total;
		// Unowned buildings return to the base rates of types 1 and 2, and other types keep their
		// toll.
		if (owner == 4) {
			switch (buildingType) {
				case 1:
					toll = 10;
					baseToll = 10;
					break;
				case 2:
					toll = 100;
					baseToll = 100;
					break;
			}
		} else {
			// Owned types 1, 2 and 6 keep whatever toll they already have.
			switch (buildingType) {
				case 3:
					total = GameEngine.players[owner].totalValue;
					// A tenth of the owner's total value, e.g. 2500 gives 250.
					toll = (total / 10);
					break;
				case 5:
					total = GameEngine.players[owner].wage();
					toll = (total / 10);
					break;
				case 4:
					// e.g. playerLevel 4 gives a toll of 120.
					total = 30 * GameEngine.players[owner].playerLevel;
					toll = total;
					break;
				case 7:
					// Investment above baseValue counts double. e.g. base 1000 and value 1500 give
					// 2000 before baseToll and multiplier.
					total = baseValue + 2 * (value - baseValue);
					// Uses integer math, with the multiplier looked up at getMultiplierIndex() -
					// 1. The resulting toll also picks the sprite action through levelFor.
					total = total * baseToll * Bet.MULTIPLIERS[getMultiplierIndex() - 1] / baseValue / 10;
					toll = total;
					setAction(levelFor(total), true);
					break;
			}
		}

		return toll;
	}

	public void checkUnlock(Faction player) {
		// e.g. a value of 200 needs more than 1000 in gold plus stockValue, and playerLevel must be at
		// least 3.
		if (player.gold + player.stockValue > value * 5
			&& player.playerLevel >= 3) {
			player.selectedUnit = this;
			player.mode = 3;
			GameEngine.enqueueCommand(53,
				0, 30, 160, 180);
			return;
		}
		// A player who cannot take over only settles.
		if (player.canBuyNow())
			player.settle();
	}

	/**
	 * Resets the building to an unowned empty lot worth 200. buildingType must be 1 to 7 on entry,
	 * since it indexes the slot lists. The slot list is compacted the same way as in upgrade.
	 */
	public void clearOwner() {
		for (int s = 0; s < slotCounts[buildingType - 1]; s++) {
			if (tileId == buildingSlots[buildingType - 1][s]) {
				for (int t = s; t < slotCounts[buildingType - 1] - 1; t++) {
					buildingSlots[buildingType - 1][t] = buildingSlots[buildingType
						- 1][t + 1];
				}
			}
		}
		slotCounts[buildingType - 1]--;
		buildingType = 0;
		baseValue = value = 200;
		toll = baseToll = 0;
		owner = 4;
		action = 0;
		prevAction = 0;
		spriteSet = SpriteSet.load(12, 0);
		setAction(action, true);
		// With owner 4 and type 0, computeToll leaves the zeroed toll as it is.
		computeToll();
		getRemaining();
	}

	public void readExtra(DataInputStream r) throws IOException {
		// Relies on action having been read before readExtra, and takes the type from it.
		buildingType = action;
		// length includes the district and the skipped short, so path holds length - 2 entries.
		short length = r.readShort();
		// Stored as slot. paint uses it to pick the building frame, and the district calls in
		// upgrade and addInvestment use it too.
		slot = r.readShort();
		r.readShort();
		path = new short[length - 2];
		for (int p = 0; p < path.length; p++)
			path[p] = r.readShort();
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		// Positions hold 10 fraction bits, so shifting by 10 gives pixels.
		int screenX = (x >> 10) - cameraX;
		int screenY = (y >> 10) - cameraY;
		GameEngine.imageSetBuilding.draw(g, screenX, screenY, flipX, flipY, 0, 0, slot);
		GameEngine.imageSetSelect.draw(g, screenX, screenY, flipX, flipY, owner,
			0, 0);
		spriteSet.draw(g, screenX, screenY, flipX, flipY, action,
			frame, tick);
		// The toll figure shows only on owned buildings other than type 6.
		if (owner != 4 && buildingType != 6)
			Utils.drawNumber(
				g, GameEngine.fontSheet, 28, 82,
				screenX + 16,
				screenY + 6, toll, 5,
				false, 1);
		// The effect icon uses frame effectType + 12, animated by phaseTimer modulo that frame's
		// part count.
		if (owner != 4 && effectType != -1)
			GameEngine.tradeDialog.spriteSet.draw(g, screenX, screenY,
				false, false,
					effectType + 12,
				GameEngine.phaseTimer % GameEngine.tradeDialog.spriteSet
					.getFramePart(effectType + 12), 0);
	}
}

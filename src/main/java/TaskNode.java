/*
 * A map entity whose action code decides what happens when a faction reaches it. readExtra fills
 * targetIndex and path from the map stream. update queues commands, spawns actors, changes the
 * phase or calls advance. advance has a forward branch and a reversed branch, and for actions 3,
 * 8–11 and 12–15 the reversed branch undoes the forward effects on the faction's slots, gold,
 * stock and level.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TaskNode extends MapEntity {
  public int targetIndex;
  
  public TaskNode(final int index, final SpriteSet set) {
    super(index, set);
    this.targetIndex = -1;
  }
  
  @Override
  public void readExtra(final DataInputStream dataInputStream) throws IOException {
    // length counts targetIndex and the skipped short, so length 5 yields 3 path entries and
    // length 2 an empty path.
    final int length = dataInputStream.readShort();
    dataInputStream.readShort();
    this.targetIndex = dataInputStream.readShort();
    this.path = new short[length - 2];
    for (int i = 0; i < this.path.length; ++i) {
      this.path[i] = dataInputStream.readShort();
    }
  }
  
  public void update(final Faction faction) {
    switch (this.action) {
      case 0: {
        GameEngine.enqueueCommand(59, 0, 30, 160, 180);
        return;
      }
      case 2: {
        // Forward action 16 in advance does the same: it sets the pending target and spawns actor
        // 23 at the node.
        faction.pendingTarget = GameEngine.entityAt(this.targetIndex);
        GameEngine.spawnActor(23, 10, this.x, this.y, 0, 0, false, false, false);
        return;
      }
      case 3: {
        this.advance(faction);
        return;
      }
      case 5: {
        GameEngine.getInstance().setPhase(11);
        return;
      }
      case 6: {
        GameEngine.enqueueCommand(28, 1, 30, 160, 180);
        return;
      }
      case 7: {
        GameEngine.enqueueCommand(30, 1, 30, 160, 180);
        return;
      }
      case 16: {
        this.advance(faction);
        return;
      }
      // Actions 8–11 and 12–15 are handled alike here: advance runs, then phase 11 is set.
      case 8:
      case 9:
      case 10:
      case 11: {
        this.advance(faction);
        GameEngine.getInstance().setPhase(11);
        return;
      }
      case 12:
      case 13:
      case 14:
      case 15: {
        this.advance(faction);
        GameEngine.getInstance().setPhase(11);
        return;
      }
      case 1: {
        // Scans entities 0 up to selectedTower. Every entry not of type 11 is cast to Bet, and
        // bets owned by this faction get effectType 0 before the faction settles.
        for (int i = 0; i < GameEngine.selectedTower; ++i) {
          if (GameEngine.entities[i].type != 11) {
            final Bet bet = (Bet)GameEngine.entities[i];
            if (bet.owner == faction.ownerId) {
              bet.effectType = 0;
              bet.effectOwner = faction.ownerId;
            }
          }
        }
        faction.settle();
        return;
      }
      // Action 4 and any other unlisted action only settle the faction.
      default: {
        faction.settle();
      }
    }
  }
  
  public boolean advance(final Faction faction) {
    if (faction.reversed) {
      switch (this.action) {
        case 3: {
          if (faction.stepCount != 0) {
            final short[] pendingDelta = faction.pendingDelta;
            final int waitTicks = faction.waitTicks;
            // Returns stepCount units of slot waitTicks to stock and refunds them at sharePrice.
            // For example, 2 units at 50 gives back 100 gold.
            pendingDelta[waitTicks] -= faction.stepCount;
            final short[] stock = faction.stock;
            final int stockSlot = faction.waitTicks;
            stock[stockSlot] -= faction.stepCount;
            faction.gold += GameEngine.sharePrice[faction.waitTicks] * faction.stepCount;
            // Zeroing stepCount and waitTicks keeps a second reversal from refunding the same
            // units again.
            faction.waitTicks = (faction.stepCount = 0);
            faction.updateStockValue();
          }
          // This undoes the forward step that set doneThisTurn. It takes the wage for the previous
          // level from gold, lowers playerLevel and marks all four slots recruited again.
          if (faction.doneThisTurn) {
            faction.doneThisTurn = false;
            final Faction wagePayer = faction;
            wagePayer.gold -= faction.wageAt(faction.playerLevel - 1);
            final Faction leveled = faction;
            --leveled.playerLevel;
            for (int i = 0; i < 4; ++i) {
              faction.markSlot(i, true, false);
            }
          }
          faction.updateTotal();
          break;
        }
        case 8:
        case 9:
        case 10:
        case 11: {
          // The slot is unmarked only when it was the last one chosen.
          if (faction.lastChoice == this.action - 8) faction.markSlot(this.action - 8, false, false);
          break;
        }
        case 12:
        case 13:
        case 14:
        case 15: {
          // Steps the action backward cyclically, 12 to 15 and otherwise down by one, then checks
          // the restored action's slot. For example, a forward step at 13 marks slot 1 and moves
          // to 14; reversing at 14 returns to 13 and unmarks slot 1 if lastChoice is 1.
          if (this.action == 12) {
            this.setAction(15, true);
          }
          else {
            this.setAction(this.action - 1, true);
          }
          if (faction.lastChoice == this.action - 12) faction.markSlot(this.action - 12, false, false);
          break;
        }
      }
    }
    else {
      switch (this.action) {
        case 3: {
          // Reaching the target value takes precedence. Otherwise, having all slots used pays
          // wages and sets doneThisTurn, and anything else queues the same command as action 0.
          if (faction.totalValue >= GameEngine.turnCount) {
            faction.setOrders(3, 0, 0, false, true);
            faction.setSubStep(8);
            faction.pinned = true;
            return true;
          }
          if (faction.allSlotsUsed()) {
            faction.payWages();
            faction.doneThisTurn = true;
            faction.setOrders(3, 0, 0, false, true);
            faction.setSubStep(4);
            GameEngine.spawnActor(23, 1, this.x, this.y, 0, 0, false, false, false);
            return true;
          }
          GameEngine.enqueueCommand(59, 0, 30, 160, 180);
          return true;
        }
        case 16: {
          faction.pendingTarget = GameEngine.entityAt(this.targetIndex);
          GameEngine.spawnActor(23, 10, this.x, this.y, 0, 0, false, false, false);
          return true;
        }
        case 8:
        case 9:
        case 10:
        case 11: {
          // An unused slot is marked and remembered as lastChoice; an already used slot leaves
          // everything unchanged.
          if (!faction.usedSlots[this.action - 8]) {
            faction.lastChoice = this.action - 8;
            faction.markSlot(this.action - 8, true, true);
            return false;
          }
          return false;
        }
        case 12:
        case 13:
        case 14:
        case 15: {
          if (!faction.usedSlots[this.action - 12]) {
            faction.lastChoice = this.action - 12;
            faction.markSlot(this.action - 12, true, true);
          }
          // After marking, the action rotates forward, 15 back to 12 and otherwise up by one. The
          // case falls through to return false, so only actions 3 and 16 return true.
          if (this.action == 15) {
            this.setAction(12, true);
          }
          else {
            this.setAction(this.action + 1, true);
          }
        }
      }
    }
    return false;
  }
}

/*
 * Models an ownable map tile that has a value its owner can raise and a toll computed from that
 * value. readExtra loads the tile's slot, base value and path, spawnAt resets it to unowned, and
 * play sends a visiting Faction down a branch chosen by who owns the tile. The investment cap
 * comes from PERCENTS and the toll factor from MULTIPLIERS. Both are indexed through
 * getMultiplierIndex, which counts the owner's properties in the same district slot. raiseValue
 * and clearOwner change value or owner first, then recompute the toll, the action level and the
 * remaining headroom in that order.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Bet extends MapEntity
{
  /**
   * Kind of overlay effect that paint draws and play checks; -1 means none.
   */
  public int effectType;
  public int effectOwner;
  public int baseValue;
  public int baseToll;
  /**
   * District index: it selects the building image in paint and indexes districtPropertyCount,
   * districtTiles and GameEngine.changePrice.
   */
  public int slot;
  /**
   * Also picks the frame of the ownership marker that paint draws.
   */
  public int owner;
  public int value;
  public int toll;
  /**
   * Headroom left under the investment cap, cached by getRemaining.
   */
  public int remaining;

  /**
   * Cap on investment in tenths of baseValue, picked by getMultiplierIndex()-1: at index 1, base
   * 100 may rise by 100*5/10 = 50, to 150.
   */
  public static final byte PERCENTS[] =
  {
    5, 10, 20, 40, 60, 80
  };

  /**
   * Toll factor in tenths, indexed the same way as PERCENTS; computeToll divides the product by 10
   * at the end.
   */
  public static final byte MULTIPLIERS[] =
  {
    10, 15, 20, 30, 40, 50
  };

  public int tollCharged;

  /**
   * Bounds for levelFor: a toll of 0 is level 0, and 3000 or more is level 5.
   */
  public static final short THRESHOLDS[] =
  {
    1, 100, 300, 1000, 3000
  };




  public Bet(int key, SpriteSet sprite)
  {
    super(key, sprite);
    // -1 marks no effect.
    this.effectOwner = this.effectType = -1;
  }

  public void readExtra(DataInputStream is) throws IOException
  {
    // The path gets pathLen-2 entries, so pathLen must be at least 2.
    short pathLen = is.readShort();
    this.slot = is.readShort();
    
    this.baseValue = is.readShort();
    this.value = baseValue;

    this.path = new short[pathLen -2];

    for(int i = 0; i < this.path.length; ++i) {
      this.path[i] = is.readShort();
    }
  }

  public void spawnAt(int key, int x, int y)
  {
    this.column = x;
    this.row = y;
    this.snapToCell(-1);
    this.tick = 0;
    this.dy = 0;
    this.dx = 0;
    this.speedY = 0;
    this.speedX = 0;
    this.looping = true;
    this.effectOwner = this.effectType = -1;
    // Integer maths: baseValue 70 gives baseToll 6, and 120 gives 16.
    this.baseToll = (this.baseValue-70)*2/10 + 6;
    this.value = this.baseValue;
    // Owner 4 means nobody. Any other owner is used as an index into GameEngine.players.
    this.owner = 4;
    this.action = 0;
    super.prevAction = 0;
    this.setAction(key, true);
  }


  public void paint(Graphics g, int camX, int camY)
  {
    // Positions are fixed point with 10 fraction bits, so shifting right by 10 gives pixels before
    // the camera is subtracted.
    int screenX = (this.x >> 10) - camX;
    int screenY = (this.y >> 10) - camY;

    GameEngine.imageSetBuilding.draw( g, screenX, screenY, this.flipX, this.flipY, 0, 0, slot );
    GameEngine.imageSetSelect.draw( g, screenX, screenY, this.flipX, this.flipY, this.owner, 0, 0 );


    spriteSet.draw( g, screenX, screenY, this.flipX, this.flipY, this.action, this.frame, this.tick);

    // Action 0 is the level for a toll of 0, so an untolled tile shows its value above it in up to
    // 3 digits; higher levels show the toll in up to 5 digits.
    if (this.action == 0)
    {
      Utils.drawNumber( g, GameEngine.fontSheet, 28, 82, screenX + 11, screenY - GameEngine.fontSheet.getRegionH(28) - 4, this.value, 3, false, 1 );
    }
    else
    {
      Utils.drawNumber( g, GameEngine.fontSheet, 28, 82, screenX + 16, screenY + 6, this.toll, 5, false, 1 );
    }

    // The overlay needs both an owner and an effect; its frame cycles with phaseTimer modulo
    // getFramePart for that effect's entry.
    if( this.owner != 4 && effectType != -1 ) {
      GameEngine.tradeDialog.spriteSet.draw( g, screenX, screenY, false, false, ( 12 + this.effectType ),
          GameEngine.phaseTimer % GameEngine.tradeDialog.spriteSet.getFramePart(12 + this.effectType) , 0 );
    }
  }


  public void play(Faction f)
  {
    // The three branches are unowned, owned by f, and owned by another faction.
    if( owner == 4 )
    {
      if( f.totalValue >= value )
      {
        f.selectedUnit = this;
        f.mode = 0;
        GameEngine.enqueueCommand( 51, 0, 30, 160, 180 );
      }
      else if( f.canBuyNow() )
      {
        f.settle();
      }
    }
    else if( owner == f.ownerId )
      GameEngine.enqueueCommand( 56, 0, 30, 160, 180 );
    else if( effectType == 0 || f.canAcquireAny )
    {
      // Requires gold plus stock above five times value and playerLevel of at least 3; a value of
      // 200 needs more than 1000.
      if( ( f.gold +f.stockValue ) > ( 5 * value ) && f.playerLevel >= 3 )
      {
        f.selectedUnit = this;
        f.mode = 3;
        GameEngine.enqueueCommand( 53, 0, 30, 160, 180 );
      }
      else if( f.canBuyNow() )
        f.settle();
    }
    else
    {
      // In every other case f pays through payTax with this tile's id, and actor 23 is spawned at
      // this tile's position.
      f.payTax(tileId);
      f.setOrders(4, 0, 0, false, true);
      f.setSubStep(5);
      GameEngine.spawnActor( 23, 0, this.x, this.y, 0, 0, false, false, false );
    }
  }

  
  /**
   * Returns how many thresholds are at or below v: v 150 passes 1 and 100 but not 300, giving 2.
   */
  public int levelFor(int v)
  {
    for( int i = 0; i < THRESHOLDS.length; ++i )
    {
      if( v < THRESHOLDS[i] )
        return i;
    }

    return THRESHOLDS.length;
  }


  public int computeToll()
  {
    if( this.owner == 4 )
      this.toll = 0;
    else
    {

      // Only runs when owner is not 4, so the multiplier index is 1 to 6; baseValue must be
      // nonzero. Example: base 100, value 150, baseToll 12, index 2: 200 × 12 × 15 / 100 = 360, then /
      // 10 = 36.
      this.toll = ( ( baseValue +2*(value -baseValue) ) * this.baseToll * MULTIPLIERS[ getMultiplierIndex() -1 ] / baseValue ) / 10;
    }

    // The level becomes the action key, which paint and tollLevelRose read.
    this.setAction( levelFor(this.toll), true );
    return this.toll;
  }


  public int getValue()
  {
    // Type 12 entities other than buildingType 7 skip the cap and return value as stored; the cast
    // relies on type 12 being a Building.
    if( type == 12 &&  ( ( Building )this ).buildingType != 7 )
      return value;


    if( owner != 4 )
    {
      // Clamps value down to the cap in place: base 100 at index 1 caps at 150, so 180 becomes
      // 150.
      if( value > baseValue + ( ( baseValue * ( PERCENTS[getMultiplierIndex() -1] ) ) / 10 ) )
        value = baseValue + ( ( baseValue * ( PERCENTS[getMultiplierIndex() -1] ) ) / 10 );
    }

    return value;
  }


  public boolean tollLevelRose()
  {
    // computeToll sets action to the toll level, so this compares that level with prevAction.
    return ( this.action > super.prevAction );
  }


  /**
   * Same formula as computeToll, but for a value that is not stored, and with no side effects;
   * baseValue must be nonzero.
   */
  public int tollFor(int placedValue)
  {
    if( this.owner == 4 )
      return 0;
    else
      return ( ( baseValue +2 * ( placedValue -baseValue ) ) * this.baseToll * MULTIPLIERS[ getMultiplierIndex() -1 ] / baseValue ) / 10;
  }


  public int getRemaining()
  {
    if( type == 12 &&  ( ( Building )this ).buildingType != 7 )
      return remaining;


    if( owner == 4 )
    {
      remaining = 0;
      return remaining;
    }


    // Cap minus value, floored at 0: base 100 at index 2 gives a cap of 200, so a value of 170
    // leaves 30.
    remaining = this.baseValue + (this.baseValue * (PERCENTS[getMultiplierIndex()-1]) / 10) - this.value;

    remaining = Math.max( remaining, 0 );
    return remaining;
  }


  public int remainingAfter(int placed)
  {
    if( owner == 4 )
      return 0;

    // Same as getRemaining for a given value, without storing the result.
    return Math.max( this.baseValue + (this.baseValue * (PERCENTS[getMultiplierIndex()-1]) / 10) - placed, 0 );
  }


  /**
   * Refuses any amount that would push value past the cap. value must change before
   * computeToll and getRemaining, which read it. GameEngine.roundTimer must be nonzero.
   */
  public boolean raiseValue(int amount)
  {
    // Compares growth over baseValue with the extra part of the cap. With base 100 at index 1 the
    // limit is 50, so from a value of 140 an amount of 11 is refused and 10 is accepted. The owner
    // must not be 4, because getMultiplierIndex returns 0 for it.
    if(  ( this.value +amount -this.baseValue ) > ( this.baseValue * ( PERCENTS[ getMultiplierIndex() -1 ] ) ) / 10 )
      return false;

    Faction faction = GameEngine.players[ this.owner ];

    faction.gold -= amount;
    this.value += amount;
    this.computeToll();
    this.getRemaining();
    // The price change is amount divided by roundTimer in integer maths, so any amount below
    // roundTimer changes the price by 0.
    GameEngine.changePrice( this.slot, amount / GameEngine.roundTimer );
    // Faction totals are refreshed last, after value has changed.
    faction.updatePropertyValue();
    faction.updateTotal();

    return true;
  }



  /**
   * Owner 4 gives 0. Otherwise the result is the owner's property count in this district, or 6
   * (MULTIPLIERS.length) once that count equals the district's tile count, so a full district uses
   * the top table entries.
   */
  public int getMultiplierIndex()
  {
    if( owner == 4 )
      return 0;


    Faction faction = GameEngine.players[ owner ];

    if( faction.districtPropertyCount[ this.slot ] == GameEngine.districtTiles[ this.slot ].length )
      return MULTIPLIERS.length;

    return faction.districtPropertyCount[ this.slot ];
  }


  /**
   * Resets to no owner before computeToll, so the toll comes out 0.
   */
  public void clearOwner()
  {
    this.value = this.baseValue;
    this.toll = 0;
    this.owner = 4;
    this.action = 0;
    super.prevAction = 0;
    this.setAction( this.action, true );
    this.computeToll();
    // With owner 4, getRemaining stores 0.
    this.getRemaining();
  }
}

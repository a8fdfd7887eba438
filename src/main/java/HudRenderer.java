/*
 * Paints the bottom band of a 240 × 320 screen from global GameEngine state. paintHud draws the
 * background, the current player's gold, total value, slot icons, tier icon and level. It then
 * calls paintMemberStatus for the other players, which in turn calls paintStatusText for a
 * blinking message. Finally it draws menu overlays or a corner icon. Because individual draws
 * narrow the clip, the code resets it to the full screen before later drawing.
 */
import javax.microedition.lcdui.Graphics;

public class HudRenderer {
  public GameEngine game;
  public static boolean showHud;
  public static int[] barColors;
  
  static {
	  HudRenderer.showHud = true;
	  // Indexed by ownerId, so the four entries cover owners 0 to 3.
	  HudRenderer.barColors = new int[] { 16750899, 10027008, 6724095, 3381504 };
    
  }
  
  public HudRenderer(final GameEngine game) {
    super();
    this.game = game;
  }
  
  public void paintHud(final Graphics graphics) {
    final SpriteSet animSprite = GameEngine.imageSetTool;
    // Confines the background draws to the band from y 270 to 319.
    graphics.setClip(0, 270, 240, 50);
    animSprite.draw(graphics, 120, 320, false, false, 17, 0, 0);
    animSprite.draw(graphics, 120, 320, false, false, 0, 0, 0);
    if (GameEngine.fontSheet == null) {
      Sprite.load(18, 0);
    }
    final Sprite fontSheet = GameEngine.fontSheet;
    // rowOffset moves both number rows down by 7, so they land at y 282 and 300.
    final int rowOffset = 7;
    final int colOffset = 0;
    Utils.drawNumber(graphics, fontSheet, 28, 82, 162, 275 + rowOffset, GameEngine.currentPlayer.gold, 7, false, 8);
    Utils.drawNumber(graphics, fontSheet, 28, 82, 162, 293 + rowOffset, GameEngine.currentPlayer.totalValue, 7, false, 8);
    final int slotRise = 23;
    final int slotLeft = 48 - colOffset;
    // Each used slot i draws glyph 10 + i at x = 48 + 12i, y 297. Slot 3 sits one pixel left, at
    // 83 instead of 84, and slots 1 and 0/2 share the same position rule.
    for (int i = 0; i < 4; ++i) {
      if (GameEngine.currentPlayer.usedSlots[i]) {
        if (i == 3) {
          fontSheet.draw(graphics, slotLeft + 12 * i - 1, 320 - slotRise, 10 + i);
        }
        else if (i == 1) {
          fontSheet.draw(graphics, slotLeft + 12 * i, 320 - slotRise, 10 + i);
        }
        else {
          fontSheet.draw(graphics, slotLeft + 12 * i, 320 - slotRise, 10 + i);
        }
      }
    }
    graphics.setClip(0, 0, 240, 320);
    // The current player's tier selects the frame in both imageSetAux and toolSprite.
    GameEngine.imageSetAux.draw(graphics, 69, 288, false, false, GameEngine.currentPlayer.tier, 0, 0);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(GameEngine.teamColors[GameEngine.currentPlayer.ownerId]);
    graphics.fillRoundRect(12, 274, 33, 36, 4, 4);
    GameEngine.toolSprite.draw(graphics, 28, 300, false, false, GameEngine.currentPlayer.tier, 0, 0);
    graphics.setColor(HudRenderer.barColors[GameEngine.currentPlayer.ownerId]);
    // The bar fill is clipped to its own 31 × 9 rectangle.
    graphics.setClip(13, 300, 31, 9);
    graphics.fillRect(13, 300, 31, 9);
    final SpriteSet animSprite2 = GameEngine.imageSetTool;
    final Sprite fontSheet2 = GameEngine.fontSheet;
    // Two-digit levels shift both the badge and the number 4 px left (22 and 44 instead of 26 and
    // 48), so the wider number still fits.
    if (GameEngine.currentPlayer.playerLevel > 9) {
      animSprite2.draw(graphics, 22, 309, false, false, 29, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      Utils.drawNumber(graphics, fontSheet2, 113, 82, 44, 302, GameEngine.currentPlayer.playerLevel, 2, false, 4);
      this.paintMemberStatus(graphics);
    }
    else {
      animSprite2.draw(graphics, 26, 309, false, false, 29, 0, 0);
      graphics.setClip(0, 0, 240, 320);
      Utils.drawNumber(graphics, fontSheet2, 113, 82, 48, 302, GameEngine.currentPlayer.playerLevel, 2, false, 4);
      this.paintMemberStatus(graphics);
    }
    // When the menu is open, overlays are painted with a flag that says whether the current page
    // category has entries. Otherwise a corner icon is drawn unless TradeScreen.state is 5.
    if (GameEngine.menuOpen) {
      GameEngine.paintOverlays(graphics, true, PageViewer.PAGE_DATA[PageViewer.currentCategory].length > 0);
    }
    else if (TradeScreen.state != 5) {
      SpriteSet.load(18, 0).draw(graphics, 5, 320, false, false, 30, 0, 0);
    }
    // The right-hand panel appears only for an enabled hover tile whose action is 0.
    if (GameEngine.hoverTile.enabled && GameEngine.hoverTile.action == 0) {
      GameEngine.paintHudRight(graphics);
    }
  }
  
  private final void paintMemberStatus(final Graphics graphics) {
    final SpriteSet animSprite = GameEngine.imageSetTool;
    int row = 0;
    // Every player other than the current one gets a row spaced 14 px apart from y 272. A retired
    // player still uses up a row but shows only its coloured box.
    for (int i = 0; i < GameEngine.players.length; ++i) {
      if (GameEngine.players[i] != GameEngine.currentPlayer) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(GameEngine.teamColors[GameEngine.players[i].ownerId]);
        graphics.fillRoundRect(167, 272 + row * 14 - 2, 15, 13, 4, 4);
        if (!GameEngine.players[i].retired) {
          GameEngine.hasEnemyOnTile.draw(graphics, 169, 272 + row * 14, GameEngine.players[i].tier);
          for (int j = 0; j < GameEngine.players[i].usedSlots.length; ++j) {
            if (GameEngine.players[i].usedSlots[j]) {
              graphics.setClip(0, 0, 240, 320);
              // Slot icons sit at x 188 + 12j and y 270 + (row + 1) × 13; for example, row 0 gives
              // y 283 and row 1 gives y 296.
              animSprite.draw(graphics, 188 + 12 * j, 270 + (row + 1) * 13, false, false, 18 + j, 0, 0);
            }
          }
        }
        ++row;
      }
    }
    this.paintStatusText(graphics);
  }
  
  public final void paintStatusText(final Graphics graphics) {
    int secondaryColor = 0;
    int primaryColor = 0;
    // Indexes outside 0 to 3 leave both colours at 0.
    switch (GameEngine.currentPlayerIndex) {
      case 0: {
        secondaryColor = 13395507;
        primaryColor = 16777011;
        break;
      }
      case 1: {
        primaryColor = 13369395;
        secondaryColor = 16764108;
        break;
      }
      case 2: {
        primaryColor = 26316;
        secondaryColor = 10092543;
        break;
      }
      case 3: {
        primaryColor = 3368448;
        secondaryColor = 13434828;
        break;
      }
    }
    if (GameEngine.currentPlayerIndex == 0) {
      // The message shows for 6 ticks out of every 12, which makes it blink.
      if (GameEngine.phaseTimer % 12 < 6) {
        if (GameEngine.currentPlayer.totalValue >= GameEngine.turnCount) {
          graphics.setClip(0, 0, 240, 320);
          // The anchor 0x20 | 0x1 equals Graphics.BOTTOM | Graphics.HCENTER, so the text is
          // centred on x 120 with its bottom at 263.
          Utils.drawOutlined(graphics, primaryColor, secondaryColor, "\u5df2\u8fbe\u76ee\u6807\uff0c\u8bf7\u56de\u94f6\u884c", 120, 263, 0x20 | 0x1);
        }
        else {
          // The second message is drawn only when all four slots are used; the first unused slot
          // returns without drawing.
          for (int i = 0; i < 4; ++i) {
            if (!GameEngine.currentPlayer.usedSlots[i]) {
              return;
            }
          }
          graphics.setClip(0, 0, 240, 320);
          Utils.drawOutlined(graphics, GameEngine.teamColors[GameEngine.currentPlayerIndex], secondaryColor, "\u8bf7\u56de\u94f6\u884c\u9886\u53d6\u5956\u52b1", 120, 263, 0x20 | 0x1);
        }
      }
    }
    else if (GameEngine.phaseTimer % 12 < 6) {
      graphics.setClip(0, 0, 240, 320);
      // For other players the text is the name picked by the current player's tier, followed by a
      // fixed suffix.
      Utils.drawOutlined(graphics, primaryColor, secondaryColor, GameEngine.playerNames[GameEngine.currentPlayer.tier] + "\u884c\u52a8\u4e2d", 120, 263, 0x20 | 0x1);
    }
  }
}

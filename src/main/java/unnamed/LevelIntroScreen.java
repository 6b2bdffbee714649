/*
 * Builds a table of point values under a level title, then animates five 12 x 12 sprites before
 * the game resumes. The constructor starts the level in the shared save data. It then derives the
 * table geometry from the font heights and the player level, so the content block is centred
 * vertically. update repaints the table whenever the screen is dirty and runs a small state
 * machine held in displayUntil: 0 is idle, -1 is a pending start set by handleMessage, and a
 * positive value is the countdown deadline. After the deadline it posts INTRO_DONE, which
 * handleMessage answers by showing the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.pacman.PacmanMidlet;

/**
 * Pre-level screen listing point values. After resumeToken it fades the five characters in over
 * 3 s and then starts the game.
 */
public final class LevelIntroScreen
extends Screen {
   /**
    * Compared against currentTime; when positive, it is the moment every sprite reaches alpha 255.
    */
   private long displayUntil;
   /**
    * Lowest actor index drawn this frame: actors firstShown through 4 are visible, so it falls
    * from 5 to 0 as the countdown runs.
    */
   private int firstShown;
   private BitmapFont font;
   private BitmapFont smallFont;
   private BitmapFont textFont;
   private String levelTitle;
   /**
    * Top of the vertically centred content block; the title is drawn here.
    */
   private int tableTop;
   /**
    * Left x of the leftmost sprite in the row of five.
    */
   private int actorsX;
   private int actorsY;
   /**
    * Text top of the first point-value row.
    */
   private int rowsStartY;
   private final boolean isTraining;
   private Image pacmanImage;
   private Image[] ghostImages;
   private Image diaImage;
   private Image keyImage;
   private Image turboImage;
   private Image shieldImage;
   private Image freezeImage;
   private Image bigDotImage;
   private Image dotImage;
   private int[] pixels;
   private int[] rowBuffer;
   /**
    * Ghost scores 1 to 4 joined with commas, drawn beside a ghost sprite below the table.
    */
   private String bonusLegend;
   /**
    * X of that ghost sprite; the legend text starts 20 pixels to its right.
    */
   private final int legendX;

   public LevelIntroScreen(PacmanMidlet app, int level) {
      super(app, 240, 320);
      this.font = app.font;
      this.smallFont = app.smallFont;
      // textFont is the same font as font, so the title height and the row spacing come from one
      // font.
      this.textFont = app.font;
      // Example: level 7 gives "Level 7 / 100", and level 101 gives just "Level 101".
      this.levelTitle = level <= 100 ? new StringBuffer().append("Level ").append(level).append(" / 100").toString() : new StringBuffer().append("Level ").append(level).toString();
      GameBoard saveData = app.saveData;
      // level and playCount are read only after this call.
      saveData.startLevel(level, saveData.lives, saveData.score, 520, 0, true);
      int playerLevel = saveData.level;
      // A play count below 2 adds a "Training" line under the title.
      this.isTraining = saveData.playCount < 2;
      this.bonusLegend = new StringBuffer().append(GameScreen.ghostScore(1)).append(", ").append(GameScreen.ghostScore(2)).append(", ").append(GameScreen.ghostScore(3)).append(", ").append(GameScreen.ghostScore(4)).toString();
      int legendWidth = this.textFont.textWidth(this.bonusLegend);
      // Shift binds looser than minus, so this is (width - legendWidth - 20) / 2, which centres
      // the sprite, the 8-pixel gap and the text as one unit.
      this.legendX = this.width - (legendWidth + 8 + 12) >> 1;
      this.pacmanImage = PacmanMidlet.loadImage("pcn");
      this.ghostImages = GameScreen.splitImages(PacmanMidlet.loadImage("gh"));
      this.diaImage = PacmanMidlet.tryLoadImage("pdia2");
      this.keyImage = PacmanMidlet.tryLoadImage("pkey2");
      this.turboImage = PacmanMidlet.tryLoadImage("potu2");
      this.shieldImage = PacmanMidlet.tryLoadImage("posh2");
      this.freezeImage = PacmanMidlet.tryLoadImage("pofr2");
      this.dotImage = PacmanMidlet.tryLoadImage("dots");
      this.bigDotImage = PacmanMidlet.tryLoadImage("dotb");
      // Holds one 12 x 12 ARGB sprite frame and one 12-pixel row for fadeFrame.
      this.pixels = new int[144];
      this.rowBuffer = new int[12];
      this.loadImage("board");
      // Rows are two text heights apart. Example: with a 10-pixel font, lineHeight is 20 and
      // contentHeight is 10 + 36 + 90 = 136; at player level 5, three more rows make 196, so
      // tableTop is (320 - 196) >> 1 = 62.
      int lineHeight = this.textFont.height << 1;
      int contentHeight = this.font.height + 36 + lineHeight * 9 / 2;
      if (this.isTraining) {
         contentHeight += this.smallFont.height;
      }
      // Each player level from 3 to 5 adds one row, matching the extra rows that update draws at
      // the same levels.
      if (3 <= playerLevel) {
         contentHeight += lineHeight;
      }
      if (4 <= playerLevel) {
         contentHeight += lineHeight;
      }
      if (5 <= playerLevel) {
         contentHeight += lineHeight;
      }
      this.tableTop = 320 - contentHeight >> 1;
      // Five sprites 24 pixels apart span 4 * 24 + 12 = 108 pixels, centred across the width.
      this.actorsX = this.width - 108 >> 1;
      // The sprites sit 12 pixels below the title, or below the Training line when it is shown,
      // and the first table row starts 24 pixels below the sprites' top.
      this.actorsY = this.tableTop + this.font.height + 12;
      if (this.isTraining) {
         this.actorsY += this.smallFont.height;
      }
      this.rowsStartY = this.actorsY + 24;
   }

   /**
    * Drops every font, image, buffer and string reference before the base release; update and
    * drawActor dereference these, so neither may run afterwards.
    */
   public final void release() {
      this.textFont = null;
      this.smallFont = null;
      this.font = null;
      this.levelTitle = null;
      for (int idx = 0; idx < 4; ++idx) {
         this.ghostImages[idx] = null;
      }
      this.ghostImages = null;
      this.pacmanImage = null;
      this.dotImage = null;
      this.bigDotImage = null;
      this.diaImage = null;
      this.keyImage = null;
      this.turboImage = null;
      this.shieldImage = null;
      this.freezeImage = null;
      this.rowBuffer = null;
      this.pixels = null;
      this.bonusLegend = null;
      super.release();
   }

   public final boolean update() {
      // The static table is repainted only when dirty; the sprite fade below runs on every update
      // regardless.
      if (this.dirty) {
         GameBoard saveData = this.app.saveData;
         int playerLevel = saveData.level;
         this.paintBackground();
         this.font.drawText(this.graphics, this.levelTitle, this.width >> 1, this.tableTop, 2);
         if (this.isTraining) {
            this.smallFont.drawText(this.graphics, "Training", this.width >> 1, this.tableTop + this.font.height, 2);
         }
         int lineHeight = this.textFont.height << 1;
         // Images are centred on their point, so half the text height centres each icon on its
         // text line. Rows are two text heights apart.
         int iconOffset = this.textFont.height >> 1;
         // col1 is the icon centre, 12 pixels left of the middle; col2 is the text's left edge, (8
         // + width) >> 1, which is 4 pixels right of the middle.
         int col1 = (this.width >> 1) - 12;
         int col2 = 8 + this.width >> 1;
         int rowY = this.rowsStartY;
         this.graphics.drawImage(this.dotImage, col1, rowY + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
         this.textFont.drawText(this.graphics, Integer.toString(10), col2, rowY, 0);
         rowY += lineHeight;
         this.graphics.drawImage(this.bigDotImage, col1, rowY + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
         this.textFont.drawText(this.graphics, Integer.toString(50), col2, rowY, 0);
         this.graphics.drawImage(this.diaImage, col1, (rowY += lineHeight) + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
         this.textFont.drawText(this.graphics, Integer.toString(100), col2, rowY, 0);
         // The 200-point row is drawn only while flag 256 is not fully set, and the later rows
         // move up when it is skipped.
         if (!saveData.hasAllFlags(256)) {
            this.graphics.drawImage(this.keyImage, col1, (rowY += lineHeight) + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
            this.textFont.drawText(this.graphics, Integer.toString(200), col2, rowY, 0);
         }
         if (3 <= playerLevel) {
            this.graphics.drawImage(this.turboImage, col1, (rowY += lineHeight) + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
            // With flag 2048 set, the row shows an extra 1000 beside 300; the next two rows use
            // flags 4096 and 8192 the same way.
            if (saveData.hasAllFlags(2048)) {
               this.textFont.drawText(this.graphics, "300 + 1000", col2, rowY, 0);
            } else {
               this.textFont.drawText(this.graphics, Integer.toString(300), col2, rowY, 0);
            }
         }
         if (4 <= playerLevel) {
            this.graphics.drawImage(this.shieldImage, col1, (rowY += lineHeight) + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
            if (saveData.hasAllFlags(4096)) {
               this.textFont.drawText(this.graphics, "400 + 1000", col2, rowY, 0);
            } else {
               this.textFont.drawText(this.graphics, Integer.toString(400), col2, rowY, 0);
            }
         }
         if (5 <= playerLevel) {
            this.graphics.drawImage(this.freezeImage, col1, (rowY += lineHeight) + iconOffset, Graphics.HCENTER | Graphics.VCENTER);
            if (saveData.hasAllFlags(8192)) {
               this.textFont.drawText(this.graphics, "500 + 1000", col2, rowY, 0);
            } else {
               this.textFont.drawText(this.graphics, Integer.toString(500), col2, rowY, 0);
            }
         }
         rowY += lineHeight;
         // The legend row draws actor 3 at full alpha. drawRGB places the frame by its top-left
         // corner, so iconOffset - 6 centres the 12-pixel frame on the text line.
         this.drawActor(3, this.legendX, rowY + iconOffset - 6, 255);
         this.textFont.drawText(this.graphics, this.bonusLegend, this.legendX + 8 + 12, rowY, 0);
      }
      // fade the characters in one by one during the countdown
      if (0L < this.displayUntil && this.currentTime <= this.displayUntil) {
         // Loops from actor 4, the rightmost sprite, down to firstShown.
         for (int actor = 4; this.firstShown <= actor; --actor) {
            int thresh = (actor + 1) * 600;
            // With remaining = displayUntil - currentTime, alpha is 255 * (thresh - remaining) /
            // thresh, so each actor reaches 255 exactly at the deadline. Example: actor 4 has
            // thresh 3000, so at 1500 ms remaining it gets 255 * 1500 / 3000 = 127.
            int alpha = 255 * (thresh + (int)(this.currentTime - this.displayUntil)) / thresh;
            this.drawActor(actor, this.actorsX + actor * 24, this.actorsY, alpha);
         }
      }
      if (-1L == this.displayUntil) {
         // Set one frame after the request, so that frame draws no sprites. firstShown 5 keeps
         // every sprite hidden.
         this.displayUntil = this.currentTime + 3000L;
         this.firstShown = 5;
      } else if (0L < this.displayUntil) {
         if (this.displayUntil < this.currentTime) {
            // Waits a 300 ms grace after the countdown. Resetting to 0 makes INTRO_DONE post only
            // once.
            if (this.displayUntil + 300L < this.currentTime) {
               this.app.postEvent(17, GameScreen.INTRO_DONE);
               this.displayUntil = 0L;
            }
         } else {
            // Reveals one more actor every 600 ms, the first at 2700 ms remaining. Example: at
            // 2699 ms this gives 2999 / 600 = 4, so actor 4 appears with alpha 255 * 301 / 3000 =
            // 25; actor 0 appears below 300 ms remaining.
            this.firstShown = ((int)(this.displayUntil - this.currentTime) + 300) / 600;
         }
      }
      return this.notifyWaiter(false);
   }

   /**
    * Fades one frame into the single shared pixels buffer, overwriting the previous call's frame,
    * then blits it with alpha processing at (x, y) as its top-left corner.
    */
   private void drawActor(int actor, int x, int y, int alpha) {
      int srcX = actor % 4 * 12;
      // Actor 4 reads from the Pac-Man image at x 0; actors 0-3 read ghost frames at actor * 12.
      PacmanMidlet.fadeFrame(this.pixels, this.rowBuffer, 4 == actor ? this.pacmanImage : this.ghostImages[actor], 6, srcX, alpha);
      this.graphics.drawRGB(this.pixels, 0, 12, x, y, 12, 12, true);
   }

   /**
    * Runs the base handler first, then claims only INTRO_DONE and resumeToken; any other message
    * returns false.
    */
   public final boolean handleMessage(Object msg) {
      super.handleMessage(msg);
      if (msg == GameScreen.INTRO_DONE) {
         this.app.showGame(1);
         return true;
      }
      if (msg == resumeToken) {
         // Saves before arming the countdown; update turns the -1 into a deadline on its next
         // call.
         this.app.saveGame();
         this.displayUntil = -1L;
         return true;
      }
      return false;
   }

   public final boolean runAction(int action) {
      return false;
   }
}

/*
 * Builds a vertical menu screen from a list of texts, sizing it to the widest text and stacking
 * title rows and 34-pixel item rows with 5-pixel gaps. Construction ends at full size.
 * startGrowing shrinks the frame to a small centred box, which update enlarges in 30 ms steps
 * until showFullSize snaps it to full size. While the frame grows, update paints only the box;
 * afterwards it paints every item and blinks the selected one on an 800 ms cycle. Key codes -1 and
 * -2 move the selection, and any other key is offered to each item in turn.
 */
package unnamed;

import pl.ctsms.pacman.PacmanMidlet;

public final class ScrollMenu
extends Screen {
   public final int[] itemIds;
   /**
    * Current animated frame rectangle; it is 0, 0, width, height whenever the menu is not growing.
    */
   private int frameX;
   private int frameY;
   private int frameWidth;
   private int frameHeight;
   /**
    * Pixels the frame grows on each side per step, about one twelfth of the full size.
    */
   private int stepX;
   private int stepY;
   /**
    * Time of the last growth step; 0 makes the next update use its own time as the start.
    */
   private long lastTick;

   public ScrollMenu(PacmanMidlet app, String[] itemTexts, int[] itemIds, int titleRows) {
      super(app, 0, 0);
      this.itemIds = itemIds;
      BitmapFont unselectedFont = app.font;
      // The selected-item font is created on first use and cached in fontCache[2] for every later
      // menu.
      if (null == app.fontCache[2]) {
         app.fontCache[2] = app.font.recolor(13395575);
      }
      BitmapFont selectedFont = app.fontCache[2];
      // Width counts every non-null text in the array, even ones after the first null, while
      // itemCount below stops at the first null.
      for (int idx = 0; idx < itemTexts.length; ++idx) {
         if (null == itemTexts[idx]) continue;
         this.width = Math.max(unselectedFont.textWidth(itemTexts[idx]), this.width);
      }
      // Adds 22 pixels of padding and enforces a 120-pixel minimum.
      this.width += 22;
      this.width = Math.max(this.width, 120);
      this.height = 5;
      int itemCount = 0;
      while (itemCount < itemTexts.length && null != itemTexts[itemCount]) {
         ++itemCount;
      }
      this.setItems(new MenuItem[itemCount]);
      int rowHeight = unselectedFont.height;
      // Rows before titleRows use the font height and are transparent; the rest are 34 px tall.
      // Example: 3 items, font height 10 and titleRows 1 give a height of 5 + 15 + 39 + 39 = 98.
      if (itemCount < titleRows) {
         titleRows = itemCount;
      }
      for (int idx = 0; idx < itemCount; ++idx) {
         int itemHeight = idx < titleRows ? rowHeight : 34;
         MenuItem item = new MenuItem(app, 5, this.height, this.width - 10, itemHeight, itemTexts[idx], unselectedFont, selectedFont, null);
         // Flag 4 marks title rows; it is one of the bits in 53, so the blink code skips these
         // rows.
         item.setFlag(4, idx < titleRows);
         this.items[idx] = item.setTransparent(idx < titleRows);
         this.height += itemHeight + 5;
      }
      this.background = null;
      // Starts at full size, so no grow animation runs until startGrowing is called.
      this.showFullSize();
   }

   public final boolean update() {
      boolean growing = this.isGrowing();
      if (growing) {
         if (0L == this.lastTick) {
            this.lastTick = this.currentTime;
         }
         // grow the frame from the centre every 30 ms until it reaches full size
         if (30L <= this.currentTime - this.lastTick) {
            this.lastTick = this.currentTime;
            // Each step moves the left edge out by stepX and widens the frame by twice that,
            // clamped to the menu. Example: width 120 gives stepX 10, so in five steps the frame
            // goes from 20 to 120 wide and frameX from 50 to 0.
            if (this.frameWidth < this.width) {
               this.frameX -= this.stepX;
               this.frameWidth += this.stepX << 1;
               if (this.frameX < 0) {
                  this.frameX = 0;
               }
               if (this.width < this.frameWidth) {
                  this.frameWidth = this.width;
               }
            }
            if (this.frameHeight < this.height) {
               this.frameY -= this.stepY;
               this.frameHeight += this.stepY << 1;
               if (this.frameY < 0) {
                  this.frameY = 0;
               }
               if (this.height < this.frameHeight) {
                  this.frameHeight = this.height;
               }
            }
            // Snaps to the exact full geometry so isGrowing stays false from then on.
            if (!this.isGrowing()) {
               this.showFullSize();
            }
         }
      }
      if (this.dirty) {
         // With flag 64 set, the screen background is painted; otherwise the frame is drawn as a
         // black shadow offset 2 pixels, a one-pixel border and an inner fill.
         if (this.hasFlags(64)) {
            this.paintBackground();
         } else {
            this.graphics.setColor(0);
            this.graphics.fillRect(this.frameX + 2, this.frameY + 2, this.frameWidth, this.frameHeight);
            this.graphics.setColor(13399944);
            this.graphics.fillRect(this.frameX, this.frameY, this.frameWidth, this.frameHeight);
            this.graphics.setColor(4460834);
            this.graphics.fillRect(this.frameX + 1, this.frameY + 1, this.frameWidth - 2, this.frameHeight - 2);
         }
         // growing was sampled before this update's step, so the update that completes growth
         // still paints no items.
         if (!growing && null != this.items) {
            for (int idx = 0; idx < this.items.length; ++idx) {
               this.items[idx].paint(0L, this.graphics);
            }
         }
      }
      // blink the selected item
      if (!growing && this.hasFlags(256) && null == this.menu && this.hasFlags(512) != ((this.currentTime - this.startTime) % 800L < 400L) | this.dirty) {
         boolean flash = (this.currentTime - this.startTime) % 800L < 400L;
         this.setFlag(512, flash);
         int itemIdx = this.getSelectedIndex();
         if (0 <= itemIdx) {
            MenuItem item = this.items[itemIdx];
            // Items with any flag in 53, title rows included, do not blink; flag 8 is set to the
            // phase only for this paint and then restored to true.
            if (!item.hasAnyFlag(53)) {
               item.setFlag(8, flash);
               item.paint(0L, this.graphics);
               item.setFlag(8, true);
            }
         }
      }
      return this.notifyWaiter(growing);
   }

   public final boolean handleKey(int type, int keyCode) {
      boolean handled = false;
      // Keys are processed only when the base handler returns true. Arrow moves repaint when
      // moveSelection returns a non-negative value but still return false; only an item that
      // consumes the key makes this method return true.
      if (super.handleKey(type, keyCode)) {
         switch (keyCode) {
            case -2: {
               if (-1 < super.moveSelection(1)) {
                  this.invalidate();
               }
               break;
            }
            case -1: {
               if (-1 < super.moveSelection(-1)) {
                  this.invalidate();
               }
               break;
            }
            default: {
               for (int idx = 0; idx < this.items.length; ++idx) {
                  if (!this.items[idx].handleKey(type, keyCode)) continue;
                  this.invalidate();
                  handled = true;
                  break;
               }
            }
         }
      }
      return handled;
   }

   public final boolean runAction(int actionId) {
      return false;
   }

   /**
    * True until both frame dimensions reach the full size.
    */
   private boolean isGrowing() {
      if (this.frameWidth >= this.width && this.frameHeight >= this.height) {
         return false;
      }
      return true;
   }

   /**
    * Starts the frame as a 2 * stepX by 2 * stepY box centred on the menu; lastTick 0 makes the
    * next update start the 30 ms clock.
    */
   public final void startGrowing() {
      this.stepX = Math.max(this.width / 12, 1);
      this.stepY = Math.max(this.height / 12, 1);
      this.frameX = (this.width >> 1) - this.stepX;
      this.frameY = (this.height >> 1) - this.stepY;
      this.frameWidth = this.stepX << 1;
      this.frameHeight = this.stepY << 1;
      this.lastTick = 0L;
   }

   /**
    * Zero steps and the full rectangle make isGrowing false, which ends any running animation.
    */
   final void showFullSize() {
      this.stepY = 0;
      this.stepX = 0;
      this.frameY = 0;
      this.frameX = 0;
      this.frameWidth = this.width;
      this.frameHeight = this.height;
      this.lastTick = 0L;
   }
}

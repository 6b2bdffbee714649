/*
 * Draws one row made of a rotated Pac-Man frame, eight small dots and one big dot, centred in a
 * widget as wide as a dialog message and 24 pixels tall; every image comes from the game, and
 * update always returns false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class LivesPanel
extends Widget {
   private final GameScreen game;

   LivesPanel(GameScreen game, GameView host) {
      super(host, Dialog.messageWidth(), 24);
      this.game = game;
   }

   public final boolean update() {
      // Centres an 88-pixel strip; the 12-pixel sprite at y 8 fills rows 8 to 19 of the 24-pixel
      // height.
      int startX = (this.width - 88) / 2;
      // Transform 6 is Sprite.TRANS_ROT270.
      this.graphics.drawRegion(GameScreen.getPacmanSprite(this.game), 0, 0, 12, 12, 6, startX, 8, Graphics.TOP | Graphics.LEFT);
      startX += 12;
      // Centres the small dot vertically in the sprite's 12-pixel band; the dots then step 8
      // pixels apart.
      int iconY = 8 + (12 - GameScreen.getDotsImage(this.game).getHeight()) / 2;
      for (int idx = 0; idx < 8; ++idx) {
         this.graphics.drawImage(GameScreen.getDotsImage(this.game), startX, iconY, Graphics.TOP | Graphics.LEFT);
         startX += 8;
      }
      // Raises the big dot by half its extra height so it shares the small dots' centre. Example:
      // heights 4 and 8 give iconY 12, then 10.
      iconY -= (GameScreen.getBigDotImage(this.game).getHeight() - GameScreen.getDotsImage(this.game).getHeight()) / 2;
      this.graphics.drawImage(GameScreen.getBigDotImage(this.game), startX, iconY, Graphics.TOP | Graphics.LEFT);
      return false;
   }
}
